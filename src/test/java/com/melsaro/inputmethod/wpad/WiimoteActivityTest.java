/*
 * Checks WiimoteActivity's path from Scan to a shown battery and on to the mapping screen: Scan is
 * disabled while discovery runs, a remote with battery byte 0x64 shows 50 percent, Player 2 starts
 * ButtonMappingActivity with controller 1, and the gauge drops to 0 once the remote is removed.
 */
package com.melsaro.inputmethod.wpad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInWiimote;

@RunWith(RobolectricTestRunner.class)
public class WiimoteActivityTest extends Host
{
    @Test
    public void showsBatteryAfterScanAndOpensMappingForPlayer()
    {
        Host.service();
        WiimoteActivity activity = Robolectric.buildActivity(WiimoteActivity.class).setup().get();
        Host.idleUntil(() -> true);
        activity.findViewById(R.id.scan).performClick();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Scan stays disabled from DISCOVERY_STARTED on, so this waits for the broadcast to be
        // handled.
        Host.idleUntil(() -> !activity.findViewById(R.id.scan).isEnabled());
        StandInWiimote remote = new StandInWiimote(StandInWiimote.NAME);
        remote.setBattery(0x64);
        remote.found();
        WiimoteBatteryView battery = activity.findViewById(R.id.battery1);
        Host.idleUntil(() -> battery.getProgress() == 50);

        activity.findViewById(R.id.player2).performClick();
        Intent mapping = shadowOf(activity).getNextStartedActivity();
        assertEquals(ButtonMappingActivity.class.getName(), mapping.getComponent().getClassName());
        // Players are passed zero-based, so Player 2 is 1.
        assertEquals(1, mapping.getIntExtra(ButtonMappingActivity.KEY_CONTROLLER_PARAM, -1));

        remote.remove();
        Host.idleUntil(() -> battery.getProgress() == 0);
    }
}
