/*
 * Starts the app on the host over a music folder, prints what the main screen shows and saves two
 * screenshots: one of the opening tab and one of the playlists grid. The folder comes from the
 * music.dir property. When that gives null, it comes from demoFolder, which writes four tagged
 * MP3s and one playlist once and reuses them. Host holds the started app and activity and pumps
 * the main looper. Every value printed here is read only after startAndWaitForMainScreen returns
 * true.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertTrue;

import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The start: runs the app on the host over a music folder, prints what the main screen shows and
 * saves a screenshot. Run it with {@code mvn -q test -Dtest=Launch -Dmusic.dir=DIR}; without
 * music.dir it makes a demo folder of its own. A plain {@code mvn test} does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test
    public void launch() throws Exception {
        // A null result means no folder was named, so the demo folder is used instead.
        File dir = Host.musicDirProperty();
        if (dir == null) {
            dir = demoFolder();
            System.out.println("No -Dmusic.dir given; made a demo folder: " + dir);
        }
        Host host = new Host(dir);
        System.out.println("Music folder: " + dir.getAbsolutePath());
        // Waits up to 60 s; every read below assumes the main screen and the loaded library are
        // already there.
        assertTrue("the main screen did not show", host.startAndWaitForMainScreen(60000));
        MainActivity activity = host.activity;

        System.out.println("Songs found: " + host.app.songs.size());
        StringBuilder tabs = new StringBuilder();
        TabWidget widget = activity.mTabHost.getTabWidget();
        // Joins the tab labels with a separator, so three tabs labelled A, B and C print as "A | B
        // | C".
        for (int i = 0; i < widget.getTabCount(); i++)
            tabs.append(i == 0 ? "" : " | ").append(
                    ((TextView) widget.getChildTabViewAt(i).findViewById(R.id.tabsText)).getText());
        System.out.println("Tabs: " + tabs);
        System.out.println("Playlists on the first grid page:");
        int empty = 0;
        // Grid page 0 holds filled and empty cells alike; empty cells are only counted, which
        // keeps the printout to the playlists that have songs.
        for (MuzigridApplication.PlayList pl : host.app.getPlayLists(0)) {
            if (pl.getCount() == 0)
                empty++;
            else
                System.out.println("  " + pl.getTitle() + " (" + pl.getCount() + " songs)");
        }
        System.out.println("  and " + empty + " empty cells");
        System.out.println("Licence label: " + ((TextView) activity.findViewById(R.id.licenseInfo)).getText());
        // The latest toast is printed only when the start produced one.
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("Screenshot: " + Host.screenshot(activity, "main"));
        // The pump lets the tab change run on the main looper before the second screenshot is
        // taken.
        activity.mTabHost.setCurrentTabByTag("grid");
        host.pump();
        System.out.println("Screenshot of the playlists tab: " + Host.screenshot(activity, "playlists"));
    }

    /** A few tagged songs in two folders and a playlist, in target/demo-music. */
    private static File demoFolder() throws Exception {
        File dir = new File("target/demo-music").getAbsoluteFile();
        // Files are written only when the directory is missing, so later runs reuse what the first
        // run made.
        if (!dir.isDirectory()) {
            File a = Host.makeMp3(new File(dir, "Rock/first.mp3"), "First Song", "The Band", "Loud", "A. Writer", 1999, 1, 5, "First line\nSecond line", null);
            Host.makeMp3(new File(dir, "Rock/second.mp3"), "Second Song", "The Band", "Loud", "A. Writer", 1999, 2, 7, null, null);
            File c = Host.makeMp3(new File(dir, "Quiet/third.mp3"), "Third Song", "Solo", "Soft", "B. Writer", 2005, 1, 4, null, null);
            Host.makeMp3(new File(dir, "Quiet/fourth.mp3"), "Fourth Song", "Solo", "Soft", "B. Writer", 2005, 2, 6, null, null);
            // The playlist names the first and the third song, one from each folder.
            Host.makePlaylist(new File(dir, "Favourites.m3u"), a, c);
        }
        return dir;
    }
}
