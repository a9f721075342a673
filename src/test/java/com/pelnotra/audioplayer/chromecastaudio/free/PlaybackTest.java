/*
 * Drives playback through the app's MusicService on the host. startPlaying builds songs of 20, 21
 * and 22 s and a playlist, opens the SONGS tab and presses play. The first test covers crossfade,
 * the on-screen and notification buttons, the repeat modes, end of play, shuffle and stop, then
 * closes the app while it plays. The second test sends media keys and system broadcasts. Each
 * action is followed by host.pump so queued main-looper work runs, and idle moves the looper's
 * clock forward to reach track ends. assertPlaying, assertPaused and assertStopped check the
 * shadow player, the app's status and the screen together.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSessionLegacyHelper;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gc.materialdesign.views.ButtonFloat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;

/** Playback and media buttons with system events, from the SONGS tab's play button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set by startPlaying and closed in tearDown, unless a test has already closed it and set it
     * to null.
     */
    private Host host;
    /**
     * Kept so that source can map each file back to its library item.
     */
    private File one, two, three;

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.close();
    }

    /**
     * Songs of 20, 21 and 22 s (the service's crossfade timer tells tracks apart by length), Two
     * with a cover, so the lock screen's art goes from the logo to the cover and back; the main
     * screen shows and the SONGS tab's play button starts the list.
     */
    private void startPlaying() throws Exception {
        File dir = temp.newFolder("music");
        // A 16×16 blue picture, encoded as PNG in memory, becomes Two's cover.
        Bitmap picture = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        ByteArrayOutputStream cover = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, cover);
        one = Host.makeMp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album A", "Composer A", 2001, 1, 20, null, null);
        two = Host.makeMp3(new File(dir, "a/two.mp3"), "Two", "Artist A", "Album A", "Composer A", 2001, 2, 21, null, cover.toByteArray());
        three = Host.makeMp3(new File(dir, "b/three.mp3"), "Three", "Artist B", "Album B", "Composer B", 2010, 1, 22, null, null);
        Host.makePlaylist(new File(dir, "mix.m3u"), one, three);
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(60000));
        // Tab index 2 is the SONGS tab, whose play button starts the list from One.
        host.activity.mTabHost.setCurrentTab(2);
        host.pump();
        click(host.activity.findViewById(R.id.play));
        assertPlaying(one, "One");
        // Runs 300 ms of looper time before the screenshot is taken.
        idle(300);
        Host.screenshot(host.activity, "playback-playing");
    }

    private void click(View view) {
        view.performClick();
        host.pump();
    }

    private void idle(long ms) {
        // Moves the main looper's clock forward, running each task due in that span, then pumps
        // the work those tasks post.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private void send(Intent intent) {
        host.app.sendBroadcast(intent);
        host.pump();
    }

    /**
     * Sends a single ACTION_DOWN key event as a media button broadcast; these tests send no
     * matching key-up.
     */
    private void key(int code) {
        send(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
    }

    private boolean plays(MediaPlayer player, File song) {
        // Checks the data source as well as the state, since two players can be started at once
        // during a crossfade.
        return player != null && shadowOf(player).getState() == State.STARTED
                && shadowOf(player).getDataSource().equals(source(song));
    }

    /** The media store id of the song, as the service loads it. */
    private DataSource source(File song) {
        // Matches by path, then turns the item's URI into the DataSource form the shadow player
        // records, so equals can compare them.
        for (MusicRetriever.Item item : host.app.songs.keySet())
            if (item.getPath().equals(song.getPath()))
                return DataSource.toDataSource(host.app, item.getURI());
        // A file missing from the loaded library fails here instead of giving a null source.
        throw new AssertionError(song + " not in the library");
    }

    /** The player, the app's status and item, and the screen (title, play button) agree. */
    private void assertPlaying(File song, String title) throws Exception {
        // The service's current player, read straight from its field.
        MediaPlayer player = host.service.mPlayer;
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertEquals(source(song), shadowOf(player).getDataSource());
        assertEquals(MusicService.State.Playing, host.app.getPlayerStatus());
        assertEquals(title, host.app.getCurrentPlayItem().getTitle());
        assertEquals(title, host.activity.gridTitle.getText().toString());
        assertEquals(R.drawable.pause, playIcon());
    }

    private void assertPaused() throws Exception {
        assertEquals(State.PAUSED, shadowOf(host.service.mPlayer).getState());
        assertEquals(MusicService.State.Paused, host.app.getPlayerStatus());
        // While paused, the title over the grid is empty; while playing, it shows the song's
        // title.
        assertEquals("", host.activity.gridTitle.getText().toString());
        assertEquals(R.drawable.play, playIcon());
    }

    private void assertStopped() throws Exception {
        assertNull(host.service.mPlayer);
        assertEquals(MusicService.State.Stopped, host.app.getPlayerStatus());
        assertEquals(R.drawable.play, playIcon());
    }

    private int playIcon() throws Exception {
        // ButtonFloat keeps its icon in a private field; the drawable's shadow gives the resource
        // it was made from, pause while playing and play otherwise.
        Field icon = ButtonFloat.class.getDeclaredField("mIcon");
        icon.setAccessible(true);
        return shadowOf((Drawable) icon.get(host.activity.mPlayButton)).getCreatedFromResId();
    }

    private MediaPlayer oldPlayer() throws Exception {
        // The player still sounding the previous song during a crossfade.
        Field old = MusicService.class.getDeclaredField("mOldPlayer");
        old.setAccessible(true);
        return (MediaPlayer) old.get(host.service);
    }

    /** Drags the drawer's crossfade slider to the value (0..12). */
    private void crossFade(int seconds) {
        View slider = host.activity.findViewById(R.id.crossfade_slider);
        // The thumb's travel is inset 8 dp on each side; at xhdpi that is 16 px.
        float r = 8 * host.app.getResources().getDisplayMetrics().density;
        // On a 332 px wide slider, 5 s lands at 16 + 300 × 5 / 12 = 141 px; a down and an up at
        // the same point set the value without dragging.
        float x = r + (slider.getWidth() - 2 * r) * seconds / 12f, y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        host.pump();
        // Reading the value back proves the touch hit the intended step.
        assertEquals(seconds, host.app.getCrossFade());
    }

    @Test
    public void playbackFollowsButtonsNotificationAndTrackEnds() throws Exception {
        // Timer threads alive before the app starts, so timersEnd can tell which ones the app
        // added.
        Set<Thread> timers = Host.timerThreads();
        startPlaying();
        // The first play asks for audio focus and registers the media button receiver and the
        // remote control client.
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        // The focus request's listener is the service's helper, showing that the first play asked
        // for focus.
        assertSame(host.service.mAudioFocusHelper, shadowOf(audio).getLastAudioFocusRequest().listener);
        // Built with the media button action and the receiver component, so the legacy helper can
        // find the session registered under such an intent.
        PendingIntent button = PendingIntent.getBroadcast(host.app, 0, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(host.app, MusicIntentReceiver.class)), PendingIntent.FLAG_IMMUTABLE);
        assertNotNull(MediaSessionLegacyHelper.getHelper(host.app).getSession(button));
        assertNotNull(host.service.mRemoteControlClientCompat.getActualRemoteControlClient().getMediaSession());

        // Crossfade 5 s: within the last 5 s of One, Two starts while One still plays.
        crossFade(5);
        // 15 s into the 20 s One, playback is 5 s from its end, where Two must start.
        idle(15000);
        assertTrue(host.pumpUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return plays(host.service.mPlayer, two);
            }
        }, 10000));
        assertPlaying(two, "Two");
        // The old player still plays One, so both players are started at once.
        assertEquals(source(one), shadowOf(oldPlayer()).getDataSource());
        assertEquals(State.STARTED, shadowOf(oldPlayer()).getState());
        // Crossfade back to 0, so each later track end is a plain switch and the idle times below
        // line up with the song lengths.
        crossFade(0);

        View play = host.activity.findViewById(R.id.play);
        click(play);
        assertPaused();
        click(play);
        assertPlaying(two, "Two");
        click(host.activity.findViewById(R.id.ff));
        assertPlaying(three, "Three");
        click(host.activity.findViewById(R.id.rew));
        assertPlaying(two, "Two");
        // The notification's buttons, as the notification fires them.
        View notification = shadowOf(host.service).getLastForegroundNotification().contentView.apply(host.app, null);
        // Applying the notification's remote views gives real buttons whose clicks fire the
        // intents the notification would.
        click(notification.findViewById(R.id.ff));
        assertPlaying(three, "Three");
        click(notification.findViewById(R.id.rew));
        assertPlaying(two, "Two");
        click(notification.findViewById(R.id.pause));
        assertPaused();
        click(notification.findViewById(R.id.pause));
        assertPlaying(two, "Two");

        // Repeat ONE (drawer): the song starts again at its end.
        click(host.activity.findViewById(R.id.repeat_main));
        // The drawer's repeat button first moves the mode to ONE.
        assertEquals(MuzigridApplication.RepeatMode.ONE, host.app.getRepeatMode());
        // 21.5 s passes the end of the 21 s Two; with ONE it starts again, so its position is
        // under 1 s.
        idle(21500);
        assertPlaying(two, "Two");
        assertTrue(host.service.mPlayer.getCurrentPosition() < 1000);
        // Repeat All (TRACK tab): the last song is followed by the first.
        host.activity.mTabHost.setCurrentTab(3);
        // Tab index 3 is the TRACK tab; its repeat button is reached through the song tab
        // fragment's view.
        host.pump();
        click(host.activity.getSupportFragmentManager()
                .findFragmentByTag(host.activity.mSongTabFragmentTag).getView().findViewById(R.id.repeat));
        assertEquals(MuzigridApplication.RepeatMode.All, host.app.getRepeatMode());
        // From Three (22 s), 22.5 s of idle passes its end, and All wraps round to One.
        click(host.activity.findViewById(R.id.ff));
        assertPlaying(three, "Three");
        idle(22500);
        assertPlaying(one, "One");
        // Pressing the drawer button from All gives NONE.
        click(host.activity.findViewById(R.id.repeat_main));
        assertEquals(MuzigridApplication.RepeatMode.NONE, host.app.getRepeatMode());
        // Without repeat the end of a song plays the next; after the last: End of Play.
        idle(20500);
        // 20.5 s passed the end of the 20 s One, and NONE still moves on to Two.
        assertPlaying(two, "Two");
        // Skipping to Three, the last song, means nothing follows its end: the toast shows and the
        // service drops its player.
        click(host.activity.findViewById(R.id.ff));
        idle(22500);
        assertEquals("End of Play...", ShadowToast.getTextOfLatestToast());
        assertStopped();
        assertEquals("", host.activity.gridTitle.getText().toString());

        // The drawer's shuffle skips (in shuffle order) and its stop ends playback.
        click(play);
        // The drawer's buttons are looked up inside its panel, child 1 of the drawer layout.
        ViewGroup drawer = (ViewGroup) ((ViewGroup) host.activity.findViewById(R.id.drawer_layout)).getChildAt(1);
        MusicRetriever.Item before = host.app.getCurrentPlayItem();
        click(drawer.findViewById(R.id.shuffle));
        // Shuffle leaves the sort order at 0 and moves to another item while playback continues.
        assertEquals(0, host.app.getSortOrder());
        assertTrue(before != host.app.getCurrentPlayItem());
        assertEquals(MusicService.State.Playing, host.app.getPlayerStatus());
        click(drawer.findViewById(R.id.stop));
        assertStopped();
        idle(300);
        Host.screenshot(host.activity, "playback-stopped");

        // Closed while playing, the app leaves no timer thread running and no sensor listened to.
        click(play);
        // host is cleared first so tearDown does not close it a second time.
        Host closed = host;
        host = null;
        closed.close();
        // Closing must end the timer threads the app added within 5 s.
        assertTrue(closed.timersEnd(timers, 5000));
        SensorManager sensors = (SensorManager) closed.app.getSystemService(Context.SENSOR_SERVICE);
        // The service must no longer be registered as a sensor listener.
        assertFalse(shadowOf(sensors).hasListener(closed.service));
    }

    @Test
    public void mediaButtonsAndSystemEventsDriveThePlayer() throws Exception {
        startPlaying();
        // The headset hook pauses playback here; play/pause then resumes it.
        key(KeyEvent.KEYCODE_HEADSETHOOK);
        assertPaused();
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertPlaying(one, "One");
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(two, "Two");
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(one, "One");
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertPaused();
        // The user's pause holds when audio focus comes back.
        host.service.mAudioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Focus coming back after a user pause must not start playback again.
        host.pump();
        assertPaused();
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        // MEDIA_PLAY resumes; only the status and the player state are checked here.
        assertEquals(MusicService.State.Playing, host.app.getPlayerStatus());
        assertEquals(State.STARTED, shadowOf(host.service.mPlayer).getState());
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertStopped();

        click(host.activity.findViewById(R.id.play));
        assertPlaying(one, "One");
        // Unplugged headphones pause; plugging them back in resumes.
        send(new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Becoming noisy pauses playback and shows this toast.
        assertEquals("Headphones disconnected.", ShadowToast.getTextOfLatestToast());
        assertPaused();
        // A headset plug with state 1 resumes, state 0 pauses.
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertPlaying(one, "One");
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertPaused();
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertPlaying(one, "One");
        // Pulling the power cord pauses (after a plugged state), plugging it in resumes.
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
        // With no earlier plugged state, a cord-out report changes nothing; only going from
        // plugged (2) to 0 pauses, and plugging in (1) resumes.
        assertPlaying(one, "One");
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 2));
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 0));
        assertPaused();
        send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("plugged", 1));
        assertPlaying(one, "One");
        // Screen off soon after screen on skips; the user's return tells the screen.
        send(new Intent(Intent.ACTION_SCREEN_ON));
        // Screen off right after screen on skips to the next song, One to Two.
        send(new Intent(Intent.ACTION_SCREEN_OFF));
        assertPlaying(two, "Two");
        send(new Intent(Intent.ACTION_USER_PRESENT));
        // Scans each broadcast the app has sent for the SCREENON action.
        boolean told = false;
        for (Intent sent : shadowOf(host.app).getBroadcastIntents())
            told |= MusicService.SCREENON.equals(sent.getAction());
        assertTrue(told);
    }
}
