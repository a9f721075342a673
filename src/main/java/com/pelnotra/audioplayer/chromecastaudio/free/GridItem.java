package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.andexert.library.RippleView;

/**
 * Square ripple cell that ignores touches while the application's grid mode is EDIT: returning
 * false neither consumes the event nor intercepts it from children, so no ripple runs during
 * editing. Every other mode keeps RippleView's normal behaviour.
 */
public class GridItem extends RippleView {

	/**
	 * Set by a cast in every constructor, so a GridItem must be inflated in a MainActivity.
	 */
	MainActivity mainActivity=null;

	public GridItem(Context context) {
		super(context);
		mainActivity = (MainActivity) context;
	
	}
	
	public GridItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mainActivity = (MainActivity) context;
	
	}

	public GridItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mainActivity = (MainActivity) context;
	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mainActivity.mApp.mGridMode==MuzigridApplication.GridMode.EDIT) return false;
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if(mainActivity.mApp.mGridMode==MuzigridApplication.GridMode.EDIT) return false;
		return super.onInterceptTouchEvent(event);
	}
	
	/**
	 * The grid's column width therefore fixes each cell's height.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
       // Well, let's just use the same measurement for both width and height
       super.onMeasure(widthMeasureSpec, widthMeasureSpec);
       
   }

}
