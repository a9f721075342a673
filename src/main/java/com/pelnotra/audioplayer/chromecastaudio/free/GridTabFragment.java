/*
 * Hosts a swipeable pager of play-list grid pages, with a row of page buttons, a page title and a
 * popup menu of grid actions. onCreateView builds everything: it sets a GridPagerAdapter on a
 * GridViewPager, keeps the title and the highlighted page button in step with the selected page,
 * and turns swiping off while the application's grid mode is EDIT. Most public methods hand their
 * work to the adapter or to the hosting MainActivity. The fragment casts getActivity() to
 * MainActivity and registers its tag there, so it must be attached to a MainActivity. The
 * application object holds the play lists, the grid mode and the player state that the menu
 * actions read and change.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gc.materialdesign.widgets.Dialog;

import java.util.ArrayList;

/**
 * Implements MuzigridTab, so it is driven through the tab callbacks; several of them only make the
 * adapter redraw.
 */
public class GridTabFragment extends Fragment implements MuzigridTab {
	public static final String ARG_OBJECT = "object";

	private static final String TAG = GridTabFragment.class.getName();

    GridViewPager mViewPager;

	GridPagerAdapter mGridPagerAdapter;

	MainActivity mainActivity;

	protected ArrayList<MuzigridApplication.PlayList> playLists;

    protected ArrayList<TextView> selectedCells = new ArrayList<TextView>();

	protected TextView selectedCell =
	        null;

	MuzigridApplication mApp;

	TextView selectedForAddSong = null;

	View rootView;
    boolean isTableReady = false;

    TextView mPageTitle = null;

    /**
     * One button per page, indexed by pager position; setupPageNavigation fills it and
     * onPageSelected moves the highlight border between its entries.
     */
    TextView pagebuttons[] = new TextView[MuzigridApplication.PAGES];

    /**
     * Index of the button that currently has the border, so onPageSelected knows which one to
     * clear.
     */
    int curPageButton = 0;
    
