/*
 * Builds the "My day" widget face as a paper page with a short line, a figure and a row of stones.
 * prepare reads today's tasks and summary from the widget database (or nothing when the face is
 * hidden) and captures the current time once. The DayDrawing constructor then derives the task
 * rows, counts, paints, the spoken line, the next event and today's routines. build picks a short
 * or tall layout and adds stones. Each stone sizes its text against stoneDp, stoneWidthDp and
 * labelRoomDp, which build sets before it adds any stone. redrawAt tells the host when the face
 * next goes stale.
 */
package app.privimex.android.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.privimex.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * My day: one of Brae's pieces of paper. He says a short line about the
 * day, a Brae figure feeling it, and a row of stones: the next event, the
 * next open task and the next routine.
 *
 * The provider is thin. It reads today's tasks and summary and hands them
 * to MyDayRules, which decides what is said and how the stones are laid out.
 */
public class MyDayWidgetProvider extends SnodWidgetProvider {
  @Override WidgetKind kind() { return WidgetKind.MYDAY; }
  @Override int glyph() { return R.drawable.widget_glyph_calendar; }

  /**
   * Holds everything one draw of the face needs; the constructor derives all values against the
   * single `now` passed in, so the line, the next event and redrawAt agree with each other.
   */
  private static final class DayDrawing implements SnodWidgetProvider.Drawing {
    final Context context;
    final int widgetId;
    final boolean hide;
    final WidgetDatabase.DayRead read;
    final WidgetSummary.Summary summary;
    final List<TasksWidgetRules.Row> rows;
    final TasksWidgetRules.Counts counts;
    final String look;
    final boolean twelve;
    final boolean covers;
    final boolean routinesOff;
    final Calendar today;
    final String todayIso;
    final long now;
    final WidgetPaint tasksPaint;
    final WidgetPaint calendarPaint;
    final WidgetPaint routinesPaint;
    /**
     * Both palettes are resolved up front because each paper colour is set as a light/dark pair
     * rather than picked here.
     */
    final WidgetColours.Page paperLight = WidgetColours.page(false);
    final WidgetColours.Page paperDark = WidgetColours.page(true);
    /**
     * Placeholders only: build overwrites these three before any stone is made, and stone reads
     * them to size its rows; a MAX_VALUE label room puts no width limit on labels until then.
     */
    private float stoneDp = 112f;
    private float labelRoomDp = Float.MAX_VALUE;
    private float stoneWidthDp = Float.MAX_VALUE;

    final MyDayRules.Say say;
    final WidgetSummary.Event next;
    final List<WidgetSummary.Routine> routinesToday;

    DayDrawing(Context context, int widgetId, WidgetPrefs.Options options, boolean hide,
               WidgetDatabase.DayRead read, Calendar today, String todayIso, long now) {
      this.context = context;
      this.widgetId = widgetId;
      this.hide = hide;
      this.read = read;
      this.today = today;
      this.todayIso = todayIso;
      this.now = now;
      summary = read.summary;

      WidgetDatabase.TasksRead tasks = read.tasks;
      // The action queue is read only for a signed-in user; with no user the lambda below returns
      // null before it would look at the list.
      List<WidgetActions.Entry> queue =
          tasks.user == null ? new ArrayList<>() : WidgetQueue.all(context);
      String user = tasks.user;
      // For each task id the lambda looks up the queued widget action that row is waiting for, so
      // pending ticks show in the rows; signed out, every row gets null.
      rows = TasksWidgetRules.rows(tasks.open, tasks.doneToday, todayIso, id -> {
        if (user == null) return null;
        return WidgetActions.waitingFor(queue, id, user);
      });
      counts = TasksWidgetRules.counts(rows, tasks.openTotal, tasks.overdueTotal, tasks.doneTotal);
      look = WidgetLooks.lookOf(options.get("look"), tasks.usualLook);
      // The clock is twelve-hour only when the summary's meta says exactly "12h"; a missing meta
      // or any other value gives 24-hour times.
      twelve = summary.meta != null && "12h".equals(summary.meta.clock);
      // The paper only speaks about today: a summary that does not cover
      // today gets the open-the-app version instead.
      covers = summary.covers(todayIso);
      routinesOff = WidgetPrefs.appOff(context, WidgetPrefs.APP_ROUTINES);
      WidgetSummary.Home home = summary.home;
      tasksPaint = new WidgetPaint(context, home == null ? null : home.tasks, WidgetKind.TASKS.colour);
      calendarPaint = new WidgetPaint(context, home == null ? null : home.calendar, WidgetKind.CALENDAR.colour);
      routinesPaint = new WidgetPaint(context, home == null ? null : home.routines, WidgetKind.ROUTINES.colour);
      // All three paints share the widget's text size option, so every stone scales together.
      for (WidgetPaint paint : new WidgetPaint[] { tasksPaint, calendarPaint, routinesPaint }) {
        paint.textStep = options.get("size");
      }
      // With no cover for today, no events count as left, next stays null and the routine list is
      // empty, so nothing about another day leaks onto the page.
      int left = covers ? MyDayRules.eventsLeft(summary.events, todayIso, now) : 0;
      say = MyDayRules.braeSays(summary, now, counts.open, left);
      next = covers ? MyDayRules.nextEvent(summary.events, now) : null;
      routinesToday = covers ? summary.routinesOn(todayIso) : new ArrayList<WidgetSummary.Routine>();
    }

