/*
 * Draws the Notes home-screen widget in one of three forms: a note's checklist, one whole note
 * line by line, or a stack of note cards from a folder, the recent notes or the pinned notes.
 * prepare reads the chosen data once and wraps it in a Drawing, whose build then lays out rows for
 * the given size, either as a scrolling list or as the rows that fit plus a corner line. A
 * checklist tick arrives as a broadcast in checkPressed, which queues the press and records the
 * item in the static LINGERING map. It then redraws every Notes widget, so the queued state is
 * drawn at once. A second redraw is scheduled for after the linger, so the ticked item then moves
 * to the done group. LINGERING is shared by all widgets in the process and is pruned by
 * lingeringFor as entries expire.
 */
package app.privimex.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.privimex.android.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The Notes widget: a note's checklist, a single note, or a list of
 * notes. Ticking an item is queued and drawn at once; a freshly ticked
 * item stays in place for a moment before it moves to the done group.
 */
public class NotesWidgetProvider extends SnodWidgetProvider {
    /** The tick press — one shared action; the item is named in its URI. */
    static final String ACTION_CHECK = "app.privimex.android.widget.CHECK";

    @Override
    WidgetKind kind() {
        return WidgetKind.NOTES;
    }

    @Override
    int glyph() {
        return R.drawable.widget_glyph_notes;
    }

    /**
     * Items recently ticked done, with the moment their linger ends.
     * While they linger they keep their place in the display order.
     */
    private static final Map<String, Long> LINGERING =
            new ConcurrentHashMap<>();

    /** Runs deferred redraws (releasing lingering items). */
    private static final ScheduledExecutorService LATER =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Picks the drawing from the "show" option and does the one database read it needs; the
     * returned Drawing holds that read and builds the views later.
     */
    @Override
    SnodWidgetProvider.Drawing prepare(Context context, int widgetId,
                                       WidgetPrefs.Options choice,
                                       boolean locked, Calendar today) {
        // Nothing is read while the widget is locked or the app is off.
        boolean appOff = WidgetPrefs.appOff(context, WidgetPrefs.APP_NOTES);
        // "list" draws a list of notes, "note" a single note; anything
        // else draws a note's checklist.
        if (NotesWidgetRules.SHOW_LIST.equals(choice.get("show"))) {
            // When locked or off, no note data is read at all: an empty read in state READY is
            // passed on, and build shows the blocked or app-off frame before it touches any note.
            WidgetDatabase.NotesListRead read = locked || appOff
                    ? WidgetDatabase.NotesListRead.only(
                    WidgetDatabase.State.READY)
                    : WidgetDatabase.notesList(context, choice.get("from"),
                    choice.get("folder"), choice.get("order"));
            return new NotesListDrawing(context, widgetId, choice,
                    locked, read);
        }
        if (NotesWidgetRules.SHOW_NOTE.equals(choice.get("show"))) {
            WidgetDatabase.NotesRead read = locked || appOff
                    ? WidgetDatabase.NotesRead.only(WidgetDatabase.State.READY)
                    : WidgetDatabase.singleNote(context, choice.get("note"));
            return new SingleNoteDrawing(context, widgetId, choice, locked, read);
        }
        WidgetDatabase.NotesRead read = locked || appOff
                ? WidgetDatabase.NotesRead.only(WidgetDatabase.State.READY)
                : WidgetDatabase.notes(context, choice.get("note"));
        return new NotesDrawing(context, widgetId, choice, locked, read);
    }

    // --- Paths: every press opens an intent path in the app ----------

    /** Open a note — plain, or asking the text box to open (`add`). */
    static String notePath(String noteId) {
        // Uri.encode keeps an id containing characters such as & or ? from breaking the query
        // string.
        return "/app/notes/?note=" + Uri.encode(noteId);
    }

    static String addPath(String noteId) {
        // The add flag rides after the note parameter, so the result reads like
        // "/app/notes/?note=<id>&add=1".
        return notePath(noteId) + "&add=1";
    }

    /** Open a note at one of its lines. */
    static String linePath(String noteId, int line) {
        // The line number is an int and is appended without encoding.
        return notePath(noteId) + "&line=" + line;
    }

    /** A folder's notes. */
    static String folderPath(String folderId) {
        // Same shape as notePath, but names a folder instead of a note.
        return "/app/notes/?folder=" + Uri.encode(folderId);
    }

    /** Start a new note in a folder. */
    static String newNotePath(String folderId) {
        // The new-note flag comes before the folder so the folder id, encoded, is the last
        // parameter.
        return "/app/notes/?new=1&folder=" + Uri.encode(folderId);
    }

    // --- The check: a shared action whose URI names the item --------

    /** The linger key: one checklist line (note id, item index and text). */
    private static String lingerKey(String noteId, int ordinal,
                                    String itemText) {
        // Text is part of the key, so two lines sharing an index but with different text get
        // different keys; lingeringFor later cuts the note id off and hands on "index|text".
        return noteId + "|" + ordinal + "|" + itemText;
    }

    /**
     * The press on one checklist box: a broadcast whose URI carries the
     * note, the item's index and text and its current state. Distinct
     * URIs keep each box's pending intent distinct.
     */
    static PendingIntent check(Context context, String noteId,
                               NotesWidgetRules.Item item, boolean done) {
        // The done flag is the item's state before the press, so done=1 means the press reopens
        // the item and done=0 means it ticks it; checkPressed reads it that way.
        Uri uri = new Uri.Builder()
                .scheme("snod-widget").authority("check")
                .appendPath(noteId)
                .appendQueryParameter("index", String.valueOf(item.index))
                .appendQueryParameter("text", item.text)
                .appendQueryParameter("done", done ? "1" : "0")
                .build();
        // Every box uses request code 0, so PendingIntent tells the boxes apart by the intent's
        // data URI, which Intent.filterEquals compares; FLAG_UPDATE_CURRENT lets a redraw replace
        // a box's intent in place.
        return PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_CHECK, uri,
                        context, WidgetPressReceiver.class),
                PendingIntent.FLAG_IMMUTABLE
                        | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The check press, read from the broadcast. */
    static void checkPressed(Context context, Uri uri,
                             BroadcastReceiver.PendingResult result) {
        // The application context outlives the receiver, which has returned by the time the work
        // below runs.
        Context app = context.getApplicationContext();
        // All the press handling runs on WORK; the receiver's PendingResult keeps the broadcast
        // alive until finish is called.
        WORK.execute(() -> {
            // The broadcast is finished on every path except a fresh
            // tick, whose deferred redraw finishes it.
            boolean finished = false;
            try {
                // With no signed-in account there is no one to queue the press for, so the checks
                // below return and the finally block finishes the broadcast.
                String user = WidgetPrefs.account(app);
                String noteId = uri.getLastPathSegment();
                String itemText = uri.getQueryParameter("text");
                // A missing index turns into the string "null" here, which makes parseInt throw;
                // that lands in the NumberFormatException handler below, which logs and finishes.
                int index = Integer.parseInt(
                        String.valueOf(uri.getQueryParameter("index")));
                // Any missing part, or a negative index, ends the press quietly; the finally block
                // still finishes the broadcast because finished is false.
                if (user == null || noteId == null || itemText == null
                        || index < 0) return;
                // Anything but "1", including a missing flag, counts as an open item being ticked.
                boolean done = "1".equals(uri.getQueryParameter("done"));
                long now = System.currentTimeMillis();

                // The press is queued and drawn at once.
                WidgetQueue.pressItem(app, noteId, index, itemText, done,
                        user, now);
                // The key must match the one lingeringFor reads: note id, then index, then text,
                // joined by bars.
                String key = lingerKey(noteId, index, itemText);
                // Only a fresh tick lingers, with its end set to now + LINGER_MS; reopening an
                // item removes any linger so it leaves the done group at once.
                if (!done) LINGERING.put(key, now + NotesWidgetRules.LINGER_MS);
                else LINGERING.remove(key);
                Log.i("SnodWidget", "check " + (done ? "open" : "done")
                        + " at " + now);
                // The queue and LINGERING are both updated before this redraw, because the drawing
                // reads them both; done the other way round, the tick would be drawn unpressed or
                // would jump straight to the done group.
                renderNotes(app, "check");
                SnodWidgetsPlugin.actionsWaiting();
                if (!done) {
                    // A freshly ticked item lingers in place; redraw once
                    // its linger has passed so it moves to the done group.
                    finished = true;
                    // LATER only waits; the redraw itself is handed to WORK like the first one.
                    // The extra 100 ms puts the redraw past the linger end, and lingeringFor drops
                    // entries whose end is at or before now, so the item has moved by then.
                    LATER.schedule(() -> WORK.execute(() -> {
                        try {
                            renderNotes(app, "check-moved");
                        } finally {
                            // Finishing in finally ends the broadcast even if the deferred redraw
                            // throws.
                            result.finish();
                        }
                    }), NotesWidgetRules.LINGER_MS + 100, TimeUnit.MILLISECONDS);
                }
            } catch (NumberFormatException e) {
                Log.w("SnodWidget", "check press: not an item");
            } finally {
                // Every path that did not hand the finish to the deferred redraw ends here,
                // including early returns and a bad index.
                if (!finished) result.finish();
            }
        });
    }

