package app.privimex.android.widget;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The week grid's geometry: grid shape, hour rows, labels and the placement
 * of overlapping blocks within a day column.
 */
final class WeekRules {
    static final String SMART = "smart";
    static final String COMPACT = "compact";
    static final String CASCADE = "cascade";
    static final String SIDE = "side";
    static final String OUTLINE_NONE = "none";
    static final String OUTLINE_SOFT = "soft";
    static final String OUTLINE_INK = "ink";

    static final String RING_SOFT = "soft";
    static final String RING_INK = "ink";
    static final String RING_CLEAR = "clear";

    static final int MIN_DAY_DP = 36;
    static final int GUTTER_DP = 32;
    static final int FULL_HOUR_DP = 48;
    static final int MIN_HOUR_DP = 28;
    static final int CHROME_DP = 72;
    static final double GAP_DP = 1;
    static final double MIN_BLOCK_DP = 24;
    static final double CHIP_DP = 40;
    static final double CHIP_HEIGHT_DP = 28;
    static final double CHIP_NARROW_DP = 18;
    static final double CASCADE_INDENT_DP = 30;
    static final double CASCADE_FLOOR_DP = 30;
    static final double CLEAR_EDGE_DP = 1.5;
    static final int MIN_HOURS = 3;
    static final double SMALL_OVERLAP_FRACTION = 0.35;
    static final double SMALL_OVERLAP_MAX_MIN = 45;
    static final double NEST_STEP_MIN_DP = 10;
    static final double NEST_STEP_MAX_DP = 30;
    static final double NEST_MIN_STRIP_DP = 6;
    static final double NEST_STEP_FRACTION = 0.25;
    static final double TAIL_MARK_DP = 4;
    static final double SOFT_OUTLINE_ALPHA = 0.4;
    static final double TITLE_LINE_DP = 18;
    static final String ELLIPSIS = "\u2026";

    private WeekRules() {}

    static final class Shape {
        final boolean list;
        final int days;
        Shape(boolean list, int days) { this.list = list; this.days = days; }
    }

    /**
     * A height too small for MIN_HOURS hour rows switches to a list. Otherwise a
     * width too small for the preferred count derives a smaller fit. An unknown
     * width trusts the preference.
     */
    static Shape shape(int innerDp, int heightDp, int preferredCount) {
        // A height of 0 or less means unknown. Otherwise the rows need 3 × 28 = 84 beyond the 72
        // of chrome, so a height under 156 switches to a list.
        if (heightDp > 0 && heightDp - CHROME_DP < MIN_HOURS * MIN_HOUR_DP) {
            return new Shape(true, preferredCount);
        }
        if (innerDp <= 0) return new Shape(false, preferredCount);
        // Seven columns need innerDp of at least 284, and three need at least 140.
        if (preferredCount == 7 && !fits(innerDp, 7)) {
            return new Shape(false, fits(innerDp, 3) ? 3 : 1);
        }
        // Counts other than 7 and 3 pass through unchecked.
        if (preferredCount == 3 && !fits(innerDp, 3)) return new Shape(false, 1);
        return new Shape(false, preferredCount);
    }

    /** DP height of one hour row and the visible hour count. */
    static final class HourFit {
        final double hourDp;
        final int hours;
        HourFit(double hourDp, int hours) { this.hourDp = hourDp; this.hours = hours; }
    }

    static HourFit hourFit(double availableDp, boolean hasHeight) {
        // Without a known height, rows keep the full 48dp, and the count is what fits, or 24 when
        // nothing is known.
        if (!hasHeight || availableDp <= 0) {
            return new HourFit(FULL_HOUR_DP, availableDp > 0
                ? Math.min(24, Math.max(1, (int) Math.floor(availableDp / FULL_HOUR_DP))) : 24);
        }
        // With a height, as many 28dp rows as fit, up to 24, are stretched to fill it: 300dp gives
        // 10 hours of 30dp.
        int hours = Math.min(24, Math.max(1, (int) Math.floor(availableDp / MIN_HOUR_DP)));
        return new HourFit(availableDp / hours, hours);
    }

    static int startHour(int visibleHours, boolean showsToday, int nowMin, int fallback) {
        // 10:00 (600) starts the window at floor(10 - 1.5) = 8. The clamp keeps the window inside
        // the day: 10 visible hours start at 14 at the latest.
        int start = showsToday ? (int) Math.floor(nowMin / 60.0 - 1.5) : fallback;
        int maxStart = 24 - Math.max(1, Math.min(24, visibleHours));
        return Math.max(0, Math.min(maxStart, start));
    }

