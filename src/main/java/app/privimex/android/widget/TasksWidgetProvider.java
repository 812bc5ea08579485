/*
 * Builds the remote views for the tasks home-screen widget in two phases. In the first phase,
 * prepare reads the widget's options and picks the board, project or list/matrix path. It fetches
 * that path's data from WidgetDatabase, or an empty READY read when hide is set, and wraps
 * everything in a Drawing. In the second phase, build(width, height) on that Drawing turns the
 * captured read into views for the given size. Rows, counts, paint and link paths are worked out
 * once in each Drawing's constructor and reused by every build call. Each build checks, in order,
 * the hidden state, non-ready states, a gone list, and empty content before drawing rows, a
 * matrix, a card or board columns.
 */
package app.privimex.android.widget;

import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import app.privimex.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Snod Tasks widget: list, project, matrix and board views. */
public class TasksWidgetProvider extends SnodWidgetProvider {

    /**
     * Tells the base provider which widget kind this is; build passes the same WidgetKind.TASKS
     * constant to WidgetFrame.blocked.
     */
    @Override WidgetKind kind() { return WidgetKind.TASKS; }

    /**
     * The view option is tested board first, then project, and anything else falls through to the
     * list or matrix read. When hide is true no database call is made: a read fixed at READY
     * stands in, so the Drawing still has paint and state to render its blocked frame.
     */
    @Override Drawing prepare(Context context, int id, WidgetPrefs.Options options,
            boolean hide, Calendar today) {
        // Converts the stored show option and today's calendar day once, so every read and drawing
        // below uses the same day string.
        TasksWidgetRules.Show show = TasksWidgetRules.showOf(options.show());
        String todayIso = TasksWidgetRules.isoDay(today);
        TaskPickRules.Picks picks = TaskPickRules.picksOf(options::get);
        // Left-out entries are only consulted for non-LIST shows; a LIST show gets an empty list,
        // which also keeps the filter words empty.
        List<String> leftOut = show == TasksWidgetRules.Show.LIST
                ? new ArrayList<>() : WidgetPrefs.leftOut(context);
        // The filter words are only loaded when something is left out; an empty string here means
        // no filter note is drawn later.
        String filtered = leftOut.isEmpty() ? "" : WidgetPrefs.leftOutWords(context);

        // The board path returns before the parts option is parsed, since BoardDrawing never asks
        // for meta lines.
        if (TasksWidgetRules.VIEW_BOARD.equals(options.get("view"))) {
            // The upcoming span passed to the board read runs from today to today plus six days,
            // seven calendar days in all.
            WidgetDatabase.BoardRead board = hide ? WidgetDatabase.BoardRead.only(WidgetDatabase.State.READY)
                    : WidgetDatabase.board(context, show, options.listId(), todayIso,
                            TasksWidgetRules.isoDay(TasksWidgetRules.plusDays(today, 6)),
                            leftOut, options.get("group"), today, picks);
            // The per-widget board offset is passed in so paging can resume from the column the
            // user last stepped to.
            return new BoardDrawing(context, id, options, show, hide, board, todayIso,
                    WidgetPrefs.boardOffset(context, id));
        }

        // wantsMeta is derived from the chosen parts and handed to both the project read and the
        // list read.
        boolean wantsMeta = TasksWidgetRules.wantsMeta(
                TasksWidgetRules.partsOf(options.get("parts")));
        if (TasksWidgetRules.VIEW_PROJECT.equals(options.get("view"))) {
            WidgetDatabase.TasksRead read = hide
                    ? WidgetDatabase.TasksRead.only(WidgetDatabase.State.READY)
                    : WidgetDatabase.project(context, options.get("project"), todayIso, wantsMeta);
            // The project flag is set after the read, and also on the hidden placeholder, so
            // TasksDrawing picks project titles, messages and add targets in every case.
            read.project = true;
            // Project views pass empty filter words, so no left-out note appears in their corner
            // or empty message.
            return new TasksDrawing(context, id, options, show, hide, read, todayIso, "");
        }

        // The matrix flag goes into the read; TasksDrawing later groups rows into quadrants only
        // when read.matrix comes back set.
        boolean matrix = TasksWidgetRules.VIEW_MATRIX.equals(options.get("view"));
        // The third argument is fixed at true here because prepare has no size yet; build repeats
        // the check with the real layout.
        boolean scrolling = TasksWidgetRules.scrolls(
                options.get("rows"), WidgetList.available(), true);
        // Besides the seven-day day range, the list read gets start-of-day stamps for today and
        // tomorrow.
        WidgetDatabase.TasksRead read = hide ? WidgetDatabase.TasksRead.only(WidgetDatabase.State.READY)
                : WidgetDatabase.tasks(context, show, options.listId(), todayIso,
                        TasksWidgetRules.isoDay(TasksWidgetRules.plusDays(today, 6)),
                        TasksWidgetRules.startOfDayStamp(today),
                        TasksWidgetRules.startOfDayStamp(TasksWidgetRules.plusDays(today, 1)),
                        leftOut, matrix, scrolling ? 60 : WidgetDatabase.READ_AT_MOST, picks, wantsMeta);
        return new TasksDrawing(context, id, options, show, hide, read, todayIso, filtered);
    }

