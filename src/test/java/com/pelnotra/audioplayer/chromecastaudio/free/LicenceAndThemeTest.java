/*
 * Checks the licence and the theme across simulated restarts of the app's process. Each test
 * builds a small music folder in a temporary directory and starts the app through Host. It then
 * reads state from the app's settings file, the licence label and the app's checksum field.
 * newProcess swaps in a fresh MuzigridApplication over the same stored settings, so a second start
 * sees what the first one saved. followRestart hands the harness from a finishing activity to the
 * MainActivity it launched. Tests close their Host before calling newProcess, and tearDown closes
 * whichever Host is left.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.pelnotra.audioplayer.chromecastaudio.free.util.IabHelper;
import com.pelnotra.audioplayer.chromecastaudio.free.util.Inventory;
import com.pelnotra.audioplayer.chromecastaudio.free.util.Purchase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import javax.imageio.ImageIO;

/**
 * The licence: trial on a first run, "None" once it is over and then every gated feature asks for
 * the unlocker, until a bought feature is unlocked; the themes, which restart the screen and are kept for the next start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LicenceAndThemeTest {

    /**
     * One day in milliseconds, used to move the stored first-run time back or forward.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.close();
    }

    /**
     * One song and a playlist holding it, so the tests can take a first grid cell and a first
     * song.
     */
    private File music() throws Exception {
        File dir = temp.newFolder("music");
        File one = Host.makeMp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album A", "Composer A", 2001, 1, 3, null, null);
        Host.makePlaylist(new File(dir, "mix.m3u"), one);
        return dir;
    }

    private static SharedPreferences prefs() {
        // The file name must match the one the app keeps its settings in, or the writes below
        // would not reach the app.
        return RuntimeEnvironment.getApplication().getSharedPreferences("muzigrid_settings", Context.MODE_PRIVATE);
    }

    /**
     * A later process of the app: a new MuzigridApplication over the same stored data takes the
     * first one's place, and its onCreate runs as Android runs it.
     */
    private static MuzigridApplication newProcess() {
        Application old = RuntimeEnvironment.getApplication();
        MuzigridApplication app = new MuzigridApplication();
        // attach gives the new application the old one's base context, so it sees the same stored
        // settings and package manager.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, old.getBaseContext()));
        // Both the package info and the activity thread keep a reference to the application;
        // pointing them at the new instance makes later activities and lookups get it rather than
        // the old one.
        ReflectionHelpers.setField(ReflectionHelpers.getField(old.getBaseContext(), "mPackageInfo"), "mApplication", app);
        ReflectionHelpers.setField(RuntimeEnvironment.getActivityThread(), "mInitialApplication", app);
        RuntimeEnvironment.application = app;
        // onCreate runs only after every reference points at the new instance, so whatever it sets
        // up finds it as the current application.
        app.onCreate();
        return app;
    }

    /** The activity finished and started MainActivity again: the new instance comes up, the old one goes. */
    private void followRestart() throws InterruptedException {
        // A theme change finishes the current activity and starts MainActivity again; the intent
        // it started is replayed into a new controller.
        assertTrue(host.activity.isFinishing());
        Intent next = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> old = host.controller;
        // Follows the usual order of one screen replacing another: the old one pauses, the new one
        // is set up, then the old one stops and is destroyed.
        old.pause();
        host.controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        host.activity = host.controller.get();
        old.stop().destroy();
        assertTrue(host.waitForMainScreen(60000));
    }

    /** The toolbar's colour in a screenshot of the screen. */
    private int toolbarColour(String name) throws Exception {
        View toolbar = host.activity.findViewById(R.id.toolbar);
        int[] at = new int[2];
        toolbar.getLocationInWindow(at);
        // Samples the pixel 2 px right of and below the toolbar's top-left corner in window
        // coordinates, inside the bar and off its edge.
        return ImageIO.read(Host.screenshot(host.activity, name)).getRGB(at[0] + 2, at[1] + 2);
    }

    @Test
    public void swatchesRestartInTheirColoursKeptAcrossStarts() throws Exception {
        File dir = music();
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(60000));
        // The swatch and colour arrays are paired by index; the last swatch, red, is index 5, the
        // value the settings check below waits for.
        int[] swatches = {R.id.purple, R.id.blue, R.id.orange, R.id.pink, R.id.green, R.id.red};
        int[] colours = {R.color.purple_primary, R.color.blue_primary, R.color.orange_primary,
                R.color.pink_primary, R.color.green_primary, R.color.red_primary};
        for (int i = 0; i < swatches.length; i++) {
            host.activity.findViewById(swatches[i]).performClick();
            followRestart();
            // Each click restarts the screen, so the colour is read from the new activity's
            // screenshot.
            assertEquals(host.app.getResources().getColor(colours[i]), toolbarColour("theme" + i));
        }
        // The new screen's auto save keeps the choice for the next start.
        assertTrue(host.pumpUntil(new Host.Condition() {
            @Override
            public boolean met() {
                // The stored theme index reaches 5 only once the new screen saves it, which is why
                // this is polled for up to 10 s.
                return prefs().getInt("theme", 0) == 5;
            }
        }, 10000));
        // Closed before newProcess, so the next start begins without the old activity.
        host.close();

        // The fresh application reads the stored theme from the same settings file.
        newProcess();
        host = new Host(dir);
        // start rather than startAndWaitForMainScreen, since the first screen finishes itself to
        // apply the theme; the wait happens in followRestart.
        host.start();
        // Once the library is loaded a non-default theme restarts the screen in its colours.
        assertTrue(host.pumpUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return host.activity.isFinishing();
            }
        }, 60000));
        followRestart();
        assertEquals(host.app.getResources().getColor(R.color.red_primary), toolbarColour("theme-red-next-start"));
    }

    private String label() {
        return ((TextView) host.activity.findViewById(R.id.licenseInfo)).getText().toString();
    }

    private void click(int id) {
        host.activity.findViewById(id).performClick();
    }

    @Test
    public void trialThenNoneAndEveryGatedFeatureAsksForTheUnlocker() throws Exception {
        File dir = music();
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(60000));
        // A first run with no stored first-run time is in its trial.
        assertEquals("License:Trial", label());
        host.close();

        // Forty days back is past the 30 days a first run gets (see trialDaysLeftAndTheUnlocker),
        // so the next start shows no licence.
        prefs().edit().putLong("firstRun", System.currentTimeMillis() - 40 * DAY).commit();
        newProcess();
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(60000));
        assertEquals("License:None", label());
        // Billing answered: nothing bought.
        assertTrue(host.app.ALREADY_CHECKED_SKUS);
        assertFalse(host.app.HAS_SKU_EQUALIZER || host.app.HAS_SKU_ALBUM || host.app.HAS_SKU_CAST);

        // The first cell of grid page 0 and the first library song feed the icon, palette and tag
        // editor features.
        final MuzigridApplication.PlayList cell = host.app.getPlayLists(0).get(0);
        final MusicRetriever.Item song = host.app.songs.keySet().iterator().next();
        // The cell and song menus' items call these; casting is last, since a cast session
        // turns the equalizer away for another reason.
        Runnable[] features = {new Runnable() {
            public void run() {
                click(R.id.equalizer);
            }
        }, new Runnable() {
            public void run() {
                click(R.id.cleanup);
            }
        }, new Runnable() {
            public void run() {
                host.activity.showIconMaker(MuzigridApplication.IconMakerMode.Icon, cell);
            }
        }, new Runnable() {
            public void run() {
                host.activity.showIconPalette(cell);
            }
        }, new Runnable() {
            public void run() {
                new TagEditor(host.activity, song).showTagEditor();
            }
        }, new Runnable() {
            public void run() {
                ((MenuItem) ReflectionHelpers.getField(host.activity, "mediaRouteMenuItem")).getActionView().performClick();
            }
        }};
        // Each feature runs in turn and must open the same restriction dialog; index 0 is the
        // equalizer, the one the bought-SKU part reopens.
        for (int i = 0; i < features.length; i++) {
            features[i].run();
            host.pump();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("feature " + i, dialog.isShowing());
            // The dialog is recognised by its message text, whichever feature raised it.
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("get unlocker"));
            if (i == 0)
                Host.screenshot(dialog.getWindow().getDecorView(), "restriction");
            // button1 is the positive button; pressing it must start the store page of the
            // unlocker package.
            dialog.findViewById(android.R.id.button1).performClick();
            host.pump();
            assertEquals("market://details?id=com.muzigrid.muzigrid_unlocker",
                    shadowOf(host.activity).getNextStartedActivity().getDataString());
        }
        // Rating is not gated: it opens the store page of this app's own package.
        click(R.id.rate);
        Intent rate = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + host.app.getPackageName(), rate.getDataString());
        host.close();

        // A bought equalizer: the store's inventory owns its SKU, which lifts that gate alone.
        Inventory bought = new Inventory();
        // An inventory holding one purchase, the equalizer SKU.
        bought.addPurchaseForTest(new Purchase(MainActivity.SKU_EQUALIZER));
        // IabHelper takes this static inventory in place of a store reply.
        IabHelper.sInventoryForTest = bought;
        try {
            newProcess();
            host = new Host(dir);
            assertTrue(host.startAndWaitForMainScreen(60000));
            // The label names the bought features, with exactly this spacing.
            assertEquals("License: [Equalizer] ", label());
            click(R.id.equalizer);
            host.pump();
            // The equalizer now opens its own dialog, found by its toggle, instead of the
            // restriction message.
            assertEquals(R.id.toggle_equalizer, ShadowDialog.getLatestDialog().findViewById(R.id.toggle_equalizer).getId());
        } finally {
            // Reset in finally because the field is static and would otherwise carry into later
            // tests.
            IabHelper.sInventoryForTest = null;
        }
    }

    @Test
    public void trialDaysLeftAndTheUnlocker() {
        // Without a stored first run, the new process records one and starts a full 30-day trial.
        prefs().edit().remove("firstRun").commit();
        assertEquals(30, newProcess().checksum);
        // The stored time falls within the last day, so it was written by this start.
        assertTrue(prefs().getLong("firstRun", 0) > System.currentTimeMillis() - DAY);
        // Positive while the trial lasts, negative (never 0, the full licence) once it is over; a
        // first run in the future (the clock set back) ends it too.
        int[] days = {29, 30, -2};
        // Traced: 29 days and 1 s back leaves 1 day; 30 days and 1 s back gives -1; a first run 2
        // days ahead also gives -1.
        int[] checksums = {1, -1, -1};
        for (int i = 0; i < days.length; i++) {
            prefs().edit().putLong("firstRun", System.currentTimeMillis() - days[i] * DAY - 1000).commit();
            assertEquals(checksums[i], newProcess().checksum);
        }
        // The unlocker app is a full licence only when signed with the app's own key.
        Signature key = new Signature("308201a4");
        // The unlocker package is first installed with a signature different from the key given to
        // the app itself.
        PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = "com.muzigrid.muzigrid_unlocker";
        unlocker.signatures = new Signature[]{new Signature("308201a5")};
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(unlocker);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{key};
        // The loop left a first run 2 days ahead, so without a matching unlocker the result stays
        // -1.
        assertEquals(-1, newProcess().checksum);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(unlocker.packageName).signatures = new Signature[]{key};
        // With the same signature on both packages the checksum is 0, the full licence.
        assertEquals(0, newProcess().checksum);
    }
}