	@Override
	public View onCreateView(LayoutInflater inflater,
	        ViewGroup container, Bundle savedInstanceState) {
		// A null container means there is no parent to attach to, so no view is built and every
		// field set below stays unset.
		if (container == null) {
			return null;
		}
		rootView = inflater.inflate(
				R.layout.gridtab_fragment, container, false);
		getArguments();

        mainActivity= (MainActivity) getActivity();
		// Hands the activity this fragment's tag.
		mainActivity.setGridTabFragmentTag(this.getTag());

		// Shared application state: grid mode, player status and the play lists the menu actions
		// work on.
		mApp = (MuzigridApplication) getActivity().getApplicationContext();

        mViewPager = (GridViewPager) rootView.findViewById(R.id.pager);
        curPageButton = mViewPager.getCurrentItem();
        mPageTitle = (TextView)rootView.findViewById(R.id.pagetitle);

        // The adapter uses the activity's fragment manager, not this fragment's child manager.
        mGridPagerAdapter = new GridPagerAdapter(
				getActivity().getSupportFragmentManager());
		mViewPager.setAdapter(mGridPagerAdapter);
        mViewPager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        ((MainActivity)getActivity()).onGridPageChanged(position);
                        // Titles are 1-based, so position 2 shows "Play List Page - 3".
                        mPageTitle.setText("Play List Page - "+ (position+1));
                        // The new page's button gets the primary-color border first; then the
                        // previous button is redrawn with color 0, which means no stroke.
                        drawBorder(pagebuttons[position],mainActivity.getPrimaryColor());
                        drawBorder(pagebuttons[curPageButton],0);
                        // Remembered only after both borders are drawn, so the next change clears
                        // the right button.
                        curPageButton = position;
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });
        // If the view is rebuilt while already in EDIT mode, swiping stays off so the grid being
        // edited cannot be paged away; doneEditingGrid turns it back on.
        if( mApp.mGridMode==MuzigridApplication.GridMode.EDIT) {
            mViewPager.setPagingEnabled(false);
  		}
        // Both look up views inside rootView, so they must run after it is inflated.
        setupPageNavigation();
        setupPopupMenu();
		return rootView;
    }

    private void drawBorder( View tv , int color){
        if( tv == null){
            return;
        }
        // Each call builds a new drawable with the fixed translucent fill and 4px corners, so it
        // replaces any earlier border on the view instead of adding to it.
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x11ffffff, 0x11ffffff});
        shape.setCornerRadius(4.0f);
        // A color of 0 skips the stroke; that is how the old page's button loses its border.
        if( color != 0)  shape.setStroke(2, color);
        // View.setBackground exists only from API 16 (Jelly Bean); older devices need the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            tv.setBackground(shape);
        }else{
            tv.setBackgroundDrawable(shape);
        }
    }
    private void setupPopupMenu() {
        rootView.findViewById(R.id.morebutton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                        popupMenu
                                .getMenuInflater()
                                .inflate(R.menu.gridmenu, popupMenu.getMenu());
                        popupMenu
                                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    public boolean onMenuItemClick(MenuItem item) {
                                        AlertDialog.Builder builder;
                                        final Dialog d;
                                        // An id with no matching case does nothing.
                                        switch (item.getItemId()) {
                                            case R.id.playall:
                                                play();
                                                break;
                                            case R.id.clear:
                                                builder = new AlertDialog.Builder(
                                                        mainActivity);
                                                builder.setTitle("Clear Play Lists")
                                                        .setMessage(
                                                                "Are you sure you want to delete all play lists on this page?")
                                                        .setCancelable(true)
                                                        .setIcon(R.drawable.tick)
                                                        .setPositiveButton("Yes",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int id) {
                                                                        dialog.cancel();
                                                                        // Only the page shown now is cleared; the adapter is
                                                                        // then told to redraw, and the application is
                                                                        // flagged so the change gets saved.
                                                                        mApp.clearAllPlayLists(mViewPager.getCurrentItem());
                                                                        mGridPagerAdapter.notifyDataSetChanged();
                                                                        mainActivity.mApp.setSaveRequired();
                                                                    }
                                                                })
                                                        .setNegativeButton("No",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(
                                                                            DialogInterface dialog,
                                                                            int id) {
                                                                        dialog.cancel();
                                                                    }
                                                                }).show();
                                                break;
                                            case R.id.pack:
                                                mGridPagerAdapter
                                                        .rearrangeGrid();
                                                break;
                                            case R.id.edit:
                                                mainActivity.onLongClickGridItem();
                                                break;
                                            case R.id.rapid:
                                                // RapidMove needs the player to be Playing or
                                                // Paused; in any other state a dialog explains this
                                                // instead of entering the mode.
                                                if (mApp.getPlayerStatus() != MusicService.State.Playing && mApp.getPlayerStatus() != MusicService.State.Paused ) {
                                                    d = new Dialog(
                                                            mainActivity,
                                                            "RapidMove",
                                                            "RapidMove requires music to be playing. Play a few play lists and try again.");

                                                    d.show();
                                                }else {
                                                    mainActivity.rapidMoveMode();
                                                }
                                                break;
                                        }
                                        // Returning false reports the item as not consumed by this
                                        // listener.
                                        return false;
                                    }
                                });
                        popupMenu.show();
                    }
                });
    }

    private void setupPageNavigation() {
        // The seven view ids map to pager positions 0 to 6 in order.
        pagebuttons[0] = (TextView) rootView
                .findViewById(R.id.page1);
        pagebuttons[1] = (TextView) rootView
                .findViewById(R.id.page2);
        pagebuttons[2] = (TextView) rootView
                .findViewById(R.id.page3);
        pagebuttons[3] = (TextView) rootView
                .findViewById(R.id.page4);
        pagebuttons[4] = (TextView) rootView
                .findViewById(R.id.page5);
        pagebuttons[5] = (TextView) rootView
                .findViewById(R.id.page6);
        pagebuttons[6] = (TextView) rootView
                .findViewById(R.id.page7);
        for (int i = 0; i < MuzigridApplication.PAGES; i++) {
            // Copied into a final local so each anonymous listener keeps its own page index.
            final int page = i;
            pagebuttons[i]
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The click goes through the activity rather than straight to the
                            // pager.
                            mainActivity.switchToPage(page);
                        }
                    });
        }
    }

    public void doneEditingGrid() {
		// The adapter leaves its edit state first, then swiping is enabled again, undoing
		// onLongClickItem.
		mGridPagerAdapter.doneEditingGrid();
	    mViewPager.setPagingEnabled(true);
	}

	public void switchToPage(int page) {
		mViewPager.setCurrentItem(page);
		// After the jump the adapter is told its data changed, so the pages are redrawn.
		mGridPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Position is the page's offset from the centre, in page widths. Example at position 0.5:
	 * alpha 0.5, translationX of minus half the width holds the page in place, and scale 0.75 +
	 * 0.25 × 0.5 = 0.875.
	 */
	public class DepthPageTransformer implements
	        ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.75f;

		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 0) { // [-1,0]
				// Use the default slide transition when
				// moving to the left page
				view.setAlpha(1);
				// Reset because the same view may have been faded, moved and scaled while it was
				// on the right.
				view.setTranslationX(0);
				view.setScaleX(1);
				view.setScaleY(1);

			} else if (position <= 1) { // (0,1]
				// Fade the page out.
				view.setAlpha(1 - position);

				// Counteract the default slide
				// transition
				view.setTranslationX(pageWidth * -position);

				// Scale the page down (between
				// MIN_SCALE and 1)
				float scaleFactor = MIN_SCALE
				        + (1 - MIN_SCALE)
				        * (1 - Math.abs(position));
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	/**
	 * Example with a 1000×1600 page at position 0.1: scale max(0.85, 0.9) = 0.9, vertMargin 1600 ×
	 * 0.1 / 2 = 80, horzMargin 1000 × 0.1 / 2 = 50, translationX −50 + 40 = −10, alpha 0.5 + (0.05
	 * / 0.15) × 0.5 ≈ 0.667. From an offset of 0.15 outward, scale stays at 0.85 and alpha at 0.5.
	 */
	private class ZoomOutPageTransformer implements
	        ViewPager.PageTransformer {
		private static final float MIN_SCALE = 0.85f;
		private static final float MIN_ALPHA = 0.5f;

		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			int pageHeight = view.getHeight();

			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0);

			} else if (position <= 1) { // [-1,1]
				// Modify the default slide transition to
				// shrink the page as well
				float scaleFactor = Math.max(MIN_SCALE,
				        1 - Math.abs(position));
				float vertMargin = pageHeight
				        * (1 - scaleFactor) / 2;
				float horzMargin = pageWidth * (1 - scaleFactor)
				        / 2;
				// Left pages shift right and right pages shift left, pulling both shrunken pages
				// toward the centre.
				if (position < 0) {
					view.setTranslationX(horzMargin
					        - vertMargin / 2);
				} else {
					view.setTranslationX(-horzMargin
					        + vertMargin / 2);
				}

				// Scale the page down (between
				// MIN_SCALE and 1)
				view.setScaleX(scaleFactor);
				view.setScaleY(scaleFactor);

				// Fade the page relative to its size.
				view.setAlpha(MIN_ALPHA
				        + (scaleFactor - MIN_SCALE)
				                / (1 - MIN_SCALE)
				                * (1 - MIN_ALPHA));

			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0);
			}
		}
	}

	public void clipboardDrop(int toX, int toY) {
        mGridPagerAdapter.clipboardDrop(toX, toY);
	}

	public void refresh() {
		mGridPagerAdapter.refreshGrid();

	}

    public void refreshPlayStatus() {}

    public void play() {
        // Marks the visible page's play lists for playing; then the activity starts playback.
        mApp.setForPlay(mViewPager.getCurrentItem());
        ((MainActivity) getActivity()).startPlay();
	}

	public void shuffle() {
        // The sort order is set to 0 before the SKIP action is sent to the music service.
        mApp.setSortOrder(0);
        ((MainActivity) getActivity()).invokeMusicService(
                "com.pelnotra.audioplayer.chromecastaudio.free.action.SKIP");
	}

	/** Enters edit mode: cells ignore touches and swiping is off until doneEditingGrid. */
	public void onLongClickItem() {
		mApp.mGridMode = MuzigridApplication.GridMode.EDIT;
		mViewPager.setPagingEnabled(false);
	}

	@Override
	public void loadAll() {
    }

	private void invokeMusicService(String action) {
		// Explicit intent to MusicService with the application as context; the action string picks
		// what the service does.
		Intent intent = new Intent(
				((MainActivity) getActivity()).mApp,
				MusicService.class);
		intent.setAction(action);
		getActivity().startService(intent);
	}

	@Override
	public void setShown(boolean b) {
		// The flag is ignored; showing or hiding only makes the adapter redraw.
		mGridPagerAdapter.notifyDataSetChanged();
	}
}
