/*
 * Pager adapter with one SongFragment per entry of the application's current queue; each fragment
 * is told its position through the "SONG" argument.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SongTabAdapter extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    MainActivity mainActivity;
    public SongTabAdapter(Fragment fragment, MainActivity activity) {
        super(fragment.getChildFragmentManager());
        mainActivity = activity;
    }

    @Override
    public Parcelable saveState() {
        // The state of the ViewPager is not saved.
        return null;
    }
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new SongFragment();
        Bundle args = new Bundle();
        args.putInt("SONG", position);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and recreate every page on notifyDataSetChanged, so
        // the pages follow changes to the queue.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // The page count is read from the queue on every call.
        return mainActivity.mApp.getCurrentQueue().size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MusicRetriever.Item song = mainActivity.getItemAt(position);
        return song.getTitle();
    }
}
