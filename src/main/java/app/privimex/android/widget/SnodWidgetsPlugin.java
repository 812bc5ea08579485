package app.privimex.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * The JS side of the widgets.
 *
 *  - {@code setAccount} — who the widget renders for; signing out empties it.
 *  - {@code setLeftOut} — push the lists left out of the widget.
 *  - {@code setAppsOff} — the apps that are switched off.
 *  - {@code pendingActions} / {@code finishActions} — the taps the widget queued
 *    for the app. A row leaves the queue only when the app says it has finished
 *    with it.
 */
@CapacitorPlugin(name = "SnodWidgets")
public class SnodWidgetsPlugin extends Plugin {

    // The loaded plugin, so native code can notify the web layer.
    // Null until the plugin has loaded, and back to null when it is destroyed.
    private static volatile SnodWidgetsPlugin live;

    @Override
    public void load() {
        // Set before anything else, so native callbacks fired from here on reach this instance.
        live = this;
        WidgetPrefs.knowPlaced(getContext());
    }

    @Override
    protected void handleOnDestroy() {
        // Cleared only while it still points here, so a plugin that loaded after this one keeps
        // its place when the older one is destroyed.
        if (live == this) live = null;
    }

    // ── Fired from native, outside any PluginCall ────────────────────────────

    /** Tells the web layer that the widget has queued actions. */
    static void actionsWaiting() {
        // The volatile field is read once into a local, so a destroy landing between the null
        // check and the call can't leave a null to call on.
        SnodWidgetsPlugin plugin = live;
        if (plugin == null) return;
        // With true, Capacitor holds the event until a listener is added, so actions queued before
        // the web layer listens are still announced.
        plugin.notifyListeners("actionsWaiting", new JSObject(), true);
    }

    /** Tells the web layer that the set of placed widgets has changed. */
    static void widgetsChanged() {
        SnodWidgetsPlugin plugin = live;
        if (plugin == null) return;
        // With false, the event is dropped when nobody is listening.
        plugin.notifyListeners("widgetsChanged", new JSObject(), false);
    }

    /**
     * Asks for a redraw and answers with how many widgets are placed.
     */
    @PluginMethod
    public void refresh(PluginCall call) {
        Context context = getContext();
        WidgetRefresh.request(context, "app");
        JSObject result = new JSObject();
        result.put("widgets", WidgetProviders.count(context));
        call.resolve(result);
    }

    @PluginMethod
    public void setAccount(PluginCall call) {
        // A missing userId goes through as null and redraws as signed out.
        String userId = call.getString("userId", null);
        Context context = getContext();
        WidgetPrefs.setAccount(context, userId);
        // Optional: when it is missing, the stored look is kept.
        Boolean waiting = call.getBoolean("waiting", null);
        // Stored before the redraw below, so the redraw already uses the chosen look.
        if (waiting != null) WidgetPrefs.setWaitingLook(context, waiting);
        // Redraw under the new account.
        SnodWidgetProvider.renderAll(context, userId == null ? "signed-out" : "signed-in");
        call.resolve();
    }

    @PluginMethod
    public void setLeftOut(PluginCall call) {
        // Read entry by entry, so an entry that isn't a usable string is skipped
        // and the rest are kept.
        JSArray taken = call.getArray("lists", new JSArray());
        List<String> lists = new ArrayList<>();
        for (int i = 0; i < taken.length(); i++) {
            // Missing and empty entries are dropped.
            String name = taken.optString(i, "");
            if (!name.isEmpty()) lists.add(name);
        }
        Context context = getContext();
        // Both userId and words are optional; a missing userId goes through as null.
        WidgetPrefs.setLeftOut(context, call.getString("userId", null),
                lists, call.getString("words", ""));
        SnodWidgetProvider.renderAll(context, "left-out");
        call.resolve();
    }

