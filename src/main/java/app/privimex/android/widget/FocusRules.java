package app.privimex.android.widget;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rules that turn a saved focus budget and the stored rounds into what the focus widget shows.
 * A round runs from {@code startedAt} for {@code plannedSeconds} plus whatever the pauses added on;
 * the countdown, the instant the card has to wake at and the end of the break offer are all worked
 * out here from those numbers.
 *
 * Pure Java on purpose — no android.*.
 */
final class FocusRules {
    private FocusRules() {}

    /** The classic preset: 25/5. */
    static final int CLASSIC_FOCUS = 25;
    static final int CLASSIC_REST = 5;
    /** The long preset is a fixed pomodoro: 50/10. */
    static final int LONG_FOCUS = 50;
    static final int LONG_REST = 10;
    static final int LONG_BREAK_MINUTES = 15;
    /** Every fourth completed round earns the long break. */
    static final int LONG_BREAK_EVERY = 4;

    /** Bounds for the stored focus and break minutes. */
    static final int FOCUS_MAX = 180;
    static final int BREAK_MAX = 60;
    static final int FOCUS_MIN = 1;
    static final int BREAK_MIN = 1;
    /** How long after a focus round ends a break is still offered. */
    static final int BREAK_OFFER_MINUTES = 60;

    static final String DEFAULT_COLOUR = "rowan";

    static final String NAME = "Focus timer";
    static final String FOCUS = "Focus";
    static final String BREAK = "Break";
    static final String LONG_BREAK = "Long break";
    static final String PAUSE = "Pause";
    static final String RESUME = "Resume";
    static final String PAUSED = "Paused";
    static final String START_FOCUS = "Start focus";
    static final String START_BREAK = "Start break";
    static final String START_LONG_BREAK = "Start long break";
    static final String START_SHORT = "Start";
    static final String KEEP_GOING = "Keep going";
    static final String MARK_DONE = "Mark done";
    static final String SKIP_TO_BREAK = "Skip to the break";
    static final String SKIP_BREAK = "Skip the break";
    static final String RESET = "Reset this round";
    static final String NO_ROUNDS = "No rounds yet today.";
    static final String ROUND_DONE = "Focus round done.";
    static final String PICK_TASK = "Pick a task";

    /** Marks a time that is not there: no pause open, or a round not ended. */
    static final long NONE = Long.MIN_VALUE;

    /** The values a press carries in its {@code focus=} query. */
    static final String PAUSE_PRESS = "pause";
    static final String RESUME_PRESS = "resume";
    static final String START = "start";
    static final String SKIP_PRESS = "skip";
    static final String KEEP_PRESS = "keep";
    static final String DONE_PRESS = "done";
    static final String RESET_PRESS = "reset";
    static final String TASK_PRESS = "task";

    /** Layout measures, in dp. */
    static final int BUTTON_DP = 44;
    static final int BUTTON_GAP_DP = 4;
    static final float CHAR_DP = 7.5F;
    static final int PRIMARY_EXTRA_DP = 44;
    static final int TASK_DP = 36;
    static final int TODAY_LINE_DP = 20;
    static final int ROW_GAP_DP = 12;
    static final int SIDE_GAP_DP = 6;

    /** The preset names a saved budget may carry. */
    static final List<String> PRESETS = Arrays.asList("classic", "long", "custom");

    /** The budget used until one has been saved. */
    static final Settings DEFAULTS = new Settings("classic", CLASSIC_FOCUS, CLASSIC_REST, true, null);

    /** The saved focus budget. */
    static final class Settings {
        final String preset;
        final int customFocus;
        final int customBreak;
        final boolean longBreak;
        /** The task a round started here carries, or null. */
        final String taskId;

        Settings(String preset, int customFocus, int customBreak, boolean longBreak, String taskId) {
            this.preset = preset;
            this.customFocus = customFocus;
            this.customBreak = customBreak;
            this.longBreak = longBreak;
            this.taskId = taskId;
        }

        /** The budget a focus round started right now would carry. */
        int focusMinutes() {
            if ("custom".equals(preset)) return customFocus;
            return "long".equals(preset) ? LONG_FOCUS : CLASSIC_FOCUS;
        }

        int restMinutes() {
            if ("custom".equals(preset)) return customBreak;
            return "long".equals(preset) ? LONG_REST : CLASSIC_REST;
        }
    }

