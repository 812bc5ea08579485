/*
 * Test helpers that play the launcher's and the system's part for the widgets under Robolectric.
 * SQL is written straight into the app's widget database file; widgets are bound, sized and sent
 * their update; and the drawn views are read back as texts or pressed. The static SIZES map ties
 * these together: draw records each widget's dp size, view lays the drawn view out at it, and
 * drawPinned skips ids already in it. The order is database or signIn first, then place or
 * drawPinned, and only then texts, find or press; every step that sends something ends with
 * settle.
 */
package app.privimex.android.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

/** Test helpers for the widgets: the app's database, the launcher's part, and what a widget shows. */
public final class Widgets {
    /**
     * Maps a widget id to the {width, height} in dp that draw last gave it; an id is present once
     * it has been drawn.
     */
    private static final java.util.Map<Integer, int[]> SIZES = new java.util.HashMap<>();

    private Widgets() {}

    /** Lets broadcasts arrive and the widget work queued behind them finish. */
    public static void settle() {
        try {
            // Each round delivers what is queued on the main looper, then waits on an empty task
            // put behind the work already submitted to WORK. The three rounds cover work that
            // posts to the main thread and queues more work up to three times, and the final idle
            // delivers what the last round posted.
            for (int round = 0; round < 3; round++) {
                shadowOf(Looper.getMainLooper()).idle();
                SnodWidgetProvider.WORK.submit(() -> { }).get();
            }
            shadowOf(Looper.getMainLooper()).idle();
        } catch (InterruptedException | ExecutionException e) {
            // Turns the checked failures into an AssertionError, so the calling test fails with
            // their cause.
            throw new AssertionError(e);
        }
    }

    /** The page signs in as u-1 over a database of the tests' rows. */
    public static void signIn(app.privimex.android.Page page) {
        // The schema goes before the rows, since the inserts need the tables; both paths are
        // relative to the working directory of the test run.
        database("src/main/sql/widget_database.sql", "src/test/resources/widget_rows.sql");
        page.call("SnodWidgets", "setAccount", "{\"userId\":\"u-1\"}");
    }

    /** Runs SQL files, the schema first, on the app's database file. */
    public static void database(String... files) {
        try {
            for (String file : files) {
                // Each file is read whole as UTF-8 and run in the order given. A missing file
                // fails the test through the IOException below.
                execute(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs SQL statements on the app's database file. */
    public static void execute(String sql) {
        Context context = RuntimeEnvironment.getApplication();
        // The databases folder may not exist before the app has opened a database, and opening the
        // file there would fail without it.
        context.getDatabasePath(WidgetDatabase.FILE_NAME).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
            context.getDatabasePath(WidgetDatabase.FILE_NAME), null);
        try {
            // Whole lines starting with -- are blanked, then the text splits at a ';' followed by
            // whitespace that ends in a newline. For example, 'CREATE TABLE t(x);' then a '--
            // rows' line then 'INSERT INTO t VALUES(1);' gives 'CREATE TABLE t(x)' and the INSERT
            // with its ';' kept, since no newline follows it. Blank pieces are skipped.
            for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
                if (!statement.trim().isEmpty()) db.execSQL(statement);
            }
        } finally {
            // The database is closed after every call, so each call opens the file afresh and no
            // connection stays open between calls.
            db.close();
        }
    }

    /**
     * The launcher places a widget of this provider at this size in dp, and it is drawn. Its id
     * comes from the one sequence that pinned widgets take theirs from too.
     */
    public static int place(Class<? extends SnodWidgetProvider> provider, int width, int height) {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's shadow hands out widget ids from this static counter, the same one pins
        // draw from. Reading and bumping it by reflection keeps a later pin from taking a placed
        // widget's id.
        int id = ReflectionHelpers.getStaticField(ShadowAppWidgetManager.class, "nextWidgetId");
        ReflectionHelpers.setStaticField(ShadowAppWidgetManager.class, "nextWidgetId", id + 1);
        // Binding lists the id under the provider, where getAppWidgetIds, and so drawPinned, finds
        // it.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id, new ComponentName(context, provider));
        draw(provider, id, width, height);
        return id;
    }

    /** The widgets that a pin bound and the launcher has not drawn yet, drawn at this size in dp. */
    public static List<Integer> drawPinned(int width, int height) {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> pinned = new ArrayList<>();
        // Walks every registered kind's provider classes and draws each bound id not yet in SIZES,
        // that is, not drawn by place or an earlier call. The ids come back in that walking order.
        for (WidgetKind kind : WidgetProviders.registered()) {
            for (Class<? extends SnodWidgetProvider> provider : WidgetProviders.classesOf(kind)) {
                for (int id : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, provider))) {
                    if (SIZES.containsKey(id)) continue;
                    draw(provider, id, width, height);
                    pinned.add(id);
                }
            }
        }
        return pinned;
    }

