/*
 * Draws the calendar home-screen widget as RemoteViews, from one summary read out of the widget
 * database. prepare takes a single reading of the clock and, unless the widget is locked, reads
 * the database, then builds a CalendarDrawing. That drawing's constructor filters the summary's
 * three event lists once by the widget's choices and picks the next event. After that, build can
 * be called for a given cell size: it checks the lock and the read state, picks one face (next,
 * today, agenda, month or week) from the choice and the room, and draws that face with the shared
 * helpers below. redrawAt tells the host when to draw again, and the titleMeasures cache keeps the
 * text measurers built for week blocks between calls.
 */
package app.privimex.android.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.privimex.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Calendar widget: the next event, today, the agenda, the month or the week.
 */
public class CalendarWidgetProvider extends SnodWidgetProvider {

    @Override WidgetKind kind() { return WidgetKind.CALENDAR; }
    @Override int glyph() { return R.drawable.widget_glyph_calendar; }

    /**
     * Takes one reading of the clock for the whole drawing, so that build and redrawAt agree on
     * it: the time in milliseconds, today's day string, and minutes past midnight. It also passes
     * this widget's saved month and week offsets, which the arrow intents step up or down.
     */
    @Override
    Drawing prepare(Context ctx, int id, WidgetPrefs.Options choice,
                    boolean locked, Calendar now) {
        // A locked widget does not read the database.
        WidgetDatabase.CalendarRead read = locked
                ? WidgetDatabase.CalendarRead.only(WidgetDatabase.State.READY)
                : WidgetDatabase.calendar(ctx);
        // Minutes since midnight are hour * 60 + minute, so 14:35 gives 875. weekColumn compares
        // this value with the shown hours to place the now line.
        return new CalendarDrawing(ctx, id, choice, locked, read,
                now.getTimeInMillis(), TasksWidgetRules.isoDay(now),
                WidgetPrefs.monthOffset(ctx, id),
                WidgetPrefs.weekOffset(ctx, id),
                now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
    }

    /** The calendar page at this tab and date. */
    static String calendarAt(String tab, String date) {
        // The tab and date are joined as given, without encoding. The callers in this file pass
        // agenda, week or month with a day string from the summary or from today.
        return "/app/calendar/?tab=" + tab + "&date=" + date;
    }

    /**
     * Holds everything one render needs. The filtered lists, next, paint and look are fixed in the
     * constructor, so repeated build calls for other sizes all draw the same data. titleMeasures
     * fills up lazily on the first week draw.
     */
    private static final class CalendarDrawing implements Drawing {
        /** Height of the next-event box. */
        private static final int NEXT_BOX_DP = 80;
        /** One title measure per weight: plain and bold. */
        private final WeekRules.Measure[] titleMeasures = new WeekRules.Measure[2];

        final Context context;
        final int widgetId;
        final WidgetPrefs.Options choice;
        final boolean locked;
        /**
         * The database read. Its state decides whether build draws anything at all, and its
         * summary gives meta, the event lists, coverage checks and usualLook.
         */
        final WidgetDatabase.CalendarRead read;
        final long now;
        /**
         * Minutes past local midnight, from 0 up to 1439; used for the week's now line and its
         * start hour.
         */
        final int nowMinutes;
        /**
         * Today's day string. Days are compared with compareTo, so range checks such as currentDay
         * and the next-event limit depend on day strings sorting in date order.
         */
        final String today;
        /**
         * Months away from today for the month face, and weeks away for the week face. They come
         * from WidgetPrefs, and the arrows send -1 or +1 through monthStep and weekStep.
         */
        final int monthOffset;
        final int weekOffset;
        final CalendarWidgetRules.Show show;
        /**
         * True only when the summary meta names the 12h clock. A missing meta gives false, and
         * every time label below receives this flag.
         */
        final boolean twelve;
        /**
         * The week start from meta, or 1 when meta is missing; it sets the first week day and the
         * month's letter order.
         */
        final int weekStartsOn;
        /**
         * The summary's events after the hide, tasks, routines and sky filters; these feed the
         * today, agenda, next and month faces.
         */
        final List<WidgetSummary.Event> events;
        /**
         * The week face's own event list, filtered the same way, so the grid and week rows read
         * from this list rather than from events.
         */
        final List<WidgetSummary.Event> weekEvents;
        /**
         * Extra events used only to add marks to the month grid, and for the log count.
         */
        final List<WidgetSummary.Event> dots;
        /**
         * The next event within the window, or null. nextBox and most of glance read it without a
         * check, so they are only called when it is non-null.
         */
        final WidgetSummary.Event next;
        final WidgetPaint paint;
        /**
         * The row look name, taken from the look choice or from the read's usual look. row and
         * cell compare it with values such as outlined and filled.
         */
        final String look;

        CalendarDrawing(Context ctx, int id, WidgetPrefs.Options choice,
                        boolean locked, WidgetDatabase.CalendarRead read,
                        long now, String today, int monthOffset, int weekOffset,
                        int nowMinutes) {
            context = ctx;
            widgetId = id;
            this.choice = choice;
            this.locked = locked;
            this.read = read;
            this.now = now;
            this.today = today;
            this.monthOffset = monthOffset;
            this.weekOffset = weekOffset;
            this.nowMinutes = nowMinutes;
            // Every option is read through choice.get by key. show decides the face before build
            // narrows it by size.
            this.show = CalendarWidgetRules.showOf(choice.get("show"));
            WidgetSummary.Meta meta = read.summary.meta;
            // With no meta, the clock falls back to 24-hour and the week starts on day 1, so a
            // sparse summary still draws.
            this.twelve = meta != null && "12h".equals(meta.clock);
            this.weekStartsOn = meta == null ? 1 : meta.weekStartsOn;

            // The same hide list and switches filter all three lists, so every face sees one set.
            // Any value other than off counts as on, including a missing one, since
            // "off".equals(null) is false.
            List<String> hide = CalendarWidgetRules.hidden(choice.get("hide"));
            boolean tasks = !"off".equals(choice.get("tasks"));
            boolean routines = !"off".equals(choice.get("routines"));
            boolean sky = !"off".equals(choice.get("sky"));
            ArrayList<WidgetSummary.Event> kept = new ArrayList<>();
            for (WidgetSummary.Event e : read.summary.events) {
                if (CalendarWidgetRules.keep(e, hide, tasks, routines, sky)) kept.add(e);
            }
            events = kept;
            ArrayList<WidgetSummary.Event> keptWeek = new ArrayList<>();
            for (WidgetSummary.Event e : read.summary.weekEvents) {
                if (CalendarWidgetRules.keep(e, hide, tasks, routines, sky)) keptWeek.add(e);
            }
            weekEvents = keptWeek;
            ArrayList<WidgetSummary.Event> keptDots = new ArrayList<>();
            for (WidgetSummary.Event e : read.summary.dots) {
                if (CalendarWidgetRules.keep(e, hide, tasks, routines, sky)) {
                    keptDots.add(e);
                }
            }
            dots = keptDots;
            // Only an event within the next seven days counts as next.
            WidgetSummary.Event nextCandidate = CalendarWidgetRules.next(events, now);
            // The candidate's day string is compared with today plus NEXT_DAYS. A candidate on
            // that last day is kept, one after it is dropped, and a null candidate stays null.
            next = nextCandidate == null
                    || nextCandidate.day.compareTo(
                            CalendarWidgetRules.plusDays(today, CalendarWidgetRules.NEXT_DAYS)) > 0
                    ? null : nextCandidate;
            // The widget's chosen colour, falling back to the calendar default. This paint object
            // colours every view in the drawing.
            paint = new WidgetPaint(context, choice.colour(), CalendarWidgetRules.DEFAULT_COLOUR);
            paint.textStep = choice.get("size");
            // The look choice, falling back to the read's usual look when the choice gives none,
            // as decided by WidgetLooks.lookOf.
            look = WidgetLooks.lookOf(choice.get("look"), read.usualLook);
        }

        /**
         * One diagnostic line: the read state, the filtered event and dot counts, the chosen face,
         * the look and the query time in milliseconds.
         */
        @Override
        public String log() {
            return "state=" + read.state
                    + " events=" + events.size()
                    + " dots=" + dots.size()
                    + " show=" + show
                    + " look=" + look
                    + " query_ms=" + read.queryMs;
        }

        /**
         * Returns the time, in epoch milliseconds, of the next wanted redraw; 0 means none.
         */
        @Override
        public long redrawAt() {
            // A locked widget asks for no timed redraw.
            if (locked) return 0L;
            long at = CalendarWidgetRules.redrawAt(next, now);
            // Week's now line moves, so redraw it on the next quarter hour.
            if (show == CalendarWidgetRules.Show.WEEK) {
                // Rounds up to the next quarter-hour step of 900000 ms. With now at 1000000, now /
                // step is 1, and 2 * 900000 gives 1800000. When now is exactly on a step, the next
                // step is chosen, never now itself.
                long step = 15L * 60 * 1000;
                long quarter = (now / step + 1) * step;
                // A rule time of zero or less means no event-driven redraw, so only the quarter is
                // used. Otherwise the earlier of the two wins.
                return at <= 0 ? quarter : Math.min(at, quarter);
            }
            return at;
        }

        @Override
        public RemoteViews build(int cellWidth, int cellHeight) {
            // Widths under 220 dp count as compact. Compact forces the NEXT face except on week,
            // and it also drops the add button and the add bar.
            boolean compact = cellWidth < 220;
            // The lock check comes first, so a locked widget never shows a database
            // state page.
            if (locked) {
                // The last argument is true here, marking the widget as locked, and the read state
                // is passed along.
                return WidgetFrame.blocked(context, paint,
                        WidgetKind.CALENDAR, R.drawable.widget_glyph_calendar,
                        CalendarWidgetRules.NAME, widgetId, read.state, true);
            }
            // Any state other than READY draws the state page with false, because the widget is
            // not locked.
            if (read.state != WidgetDatabase.State.READY) {
                return WidgetFrame.blocked(context, paint,
                        WidgetKind.CALENDAR, R.drawable.widget_glyph_calendar,
                        CalendarWidgetRules.NAME, widgetId, read.state, false);
            }

            RemoteViews v = WidgetFrame.frame(context, paint);
            // Three press targets: this widget's settings, the calendar root, and today's agenda.
            // The header and the messages use them.
            PendingIntent options = settings(context, widgetId);
            PendingIntent open = open(context, "/app/calendar/");
            PendingIntent openToday = open(context, calendarAt("agenda", this.today));

            // When the summary does not cover today, every face would draw old days, so only the
            // header and the stale message are drawn.
            if (!read.summary.covers(this.today)) {
                WidgetFrame.header(v, R.drawable.widget_glyph_calendar, CalendarWidgetRules.NAME,
                        null, compact, open, open, options, CalendarWidgetRules.NAME);
                WidgetFrame.Message message = new WidgetFrame.Message();
                message.words = CalendarWidgetRules.STALE;
                message.press = open;
                WidgetFrame.message(context, v, paint, message);
                return v;
            }

            // Compact narrows every face to NEXT except WEEK, which handles narrow widths itself
            // through WeekRules.shape.
            CalendarWidgetRules.Show shown = compact && show != CalendarWidgetRules.Show.WEEK
                    ? CalendarWidgetRules.Show.NEXT : show;
            // Month needs at least 300 dp of height; below that it shows today.
            if (shown == CalendarWidgetRules.Show.MONTH && cellHeight < 300) {
                shown = CalendarWidgetRules.Show.TODAY;
            }
            String title;
            String align = null;
            // The header title follows the face actually drawn, not the chosen one. Only the today
            // face adds a short date as right-aligned text.
            switch (shown) {
                case NEXT:
                    title = "Next";
                    break;
                case AGENDA:
                    title = CalendarWidgetRules.AGENDA_TITLE;
                    break;
                case MONTH:
                case WEEK:
                    title = CalendarWidgetRules.NAME;
                    break;
                default:
                    title = "Today";
                    align = CalendarWidgetRules.shortDate(today);
                    break;
            }
            WidgetFrame.header(v, R.drawable.widget_glyph_calendar,
                    choice.named(title), align, compact, openToday, open, options,
                    CalendarWidgetRules.NAME);

            // The add choice: big adds a New event button, bar adds a New event field. Both open a
            // new event on today, and neither shows on compact or week faces.
            String add = choice.get("add");
            boolean week = shown == CalendarWidgetRules.Show.WEEK;
            boolean big = !compact && !week && "big".equals(add);
            boolean bar = !compact && !week && "bar".equals(add);
            PendingIntent createOn = open(context,
                    "/app/calendar/?new=1&date=" + today);
            if (bar) WidgetFrame.bar(v, paint, "New event\u2026", createOn);
            if (big) WidgetFrame.big(v, paint, "New event", createOn);

            // The content height left for rows, worked out from the cell height and whether the
            // add bar takes room. The faces spend it row by row.
            int body = TasksWidgetRules.roomForRows(cellHeight, false, bar);
            switch (shown) {
                case NEXT:
                    return glance(v, openToday);
                case WEEK:
                    // The week gets the cell width less 16 dp; week subtracts a further 32 dp of
                    // gutter before it splits the width into columns.
                    return week(v, cellWidth - 16, body);
                case MONTH:
                    return month(v, body, big, openToday);
                case AGENDA:
                    return agenda(v, body, big, openToday);
                case TODAY:
                default:
                    return todayFace(v, body, big, openToday);
            }
        }

        /** The week grid, or its rows where the grid cannot be drawn. */
        private RemoteViews week(RemoteViews v, int width, int body) {
            // shape decides how many day columns fit and whether to fall back to a list. The days
            // choice counts only when it is one of WEEK_DAYS, so parseInt never sees any other
            // value; otherwise seven days are asked for.
            WeekRules.Shape shape = WeekRules.shape(width, body + 36,
                    WidgetChoices.WEEK_DAYS.contains(choice.get("days"))
                            ? Integer.parseInt(choice.get("days")) : 7);
            int columns = shape.days;
            // The first shown day comes from the week start, the column count and this widget's
            // offset. The last day is columns - 1 days after it, so seven columns starting on a
            // Monday end on the Sunday.
            String first = WeekRules.firstDay(today, weekStartsOn, columns, weekOffset);
            String last = WeekRules.plusDays(first, columns - 1);

            RemoteViews wk = paint.views(context, R.layout.widget_cal_wk);
            // The layout's containers are emptied before children are added, so only the views
            // added below appear in them.
            wk.removeAllViews(R.id.wk_names);
            wk.removeAllViews(R.id.wk_allday);
            wk.removeAllViews(R.id.wk_hours);
            wk.removeAllViews(R.id.wk_cols);
            paint.text(wk, R.id.wk_title, c -> c.on);
            paint.tint(wk, R.id.wk_back_icon, c -> c.on);
            paint.tint(wk, R.id.wk_on_icon, c -> c.on);
            wk.setTextViewText(R.id.wk_title, WeekRules.rangeLabel(first, last,
                    width >= 220 || columns == 1));
            wk.setOnClickPendingIntent(R.id.wk_title,
                    open(context, calendarAt("week", first)));
            // The arrows step the week offset back or forward by one; with a single column they
            // read as the day before or the next day.
            wk.setOnClickPendingIntent(R.id.wk_back, weekStep(context, widgetId, -1));
            wk.setOnClickPendingIntent(R.id.wk_on, weekStep(context, widgetId, 1));
            wk.setContentDescription(R.id.wk_back,
                    columns == 1 ? "The day before" : "Earlier days");
            wk.setContentDescription(R.id.wk_on,
                    columns == 1 ? "The next day" : "Later days");

            // Days the summary does not cover are not shown as empty.
            boolean known = read.summary.knowsWeek(first) && read.summary.knowsWeek(last);
            // An unknown range hides the grid and shows the note instead. Day names are still
            // drawn above it.
            wk.setViewVisibility(R.id.wk_unknown, known ? View.GONE : View.VISIBLE);
            wk.setViewVisibility(R.id.wk_grid, known ? View.VISIBLE : View.GONE);
            // Hidden at first; shown further down only when some shown day has an all-day item.
            wk.setViewVisibility(R.id.wk_allday_row, View.GONE);
            // One name per column. Today's name is bold, and each name opens that day's week page.
            for (int c = 0; c < columns; c++) {
                String day = WeekRules.plusDays(first, c);
                RemoteViews col = paint.views(context, R.layout.widget_cal_wk_name);
                // The second argument is true when fewer than seven columns show.
                CharSequence name = WeekRules.dayName(day, columns < 7);
                if (day.equals(today)) {
                    SpannableString bold = new SpannableString(name);
                    bold.setSpan(new StyleSpan(Typeface.BOLD), 0, bold.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    name = bold;
                }
                col.setTextViewText(R.id.wk_name, name);
                paint.text(col, R.id.wk_name, c2 -> c2.on);
                col.setOnClickPendingIntent(R.id.wk_name,
                        open(context, calendarAt("week", day)));
                // Sky moments show as a thrift mark, or in ink where thrift
                // is lost on this stone.
                List<WidgetSummary.Event> sky = CalendarWidgetRules.skyOf(
                        CalendarWidgetRules.on(weekEvents, day));
                col.setViewVisibility(R.id.wk_sky,
                        sky.isEmpty() ? View.GONE : View.VISIBLE);
                if (!sky.isEmpty()) {
                    if (paint.lostOnStone("thrift")
                            || !paint.mark(col, R.id.wk_sky, "thrift")) {
                        paint.tint(col, R.id.wk_sky, c2 -> c2.on);
                    }
                }
                // The spoken label joins the day heading, the sky words when there are any, and a
                // closing ". Open in Snod".
                col.setContentDescription(R.id.wk_name,
                        CalendarWidgetRules.dayHeading(day, today)
                                + (sky.isEmpty() ? "" : ", "
                                + CalendarWidgetRules.skyWords(sky))
                                + ". Open in Snod");
                wk.addView(R.id.wk_names, col);
            }
            // The unknown case returns before any hours or columns are built, with its note
            // opening the week page.
            if (!known) {
                wk.setTextViewText(R.id.wk_unknown, CalendarWidgetRules.WEEK_UNKNOWN);
                paint.text(wk, R.id.wk_unknown, c -> c.on);
                wk.setOnClickPendingIntent(R.id.wk_unknown,
                        open(context, calendarAt("week", first)));
                v.addView(R.id.widget_content, wk);
                return v;
            }
            // Below Android 12 the calls that set layout margins and sizes are not available, so
            // rows are drawn instead. A list shape also uses rows, for today only. Every grid step
            // after this line therefore runs on Android 12 or later.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || shape.list) {
                // In list shape the rows start at today, cover one day and are marked narrow;
                // otherwise they cover every column from the first day.
                return weekRows(v, wk, shape.list ? today : first,
                        shape.list ? 1 : columns, body, shape.list);
            }

            // Each day's all-day items, laid into lanes so that items
            // spanning several days become bars.
            List<List<WidgetSummary.Event>> allDay = new ArrayList<>();
            boolean anyBar = false;
            for (int c = 0; c < columns; c++) {
                ArrayList<WidgetSummary.Event> spans = new ArrayList<>();
                for (WidgetSummary.Event d : CalendarWidgetRules.on(
                        weekEvents, WeekRules.plusDays(first, c))) {
                    // Sky items are left out of the strip, since they already show as marks by the
                    // day names.
                    if (d.allDay && !"sky".equals(d.origin)) spans.add(d);
                }
                allDay.add(spans);
                if (!spans.isEmpty()) anyBar = true;
            }
            // SpanLanes turns the per-day lists into one Day per column. Only each column's first
            // slot is drawn below, and the slots a bar covers report their hidden items through
            // their more count.
            List<SpanLanes.Day> weekDays = SpanLanes.lanes(allDay, 1);
            // Column width in dp after a 32 dp gutter: a width of 320 with seven columns gives 288
            // / 7, about 41.1 dp.
            double columnDp = (double) (width - 32) / columns;
            // Each day gets the bar that starts on it, or a chip.
            for (int c = 0; c < columns; c++) {
                // A column crossed but not started by a bar adds nothing here, because the bar's
                // width already spans it. A null slot, or a slot that is not an item, gets an
                // empty chip that still shows the day's count.
                SpanLanes.Slot slot = weekDays.get(c).first();
                if (slot != null && "bar".equals(slot.kind)) {
                    // A bar is one element, not one per day it crosses.
                    if (slot.head) {
                        wk.addView(R.id.wk_allday,
                                allDayBar(slot.bar, weekDays, c, columnDp));
                    }
                } else {
                    // rest is the day's full all-day count, the shown item included.
                    wk.addView(R.id.wk_allday,
                            allDayChip(slot != null && "item".equals(slot.kind) ? slot.item : null,
                                    allDay.get(c).size()));
                }
            }
            wk.setViewVisibility(R.id.wk_allday_row, anyBar ? View.VISIBLE : View.GONE);

            // The all-day row takes 24 dp when it shows. The grid gets what is left after a fixed
            // 52 dp, that row and 4 dp more: with a body of 300 and a bar row, 300 - 52 - 24 - 4 =
            // 220 dp.
            int alignRow = anyBar ? 24 : 0;
            int grid = body - 52 - alignRow - 4;
            // hourFit picks how many hours to show and how tall each one is for that grid height;
            // the fit choice set to off passes false.
            WeekRules.HourFit fit = WeekRules.hourFit(grid,
                    !"off".equals(choice.get("fit")));
            // Day strings are compared as text, so this is true only when today falls between
            // first and last inclusive.
            boolean currentDay = today.compareTo(first) >= 0
                    && today.compareTo(last) <= 0;
            // The day start hour from meta, or 7 without meta. startHour uses it, or the current
            // time when today is shown, to choose the first shown hour.
            int dayStart = read.summary.meta == null ? 7 : read.summary.meta.dayStart;
            int startHour = WeekRules.startHour(fit.hours, currentDay, nowMinutes, dayStart);
            // The grid height is hours times hourDp, for example 10 hours at 22 dp gives 220 dp.
            // Every block below is placed inside this height.
            wk.setViewLayoutHeight(R.id.wk_grid, (float) (fit.hours * fit.hourDp),
                    TypedValue.COMPLEX_UNIT_DIP);
            // One label and one line per shown hour, counting up from startHour.
            for (int h = 0; h < fit.hours; h++) {
                RemoteViews hour = paint.views(context, R.layout.widget_cal_wk_hour);
                hour.setTextViewText(R.id.wk_hour_label,
                        WeekRules.hourLabel(startHour + h, twelve));
                paint.text(hour, R.id.wk_hour_label, c -> c.on);
                paint.tint(hour, R.id.wk_hour_line, c -> c.lookLine);
                wk.addView(R.id.wk_hours, hour);
            }
            // One column per day, each built from its own day string and all sharing the same
            // start hour and fit.
            for (int c = 0; c < columns; c++) {
                wk.addView(R.id.wk_cols,
                        weekColumn(WeekRules.plusDays(first, c), columnDp,
                                startHour, fit));
            }
            v.addView(R.id.widget_content, wk);
            return v;
        }

        /** One day's hour cells, its sky moments, and its timed blocks. */
        private RemoteViews weekColumn(String day, double columnDp, int startHour,
                                       WeekRules.HourFit fit) {
            // Builds the column in layers: tap cells, then sky ticks, then rings and blocks, tails
            // and +N badges, and last the now line and the earlier and later counts. Later
            // children are added over earlier ones inside wk_blocks.
            RemoteViews col = paint.views(context, R.layout.widget_cal_wk_col);
            col.removeAllViews(R.id.wk_cells);
            col.removeAllViews(R.id.wk_blocks);
            paint.tint(col, R.id.wk_col_line, c -> c.lookLine);

            // The same day-name form that narrow weeks use, here for the spoken labels of the
            // cells.
            String spoken = WeekRules.dayName(day, true);
            // One tap cell per shown hour, each opening a new event at that hour. Hour 9 gives
            // 09:00 and hour 14 gives 14:00.
            for (int h = 0; h < fit.hours; h++) {
                int hour = startHour + h;
                RemoteViews cell = paint.views(context, R.layout.widget_cal_wk_cell);
                String hhmm = (hour < 10 ? "0" : "") + hour + ":00";
                cell.setOnClickPendingIntent(R.id.wk_cell,
                        open(context, "/app/calendar/?new=1&date=" + day + "&start=" + hhmm));
                cell.setContentDescription(R.id.wk_cell,
                        "New event, " + spoken + " at "
                                + CalendarWidgetRules.clock(hour * 60, twelve));
                col.addView(R.id.wk_cells, cell);
            }

            // Timed sky moments within the shown hours are drawn as thin ticks.
            for (WidgetSummary.Event e : CalendarWidgetRules.skyOf(
                    CalendarWidgetRules.on(weekEvents, day))) {
                // Only timed ticks that start inside the shown hours are drawn. With startHour 8
                // and 10 hours, that means 480 <= start < 1080.
                if (e.allDay || e.start < startHour * 60
                        || e.start >= (startHour + fit.hours) * 60) continue;
                RemoteViews tick = paint.views(context, R.layout.widget_cal_wk_moment);
                // Where thrift is lost on this stone or cannot be marked, the
                // tick takes the line colour.
                if (paint.lostOnStone("thrift")
                        || !paint.mark(tick, R.id.wk_moment, "thrift")) {
                    paint.tint(tick, R.id.wk_moment, c -> c.lookLine);
                }
                // The top is the minutes past the first shown hour, turned into dp, less 1, so the
                // 3 dp tick sits across its minute. A start of 570 with startHour 8 and 22 dp per
                // hour gives 90 / 60 * 22 - 1 = 32 dp.
                place(tick, R.id.wk_moment, 0,
                        (e.start - startHour * 60) / 60.0 * fit.hourDp - 1, columnDp, 3);
                col.addView(R.id.wk_blocks, tick);
            }

            // A block's id is its index in timed, so the layout's results map back to their events
            // through b.id. The order falls back to that index when e.order is negative.
            ArrayList<WidgetSummary.Event> timed = new ArrayList<>();
            ArrayList<WeekRules.Block> queued = new ArrayList<>();
            for (WidgetSummary.Event e : CalendarWidgetRules.on(weekEvents, day)) {
                // All-day events, sky events, events with a negative start and events whose end is
                // not after their start are not laid out as blocks.
                if (e.allDay || "sky".equals(e.origin) || e.start < 0 || e.end <= e.start) continue;
                // Sky moments are drawn above; the rest are laid out as blocks.
                queued.add(new WeekRules.Block(timed.size(), e.start, e.end,
                        e.order >= 0 ? e.order : timed.size()));
                timed.add(e);
            }
            // The overlap mode comes from meta, or side without meta. The shortest block length
            // depends on the hour height.
            WeekRules.Layout lanes = WeekRules.layout(queued,
                    read.summary.meta == null ? "side" : read.summary.meta.overlap,
                    columnDp, fit.hourDp, WeekRules.minimumMinutes(fit.hourDp));
            // Blocks that touch a neighbour get a ring so they read apart.
            Set<Integer> touching = WeekRules.touching(lanes.blocks);
            String outline = read.summary.meta == null ? null : read.summary.meta.outline;
            int earlier = 0;
            int later = 0;
            for (WeekRules.Placed b : lanes.blocks) {
                WidgetSummary.Event e = timed.get(b.id);
                // out below zero means the block lies wholly before the shown hours, and above
                // zero wholly after them. Those blocks are only counted for the arrows.
                WeekRules.Down down = WeekRules.down(e.start, e.end, startHour,
                        fit.hours, fit.hourDp);
                if (down.out < 0) { earlier++; continue; }
                if (down.out > 0) { later++; continue; }
                EventLooks.Look look = lookOf(e);
                // The ring goes under the block so only its edge shows.
                String ring = WeekRules.ring(outline,
                        b.stacked || touching.contains(b.id),
                        look != null && look.dot && !b.stacked);
                if (ring != null) col.addView(R.id.wk_blocks, ringUnder(b, down, ring));
                col.addView(R.id.wk_blocks, weekBlock(e, down, b, look));
            }
            // The tails the layout cut off blocks, drawn without a title.
            for (WeekRules.Tail t : lanes.tails) {
                WidgetSummary.Event e = timed.get(t.id);
                WeekRules.Down down = WeekRules.down(t.start, t.end, startHour,
                        fit.hours, fit.hourDp);
                if (down.out != 0) continue;
                // A tail is drawn as a block rebuilt from the tail's own span and position, not
                // stacked. Its title is then cleared, so only the colour shows.
                RemoteViews tail = weekBlock(e, down,
                        new WeekRules.Placed(t.id, t.start, t.end, t.left, t.width, 0, false),
                        lookOf(e));
                tail.setTextViewText(R.id.wk_block_title, "");
                col.addView(R.id.wk_blocks, tail);
            }
            // Each overflow group counts its members against the shown hours. Only those inside
            // the hours make up the +N badge, and a group with none inside adds no badge.
            for (WeekRules.More more : lanes.more) {
                int kept = 0;
                for (int id : more.ids) {
                    WidgetSummary.Event e = timed.get(id);
                    int out = WeekRules.down(e.start, e.end, startHour,
                            fit.hours, fit.hourDp).out;
                    if (out < 0) earlier++;
                    else if (out > 0) later++;
                    else kept++;
                }
                if (kept == 0) continue;
                RemoteViews count = paint.views(context, R.layout.widget_cal_wk_more);
                // The badge sits at the group's start, clamped to the grid's top, and is at most
                // 28 dp tall and never past the grid's bottom. With a 220 dp grid and a top of
                // 210, it is 10 dp tall.
                double top = Math.max(0, (more.start - startHour * 60) / 60.0 * fit.hourDp);
                double height = Math.min(28, fit.hours * fit.hourDp - top);
                count.setTextViewText(R.id.wk_more, "+" + kept);
                // The count follows the stone: ink on the muted colour.
                paint.text(count, R.id.wk_more, c -> c.on);
                paint.stone(count, R.id.wk_more, "setBackgroundColor", c -> c.muted);
                place(count, R.id.wk_more, more.left, top, more.width, height);
                count.setOnClickPendingIntent(R.id.wk_more,
                        open(context, calendarAt("week", day)));
                count.setContentDescription(R.id.wk_more,
                        kept + (kept == 1 ? " more event" : " more events")
                                + ". Open in Snod");
                col.addView(R.id.wk_blocks, count);
            }

            // The now line shows only on today's column and only while the current minute is
            // inside the shown hours.
            boolean line = day.equals(today)
                    && nowMinutes >= startHour * 60
                    && nowMinutes < (startHour + fit.hours) * 60;
            col.setViewVisibility(R.id.wk_now, line ? View.VISIBLE : View.GONE);
            if (line) {
                paint.tint(col, R.id.wk_now, c -> c.on);
                // The margin is the minutes past the first shown hour in dp, less 1 and never
                // below 0. At 600 minutes with startHour 8 and 22 dp per hour, that is 120 / 60 *
                // 22 - 1 = 43 dp.
                col.setViewLayoutMargin(R.id.wk_now, RemoteViews.MARGIN_TOP,
                        (float) Math.max(0, (nowMinutes - startHour * 60) / 60.0
                                * fit.hourDp - 1), TypedValue.COMPLEX_UNIT_DIP);
            }
            // Blocks and overflow members outside the shown hours show as up and down arrows with
            // their counts, such as "↑ 2".
            col.setViewVisibility(R.id.wk_earlier, earlier > 0 ? View.VISIBLE : View.GONE);
            col.setViewVisibility(R.id.wk_later, later > 0 ? View.VISIBLE : View.GONE);
            if (earlier > 0) {
                col.setTextViewText(R.id.wk_earlier, "\u2191 " + earlier);
                paint.text(col, R.id.wk_earlier, c -> c.on);
            }
            if (later > 0) {
                col.setTextViewText(R.id.wk_later, "\u2193 " + later);
                paint.text(col, R.id.wk_later, c -> c.on);
            }
            return col;
        }

        /**
         * The ring drawn under a block, one and a half dp out on each side
         * so only its outer edge shows.
         */
        private RemoteViews ringUnder(WeekRules.Placed block, WeekRules.Down down,
                                      String ring) {
            RemoteViews back = paint.views(context, R.layout.widget_cal_wk_clear);
            paintRing(back, R.id.wk_clear, ring);
            // A block at left 4 and 30 dp wide gets a ring from 2.5 dp, 33 dp wide, and the same
            // 1.5 dp overhang at top and bottom.
            place(back, R.id.wk_clear, block.left - 1.5, down.top - 1.5,
                    block.width + 3, down.height + 3);
            return back;
        }

        /**
         * Builds a text measurer once for each weight and caches it in titleMeasures. Its text
         * size is paint.sp(12) turned from sp into pixels, so the results are in pixels. The
         * bundled font is tried only on Android 8 and later, where getFont exists; otherwise the
         * default face is used.
         */
        private WeekRules.Measure titleMeasure(boolean bold) {
            WeekRules.Measure cached = titleMeasures[bold ? 1 : 0];
            if (cached != null) return cached;
            TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    paint.sp(12),
                    context.getResources().getDisplayMetrics()));
            Typeface face = Typeface.DEFAULT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // A failure to load the font leaves the default face in place rather than
                    // failing the draw.
                    face = context.getResources().getFont(R.font.atkinson);
                } catch (RuntimeException ignored) {
                }
            }
            text.setTypeface(bold ? Typeface.create(face, Typeface.BOLD) : face);
            // The measurer refers to this TextPaint, so the paint's size and face stay fixed in
            // the cache for the life of the drawing.
            WeekRules.Measure value = text::measureText;
            titleMeasures[bold ? 1 : 0] = value;
            return value;
        }

        /**
         * ink tints with the on colour, and soft mixes the on colour over the fill at 0.4 through
         * WeekRules.over. Any other value, null included, tints with the fill colour.
         */
        private void paintRing(RemoteViews v, int id, String ring) {
            if ("ink".equals(ring)) {
                paint.tint(v, id, c -> c.on);
            } else if ("soft".equals(ring)) {
                paint.tint(v, id, c -> WeekRules.over(c.on, c.fill, 0.4));
            } else {
                paint.tint(v, id, c -> c.fill);
            }
        }

        /**
         * Rings a chip when the summary asks for outlines.
         *
         * <p>The well is inset by one and a half dp on each side so the ring
         * shows around it. Layout margins need Android 12.
         */
        private void chipRing(RemoteViews v, int ringId, int wellId, int art) {
            String outline = read.summary.meta == null ? null : read.summary.meta.outline;
            // Chips and bars are never stacked and have no dot, so only the outline setting
            // decides the ring.
            String ring = WeekRules.ring(outline, false, false);
            // With no ring, or below Android 12 where layout margins cannot be set, the method
            // returns before touching the ring or the well.
            if (ring == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return;
            v.setImageViewResource(ringId, art);
            v.setViewVisibility(ringId, View.VISIBLE);
            paintRing(v, ringId, ring);
            for (int edge : new int[]{RemoteViews.MARGIN_LEFT, RemoteViews.MARGIN_TOP,
                    RemoteViews.MARGIN_RIGHT, RemoteViews.MARGIN_BOTTOM}) {
                v.setViewLayoutMargin(wellId, edge, 1.5f, TypedValue.COMPLEX_UNIT_DIP);
            }
        }

        private EventLooks.Look lookOf(WidgetSummary.Event event) {
            // The look table is loaded only for events that name a look. No look name or no table
            // gives null, and the caller falls back to plain colours.
            EventLooks.Table looks = event.look == null ? null : EventLooks.table(context);
            return looks == null ? null
                    : looks.of(event.look, CalendarWidgetRules.colourOf(event),
                    event.strength, paint.stoneName);
        }

        /** One timed block, placed by the layout. */
        private RemoteViews weekBlock(WidgetSummary.Event event, WeekRules.Down down,
                                      WeekRules.Placed block, EventLooks.Look look) {
            RemoteViews b = paint.views(context, R.layout.widget_cal_wk_block);
            String colour = CalendarWidgetRules.colourOf(event);
            if (look != null) {
                paintLook(b, look);
            } else {
                // Without a look, only the plain background shows.
                for (int off : new int[]{R.id.wk_block_stripes, R.id.wk_block_ring,
                        R.id.wk_block_edge, R.id.wk_block_dot}) {
                    b.setViewVisibility(off, View.GONE);
                }
                b.setViewVisibility(R.id.wk_block_bg, View.VISIBLE);
                // shade gives a fill and text pair for light and for dark. When either is missing,
                // WidgetColours.of builds both from the event colour, with the calendar default as
                // its fallback.
                int[] light = WidgetColours.shade(paint.stoneName, false, colour);
                int[] dark = WidgetColours.shade(paint.stoneName, true, colour);
                if (light == null || dark == null) {
                    WidgetColours.Stone face =
                            WidgetColours.of(colour, false, CalendarWidgetRules.DEFAULT_COLOUR);
                    WidgetColours.Stone night =
                            WidgetColours.of(colour, true, CalendarWidgetRules.DEFAULT_COLOUR);
                    paint.pair(b, R.id.wk_block_bg, "setColorFilter", face.fill, night.fill);
                    paint.pair(b, R.id.wk_block_title, "setTextColor", face.on, night.on);
                } else {
                    paint.pair(b, R.id.wk_block_bg, "setColorFilter", light[0], dark[0]);
                    paint.pair(b, R.id.wk_block_title, "setTextColor", light[1], dark[1]);
                }
            }
            // A stacked block with a dot look still needs a filled background.
            if (block.stacked && look != null && look.dot) {
                b.setViewVisibility(R.id.wk_block_bg, View.VISIBLE);
                paint.tint(b, R.id.wk_block_bg, c -> c.fill);
            }
            // Bold titles need a look and meta with bold set; events without a look are never
            // bold.
            boolean bold = look != null && read.summary.meta != null && read.summary.meta.bold;

            // Whole lines of sixteen dp that fit in the block, at least one.
            int lines = Math.max(1, (int) Math.floor(
                    (down.height - 1.0) / 16.0));
            float density = context.getResources().getDisplayMetrics().density;
            // The label width less 5 dp, and less 9 dp more for a dot, turned into pixels and less
            // 1, to match titleMeasure's pixel units. A label of 40 with a dot at density 2 gives
            // (40 - 5 - 9) * 2 - 1 = 51 px.
            double space = (block.label - 5.0
                    - (look != null && look.dot ? 9 : 0)) * density - 1.0;
            // titleLines fits the title into that many lines of that pixel width, using the
            // measurer for the weight actually drawn.
            String shown = WeekRules.titleLines(titleOf(event), lines, space,
                    titleMeasure(bold));
            SpannableString title = new SpannableString(shown);
            if (event.struck()) {
                title.setSpan(new StrikethroughSpan(), 0, title.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (bold) {
                title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            b.setTextViewText(R.id.wk_block_title, title);
            // Max lines match the count used to fit the title, so the view does not wrap to a line
            // titleLines did not plan for.
            b.setInt(R.id.wk_block_title, "setMaxLines", lines);
            place(b, R.id.wk_block, block.left, down.top,
                    block.width, down.height);
            b.setOnClickPendingIntent(R.id.wk_block, openOf(event));
            // The spoken label marks skipped events and gives the event's row time.
            b.setContentDescription(R.id.wk_block,
                    (event.skipped() ? "Skipped: " : "") + event.title + ", "
                            + CalendarWidgetRules.rowTime(event, twelve)
                            + ". Open in Snod");
            return b;
        }

        /** Paints a block from its look, the colours paired for light and dark. */
        private void paintLook(RemoteViews b, EventLooks.Look look) {
            // Only ghost, hatch, outline and tint are known styles, and any other style draws just
            // the background. Indexes into the light and dark arrays: 0 is the background, 1 the
            // stripes, 2 the title, and 4 the ring, edge and dot.
            boolean ghost = "ghost".equals(look.style);
            boolean hatch = "hatch".equals(look.style);
            boolean outline = "outline".equals(look.style);
            boolean tint = "tint".equals(look.style);
            boolean edge = tint || hatch;

            b.setViewVisibility(R.id.wk_block_bg, ghost ? View.GONE : View.VISIBLE);
            if (!ghost) {
                paint.pair(b, R.id.wk_block_bg, "setColorFilter", look.light[0], look.dark[0]);
            }
            b.setViewVisibility(R.id.wk_block_stripes, hatch ? View.VISIBLE : View.GONE);
            if (hatch) {
                paint.pair(b, R.id.wk_block_stripes, "setColorFilter", look.light[1], look.dark[1]);
            }
            // The ring shows for the outline style, using the line drawable, or when the look asks
            // for a ring, using the hair drawable.
            boolean ring = outline || look.ring;
            b.setViewVisibility(R.id.wk_block_ring, ring ? View.VISIBLE : View.GONE);
            if (ring) {
                b.setImageViewResource(R.id.wk_block_ring, outline
                        ? R.drawable.widget_round4_line : R.drawable.widget_round4_hair);
                paint.pair(b, R.id.wk_block_ring, "setColorFilter", look.light[4], look.dark[4]);
            }
            b.setViewVisibility(R.id.wk_block_edge, edge ? View.VISIBLE : View.GONE);
            if (edge) {
                paint.pair(b, R.id.wk_block_edge, "setColorFilter", look.light[4], look.dark[4]);
                // The edge width is set only on Android 12 and later: 3 dp for hatch and 2 dp for
                // tint. Older versions keep the layout's width.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    b.setViewLayoutWidth(R.id.wk_block_edge, hatch ? 3 : 2,
                            TypedValue.COMPLEX_UNIT_DIP);
                }
            }
            b.setViewVisibility(R.id.wk_block_dot, look.dot ? View.VISIBLE : View.GONE);
            if (look.dot) {
                paint.pair(b, R.id.wk_block_dot, "setColorFilter", look.light[4], look.dark[4]);
            }
            paint.pair(b, R.id.wk_block_title, "setTextColor", look.light[2], look.dark[2]);
        }

        /** One all-day item in the week's strip: a chip, or just its count. */
        private RemoteViews allDayChip(WidgetSummary.Event event, int rest) {
            RemoteViews chip = paint.views(context, R.layout.widget_cal_wk_allday);
            // An empty day keeps its space so the row lines up.
            chip.setViewVisibility(R.id.wk_ad_bg,
                    event == null ? View.INVISIBLE : View.VISIBLE);
            // With an item, rest 3 gives "+3 Title" and rest 1 just the title. With no item, rest
            // 2 gives "+2" and rest 0 an empty string.
            CharSequence words = event != null
                    ? (rest > 1 ? "+" + rest + " " : "") + titleOf(event)
                    : rest > 0 ? "+" + rest : "";
            chip.setTextViewText(R.id.wk_ad_title, words);
            if (event == null) {
                // An empty cell is only coloured when it carries a count; it gets no press and no
                // label.
                if (rest > 0) paint.text(chip, R.id.wk_ad_title, c -> c.on);
                return chip;
            }
            String colour = CalendarWidgetRules.colourOf(event);
            int[] light = WidgetColours.shade(paint.stoneName, false, colour);
            int[] dark = WidgetColours.shade(paint.stoneName, true, colour);
            if (light == null || dark == null) {
                WidgetColours.Stone face =
                        WidgetColours.of(colour, false, CalendarWidgetRules.DEFAULT_COLOUR);
                WidgetColours.Stone night =
                        WidgetColours.of(colour, true, CalendarWidgetRules.DEFAULT_COLOUR);
                paint.pair(chip, R.id.wk_ad_bg, "setColorFilter", face.fill, night.fill);
                paint.pair(chip, R.id.wk_ad_title, "setTextColor", face.on, night.on);
            } else {
                paint.pair(chip, R.id.wk_ad_bg, "setColorFilter", light[0], dark[0]);
                paint.pair(chip, R.id.wk_ad_title, "setTextColor", light[1], dark[1]);
            }
            // Sky items get no ring.
            if (!"sky".equals(event.origin)) {
                chipRing(chip, R.id.wk_ad_ring, R.id.wk_ad_bg, R.drawable.widget_round4);
            }
            chip.setOnClickPendingIntent(R.id.wk_ad, openOf(event));
            // The spoken label names the first item and counts the others as rest - 1.
            chip.setContentDescription(R.id.wk_ad,
                    event.title + (rest > 1 ? " and " + (rest - 1) + " more" : "")
                            + ", all day. Open in Snod");
            return chip;
        }

        /**
         * Maps a bar shape to its drawable: start, end and mid get their own ends, and any other
         * shape gets the fully rounded one.
         */
        private static int barDrawable(String shape) {
            switch (shape) {
                case "start": return R.drawable.widget_bar_start;
                case "end": return R.drawable.widget_bar_end;
                case "mid": return R.drawable.widget_bar_mid;
                default: return R.drawable.widget_round4;
            }
        }

        /** A multi-day item: one bar across the columns it spans. */
        private RemoteViews allDayBar(SpanLanes.Bar bar, List<SpanLanes.Day> days,
                                      int startColumn, double columnDp) {
            RemoteViews strip = paint.views(context, R.layout.widget_cal_wk_bar);
            // The bar spans its columns in one view: a 3-day bar over 41 dp columns is 123 dp
            // wide. This runs only on the Android 12 grid path.
            strip.setViewLayoutWidth(R.id.wk_bar, (float) (bar.span() * columnDp),
                    TypedValue.COMPLEX_UNIT_DIP);
            int art = barDrawable(CalendarWidgetRules.barShape(bar.starts, bar.ends));
            strip.setImageViewResource(R.id.wk_bar_bg, art);
            chipRing(strip, R.id.wk_bar_ring, R.id.wk_bar_bg, art);

            WidgetSummary.Event item = bar.event;
            strip.setTextViewText(R.id.wk_bar_title, titleOf(item));
            String colour = CalendarWidgetRules.colourOf(item);
            int[] light = WidgetColours.shade(paint.stoneName, false, colour);
            int[] dark = WidgetColours.shade(paint.stoneName, true, colour);
            int textLight;
            int textDark;
            if (light == null || dark == null) {
                WidgetColours.Stone face =
                        WidgetColours.of(colour, false, CalendarWidgetRules.DEFAULT_COLOUR);
                WidgetColours.Stone night =
                        WidgetColours.of(colour, true, CalendarWidgetRules.DEFAULT_COLOUR);
                paint.pair(strip, R.id.wk_bar_bg, "setColorFilter", face.fill, night.fill);
                textLight = face.on;
                textDark = night.on;
            } else {
                paint.pair(strip, R.id.wk_bar_bg, "setColorFilter", light[0], dark[0]);
                textLight = light[1];
                textDark = dark[1];
            }
            paint.pair(strip, R.id.wk_bar_title, "setTextColor", textLight, textDark);

            // Each day the bar crosses shows how many items lie hidden under it.
            strip.removeAllViews(R.id.wk_bar_days);
            int buried = 0;
            // The days list is read from startColumn on, so a bar's span must stay within the
            // week's columns.
            for (int i = 0; i < bar.span(); i++) {
                RemoteViews cell = paint.views(context, R.layout.widget_cal_wk_bar_day);
                SpanLanes.Day slot = days.get(startColumn + i);
                if (slot.more > 0) {
                    cell.setTextViewText(R.id.wk_bar_more, "+" + slot.more);
                    cell.setViewVisibility(R.id.wk_bar_more, View.VISIBLE);
                    paint.pair(cell, R.id.wk_bar_more, "setTextColor", textLight, textDark);
                    // buried adds up the hidden items under every crossed day, for the spoken
                    // label.
                    buried += slot.more;
                }
                strip.addView(R.id.wk_bar_days, cell);
            }

            strip.setOnClickPendingIntent(R.id.wk_bar, openOf(item));
            strip.setContentDescription(R.id.wk_bar,
                    CalendarWidgetRules.barWords(item, bar.span(), buried));
            return strip;
        }

        /** Places a view by its left and top margins and its size, in dp. */
        private void place(RemoteViews v, int id, double left, double top,
                           double width, double height) {
            // Margins are passed as given, so a negative offset moves the view up or left. Width
            // and height are clamped to at least 1 dp.
            v.setViewLayoutMargin(id, RemoteViews.MARGIN_LEFT,
                    (float) left, TypedValue.COMPLEX_UNIT_DIP);
            v.setViewLayoutMargin(id, RemoteViews.MARGIN_TOP,
                    (float) top, TypedValue.COMPLEX_UNIT_DIP);
            v.setViewLayoutWidth(id, (float) Math.max(1, width),
                    TypedValue.COMPLEX_UNIT_DIP);
            v.setViewLayoutHeight(id, (float) Math.max(1, height),
                    TypedValue.COMPLEX_UNIT_DIP);
        }

        /**
         * The week as rows under day headings, where the grid cannot be drawn.
         * A narrow widget shows only today, with a note to make it taller.
         */
        private RemoteViews weekRows(RemoteViews v, RemoteViews wk, String from,
                                     int days, int body, boolean narrow) {
            // The grid stays hidden and the week header is added first, so the day rows follow
            // under it.
            wk.setViewVisibility(R.id.wk_grid, View.GONE);
            v.addView(R.id.widget_content, wk);
            // 50 dp goes to the header. A narrow widget also keeps room for the taller note.
            int room = body - 50 - (narrow ? CalendarWidgetRules.CORNER_DP : 0);
            int rowHeight = rowDp();
            int hidden = 0;
            int ordinal = 0;
            for (int d = 0; d < days; d++) {
                String day = WeekRules.plusDays(from, d);
                List<WidgetSummary.Event> list = CalendarWidgetRules.listable(
                        CalendarWidgetRules.on(weekEvents, day));
                if (list.isEmpty()) continue;
                // A heading needs room for at least one row under it.
                if (days > 1) {
                    // Once room runs short, every later day fails this test, because room never
                    // grows, and its whole list is counted as hidden.
                    if (room < rowHeight + CalendarWidgetRules.HEADING_DP) { hidden += list.size(); continue; }
                    v.addView(R.id.widget_content, heading(day));
                    room -= CalendarWidgetRules.HEADING_DP;
                }
                for (int r = 0; r < list.size(); r++) {
                    if (room < rowHeight) { hidden += list.size() - r; break; }
                    // Rows are numbered across days.
                    v.addView(R.id.widget_content, row(list.get(r), ordinal++,
                            r == list.size() - 1, false));
                    // Each row costs its height plus the row gap. With 32 dp rows and a gap of 4,
                    // five rows use 180 dp.
                    room -= rowHeight + CalendarWidgetRules.ROW_GAP_DP;
                }
            }
            PendingIntent open = open(context, calendarAt("week", from));
            // A narrow widget always shows the note to make it taller, even when rows were hidden;
            // otherwise the count shows only when some rows did not fit.
            if (narrow) {
                WidgetFrame.corner(v, CalendarWidgetRules.WEEK_TALLER, open);
            } else {
                if (hidden > 0) WidgetFrame.corner(v, CalendarWidgetRules.more(hidden), open);
            }
            return v;
        }

        /** Whether the summary covers the day this many days after today. */
        private boolean knowsAhead(int days) {
            // The day is today plus the given number of days, checked against the summary's
            // coverage.
            return read.summary.knows(CalendarWidgetRules.plusDays(today, days));
        }

        /** One event row, with its well and hairline from the chosen look. */
        private RemoteViews row(WidgetSummary.Event e, int ordinal, boolean last,
                                boolean iso) {
            // A plain row, not part of a list, so it carries its own press intent.
            return row(e, ordinal, last, iso, false);
        }

        private RemoteViews row(WidgetSummary.Event e, int ordinal, boolean last,
                                boolean iso, boolean inList) {
            RemoteViews v = paint.views(context, R.layout.widget_cal_row);
            // The well's fill depends on the row's ordinal, and the hairline on whether it is the
            // last row.
            WidgetLooks.Well well = WidgetLooks.wellOf(look, ordinal);
            boolean hairline = WidgetLooks.lineUnder(look, last);
            v.setViewVisibility(R.id.ev_line, hairline ? View.VISIBLE : View.INVISIBLE);
            if (hairline) paint.tint(v, R.id.ev_line, c -> c.lookLine);
            // The well is invisible only when there is neither a well nor a hairline. With a
            // hairline but no well, the well is tinted in the fill colour.
            v.setViewVisibility(R.id.ev_well,
                    well == WidgetLooks.Well.NONE && !hairline
                            ? View.INVISIBLE : View.VISIBLE);
            if (well == WidgetLooks.Well.NONE) {
                if (hairline) paint.tint(v, R.id.ev_well, c -> c.fill);
            } else {
                paint.tint(v, R.id.ev_well,
                        well == WidgetLooks.Well.TINT ? (c -> c.tint) : (c -> c.muted));
            }
            // The late badge is outlined or filled as the look says.
            paintInside(v, e, false, WidgetLooks.badgeOutlined(look));
            // A list row fills in the list's shared template instead of
            // carrying its own intent.
            if (inList) v.setOnClickFillInIntent(R.id.ev, ListPress.openFill(pathOf(e)));
            else v.setOnClickPendingIntent(R.id.ev, openOf(e));
            v.setContentDescription(R.id.ev,
                    e.title + ", " + CalendarWidgetRules.rowTime(e, twelve) + ". Open in Snod");
            return v;
        }

        /** The inside of a row, shared with the next-event box. */
        private void paintInside(RemoteViews v, WidgetSummary.Event e,
                                 boolean withDate, boolean badgeOutline) {
            String colour = CalendarWidgetRules.colourOf(e);
            // The bar takes the event's colour, paired where a shade exists.
            int[] light = WidgetColours.shade(paint.stoneName, false, colour);
            int[] dark = WidgetColours.shade(paint.stoneName, true, colour);
            // Without both shades, the bar is marked by the colour name through paint.mark.
            if (light != null && dark != null) {
                paint.pair(v, R.id.ev_bar, "setColorFilter", light[0], dark[0]);
            } else {
                paint.mark(v, R.id.ev_bar, colour);
            }
            paint.tint(v, R.id.ev_bar_ring, c -> c.on);

            String time = CalendarWidgetRules.rowTime(e, twelve);
            // With a date, the time reads as the short date, a middle dot and the time.
            v.setTextViewText(R.id.ev_time, withDate
                    ? CalendarWidgetRules.shortDate(e.day) + " \u00b7 " + time : time);
            paint.text(v, R.id.ev_time, c -> c.on);

            // Routines show a repeat icon.
            boolean routine = "routine".equals(e.origin);
            v.setViewVisibility(R.id.ev_repeat, routine ? View.VISIBLE : View.GONE);
            if (routine) paint.tint(v, R.id.ev_repeat, c -> c.on);

            // Only full and new moons get an icon; any other moon value hides it.
            boolean moon = CalendarWidgetRules.MOON_FULL.equals(e.moon)
                    || CalendarWidgetRules.MOON_NEW.equals(e.moon);
            v.setViewVisibility(R.id.ev_moon, moon ? View.VISIBLE : View.GONE);
            if (moon) {
                v.setImageViewResource(R.id.ev_moon,
                        CalendarWidgetRules.MOON_FULL.equals(e.moon) ? R.drawable.widget_moon_full
                                : R.drawable.widget_moon_new);
            }

            CharSequence title = titleOf(e);
            if (e.struck()) {
                SpannableString struck = new SpannableString(title);
                struck.setSpan(new StrikethroughSpan(), 0, struck.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                title = struck;
            }
            v.setTextViewText(R.id.ev_title, title);
            paint.text(v, R.id.ev_title, c -> c.on);

            boolean overdue = "overdue".equals(e.status);
            // Overdue and skipped both show the badge, and overdue wins its words when both apply.
            boolean late = overdue || e.skipped();
            v.setViewVisibility(R.id.ev_late, late ? View.VISIBLE : View.GONE);
            if (late) {
                v.setTextViewText(R.id.ev_late_words,
                        overdue ? CalendarWidgetRules.LATE : CalendarWidgetRules.SKIPPED);
                paint.text(v, R.id.ev_late_words, c -> c.on);
                // An outlined badge gets a line; otherwise a tinted well.
                v.setViewVisibility(R.id.ev_late_well,
                        badgeOutline ? View.INVISIBLE : View.VISIBLE);
                v.setViewVisibility(R.id.ev_late_line,
                        badgeOutline ? View.VISIBLE : View.INVISIBLE);
                if (badgeOutline) {
                    paint.tint(v, R.id.ev_late_line, c -> c.lookLine);
                } else {
                    paint.tint(v, R.id.ev_late_well, c -> c.tint);
                }
            }
        }

        /** One day's heading, opening that day's agenda. */
        private RemoteViews heading(String day) {
            // A plain heading with its own press intent.
            return heading(day, false);
        }

        private RemoteViews heading(String day, boolean inList) {
            RemoteViews v = paint.views(context, R.layout.widget_cal_heading);
            v.setTextViewText(R.id.heading, CalendarWidgetRules.dayHeading(day, today));
            paint.text(v, R.id.heading, c -> c.on);
            // In a list, the heading fills in the list's shared template instead, with the same
            // agenda path.
            if (inList) v.setOnClickFillInIntent(R.id.heading,
                    ListPress.openFill(calendarAt("agenda", day)));
            else v.setOnClickPendingIntent(R.id.heading, open(context, calendarAt("agenda", day)));
            return v;
        }

        /**
         * One month day: its date, bold only in the shown month, the look's line or well, a ring
         * for today, up to three dots and a moon icon.
         */
        private RemoteViews cell(CalendarWidgetRules.Cell c) {
            RemoteViews v = paint.views(context, R.layout.widget_cal_cell);
            SpannableString date = new SpannableString(String.valueOf(c.date));
            if (c.inMonth) {
                date.setSpan(new StyleSpan(Typeface.BOLD), 0, date.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            v.setTextViewText(R.id.cell_date, date);
            paint.text(v, R.id.cell_date, cc -> cc.on);

            // Only days in the month get the outline or filled look, so days from other months
            // stay bare.
            boolean line = c.inMonth && "outlined".equals(look);
            boolean filled = c.inMonth && "filled".equals(look);
            v.setViewVisibility(R.id.cell_line, line ? View.VISIBLE : View.INVISIBLE);
            if (line) paint.tint(v, R.id.cell_line, cc -> cc.lookLine);
            v.setViewVisibility(R.id.cell_well,
                    line || filled ? View.VISIBLE : View.INVISIBLE);
            if (line || filled) {
                // Filled cells take the muted colour, outlined ones the fill.
                paint.tint(v, R.id.cell_well, filled ? (cc -> cc.muted) : (cc -> cc.fill));
            }

            v.setViewVisibility(R.id.cell_ring,
                    c.today ? View.VISIBLE : View.INVISIBLE);
            if (c.today) paint.tint(v, R.id.cell_ring, cc -> cc.on);

            // Only the first three dots are drawn; any more in c.dots are left out.
            int[] dotIds = {R.id.cell_dot_0, R.id.cell_dot_1, R.id.cell_dot_2};
            for (int i = 0; i < 3; i++) {
                boolean has = i < c.dots.size();
                v.setViewVisibility(dotIds[i], has ? View.VISIBLE : View.GONE);
                if (has) {
                    String dot = c.dots.get(i);
                    // A colour lost on this stone is drawn in ink instead.
                    if (paint.lostOnStone(dot)) {
                        paint.tint(v, dotIds[i], cc -> cc.on);
                    } else {
                        paint.mark(v, dotIds[i], dot);
                    }
                }
            }
            v.setViewVisibility(R.id.cell_moon, c.moon == null ? View.GONE : View.VISIBLE);
            if (c.moon != null) {
                v.setImageViewResource(R.id.cell_moon,
                        CalendarWidgetRules.MOON_FULL.equals(c.moon) ? R.drawable.widget_moon_full
                                : R.drawable.widget_moon_new);
            }

            v.setOnClickPendingIntent(R.id.cell, open(context, calendarAt("month", c.day)));
            // The spoken label notes when a day has any dots and names the moon, then ends with ".
            // Open in Snod".
            String moonWords = c.moon == null ? "" : CalendarWidgetRules.MOON_FULL.equals(c.moon)
                    ? ", full moon" : ", new moon";
            v.setContentDescription(R.id.cell,
                    CalendarWidgetRules.shortDate(c.day)
                            + (c.dots.isEmpty() ? "" : ", something on")
                            + moonWords + ". Open in Snod");
            return v;
        }

        private RemoteViews nextBox() {
            // Reads next's fields without a check, so it is only called when next is non-null, as
            // todayFace does.
            RemoteViews v = paint.views(context, R.layout.widget_cal_next);
            paint.tint(v, R.id.next_well, c -> c.tint);
            paint.text(v, R.id.next_label, c -> c.on);
            paint.text(v, R.id.next_until, c -> c.on);
            v.setTextViewText(R.id.next_label,
                    "Next \u00b7 " + CalendarWidgetRules.when(next, now, today, twelve));
            String until = CalendarWidgetRules.until(next, twelve);
            // An empty until hides its line rather than leaving a blank gap.
            v.setViewVisibility(R.id.next_until, until.isEmpty() ? View.GONE : View.VISIBLE);
            v.setTextViewText(R.id.next_until, until);
            // The box reuses the row's inside.
            paintInside(v, next, !next.day.equals(today), false);
            v.setOnClickPendingIntent(R.id.next, openOf(next));
            v.setContentDescription(R.id.next, "Next: " + next.title + ". Open in Snod");
            return v;
        }

        private RemoteViews glance(RemoteViews v, PendingIntent open) {
            // Today's listable events, skipped ones left out.
            List<WidgetSummary.Event> day = new ArrayList<>();
            for (WidgetSummary.Event e : CalendarWidgetRules.listable(
                    CalendarWidgetRules.on(events, today))) {
                if (!e.skipped()) day.add(e);
            }
            // With no next event, the message depends on coverage: nothing this week when the
            // summary reaches the window's end, and stale otherwise.
            if (next == null) {
                boolean knows = knowsAhead(CalendarWidgetRules.NEXT_DAYS);
                return message(v, knows ? CalendarWidgetRules.NOTHING_THIS_WEEK
                        : CalendarWidgetRules.STALE, open);
            }
            RemoteViews card = paint.views(context, R.layout.widget_cal_glance);
            for (int c : new int[]{R.id.glance_figure, R.id.glance_title,
                    R.id.glance_meta, R.id.glance_more}) {
                paint.text(card, c, cc -> cc.on);
            }
            // The large figure is the clock time for an event today, or the day heading for a
            // later day.
            card.setTextViewText(R.id.glance_figure, next.day.equals(today)
                    ? CalendarWidgetRules.clock(next.start, twelve)
                    : CalendarWidgetRules.dayHeading(next.day, today));
            card.setTextViewText(R.id.glance_title, titleOf(next));
            String until = CalendarWidgetRules.until(next, twelve);
            String when = CalendarWidgetRules.when(next, now, today, twelve);
            card.setTextViewText(R.id.glance_meta,
                    until.isEmpty() ? when : when + " \u00b7 " + until);
            // Today's count less one when next is itself today: three today with next among them
            // gives two more.
            int more = day.size() - (next.day.equals(today) ? 1 : 0);
            card.setViewVisibility(R.id.glance_more, more > 0 ? View.VISIBLE : View.GONE);
            if (more > 0) {
                card.setTextViewText(R.id.glance_more, CalendarWidgetRules.moreToday(more));
                card.setOnClickPendingIntent(R.id.glance_more, open);
            }
            card.setOnClickPendingIntent(R.id.glance, openOf(next));
            card.setContentDescription(R.id.glance, next.title + ", "
                    + when + ". Open in Snod");
            v.addView(R.id.widget_content, card);
            return v;
        }

        private RemoteViews todayFace(RemoteViews v, int body, boolean big, PendingIntent open) {
            // dayList picks and orders today's rows.
            List<WidgetSummary.Event> day = CalendarWidgetRules.dayList(
                    CalendarWidgetRules.on(events, today));
            if (next != null) {
                v.addView(R.id.widget_content, nextBox());
                // The box costs its 80 dp plus a 2 dp gap.
                body -= NEXT_BOX_DP + 2;
            }
            List<WidgetSummary.Event> rest = new ArrayList<>();
            // next is removed by reference, so only that same object is dropped from the rows.
            for (WidgetSummary.Event e : day) if (e != next) rest.add(e);
            // An empty day with a next event shows only the box; with neither, it shows the
            // nothing-today message.
            if (day.isEmpty()) {
                if (next == null) return message(v, CalendarWidgetRules.NOTHING_TODAY, open);
                return v;
            }
            // fit returns two numbers: the rows that fit and the rows left over, and the leftover
            // count goes in the corner.
            int[] fit = CalendarWidgetRules.fit(rest.size(), body, rowDp(), big);
            for (int i = 0; i < fit[0]; i++) {
                v.addView(R.id.widget_content,
                        row(rest.get(i), i, i == fit[0] - 1, false));
            }
            if (fit[1] > 0) WidgetFrame.corner(v, CalendarWidgetRules.moreToday(fit[1]), open);
            return v;
        }

        private RemoteViews agenda(RemoteViews v, int body, boolean big, PendingIntent open) {
            Map<String, List<WidgetSummary.Event>> days = CalendarWidgetRules.agenda(events, today);
            boolean forward = knowsAhead(CalendarWidgetRules.AGENDA_DAYS);
            // Past the summary's end, an empty day proves nothing.
            boolean thin = !forward;
            // With no agenda days, the message says the fortnight is clear only when the summary
            // reaches that far; otherwise it says stale.
            if (days.isEmpty()) {
                return message(v, forward ? CalendarWidgetRules.CLEAR_FORTNIGHT
                        : CalendarWidgetRules.STALE, open);
            }
            // The rows choice picks the scrolling list when WidgetList is available.
            if (TasksWidgetRules.scrolls(choice.get("rows"),
                    WidgetList.available(), true)) {
                return agendaList(v, days, big, thin, open);
            }
            int total = 0;
            for (List<WidgetSummary.Event> list : days.values()) total += list.size();
            int rowHeight = rowDp();
            // The big button takes 44 dp from the budget.
            int budget = big ? body - 44 : body;
            int shown = 0;
            int ordinal = 0;
            for (Map.Entry<String, List<WidgetSummary.Event>> day : days.entrySet()) {
                // A heading needs room for at least one row under it.
                if (budget < rowHeight + CalendarWidgetRules.HEADING_DP) break;
                v.addView(R.id.widget_content, heading(day.getKey()));
                budget -= CalendarWidgetRules.HEADING_DP;
                for (int r = 0; r < day.getValue().size(); r++) {
                    if (budget < rowHeight) break;
                    v.addView(R.id.widget_content,
                            row(day.getValue().get(r), ordinal++, r == day.getValue().size() - 1, true));
                    budget -= rowHeight + CalendarWidgetRules.ROW_GAP_DP;
                    shown++;
                }
            }
            // Everything shown, and the summary reaching the full agenda range: no corner line is
            // needed.
            if (shown >= total && forward) {
                return v;
            }
            // Without room for the corner line, draw again leaving room for it.
            if (!big && budget < CalendarWidgetRules.CORNER_DP) {
                v.removeAllViews(R.id.widget_content);
                return agendaShort(v, days, total, rowHeight,
                        body - CalendarWidgetRules.CORNER_DP, thin, open);
            }
            WidgetFrame.corner(v, agendaCorner(total - shown, thin), open);
            return v;
        }

        /** The two-week agenda as a scrolling list. */
        private RemoteViews agendaList(RemoteViews v, Map<String, List<WidgetSummary.Event>> days,
                                       boolean big, boolean thin, PendingIntent open) {
            // The guard returns the frame without content when the list widget is unavailable.
            if (!WidgetList.available()) return v;
            int total = 0;
            int shown = 0;
            int ordinal = 0;
            // The list holds at most this many items, headings included.
            final int cap = 60;
            List<WidgetList.Item> items = new ArrayList<>();
            for (Map.Entry<String, List<WidgetSummary.Event>> day : days.entrySet()) {
                total += day.getValue().size();
                // A day is skipped when its heading and one row would pass the cap. Its events
                // still count toward total, so the corner reports them.
                if (items.size() + 2 > cap) continue;
                items.add(new WidgetList.Item("day:" + day.getKey(),
                    heading(day.getKey(), true), R.layout.widget_cal_heading));
                // The row loop also stops at the cap. ordinal keeps counting across days so the
                // look's wells alternate through the whole list.
                for (int r = 0; r < day.getValue().size() && items.size() < cap; r++, ordinal++) {
                    WidgetSummary.Event event = day.getValue().get(r);
                    // Keys join the day, the title and the row index, so two events with the same
                    // title on one day still get different keys.
                    items.add(new WidgetList.Item(
                        "ev:" + event.day + ":" + event.title + ":" + r,
                        row(event, ordinal,
                            r == day.getValue().size() - 1, true, true),
                        R.layout.widget_cal_row));
                    shown++;
                }
            }
            // The list keeps 44 dp free when the big button shows.
            WidgetList.inFrame(v, items, ListPress.openTemplate(context),
                big ? 44 : 0, CalendarWidgetRules.AGENDA_TITLE);
            if (shown < total || thin) {
                WidgetFrame.corner(v, agendaCorner(total - shown, thin), open);
            }
            return v;
        }

        /** What the agenda's corner says: how many more, or where the summary ends. */
        private String agendaCorner(int hidden, boolean thin) {
            // hidden is zero only on the thin path, since both callers draw a corner only when
            // rows are hidden or the summary ends early. The end words come from meta.to.
            if (hidden > 0) return CalendarWidgetRules.more(hidden);
            return CalendarWidgetRules.afterWords(read.summary.meta.to);
        }

        /** The agenda drawn again with room left for the corner line. */
        private RemoteViews agendaShort(RemoteViews v, Map<String, List<WidgetSummary.Event>> days,
                                        int total, int rowHeight, int budget,
                                        boolean thin, PendingIntent open) {
            // The same walk as agenda, with a budget already lowered by CORNER_DP so the corner
            // line fits after the last row.
            int shown = 0;
            int ordinal = 0;
            for (Map.Entry<String, List<WidgetSummary.Event>> day : days.entrySet()) {
                if (budget < rowHeight + CalendarWidgetRules.HEADING_DP) break;
                v.addView(R.id.widget_content, heading(day.getKey()));
                budget -= CalendarWidgetRules.HEADING_DP;
                for (int r = 0; r < day.getValue().size(); r++) {
                    if (budget < rowHeight) break;
                    v.addView(R.id.widget_content,
                            row(day.getValue().get(r), ordinal++, r == day.getValue().size() - 1, true));
                    budget -= rowHeight + CalendarWidgetRules.ROW_GAP_DP;
                    shown++;
                }
            }
            if (shown < total || thin) {
                WidgetFrame.corner(v, agendaCorner(total - shown, thin), open);
            }
            return v;
        }

        private RemoteViews month(RemoteViews v, int body, boolean big, PendingIntent open) {
            RemoteViews m = paint.views(context, R.layout.widget_cal_month);
            m.removeAllViews(R.id.month_weeks);
            paint.text(m, R.id.month_title, c -> c.on);
            paint.tint(m, R.id.month_back_icon, c -> c.on);
            paint.tint(m, R.id.month_on_icon, c -> c.on);
            m.setTextViewText(R.id.month_title,
                    CalendarWidgetRules.monthTitleFor(today, monthOffset));
            // The arrows step the month offset by one either way through monthStep.
            m.setOnClickPendingIntent(R.id.month_back, monthStep(context, widgetId, -1));
            m.setOnClickPendingIntent(R.id.month_on, monthStep(context, widgetId, 1));
            m.setContentDescription(R.id.month_back, "Last month");
            m.setContentDescription(R.id.month_on, "Next month");

            // Seven day letters in week-start order, matching the columns of the cells below.
            String[] names = CalendarWidgetRules.letters(weekStartsOn);
            int[] letters = {R.id.month_letter_0, R.id.month_letter_1, R.id.month_letter_2,
                    R.id.month_letter_3, R.id.month_letter_4, R.id.month_letter_5, R.id.month_letter_6};
            for (int i = 0; i < 7; i++) {
                m.setTextViewText(letters[i], names[i]);
                paint.text(m, letters[i], c -> c.on);
            }

            // The grid's dots come from both events and dots, while today's rows below use events
            // only.
            List<WidgetSummary.Event> all = new ArrayList<>(events);
            all.addAll(dots);
            List<CalendarWidgetRules.Cell> cells = CalendarWidgetRules.month(
                    today, monthOffset, weekStartsOn, all);
            // A day of the month the summary does not cover must not look clear.
            boolean unknownDays = false;
            for (CalendarWidgetRules.Cell c : cells) {
                // A single uncovered day in the month is enough to show the unknown note.
                if (c.inMonth && !read.summary.knowsDots(c.day)) unknownDays = true;
            }
            // The middle cell of the grid falls in the shown month.
            String anywhere = cells.get(cells.size() / 2).day;
            // The first eight characters of the day string keep its year and month and their dash,
            // then 01 is added to name the first day of the month.
            String monthOf = anywhere.substring(0, 8) + "01";
            m.setOnClickPendingIntent(R.id.month_title, open(context, calendarAt("month", monthOf)));
            // Rows of seven cells, one per week.
            for (int w = 0; w < cells.size() / 7; w++) {
                RemoteViews row = paint.views(context, R.layout.widget_cal_week);
                row.removeAllViews(R.id.week);
                for (int d = 0; d < 7; d++) {
                    row.addView(R.id.week, cell(cells.get(w * 7 + d)));
                }
                m.addView(R.id.month_weeks, row);
            }
            v.addView(R.id.widget_content, m);

            // Today's rows go under the grid: thirty dp a week plus the
            // grid's header.
            int room = body - (cells.size() / 7 * CalendarWidgetRules.MONTH_ROW_DP + 56);
            List<WidgetSummary.Event> day = CalendarWidgetRules.monthDayList(
                    CalendarWidgetRules.on(events, today));
            // Unknown days are passed to fit in the same place as big, next to the row count and
            // room.
            int[] fit = CalendarWidgetRules.fit(day.size(), room, rowDp(),
                    big || unknownDays);
            for (int i = 0; i < fit[0]; i++) {
                v.addView(R.id.widget_content, row(day.get(i), i, i == fit[0] - 1, false));
            }
            // The unknown note takes the corner over the more-today count, and it opens the shown
            // month.
            if (unknownDays) {
                WidgetFrame.corner(v, CalendarWidgetRules.MONTH_UNKNOWN,
                        open(context, calendarAt("month", monthOf)));
            } else if (fit[1] > 0) {
                WidgetFrame.corner(v, CalendarWidgetRules.moreToday(fit[1]), open);
            }
            return v;
        }

        /**
         * Draws a single centred message into the frame, with one press target, and returns the
         * same views.
         */
        private RemoteViews message(RemoteViews v, String line, PendingIntent open) {
            WidgetFrame.Message body = new WidgetFrame.Message();
            body.words = line;
            body.press = open;
            WidgetFrame.message(context, v, paint, body);
            return v;
        }

        private static String titleOf(WidgetSummary.Event e) {
            // The emoji, when present and not empty, comes first with a space before the title.
            return e.emoji == null || e.emoji.isEmpty() ? e.title : e.emoji + " " + e.title;
        }

        private PendingIntent openOf(WidgetSummary.Event e) {
            return open(context, pathOf(e));
        }

        private String pathOf(WidgetSummary.Event e) {
            // An event's own path wins; otherwise the press opens the agenda for the event's day.
            return e.open != null ? e.open : calendarAt("agenda", e.day);
        }

        private int rowDp() {
            // The larger of ROW_DP and the height of a line of 16 sp text plus 12 dp, rounded up.
            // A 19.2 dp line gives ceil(31.2) = 32.
            return Math.max(CalendarWidgetRules.ROW_DP, (int) Math.ceil(
                    WidgetText.lineDp(context, paint.sp(16)) + 12.0f));
        }
    }
}