    static String hourLabel(int hour, boolean twelveHour) {
        if (!twelveHour) return (hour < 10 ? "0" : "") + hour;
        // Hour 0 reads "12 am", 12 reads "12 pm" and 13 reads "1 pm".
        int h = hour % 12;
        if (h == 0) h = 12;
        return h + " " + (hour % 24 < 12 ? "am" : "pm");
    }

    private static final String[] SHORT = {"S", "M", "T", "W", "T", "F", "S"};
    private static final String[] LONG = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};

    static String dayName(String isoDate, boolean longForm) {
        Calendar c = calendar(isoDate);
        // DAY_OF_WEEK is 1 for Sunday, so index 0 matches the arrays.
        int dow = c.get(Calendar.DAY_OF_WEEK) - 1;
        return (longForm ? LONG : SHORT)[dow] + " " + c.get(Calendar.DAY_OF_MONTH);
    }

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    static String rangeLabel(String start, String end, boolean longForm) {
        Calendar s = calendar(start), e = calendar(end);
        if (!longForm) {
            if (start.equals(end)) return dayName(start, true);
            return s.get(Calendar.DAY_OF_MONTH) + "\u2013" + e.get(Calendar.DAY_OF_MONTH);
        }
        // Long forms read "3 Mar", "3 – 9 Mar" or "28 Feb – 6 Mar".
        if (start.equals(end)) return s.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[s.get(Calendar.MONTH)];
        if (s.get(Calendar.MONTH) == e.get(Calendar.MONTH) && s.get(Calendar.YEAR) == e.get(Calendar.YEAR)) {
            return s.get(Calendar.DAY_OF_MONTH) + " \u2013 " + e.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[e.get(Calendar.MONTH)];
        }
        return s.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[s.get(Calendar.MONTH)] + " \u2013 "
            + e.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[e.get(Calendar.MONTH)];
    }

    static String firstDay(String day, int weekStart, int shownDays, int offsetWeeks) {
        // Only the 7-day view snaps to the week's start. offsetWeeks steps by pages of shownDays.
        String from = shownDays == 7 ? startOfWeek(day, weekStart) : day;
        return plusDays(from, offsetWeeks * shownDays);
    }

    static String startOfWeek(String isoDate, int weekStart) {
        Calendar c = calendar(isoDate);
        // weekStart counts from 0 for Sunday, and the + 7 keeps the modulo non-negative. A
        // Wednesday with a Monday start goes back 2 days.
        int diff = ((c.get(Calendar.DAY_OF_WEEK) - 1 - weekStart) + 7) % 7;
        return plusDays(isoDate, -diff);
    }

    static String plusDays(String isoDate, int days) {
        Calendar c = calendar(isoDate);
        c.add(Calendar.DAY_OF_MONTH, days);
        return iso(c);
    }

    /** Shortest block length in minutes at this minute height, at least 15. */
    static int minimumMinutes(double hourDp) {
        // This is the number of minutes 14dp covers. At 48dp per hour, ceil(17.5) = 18; at 28, the
        // result is 30.
        return Math.max(15, (int) Math.ceil(14.0 / hourDp * 60.0));
    }

    static String outline(String preference) {
        return OUTLINE_SOFT.equals(preference) || OUTLINE_NONE.equals(preference)
            ? preference : OUTLINE_INK;
    }

    /** The ring a block draws, if any; `null` when none is drawn. */
    static String ring(String preference, boolean crowded, boolean dotted) {
        // A dotted block never draws an outline ring; a clear ring is left only for crowded
        // blocks without an outline.
        String s = dotted || OUTLINE_NONE.equals(outline(preference)) ? OUTLINE_NONE : outline(preference);
        if (OUTLINE_INK.equals(s)) return RING_INK;
        if (OUTLINE_SOFT.equals(s)) return RING_SOFT;
        return crowded ? RING_CLEAR : null;
    }

    /** 8-bit source-over of `rgb` at `alpha` on `below`; the result is opaque. */
    static int over(int rgb, int below, double alpha) {
        // Alpha is clamped to 0..1, and the inputs' own alpha bits are ignored. White over black
        // at 0.4 gives 102 in each channel.
        double a = Math.max(0, Math.min(1, alpha));
        int r = (int) Math.round(((rgb >> 16) & 0xff) * a + ((below >> 16) & 0xff) * (1 - a));
        int g = (int) Math.round(((rgb >> 8) & 0xff) * a + ((below >> 8) & 0xff) * (1 - a));
        int b = (int) Math.round((rgb & 0xff) * a + (below & 0xff) * (1 - a));
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    /** Unknown preferences fall back to side-by-side. */
    static String mode(String preference) {
        return SMART.equals(preference) || COMPACT.equals(preference) || CASCADE.equals(preference)
            ? preference : SIDE;
    }

    /** The nesting indent: a quarter of the given width, clamped. */
    static double nestStep(double widthDp) {
        // 80 gives 20, 200 is capped at 30, and 20 is raised to 10. A value of 0 or less gives the
        // largest step.
        return widthDp > 0 ? Math.max(NEST_STEP_MIN_DP, Math.min(NEST_STEP_MAX_DP, Math.round(widthDp * NEST_STEP_FRACTION))) : NEST_STEP_MAX_DP;
    }

    /** One item to place, in minutes-of-day. `order` keeps the input's order on ties. */
    static final class Block {
        final int id, start, end, order;
        Block(int id, int start, int end, int order) {
            this.id = id; this.start = start; this.end = end; this.order = order;
        }
    }

    /** A block's footprint. `z` decides what paints on top. */
    static final class Placed {
        final int id;
        final int start, end;
        final double left, width;
        final int z;
        final boolean stacked;
        /** A block knows the width its own label needs, separately from its slot. */
        final double label;
        Placed(int id, int start, int end, double left, double width, int z, boolean stacked) {
            this(id, start, end, left, width, z, stacked, width);
        }
        Placed(int id, int start, int end, double left, double width, int z, boolean stacked, double label) {
            this.id = id; this.start = start; this.end = end;
            this.left = left; this.width = width; this.z = z; this.stacked = stacked;
            this.label = label;
        }
    }

    /** A +N chip. `ids` lists every occurrence it stands for. */
    static final class More {
        final int start;
        final double left, width;
        final List<Integer> ids;
        More(int start, double left, double width, List<Integer> ids) {
            this.start = start; this.left = left; this.width = width; this.ids = ids;
        }
    }

    /**
     * A narrow mark for a block that an arriving block only grazes, from the
     * arrival's start to the grazed block's end.
     */
    static final class Tail {
        final int id;
        final int start, end;
        final double left, width, z;
        Tail(int id, int start, int end, double left, double width, double z) {
            this.id = id; this.start = start; this.end = end;
            this.left = left; this.width = width; this.z = z;
        }
    }

    static final class Layout {
        final List<Placed> blocks = new ArrayList<>();
        final List<More> more = new ArrayList<>();
        final List<Tail> tails = new ArrayList<>();
    }

    /** Ids of placed blocks that overlap or meet another. */
    static Set<Integer> touching(List<Placed> placed) {
        List<Placed> byStart = new ArrayList<>(placed);
        byStart.sort(Comparator.comparingInt((Placed p) -> p.start).thenComparingInt(p -> p.end));
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < byStart.size(); i++) {
            Placed p = byStart.get(i);
            // The list is sorted by start, so the scan stops at the first start past p.end. The <=
            // makes blocks that only meet count.
            for (int j = i + 1; j < byStart.size() && byStart.get(j).start <= p.end; j++) {
                ids.add(p.id);
                ids.add(byStart.get(j).id);
            }
        }
        return ids;
    }

    /**
     * Ends are clamped up to the minimum length, then blocks are ordered by
     * start, longest first, input order, id.
     */
    private static List<Block> sorted(List<Block> input, int minimumMinutes) {
        List<Block> s = new ArrayList<>();
        for (Block b : input) {
            s.add(new Block(b.id, b.start, Math.max(b.end, b.start + minimumMinutes), b.order));
        }
        s.sort((a, b) -> {
            if (a.start != b.start) return Integer.compare(a.start, b.start);
            if (a.end != b.end) return Integer.compare(b.end, a.end); // longest first
            if (a.order != b.order) return Integer.compare(a.order, b.order);
            return Integer.compare(a.id, b.id);
        });
        return s;
    }

    /** The transitive closure of `start < end` overlap, in the sorted order given. */
    private static List<List<Block>> clusters(List<Block> sorted) {
        List<List<Block>> out = new ArrayList<>();
        List<Block> current = new ArrayList<>();
        int reach = -1;
        for (Block b : sorted) {
            // Overlap is half-open, so a block starting exactly at reach begins a new cluster.
            if (!current.isEmpty() && b.start >= reach) {
                out.add(current);
                current = new ArrayList<>();
            }
            current.add(b);
            reach = current.size() == 1 ? b.end : Math.max(reach, b.end);
        }
        if (!current.isEmpty()) out.add(current);
        return out;
    }

    private static List<Integer> ids(List<Block> cluster) {
        List<Integer> r = new ArrayList<>();
        for (Block b : cluster) r.add(b.id);
        return r;
    }

    /** Places a day's blocks in the mode the preference names. */
    static Layout layout(List<Block> blocks, String preference, double innerDp, double hourDp, int minimumMinutes) {
        String mode = mode(preference);
        if (SMART.equals(mode)) return smart(blocks, innerDp, hourDp, minimumMinutes);
        List<Block> sorted = sorted(blocks, minimumMinutes);
        if (CASCADE.equals(mode)) return cascade(sorted, innerDp, hourDp);
        return COMPACT.equals(mode) ? compact(sorted, innerDp) : side(sorted, innerDp);
    }

    /** A smart-mode block being placed; `end` is clamped, `realEnd` is the block's own end. */
    private static final class State {
        Row row;
        double label = Double.NaN;
        final int id, start, end, realEnd;
        double left, width;
        final int z;
        final boolean stacked;
        State(int id, int start, int end, int realEnd, double left, double width, int z, boolean stacked) {
            this.id = id; this.start = start; this.end = end;
            this.realEnd = realEnd; this.left = left; this.width = width; this.z = z; this.stacked = stacked;
        }
    }

    /** Blocks sharing one slot, split evenly. */
    private static final class Row {
        final List<State> members = new ArrayList<>();
        final int start;
        final double left, width;
        Row(int start, double left, double width) { this.start = start; this.left = left; this.width = width; }
    }

    /** A block moved to a +N chip, with the right edge of the slot it lost. */
    private static final class Hidden {
        final int id, start;
        final double right;
        Hidden(int id, int start, double right) { this.id = id; this.start = start; this.right = right; }
    }

    /**
     * Smart mode: a block starting close to the block it deeply overlaps shares
     * that block's row; a later one nests indented by a step. A block that only
     * grazes another leaves a tail mark on it. What doesn't fit goes to +N chips.
     */
    private static Layout smart(List<Block> blocks, double innerDp, double hourDp, int minimumMinutes) {
        // nearEdge is the number of minutes that 18dp covers at hourDp an hour: 48 gives 22.5
        // minutes. It is 20 minutes when the height is unknown.
        double nearEdge = hourDp > 0 ? 18.0 / hourDp * 60.0 : 20;
        double step = nestStep(innerDp);
        List<Block> ordered = new ArrayList<>(blocks);
        // This order uses the blocks' own lengths. The other modes sort after clamping to the
        // minimum length.
        ordered.sort((a, b) -> {
            if (a.start != b.start) return Integer.compare(a.start, b.start);
            if (a.end - a.start != b.end - b.start) return Integer.compare(b.end - b.start, a.end - a.start); // longest first
            if (a.order != b.order) return Integer.compare(a.order, b.order);
            return Integer.compare(a.id, b.id);
        });
        List<State> active = new ArrayList<>();
        List<Hidden> hidden = new ArrayList<>();
        Layout out = new Layout();
        int seq = 0;
        for (Block b : ordered) {
            seq++;
            // The clamped end decides overlap. The block's own end stays in realEnd for the graze
            // test and the tails.
            int effective = Math.max(b.end, b.start + minimumMinutes);
            List<State> overlapping = new ArrayList<>();
            for (State a : active) if (overlaps(a.start, a.end, b.start, effective)) overlapping.add(a);
            // Members the arrival overlaps deeply; the ones it only grazes get a tail mark.
            List<State> deep = new ArrayList<>();
            for (State a : overlapping) if (!touches(a, b)) deep.add(a);
            // A tail needs the grazed block to still be running at the arrival's start. A member
            // that ended only by its clamped minimum length gets no tail.
            for (State a : overlapping) if (!deep.contains(a) && a.realEnd > b.start) {
                // z of seq + 0.5 paints the tail above this arrival (z = seq) and below the next
                // one.
                out.tails.add(new Tail(a.id, b.start, Math.min(a.realEnd, a.end), a.left, TAIL_MARK_DP, seq + 0.5));
            }
            if (deep.isEmpty()) {
                active.add(new State(b.id, b.start, effective, b.end, 1, innerDp - 2, seq, !overlapping.isEmpty()));
                continue;
            }
            // The anchor is the most recently placed deep overlap, the one with the highest z.
            State anchor = deep.get(0);
            for (State a : deep) if (a.z > anchor.z) anchor = a;
            // Measure from the row's start when the anchor already shares a row.
            Row row = anchor.row;
            // Measuring from the row's start keeps a row from growing by chaining arrivals that
            // are each near the previous one.
            if (b.start - (row != null ? row.start : anchor.start) < nearEdge) {
                if (row == null) {
                    row = new Row(anchor.start, anchor.left, anchor.width);
                    row.members.add(anchor);
                }
                anchor.row = row;
                State joined = new State(b.id, b.start, effective, b.end, row.left, row.width, seq, true);
                joined.row = row;
                // A full row gives up its shortest member after the first, or the arrival, to a +N chip.
                if (row.members.size() + 1 > fitsIn(row.width)) {
                    State drop = null;
                    int w = 1;
                    // Member 0 is never dropped, because it keeps the full width underneath the
                    // row; the scan starts at 1 and, on equal lengths, keeps the earliest shortest
                    // member. Lengths use realEnd, not the clamped end.
                    for (; w < row.members.size(); w++) {
                        State a = row.members.get(w);
                        if (drop == null || a.realEnd - a.start < drop.realEnd - drop.start) drop = a;
                    }
                    // The arrival is dropped when it is strictly shorter than every droppable
                    // member, or when the row holds only its first member.
                    if (drop == null || joined.realEnd - joined.start < drop.realEnd - drop.start)
                        drop = joined;
                    if (drop == joined) { hidden.add(new Hidden(b.id, b.start, row.left + row.width)); continue; }
                    row.members.remove(drop);
                    // Removing the dropped member from active keeps it from being painted; its
                    // tails are filtered out at the end.
                    active.remove(drop);
                    hidden.add(new Hidden(drop.id, drop.start, row.left + row.width));
                }
                row.members.add(joined);
                active.add(joined);
                layRow(row);
                continue;
            }
            double nestWidth = step;
            // The nested block keeps at least MIN_BLOCK_DP. For example, an anchor width of 40
            // with a step of 20 shrinks the indent to 16, leaving the nested block 24 wide.
            if (anchor.width - nestWidth < MIN_BLOCK_DP) nestWidth = anchor.width - MIN_BLOCK_DP;
            if (nestWidth < NEST_MIN_STRIP_DP) {
                hidden.add(new Hidden(b.id, b.start, anchor.left + anchor.width));
                continue;
            }
            active.add(new State(b.id, b.start, effective, b.end, anchor.left + nestWidth, anchor.width - nestWidth, seq, true));
        }
        double chip = chipWidth(innerDp);
        // These are the minutes that one chip's height covers: 28dp at 48 per hour is 35 minutes.
        // It falls back to 30.
        double chipMinutes = hourDp > 0 ? CHIP_HEIGHT_DP / hourDp * 60.0 : 30;
        hidden.sort(Comparator.comparingInt(h -> h.start));
        List<Double> edges = new ArrayList<>();
        for (Hidden h : hidden) {
            double right = Math.min(innerDp - 1, h.right);
            int last = out.more.size() - 1;
            // A hidden block joins only the latest chip, and only when their right edges lie
            // within 1dp and it starts within one chip height of that chip. Sorting by start makes
            // this a single pass.
            if (last >= 0 && Math.abs(edges.get(last) - right) < 1 && h.start < out.more.get(last).start + chipMinutes) {
                out.more.get(last).ids.add(h.id);
                continue;
            }
            List<Integer> ids = new ArrayList<>();
            ids.add(h.id);
            // The chip is inset 1dp on each side of its right-aligned slot.
            out.more.add(new More(h.start, right - chip + 1, chip - 2, ids));
            edges.add(right);
        }
        Set<Integer> survivors = new HashSet<>();
        for (State b : active) {
            out.blocks.add(new Placed(b.id, b.start, b.end, b.left, b.width, b.z, b.stacked, Double.isNaN(b.label) ? b.width : b.label));
            survivors.add(b.id);
        }
        // Tails of blocks that were later moved to chips would otherwise mark blocks that are not
        // drawn.
        out.tails.removeIf(t -> !survivors.contains(t.id));
        return out;
    }

    /**
     * Whether the arrival only grazes a member: the member has really ended, or
     * the arrival outlasts it and overlaps just a small part of its end.
     */
    private static boolean touches(State a, Block b) {
        // A member whose own end is at or before the arrival's start overlaps only through its
        // clamped length.
        if (a.realEnd <= b.start) return true;
        // For example, the overlap may be up to 21 minutes for a 60-minute member. For members of
        // about 129 minutes or more, the overlap limit is capped at 45.
        return b.end > a.realEnd
            && a.realEnd - b.start <= Math.min(SMALL_OVERLAP_MAX_MIN, (a.realEnd - a.start) * SMALL_OVERLAP_FRACTION);
    }

    private static int fitsIn(double width) {
        // Each block needs 24dp plus a 2dp gap, and the last block needs no gap, hence the + 2. A
        // width of 100 fits floor(102 / 26) = 3.
        return Math.max(1, (int) Math.floor((width + 2) / (MIN_BLOCK_DP + 2)));
    }

    /**
     * Splits a row evenly: the first member keeps the full width underneath, the
     * others take equal slices on top; labels fit a slice.
     */
    private static void layRow(Row row) {
        int size = row.members.size();
        double share = row.width / size;
        for (int i = 0; i < size; i++) {
            State s = row.members.get(i);
            if (i == 0) {
                s.left = row.left;
                s.width = row.width;
            } else {
                double offset = i * share;
                s.left = row.left + offset + GAP_DP;
                // The last slice takes the remainder, so that rounding in share leaves no gap at
                // the row's right edge. For example, width 90 with 3 members gives slices starting
                // at +31 and +61, each 29 wide.
                s.width = (i == size - 1 ? row.width - offset : share) - GAP_DP;
            }
            // Every member but the last, including the full-width first one, labels within one
            // slice. The last member's NaN later becomes its own width.
            s.label = size > 1 && i < size - 1 ? share - GAP_DP : Double.NaN;
        }
    }

    /** Side-by-side lanes, capped at what the column can fit before a +N chip joins. */
    private static Layout side(List<Block> sorted, double innerDp) {
        Layout out = new Layout();
        for (List<Block> cluster : clusters(sorted)) {
            List<List<Block>> lanes = new ArrayList<>();
            int[] laneOf = new int[cluster.size()];
            for (int i = 0; i < cluster.size(); i++) {
                Block b = cluster.get(i);
                int lane = -1;
                for (int l = 0; l < lanes.size() && lane == -1; l++) {
                    boolean free = true;
                    // A lane is free only when all its blocks end at or before this start. Each
                    // block goes into the first free lane.
                    for (Block other : lanes.get(l)) if (other.end > b.start) free = false;
                    if (free) lane = l;
                }
                if (lane == -1) { lane = lanes.size(); lanes.add(new ArrayList<>()); }
                lanes.get(lane).add(b);
                laneOf[i] = lane;
            }
            // Past the lanes the width can fit, a +N chip takes a column of its own.
            boolean overflows = lanes.size() > Math.max(1, (int) Math.floor((innerDp + 2) / (MIN_BLOCK_DP + 2)));
            double chip = overflows ? chipWidth(innerDp) : 0;
            // The lane count is recomputed after the chip takes its share: (100 - 18 + 2) / 26
            // keeps 3 lanes.
            int visible = overflows ? Math.max(1, (int) Math.floor((innerDp - chip + 2) / (MIN_BLOCK_DP + 2))) : lanes.size();
            double laneW = (innerDp - chip) / visible;
            List<Block> hidden = new ArrayList<>();
            for (int i = 0; i < cluster.size(); i++) {
                Block b = cluster.get(i);
                int lane = laneOf[i];
                if (lane >= visible) { hidden.add(b); continue; }
                int span = 1;
                // A block widens into the following lanes for as long as none of their blocks
                // overlap it.
                while (lane + span < visible) {
                    boolean clear = true;
                    for (Block other : lanes.get(lane + span)) if (overlaps(other.start, other.end, b.start, b.end)) clear = false;
                    if (!clear) break;
                    span++;
                }
                out.blocks.add(new Placed(b.id, b.start, b.end, lane * laneW + GAP_DP, span * laneW - GAP_DP * 2, 1, false));
            }
            if (overflows) {
                // Hidden blocks form one chip per overlap run, not one chip per cluster.
                for (List<Block> more : clusters(hidden)) {
                    out.more.add(new More(more.get(0).start, innerDp - chip + GAP_DP, chip - GAP_DP * 2, ids(more)));
                }
            }
        }
        return out;
    }

    /**
     * A block overlapping another takes its anchor's right half when it starts
     * close to it, otherwise indents by a step; without room it goes to a +N chip.
     */
    private static Layout cascade(List<Block> sorted, double innerDp, double hourDp) {
        Layout out = new Layout();
        double nearEdge = hourDp > 0 ? CHIP_NARROW_DP / hourDp * 60.0 : 20;
        // The indent is capped so that at least MIN_BLOCK_DP plus both gaps remain. At width 100
        // the cap is 74.
        double maxLeft = Math.max(0, innerDp - MIN_BLOCK_DP - GAP_DP * 2);
        List<Block> more = new ArrayList<>();
        int z = 0;
        for (Block b : sorted) {
            z++;
            Placed anchor = null;
            for (Placed block : out.blocks) {
                // Only placed blocks can anchor; blocks sent to chips never do.
                if (overlaps(block.start, block.end, b.start, b.end) && (anchor == null || block.z > anchor.z)) {
                    anchor = block;
                }
            }
            boolean upperHalf = anchor != null && anchor.width / 2 >= MIN_BLOCK_DP;
            if (anchor == null) {
                out.blocks.add(new Placed(b.id, b.start, b.end, GAP_DP, innerDp - GAP_DP * 2, z, false));
            } else if (b.start - anchor.start < nearEdge && upperHalf) {
                out.blocks.add(new Placed(b.id, b.start, b.end, anchor.left + anchor.width / 2, anchor.width / 2, z, true));
            } else {
                double left = Math.min(anchor.left + CASCADE_INDENT_DP, maxLeft);
                // An indent cut by the cap to under about 30dp sends the block to a chip. At width
                // 100, anchors at 1 and 31 give indents to 31 and 61; an anchor at 61 is capped to
                // 74, a 13dp step, so that block goes to a chip.
                if (left - anchor.left < CASCADE_FLOOR_DP - 0.5) {
                    more.add(b);
                } else {
                    out.blocks.add(new Placed(b.id, b.start, b.end, left, innerDp - left - GAP_DP, z, true));
                }
            }
        }
        double chip = chipWidth(innerDp);
        for (List<Block> cluster : clusters(more)) {
            out.more.add(new More(cluster.get(0).start, innerDp - chip + GAP_DP, chip - GAP_DP * 2, ids(cluster)));
        }
        return out;
    }

    /** One block per overlap run; the blocks it overlaps fold into its +N chip. */
    private static Layout compact(List<Block> sorted, double innerDp) {
        Layout out = new Layout();
        double chip = chipWidth(innerDp);
        List<Block> fronts = new ArrayList<>();
        List<List<Block>> hidden = new ArrayList<>();
        for (Block b : sorted) {
            Block front = fronts.isEmpty() ? null : fronts.get(fronts.size() - 1);
            // Only the latest front is compared. A block starting after that front ends opens a
            // new front, even if it overlaps a block hidden under it.
            if (front != null && overlaps(front.start, front.end, b.start, b.end)) {
                hidden.get(hidden.size() - 1).add(b);
            } else {
                fronts.add(b);
                hidden.add(new ArrayList<>());
            }
        }
        for (int i = 0; i < fronts.size(); i++) {
            Block b = fronts.get(i);
            boolean alone = hidden.get(i).isEmpty();
            // Leave room for the chip beside a block that hides others.
            double width = alone ? innerDp - GAP_DP * 2 : innerDp - chip - GAP_DP * 3;
            out.blocks.add(new Placed(b.id, b.start, b.end, GAP_DP, width, 1, false));
            if (!alone) {
                out.more.add(new More(b.start, innerDp - chip + GAP_DP, chip - GAP_DP * 2, ids(hidden.get(i))));
            }
        }
        return out;
    }

    /** Whether `days` columns of the minimum width fit the grid's width. */
    private static boolean fits(int innerDp, int days) {
        return (double) (innerDp - GUTTER_DP) / days >= MIN_DAY_DP;
    }

    /** A narrow chip for slots under 100dp wide. */
    static double chipWidth(double slotDp) {
        // An unknown width of 0 or less gets the wide chip.
        return slotDp > 0 && slotDp < 100 ? CHIP_NARROW_DP : CHIP_DP;
    }

    /** A block's vertical extent clipped to the visible hours. */
    static final class Down {
        final int out;       // -1 before the window, 0 inside, 1 past the window
        final double top, height;
        Down(int out, double top, double height) { this.out = out; this.top = top; this.height = height; }
    }

    static Down down(int start, int toMin, int first, int visibleHours, double hourDp) {
        // Short blocks are stretched to the minimum length before clipping.
        int end = Math.max(toMin, minimumMinutes(hourDp) + start);
        int windowStart = first * 60;
        // The window never runs past midnight: a first hour of 8 with 10 visible hours spans
        // minutes 480 to 1080.
        int windowEnd = Math.min(24, first + visibleHours) * 60;
        // A block ending exactly at the window's start counts as before it.
        if (end <= windowStart) return new Down(-1, 0, 0);
        if (start >= windowEnd) return new Down(1, 0, 0);
        int clippedStart = Math.max(start, windowStart);
        int clippedEnd = Math.min(end, windowEnd);
        return new Down(0, (clippedStart - windowStart) / 60.0 * hourDp,
            (clippedEnd - clippedStart) / 60.0 * hourDp);
    }

    /** Measures a string's drawn width. */
    interface Measure { double width(String s); }

    /**
     * Wraps words by measured width into at most `maxLines` lines, ellipsizing
     * the last kept line; a single line is ellipsized rather than wrapped.
     */
    static String titleLines(String title, int maxLines, double maxWidth, Measure width) {
        String text = title.trim().replaceAll("\\s+", " ");
        if (text.isEmpty()) return text;
        if (maxLines <= 1) return fitted(text, maxWidth, width, true);
        List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : text.split(" ")) {
            String next = line.isEmpty() ? word : line + " " + word;
            if (width.width(next) <= maxWidth) { line = next; continue; }
            if (!line.isEmpty()) lines.add(line);
            if (width.width(word) <= maxWidth) { line = word; continue; }
            // A single word wider than the line is cut to a prefix without an ellipsis and takes a
            // line of its own.
            lines.add(fitted(word, maxWidth, width, false));
            line = "";
        }
        if (!line.isEmpty()) lines.add(line);
        if (lines.size() > maxLines) {
            lines = new ArrayList<>(lines.subList(0, maxLines));
            int last = maxLines - 1;
            // The whole last line plus the ellipsis is tried first; only if it is too wide is that
            // line cut back by graphemes.
            lines.set(last, fitted(lines.get(last) + ELLIPSIS, maxWidth, width, true, lines.get(last)));
        }
        return String.join("\n", lines);
    }

    private static String fitted(String word, double maxWidth, Measure width, boolean ellipsis) {
        return fitted(word, maxWidth, width, ellipsis, word);
    }

    /** The longest grapheme prefix of `fullWord` that fits, or its first grapheme if none does. */
    private static String fitted(String s, double maxWidth, Measure width, boolean ellipsis, String fullWord) {
        if (width.width(s) <= maxWidth) return s;
        BreakIterator it = BreakIterator.getCharacterInstance();
        it.setText(fullWord);
        List<Integer> cuts = new ArrayList<>();
        for (int end = it.next(); end != BreakIterator.DONE; end = it.next()) cuts.add(end);
        // Grapheme boundaries are tried from the longest prefix down, so combined characters are
        // never split. Trailing spaces are trimmed before the ellipsis.
        for (int i = cuts.size() - 1; i >= 0; i--) {
            String prefix = fullWord.substring(0, cuts.get(i));
            String candidate = ellipsis ? prefix.replaceAll("\\s+$", "") + ELLIPSIS : prefix;
            if (width.width(candidate) <= maxWidth) return candidate;
            // When even one grapheme plus the ellipsis is too wide, the bare first grapheme is
            // returned.
            if (i == 0) return prefix;
        }
        return fullWord;
    }

    private static boolean overlaps(int aStart, int aEnd, int bStart, int bEnd) {
        // Intervals are half-open: one ending where another starts does not overlap it.
        return aStart < bEnd && bStart < aEnd;
    }

    private static Calendar calendar(String iso) {
        // Fixed UTC at noon keeps day arithmetic independent of the device's zone. Dates must be
        // "yyyy-MM-dd" at fixed positions.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(Integer.parseInt(iso.substring(0, 4)), Integer.parseInt(iso.substring(5, 7)) - 1,
            Integer.parseInt(iso.substring(8, 10)), 12, 0, 0);
        return c;
    }

    private static String iso(Calendar c) {
        int m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        // Month and day are zero-padded; the year is not.
        return c.get(Calendar.YEAR) + "-" + (m < 10 ? "0" : "") + m + "-" + (d < 10 ? "0" : "") + d;
    }
}