    /** Draws the list, project and matrix views. */
    private static final class TasksDrawing implements Drawing {
        final Context context;
        final int widgetId;
        final WidgetPrefs.Options choice;
        final TasksWidgetRules.Show show;
        final boolean hide;
        final WidgetDatabase.TasksRead read;
        final String todayIso;
        /**
         * Filter note for left-out items; empty when nothing is left out, and checked with isEmpty
         * rather than null.
         */
        final String hiddenWords;
        final Set<String> parts;
        /**
         * Read once from preferences and passed to every meta and spoken line built for a row.
         */
        final boolean waitingLook;
        /**
         * Open tasks plus tasks done today, each carrying its waiting-for state from the queue;
         * built once and reused by every build call.
         */
        final List<TasksWidgetRules.Row> rows;
        final TasksWidgetRules.Counts counts;
        final WidgetPaint paint;
        final String look;
        /**
         * Page opened by the header, scoped to the chosen list only for a LIST show.
         */
        final String tasksPath;
        final String addPath;
        /**
         * Non-null only in a project view with a non-empty project option; the header prefers it
         * over tasksPath.
         */
        final String projectPath;
        /**
         * Null unless the read came back as a matrix read; build uses null to choose between the
         * matrix and the plain rows.
         */
        final Map<MatrixRules.Quadrant, List<TasksWidgetRules.Row>> quadrants;

        TasksDrawing(Context context, int widgetId, WidgetPrefs.Options choice,
                TasksWidgetRules.Show show, boolean hide, WidgetDatabase.TasksRead read,
                String todayIso, String hiddenWords) {
            this.context = context;
            this.widgetId = widgetId;
            this.choice = choice;
            this.show = show;
            this.hide = hide;
            this.read = read;
            this.todayIso = todayIso;
            this.hiddenWords = hiddenWords;
            parts = TasksWidgetRules.partsOf(choice.get("parts"));
            waitingLook = WidgetPrefs.waitingLook(context);
            // The action queue is only loaded when the read has a user; without one the lambda
            // below returns null for every id, so an empty list suffices.
            List<WidgetActions.Entry> queue = read.user == null
                    ? new ArrayList<>() : WidgetQueue.all(context);
            String user = read.user;
            // The lambda maps each task id to its pending waiting-for entry from the queue, using
            // the read's user.
            rows = TasksWidgetRules.rows(read.open, read.doneToday, todayIso,
                    id -> user == null ? null
                            : WidgetActions.waitingFor(queue, id, user));
            // Counts combine the rows built here with the totals the read reported, so the header
            // count can exceed the rows shown.
            counts = TasksWidgetRules.counts(rows, read.openTotal,
                    read.overdueTotal, read.doneTotal);
            // The widget colour comes from the chosen colour, the show, the list and the list's
            // accent, with DEFAULT_COLOUR as the fallback.
            paint = new WidgetPaint(context,
                    TasksWidgetRules.colourOf(choice.colour(), show, choice.listId(),
                            read.listAccent),
                    TasksWidgetRules.DEFAULT_COLOUR);
            paint.textStep = choice.get("size");
            look = WidgetLooks.lookOf(choice.get("look"), read.usualLook);
            // An empty list id maps to the literal "inbox"; any other id is URL-encoded, so an id
            // such as "a b" becomes "a%20b" in the query.
            String listPath = choice.listId().isEmpty() ? "inbox" : Uri.encode(choice.listId());
            // Only a LIST show carries the list into the tasks and add links; other shows link to
            // the unscoped pages.
            tasksPath = show == TasksWidgetRules.Show.LIST
                    ? "/app/tasks/?list=" + listPath : "/app/tasks/";
            addPath = show == TasksWidgetRules.Show.LIST
                    ? "/app/tasks/?add=1&list=" + listPath : "/app/tasks/?add=1";
            String project = choice.get("project");
            projectPath = read.project && project != null && !project.isEmpty()
                    ? "/app/tasks/?project=" + Uri.encode(project) : null;
            // Quadrants are computed here rather than in build, so resizing only re-lays the same
            // grouping.
            quadrants = read.matrix ? matrixOf(read, rows, todayIso) : null;
        }

        /**
         * Places each not-done row into a quadrant. It first maps every open task id to its
         * eisenhower tag, so rows from tasks done today find no tag and get null. Each remaining
         * row's quadrant comes from its priority, due day, that tag, and the read's importance
         * threshold and urgent-day span. MatrixRules.group then collects rows per quadrant. With
         * duplicate task ids, the later task's tag wins the map entry.
         */
        private static Map<MatrixRules.Quadrant, List<TasksWidgetRules.Row>> matrixOf(
                WidgetDatabase.TasksRead read, List<TasksWidgetRules.Row> rows, String todayIso) {
            Map<String, String> eisenhower = new HashMap<>();
            for (TasksWidgetRules.Task task : read.open) {
                eisenhower.put(task.id, task.eisenhower);
            }
            List<MatrixRules.Placed> placed = new ArrayList<>();
            for (TasksWidgetRules.Row row : rows) {
                // Rows marked doneInSnod are left out of every quadrant, though they stay in rows
                // for counting elsewhere.
                if (row.doneInSnod) continue;
                placed.add(new MatrixRules.Placed(row,
                        MatrixRules.quadrantOf(row.priority, row.due, eisenhower.get(row.id),
                                read.importantFrom, read.urgentDays, todayIso)));
            }
            return MatrixRules.group(placed);
        }

        /**
         * A project view shows the project's title, or NAME when the read found no title; every
         * other view builds its title from the show, list name, topic and the "when" option.
         */
        private String headerName() {
            if (read.project) return read.projectTitle == null ? TasksWidgetRules.NAME : read.projectTitle;
            return TasksWidgetRules.title(show, read.listName, read.topic, choice.get("when"));
        }

        /**
         * One-line diagnostic of read state, open total, chosen look and query time.
         */
        @Override public String log() {
            return "state=" + read.state + " open=" + read.openTotal
                    + " look=" + look
                    + " query_ms=" + read.queryMs;
        }