    @Override
    public String log() {
      // One diagnostic line: read state, open task count, whether a pose was chosen, day cover and
      // the task query time.
      return "state=" + read.state + " open=" + counts.open
          + " brae=" + (say.pose != null)
          + " covers=" + covers
          + " query_ms=" + read.tasks.queryMs;
    }

    @Override
    public long redrawAt() {
      // The earliest future moment either the next event or Brae's line
      // changes. A hidden face never needs redrawing.
      if (hide) return 0;
      // Each source returns a moment; only those after now compete. For example, now=1000 with
      // boardStale=1500 and wordStale=0 gives 1500, and if both are past or zero the result is 0.
      long boardStale = CalendarWidgetRules.redrawAt(next, now);
      long wordStale = MyDayRules.braeChangesAt(summary, now);
      long redraw = 0;
      for (long at : new long[] { boardStale, wordStale }) {
        if (at > now && (redraw == 0 || at < redraw)) redraw = at;
      }
      return redraw;
    }

    @Override
    public RemoteViews build(int widgetWidthDp, int height) {
      // Checked in this order so a hidden face shows its locked message whatever the read state;
      // any state other than READY, SIGNED_OUT or NO_DATABASE asks the user to open the app.
      if (hide) return paperMessage(WidgetKind.MYDAY.locked());
      if (read.state == WidgetDatabase.State.SIGNED_OUT) return paperMessage(WidgetKind.SIGNED_OUT);
      if (read.state == WidgetDatabase.State.NO_DATABASE) return paperMessage(WidgetKind.NO_DATABASE);
      if (read.state != WidgetDatabase.State.READY) return paperMessage(WidgetKind.MYDAY.needsApp());

      boolean tall = MyDayRules.layoutOf(widgetWidthDp, height) == MyDayRules.Layout.TALL;
      // A figure beside the line narrows the width the line may wrap in, so its line count and the
      // stone height depend on the pose.
      boolean beside = poseDrawing(say.pose) != 0;
      WidgetPaint ink = tasksPaint;
      String words = say.line == null ? "" : say.line;
      // Brae's line takes up to two lines at the width the top band leaves it.
      int maxLines = 2;
      int lines = WidgetText.lines(context, words, ink.sp(13), false,
          MyDayRules.topLineWidthDp(widgetWidthDp, beside), maxLines);
      // The stone height is what the widget height leaves after a 16sp line and the measured lines
      // of the spoken text at 13sp; a two-line text therefore gives shorter stones.
      stoneDp = MyDayRules.stoneDp(tall, height,
          WidgetText.lineDp(context, ink.sp(16)),
          lines * WidgetText.lineDp(context, ink.sp(13)));
      // Tall shows the next-event stone plus the routine stone unless routines are switched off;
      // short asks MyDayRules how many stones fit across the width.
      int shown = tall ? (routinesOff ? 1 : 2) : MyDayRules.stonesAcross(widgetWidthDp, routinesOff);
      // Both must be set before the stones are built, since stone divides its inner room from
      // them.
      stoneWidthDp = MyDayRules.stoneWidthDp(widgetWidthDp, shown);
      labelRoomDp = MyDayRules.labelRoomDp(stoneWidthDp);

      RemoteViews v = paper(tall ? R.layout.widget_myday_tall : R.layout.widget_myday);
      top(v, tall);
      // Clears the container so only the stones added below appear.
      v.removeAllViews(R.id.myday_stones);
      if (tall) {
        // Tall: event and routine stones on top, the task list below.
        v.addView(R.id.myday_stones, nextStone(true));
        if (!routinesOff) v.addView(R.id.myday_stones, routineStone(true));
        v.removeAllViews(R.id.myday_lower);
        v.addView(R.id.myday_lower, tasksStone(height));
      } else {
        // Short: a row of stones, the routine one only when three fit.
        v.addView(R.id.myday_stones, nextStone(false));
        v.addView(R.id.myday_stones, taskStone());
        // The routine stone is the third one in the short row, so it is added only when three
        // stones fit across.
        if (MyDayRules.stonesAcross(widgetWidthDp, routinesOff) == 3) {
          v.addView(R.id.myday_stones, routineStone(false));
        }
      }
      return v;
    }

