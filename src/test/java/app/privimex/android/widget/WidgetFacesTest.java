/*
 * Places each widget face at a chosen launcher size with Robolectric and checks both the texts it
 * draws and where its views land. Widgets.place returns the widget id, Widgets.texts reads the
 * drawn texts as "view name: text" strings, and Widgets.find reaches a single view. box and
 * sideBySide turn view positions into widget coordinates so layouts can be compared. signedIn runs
 * before every test, so each face is drawn with a page open and an account signed in.
 */
package app.privimex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.privimex.android.Page;
import app.privimex.android.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each widget face placed by the launcher and drawn from the app's database. */
@RunWith(RobolectricTestRunner.class)
public class WidgetFacesTest {
    private Page page;

    @Before
    public void signedIn() {
        page = Page.open();
        Widgets.signIn(page);
    }

    /**
     * Places the face and returns its texts in one step, for tests that never need the widget id.
     */
    private List<String> shows(Class<? extends SnodWidgetProvider> face, int width, int height) {
        return Widgets.texts(Widgets.place(face, width, height));
    }

    /** Where a view lies in its widget. */
    private static Rect box(View view) {
        // Starts from the view's own size at the origin. It then adds each ancestor's left and top
        // while climbing, so the result is in the coordinates of the outermost view whose parent
        // is not a View.
        Rect box = new Rect(0, 0, view.getWidth(), view.getHeight());
        for (View at = view; ; at = (View) at.getParent()) {
            box.offset(at.getLeft(), at.getTop());
            // The climb stops at the top of the view tree, after the root's own offset has been
            // added.
            if (!(at.getParent() instanceof View)) return box;
        }
    }

    /** Each view has room, and each stands to the right of the one before it. */
    private static void sideBySide(View... cells) {
        for (int i = 0; i < cells.length; i++) {
            Rect cell = box(cells[i]);
            assertTrue(i + ": " + cell, cell.width() > 0 && cell.height() > 0);
            if (i > 0) {
                // The previous cell's right edge may touch this one's left edge but not cross it.
                // The tops must match exactly, so stacked or staggered cells fail.
                assertTrue(i + ": " + cell, box(cells[i - 1]).right <= cell.left);
                assertEquals(box(cells[i - 1]).top, cell.top);
            }
        }
    }

    private static View[] children(View row) {
        View[] cells = new View[((ViewGroup) row).getChildCount()];
        for (int i = 0; i < cells.length; i++) cells[i] = ((ViewGroup) row).getChildAt(i);
        return cells;
    }

    @Test
    public void theTasksListShowsTodaysTasks() {
        List<String> texts = shows(TasksWidgetProvider.class, 300, 300);
        assertTrue(texts.toString(), texts.contains("widget_name: Today"));
        assertTrue(texts.contains("row_title: Buy milk"));
        // Call the plumber must stay off the Today list, although the matrix and the board both
        // show it.
        assertFalse(texts.contains("row_title: Call the plumber"));
    }

    @Test
    public void theMatrixSortsTasksIntoQuadrants() {
        int id = Widgets.place(TasksMatrixWidgetProvider.class, 300, 300);
        List<String> texts = Widgets.texts(id);
        int doNow = texts.indexOf("mx_q_name: Do now");
        assertTrue(texts.toString(), doNow >= 0);
        // The first row title sits two texts after the Do now quadrant name, so exactly one text
        // lies between them.
        assertEquals("row_title: Buy milk", texts.get(doNow + 2));
        assertTrue(texts.contains("row_title: Call the plumber"));
        // Two quadrants a row, the top row above the bottom one.
        View top = Widgets.find(id, R.id.mx_top);
        View bottom = Widgets.find(id, R.id.mx_bottom);
        sideBySide(children(top));
        sideBySide(children(bottom));
        // The top row holds three children, already checked side by side. The first mx_q_name
        // found inside it belongs to Do now.
        assertEquals(3, children(top).length);
        assertEquals("Do now", ((TextView) top.findViewById(R.id.mx_q_name)).getText().toString());
        assertTrue(box(top).bottom <= box(bottom).top);
    }

    @Test
    public void theBoardShowsColumnsWithTheirCards() {
        int id = Widgets.place(TasksBoardWidgetProvider.class, 300, 300);
        List<String> texts = Widgets.texts(id);
        assertTrue(texts.toString(), texts.contains("bdl_c0_name: To do"));
        assertTrue(texts.contains("bdl_c0_count: 2"));
        assertTrue(texts.contains("row_title: Call the plumber"));
        // At 300 wide only columns 1 and 2 of the four are showing.
        assertTrue(texts.contains("bdl_where: 1–2 of 4"));
        sideBySide(Widgets.find(id, R.id.bdl_c0), Widgets.find(id, R.id.bdl_c1));
        assertTrue(box(Widgets.find(id, R.id.bdl_c0_list)).height() > 0);
    }

