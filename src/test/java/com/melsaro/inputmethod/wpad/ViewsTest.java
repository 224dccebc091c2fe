/*
 * Checks the pixels that WiimoteBatteryView and WiimoteButtonView draw, using native graphics so
 * the bitmaps hold real rendering. Each view is measured exactly, laid out and drawn into its own
 * bitmap by draw.
 */
package com.melsaro.inputmethod.wpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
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
    /** Draws the view as its parent would, laid out this far from the parent's left edge. */
    private static Bitmap draw(View view, int left, int width, int height)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // The left offset goes into layout only; draw still paints into a bitmap at the origin, so
        // a view that drew at its own left position would miss the bitmap.
        view.layout(left, 0, left + width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void batteryGaugeFillsFromTheBottom()
    {
        WiimoteBatteryView battery = new WiimoteBatteryView(RuntimeEnvironment.getApplication());
        battery.setProgress(50);
        Bitmap bitmap = draw(battery, 0, 20, 100);
        // At 50 percent in a 20x100 gauge, y = 75 lies in the filled lower half and y = 25 in the
        // empty upper half.
        assertEquals(Color.rgb(0x40, 0xD0, 0x40), bitmap.getPixel(10, 75));
        assertEquals(Color.rgb(0x30, 0x30, 0x30), bitmap.getPixel(10, 25));
    }

    @Test
    public void buttonEightDrawsAInACircle()
    {
        WiimoteButtonView button = new WiimoteButtonView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.button, "8").build());
        // the size that the view asks for, right of its parent's edge
        button.measure(0, 0);
        Bitmap bitmap = draw(button, 100, button.getMeasuredWidth(), button.getMeasuredHeight());
        Paint paint = new Paint();
        paint.setTextSize(32);
        Rect letter = new Rect();
        paint.getTextBounds("A", 0, 1, letter);
        // Baseline at -ascent plus the glyph's negative top gives the letter's top row, assuming
        // the view draws "A" at size 32 from its top.
        int letterTop = (int) -paint.ascent() + letter.top;
        int text = 0, ring = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0)
                {
                    // the ring's top lies above the letter, and wide of the letter's upper middle
                    if (y < letterTop - 1)
                        ring++;
                    else if (y < bitmap.getHeight() / 2 && Math.abs(x - bitmap.getWidth() / 2) < 5)
                        text++;
                }
        assertTrue(text > 20);
        // Both counts need only a few opaque pixels, so small shifts in drawing still pass.
        assertTrue(ring > 4);

        // a view without a button still builds and draws
        draw(new WiimoteButtonView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()), 0, 60, 60);
    }
}