    // Every paper colour is a light/dark pair.
    private void paperColour(RemoteViews v, int id, String method, int light, int dark) {
      // All paper colours go through the tasks paint, so the page follows that paint's light/dark
      // handling.
      tasksPaint.pair(v, id, method, light, dark);
    }

    private RemoteViews paper(int layout) {
      RemoteViews v = tasksPaint.views(context, layout);
      paperColour(v, R.id.myday_edge, "setColorFilter", paperLight.edge, paperDark.edge);
      paperColour(v, R.id.myday_paper, "setColorFilter", paperLight.background, paperDark.background);
      paperColour(v, R.id.myday_date, "setTextColor", paperLight.text, paperDark.text);
      paperColour(v, R.id.myday_line, "setTextColor", paperLight.text, paperDark.text);
      paperColour(v, R.id.myday_menu_icon, "setColorFilter", paperLight.text, paperDark.text);
      // The menu opens settings for this widget id only.
      v.setOnClickPendingIntent(R.id.myday_menu, settings(context, widgetId));
      v.setContentDescription(R.id.myday_menu, "This widget\u2019s settings");
      return v;
    }

    // The top band: the date, Brae's line (in a bubble when tall and the
    // line is his), and his figure.
    private void top(RemoteViews v, boolean tall) {
      v.setTextViewText(R.id.myday_date, MyDayRules.longDate(today));
      // The bubble needs both room (tall) and a line that is the figure's own; otherwise the plain
      // line view carries the text.
      boolean bubble = tall && say.his;
      v.setViewVisibility(R.id.myday_line, bubble ? View.GONE : View.VISIBLE);
      v.setViewVisibility(R.id.myday_bubble, bubble ? View.VISIBLE : View.GONE);
      if (bubble) {
        paperColour(v, R.id.bubble_border, "setColorFilter", paperLight.border, paperDark.border);
        paperColour(v, R.id.bubble_fill, "setColorFilter", paperLight.surface, paperDark.surface);
        paperColour(v, R.id.bubble_tail_border, "setColorFilter", paperLight.border, paperDark.border);
        paperColour(v, R.id.bubble_tail_fill, "setColorFilter", paperLight.surface, paperDark.surface);
        paperColour(v, R.id.bubble_words, "setTextColor", paperLight.text, paperDark.text);
        v.setTextViewText(R.id.bubble_words, say.line);
      } else {
        v.setTextViewText(R.id.myday_line, say.line);
      }

      int figure = poseDrawing(say.pose);
      // Beside the line when short, the big figure when tall.
      v.setViewVisibility(R.id.myday_brae, tall || figure == 0 ? View.GONE : View.VISIBLE);
      v.setViewVisibility(R.id.myday_brae_big, tall && figure != 0 ? View.VISIBLE : View.GONE);

      PendingIntent openDashboard = open(context, "/dashboard/");
      if (figure != 0) {
        int figureId = tall ? R.id.myday_brae_big : R.id.myday_brae;
        v.setImageViewResource(figureId, figure);
        v.setOnClickPendingIntent(figureId, openDashboard);
        // When the summary has no home section the figure is described by the default name.
        String name = summary.home == null ? "Brae" : summary.home.name;
        String mood = say.his ? name + " says: " + MyDayRules.sentence(say.line)
            : MyDayRules.sentence(name);
        v.setContentDescription(figureId, mood + " Open Snod");
      }
      // The words area always opens the dashboard, even when no figure is shown.
      v.setOnClickPendingIntent(R.id.myday_words, openDashboard);
      v.setContentDescription(R.id.myday_words,
          MyDayRules.longDate(today) + ". " + MyDayRules.sentence(say.line) + " Open Snod");
    }

