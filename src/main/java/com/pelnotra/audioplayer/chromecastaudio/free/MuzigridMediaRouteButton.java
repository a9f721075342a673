/*
 * Media route button whose remote indicator drawable is altered after construction. Every
 * constructor ends in the three-argument one, which reads the private indicator field by
 * reflection and passes the drawable to Utility.invertColors.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.MediaRouteButton;
import android.util.AttributeSet;
import android.util.Log;

import java.lang.reflect.Field;

public class MuzigridMediaRouteButton extends MediaRouteButton {

    private static final String TAG = "CustomMediaRouteButton";

    public MuzigridMediaRouteButton(Context context) {
        this(context, null);
    }

    public MuzigridMediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.mediaRouteButtonStyle);

    }

    public MuzigridMediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setRemoteIndicatorDrawable();
    }

    /**
     * If reflection fails, the error is logged and the default indicator is kept;
     * refreshDrawableState runs in both cases.
     */
    private void setRemoteIndicatorDrawable() {
        try {
            Field f = MediaRouteButton.class.
                    getDeclaredField("mRemoteIndicator");
            f.setAccessible(true);
            Drawable indicator = (Drawable) f.get(this);
            Utility.invertColors(indicator);

        } catch (Exception e) {
            Log.e(TAG, "problem changing drawable:" + e.getMessage());
        }
        refreshDrawableState();
    }
}
