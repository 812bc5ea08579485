/*
 * Turns a stone value (one of twelve names, a legacy name or a #rrggbb hex) into a Stone record of
 * fill, text and shade colours for light or dark mode. Named stones are looked up in fixed tables.
 * A hex either gets a new Stone computed in custom(), or is snapped to the closest named stone by
 * nearest() where only a name will do. Colour arithmetic is shared by several callers: mix()
 * blends channels, and luminance() and contrast() score how far apart two colours are, which
 * drives both the text choice and the look-alike test in sameStone(). Every method is static and
 * none writes to the tables, so calls need no order.
 */
package app.privimex.android.widget;

import java.util.Locale;

// Stone and page colours for the home-screen widgets: the named stones in light and
// dark mode, their legacy names, page tokens, same-stone pairs and the baked shades of
// one stone over another, with custom hex stones derived in custom().
final class WidgetColours {
    private WidgetColours() {}

    /**
     * Text colour used on light fills; custom() picks it over WHITE whenever it gives at least as
     * much contrast.
     */
    static final int INK = 0xFF1E2A2C;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;

    /**
     * Twelve canonical names; the order is parallel to BASE, so nearest() pairs NAMES[i] with
     * BASE[i] and the two arrays must be reordered together.
     */
    static final String[] NAMES = {
            "heather", "loch", "gorse", "moss", "rowan", "firth",
            "thrift", "lichen", "peat", "haar", "bracken", "slate",
    };

