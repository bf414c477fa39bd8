/*
 * Checks the Bluetooth headset monitor service and the main screen's headset panel under
 * Robolectric. setUp makes a remote device named Buds and installs a shadow headset proxy on the
 * default adapter. Tests add devices to that proxy before creating the service when they expect a
 * headset to be connected from the start. Connection changes arrive as broadcasts, and a Messenger
 * callback records the what of each message the service sends so tests can compare their order.
 * The main looper runs only when a test idles it, so timed retries and the ten-second notification
 * removal are checked by advancing its clock.
 */
package org.solvidor.headset_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ImageView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** Jobs 8 to 10: the headset panel, the headset notifications and voice recognition. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetTest {

  private Application app;
  private NotificationManager notifications;
  private BluetoothHeadset headset;
  private BluetoothDevice buds;
  /** The what of each message the service sends to a registered callback. */
  private final List<Integer> messages = new ArrayList<>();

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // The address only has to be a valid MAC form for getRemoteDevice; the name set here is what
    // the panel and notifications show.
    buds = adapter.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(buds).setName("Buds");
    // The proxy is a bare shadow instance whose connected devices and audio state are set through
    // shadowOf; handing it to the adapter makes a getProfileProxy call for HEADSET deliver it.
    headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
  }

  private static void idle() {
    // idle runs only tasks that are due now; tests that need delayed work use idleFor instead.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void sendConnectionState(int state) {
    // Sends the intent the system sends on a headset connection change, then runs the main looper
    // so receivers handle it before the caller asserts.
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        .putExtra(BluetoothHeadset.EXTRA_STATE, state)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, buds));
    idle();
  }

  private BluetoothHeadsetMonitorService.ServiceBinder bindWithCallback() {
    // onBind(null) returns the same binder the screen would get; the callback added here is what
    // fills messages.
    final BluetoothHeadsetMonitorService.ServiceBinder binder =
        (BluetoothHeadsetMonitorService.ServiceBinder) MainScreen.createHeadsetService().onBind(null);
    // The handler is on the main looper, so messages are only recorded when the test idles the
    // looper.
    binder.addCallback(new Messenger(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message message) {
        messages.add(message.what);
      }
    }));
    return binder;
  }

  @Test
  public void panelShowsHeadsetAndFollowsConnections() {
    // Buds is connected before the service is created, so the panel shows it as soon as the screen
    // opens.
    shadowOf(headset).addConnectedDevice(buds);
    MainScreen.createHeadsetService();
    final ActivityController<MainActivity> controller = MainScreen.open();
    final MainActivity activity = controller.get();
    final TextView name = (TextView) activity.findViewById(R.id.text_view_name);
    final ImageView icon = (ImageView) activity.findViewById(R.id.image_view_icon);
    final int primary = activity.getResources().getColor(R.color.app_primary_color);
    final int gray = activity.getResources().getColor(R.color.app_gray_color);

    assertEquals("Buds", name.getText().toString());
    assertEquals(primary, name.getCurrentTextColor());
    assertEquals(R.mipmap.ic_headset_mic_blue_48dp,
        shadowOf(icon.getDrawable()).getCreatedFromResId());

    // With the screen bound, the service sends messages and posts nothing.
    notifications.cancelAll();
    // A disconnect turns the panel gray with the gray icon and the no-headset text.
    sendConnectionState(BluetoothHeadset.STATE_DISCONNECTED);
    assertEquals("No headset connected", name.getText().toString());
    assertEquals(gray, name.getCurrentTextColor());
    assertEquals(R.mipmap.ic_headset_mic_grey600_48dp,
        shadowOf(icon.getDrawable()).getCreatedFromResId());

    sendConnectionState(BluetoothHeadset.STATE_CONNECTED);
    assertEquals("Buds", name.getText().toString());
    assertEquals(primary, name.getCurrentTextColor());
    // The reconnect updates the panel but leaves notification 1 unposted, since the screen is
    // bound.
    assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

    // A change still queued when the screen closes is dropped with the panel.
    app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        .putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
    // runOneTask runs only the first queued task, so work from this broadcast, whose intent
    // carries no device, is still pending when the screen is destroyed; the final idle runs it,
    // and the test passes only if nothing throws.
    shadowOf(Looper.getMainLooper()).runOneTask();
    controller.pause().stop().destroy();
    idle();
  }

  @Test
  public void unboundServiceNotifiesConnectedHeadsetForTenSeconds() {
    shadowOf(headset).addConnectedDevice(buds);
    MainScreen.createHeadsetService();

    // No screen is open, so the connected headset is posted as notification 1 with the device name
    // as its title.
    final Notification connected = shadowOf(notifications).getNotification(1);
    assertEquals("Buds", MainScreen.notificationTitle());
    assertEquals("headset connected",
        connected.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Tapping the notification opens MainActivity.
    assertEquals(MainActivity.class.getName(),
        shadowOf(connected.contentIntent).getSavedIntent().getComponent().getClassName());

    // Ten seconds of looper time is exactly the delay after which notification 1 is gone.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertNull(shadowOf(notifications).getNotification(1));
  }

  @Test
  public void unboundServiceNotifiesBluetoothAndHeadsetEvents() {
    final BluetoothHeadsetMonitorService.ServiceBinder binder =
        (BluetoothHeadsetMonitorService.ServiceBinder) MainScreen.createHeadsetService().onBind(null);
    assertEquals("Bluetooth started", MainScreen.notificationTitle());
    // With no headset the name is an empty string, not null.
    assertEquals("", binder.getConnectedHeadsetName());

    // With no headset, voice recognition does nothing.
    binder.startVoiceRecognition();
    idle();
    // Audio on Buds stays off, so no start was made on it.
    assertFalse(headset.isAudioConnected(buds));

    sendConnectionState(BluetoothHeadset.STATE_CONNECTED);
    // Each event replaces the title of the same notification 1: Bluetooth started, the device
    // name, Headset disconnected, then Bluetooth stopped.
    assertEquals("Buds", MainScreen.notificationTitle());
    assertEquals("Buds", binder.getConnectedHeadsetName());

    sendConnectionState(BluetoothHeadset.STATE_DISCONNECTED);
    assertEquals("Headset disconnected", MainScreen.notificationTitle());
    assertEquals("", binder.getConnectedHeadsetName());

    // The headset profile goes away when Bluetooth stops.
    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
    assertEquals("Bluetooth stopped", MainScreen.notificationTitle());
  }

  @Test
  public void binderStartsAndStopsVoiceRecognition() {
    // Buds must be connected for the start below to reach it.
    shadowOf(headset).addConnectedDevice(buds);
    final BluetoothHeadsetMonitorService.ServiceBinder binder = bindWithCallback();

    binder.startVoiceRecognition();
    idle();
    assertTrue(headset.isAudioConnected(buds));
    // A start that connects audio sends one message with what 5; the stop below adds one with what
    // 6.
    assertEquals(Arrays.asList(5), messages);

    binder.stopVoiceRecognition();
    idle();
    assertFalse(headset.isAudioConnected(buds));
    assertEquals(Arrays.asList(5, 6), messages);
  }

  /** Another headset holds the audio, so the first start on Buds fails and the retries begin. */
  private void startFailingVoiceRecognition() {
    shadowOf(headset).addConnectedDevice(buds);
    final BluetoothHeadsetMonitorService.ServiceBinder binder = bindWithCallback();
    // A second device whose voice recognition is started straight on the proxy, outside the
    // service.
    final BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
    shadowOf(headset).addConnectedDevice(other);
    headset.startVoiceRecognition(other);
    idle();
    // Drops the messages caused by the other device's start, so tests see only what follows the
    // binder call.
    messages.clear();

    // No idle here: the failing start and the retries run only when the caller advances the
    // looper.
    binder.startVoiceRecognition();
  }

  @Test
  public void failedStartIsRetriedUntilAudioConnects() {
    startFailingVoiceRecognition();
    // One second of looper time is enough for a retry to connect Buds' audio, after a message with
    // what 6.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertTrue(headset.isAudioConnected(buds));
    assertEquals(Arrays.asList(6, 5), messages);

    // Audio connected ended the retries: a later stop is not undone by another try.
    headset.stopVoiceRecognition(buds);
    // Ten quiet seconds with no new 5 show that no retry was left scheduled.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertFalse(headset.isAudioConnected(buds));
    assertEquals(Arrays.asList(6, 5, 6), messages);
  }

  @Test
  public void headsetDisconnectEndsRetries() {
    startFailingVoiceRecognition();

    // Buds leaves the proxy before the broadcast, so the service finds no connected headset.
    shadowOf(headset).removeDevice(buds);
    sendConnectionState(BluetoothHeadset.STATE_DISCONNECTED);
    BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, headset);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    // No 5 appears in the ten seconds, so no retry connected audio after the disconnect and the
    // closed proxy.
    assertEquals(Arrays.asList(6, 4, 4, 2), messages);
  }
}
