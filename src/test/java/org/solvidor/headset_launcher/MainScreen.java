package org.solvidor.headset_launcher;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Opens the main screen from the launcher intent, as Android does, for the start and the tests, and
 * installs other apps in Robolectric's package manager and reads the app's notification 1.
 */
final class MainScreen {

  private MainScreen() {}

  /** Grants Bluetooth, creates the headset service and hands its binder to bindService. */
  static BluetoothHeadsetMonitorService createHeadsetService() {
    final Application app = RuntimeEnvironment.getApplication();
    // BLUETOOTH_CONNECT is granted as well, because newer API levels check it instead of
    // BLUETOOTH.
    shadowOf(app).grantPermissions(
        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT);
    final BluetoothHeadsetMonitorService service =
        Robolectric.buildService(BluetoothHeadsetMonitorService.class).create().get();
    // Later calls replace this registration, so the binder of the newest service is always the one
    // that is bound.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BluetoothHeadsetMonitorService.class), service.onBind(null));
    return service;
  }

  /** Starts MainActivity from the launcher intent and lets the app list load in the background. */
  static ActivityController<MainActivity> open() {
    final Application app = RuntimeEnvironment.getApplication();
    final PausedExecutorService background = new PausedExecutorService();
    // AsyncTask work waits in this executor until runAll, so the screen first opens with the
    // loading dialog.
    ShadowPausedAsyncTask.overrideExecutor(background);
    // The same MAIN and LAUNCHER intent the home screen uses.
    final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class, launch).setup();
    // The background work must run first; the looper idle then delivers its result to the screen.
    background.runAll();
    shadowOf(Looper.getMainLooper()).idle();
    return controller;
  }

  /** Installs an app with a label, and a launcher activity when it is launchable. */
  static void installApp(String packageName, String label, boolean launchable) throws Exception {
    final PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    // A non-localized label needs no resources in the installed package.
    info.applicationInfo.nonLocalizedLabel = label;
    final Application app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).installPackage(info);
    if (launchable) {
      // No such class has to exist; the component name only anchors the intent filter.
      final ComponentName main = new ComponentName(packageName, packageName + ".Main");
      final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
      filter.addCategory(Intent.CATEGORY_LAUNCHER);
      // The activity together with the MAIN and LAUNCHER filter is what makes the package
      // launchable.
      shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
      shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }
  }

  /** The title of notification 1, which both services post. */
  static String notificationTitle() {
    final NotificationManager notifications = (NotificationManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    // Throws when no notification 1 is posted.
    return shadowOf(notifications).getNotification(1).extras
        .getCharSequence(Notification.EXTRA_TITLE).toString();
  }
}
