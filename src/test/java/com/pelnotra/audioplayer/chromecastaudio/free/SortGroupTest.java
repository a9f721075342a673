/*
 * Checks song sorting and grouping on Robolectric's application. Four songs are put straight into
 * its songs map, each mapped to the clipboard playlist, with no scan. sortOrders applies orders 1
 * to 3 to a list, then checks that changing the order rearranges the play queue around the current
 * song. groupingPerDisplayMode reads getFirstTabPlaylists under each display mode and checks that
 * groups are reused while the mode stays the same.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelnotra.audioplayer.chromecastaudio.free.MuzigridApplication.PlayList;
import com.pelnotra.audioplayer.chromecastaudio.free.MuzigridApplication.PlaylistDisplayMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The song sort orders and the FOLDERS tab's grouping per display mode. */
@RunWith(RobolectricTestRunner.class)
public class SortGroupTest {

    private MuzigridApplication app;
    /**
     * x has no album or composer, a blank artist and year 0, and lands in the Unknown group in
     * every mode but FOLDERS.
     */
    private MusicRetriever.Item b1, b2, a1, x;

    @Before
    public void setUp() {
        app = (MuzigridApplication) RuntimeEnvironment.getApplication();
        b1 = song("/m/rock/b1.mp3", "Delta", "Blue", "Ann", "Cole", 1999, 1, 3000);
        b2 = song("/m/rock/b2.mp3", "alpha", "Blue", "Ann", "Cole", 1999, 2, 1000);
        a1 = song("/m/jazz/a1.mp3", "Charlie", "azure", "Bob", "Cole", 2005, 7, 2000);
        x = song("/m/x.mp3", "Bravo", null, " ", null, 0, 0, 4000);
    }

    private MusicRetriever.Item song(String path, String title, String album, String artist, String composer,
                                     int year, int track, long date) {
        MusicRetriever.Item item = new MusicRetriever.Item(0, composer, artist, title, album, path,
                path.substring(path.lastIndexOf('/') + 1), 1000, new Date(date), year, track);
        // Each song maps to app.clipboard, so it has an owner playlist without any scan.
        app.songs.put(item, app.clipboard);
        return item;
    }

    private static String titles(ArrayList<MusicRetriever.Item> items) {
        StringBuilder sb = new StringBuilder();
        for (MusicRetriever.Item item : items)
            sb.append(item.getTitle()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void sortOrders() {
        ArrayList<MusicRetriever.Item> list = new ArrayList<MusicRetriever.Item>(Arrays.asList(b1, b2, a1, x));
        app.setSortOrder(1);
        app.sortItems(list);
        assertEquals("alpha Bravo Charlie Delta", titles(list)); // case ignored
        app.setSortOrder(2);
        app.sortItems(list);
        // Albums compare ignoring case, so azure comes before Blue; within Blue, track 1 (Delta)
        // comes before track 2 (alpha).
        assertEquals("Bravo Charlie Delta alpha", titles(list)); // no album first, then album, track
        app.setSortOrder(3);
        app.sortItems(list);
        // Dates 4000, 3000, 2000 and 1000 give Bravo, Delta, Charlie, alpha.
        assertEquals("Bravo Delta Charlie alpha", titles(list)); // newest first

        // A new order rearranges the queue and the playing song stays current.
        app.setItemsToPlay(list);
        app.setCurrentPlayItem(a1);
        app.setSortOrder(1);
        assertEquals("alpha Bravo Charlie Delta", titles(app.getCurrentQueue()));
        // a1 is Charlie, third in title order, so its position is index 2.
        assertEquals(2, app.getCurrentPosition());
        // Shuffle moves the playing song to the front and keeps every song.
        app.setSortOrder(0);
        assertSame(a1, app.getCurrentQueue().get(0));
        assertEquals(0, app.getCurrentPosition());
        assertEquals(4, app.getCurrentQueue().size());
        assertTrue(app.getCurrentQueue().containsAll(list));
    }

    private String groups(PlaylistDisplayMode mode) {
        app.setPlaylistDisplayMode(mode);
        StringBuilder sb = new StringBuilder();
        for (PlayList pl : app.getFirstTabPlaylists())
            sb.append(pl.getTitle()).append('/').append(pl.getName()).append('/').append(pl.getCount()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void groupingPerDisplayMode() {
        // Folders are titled by their last segment and named by their full path; x's folder /m
        // forms a group of its own.
        assertEquals("m//m/1 jazz//m/jazz/1 rock//m/rock/2", groups(PlaylistDisplayMode.FOLDERS));
        // Album groups are titled by album and named by artist; here uppercase Blue and Unknown
        // sort before lowercase azure.
        assertEquals("Blue/Ann/2 Unknown/Unknown/1 azure/Bob/1", groups(PlaylistDisplayMode.ALBUMS));
        assertEquals("Ann/Ann/2 Bob/Bob/1 Unknown/Unknown/1", groups(PlaylistDisplayMode.ARTISTS));
        assertEquals("Cole/Cole/3 Unknown/Unknown/1", groups(PlaylistDisplayMode.COMPOSERS));
        // Year 0 is shown as Unknown.
        assertEquals("1999/1999/2 2005/2005/1 Unknown/Unknown/1", groups(PlaylistDisplayMode.YEARS));

        // The same group objects come back, so a selection survives; a changed group follows the library.
        PlayList y1999 = app.getFirstTabPlaylists().get(0);
        y1999.setIsSelected(true);
        // Removing b2 leaves 1999 with one song; the same object must now report that count and
        // keep its selection.
        app.songs.remove(b2);
        PlayList again = app.getFirstTabPlaylists().get(0);
        assertSame(y1999, again);
        assertTrue(again.isSelected());
        assertEquals(1, again.getCount());
        app.setPlaylistDisplayMode(PlaylistDisplayMode.ARTISTS);
        // Switching mode yields new group objects.
        assertNotSame(y1999, app.getFirstTabPlaylists().get(0));
    }
}
