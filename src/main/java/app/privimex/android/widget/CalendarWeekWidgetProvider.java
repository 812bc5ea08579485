package app.privimex.android.widget;

import java.util.Collections;
import java.util.Map;

/**
 * The calendar widget preset to open on the week.
 */
public class CalendarWeekWidgetProvider extends CalendarWidgetProvider {
    /**
     * Opens on the week view; everything else is inherited.
     */
    @Override Map<String, String> preset() {
        return Collections.singletonMap("show", CalendarWidgetRules.SHOW_WEEK);
    }
}