    // [name, dark, fill, on, line, well, done, doneOn, muted, glass, tint, lookLine, edge]
    private static final Stone[] STONES = new Stone[]{
            new Stone("heather", false, -8762238, WHITE, -6324571, -9747598, -14718126, -263951, -10338968, -10076051, -10995874, -2635302, -10536091),
            new Stone("heather", true, -9878416, WHITE, -7112552, -10732445, -8400978, -15460070, -11258278, -10995362, -11783855, -2963500, -12637885),
            new Stone("loch", false, -8539452, INK, -10318695, -7488565, -14718126, -263951, -6831664, -7160115, -6174507, -12889254, -10318951),
            new Stone("loch", true, -10576973, -15460070, -11962488, -9328708, -8400978, -15460070, -8474686, -8868929, -7620664, -14008248, -13083285),
            new Stone("gorse", false, -2844091, INK, -6194370, -2513317, -14718126, -263951, -2249110, -2381213, -2050439, -11187148, -5933002),
            new Stone("gorse", true, -3370432, -15460070, -6787019, -2973865, -8400978, -15460070, -2709402, -2841761, -2444939, -11846363, -8759258),
            new Stone("moss", false, -12492758, WHITE, -9007770, -13020123, -14718126, -263951, -13349598, -13151965, -13679330, -3747905, -13415647),
            new Stone("moss", true, -13874657, WHITE, -9994914, -14204645, -8400978, -15460070, -14468327, -14336486, -14666474, -4142660, -15061997),
            new Stone("rowan", false, -10213846, WHITE, -7380122, -11001563, -14718126, -263951, -11526622, -11263965, -12051682, -3031361, -11657695),
            new Stone("rowan", true, -7530454, WHITE, -5416602, -8645339, -8400978, -15460070, -9366750, -9038813, -10088162, -2245953, -11203047),
            new Stone("firth", false, -14729125, WHITE, -10586743, -14993328, -14718126, -263951, -15125687, -15059380, -15323582, -4405554, -15191481),
            new Stone("firth", true, -15125424, WHITE, -10916479, -15323578, -8400978, -15460070, -15455680, -15389629, -15588038, -4537653, -15786192),
            new Stone("thrift", false, -1064230, INK, -4941911, -931362, -14718126, -263951, -864543, -865056, -797724, -10659744, -4548694),
            new Stone("thrift", true, -6063989, -15460070, -8692373, -5338983, -8400978, -15460070, -4877406, -5075298, -4350293, -12634564, -10336173),
            new Stone("lichen", false, -4602486, INK, -7431568, -4076392, -14718126, -263951, -3681887, -3879267, -3287637, -11708088, -7300500),
            new Stone("lichen", true, -7959470, -15460070, -10064830, -6972825, -8400978, -15460070, -6380683, -6709650, -5723006, -13222869, -11512783),
            new Stone("peat", false, -10207969, WHITE, -7376034, -10996197, -14718126, -263951, -11521767, -11259110, -12047338, -3029572, -11653096),
            new Stone("peat", true, -12571098, WHITE, -9082525, -13096927, -8400978, -15460070, -13425378, -13228256, -13754085, -3751746, -14279657),
            new Stone("haar", false, -7165021, INK, -9271422, -6310482, -14718126, -263951, -5718859, -6047566, -5127235, -12496560, -9271937),
            new Stone("haar", true, -8086123, -15460070, -10127245, -7099998, -8400978, -15460070, -6442582, -6771290, -5850957, -13221569, -11575719),
            new Stone("bracken", false, -1274250, INK, -5082527, -1139578, -14718126, -263951, -1006191, -1073012, -938340, -10729406, -4690084),
            new Stone("bracken", true, -4620947, -15460070, -7642794, -4092545, -8400978, -15460070, -3696758, -3894652, -3300970, -12175565, -9483455),
            new Stone("slate", false, -12629427, WHITE, -9077377, -13156028, -14718126, -263951, -13485250, -13287871, -13814473, -3814966, -13551044),
            new Stone("slate", true, -13880262, WHITE, -9998991, -14209485, -8400978, -15460070, -14472658, -14341071, -14670550, -4144444, -15065309),
    };
    /**
     * Index 0 is the light page and index 1 the dark page, matching the dark flag each row carries
     * and the index page() computes.
     */
    private static final Page[] PAGES = new Page[]{
            new Page(false, -659226, -263951, INK, -11576483, -1910328, -7700110, -4211789),
            new Page(true, -15460070, -14933211, -1186088, -5002081, -13748423, -9734793, -15986928),
    };
    /**
     * Share of black mixed into a custom stone's edge, indexed light then dark, so dark-mode edges
     * come out darker.
     */
    private static final double[] EDGE_SHARE = new double[]{0.22, 0.40};
    /**
     * Every named Stone row carries these same done and doneOn values for its mode, and custom()
     * copies them, so custom stones share the done colours of named ones.
     */
    private static final int[] DONE = new int[]{-14718126, -8400978};
    private static final int[] DONE_ON = new int[]{-263951, -15460070};

