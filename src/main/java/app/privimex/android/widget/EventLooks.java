package app.privimex.android.widget;

import android.content.Context;
import android.util.Log;

import app.privimex.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Reader for the packaged event looks table ({@code R.raw.widget_event_looks}).
 *
 * <p>Structure: {@code "SNL1\n"}, one header line of three '|'-separated,
 * comma-separated lists (styles, colours, strengths) ended by '\n', then fixed
 * 31-byte records indexed by (style, colour, strength, colour). Each record is
 * one flag byte (bit 0 dot, bit 1 ring, bit 2 edge) followed by five 24-bit light
 * and five 24-bit dark colours, so a record resolves by index arithmetic alone.</p>
 */
final class EventLooks {

    private static final String TAG = "SnodWidget";
    /**
     * One flag byte plus five light and five dark colours of 3 bytes each: 1 + 15 + 15 = 31.
     */
    private static final int ENTRY = 31;
    /** Memoised: the table is read once instead of re-opening the resource per call. */
    private static Table cached;
    private static boolean tried;

    /** One key's record: flags plus light and dark colours. */
    static final class Look {
        static final int FILL = 0, STRIPE = 1, TITLE = 2, META = 3, EDGE = 4;

        final String style;
        final boolean dot, ring, edge;
        final int[] light, dark;

        Look(String style, int flags, int[] light, int[] dark) {
            this.style = style;
            this.dot = (flags & 1) != 0;
            this.ring = (flags & 2) != 0;
            this.edge = (flags & 4) != 0;
            this.light = light;
            this.dark = dark;
        }
    }

    static final class Table {
        final List<String> styles, colours, strengths;
        final byte[] bytes;
        final int start;

        Table(List<String> styles, List<String> colours, List<String> strengths, byte[] bytes, int start) {
            this.styles = styles;
            this.colours = colours;
            this.strengths = strengths;
            this.bytes = bytes;
            this.start = start;
        }

        /** The record for (style, colour, strengthPercent, stone colour), or null
         *  for a key that is not in the table. Strength snaps to the nearest bucket. */
        Look of(String style, String colour, int strengthPercent, String stone) {
            int si = styles.indexOf(style);
            // colour is looked up in the colour list, the same list as stone.
            int ci = colours.indexOf(colour);
            // The snapped bucket is matched as text, so the header must list strengths as plain
            // decimals such as "60".
            int vi = strengths.indexOf(String.valueOf(nearestStrength(strengthPercent)));
            int ti = colours.indexOf(stone);
            if (si < 0 || ci < 0 || vi < 0 || ti < 0) return null;
            // Row-major index over (style, colour, strength, stone colour). For example, with
            // 2 styles, 3 colours and 4 strengths, si=1, ci=2, vi=3 and ti=0 give
            // ((1*3+2)*4+3)*3+0 = 69, so the record starts 69*31 = 2139 bytes after start.
            int record = (((si * colours.size() + ci) * strengths.size() + vi)
                    * colours.size() + ti) * ENTRY;
            int off = start + record;
            if (off + ENTRY > bytes.length) return null;
            int[] light = new int[5], dark = new int[5];
            for (int b = 0; b < 5; b++) {
                light[b] = colourAt(off + 1 + b * 3);
                // Dark colours start after the flag byte and the 15 light bytes, at offset 16.
                dark[b] = colourAt(off + 16 + b * 3);
            }
            return new Look(style, bytes[off] & 0xff, light, dark);
        }

        private int colourAt(int at) {
            // The table stores only RGB, so alpha is forced to opaque.
            return 0xff000000
                    | ((bytes[at] & 0xff) << 16)
                    | ((bytes[at + 1] & 0xff) << 8)
                    | (bytes[at + 2] & 0xff);
        }
    }

    private EventLooks() {
    }

    /** Snaps to the nearest of four buckets; non-positive values map to 100. */
    static int nearestStrength(int percent) {
        if (percent <= 0) return 100;
        int best = 100;
        for (int b : new int[]{40, 60, 80, 100}) {
            // Strict comparison keeps the earlier bucket on a tie, so 50 maps to 40 and 70 to 60.
            // Anything above 100 maps to 100.
            if (Math.abs(b - percent) < Math.abs(best - percent)) best = b;
        }
        return best;
    }

    static Table parse(byte[] bytes) {
        String magic = "SNL1\n";
        if (bytes.length < magic.length()
                || !new String(bytes, 0, magic.length(), StandardCharsets.UTF_8).equals(magic)) {
            return null;
        }
        int nl = -1;
        for (int i = magic.length(); i < bytes.length; i++) {
            if (bytes[i] == '\n') { nl = i; break; }
        }
        if (nl < 0) return null;
        String[] header = new String(bytes, magic.length(), nl - magic.length(),
                StandardCharsets.UTF_8).split("\\|");
        if (header.length != 3) return null;
        Table t = new Table(Arrays.asList(header[0].split(",")),
                Arrays.asList(header[1].split(",")),
                Arrays.asList(header[2].split(",")), bytes, nl + 1);
        int expected = t.styles.size() * t.colours.size() * t.strengths.size()
                * t.colours.size() * ENTRY;
        // Length must match the header exactly, so both truncated and padded data return null.
        if (bytes.length - t.start != expected) return null;
        return t;
    }

    /** The table, or null if the resource is missing or corrupt. Read once per process. */
    static synchronized Table table(Context context) {
        if (tried) return cached;
        // Set before reading, so a missing or corrupt resource is not retried and null stays
        // cached for the process.
        tried = true;
        try (InputStream in = context.getResources().openRawResource(R.raw.widget_event_looks)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            cached = parse(out.toByteArray());
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "event looks unreadable: " + e.getClass().getSimpleName());
            cached = null;
        }
        return cached;
    }
}
