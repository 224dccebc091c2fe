/*
 * Drives WiimoteService under Robolectric through Host's service and clients, and checks the
 * message codes that the clients hear back. Bluetooth is faked by switching the shadow adapter and
 * by broadcasting ACTION_STATE_CHANGED and ACTION_DISCOVERY_FINISHED from the test itself.
 * StandInWiimote plays a remote that is found and gets an extension, so a client that registers
 * later can be checked against what the service replays. Whether the service stopped itself is
 * read from its Robolectric shadow.
 */
package com.melsaro.inputmethod.wpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInWiimote;

/** Scans and clients of WiimoteService. */
@RunWith(RobolectricTestRunner.class)
public class WiimoteServiceTest extends Host
{
    /**
     * Sends the intent to the Robolectric application, then calls Host.idleUntil with a condition
     * that is already true, before the caller asserts on the result.
     */
    private static void broadcast(Intent intent)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Host.idleUntil(() -> true);
    }

    private static boolean stopped(WiimoteService service)
    {
        return shadowOf(service).isStoppedBySelf();
    }

    @Test
    public void scanTurnsBluetoothOnFirst()
    {
        Host.service();
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the scan request has to enable the adapter first, and discovery
        // is expected only after STATE_ON arrives.
        shadowOf(bluetooth).setEnabled(false);
        Host.Client client = new Host.Client(false);
        // a second registration adds no second entry
        client.send(WiimoteService.CLIENT_INIT_CONNECTION, 0, 0);
        client.send(WiimoteService.CLIENT_REQUEST_SCAN, 0, 0);
        assertTrue(bluetooth.isEnabled());
        assertFalse(bluetooth.isDiscovering());

        // The test delivers STATE_ON itself, and only after that may discovery start and
        // SCAN_STARTED go out.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(bluetooth.isDiscovering());
        assertEquals(WiimoteService.SERVICE_SCAN_STARTED, client.heard.get(client.heard.size() - 1).what);
        // The client registered twice, yet SCAN_STARTED must be heard exactly once.
        assertEquals(1, client.heard.stream().filter(m -> m.what == WiimoteService.SERVICE_SCAN_STARTED).count());
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(WiimoteService.SERVICE_SCAN_FINISHED, client.heard.get(client.heard.size() - 1).what);
    }

    @Test
    public void lateClientHearsRemotesReplayed()
    {
        Host.service();
        Host.Client first = new Host.Client(false);
        StandInWiimote remote = new StandInWiimote(StandInWiimote.NAME);
        remote.setBattery(0x64);
        remote.found();
        remote.plug(StandInWiimote.NUNCHUK);
        // Once the first client has heard extension 1 (the Nunchuk), the service holds the
        // remote's whole state before the late client joins.
        first.await(WiimoteService.WIIMOTE_EXTENSION_CONNECTED, 1);

        Host.Client late = new Host.Client(false);
        // The late client hears, in this order: scan finished, then the connection, battery level
        // and extension of the remote already known.
        assertArrayEquals(new int[] { WiimoteService.SERVICE_SCAN_FINISHED, WiimoteService.WIIMOTE_CONNECTED,
                WiimoteService.WIIMOTE_BATTERY_LEVEL, WiimoteService.WIIMOTE_EXTENSION_CONNECTED },
                late.heard.stream().mapToInt(m -> m.what).toArray());
        assertTrue(late.hears(WiimoteService.WIIMOTE_BATTERY_LEVEL, 50));
        assertTrue(late.hears(WiimoteService.WIIMOTE_EXTENSION_CONNECTED, 1));
    }

    @Test
    public void lastClientLeavingStopsTheServiceOnceTheScanEnds()
    {
        WiimoteService service = Host.service().get();
        Host.Client client = new Host.Client(false);
        client.send(WiimoteService.CLIENT_REQUEST_SCAN, 0, 0);
        client.send(WiimoteService.CLIENT_CLOSE_CONNECTION, 0, 0);
        // The only client left while a scan was running, so the service must keep going until
        // discovery finishes.
        assertFalse(stopped(service));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(stopped(service));

        // Each part gets a new service from Host.service() and checks stopped on that instance.
        service = Host.service().get();
        Host.Client stays = new Host.Client(false);
        new Host.Client(false).send(WiimoteService.CLIENT_CLOSE_CONNECTION, 0, 0);
        // another client still holds the service
        assertFalse(stopped(service));
        stays.send(WiimoteService.CLIENT_CLOSE_CONNECTION, 0, 0);
        assertTrue(stopped(service));

        service = Host.service().get();
        new Host.Client(true);
        client = new Host.Client(false);
        client.send(WiimoteService.CLIENT_CLOSE_CONNECTION, 0, 0);
        // a lone IME does not hold the service
        assertTrue(stopped(service));
    }
}