    // The drawable for Brae's pose; 0 when there is no pose.
    private int poseDrawing(String pose) {
      // A null pose means no figure; any unknown non-null pose string falls to the idle drawing,
      // so it still shows one.
      if (pose == null) return 0;
      switch (pose) {
        case "cheer": return R.drawable.widget_brae_cheer;
        case "yawn": return R.drawable.widget_brae_yawn;
        case "wave": return R.drawable.widget_brae_wave;
        case "asleep": return R.drawable.widget_brae_asleep;
        default: return R.drawable.widget_brae_idle;
      }
    }

    // A locked face, a sign-in prompt or a missing database: still a
    // piece of paper, with just a message.
    private RemoteViews paperMessage(String message) {
      // Always the short layout; the date slot holds the widget's name instead of a date and no
      // stones are drawn.
      RemoteViews v = paper(R.layout.widget_myday);
      v.setTextViewText(R.id.myday_date, MyDayRules.NAME);
      v.setViewVisibility(R.id.myday_line, View.VISIBLE);
      v.setViewVisibility(R.id.myday_bubble, View.GONE);
      v.setTextViewText(R.id.myday_line, message);
      v.setViewVisibility(R.id.myday_brae, View.GONE);
      v.setViewVisibility(R.id.myday_brae_big, View.GONE);
      v.removeAllViews(R.id.myday_stones);
      // Both the words and the emptied stone area open the app root, the one place that can
      // resolve lock, sign-in or database states.
      PendingIntent openApp = open(context, "/");
      v.setOnClickPendingIntent(R.id.myday_words, openApp);
      v.setOnClickPendingIntent(R.id.myday_stones, openApp);
      v.setContentDescription(R.id.myday_words, "My day. " + message);
      return v;
    }

    // One stone: a glyph, a label, and up to three rows below it: `big`,
    // `title` (up to two lines) and `foot` (one line, maybe with an icon).
    private RemoteViews stone(WidgetPaint signal, int glyph, String label, String big,
                              String title, String foot, boolean footIcon,
                              String open, String talkBack) {
      // The plain form is for stones without a tick; it passes tickable as false.
      return stone(signal, glyph, label, big, title, foot, footIcon, false, open, talkBack);
    }

