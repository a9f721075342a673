package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/** The start: the scan of a music folder ends and the splash gives way to the four tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.close();
    }

    @Test
    public void scanEndsAndTabsShow() throws Exception {
        File dir = temp.newFolder("music");
        File one = Host.makeMp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album A", "Composer A", 2001, 1, 3, null, null);
        Host.makeMp3(new File(dir, "a/two.mp3"), "Two", "Artist A", "Album A", "Composer A", 2001, 2, 4, null, null);
        File three = Host.makeMp3(new File(dir, "b/three.mp3"), "Three", "Artist B", "Album B", "Composer B", 2010, 1, 5, null, null);
        // Holds one and three, so the playlist cell counts two songs.
        Host.makePlaylist(new File(dir, "mix.m3u"), one, three);

        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(120000));

        // The splash is hidden once the main screen shows.
        assertEquals(View.GONE, host.activity.findViewById(R.id.splash).getVisibility());
        TabWidget tabs = host.activity.mTabHost.getTabWidget();
        assertEquals(4, tabs.getTabCount());
        String[] labels = {"FOLDERS", "PLAYLISTS", "SONGS", "TRACK"};
        for (int i = 0; i < 4; i++)
            assertEquals(labels[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText().toString());
        assertEquals(3, host.app.songs.size());
        // FOLDERS lists the two folders, SONGS the three songs, and TRACK pages over them.
        assertEquals(2, ((ListView) host.activity.findViewById(R.id.songselection)).getCount());
        tabs.getChildTabViewAt(2).performClick();
        host.pump();
        assertEquals(3, ((ListView) host.activity.findViewById(R.id.songselection)).getCount());
        tabs.getChildTabViewAt(3).performClick();
        host.pump();
        // One page per song.
        assertEquals(3, ((ViewPager) host.activity.findViewById(R.id.pager)).getAdapter().getCount());
        // The .m3u playlist comes through the media store and takes the first grid cell.
        MuzigridApplication.PlayList first = host.app.getPlayLists(0).get(0);
        assertEquals("mix", first.getTitle());
        assertEquals(2, first.getCount());
    }

    @Test
    public void emptyFolderSaysNoMedia() throws Exception {
        host = new Host(temp.newFolder("empty"));
        // The scan is held until the tabs are built, as a phone's slower scan may be.
        final List<Runnable> held = new ArrayList<Runnable>();
        // Scan tasks are kept in the list instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                held.add(task);
            }
        });
        host.start();
        // Restores the normal executor. The held tasks then run on the real pool, after the tabs
        // exist.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable task : held)
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        assertTrue(host.waitForMainScreen(120000));
        assertEquals("There are no media files found on your SD card. Please load some music and try again.",
                ShadowToast.getTextOfLatestToast());
        // FOLDERS is shown with nothing to list; its select-all box still takes a tap.
        host.activity.findViewById(R.id.songselectall).performClick();
        host.pump();
        // Selected over total, both zero.
        assertEquals("0/0 FOLDERS", ((TextView) host.activity.findViewById(R.id.songcount)).getText().toString());
    }
}
