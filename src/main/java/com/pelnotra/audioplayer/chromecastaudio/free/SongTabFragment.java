/*
 * Shows the now-playing screen: a ViewPager of songs from SongTabAdapter, a seek slider, repeat
 * and shuffle buttons, and web-search and lyrics buttons. Controls send Intents with action
 * strings to MusicService through startService, and player state is read from mainActivity.mApp,
 * so onAttach must run before onCreateView. refreshPlayStatus fills the slider, times and titles
 * 500 ms after it is called. Between those refreshes, a one-second Timer moves the slider forward
 * on the UI thread. A page swipe made while playing or paused switches the song after a 300 ms
 * delay.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gc.materialdesign.views.Slider;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The MuzigridTab overrides (refresh, play, shuffle, loadAll, setShown) are called from outside
 * this fragment.
 */
public class SongTabFragment extends Fragment implements MuzigridTab {

    /**
     * Kept so the delayed runnables, the timer tick and setContinuousPlay can look up views; it
     * stays null until onCreateView inflates it.
     */
    View rootView;
    SongTabAdapter mSongTabAdapter;
    /**
     * Created in onCreateView and cancelled in onDetach, or before a new one replaces it.
     */
    Timer playSeekTimer;
    /**
     * Set when the scroll state leaves idle and cleared by onPageSelected, so a selection with no
     * preceding drag or settle is ignored.
     */
    boolean isDragging = false;

    ViewPager mViewPager;
    /**
     * Set in onAttach; onCreateView and every listener dereference it without a null check.
     */
    MainActivity mainActivity = null;
    //=====================
    //  Override Methods
    //=====================