        /**
         * Checked in order: hidden, a state other than READY or LIST_GONE, LIST_GONE, then no
         * rows. After that it draws a matrix, a single card, a scrolling list or a fixed set of
         * rows sized to fit the height.
         */
        @Override public RemoteViews build(int width, int height) {
            TasksWidgetRules.Layout layout = TasksWidgetRules.layoutOf(width, height);
            // CARD and NARROW layouts drop the count line and both add controls, and draw the
            // header in compact form.
            boolean compact = layout == TasksWidgetRules.Layout.CARD
                    || layout == TasksWidgetRules.Layout.NARROW;
            // The hidden frame is drawn before the state is looked at, with its last flag true;
            // real non-ready states below pass false.
            if (hide) {
                return WidgetFrame.blocked(context, paint, WidgetKind.TASKS,
                        R.drawable.widget_glyph_tasks, TasksWidgetRules.NAME, widgetId, read.state, true);
            }
            // LIST_GONE is let through because it gets a header and explanation rather than the
            // blocked frame.
            if (read.state != WidgetDatabase.State.READY
                    && read.state != WidgetDatabase.State.LIST_GONE) {
                return WidgetFrame.blocked(context, paint, WidgetKind.TASKS,
                        R.drawable.widget_glyph_tasks, TasksWidgetRules.NAME, widgetId, read.state, false);
            }
            RemoteViews views = WidgetFrame.frame(context, paint);
            PendingIntent press = settings(context, widgetId);
            String name = headerName();
            // For a gone list or project, the header links to the general tasks page, since the
            // scoped link would point at something that no longer exists.
            if (read.state == WidgetDatabase.State.LIST_GONE) {
                WidgetFrame.header(views, R.drawable.widget_glyph_tasks,
                        read.project ? TasksWidgetRules.NAME : name, null,
                        compact, open(context, "/app/tasks/"), null, press, TasksWidgetRules.NAME);
                WidgetFrame.Message message = new WidgetFrame.Message();
                message.words = read.project
                        ? TasksWidgetRules.PROJECT_GONE
                        : TasksWidgetRules.LIST_GONE;
                message.press = press;
                WidgetFrame.message(context, views, paint, message);
                return views;
            }
            PendingIntent headerPress = open(context,
                    projectPath == null ? tasksPath : projectPath);
            // The count line is omitted in compact layouts; the second link is the general tasks
            // page and the third opens this widget's settings.
            WidgetFrame.header(views, R.drawable.widget_glyph_tasks, choice.named(name),
                    compact ? null : TasksWidgetRules.countLine(counts), compact, headerPress,
                    open(context, "/app/tasks/"), press, TasksWidgetRules.NAME);
            String add = choice.get("add");
            // The "add" option selects a big button or a bar, and neither is drawn in compact
            // layouts.
            boolean bigAdd = !compact && "big".equals(add);
            boolean barAdd = !compact && "bar".equals(add);
            boolean large = layout == TasksWidgetRules.Layout.LARGE;
            // The rail only appears in the LARGE layout, and its level comes from the counts.
            if (large) WidgetFrame.rail(views, paint, TasksWidgetRules.railLevel(counts));
            // In a project view both add controls open the project page through headerPress
            // instead of the add link.
            if (barAdd) {
                WidgetFrame.bar(views, paint,
                        read.project ? TasksWidgetRules.ADD_STEP
                                : TasksWidgetRules.barWords(show, read.listName),
                        read.project ? headerPress : open(context, addPath));
            }
            if (bigAdd) {
                WidgetFrame.big(views, paint, read.project ? "New step" : "New task",
                        read.project ? headerPress : open(context, addPath));
            }
            // An empty row list shows the empty message even when the matrix view was chosen.
            if (rows.isEmpty()) return empty(views, layout, headerPress);
            if (quadrants != null) {
                // Compact layouts give the matrix zero room; the quadrant drawing then hides its
                // more line, since it requires a positive limit. A big add button takes 44 from
                // the room.
                int room = compact ? 0 : TasksWidgetRules.roomForRows(height, large, barAdd)
                        - (bigAdd ? 44 : 0);
                return matrix(views, room);
            }
            // The card shows only the first row, which exists because empty rows returned above.
            if (layout == TasksWidgetRules.Layout.CARD) return card(views);
            // Scrolling is re-decided here with the real layout: only LARGE passes true as the
            // third argument.
            if (TasksWidgetRules.scrolls(choice.get("rows"),
                    WidgetList.available(), layout == TasksWidgetRules.Layout.LARGE)) {
                return scrolling(views, width, layout, bigAdd, headerPress);
            }
            boolean narrow = layout == TasksWidgetRules.Layout.NARROW;
            // Line heights for the 16sp title and 13sp meta text, scaled through paint.sp, feed
            // the minimum row heights below.
            float line16 = WidgetText.lineDp(context, paint.sp(16));
            float line13 = WidgetText.lineDp(context, paint.sp(13));
            List<Boolean> twoLines = new ArrayList<>();
            List<Integer> minHeights = new ArrayList<>();
            for (TasksWidgetRules.Row row : rows) {
                boolean hasMeta = metaFor(row) != null;
                // Only LARGE layouts measure titles for wrapping; a row with a meta line is
                // already two lines tall.
                boolean two = !hasMeta && layout == TasksWidgetRules.Layout.LARGE
                        && needsTwoLines(row, width);
                twoLines.add(two || hasMeta);
                float floor = 12;
                // With a title line of 21.3 and a meta line of 17.1, a meta row needs max(56,
                // ceil(50.4)) = 56. A two-line title needs max(56, ceil(54.6)) = 56, and a single
                // line needs max(40, ceil(33.3)) = 40.
                int minimum = hasMeta
                        ? Math.max(56, (int) Math.ceil(line16 + line13 + floor))
                        : Math.max(two ? 56 : 40,
                                (int) Math.ceil((two ? 2 * line16 : line16) + floor));
                minHeights.add(minimum);
            }
            int roomForRows = TasksWidgetRules.roomForRows(height, large, barAdd);
            // fit trims the rows to roomForRows using these heights. Its last flag is true when a
            // big add button is present or filter words exist.
            TasksWidgetRules.Fit fit = TasksWidgetRules.fit(rows, twoLines, minHeights,
                    read.openTotal, roomForRows, bigAdd || !hiddenWords.isEmpty());
            // The expedited flag is taken over the fitted rows only, so hidden rows do not affect
            // how visible ones are drawn.
            boolean expedited = TasksWidgetRules.anyExpedited(fit.rows);
            for (int i = 0; i < fit.rows.size(); i++) {
                TasksWidgetRules.Row row = fit.rows.get(i);
                String meta = metaFor(row);
                // A meta line forces the meta layout; otherwise the fit's own two-line decision
                // picks between the two plain row layouts.
                int layoutId = meta != null ? R.layout.widget_task_row_meta
                        : fit.twoLines.get(i) ? R.layout.widget_task_row_two : R.layout.widget_task_row;
                // The last-row flag marks the final fitted row, and due labels are shown
                // everywhere except the NARROW layout.
                views.addView(R.id.widget_content, TaskRowViews.build(
                        context, paint, look, todayIso, layoutId, row, i,
                        i == fit.rows.size() - 1, expedited, !narrow, false,
                        parts, meta, spokenFor(row)));
            }
            // cornerLine merges the count of rows left out by the fit with the filter words; null
            // means no corner is drawn.
            String corner = TasksWidgetRules.cornerLine(fit.more, hiddenWords);
            if (corner != null) WidgetFrame.corner(views, corner, headerPress);
            return views;
        }

