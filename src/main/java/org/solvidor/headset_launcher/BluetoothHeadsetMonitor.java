/*
 * Watches the headset profile of the default Bluetooth adapter, reports profile, connection and
 * audio changes to a delegate, and starts or stops voice recognition on one connected headset.
 * initialize requests the profile proxy. When the proxy arrives, the listener takes the first
 * connected device and registers a receiver whose connection and audio broadcasts keep
 * mConnectedHeadset and the delegate up to date. If a start request is refused, a countdown timer
 * retries each second until audio connects, the headset disconnects, the profile goes away or
 * dispose runs. dispose stops recognition, unregisters the receiver, closes the proxy and clears
 * state.
 */
package org.solvidor.headset_launcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.List;

public final class BluetoothHeadsetMonitor {
    /**
     * The voice recognition callbacks follow the audio connect and disconnect broadcasts, not the
     * start and stop calls themselves.
     */
    public interface BluetoothHeadsetMonitorDelegate {
        void onBluetoothStarted();

        void onHeadsetConnected(String name);

        void onVoiceRecognitionStarted();

        void onVoiceRecognitionStopped();

        void onHeadsetDisconnected();

        void onBluetoothStopped();
    }

    private final Context mContext;
    private final BluetoothHeadsetMonitorDelegate mDelegate;
    private final String TAG;

    /**
     * Null when the device has no Bluetooth adapter; every public method then does nothing or
     * returns an empty or false result.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Non-null only between the proxy arriving and its loss or dispose.
     */
    private BluetoothHeadset mBluetoothHeadset = null;
    /**
     * At most one device is tracked; each connect broadcast replaces it and a disconnect clears
     * it.
     */
    private BluetoothDevice mConnectedHeadset = null;

    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "Service connected");

            mDelegate.onBluetoothStarted();

            mBluetoothHeadset = (BluetoothHeadset) proxy;

            List<BluetoothDevice> headsetList = mBluetoothHeadset.getConnectedDevices();
            if (!headsetList.isEmpty()) {
                // Assume that there is only one connected headset
                mConnectedHeadset = headsetList.get(0);
                String headsetName = mConnectedHeadset.getName();
                Log.d(TAG, "Connected: " + headsetName);
                mDelegate.onHeadsetConnected(headsetName);
            }

            // Registered twice with one filter each; a single unregisterReceiver call removes both
            // registrations.
            mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
            mContext.registerReceiver(mHeadsetBroadcastReceiver, new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED));
        }

        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "Service disconnected");

            if (mConnectedHeadset != null) {
                // Cancel the timer that starts voice recognition
                mTimer.cancel();

                if (mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
                    mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                }
            }

            mContext.unregisterReceiver(mHeadsetBroadcastReceiver);

            mConnectedHeadset = null;
            mBluetoothHeadset = null;

            // The delegate hears both calls in this order even when no headset was connected.
            mDelegate.onHeadsetDisconnected();
            mDelegate.onBluetoothStopped();
        }
    };

    private BroadcastReceiver mHeadsetBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.d(TAG, "Receive: " + action);

            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing extra counts as disconnected; intermediate connecting and
                // disconnecting states change nothing.
                int connectionState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);

                if (connectionState == BluetoothHeadset.STATE_CONNECTED){
                    mConnectedHeadset = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String headsetName = mConnectedHeadset.getName();
                    Log.d(TAG, "Connected: " + headsetName);
                    mDelegate.onHeadsetConnected(headsetName);
                } else if (connectionState == BluetoothHeadset.STATE_DISCONNECTED) {
                    // Cancel the timer that starts voice recognition
                    mTimer.cancel();

                    mConnectedHeadset = null;
                    Log.d(TAG, "Disconnected");
                    mDelegate.onHeadsetDisconnected();
                }
            } else if (action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
                int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);

                if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    Log.d(TAG, "Audio connected");

                    // Cancel the timer that starts voice recognition
                    mTimer.cancel();

                    // An open audio link to the headset is what counts as voice recognition having
                    // started.
                    mDelegate.onVoiceRecognitionStarted();
                } else if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                    Log.d(TAG, "Audio disconnected");

                    mDelegate.onVoiceRecognitionStopped();
                }
            }
        }
    };

    /**
     * Runs for 10000 ms with a tick every 1000 ms, which gives about ten start attempts before
     * onFinish ends the retries without further action.
     */
    private CountDownTimer mTimer = new CountDownTimer(10000, 1000) {
        public void onTick(long millisUntilFinished) {
            Log.d(TAG, "Timer tick");
            // This depends on mBluetoothHeadset and mConnectedHeadset staying non-null while the
            // timer runs. Every path that clears them cancels the timer first.
            if (!mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
                mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset);
            }
        }

        public void onFinish() {
            Log.d(TAG, "Timer finish");
        }
    };

    /**
     * Does no Bluetooth work; initialize must be called before any state is tracked.
     */
    public BluetoothHeadsetMonitor(@NonNull Context context, @NonNull BluetoothHeadsetMonitorDelegate delegate, String tag) {
        mContext = context;
        mDelegate = delegate;
        TAG = tag;
    }

    public void initialize() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            // The proxy arrives asynchronously through mProfileListener; until then the start and
            // stop methods do nothing.
            mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
        }
    }

    public void dispose() {
        // Without a proxy the receiver was never registered, so unregistering is skipped.
        if (mBluetoothHeadset != null) {
            if (mConnectedHeadset != null) {
                // Cancel the timer that starts voice recognition
                mTimer.cancel();

                if (mBluetoothHeadset.isAudioConnected(mConnectedHeadset)) {
                    mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
                }
            }
            mContext.unregisterReceiver(mHeadsetBroadcastReceiver);
        }

        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mBluetoothHeadset);
        }

        mConnectedHeadset = null;
        mBluetoothHeadset = null;
        mBluetoothAdapter = null;
    }

    public String getConnectedHeadsetName() {
        // Returns an empty string rather than null when no headset is tracked.
        return mConnectedHeadset == null ? "" : mConnectedHeadset.getName();
    }

    public void startVoiceRecognition() {
        if (mBluetoothHeadset != null && mConnectedHeadset != null) {
            if (isVoiceRecognitionRunning()) {
                Log.d(TAG, "Voice recognition is running");
            } else {
                Log.d(TAG, "Starting voice recognition; wait for \"Audio connected\"");
                // A false result means the request was not sent, so the timer takes over retrying;
                // success is known only from the audio connected broadcast.
                if (!mBluetoothHeadset.startVoiceRecognition(mConnectedHeadset)) {
                    mTimer.start();
                }
            }
        }
    }

    public void stopVoiceRecognition() {
        if (mBluetoothHeadset != null && mConnectedHeadset != null) {
            if (!isVoiceRecognitionRunning()) {
                Log.d(TAG, "Voice recognition is not running");
            } else {
                Log.d(TAG, "Stop voice recognition; wait for \"Audio disconnected\"");
                // The result is not awaited; the delegate learns of the stop from the audio
                // disconnected broadcast.
                mBluetoothHeadset.stopVoiceRecognition(mConnectedHeadset);
            }
        }
    }

    public boolean isVoiceRecognitionRunning() {
        // Running is judged by whether audio is connected to the tracked headset.
        return mBluetoothHeadset == null || mConnectedHeadset == null ? false : mBluetoothHeadset.isAudioConnected(mConnectedHeadset);
    }
}