    public SongTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns without inflating, so no listeners, timer or status refresh are set up.
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.songtab_fragment, container, false);
        mainActivity.setSongTabFragmentTag(getTag());
        mSongTabAdapter = new SongTabAdapter(this, mainActivity);
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        mViewPager.setAdapter(mSongTabAdapter);
        Slider seekbar = (Slider) rootView.findViewById(R.id.songseek);
        seekbar.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int progressValue) {
                // The slider's max is the song duration in ms (set in refreshPlayStatus), so
                // progressValue is sent as a position in ms.
                Intent seek = new Intent(mainActivity.getApplicationContext(), MusicService.class);
                seek.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.SEEK");
                seek.putExtra("SeekAmount", progressValue);
                mainActivity.startService(seek);
            }
        });
        seekbar.setBackgroundColor(mainActivity.getAccentColor());

        rootView.findViewById(R.id.shuffle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shuffle();
            }
        });
        rootView.findViewById(R.id.repeat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances the repeat mode and icon here before the activity's own
                // setContinuousPlay is called.
                setContinuousPlay(true);
                mainActivity.setContinuousPlay(false);
            }
        });
        rootView.findViewById(R.id.google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentItem returns null only when the pager position is negative.
                MusicRetriever.Item item = getCurrentItem();
                if (item == null) {
                    Toast.makeText(getActivity(), "Please click on a PlayList in Grid Tab and try again.", Toast.LENGTH_LONG).show();
                } else {
                    // The title is encoded, so '&', '#' and '+' stay part of the query.
                    Uri uri = Uri.parse("https://www.google.com/search?q=lyrics+"
                            + Uri.encode(item.title));
                    Intent gSearchIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(gSearchIntent);
                }
            }
        });
        rootView.findViewById(R.id.youtube).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicRetriever.Item item = getCurrentItem();
                if (item == null) {
                    Toast.makeText(getActivity(), "Please click on a PlayList in Grid Tab and try again.", Toast.LENGTH_LONG).show();
                } else {
                    // The title is encoded for the same reason as in the lyrics search.
                    Uri uri = Uri.parse("https://www.youtube.com/results?search_query="
                            + Uri.encode(item.title));
                    Intent gSearchIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(gSearchIntent);
                }
            }
        });
        rootView.findViewById(R.id.lyrics).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicRetriever.Item item = getCurrentItem();
                if (item == null) {
                    Toast.makeText(getActivity(), "Please click on a PlayList in Grid Tab and try again.", Toast.LENGTH_LONG).show();
                } else {
                    mainActivity.showLyrics(item);
                }
            }
        });
        // Passing false only draws the icon for the current repeat mode without changing it.
        setContinuousPlay(false);
        rootView.findViewById(R.id.google).setBackgroundColor(mainActivity.getAccentColor());
        rootView.findViewById(R.id.youtube).setBackgroundColor(mainActivity.getAccentColor());
        rootView.findViewById(R.id.lyrics).setBackgroundColor(mainActivity.getAccentColor());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(final int newPosition) {

                // Consumes the flag, so each drag or settle can trigger at most one song switch.
                if (isDragging) {
                    isDragging = false;
                } else {
                    return;
                }
                MuzigridApplication mApp = mainActivity.mApp;
                // When the player is neither playing nor paused, swiping only browses pages.
                if (mApp.getPlayerStatus() != MusicService.State.Playing && mApp.getPlayerStatus() != MusicService.State.Paused) {
                    return;
                }
                final MusicRetriever.Item item = mainActivity.getItemAt(newPosition);
                MusicRetriever.Item playingItem = mApp.getCurrentPlayItem();
                // Swiping back to the song that is already playing does not restart it.
                if (item.equals(playingItem)) {
                    return;
                }
                // The delay debounces fast swipes: going from page 2 to 3 to 4 within 300 ms makes
                // the runnable for 3 see current item 4 and return, so only page 4 is played.
                Handler handler = new Handler();
                // Only switch songs if the user is still on this page after the delay
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (newPosition != mViewPager.getCurrentItem()) {
                            return;
                        }

                        Intent intent = new Intent(mainActivity.getApplicationContext(), MusicService.class);
                        intent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.PLAYTHIS");
                        intent.putExtra("SongPath", item.path);
                        mainActivity.startService(intent);
                    }
                }, 300);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any state but idle (dragging or settling) marks the next page selection as user
                // driven.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    return;
                }
                isDragging = true;

            }
        });
        // Cancels a timer left by an earlier onCreateView, so two timers never advance the slider
        // together.
        destroySeekTimer();
        playSeekTimer = new Timer();
        // The first tick comes after 1000 ms and then every 1000 ms on the Timer's own thread.
        playSeekTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                playSeekTimerMethod();
            }
        }, 1000, 1000);

        // Fills the slider, times and titles once the view exists.
        refreshPlayStatus();
        return rootView;
    }

    @Override
    public void refresh() {
        Log.e("====Song Tab", "Refresh Notify");
        // Rebuilds the pager pages from the adapter's current data.
        mSongTabAdapter.notifyDataSetChanged();
    }

    private void destroySeekTimer() {
        // A NullPointerException on the first call, when no timer exists yet, is swallowed here.
        try {
            playSeekTimer.cancel();
            playSeekTimer.purge();
        } catch (Exception ex) {
        }
    }

    private void invokeMusicService(String action) {
        // Uses the application object as the Intent context, unlike the other senders, which use
        // getApplicationContext().
        Intent intent = new Intent(mainActivity.mApp, MusicService.class);
        intent.setAction(action);
        mainActivity.startService(intent);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Stops the ticks once the fragment leaves its activity.
        try {
            playSeekTimer.cancel();
            playSeekTimer.purge();
        } catch (Exception ex) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a MainActivity.
        mainActivity = (MainActivity) activity;
    }

    //=====================
    //  Self Defined Methods
    //=====================

    private MusicRetriever.Item getCurrentItem() {
        // This is the page shown in the pager, which may differ from the song being played.
        int position = mViewPager.getCurrentItem();
        if (position < 0) {
            return null;
        } else {
            return mainActivity.getItemAt(position);
        }
    }

    @Override
    public void play() {
        MusicRetriever.Item item = getCurrentItem();
        if (item == null) {
            Toast.makeText(getActivity(), "Please click on a PlayList in Grid Tab and try again.", Toast.LENGTH_LONG).show();
        } else {
            // Starts the shown page's song by path, the same request the debounced swipe sends.
            Intent intent = new Intent(mainActivity.getApplicationContext(), MusicService.class);
            intent.setAction("com.pelnotra.audioplayer.chromecastaudio.free.action.PLAYTHIS");
            intent.putExtra("SongPath", item.path);
            mainActivity.startService(intent);
        }
    }

    @Override
    public void shuffle() {
        // Sets sort order 0, asks the service to skip, then redraws the pages for the new order.
        mainActivity.mApp.setSortOrder(0);
        mainActivity.invokeMusicService("com.pelnotra.audioplayer.chromecastaudio.free.action.SKIP");
        mSongTabAdapter.notifyDataSetChanged();
    }

    @Override
    public void loadAll() {

    }

    /**
     * With bSetNext true, the mode cycles NONE to ONE to All and back to NONE; for example, ONE
     * becomes All and shows repeatall. With false, only the icon for the current mode is set.
     */
    void setContinuousPlay(boolean bSetNext) {
        MuzigridApplication mApp = mainActivity.mApp;
        int nResource;
        if (mApp.getRepeatMode() == MuzigridApplication.RepeatMode.All) {
            if (bSetNext) {
                nResource = R.drawable.repeatnone;
                mApp.setRepeatMode(MuzigridApplication.RepeatMode.NONE);
            } else {
                nResource = R.drawable.repeatall;
            }
        } else if (mApp.getRepeatMode() == MuzigridApplication.RepeatMode.ONE) {
            if (bSetNext) {
                nResource = R.drawable.repeatall;
                mApp.setRepeatMode(MuzigridApplication.RepeatMode.All);
            } else {
                nResource = R.drawable.repeat1;
            }
        } else {
            // Any mode other than All or ONE is handled as NONE.
            if (bSetNext) {
                nResource = R.drawable.repeat1;
                mApp.setRepeatMode(MuzigridApplication.RepeatMode.ONE);
            } else {
                nResource = R.drawable.repeatnone;
            }
        }
        ((ImageView) rootView.findViewById(R.id.repeat)).setImageResource(nResource);
        Log.e("==SongTab", "SetRepeat");
    }

    @Override
    public void setShown(boolean isForwardMove) {
        // An empty queue is filled through setForPlay before the pages are redrawn.
        if (mainActivity.mApp.getCurrentQueue().size() == 0) {
            mainActivity.mApp.setForPlay();
        }
        // Exceptions are ignored, for example when this runs before onCreateView has created the
        // adapter.
        try {
            mSongTabAdapter.notifyDataSetChanged();
            refreshPlayStatus();
        } catch (Exception ex) {

        }
    }

    public void refreshPlayStatus() {
        // new Handler() binds to the calling thread's Looper, so the runnable runs 500 ms later on
        // that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // Any failure inside, such as a missing view or musicService, leaves the views
                // unchanged.
                try {
                    MuzigridApplication mApp = mainActivity.mApp;
                    if (mApp.getPlayerStatus() == MusicService.State.Playing || mApp.getPlayerStatus() == MusicService.State.Paused) {
                        Log.e("==SongTab", "Refresh");
                        MusicRetriever.Item item = mainActivity.mApp.getCurrentPlayItem();
                        // Minutes wrap at 60 and hours are dropped: 3725000 ms gives 62 % 60 = 2
                        // minutes and 3725 % 60 = 5 seconds, shown as "2:05".
                        String strDuration = String.format("%d:%02d", (int) (item.duration / 60000 % 60), (int) (item.duration / 1000) % 60);
                        ((TextView) rootView.findViewById(R.id.songduration)).setText(strDuration);
                        Slider seekBar = ((Slider) rootView.findViewById(R.id.songseek));
                        // Using ms as the slider unit lets the timer tick add 1000 per second.
                        seekBar.setMax((int) item.duration);
                        // The playing position is read from the service itself rather than from
                        // the slider, which the tick only estimates.
                        int positionMs = mainActivity.musicService.getCurrentPlayingPosition();
                        strDuration = String.format("%d:%02d", (positionMs) / 60000 % 60, (positionMs) / 1000 % 60);
                        ((TextView) rootView.findViewById(R.id.songprogress)).setText(strDuration);
                        seekBar.setValue(positionMs);

                        int nCurrentPosition = mApp.getCurrentPosition();
                        // Moves the pager to the playing song; the resulting onPageSelected does
                        // nothing unless isDragging was set.
                        if (mViewPager.getCurrentItem() != nCurrentPosition) {
                            mViewPager.setCurrentItem(nCurrentPosition);
                        }
                        TextView songTextView = (TextView) rootView.findViewById(R.id.songtext);
                        songTextView.setText(item.getFullName());
                        TextView songPathView = (TextView) rootView.findViewById(R.id.songpath);
                        songPathView.setText(item.getPath());
                    } else {
                        ((TextView) rootView.findViewById(R.id.songduration)).setText("0.0");
                        ((TextView) rootView.findViewById(R.id.songprogress)).setText("0.0");
                        ((TextView) rootView.findViewById(R.id.songtext)).setText("");
                        ((TextView) rootView.findViewById(R.id.songpath)).setText("");
                        ((Slider) rootView.findViewById(R.id.songseek)).setValue(0);
                    }
                }catch (Exception ex) {

                }
            }
        }, 500);
    }

    private void playSeekTimerMethod() {
        // Runs on the Timer thread, so the view update is handed to the UI thread.
        if (mainActivity != null) {
            mainActivity.runOnUiThread(playSeekTimerTick);
        }
    }

    /**
     * Created once with the fragment and reused for every tick.
     */
    private Runnable playSeekTimerTick = new Runnable() {
        @Override
        public void run() {

            // update TextView here!
            MuzigridApplication mApp = mainActivity.mApp;
            // Only Playing advances the slider; Paused leaves it where it is.
            if (mApp.getPlayerStatus() == MusicService.State.Playing) {
                Slider seekBar = ((Slider) rootView.findViewById(R.id.songseek));
                // Adds one second, clamped to max: with max 200000 and value 199500, the test
                // fails and the value becomes 200000.
                if (seekBar.getValue() < seekBar.getMax() - 1000) {
                    seekBar.setValue(seekBar.getValue() + 1000);
                } else {
                    seekBar.setValue(seekBar.getMax());
                }
                // Same minutes:seconds format as refreshPlayStatus, based on the slider's
                // estimate.
                String strDuration = String.format("%d:%02d", seekBar.getValue() / 60000 % 60, seekBar.getValue() / 1000 % 60);
                ((TextView) rootView.findViewById(R.id.songprogress)).setText(strDuration);
            }
        }
    };


    /**
     * A ViewPager page animation; position is the page's offset from the centre in page widths.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        public void transformPage(View view, float position) {
            // Needed to cancel the normal slide of pages to the right.
            int pageWidth = view.getWidth();

            if (position < -1) {  // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) {  // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Resets translation and scale, since a page moved through the (0,1] branch keeps
                // those values.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1) {  // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // At position 0.5, scale is 0.75 + 0.25 * 0.5 = 0.875, and alpha is 0.5.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else {  // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }
}