        /**
         * Fills a scrolling list of up to 60 rows. When WidgetList is unavailable, it returns the
         * frame with only its header and add controls already set.
         */
        private RemoteViews scrolling(RemoteViews views, int width,
                TasksWidgetRules.Layout layout, boolean add, PendingIntent press) {
            if (WidgetList.available()) {
                // subList returns a view of the first 60 rows, so nothing is copied.
                List<TasksWidgetRules.Row> shown = rows.size() > 60
                        ? rows.subList(0, 60) : rows;
                boolean expedited = TasksWidgetRules.anyExpedited(shown);
                List<WidgetList.Item> items = new ArrayList<>();
                for (int i = 0; i < shown.size(); i++) {
                    TasksWidgetRules.Row row = shown.get(i);
                    String meta = metaFor(row);
                    // Unlike the fixed path, every row is measured for wrapping here regardless of
                    // layout.
                    int layoutId = meta != null ? R.layout.widget_task_row_meta
                            : needsTwoLines(row, width)
                                    ? R.layout.widget_task_row_two : R.layout.widget_task_row;
                    items.add(new WidgetList.Item(row.id, TaskRowViews.build(context, paint,
                            look, todayIso, layoutId, row, i, i == shown.size() - 1,
                            expedited, true, true, parts, meta, spokenFor(row)), layoutId));
                }
                // Items are keyed by row id. When an add control is present, 44 is passed
                // alongside the list.
                WidgetList.inFrame(views, items, ListPress.pressTemplate(context),
                        add ? 44 : 0, choice.named(headerName()));
                // moreBeyond compares the shown rows with the open total, so the corner can report
                // tasks beyond the 60-row cap.
                String corner = TasksWidgetRules.cornerLine(
                        TasksWidgetRules.moreBeyond(shown, read.openTotal), hiddenWords);
                if (corner != null) WidgetFrame.corner(views, corner, press);
            }
            return views;
        }

        /**
         * Done rows never get a meta line; open rows pass their meta entry plus the read's effort,
         * topic and age switches to metaLine.
         */
        private String metaFor(TasksWidgetRules.Row row) {
            if (row.done) return null;
            return TasksWidgetRules.metaLine(read.meta.get(row.id),
                    parts, read.showEffort, read.showTopics, read.showAge,
                    todayIso, waitingLook);
        }

        /**
         * Same inputs as metaFor, run through spokenLine; the result is passed to
         * TaskRowViews.build alongside the visible meta.
         */
        private String spokenFor(TasksWidgetRules.Row row) {
            if (row.done) return null;
            return TasksWidgetRules.spokenLine(read.meta.get(row.id),
                    parts, read.showEffort, read.showTopics, read.showAge,
                    todayIso, waitingLook);
        }

        /**
         * Room for the title is the width minus a 56 avatar, a 17 gutter when a list colour is
         * shown, and an 8 margin. A due label then takes its measured width plus 18. For width 300
         * with a list colour and a 40-wide due label, that leaves 300-56-17-8-58 = 161. The title
         * is measured with at most 2 lines, so any result above 1 means two lines.
         */
        private boolean needsTwoLines(TasksWidgetRules.Row row, int width) {
            float avatar = 56;
            float gutter = (row.listColour != null
                    && parts.contains(TasksWidgetRules.PART_LIST) ? 17 : 0);
            float margin = 8;
            float titleRoom = width - avatar - gutter - margin;
            String due = !row.done && parts.contains(TasksWidgetRules.PART_DUE)
                    ? TasksWidgetRules.dueLabel(row.due, todayIso) : null;
            if (due != null) {
                titleRoom -= WidgetText.widthDp(context, due, paint.sp(13), true)
                        + 12 + 6;
            }
            return WidgetText.lines(context, row.title, paint.sp(16),
                    row.expedited(), titleRoom, 2) > 1;
        }