    /**
     * Each entry equals the light-mode fill of the stone at the same index in NAMES; nearest()
     * measures distance against these, so dark fills never take part in snapping.
     */
    private static final int[] BASE = {
            -8762238, -8539452, -2844091, -12492758, -10213846,
            -14729125, -1064230, -4602486, -10207969, -7165021,
            -1274250, -12629427,
    };
    /**
     * Maps retired names to current ones; several old names share one target, and named() scans in
     * order and returns the first match.
     */
    private static final String[][] LEGACY = {
            {"violet", "heather"}, {"purple", "heather"}, {"indigo", "firth"},
            {"fuchsia", "thrift"}, {"pink", "thrift"}, {"rose", "rowan"},
            {"red", "rowan"}, {"sky", "loch"}, {"cyan", "haar"},
            {"teal", "haar"}, {"blue", "firth"}, {"emerald", "moss"},
            {"green", "moss"}, {"lime", "lichen"}, {"amber", "gorse"},
            {"yellow", "gorse"}, {"orange", "bracken"}, {"stone", "peat"},
            {"zinc", "slate"}, {"slate", "slate"}, {"blush", "thrift"},
            {"coral", "bracken"}, {"crimson", "rowan"}, {"ruby", "rowan"},
            {"peach", "bracken"}, {"rust", "bracken"}, {"honey", "gorse"},
            {"gold", "gorse"}, {"sand", "gorse"}, {"mint", "haar"},
            {"jade", "moss"}, {"sage", "lichen"}, {"olive", "lichen"},
            {"forest", "moss"}, {"ice", "loch"}, {"steel", "loch"},
            {"cobalt", "firth"}, {"ocean", "firth"}, {"navy", "firth"},
            {"lavender", "heather"}, {"orchid", "thrift"}, {"plum", "heather"},
            {"grape", "heather"}, {"pearl", "slate"}, {"mocha", "peat"},
            {"espresso", "peat"}, {"graphite", "slate"}, {"midnight", "slate"},
    };
    /**
     * Contrast ratio below which a hex and a named stone count as the same; a ratio of 1.0 means
     * equal luminance, so this allows only a small gap.
     */
    private static final double SAME_STONE_CONTRAST = 1.35;
    /**
     * Unordered pairs of distinct names treated as looking alike; sameStone() tests both orders,
     * so each pair appears once.
     */
    private static final String[][] SAME = {
            {"heather", "moss"}, {"heather", "rowan"}, {"loch", "thrift"},
            {"gorse", "loch"}, {"gorse", "lichen"}, {"gorse", "haar"},
            {"moss", "rowan"}, {"moss", "peat"}, {"moss", "slate"},
            {"rowan", "slate"}, {"firth", "moss"}, {"firth", "rowan"},
            {"firth", "peat"}, {"firth", "slate"}, {"lichen", "loch"},
            {"lichen", "thrift"}, {"peat", "rowan"}, {"peat", "slate"},
            {"haar", "loch"}, {"haar", "thrift"}, {"haar", "lichen"},
            {"bracken", "loch"}, {"bracken", "gorse"}, {"bracken", "thrift"},
            {"bracken", "lichen"}, {"bracken", "haar"},
    };