    /** Repaint every widget of this kind. */
    private static void renderNotes(Context context, String reason) {
        // A fresh provider is enough to render because the linger and executor state it relies on
        // is static.
        NotesWidgetProvider provider = new NotesWidgetProvider();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each Notes widget is redrawn, not just the pressed one, since another widget may show
        // the same checklist.
        for (int id : WidgetProviders.ids(context, WidgetKind.NOTES))
            provider.render(context, manager, id, reason);
    }

    /**
     * The lingering lines of one note, pruned as they pass their end.
     * Keys are note-id|index|text; the note id is cut off. The earliest
     * linger end of the note goes into earliestEnd[0].
     */
    private static List<String> lingeringFor(String noteId, long now,
                                             long[] earliestEnd) {
        // Called while a checklist drawing is built; it also prunes LINGERING of every note, not
        // only this one.
        List<String> held = new ArrayList<>();
        String own = noteId + "|";
        for (Map.Entry<String, Long> e
                : LINGERING.entrySet()) {
            // An entry whose end is at or before now is removed while the loop runs;
            // ConcurrentHashMap's iterator allows removal during iteration.
            if (e.getValue() <= now) {
                LINGERING.remove(e.getKey());
            } else if (e.getKey().startsWith(own)) {
                // Cuts off the note id and bar: key "n7|3|Milk" with own = "n7|" gives "3|Milk".
                held.add(e.getKey().substring(own.length()));
                // Zero in earliestEnd[0] means nothing found yet, so the first held entry always
                // sets it and later ones only lower it.
                if (earliestEnd[0] == 0 || e.getValue() < earliestEnd[0])
                    earliestEnd[0] = e.getValue();
            }
        }
        return held;
    }

    // --- One item row ------------------------------------------------

    /**
     * One checklist row: the look's well and line, the box (a filled
     * tick when done) and the text. The box presses the tick; the row
     * opens the note.
     */
    static RemoteViews checkRow(Context context, WidgetPaint paint,
                               String look, String noteId,
                               NotesWidgetRules.Item item, int page,
                               boolean last, PendingIntent openNote) {
        // Drawing and pressing are split so the scrolling-list variant below can reuse the same
        // drawing with fill-in intents.
        RemoteViews r = checkRowDrawn(context, paint, look, item, page, last);
        // The box carries the item's current done state, so each press flips it.
        r.setOnClickPendingIntent(R.id.check_box,
                check(context, noteId, item, item.done));
        // The rest of the row opens the note; the box's own press is set just above.
        r.setOnClickPendingIntent(R.id.check_row, openNote);
        return r;
    }

    /** The same row inside a scrolling list, pressed through fill-in
        intents. */
    static RemoteViews checkRowInList(Context context, WidgetPaint paint,
                                      String look, String noteId,
                                      NotesWidgetRules.Item item,
                                      int page, boolean last, String openPath) {
        // Pending intents are not used inside a collection list; each view gets a fill-in intent
        // that the list's shared template completes.
        RemoteViews r = checkRowDrawn(context, paint, look, item, page, last);
        r.setOnClickFillInIntent(R.id.check_box,
                ListPress.pressItem(context, noteId, item, item.done));
        // The row opens the given path, which callers set to the note at this item's line.
        r.setOnClickFillInIntent(R.id.check_row, ListPress.pressOpen(openPath));
        return r;
    }