    private RemoteViews stone(WidgetPaint signal, int glyph, String label, String big,
                              String title, String foot, boolean footIcon, boolean tickable,
                              String open, String talkBack) {
      RemoteViews s = signal.views(context, R.layout.widget_myday_stone);
      signal.tint(s, R.id.stone_edge, x -> x.edge);
      signal.tint(s, R.id.stone_fill, x -> x.fill);
      signal.tint(s, R.id.stone_glyph, x -> x.on);
      s.setImageViewResource(R.id.stone_glyph, glyph);

      signal.text(s, R.id.stone_label, x -> x.on);
      s.setTextViewText(R.id.stone_label, label);
      // The label's height depends on how it fits: beside the glyph, wrapped over two lines, or
      // set smaller. The glyph is drawn only for the first two of these.
      float labelLineDp = WidgetText.lineDp(context, signal.sp(MyDayRules.LABEL_SP));
      MyDayRules.LabelFit labelFit = MyDayRules.labelFit(
          WidgetText.widthDp(context, label, signal.sp(MyDayRules.LABEL_SP), true),
          labelRoomDp, MyDayRules.oneWord(label));
      // The glyph shows only when the label sits beside it or wraps.
      boolean drawGlyph = labelFit == MyDayRules.LabelFit.BESIDE
          || labelFit == MyDayRules.LabelFit.TWO_LINES;
      s.setViewVisibility(R.id.stone_glyph, drawGlyph ? View.VISIBLE : View.GONE);
      int labelLines = labelFit == MyDayRules.LabelFit.TWO_LINES
          ? WidgetText.lines(context, label, signal.sp(MyDayRules.LABEL_SP), true, labelRoomDp, 2) : 1;
      s.setInt(R.id.stone_label, "setMaxLines", labelLines);
      // For SMALLER, MyDayRules searches a size whose measured width fits the label room;
      // otherwise the label keeps LABEL_SP.
      int labelSp = labelFit == MyDayRules.LabelFit.SMALLER
          ? MyDayRules.smallerLabelSp(labelRoomDp, size -> WidgetText.widthDp(context, label, signal.sp(size), true))
          : MyDayRules.LABEL_SP;
      s.setTextViewTextSize(R.id.stone_label, TypedValue.COMPLEX_UNIT_SP, signal.sp(labelSp));
      // A smaller label always takes one line at its own size; the others take one or two lines at
      // LABEL_SP.
      float labelDp = labelFit == MyDayRules.LabelFit.SMALLER
          ? WidgetText.lineDp(context, signal.sp(labelSp))
          : labelLines * labelLineDp;

      signal.text(s, R.id.stone_big, x -> x.on);
      signal.text(s, R.id.stone_title, x -> x.on);
      signal.text(s, R.id.stone_foot, x -> x.on);
      // An empty or null foot takes no height; a present foot reserves at least 14dp even when a
      // 13sp line measures less.
      boolean wantsFoot = foot != null && !foot.isEmpty();
      float footDp = wantsFoot ? Math.max(14f, WidgetText.lineDp(context, signal.sp(13))) : 0f;
      // Text rows keep 18dp clear of the stone's width; a 120dp stone leaves 102dp for them.
      float inner = stoneWidthDp - 18f;
      // A whole figure always stays on one line.
      boolean wholeFigure = MyDayRules.wholeFigure(big);
      // The big text's size is solved to fit the stone's inner width.
      int bigSp = big == null || big.isEmpty() ? MyDayRules.BIG_SP : MyDayRules.bigSp(big, inner,
          size -> WidgetText.widthDp(context, big, signal.sp(size), true));
      s.setTextViewTextSize(R.id.stone_big, TypedValue.COMPLEX_UNIT_SP, signal.sp(bigSp));
      float bigLineDp = WidgetText.lineDp(context, signal.sp(bigSp));
      // The big row's line cap comes from the height left after label and foot; a whole figure is
      // held to one line.
      int bigCap = wholeFigure ? 1 : MyDayRules.bigLines(stoneDp, labelDp, bigLineDp, footDp);
      int bigLines = big == null || big.isEmpty() ? 0
          : wholeFigure ? 1 : WidgetText.lines(context, big, signal.sp(MyDayRules.BIG_SP), true, inner, bigCap);
      float titleLineDp = WidgetText.lineDp(context, signal.sp(14));
      // A tickable stone leaves 25dp beside the title for the tick, so its title wraps narrower.
      int titleLines = title == null || title.isEmpty()
          ? 0 : WidgetText.lines(context, title, signal.sp(14), false, inner - (tickable ? 25 : 0), 2);
      // How many lines of each row the stone's height leaves room for.
      MyDayRules.Under room = MyDayRules.under(stoneDp,
          drawGlyph ? Math.max(16f, labelDp) : labelDp, bigLines, bigLineDp,
          titleLines, titleLineDp, tickable, wantsFoot, footDp);

      shown(s, R.id.stone_big, room.bigLines > 0 ? big : null);
      // When the room holds fewer lines than the text needs, the view is capped at the room's
      // count (at least 1); e.g. three lines needed and two of room gives two. Otherwise the big
      // row keeps its cap.
      s.setInt(R.id.stone_big, "setMaxLines", room.bigLines < bigLines ? Math.max(1, room.bigLines) : bigCap);
      shown(s, R.id.stone_title, room.titleLines > 0 ? title : null);
      s.setInt(R.id.stone_title, "setMaxLines", room.titleLines < titleLines ? Math.max(1, room.titleLines) : 2);
      // The tick goes with the title; if the title row has no room, the tick is hidden too.
      s.setViewVisibility(R.id.stone_tick, tickable && room.titleLines > 0 ? View.VISIBLE : View.GONE);
      shown(s, R.id.stone_foot, room.foot ? foot : null);
      s.setViewVisibility(R.id.stone_foot_icon, footIcon && room.foot ? View.VISIBLE : View.GONE);
      signal.tint(s, R.id.stone_foot_icon, x -> x.on);

      // The whole stone opens its app path; the tick, when shown, carries its own intent.
      s.setOnClickPendingIntent(R.id.stone, open(context, open));
      s.setContentDescription(R.id.stone, talkBack);
      return s;
    }

