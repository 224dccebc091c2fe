/*
 * Exercises the link from a StandInWiimote through Wiimote and WiimoteService to a non-IME Client:
 * connection into the first slot, core and extension button events, extension plug and unplug,
 * commands sent to the remote, and disconnection. Every test starts from connect(), which has the
 * remote found with battery byte 0x64 and waits until the client hears a battery level.
 */
package com.melsaro.inputmethod.wpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInWiimote;

/** The Wii Remote link, through WiimoteService with a client bound to it. */
@RunWith(RobolectricTestRunner.class)
public class WiimoteLinkTest extends Host
{
    private Host.Client mClient;
    private StandInWiimote mRemote;

    @Before
    public void connect()
    {
        Host.service();
        mClient = new Host.Client(false);
        mRemote = new StandInWiimote(StandInWiimote.NAME);
        mRemote.setBattery(0x64);
        mRemote.found();
        mClient.await(WiimoteService.WIIMOTE_BATTERY_LEVEL);
    }

    @Test
    public void connectsIntoFirstSlotAndIgnoresOtherDevices()
    {
        assertEquals(1, mClient.heard.stream().filter(m -> m.what == WiimoteService.WIIMOTE_CONNECTED).count());
        // 0x10 is the LED value the first slot gets.
        assertEquals(0x10, mRemote.getLeds());
        assertEquals(50, (int) mClient.last(WiimoteService.WIIMOTE_BATTERY_LEVEL));

        new StandInWiimote("Keyboard").found();
        new StandInWiimote(null).found();
        Host.idleUntil(() -> true);
        assertEquals(1, mClient.heard.stream().filter(m -> m.what == WiimoteService.WIIMOTE_CONNECTED).count());
        // A device with a null name is refused by connectWiimote directly, not only during
        // discovery.
        assertNull(WiimoteManager.connectWiimote(new StandInWiimote(null).getDevice()));

        // a remote that fails on its second channel keeps neither open
        StandInWiimote unreachable = new StandInWiimote(StandInWiimote.NAME);
        unreachable.refuseInterrupt();
        assertNull(WiimoteManager.connectWiimote(unreachable.getDevice()));
        // The control channel opened first must be closed again when the interrupt channel fails.
        assertFalse(unreachable.isLinked());
    }

    @Test
    public void coreButtonsReachTheClient()
    {
        mRemote.press(8);
        mClient.await(WiimoteService.WIIMOTE_BUTTON_PRESSED, 8);
        mRemote.release(8);
        mClient.await(WiimoteService.WIIMOTE_BUTTON_RELEASED, 8);
    }

    @Test
    public void nunchukPluggedInAndPulledOut()
    {
        mRemote.plug(StandInWiimote.NUNCHUK);
        mClient.await(WiimoteService.WIIMOTE_EXTENSION_CONNECTED, 1);
        mRemote.pressEx(1);
        mClient.await(WiimoteService.WIIMOTE_BUTTON_PRESSED_EX, 1);
        mRemote.releaseEx(1);
        mClient.await(WiimoteService.WIIMOTE_BUTTON_RELEASED_EX, 1);
        mRemote.plug(0);
        mClient.await(WiimoteService.WIIMOTE_EXTENSION_DISCONNECTED);
    }

    @Test
    public void classicControllerButtonsKeepTheMappersValues()
    {
        mRemote.plug(StandInWiimote.CLASSIC_CONTROLLER);
        mClient.await(WiimoteService.WIIMOTE_EXTENSION_CONNECTED, 2);
        // Fifteen buttons, 1 to 16384, one for each entry of Wiimote's Classic Controller bit
        // table.
        for (int button = 1; button <= 16384; button <<= 1)
        {
            mRemote.pressEx(button);
            mClient.await(WiimoteService.WIIMOTE_BUTTON_PRESSED_EX, button);
            mRemote.releaseEx(button);
        }
        // Extension presses must not leak out as core presses with value 0.
        assertFalse(mClient.hears(WiimoteService.WIIMOTE_BUTTON_PRESSED, 0));
    }

    @Test
    public void commandsReachTheRemote()
    {
        // Takes the second heard message's arg1 as the handle by which commands address the
        // remote.
        int handle = mClient.heard.get(1).arg1;
        mClient.send(WiimoteService.WIIMOTE_SET_RUMBLE, handle, 1);
        mClient.send(WiimoteService.WIIMOTE_SET_LEDS, handle, 0x80);
        Host.idleUntil(() -> mRemote.getLeds() == 0x80);
        // the LED report keeps the rumble on
        assertTrue(mRemote.isRumbling());

        mClient.heard.clear();
        mClient.send(WiimoteService.WIIMOTE_BATTERY_LEVEL, handle, 0);
        // After clearing, the battery level heard can only be the reply to this query.
        assertEquals(50, (int) mClient.last(WiimoteService.WIIMOTE_BATTERY_LEVEL));
    }

    @Test
    public void remoteTakenAwayIsDisconnected()
    {
        int handle = mClient.heard.get(1).arg1;
        mRemote.remove();
        mClient.await(WiimoteService.WIIMOTE_DISCONNECTED);
        // commands for the gone remote are ignored
        mClient.send(WiimoteService.WIIMOTE_SET_LEDS, handle, 0x80);
        mClient.send(WiimoteService.WIIMOTE_SET_RUMBLE, handle, 1);
        // The test passes if these sends finish without error after the disconnect.
        mClient.send(WiimoteService.WIIMOTE_BATTERY_LEVEL, handle, 0);
    }
}