        private RemoteViews empty(RemoteViews views, TasksWidgetRules.Layout layout,
                PendingIntent press) {
            WidgetFrame.Message message = new WidgetFrame.Message();
            // The generic empty message is set first and then replaced in a project view.
            message.words = TasksWidgetRules.emptyMessage(show, choice.get("when"), read.filtered);
            if (read.project) {
                // With no project title, the message says there is no project and its press opens
                // settings; with a title, it uses noSteps and the header's press.
                message.words = read.projectTitle == null
                        ? TasksWidgetRules.NO_PROJECT
                        : TasksWidgetRules.noSteps(read.isProject);
                message.press = read.projectTitle == null ? settings(context, widgetId) : press;
                WidgetFrame.message(context, views, paint, message);
                return views;
            }
            // The done-today note and the filter words are joined with " · ", and either one can
            // stand alone when the other is empty.
            String met = TasksWidgetRules.doneToday(counts);
            if (!hiddenWords.isEmpty()) met = met == null || met.isEmpty()
                    ? hiddenWords : met + " · " + hiddenWords;
            message.meta = met;
            message.press = press;
            // The cheer image needs both the read's braeOn flag and a MEDIUM or LARGE layout.
            boolean space = layout == TasksWidgetRules.Layout.MEDIUM
                    || layout == TasksWidgetRules.Layout.LARGE;
            if (read.braeOn && space) message.brae = R.drawable.widget_brae_cheer;
            WidgetFrame.message(context, views, paint, message);
            return views;
        }

        /**
         * Shows the open count as a large figure with "to do", the figure meta line hidden when
         * empty, and only the first row below it.
         */
        private RemoteViews card(RemoteViews views) {
            RemoteViews card = paint.views(context, R.layout.widget_task_card);
            paint.text(card, R.id.card_figure, stone -> stone.on);
            paint.text(card, R.id.card_label, stone -> stone.on);
            paint.text(card, R.id.card_meta, stone -> stone.on);
            card.setTextViewText(R.id.card_figure, String.valueOf(counts.open));
            card.setTextViewText(R.id.card_label, "to do");
            String meta = TasksWidgetRules.figureMeta(counts);
            card.setViewVisibility(R.id.card_meta, meta.isEmpty() ? View.GONE : View.VISIBLE);
            card.setTextViewText(R.id.card_meta, meta);
            card.setOnClickPendingIntent(R.id.card_count, open(context, "/app/tasks/"));
            card.setContentDescription(R.id.card_count, counts.open + " to do. Open Tasks");
            // The short row overload is used, so this row gets no meta line, parts or spoken text.
            card.addView(R.id.card_rows, row(R.layout.widget_task_card_row, rows.get(0), 0,
                    true, false, true));
            views.addView(R.id.widget_content, card);
            return views;
        }

        /**
         * The first two quadrants go into the top well and the rest into the bottom. A gap view is
         * inserted before each odd-index quadrant, so each well reads quadrant, gap, quadrant.
         */
        private RemoteViews matrix(RemoteViews views, int room) {
            int limit = MatrixRules.rowsPerQuadrant(room);
            PendingIntent press = open(context, "/app/tasks/?tab=matrix");
            RemoteViews grid = paint.views(context, R.layout.widget_matrix);
            // Both wells are emptied first so only the quadrants added below appear.
            grid.removeAllViews(R.id.mx_top);
            grid.removeAllViews(R.id.mx_bottom);
            MatrixRules.Quadrant[] quadrants = MatrixRules.Quadrant.values();
            for (int i = 0; i < quadrants.length; i++) {
                int well = i < 2 ? R.id.mx_top : R.id.mx_bottom;
                if (i % 2 == 1) grid.addView(well, paint.views(context, R.layout.widget_matrix_gap));
                grid.addView(well, quadrant(quadrants[i], this.quadrants.get(quadrants[i]), limit, press));
            }
            views.addView(R.id.widget_content, grid);
            return views;
        }

        /**
         * Draws one quadrant: a tinted well and a colour line that falls back to the text colour
         * when the quadrant colour is lost on the background or cannot be marked. The header
         * counts only rows not done, and up to limit rows are listed. With limit 3 and 5 rows,
         * three are drawn and the more line reports 2.
         */
        private RemoteViews quadrant(MatrixRules.Quadrant kind, List<TasksWidgetRules.Row> rows,
                int limit, PendingIntent press) {
            RemoteViews cell = paint.views(context, R.layout.widget_matrix_q);
            cell.removeAllViews(R.id.mx_q_rows);
            paint.tint(cell, R.id.mx_q_well, stone -> stone.well);
            if (paint.lostOnStone(kind.colour) || !paint.mark(cell, R.id.mx_q_line, kind.colour)) {
                paint.tint(cell, R.id.mx_q_line, stone -> stone.on);
            }
            int open = 0;
            for (TasksWidgetRules.Row row : rows) if (!row.done) open++;
            cell.setTextViewText(R.id.mx_q_name, kind.title);
            cell.setTextViewText(R.id.mx_q_count, String.valueOf(open));
            paint.text(cell, R.id.mx_q_name, stone -> stone.on);
            paint.text(cell, R.id.mx_q_count, stone -> stone.on);
            cell.setOnClickPendingIntent(R.id.mx_q_head, press);
            cell.setContentDescription(R.id.mx_q_head, kind.title + ": " + open
                    + (open == 1 ? " task" : " tasks") + ". Open Tasks’ Matrix");
            int visible = Math.min(limit, rows.size());
            for (int i = 0; i < visible; i++) {
                cell.addView(R.id.mx_q_rows, row(R.layout.widget_task_row, rows.get(i), i,
                        i == visible - 1, false, false));
            }
            int more = rows.size() - visible;
            // When limit is 0 the more line stays hidden even though rows exist, leaving just the
            // header and count.
            cell.setViewVisibility(R.id.mx_q_more, more > 0 && limit > 0 ? View.VISIBLE : View.GONE);
            if (more > 0 && limit > 0) {
                cell.setTextViewText(R.id.mx_q_more, TasksWidgetRules.moreLine(more));
                paint.text(cell, R.id.mx_q_more, stone -> stone.on);
                cell.setOnClickPendingIntent(R.id.mx_q_more, press);
            }
            return cell;
        }

