/*
 * Robolectric shadows stand in for a device's Visualizer, EnvironmentalReverb and Equalizer so the
 * player's effects can be built and read in tests. Each nested class is picked up on its own
 * through @Config(shadows = ...). The Eq shadow answers unset parameters from fixed band data. It
 * also rebuilds the properties query from band levels the stock shadow already holds, so a level
 * set earlier through the effect is what the properties report.
 */
package jp.valnovel.android.hsb;

import android.media.audiofx.Equalizer;
import android.media.audiofx.EnvironmentalReverb;
import android.media.audiofx.Visualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * A device's audio effects where Robolectric leaves gaps (no static Visualizer capture limits;
 * an unset effect parameter reads as four bytes, too many for a short; no equalizer range,
 * frequencies or properties). The player's tests take them with @Config(shadows = ...).
 */
public final class DeviceAudioShadows {
    /**
     * Only a holder for the nested shadow classes; it is never instantiated.
     */
    private DeviceAudioShadows() {
    }

    @Implements(Visualizer.class)
    public static class Capture extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // The smallest and largest capture sizes, in that order, as
            // Visualizer.getCaptureSizeRange returns them.
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            // Visualizer capture rates are in milliHertz, so this allows at most 20 captures a
            // second.
            return 20000;
        }
    }

    /** A reverb parameter not set yet reads as 0, whatever its size. */
    @Implements(EnvironmentalReverb.class)
    public static class Reverb extends ShadowAudioEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // A new two-byte zero array on each call, so no caller shares or consumes another
            // caller's buffer.
            return Optional.of(ByteBuffer.wrap(new byte[2]));
        }
    }

    /** A five-band equalizer of -15..15 dB without presets; its properties show the band levels set. */
    @Implements(Equalizer.class)
    public static class Eq extends ShadowEqualizer {
        private static final int BANDS = 5;
        /**
         * Indexed by band, 0 to BANDS - 1; the case 3 query reads from this array, so its length
         * must stay equal to BANDS.
         */
        private static final int[] CENTRE_MILLIHERTZ = {60000, 230000, 910000, 3600000, 14000000};

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            // The duplicate reads the key in native order without moving the caller's buffer or
            // changing its order; the key's first int picks the parameter and, for a band query,
            // the second int names the band.
            ByteBuffer p = parameter.duplicate().order(ByteOrder.nativeOrder());
            // Four bytes fit the largest answer, the two shorts of the level range.
            ByteBuffer v = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            switch (p.getInt(0)) {
            case 0: // number of bands
                v.putShort((short) BANDS);
                break;
            case 1: // level range in millibels
                v.putShort((short) -1500).putShort((short) 1500);
                break;
            case 3: // centre frequency of a band
                // A band index outside 0..4 throws instead of answering.
                v.putInt(CENTRE_MILLIHERTZ[p.getInt(4)]);
                break;
            default: // band levels, current preset, number of presets: 0
                v.putShort((short) 0);
                break;
            }
            // flip sets the limit to what was written, so the answer is two bytes for a short and
            // four for the range or a frequency.
            v.flip();
            return Optional.of(v);
        }

        @Implementation
        @Override
        protected int native_getParameter(int psize, byte[] param, int vsize, byte[] value) {
            // Any key that is not the single int 9 goes to the stock shadow unchanged.
            if (psize != 4 || ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) != 9) {
                return super.native_getParameter(psize, param, vsize, value);
            }
            ByteBuffer out = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder());
            // A leading zero short comes first, then the band count, and then one short per band.
            out.putShort((short) 0).putShort((short) BANDS);
            for (int band = 0; band < BANDS; band++) {
                // An eight-byte key, int 2 followed by the band index, asks the stock shadow for
                // that band's level: whatever was set, or 0 from the default case.
                byte[] key = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putInt(2).putInt(band).array();
                byte[] level = new byte[2];
                super.native_getParameter(8, key, 2, level);
                out.putShort(ByteBuffer.wrap(level).order(ByteOrder.nativeOrder()).getShort());
            }
            // The bytes written: 2 + 2 + 5 × 2 = 14.
            return out.position();
        }
    }
}