    /** One stored round, with its times as epoch milliseconds. */
    static final class Round {
        final String id;
        final boolean isBreak;
        final long startedAt;
        final int plannedSeconds;
        /** When the open pause began, or {@link #NONE} when not paused. */
        final long pausedAt;
        final double pausedSeconds;
        /** When the round ended, or {@link #NONE} while it runs. */
        final long endedAt;
        /** Whether the round ran to its end rather than being cut short. */
        final boolean completed;
        /** The task the round carries, or null. */
        final String taskId;

        Round(String id, boolean isBreak, long startedAt, int plannedSeconds, long pausedAt, double pausedSeconds, long endedAt, boolean completed, String taskId) {
            this.id = id;
            this.isBreak = isBreak;
            this.startedAt = startedAt;
            this.plannedSeconds = plannedSeconds;
            this.pausedAt = pausedAt;
            this.pausedSeconds = pausedSeconds;
            this.endedAt = endedAt;
            this.completed = completed;
            this.taskId = taskId;
        }

        /** Builds a round from its stored fields, parsing the ISO times. */
        static Round of(String id, String type, String startedAt, int plannedSeconds, String pausedAt, double pausedSeconds, String endedAt, boolean completed, String taskId) {
            // Any type but "break" reads as focus, and a missing pause or end time becomes NONE.
            return new Round(id, "break".equals(type), parseIso(startedAt), plannedSeconds, pausedAt == null ? NONE : parseIso(pausedAt), pausedSeconds, endedAt == null ? NONE : parseIso(endedAt), completed, taskId);
        }

        boolean paused() { return pausedAt != NONE; }
        boolean running() { return endedAt == NONE; }

        /** Copy this round with an end time instead. */
        Round closed(long at, boolean finished, double paused) {
            // The open pause is cleared, so the caller passes the total paused time to keep.
            return new Round(id, isBreak, startedAt, plannedSeconds, NONE, paused, at, finished, taskId);
        }
    }

    /** The budget a round would start with if you accepted it, and whether that budget is the long break. */
    static final class Planned {
        final boolean isBreak;
        final int plannedSeconds;
        final boolean longBreak;

        Planned(boolean isBreak, int plannedSeconds, boolean longBreak) {
            this.isBreak = isBreak;
            this.plannedSeconds = plannedSeconds;
            this.longBreak = longBreak;
        }
    }

    /* ---------------------------------------------------------------------------------- the header --- */

    /** Shortens the default name to "Focus" when {@code fits} is set. */
    static String headerName(String name, boolean fits) {
        return fits && NAME.equals(name) ? FOCUS : name;
    }

    /* -------------------------------------------------------------------------- settings from storage -- */

    /** Turns the stored JSON into the budget, clamping values out of range; missing or broken JSON gives the defaults. */
    static Settings settingsOf(String json) {
        if (json == null || json.isEmpty()) return DEFAULTS;
        JSONObject o;
        try { o = new JSONObject(json); } catch (JSONException e) { return DEFAULTS; }
        String preset = o.optString("preset", "");
        // A missing or unknown preset becomes classic.
        if (!"long".equals(preset) && !"custom".equals(preset)) preset = "classic";
        // The custom minutes are read and kept whatever the preset, so the custom values survive a
        // switch to a fixed preset.
        int focus = clampMinutes(o.opt("focusMinutes"), FOCUS_MIN, FOCUS_MAX, CLASSIC_FOCUS);
        int rest = clampMinutes(o.opt("breakMinutes"), BREAK_MIN, BREAK_MAX, CLASSIC_REST);
        // Only an explicit false turns the long break off.
        boolean longBreak = !Boolean.FALSE.equals(o.opt("longBreak"));
        Object task = o.opt("taskId");
        // A blank or non-string id reads as no task.
        String taskId = task instanceof String && !((String) task).isEmpty() ? (String) task : null;
        return new Settings(preset, focus, rest, longBreak, taskId);
    }

