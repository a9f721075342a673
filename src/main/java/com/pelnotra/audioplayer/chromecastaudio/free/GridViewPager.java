package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off (in grid edit mode), so gestures go to the cells.
 * setCurrentItem still turns pages.
 */
public class GridViewPager extends ViewPager {
    private boolean mPagingEnabled = true;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    // While paging is off the touch is neither intercepted nor consumed
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Both methods check the flag. Blocking only interception would still let a drag that
        // lands on the pager itself turn the page.
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
