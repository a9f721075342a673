package com.pelnotra.audioplayer.chromecastaudio.free;

import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.util.Arrays;

/**
 * The host's audio effect device. Robolectric's effect shadows answer the parameter queries of
 * Equalizer, BassBoost and Virtualizer with a bare int 0 (no presets, and band levels and
 * strengths that do not fit their short), so the effects fail where a phone's effects work. These give
 * a plausible 5-band device that keeps what the app sets; robolectric.properties installs them.
 * A test may ask for a device of up to 8 bands, whose bands past the fifth repeat the five ranges.
 */
public class AudioEffects {

    /** Band edges in milliHz: band i spans EDGES[i] + 1 to EDGES[i + 1]. */
    static final int[] EDGES = {30000, 120000, 460000, 1800000, 7000000, 20000000};
    static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Rock"};
    static final short[][] PRESET_LEVELS = {{300, 0, 0, 0, 300}, {500, 300, -200, 400, 400},
            {600, 0, 200, 400, 100}, {0, 0, 0, 0, 0}, {500, 300, -100, 300, 500}};

    /** Bands of the equalizers made from now on; 5 unless a test sets it. */
    static int bands = 5;

    @Implements(Equalizer.class)
    public static class Device5BandEqualizer extends ShadowAudioEffect {
        /**
         * The size is fixed when the shadow is made, so changing bands affects only later
         * equalizers. The first five levels are preset 0's, and copyOf pads any further bands with
         * 0.
         */
        private short[] levels = Arrays.copyOf(PRESET_LEVELS[0], bands);
        private short preset = 0;

        @Implementation
        protected short getNumberOfBands() {
            return (short) levels.length;
        }

        @Implementation
        protected short[] getBandLevelRange() {
            return new short[]{-1500, 1500};
        }

        @Implementation
        protected void setBandLevel(short band, short level) {
            // The band index is not checked, so a band at or past the count throws
            // ArrayIndexOutOfBoundsException.
            levels[band] = level;
        }

        @Implementation
        protected short getBandLevel(short band) {
            return levels[band];
        }

        @Implementation
        protected int[] getBandFreqRange(short band) {
            // Bands repeat the five ranges. Band 7 of an 8-band device gets band 2's range:
            // EDGES[2] + 1 to EDGES[3], which is 460001 to 1800000 milliHz.
            return new int[]{EDGES[band % 5] + 1, EDGES[band % 5 + 1]};
        }

        @Implementation
        protected short getNumberOfPresets() {
            return (short) PRESETS.length;
        }

        @Implementation
        protected String getPresetName(short preset) {
            return PRESETS[preset];
        }

        @Implementation
        protected void usePreset(short preset) {
            this.preset = preset;
            // The device keeps its band count. On an 8-band device, bands 0 to 4 get the preset's
            // levels and bands 5 to 7 become 0.
            levels = Arrays.copyOf(PRESET_LEVELS[preset], levels.length);
        }

        @Implementation
        protected short getCurrentPreset() {
            return preset;
        }
    }

    /** Strength 0 to 1000, as set. */
    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends ShadowAudioEffect {
        private short strength;

        @Implementation
        protected void setStrength(short strength) {
            this.strength = strength;
        }

        @Implementation
        protected short getRoundedStrength() {
            // No rounding is done, so a test reads back exactly the strength it set.
            return strength;
        }
    }

    /** Strength 0 to 1000, as set. */
    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends ShadowAudioEffect {
        private short strength;

        @Implementation
        protected void setStrength(short strength) {
            this.strength = strength;
        }

        @Implementation
        protected short getRoundedStrength() {
            return strength;
        }
    }
}