    // baked shades of one named stone against another, per mode
    // [name, dark, stone, shade, on]
    private static final Object[][] SHADES = new Object[][]{
            {"heather", false, "heather", -11061668, WHITE},
            {"heather", false, "moss", -13547488, WHITE},
            {"heather", false, "rowan", -10213846, WHITE},
            {"loch", false, "loch", -4532512, INK},
            {"loch", false, "gorse", -1389150, INK},
            {"loch", false, "thrift", -997668, INK},
            {"loch", false, "lichen", -3287380, INK},
            {"loch", false, "haar", -3681072, INK},
            {"loch", false, "bracken", -604229, INK},
            {"gorse", false, "loch", -5123620, INK},
            {"gorse", false, "gorse", -1587303, INK},
            {"gorse", false, "lichen", -3681887, INK},
            {"gorse", false, "haar", -4075573, INK},
            {"gorse", false, "bracken", -737359, INK},
            {"moss", false, "heather", -7444587, WHITE},
            {"moss", false, "moss", -13811171, WHITE},
            {"moss", false, "rowan", -10213846, WHITE},
            {"moss", false, "firth", -14729382, WHITE},
            {"moss", false, "peat", -11127781, WHITE},
            {"moss", false, "slate", -13287871, WHITE},
            {"rowan", false, "heather", -8762238, WHITE},
            {"rowan", false, "moss", -12492758, WHITE},
            {"rowan", false, "rowan", -13692396, WHITE},
            {"rowan", false, "firth", -12822160, WHITE},
            {"rowan", false, "peat", -9286093, WHITE},
            {"rowan", false, "slate", -11642789, WHITE},
            {"firth", false, "moss", -12361172, WHITE},
            {"firth", false, "rowan", -13232873, WHITE},
            {"firth", false, "firth", -15720402, WHITE},
            {"firth", false, "peat", -9088456, WHITE},
            {"firth", false, "slate", -11511203, WHITE},
            {"thrift", false, "loch", -8671552, INK},
            {"thrift", false, "thrift", -4022863, INK},
            {"thrift", false, "lichen", -6050439, INK},
            {"thrift", false, "haar", -7165021, INK},
            {"thrift", false, "bracken", -1274250, INK},
            {"lichen", false, "loch", -9330512, INK},
            {"lichen", false, "gorse", -3829952, INK},
            {"lichen", false, "thrift", -465425, INK},
            {"lichen", false, "lichen", -7037330, INK},
            {"lichen", false, "haar", -7823464, INK},
            {"lichen", false, "bracken", -2522259, INK},
            {"peat", false, "moss", -11769289, WHITE},
            {"peat", false, "rowan", -12051682, WHITE},
            {"peat", false, "firth", -15389633, WHITE},
            {"peat", false, "peat", -12835565, WHITE},
            {"peat", false, "slate", -10853530, WHITE},
            {"haar", false, "loch", -5057828, INK},
            {"haar", false, "gorse", -1521509, INK},
            {"haar", false, "thrift", -1064230, INK},
            {"haar", false, "lichen", -3681887, INK},
            {"haar", false, "haar", -4075573, INK},
            {"haar", false, "bracken", -671308, INK},
            {"bracken", false, "loch", -4860963, INK},
            {"bracken", false, "gorse", -1521252, INK},
            {"bracken", false, "thrift", -1064230, INK},
            {"bracken", false, "lichen", -3550555, INK},
            {"bracken", false, "haar", -3943988, INK},
            {"bracken", false, "bracken", -671051, INK},
            {"slate", false, "moss", -11506373, WHITE},
            {"slate", false, "rowan", -11789024, WHITE},
            {"slate", false, "firth", -15323582, WHITE},
            {"slate", false, "peat", -12638700, WHITE},
            {"slate", false, "slate", -10721944, WHITE},
            {"heather", true, "heather", -12243638, WHITE},
            {"heather", true, "moss", -14402535, WHITE},
            {"heather", true, "rowan", -9760224, WHITE},
            {"loch", true, "loch", -6963763, -15460070},
            {"loch", true, "gorse", -2445452, -15460070},
            {"loch", true, "thrift", -3493444, -15460070},
            {"loch", true, "lichen", -4801897, -15460070},
            {"loch", true, "haar", -5653835, -15460070},
            {"loch", true, "bracken", -2838876, -15460070},
            {"gorse", true, "loch", -5846827, -15460070},
            {"gorse", true, "gorse", -2048630, -15460070},
            {"gorse", true, "lichen", -3946839, -15460070},
            {"gorse", true, "haar", -4667710, -15460070},
            {"gorse", true, "bracken", -2376267, -15460070},
            {"moss", true, "heather", -9088133, WHITE},
            {"moss", true, "moss", -15128046, WHITE},
            {"moss", true, "rowan", -6341300, WHITE},
            {"moss", true, "firth", -15521988, WHITE},
            {"moss", true, "peat", -13622499, WHITE},
            {"moss", true, "slate", -14604757, WHITE},
            {"rowan", true, "heather", -8758912, WHITE},
            {"rowan", true, "moss", -14864108, WHITE},
            {"rowan", true, "rowan", -10940646, WHITE},
            {"rowan", true, "firth", -15323834, WHITE},
            {"rowan", true, "peat", -13096927, WHITE},
            {"rowan", true, "slate", -14275278, WHITE},
            {"firth", true, "moss", -13019860, WHITE},
            {"firth", true, "rowan", -7134155, WHITE},
            {"firth", true, "firth", -13021079, WHITE},
            {"firth", true, "peat", -10794172, WHITE},
            {"firth", true, "slate", -11906986, WHITE},
            {"thrift", true, "loch", -8671807, -15460070},
            {"thrift", true, "thrift", -4350293, -15460070},
            {"thrift", true, "lichen", -5985923, -15460070},
            {"thrift", true, "haar", -7034205, -15460070},
            {"thrift", true, "bracken", -3564657, -15460070},
            {"lichen", true, "loch", -8277564, -15460070},
            {"lichen", true, "gorse", -2907813, -15460070},
            {"lichen", true, "thrift", -4152657, -15460070},
            {"lichen", true, "lichen", -5657212, -15460070},
            {"lichen", true, "haar", -6705497, -15460070},
            {"lichen", true, "bracken", -3366764, -15460070},
            {"peat", true, "moss", -13019860, WHITE},
            {"peat", true, "rowan", -7134155, WHITE},
            {"peat", true, "firth", -13021079, WHITE},
            {"peat", true, "peat", -10794172, WHITE},
            {"peat", true, "slate", -11906986, WHITE},
            {"haar", true, "loch", -6438191, -15460070},
            {"haar", true, "gorse", -2247041, -15460070},
            {"haar", true, "thrift", -3295552, -15460070},
            {"haar", true, "lichen", -4472930, -15460070},
            {"haar", true, "haar", -5193541, -15460070},
            {"haar", true, "bracken", -2640468, -15460070},
            {"bracken", true, "loch", -7817785, -15460070},
            {"bracken", true, "gorse", -2775454, -15460070},
            {"bracken", true, "thrift", -3954764, -15460070},
            {"bracken", true, "lichen", -5328245, -15460070},
            {"bracken", true, "haar", -6310996, -15460070},
            {"bracken", true, "bracken", -3168870, -15460070},
            {"slate", true, "moss", -12888273, WHITE},
            {"slate", true, "rowan", -7134155, WHITE},
            {"slate", true, "firth", -13021079, WHITE},
            {"slate", true, "peat", -10794172, WHITE},
            {"slate", true, "slate", -11906986, WHITE},
    };

