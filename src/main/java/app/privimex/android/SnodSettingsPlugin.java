/*
 * Opens Android settings screens for Snod and reports its battery and installer status to the web
 * page. Both screen openers hand their intent to open(), which falls back to Snod's app details
 * screen when nothing handles the first intent. open() rejects with UNAVAILABLE only when that
 * fallback fails too. batteryStatus and installSource only read system services and resolve with
 * flags.
 */
package app.privimex.android;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SnodSettings")
public class SnodSettingsPlugin extends Plugin {
  // The installer package name Play Store installs report.
  private static final String GOOGLE_PLAY = "com.android.vending";

  // Where the reader turns notifications on for Snod.
  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    Intent intent;
    // The per-app notification screen exists from Android 8 (API 26); older versions go to the app
    // details page, where notifications can also be switched.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
    } else {
      intent = appDetails();
    }
    open(call, intent);
  }

  // The battery optimization settings screen.
  @PluginMethod
  public void openBatterySettings(PluginCall call) {
    open(call, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
  }

  // What Android currently allows Snod to do in the background. Background
  // restriction can only be queried from Android 9 (API 28).
  @PluginMethod
  public void batteryStatus(PluginCall call) {
    Context context = getContext();
    PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    ActivityManager activity =
        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    JSObject reply = new JSObject();
    // True only when Snod is exempt from battery optimization; a missing power service reads as
    // false.
    reply.put(
        "unrestricted",
        power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
    // The version check short-circuits, so isBackgroundRestricted is never called below API 28.
    // There, and when the activity service is missing, restricted is false.
    reply.put(
        "restricted",
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            && activity != null
            && activity.isBackgroundRestricted());
    call.resolve(reply);
  }

  // Which package installed Snod, and whether it was Play.
  @PluginMethod
  public void installSource(PluginCall call) {
    String installer = null;
    try {
      PackageManager packageManager = getContext().getPackageManager();
      String self = getContext().getPackageName();
      // From API 30 the installer comes from getInstallSourceInfo; older versions use
      // getInstallerPackageName. A lookup failure is caught below and leaves the installer null.
      installer =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
              ? packageManager.getInstallSourceInfo(self).getInstallingPackageName()
              : packageManager.getInstallerPackageName(self);
    } catch (Exception ignored) {
      // The installer stays unknown.
    }
    JSObject reply = new JSObject();
    // A null, empty or whitespace-only installer gives a reply holding only known: false.
    if (installer == null || installer.trim().isEmpty()) {
      reply.put("known", false);
    } else {
      // An installer that is not Play is equally reported as known.
      reply.put("known", true);
      reply.put("installer", installer);
      // Exact match only: "com.android.vending" gives play true, and any other installer gives
      // false.
      reply.put("play", GOOGLE_PLAY.equals(installer));
    }
    call.resolve(reply);
  }

  private Intent appDetails() {
    return new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", getContext().getPackageName(), null));
  }

  private void open(PluginCall call, Intent intent) {
    try {
      getActivity().startActivity(intent);
    } catch (ActivityNotFoundException e) {
      try {
        // Used when the requested screen has no handler, for example a device without the battery
        // optimization screen.
        getActivity().startActivity(appDetails());
      } catch (ActivityNotFoundException e2) {
        call.reject("This phone has no settings page for that.", "UNAVAILABLE");
        return;
      }
    }
    // Resolves with no data once either screen has started.
    call.resolve();
  }
}