    private static RemoteViews checkRowDrawn(Context context, WidgetPaint paint,
                                      String look, NotesWidgetRules.Item item,
                                      int page, boolean last) {
        // paint.views supplies the row layout, which the steps below colour from paint's palette.
        RemoteViews r = paint.views(context, R.layout.widget_check_row);
        // The well behind a row depends on the look and the row's page index, and the separator
        // line on the look and whether this is the last row.
        WidgetLooks.Well behind = WidgetLooks.wellOf(look, page);
        boolean under = WidgetLooks.lineUnder(look, last);
        r.setViewVisibility(R.id.check_line, under
                ? View.VISIBLE : View.INVISIBLE);
        if (under) paint.tint(r, R.id.check_line, stone -> stone.lookLine);
        // The well shows whenever the look gives a well or the row draws a line; with a line but
        // no well it is tinted with the plain fill so the line sits on a background.
        boolean well = behind != WidgetLooks.Well.NONE || under;
        r.setViewVisibility(R.id.check_well, well
                ? View.VISIBLE : View.INVISIBLE);
        if (behind == WidgetLooks.Well.NONE) {
            if (under) paint.tint(r, R.id.check_well, stone -> stone.fill);
        } else {
            paint.tint(r, R.id.check_well,
                    behind == WidgetLooks.Well.TINT
                            ? (stone -> stone.tint)
                            : (stone -> stone.muted));
        }
        // A done item swaps the outlined box for a ring, a fill and a tick; an open item shows the
        // outline only.
        r.setViewVisibility(R.id.check_box_line,
                item.done ? View.GONE : View.VISIBLE);
        r.setViewVisibility(R.id.check_done_ring,
                item.done ? View.VISIBLE : View.GONE);
        r.setViewVisibility(R.id.check_done_fill,
                item.done ? View.VISIBLE : View.GONE);
        r.setViewVisibility(R.id.check_done_tick,
                item.done ? View.VISIBLE : View.GONE);
        if (item.done) {
            paint.tint(r, R.id.check_done_ring, stone -> stone.on);
            paint.tint(r, R.id.check_done_fill, stone -> stone.done);
            paint.tint(r, R.id.check_done_tick, stone -> stone.doneOn);
        } else {
            paint.tint(r, R.id.check_box_line, stone -> stone.lookLine);
        }
        // The box gets its own spoken label from tickLabel, apart from the row's description set
        // below.
        r.setContentDescription(R.id.check_box, NotesWidgetRules.tickLabel(item));
        // Done items are struck through across their whole text.
        SpannableString text = new SpannableString(item.text);
        if (item.done) {
            text.setSpan(new StrikethroughSpan(),
                    0, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        r.setTextViewText(R.id.check_text, text);
        paint.text(r, R.id.check_text, stone -> stone.on);
        // The row's spoken text adds ", done" for ticked items, then says that a press opens the
        // note.
        r.setContentDescription(R.id.check_row,
                item.text + (item.done ? ", done" : "") + ". Open the note in Snod");
        return r;
    }

    // --- The note drawing

    private static final class SingleNoteDrawing implements SnodWidgetProvider.Drawing {
        /**
         * Smallest height, in dp, of a prose row, however few lines it wraps to.
         */
        private static final int BLOCK_MIN_DP = 28;
        /**
         * Extra dp added to each measured row, prose and checkboxes alike.
         */
        private static final int BLOCK_PADDING_DP = 4;
        /**
         * Most lines a prose row may wrap to inside the scrolling list.
         */
        private static final int LIST_LINES = 8;
        final Context context;
        final int widgetId;
        final WidgetPrefs.Options choice;
        final boolean hide;
        final WidgetDatabase.NotesRead read;
        final WidgetPaint paint;
        final String look;
        final List<NotesSingleRules.Block> blocks;
        final String name;

        SingleNoteDrawing(Context context, int widgetId, WidgetPrefs.Options choice,
                         boolean hide, WidgetDatabase.NotesRead read) {
            this.context = context;
            this.widgetId = widgetId;
            this.choice = choice;
            this.hide = hide;
            this.read = read;
            // Colour comes from the widget's chosen colour, with the Notes default as the
            // fallback; textStep carries the chosen text size.
            paint = new WidgetPaint(context, choice.colour(), NotesWidgetRules.DEFAULT_COLOUR);
            paint.textStep = choice.get("size");
            // The look comes from the "look" option, with the read's usualLook passed in as the
            // other choice.
            look = WidgetLooks.lookOf(choice.get("look"), read.usualLook);
            WidgetDatabase.Note note = read.note;
            // With no note the drawing holds no blocks and the plain Notes name; build then shows
            // the no-note or gone message.
            if (note == null) {
                blocks = new ArrayList<>();
                name = NotesWidgetRules.NAME;
            } else {
                // The press queue is read only when the read has a user; without one every item is
                // shown as stored.
                List<WidgetActions.Entry> queue = read.user == null
                        ? new ArrayList<>() : WidgetQueue.all(context);
                String owner = read.user;
                List<NotesWidgetRules.Item> items = NotesWidgetRules.items(note.body);
                // Items with a queued press for this note, line and user are shown in their
                // pressed state.
                items = NotesWidgetRules.shown(items, (line, body) ->
                        owner == null ? null
                                : WidgetActions.waitingForItem(queue, note.id, line, body, owner));
                List<NotesSingleRules.Block> rebuilt = new ArrayList<>();
                // Checklist blocks are re-pointed at the queue-adjusted items by index, so a
                // just-ticked box draws as done before the app has saved it.
                for (NotesSingleRules.Block block : NotesSingleRules.blocks(note.body)) {
                    // A block whose index lies past the item list keeps its parsed item unchanged.
                    if (block.item != null && block.item.index < items.size()) {
                        block = new NotesSingleRules.Block(
                                block.kind, block.level, block.line, block.runs,
                                items.get(block.item.index));
                    }
                    rebuilt.add(block);
                }
                blocks = rebuilt;
                // The title falls back through noteTitle using the body, and heading puts the
                // note's icon with it.
                name = NotesWidgetRules.heading(
                        note.icon, NotesWidgetRules.noteTitle(note.title, note.body));
            }
        }

        @Override
        public String log() {
            return "state=" + read.state + " show=note note="
                    + (read.note != null) + " blocks=" + blocks.size()
                    + " look=" + look + " query_ms=" + read.queryMs;
        }

        @Override
        public long redrawAt() {
            // Nothing in a single note changes with time, so it asks for no timed redraw; 0 is the
            // no-redraw value the list drawing also uses.
            return 0;
        }

        @Override
        public RemoteViews build(int width, int height) {
            // CARD and NARROW count as compact: no add button and fewer wrapped lines.
            TasksWidgetRules.Layout layout = TasksWidgetRules.layoutOf(width, height);
            boolean compact = layout == TasksWidgetRules.Layout.CARD
                    || layout == TasksWidgetRules.Layout.NARROW;
            // The checks run in a fixed order: locked first, then app off, then an unusable read;
            // only after all three is note content drawn.
            if (hide)
                return WidgetFrame.blocked(context, paint, WidgetKind.NOTES,
                        R.drawable.widget_glyph_notes, NotesWidgetRules.NAME, widgetId,
                        read.state, true, NotesWidgetRules.lockedWords("note"));

            // The app-off setting is read again at build time, not taken from prepare.
            if (WidgetPrefs.appOff(context, WidgetPrefs.APP_NOTES))
                return WidgetFrame.appOff(context, paint, R.drawable.widget_glyph_notes,
                        NotesWidgetRules.NAME, widgetId, open(context, "/app/notes/"));

            // LIST_GONE still counts as found so the card can say the note is gone; every other
            // non-READY state gets the blocked frame.
            boolean found = (read.state == WidgetDatabase.State.READY
                    || read.state == WidgetDatabase.State.LIST_GONE);
            if (!found)
                return WidgetFrame.blocked(context, paint, WidgetKind.NOTES,
                        R.drawable.widget_glyph_notes, NotesWidgetRules.NAME, widgetId,
                        read.state, false);

            RemoteViews card = WidgetFrame.frame(context, paint);
            PendingIntent gear = settings(context, widgetId);
            PendingIntent notes = open(context, "/app/notes/");
            WidgetDatabase.Note note = read.note;
            // Gone and no-note share one layout, a plain header and a message whose press opens
            // the widget settings.
            if (read.state == WidgetDatabase.State.LIST_GONE || note == null) {
                String words = read.state == WidgetDatabase.State.LIST_GONE
                        ? NotesWidgetRules.SINGLE_GONE
                        : NotesWidgetRules.NO_NOTE;
                WidgetFrame.header(card, R.drawable.widget_glyph_notes, NotesWidgetRules.NAME, null,
                        compact, notes, null, gear, NotesWidgetRules.NAME);
                WidgetFrame.Message msg = new WidgetFrame.Message();
                msg.words = words;
                msg.press = gear;
                WidgetFrame.message(context, card, paint, msg);
                return card;
            }
            // Header, add button, empty message and corner line all open the note at its top; each
            // drawn line opens it at that line instead.
            PendingIntent openNote = open(context, notePath(note.id));
            WidgetFrame.header(card, R.drawable.widget_glyph_notes,
                    choice.named(name), null, compact, openNote, notes, gear, NotesWidgetRules.NAME);

            // The add button, if any, opens the note.
            String add = choice.get("add");
            // Both add styles need room, so compact layouts draw neither.
            boolean big = !compact && "big".equals(add);
            boolean bar = !compact && "bar".equals(add);
            if (bar) WidgetFrame.bar(card, paint, NotesWidgetRules.SINGLE_BAR, openNote);
            if (big) WidgetFrame.big(card, paint, NotesWidgetRules.SINGLE_BIG_LABEL, openNote);
            // A note with no parsed blocks shows the empty message, pressing through to the note.
            if (blocks.isEmpty()) {
                WidgetFrame.Message msg = new WidgetFrame.Message();
                msg.words = NotesWidgetRules.NOTE_EMPTY;
                msg.press = openNote;
                WidgetFrame.message(context, card, paint, msg);
                return card;
            }
            // Only LARGE and NARROW layouts may scroll, and only when the rows option and list
            // support allow it.
            if ((layout == TasksWidgetRules.Layout.LARGE
                        || layout == TasksWidgetRules.Layout.NARROW)
                    && TasksWidgetRules.scrolls(choice.get("rows"),
                                                WidgetList.available(), true)) {
                // Long notes scroll inside the frame, up to 60 lines.
                List<WidgetList.Item> children = new ArrayList<>();
                // checkRow counts checklist rows alone, so the wells of checkboxes alternate among
                // themselves, not with prose rows.
                int checkRow = 0;
                for (int i = 0; i < blocks.size() && i < NotesSingleRules.MOST_BLOCKS; i++) {
                    NotesSingleRules.Block block = blocks.get(i);
                    String openPath = linePath(note.id, block.line);
                    boolean lastRow = i == blocks.size() - 1;
                    // The item id "line:N" keys each list row by its line in the note.
                    if (block.kind == NotesSingleRules.Kind.CHECK) {
                        children.add(new WidgetList.Item("line:" + block.line,
                                NotesWidgetProvider.checkRowInList(context, paint,
                                        look, note.id, block.item, checkRow,
                                        lastRow, openPath), R.layout.widget_check_row));
                        checkRow++;
                    } else {
                        children.add(new WidgetList.Item("line:" + block.line,
                                blockRowInList(block, blockWords(block),
                                        paint.sp(blockSp(block)), LIST_LINES,
                                        openPath), R.layout.widget_note_block));
                    }
                }
                // The list is given 44 when the big button is drawn and 0 otherwise, and the
                // note's name.
                WidgetList.inFrame(card, children, ListPress.pressTemplate(context),
                        big ? 44 : 0, choice.named(name));
                return card;
            }
            // Otherwise the lines that fit are drawn in order, each
            // measured to its own height.
            float textDp = WidgetText.lineDp(context, paint.sp(16));
            // If lineDp gave 21.3, then ceil(33.3) = 34, raised to the 40 minimum, plus 4 padding
            // = 44 dp per checkbox.
            int checkHeight = Math.max(40, (int) Math.ceil(
                    textDp + 12.0F)) + BLOCK_PADDING_DP;
            // The room is what roomForRows leaves of the height with no rail and with or without
            // the bar.
            int reserved =
                    TasksWidgetRules.roomForRows(height, false, bar);
            // 32 dp is taken off the width before wrapping prose.
            float textWidth = width - 32;
            // Prose rows wrap to at most 2 lines on compact layouts and 4 otherwise.
            int maxLines = compact ? 2 : 4;
            List<CharSequence> words = new ArrayList<>();
            List<Integer> lines = new ArrayList<>();
            List<Integer> heights = new ArrayList<>();
            // asked sums the heights measured so far; measuring stops once it passes the room, so
            // long notes are not measured to the end.
            int asked = 0;
            for (NotesSingleRules.Block block : blocks) {
                if (block.kind == NotesSingleRules.Kind.CHECK) {
                    // Checkbox rows need no words or line count here; a null and a single line
                    // keep the three lists aligned by index with blocks.
                    words.add(null);
                    lines.add(1);
                    heights.add(checkHeight);
                } else {
                    boolean bold = block.kind == NotesSingleRules.Kind.HEADING;
                    CharSequence run = blockWords(block);
                    // Quotes lose 11 dp of width to the quote bar drawn beside them.
                    float inset = block.kind == NotesSingleRules.Kind.QUOTE ? 11 : 0;
                    // Each prose row is as tall as its wrapped lines, raised to BLOCK_MIN_DP, plus
                    // padding.
                    int wrapped = WidgetText.lines(context, run.toString(),
                            paint.sp(blockSp(block)), bold, textWidth - inset, maxLines);
                    words.add(run);
                    lines.add(wrapped);
                    heights.add(Math.max(BLOCK_MIN_DP,
                            (int) Math.ceil(wrapped * WidgetText.lineDp(context, paint.sp(blockSp(block))))
                                    + BLOCK_PADDING_DP));
                }
                // The row that first overflows is still measured and kept, so the draw loop can
                // test it.
                asked += heights.get(heights.size() - 1);
                if (asked > reserved) break;
            }
            int fitReserved = reserved;
            // If not every block was measured, or the measured ones overflow, 44 dp are held back
            // for the corner line. Five 48 dp rows with 200 dp of room: asked reaches 240, so the
            // room becomes 156 and three rows are drawn.
            if (heights.size() != blocks.size() || asked > fitReserved) {
                // Room for the corner line.
                int cornerDp = 44;
                fitReserved = Math.max(0, reserved - cornerDp);
            }
            int drawn = 0;
            int used = 0;
            int nextCheck = 0;
            for (int i = 0; i < heights.size(); i++) {
                NotesSingleRules.Block block = blocks.get(i);
                int taken = heights.get(i);
                // The first row is always drawn, even when it is taller than the room, so the card
                // is never blank; later rows stop at the first that does not fit.
                if (drawn > 0 && used + taken > fitReserved) break;
                // Every line is a press: one tap takes you to where
                // the line reads in the note.
                PendingIntent open = open(context, linePath(note.id, block.line));
                // In this path checkbox rows are drawn with last = false.
                if (block.kind == NotesSingleRules.Kind.CHECK) {
                    card.addView(R.id.widget_content,
                            NotesWidgetProvider.checkRow(context, paint,
                                    look, note.id, block.item,
                                    nextCheck, false, open));
                    nextCheck++;
                } else {
                    int shown = lines.get(i);
                    // A line taller than the whole room is cut to the
                    // lines that fit.
                    if (taken > fitReserved) {
                        // An over-tall first row is cut to whole lines: with 100 dp of room and 20
                        // dp lines, (100 - 4) / 20 = 4.8 gives 4, never fewer than 1.
                        int bodyDp = fitReserved - BLOCK_PADDING_DP;
                        shown = Math.max(1, Math.min(shown,
                                (int) (bodyDp / WidgetText.lineDp(context, paint.sp(blockSp(block))))));
                    }
                    card.addView(R.id.widget_content,
                            blockRow(block, words.get(i), paint.sp(blockSp(block)),
                                    shown, open));
                }
                used += taken;
                drawn++;
            }
            // Any block left undrawn gets the read-on corner, which opens the note.
            if (drawn < blocks.size())
                WidgetFrame.corner(card, NotesWidgetRules.READ_ON, openNote);
            return card;
        }

        /** Text size of a line: headings by level, the rest 15sp. */
        private int blockSp(NotesSingleRules.Block block) {
            // Heading levels 1 and 2 get 19sp and 17sp, any other heading 16sp; non-headings 15sp.
            if (block.kind != NotesSingleRules.Kind.HEADING) return 15;
            return block.level == 1 ? 19 : block.level == 2 ? 17 : 16;
        }

        /** The line's words: bullets and numbers as plain marks, every
            run its weight, slant, underline or strike. */
        private CharSequence blockWords(NotesSingleRules.Block block) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            // Bullets and numbers become plain text marks before the runs.
            if (block.kind == NotesSingleRules.Kind.BULLET) text.append("• ");
            // A numbered line shows its block level as the number, followed by ". ".
            if (block.kind == NotesSingleRules.Kind.NUMBER)
                text.append(String.valueOf(block.level)).append(". ");
            if (block.kind == NotesSingleRules.Kind.IMPORTANT
                    || block.kind == NotesSingleRules.Kind.QUESTION) {
                // The sign alone is bolded, then a plain space separates it from the runs.
                int at = text.length();
                text.append(block.kind == NotesSingleRules.Kind.IMPORTANT
                        ? NotesWidgetRules.IMPORTANT_SIGN : NotesWidgetRules.QUESTION_SIGN);
                text.setSpan(new StyleSpan(Typeface.BOLD),
                        at, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.append(" ");
            }
            // Each run's spans cover exactly its own characters, so styles do not spill into the
            // next run.
            for (NotesSingleRules.Run run : block.runs) {
                int at = text.length();
                text.append(run.text);
                int end = text.length();
                // Headings are bold throughout, whatever their runs say.
                if (run.bold || block.kind == NotesSingleRules.Kind.HEADING)
                    text.setSpan(new StyleSpan(Typeface.BOLD),
                            at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (run.italic)
                    text.setSpan(new StyleSpan(Typeface.ITALIC),
                            at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (run.strike)
                    text.setSpan(new StrikethroughSpan(),
                            at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (run.underline)
                    text.setSpan(new UnderlineSpan(),
                            at, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return text;
        }

        /** What a screen reader hears for one line: the star and
            question marks spoken as words. */
        private String heard(NotesSingleRules.Block block, CharSequence words) {
            // Drops the first two characters of the drawn words and speaks the word form of the
            // sign in front instead.
            if (block.kind == NotesSingleRules.Kind.IMPORTANT)
                return NotesWidgetRules.IMPORTANT_HEARD + ": " + words.subSequence(2, words.length());
            // Question lines are handled the same way, with the question word.
            if (block.kind == NotesSingleRules.Kind.QUESTION)
                return NotesWidgetRules.QUESTION_HEARD + ": " + words.subSequence(2, words.length());
            return words.toString();
        }

        /**
         * One line of prose.
         */
        private RemoteViews blockRow(NotesSingleRules.Block block,
                                     CharSequence words, int sp, int lines,
                                     PendingIntent open) {
            // Prose rows outside a list open the given pending intent on press.
            RemoteViews row = blockDrawn(block, words, sp, lines);
            row.setOnClickPendingIntent(R.id.note_block, open);
            return row;
        }

        /** The same line inside a scrolling list. */
        private RemoteViews blockRowInList(NotesSingleRules.Block block,
                                           CharSequence words, int sp,
                                           int lines, String openPath) {
            // Inside the list, the same drawing presses through a fill-in intent built from the
            // path.
            RemoteViews row = blockDrawn(block, words, sp, lines);
            row.setOnClickFillInIntent(R.id.note_block, ListPress.pressOpen(openPath));
            return row;
        }

        private RemoteViews blockDrawn(NotesSingleRules.Block block,
                                              CharSequence words, int sp, int lines) {
            // Shared by both variants, so a prose line looks alike inside and outside the
            // scrolling list.
            RemoteViews row = paint.views(context, R.layout.widget_note_block);
            row.setTextViewText(R.id.note_block_text, words);
            row.setTextViewTextSize(R.id.note_block_text, TypedValue.COMPLEX_UNIT_SP, sp);
            // setMaxLines is called through RemoteViews' setInt on the TextView, capping the wrap
            // at the count measured or cut by build.
            row.setInt(R.id.note_block_text, "setMaxLines", lines);
            paint.text(row, R.id.note_block_text, stone -> stone.on);
            // Only quotes show the bar beside their text.
            boolean quote = block.kind == NotesSingleRules.Kind.QUOTE;
            row.setViewVisibility(R.id.note_block_quote,
                    quote ? View.VISIBLE : View.GONE);
            if (quote) paint.tint(row, R.id.note_block_quote, stone -> stone.lookLine);
            row.setContentDescription(R.id.note_block,
                    heard(block, words) + ". Open the note here in Snod");
            return row;
        }
    }

    // --- Lists ----------------------------------------------------

    /**
     * Folder, recent or pinned: note cards, stacked.
     */
    private static final class NotesListDrawing implements SnodWidgetProvider.Drawing {
        /** Gap between a card's title and its preview. */
        private static final int CARD_WORDS_GAP_DP = 2;

        /** Padding added to a card's measured height. */
        private static final int CARD_PADDING_DP = 12;

        /** The bar colour for a note with no accent of its own. */
        private static final String CARD_COLOUR = "slate";

        /**
         * Fields are set once in the constructor; build and redrawAt only read them.
         */
        final Context context;
        final int widgetId;
        final WidgetPrefs.Options choice;
        final boolean hide;
        final WidgetDatabase.NotesListRead read;
        final WidgetPaint paint;
        final String look;
        final String from;
        final long now;
        final TimeZone zone;

        NotesListDrawing(Context context, int widgetId, WidgetPrefs.Options choice,
                        boolean hide, WidgetDatabase.NotesListRead read) {
            this.context = context;
            this.widgetId = widgetId;
            this.choice = choice;
            this.hide = hide;
            this.read = read;
            paint = new WidgetPaint(context, choice.colour(), NotesWidgetRules.DEFAULT_COLOUR);
            paint.textStep = choice.get("size");
            look = WidgetLooks.lookOf(choice.get("look"), read.usualLook);
            from = choice.get("from");
            // now is taken once so redrawAt and every card's time wording agree on the same
            // moment.
            now = System.currentTimeMillis();
            // The device's default time zone decides where day boundaries fall for the time
            // wording.
            zone = TimeZone.getDefault();
        }

        @Override
        public String log() {
            return "state=" + read.state + " show=list from=" + from
                    + " notes=" + read.notes.size()
                    + " look=" + look + " query_ms=" + read.queryMs;
        }

        @Override
        public long redrawAt() {
            // The soonest moment any card's time wording changes.
            long soonest = 0;
            // Each card's time wording may change at a different moment; the earliest positive one
            // wins.
            for (NotesListRules.Note note : read.notes) {
                long boundary = NotesListRules.nextChange(
                        note.updatedAt, now, zone);
                // A boundary of 0 or less means that note's wording does not change, so it is
                // skipped.
                if (boundary <= 0) continue;
                if (soonest == 0 || boundary < soonest) soonest = boundary;
            }
            return soonest;
        }

        @Override
        public RemoteViews build(int width, int height) {
            // The same compact rule as the other drawings: CARD and NARROW.
            TasksWidgetRules.Layout layout = TasksWidgetRules.layoutOf(width, height);
            boolean compact = layout == TasksWidgetRules.Layout.CARD
                    || layout == TasksWidgetRules.Layout.NARROW;
            // The locked frame gets list wording, where the single note gets note wording.
            if (hide)
                return WidgetFrame.blocked(context, paint, WidgetKind.NOTES,
                        R.drawable.widget_glyph_notes, NotesWidgetRules.NAME, widgetId,
                        read.state, true, NotesWidgetRules.lockedWords("list"));

            // The app-off check is made again here, as in the other drawings.
            if (WidgetPrefs.appOff(context, WidgetPrefs.APP_NOTES))
                return WidgetFrame.appOff(context, paint, R.drawable.widget_glyph_notes,
                        NotesWidgetRules.NAME, widgetId, open(context, "/app/notes/"));

            // LIST_GONE passes here so the card can say the folder is gone.
            boolean found = (read.state == WidgetDatabase.State.READY
                    || read.state == WidgetDatabase.State.LIST_GONE);
            if (!found)
                return WidgetFrame.blocked(context, paint, WidgetKind.NOTES,
                        R.drawable.widget_glyph_notes, NotesWidgetRules.NAME, widgetId,
                        read.state, false);

            RemoteViews card = WidgetFrame.frame(context, paint);
            PendingIntent gear = settings(context, widgetId);
            // A folder head opens its own page in the app; recent and
            // pinned head the notes list.
            String link = NotesListRules.FROM_FOLDER.equals(from)
                    && read.state == WidgetDatabase.State.READY
                    ? choice.get("folder") : "";
            // all opens the notes list; head opens the folder page only when link holds a folder
            // id, which happens only for a READY folder widget.
            PendingIntent all = open(context, "/app/notes/");
            PendingIntent head = link.isEmpty()
                    ? all : open(context, folderPath(link));
            // A folder widget is titled by its folder name, falling back to the Notes name when
            // the name is null or empty; the others use fixed recent or pinned names.
            String title = NotesListRules.FROM_FOLDER.equals(from)
                    ? (read.folderName == null || read.folderName.isEmpty()
                        ? NotesWidgetRules.NAME : read.folderName)
                    : NotesListRules.FROM_RECENT.equals(from)
                        ? NotesListRules.RECENT_NAME : NotesListRules.PINNED_NAME;
            WidgetFrame.header(card, R.drawable.widget_glyph_notes, choice.named(title),
                    null, compact, head, all, gear, NotesWidgetRules.NAME);

            // A gone folder shows a message whose press opens the widget settings.
            if (read.state == WidgetDatabase.State.LIST_GONE) {
                WidgetFrame.Message msg = new WidgetFrame.Message();
                msg.words = NotesListRules.FOLDER_GONE;
                msg.press = gear;
                WidgetFrame.message(context, card, paint, msg);
                return card;
            }

            // The add button starts a new note, in the folder if there is one.
            PendingIntent compose = open(context,
                    link.isEmpty() ? "/app/notes/?new=1" : newNotePath(link));
            // As with the other drawings, compact layouts draw neither add style.
            String add = choice.get("add");
            boolean big = !compact && "big".equals(add);
            boolean bar = !compact && "bar".equals(add);
            if (bar) WidgetFrame.bar(card, paint, NotesListRules.BAR, compose);
            if (big) WidgetFrame.big(card, paint, NotesListRules.BIG_LABEL, compose);

            List<NotesListRules.Note> notes = read.notes;
            // With no notes the message depends on the source; a folder widget whose folder id is
            // empty asks for a folder to be chosen.
            if (notes.isEmpty()) {
                WidgetFrame.Message msg = new WidgetFrame.Message();
                // choice.get("folder") is compared with isEmpty, so an unset folder counts as
                // unchosen.
                boolean unchosen = NotesListRules.FROM_FOLDER.equals(from)
                        && choice.get("folder").isEmpty();
                msg.words = NotesListRules.FROM_FOLDER.equals(from)
                        ? (unchosen ? NotesListRules.CHOOSE_FOLDER
                        : NotesListRules.FOLDER_EMPTY)
                        : NotesListRules.FROM_RECENT.equals(from)
                        ? NotesListRules.NO_NOTES
                        : NotesListRules.NO_PINNED;
                // Only a folder widget with no folder chosen points to
                // the settings.
                msg.press = unchosen ? gear : head;
                WidgetFrame.message(context, card, paint, msg);
                return card;
            }
            // Preview lines per card: none on the smallest card, one on
            // medium, two otherwise.
            int lines = layout == TasksWidgetRules.Layout.CARD ? 0
                    : layout == TasksWidgetRules.Layout.MEDIUM ? 1 : 2;
            // 42 dp are taken off the width for the bar and padding before measuring text.
            float textWidth = width - 42;
            // Same scroll test as the note drawing.
            if ((layout == TasksWidgetRules.Layout.LARGE
                        || layout == TasksWidgetRules.Layout.NARROW)
                    && TasksWidgetRules.scrolls(choice.get("rows"),
                                                WidgetList.available(), true)) {
                // Long lists scroll inside the frame, up to 60 cards.
                List<WidgetList.Item> children = new ArrayList<>();
                // page is both the list position and the well page, so wells alternate card by
                // card.
                for (int page = 0; page < notes.size() && page < NotesListRules.MOST; page++) {
                    NotesListRules.Note note = notes.get(page);
                    // The scrolling path always builds the preview; lines is 2 in both scrolling
                    // layouts.
                    String preview = NotesListRules.preview(note.title, note.body);
                    int used = preview.isEmpty()
                            ? 0 : WidgetText.lines(context, preview, paint.sp(13),
                                    false, textWidth, lines);
                    // Each list item is keyed "note:<id>" and built with fill set, so it presses
                    // through a fill-in intent.
                    children.add(new WidgetList.Item("note:" + note.id,
                            card(note, preview, used, page,
                                    page == notes.size() - 1, true),
                            R.layout.widget_note_card));
                }
                WidgetList.inFrame(card, children, ListPress.openTemplate(context),
                        big ? 44 : 0, title);
                return card;
            }
            // reserved is the room roomForRows leaves with no rail and with or without the bar.
            int reserved = TasksWidgetRules.roomForRows(height, false, bar);
            // Measure cards until the room is used up.
            List<String> previews = new ArrayList<>();
            List<Integer> counts = new ArrayList<>();
            List<Float> heights = new ArrayList<>();
            float asked = 0;
            for (NotesListRules.Note note : notes) {
                // On the smallest card no preview is built, so its line count and preview height
                // are both zero.
                String preview = lines == 0 ? ""
                        : NotesListRules.preview(note.title, note.body);
                int used = preview.isEmpty()
                        ? 0 : WidgetText.lines(context, preview, paint.sp(13),
                                false, textWidth, lines);
                String titleWords = NotesWidgetRules.heading(
                        note.icon, NotesListRules.title(note.title, note.body));
                // Each card's height comes from its measured title and
                // preview.
                float titleHeight = WidgetText.textDp(context, titleWords,
                        paint.sp(15), true, textWidth, 1);
                // The gap is added only when a preview is drawn.
                float wordsHeight = used == 0 ? 0
                        : CARD_WORDS_GAP_DP + WidgetText.textDp(context, preview,
                                paint.sp(13), false, textWidth, used);
                previews.add(preview);
                counts.add(used);
                // A card is its title, padding and preview, at least 40, plus 2: a 20 dp title and
                // one 17 dp preview line give max(40, 20 + 12 + 2 + 17) + 2 = 53.
                heights.add(Math.max(40, titleHeight + CARD_PADDING_DP
                                                      + wordsHeight)
                                + 2.0F);
                asked += heights.get(heights.size() - 1);
                // Like the note drawing, the overflowing card is still measured.
                if (asked > reserved) break;
            }
            // 44 dp are held back for the corner line when some cards were not measured or the
            // measured ones overflow.
            float room = heights.size() != notes.size() || asked > reserved
                    ? Math.max(0, reserved - 44)
                    : reserved;
            // The cards that fit: each exactly as tall as its words
            // need, the leftovers waiting behind a press.
            int drawn = 0;
            float used = 0;
            for (int i = 0; i < heights.size(); i++) {
                // The first card is always drawn; later cards stop at the first that does not fit
                // in room.
                if (drawn > 0 && used + heights.get(i) > room) break;
                NotesListRules.Note note = notes.get(i);
                card.addView(R.id.widget_content,
                        card(note, previews.get(i), counts.get(i), i,
                             i == notes.size() - 1, false));
                used += heights.get(i);
                drawn++;
            }
            // The corner counts the undrawn cards: 9 notes with 4 drawn reads "+5 more", and opens
            // the folder or notes list through head.
            if (drawn < notes.size())
                WidgetFrame.corner(card, "+" + (notes.size() - drawn) + " more", head);
            return card;
        }

        /** One note as a card: accent bar, title, marks, edit time and
            preview. */
        private RemoteViews card(NotesListRules.Note note, String preview,
                                int lines, int page, boolean last, boolean fill) {
            // Well and line follow the same rules as a checklist row.
            RemoteViews row = paint.views(context, R.layout.widget_note_card);
            WidgetLooks.Well behind = WidgetLooks.wellOf(look, page);
            boolean under = WidgetLooks.lineUnder(look, last);
            row.setViewVisibility(R.id.note_card_line, under
                    ? View.VISIBLE : View.INVISIBLE);
            if (under) paint.tint(row, R.id.note_card_line, stone -> stone.lookLine);
            boolean well = behind != WidgetLooks.Well.NONE || under;
            row.setViewVisibility(R.id.note_card_well, well
                    ? View.VISIBLE : View.INVISIBLE);
            if (behind == WidgetLooks.Well.NONE) {
                if (under) paint.tint(row, R.id.note_card_well, stone -> stone.fill);
            } else {
                paint.tint(row, R.id.note_card_well,
                        behind == WidgetLooks.Well.TINT
                                ? (stone -> stone.tint)
                                : (stone -> stone.muted));
            }
            // The bar wears the note's accent, or slate when it has none.
            if (!paint.mark(row, R.id.note_card_bar, note.accent))
                paint.mark(row, R.id.note_card_bar, CARD_COLOUR);
            // Title and heading work as in the note drawing, from the note's title, body and icon.
            String title = NotesWidgetRules.heading(
                    note.icon, NotesListRules.title(note.title, note.body));
            row.setTextViewText(R.id.note_card_title, title);
            paint.text(row, R.id.note_card_title, stone -> stone.on);
            // Pinned and favourite marks are joined by a space only when both are set; neither
            // gives an empty string and the marks view is hidden.
            String marks = (note.pinned ? NotesListRules.PINNED_MARK : "")
                    + (note.pinned && note.favourite ? " " : "")
                    + (note.favourite ? NotesListRules.FAVOURITE_MARK : "");
            row.setViewVisibility(R.id.note_card_marks,
                    marks.isEmpty() ? View.GONE : View.VISIBLE);
            row.setTextViewText(R.id.note_card_marks, marks);
            paint.text(row, R.id.note_card_marks, stone -> stone.on);
            // The edit time is worded against the drawing's now, zone and the read's date format.
            String dated = NotesListRules.ago(
                    note.updatedAt, now, zone, read.dateFormat);
            row.setTextViewText(R.id.note_card_time, dated);
            paint.text(row, R.id.note_card_time, stone -> stone.on);
            // A card with no preview lines hides the preview view and skips its text.
            row.setViewVisibility(R.id.note_card_words, lines == 0
                    ? View.GONE : View.VISIBLE);
            if (lines > 0) {
                row.setTextViewText(R.id.note_card_words, preview);
                row.setInt(R.id.note_card_words, "setMaxLines", lines);
                paint.text(row, R.id.note_card_words, stone -> stone.on);
            }
            String path = notePath(note.id);
            // fill is true only for cards built for the scrolling list.
            if (fill) {
                // Inside a scrolling list the card presses through a
                // fill-in intent.
                row.setOnClickFillInIntent(R.id.note_card, ListPress.openFill(path));
            } else {
                row.setOnClickPendingIntent(R.id.note_card, open(context, path));
            }
            // The spoken text adds pinned, favourite and the edit time only when each applies.
            row.setContentDescription(R.id.note_card, title
                    + (note.pinned ? ", pinned" : "")
                    + (note.favourite ? ", favourite" : "")
                    + (dated.isEmpty() ? "" : ", edited " + dated)
                    + ". Open the note in Snod");
            return row;
        }
    }

    // --- The checklist drawing -----------------------------------

    private static final class NotesDrawing implements SnodWidgetProvider.Drawing {
        final Context context;
        final int widgetId;
        final WidgetPrefs.Options choice;
        final boolean hide;
        final WidgetDatabase.NotesRead read;
        final WidgetPaint paint;
        final String look;
        final List<NotesWidgetRules.Item> order;
        final int done;
        final int total;
        final String name;
        // When the earliest linger of this note ends (0 = none held).
        final long lingerEnds;

        /**
         * Builds the checklist's display order once, from the note body, the press queue and the
         * lingering items.
         */
        NotesDrawing(Context context, int widgetId, WidgetPrefs.Options choice,
                          boolean hide, WidgetDatabase.NotesRead read) {
            this.context = context;
            this.widgetId = widgetId;
            this.choice = choice;
            this.hide = hide;
            this.read = read;
            paint = new WidgetPaint(context, choice.colour(), NotesWidgetRules.DEFAULT_COLOUR);
            paint.textStep = choice.get("size");
            look = WidgetLooks.lookOf(choice.get("look"), read.usualLook);
            WidgetDatabase.Note note = read.note;
            // With no note there is nothing to order, count or hold.
            if (note == null) {
                order = new ArrayList<>();
                done = 0;
                total = 0;
                name = NotesWidgetRules.NAME;
                lingerEnds = 0;
            } else {
            // Items with a queued press are shown in their pressed state.
            List<WidgetActions.Entry> queue = read.user == null
                    ? new ArrayList<>() : WidgetQueue.all(context);
            String owner = read.user;
            List<NotesWidgetRules.Item> items = NotesWidgetRules.items(note.body);
            // Items with a queued press for this note, index, text and user are shown in their
            // pressed state.
            items = NotesWidgetRules.shown(items, (ordinal, text) ->
                    owner == null ? null
                            : WidgetActions.waitingForItem(queue, note.id, ordinal, text, owner));
            // A one-slot array lets lingeringFor hand back the earliest linger end beside its
            // list; 0 means none.
            long[] ends = {0};
            // displayOrder gets this note's held items as "index|text" strings, read at the moment
            // of drawing.
            order = NotesWidgetRules.displayOrder(items,
                    NotesWidgetProvider.lingeringFor(note.id, System.currentTimeMillis(), ends));
            // The done count comes from the queue-adjusted items, so a fresh tick counts at once
            // even while it lingers in place.
            done = NotesWidgetRules.doneCount(items);
            total = items.size();
            name = NotesWidgetRules.heading(
                    note.icon, NotesWidgetRules.noteTitle(note.title, note.body));
                lingerEnds = ends[0];
            }
        }

        @Override
        public String log() {
            return "state=" + read.state + " note=" + (read.note != null)
                    + " items=" + total + " done=" + done
                    + " look=" + look + " query_ms=" + read.queryMs;
        }

        /**
         * The +100 ms matches the deferred redraw in checkPressed, so the lingering item has
         * expired by the time it runs.
         */
        @Override
        public long redrawAt() {
            // Redraw just after the earliest linger ends.
            return lingerEnds == 0 ? 0 : lingerEnds + 100;
        }

        @Override
        public RemoteViews build(int width, int height) {
            TasksWidgetRules.Layout layout = TasksWidgetRules.layoutOf(width, height);
            boolean compact = layout == TasksWidgetRules.Layout.CARD
                    || layout == TasksWidgetRules.Layout.NARROW;
            // The locked frame here gets no extra wording, unlike the other two drawings.
            if (hide)
                return WidgetFrame.blocked(context, paint, WidgetKind.NOTES,
                        R.drawable.widget_glyph_notes, NotesWidgetRules.NAME, widgetId,
                        read.state, true);

            if (WidgetPrefs.appOff(context, WidgetPrefs.APP_NOTES))
                return WidgetFrame.appOff(context, paint, R.drawable.widget_glyph_notes,
                        NotesWidgetRules.NAME, widgetId, open(context, "/app/notes/"));

            boolean found = (read.state == WidgetDatabase.State.READY
                    || read.state == WidgetDatabase.State.LIST_GONE);
            if (!found)
                return WidgetFrame.blocked(context, paint, WidgetKind.NOTES,
                        R.drawable.widget_glyph_notes, NotesWidgetRules.NAME, widgetId,
                        read.state, false);

            RemoteViews card = WidgetFrame.frame(context, paint);
            PendingIntent gear = settings(context, widgetId);
            PendingIntent notes = open(context, "/app/notes/");
            WidgetDatabase.Note note = read.note;
            // A gone note or no note shows a plain header and a message that opens the settings.
            if (read.state == WidgetDatabase.State.LIST_GONE || note == null) {
                String words = read.state == WidgetDatabase.State.LIST_GONE
                        ? NotesWidgetRules.NOTE_GONE
                        : NotesWidgetRules.NO_CHECKLIST;
                WidgetFrame.header(card, R.drawable.widget_glyph_notes, NotesWidgetRules.NAME, null,
                        compact, notes, null, gear, NotesWidgetRules.NAME);
                WidgetFrame.Message msg = new WidgetFrame.Message();
                msg.words = words;
                msg.press = gear;
                WidgetFrame.message(context, card, paint, msg);
                return card;
            }
            // The header opens the note; wide drawings show the done
            // count beside the title.
            PendingIntent openNote = open(context, notePath(note.id));
            // Compact layouts drop the done count from the header; it can show instead in the foot
            // line below.
            WidgetFrame.header(card, R.drawable.widget_glyph_notes, choice.named(name),
                    compact ? null : NotesWidgetRules.countLine(done, total),
                    compact, openNote, notes, gear, NotesWidgetRules.NAME);

            // The add button opens the note to add an item; large
            // drawings show the progress rail.
            String add = choice.get("add");
            boolean big = !compact && "big".equals(add);
            boolean bar = !compact && "bar".equals(add);
            // The progress rail is drawn only in the LARGE layout.
            boolean rail = layout == TasksWidgetRules.Layout.LARGE;
            if (rail) WidgetFrame.rail(card, paint,
                    NotesWidgetRules.railLevel(done, total));
            // Both add styles open the note asking for its text box.
            PendingIntent openAdd = open(context, addPath(note.id));
            if (bar) WidgetFrame.bar(card, paint, NotesWidgetRules.BAR, openAdd);
            if (big) WidgetFrame.big(card, paint, NotesWidgetRules.BIG_LABEL, openAdd);
            // total counts all parsed items, so a note without checklist items shows the empty
            // message.
            if (total == 0) {
                WidgetFrame.Message msg = new WidgetFrame.Message();
                msg.words = NotesWidgetRules.EMPTY;
                msg.press = openNote;
                WidgetFrame.message(context, card, paint, msg);
                return card;
            }
            // A 16sp line plus 12 dp, at least 40: with lineDp at 21.3 that gives ceil(33.3) = 34,
            // raised to 40.
            int itemHeight = Math.max(40, (int) Math.ceil(
                    WidgetText.lineDp(context, paint.sp(16)) + 12.0F));
            // The rail, when drawn, also takes room from the rows.
            int reserved = TasksWidgetRules.roomForRows(height, rail, bar);
            // NotesWidgetRules.fit decides how many rows show and how many are left over, given
            // the row height, the room, and whether the big button or a compact layout is in use.
            NotesWidgetRules.Fit fit = NotesWidgetRules.fit(total, itemHeight, reserved,
                    big || compact);
            // Rows are taken from the front of the display order, so lingering items keep their
            // slot and done items trail; the last drawn row is marked last.
            for (int row = 0; row < fit.rows; row++) {
                card.addView(R.id.widget_content,
                        row(note.id, order.get(row), row, row == fit.rows - 1, openNote));
            }
            // Compact layouts always ask footLine for a line, built from the leftover, done and
            // total counts; others show a more line only when rows were left out.
            String more = compact
                    ? NotesWidgetRules.footLine(fit.more, done, total)
                    : (fit.more > 0 ? TasksWidgetRules.moreLine(fit.more) : null);
            if (more != null) WidgetFrame.corner(card, more, openNote);
            return card;
        }

        /**
         * Delegates to the shared checkRow so every row's box ticks and the rest of the row opens
         * the note.
         */
        private RemoteViews row(String noteId, NotesWidgetRules.Item item,
                                       int page, boolean last, PendingIntent openNote) {
            return NotesWidgetProvider.checkRow(context, paint, look, noteId, item, page, last, openNote);
        }
    }
}
