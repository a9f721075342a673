/*
 * Checks the song and cell editors against real MP3 files made in a temporary folder. It covers
 * tag editing, including the fallback when the old file cannot be renamed aside and saving as
 * ID3v1, term cleanup across files, the icon palette and web icon maker for grid cells and album
 * art, and the lyrics dialog. Each test builds its folder, starts the activity through Host, then
 * reaches dialogs through row menus: clickRowMenu climbs from a shown text to its row's menu
 * button, and clickMenu picks an entry from the newest popup window. Results are checked both on
 * the app's Item objects and by reading the files back with mp3agic.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.InputDevice;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** The tag editor, tag cleanup, icon palette and icon maker, lyrics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TagsAndIconsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;
    /**
     * Each test sets this before calling song() or start(), and both read it.
     */
    private File dir;

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.close();
    }

    private File song(String path, String title, String artist, String lyrics) throws Exception {
        // Only path, title, artist and lyrics vary; album, composer, year and the rest are fixed
        // for every song.
        return Host.makeMp3(new File(dir, path), title, artist, "Album A", "Composer A", 2001, 1, 3, lyrics, null);
    }

    private void start() throws Exception {
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(120000));
    }

    /** The first shown view of the type (a TextView with the text when text is given), or null. */
    private static <T extends View> T find(View v, Class<T> type, String text) {
        // Searches depth first. A view matches only when it is shown, so hidden copies of the same
        // text are passed over. When text is given, the matching view must be a TextView or the
        // cast throws.
        if (type.isInstance(v) && v.isShown()
                && (text == null || text.equals(((TextView) v).getText().toString())))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static TextView shownText(View v, String text) {
        return find(v, TextView.class, text);
    }

    /** Clicks the menu button of the list row or grid cell that shows the text. */
    private void clickRowMenu(String text) {
        View v = shownText(host.activity.getWindow().getDecorView(), text);
        assertNotNull(text, v);
        // Climbs parents until the view holds a morebutton, which is taken as the row or cell.
        while (v.findViewById(R.id.morebutton) == null)
            v = (View) v.getParent();
        v.findViewById(R.id.morebutton).performClick();
        host.pump();
    }

    /** Clicks an item of the popup menu shown last (the support PopupMenu's list window). */
    private void clickMenu(String title) {
        // mViews is the window manager's list of root views with the newest last, so the popup's
        // list is searched in the last one.
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = find(windows.get(windows.size() - 1), ListView.class, null);
        for (int i = 0; i < list.getCount(); i++)
            if (title.equals(((MenuItem) list.getItemAtPosition(i)).getTitle().toString())) {
                // The item is clicked by position with no view, and the id is the same as the
                // position.
                list.performItemClick(null, i, i);
                host.pump();
                return;
            }
        // Fails the test with the missing title instead of clicking nothing.
        throw new AssertionError("no menu item " + title);
    }

    private void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        host.pump();
    }

    private MusicRetriever.Item item(File file) {
        // Searches by path; returns null when no song has that path, as after a rename to a new
        // file.
        for (MusicRetriever.Item item : host.app.songs.keySet())
            if (item.path.equals(file.getPath()))
                return item;
        return null;
    }

    private Dialog editTags(String title) {
        // The row menu is looked for on the SONGS list, so that tab is shown first.
        host.activity.switchTab("list");
        host.pump();
        clickRowMenu(title);
        clickMenu("Edit tags");
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void tagEditorWritesTheFile() throws Exception {
        dir = temp.newFolder("music");
        File one = song("a/one.mp3", "One", "Artist A", "Old words");
        start();
        Dialog d = editTags("One");
        assertEquals("One", ((EditText) d.findViewById(R.id.tracktitle)).getText().toString());
        ((EditText) d.findViewById(R.id.tracktitle)).setText("Uno");
        ((EditText) d.findViewById(R.id.artist)).setText("Artist Z");
        ((EditText) d.findViewById(R.id.album)).setText("Album Z");
        ((EditText) d.findViewById(R.id.composer)).setText("Composer Z");
        ((EditText) d.findViewById(R.id.year)).setText("1999");
        ((EditText) d.findViewById(R.id.track)).setText("7");
        ((Spinner) d.findViewById(R.id.genres)).setSelection(17);
        host.pump();
        Host.screenshot(d.getWindow().getDecorView(), "tageditor");
        click(d, R.id.savebutton);
        assertFalse(d.isShowing());

        // The file is read back directly; spinner position 17 is expected as genre code 17 in the
        // tag.
        ID3v2 tag = new Mp3File(one.getPath()).getId3v2Tag();
        assertEquals("Uno", tag.getTitle());
        assertEquals("Artist Z", tag.getArtist());
        assertEquals("Album Z", tag.getAlbum());
        assertEquals("Composer Z", tag.getComposer());
        assertEquals("1999", tag.getYear());
        assertEquals("7", tag.getTrack());
        assertEquals(17, tag.getGenre());
        // Lyrics written when the file was made survive the tag save.
        assertEquals("Old words", host.app.getLyrics(one.getPath()));
        // No oldone.mp3 is left once the save succeeds; tagEditWhenTheRenameFails blocks that name
        // to reach the other path.
        assertFalse(new File(dir, "a/oldone.mp3").exists());
        MusicRetriever.Item item = item(one);
        assertEquals("Uno", item.title);
        assertEquals("Artist Z", item.artist);
        assertEquals(1999, item.year);
        assertEquals(1, host.app.songs.size());
    }

    @Test
    public void cleanupRemovesATermFromTheFiles() throws Exception {
        dir = temp.newFolder("music");
        File one = song("a/one.mp3", "One [mp3site]", "Artist A [mp3site]", null);
        File two = song("a/two.mp3", "Two", "Artist B [mp3site]", null);
        File three = song("b/three.mp3", "Three", "Artist C", null);
        // A fixed modification time on a file without the term; the same time afterwards shows the
        // cleanup did not rewrite it.
        three.setLastModified(1000000000000L);
        start();
        host.activity.findViewById(R.id.cleanup).performClick();
        host.pump();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.replaceterm)).setText(" [mp3site]");
        click(d, R.id.addbutton);
        Host.screenshot(d.getWindow().getDecorView(), "cleanup");
        // Cleanup changes the items in memory first; the files are checked only after savebutton.
        click(d, R.id.cleanupbutton);
        assertEquals("One", item(one).title);
        assertEquals("Artist B", item(two).artist);
        click(d, R.id.savebutton);
        ID3v2 tag = new Mp3File(one.getPath()).getId3v2Tag();
        assertEquals("One", tag.getTitle());
        assertEquals("Artist A", tag.getArtist());
        assertEquals("Album A", tag.getAlbum());
        assertEquals("Artist B", new Mp3File(two.getPath()).getId3v2Tag().getArtist());
        assertEquals(1000000000000L, three.lastModified());
        assertEquals(3, host.app.songs.size());
        // After saving, the item no longer reports changed tags.
        assertFalse(item(one).IsTagsChanged());
    }

    /** A touch of one or two fingers, span pixels apart on a line. */
    private static MotionEvent touch(int action, int fingers, int span) {
        // Finger i is at x = 50 + i * span and y = 300, so two fingers are span pixels apart.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 50 + i * span;
            at[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        // The remaining arguments are meta and button state 0, precision 1 by 1, device 0, edge
        // flags 0 and flags 0, from the touchscreen.
        return MotionEvent.obtain(now, now, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** Frame on, pinched to below a third of its size, capture, then a click on the captured icon saves it. */
    private Dialog captureIcon() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // Robolectric's WebView draws no page (it is 0x0): its frame is painted red as a page would be.
        d.findViewById(R.id.vwebview).setBackgroundColor(Color.RED);
        click(d, R.id.toggle_camera);
        // A pinch stops at the detector's smallest span, so three take the scale from 3 below 1.
        View background = d.findViewById(R.id.iconbg);
        // Pointer index 1 shifted into the action marks the second finger for its down and up
        // events.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int pinch = 0; pinch < 3; pinch++) {
            background.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 650));
            background.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 2, 650));
            // Six moves close the span from 600 to 350 in steps of 50.
            for (int span = 600; span >= 350; span -= 50)
                background.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 2, span));
            background.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 2, 350));
            background.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 350));
        }
        host.pump();
        int frame = d.findViewById(R.id.iconarea).getLayoutParams().width;
        // The frame ends between 1 and 29 pixels wide, so the pinches shrank it.
        assertTrue(frame > 0 && frame < 30);
        click(d, R.id.capturebutton);
        Host.screenshot(d.getWindow().getDecorView(), "iconmaker");
        // Clicking the captured preview saves it and closes the dialog.
        click(d, R.id.icon);
        assertFalse(d.isShowing());
        return d;
    }

    private static void assertRedIcon(Bitmap b) {
        // The saved icon is expected to be square, 96 converted by Utility.dp2p on each side.
        int size = Utility.dp2p(RuntimeEnvironment.getApplication(), 96);
        assertEquals(size, b.getWidth());
        assertEquals(size, b.getHeight());
        int p = b.getPixel(size / 2, size / 2); // red, give or take JPEG's loss
        assertTrue(Integer.toHexString(p), Color.red(p) > 230 && Color.green(p) < 30 && Color.blue(p) < 30);
    }

    private ImageView cellImage(String title) {
        View v = shownText(host.activity.getWindow().getDecorView(), title);
        while (v.findViewById(R.id.item_img) == null)
            v = (View) v.getParent();
        return (ImageView) v.findViewById(R.id.item_img);
    }

    private void lowMemory(boolean low) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Robolectric's ActivityManager reports this memory state to the app.
        memory.lowMemory = low;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    @Test
    public void paletteAndIconMakerSetTheCellIcon() throws Exception {
        dir = temp.newFolder("music");
        final File one = song("a/one.mp3", "One", "Artist A", null);
        Host.makePlaylist(new File(dir, "mix.m3u"), one);
        start();
        MuzigridApplication.PlayList mix = host.app.getPlayLists(0).get(0);
        host.activity.switchTab("grid");
        host.pump();
        clickRowMenu("mix");
        clickMenu("Web icon");
        // The cell's "Web icon" entry sets Icon mode, so the capture goes to the cell and not to a
        // song.
        assertEquals(MuzigridApplication.IconMakerMode.Icon, host.app.mIconMakerMode);
        captureIcon();
        final String path = mix.getIconPath();
        byte[] png = java.nio.file.Files.readAllBytes(new File(path).toPath());
        assertRedIcon(BitmapFactory.decodeByteArray(png, 0, png.length));
        // Polls with a 20000 limit until the cell shows the very bitmap object cached in
        // privateIcons for the new path, not just the same pixels.
        assertTrue(host.pumpUntil(new Host.Condition() {
            public boolean met() {
                Drawable image = cellImage("mix").getDrawable();
                return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() == host.app.privateIcons.get(path);
            }
        }, 20000));
        Host.screenshot(host.activity, "iconmaker2");

        // With the system low on memory the palette's tiles go unpainted, but a tap still picks one.
        lowMemory(true);
        clickRowMenu("mix");
        clickMenu("Icon palette");
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView tiles = (RecyclerView) d.findViewById(R.id.recycler_view);
        // The palette lists the captured icon first, so position 1 + 5 is the tile the assertions
        // below expect as icon 5.
        assertEquals(path, ((PaletteAdapter) tiles.getAdapter()).mItems.get(0).getIconPath());
        tiles.findViewHolderForAdapterPosition(1 + 5).itemView.findViewById(R.id.img_thumbnail).performClick();
        ((EditText) d.findViewById(R.id.pltitle)).setText("Road");
        host.pump();
        Host.screenshot(d.getWindow().getDecorView(), "palette");
        click(d, R.id.btn_save);
        assertEquals(5, mix.getIcon());
        // Choosing a built-in tile clears the icon path.
        assertEquals(null, mix.getIconPath());
        Bitmap tile = ((BitmapDrawable) host.activity.getResources().getDrawable(R.drawable.bg5)).getBitmap();
        // sameAs compares pixels with the bg5 resource's bitmap.
        assertTrue(((BitmapDrawable) cellImage("Road").getDrawable()).getBitmap().sameAs(tile));
        Host.screenshot(host.activity, "palette2");
        lowMemory(false);

        // A tap on the preview before any capture saves nothing: the cell keeps its icon.
        clickRowMenu("Road");
        clickMenu("Web icon");
        d = ShadowDialog.getLatestDialog();
        // No capture was made, so this click must leave icon 5 in place.
        click(d, R.id.icon);
        assertEquals(5, mix.getIcon());
        d.dismiss();

        // Album art of a song: the capture is written into the MP3 as its cover.
        host.activity.switchTab("list");
        host.pump();
        clickRowMenu("One");
        clickMenu("Album art");
        // A song's "Album art" entry sets Album mode, so the same capture steps write to the MP3
        // instead.
        assertEquals(MuzigridApplication.IconMakerMode.Album, host.app.mIconMakerMode);
        captureIcon();
        ID3v2 tag = new Mp3File(one.getPath()).getId3v2Tag();
        // The cover is stored as JPEG, which is why assertRedIcon allows some color loss.
        assertEquals("image/jpeg", tag.getAlbumImageMimeType());
        assertRedIcon(BitmapFactory.decodeByteArray(tag.getAlbumImage(), 0, tag.getAlbumImage().length));
    }

    @Test
    public void lyricsDialogAndLyricsMode() throws Exception {
        dir = temp.newFolder("music");
        File one = song("a/one.mp3", "One", "Artist A", "Old words");
        start();
        host.activity.switchTab("list");
        host.pump();
        View row = shownText(host.activity.getWindow().getDecorView(), "One");
        // Climbs to the ripple view, the clickable row.
        while (row.getId() != R.id.ripple)
            row = (View) row.getParent();
        // Clicking the row picks One as the song the song tab shows, whose lyrics button is
        // pressed next.
        row.performClick();
        host.pump();
        host.activity.switchTab("song");
        host.pump();
        host.activity.findViewById(R.id.lyrics).performClick();
        host.pump();
        Dialog d = ShadowDialog.getLatestDialog();
        Host.screenshot(d.getWindow().getDecorView(), "lyrics");
        assertNotNull(shownText(d.getWindow().getDecorView(), "Old words"));
        shownText(d.getWindow().getDecorView(), "Get Lyrics Online").performClick();
        host.pump();
        assertFalse(d.isShowing());
        assertEquals(MuzigridApplication.IconMakerMode.Lyrics, host.app.mIconMakerMode);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.findViewById(R.id.lyricsgroup).isShown());
        WebView web = (WebView) ((ViewGroup) d.findViewById(R.id.vwebview)).getChildAt(0);
        // The loaded address ends with the song's full-name text followed by " Lyrics".
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("one.mp3 | Album: Album A | Artst: Artist A | Composer: Composer A Lyrics"));
        // The user selects text in the page; the page answers the selection script.
        click(d, R.id.blyrics);
        assertEquals("window.getSelection().toString()", shadowOf(web).getLastEvaluatedJavascript());
        // The value is a JSON string as evaluateJavascript returns it, with quotes and an escaped
        // newline, so the first part ends in a newline.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"New words\\n\"");
        click(d, R.id.blyrics1);
        // The second selection is added after the first; together they give "New words\nand more".
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"and more\"");
        host.pump();
        Host.screenshot(d.getWindow().getDecorView(), "lyricsmode");
        click(d, R.id.setLyrics);
        assertFalse(d.isShowing());
        assertEquals("New words\nand more", host.app.getLyrics(one.getPath()));
        // Setting the lyrics closes the web dialog and opens a new lyrics dialog that shows the
        // new text.
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertNotNull(shownText(d.getWindow().getDecorView(), "New words\nand more"));
        Host.screenshot(d.getWindow().getDecorView(), "lyrics2");
    }

    /** When the old file cannot be renamed aside, the edit goes to new_NAME; item and playlist follow. */
    @Test
    public void tagEditWhenTheRenameFails() throws Exception {
        dir = temp.newFolder("music");
        File one = song("a/one.mp3", "One", "Artist A", null);
        Host.makePlaylist(new File(dir, "mix.m3u"), one);
        // A non-empty folder named oldone.mp3 sits where the old file would be renamed, so that
        // rename fails.
        assertTrue(new File(dir, "a/oldone.mp3/x").mkdirs()); // a folder in the way of the rename
        start();
        Dialog d = editTags("One");
        ((EditText) d.findViewById(R.id.tracktitle)).setText("Uno");
        click(d, R.id.savebutton);
        File made = new File(dir, "a/new_one.mp3");
        assertEquals("Uno", new Mp3File(made.getPath()).getId3v2Tag().getTitle());
        // The edit goes to new_one.mp3 and the original file is gone.
        assertFalse(one.exists());
        MusicRetriever.Item item = item(made);
        assertEquals("Uno", item.title);
        assertEquals(1, host.app.songs.size());
        // The playlist now points at the new file's path.
        assertEquals(made.getPath(), host.app.getPlayLists(0).get(0).paths().get(0));
        // The newest broadcast carries the new file's URI as its data.
        Intent scan = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
        assertEquals(Uri.fromFile(made), scan.getData());
    }

    /** "Save as V1" replaces the ID3v2 tag with an ID3v1 tag holding the fields. */
    @Test
    public void tagEditorSavesAsV1() throws Exception {
        dir = temp.newFolder("music");
        File one = song("a/one.mp3", "One", "Artist A", "Old words");
        // The file holds both tags.
        Mp3File both = new Mp3File(one.getPath());
        // Adds an empty ID3v1 tag; mp3agic saves to another path, which is then renamed over the
        // original.
        both.setId3v1Tag(new ID3v1Tag());
        both.save(one.getPath() + ".both");
        assertTrue(new File(one.getPath() + ".both").renameTo(one));
        start();
        Dialog d = editTags("One");
        ((EditText) d.findViewById(R.id.tracktitle)).setText("Uno");
        // rmbutton is the save as V1; afterwards only the ID3v1 tag holds the edited title and the
        // kept artist.
        click(d, R.id.rmbutton);
        Mp3File mp3 = new Mp3File(one.getPath());
        assertFalse(mp3.hasId3v2Tag());
        assertEquals("Uno", mp3.getId3v1Tag().getTitle());
        assertEquals("Artist A", mp3.getId3v1Tag().getArtist());
        assertEquals("Uno", item(one).title);
    }
}