    /**
     * Bounds a minute count: a number or numeric string is rounded and pinned inside the range;
     * anything else, or a value that is not finite, gives the fallback.
     */
    static int clampMinutes(Object raw, int minimum, int maximum, int fallback) {
        double n;
        if (raw instanceof Number) n = ((Number) raw).doubleValue();
        else if (raw instanceof String) n = jsNumber((String) raw);
        else return fallback;
        if (Double.isNaN(n) || Double.isInfinite(n)) return fallback;
        // Halves round up: 2.5 gives 3 and -0.5 gives 0.
        double rounded = Math.round(n);
        // Example: 200 gives 180 for focus; a blank string reads as 0 and gives the minimum, not
        // the fallback, while null or a non-number gives the fallback.
        return (int) Math.min(maximum, Math.max(minimum, rounded));
    }

    /** Whether the typed minutes are one to three digits within the range. */
    static boolean wholeMinutes(String text, int minimum, int maximum) {
        // The three-digit cap keeps parseInt from overflowing, and signs such as +5 or -1 are
        // refused.
        if (text == null || text.isEmpty() || text.length() > 3) return false;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) < '0' || text.charAt(i) > '9') return false;
        int n = Integer.parseInt(text);
        return n >= minimum && n <= maximum;
    }

    /** The budget with the typed values applied and clamped, keeping the current task; an unknown preset leaves {@code current} as it is. */
    static Settings own(String preset, String focus, String rest, String longBreak, Settings current) {
        if (!PRESETS.contains(preset)) return current;
        // Only the exact text "off" turns the long break off; null or anything else leaves it on,
        // and a null minute text gives the classic value.
        return new Settings(preset, clampMinutes(focus, FOCUS_MIN, FOCUS_MAX, CLASSIC_FOCUS), clampMinutes(rest, BREAK_MIN, BREAK_MAX, CLASSIC_REST), !"off".equals(longBreak), current.taskId);
    }

    /** The {@code &rounds=...} query suffix carrying the budget, or empty for an unknown preset. */
    static String ownQuery(String preset, Settings typed) {
        if (!PRESETS.contains(preset)) return "";
        // The custom minutes are sent whatever the preset.
        return "&rounds=" + typed.preset + "&work=" + typed.customFocus + "&rest=" + typed.customBreak + "&long=" + (typed.longBreak ? "on" : "off");
    }

    /** Like JavaScript's Number(string): whitespace is trimmed, the empty string is 0 and anything unparseable is NaN. */
    private static double jsNumber(String s) {
        String t = s.trim();
        if (t.isEmpty()) return 0d;
        try { return Double.parseDouble(t); } catch (NumberFormatException e) { return Double.NaN; }
    }

    /* -------------------------------------------------------------------------------- ISO timestamps -- */

    private static final Pattern ISO = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");

    /**
     * Reads an ISO-8601 stamp by hand. Missing time parts default to zero, the time is taken as UTC
     * unless a numeric offset is given, and only the first three fraction digits count. Returns 0
     * for null or input that is not a date.
     */
    static long parseIso(String iso) {
        if (iso == null) return 0;
        Matcher m = ISO.matcher(iso.trim());
        if (!m.matches()) return 0;
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.ROOT);
        // The calendar starts at the current time, so clearing it zeroes the milliseconds and
        // every field not set below.
        c.clear();
        int year = Integer.parseInt(m.group(1));
        // Calendar months run from zero.
        int month = Integer.parseInt(m.group(2)) - 1;
        int day = Integer.parseInt(m.group(3));
        int hour = m.group(4) == null ? 0 : Integer.parseInt(m.group(4));
        int minute = m.group(5) == null ? 0 : Integer.parseInt(m.group(5));
        int second = m.group(6) == null ? 0 : Integer.parseInt(m.group(6));
        // GregorianCalendar normalises out-of-range fields rather than refusing them.
        c.set(year, month, day, hour, minute, second);
        long millis = c.getTimeInMillis();
        // Padded to three digits, so .9 is nine hundred milliseconds and not nine.
        String fraction = m.group(7);
        if (fraction != null) millis += Integer.parseInt((fraction + "00").substring(0, 3));
        String zone = m.group(8);
        if (zone != null && !"Z".equals(zone)) {
            String digits = zone.substring(1).replace(":", "");
            // Hours and optional minutes, with or without a colon: +05:30 and +0530 both give 330
            // minutes.
            int offsetMinutes = Integer.parseInt(digits.substring(0, 2)) * 60 + (digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0);
            // A positive offset is ahead of UTC, so it is subtracted: 10:00+02:00 becomes 08:00
            // UTC.
            millis -= (zone.charAt(0) == '-' ? -1 : 1) * offsetMinutes * 60_000L;
        }
        return millis;
    }

    /* ---------------------------------------------------------- elapsed, remaining and the round's end -- */

    /** How long the round has been paused, counting the pause still open. */
    static double pausedSecondsAt(Round round, long now) {
        double paused = Math.max(0, round.pausedSeconds);
        // An open pause whose start lies after now adds nothing rather than a negative amount.
        if (round.paused()) paused += Math.max(0, now - round.pausedAt) / 1000d;
        return paused;
    }

    /** Seconds actually spent: wall time since the round began, less the pauses, kept between 0 and the budget. */
    static double elapsedSeconds(Round round, long now) {
        double elapsed = (now - round.startedAt) / 1000d - pausedSecondsAt(round, now);
        // Before the start this is 0; past the budget it stays at the budget, so remaining time
        // never goes negative.
        return Math.min(round.plannedSeconds, Math.max(0, elapsed));
    }

    static double remainingSeconds(Round round, long now) {
        return Math.max(0, round.plannedSeconds - elapsedSeconds(round, now));
    }

    /** When the round runs out if nothing else happens, or {@link #NONE} while it is paused. */
    static long roundEnd(Round round) {
        if (round.paused()) return NONE;
        // Example: planned 1500 s with 90.4 s paused ends 1,590,400 ms after the start; an open
        // pause gives no end at all.
        return round.startedAt + Math.round((round.plannedSeconds + Math.max(0d, round.pausedSeconds)) * 1000d);
    }

    static boolean isOver(Round round, long now) {
        long end = roundEnd(round);
        // A paused round is never over, however long the pause.
        return end != NONE && now >= end;
    }

    /** mm:ss, or h:mm:ss once it reaches an hour. Rounded up, so a partial second still shows. */
    static String formatClock(double seconds) {
        // The tiny subtraction keeps floating noise just above a whole second from adding one.
        // Example: 59.2 s shows 01:00 and 3599.1 s shows 1:00:00.
        long total = Math.max(0, (long) Math.ceil(seconds - 1e-9));
        long hours = total / 3600;
        long minutes = (total % 3600) / 60;
        long secs = total % 60;
        if (hours > 0) return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs);
        return String.format(Locale.ROOT, "%02d:%02d", minutes, secs);
    }

    /* ------------------------------------------------------------------------------------ settling -- */

    /**
     * Closes what the stored rounds leave open: every running round but the latest is closed,
     * not completed, at the latest one's start, and the latest is closed as completed at its end
     * once that has passed.
     */
    static List<Round> settle(List<Round> rounds, long now) {
        Round active = running(rounds);
        List<Round> out = new ArrayList<>(rounds.size());
        for (Round r : rounds) {
            if (!r.running()) { out.add(r); continue; }
            // Every running round but the latest is closed at the latest one's start, not
            // completed, with only its stored pauses; closing drops any open pause, so a pause
            // left open on such a round adds nothing.
            if (r != active) { out.add(r.closed(active.startedAt, false, r.pausedSeconds)); continue; }
            if (isOver(r, now)) {
                long end = roundEnd(r);
                // An over round is never paused, so this is the stored pause total floored at zero
                // and rounded to whole seconds.
                out.add(r.closed(end, true, Math.round(pausedSecondsAt(r, Math.max(end, r.startedAt)))));
            } else {
                out.add(r);
            }
        }
        return out;
    }

    /** The latest-started running round, or null. */
    static Round running(List<Round> rounds) {
        Round active = null;
        // The comparison takes the later entry when two running rounds started at the same
        // instant.
        for (Round r : rounds) if (r.running() && (active == null || r.startedAt >= active.startedAt)) active = r;
        return active;
    }

    /** The round that ended latest, a draw going to the later start; null when none has ended. */
    static Round lastEnded(List<Round> rounds) {
        Round best = null;
        for (Round r : rounds) {
            // A round is skipped when it ended earlier, or ended at the same instant and started
            // no later; a full tie keeps the first one in the list.
            if (r.running() || best != null && (r.endedAt <= best.endedAt && (r.endedAt != best.endedAt || r.startedAt <= best.startedAt))) continue;
            best = r;
        }
        return best;
    }

    /* -------------------------------------------------------------------- the Today numbers -- */

    /** The local-midnight window holding {@code epoch}. */
    static long[] dayBounds(long epoch, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone, Locale.ROOT);
        c.setTimeInMillis(epoch);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long start = c.getTimeInMillis();
        c.add(Calendar.DAY_OF_MONTH, 1);
        return new long[] {start, c.getTimeInMillis()};
    }

    /**
     * Focus rounds completed today, and focused minutes counted by how much of each focus round
     * lies inside the day — a round that straddled midnight counts only its share.
     */
    static int[] todayTotals(List<Round> rounds, long now, TimeZone zone) {
        long[] day = dayBounds(now, zone);
        int sessions = 0;
        double seconds = 0;
        for (Round r : rounds) {
            if (r.isBreak) continue;
            // A running round reads up to now, a finished one up to its recorded end.
            long liveEnd = r.running() ? now : r.endedAt;
            // A round counts toward the day it ended in, and only when it completed; a running
            // round never counts.
            if (r.completed && !r.running() && liveEnd >= day[0] && liveEnd < day[1]) sessions++;
            long start = r.startedAt;
            long span = liveEnd - start;
            // A zero or negative span would divide by zero when the share is worked out below.
            if (span <= 0) continue;
            if (elapsedSeconds(r, liveEnd) <= 0) continue;
            long a = Math.max(start, day[0]);
            long b = Math.min(liveEnd, day[1]);
            if (b - a <= 0) continue;
            // Each round adds its elapsed seconds scaled by the share of its wall span inside the
            // day. Example: 23:50 to 00:20 with 5 minutes paused is 1500 s over 30 minutes, and 20
            // of those fall after midnight, so 1000 s count for the new day.
            seconds += elapsedSeconds(r, liveEnd) * ((double) (b - a) / (liveEnd - start));
        }
        // The tolerance lets a total that floating arithmetic leaves just under a whole minute,
        // such as 1199.99995 s, still read as 20 minutes.
        return new int[] {sessions, (int) Math.floor(seconds / 60d + 1e-6)};
    }

    /* -------------------------------------------------------------------- what the card offers next -- */

    /**
     * With nothing running, the next budget is a fresh focus round unless a focus round ended
     * within the offer window, in which case a break is offered — the long one after every fourth
     * completed round of that day.
     */
    static Planned nextRound(List<Round> rounds, Settings settings, long now, TimeZone zone) {
        Round last = lastEnded(rounds);
        // The window is inclusive, so a round that ended exactly 60 minutes ago still offers a
        // break.
        if (last != null && !last.isBreak && now - last.endedAt <= BREAK_OFFER_MINUTES * 60_000L) {
            // The count is taken for the day the last round ended, not the day of now, so an offer
            // that runs past midnight still counts the earlier day.
            int doneToday = todayTotals(rounds, last.endedAt, zone)[0];
            // A cut-short round never earns the long break, and neither does a count of zero;
            // rounds 4, 8, 12 and so on do.
            boolean longBreak = settings.longBreak && last.completed && doneToday > 0 && doneToday % LONG_BREAK_EVERY == 0;
            return new Planned(true, (longBreak ? LONG_BREAK_MINUTES : settings.restMinutes()) * 60, longBreak);
        }
        return new Planned(false, settings.focusMinutes() * 60, false);
    }

    static String caption(Round running, Planned planned) {
        if (running != null) return running.paused() ? PAUSED : (running.isBreak ? BREAK : FOCUS);
        if (!planned.isBreak) return FOCUS;
        return planned.longBreak ? LONG_BREAK : BREAK;
    }

    /** The label of the main button. */
    static String primary(Round running, Planned planned) {
        if (running == null) {
            if (!planned.isBreak) return START_FOCUS;
            return planned.longBreak ? START_LONG_BREAK : START_BREAK;
        }
        return running.paused() ? RESUME : PAUSE;
    }

    /** Whether the main button label is one of the start labels. */
    static boolean isStart(String primary) {
        return START_FOCUS.equals(primary) || START_BREAK.equals(primary) || START_LONG_BREAK.equals(primary);
    }

    /** The skip button label, or null when there is nothing to skip. */
    static String skip(Round running, Planned planned) {
        if (running != null) return running.isBreak ? SKIP_BREAK : SKIP_TO_BREAK;
        return planned.isBreak ? SKIP_BREAK : null;
    }

    /* ----------------------------------------------------------------------- what the card shows -- */

    /** The stats line under the dial. */
    static String todayLine(int sessions, int minutes) {
        if (sessions == 0 && minutes == 0) return NO_ROUNDS;
        return "Today: " + sessions + (sessions == 1 ? " round" : " rounds") + " \u00b7 " + minutes + " min";
    }

    /** The ring level on a 0..10000 scale, drawing down from full as the round runs. */
    static int ringLevel(Round running, long now) {
        // No round shows a full ring, and a zero budget would divide by zero below.
        if (running == null || running.plannedSeconds <= 0) return 10000;
        double fraction = remainingSeconds(running, now) / (double) running.plannedSeconds;
        // Example: 300 s left of 1500 gives 2000.
        return (int) Math.round(Math.max(0, Math.min(1, fraction)) * 10000);
    }

    /** The next whole-minute boundary before the round's end the card has to repaint at, or 0 when there is none. */
    static long ringRedrawAt(Round running, long now) {
        if (running == null) return 0;
        long end = roundEnd(running);
        if (end == NONE || end <= now) return 0;
        // Redraws fall on whole minutes counted back from the end. Example: with the end 5 min 20
        // s away the next redraw is in 20 s; with exactly 5 minutes left it is a full minute away.
        long untilMinute = (end - now) % 60_000L;
        long next = now + (untilMinute == 0 ? 60_000L : untilMinute);
        // The last redraw never lands after the end itself.
        return Math.min(next, end);
    }

    /** The instant the round runs out, or 0 when it is paused or already over. */
    static long endAt(Round running, long now) {
        if (running == null) return 0;
        long end = roundEnd(running);
        return end == NONE || end <= now ? 0 : end;
    }

    /** When the break offer lapses — a second after the offer window — or 0 when no break is offered. */
    static long offerEndsAt(List<Round> rounds, Planned planned) {
        if (!planned.isBreak) return 0;
        Round last = lastEnded(rounds);
        if (last == null) return 0;
        // The offer test keeps the exact 60-minute mark, so waking a second later is the first
        // instant the offer has gone.
        return last.endedAt + (BREAK_OFFER_MINUTES * 60_000L) + 1_000;
    }

    /**
     * The last finished focus round with a task, if nothing runs, it is not the one already
     * {@code celebrated} and it ended within the offer window; otherwise null.
     */
    static Round roundDone(List<Round> rounds, long now, String celebrated) {
        if (running(rounds) != null) return null;
        Round last = lastEnded(rounds);
        if (last == null || last.isBreak || !last.completed || last.taskId == null) return null;
        // A null celebrated id matches no round.
        if (last.id.equals(celebrated)) return null;
        return now - last.endedAt <= BREAK_OFFER_MINUTES * 60_000L ? last : null;
    }

    /* ----------------------------------------------------------------------------- what the taps ask -- */

    /** The path a press opens, with the round id added when there is one. */
    static String pressPath(String action, String roundID) {
        String path = "/dashboard/?focus=" + action;
        if (roundID != null) {
            // URLEncoder uses form encoding, so a space in the id becomes a plus sign.
            try { path += "&round=" + URLEncoder.encode(roundID, "UTF-8"); } catch (UnsupportedEncodingException e) { /* UTF-8 always exists */ }
        }
        return path;
    }

    /** What the main button asks: start when idle, otherwise resume or pause the running round. */
    static String primaryPath(Round running) {
        if (running == null) return pressPath(START, null);
        return pressPath(running.paused() ? RESUME_PRESS : PAUSE_PRESS, running.id);
    }

    /** The time text size in sp for a ring of this size, and 1 when the caption fits inside as well. */
    static int[] insideFace(int ring, float density) {
        // The ring arrives in pixels and is turned into dp, with densities below 1 treated as 1.
        // Example: 330 px at density 2.75 is 120 dp, which gives 20 sp with the caption.
        float diameter = ring / Math.max(1f, density);
        if (diameter >= 124f) return new int[] {28, 1};
        if (diameter >= 88f) return new int[] {20, 1};
        if (diameter >= 72f) return new int[] {20, 0};
        return new int[] {13, 0};
    }

    /** Whether a button label fits in {@code widthDp}, counting its padding. */
    static boolean wordsFit(String cap, int widthDp, float density) {
        // Example: "Start focus" at density 1 needs ceil(11 × 7.5) + 44 = 127.
        return widthDp >= Math.ceil(cap.length() * CHAR_DP * Math.max(1f, density))
                + PRIMARY_EXTRA_DP;
    }

    /** How the ring and the controls are laid out. */
    enum Arrangement { SMALL, ROW, COLUMN }

    static final class Plan {
        final Arrangement arrangement;
        final int ring;
        final int timeSp;
        final boolean caption;
        final boolean task;
        final boolean words;
        final boolean secondary;
        final boolean today;

        Plan(Arrangement arrangement, int ring, int timeSp, boolean caption, boolean task, boolean words, boolean secondary, boolean today) {
            this.arrangement = arrangement;
            this.ring = ring;
            this.timeSp = timeSp;
            this.caption = caption;
            this.task = task;
            this.words = words;
            this.secondary = secondary;
            this.today = today;
        }
    }

    /** The layout for a widget of the given size: ring size, text sizes and which parts show. */
    static Plan plan(int widthDp, int heightDp, float density, boolean hasTask, String primary, int sideButtons, String todayLine) {
        int budget = TasksWidgetRules.roomForRows(heightDp, false, false);
        int margin = 16;
        int content = Math.max(0, widthDp - margin);
        TasksWidgetRules.Layout layout = TasksWidgetRules.layoutOf(widthDp, heightDp);

        if (layout == TasksWidgetRules.Layout.CARD) {
            budget -= 50;
            int ring = Math.max(0, Math.min(content, budget));
            int[] face = insideFace(ring, density);
            return new Plan(Arrangement.SMALL, ring, face[0], face[1] == 1, false, wordsFit(primary, content, density), false, false);
        }

        // Height the task line takes with its gap.
        int taskRoom = TASK_DP + SIDE_GAP_DP;
        if (layout == TasksWidgetRules.Layout.MEDIUM) {
            // In a row the ring takes at most half the content width and no more than the height
            // budget.
            int ring = Math.max(0, Math.min(budget, content / 2));
            int colWidth = Math.max(0, content - ring - ROW_GAP_DP);
            int belowButton = budget - BUTTON_DP;
            boolean medTask = hasTask && belowButton >= taskRoom;
            // The stats line needs its one or two lines plus a gap below the button and, when
            // shown, the task line.
            boolean todayFits = (medTask ? budget - (BUTTON_DP + taskRoom) : belowButton) >= todayLines(todayLine, colWidth, density) * TODAY_LINE_DP + SIDE_GAP_DP;
            int[] face = insideFace(ring, density);
            return new Plan(Arrangement.ROW, ring, face[0], face[1] == 1, medTask, wordsFit(primary, colWidth - sideButtons * (BUTTON_DP + BUTTON_GAP_DP), density), true, todayFits);
        }

        // In a column the ring gets the height left after the stats lines, the button, the row gap
        // and the task line when there is one.
        int ring = Math.max(0, Math.min(content, budget - (todayLines(todayLine, content, density) * TODAY_LINE_DP + BUTTON_DP + ROW_GAP_DP + (hasTask ? taskRoom : 0))));
        int[] face = insideFace(ring, density);
        return new Plan(Arrangement.COLUMN, ring, face[0], face[1] == 1, hasTask, wordsFit(primary, content - sideButtons * (BUTTON_DP + BUTTON_GAP_DP), density), true, true);
    }

    /** How many lines, one or two, the stats line takes at {@code widthDp}. */
    static int todayLines(String todayLine, int widthDp, float density) {
        // The result is never more than two, however long the line.
        return 1 + (todayLine.length() * CHAR_DP * Math.max(1f, density) <= widthDp ? 0 : 1);
    }

    /**
     * The Chronometer base that makes a countdown print the remaining round: {@code realtime}
     * plus the remaining milliseconds, rounded up to the next second.
     */
    static long chronometerBase(Round running, long now, long realtime) {
        // Example: 12.3 s left gives a base 13,299 ms after realtime; the added 999 ms keeps a
        // partial second showing as a whole one, as formatClock does.
        return realtime + Math.round(remainingSeconds(running, now) * 1000d) + 999;
    }
}