    /**
     * One mode's page colours, filled in constructor order from the PAGES rows.
     */
    static final class Page {
        final boolean dark;
        final int background;
        final int surface;
        final int text;
        final int textMuted;
        final int border;
        final int borderStrong;
        final int edge;

        Page(boolean dark, int background, int surface, int text, int textMuted, int border, int borderStrong, int edge) {
            this.dark = dark;
            this.background = background;
            this.surface = surface;
            this.text = text;
            this.textMuted = textMuted;
            this.border = border;
            this.borderStrong = borderStrong;
            this.edge = edge;
        }
    }

    /**
     * A stone's full colour set in one mode; the constructor order matches the column comment
     * above STONES, and custom() builds new instances the same way.
     */
    static final class Stone {
        final String name;
        final boolean dark;
        final int fill;
        final int on;
        final int line;
        final int well;
        final int done;
        final int doneOn;
        final int muted;
        final int glass;
        final int tint;
        final int lookLine;
        final int edge;

        Stone(String name, boolean dark, int fill, int on, int line, int well, int done, int doneOn, int muted, int glass, int tint, int lookLine, int edge) {
            this.name = name;
            this.dark = dark;
            this.fill = fill;
            this.on = on;
            this.line = line;
            this.well = well;
            this.done = done;
            this.doneOn = doneOn;
            this.muted = muted;
            this.glass = glass;
            this.tint = tint;
            this.lookLine = lookLine;
            this.edge = edge;
        }
    }

    /**
     * Accepts only "#" followed by exactly six hex digits in either case: "#1a2B3c" passes, while
     * "1a2b3c", "#fff" and null fail, with null rejected before matches() runs. Callers rely on
     * this before handing a value to custom() or nearest(), whose parseInt would otherwise throw.
     */
    static boolean isHex(String value) {
        return value != null && value.length() == 7 && value.matches("#[0-9a-fA-F]{6}");
    }

    // the page colours for light or dark mode
    static Page page(boolean dark) {
        return PAGES[dark ? 1 : 0];
    }