    /**
     * A null or empty text hides the view and leaves its old text unset.
     */
    private static void shown(RemoteViews v, int id, String text) {
      boolean showing = text != null && !text.isEmpty();
      v.setViewVisibility(id, showing ? View.VISIBLE : View.GONE);
      if (showing) v.setTextViewText(id, text);
    }

    private static String titleOf(WidgetSummary.Event event) {
      // The emoji, when present, leads the title with one space.
      return event.emoji == null || event.emoji.isEmpty()
          ? event.title : event.emoji + " " + event.title;
    }

    // The next event. An unknown future never reads as "Nothing coming up".
    private RemoteViews nextStone(boolean tall) {
      int glyph = R.drawable.widget_glyph_calendar;
      // Without a summary for today the stone says the data is stale and opens the app root, not
      // the calendar.
      if (!covers) {
        return stone(calendarPaint, glyph, "Next", null, CalendarWidgetRules.STALE, null, false,
            "/", "Next. " + CalendarWidgetRules.STALE);
      }
      // No next event only means "nothing ahead" when the summary knows the day NEXT_DAYS ahead;
      // otherwise the gap is unknown and reads as stale.
      if (next == null && !summary.knows(CalendarWidgetRules.plusDays(todayIso, CalendarWidgetRules.NEXT_DAYS))) {
        return stone(calendarPaint, glyph, "Next", null, CalendarWidgetRules.STALE, null, false,
            "/", "Next. " + CalendarWidgetRules.STALE);
      }
      if (next == null) {
        return stone(calendarPaint, glyph, "Next", null, MyDayRules.NOTHING_AHEAD, null, false,
            "/app/calendar/", "Next. Nothing coming up. Open Calendar");
      }
      boolean today = next.day.equals(todayIso);
      String when = CalendarWidgetRules.when(next, now, todayIso, twelve);
      // Only an event today whose time text starts with "in " or equals "now" counts as soon.
      String soon = today && (when.startsWith("in ") || when.equals("now")) ? when : null;
      String label = today ? "Next" : CalendarWidgetRules.dayHeading(next.day, todayIso);
      // Tall stones have no foot, so soon joins the label after a middle dot, as in "Next · now";
      // short stones show it in the foot instead.
      String shownLabel = tall && soon != null ? label + " \u00b7 " + soon : label;
      String clock = CalendarWidgetRules.clock(next.start, twelve);
      // An event with its own open path uses it; otherwise the calendar opens on that event's day.
      String open = next.open != null ? next.open : "/app/calendar/?date=" + next.day;
      // The spoken text adds soon only when it is not already part of the label.
      String talkBack = shownLabel + ". " + clock + " " + titleOf(next) + (soon != null && !tall ? ", " + soon : "")
          + ". Open in Snod";
      return stone(calendarPaint, glyph, shownLabel, clock, titleOf(next), tall ? null : soon,
          false, open, talkBack);
    }

