/*
 * Checks that WidgetDatabase.open reports a state from three things: whether the database file
 * exists, whether an account is set in WidgetPrefs, and whether that account matches the device
 * owner row. A reader comes back only when the state is READY.
 */
package app.privimex.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private WidgetDatabase.State stateNow() {
        WidgetDatabase.Opened opened = WidgetDatabase.open(context);
        // Closes any reader open returns, so later opens in the same test do not leave handles
        // open.
        if (opened.reader != null) opened.reader.close();
        else assertNull(opened.reader);
        return opened.state;
    }

    @Test
    public void openChecksTheFileTheAccountAndTheOwner() {
        // No database file yet, so the state is NO_DATABASE.
        assertEquals(WidgetDatabase.State.NO_DATABASE, stateNow());

        // The databases directory may not exist yet, and the file cannot be created without it.
        context.getDatabasePath(WidgetDatabase.FILE_NAME).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
            context.getDatabasePath(WidgetDatabase.FILE_NAME), null);
        db.execSQL("CREATE TABLE device_owner (user_id TEXT)");
        db.execSQL("INSERT INTO device_owner (user_id) VALUES ('u-1')");
        db.close();
        // An owner row exists but no account is set, so the state is SIGNED_OUT.
        assertEquals(WidgetDatabase.State.SIGNED_OUT, stateNow());

        WidgetPrefs.setAccount(context, "u-2");
        // An account that differs from the owner gives NEEDS_APP.
        assertEquals(WidgetDatabase.State.NEEDS_APP, stateNow());

        WidgetPrefs.setAccount(context, "u-1");
        WidgetDatabase.Opened ready = WidgetDatabase.open(context);
        assertEquals(WidgetDatabase.State.READY, ready.state);
        assertNotNull(ready.reader);
        // With a matching account the state is READY, and the reader carries the owner's user id.
        assertEquals("u-1", ready.reader.user);
        ready.reader.close();
    }
}
