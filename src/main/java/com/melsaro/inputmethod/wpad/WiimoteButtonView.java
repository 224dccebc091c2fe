package com.melsaro.inputmethod.wpad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a button label, with its shape, chosen by the button value from the view's styled
 * attributes.
 */
public class WiimoteButtonView extends View
{
    private static final int CIRCLE = 0;
    private static final int RECTANGLE = 1;
    @SuppressWarnings("unused")
    private int mButton, mShape;
    private int mAscent;
    // measurements
    private float mRadius, mTextSize, mTextWidth;
    private Paint mTextPaint;
    private String mText = "";

    public WiimoteButtonView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTextPaint = new Paint();
        // Reads the button attribute, defaulting to -1 when the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WiimoteButtonView);
        mButton = a.getInt(R.styleable.WiimoteButtonView_button, -1);
        a.recycle();
        init();
    }
    
    private void init()
    {
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(32.0f);
        // Cached for the vertical centre of the circle in onDraw.
        mTextSize = mTextPaint.getTextSize();
        mTextPaint.setStyle(Paint.Style.STROKE);
        // assign static shape & text attributes
        switch(mButton)
        {
            case(8):
                mShape = CIRCLE;
                mText = "A";
                break;
        }
        // compute shape dimensions
        Rect bbox = new Rect();
        mTextPaint.getTextBounds(mText, 0, mText.length(), bbox);
        switch(mShape)
        {
            case(CIRCLE):
                // The radius is half the larger dimension of the text bounds. For example, bounds
                // of 20x24 give a radius of 12.
                mRadius = Math.max(bbox.right-bbox.left, bbox.bottom-bbox.top) / 2f;
                mTextWidth = mTextPaint.measureText(mText);
                break;
        }
    }
    
    protected void onDraw(Canvas canvas)
    {
        switch(mShape)
        {
            case(CIRCLE):
                // The centre sits half the text width right of the left padding, and half the text
                // size below the top padding.
                canvas.drawCircle(getPaddingLeft()+mTextWidth/2, getPaddingTop()+mTextSize/2, mRadius, mTextPaint);
                break;
        }
        // The ascent is negative, so the baseline falls below the top padding. mAscent is set only
        // in measureHeight, so it stays 0 until the first measure.
        canvas.drawText(mText, getPaddingLeft(), getPaddingTop()-mAscent, mTextPaint);
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }
    
    /**
     * Determines the width of this view
     * @param measureSpec The measureSpec in bits
     * @return The width of this view
     */
    private int measureWidth(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY)
        {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text
            result = (int) mTextPaint.measureText(mText) + getPaddingLeft()
                    + getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST)
            {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
    
    /**
     * Determine the height of this view
     * @param measureSpec The measureSpec in bits
     * @return The height of this view
     */
    private int measureHeight(int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        // Stored in a field so onDraw can place the baseline.
        mAscent = (int) mTextPaint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text (beware: ascent is a negative number)
            result = (int) (-mAscent + mTextPaint.descent()) + getPaddingTop()
                    + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST)
            {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
}