        /**
         * Shorter TaskRowViews.build overload without parts, meta or spoken text, shared by the
         * card and quadrant rows.
         */
        private RemoteViews row(int layout, TasksWidgetRules.Row row, int index, boolean last,
                boolean expedited, boolean showDue) {
            return TaskRowViews.build(context, paint, look, todayIso, layout, row,
                    index, last, expedited, showDue);
        }
    }

    /**
     * Draws the board view: rows sorted into one card list per board column. Then comes either a
     * fixed grid of columns with capped rows, or up to four scrolling column lists, both with a
     * pager when there are more columns than fit. The offset read in prepare picks the first
     * visible column, and the back and forward controls send boardStep intents.
     */
    private static final class BoardDrawing implements Drawing {
        final Context context;
        final int widgetId;
        final WidgetPrefs.Options choice;
        final TasksWidgetRules.Show show;
        final boolean hide;
        final WidgetDatabase.BoardRead read;
        final String todayIso;
        final int offset;
        final WidgetPaint paint;
        final String look;
        /**
         * One row list per entry of read.columns, in the same order, so a column index addresses
         * both lists.
         */
        final List<List<TasksWidgetRules.Row>> cards = new ArrayList<>();

        BoardDrawing(Context context, int widgetId, WidgetPrefs.Options choice,
                TasksWidgetRules.Show show, boolean hide, WidgetDatabase.BoardRead read,
                String todayIso, int offset) {
            this.context = context;
            this.widgetId = widgetId;
            this.choice = choice;
            this.show = show;
            this.hide = hide;
            this.read = read;
            this.todayIso = todayIso;
            this.offset = offset;
            paint = new WidgetPaint(context,
                    TasksWidgetRules.colourOf(choice.colour(), show, choice.listId(),
                            read.listAccent),
                    TasksWidgetRules.DEFAULT_COLOUR);
            paint.textStep = choice.get("size");
            look = WidgetLooks.lookOf(choice.get("look"), read.usualLook);
            List<WidgetActions.Entry> queue = read.user == null
                    ? new ArrayList<>() : WidgetQueue.all(context);
            String user = read.user;
            // Unlike TasksDrawing, every done task in the board read is included, not only those
            // done today.
            List<TasksWidgetRules.Row> rows = TasksWidgetRules.rows(read.open, read.done, todayIso,
                    id -> user == null ? null : WidgetActions.waitingFor(queue, id, user));
            // Each row goes to the column whose key equals its columnOf entry; a row with no
            // matching column appears in none.
            for (BoardRules.Column column : read.columns) {
                List<TasksWidgetRules.Row> cardRows = new ArrayList<>();
                for (TasksWidgetRules.Row row : rows) {
                    if (column.key.equals(read.columnOf.get(row.id))) cardRows.add(row);
                }
                cards.add(cardRows);
            }
        }

        /**
         * Diagnostic line with state, grouping, column count, open and done sizes, look and query
         * time.
         */
        @Override public String log() {
            return "state=" + read.state + " board=" + read.group
                    + " columns=" + read.columns.size()
                    + " open=" + read.open.size()
                    + " done=" + read.done.size()
                    + " look=" + look + " query_ms=" + read.queryMs;
        }

