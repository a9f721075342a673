/*
 * Stand-in for com.gc.materialdesign.views.ButtonFloat (library com.github.navasmdc:MaterialDesign, not to be had
 * here): a round button, a filled circle in its background colour (XML android:background or setBackgroundColor)
 * with its icon centred on it. The icon comes from setDrawableIcon or from the XML attribute
 * materialdesign:iconDrawable (res-auto; the attr is declared in the app's res/values/attrs.xml).
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ButtonFloat extends View {

    private int mColor = 0xFF1E88E5;
    private Drawable mIcon;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ButtonFloat(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() instanceof ColorDrawable) {
            mColor = ((ColorDrawable) getBackground()).getColor();
            setBackground(null);
        }
        int attr = context.getResources().getIdentifier("iconDrawable", "attr", context.getPackageName());
        if (attrs != null && attr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
            mIcon = a.getDrawable(0);
            a.recycle();
        }
        setClickable(true);
    }

    @Override
    public void setBackgroundColor(int color) {
        mColor = color;
        invalidate();
    }

    public void setDrawableIcon(Drawable icon) {
        mIcon = icon;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2;
        mPaint.setColor(mColor);
        canvas.drawCircle(w / 2f, h / 2f, r, mPaint);
        if (mIcon != null) {
            // The icon keeps its own size but never spills out of the circle.
            int iw = mIcon.getIntrinsicWidth() > 0 ? Math.min(mIcon.getIntrinsicWidth(), r) : r;
            int ih = mIcon.getIntrinsicHeight() > 0 ? Math.min(mIcon.getIntrinsicHeight(), r) : r;
            mIcon.setBounds(w / 2 - iw / 2, h / 2 - ih / 2, w / 2 + iw - iw / 2, h / 2 + ih - ih / 2);
            mIcon.draw(canvas);
        }
    }
}
