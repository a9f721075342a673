/*
 * Stand-in for com.gc.materialdesign.views.Slider (library com.github.navasmdc:MaterialDesign, not to be had here):
 * a horizontal slider over 0..max, drawn as a track and a thumb in its background colour. Dragging or tapping it
 * changes the value and tells the listener; setValue from code does not.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class Slider extends View {

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }

    private int mMax = 100;
    private int mValue = 0;
    private int mColor = 0xFF4CAF50;
    private OnValueChangedListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An XML android:background is the slider's colour, not a backdrop.
        if (getBackground() instanceof ColorDrawable) {
            mColor = ((ColorDrawable) getBackground()).getColor();
            setBackground(null);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setMax(int max) {
        mMax = Math.max(0, max);
        setValue(mValue);
    }

    public int getMax() {
        return mMax;
    }

    /** Moves the thumb without telling the listener. */
    public void setValue(int value) {
        mValue = Math.max(0, Math.min(mMax, value));
        invalidate();
    }

    public int getValue() {
        return mValue;
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    private float radius() {
        return 8 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (4 * radius()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius(), y = getHeight() / 2f, left = r, right = getWidth() - r;
        float x = left + (mMax == 0 ? 0 : (right - left) * mValue / mMax);
        mPaint.setStrokeWidth(r / 3);
        mPaint.setColor(mColor);
        mPaint.setAlpha(80);
        canvas.drawLine(x, y, right, y, mPaint);
        mPaint.setAlpha(255);
        canvas.drawLine(left, y, x, y, mPaint);
        canvas.drawCircle(x, y, r, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        if (event.getAction() == MotionEvent.ACTION_CANCEL)
            return true;
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        float r = radius(), width = getWidth() - 2 * r;
        int value = width <= 0 ? 0 : Math.round((event.getX() - r) * mMax / width);
        value = Math.max(0, Math.min(mMax, value));
        if (value != mValue) {
            mValue = value;
            invalidate();
            if (mListener != null)
                mListener.onValueChanged(value);
        }
        return true;
    }
}
