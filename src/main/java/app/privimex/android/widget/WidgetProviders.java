package app.privimex.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The receiver classes behind each {@link WidgetKind}: one main provider per
 * kind, plus the extra faces some kinds have.
 */
final class WidgetProviders {

  private WidgetProviders() {}

  /** A fresh instance of a kind's main provider; {@code null} for a kind
   *  without one. */
  static SnodWidgetProvider newProvider(WidgetKind kind) {
    // There is no default branch, so a kind missing from this switch gets null and drops out of
    // registered(), ids() and the arrival marks.
    switch (kind) {
      case TASKS: return new TasksWidgetProvider();
      case CALENDAR: return new CalendarWidgetProvider();
      case NOTES: return new NotesWidgetProvider();
      case ROUTINES: return new RoutinesWidgetProvider();
      case FOCUS: return new FocusWidgetProvider();
      case MYDAY: return new MyDayWidgetProvider();
      case QUICKADD: return new QuickAddWidgetProvider();
    }
    return null;
  }

  /** The class of a kind's main provider; {@code null} for a kind without
   *  one. */
  static Class<? extends SnodWidgetProvider> classOf(WidgetKind kind) {
    // An instance is built only to read its class. Callers of classOf, registered and classesOf
    // create one per call.
    SnodWidgetProvider provider = newProvider(kind);
    return provider == null ? null : provider.getClass();
  }

  /** Only the kinds that have a provider. */
  static List<WidgetKind> registered() {
    List<WidgetKind> found = new ArrayList<>();
    for (WidgetKind kind : WidgetKind.values()) {
      if (newProvider(kind) != null) found.add(kind);
    }
    return found;
  }

  /** A kind's main provider class followed by its extra faces. */
  static List<Class<? extends SnodWidgetProvider>> classesOf(WidgetKind kind) {
    List<Class<? extends SnodWidgetProvider>> all = new ArrayList<>();
    Class<? extends SnodWidgetProvider> own = classOf(kind);
    // Extra faces are added only when the kind has a main provider, and always after it.
    if (own != null) {
      all.add(own);
      if (kind == WidgetKind.CALENDAR) all.add(CalendarWeekWidgetProvider.class);
      if (kind == WidgetKind.TASKS) all.add(TasksMatrixWidgetProvider.class);
      if (kind == WidgetKind.TASKS) all.add(TasksBoardWidgetProvider.class);
      if (kind == WidgetKind.NOTES) all.add(NotesOneNoteWidgetProvider.class);
      if (kind == WidgetKind.NOTES) all.add(NotesListWidgetProvider.class);
    }
    return all;
  }

  /** Every placed widget of a kind, across all its faces. */
  static int[] ids(Context context, WidgetKind kind) {
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    List<Integer> all = new ArrayList<>();
    for (Class<? extends SnodWidgetProvider> provider : classesOf(kind)) {
      // Each face is a separate component, so ids are gathered per class. The main provider's ids
      // come first.
      for (int id : manager.getAppWidgetIds(new ComponentName(context, provider))) {
        all.add(id);
      }
    }
    int[] out = new int[all.size()];
    for (int i = 0; i < out.length; i++) out[i] = all.get(i);
    return out;
  }

  /** The kind of a placed widget, whichever face it wears; {@code null} when
      it is not found. */
  static WidgetKind kindOf(Context context, int widgetId) {
    // Returns the first registered kind whose faces list the id. Each call queries the widget
    // manager once per face of every kind until a match.
    for (WidgetKind kind : registered()) {
      for (int id : ids(context, kind)) if (id == widgetId) return kind;
    }
    return null;
  }

  /** Whether any widget is placed. */
  static boolean anyPlaced(Context context) {
    for (WidgetKind kind : registered()) {
      if (ids(context, kind).length > 0) return true;
    }
    return false;
  }

  /** How many widgets are placed. */
  static int count(Context context) {
    int total = 0;
    for (WidgetKind kind : registered()) total += ids(context, kind).length;
    return total;
  }
}
