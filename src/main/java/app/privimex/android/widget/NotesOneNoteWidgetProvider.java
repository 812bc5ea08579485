package app.privimex.android.widget;

import java.util.Collections;
import java.util.Map;

/**
 * The one-note widget: a {@link NotesWidgetProvider} preset to show a single note.
 */
public class NotesOneNoteWidgetProvider extends NotesWidgetProvider {
  /**
   * Fixes show to note, in a single-entry map that cannot be modified.
   */
  @Override
  Map<String, String> preset() {
    return Collections.singletonMap("show", "note");
  }
}
