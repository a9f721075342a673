package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * Cast (a first run is a trial, which unlocks it): the toolbar's cast button starts a session on
 * the stand-in receiver, which fetches the playing song from the app's web server on port 8080.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.close();
    }

    /** Starts the app on the folder, plays its only folder from the FOLDERS tab and clicks the cast button. */
    private RemoteMediaClient castFolder(File dir) throws Exception {
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(60000));
        ListView folders = (ListView) host.activity.findViewById(R.id.songselection);
        // The folder passed in has one folder, at row 0. Tapping it starts local playback before
        // the cast.
        folders.getChildAt(0).findViewById(R.id.ripple).performClick();
        host.pump();
        assertEquals(MusicService.State.Playing, host.app.getPlayerStatus());
        // This first click starts a cast session, whose media client the tests treat as the
        // receiver.
        castButton().performClick();
        host.pump();
        return CastContext.getSharedInstance(host.app).getSessionManager().getCurrentCastSession().getRemoteMediaClient();
    }

    private View castButton() {
        return ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_route_menu_item).getActionView();
    }

    private void waitUntilPlaying(final RemoteMediaClient receiver) throws InterruptedException {
        assertTrue(host.pumpUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return receiver.isPlaying();
            }
        }, 30000));
    }

    /** GETs url with one request header (or none). */
    private static HttpURLConnection get(String url, String header, String value) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (header != null)
            connection.setRequestProperty(header, value);
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end. With this non-empty buffer it never returns 0, so the loop
        // stops only at the end.
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * The first click moves the playing folder to the receiver (the local player stops), remote
     * pause and play set the player status, a stalled song is loaded again, the next song follows
     * the end of the first, and the second click ends the session, which stops playback.
     */
    @Test
    public void castButtonCastsTheQueueUntilClickedAgain() throws Exception {
        File dir = temp.newFolder("music");
        // These are not image data; the test only checks that the server sends the same bytes
        // back.
        byte[] cover = "cover bytes".getBytes("UTF-8");
        Host.makeMp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album A", "Composer A", 2001, 1, 20, null, cover);
        File two = Host.makeMp3(new File(dir, "a/two.mp3"), "Two", "Artist A", "Album A", "Composer A", 2001, 2, 20, null, null);
        final RemoteMediaClient receiver = castFolder(dir);
        waitUntilPlaying(receiver);
        String url = receiver.getMediaInfo().getContentId();
        // The URL holds the app's media token, not a file path.
        assertEquals("http://127.0.0.1:8080/" + host.app.getMediaHttpToken(), url);
        assertEquals(MusicService.State.Playing, host.app.getPlayerStatus());
        // The status stays Playing while the local player is stopped, because playback has moved
        // to the receiver.
        assertFalse(host.service.mPlayer.isPlaying());
        assertArrayEquals(cover, body(get(receiver.getMediaInfo().getMetadata().getImages().get(0).getUrl().toString(), null, null)));

        // Pause and play on the receiver reach the player status.
        receiver.pause();
        host.pump();
        assertEquals(MusicService.State.Paused, host.app.getPlayerStatus());
        receiver.play();
        host.pump();
        assertEquals(MusicService.State.Playing, host.app.getPlayerStatus());

        // The receiver stalls early in One: the watchdog loads One again.
        receiver.stop();
        host.pump();
        // Allows up to 15 seconds of looper time for the watchdog to see the stall, and stops as
        // soon as the receiver plays.
        for (int i = 0; i < 15 && !receiver.isPlaying(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.pump();
        }
        waitUntilPlaying(receiver);
        assertEquals("One", host.app.getCurrentPlayItem().getTitle());
        // Loading the song again gives it a new URL.
        assertNotEquals(url, receiver.getMediaInfo().getContentId());

        // The receiver plays One to its end; the watchdog moves on to Two.
        for (int i = 0; i < 60 && !"Two".equals(host.app.getCurrentPlayItem().getTitle()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.pump();
        }
        waitUntilPlaying(receiver);
        assertArrayEquals(Files.readAllBytes(two.toPath()), body(get(receiver.getMediaInfo().getContentId(), null, null)));
        // The first URL now answers 404.
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, get(url, null, null).getResponseCode());

        // The second click ends the session.
        castButton().performClick();
        host.pump();
        assertEquals(CastState.NOT_CONNECTED, CastContext.getSharedInstance(host.app).getCastState());
        assertEquals(MediaStatus.PLAYER_STATE_IDLE, receiver.getPlayerState());
        assertEquals(MusicService.State.Stopped, host.app.getPlayerStatus());
    }

    /** CastPlayback.WebServer over real HTTP: byte ranges, the ETag and the token in the URL. */
    @Test
    public void webServerAnswersRangesTagsAndTokens() throws Exception {
        File dir = temp.newFolder("music");
        File song = Host.makeMp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album A", "Composer A", 2001, 1, 10, null, null);
        byte[] file = Files.readAllBytes(song.toPath());
        int n = file.length;
        RemoteMediaClient receiver = castFolder(dir);
        waitUntilPlaying(receiver);
        String url = receiver.getMediaInfo().getContentId();

        HttpURLConnection reply = get(url, "Range", "bytes=10-19");
        assertEquals(HttpURLConnection.HTTP_PARTIAL, reply.getResponseCode());
        // Ranges are inclusive: 10-19 is 10 bytes, which is copyOfRange from 10 to 20.
        assertEquals("bytes 10-19/" + n, reply.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(file, 10, 20), body(reply));
        reply = get(url, "Range", "bytes=100-");
        assertEquals(HttpURLConnection.HTTP_PARTIAL, reply.getResponseCode());
        // An open-ended range runs to the last byte.
        assertArrayEquals(Arrays.copyOfRange(file, 100, n), body(reply));
        // A suffix range has no first byte; the server sends the file from its start.
        reply = get(url, "Range", "bytes=-500");
        assertEquals(HttpURLConnection.HTTP_PARTIAL, reply.getResponseCode());
        assertArrayEquals(file, body(reply));
        // The last byte is n - 1, so a start at n is past the end and gets 416.
        assertEquals(416, get(url, "Range", "bytes=" + n + "-").getResponseCode());

        reply = get(url, null, null);
        assertEquals(HttpURLConnection.HTTP_OK, reply.getResponseCode());
        assertArrayEquals(file, body(reply));
        // Sending the ETag of a full reply back as If-None-Match gives 304.
        assertEquals(HttpURLConnection.HTTP_NOT_MODIFIED, get(url, "If-None-Match", reply.getHeaderField("ETag")).getResponseCode());
        // A path that is not a token being served answers 404.
        assertEquals(HttpURLConnection.HTTP_NOT_FOUND, get("http://127.0.0.1:8080/x", null, null).getResponseCode());
    }
}
