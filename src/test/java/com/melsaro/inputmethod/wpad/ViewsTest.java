package com.melsaro.inputmethod.wpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** What WiimoteBatteryView and WiimoteButtonView draw. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest
{
    private static Bitmap draw(View view, int width, int height)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void batteryGaugeFillsFromTheBottom()
    {
        WiimoteBatteryView battery = new WiimoteBatteryView(RuntimeEnvironment.getApplication());
        battery.setProgress(50);
        Bitmap bitmap = draw(battery, 20, 100);
        assertEquals(Color.rgb(0x40, 0xD0, 0x40), bitmap.getPixel(10, 75));
        assertEquals(Color.rgb(0x30, 0x30, 0x30), bitmap.getPixel(10, 25));
    }

    @Test
    public void buttonEightDrawsAInACircle()
    {
        WiimoteButtonView button = new WiimoteButtonView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.button, "8").build());
        Bitmap bitmap = draw(button, 60, 60);
        int text = 0, ring = 0;
        for (int x = 0; x < 60; x++)
            for (int y = 0; y < 60; y++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0)
                {
                    // the letter lies within 24 px of the corner, the ring beyond
                    if (x < 24 && y < 28)
                        text++;
                    else
                        ring++;
                }
        assertTrue(text > 20);
        assertTrue(ring > 20);
    }
}
