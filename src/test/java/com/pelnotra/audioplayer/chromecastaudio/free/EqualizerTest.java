/*
 * Drives the equalizer dialog of a started app and checks that its toggle, preset spinner and
 * sliders change the effect objects of the service's first player. Each test builds a one-song
 * library and starts the host. It then opens the dialog from the main screen's button, drags
 * sliders with synthetic touches and pumps the main looper until the service's effects report the
 * new values. AudioEffects.bands is static and shared by the tests in the JVM, so the eight-band
 * test raises it before starting and tearDown puts it back.
 */
package com.pelnotra.audioplayer.chromecastaudio.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Virtualizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.gc.materialdesign.views.Slider;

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
import java.util.Set;

/** The equalizer dialog's controls reach the effects of MusicService's players. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EqualizerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Host host;

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.close();
        // Restores the five-band default so that a test which set eight bands does not pass that
        // count on to the next test in the same JVM.
        AudioEffects.bands = 5;
    }

    /** Puts a finger down on the slider where the value lies. */
    private static void drag(Slider slider, int value) {
        // The 8 dp edge inset in pixels; the xhdpi qualifier makes density 2, so r is 16 px.
        float r = 8 * slider.getResources().getDisplayMetrics().density;
        // Maps the value linearly onto the track between the two insets: 0 lands at r, getMax()
        // lands at width minus r, and half the max lands at width / 2.
        float x = r + (slider.getWidth() - 2 * r) * value / slider.getMax();
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, slider.getHeight() / 2f, 0));
    }

    private android.media.audiofx.Equalizer eq() {
        // The service keeps one effect per player in each of its lists; index 0 belongs to the
        // first player.
        return (android.media.audiofx.Equalizer) host.service.equalizers.get(0);
    }

    private void start() throws Exception {
        File dir = temp.newFolder("music");
        Host.makeMp3(new File(dir, "a/one.mp3"), "One", "Artist A", "Album A", "Composer A", 2001, 1, 3, null, null);
        host = new Host(dir);
        assertTrue(host.startAndWaitForMainScreen(60000));
    }

    @Test
    public void controlsReachTheEffects() throws Exception {
        start();
        // Timer threads alive before the dialog opens, so the check after dismiss can tell whether
        // the dialog's own timer has ended.
        Set<Thread> timers = Host.timerThreads();
        // The service's first player seeded the settings from the device.
        assertArrayEquals(new String[]{"30Hz", "120Hz", "460Hz", "1kHz", "7kHz"}, host.app.bandNames);

        host.activity.findViewById(R.id.equalizer).performClick();
        host.pump();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With five bands the sixth row, index 5, stays hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.tr5).getVisibility());
        ((ToggleButton) dialog.findViewById(R.id.toggle_equalizer)).performClick();
        ((Spinner) dialog.findViewById(R.id.presets)).setSelection(4);
        // The band sliders follow the preset once the service has applied it.
        assertTrue(host.pumpUntil(new Host.Condition() {
            @Override
            public boolean met() {
                // A band slider holds the level plus 1500, so 2000 means preset 4 put band 0 at
                // 500.
                return eq().getEnabled() && ((Slider) dialog.findViewById(R.id.eseek0)).getValue() == 1500 + 500;
            }
        }, 10000));
        assertEquals(4, eq().getCurrentPreset());

        // Slider value 2400 is a band level of 900 under the same offset.
        drag((Slider) dialog.findViewById(R.id.eseek2), 1500 + 900);
        drag((Slider) dialog.findViewById(R.id.bass_slider), 600);
        drag((Slider) dialog.findViewById(R.id.virtuaizer_slider), 300);
        Host.screenshot(dialog.getWindow().getDecorView(), "equalizer");
        // Waits on the virtualizer, the last control dragged, then checks the band and bass values
        // without waiting again.
        assertTrue(host.pumpUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return ((Virtualizer) host.service.virtualizers.get(0)).getRoundedStrength() == 300;
            }
        }, 10000));
        assertEquals(900, eq().getBandLevel((short) 2));
        assertEquals(600, ((BassBoost) host.service.bassBoosters.get(0)).getRoundedStrength());
        assertTrue(((BassBoost) host.service.bassBoosters.get(0)).getEnabled());
        // Closed, the dialog's timer sends what is left and ends.
        dialog.dismiss();
        // Passes once no Timer thread beyond those recorded earlier is alive.
        assertTrue(host.timersEnd(timers, 5000));
    }

    @Test
    public void eightBandsAllReachTheEffects() throws Exception {
        AudioEffects.bands = 8;
        start();
        host.activity.findViewById(R.id.equalizer).performClick();
        host.pump();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With eight bands the eighth row, index 7, shows.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tr7).getVisibility());
        drag((Slider) dialog.findViewById(R.id.eseek7), 1500 + 900);
        assertTrue(host.pumpUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return eq().getBandLevel((short) 7) == 900;
            }
        }, 10000));
    }
}
