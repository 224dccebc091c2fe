package com.melsaro.inputmethod.wpad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the background over the padded area, then a foreground filled from the bottom in
 * proportion to mProgress out of MAX_PROGRESS.
 */
public class WiimoteBatteryView extends View
{
    public static final int MAX_PROGRESS = 100;
    private Drawable mBackground, mForeground;
    private int mProgress;

    public WiimoteBatteryView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context);
    }
    
    public WiimoteBatteryView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }
    
    public WiimoteBatteryView(Context context)
    {
        super(context);
        initialize(context);
    }
    
    private void initialize(Context ctx)
    {
        mBackground = ctx.getResources().getDrawable(R.drawable.battery_background);
        mForeground = ctx.getResources().getDrawable(R.drawable.battery_foreground);
    }
    
    protected void onDraw(Canvas canvas)
    {
        // background first
        Rect r = new Rect();
        // This padded rectangle is reused for the foreground, so only its top changes below.
        r.set(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
        mBackground.setBounds(r);
        mBackground.draw(canvas);
        
        // then foreground
        float progress = (float) mProgress/MAX_PROGRESS;
        // Zero or negative progress draws no foreground. Otherwise top = bottom - (height - bottom
        // padding) * progress, but never higher than bottom minus the foreground's minimum height.
        // For example, height 100, no padding, progress 50 and minimum height 60 give top 40, not
        // 50.
        if(progress > 0)
        {
            // the foreground is never drawn smaller than its minimum height
            r.top = Math.min(r.bottom-mForeground.getMinimumHeight(), (int)(r.bottom - (getHeight()-getPaddingBottom())*progress));
            mForeground.setBounds(r);
            mForeground.draw(canvas);
        }
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
    
    public void setProgress(int progress)
    {
        // Only the upper bound is clamped, so a negative value is stored as given and draws no
        // foreground.
        mProgress = Math.min(MAX_PROGRESS, progress);
        invalidate();
    }
    
    public int getProgress()
    {
        return mProgress;
    }
    
    /**
     * Determines the height of this view
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // When the size is not exact, the height is the background's minimum height plus padding,
        // capped by the spec size under AT_MOST.
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the background
            result = mBackground.getMinimumHeight() + getPaddingTop()
                    + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Determines the width of this view
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            result = mBackground.getMinimumWidth() + getPaddingLeft()
                    + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        
        return result;
    }

}
