/*
 * Checks the focus, board, matrix, calendar and tasks rules with fixed inputs and no widget
 * placed. Each test passes literal values to a static rule and compares the answer, so a change to
 * a rule's arithmetic or wording fails here first.
 */
package app.privimex.android.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The worked examples the faces' rules give for themselves. */
public class WidgetFaceRulesTest {

    @Test
    public void focusRoundsRunOutAndRedrawOnWholeMinutes() {
        FocusRules.Round round = FocusRules.Round.of("f", "focus", "2026-12-16T08:00:00.000Z", 1500,
            null, 90.4, null, false, null);
        // The expected end is the 1500 planned seconds plus the 90.4 given as the sixth argument,
        // in milliseconds: 1,500,000 + 90,400 = 1,590,400 after the start.
        assertEquals(round.startedAt + 1_590_400L, FocusRules.roundEnd(round));
        long end = FocusRules.roundEnd(round);
        // Redraws fall on whole minutes before the end. At 5 min 20 s before it, the next redraw
        // is at 5 min. A moment already on that boundary moves on to 4 min.
        assertEquals(end - 5 * 60_000L, FocusRules.ringRedrawAt(round, end - 5 * 60_000L - 20_000L));
        assertEquals(end - 4 * 60_000L, FocusRules.ringRedrawAt(round, end - 5 * 60_000L));
        assertEquals(2000, FocusRules.ringLevel(round, end - 300_000L));
        // Fractions of a second round up: 59.2 s reads as 01:00. 3599.1 s reaches a full hour and
        // switches to the h:mm:ss form.
        assertEquals("01:00", FocusRules.formatClock(59.2));
        assertEquals("1:00:00", FocusRules.formatClock(3599.1));
        assertArrayEquals(new int[] {20, 1}, FocusRules.insideFace(330, 2.75f));
        assertEquals(180, FocusRules.clampMinutes(200, 5, 180, 25));
        assertEquals(25, FocusRules.clampMinutes(null, 5, 180, 25));
        assertFalse(FocusRules.wholeMinutes("+5", 1, 180));
        // With the fifth argument set, the round has no end at all.
        assertEquals(FocusRules.NONE, FocusRules.roundEnd(FocusRules.Round.of("p", "focus",
            "2026-12-16T08:00:00.000Z", 1500, "2026-12-16T08:10:00.000Z", 0, null, false, null)));
    }

    @Test
    public void boardColumnsAndMatrixUrgencyFollowTheirSizesAndDays() {
        assertEquals(3, BoardRules.columnsThatFit(432));
        assertEquals(1, BoardRules.columnsThatFit(50));
        assertEquals(7, BoardRules.firstColumn(5, 3, 10));
        assertEquals(0, BoardRules.firstColumn(2, 4, 3));
        assertTrue(MatrixRules.urgent("low", "2026-12-19", 3, "2026-12-16"));
        assertFalse(MatrixRules.urgent("low", "2026-12-20", 3, "2026-12-16"));
        assertTrue(MatrixRules.urgent("urgent", null, 3, "2026-12-16"));
        assertTrue(MatrixRules.urgent("low", "2026-12-01", 3, "2026-12-16"));
    }

    @Test
    public void calendarAndTaskWordsReadAsTheirExamplesSay() {
        assertEquals("13:30", CalendarWidgetRules.clock(810, false));
        assertEquals("1:30 pm", CalendarWidgetRules.clock(810, true));
        assertEquals("12:00 am", CalendarWidgetRules.clock(2000, true));
        assertEquals("Tomorrow", CalendarWidgetRules.dayHeading("2027-01-01", "2026-12-31"));
        assertEquals("Home · Work · Late",
            TasksWidgetRules.title(TasksWidgetRules.Show.LIST, "Home", "work", "overdue"));
        assertEquals("Tasks", TasksWidgetRules.title(TasksWidgetRules.Show.ALL, null, null, "any"));
        assertEquals("No tasks match these filters.",
            TasksWidgetRules.emptyMessage(TasksWidgetRules.Show.TODAY, null, true));
        assertTrue(TasksWidgetRules.hideContent(true, TasksWidgetRules.lockOf("hide")));
        assertFalse(TasksWidgetRules.hideContent(true, TasksWidgetRules.lockOf("show")));
        assertFalse(TasksWidgetRules.hideContent(false, TasksWidgetRules.lockOf(null)));
    }
}
