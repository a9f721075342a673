/*
 * Drives the app's browse screens through Robolectric the way a user would. setUp writes three
 * MP3s in two folders and waits up to 60 s for the main screen. Album A holds One and Two; Album B
 * holds Three, which carries a PNG cover. Each test clicks tabs, buttons and popup-menu rows
 * through the click and pick helpers, which pump the host after every action. It then checks the
 * view texts, the app's queue, the player state and the clipboard, and saves screenshots along the
 * way.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gc.materialdesign.views.Slider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

/** The FOLDERS, SONGS and TRACK tabs and the search, clicked through as a user does. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;

    @Before
    public void setUp() throws Exception {
        File dir = temp.newFolder("music");
        // One and Two share artist, album and composer, so they group into a single album; Three
        // alone forms the second.
        Host.makeMp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album A", "Composer A", 2001, 1, 3, null, null);
        Host.makeMp3(new File(dir, "a/two.mp3"), "Two", "Artist A", "Album A", "Composer A", 2001, 2, 4, null, null);
        // The cover is a 16x16 solid blue bitmap encoded as PNG, so Three has art to load and
        // cache.
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, cover);
        Host.makeMp3(new File(dir, "b/three.mp3"), "Three", "Artist B", "Album B", "Composer B", 2010, 1, 5, null, cover.toByteArray());
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(60000));
    }

    @After
    public void tearDown() throws Exception {
        // host stays null if setUp fails before the Host is built, so it is closed only when it
        // exists.
        if (host != null)
            host.close();
    }

    /** Clicks a view and lets the app and the service run. */
    private void click(View v) {
        // performClick returns false when the view has no click listener, so the assert catches a
        // click that did nothing.
        assertTrue(v.performClick());
        host.pump();
    }

    /** Taps the row titled so in the popup menu shown last. */
    private void pick(String title) {
        // Reads the popup opened by the preceding click, so a menu button must be clicked just
        // before each pick.
        PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
        ListView list = findList(popup.getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) // a submenu's header row has no item
            if (list.getAdapter().getItem(i) != null
                    && title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                // Clicks with a null view, passing the row index as both the position and the id.
                list.performItemClick(null, i, i);
                host.pump();
                return;
            }
        fail("no menu item " + title);
    }

    /**
     * Searches depth first and returns the first ListView in pre-order, or null if the tree has
     * none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null)
                return l;
        }
        return null;
    }

    private View tab(String tag) {
        return host.activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row view at that position of a tab's list. */
    private View row(View root, int position) {
        ListView list = (ListView) root.findViewById(R.id.songselection);
        // ListView children exist only for visible rows and are indexed from the first visible
        // position; with first visible 0, position 1 is child 1. An off-screen row gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tabClick(int index) {
        click(host.activity.mTabHost.getTabWidget().getChildTabViewAt(index));
    }

    /** Titles of the songs the SONGS tab lists, in order. */
    private ArrayList<String> songs() {
        ArrayList<String> titles = new ArrayList<String>();
        ListView list = (ListView) tab("list").findViewById(R.id.songselection);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((MusicRetriever.Item) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    private ArrayList<String> queue() {
        ArrayList<String> titles = new ArrayList<String>();
        for (MusicRetriever.Item item : host.app.getCurrentQueue())
            titles.add(item.getTitle());
        return titles;
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms so delayed messages come due, then lets the app
        // and service run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    @Test
    public void foldersTab() throws Exception {
        tabClick(0);
        // The main menu switches the first tab's grouping, and the tab label changes to ALBUMS.
        click(host.activity.findViewById(R.id.mainmenu));
        pick("Albums");
        View folders = tab("folder");
        assertEquals("ALBUMS", text(host.activity.mTabHost.getTabWidget().getChildTabViewAt(0), R.id.tabsText));
        // Reads as selected/total: nothing is selected yet out of two albums.
        assertEquals("0/2 ALBUMS", text(folders, R.id.songcount));
        click(folders.findViewById(R.id.down));
        pick("Name");
        assertEquals("Album A", text(row(folders, 0), R.id.title));
        click(folders.findViewById(R.id.down));
        // Sorting by count puts Album A, with two songs, before Album B, with one.
        pick("Count");
        assertEquals("SORTED BY COUNT", text(folders, R.id.sort));
        assertEquals("Album A", text(row(folders, 0), R.id.title));
        assertEquals("Artist A", text(row(folders, 0), R.id.songname));
        assertEquals("2 songs", text(row(folders, 0), R.id.songduration));
        Host.screenshot(host.activity, "folders-albums");

        // Row 1 is Album B, so Play below queues only its song, Three.
        click(row(folders, 1).findViewById(R.id.songselected));
        assertEquals("1/2 ALBUMS", text(folders, R.id.songcount));
        click(folders.findViewById(R.id.morebutton));
        pick("Play");
        assertEquals("[Three]", queue().toString());
        assertEquals(MusicService.State.Playing, host.app.getPlayerStatus());
        click(folders.findViewById(R.id.songselectall));
        assertEquals("2/2 ALBUMS", text(folders, R.id.songcount));
        click(folders.findViewById(R.id.morebutton));
        pick("Add to queue");
        // Add to queue appends the songs of both selected albums after the song already queued.
        assertEquals("[Three, One, Two]", queue().toString());
        assertEquals("3 Tracks added to Play Queue", ShadowToast.getTextOfLatestToast());
        click(folders.findViewById(R.id.morebutton));
        pick("Copy");
        assertEquals(3, host.app.clipboard.getCount());
        assertEquals(1, host.activity.mTabHost.getCurrentTab());

        // Back on the tab the groups are the same objects, still selected.
        tabClick(0);
        folders = tab("folder");
        assertEquals("2/2 ALBUMS", text(folders, R.id.songcount));
        click(folders.findViewById(R.id.morebutton));
        pick("Copy to page");
        // "Page 3" is index 2 in getPlayLists. idle lets the delayed copy and the tab switch
        // finish.
        pick("Page 3");
        idle(300);
        assertEquals(1, host.activity.mTabHost.getCurrentTab());
        assertEquals("Album A", host.app.getPlayLists(2).get(0).getTitle());
        assertEquals(2, host.app.getPlayLists(2).get(0).getCount());
        click(folders.findViewById(R.id.morebutton));
        // Show songs lists every song of the selected albums on the SONGS tab (index 2).
        pick("Show songs");
        assertEquals(2, host.activity.mTabHost.getCurrentTab());
        assertEquals("[One, Two, Three]", songs().toString());

        tabClick(0);
        folders = tab("folder");
        // The row's own menu acts on that album alone, whatever is selected.
        click(row(folders, 1).findViewById(R.id.morebutton));
        pick("Show songs");
        assertEquals("[Three]", songs().toString());
        Host.screenshot(host.activity, "folders-showlist");
    }

    @Test
    public void songsTab() throws Exception {
        tabClick(2);
        View list = tab("list");
        assertEquals("[One, Two, Three]", songs().toString());
        // A row rebound to Three, whose art is cached, while One's art task runs keeps Three's art.
        assertTrue(host.waitForTasks(10000));
        ListView rows = (ListView) list.findViewById(R.id.songselection);
        // Makes a row for One, starting its art task, then rebinds the same view to position 2
        // (Three) before that task finishes.
        View recycled = rows.getAdapter().getView(0, null, rows);
        rows.getAdapter().getView(2, recycled, rows);
        assertTrue(host.waitForTasks(10000));
        assertNotNull(((BitmapDrawable) ((ImageView) recycled.findViewById(R.id.item_img)).getDrawable()).getBitmap());
        // Play from here while nothing plays: the queue starts at the song, the list stays whole.
        click(row(list, 1).findViewById(R.id.morebutton));
        pick("Play from here");
        // Play from here on row 1 (Two) queues from Two onward; the SONGS list itself is not
        // narrowed to the queue.
        assertEquals("[Two, Three]", queue().toString());
        assertEquals("[One, Two, Three]", songs().toString());
        click(list.findViewById(R.id.down));
        pick("Title");
        assertEquals("SORT BY TITLE", text(list, R.id.sort));
        // The title sort is alphabetical, so Three moves ahead of Two.
        assertEquals("[One, Three, Two]", songs().toString());
        assertEquals("Three", text(row(list, 1), R.id.title));
        // Selects Three and Two, the two rows after One under the title sort.
        click(row(list, 1).findViewById(R.id.songselected));
        click(row(list, 2).findViewById(R.id.songselected));
        assertEquals("2/3 Songs", text(list, R.id.songcount));
        Host.screenshot(host.activity, "songs");
        click(list.findViewById(R.id.morebutton));
        pick("Play");
        // The selection is queued in list order, and the first queued song becomes the one
        // playing.
        assertEquals("[Three, Two]", queue().toString());
        assertEquals("Three", host.app.getCurrentPlayItem().getTitle());
        tabClick(2);
        // The view is fetched again from the fragment after returning to the tab, not taken from
        // the earlier reference.
        list = tab("list");

        click(list.findViewById(R.id.morebutton));
        pick("Show all");
        // Under the title sort row 0 is One, the only song not yet queued.
        click(row(list, 0).findViewById(R.id.songselected));
        click(list.findViewById(R.id.morebutton));
        pick("Add to queue");
        assertEquals("[Three, Two, One]", queue().toString());
        assertEquals("1 Tracks added to Play Queue", ShadowToast.getTextOfLatestToast());
        click(list.findViewById(R.id.morebutton));
        pick("Current queue");
        // Current queue makes the list show the queue itself, so the row positions below follow
        // queue order.
        assertEquals("[Three, Two, One]", songs().toString());

        // The per-song menu: play from here skips to that song.
        click(row(list, 2).findViewById(R.id.morebutton));
        pick("Play from here");
        // Row 2 of the queue is One; playing from it makes One current.
        assertEquals("One", host.app.getCurrentPlayItem().getTitle());
        click(row(list, 1).findViewById(R.id.morebutton));
        pick("Play");
        assertEquals("Two", host.app.getCurrentPlayItem().getTitle());
        click(row(list, 0).findViewById(R.id.morebutton));
        pick("Copy");
        assertEquals(1, host.app.clipboard.getCount());
        // The per-song menu's lyrics open the web page in lyrics mode (its other dialogs: TagsAndIconsTest).
        tabClick(2);
        list = tab("list");
        click(row(list, 0).findViewById(R.id.morebutton));
        pick("Lyrics");
        assertEquals(MuzigridApplication.IconMakerMode.Lyrics, host.app.mIconMakerMode);
        // Only the lyrics group of the dialog is checked to be showing.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.lyricsgroup).isShown());
    }

    @Test
    public void searchFiltersSongs() throws Exception {
        click(host.activity.findViewById(R.id.searchbutton));
        // The search button also switches to the SONGS tab.
        assertEquals(2, host.activity.mTabHost.getCurrentTab());
        MultiAutoCompleteTextView search = (MultiAutoCompleteTextView) host.activity.findViewById(R.id.searchtext);
        assertEquals(View.VISIBLE, search.getVisibility());
        assertEquals("Album A", search.getAdapter().getItem(0));
        // The suggestions start with Album A and number six in all.
        assertEquals(6, search.getAdapter().getCount());
        // Both comma-separated terms apply together, and case is ignored: "artist a" keeps One and
        // Two, and "TWO" leaves only Two.
        search.setText("artist a, TWO");
        host.pump();
        assertEquals("[Two]", songs().toString());
        // Low memory: the rows show without art, and the user is told.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.lowMemory = true;
        // The shadow ActivityManager now reports low memory to the app's later memory checks.
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        search.setText("album");
        // Polls the app until the low-memory toast shows up or 10000 ms pass.
        assertTrue(host.pumpUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return "The system is running low in memory. Please try again later.".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000));
        // "album" matches all three songs, which are still listed even though their art is
        // skipped.
        assertEquals(3, songs().size());
        Host.screenshot(host.activity, "search");
        click(host.activity.findViewById(R.id.searchbutton));
        // A second click hides the search field and restores the unfiltered list.
        assertEquals(View.GONE, search.getVisibility());
        assertEquals("[One, Two, Three]", songs().toString());
    }

    @Test
    public void trackTab() throws Exception {
        tabClick(0);
        // Clicking the ripple of the first album row (Album A, under the Albums grouping set
        // earlier) plays its two songs.
        click(row(tab("folder"), 0).findViewById(R.id.ripple));
        assertEquals("[One, Two]", queue().toString());
        tabClick(3);
        idle(500);
        View track = tab("song");
        assertTrue(text(track, R.id.songtext).startsWith("one.mp3 | Album: Album A"));
        Host.screenshot(host.activity, "track");

        ViewPager pager = (ViewPager) track.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        pager.beginFakeDrag();
        // A negative drag of 70% of the pager width is a leftward swipe, which is enough to settle
        // on the next page.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        idle(300);
        assertEquals(1, pager.getCurrentItem());
        // Page 1 of the pager is the second queued song, and settling on it makes Two the playing
        // item.
        assertEquals("Two", host.app.getCurrentPlayItem().getTitle());

        click(track.findViewById(R.id.repeat));
        // One click on repeat sets RepeatMode.ONE.
        assertEquals(MuzigridApplication.RepeatMode.ONE, host.app.getRepeatMode());
        click(track.findViewById(R.id.shuffle));
        // One click on shuffle leaves the sort order at 0.
        assertEquals(0, host.app.getSortOrder());

        Slider seek = (Slider) track.findViewById(R.id.songseek);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the slider's center seek to about the middle of the song.
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seek.getWidth() / 2f, seek.getHeight() / 2f, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, seek.getWidth() / 2f, seek.getHeight() / 2f, 0));
        host.pump();
        assertTrue(seek.getValue() > 0);
        // The slider value and the service's playing position must agree within 50.
        assertEquals(seek.getValue(), host.service.getCurrentPlayingPosition(), 50);
    }
}
