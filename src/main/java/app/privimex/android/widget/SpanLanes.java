package app.privimex.android.widget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays multi-day events out as bars, each in its own lane, from the first day
 * it shows to the last.
 *
 * <p>Pure on purpose: a day is a list of slots, and a slot is a bar, a single
 * item, or a gap.</p>
 *
 * <ul>
 *   <li>bars are placed by their first day; on a tie the longer run goes
 *       first, then the order the bars were met in;</li>
 *   <li>each bar keeps one lane on every day it covers.</li>
 * </ul>
 */
final class SpanLanes {

    private SpanLanes() {}

    // ── The lanes ────────────────────────────────────────────────────────────

    /** Whether an event is one piece of a run that spans several days. */
    static boolean isRunPiece(WidgetSummary.Event event) {
        // A run of one piece is drawn as a single item, not a bar.
        return event.runId != null && event.runCount > 1;
    }

    /** One bar, from the first day it shows to the last, in one lane. */
    static final class Bar {
        final String id;
        final WidgetSummary.Event event;   // The first piece met for this run.
        final int first;                   // The first day index it shows on.
        int last;
        final boolean starts;              // Does the run's first piece fall here at all?
        boolean ends;                      // As, for the last.
        final int order;                   // The order the bar was first met in.
        int lane;

        Bar(String id, WidgetSummary.Event event, int day, boolean starts, boolean ends, int order) {
            this.id = id;
            this.event = event;
            this.first = day;
            this.last = day;
            this.starts = starts;
            this.ends = ends;
            this.order = order;
        }

        int span() {
            return last - first + 1;
        }
    }

    /** What one slot of a day's strip is showing. */
    static final class Slot {
        static final String BAR = "bar";       // A strip of this bar, on this day.
        static final String GAP = "gap";       // An empty lane, kept so lower lanes line up.
        static final String ITEM = "item";     // A single event, in a lane no bar holds.

        final String kind;
        final Bar bar;                         // For {@link Slot#BAR}.
        final boolean head;                    // The bar's first day.
        final WidgetSummary.Event item;        // For {@link Slot#ITEM}.

        private Slot(String kind, Bar bar, boolean head, WidgetSummary.Event item) {
            this.kind = kind;
            this.bar = bar;
            this.head = head;
            this.item = item;
        }
    }

    /**
     * A day: its slots, and how many of its events did not fit.
     */
    static final class Day {
        final List<Slot> slots;
        final int more;                        // Events past the last slot.

        Day(List<Slot> slots, int more) {
            this.slots = slots;
            this.more = more;
        }

        /** The day's first slot, or null when it has none. */
        Slot first() {
            return slots.isEmpty() ? null : slots.get(0);
        }
    }

    /**
     * The bars, in lanes, and every day laid out against them.
     *
     * @param perDay how many slots a day gets, or {@link Integer#MAX_VALUE} to
     *               give each day as many as it needs.
     */
    static List<Day> lanes(List<List<WidgetSummary.Event>> cells, int perDay) {
        // Gather the run pieces into bars, keyed by run id; the rest are singles.
        Map<String, Bar> bars = new LinkedHashMap<>();
        List<List<WidgetSummary.Event>> singles = new ArrayList<>();
        int order = 0;
        // Days are visited in order, so each later piece of a run only pushes its bar's last day
        // forward.
        for (int day = 0; day < cells.size(); day++) {
            List<WidgetSummary.Event> free = new ArrayList<>();
            singles.add(free);
            for (WidgetSummary.Event piece : cells.get(day)) {
                if (!isRunPiece(piece)) {
                    free.add(piece);
                    continue;
                }
                Bar bar = bars.get(piece.runId);
                if (bar == null) {
                    // starts is false when the first piece seen isn't the run's piece 0, meaning
                    // the run began before the first day shown.
                    bars.put(piece.runId, new Bar(piece.runId, piece, day,
                            piece.runIndex == 0, piece.runIndex == piece.runCount - 1, order++));
                } else {
                    bar.last = day;
                    // ends is rewritten by every later piece, so it ends up describing the last
                    // day the bar reaches.
                    bar.ends = piece.runIndex == piece.runCount - 1;
                }
            }
        }

        List<Bar> sortedBars = new ArrayList<>(bars.values());
        // Earlier bars first; on one start day the longer bar takes the lower lane.
        Collections.sort(sortedBars, (a, b) -> {
            if (a.first != b.first) return Integer.compare(a.first, b.first);
            // Where it started; then the longer run; then the order it was met in.
            int span = Integer.compare(b.span(), a.span());
            if (span != 0) return span;
            return Integer.compare(a.order, b.order);
        });

        // Lay the bars down in that order, each in the first lane it does not
        // cross.
        List<boolean[]> occupied = new ArrayList<>();
        for (Bar bar : sortedBars) {
            int lane = 0;
            while (!free(occupied, lane, bar.first, bar.last, cells.size())) lane++;
            while (occupied.size() <= lane) occupied.add(new boolean[cells.size()]);
            // The lane is marked on every day the bar covers, so no later bar crosses it.
            for (int day = bar.first; day <= bar.last; day++) occupied.get(lane)[day] = true;
            bar.lane = lane;
        }

        List<Day> days = new ArrayList<>();
        for (int day = 0; day < cells.size(); day++) {
            // The bar in each lane on this day.
            Map<Integer, Bar> here = new HashMap<>();
            // Stays -1 while no bar covers the day, so the width below falls back to the event
            // count.
            int highestLane = -1;
            int held = 0;
            for (Bar bar : sortedBars) {
                if (bar.first <= day && day <= bar.last) {
                    here.put(bar.lane, bar);
                    held++;
                    highestLane = Math.max(highestLane, bar.lane);
                }
            }
            List<WidgetSummary.Event> items = new ArrayList<>(singles.get(day));
            int all = held + items.size();

            int width;
            if (perDay == Integer.MAX_VALUE) {
                // Enough slots for every event and for the highest lane in use.
                width = Math.max(all, highestLane + 1);
            } else {
                // A negative perDay is read as 0.
                width = Math.max(0, perDay);
            }

            List<Slot> slots = new ArrayList<>();
            int kept = 0;
            for (int lane = 0; lane < width; lane++) {
                Bar bar = here.get(lane);
                if (bar != null) {
                    // head marks the first day shown, which need not be the run's first day;
                    // starts tells those apart.
                    slots.add(new Slot(Slot.BAR, bar, bar.first == day, null));
                    kept++;
                } else if (!items.isEmpty()) {
                    // Singles fill the lanes no bar holds, top down, in the order they came.
                    slots.add(new Slot(Slot.ITEM, null, false, items.remove(0)));
                    kept++;
                } else {
                    // An empty lane is kept so the lanes below stay in place.
                    slots.add(new Slot(Slot.GAP, null, false, null));
                }
            }
            // Trailing gaps hold nothing below them, so they go.
            while (!slots.isEmpty() && Slot.GAP.equals(slots.get(slots.size() - 1).kind)) {
                slots.remove(slots.size() - 1);
            }

            // Bars in lanes past the width are counted here too. Example: perDay 2, one bar in
            // lane 3 and two singles give item, item and more 1.
            days.add(new Day(slots, all - kept));
        }
        return days;
    }

    private static boolean free(List<boolean[]> occupied, int lane, int first, int last, int days) {
        if (lane >= occupied.size()) return true;
        boolean[] taken = occupied.get(lane);
        for (int day = first; day <= last && day < days; day++) {
            if (taken[day]) return false;
        }
        return true;
    }
}