    // The first open task, with a tick to complete it.
    private RemoteViews taskStone() {
      int glyph = R.drawable.widget_glyph_tasks;
      TasksWidgetRules.Row first = null;
      // Rows hold done tasks too; the stone shows the first row not done.
      for (TasksWidgetRules.Row row : rows) {
        if (!row.done) { first = row; break; }
      }
      if (first == null) {
        // With nothing open, the title tells apart a day with tasks already done from a day with
        // none due, and the foot counts what was done today.
        String title = counts.done > 0 ? MyDayRules.TASKS_DONE : MyDayRules.NOTHING_DUE;
        String foot = TasksWidgetRules.doneToday(counts);
        return stone(tasksPaint, glyph, "Tasks", null, title, foot, false, "/app/tasks/",
            "Tasks. " + title + ". Open Tasks");
      }
      String due = TasksWidgetRules.dueLabel(first.due, todayIso);
      String label = MyDayRules.toDo(counts.open);
      String talkBack = label + ". " + first.title + (due != null ? ", due " + due : "") + ". Open Tasks";
      RemoteViews s = stone(tasksPaint, glyph, label, null, first.title, due, false, true,
          "/app/tasks/", talkBack);
      // The stone layout also carries the done marks used by the routine stone, so the tick ring
      // is shown and the done marks hidden explicitly.
      s.setViewVisibility(R.id.stone_tick_ring, View.VISIBLE);
      s.setViewVisibility(R.id.stone_done_ring, View.GONE);
      s.setViewVisibility(R.id.stone_done_dot, View.GONE);
      s.setViewVisibility(R.id.stone_done_check, View.GONE);
      tasksPaint.tint(s, R.id.stone_tick_ring, x -> x.on);
      // The tick completes this first open task through the shared tick intent.
      s.setOnClickPendingIntent(R.id.stone_tick, SnodWidgetProvider.tick(context, first.id, false));
      s.setContentDescription(R.id.stone_tick, TasksWidgetRules.tickLabel(first));
      return s;
    }

    private RemoteViews routineStone(boolean tall) {
      int glyph = R.drawable.widget_glyph_routines;
      if (!covers) {
        return stone(routinesPaint, glyph, "Routines", null, CalendarWidgetRules.STALE, null,
            false, "/", "Routines. " + CalendarWidgetRules.STALE);
      }
      // A null routine means either none are on today or every one is done; the two cases are told
      // apart below.
      WidgetSummary.Routine next = MyDayRules.nextRoutine(routinesToday);
      if (next == null) {
        if (routinesToday.isEmpty()) {
          return stone(routinesPaint, glyph, "Routines", null, MyDayRules.NO_ROUTINES, null, false,
              "/app/rituals/", "Routines. None today. Open Routines");
        }
        // Every routine done: the done ring, dot and check instead of the tick ring.
        String title = MyDayRules.routinesDone(routinesToday);
        RemoteViews s = stone(routinesPaint, glyph, "Routines", null, title, null, false, true,
            "/app/rituals/", "Routines. " + title + ". Open Routines");
        s.setViewVisibility(R.id.stone_tick_ring, View.GONE);
        s.setViewVisibility(R.id.stone_done_ring, View.VISIBLE);
        s.setViewVisibility(R.id.stone_done_dot, View.VISIBLE);
        s.setViewVisibility(R.id.stone_done_check, View.VISIBLE);
        routinesPaint.tint(s, R.id.stone_done_ring, x -> x.on);
        routinesPaint.tint(s, R.id.stone_done_dot, x -> x.done);
        routinesPaint.tint(s, R.id.stone_done_check, x -> x.doneOn);
        return s;
      }
      // The start time is the label when the routine has one.
      String label = next.start >= 0 ? CalendarWidgetRules.clock(next.start, twelve) : "Routines";
      String foot = MyDayRules.routineLength(next, tall);
      String talkBack = label + ". " + next.name + (foot.isEmpty() ? "" : ", " + foot) + ". Open Routines";
      // Tall stones put the routine name in the big row; short ones put it in the title row.
      if (tall) {
        return stone(routinesPaint, glyph, label, next.name, null, foot, true, "/app/rituals/", talkBack);
      }
      return stone(routinesPaint, glyph, label, null, next.name, foot, true, "/app/rituals/", talkBack);
    }

