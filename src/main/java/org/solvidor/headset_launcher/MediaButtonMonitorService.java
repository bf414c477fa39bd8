/*
 * Keeps an active media session that claims media button events and turns each press of the
 * headset hook button into a start of LauncherService, which counts it as one click. onCreate
 * builds the session with MediaButtonReceiver as its receiver, and onDestroy releases it. Start
 * commands are handed to the session, so media button intents delivered to this service reach the
 * callback.
 */
package org.solvidor.headset_launcher;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

public final class MediaButtonMonitorService extends Service {

  private static final String TAG = "service";

  private ComponentName mMediaButtonReceiver;
  private MediaSessionCompat mMediaSession;

  public MediaButtonMonitorService() {
    super();

    mMediaButtonReceiver = null;
    mMediaSession = null;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    Log.d(TAG, "Create");

    // Set media button receiver.
    mMediaButtonReceiver = new ComponentName(this, MediaButtonReceiver.class);

    // Set media session.
    mMediaSession = new MediaSessionCompat(this, TAG, mMediaButtonReceiver, null);
    mMediaSession.setCallback(
        new MediaSessionCompat.Callback() {
          @Override
          public boolean onMediaButtonEvent(final Intent mediaButtonEvent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
              final KeyEvent keyEvent =
                  mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

              // Only the down event starts LauncherService, so a press and release count as one
              // click.
              if (KeyEvent.KEYCODE_HEADSETHOOK == keyEvent.getKeyCode()) {
                if (KeyEvent.ACTION_DOWN == keyEvent.getAction()) {
                  Log.d(TAG, "Media button down!");

                  startService(new Intent(MediaButtonMonitorService.this, LauncherService.class));
                }
              } else {
                Log.e(TAG, "Unknown keycode: " + keyEvent.getKeyCode());
              }
            } else {
              Log.e(TAG, "Unknown intent: " + mediaButtonEvent.getAction());
            }

            // Returning true marks every event as handled, including unknown keys and intents, so
            // none fall through to default handling.
            return true;
          }
        });
        
    mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
    mMediaSession.setActive(true);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "Start");

    MediaButtonReceiver.handleIntent(mMediaSession, intent);

    // START_STICKY asks the system to recreate the service, and with it the session, if its
    // process is killed.
    return Service.START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    mMediaSession.release();
  }
}
