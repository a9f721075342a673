/*
 * Stand-in for com.gc.materialdesign.views.ButtonFlat (library com.github.navasmdc:MaterialDesign, not to be had
 * here): a flat text button. It shows android:text or setText, centred and without a backdrop; its background
 * colour (XML android:background or setBackgroundColor) is the colour of its text.
 */
package com.gc.materialdesign.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class ButtonFlat extends TextView {

    public ButtonFlat(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() instanceof ColorDrawable) {
            setTextColor(((ColorDrawable) getBackground()).getColor());
            setBackground(null);
        }
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    @Override
    public void setBackgroundColor(int color) {
        setTextColor(color);
    }
}
