/*
 * Exercises the playlist grid of a started app through its views: cell taps, cell and page menus,
 * edit and rapid-move modes, a clipboard filled from the SONGS tab and dropped on a cell, and
 * moves or copies of playlists between pages. Each test writes four MP3s into folders a, b and c,
 * starts the host and switches to the grid tab. Helpers then click views, walk popup menus by
 * title and confirm dialogs. They pump the main looper after each action so that its posted work
 * has run before the asserts read the app's playlists, queue and views. Pages are zero-based in
 * the app, so page index 0 is the one the page1 button shows.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.SurfaceControl;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The PLAYLISTS grid: pages, cells and their menus, rapid move and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;
    private File one, two, three, four;

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.close();
    }

    /** Folders a (2 songs), b and c (1 song each) fill the first three cells of page 1. */
    private void start() throws Exception {
        File dir = temp.newFolder("music");
        one = Host.makeMp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album A", "Composer A", 2001, 1, 3, null, null);
        two = Host.makeMp3(new File(dir, "a/two.mp3"), "Two", "Artist A", "Album A", "Composer A", 2001, 2, 4, null, null);
        three = Host.makeMp3(new File(dir, "b/three.mp3"), "Three", "Artist B", "Album B", "Composer B", 2010, 1, 5, null, null);
        four = Host.makeMp3(new File(dir, "c/four.mp3"), "Four", "Artist C", "Album C", "Composer C", 2011, 1, 6, null, null);
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(120000));
        // Tab index 1 is the grid, where every test begins.
        tab(1);
    }

    private GridTabFragment grid() {
        return (GridTabFragment) host.activity.getSupportFragmentManager()
                .findFragmentByTag(host.activity.mGridTabFragmentTag);
    }

    /** The cell of the shown page whose title is that. */
    private View cell(String title) {
        // Only the children the GridView has laid out are searched, so the cell must be on the
        // page now shown.
        GridView g = grid().mGridPagerAdapter.getCurrentFragment().gridView;
        for (int i = 0; i < g.getChildCount(); i++)
            if (title.equals(((TextView) g.getChildAt(i).findViewById(R.id.item_title)).getText().toString()))
                return g.getChildAt(i);
        throw new AssertionError("no cell " + title);
    }

    private MuzigridApplication.PlayList list(String title) {
        for (MuzigridApplication.PlayList pl : host.app.getPlayLists())
            if (pl.getTitle().equals(title))
                return pl;
        throw new AssertionError("no playlist " + title);
    }

    private void click(View v) {
        v.performClick();
        // Pumping after each click lets posted work and started service intents run before the
        // next step reads state.
        host.pump();
    }

    /** Clicks the anchor, then the popup's items by title (a submenu opens a popup of its own). */
    private void menu(View anchor, String... titles) {
        click(anchor);
        for (String title : titles) {
            // Each popup and each submenu is added as its own window, so the newest window holds
            // the list to search.
            List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(host.activity.getWindowManager())).getViews();
            ListView items = find(windows.get(windows.size() - 1), ListView.class);
            int i = 0;
            // Compares each item's string form with the title; if the last item passes without a
            // match, the test fails.
            while (!title.equals(String.valueOf(items.getAdapter().getItem(i))))
                if (++i == items.getCount())
                    fail("no menu item " + title);
            // The click goes by position and id with no row view.
            items.performItemClick(null, i, items.getItemIdAtPosition(i));
            host.pump();
        }
    }

    /**
     * Searches depth-first, parent before children, and returns the first view of the type, or
     * null when the subtree has none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null)
                return t;
        }
        return null;
    }

    private void yes() {
        // button1 is an AlertDialog's positive button.
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
    }

    private void idle(int ms) {
        // Moves the looper clock on by ms so that delayed posts become due, then pumps them
        // together with any service starts they cause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private String playing() {
        return host.app.getCurrentPlayItem() == null ? null : host.app.getCurrentPlayItem().getPath();
    }

    @Test
    public void pagesCellsAndMenus() throws Exception {
        start();
        GridTabFragment g = grid();
        // A cell recycled for an empty playlist while its last playlist's art task runs keeps
        // the empty cell's picture.
        GridView cells = g.mGridPagerAdapter.getCurrentFragment().gridView;
        // Cell 0 is built fresh and then bound twice to position 3, an empty playlist, while the
        // art task started for the first binding may still run.
        View recycled = cells.getAdapter().getView(0, null, cells);
        cells.getAdapter().getView(3, recycled, cells);
        cells.getAdapter().getView(3, recycled, cells);
        assertTrue(host.waitForTasks(10000));
        // The empty cell's picture must still be set once every task has finished.
        assertNotNull(((BitmapDrawable) ((ImageView) recycled.findViewById(R.id.item_img)).getDrawable()).getBitmap());
        click(g.rootView.findViewById(R.id.page3));
        // The page3 button selects pager item 2.
        assertEquals(2, g.mViewPager.getCurrentItem());
        assertEquals("Play List Page - 3", ((TextView) g.rootView.findViewById(R.id.pagetitle)).getText().toString());
        click(g.rootView.findViewById(R.id.page1));

        // A tap plays the cell's songs.
        click(cell("a").findViewById(R.id.ripple));
        idle(300);
        assertEquals(MusicService.State.Playing, host.app.getPlayerStatus());
        // Folder a's two songs make up the queue.
        assertEquals(2, host.app.getCurrentQueue().size());
        // The playlist stores each path wrapped in double quotes.
        assertTrue(list("a").getSongs().contains("\"" + playing() + "\""));

        menu(cell("b").findViewById(R.id.morebutton), "Add to queue");
        assertEquals("1 Tracks added to play queue.", ShadowToast.getTextOfLatestToast());
        // b's single song brings the queue from 2 to 3.
        assertEquals(3, host.app.getCurrentQueue().size());

        menu(cell("c").findViewById(R.id.morebutton), "Show songs");
        // Tab index 2 is the SONGS tab, now listing c's one song.
        assertEquals(2, host.activity.mTabHost.getCurrentTab());
        assertEquals("0/1 Songs", ((TextView) host.activity.findViewById(R.id.songcount)).getText().toString());
        tab(1);

        menu(cell("b").findViewById(R.id.morebutton), "Move to page", "Page 2");
        // Page 2 is index 1, and the pager has followed the moved playlist there.
        assertEquals(1, grid().mViewPager.getCurrentItem());
        assertEquals(1, list("b").page);
        menu(cell("b").findViewById(R.id.morebutton), "Clear");
        yes();
        // The first playlist stored for page index 1 is expected to be b, now empty.
        assertEquals(0, host.app.getPlayLists(1).get(0).getCount());

        // The page menu: play all, then clear the page.
        click(grid().rootView.findViewById(R.id.page1));
        menu(grid().rootView.findViewById(R.id.morebutton), "Play all");
        // Page 0 now holds a's two songs and c's one, 3 in all, since b moved away.
        assertEquals(3, host.app.getCurrentQueue().size());
        menu(grid().rootView.findViewById(R.id.morebutton), "Clear page");
        yes();
        for (MuzigridApplication.PlayList pl : host.app.getPlayLists(0))
            assertEquals(0, pl.getCount());

        // Edit mode: paging off, the cancel button ends it.
        menu(grid().rootView.findViewById(R.id.morebutton), "Edit");
        View cancel = host.activity.findViewById(R.id.buttonFloat);
        assertEquals(View.VISIBLE, cancel.getVisibility());
        // In edit mode the pager refuses the touch, so swiping between pages is off; after cancel
        // it accepts the touch again.
        assertFalse(grid().mViewPager.onTouchEvent(down(10, 10)));
        click(cancel);
        assertTrue(grid().mViewPager.onTouchEvent(down(10, 10)));
        assertEquals(MuzigridApplication.GridMode.NORMAL, host.app.mGridMode);
    }

    private static MotionEvent down(float x, float y) {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void rapidMoveTakesThePlayingSong() throws Exception {
        start();
        // Refused while nothing plays: the drawer's toggle leaves the cells playing as before.
        click(host.activity.findViewById(R.id.rapidmove));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(cell("a").findViewById(R.id.ripple));
        idle(300);
        assertEquals(MusicService.State.Playing, host.app.getPlayerStatus());
        menu(grid().rootView.findViewById(R.id.morebutton), "Rapid move");
        // button3 is the dialog's neutral button, which turns rapid move on here.
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button3));
        assertEquals(MuzigridApplication.GridMode.RAPIDMOVE, host.app.mGridMode);
        String song = playing();
        // In rapid move, a tap on c adds the playing song to c, taking it from one song to two,
        // and playback goes on to another song.
        click(cell("c").findViewById(R.id.ripple));
        assertTrue(list("c").getSongs().contains("\"" + song + "\""));
        assertEquals(2, list("c").getCount());
        assertNotEquals(song, playing());
        click(host.activity.findViewById(R.id.buttonFloat));
        assertEquals(MuzigridApplication.GridMode.NORMAL, host.app.mGridMode);
    }

    /** A drag event as the window delivers it to its root view, at window coordinates. */
    private void dispatchDrag(int action, View at) throws Exception {
        // The view's centre in window coordinates, where the event is placed.
        int[] p = new int[2];
        at.getLocationInWindow(p);
        // DragEvent.obtain is not public, so it is looked up by its twelve-parameter signature and
        // called by reflection, with a text/plain description and no clip data.
        DragEvent e = (DragEvent) DragEvent.class.getMethod("obtain", int.class, float.class, float.class,
                float.class, float.class, int.class, Object.class, ClipDescription.class, ClipData.class,
                SurfaceControl.class, Class.forName("com.android.internal.view.IDragAndDropPermissions"),
                boolean.class).invoke(null, action, p[0] + at.getWidth() / 2f, p[1] + at.getHeight() / 2f,
                0f, 0f, 0, null, new ClipDescription("", new String[]{"text/plain"}), null, null, null, false);
        // Dispatching at the decor view lets the view hierarchy route the event to the view under
        // the point.
        host.activity.getWindow().getDecorView().dispatchDragEvent(e);
        host.pump();
    }

    /** The SONGS tab's view; it is built again each time the tab is shown. */
    private View songs() {
        // Switching to tab 2 builds the fragment's view again, so callers must use the view
        // returned here rather than an earlier one.
        tab(2);
        return ((ListTabFragment) host.activity.getSupportFragmentManager()
                .findFragmentByTag(host.activity.mListTabFragmentTag)).rootView;
    }

    private void tab(int i) {
        host.activity.mTabHost.getTabWidget().getChildTabViewAt(i).performClick();
        host.pump();
    }

    private View row(View songs, int i) {
        ListView l = (ListView) songs.findViewById(R.id.songselection);
        // Only laid-out rows are children, so i counts from the first visible row.
        return l.getChildAt(i);
    }

    @Test
    public void clipboardCopyListAndDrop() throws Exception {
        start();
        View songs = songs();
        // Checks the first song's box so that the list menu's Copy takes it.
        click(row(songs, 0).findViewById(R.id.songselected));
        menu(songs.findViewById(R.id.morebutton), "Copy");
        View badge = host.activity.findViewById(R.id.clipboard);
        // Copy leaves the SONGS tab for the grid tab and shows the badge counting one song.
        assertEquals(1, host.activity.mTabHost.getCurrentTab());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", ((TextView) host.activity.findViewById(R.id.clipcount)).getText().toString());

        // The second row's own menu copies that song, bringing the badge to 2.
        menu(row(songs(), 1).findViewById(R.id.morebutton), "Copy");
        assertEquals("2", ((TextView) host.activity.findViewById(R.id.clipcount)).getText().toString());

        // On the SONGS tab a tap on the badge lists the clipboard.
        songs();
        click(badge);
        assertEquals("0/2 Songs", ((TextView) host.activity.findViewById(R.id.songcount)).getText().toString());

        // On the grid the badge is dragged onto cell c.
        tab(1);
        // The drag start is sent before the touch on the badge and the drop at cell c's centre.
        dispatchDrag(DragEvent.ACTION_DRAG_STARTED, badge);
        badge.dispatchTouchEvent(down(5, 5));
        dispatchDrag(DragEvent.ACTION_DROP, cell("c"));
        dispatchDrag(DragEvent.ACTION_DRAG_ENDED, cell("c"));
        // c had one song and gains the two clipboard songs; the clipboard then empties and the
        // badge hides.
        assertEquals(3, list("c").getCount());
        assertEquals(0, host.app.clipboard.getCount());
        assertEquals(View.GONE, badge.getVisibility());
    }

    /** movePlayListToPage refuses the same page and a full page; copy to a full page; pack. */
    @Test
    public void pageMoves() throws Exception {
        start();
        MuzigridApplication app = host.app;
        MuzigridApplication.PlayList a = list("a"), b = list("b"), c = list("c");
        // a is already on page 0, so the move is refused.
        assertFalse(app.movePlayListToPage(a, 0));
        // Thirteen copies of b go to page index 1; the last sits in column 12 and each carries b's
        // one song.
        for (int i = 0; i < 13; i++)
            app.copyPlayListToPage(b, 1);
        assertEquals(13, app.getPlayLists(1).size());
        assertEquals(12, app.getPlayLists(1).get(12).getColumn());
        assertEquals(1, app.getPlayLists(1).get(12).getCount());
        // With 13 playlists on page index 1, the move of a there is refused.
        assertFalse(app.movePlayListToPage(a, 1));

        // With a moved away, pack moves the filled cells of the shown page to the front, in their order.
        app.movePlayListToPage(a, 2);
        // Refreshes the grid so the shown page reflects a's move before the page menu is used.
        grid().refresh();
        host.pump();
        menu(grid().rootView.findViewById(R.id.morebutton), "Pack");
        List<MuzigridApplication.PlayList> page = app.getPlayLists(0);
        // Pack puts the filled cells b and c first, in their order, and leaves slot 2 empty.
        assertSame(b, page.get(0));
        assertSame(c, page.get(1));
        assertEquals(0, page.get(2).getCount());
        assertEquals("b", ((TextView) grid().mGridPagerAdapter.getCurrentFragment().gridView.getChildAt(0)
                .findViewById(R.id.item_title)).getText().toString());
    }
}
