/*
 * Builds the RemoteViews for one task row of a widget. The two shorter build overloads fill in
 * defaults and forward to the full one: not in a list, the usual parts, and no meta or spoken
 * text. The full build paints the row's background and rings through WidgetPaint, chooses the tick
 * and done markers from row.done, draws the list dot, the title spans and the due chip, and fills
 * the meta line on the meta layout only. It wires two click targets, the tick and the whole row,
 * and ends by composing the row's spoken description.
 */
package app.privimex.android.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import app.privimex.android.R;

import java.util.Set;

/** One task as a row's RemoteViews. */
final class TaskRowViews {

    /**
     * Only the static build methods are used, so the class is never instantiated.
     */
    private TaskRowViews() {
    }

    static RemoteViews build(Context context, WidgetPaint paint, String look, String todayIso,
                             int layout, TasksWidgetRules.Row row,
                             int index, boolean last, boolean anyExpedited, boolean showDue) {
        // Forwards with inList false, so both click targets get their own pending intents.
        return build(context, paint, look, todayIso, layout, row, index, last, anyExpedited,
                showDue, false);
    }

    static RemoteViews build(Context context, WidgetPaint paint, String look, String todayIso,
                             int layout, TasksWidgetRules.Row row,
                             int index, boolean last, boolean anyExpedited, boolean showDue,
                             boolean inList) {
        // Draws the usual parts, with no meta line and nothing added to the spoken description.
        return build(context, paint, look, todayIso, layout, row, index, last, anyExpedited,
                showDue, inList, TasksWidgetRules.partsOf(TasksWidgetRules.PARTS_USUAL), null, null);
    }

