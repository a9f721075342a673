/*
 * Checks the drawer's scan dialog on a started activity. First a scan that deletes missing entries
 * must keep the user's renamed and moved cell and fit the new folder into the grid. Then a scan
 * with erase must rebuild the grid from the folders. scan() opens the dialog, ticks the requested
 * boxes, checks their state, presses the positive button and waits for the main screen again.
 * songs() reduces the library to sorted file names.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.TreeSet;

/** Scan storage from the drawer, with "delete entries no longer on storage" and with "erase". */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScanTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.close();
    }

    @Test
    public void scanDeletesMissingThenErases() throws Exception {
        File dir = temp.newFolder("music");
        Host.makeMp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album A", "Composer A", 2001, 1, 3, null, null);
        Host.makeMp3(new File(dir, "a/two.mp3"), "Two", "Artist A", "Album A", "Composer A", 2001, 2, 3, null, null);
        File three = Host.makeMp3(new File(dir, "b/three.mp3"), "Three", "Artist B", "Album B", "Composer B", 2010, 1, 3, null, null);
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(120000));
        host.activity.mTabHost.setCurrentTabByTag("grid");
        MuzigridApplication.PlayList a = host.app.getPlayLists(0).get(0);
        a.setTitle("Mine");
        // The renamed cell moves to page 2, so the scan below has to keep both the title and the
        // move.
        host.app.movePlayListToPage(a, 2);

        // Delete missing: three is gone from storage and four is new; the grid is kept and four's
        // folder takes the first empty cell. The SONGS tab shown lists the songs as scanned.
        three.delete();
        Host.makeMp3(new File(dir, "c/four.mp3"), "Four", "Artist C", "Album C", "Composer C", 2011, 1, 3, null, null);
        // SONGS is made the current tab before the scan, so its list is checked as it stands after
        // the scan.
        host.activity.mTabHost.setCurrentTabByTag("list");
        host.pump();
        scan(false, true);
        // three.mp3 was deleted and four.mp3 added, so only those two names change.
        assertEquals("[four.mp3, one.mp3, two.mp3]", songs());
        ListView list = (ListView) ((ListTabFragment) host.activity.getSupportFragmentManager()
                .findFragmentByTag(host.activity.mListTabFragmentTag)).rootView.findViewById(R.id.songselection);
        TreeSet<String> listed = new TreeSet<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            listed.add(((MusicRetriever.Item) list.getAdapter().getItem(i)).getTitle());
        assertEquals("[Four, One, Two]", listed.toString());
        // "Mine" is folder a's cell, still holding one.mp3 and two.mp3 on page 2.
        assertEquals("Mine 2", a.getTitle() + " " + a.getCount());
        assertEquals(a, host.app.getPlayLists(2).get(0));
        MuzigridApplication.PlayList b = host.app.getPlayLists(0).get(1);
        // Folder b keeps its cell with no songs. Folder c takes (0,0), which the move to page 2
        // left empty.
        assertEquals("b 0", b.getTitle() + " " + b.getCount());
        MuzigridApplication.PlayList c = host.app.getPlayLists(0).get(0);
        assertEquals("c 1", c.getTitle() + " " + c.getCount());
        Host.screenshot(host.activity, "scan-missing-deleted");

        // Erase: the grid is built anew, one cell per folder.
        scan(true, false);
        assertEquals("[four.mp3, one.mp3, two.mp3]", songs());
        StringBuilder cells = new StringBuilder();
        for (MuzigridApplication.PlayList pl : host.app.getPlayLists())
            if (pl.getCount() > 0)
                cells.append(pl.getTitle()).append(pl.getRow()).append(pl.getCount()).append(' ');
        // Each entry is title, row and count with no separator: a on row 0 with 2 songs, c on row
        // 0 with 1. Cells without songs, such as b, are filtered out.
        assertEquals("a02 c01 ", cells.toString());
        Host.screenshot(host.activity, "scan-erased");
    }

    /** Opens the drawer's scan dialog, ticks the options, presses OK and waits for the scan. */
    private void scan(boolean erase, boolean deleteMissing) throws Exception {
        host.activity.findViewById(R.id.scan).performClick();
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        CheckBox eraseBox = (CheckBox) dialog.findViewById(R.id.checkbox);
        CheckBox deleteBox = (CheckBox) dialog.findViewById(R.id.checkbox1);
        // Each box is clicked only when its option is wanted, so this needs both boxes to start
        // unticked; the assertion below checks the result.
        if (erase)
            eraseBox.performClick();
        if (deleteMissing)
            deleteBox.performClick();
        assertEquals(erase + " " + deleteMissing, eraseBox.isChecked() + " " + deleteBox.isChecked());
        Host.screenshot(dialog.getWindow().getDecorView(), "scan-dialog");
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        host.pump();
        // The scan runs after OK, so the test continues only once the main screen is back.
        assertTrue(host.waitForMainScreen(120000));
    }

    private String songs() {
        TreeSet<String> names = new TreeSet<String>();
        for (MusicRetriever.Item it : host.app.songs.keySet())
            names.add(new File(it.getPath()).getName());
        return names.toString();
    }
}
