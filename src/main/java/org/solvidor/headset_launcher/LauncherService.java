/*
 * Turns headset button presses into a configured launch. Each start command counts one click, and
 * the first click of a burst schedules launch after the multi-click window, so one, two or three
 * presses select the first, second or third action and application preference pair. launch reads
 * that choice from shared preferences, may unlock the screen and show a notification, then starts
 * either the chosen app's launch intent or an activity for the action string. A timeout runnable
 * later cancels the notification, releases the wake and keyguard locks, and stops the service.
 */
package org.solvidor.headset_launcher;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public final class LauncherService extends Service {

  private static final String TAG = "launcher_service";

  /**
   * Clicks since the current window opened; zero means no launch is scheduled. Only the click
   * runnable resets it, after launch has read it.
   */
  private int mClickCount;
  private final Handler mClickHandler;
  private Runnable mClickRunnable;
  private KeyguardManager.KeyguardLock mKeyguardLock;
  private PowerManager.WakeLock mWakeLock;
  private final Handler mTimeoutHandler;
  private Runnable mTimeoutRunnable;

  public LauncherService() {
    super();

    mClickCount = 0;
    mClickHandler = new Handler();

    mClickRunnable =
        new Runnable() {
          public void run() {
            launch();

            mClickCount = 0;
          }
        };

    mKeyguardLock = null;
    mWakeLock = null;
    mTimeoutHandler = new Handler();

    mTimeoutRunnable =
        new Runnable() {
          public void run() {
            cancelNotificationAndLocks();
          }
        };
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Log.d(TAG, "Create");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "Launch application (intent).");

    // A restart of the sticky service after its process was killed brings a null intent, which is
    // no click.
    if (null == intent) {
      return Service.START_STICKY;
    }

    // Get shared preferences.
    final SharedPreferences sp =
        getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

    // The stored value is the seek bar progress, and the window is one second longer: the default
    // 1 gives 2000 ms, progress 0 gives 1000 ms.
    final int multiclickTimeout = sp.getInt(Constants.MULTICLICK_TIMEOUT, 1);

    // Only the first click posts the runnable; later clicks inside the window just raise the
    // count, so three quick presses run launch once with a count of 3.
    if (mClickCount == 0) {
      mClickHandler.postDelayed(mClickRunnable, 1000 * (multiclickTimeout + 1));
    }
    ++mClickCount;

    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Log.d(TAG, "Destroy");
  }

  private void launch() {
    Log.d(TAG, "Click count: " + mClickCount);

    String actionParameterName, appParameterName;
    switch (mClickCount) {
      case 1:
        actionParameterName = Constants.ACTION;
        appParameterName = Constants.APPLICATION;
        break;

      case 2:
        actionParameterName = Constants.ACTION_2;
        appParameterName = Constants.APPLICATION_2;
        break;

      case 3:
        actionParameterName = Constants.ACTION_3;
        appParameterName = Constants.APPLICATION_3;
        break;

      // Four or more clicks in one window launch nothing; the runnable still resets the count
      // afterwards.
      default:
        Log.e(TAG, "Unsupported click count: " + mClickCount);
        return;
    }

    // Get shared preferences.
    final SharedPreferences sp =
        getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

    final String action = sp.getString(actionParameterName, null);
    // No action stored for this click count means nothing is configured for it.
    if (null == action) {
      return;
    }

    final String app = sp.getString(appParameterName, null);
    // Launching an app needs a stored package name; other actions ignore the application key.
    if (action.equals(Constants.ACTION_LAUNCH) && null == app) {
      return;
    }

    if (sp.getBoolean(Constants.UNLOCK_SCREEN, false)) {
      unlockScreen();
    }

    if (sp.getBoolean(Constants.SHOW_NOTIFICATION, false)) {
      // For a non-launch action the label comes from the parallel name and action arrays, and an
      // action absent from them leaves the name empty. For launch the package name is passed,
      // which showNotification turns into the app label.
      String displayName = "";
      if (!action.equals(Constants.ACTION_LAUNCH)) {
        final String[] actionNames = getResources().getStringArray(R.array.array_action_names);
        final String[] actions = getResources().getStringArray(R.array.array_actions);
        for (int i = 0; i < actions.length; i++) {
          if (action.equals(actions[i])) {
            displayName = actionNames[i];
            break;
          }
        }
      } else {
        displayName = app;
      }

      showNotification(displayName);
    }

    if (action.equals(Constants.ACTION_LAUNCH)) {
      final Intent launchApplicationIntent = getPackageManager().getLaunchIntentForPackage(app);
      // The selected application may have been uninstalled.
      if (null == launchApplicationIntent) {
        Log.e(TAG, "No launch intent for: " + app);
        return;
      }
      startActivity(launchApplicationIntent);
    } else {
      // Any other action string is started as an implicit intent. NEW_TASK is required because a
      // service starts activities outside any existing task.
      Intent intent = new Intent(action);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      startActivity(intent);
    }
  }

  private void unlockScreen() {
    final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    // Keyguard lock and full wake lock wake the screen and show it unlocked until the timeout
    // releases them.
    // A launch before the timeout keeps the keyguard lock it holds and releases its old wake lock,
    // so that the timeout leaves none of them held.
    if (null == mKeyguardLock) {
      mKeyguardLock = km.newKeyguardLock("HeadsetLauncherLock");
    }
    mKeyguardLock.disableKeyguard();

    final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    if (null != mWakeLock) {
      mWakeLock.release();
    }
    // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and
    // ON_AFTER_RELEASE keeps it on briefly after release.
    mWakeLock =
        pm.newWakeLock(
            (PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE),
            "HeadsetLauncherWakeLock");
    mWakeLock.acquire();

    // Releases both locks NOTIFICATION_TIMEOUT seconds later (10 gives 10000 ms).
    mTimeoutHandler.postDelayed(mTimeoutRunnable, Constants.NOTIFICATION_TIMEOUT * 1000);
  }

  private void showNotification(final String app) {
    CharSequence appName;
    try {
      // The argument is treated as a package name. For an action label or an unknown package the
      // lookup throws, and the generic title is used instead.
      final ApplicationInfo applicationInfo =
          getPackageManager().getApplicationInfo(app, 0);

      appName = getPackageManager().getApplicationLabel(applicationInfo);
    } catch (final PackageManager.NameNotFoundException e) {
      appName = getString(R.string.text_notification_title);
    }

    NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(LauncherService.this)
            .setSmallIcon(R.mipmap.headset_launcher_notification)
            .setContentTitle(appName)
            .setContentText(getString(R.string.text_notification_text))
            .setAutoCancel(true);

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    // BluetoothHeadsetMonitorService also uses id 1, so this replaces any notification it still
    // shows.
    notificationManager.notify(1, mBuilder.build());

    mTimeoutHandler.postDelayed(mTimeoutRunnable, Constants.NOTIFICATION_TIMEOUT * 1000);
  }

  private void cancelNotificationAndLocks() {
    NotificationManager notificationManager =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    notificationManager.cancel(1);

    if (null != mWakeLock) {
      mWakeLock.release();
      mWakeLock = null;
    }

    if (null != mKeyguardLock) {
      mKeyguardLock.reenableKeyguard();
      mKeyguardLock = null;
    }

    // Ends the service after each launch cycle; the next start creates a new instance whose click
    // count starts at zero.
    stopSelf();
  }
}
