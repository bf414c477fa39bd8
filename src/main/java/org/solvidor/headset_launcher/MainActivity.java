/*
 * Settings screen that reads and writes the shared preferences LauncherService acts on: three
 * action spinners, each paired with an application fragment, the multi-click timeout seek bar, and
 * the unlock-screen and show-notification toggles. Each control is set from its stored value
 * first, then given a listener that commits changes at once. The two action arrays from resources
 * are used side by side, so an action name and its action string share an index. Finally it starts
 * both monitor services, so opening this screen is enough to begin listening for headset events.
 */
package org.solvidor.headset_launcher;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

public final class MainActivity extends AppCompatActivity {

  private static final String TAG = "main";

  /**
   * Display names shown in the spinners; index i names the action string mActions[i], so both
   * arrays need the same length and order.
   */
  private String[] mActionNames;
  private String[] mActions;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_main);

    Log.d(TAG, "Create");

    // Set toolbar.
    final Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);

    // Get shared preferences.
    SharedPreferences sp =
        getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

    mActionNames = getResources().getStringArray(R.array.array_action_names);
    mActions = getResources().getStringArray(R.array.array_actions);

    // Initialize first action.
    initializeActionSelector(
        sp, Constants.ACTION, Constants.APPLICATION, R.id.spinner_action, R.id.fragment_application);

    // Initialize second action.
    initializeActionSelector(
        sp,
        Constants.ACTION_2,
        Constants.APPLICATION_2,
        R.id.spinner_action_2,
        R.id.fragment_application_2);

    // Initialize third action.
    initializeActionSelector(
        sp,
        Constants.ACTION_3,
        Constants.APPLICATION_3,
        R.id.spinner_action_3,
        R.id.fragment_application_3);

    // Update seek bar and text view.
    final int multiclickTimeout = sp.getInt(Constants.MULTICLICK_TIMEOUT, 1);

    // The stored value is the raw progress, and the label shows progress + 1 seconds, matching the
    // window LauncherService waits (progress 1 shows 2).
    final SeekBar sb = (SeekBar) findViewById(R.id.seek_bar_multiclick_timeout);
    sb.setProgress(multiclickTimeout);

    final TextView tv = (TextView) findViewById(R.id.text_view_multiclick_timeout_value);
    tv.setText(
        String.format(getString(R.string.text_multiclick_timeout_format), multiclickTimeout + 1));

    // Set multi-click timeout listener.
    sb.setOnSeekBarChangeListener(
        new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Get shared preferences.
            SharedPreferences sp =
                getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

            // Save multi-click timeout.
            final SharedPreferences.Editor spe = sp.edit();
            // Every progress change is saved at once, whether or not it came from the user.
            spe.putInt(Constants.MULTICLICK_TIMEOUT, progress);
            spe.commit();

            Log.d(TAG, "Multiclick timeout: " + progress);

            // Update text view.
            final TextView tv = (TextView) findViewById(R.id.text_view_multiclick_timeout_value);
            tv.setText(
                String.format(
                    getString(R.string.text_multiclick_timeout_format), progress + 1));
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {}

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    // Initialize unlock screen.
    final boolean unlockScreen = sp.getBoolean(Constants.UNLOCK_SCREEN, false);

    // The same id may be a CheckBox or a Switch; both are handled, and any other view type is only
    // logged.
    View v = findViewById(R.id.check_box_unlock_screen);
    if (v instanceof CheckBox) {
      ((CheckBox) v).setChecked(unlockScreen);
    } else if (v instanceof Switch) {
      ((Switch) v).setChecked(unlockScreen);
    } else {
      Log.e(TAG, "Unknown [unlock screen] view type!");
    }

    // Initialize show notification.
    final boolean showNotification = sp.getBoolean(Constants.SHOW_NOTIFICATION, false);

    v = findViewById(R.id.check_box_show_notification);
    if (v instanceof CheckBox) {
      ((CheckBox) v).setChecked(showNotification);
    } else if (v instanceof Switch) {
      ((Switch) v).setChecked(showNotification);
    } else {
      Log.e(TAG, "Unknown [show notification] view type!");
    }

    // Start services if they are not already started.
    startService(new Intent(this, MediaButtonMonitorService.class));
    // Starting a service that is already running creates no second instance; it only delivers
    // another start command.
    startService(new Intent(this, BluetoothHeadsetMonitorService.class));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_main, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Start about activity.
    if (id == R.id.action_about) {
      Intent newActivity = new Intent(MainActivity.this, AboutActivity.class);
      startActivity(newActivity);

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Wires one action spinner to its preference key and its application fragment. The spinner lists
   * action names and starts at the stored action, which defaults to launch. On selection it shows
   * the fragment only for the launch action and saves the action string. The fragment receives the
   * matching application key.
   */
  private void initializeActionSelector(
      SharedPreferences sp,
      final String actionParameterName,
      final String appParameterName,
      int spinnerId,
      final int fragmentId) {
    // Initialize action spinner.
    final Spinner spinnerAction = (Spinner) findViewById(spinnerId);
    ArrayAdapter<CharSequence> adapterAction =
        new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mActionNames);
    adapterAction.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinnerAction.setAdapter(adapterAction);

    // A stored action that is absent from mActions leaves the spinner at its first item.
    final String action = sp.getString(actionParameterName, Constants.ACTION_LAUNCH);
    if (null != action) {
      for (int i = 0; i < mActions.length; i++) {
        if (action.equals(mActions[i])) {
          spinnerAction.setSelection(i);
          break;
        }
      }
    }

    // Set selector listener.
    spinnerAction.setOnItemSelectedListener(
        new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The adapter holds mActionNames, so the item is a display name; the loop maps it back
            // to its action string by index.
            final String actionName = (String) parent.getItemAtPosition(position);

            String action = null;

            for (int i = 0; i < mActionNames.length; i++) {
              if (actionName.equals(mActionNames[i])) {
                action = mActions[i];
                break;
              }
            }

            if (null == action) {
              Log.e(TAG, "Action name not found!");
            } else {
              // Get application fragment.
              final Fragment appFragment = getFragmentManager().findFragmentById(fragmentId);

              // Toggle fragment.
              final FragmentTransaction ft = getFragmentManager().beginTransaction();
              // The application picker matters only for the launch action, so every other action
              // hides it.
              if (action.equals(Constants.ACTION_LAUNCH)) {
                ft.show(appFragment);
              } else {
                ft.hide(appFragment);
              }
              ft.commit();

              // Save selection.
              final SharedPreferences sp = parent.getContext().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
              final String oldAction = sp.getString(actionParameterName, null);
              // A commit happens only when the selection differs from the stored action, including
              // the first time nothing is stored.
              if (null == oldAction || !oldAction.equals(action)) {
                final SharedPreferences.Editor spe = sp.edit();
                spe.putString(actionParameterName, action);
                spe.commit();

                Log.d(TAG, "Selected: " + action);
              } else {
                Log.d(TAG, "Already selected: " + action);
              }
            }
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
            Log.e(TAG, "Selected: Nothing!");
          }
        });

    // Set application parameter name.
    final ApplicationFragment appFragment =
        (ApplicationFragment) getFragmentManager().findFragmentById(fragmentId);
    // The view under fragmentId must be an ApplicationFragment, or this cast throws. It receives
    // the application key that pairs with actionParameterName.
    appFragment.setParameterName(appParameterName);
  }

  public void onUnlockScreenCheckBoxClick(View v) {
    // Get unlock screen.
    boolean unlockScreen;
    if (v instanceof CheckBox) {
      unlockScreen = ((CheckBox) v).isChecked();
    } else if (v instanceof Switch) {
      unlockScreen = ((Switch) v).isChecked();
    } else {
      Log.e(TAG, "Unknown [unlock screen] view type!");
      return;
    }

    // The id check ties this handler to the unlock-screen view, so only that view writes
    // UNLOCK_SCREEN.
    if (v.getId() == R.id.check_box_unlock_screen) {
      // Get shared preferences.
      SharedPreferences sp =
          getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

      // Save unlock screen.
      SharedPreferences.Editor spe = sp.edit();
      spe.putBoolean(Constants.UNLOCK_SCREEN, unlockScreen);
      spe.commit();

      Log.d(TAG, "Unlock screen: " + unlockScreen);
    }
  }

  public void onShowNotificationCheckBoxClick(View v) {
    // Get show notification.
    boolean showNotification;
    if (v instanceof CheckBox) {
      showNotification = ((CheckBox) v).isChecked();
    } else if (v instanceof Switch) {
      showNotification = ((Switch) v).isChecked();
    } else {
      Log.e(TAG, "Unknown [show notification] view type!");
      return;
    }

    // Only the show-notification view writes SHOW_NOTIFICATION.
    if (v.getId() == R.id.check_box_show_notification) {
      // Get shared preferences.
      SharedPreferences sp =
          getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

      // Save show notification.
      SharedPreferences.Editor spe = sp.edit();
      spe.putBoolean(Constants.SHOW_NOTIFICATION, showNotification);
      spe.commit();

      Log.d(TAG, "Show notification: " + showNotification);
    }
  }
}
