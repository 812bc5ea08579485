package app.privimex.android.widget;

import java.util.Collections;
import java.util.Map;

/**
 * The notes-list widget: a {@link NotesWidgetProvider} preset to show a list.
 */
public class NotesListWidgetProvider extends NotesWidgetProvider {
  /**
   * Fixes show to list, in a single-entry map that cannot be modified.
   */
  @Override
  Map<String, String> preset() {
    return Collections.singletonMap("show", "list");
  }
}