    /** {@code parts} names the pieces to draw; {@code meta} is a top line for the
     *  meta layout only; {@code spoken} is appended to the row's spoken description. */
    static RemoteViews build(Context context, WidgetPaint paint, String look, String todayIso,
                             int layout, TasksWidgetRules.Row row,
                             int index, boolean last, boolean anyExpedited, boolean showDue,
                             boolean inList, Set<String> parts, String meta, String spoken) {
        RemoteViews views = paint.views(context, layout);
        // A row is lined when some other row is expedited and this one is not. For example,
        // anyExpedited true and row.expedited() false gives lined true: its rings take the look's
        // line colour, and its due chip loses bold and badge.
        boolean lined = anyExpedited && !row.expedited();
        WidgetPaint.Pick tint =
                lined ? palette -> palette.lookLine : palette -> palette.on;

        // The look decides the background well from the row's index and the underline from whether
        // the row is last.
        WidgetLooks.Well well = WidgetLooks.wellOf(look, index);
        boolean underline = WidgetLooks.lineUnder(look, last);
        views.setViewVisibility(R.id.row_line, underline ? View.VISIBLE : View.INVISIBLE);
        if (underline) paint.tint(views, R.id.row_line, palette -> palette.lookLine);
        // The well is shown when it has a fill of its own or an underline is drawn. With no well
        // but an underline, it is tinted with the palette's plain fill.
        boolean laid = well != WidgetLooks.Well.NONE || underline;
        views.setViewVisibility(R.id.row_well, laid ? View.VISIBLE : View.INVISIBLE);
        if (well == WidgetLooks.Well.NONE) {
            if (underline) paint.tint(views, R.id.row_well, palette -> palette.fill);
        } else {
            paint.tint(views, R.id.row_well,
                    well == WidgetLooks.Well.TINT ? palette -> palette.tint : palette -> palette.muted);
        }
        // Expedited rows always draw their ring in the on colour, whatever lined says.
        views.setViewVisibility(R.id.row_ring, row.expedited() ? View.VISIBLE : View.INVISIBLE);
        if (row.expedited()) paint.tint(views, R.id.row_ring, palette -> palette.on);

        // The priority band and its ring show only when the priority part is drawn.
        boolean band = parts.contains(TasksWidgetRules.PART_PRIORITY);
        views.setViewVisibility(R.id.row_edge, band ? View.VISIBLE : View.INVISIBLE);
        views.setViewVisibility(R.id.row_edge_ring, band ? View.VISIBLE : View.INVISIBLE);
        if (band) {
            paint.mark(views, R.id.row_edge, TasksWidgetRules.priorityColour(row.priority));
            paint.tint(views, R.id.row_edge_ring, tint);
        }
        // The open tick ring and the three done markers are mutually exclusive. GONE removes the
        // hidden set from layout rather than only hiding it.
        views.setViewVisibility(R.id.row_tick_ring, row.done ? View.GONE : View.VISIBLE);
        views.setViewVisibility(R.id.row_done_ring, row.done ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.row_done_dot, row.done ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.row_done_check, row.done ? View.VISIBLE : View.GONE);
        if (row.done) {
            paint.tint(views, R.id.row_done_ring, palette -> palette.on);
            paint.tint(views, R.id.row_done_dot, palette -> palette.done);
            paint.tint(views, R.id.row_done_check, palette -> palette.doneOn);
        } else {
            paint.tint(views, R.id.row_tick_ring, tint);
        }
        // Rows inside a collection only supply fill-in intents, which merge into the list's
        // pending intent template. Standalone rows carry a full pending intent each.
        if (inList) {
            views.setOnClickFillInIntent(R.id.row_tick,
                    ListPress.pressTick(context, row.id, row.done));
        } else {
            views.setOnClickPendingIntent(
                    R.id.row_tick, SnodWidgetProvider.tick(context, row.id, row.done));
        }
        views.setContentDescription(R.id.row_tick, TasksWidgetRules.tickLabel(row));

        // The list dot; a colour lost on the stone drops its ring and fills with the text colour.
        String dot = parts.contains(TasksWidgetRules.PART_LIST) ? row.listColour : null;
        // The dot colour is only tested against the stone when the list part is drawn and the row
        // has a list colour.
        boolean dotLost = dot != null && paint.lostOnStone(dot);
        views.setViewVisibility(R.id.row_dot, dot == null ? View.GONE : View.VISIBLE);
        // When dot is null the whole dot is GONE, so the ring's visibility here has no visible
        // effect.
        views.setViewVisibility(R.id.row_dot_ring, dotLost ? View.INVISIBLE : View.VISIBLE);
        if (dotLost) paint.tint(views, R.id.row_dot_fill, palette -> palette.on);
        else if (dot != null) {
            paint.tint(views, R.id.row_dot_ring, tint);
            paint.mark(views, R.id.row_dot_fill, dot);
        }

        // Done and expedited spans both span the full title and can apply together, giving bold
        // struck-through text.
        SpannableString text = new SpannableString(row.title);
        if (row.done) {
            text.setSpan(new StrikethroughSpan(), 0, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (row.expedited()) {
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        views.setTextViewText(R.id.row_title, text);
        paint.text(views, R.id.row_title, palette -> palette.on);

        // The chip needs showDue, an open row and the due part. dueLabel may still return null,
        // and that hides the chip too.
        String chip = showDue && !row.done && parts.contains(TasksWidgetRules.PART_DUE)
                ? TasksWidgetRules.dueLabel(row.due, todayIso) : null;
        views.setViewVisibility(R.id.row_chip, chip == null ? View.GONE : View.VISIBLE);
        if (chip != null) {
            SpannableString words = new SpannableString(chip);
            if (!lined) {
                words.setSpan(new StyleSpan(Typeface.BOLD), 0, words.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            views.setTextViewText(R.id.row_chip_words, words);
            // Four badge cases. Expedited gives a filled well in the thrift colour. Not lined on
            // an outlined look gives only a ring. Not lined otherwise gives a well tinted with the
            // palette tint. Lined and not expedited gives neither, only the plain words.
            boolean fillBadge = row.expedited() || (!lined && !WidgetLooks.badgeOutlined(look));
            boolean ringBadge = !row.expedited() && !lined && WidgetLooks.badgeOutlined(look);
            views.setViewVisibility(R.id.row_chip_well, fillBadge ? View.VISIBLE : View.INVISIBLE);
            views.setViewVisibility(R.id.row_chip_line, ringBadge ? View.VISIBLE : View.INVISIBLE);
            if (row.expedited()) {
                paint.mark(views, R.id.row_chip_well, "thrift");
                // Both the light and the dark thrift stones are built so paint.pair gets an on
                // colour for each mode.
                WidgetColours.Stone thriftLight = WidgetColours.of("thrift", false, "thrift");
                WidgetColours.Stone thriftDark = WidgetColours.of("thrift", true, "thrift");
                paint.pair(views, R.id.row_chip_words, "setTextColor",
                        thriftLight.on, thriftDark.on);
            } else {
                if (fillBadge) paint.tint(views, R.id.row_chip_well, palette -> palette.tint);
                if (ringBadge) paint.tint(views, R.id.row_chip_line, palette -> palette.lookLine);
                paint.text(views, R.id.row_chip_words, palette -> palette.on);
            }
        }
        // The meta text view is only set on the meta layout; other layouts leave meta unused.
        if (layout == R.layout.widget_task_row_meta) {
            // Bold a leading status word in the meta line.
            String line = meta == null ? "" : meta;
            SpannableString ruled = new SpannableString(line);
            for (String lead : new String[] {TasksWidgetRules.STATUS_WORDS.get("in_progress"),
                    TasksWidgetRules.STATUS_WORDS.get("waiting"), TasksWidgetRules.WAITING_WORD}) {
                if (line.startsWith(lead))
                    ruled.setSpan(new StyleSpan(Typeface.BOLD), 0, lead.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            views.setTextViewText(R.id.row_meta, ruled);
            paint.text(views, R.id.row_meta, palette -> palette.on);
        }

        // Uri.encode percent-escapes the id inside the query, so an id "a b" becomes "edit=a%20b".
        String path = "/app/tasks/?edit=" + Uri.encode(row.id);
        if (inList) views.setOnClickFillInIntent(R.id.row, ListPress.pressOpen(path));
        else views.setOnClickPendingIntent(R.id.row, SnodWidgetProvider.open(context, path));

        // The spoken due text is only added when a chip is shown. A done row, or one with a hidden
        // due part, never speaks its due date.
        String due = chip == null ? null : TasksWidgetRules.dueSpoken(row.due, todayIso);
        // With no chip and nothing spoken, "Pay rent" reads "Pay rent. Open in Snod".
        views.setContentDescription(
                R.id.row,
                row.title
                        + (due == null ? "" : ", " + due)
                        + (spoken == null ? "" : ". " + spoken)
                        + ". Open in Snod");
        return views;
    }
}