    /** The launcher gives a bound widget its size in dp, and it is drawn. */
    private static void draw(Class<? extends SnodWidgetProvider> provider, int id, int width, int height) {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Makes the shadow inflate a fresh view on each update instead of applying the new views
        // onto the one it already holds.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        Bundle size = new Bundle();
        // Minimum and maximum are equal, so the provider sees one exact size: place(…, 300, 300)
        // means 300 dp each way.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        manager.updateAppWidgetOptions(id, size);
        // The size is recorded before the update, so drawPinned skips this id and view can lay it
        // out at this size.
        SIZES.put(id, new int[] {width, height});
        // The update goes to this provider alone, as the system sends it.
        try {
            // A new instance made with the no-arg constructor gets the broadcast directly,
            // carrying only this id, so no other widget is redrawn. A provider without an
            // accessible no-arg constructor fails the test.
            provider.getDeclaredConstructor().newInstance().onReceive(context,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(context, provider))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The update's work runs on the main looper and WORK, so settling here means the view
        // exists when draw returns.
        settle();
    }

    /** The widget's drawn view, laid out at its size as the launcher does. */
    public static View view(int id) {
        View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
        int[] size = SIZES.get(id);
        // A widget never drawn or with no recorded size comes back as it is: null, or unmeasured.
        if (view != null && size != null) {
            float density = view.getResources().getDisplayMetrics().density;
            // Converts dp to pixels: 300 dp at density 2.0 gives 600 px. Both measure specs are
            // EXACTLY, so the view fills exactly the launcher's cell.
            int width = Math.round(size[0] * density);
            int height = Math.round(size[1] * density);
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        return view;
    }

    /** Every visible text of a widget, list rows included, as "view-id-name: text". */
    public static List<String> texts(int id) {
        List<String> out = new ArrayList<>();
        collect(view(id), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // GONE and INVISIBLE views are skipped along with everything they hold, and empty texts
        // add nothing.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(name(view) + ": " + text);
        }
        // A list's rows are built from its adapter for every position, not only those laid out,
        // and its own child views are not walked. Each row is therefore counted once, and a row's
        // title reads like 'row_title: Buy milk'.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                collect(adapter.getView(i, null, (ViewGroup) view), out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    static String name(View view) {
        // A view without an id gets an empty name, giving ': text'; an id with no resource entry
        // shows as its number.
        if (view.getId() == View.NO_ID) return "";
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return String.valueOf(view.getId());
        }
    }

    /** The launcher presses a widget's view: its own press, or its row's press in a list. */
    public static void press(int widget, int viewId) {
        // The view must exist: find gives null for a missing id, and click then fails.
        click(find(widget, viewId));
        settle();
    }

    /** A view's own press, or its row's press when it sits in a list without one. */
    public static void click(View view) {
        // A view without its own listener must sit inside an AdapterView, reached by climbing its
        // parents. The press then goes through performItemClick at the row's position, as a list
        // press does; the row must be one of the list's laid-out children for getPositionForView
        // to place it.
        if (view.hasOnClickListeners()) {
            view.performClick();
        } else {
            View item = view;
            while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
                item = (View) item.getParent();
            }
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        }
    }

    /** The view of a widget with this id, list rows included; null when there is none. */
    public static View find(int widget, int viewId) {
        return find(view(widget), viewId);
    }

    private static View find(View view, int viewId) {
        // Searches depth first: the view itself, then its children, then, for a list, the rows its
        // adapter builds. The first match wins.
        if (view == null) return null;
        if (view.getId() == viewId) return view;
        if (view instanceof ViewGroup) {
            // A list's laid-out rows first, so a press on them reaches the list's template.
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), viewId);
                if (found != null) return found;
            }
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View found = find(adapter.getView(i, null, (ViewGroup) view), viewId);
                if (found != null) return found;
            }
        }
        return null;
    }
}
