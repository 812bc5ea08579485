package app.privimex.android.widget;

import java.util.HashMap;
import java.util.Map;

/** A TasksWidgetProvider whose preset is the board view showing all tasks. */
public class TasksBoardWidgetProvider extends TasksWidgetProvider {

    @Override
    Map<String, String> preset() {
        // A new map each call, so changes never leak into later presets.
        Map<String, String> options = new HashMap<>();
        options.put("view", "board");
        options.put("show", "all");
        return options;
    }
}