    /**
     * Stores the apps that are switched off and redraws.
     */
    @PluginMethod
    public void setAppsOff(PluginCall call) {
        JSArray taken = call.getArray("apps", new JSArray());
        List<String> apps = new ArrayList<>();
        // Entry by entry, as in setLeftOut.
        for (int i = 0; i < taken.length(); i++) {
            String app = taken.optString(i, "");
            if (!app.isEmpty()) apps.add(app);
        }
        Context context = getContext();
        WidgetPrefs.setAppsOff(context, apps);
        SnodWidgetProvider.renderAll(context, "apps-off");
        call.resolve();
    }

    /**
     * Marks the given focus round as answered and redraws. Needs a {@code round}.
     */
    @PluginMethod
    public void focusAnswered(PluginCall call) {
        String round = call.getString("round", null);
        // Null and empty are both rejected before anything is stored.
        if (round == null || round.isEmpty()) { call.reject("round is required"); return; }
        Context context = getContext();
        WidgetPrefs.setFocusAnswered(context, round);
        SnodWidgetProvider.renderAll(context, "focus-answered");
        call.resolve();
    }

    @PluginMethod
    public void focusUnanswered(PluginCall call) {
        String round = call.getString("round", null);
        if (round == null || round.isEmpty()) { call.reject("round is required"); return; }
        Context context = getContext();
        WidgetPrefs.clearFocusAnswered(context, round);
        SnodWidgetProvider.renderAll(context, "focus-unanswered");
        call.resolve();
    }

    /**
     * Drops this user's queued actions, forgets the left-out lists and the start
     * choices, and redraws.
     */
    @PluginMethod
    public void forgetActions(PluginCall call) {
        String userId = call.getString("userId", null);
        if (userId == null || userId.isEmpty()) {
            // Never guess the account: the caller has to say whose actions go.
            call.reject("forgetActions needs a userId.");
            return;
        }
        Context context = getContext();
        // The queue and the prefs are cleared before the redraw, so it shows nothing waiting for
        // this user.
        WidgetQueue.forgetUser(context, userId);
        WidgetPrefs.forgetLeftOut(context);
        WidgetPrefs.forgetStart(context);
        SnodWidgetProvider.renderAll(context, "forgot");
        call.resolve();
    }

    /**
     * The actions the widget queued that the app hasn't finished yet.
     */
    @PluginMethod
    public void pendingActions(PluginCall call) {
        JSArray actions = new JSArray();
        // One entry that won't turn into JSON rejects the whole call; no partial list goes back.
        try {
            for (WidgetActions.Entry entry : WidgetQueue.all(getContext())) {
                actions.put(WidgetQueue.toJson(entry));
            }
        } catch (JSONException e) {
            call.reject("Couldn't read the widget's waiting ticks.");
            return;
        }
        JSObject result = new JSObject();
        result.put("actions", actions);
        call.resolve(result);
    }

    /**
     * The app has finished with these keys. Removes nothing else, so actions
     * queued meanwhile stay for the next call.
     */
    @PluginMethod
    public void finishActions(PluginCall call) {
        JSArray taken = call.getArray("keys", new JSArray());
        List<String> keys = new ArrayList<>();
        // A key that can't be read rejects the call before the queue is touched, so nothing is
        // finished.
        try {
            for (int i = 0; i < taken.length(); i++) {
                keys.add(taken.getString(i));
            }
        } catch (JSONException e) {
            call.reject("finishActions needs a list of keys.");
            return;
        }
        // Finishing comes before the redraw, so the redrawn count already leaves these keys out.
        WidgetQueue.finish(getContext(), keys);
        // Redraw so the waiting count drops at once.
        SnodWidgetProvider.renderAll(getContext(), "applied");
        call.resolve();
    }

    // ── The widgets on this home screen ──────────────────────────────────────
    //
    // Every kind this build registers, and each placed widget with its choices.

