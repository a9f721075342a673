/*
 * Stand-in for com.google.android.gms.cast.framework.IntroductoryOverlay (Google Cast framework, not to be had
 * here): the hint that introduces the cast button. The stand-in shows its title as a toast each time it is shown;
 * remove() tells the dismissed listener.
 */
package com.google.android.gms.cast.framework;

import android.app.Activity;
import android.view.MenuItem;
import android.widget.Toast;

public class IntroductoryOverlay {

    public interface OnOverlayDismissedListener {
        void onOverlayDismissed();
    }

    private final Activity mActivity;
    private final String mTitle;
    private final OnOverlayDismissedListener mListener;

    private IntroductoryOverlay(Builder builder) {
        mActivity = builder.mActivity;
        mTitle = builder.mTitle;
        mListener = builder.mListener;
    }

    public void show() {
        Toast.makeText(mActivity, mTitle, Toast.LENGTH_LONG).show();
    }

    public void remove() {
        if (mListener != null)
            mListener.onOverlayDismissed();
    }

    public static class Builder {
        private final Activity mActivity;
        private String mTitle;
        private OnOverlayDismissedListener mListener;

        public Builder(Activity activity, MenuItem menuItem) {
            // The menu item is ignored; the library's overlay highlights its view.
            mActivity = activity;
        }

        public Builder setTitleText(String title) {
            mTitle = title;
            return this;
        }

        /** Shown every time in the stand-in; there is no record of earlier showings. */
        public Builder setSingleTime() {
            return this;
        }

        public Builder setOnOverlayDismissedListener(OnOverlayDismissedListener listener) {
            mListener = listener;
            return this;
        }

        public IntroductoryOverlay build() {
            return new IntroductoryOverlay(this);
        }
    }
}
