/*
 * Relays Bluetooth and headset events from a BluetoothHeadsetMonitor either to registered client
 * messengers or, when none are registered, to a short-lived notification. onCreate creates and
 * initializes the monitor and onDestroy disposes of it. The local binder reaches the monitor
 * through the same field, so binder calls only work between those two callbacks. Clients in this
 * process register a Messenger through the binder, then receive a Message whose what field codes
 * the event. Every notification uses id 1, and the shared countdown timer cancels id 1 when it
 * finishes.
 */
package org.solvidor.headset_launcher;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;

public final class BluetoothHeadsetMonitorService
    extends Service implements BluetoothHeadsetMonitor.BluetoothHeadsetMonitorDelegate {

  private static final String TAG = "bt_monitor_service";

  private ServiceBinder mBinder;

  /**
   * Registered client callbacks, in the order they were added. An empty list is what switches each
   * Bluetooth or headset event from messages to a notification. Adding the same messenger twice
   * makes it get each event twice, and removeCallback drops only one entry.
   */
  private final ArrayList<Messenger> mCallbackMessengers;
  private BluetoothHeadsetMonitor mBluetoothHeadsetMonitor;
  /**
   * Shared by all notification paths: it runs for NOTIFICATION_TIMEOUT seconds (10 gives 10000 ms,
   * ticking every 1000 ms), then cancels notification 1, whichever event posted it.
   */
  private CountDownTimer mTimer;

  public BluetoothHeadsetMonitorService() {
    super();

    mBinder = new ServiceBinder();
    mCallbackMessengers = new ArrayList<>();
    mBluetoothHeadsetMonitor = null;

    mTimer =
        new CountDownTimer(Constants.NOTIFICATION_TIMEOUT * 1000, 1000) {
          public void onTick(long millisUntilFinished) {
            Log.d(TAG, "Tick");
          }

          public void onFinish() {
            Log.d(TAG, "Finish");

            NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Id 1 matches every notify call here and in LauncherService, so this removes
            // whichever of those notifications is current.
            notificationManager.cancel(1);
          }
        };
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.d(TAG, "Bind");

    // Every client gets the same binder instance. It is a plain Binder, so casting to
    // ServiceBinder and calling its methods works only in this process.
    return mBinder;
  }

  @Override
  public void onRebind(Intent intent) {
    Log.d(TAG, "Rebind");

    super.onRebind(intent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(TAG, "Unbind");

    return super.onUnbind(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Log.d(TAG, "Create");

    // Created here and disposed of in onDestroy. initialize runs before any binder call can reach
    // the monitor, and the binder methods need this field to be non-null.
    mBluetoothHeadsetMonitor = new BluetoothHeadsetMonitor(this, this, TAG);
    mBluetoothHeadsetMonitor.initialize();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    Log.d(TAG, "Destroy");

    mBluetoothHeadsetMonitor.dispose();
    mBluetoothHeadsetMonitor = null;
  }

  @Override
  public void onBluetoothStarted() {
    // With no registered client the event becomes a notification; otherwise clients get message
    // code 1 and nothing is shown.
    if (mCallbackMessengers.isEmpty()) {
      NotificationCompat.Builder mBuilder =
          new NotificationCompat.Builder(BluetoothHeadsetMonitorService.this)
              .setSmallIcon(R.mipmap.headset_launcher_notification)
              .setContentTitle(getString(R.string.text_bluetooth_started))
              .setAutoCancel(true);

      NotificationManager notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      // Posting under id 1 replaces any notification still shown from an earlier event. The timer
      // start below schedules its removal.
      notificationManager.notify(1, mBuilder.build());

      mTimer.start();
    } else {
      for (final Messenger messenger : mCallbackMessengers) {
        try {
          // Code 1 means Bluetooth started; arg1 and arg2 are unused zeros. A failed send is only
          // logged, so delivery to the remaining messengers goes on and the failing one stays
          // registered.
          messenger.send(Message.obtain(null, 1, 0, 0));
        } catch (final RemoteException e) {
          Log.e(TAG, "Callback error!");
        }
      }
    }
  }

  @Override
  public void onBluetoothStopped() {
    if (mCallbackMessengers.isEmpty()) {
      NotificationCompat.Builder mBuilder =
          new NotificationCompat.Builder(BluetoothHeadsetMonitorService.this)
              .setSmallIcon(R.mipmap.headset_launcher_notification)
              .setContentTitle(getString(R.string.text_bluetooth_stopped))
              .setAutoCancel(true);

      NotificationManager notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      notificationManager.notify(1, mBuilder.build());

      mTimer.start();
    } else {
      for (final Messenger messenger : mCallbackMessengers) {
        try {
          // Code 2 means Bluetooth stopped.
          messenger.send(Message.obtain(null, 2, 0, 0));
        } catch (final RemoteException e) {
          Log.e(TAG, "Callback error!");
        }
      }
    }
  }

  @Override
  public void onHeadsetConnected(final String name) {
    if (mCallbackMessengers.isEmpty()) {
      Intent notificationIntent = new Intent(this, MainActivity.class);
      // Tapping the notification opens MainActivity. FLAG_CANCEL_CURRENT replaces any earlier
      // pending intent with request code 0 by this new one.
      PendingIntent contentIntent =
          PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

      NotificationCompat.Builder mBuilder =
          new NotificationCompat.Builder(BluetoothHeadsetMonitorService.this)
              .setSmallIcon(R.mipmap.headset_launcher_notification)
              .setContentTitle(name)
              .setContentText(getString(R.string.text_headset_connected))
              .setContentIntent(contentIntent)
              .setAutoCancel(true);

      NotificationManager notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      notificationManager.notify(1, mBuilder.build());

      mTimer.start();
    } else {
      // One Bundle is built and attached to every message with code 3; clients read the headset
      // name under the key ConnectedHeadsetName.
      final Bundle data = new Bundle();
      data.putString("ConnectedHeadsetName", name);

      for (final Messenger messenger : mCallbackMessengers) {
        try {
          final Message message =
              Message.obtain(null, 3, 0, 0);
          message.setData(data);

          messenger.send(message);
        } catch (final RemoteException e) {
          Log.e(TAG, "Callback error!");
        }
      }
    }
  }

  @Override
  public void onHeadsetDisconnected() {
    if (mCallbackMessengers.isEmpty()) {
      NotificationCompat.Builder mBuilder =
          new NotificationCompat.Builder(BluetoothHeadsetMonitorService.this)
              .setSmallIcon(R.mipmap.headset_launcher_notification)
              .setContentTitle(getString(R.string.text_headset_disconnected))
              .setAutoCancel(true);

      NotificationManager notificationManager =
          (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

      notificationManager.notify(1, mBuilder.build());

      mTimer.start();
    } else {
      for (final Messenger messenger : mCallbackMessengers) {
        try {
          // Code 4 means the headset disconnected.
          messenger.send(Message.obtain(null, 4, 0, 0));
        } catch (final RemoteException e) {
          Log.e(TAG, "Callback error!");
        }
      }
    }
  }

  @Override
  public void onVoiceRecognitionStarted() {
    // Voice recognition events reach only registered clients, as code 5 (started) and code 6
    // (stopped). With no clients they produce nothing, not even a notification.
    for (final Messenger messenger : mCallbackMessengers) {
      try {
        messenger.send(Message.obtain(null, 5, 0, 0));
      } catch (final RemoteException e) {
        Log.e(TAG, "Callback error!");
      }
    }
  }

  @Override
  public void onVoiceRecognitionStopped() {
    for (final Messenger messenger : mCallbackMessengers) {
      try {
        messenger.send(Message.obtain(null, 6, 0, 0));
      } catch (final RemoteException e) {
        Log.e(TAG, "Callback error!");
      }
    }
  }

  /**
   * Local binder handed to bound clients. The three monitor methods delegate directly, and the
   * callback methods edit the list that decides between messages and notifications.
   */
  public final class ServiceBinder extends Binder {
    public ServiceBinder() {}

    public String getConnectedHeadsetName() {
      return mBluetoothHeadsetMonitor.getConnectedHeadsetName();
    }

    public void startVoiceRecognition() {
      mBluetoothHeadsetMonitor.startVoiceRecognition();
    }

    public void stopVoiceRecognition() {
      mBluetoothHeadsetMonitor.stopVoiceRecognition();
    }

    public void addCallback(@NonNull final Messenger callback) {
      Log.d(TAG, "Add callback: " + callback.toString());

      mCallbackMessengers.add(callback);
    }

    public void removeCallback(@NonNull final Messenger callback) {
      Log.d(TAG, "Remove callback" + callback.toString());

      mCallbackMessengers.remove(callback);
    }
  }
}
