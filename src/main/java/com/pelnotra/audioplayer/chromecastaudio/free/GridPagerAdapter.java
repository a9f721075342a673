package com.pelnotra.audioplayer.chromecastaudio.free;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Creates one GridPageFragment per page, MuzigridApplication.PAGES in all, and remembers the
 * fragment the pager has made primary. Long-click, clipboard-drop, done-editing and rearrange
 * calls from outside go only to that page, and nothing happens before a page is primary.
 */
public class GridPagerAdapter extends FragmentStatePagerAdapter {
	
	
	private FragmentManager fragmentManager;
	/**
	 * Null until the first setPrimaryItem call; each forwarding method checks for that.
	 */
	private GridPageFragment mCurrentFragment;

	public GridPageFragment getCurrentFragment() {
		return mCurrentFragment;
	}

	public GridPagerAdapter(FragmentManager fm) {
		super(fm);
		fragmentManager = fm;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}

	
	@Override
	public int getItemPosition(Object object) {
	    return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = new GridPageFragment();
		Bundle args = new Bundle();
		// Our object is just an integer :-P
		args.putInt("PAGE", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		if (getCurrentFragment() != object) {
			mCurrentFragment = ((GridPageFragment) object);
		}
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public int getCount() {
		// The page count is fixed by the application.
		return MuzigridApplication.PAGES;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are 1-based: position 0 shows as "PAGE  1".
		return "PAGE  " + (position+1);
	}
	
	public  void onLongClickItem() {
		if (getCurrentFragment() != null)
		{	 
			getCurrentFragment().onLongClickItem();
		}	
	}

    public void clipboardDrop(int x, int y) {
    if (getCurrentFragment() != null)
    {	 
  	  Log.e("====CLIPBOARDDRAG","Grid Pager Drop At: "+x+" "+y);
    	getCurrentFragment().clipboardDrop(x, y);
    }	
}
	
	public void refreshGrid() {
		notifyDataSetChanged();
		}
	
	public void   doneEditingGrid() {
		if (getCurrentFragment() != null)
		{	 
			getCurrentFragment().doneEditingGrid();
		}	
		
	}
	
	public void   rearrangeGrid() {
		if (getCurrentFragment() != null)
		{	 
			getCurrentFragment().rearrangeGrid();
		}	
		
	}

}
