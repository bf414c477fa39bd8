/*
 * Drives MainActivity under Robolectric and checks the settings it stores in the HeadsetLauncher
 * preferences: three rows pairing an action spinner with an app-picker fragment, the multiclick
 * timeout seek bar, two check boxes and the About menu. Most tests change a widget, read the
 * stored value back, then open a fresh screen through MainScreen.open to see it restored. setUp
 * creates the headset service first so the screen's bind call gets a binder. The app list loads on
 * an AsyncTask executor that the tests pause and run by hand, which also lets one test rotate the
 * screen mid-load.
 */
package org.solvidor.headset_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs 1 to 7: the main screen and the settings it stores. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private Application app;
  private SharedPreferences prefs;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    prefs = app.getSharedPreferences("HeadsetLauncher", Context.MODE_PRIVATE);
    MainScreen.createHeadsetService();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Fragment fragment(MainActivity activity, int id) {
    // The pickers are framework fragments, so they are found through getFragmentManager, not the
    // support manager.
    return activity.getFragmentManager().findFragmentById(id);
  }

  private static Spinner appSpinner(MainActivity activity, int fragmentId) {
    return (Spinner) fragment(activity, fragmentId).getView().findViewById(R.id.spinner_applications);
  }

  @Test
  public void opensFromLauncherWithToolbarRowsAndServices() {
    final MainActivity activity = MainScreen.open().get();

    final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    assertEquals("Headset Launcher", activity.getSupportActionBar().getTitle());
    assertEquals("Headset Launcher", toolbar.getTitle());
    assertNotNull(toolbar.getMenu().findItem(R.id.action_about));

    // Each app spinner holds one entry, this app, as no other launchable app is installed.
    for (int[] row : new int[][] {
        {R.id.spinner_action, R.id.fragment_application},
        {R.id.spinner_action_2, R.id.fragment_application_2},
        {R.id.spinner_action_3, R.id.fragment_application_3}}) {
      assertEquals(4, ((Spinner) activity.findViewById(row[0])).getAdapter().getCount());
      assertTrue(fragment(activity, row[1]).isVisible());
      assertEquals(1, appSpinner(activity, row[1]).getAdapter().getCount());
    }
    // The default timeout index 1 reads 2 s.
    assertEquals("2 s",
        ((TextView) activity.findViewById(R.id.text_view_multiclick_timeout_value)).getText());
    assertNotNull(activity.findViewById(R.id.text_view_name));

    // The headset panel's bindService comes first, then the two startService calls.
    final List<String> services = new ArrayList<>();
    for (Intent intent : shadowOf(app).getAllStartedServices()) {
      services.add(intent.getComponent().getClassName());
    }
    assertEquals(Arrays.asList(BluetoothHeadsetMonitorService.class.getName(),
        MediaButtonMonitorService.class.getName(),
        BluetoothHeadsetMonitorService.class.getName()), services);
  }

  @Test
  public void actionSpinnerStoresActionAndTogglesAppPicker() {
    MainActivity activity = MainScreen.open().get();
    Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_action_2);

    // Position 1 is the voice command action.
    spinner.setSelection(1);
    // Spinner selection listeners run from a posted task, so the looper must run before the
    // preferences are read.
    idle();
    assertEquals("android.intent.action.VOICE_COMMAND", prefs.getString("Action2", null));
    assertTrue(fragment(activity, R.id.fragment_application_2).isHidden());
    // Hiding the second row's picker leaves the other rows' pickers shown.
    assertFalse(fragment(activity, R.id.fragment_application).isHidden());

    // A fresh screen restores both the selection and the hidden picker.
    activity = MainScreen.open().get();
    spinner = (Spinner) activity.findViewById(R.id.spinner_action_2);
    assertEquals(1, spinner.getSelectedItemPosition());
    assertTrue(fragment(activity, R.id.fragment_application_2).isHidden());

    spinner.setSelection(0);
    idle();
    assertEquals("LAUNCH", prefs.getString("Action2", null));
    assertFalse(fragment(activity, R.id.fragment_application_2).isHidden());
  }

  @Test
  public void unknownStoredActionShowsLaunchWithAppPicker() {
    // An action the spinner does not list.
    prefs.edit().putString("Action3", "android.intent.action.UNKNOWN").commit();

    final MainActivity activity = MainScreen.open().get();

    // The row falls back to position 0, LAUNCH, and its picker is shown.
    assertEquals(0, ((Spinner) activity.findViewById(R.id.spinner_action_3))
        .getSelectedItemPosition());
    assertFalse(fragment(activity, R.id.fragment_application_3).isHidden());
  }

  @Test
  public void appPickerListsLaunchableAppsAndStoresPick() throws Exception {
    MainScreen.installApp("com.example.music", "Music", true);
    MainScreen.installApp("com.example.video", "Video", true);
    // Installed with no launcher activity, so it must not be listed.
    MainScreen.installApp("com.example.service", "Service", false);

    MainActivity activity = MainScreen.open().get();
    // The loading dialog exists but is already closed once open has run the background load.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    Spinner spinner = appSpinner(activity, R.id.fragment_application_2);
    final ApplicationAdapter adapter = (ApplicationAdapter) spinner.getAdapter();
    final List<String> labels = new ArrayList<>();
    // getView builds each row; every row must have a label and an icon.
    for (int i = 0; i < adapter.getCount(); i++) {
      final View row = adapter.getView(i, null, spinner);
      labels.add(((TextView) row.findViewById(R.id.text_view_app_name)).getText().toString());
      assertNotNull(((ImageView) row.findViewById(R.id.image_view_app_icon)).getDrawable());
    }
    // The adapter's order is not checked, so the labels are sorted before comparing.
    labels.sort(null);
    assertEquals(Arrays.asList("Headset Launcher", "Music", "Video"), labels);

    // getPosition finds a row by package name.
    spinner.setSelection(adapter.getPosition("com.example.video"));
    idle();
    assertEquals("com.example.video", prefs.getString("Application2", null));

    activity = MainScreen.open().get();
    spinner = appSpinner(activity, R.id.fragment_application_2);
    assertEquals("com.example.video",
        ((ApplicationInfo) spinner.getSelectedItem()).packageName);
  }

  @Test
  public void rotationWhileAppsLoadMovesLoadingDialogToNewScreen() {
    // The paused executor keeps the app load unfinished across the recreate.
    final PausedExecutorService background = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(background);
    final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    final Dialog loading = ShadowDialog.getLatestDialog();

    // recreate acts as a rotation: the old dialog closes and a new one shows, owned by the new
    // activity.
    controller.recreate();
    assertFalse(loading.isShowing());
    final Dialog reloading = ShadowDialog.getLatestDialog();
    assertTrue(reloading.isShowing());
    assertSame(controller.get(), ((ContextWrapper) reloading.getContext()).getBaseContext());

    // Finishing the load closes the dialog on the new screen.
    background.runAll();
    idle();
    assertFalse(reloading.isShowing());
  }

  @Test
  public void storedAppNoLongerInstalledFallsBackToFirstApp() {
    prefs.edit().putString("Application", "com.example.gone").commit();

    final MainActivity activity = MainScreen.open().get();

    assertEquals(0, appSpinner(activity, R.id.fragment_application).getSelectedItemPosition());
    // Position 0 is chosen and written back, so the stored package becomes this app's own, the
    // only launchable one.
    assertEquals(app.getPackageName(), prefs.getString("Application", null));
  }

  @Test
  public void seekBarStoresTimeoutAndShowsSeconds() {
    MainActivity activity = MainScreen.open().get();

    ((SeekBar) activity.findViewById(R.id.seek_bar_multiclick_timeout)).setProgress(3);
    // The seek bar index is stored as is, and index 3 reads 4 s.
    assertEquals(3, prefs.getInt("MulticlickTimeout", -1));
    assertEquals("4 s",
        ((TextView) activity.findViewById(R.id.text_view_multiclick_timeout_value)).getText());

    activity = MainScreen.open().get();
    assertEquals(3, ((SeekBar) activity.findViewById(R.id.seek_bar_multiclick_timeout))
        .getProgress());
    assertEquals("4 s",
        ((TextView) activity.findViewById(R.id.text_view_multiclick_timeout_value)).getText());
  }

  /**
   * Reopening after the click shows the key restored while the other box stays unchecked, so each
   * box keeps its own key.
   */
  private void checkBoxIsStoredAndRestored(int checkBox, String key, int otherCheckBox) {
    MainScreen.open().get().findViewById(checkBox).performClick();
    assertTrue(prefs.getBoolean(key, false));

    final MainActivity activity = MainScreen.open().get();
    assertTrue(((CheckBox) activity.findViewById(checkBox)).isChecked());
    assertFalse(((CheckBox) activity.findViewById(otherCheckBox)).isChecked());
  }

  @Test
  public void unlockScreenCheckBoxIsStoredAndRestored() {
    checkBoxIsStoredAndRestored(
        R.id.check_box_unlock_screen, "UnlockScreen", R.id.check_box_show_notification);
  }

  @Test
  public void showNotificationCheckBoxIsStoredAndRestored() {
    checkBoxIsStoredAndRestored(
        R.id.check_box_show_notification, "ShowNotification", R.id.check_box_unlock_screen);
  }

  @Test
  public void aboutMenuOpensAboutWithNameAndVersion() {
    final MainActivity activity = MainScreen.open().get();

    final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
    // Returns true only if the About item was handled.
    assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_about, 0));

    final Intent about = shadowOf(activity).getNextStartedActivity();
    assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
    final AboutActivity aboutActivity =
        Robolectric.buildActivity(AboutActivity.class, about).setup().get();
    // The About screen's only view is the TextView it set as content, the first child of
    // android.R.id.content.
    final TextView text = (TextView)
        ((android.view.ViewGroup) aboutActivity.findViewById(android.R.id.content)).getChildAt(0);
    // The app name, a space, then the package's versionName.
    assertEquals("Headset Launcher 1.0", text.getText().toString());
  }
}