    @PluginMethod
    public void widgets(PluginCall call) {
        Context context = getContext();
        JSArray widgets = new JSArray();
        JSArray kinds = new JSArray();
        // Every registered kind is listed, even one with no widget placed.
        for (WidgetKind kind : WidgetProviders.registered()) {
            kinds.put(kind.id);
            for (int id : WidgetProviders.ids(context, kind)) {
                JSObject choices = new JSObject();
                for (Map.Entry<String, String> chosen
                        : WidgetPrefs.options(context, id, kind).all().entrySet()) {
                    choices.put(chosen.getKey(), chosen.getValue());
                }
                JSObject widget = new JSObject();
                widget.put("id", id);
                widget.put("kind", kind.id);
                widget.put("choices", choices);
                widgets.put(widget);
            }
        }
        JSObject result = new JSObject();
        result.put("widgets", widgets);
        result.put("kinds", kinds);
        call.resolve(result);
    }

    /**
     * Stores the choices for a widget that is placed now.
     *
     * <p>Every choice is checked with WidgetChoices: one unknown choice fails the
     * whole write, not just that choice.</p>
     */
    @PluginMethod
    public void setOptions(PluginCall call) {
        Context context = getContext();
        Integer id = call.getInt("id");
        JSObject taken = call.getObject("choices", new JSObject());
        // A missing id and an id with no placed widget both land here as null and get the same
        // rejection.
        WidgetKind kind = id == null ? null : WidgetProviders.kindOf(context, id);
        if (kind == null) {
            call.reject("That widget isn't on the home screen any more.");
            return;
        }
        Map<String, String> choices = new HashMap<>();
        Iterator<String> iterator = taken.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = taken.opt(key);
            // A value that isn't a string goes to WidgetChoices as null, which then rules on it.
            String answer = value instanceof String ? (String) value : null;
            if (!WidgetChoices.valid(kind, key, answer)) {
                call.reject("Unknown widget choice.");
                return;
            }
            choices.put(key, answer);
        }
        // Reached only once every choice has passed, so a rejected call stores nothing.
        WidgetPrefs.setOptions(context, id, choices);
        SnodWidgetProvider.renderAll(context, "options");
        call.resolve();
    }

    /**
     * The choices a newly placed widget of this kind starts with.
     */
    @PluginMethod
    public void setStart(PluginCall call) {
        WidgetKind kind = WidgetKind.of(call.getString("kind", ""));
        if (kind == null) { call.reject("Unknown widget kind."); return; }
        JSObject taken = call.getObject("choices", new JSObject());
        Map<String, String> choices = new HashMap<>();
        Iterator<String> iterator = taken.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = taken.opt(key);
            String answer = value instanceof String ? (String) value : null;
            if (!WidgetChoices.valid(kind, key, answer)) {
                call.reject("Unknown widget choice.");
                return;
            }
            choices.put(key, answer);
        }
        // No redraw here: these choices are only stored.
        WidgetPrefs.setStart(getContext(), kind, call.getString("userId", null), choices);
        call.resolve();
    }

    // ── Adding one ───────────────────────────────────────────────────────────

    @PluginMethod
    public void canPin(PluginCall call) {
        JSObject result = new JSObject();
        result.put("canPin", pinSupported(getContext()));
        call.resolve(result);
    }

    /**
     * Ask the home screen to pin a widget. The call resolves without waiting for
     * the user's answer.
     *
     * <p>{@code kind} is a {@link WidgetKind} id.</p>
     */
    @PluginMethod
    public void pin(PluginCall call) {
        Context context = getContext();
        // With no kind given, the tasks widget is asked for; an unknown kind answers asked as
        // false.
        WidgetKind kind = WidgetKind.of(call.getString("kind", WidgetKind.TASKS.id));
        Class<?> cls = kind == null ? null : WidgetProviders.classOf(kind);
        // Short-circuits, so requestPinAppWidget is only called once pinSupported holds, as it
        // needs API 26.
        boolean asked = cls != null
                && pinSupported(context)
                && AppWidgetManager.getInstance(context).requestPinAppWidget(
                        new ComponentName(context, cls), null, null);
        JSObject result = new JSObject();
        result.put("asked", asked);
        call.resolve(result);
    }

    private static boolean pinSupported(Context context) {
        // The SDK check comes first, since isRequestPinAppWidgetSupported doesn't exist before API
        // 26 (O).
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported();
    }

}
