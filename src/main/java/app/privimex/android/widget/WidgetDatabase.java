/*
 * Reads the app's SQLCipher database, read-only, to build the data each home-screen widget draws:
 * calendar summary rows, task lists and projects, kanban boards, notes, note lists and focus
 * rounds. Every public read starts with open, which checks the file, the signed-in account and the
 * database's owner row before handing back a Reader. The read then runs inside try-with-resources,
 * so the connection closes when the read ends. A state other than READY becomes an empty result
 * through the result class's only factory, and a RuntimeException thrown during the read becomes
 * NEEDS_APP. The task reads meet in tasksFrom, which builds one SQL scope string with a matching
 * positional argument array and reuses both for the totals, the open cards and the done cards.
 * Smart picks that narrow or sort run in Java on a wider read; picks that do neither leave the
 * counting to SQL.
 */
package app.privimex.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import net.zetetic.database.DatabaseErrorHandler;
import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads the app's SQLite file for the widgets, read-only, through SQLCipher.
 *
 * Every read is scoped to the user the database belongs to: {@link #open} refuses unless the
 * database's device_owner is exactly the signed-in account.
 */
final class WidgetDatabase {
    /**
     * Log tag shared by every warning and error this class writes.
     */
    private static final String TAG = "SnodWidget";

    /** The database file's name. */
    static final String FILE_NAME = "snod.sqliteSQLite.db";

    /** The usual cap on cards read per list. */
    static final int READ_AT_MOST = 24;
    /** The Matrix's and the smart pick's cap on rows read. */
    static final int MATRIX_READ_AT_MOST = 400;
    /** The cap on a project's steps. */
    static final int STEPS_AT_MOST = 60;
    /** Candidate notes read off the cursor to find one that still has items. */
    static final int NOTES_LOOKED_AT = 200;

    /** Open-card order: dated first, by day, then priority, then age. */
    private static final String ORDER =
            " ORDER BY due_date IS NULL, substr(due_date, 1, 10), " +
                    "CASE priority WHEN 'expedited' THEN 0 WHEN 'urgent' THEN 1 " +
                    "WHEN 'high' THEN 2 WHEN 'medium' THEN 3 WHEN 'low' THEN 4 " +
                    "ELSE 5 END, created_at, id";

    /** The five columns {@link #taskOf} reads first. */
    private static final String ROW_COLUMNS =
            "id, title, substr(due_date, 1, 10), priority, " +
                    "(SELECT accent FROM task_lists WHERE task_lists.id = tasks.list_id)";

    /** The smart pick's fields, read after ROW_COLUMNS and eisenhower. */
    private static final String PICK_COLUMNS =
            "created_at, work_state, effort, category, topics";

    /**
     * Holds only static members and nested types; the private constructor stops anyone from
     * creating an instance.
     */
    private WidgetDatabase() {}

    /**
     * SQLite corruption is only logged: the default handler would delete the file.
     */
    private static final DatabaseErrorHandler KEEP_FILE = (db, cause) ->
            Log.e(TAG, "SQLite reported corruption; the file is left alone: "
                    + (cause == null ? "" : cause.getMessage()));

    /** Loads the native SQLCipher library once per process. */
    private static boolean libraryLoaded = false;

    /**
     * synchronized so that two widget updates on different threads cannot both load the library;
     * the flag is read and written only under this lock. open calls this before openDatabase
     * because the SQLCipher classes run on the native code.
     */
    private static synchronized void loadLibrary() {
        if (!libraryLoaded) {
            System.loadLibrary("sqlcipher");
            libraryLoaded = true;
        }
    }

    /** What one open hands back: READY with its connection, or the reason it stopped. */
    static final class Opened {
        final State state;
        final Reader reader;   // non-null exactly when state == READY

        Opened(State state, Reader reader) {
            this.state = state;
            this.reader = reader;
        }
    }

    /**
     * The outcome every read reports: READY when rows were read, NO_DATABASE when the file is
     * absent, SIGNED_OUT when WidgetPrefs has no account, NEEDS_APP when the owner differs or the
     * open or a read throws, and LIST_GONE when a pinned list, project, note or folder is no
     * longer found.
     */
    enum State {
        READY,
        NO_DATABASE,
        SIGNED_OUT,
        NEEDS_APP,
        LIST_GONE
    }

    /** One READY connection: the database, its owner and when the read started. */
    static final class Reader implements AutoCloseable {
        /**
         * Owned by this Reader: close() closes it, so each read uses it only inside the
         * try-with-resources block that holds the Reader.
         */
        final SQLiteDatabase db;
        final String user;
        /**
         * Taken at the top of open, before the file check, so elapsed() covers opening and the
         * owner check as well as the queries.
         */
        final long started;

        Reader(SQLiteDatabase db, String user, long started) {
            this.db = db;
            this.user = user;
            this.started = started;
        }

        /**
         * For example, started at 1000 and elapsedRealtime now at 1350 gives 350 ms. The monotonic
         * clock keeps the value correct if the wall clock changes.
         */
        long elapsed() {
            return SystemClock.elapsedRealtime() - started;
        }

        @Override
        public void close() {
            db.close();
        }
    }

    /**
     * Checks the file, the signed-in account and the database's owner before every
     * read; nothing is cached.
     */
    static Opened open(Context context) {
        // Taken before any work so that the reported query time includes the open itself.
        long started = SystemClock.elapsedRealtime();
        File file = context.getDatabasePath(FILE_NAME);
        // The file check comes before the account check, so a missing file reports NO_DATABASE
        // even when no one is signed in.
        if (!file.exists()) return new Opened(State.NO_DATABASE, null);
        String user = WidgetPrefs.account(context);
        // A null account stops the read before the native library is loaded or the file is
        // touched.
        if (user == null) return new Opened(State.SIGNED_OUT, null);

        loadLibrary();
        SQLiteDatabase db = null;
        try {
            // Opened read-only with KEEP_FILE as the corruption handler, so a corrupt page is
            // logged and the file stays on disk.
            db = SQLiteDatabase.openDatabase(
                    file.getAbsolutePath(), "", null,
                    SQLiteDatabase.OPEN_READONLY, KEEP_FILE, null);

            // Wait up to two seconds for a writer's lock instead of failing at once.
            Cursor busy = db.rawQuery("PRAGMA busy_timeout = 2000", null);
            try {
                busy.moveToFirst();
            } finally {
                busy.close();
            }

            // owner stays null when device_owner has no row or its user_id is NULL;
            // user.equals(null) is then false and the read stops with NEEDS_APP.
            String owner = null;
            Cursor cursor = db.rawQuery("SELECT user_id FROM device_owner LIMIT 1", null);
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) owner = cursor.getString(0);
            } finally {
                cursor.close();
            }

            // An exact, case-sensitive match between the signed-in account and the stored owner.
            // Any other value closes the connection right away, so no rows of another account are
            // read.
            if (!user.equals(owner)) {
                db.close();
                return new Opened(State.NEEDS_APP, null);
            }
            // The connection outlives the check: the reads borrow it.
            return new Opened(State.READY, new Reader(db, user, started));
        } catch (RuntimeException e) {
            Log.w(TAG, "open failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            // db is still null when openDatabase itself threw, so only a connection that was
            // actually opened gets closed.
            if (db != null) db.close();
            // A failed open reports the same state as a mismatched owner, so the widget shows one
            // prompt for both.
            return new Opened(State.NEEDS_APP, null);
        }
    }

    /** This account's own usual tile look (its profiles row); null when nothing's
     * written yet. */
    static String usualLook(Reader reader) {
        // Bound to reader.user, so only this account's profile row is read. Only the first row
        // counts, and a missing row or a NULL column both give null.
        Cursor cursor = reader.db.rawQuery(
                "SELECT tile_look FROM profiles WHERE id = ?",
                new String[]{reader.user});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0)
                    ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The user's Brae switch (companion_settings.prefs) - a missing row or prefs
     * column reads as on; the parse itself is WidgetLooks.braeOn. */
    static boolean braeOn(Reader reader) {
        // The try also wraps the query, so a missing companion_settings table or prefs column
        // reads as on, just like a missing row.
        try {
            Cursor cursor = reader.db.rawQuery(
                    "SELECT prefs FROM companion_settings LIMIT 1", null);
            try {
                // LIMIT 1 with no ORDER BY means one row is taken in whatever order SQLite returns
                // it.
                if (!cursor.moveToFirst() || cursor.isNull(0)) return true;

                return WidgetLooks.braeOn(cursor.getString(0));
            } finally {
                cursor.close();
            }
        } catch (RuntimeException ignored) {
            return true;   // an unreadable switch must not darken a widget on its own
        }
    }

    /** The calendar's summary rows (widget_summary), in id order. */
    static WidgetSummary.Summary summary(Reader reader) {
        // Each row is copied as three raw strings, NULLs included, and WidgetSummary.of turns them
        // into the Summary. A failure here propagates to the caller's catch.
        List<String[]> rows = new ArrayList<>();
        Cursor cursor = reader.db.rawQuery(
                "SELECT kind, day, data FROM widget_summary ORDER BY id", null);
        try {
            while (cursor.moveToNext()) {
                rows.add(new String[]{
                        cursor.getString(0), cursor.getString(1), cursor.getString(2)});
            }
        } finally {
            cursor.close();
        }
        return WidgetSummary.of(rows);
    }

    // ── the calendar widget's read ───────────────────────────────────────────

    static final class CalendarRead {
        /**
         * READY only when both the summary and the look were read; a non-READY read comes from
         * only().
         */
        final State state;
        final WidgetSummary.Summary summary;
        /** This account's usual tile look; null when nothing's written yet. */
        final String usualLook;
        /** Milliseconds the read took, from open to the end of the read. */
        final long queryMs;

        CalendarRead(State state, WidgetSummary.Summary summary, String usualLook, long queryMs) {
            this.state = state;
            this.summary = summary;
            this.usualLook = usualLook;
            this.queryMs = queryMs;
        }

        /**
         * The empty shape for a non-READY state: no summary rows, no look and zero milliseconds.
         */
        static CalendarRead only(State state) {
            return new CalendarRead(state, WidgetSummary.of(new ArrayList<String[]>()), null, 0);
        }
    }

    /**
     * Java evaluates the constructor arguments left to right, so the summary rows, then the look,
     * are read before elapsed() is taken, and queryMs covers both queries.
     */
    static CalendarRead calendar(Context context) {
        Opened opened = open(context);
        if (opened.state != State.READY) return CalendarRead.only(opened.state);
        try (Reader reader = opened.reader) {
            return new CalendarRead(State.READY, summary(reader), usualLook(reader), reader.elapsed());
        } catch (RuntimeException e) {
            Log.w(TAG, "calendar read failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            // The Reader has already been closed by the try-with-resources block when this
            // fallback is returned.
            return CalendarRead.only(State.NEEDS_APP);
        }
    }

    /** A cursor row (ROW_COLUMNS first) into the model the widgets draw. */
    private static TasksWidgetRules.Task taskOf(Cursor cursor, boolean done) {
        // The id and title are read without NULL checks. The meaning of column 5 depends on the
        // query: NULL in the project read, eisenhower in the Matrix and smart-pick reads, status
        // in the board read, and absent in the plain open and done reads, where the sixth field is
        // then null.
        return new TasksWidgetRules.Task(
                cursor.getString(0),
                cursor.getString(1),
                cursor.isNull(2) ? null : cursor.getString(2),
                done,
                cursor.isNull(3) ? null : cursor.getString(3),
                cursor.isNull(4) ? null : WidgetColours.named(cursor.getString(4)),
                // An optional sixth column, when the query carries one.
                cursor.getColumnCount() > 5 && !cursor.isNull(5) ? cursor.getString(5) : null);
    }

    // ── the project widget's read (one top-level task and its steps) ─────────

    static TasksRead project(Context context, String projectId, String today) {
        // The same project read without the per-row details.
        return project(context, projectId, today, false);
    }

    /** One top-level task and its steps, in position order, at most STEPS_AT_MOST; an
     * empty id reads an empty project. {@code meta} adds the per-row details. */
    static TasksRead project(Context context, String projectId, String today, boolean meta) {
        // Nothing is read when open fails; the result carries only the state.
        Opened opened = open(context);
        if (opened.state != State.READY) return TasksRead.only(opened.state);

        try (Reader reader = opened.reader) {
            SQLiteDatabase db = reader.db;
            // A null or empty id skips the queries and falls through to the empty project read
            // below.
            if (projectId != null && !projectId.isEmpty()) {
                String title;
                boolean isProject;
                boolean ordered;
                // Only a top-level, unarchived task counts as a project head. A step id, or an
                // archived task, finds no row and reports LIST_GONE.
                Cursor head = db.rawQuery(
                        "SELECT title, is_project, subtask_ordered FROM tasks "
                                + "WHERE id = ? AND parent_id IS NULL AND status != 'archived'",
                        new String[]{projectId});
                try {
                    if (!head.moveToFirst()) {
                        // The LIST_GONE result still has project set, so the caller can tell a
                        // vanished project from a vanished list.
                        TasksRead gone = TasksRead.only(State.LIST_GONE);
                        gone.project = true;
                        return gone;
                    }
                    title = head.getString(0);
                    // SQLite stores these flags as integers: a NULL reads as false, and any
                    // nonzero value reads as true.
                    isProject = !head.isNull(1) && head.getInt(1) != 0;
                    ordered = !head.isNull(2) && head.getInt(2) != 0;
                } finally {
                    head.close();
                }

                // Counters for the totals: steps that are done, steps that are open, and the open
                // steps that are past due.
                List<TasksWidgetRules.Task> steps = new ArrayList<>();
                int openCount = 0;
                int overdueCount = 0;
                int doneCount = 0;
                // Column 5 is NULL so taskOf carries no sixth field; status is column 6.
                Cursor cursor = db.rawQuery(
                        "SELECT " + ROW_COLUMNS + ", NULL, status FROM tasks "
                                + "WHERE parent_id = ? AND status != 'archived' "
                                + "ORDER BY position, created_at, id LIMIT " + STEPS_AT_MOST,
                        new String[]{projectId});
                try {
                    while (cursor.moveToNext()) {
                        // Only the exact status "done" counts as done; any other unarchived status
                        // counts as open.
                        boolean done = "done".equals(cursor.getString(6));
                        TasksWidgetRules.Task task = taskOf(cursor, done);
                        // The step is rebuilt with its display title. steps.size() is taken before
                        // the add, so the first step gets index 0, the second index 1, and so on.
                        // The rebuilt task drops the sixth field.
                        steps.add(new TasksWidgetRules.Task(task.id,
                                TasksWidgetRules.stepTitle(steps.size(), task.title, ordered),
                                task.due, task.done, task.priority, task.listColour));
                        // Done steps stay in the list in position order but count only toward
                        // doneCount, never toward the open or overdue totals.
                        if (done) {
                            doneCount++;
                            continue;
                        }
                        openCount++;
                        // A plain string comparison: with today as 2-digit-padded year-month-day
                        // text, a due day one day earlier sorts lower and counts as overdue, while
                        // a step due today does not.
                        if (task.due != null && task.due.compareTo(today) < 0) {
                            overdueCount++;
                        }
                    }
                } finally {
                    cursor.close();
                }

                // The steps go into the open slot even when some are done, doneToday stays empty,
                // and the project's title also fills listName.
                TasksRead read = new TasksRead(
                        State.READY, reader.user, steps, new ArrayList<TasksWidgetRules.Task>(),
                        openCount, overdueCount, doneCount, title,
                        usualLook(reader), braeOn(reader), reader.elapsed());
                read.project = true;
                read.projectTitle = title;
                read.isProject = isProject;
                // The details are read after the TasksRead is built because readMeta takes its ids
                // from read.open.
                if (meta) {
                    metaOrNone(db, read);
                }
                return read;
            }

            // An empty id gives a READY, empty project, with the title left null and isProject
            // left at its default.
            TasksRead read = new TasksRead(
                    State.READY, reader.user, new ArrayList<TasksWidgetRules.Task>(),
                    new ArrayList<TasksWidgetRules.Task>(), 0, 0, 0, null,
                    usualLook(reader), braeOn(reader), reader.elapsed());
            read.project = true;
            return read;
        } catch (RuntimeException e) {
            Log.w(TAG, "project read failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            // Any failure while reading the project, after the open succeeded, reports NEEDS_APP
            // with no rows.
            return TasksRead.only(State.NEEDS_APP);
        }
    }

    /** Adds the task_settings switches and each row's details; a failure leaves the
     * details empty. */
     private static void metaOrNone(SQLiteDatabase db, TasksRead read) {
         // The default time zone decides which local day each created_at falls on.
         try {
             readMeta(db, read, TimeZone.getDefault());
         } catch (RuntimeException e) {
             // Clearing the map means a failure part-way through the batches leaves no rows with
             // details at all, instead of some rows with and some without.
             read.meta.clear();
             Log.w(TAG, "row details read failed: "
                     + e.getClass().getSimpleName() + ": " + e.getMessage());
         }
     }

    private static void readMeta(SQLiteDatabase db, TasksRead read, TimeZone zone) {
        // With no task_settings row, the three switches keep their default false.
        Cursor settings = db.rawQuery(
                "SELECT show_effort, show_topics, show_age FROM task_settings LIMIT 1", null);
        try {
            if (settings.moveToFirst()) {
                read.showEffort = !settings.isNull(0) && settings.getInt(0) != 0;
                read.showTopics = !settings.isNull(1) && settings.getInt(1) != 0;
                read.showAge = !settings.isNull(2) && settings.getInt(2) != 0;
            }
        } finally {
            settings.close();
        }
        // The open and done rows' ids, bound 200 at a time.
        List<String> ids = new ArrayList<>();
        // Open ids come first, then done ids. The project read has only open ids, because its
        // doneToday list is empty.
        for (TasksWidgetRules.Task task : read.open) ids.add(task.id);
        for (TasksWidgetRules.Task task : read.doneToday) ids.add(task.id);
        // Each statement binds at most 200 ids. For example, 450 ids run as three queries,
        // covering 0 to 199, 200 to 399 and 400 to 449.
        for (int from = 0; from < ids.size(); from += 200) {
            List<String> step = ids.subList(from, Math.min(ids.size(), from + 200));
            StringBuilder marks = new StringBuilder();
            // One placeholder per id, comma-separated; three ids give "?, ?, ?".
            for (int i = 0; i < step.size(); i++) marks.append(i == 0 ? "?" : ", ?");
            // The last column is 1 only when details has text other than whitespace, since trim
            // turns a spaces-only value into the empty string.
            Cursor cursor = db.rawQuery(
                    "SELECT id, work_state, effort, category, topics, created_at, "
                            + "CASE WHEN details IS NOT NULL AND trim(details) <> '' "
                            + "THEN 1 ELSE 0 END FROM tasks WHERE id IN ("
                            + marks + ")", step.toArray(new String[0]));
            try {
                while (cursor.moveToNext()) {
                    String state = cursor.isNull(1) ? null : cursor.getString(1);
                    String effort = cursor.isNull(2) ? null : cursor.getString(2);
                    // The tag: the task's first topic, falling back to the category.
                    List<String> topics =
                            topicsOf(cursor.isNull(4) ? null : cursor.getString(4));
                    // The category is the default tag; a first topic replaces it.
                    String tag = cursor.isNull(3) ? null : cursor.getString(3);
                    if (topics != null && !topics.isEmpty()) {
                        tag = topics.get(0);
                    }
                    // The extra topics beyond the tag. ["a","b","c"] gives the tag "a" and a count
                    // of 2. A single topic, or the category fallback, gives 0.
                    int topicCount = topics != null && topics.size() > 1 ? topics.size() - 1 : 0;
                    // The day the row was created, in zone.
                    long parsed = cursor.isNull(5) ? 0 : FocusRules.parseIso(cursor.getString(5));
                    // The timestamp is turned into its local day in zone, and then into a day
                    // string.
                    String createdDay = parsed == 0 ? null
                            : TasksWidgetRules.isoDay(TasksWidgetRules.today(parsed, zone));
                    // The map is keyed by task id, so ids that no longer exist simply have no
                    // entry.
                    read.meta.put(cursor.getString(0), new TasksWidgetRules.Meta(
                            state, effort, tag, topicCount, cursor.getInt(6) != 0, createdDay));
                }
            } finally {
                cursor.close();
            }
        }
    }

    /** A row's smart-pick fields plus the drawn row. */
    private static final class Picked extends TaskPickRules.Task {
        /**
         * The drawn row, kept beside the smart-pick fields so the kept and sorted list can be
         * turned back into rows.
         */
        final TasksWidgetRules.Task row;

        /**
         * The id, priority and due day come from the already-built row; only the remaining pick
         * fields come from the cursor.
         */
        Picked(TasksWidgetRules.Task row, String createdAt, String workState, String effort,
                String category, List<String> topics) {
            super(row.id, row.priority, createdAt, row.due, workState, effort,
                    category, topics);
            this.row = row;
        }
    }

    /** One cursor's worth of smart-pick rows, in the cursor's own order. */
    private static List<Picked> readPicked(
            SQLiteDatabase db, String where, String[] args, boolean done) {
        // Callers put their ORDER BY inside where, so the LIMIT appended here follows it, and the
        // 400-row cap keeps the first rows in that order.
        List<Picked> picked = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT " + ROW_COLUMNS + ", eisenhower, " + PICK_COLUMNS
                        + " FROM tasks WHERE " + where + " LIMIT " + MATRIX_READ_AT_MOST, args);
        try {
            while (cursor.moveToNext()) {
                // The columns after ROW_COLUMNS: 5 is eisenhower, which taskOf takes as its sixth
                // field, then 6 created_at, 7 work_state, 8 effort, 9 category and 10 topics,
                // matching the order of PICK_COLUMNS.
                picked.add(new Picked(taskOf(cursor, done),
                        cursor.getString(6),
                        cursor.isNull(7) ? null : cursor.getString(7),
                        cursor.isNull(8) ? null : cursor.getString(8),
                        cursor.isNull(9) ? "" : cursor.getString(9),
                        topicsOf(cursor.isNull(10) ? null : cursor.getString(10))));
            }
        } finally {
            cursor.close();
        }
        return picked;
    }

    /**
     * Keeps the cursor order up to limit; for example, 30 picked rows with a limit of 24 give the
     * first 24 rows.
     */
    private static List<TasksWidgetRules.Task> rowsOf(List<Picked> picked, int limit) {
        List<TasksWidgetRules.Task> rows = new ArrayList<>();
        for (Picked p : picked) {
            if (rows.size() >= limit) break;
            rows.add(p.row);
        }
        return rows;
    }

    /** A task's topics JSON array as strings; null when absent or malformed. */
    static List<String> topicsOf(String topicsJson) {
        // Null and the empty string both return null without parsing. A valid but empty array
        // returns an empty list, not null.
        if (topicsJson == null || topicsJson.isEmpty()) return null;

        try {
            JSONArray array = new JSONArray(topicsJson);
            List<String> topics = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // optString gives every element as a string, with "" as the fallback, so the list
                // has one entry per array element.
                topics.add(array.optString(i, ""));
            }

            return topics;
        } catch (JSONException malformed) {
            return null;
        }
    }

    /** The filter-group WHERE, shared by the open list and its derived totals.
     * null = an unknown group (no filter clause). */
    static String whenWhere(String when) {
        // "undated" binds no placeholder; whenArgs returns an empty array to match.
        if ("undated".equals(when)) return "due_date IS NULL";
        // "today" and "week" share this clause; only the bound value differs, today or weekEnd, as
        // whenArgs supplies. A card that is already overdue also passes.
        if ("today".equals(when)) return "due_date IS NOT NULL AND substr(due_date, 1, 10) <= ?";
        if ("week".equals(when)) return "due_date IS NOT NULL AND substr(due_date, 1, 10) <= ?";
        // Strictly before today, so a card due today is not overdue.
        if ("overdue".equals(when)) return "due_date IS NOT NULL AND substr(due_date, 1, 10) < ?";

        // Callers add no clause for an unknown group, and whenArgs then returns an empty array, so
        // the placeholders and arguments stay in step.
        return null;
    }

    /**
     * Must bind exactly as many values as whenWhere has placeholders for the same group: one for
     * today, week and overdue, and none otherwise.
     */
    static String[] whenArgs(String when, String today, String weekEnd) {
        if ("today".equals(when) || "overdue".equals(when)) return new String[]{today};
        if ("week".equals(when)) return new String[]{weekEnd};

        return new String[0];
    }

    /**
     * Reads one task scope for the widgets: the open cards, the cards done in
     * [doneFrom, doneTo), and their totals.
     */
    static TasksRead tasks(
            Context context,
            TasksWidgetRules.Show show,
            String listId,
            String today,
            String weekEnd,
            String doneFrom,
            String doneTo,
            List<String> excludeLists
    ) {
        // The plain read: no Matrix, the usual open cap, no picks and no details.
        return tasks(context, show, listId, today, weekEnd, doneFrom, doneTo, excludeLists, false);
    }

    /** Capped at READ_AT_MOST open cards. */
    static TasksRead tasks(
            Context context,
            TasksWidgetRules.Show show,
            String listId,
            String today,
            String weekEnd,
            String doneFrom,
            String doneTo,
            List<String> excludeLists,
            boolean matrix
    ) {
        // The open cards are capped at READ_AT_MOST; the Matrix path raises the cap on its own.
        return tasks(context, show, listId, today, weekEnd, doneFrom, doneTo, excludeLists, matrix, READ_AT_MOST);
    }

    static TasksRead tasks(
            Context context,
            TasksWidgetRules.Show show,
            String listId,
            String today,
            String weekEnd,
            String doneFrom,
            String doneTo,
            List<String> excludeLists,
            boolean matrix,
            int openLimit
    ) {
        // Picks.NONE leaves the scope and the totals exactly as the show and the list define them.
        return tasks(context, show, listId, today, weekEnd, doneFrom, doneTo, excludeLists, matrix, openLimit, TaskPickRules.Picks.NONE);
    }

    /** With the persisted smart picks applied; when they narrow or sort, the totals
     * count the kept cards. */
    static TasksRead tasks(
            Context context,
            TasksWidgetRules.Show show,
            String listId,
            String today,
            String weekEnd,
            String doneFrom,
            String doneTo,
            List<String> excludeLists,
            boolean matrix,
            int openLimit,
            TaskPickRules.Picks picks
    ) {
        // Reads without the per-row details.
        return tasks(context, show, listId, today, weekEnd, doneFrom, doneTo, excludeLists, matrix, openLimit, picks, false);
    }

    static TasksRead tasks(
            Context context,
            TasksWidgetRules.Show show,
            String listId,
            String today,
            String weekEnd,
            String doneFrom,
            String doneTo,
            List<String> excludeLists,
            boolean matrix,
            int openLimit,
            TaskPickRules.Picks picks,
            boolean meta
    ) {
        // Each call opens, reads and closes its own connection; nothing is cached between calls.
        Opened opened = open(context);
        if (opened.state != State.READY) return TasksRead.only(opened.state);

        try (Reader reader = opened.reader) {
            // tasksFrom can return LIST_GONE without throwing, which is why the state is checked
            // before the details are read.
            TasksRead read = tasksFrom(reader, show, listId, today, weekEnd, doneFrom, doneTo, excludeLists, matrix, openLimit, picks);
            // Only a read that found its list gets the row details.
            if (meta && read.state == State.READY) {
                metaOrNone(reader.db, read);
            }
            return read;
        } catch (RuntimeException e) {
            Log.w(TAG, "read failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            // Any RuntimeException from the read, the details excepted because metaOrNone catches
            // its own, reports NEEDS_APP.
            return TasksRead.only(State.NEEDS_APP);
        }
    }

    /** The shared read behind {@link #tasks} and {@link #myDay}, without picks or the Matrix. */
    private static TasksRead tasksFrom(
            Reader reader,
            TasksWidgetRules.Show show,
            String listId,
            String today,
            String weekEnd,
            String doneFrom,
            String doneTo,
            List<String> excludeLists
    ) {
        // Used by myDay: no Matrix, the usual open cap, and Picks.NONE, so no hidden list comes
        // from the picks.
        return tasksFrom(reader, show, listId, today, weekEnd, doneFrom, doneTo, excludeLists, false, READ_AT_MOST, TaskPickRules.Picks.NONE);
    }

    /** {@code openLimit} caps the open cards (never below READ_AT_MOST); the Matrix reads up
     * to MATRIX_READ_AT_MOST and its thresholds from task_settings. */
    private static TasksRead tasksFrom(
            Reader reader,
            TasksWidgetRules.Show show,
            String listId,
            String today,
            String weekEnd,
            String doneFrom,
            String doneTo,
            List<String> excludeLists,
            boolean matrix,
            int openLimit,
            TaskPickRules.Picks picks
    ) {
        // scope is a SQL fragment and scopeArgs holds its values in placeholder order. Every later
        // clause appends to both together.
        SQLiteDatabase db = reader.db;
        String name;
        String accent = null;
        String scope;
        String[] scopeArgs;

        if (show == TasksWidgetRules.Show.LIST) {
            if (listId == null || listId.isEmpty()) {
                // The Inbox is named here; it has no task_lists row to read a name or accent from.
                name = "Inbox";
                // The Inbox is the tasks with no list.
                scope = "list_id IS NULL";
                scopeArgs = new String[0];
            } else {
                Cursor cursor = db.rawQuery("SELECT name, accent FROM task_lists WHERE id = ?", new String[]{listId});

                try {
                    // The finally still closes the cursor before this early return leaves the
                    // method.
                    if (!cursor.moveToFirst()) return TasksRead.only(State.LIST_GONE);

                    name = cursor.getString(0);
                    accent = cursor.isNull(1) ? null : cursor.getString(1);
                } finally {
                    cursor.close();
                }

                // For a list, only the list's id decides the scope; neither the excluded lists nor
                // picks.leave apply to it.
                scope = "list_id = ?";
                scopeArgs = new String[]{listId};
            }
        } else {
            // TODAY, WEEK and ALL reads carry no list name.
            name = null;
            if (show == TasksWidgetRules.Show.ALL) {
                // An always-true condition, so later clauses can always be joined with AND.
                scope = "1 = 1";
                scopeArgs = new String[0];
            } else {
                // Any show other than LIST or ALL takes this day window. TODAY binds today and
                // WEEK binds weekEnd, and overdue cards fall inside both.
                scopeArgs = new String[]{show == TasksWidgetRules.Show.WEEK ? weekEnd : today};
                scope = "due_date IS NOT NULL AND substr(due_date, 1, 10) <= ?";
            }
            // Excluded lists come first, then picks.leave entries not already present, so the same
            // list is not bound twice from the picks.
            List<String> hiddenLists = new ArrayList<>();
            if (excludeLists != null) hiddenLists.addAll(excludeLists);
            for (String list : picks.leave) {
                if (!hiddenLists.contains(list)) hiddenLists.add(list);
            }
            if (!hiddenLists.isEmpty()) {
                StringBuilder marks = new StringBuilder();

                for (int i = 0; i < hiddenLists.size(); i++) {
                    marks.append(i == 0 ? "?" : ", ?");
                }

                // A task with no list compares as "inbox", so "inbox" in the hidden lists hides
                // the Inbox's tasks. NOT IN on a NULL list_id would otherwise match nothing.
                scope += " AND COALESCE(list_id, 'inbox') NOT IN (" + marks + ")";
                // The hidden list ids are appended after the scope's own values, matching the
                // placeholders' order in the string.
                scopeArgs = concat(scopeArgs, hiddenLists.toArray(new String[0]));
            }
        }

        // Only LIST and ALL take the picks' date group, because TODAY and WEEK already carry a day
        // window.
        if (show == TasksWidgetRules.Show.LIST || show == TasksWidgetRules.Show.ALL) {
            String window = whenWhere(picks.when);
            if (window != null) {
                scope += " AND " + window;
                scopeArgs = concat(scopeArgs, whenArgs(picks.when, today, weekEnd));
            }
        }

        // Every count and list below reads top-level tasks only; steps never appear on these
        // widgets.
        String topLevel = "parent_id IS NULL AND " + scope;

        // The topic and effort switches are read only when the picks need them.
        TaskPickRules.Filter pick = picks.filter(false, false);

        // When the switches are not needed, or task_settings has no row, the filter built with
        // both switches off stays in use.
        if (picks.needsSwitches()) {
            Cursor settings = db.rawQuery(
                    "SELECT show_topics, show_effort FROM task_settings LIMIT 1", null);

            try {
                if (settings.moveToFirst()) {
                    // A NULL switch counts as off.
                    pick = picks.filter(!settings.isNull(0) && settings.getInt(0) != 0,
                            !settings.isNull(1) && settings.getInt(1) != 0);
                }
            } finally {
                settings.close();
            }
        }

        // The Matrix defaults, used when task_settings has no row or the read is not the Matrix.
        // They are passed to TasksRead either way.
        String importantFrom = "high";
        int urgentDays = 3;
        if (matrix) {
            Cursor settings = db.rawQuery(
                    "SELECT matrix_important_from, matrix_urgent_days FROM task_settings LIMIT 1",
                    null);
            try {
                if (settings.moveToFirst()) {
                    if (!settings.isNull(0)) importantFrom = settings.getString(0);
                    // Only non-NULL settings replace the defaults.
                    if (!settings.isNull(1)) urgentDays = settings.getInt(1);
                }
            } finally {
                settings.close();
            }
        }
        // When the picks neither narrow nor sort, SQL can count the whole scope; otherwise the
        // totals must come from the rows that were actually kept.
        boolean narrows = pick.narrows() || picks.sorts();
        // SQL path: the totals cover the whole scope and are not limited by the caps on the listed
        // rows.
        if (!narrows) {
            int openTotal;
            int overdueTotal;
            int doneTotal = 0;
            // The arguments follow the placeholders in order: scopeArgs for the first count; today
            // then scopeArgs for the second; doneFrom, doneTo then scopeArgs for the third. With
            // one list id this binds seven values.
            Cursor totals = db.rawQuery(
                    "SELECT "
                            + "(SELECT count(*) FROM tasks WHERE status IN ('todo', 'in_progress') AND " + topLevel + "), "
                            + "(SELECT count(*) FROM tasks WHERE status IN ('todo', 'in_progress') "
                            + "AND due_date IS NOT NULL AND substr(due_date, 1, 10) < ? AND " + topLevel + "), "
                            + "(SELECT count(*) FROM tasks WHERE status = 'done' "
                            + "AND completed_at >= ? AND completed_at < ? AND " + topLevel + ")",
                    concat(
                            scopeArgs, new String[]{today}, scopeArgs,
                            new String[]{doneFrom, doneTo}, scopeArgs));

            try {
                if (totals.moveToFirst()) {
                    // count(*) with no GROUP BY yields one row, so all three totals come from the
                    // same query.
                    openTotal = totals.getInt(0);
                    overdueTotal = totals.getInt(1);
                    doneTotal = totals.getInt(2);
                } else {
                    openTotal = 0;
                    overdueTotal = 0;
                }
            } finally {
                totals.close();
            }

            List<TasksWidgetRules.Task> open = new ArrayList<>();
            // The cap is 400 for the Matrix, otherwise the larger of 24 and openLimit: a request
            // for 10 still reads 24, and a request for 50 reads 50.
            Cursor cursor = db.rawQuery("SELECT " + ROW_COLUMNS
                            + (matrix ? ", eisenhower" : "")
                            + " FROM tasks WHERE status IN ('todo', 'in_progress') AND "
                            + topLevel + ORDER + " LIMIT "
                            + (matrix ? MATRIX_READ_AT_MOST : Math.max(READ_AT_MOST, openLimit)),
                    scopeArgs);

            try {
                while (cursor.moveToNext()) {
                    open.add(taskOf(cursor, false));
                }
            } finally {
                cursor.close();
            }

            List<TasksWidgetRules.Task> doneToday = new ArrayList<>();
            // Done cards are listed oldest completion first, cap at 24, and fall in the half-open
            // window: a card completed exactly at doneTo is left out.
            cursor = db.rawQuery("SELECT " + ROW_COLUMNS
                            + " FROM tasks WHERE status = 'done' AND completed_at >= ? AND "
                            + "completed_at < ? AND " + topLevel + " ORDER BY completed_at, id LIMIT "
                            + READ_AT_MOST,
                    concat(new String[]{doneFrom, doneTo}, scopeArgs));

            try {
                while (cursor.moveToNext()) {
                    doneToday.add(taskOf(cursor, true));
                }
            } finally {
                cursor.close();
            }

            TasksRead read = new TasksRead(
                    State.READY, reader.user, open, doneToday, openTotal, overdueTotal, doneTotal,
                    name, usualLook(reader), braeOn(reader), reader.elapsed(), importantFrom, urgentDays, matrix);
            // The accent is set only for a named list; the Inbox and the non-list shows leave it
            // null.
            read.listAccent = accent;
            return read;
        }

        // The picked set: the keep and the sort run here on the read rows, so the
        // totals count the kept rows.
        List<Picked> openPicked = readPicked(
                db,
                "status IN ('todo', 'in_progress') AND " + topLevel + ORDER,
                scopeArgs,
                false);
        // The keep runs first, so the sort orders only the cards that were kept. List.sort is
        // stable, so cards the pick order ties keep their SQL order.
        openPicked = TaskPickRules.pick(openPicked, pick);
        if (picks.sorts()) openPicked.sort(TaskPickRules.order(picks.sort, picks.then));

        // Done cards go through the same keep but are not re-sorted; they stay in completion
        // order.
        List<Picked> donePicked = readPicked(
                db,
                "status = 'done' AND completed_at >= ? AND completed_at < ? AND "
                        + topLevel + " ORDER BY completed_at, id",
                concat(new String[]{doneFrom, doneTo}, scopeArgs),
                true);
        // The keep and the totals work on at most 400 rows read per list, so a larger scope counts
        // only its first 400 rows in SQL order.
        donePicked = TaskPickRules.pick(donePicked, pick);

        // Overdue is counted over every kept open card, not only the ones that fit under the cap.
        int overdue = 0;
        for (Picked p : openPicked) {
            if (p.due != null && p.due.compareTo(today) < 0) overdue++;
        }

        // The Matrix keeps every kept card; other surfaces cap at openLimit.
        TasksRead read = new TasksRead(
                State.READY, reader.user, rowsOf(openPicked, matrix ? openPicked.size() : Math.max(READ_AT_MOST, openLimit)),
                rowsOf(donePicked, READ_AT_MOST),
                openPicked.size(), overdue, donePicked.size(),
                name, usualLook(reader), braeOn(reader), reader.elapsed(), importantFrom, urgentDays, matrix);
        // Copied from the filter so the widget can show which narrowing is in effect.
        read.topic = pick.pinnedTopic();
        read.filtered = pick.tiersOrQuickWins();
        read.listAccent = accent;
        return read;
    }

    /** The smart-pick fields of a board cursor row (the board's 13-column query). */
    private static TaskPickRules.Task cardPick(Cursor cursor, TasksWidgetRules.Task task) {
        // Column positions follow the board query: 10 created_at, 6 work_state, 11 effort, 7
        // category (with "" for NULL) and 12 topics. The id, priority and due day come from the
        // built task.
        return new TaskPickRules.Task(
                task.id, task.priority, cursor.getString(10), task.due,
                cursor.isNull(6) ? null : cursor.getString(6),
                cursor.isNull(11) ? null : cursor.getString(11),
                cursor.isNull(7) ? "" : cursor.getString(7),
                topicsOf(cursor.isNull(12) ? null : cursor.getString(12)));
    }

    /**
     * Reads one kanban board: its columns in order, the open cards, the recently done
     * cards and each card's column.
     */
    static BoardRead board(
            Context context,
            TasksWidgetRules.Show show,
            String listId,
            String today,
            String weekEnd,
            List<String> excludeLists,
            String groupPref,
            Calendar calendar
    ) {
        // The board read with no picks applied.
        return board(context, show, listId, today, weekEnd, excludeLists, groupPref, calendar, TaskPickRules.Picks.NONE);
    }

    /** The board read with the persisted smart picks applied. */
    static BoardRead board(
            Context context,
            TasksWidgetRules.Show show,
            String listId,
            String today,
            String weekEnd,
            List<String> excludeLists,
            String groupPref,
            Calendar calendar,
            TaskPickRules.Picks picks
    ) {
        // A failed open returns an empty board with status grouping and the open state.
        Opened opened = open(context);
        if (opened.state != State.READY) return BoardRead.only(opened.state);

        try (Reader reader = opened.reader) {
            SQLiteDatabase db = reader.db;
            // Defaults used when task_settings has no row: group by status, no done cards, drop
            // the category, and both switches off.
            String configuredGroup = "status";
            int doneDays = 0;
            boolean dropCategory = true, showTopics = false, showEffort = false;
            Cursor settings = db.rawQuery("SELECT board_group, board_done_days, show_topics, show_effort "
                        + "FROM task_settings LIMIT 1", null);

            try {
                if (settings.moveToFirst()) {
                    configuredGroup = !settings.isNull(0) ? settings.getString(0) : "status";
                    doneDays = !settings.isNull(1) ? settings.getInt(1) : 0;
                    // dropCategory is on when show_topics is NULL or nonzero, while showTopics
                    // needs a non-NULL nonzero value; both read the same column.
                    dropCategory = settings.isNull(2) || settings.getInt(2) != 0;
                    showTopics = !settings.isNull(2) && settings.getInt(2) != 0;
                    showEffort = !settings.isNull(3) && settings.getInt(3) != 0;
                }
            } finally {
                settings.close();
            }

            // Here the filter takes the real switches at once, unlike tasksFrom, which reads them
            // only when the picks need them.
            TaskPickRules.Filter pick = picks.filter(showTopics, showEffort);
            // The widget's own grouping choice, the configured one and dropCategory together
            // decide the grouping used.
            String group = BoardRules.groupOf(groupPref, configuredGroup, dropCategory);
            boolean listScoped = show == TasksWidgetRules.Show.LIST;
            String scope = "1 = 1";
            String[] args = new String[0];
            String name = null;
            String accent = null;

            if (listScoped) {
                if (listId == null || listId.isEmpty()) {
                    // The Inbox name is set here; its scope is set by the grouping check below.
                    name = "Inbox";
                } else {
                    Cursor cursor = db.rawQuery("SELECT name, accent FROM task_lists WHERE id = ?",
                            new String[]{listId});

                    try {
                        // The finally closes the cursor before this early return.
                        if (!cursor.moveToFirst()) return BoardRead.only(State.LIST_GONE);
                        name = cursor.getString(0);
                        accent = cursor.isNull(1) ? null : cursor.getString(1);
                    } finally {
                        cursor.close();
                    }
                }

                // A list-grouped board spans every list, so only other groupings are
                // scoped to the pinned list.
                if (!"list".equals(group) && listId != null && !listId.isEmpty()) {
                    // A named list with a grouping other than list: only that list's cards.
                    scope = "list_id = ?";
                    args = new String[]{listId};
                } else if (!"list".equals(group)) {
                    // The Inbox with a grouping other than list: only cards with no list.
                    scope = "list_id IS NULL";
                }
            }

            // The widget's excluded lists always go in. picks.leave is added only when the board
            // is not pinned to a list.
            List<String> hiddenLists = new ArrayList<>();
            if (excludeLists != null) hiddenLists.addAll(excludeLists);
            if (!listScoped) {
                for (String list : picks.leave) {
                    if (!hiddenLists.contains(list)) hiddenLists.add(list);
                }
            }
            // A task with no list is excluded under the id "inbox".
            if ((!listScoped || "list".equals(group)) && !hiddenLists.isEmpty()) {
                // On a list-pinned board grouped any other way, the scope already names a single
                // list, so the hidden lists are not bound there.
                StringBuilder marks = new StringBuilder();

                for (int i = 0; i < hiddenLists.size(); i++) {
                    marks.append(i == 0 ? "?" : ", ?");
                }

                // As in tasksFrom, a NULL list_id compares as "inbox", so the Inbox can be hidden
                // like any list.
                scope += " AND COALESCE(list_id, 'inbox') NOT IN (" + marks + ")";
                args = concat(args, hiddenLists.toArray(new String[0]));
            }

            // With no window, the always-true clause keeps the query's AND chain valid.
            String window = "1 = 1";
            String[] windowArgs = new String[0];

            if (show == TasksWidgetRules.Show.TODAY || show == TasksWidgetRules.Show.WEEK) {
                // The board's own day window takes precedence over the picks'.
                window = "due_date IS NOT NULL AND substr(due_date, 1, 10) <= ?";
                // TODAY binds today and WEEK binds weekEnd; overdue cards pass both windows.
                windowArgs = new String[]{show == TasksWidgetRules.Show.WEEK ? weekEnd : today};
            } else if (whenWhere(picks.when) != null) {
                // Otherwise the picks' date group applies, with the arguments from whenArgs to
                // match.
                window = whenWhere(picks.when);
                windowArgs = whenArgs(picks.when, today, weekEnd);
            }

            List<TasksWidgetRules.Task> open = new ArrayList<>();
            List<TasksWidgetRules.Task> done = new ArrayList<>();
            // Maps each drawn card's id to its column key; done cards map to "done".
            Map<String, String> columnOf = new HashMap<>();
            // The scope's values come before the window's, matching their places in the SQL. At
            // most 400 open cards are read, and the picks then filter them in Java.
            Cursor cursor = db.rawQuery("SELECT id, title, substr(due_date, 1, 10), priority, "
                            + "(SELECT accent FROM task_lists WHERE task_lists.id = tasks.list_id), status, "
                            + "work_state, category, list_id, completed_at, created_at, effort, topics FROM tasks "
                            + "WHERE status IN ('todo', 'in_progress') AND parent_id IS NULL AND "
                            + scope + " AND " + window + ORDER + " LIMIT " + MATRIX_READ_AT_MOST, concat(args, windowArgs));

            try {
                while (cursor.moveToNext()) {
                    TasksWidgetRules.Task task = taskOf(cursor, false);
                    // Cards the picks drop get no column and are not drawn; the cap of 400 applies
                    // before the filter.
                    if (pick.narrows() && !TaskPickRules.keeps(cardPick(cursor, task), pick)) {
                        continue;
                    }
                    open.add(task);
                    // The column comes from status, work_state, priority, category and list_id
                    // under the chosen grouping.
                    columnOf.put(task.id, BoardRules.columnOf(cursor.getString(5),
                            cursor.isNull(6) ? null : cursor.getString(6), task.priority,
                            cursor.isNull(7) ? null : cursor.getString(7),
                            cursor.isNull(8) ? null : cursor.getString(8), group));
                }
            } finally {
                cursor.close();
            }

            // Done cards show only on a status-grouped board with a positive doneDays setting.
            if ("status".equals(group) && doneDays > 0) {
                Calendar doneSince = (Calendar) calendar.clone();
                // doneDays counts today: 1 keeps only today, and 3 goes back two days, to the
                // start of that local day.
                doneSince.add(Calendar.DATE, -(doneDays - 1));
                // The done query skips the day window and the date group, and reads 400 rows when
                // the picks narrow, so enough cards survive the filter.
                cursor = db.rawQuery("SELECT id, title, substr(due_date, 1, 10), priority, "
                                + "(SELECT accent FROM task_lists WHERE task_lists.id = tasks.list_id), status, "
                                + "work_state, category, list_id, completed_at, created_at, effort, topics FROM tasks "
                                + "WHERE status = 'done' AND parent_id IS NULL AND completed_at >= ? AND "
                                + scope + " ORDER BY completed_at DESC, id LIMIT " + (pick.narrows() ? MATRIX_READ_AT_MOST : READ_AT_MOST),
                        concat(new String[]{TasksWidgetRules.startOfDayStamp(doneSince)}, args));

                try {
                    // Done cards are narrowed by topic only, up to READ_AT_MOST.
                    TaskPickRules.Filter topicPick = pick.topicOnly();
                    // The loop stops once 24 done cards are kept, however many rows the cursor
                    // still has.
                    while (cursor.moveToNext() && done.size() < READ_AT_MOST) {
                        TasksWidgetRules.Task task = taskOf(cursor, true);
                        if (topicPick.narrows() && !TaskPickRules.keeps(cardPick(cursor, task), topicPick)) {
                            continue;
                        }
                        done.add(task);
                        columnOf.put(task.id, "done");
                    }
                } finally {
                    cursor.close();
                }
            }

            List<BoardRules.Column> topics = new ArrayList<>();
            List<BoardRules.ListRow> lists = new ArrayList<>();
            if ("topic".equals(group)) {
                List<BoardRules.TopicRow> topicRows = new ArrayList<>();
                // Every topic row, unsorted; BoardRules.topics decides the column order from the
                // positions.
                Cursor topicCursor = db.rawQuery("SELECT name, accent, position FROM task_topics", null);

                try {
                    while (topicCursor.moveToNext()) {
                        topicRows.add(new BoardRules.TopicRow(topicCursor.getString(0),
                                topicCursor.isNull(1) ? null : topicCursor.getString(1),
                                topicCursor.isNull(2) ? 0 : topicCursor.getInt(2)));
                    }
                } finally {
                    topicCursor.close();
                }

                // Every task's topics (or its category when it has none).
                List<String> usedTopics = new ArrayList<>();
                // Read across every task, whatever its status or list, so a topic column appears
                // even when none of the drawn cards use it.
                Cursor usedCursor = db.rawQuery("SELECT category, topics FROM tasks", null);

                try {
                    while (usedCursor.moveToNext()) {
                        // The two-argument topicsOf never returns null, so addAll is safe on every
                        // row.
                        usedTopics.addAll(topicsOf(usedCursor.isNull(0) ? null : usedCursor.getString(0),
                                usedCursor.isNull(1) ? null : usedCursor.getString(1)));
                    }
                } finally {
                    usedCursor.close();
                }

                topics = BoardRules.topics(topicRows, usedTopics);
            }

            if ("list".equals(group)) {
                // The list columns follow position, then creation time. The Inbox has no row here.
                Cursor listCursor = db.rawQuery("SELECT id, name, accent FROM task_lists ORDER BY position, created_at", null);

                try {
                    while (listCursor.moveToNext()) {
                        lists.add(new BoardRules.ListRow(listCursor.getString(0),
                                listCursor.getString(1), listCursor.isNull(2) ? null : listCursor.getString(2)));
                    }
                } finally {
                    listCursor.close();
                }
            }

            // Only a list-grouped board hides the excluded lists' columns.
            Set<String> hiddenColumns = "list".equals(group) && excludeLists != null
                    ? new HashSet<>(excludeLists)
                    : new HashSet<String>();
            // The excluded lists become hidden columns only on a list-grouped board, and
            // picks.leave never hides a column.
            List<BoardRules.Column> columns = BoardRules.columns(group, topics, lists, hiddenColumns, WidgetPrefs.waitingLook(context));

            // Unlike TasksRead, the board result carries no Brae switch.
            BoardRead read = new BoardRead(State.READY, reader.user, group, columns, open, done, columnOf, name, usualLook(reader), reader.elapsed());
            read.topic = pick.pinnedTopic();
            read.filtered = pick.tiersOrQuickWins();
            read.listAccent = accent;

            return read;
        } catch (RuntimeException e) {
            Log.w(TAG, "board read failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            // Any failure after the open reports NEEDS_APP with an empty board.
            return BoardRead.only(State.NEEDS_APP);
        }
    }

    /** A task's non-empty string topics; malformed JSON counts as none, and a task
     * with no topics falls back to its category. */
    static List<String> topicsOf(String category, String topicsJson) {
        // Never returns null. For example, ["a", 3, ""] gives ["a"], and [] with the category
        // "work" gives ["work"].
        List<String> topics = new ArrayList<>();
        if (topicsJson != null) {
            try {
                JSONArray array = new JSONArray(topicsJson);
                for (int i = 0; i < array.length(); i++) {
                    // Numbers, nulls and nested values are skipped, and so are empty strings.
                    if (array.opt(i) instanceof String && !array.getString(i).isEmpty()) {
                        topics.add(array.getString(i));
                    }
                }
            } catch (JSONException malformed) {
                // Clears what was added before the parse error, so a malformed array counts as no
                // topics and the category fallback can apply.
                topics.clear();
            }
        }
        if (topics.isEmpty() && category != null) {
            // A task with neither topics nor a category gives an empty list.
            topics.add(category);
        }
        return topics;
    }

    static final class BoardRead {
        final State state;
        final String user;
        /** The grouping the columns were built for. */
        final String group;
        final List<BoardRules.Column> columns;
        final List<TasksWidgetRules.Task> open;
        final List<TasksWidgetRules.Task> done;
        /**
         * Card id to column key; the keys cover exactly the cards in open and done.
         */
        final Map<String, String> columnOf;
        final String listName;
        final String usualLook;
        final long queryMs;
        /** The narrowing applied to this board ({@link TaskPickRules}): the pinned topic (null
         * = none), whether the tiers/quick-wins keep ran, and the pinned list's accent
         * (null = none). */
        String topic;
        boolean filtered;
        String listAccent;

        BoardRead(State state, String user, String group, List<BoardRules.Column> columns, List<TasksWidgetRules.Task> open, List<TasksWidgetRules.Task> done,
                Map<String, String> columnOf, String listName, String usualLook, long queryMs) {
            this.state = state;
            this.user = user;
            this.group = group;
            this.columns = columns;
            this.open = open;
            this.done = done;
            this.columnOf = columnOf;
            this.listName = listName;
            this.usualLook = usualLook;
            this.queryMs = queryMs;
        }

        static BoardRead only(State state) {
            // The empty board for a non-READY state reports status grouping and no cards.
            return new BoardRead(state, null, "status", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new HashMap<>(), null, null, 0);
        }
    }

    static final class TasksRead {
        final State state;
        final String user;
        /** Open cards, in list order. */
        final List<TasksWidgetRules.Task> open;
        /** Cards done in the given window, capped at READ_AT_MOST. */
        final List<TasksWidgetRules.Task> doneToday;
        /** The totals - not derived from the capped lists. */
        final int openTotal;
        final int overdueTotal;
        final int doneTotal;
        /** "Inbox" for the Inbox, the list's name for a list, else null. */
        final String listName;
        final String usualLook;
        /** The user's Brae switch; a missing row reads as on. */
        final boolean braeOn;
        final long queryMs;
        final String importantFrom;
        final int urgentDays;
        /** Whether this is the Matrix's read. */
        final boolean matrix;
        /** The pinned topic, or null. */
        String topic;
        /** The pinned list's accent (task_lists.accent), else null. */
        String listAccent;
        boolean showEffort;
        boolean showTopics;
        boolean showAge;
        /** Whether the tiers/quick-wins keep ran. */
        boolean filtered;
        /** Whether this is a project read, and the project's title. */
        boolean project;
        String projectTitle;
        /**
         * Defaults to true; only the project read sets it from the head row's is_project.
         */
        boolean isProject = true;
        /** Per-row details by task id; empty unless they were asked for. */
        Map<String, TasksWidgetRules.Meta> meta = new HashMap<>();

        TasksRead(State state, String user, List<TasksWidgetRules.Task> open, List<TasksWidgetRules.Task> doneToday,
                  int openTotal, int overdueTotal, int doneTotal, String listName, String usualLook,
                  boolean braeOn, long queryMs) {
            // These defaults match the ones tasksFrom starts from: "high", 3 and no Matrix.
            this(state, user, open, doneToday, openTotal, overdueTotal, doneTotal,
                    listName, usualLook, braeOn, queryMs, "high", 3, false);
        }

        TasksRead(State state, String user, List<TasksWidgetRules.Task> open, List<TasksWidgetRules.Task> doneToday,
                  int openTotal, int overdueTotal, int doneTotal, String listName, String usualLook,
                  boolean braeOn, long queryMs, String importantFrom, int urgentDays,
                  boolean matrix) {
            this.importantFrom = importantFrom;
            this.urgentDays = urgentDays;
            this.matrix = matrix;
            this.state = state;
            this.user = user;
            this.open = open;
            this.doneToday = doneToday;
            this.openTotal = openTotal;
            this.overdueTotal = overdueTotal;
            this.doneTotal = doneTotal;
            this.listName = listName;
            this.usualLook = usualLook;
            this.braeOn = braeOn;
            this.queryMs = queryMs;
        }

        static TasksRead only(State state) {
            // An empty read reports the Brae switch as off and carries no user or look.
            return new TasksRead(state, null, new ArrayList<TasksWidgetRules.Task>(),
                    new ArrayList<TasksWidgetRules.Task>(), 0, 0, 0, null, null, false, 0);
        }
    }

    // ── the my-day widget's read ─────────────────────────────────────────────
    /** My Day: the cards due today or earlier and those done in [doneFrom, doneTo),
     * plus the summary rows. */
    static DayRead myDay(Context context, String today, String doneFrom,
                         String doneTo, List<String> hiddenLists) {
        Opened opened = open(context);
        if (opened.state != State.READY) return DayRead.only(opened.state);
        try (Reader reader = opened.reader) {
            // The TODAY show ignores the list id and binds today as its window, with no picks, so
            // the cards due today or earlier are read.
            TasksRead read = tasksFrom(reader, TasksWidgetRules.Show.TODAY, "",
                    today, today, doneFrom, doneTo, hiddenLists);
            // Tasks and summary rows come over the same connection, inside one open and one owner
            // check.
            return new DayRead(State.READY, read, summary(reader));
        } catch (RuntimeException e) {
            Log.w(TAG, "my day read failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            return DayRead.only(State.NEEDS_APP);
        }
    }

    static final class DayRead {
        final State state;
        final TasksRead tasks;
        final WidgetSummary.Summary summary;

        DayRead(State state, TasksRead tasks, WidgetSummary.Summary summary) {
            this.state = state;
            this.tasks = tasks;
            this.summary = summary;
        }

        static DayRead only(State state) {
            // The inner TasksRead carries the same state, so either level reads the same outcome.
            return new DayRead(state, TasksRead.only(state),
                    WidgetSummary.of(new ArrayList<String[]>()));
        }
    }

    // ── the notes widget's read ──────────────────────────────────────────────

    static final class NotesRead {
        final State state;
        final String user;
        /** null = no note found. */
        final Note note;
        final String usualLook;
        final long queryMs;

        NotesRead(State state, String user, Note note, String usualLook, long queryMs) {
            this.state = state;
            this.user = user;
            this.note = note;
            this.usualLook = usualLook;
            this.queryMs = queryMs;
        }

        static NotesRead only(State state) {
            return new NotesRead(state, null, null, null, 0);
        }
    }

    static final class Note {
        final String id;
        final String title;
        final String body;
        /** The note's own emoji (notes.icon) or null. */
        final String icon;

        Note(String id, String title, String body, String icon) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.icon = icon;
        }
    }

    /** The given note, or with no id the first unarchived note (pinned or favourite
     * first, then newest) that has items. */
    static NotesRead notes(Context context, String noteId) {
        // A failed open carries the state only, with no note.
        Opened opened = open(context);
        if (opened.state != State.READY) return NotesRead.only(opened.state);

        try (Reader reader = opened.reader) {
            Cursor cursor;

            // In a LIKE pattern the brackets are literal text and ASCII case is ignored, so "[X]"
            // also matches. The pre-filter then caps the candidates at NOTES_LOOKED_AT.
            if (noteId == null || noteId.isEmpty()) {
                // The LIKE is a rough pre-filter; NotesWidgetRules.items decides.
                cursor = reader.db.rawQuery(
                        "SELECT id, title, body, icon FROM notes WHERE IFNULL(is_archived, 0) = 0 "
                                + "AND (body LIKE '%[ ]%' OR body LIKE '%[x]%') "
                                + "ORDER BY CASE WHEN is_pinned OR is_favorite THEN 0 ELSE 1 END, "
                                + "updated_at DESC, id LIMIT "
                                + NOTES_LOOKED_AT, null);
            } else {
                // By id the note is returned whether or not it has items; only archiving or
                // deletion counts as gone.
                cursor = reader.db.rawQuery(
                        "SELECT id, title, body, icon FROM notes WHERE id = ? AND IFNULL(is_archived, 0) = 0",
                        new String[]{noteId});

                try {
                    // A missing or archived note reports LIST_GONE with no look read.
                    if (!cursor.moveToFirst()) {
                        return new NotesRead(
                                State.LIST_GONE,
                                reader.user,
                                null,
                                null,
                                reader.elapsed());
                    }

                    return new NotesRead(
                            State.READY, reader.user, noteOf(cursor), usualLook(reader), reader.elapsed());
                } finally {
                    // The finally closes the cursor after either return has been computed.
                    cursor.close();
                }
            }

            // Only the no-id path reaches this point, because the id path returns in both of its
            // cases.
            try {
                Note found = null;

                // The first candidate that NotesWidgetRules finds items in wins. If none of the up
                // to 200 candidates has items, the read is still READY, with a null note.
                while (cursor.moveToNext()) {
                    Note candidate = noteOf(cursor);
                    if (!NotesWidgetRules.items(candidate.body).isEmpty()) {
                        found = candidate;
                        break;
                    }
                }

                return new NotesRead(
                        State.READY, reader.user, found, usualLook(reader), reader.elapsed());
            } finally {
                cursor.close();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "notes read failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return NotesRead.only(State.NEEDS_APP);
        }
    }

    /** The given note through {@link #notes}, or with no id the first unarchived note
     * (pinned or favourite first, then newest), items or not. */
    static NotesRead singleNote(Context context, String noteId) {
        // With an id this is exactly notes, which does not require the note to have items.
        if (noteId != null && !noteId.isEmpty()) return notes(context, noteId);

        Opened opened = open(context);
        if (opened.state != State.READY) return NotesRead.only(opened.state);

        try (Reader reader = opened.reader) {
            Note note = null;

            // No item filter: the first unarchived note, pinned or favourite first, then most
            // recently updated, with the id breaking ties.
            Cursor cursor = reader.db.rawQuery(
                "SELECT id, title, body, icon FROM notes WHERE IFNULL(is_archived, 0) = 0 "
                        + "ORDER BY CASE WHEN is_pinned OR is_favorite THEN 0 ELSE 1 END, "
                        + "updated_at DESC, id LIMIT 1", null);

            try {
                if (cursor.moveToFirst()) note = noteOf(cursor);
            } finally {
                cursor.close();
            }

            return new NotesRead(State.READY, reader.user, note, usualLook(reader), reader.elapsed());
        } catch (RuntimeException e) {
            Log.w(TAG, "single note read failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            return NotesRead.only(State.NEEDS_APP);
        }
    }

    /**
     * A NULL body becomes "", so the item parser always gets a string; the id is read without a
     * NULL check.
     */
    private static Note noteOf(Cursor cursor) {
        return new Note(
                cursor.getString(0),
                cursor.isNull(1) ? null : cursor.getString(1),
                cursor.isNull(2) ? "" : cursor.getString(2),
                cursor.isNull(3) ? null : cursor.getString(3));
    }

    // ── the notes list widget's read ─────────────────────────────────────────

    static final class NotesListRead {
        final State state;
        final String user;
        final List<NotesListRules.Note> notes;
        /** The account's stored date format (profiles.date_format), or null. */
        final String dateFormat;
        /** In a folder view, the folder's name ("" when it has none), else null. */
        final String folderName;
        final String usualLook;
        final long queryMs;

        NotesListRead(State state, String user, List<NotesListRules.Note> notes,
                      String dateFormat, String folderName, String usualLook, long queryMs) {
            this.state = state;
            this.user = user;
            this.notes = notes;
            this.dateFormat = dateFormat;
            this.folderName = folderName;
            this.usualLook = usualLook;
            this.queryMs = queryMs;
        }

        static NotesListRead only(State state) {
            return new NotesListRead(
                    state, null, new ArrayList<NotesListRules.Note>(), null, null, null, 0);
        }
    }

    /**
     * The account's stored date format; null when unset.
     */
    static String dateFormat(Reader reader) {
        // Read for this account's profile row only; no row, or a NULL column, gives null.
        Cursor cursor = reader.db.rawQuery(
                "SELECT date_format FROM profiles WHERE id = ?",
                new String[]{reader.user});

        try {
            return cursor.moveToFirst() && !cursor.isNull(0)
                    ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Column order follows the notes-list queries: id, folder_id, title, body ("" when NULL),
     * icon, accent, position (0 when NULL), the pinned and favourite flags, created_at and
     * updated_at.
     */
    private static NotesListRules.Note listNoteOf(Cursor cursor) {
        return new NotesListRules.Note(
                cursor.getString(0),
                cursor.isNull(1) ? null : cursor.getString(1),
                cursor.isNull(2) ? null : cursor.getString(2),
                cursor.isNull(3) ? "" : cursor.getString(3),
                cursor.isNull(4) ? null : cursor.getString(4),
                cursor.isNull(5) ? null : cursor.getString(5),
                cursor.isNull(6) ? 0 : cursor.getDouble(6),
                !cursor.isNull(7) && cursor.getInt(7) != 0,
                !cursor.isNull(8) && cursor.getInt(8) != 0,
                cursor.isNull(9) ? null : cursor.getString(9),
                cursor.isNull(10) ? null : cursor.getString(10));
    }

    /**
     * The notes list for a scope: "folder" reads the folder's subtree, "recent" the
     * newest unarchived notes, anything else only pinned or favourite ones; at most 60
     * rows, except a folder sorted "alpha". {@link NotesListRules#listed} makes the final
     * order.
     */
    static NotesListRead notesList(Context context, String scopeType, String scopeFolderId, String sort) {
        Opened opened = open(context);
        if (opened.state != State.READY) return NotesListRead.only(opened.state);

        try (Reader reader = opened.reader) {
            String name = null;
            List<NotesListRules.Folder> folders = new ArrayList<>();
            List<NotesListRules.Note> rows = new ArrayList<>();
            // Read once before any scope check, so every result, empty ones included, carries the
            // date format.
            String dateFormat = dateFormat(reader);

            if ("folder".equals(scopeType)) {
                // No folder picked yet: an empty, ready list.
                if (scopeFolderId == null || scopeFolderId.isEmpty()) {
                    // No folder chosen yet: a READY, empty list with no folder name.
                    return new NotesListRead(
                            State.READY, reader.user, rows, dateFormat, null,
                            usualLook(reader), reader.elapsed());
                }
                String folderName = null;
                // Every folder row is read, so the subtree can be found in Java and this folder's
                // name picked out in the same pass.
                Cursor folder = reader.db.rawQuery(
                        "SELECT id, parent_id, name FROM note_folders", null);
                try {
                    while (folder.moveToNext()) {
                        folders.add(new NotesListRules.Folder(folder.getString(0),
                                folder.isNull(1) ? null : folder.getString(1)));
                        if (scopeFolderId.equals(folder.getString(0))) {
                            // An unnamed folder resolves to "", so null here can only mean the
                            // folder was not found.
                            folderName = folder.isNull(2) ? "" : folder.getString(2);
                        }
                    }
                } finally {
                    folder.close();
                }
                // null = the folder is gone; an unnamed folder resolves to "".
                if (folderName == null) {
                    // The folder was deleted: LIST_GONE, with the date format and look still
                    // filled in.
                    return new NotesListRead(
                            State.LIST_GONE, reader.user, rows, dateFormat, null,
                            usualLook(reader), reader.elapsed());
                }

                // The folder and its descendants, as NotesListRules works them out from the parent
                // links.
                List<String> subtree =
                        new ArrayList<>(NotesListRules.subtree(folders, scopeFolderId));
                StringBuilder marks = new StringBuilder();

                // One placeholder per folder in the subtree; a subtree of three folders gives "?,
                // ?, ?".
                for (int i = 0; i < subtree.size(); i++) {
                    marks.append(i == 0 ? "?" : ", ?");
                }

                String order;
                // Pinned or favourite notes always come first; this order applies within each of
                // the two groups.
                if ("created".equals(sort)) {
                    order = "created_at DESC, id";
                } else if ("custom".equals(sort)) {
                    order = "position, updated_at DESC, id";
                } else {
                    order = "updated_at DESC, id";
                }
                // Alphabetical order is read whole; the other orders stop at 60.
                String limit = "alpha".equals(sort) ? "" : " LIMIT 60";
                // An "alpha" sort falls to the updated order with no limit, so every note in the
                // subtree reaches NotesListRules.listed for the alphabetical pass.
                Cursor cursor = reader.db.rawQuery(
                        "SELECT id, folder_id, title, body, icon, accent, "
                                + "position, is_pinned, is_favorite, created_at, updated_at "
                                + "FROM notes WHERE IFNULL(is_archived, 0) = 0 AND folder_id IN ("
                                + marks + ") ORDER BY CASE WHEN is_pinned OR is_favorite "
                                + "THEN 0 ELSE 1 END, " + order + limit,
                        subtree.toArray(new String[0]));
                try {
                    while (cursor.moveToNext()) rows.add(listNoteOf(cursor));
                } finally {
                    cursor.close();
                }
                // The folder name is set only after the folder's notes were read.
                name = folderName;
            } else {
                // Any scope other than "folder" or "recent" keeps only pinned or favourite notes.
                String pinnedOnly = "recent".equals(scopeType)
                        ? "" : "AND (is_pinned OR is_favorite) ";

                // Outside a folder, the 60 most recently updated notes are read, whatever the
                // sort.
                Cursor cursor = reader.db.rawQuery(
                        "SELECT id, folder_id, title, body, icon, accent, "
                                + "position, is_pinned, is_favorite, created_at, updated_at "
                                + "FROM notes WHERE IFNULL(is_archived, 0) = 0 "
                            + pinnedOnly + "ORDER BY updated_at DESC, id LIMIT 60",
                        null);
                try {
                    while (cursor.moveToNext()) rows.add(listNoteOf(cursor));
                } finally {
                    cursor.close();
                }
            }

            // Outside the folder scope the folder list is empty; listed makes the final order and
            // selection.
            List<NotesListRules.Note> listed =
                    NotesListRules.listed(rows, folders, scopeType, scopeFolderId, sort);
            return new NotesListRead(
                    State.READY, reader.user, listed, dateFormat, name,
                    usualLook(reader), reader.elapsed());
        } catch (RuntimeException e) {
            Log.w(TAG, "notes list read failed: " + e.getClass().getSimpleName()
                    + ": " + e.getMessage());
            return NotesListRead.only(State.NEEDS_APP);
        }
    }

    // ── the focus timer's state ──────────────────────────────────────────────

    static final class FocusRead {
        final State state;
        final List<FocusRules.Round> rounds;
        /** The timer's settings (the focus module's config). */
        final FocusRules.Settings settings;
        /** The focus task's title while it is still open, else null. */
        final String taskTitle;
        /** The done round's task title while that task is still open, else null. */
        final String doneTitle;
        /** This account's usual tile look. */
        final String usualLook;
        final long queryMs;

        FocusRead(State state, List<FocusRules.Round> rounds, FocusRules.Settings settings,
                  String taskTitle, String doneTitle, String usualLook, long queryMs) {
            this.state = state;
            this.rounds = rounds;
            this.settings = settings;
            this.taskTitle = taskTitle;
            this.doneTitle = doneTitle;
            this.usualLook = usualLook;
            this.queryMs = queryMs;
        }

        static FocusRead only(State state) {
            // The empty shape: no rounds, the default settings and no titles.
            return new FocusRead(state, new ArrayList<FocusRules.Round>(),
                    FocusRules.DEFAULTS, null, null, null, 0);
        }
    }

    /**
     * The focus rounds for the widget, settled through {@link FocusRules}, with the task
     * titles read in the same pass.
     */
    static FocusRead focus(Context context, long nowMillis, TimeZone zone) {
        Opened opened = open(context);
        if (opened.state != State.READY) return FocusRead.only(opened.state);

        try (Reader reader = opened.reader) {
            // Rounds started since the start of yesterday in zone, plus any still running.
            String floor = TasksWidgetRules.startOfDayStamp(
                    TasksWidgetRules.plusDays(TasksWidgetRules.today(nowMillis, zone), -1));

            // Rounds are added in start order, with the id breaking ties, as FocusRules receives
            // them.
            List<FocusRules.Round> rounds = new ArrayList<>();
            // A round still running is read however long ago it started, so it can be settled
            // against now.
            Cursor cursor = reader.db.rawQuery(
                    "SELECT id, kind, started_at, planned_seconds, paused_at, paused_seconds, "
                            + "ended_at, completed, task_id FROM focus_sessions "
                            + "WHERE started_at >= ? OR ended_at IS NULL ORDER BY started_at, id",
                    new String[]{floor});
            try {
                while (cursor.moveToNext()) {
                    // NULL planned or paused seconds count as 0, and a NULL completed flag as
                    // false.
                    rounds.add(FocusRules.Round.of(
                            cursor.getString(0),
                            cursor.isNull(1) ? null : cursor.getString(1),
                            cursor.getString(2),
                            cursor.isNull(3) ? 0 : cursor.getInt(3),
                            cursor.isNull(4) ? null : cursor.getString(4),
                            cursor.isNull(5) ? 0 : cursor.getDouble(5),
                            cursor.isNull(6) ? null : cursor.getString(6),
                            !cursor.isNull(7) && cursor.getInt(7) != 0,
                            cursor.isNull(8) ? null : cursor.getString(8)));
                }
            } finally {
                cursor.close();
            }

            // The focus module's config on the account's home board.
            String configuration = null;
            // The first focus module on the account's home board, by creation order; no row leaves
            // the configuration null.
            cursor = reader.db.rawQuery(
                    "SELECT config FROM dashboard_widgets WHERE dashboard_id = ? "
                            + "AND module_id = 'focus' ORDER BY created_at, id LIMIT 1",
                    new String[]{SnodIds.homeBoard(reader.user)});
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    configuration = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
            // The settings are parsed even when the configuration is null, which is how defaults
            // apply.
            FocusRules.Settings settings = FocusRules.settingsOf(configuration);
            // Settling happens in Java against nowMillis; nothing is written back to the read-only
            // database.
            rounds = FocusRules.settle(rounds, nowMillis);
            FocusRules.Round running = FocusRules.running(rounds);
            // A running focus round names its own task. During a break, or with no running round,
            // the task in the settings is used.
            String taskId = running != null && !running.isBreak ? running.taskId : settings.taskId;
            String taskTitle = openTaskTitle(reader, taskId);
            // A title is looked up only when FocusRules reports a finished round.
            FocusRules.Round doneRound = FocusRules.roundDone(rounds, nowMillis, null);
            String doneTitle = doneRound != null
                    ? openTaskTitle(reader, doneRound.taskId) : null;

            return new FocusRead(State.READY, rounds, settings, taskTitle, doneTitle,
                    usualLook(reader), reader.elapsed());
        } catch (RuntimeException e) {
            Log.w(TAG, "focus read failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return FocusRead.only(State.NEEDS_APP);
        }
    }

    /**
     * A task's title while it is still open; null when absent or no longer open.
     */
    private static String openTaskTitle(Reader reader, String taskId) {
        // A null id returns null without running a query.
        if (taskId == null) return null;
        // Done, archived and missing tasks all give null, so a title shows only for a task that is
        // still open.
        Cursor cursor = reader.db.rawQuery(
                "SELECT title FROM tasks WHERE id = ? AND status IN ('todo', 'in_progress')",
                new String[]{taskId});
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Joins String[]s into one, for a SQL parameter list. */
    static String[] concat(String[]... arrays) {
        // Copies the arrays in argument order; for example, lengths 1, 2 and 0 give one array of 3
        // with the first array's value first, which is how positional SQL arguments stay in
        // placeholder order.
        int total = 0;

        for (String[] array : arrays) total += array.length;

        String[] out = new String[total];
        int at = 0;

        for (String[] array : arrays) {
            System.arraycopy(array, 0, out, at, array.length);
            at += array.length;
        }

        return out;
    }
}