    @Test
    public void theCalendarMonthShowsTheMonthsDays() {
        int id = Widgets.place(CalendarWidgetProvider.class, 300, 360);
        // The month view is chosen through the plugin's setOptions call. settle lets the redraw
        // finish before the texts are read.
        page.call("SnodWidgets", "setOptions", "{\"id\":" + id + ",\"choices\":{\"show\":\"month\"}}");
        Widgets.settle();
        List<String> texts = Widgets.texts(id);
        assertTrue(texts.toString(), texts.contains("month_title: "
            + new java.text.SimpleDateFormat("MMM yyyy", java.util.Locale.ENGLISH).format(new java.util.Date())));
        // Every month has a 28th, so this cell exists whatever month the test runs in.
        assertTrue(texts.contains("cell_date: 28"));
        View[] week = children(Widgets.find(id, R.id.week));
        assertEquals(7, week.length);
        sideBySide(week);
    }

    @Test
    public void theCalendarWeekDrawsAnEventInItsLook() {
        List<String> texts = shows(CalendarWeekWidgetProvider.class, 360, 400);
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("wk_title: ")));
        assertEquals(7, texts.stream().filter(t -> t.startsWith("wk_name: ")).count());
        // A much taller placement, 2000 high, where the Dentist block is expected to be laid out
        // and visible.
        int id = Widgets.place(CalendarWeekWidgetProvider.class, 360, 2000);
        View block = Widgets.find(id, R.id.wk_block_stripes);
        assertNotNull(block);
        assertEquals(View.VISIBLE, block.getVisibility());
        assertTrue(Widgets.texts(id).contains("wk_block_title: Dentist"));
        // The hour labels beside seven day columns, and the block inside its day's column.
        View columns = Widgets.find(id, R.id.wk_cols);
        sideBySide(children(columns));
        sideBySide(children(Widgets.find(id, R.id.wk_names)));
        assertTrue(box(Widgets.find(id, R.id.wk_hours)).right <= box(columns).left);
        // Starts at the block and climbs to the child of wk_cols that holds it, which is its day's
        // column.
        View column = Widgets.find(id, R.id.wk_block);
        while (column.getParent() != columns) column = (View) column.getParent();
        assertTrue(box(column).contains(box(Widgets.find(id, R.id.wk_block))));
        // The day's column must span the full height of the column strip.
        assertEquals(box(columns).height(), box(column).height());
    }

    @Test
    public void theChecklistShowsANotesItems() {
        List<String> texts = shows(NotesWidgetProvider.class, 300, 300);
        // One of the note's three items counts as done before any press.
        assertTrue(texts.toString(), texts.contains("widget_count: 1 of 3 done"));
        assertTrue(texts.contains("check_text: Milk"));
        assertTrue(texts.contains("check_text: Eggs"));
    }

    @Test
    public void theOneNoteFaceShowsANotesWords() {
        List<String> texts = shows(NotesOneNoteWidgetProvider.class, 300, 300);
        assertTrue(texts.toString(), texts.contains("note_block_text: A garden bench by the pond."));
    }

    @Test
    public void theNotesListShowsPinnedNotes() {
        List<String> texts = shows(NotesListWidgetProvider.class, 300, 300);
        assertTrue(texts.toString(), texts.contains("widget_name: Pinned notes"));
        assertTrue(texts.contains("note_card_words: Milk · Bread · Eggs"));
    }

    @Test
    public void theRoutinesFaceShowsTodaysRoutines() {
        List<String> texts = shows(RoutinesWidgetProvider.class, 300, 300);
        assertTrue(texts.toString(), texts.contains("routine_name: Evening stretch"));
    }

    @Test
    public void theFocusTimerOffersARound() {
        List<String> texts = shows(FocusWidgetProvider.class, 300, 300);
        assertTrue(texts.toString(), texts.contains("focus_time: 25:00"));
        assertTrue(texts.contains("focus_primary_words: Start focus"));
    }

    @Test
    public void myDayGathersTheDay() {
        List<String> texts = shows(MyDayWidgetProvider.class, 300, 300);
        // My Day counts one task, none done. It heads itself with today's weekday, day and month
        // name.
        assertTrue(texts.toString(), texts.contains("tasks_count: 0 of 1 done"));
        assertTrue(texts.contains("myday_date: " + new java.text.SimpleDateFormat("EEEE d MMMM",
            java.util.Locale.ENGLISH).format(new java.util.Date())));
        // Placed again at 460 high so that the stones row and the task rows both get room.
        int id = Widgets.place(MyDayWidgetProvider.class, 300, 460);
        sideBySide(children(Widgets.find(id, R.id.myday_stones)));
        assertTrue(box(Widgets.find(id, R.id.tasks_rows)).height() > 0);
    }

    @Test
    public void quickAddOpensItsApp() {
        int id = Widgets.place(QuickAddWidgetProvider.class, 200, 60);
        assertEquals("New task", ((TextView) Widgets.find(id, R.id.qa_words)).getText().toString());
        // The content description names the app as well as the action, for screen readers.
        assertEquals("New task in Snod", Widgets.find(id, R.id.qa_press).getContentDescription());
    }
}
