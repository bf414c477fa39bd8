/*
 * Checks the media button path under Robolectric. A media button broadcast starts the monitor
 * service, a headset hook press seen by its media session starts LauncherService, and
 * LauncherService counts its start commands as clicks and runs the action stored for that count
 * once the multiclick timeout ends. Settings are written straight into the HeadsetLauncher
 * preferences before clicking. Time moves only as the tests advance the paused main looper, which
 * lets them pin the timeout and the ten-second undo to the millisecond.
 */
package org.solvidor.headset_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 11 and 12: the headset button and the click count that runs an action. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetButtonTest {

  private Application app;
  private SharedPreferences prefs;
  private NotificationManager notifications;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // The same preferences file the main screen writes, so the services read what the tests put
    // here.
    prefs = app.getSharedPreferences("HeadsetLauncher", Context.MODE_PRIVATE);
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  private static Intent button(int action, int keyCode) {
    return new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
  }

  /**
   * Advances the main looper's clock and runs every task that falls due in that span.
   */
  private static void wait(int millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Each startCommand with a new start id is one click on the same service instance, so clicks add
   * up until the timeout fires.
   */
  private static ServiceController<LauncherService> click(int times) {
    final ServiceController<LauncherService> launcher =
        Robolectric.buildService(LauncherService.class).create();
    for (int i = 1; i <= times; i++) {
      launcher.startCommand(0, i);
    }
    return launcher;
  }

  @Test
  public void headsetHookDownStartsLauncherOncePerPress() {
    final ServiceController<MediaButtonMonitorService> monitor =
        Robolectric.buildService(MediaButtonMonitorService.class).create();
    final MediaButtonMonitorService service = monitor.get();
    // Robolectric's session controller is a no-op, so the button reaches the callback that the
    // service registered on the framework session.
    final MediaSessionCompat session = ReflectionHelpers.getField(service, "mMediaSession");
    // The first read gets the holder that the framework session keeps, the second the
    // MediaSession.Callback inside it.
    final MediaSession.Callback callback = ReflectionHelpers.getField(
        ReflectionHelpers.getField(session.getMediaSession(), "mCallback"), "mCallback");

    // A hook-key down press is handled and starts LauncherService.
    assertTrue(callback.onMediaButtonEvent(
        button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
    assertEquals(LauncherService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());

    // Only a hook-key down counts: the up event, another key and an intent with no key event start
    // no service.
    callback.onMediaButtonEvent(button(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
    callback.onMediaButtonEvent(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
    callback.onMediaButtonEvent(new Intent(Intent.ACTION_VIEW));
    assertNull(shadowOf(app).getNextStartedService());

    // Stopping the service releases the session and its callback.
    monitor.destroy();
    assertNull(ReflectionHelpers.getField(session.getMediaSession(), "mCallback"));
  }

  @Test
  public void mediaButtonBroadcastReachesMonitorService() {
    // Sent through the app like a system broadcast; the receiver for media buttons forwards the
    // key event in the intent that starts the monitor service.
    app.sendBroadcast(button(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
    shadowOf(Looper.getMainLooper()).idle();

    final Intent started = shadowOf(app).getNextStartedService();
    assertEquals(MediaButtonMonitorService.class.getName(), started.getComponent().getClassName());
    assertEquals(KeyEvent.KEYCODE_HEADSETHOOK,
        ((KeyEvent) started.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
  }

  @Test
  public void oneClickLaunchesAppWithNotificationAndUnlockUndoneAfterTenSeconds()
      throws Exception {
    MainScreen.installApp("com.example.music", "Music", true);
    // Action LAUNCH for one click opens the stored package, with the notification and the screen
    // unlock both on.
    prefs.edit().putString("Action", "LAUNCH").putString("Application", "com.example.music")
        .putBoolean("ShowNotification", true).putBoolean("UnlockScreen", true).commit();
    final KeyguardManager keyguard =
        (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
    final ShadowKeyguardManager.ShadowKeyguardLock lock =
        Shadow.extract(keyguard.newKeyguardLock("probe"));

    final ServiceController<LauncherService> launcher = click(1);
    // The default timeout index 1 waits 2 s for more clicks.
    wait(1999);
    // At 1999 ms nothing has started and one more millisecond fires the launch, so the delay is
    // exactly 2000 ms.
    assertNull(shadowOf(app).getNextStartedActivity());
    wait(1);

    assertEquals("com.example.music", shadowOf(app).getNextStartedActivity().getPackage());
    assertEquals("Music", MainScreen.notificationTitle());
    assertFalse(lock.isEnabled());
    // The screen unlock also takes a wake lock, which has to be released later.
    final PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(wakeLock.isHeld());

    // A second launch before the timeout leaves no lock held once the timeouts have run.
    launcher.startCommand(0, 2);
    wait(2000);
    assertEquals("com.example.music", shadowOf(app).getNextStartedActivity().getPackage());

    // Ten seconds after the launches every undo has run: notification removed, wake lock released,
    // keyguard enabled again and the service stopped.
    wait(10000);
    assertNull(shadowOf(notifications).getNotification(1));
    assertFalse(wakeLock.isHeld());
    assertTrue(lock.isEnabled());
    assertTrue(shadowOf(launcher.get()).isStoppedBySelf());
  }

  @Test
  public void clickCountChoosesActionAndFourRunNothing() {
    // Timeout index 0 is short enough for one second of looper time; Action2 is an intent action,
    // so two clicks start it with no package.
    prefs.edit().putString("Action2", "android.intent.action.VOICE_COMMAND")
        .putBoolean("ShowNotification", true).putInt("MulticlickTimeout", 0).commit();

    click(2);
    wait(1000);
    final Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals("android.intent.action.VOICE_COMMAND", started.getAction());
    // An activity started from a service needs FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // For an intent action the notification title is the app's own name, not an app label.
    assertEquals("Headset Launcher", MainScreen.notificationTitle());

    notifications.cancelAll();
    // Four clicks have no action, so nothing starts and nothing is posted though ShowNotification
    // is on.
    click(4);
    wait(1000);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

    // The system restarts a killed service with no intent, which is no click.
    click(1).get().onStartCommand(null, 0, 2);
    // Had the null intent counted, this service would hold two clicks and start the voice command
    // stored as Action2.
    wait(1000);
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void launchOfUninstalledOrMissingAppStartsNothing() {
    // One click names an uninstalled package, and three clicks choose LAUNCH with no Application3
    // stored.
    prefs.edit().putString("Action", "LAUNCH").putString("Application", "com.example.gone")
        .putString("Action3", "LAUNCH").commit();

    click(1);
    click(3);
    // Both services wait out the default 2 s timeout together.
    wait(2000);
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
