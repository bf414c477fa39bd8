/*
 * Shows the name of the connected Bluetooth headset, or a grey placeholder when none is connected.
 * Each onCreateView binds to BluetoothHeadsetMonitorService. On connection the fragment shows the
 * binder's current headset name and registers a Messenger so the service can push later changes.
 * CallbackHandler turns those messages into display updates. onDestroyView removes the callback,
 * unbinds and clears mView so that messages arriving late are ignored.
 */
package org.solvidor.headset_launcher;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class BluetoothHeadsetFragment extends Fragment {
    private static final String TAG = "bt_headset_fragment";

    private View mView = null;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onDestroyView removes the
     * callback only when it is non-null.
     */
    BluetoothHeadsetMonitorService.ServiceBinder mBinder = null;

    /*==============
      SERVICE BINDER
      ==============*/

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Service connected");

            mBinder = (BluetoothHeadsetMonitorService.ServiceBinder) service;
            // The current state is read synchronously once; later changes arrive only through the
            // callback messenger.
            updateConnectedHeadsetName(mBinder.getConnectedHeadsetName());

            mBinder.addCallback(mCallbackMessenger);
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "Service disconnected");

            mBinder = null;
        }
    };

    /*===============
    CALLBACK METHODS
    ===============*/

    private final Messenger mCallbackMessenger = new Messenger(new CallbackHandler());

    class CallbackHandler extends Handler {
        public void handleMessage(Message message) {
            // A message still queued when the view was destroyed has nothing left to update.
            if (mView == null) {
                return;
            }

            // Code 1 is ignored, codes 2 and 4 both clear the display, and any other code is
            // logged as an error.
            switch (message.what) {
                case 1:
                    break;
                case 3:
                    // Headset connected; the message carries its name
                    String headsetName = message.getData().getString("ConnectedHeadsetName");
                    // A message without a name leaves the display as it was.
                    if (headsetName != null) {
                        updateConnectedHeadsetName(headsetName);
                    }
                    break;
                case 2:
                case 4:
                    updateConnectedHeadsetName("");
                    break;
                default:
                    Log.e(TAG, "Unknown message!");
                    break;
            }
        }
    }

    /*===============
    LIFECYCLE EVENTS
    ===============*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "Create View");

        mView = inflater.inflate(R.layout.fragment_bluetooth_headset, container, false);

        Context context = mView.getContext();

        Intent intent = new Intent(context, BluetoothHeadsetMonitorService.class);
        // Bound each time the view is created and unbound in onDestroyView; BIND_AUTO_CREATE
        // starts the service if it is not already running.
        context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "Destroy View");

        // Unregister callback
        if (mBinder != null) {
            mBinder.removeCallback(mCallbackMessenger);
        }

        // Unbinding does not call onServiceDisconnected, so mBinder keeps the old binder until the
        // next connection replaces it.
        mView.getContext().unbindService(mConnection);

        // Cleared so that CallbackHandler drops any message still queued for this view.
        mView = null;
    }

    /**
     * A null or empty name shows the grey icon and the no-headset text; any other name is shown in
     * the primary color with the blue icon. mView must be non-null.
     */
    private void updateConnectedHeadsetName(String name) {
        ImageView iconView = (ImageView) mView.findViewById(R.id.image_view_icon);
        TextView nameView = (TextView) mView.findViewById(R.id.text_view_name);

        if (name == null || name.isEmpty()) {
            iconView.setImageResource(R.mipmap.ic_headset_mic_grey600_48dp);
            nameView.setText(R.string.text_no_headset);
            nameView.setTextColor(getResources().getColor(R.color.app_gray_color));
        } else {
            iconView.setImageResource(R.mipmap.ic_headset_mic_blue_48dp);
            nameView.setText(name);
            nameView.setTextColor(getResources().getColor(R.color.app_primary_color));
        }

    }
}
