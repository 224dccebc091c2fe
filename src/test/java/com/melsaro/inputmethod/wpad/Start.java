/*
 * Runs the app's start screen end to end under native graphics: it binds WiimoteService, sets up
 * WiimoteActivity, presses Scan, sends the discovery broadcasts around the remote being found,
 * waits for its battery to show, then renders the window to target/screen.png and prints each text
 * view and battery gauge.
 */
package com.melsaro.inputmethod.wpad;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.StandInWiimote;

/**
 * The start (README): opens WiimoteActivity with WiimoteService bound, presses Scan, plays the
 * Bluetooth system so that the stand-in remote is found, saves target/screen.png and prints the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends Host
{
    @Test
    public void start() throws Exception
    {
        Host.service();
        WiimoteActivity activity = Robolectric.buildActivity(WiimoteActivity.class).setup().get();
        Host.idleUntil(() -> true);
        activity.findViewById(R.id.scan).performClick();
        // These broadcasts play the Bluetooth system's part; the test later waits for Scan to be
        // enabled again after DISCOVERY_FINISHED.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        new StandInWiimote(StandInWiimote.NAME).found();
        WiimoteBatteryView battery = activity.findViewById(R.id.battery1);
        Host.idleUntil(() -> battery.getProgress() > 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.idleUntil(() -> activity.findViewById(R.id.scan).isEnabled());

        View screen = activity.getWindow().getDecorView();
        // Drawn after layout, so the decor view already has its final size; target/ must exist
        // under the working directory for the file to open.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print(screen);
    }

    private static void print(View view)
    {
        // Walks the tree depth first, marking disabled text views and printing gauges as percent.
        if (view instanceof TextView)
            System.out.println(((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        if (view instanceof WiimoteBatteryView)
            System.out.println("  battery " + ((WiimoteBatteryView) view).getProgress() + "%");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