    // Today's task list below the stones in the tall layout, built from the
    // same rows as the Tasks widget, with a foot for what was left out.
    private RemoteViews tasksStone(int height) {
      RemoteViews s = tasksPaint.views(context, R.layout.widget_myday_tasks);
      tasksPaint.tint(s, R.id.tasks_edge, x -> x.edge);
      tasksPaint.tint(s, R.id.tasks_fill, x -> x.fill);
      tasksPaint.tint(s, R.id.tasks_glyph, x -> x.on);
      tasksPaint.text(s, R.id.tasks_name, x -> x.on);
      tasksPaint.text(s, R.id.tasks_count, x -> x.on);
      tasksPaint.text(s, R.id.tasks_foot, x -> x.on);
      s.setTextViewText(R.id.tasks_name, TasksWidgetRules.title(TasksWidgetRules.Show.TODAY, null));
      String count = TasksWidgetRules.countLine(counts);
      s.setTextViewText(R.id.tasks_count, count);
      PendingIntent openTasks = open(context, "/app/tasks/");
      s.setOnClickPendingIntent(R.id.tasks_head, openTasks);
      // The head's description adds the count only when the count line is not empty.
      s.setContentDescription(R.id.tasks_head, "Open Tasks: Today" + (count.isEmpty() ? "" : ", " + count));

      s.removeAllViews(R.id.tasks_rows);
      // One FALSE per row, so no row is shown expanded.
      List<Boolean> opens = new ArrayList<>();
      for (int i = 0; i < rows.size(); i++) opens.add(Boolean.FALSE);
      // The fit is tried twice: once with the rows' own room and once with the foot's room added
      // as well.
      int rowCapDp = MyDayRules.roomForRows(height);
      TasksWidgetRules.Fit fit = TasksWidgetRules.fit(rows, opens, read.tasks.openTotal, rowCapDp, false);
      TasksWidgetRules.Fit roomier = TasksWidgetRules.fit(rows, opens, read.tasks.openTotal, rowCapDp + MyDayRules.TASKS_FOOT_DP, false);
      // When the foot's room would show every remaining row, spend it on
      // the rows and drop the foot.
      boolean stretched = counts.open > 0 && roomier.more == 0 && roomier.rows.size() > fit.rows.size();
      if (stretched) fit = roomier;
      // Whether any drawn row is expedited is passed to every row builder, so the rows can line up
      // with each other.
      boolean expedited = TasksWidgetRules.anyExpedited(fit.rows);
      int doneDrawn = 0;
      for (int i = 0; i < fit.rows.size(); i++) {
        TasksWidgetRules.Row row = fit.rows.get(i);
        // Done rows already drawn are left out of the all-done count; 5 done with 2 drawn gives
        // allDone(3).
        if (row.done) doneDrawn++;
        s.addView(R.id.tasks_rows, TaskRowViews.build(context, tasksPaint, look, todayIso,
            R.layout.widget_task_row, row, i, i == fit.rows.size() - 1, expedited, true));
      }
      String foot;
      if (rows.isEmpty()) {
        foot = MyDayRules.NOTHING_DUE;
      } else if (counts.open == 0) {
        // Nothing open: the foot counts the done tasks not drawn above.
        foot = MyDayRules.allDone(counts.done - doneDrawn);
      } else {
        // Otherwise the foot names only the open tasks the fit left out, and is empty when none
        // were.
        int more = MyDayRules.footMore(fit, rows, read.tasks.openTotal);
        foot = more > 0 ? TasksWidgetRules.moreLine(more) : "";
      }
      // A stretched list drops the foot entirely so its room goes to rows; an empty foot stays
      // INVISIBLE and keeps its space.
      s.setViewVisibility(R.id.tasks_foot, stretched ? View.GONE : foot.isEmpty() ? View.INVISIBLE : View.VISIBLE);
      s.setTextViewText(R.id.tasks_foot, foot);
      s.setOnClickPendingIntent(R.id.tasks_foot, openTasks);
      return s;
    }
  }

  @Override Drawing prepare(Context context, int widgetId, WidgetPrefs.Options options,
                            boolean hide, Calendar today) {
    // The ISO day is computed once and shared by the read, the rows and every date comparison.
    String todayIso = TasksWidgetRules.isoDay(today);
    WidgetDatabase.DayRead read;
    if (hide) {
      // A hidden face reads nothing.
      read = WidgetDatabase.DayRead.only(WidgetDatabase.State.READY);
    } else {
      // Done tasks are read from the start of today up to the start of tomorrow.
      String doneFrom = TasksWidgetRules.startOfDayStamp(today);
      String doneTo = TasksWidgetRules.startOfDayStamp(
          TasksWidgetRules.plusDays(today, 1));
      read = WidgetDatabase.myDay(context, todayIso, doneFrom, doneTo,
          WidgetPrefs.leftOut(context));
    }
    // The current time is taken once here, so every derived value and the redraw moment agree.
    return new DayDrawing(context, widgetId, options, hide, read, today,
        todayIso, System.currentTimeMillis());
  }
}
