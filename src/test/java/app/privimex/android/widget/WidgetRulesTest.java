/*
 * Each test hands literal inputs to static rules and checks the answers. The calls that take the
 * Robolectric application context need it for stored preferences, the packaged event-look table or
 * signing.
 */
package app.privimex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the widgets' jobs rest on: the press queue, stored choices, sizes, looks and signatures. */
@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSecondPressCancelsTheFirstAndOthersStayQueued() {
        List<WidgetActions.Entry> queue = WidgetActions.press(Collections.emptyList(), "t1", false, "u1", 1000);
        // Keys read kind:task:time, so this tick on t1 at 1000 is tick:t1:1000.
        assertEquals("tick:t1:1000", queue.get(0).key);
        // waitingFor answers only for the pressing account. It gives TRUE after a press made with
        // false, FALSE after a press made with true, and null for any other account.
        assertEquals(Boolean.TRUE, WidgetActions.waitingFor(queue, "t1", "u1"));
        assertNull(WidgetActions.waitingFor(queue, "t1", "u2"));
        queue = WidgetActions.press(queue, "t2", true, "u1", 2000);
        assertEquals(Boolean.FALSE, WidgetActions.waitingFor(queue, "t2", "u1"));
        queue = WidgetActions.press(queue, "t1", true, "u1", 3000);
        // Pressing t1 again from the other state cancels the first press instead of queueing a
        // second, leaving only t2's entry.
        assertNull(WidgetActions.waitingFor(queue, "t1", "u1"));
        assertEquals(1, queue.size());

        List<WidgetActions.Entry> items = WidgetActions.pressItem(Collections.emptyList(), "n1", 0, "Milk", false, "u1", 1);
        assertEquals("check:n1:0:1", items.get(0).key);
        // The item's words changed since: a new press, not a cancel.
        assertEquals(2, WidgetActions.pressItem(items, "n1", 0, "Oat milk", false, "u1", 2).size());
        // The same note, index and text with the opposite state cancels the earlier check and
        // empties the queue.
        assertEquals(0, WidgetActions.pressItem(items, "n1", 0, "Milk", true, "u1", 2).size());
    }

    @Test
    public void theStoredQueueKeepsWhatItCannotReadAndDropsBrokenEntries() throws Exception {
        WidgetQueue.Stored stored = WidgetQueue.parse("[{\"key\":\"k\",\"kind\":\"tick\",\"taskId\":\"t\",\"at\":5,\"user\":\"u\"},"
            + "{\"key\":\"k2\",\"kind\":\"tick\",\"taskId\":\"t\",\"at\":\"5\",\"user\":\"u\"},"
            + "{\"key\":\"k3\",\"kind\":\"check\",\"noteId\":\"n\",\"index\":-1,\"text\":\"x\",\"at\":5,\"user\":\"u\"},"
            + "\"later\",null]");
        // Only the first object parses into an entry. Of the four that don't, three are kept as
        // they stand.
        assertEquals(1, stored.entries.size());
        assertEquals(3, stored.kept.size());
        // Formatting the entries and kept items together and parsing again gives the same split,
        // so kept items survive a rewrite.
        WidgetQueue.Stored again = WidgetQueue.parse(WidgetQueue.format(stored.entries, stored.kept));
        assertEquals("t", again.entries.get(0).taskId);
        assertEquals(3, again.kept.size());
        assertEquals(0, WidgetQueue.parse("not json").entries.size());
        // keptWithoutUser leaves only the kept item that is not tied to user u.
        assertEquals(Collections.singletonList("later"), WidgetQueue.keptWithoutUser(stored.kept, "u"));
    }

    @Test
    public void startingChoicesBelongToTheirAccountAndArrivalOnly() {
        // Only string values survive decoding: the number 3 and the null are dropped.
        Map<String, String> start = WidgetStart.decode("{\"name\":\"Errands\",\"rows\":3,\"x\":null}");
        assertEquals(Collections.singletonMap("name", "Errands"), start);
        assertTrue(WidgetStart.decode("{broken").isEmpty());
        // Starting choices apply only on arrival, and only when the account they were stored for
        // is the current one.
        assertEquals(start, WidgetStart.forArrival(true, "u1", "u1", start));
        assertTrue(WidgetStart.forArrival(true, "u1", "u2", start).isEmpty());
        assertTrue(WidgetStart.forArrival(false, "u1", "u1", start).isEmpty());
        assertFalse(WidgetStart.theirs("", ""));
        assertEquals(start, WidgetStart.decode(WidgetStart.encode(start)));
    }

    @Test
    public void storedSwitchesAndPlacesAreCheckedAndClamped() {
        // The duplicate meals does no harm, and other stays on even though it was listed.
        WidgetPrefs.setAppsOff(context, Arrays.asList("rituals", "meals", "meals", "other"));
        assertTrue(WidgetPrefs.appOff(context, "meals"));
        assertFalse(WidgetPrefs.appOff(context, "other"));
        assertFalse(WidgetPrefs.appOff(context, "notes"));

        WidgetPrefs.stepMonth(context, 4, 11);
        WidgetPrefs.stepMonth(context, 4, 5);
        // Offsets clamp. 11 then 5 would make 16, but the month offset stops at 12, and the board
        // offset can't go below 0.
        assertEquals(12, WidgetPrefs.monthOffset(context, 4));
        WidgetPrefs.stepBoard(context, 4, -3);
        assertEquals(0, WidgetPrefs.boardOffset(context, 4));
        WidgetPrefs.stepWeek(context, 12, 2);
        WidgetPrefs.forget(context, 1);
        // forget clears only widget 1's stored places, so widget 12's week offset of 2 stays.
        assertEquals(2, WidgetPrefs.weekOffset(context, 12));

        WidgetPrefs.setAccount(context, "u1");
        WidgetPrefs.setLeftOut(context, "u1", Arrays.asList("l1", "bad id!", "l2"), "Home");
        // The malformed id bad id! is dropped, and the left-out lists are stored for account u1.
        assertEquals(Arrays.asList("l1", "l2"), WidgetPrefs.leftOut(context));
        WidgetPrefs.setAccount(context, "u2");
        assertTrue(WidgetPrefs.leftOut(context).isEmpty());
        assertEquals("", WidgetPrefs.leftOutWords(context));

        WidgetPrefs.presetIfNew(context, 5, Collections.singletonMap("name", "First"));
        WidgetPrefs.presetIfNew(context, 5, Collections.singletonMap("name", "Second"));
        // presetIfNew writes only for a widget with no stored choices yet, so the second call
        // leaves First in place.
        assertEquals("First", WidgetPrefs.options(context, 5, WidgetKind.TASKS).get("name"));
    }

    @Test
    public void textStepsAndLooksFollowTheirTables() {
        // COMPACT shrinks 16 to 13 and 20 to 16 but lifts 10 to 12. A null step leaves 28 as it
        // is, and LARGE changes nothing.
        assertEquals(13, TextSteps.sp(16, TextSteps.COMPACT));
        assertEquals(16, TextSteps.sp(20, TextSteps.COMPACT));
        assertEquals(12, TextSteps.sp(10, TextSteps.COMPACT));
        assertEquals(28, TextSteps.sp(28, null));
        assertFalse(TextSteps.changes(TextSteps.LARGE));
        // USUAL gives way to the second argument, and with neither given the look is OUTLINED.
        assertEquals(WidgetLooks.PLAIN, WidgetLooks.lookOf(WidgetLooks.USUAL, WidgetLooks.PLAIN));
        assertEquals(WidgetLooks.OUTLINED, WidgetLooks.lookOf(null, null));
        assertEquals(WidgetLooks.Well.NONE, WidgetLooks.wellOf(WidgetLooks.OUTLINED, 1));
        assertEquals("/app/calendar/?new=1&date=2026-12-16", QuickAddRules.pathOf("calendar", "2026-12-16"));
        assertEquals("heather", QuickAddRules.colourOf("games"));
        assertTrue(WidgetChoices.valid(WidgetKind.QUICKADD, "app", "notes"));
        assertFalse(WidgetChoices.valid(WidgetKind.QUICKADD, "name", "Mine"));
    }

    @Test
    public void thePackagedEventLooksResolveEveryStyleAndSnapStrengths() {
        EventLooks.Table table = EventLooks.table(context);
        assertNotNull(table);
        EventLooks.Look hatch = table.of("hatch", "loch", 55, "heather");
        assertTrue(hatch.edge);
        assertFalse(hatch.dot);
        assertTrue(table.of("outline", "moss", 100, "gorse").ring);
        assertTrue(table.of("ghost", "moss", 100, "gorse").dot);
        assertNull(table.of("neon", "moss", 100, "gorse"));
        // Strengths snap to fixed steps: 50 goes to 40, and 0 to 100.
        assertEquals(40, EventLooks.nearestStrength(50));
        assertEquals(100, EventLooks.nearestStrength(0));
        assertNull(EventLooks.parse("SNL1\na|b|40\n".getBytes()));
    }

    @Test
    public void aListPressSignatureCoversTheAccountAndTheState() {
        String sig = ListPress.signature(context, "u1", "t1", "0");
        assertTrue(ListPress.signedBy(context, "u1", "t1", "0", sig));
        assertFalse(ListPress.signedBy(context, "u2", "t1", "0", sig));
        assertFalse(ListPress.signedBy(context, "u1", "t1", "1", sig));
        String item = ListPress.itemSignature(context, "u1", "n1", 2, "Milk", "0");
        assertTrue(ListPress.itemSignedBy(context, "u1", "n1", 2, "Milk", "0", item));
        assertFalse(ListPress.itemSignedBy(context, "u1", "n1", 2, "Oat milk", "0", item));
        // Index text outside the accepted range, whether seven digits or negative, gives -1.
        assertEquals(-1, ListPress.indexOf("1234567"));
        assertEquals(-1, ListPress.indexOf("-1"));
        assertEquals(42, ListPress.indexOf("42"));
    }
}
