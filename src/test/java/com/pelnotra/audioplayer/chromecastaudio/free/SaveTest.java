/*
 * Checks that the library, the grid and the settings outlive a save and a simulated new process.
 * The first test drives the activity through Host: it presses Save, waits for the auto save after
 * a recreation, then presses Exit, which writes the file at once and kills the process later.
 * newProcess then resets the application's instance fields and reruns onCreate, so the next start
 * reads the saved file instead of scanning. The other two tests call saveSongList and readSongList
 * directly on a small library from library() and compare describe() text before and after.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.TreeSet;

/** Save, auto save and Exit keep the library, which the next process reads back without a scan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SaveTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set only by the test that starts the activity; tearDown closes it just when it is non-null,
     * so tests that never start a Host skip that step.
     */
    private Host host;

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.close();
    }

    @Test
    public void saveAutoSaveExitThenStartWithoutScan() throws Exception {
        File dir = temp.newFolder("music");
        // Folders a and b give two folder cells; later assertions rely on folder b being the cell
        // at page 0, index 1.
        Host.makeMp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album A", "Composer A", 2001, 1, 3, null, null);
        Host.makeMp3(new File(dir, "b/two.mp3"), "Two", "Artist B", "Album B", "Composer B", 2002, 1, 3, null, null);
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(120000));
        final File saved = new File(host.app.getFilesDir(), MuzigridApplication.SONG_FILE);
        // Deleting any file left by the start means the text read after the click can only come
        // from the Save button.
        saved.delete();

        host.activity.findViewById(R.id.save).performClick();
        host.pump();
        assertEquals("Saving Completed!", ShadowToast.getTextOfLatestToast());
        // This text is the baseline; the auto-save wait below passes only once the file's text
        // differs from it.
        final String first = read(saved);
        assertTrue(first.contains("two.mp3"));

        // Auto save: its timer saves a pending change at once when a screen starts (here a
        // rotation), then every two minutes.
        assertTrue(host.app.movePlayListToPage(host.app.getPlayLists(0).get(1), 3));
        // recreate gives the controller a new activity instance, so host.activity is refreshed
        // before the drawer's buttons are clicked below.
        host.controller.recreate();
        host.activity = host.controller.get();
        // Polls with a 10000 limit until the moved cell reaches the file; if the file cannot be
        // read, read returns an empty string, which also counts as different from first.
        assertTrue(host.pumpUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return !read(saved).equals(first);
            }
        }, 10000));

        // Exit saves a renamed cell and the drawer's repeat mode at once and kills the process
        // three seconds later.
        MuzigridApplication.PlayList a = host.app.getPlayLists(0).get(0);
        // The title, the icon and the repeat click below are all checked after the restart, as
        // "Renamed 5 1" and the repeat1 drawable.
        a.setTitle("Renamed");
        a.setIcon(5);
        host.activity.findViewById(R.id.repeat_main).performClick();
        host.activity.findViewById(R.id.exit).performClick();
        host.pump();
        assertTrue(read(saved).contains("Renamed"));
        // Right after Exit the process is still alive; idling the main looper for three seconds
        // lets the delayed kill run, and the pump after it runs what the idle queued.
        int pid = android.os.Process.myPid();
        assertFalse(ShadowProcess.wasKilled(pid));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        host.pump();
        assertTrue(ShadowProcess.wasKilled(pid));

        // The next process: a song added to storage stays unknown, since no scan is made.
        host.controller = null; // the killed process runs no more of the activity
        host.close();
        // The same application object serves both starts, so the receivers registered by the first
        // activity are cleared before the second start registers its own.
        shadowOf(host.app).clearRegisteredReceivers();
        newProcess(host.app);
        // three.mp3 is made only after the restart; a count of 2 below shows that the start read
        // the saved file and made no scan.
        Host.makeMp3(new File(dir, "c/three.mp3"), "Three", "Artist C", "Album C", "Composer C", 2003, 1, 3, null, null);
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(120000));
        assertEquals(2, host.app.songs.size());
        a = host.app.getPlayLists(0).get(0);
        // Count 1 means the renamed cell still holds folder a's one.mp3.
        assertEquals("Renamed 5 1", a.getTitle() + " " + a.getIcon() + " " + a.getCount());
        // The cell moved to page 3 leaves (0,1) empty, and page 3's first cell is folder b.
        assertEquals(0, host.app.getPlayLists(0).get(1).getCount());
        assertEquals("b", host.app.getPlayLists(3).get(0).getTitle());
        ImageView repeat = (ImageView) host.activity.findViewById(R.id.repeat_main);
        assertEquals(R.drawable.repeat1, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        host.activity.mTabHost.setCurrentTabByTag("grid");
        host.pump();
        Host.screenshot(host.activity, "save-next-start");
    }

    /** Songs, cells (escaped text too) and settings come back as saved. */
    @Test
    public void savedLibraryGridAndSettingsReadBack() throws Exception {
        MuzigridApplication app = library();
        MuzigridApplication.PlayList cell = app.getPlayLists(0).get(0);
        // The title holds the separator, a backslash and a newline, and the icon is a path, so the
        // save's escaping has to bring both back unchanged.
        cell.setTitle("My | list\\\nend");
        cell.setIcon("/icons/x.png");
        app.movePlayListToPage(cell, 2);
        app.getPlayLists(0).get(0).setIcon(7);
        app.setThemeSelection(3);
        app.setCrossFade(5);
        app.setSortOrder(1);
        app.setRepeatMode(MuzigridApplication.RepeatMode.All);
        app.setPlaylistDisplayMode(MuzigridApplication.PlaylistDisplayMode.ALBUMS);
        app.bassBoost = 300;
        // Taken before saving; after newProcess, readSongList must rebuild exactly this text.
        String before = describe(app);
        app.saveSongList();

        newProcess(app);
        // Checked before readSongList runs, so these settings come back through newProcess and
        // onCreate alone, not through the song file.
        assertEquals("3 5 1 All ALBUMS 300", app.getThemeSelection() + " " + app.getCrossFade() + " "
                + app.getSortOrder() + " " + app.getRepeatMode() + " " + app.getPlaylistDisplayMode() + " " + app.bassBoost);
        assertTrue(app.readSongList());
        assertEquals(before, describe(app));
    }

    /** A missing or song-less file is not read, and the library stays. */
    @Test
    public void badFileLeavesLibrary() throws Exception {
        MuzigridApplication app = library();
        String before = describe(app);
        File file = new File(app.getFilesDir(), MuzigridApplication.SONG_FILE);
        // No save has been made in this test, so this first read finds no file and returns false.
        assertFalse(app.readSongList());
        FileOutputStream out = new FileOutputStream(file);
        // This file has content, but per this test's description it holds no song, so the read
        // must still fail and leave the library as it was.
        out.write("MUZIGRID|1\nC|0|0|0||t|n|\"/m/a/one.mp3\"\n".getBytes("UTF-8"));
        out.close();
        assertFalse(app.readSongList());
        assertEquals(before, describe(app));
    }

    /** A scanned library of two songs in two folders. */
    private static MuzigridApplication library() {
        // Fills Robolectric's application with two folder cells and two songs whose text holds
        // '|', backslash and newline. prepareApplication then runs after the songs are added.
        MuzigridApplication app = (MuzigridApplication) RuntimeEnvironment.getApplication();
        app.prepareFolderPlayLists(2);
        app.addSong(new MusicRetriever.Item(7, "Comp|oser", "Art\\ist", "Title\nOne", "Album",
                "/m/a/one.mp3", "one.mp3 | Album: Album", 3000, new Date(123000), 2001, 4));
        app.addSong(new MusicRetriever.Item(8, "C", "B", "Two", "A", "/m/b/two.mp3", "two.mp3", 4000,
                new Date(456000), 2002, 1));
        app.prepareApplication();
        return app;
    }

    /** The library and grid as text, in a stable order. */
    private static String describe(MuzigridApplication app) {
        StringBuilder sb = new StringBuilder();
        // Cells are listed in getPlayLists order. Songs go through a TreeSet, so the text does not
        // depend on the map's iteration order.
        for (MuzigridApplication.PlayList pl : app.getPlayLists())
            sb.append(pl.page).append('|').append(pl.column).append('|').append(pl.getIcon()).append('|')
                    .append(pl.getIconPath()).append('|').append(pl.getTitle()).append('|')
                    .append(pl.getName()).append('|').append(pl.getSongs()).append('\n');
        TreeSet<String> songs = new TreeSet<String>();
        for (MusicRetriever.Item it : app.songs.keySet()) {
            MuzigridApplication.PlayList owner = app.songs.get(it);
            // Each song line ends with its owner's page/column, so a song restored into a
            // different cell changes the text.
            songs.add(it.path + "|" + it.id + "|" + it.title + "|" + it.artist + "|" + it.album + "|"
                    + it.composer + "|" + it.year + "|" + it.track + "|" + it.duration + "|"
                    + it.date.getTime() + "|" + it.fullName + "|" + owner.page + "/" + owner.column);
        }
        return sb.append(songs).toString();
    }

    /** Gives the application what a new process has: a new instance's fields, then onCreate. */
    static void newProcess(MuzigridApplication app) throws Exception {
        // Copies each non-static field's value from a newly constructed instance onto the live
        // application. Earlier state is dropped, while static fields keep their values.
        MuzigridApplication fresh = new MuzigridApplication();
        for (Field f : MuzigridApplication.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                f.set(app, f.get(fresh));
            }
        }
        // onCreate then runs on the reset fields, as it would at the start of a new process.
        app.onCreate();
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (Exception e) {
            // Any failure, such as a missing file, gives an empty string instead of an exception,
            // so the polling condition can keep calling read.
            return "";
        }
    }
}