        /**
         * Follows the same hidden, non-ready and gone-list order as TasksDrawing, but the header
         * always opens the board tab and has no count line.
         */
        @Override public RemoteViews build(int width, int height) {
            TasksWidgetRules.Layout layout = TasksWidgetRules.layoutOf(width, height);
            boolean compact = layout == TasksWidgetRules.Layout.CARD
                    || layout == TasksWidgetRules.Layout.NARROW;
            if (hide) {
                return WidgetFrame.blocked(context, paint, WidgetKind.TASKS,
                        R.drawable.widget_glyph_tasks, TasksWidgetRules.NAME, widgetId, read.state, true);
            }
            if (read.state != WidgetDatabase.State.READY
                    && read.state != WidgetDatabase.State.LIST_GONE) {
                return WidgetFrame.blocked(context, paint, WidgetKind.TASKS,
                        R.drawable.widget_glyph_tasks, TasksWidgetRules.NAME, widgetId, read.state, false);
            }
            RemoteViews views = WidgetFrame.frame(context, paint);
            PendingIntent press = settings(context, widgetId);
            String name = TasksWidgetRules.title(show, read.listName, read.topic,
                    choice.get("when"));
            PendingIntent open = open(context, "/app/tasks/?tab=board");
            WidgetFrame.header(views, R.drawable.widget_glyph_tasks, choice.named(name), null,
                    compact, open, open(context, "/app/tasks/"), press, TasksWidgetRules.NAME);
            if (read.state == WidgetDatabase.State.LIST_GONE) {
                WidgetFrame.Message message = new WidgetFrame.Message();
                message.words = TasksWidgetRules.LIST_GONE;
                message.press = press;
                WidgetFrame.message(context, views, paint, message);
                return views;
            }
            String add = choice.get("add");
            boolean bigAdd = !compact && "big".equals(add);
            boolean barAdd = !compact && "bar".equals(add);
            String listPath = choice.listId().isEmpty() ? "inbox" : Uri.encode(choice.listId());
            String addPath = show == TasksWidgetRules.Show.LIST
                    ? "/app/tasks/?add=1&list=" + listPath : "/app/tasks/?add=1";
            if (barAdd) WidgetFrame.bar(views, paint, TasksWidgetRules.barWords(show, read.listName),
                    open(context, addPath));
            if (bigAdd) WidgetFrame.big(views, paint, "New task", open(context, addPath));

            // Counts rows across all columns; a board with no columns, or with columns but no
            // rows, shows the empty message, which opens the board.
            int tasks = 0;
            for (List<TasksWidgetRules.Row> column : cards) tasks += column.size();
            if (read.columns.isEmpty() || tasks == 0) {
                WidgetFrame.Message message = new WidgetFrame.Message();
                message.words = TasksWidgetRules.emptyMessage(show, choice.get("when"), read.filtered);
                message.press = open;
                WidgetFrame.message(context, views, paint, message);
                return views;
            }

            // Columns are fitted to the width less 16.
            int inner = width - 16;
            // Scrolling here needs a non-compact layout at least 300 tall.
            boolean scrolling = TasksWidgetRules.scrolls(choice.get("rows"),
                    WidgetList.available(), !compact && height >= 300);
            // Scrolling uses the four fixed list slots, so at most LIST_SLOTS.length columns show
            // at once.
            int fit = scrolling ? Math.min(LIST_SLOTS.length, BoardRules.columnsThatFit(inner))
                    : BoardRules.columnsThatFit(inner);
            int visible = Math.min(read.columns.size(), fit);
            // BoardRules.firstColumn turns the stored offset into the first visible column index,
            // given the visible and total column counts.
            int first = BoardRules.firstColumn(offset, visible, read.columns.size());
            boolean paged = read.columns.size() > visible;

            // The scrolling board hides the normal content area and shows the separate board-lists
            // container instead.
            if (scrolling && WidgetList.available()) {
                views.setViewVisibility(R.id.widget_content, View.GONE);
                views.setViewVisibility(R.id.widget_board_lists, View.VISIBLE);
                pager(views, R.id.bdl_bar, R.id.bdl_back, R.id.bdl_back_icon, R.id.bdl_where,
                        R.id.bdl_on, R.id.bdl_on_icon, paged, first, visible, read.columns.size());
                for (int i = 0; i < LIST_SLOTS.length; i++) {
                    // Slot i shows column first + i. Unused slots and the gap before each of them
                    // are hidden, and only the last visible column leaves footer room for a big
                    // add button.
                    boolean show = i < visible;
                    views.setViewVisibility(LIST_SLOTS[i][0],
                            show ? View.VISIBLE : View.GONE);
                    if (i > 0) views.setViewVisibility(LIST_GAPS[i - 1],
                            show ? View.VISIBLE : View.GONE);
                    int column = first + i;
                    if (show) listColumn(views, LIST_SLOTS[i], read.columns.get(column),
                            cards.get(column), bigAdd && i == visible - 1, open);
                }
                return views;
            }
            RemoteViews grid = paint.views(context, R.layout.widget_board);
            grid.removeAllViews(R.id.bd_cols);
            pager(grid, R.id.bd_bar, R.id.bd_back, R.id.bd_back_icon, R.id.bd_where,
                    R.id.bd_on, R.id.bd_on_icon, paged, first, visible, read.columns.size());
            // Room shrinks by 44 for a big add button and 44 more for the pager bar. The row limit
            // is then taken from the quadrant rule at double that room plus 4: for room 200,
            // rowsPerQuadrant(404).
            int roomForRows = TasksWidgetRules.roomForRows(height, false, barAdd)
                    - (bigAdd ? 44 : 0) - (paged ? 44 : 0);
            int rowLimit = MatrixRules.rowsPerQuadrant(roomForRows * 2 + 4);
            for (int i = first; i < first + visible; i++) {
                // A gap view goes before every column except the first visible one.
                if (i > first) grid.addView(R.id.bd_cols, paint.views(context, R.layout.widget_matrix_gap));
                grid.addView(R.id.bd_cols, column(read.columns.get(i), cards.get(i), rowLimit, open));
            }
            views.addView(R.id.widget_content, grid);
            return views;
        }

        /**
         * The bar is hidden when everything fits. Otherwise the label reads "3 of 7" for one
         * column or "3–4 of 7" for several. With first 2, visible 2 and total 5, that gives "3–4
         * of 5", both arrows visible, and forward described with the column at index 4. INVISIBLE
         * keeps the arrow's space so the label does not shift.
         */
        private void pager(RemoteViews cell, int bar, int back, int backIcon, int where,
                int forward, int forwardIcon, boolean paged, int first, int visible, int total) {
            cell.setViewVisibility(bar, paged ? View.VISIBLE : View.GONE);
            if (!paged) return;
            paint.tint(cell, backIcon, stone -> stone.on);
            paint.tint(cell, forwardIcon, stone -> stone.on);
            paint.text(cell, where, stone -> stone.on);
            cell.setTextViewText(where, visible == 1
                    ? (first + 1) + " of " + total
                    : (first + 1) + "–" + (first + visible) + " of " + total);
            cell.setViewVisibility(back, first > 0 ? View.VISIBLE : View.INVISIBLE);
            cell.setViewVisibility(forward,
                    first + visible >= total ? View.INVISIBLE : View.VISIBLE);
            cell.setOnClickPendingIntent(back, boardStep(context, widgetId, -1));
            cell.setOnClickPendingIntent(forward, boardStep(context, widgetId, 1));
            if (first > 0) cell.setContentDescription(back,
                    "Previous column: " + read.columns.get(first - 1).label);
            if (first + visible < total) cell.setContentDescription(forward,
                    "Next column: " + read.columns.get(first + visible).label);
        }

