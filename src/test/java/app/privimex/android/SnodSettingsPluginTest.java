/*
 * Robolectric tests of SnodSettings: the two settings screens it opens, the rejection when the
 * system has no screen for the intent, the two battery readings, and how it reports the installer.
 * Each call goes through Page, and the tests read or set started activities and system state
 * through Robolectric shadows.
 */
package app.privimex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SnodSettingsPluginTest {
    private final Page page = Page.open();
    /**
     * The app's own package, which the settings intent and the shadowed system state are keyed by.
     */
    private final String self = RuntimeEnvironment.getApplication().getPackageName();

    @Test
    public void openNotificationSettingsStartsTheAppsNotificationScreen() {
        Page.Answer answer = page.call("SnodSettings", "openNotificationSettings", "{}");
        assertTrue(answer.resolved());
        Intent started = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // The package extra aims the notification screen at this app.
        assertEquals(self, started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void openBatterySettingsStartsTheOptimizationList() {
        Page.Answer answer = page.call("SnodSettings", "openBatterySettings", "{}");
        assertTrue(answer.resolved());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
            shadowOf(page.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aPhoneWithoutEitherScreenRejectsAsUnavailable() {
        // With checkActivities on, starting an activity that nothing resolves throws, and the
        // plugin answers that as UNAVAILABLE.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Page.Answer answer = page.call("SnodSettings", "openBatterySettings", "{}");
        assertEquals("UNAVAILABLE", answer.code);
    }

    @Test
    public void batteryStatusReportsBothReadings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Setting both readings true at once shows they are reported separately: unrestricted
        // follows the battery-optimisation exemption, and restricted follows background
        // restriction.
        shadowOf(context.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(self, true);
        shadowOf(context.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        Page.Answer answer = page.call("SnodSettings", "batteryStatus", "{}");
        assertTrue(answer.data.getBoolean("unrestricted"));
        assertTrue(answer.data.getBoolean("restricted"));
    }

    @Test
    public void installSourceTellsPlayFromOthersAndUnknown() throws Exception {
        Page.Answer unknown = page.call("SnodSettings", "installSource", "{}");
        assertFalse(unknown.data.getBoolean("known"));
        // With no install source, the play field is left out altogether rather than set to false.
        assertFalse(unknown.data.has("play"));

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setInstallSourceInfo(self, "com.android.vending", "com.android.vending");
        Page.Answer play = page.call("SnodSettings", "installSource", "{}");
        assertTrue(play.data.getBoolean("known"));
        assertEquals("com.android.vending", play.data.getString("installer"));
        assertTrue(play.data.getBoolean("play"));
    }
}