    /**
     * Resolves in this order: a hex builds a new custom Stone; an exact, case-sensitive name match
     * in the requested mode comes next; then the fallback name; and finally STONES[0] or
     * STONES[1], the light or dark heather row. A null stone or fallback simply matches nothing,
     * so the result is never null.
     */
    static Stone of(String stone, boolean dark, String fallback) {
        if (isHex(stone)) return custom(stone, dark);
        // Each name appears once per mode in STONES, so the first match is the only one.
        for (Stone s : STONES) if (s.name.equals(stone) && s.dark == dark) return s;
        for (Stone s : STONES) if (s.name.equals(fallback) && s.dark == dark) return s;
        return STONES[dark ? 1 : 0];
    }

    // a mark's fill in the widget's mode: a hex takes its nearest named stone; null when
    // the name is unknown
    static Integer mark(String lookName, boolean dark) {
        if (isHex(lookName)) lookName = nearest(lookName);
        if (!known(lookName)) return null;
        // lookName is known by now, so the lookup cannot reach the fallback or heather defaults,
        // and passing it as its own fallback changes nothing.
        return of(lookName, dark, lookName).fill;
    }

    // a custom stone in the widget's mode: fill is the hex painted, its text INK or white
    // by contrast; the remaining shades mix the fill toward the text colour or toward the
    // opposite of white text
    static Stone custom(String hex, boolean dark) {
        // The alpha byte is forced to opaque, because the six digits supply only red, green and
        // blue; the input must already have passed isHex.
        int fill = 0xFF000000 | Integer.parseInt(hex.substring(1), 16);
        // Ties go to INK. For "#000000", contrast with white is 21 and contrast with INK is lower,
        // because INK is not pure white, so white text wins and shadeTo becomes BLACK.
        int ink = contrast(fill, INK) >= contrast(fill, WHITE) ? INK : WHITE;
        int shadeTo = ink == WHITE ? BLACK : WHITE;
        // Only done, doneOn and edge depend on the mode, so a custom fill is identical in both
        // modes. The stored name is the lowercased hex, so "#ABCDEF" and "#abcdef" give equal
        // names. Tracing "#000000" in light mode: line is mix(WHITE, 0.28, BLACK) = 0xFF474747
        // (255 × 0.28 = 71.4, rounded to 71); lookLine is 0xFFB3B3B3 (178.5 rounds to 179); well,
        // muted, glass, tint and edge all stay black.
        return new Stone(hex.toLowerCase(Locale.ROOT), dark, fill, ink,
                mix(ink, 0.28, fill), mix(shadeTo, 0.12, fill), DONE[dark ? 1 : 0],
                DONE_ON[dark ? 1 : 0], mix(shadeTo, 0.20, fill), mix(shadeTo, 0.16, fill),
                mix(shadeTo, 0.28, fill), mix(ink, 0.70, fill), mix(BLACK, EDGE_SHARE[dark ? 1 : 0], fill));
    }

    // blends over into under by fraction, channel by channel; the result is opaque
    static int mix(int over, double fraction, int under) {
        // The alpha of both inputs is ignored and the output alpha is fixed at 0xFF. Callers here
        // pass fractions from 0.12 to 0.70.
        int out = 0xFF000000;
        for (int shift = 16; shift >= 0; shift -= 8) {
            double fore = (over >> shift) & 0xff;
            double back = (under >> shift) & 0xff;
            // Each channel is rounded half up, so mix(WHITE, 0.25, BLACK) gives 63.75 → 64 per
            // channel, which is 0xFF404040. A fraction of 1 returns over's colour and 0 returns
            // under's.
            out |= ((int) Math.round(fore * fraction + back * (1 - fraction)) & 0xff) << shift;
        }
        return out;
    }

    /**
     * Relative luminance from 0 for black to 1 for white; each channel is scaled to 0..1 and
     * linearised from sRGB, and alpha is ignored.
     */
    static double luminance(int rgb) {
        double[] linear = new double[3];
        for (int i = 0; i < 3; i++) {
            double channel = ((rgb >> (16 - i * 8)) & 0xff) / 255.0;
            // Below the threshold the curve is a straight line; above it the power curve applies,
            // so 255 maps to exactly 1.0.
            linear[i] = channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
        }
        // The weights sum to 1, so white scores 1.0; green counts most and blue least.
        return 0.2126 * linear[0] + 0.7152 * linear[1] + 0.0722 * linear[2];
    }