        /**
         * ids follow the LIST_SLOTS order: slot, well, line, head, name, count, list, more. The
         * header counts rows not done, up to 60 rows fill the list, and the more line reports any
         * rows past that cap.
         */
        private void listColumn(RemoteViews views, int[] ids, BoardRules.Column column,
                List<TasksWidgetRules.Row> rows, boolean addHere, PendingIntent press) {
            if (!WidgetList.available()) return;
            paint.tint(views, ids[1], stone -> stone.well);
            if (paint.lostOnStone(column.colour) || !paint.mark(views, ids[2], column.colour)) {
                paint.tint(views, ids[2], stone -> stone.on);
            }
            int open = 0;
            for (TasksWidgetRules.Row row : rows) if (!row.done) open++;
            views.setTextViewText(ids[4], column.label);
            views.setTextViewText(ids[5], String.valueOf(open));
            paint.text(views, ids[4], stone -> stone.on);
            paint.text(views, ids[5], stone -> stone.on);
            views.setOnClickPendingIntent(ids[3], press);
            views.setContentDescription(ids[3], column.label + ": " + open
                    + (open == 1 ? " task" : " tasks") + ". Open Tasks’ Board");
            List<TasksWidgetRules.Row> shown = rows.size() > 60 ? rows.subList(0, 60) : rows;
            List<WidgetList.Item> items = new ArrayList<>();
            for (int i = 0; i < shown.size(); i++) {
                items.add(new WidgetList.Item(shown.get(i).id,
                        TaskRowViews.build(context, paint, look, todayIso,
                                R.layout.widget_task_row, shown.get(i), i,
                                i == shown.size() - 1, false, false, true),
                        R.layout.widget_task_row));
            }
            WidgetList.fill(views, ids[6], items, ListPress.pressTemplate(context),
                    addHere ? 44 : 0, column.label);
            int more = rows.size() - shown.size();
            views.setViewVisibility(ids[7], more > 0 ? View.VISIBLE : View.GONE);
            if (more > 0) {
                views.setTextViewText(ids[7], TasksWidgetRules.moreLine(more));
                paint.text(views, ids[7], stone -> stone.on);
                views.setOnClickPendingIntent(ids[7], press);
            }
        }

        /**
         * Reuses the matrix quadrant layout as a board column header: colour line with the same
         * fallback, label and a count of rows not done, all opening the board.
         */
        private RemoteViews columnBox(BoardRules.Column column,
                List<TasksWidgetRules.Row> rows, PendingIntent press) {
            RemoteViews cell = paint.views(context, R.layout.widget_matrix_q);
            cell.removeAllViews(R.id.mx_q_rows);
            paint.tint(cell, R.id.mx_q_well, stone -> stone.well);
            if (paint.lostOnStone(column.colour) || !paint.mark(cell, R.id.mx_q_line, column.colour)) {
                paint.tint(cell, R.id.mx_q_line, stone -> stone.on);
            }
            int open = 0;
            for (TasksWidgetRules.Row row : rows) if (!row.done) open++;
            cell.setTextViewText(R.id.mx_q_name, column.label);
            cell.setTextViewText(R.id.mx_q_count, String.valueOf(open));
            paint.text(cell, R.id.mx_q_name, stone -> stone.on);
            paint.text(cell, R.id.mx_q_count, stone -> stone.on);
            cell.setOnClickPendingIntent(R.id.mx_q_head, press);
            cell.setContentDescription(R.id.mx_q_head, column.label + ": " + open
                    + (open == 1 ? " task" : " tasks") + ". Open Tasks’ Board");
            return cell;
        }

        /**
         * Adds up to limit rows under the column header. The more line needs both overflow and a
         * positive limit, as in the matrix quadrants.
         */
        private RemoteViews column(BoardRules.Column column, List<TasksWidgetRules.Row> rows,
                int limit, PendingIntent press) {
            RemoteViews cell = columnBox(column, rows, press);
            int visible = Math.min(limit, rows.size());
            for (int i = 0; i < visible; i++) {
                cell.addView(R.id.mx_q_rows, TaskRowViews.build(context, paint, look, todayIso,
                        R.layout.widget_task_row, rows.get(i), i,
                        i == visible - 1, false, false));
            }
            int more = rows.size() - visible;
            cell.setViewVisibility(R.id.mx_q_more, more > 0 && limit > 0 ? View.VISIBLE : View.GONE);
            if (more > 0 && limit > 0) {
                cell.setTextViewText(R.id.mx_q_more, TasksWidgetRules.moreLine(more));
                paint.text(cell, R.id.mx_q_more, stone -> stone.on);
                cell.setOnClickPendingIntent(R.id.mx_q_more, press);
            }
            return cell;
        }

        /**
         * Four scrolling column slots, each holding view ids in the index order listColumn reads
         * them.
         */
        private final int[][] LIST_SLOTS = {
                {R.id.bdl_c0, R.id.bdl_c0_well, R.id.bdl_c0_line, R.id.bdl_c0_head,
                        R.id.bdl_c0_name, R.id.bdl_c0_count, R.id.bdl_c0_list, R.id.bdl_c0_more},
                {R.id.bdl_c1, R.id.bdl_c1_well, R.id.bdl_c1_line, R.id.bdl_c1_head,
                        R.id.bdl_c1_name, R.id.bdl_c1_count, R.id.bdl_c1_list, R.id.bdl_c1_more},
                {R.id.bdl_c2, R.id.bdl_c2_well, R.id.bdl_c2_line, R.id.bdl_c2_head,
                        R.id.bdl_c2_name, R.id.bdl_c2_count, R.id.bdl_c2_list, R.id.bdl_c2_more},
                {R.id.bdl_c3, R.id.bdl_c3_well, R.id.bdl_c3_line, R.id.bdl_c3_head,
                        R.id.bdl_c3_name, R.id.bdl_c3_count, R.id.bdl_c3_list, R.id.bdl_c3_more}
        };
        /**
         * Gap i-1 sits before slot i, so slot 0 has no gap.
         */
        private final int[] LIST_GAPS = {R.id.bdl_gap1, R.id.bdl_gap2, R.id.bdl_gap3};
    }
}
