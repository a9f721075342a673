package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TabHost;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import mediastore.MediaStoreProvider;

/**
 * The host's part, shared by the launcher and the tests: it does what Android does on a phone and
 * no more. It mounts the shared storage, puts a music folder behind the MediaStore stand-in, gives
 * the media player the real length of each file, connects Wi-Fi to this machine (127.0.0.1), runs
 * MusicService for the app's bindService and startService calls and starts MainActivity.
 */
public class Host {

    /**
     * Robolectric's own TabHost shadow fakes the tabs (it adds the tab views to the TabHost itself
     * and never switches tabs through TabWidget); this one lets the real TabHost run, as on a phone.
     * robolectric.properties installs it for every test.
     */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** Lets the real TabHost.TabSpec run, see {@link RealTabHost}. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** A condition that {@link #pumpUntil} waits for. */
    public interface Condition {
        boolean met();
    }

    public final MuzigridApplication app;
    public final File musicDir;
    public MusicService service;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    private int startId = 0;

    public Host(File musicDir) throws Exception {
        this.musicDir = musicDir;
        app = (MuzigridApplication) RuntimeEnvironment.getApplication();
        // A phone's shared storage is mounted (Robolectric's default is "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreProvider.musicDir = musicDir;
        // The authority "media" is the one MediaStore URIs use, so the app's queries reach the
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Without this the shadow player has no length for the files it is given.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return mediaInfo(source);
            }
        });
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    /** The folder given with -Dmusic.dir, or null. */
    public static File musicDirProperty() {
        String dir = System.getProperty("music.dir");
        // An unresolved "${...}" placeholder counts as unset, like an empty value.
        return dir == null || dir.length() == 0 || dir.startsWith("${") ? null : new File(dir);
    }

    /** The length that the media store read from the file behind a data source (a media id or path). */
    private ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                        MediaStore.Audio.Media.DURATION}, null, null, null);
        try {
            while (c.moveToNext()) {
                // A source matches either its content URI by media id or its file path. The length
                // is in milliseconds, and the second argument means there is no preparation delay.
                if (source.equals(DataSource.toDataSource(app, ContentUris.withAppendedId(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0))))
                        || source.equals(DataSource.toDataSource(c.getString(1))))
                    return new ShadowMediaPlayer.MediaInfo((int) c.getLong(2), 0);
            }
        } finally {
            c.close();
        }
        // This is reached when the media store has no row for the source.
        return null;
    }

    /**
     * Starts MainActivity as the launcher does. MusicService is created right after the activity's
     * onResume and before the main looper runs anything else (on a phone the bind in onStart
     * creates it), so neither the splash timer nor the scan's end can come in between; the
     * service's onCreate starts the library scan.
     */
    public MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).create();
        service = Robolectric.buildService(MusicService.class).get();
        Intent bind = new Intent(app, MusicService.class);
        // The binder is registered before onStart so the activity's bindService connects to this
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(bind));
        controller.start().postCreate(null).resume();
        // This call must come straight after resume and before pump(), so the splash timer and the
        // scan's end cannot run first.
        service.onCreate();
        controller.visible().topActivityResumed(true);
        activity = controller.get();
        pump();
        return activity;
    }

    /** Runs the main looper and hands started intents to the service until both are quiet. */
    public void pump() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Pumping is capped at 1000 rounds so a loop that keeps posting cannot hang the test; the
        // method then returns without signalling anything.
        for (int i = 0; i < 1000; i++) {
            main.idle();
            // The loop stops only when a round forwarded no start and the looper is idle.
            if (!forwardStartedServices() && main.isIdle())
                return;
        }
    }

    /**
     * Robolectric only records startService; on a phone each intent reaches onStartCommand.
     * bindService is recorded in the same list, as an intent without an action (the app's own
     * starts always carry one), and is not a start.
     */
    private boolean forwardStartedServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service != null && intent.getAction() != null && intent.getComponent() != null
                    && MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                // startId counts up from 1, a new id for each start.
                service.onStartCommand(intent, 0, ++startId);
                any = true;
            }
        }
        return any;
    }

    /**
     * Pumps until the condition holds or the timeout (real milliseconds) passes, letting the real
     * background threads (the scan's AsyncTask, the activity's Timer) run between pumps; the
     * looper clock moves on with the time waited.
     */
    public boolean pumpUntil(Condition condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            pump();
            if (condition.met())
                return true;
            // The condition is checked before the deadline, so one met just at the timeout still
            // counts.
            if (System.currentTimeMillis() > end)
                return false;
            // The real sleep lets background threads run, and the looper clock is then moved on by
            // the same 20 ms.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * The scan has ended and the splash gave way to the main screen with its tabs. The retriever
     * marks the status retrieved once the grid is built, and its task then tells the service on the
     * main looper, so the scan counts as ended only when no AsyncTask is running and the main
     * looper has run what they posted.
     */
    public boolean mainScreenShown() {
        return tasksDone() && app.mRetrievingStatus == MuzigridApplication.RetrievingStatus.RETREIVED
                && activity.findViewById(R.id.splash).getVisibility() == View.GONE
                && activity.findViewById(R.id.mainui).getVisibility() == View.VISIBLE;
    }

    /** The live threads of java.util.Timer, which names them Timer-N. */
    public static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("Timer-") && thread.isAlive())
                timers.add(thread);
        return timers;
    }

    /** Pumps until every Timer thread alive is one of those given, or the timeout passes. */
    public boolean timersEnd(final Set<Thread> before, long timeoutMs) throws InterruptedException {
        return pumpUntil(new Condition() {
            @Override
            public boolean met() {
                // Any Timer thread not in the earlier set keeps this false.
                return before.containsAll(timerThreads());
            }
        }, timeoutMs);
    }

    /** No AsyncTask is running and the main looper has run what they posted. */
    public boolean tasksDone() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // This is read before pumping, so results that a just-finished task posted are still run
        // in this call.
        boolean quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
        pump();
        return quiet;
    }

    /** Pumps until the AsyncTasks have ended and handed over their results, or the timeout passes. */
    public boolean waitForTasks(long timeoutMs) throws InterruptedException {
        return pumpUntil(new Condition() {
            @Override
            public boolean met() {
                return tasksDone();
            }
        }, timeoutMs);
    }

    /** Pumps until the main screen shows, or the timeout passes. */
    public boolean waitForMainScreen(long timeoutMs) throws InterruptedException {
        return pumpUntil(new Condition() {
            @Override
            public boolean met() {
                return mainScreenShown();
            }
        }, timeoutMs);
    }

    /** Starts MainActivity and waits until its main screen shows. */
    public boolean startAndWaitForMainScreen(long timeoutMs) throws InterruptedException {
        start();
        return waitForMainScreen(timeoutMs);
    }

    /**
     * Ends the run as a killed process would: the activity and the service are destroyed (the
     * service stops the cast web server), and the per-process singletons are dropped, since the
     * tests share one JVM.
     */
    public void close() throws Exception {
        // The activity and service are destroyed first, and pump() runs what they post, before the
        // singletons are cleared for the next test.
        if (controller != null)
            controller.pause().stop().destroy();
        if (service != null)
            service.onDestroy();
        pump();
        resetStatic(CastPlayback.class, "singleton");
        resetStatic(com.google.android.gms.cast.framework.CastContext.class, "sInstance");
    }

    private static void resetStatic(Class<?> type, String field) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), name);
    }

    /** Draws the view (with native graphics) into target/screenshots/NAME.png. */
    public static File screenshot(View view, String name) throws Exception {
        // The view must already be laid out, because createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Writes an MP3 of the given length: silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz)
     * under an ID3v2.4 tag. Lyrics and art (PNG bytes) may be null.
     */
    public static File makeMp3(File file, String title, String artist, String album, String composer,
                               int year, int track, int seconds, String lyrics, byte[] art) throws Exception {
        file.getParentFile().mkdirs();
        // The frames go to a side file because Mp3File reads an existing file and save writes the
        // tagged copy to the target path; the side file is deleted afterwards.
        File raw = new File(file.getPath() + ".raw");
        // The header bytes below must describe this bitrate and sample rate, or 417 would not be
        // the frame length.
        byte[] frame = new byte[417]; // 144 * 128000 / 44100 bytes, no padding
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        OutputStream out = new FileOutputStream(raw);
        // There are 44100 / 1152 frames per second, so 3 seconds gives 132300 / 1152 = 114 frames
        // after integer division, slightly under the length asked for.
        for (int i = 0; i < seconds * 44100 / 1152; i++)
            out.write(frame);
        out.close();
        Mp3File mp3 = new Mp3File(raw);
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle(title);
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setComposer(composer);
        tag.setYear(String.valueOf(year));
        tag.setTrack(String.valueOf(track));
        if (lyrics != null)
            tag.setLyrics(lyrics);
        if (art != null)
            tag.setAlbumImage(art, "image/png");
        mp3.setId3v2Tag(tag);
        mp3.save(file.getPath());
        raw.delete();
        return file;
    }

    /** Writes an .m3u playlist listing the songs relative to its own folder. */
    public static File makePlaylist(File m3u, File... songs) throws Exception {
        PrintWriter out = new PrintWriter(m3u, "UTF-8");
        for (File song : songs)
            out.println(m3u.getAbsoluteFile().getParentFile().toPath().relativize(song.getAbsoluteFile().toPath()));
        out.close();
        return m3u;
    }
}