    /**
     * The result is symmetric in a and b and ranges from 1.0 for equal luminance to 21 for black
     * against white (1.05 / 0.05). It compares brightness only, so two hues of equal luminance
     * score 1.0.
     */
    static double contrast(int a, int b) {
        double la = luminance(a);
        double lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    /**
     * Resolves in this order: a current name is returned unchanged, a hex snaps to its nearest
     * name, and a legacy name maps to its replacement. Anything else, including a differently
     * cased name, gives null. Because current names are checked first, a value that is both
     * current and legacy resolves as current.
     */
    static String named(String value) {
        if (value == null) return null;
        if (known(value)) return value;
        if (isHex(value)) return nearest(value);
        for (String[] entry : LEGACY) if (entry[0].equals(value)) return entry[1];
        return null;
    }

    // the baked {shade, on} of a named stone against another stone in a mode, or null
    // when the pair isn't in the table
    static int[] shade(String name, boolean dark, String stone) {
        // Linear scan with the key order name, mode, stone, and a new array on each hit;
        // shade("heather", false, "moss") gives {-13547488, WHITE}. The boxed Boolean and Integer
        // cells are unboxed by the casts.
        for (Object[] row : SHADES)
            if (row[0].equals(name) && (Boolean) row[1] == dark && row[2].equals(stone))
                return new int[]{(int) row[3], (int) row[4]};
        return null;
    }

    /**
     * Identical strings match at once, which covers two equal hex values. Only the filed side is
     * tested for hex: a hex filed against a known name is compared by contrast, and all other
     * combinations fall through to the SAME pair table.
     */
    static boolean sameStone(String custom, String filed) {
        if (custom == null || filed == null) return false;
        if (custom.equals(filed)) return true;
        // The named fill differs by mode while the custom fill does not, so each mode compares the
        // same hex against a different named fill, and a hit in either one is enough.
        if (isHex(filed) && known(custom)) {
            // looking alike in either mode counts as the same stone
            for (boolean dark : new boolean[]{false, true})
                if (contrast(of(custom, dark, custom).fill, custom(filed, dark).fill) < SAME_STONE_CONTRAST)
                    return true;
            return false;
        }
        // Checks the pair in both orders, so the table's listing order doesn't matter.
        for (String[] pair : SAME)
            if ((pair[0].equals(custom) && pair[1].equals(filed))
                    || (pair[0].equals(filed) && pair[1].equals(custom))) return true;
        return false;
    }

    // the named stone closest to a hex by weighted RGB distance
    static String nearest(String hex) {
        // The hex must have passed isHex, since parseInt throws on anything else.
        int rgb = Integer.parseInt(hex.substring(1), 16);
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        // Any finite distance beats infinity, so the first candidate always replaces this starting
        // value.
        String best = "slate";
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < NAMES.length; i++) {
            int base = BASE[i];
            int baseRed = (base >> 16) & 0xff, baseGreen = (base >> 8) & 0xff, baseBlue = base & 0xff;
            double mean = (r + baseRed) / 2.0;
            double dr = r - baseRed, dg = g - baseGreen, db = b - baseBlue;
            // Red and blue weights move between 2 and about 3 with the mean red level: at mean 0,
            // red weighs 2 and blue about 2.996, and at mean 255 these swap. Green is always
            // weighted 4.
            double distance = (2 + mean / 256) * dr * dr + 4 * dg * dg + (2 + (255 - mean) / 256) * db * db;
            // The strict comparison keeps the earlier name in NAMES when two distances tie.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = NAMES[i];
            }
        }
        return best;
    }

    /**
     * Exact, case-sensitive membership in NAMES; legacy names and hex values both return false.
     */
    static boolean known(String name) {
        if (name == null) return false;
        for (String stone : NAMES) if (stone.equals(name)) return true;
        return false;
    }

}
