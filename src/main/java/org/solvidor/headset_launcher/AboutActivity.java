/*
 * Builds a one-view screen at creation: it reads this package's version name from the package
 * manager and shows it after the app name in a padded TextView.
 */
package org.solvidor.headset_launcher;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;

/**
 * Shows the app's name and its version from the manifest.
 */
public final class AboutActivity extends AppCompatActivity {

  private static final String TAG = "about";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Stays empty if the lookup fails, so the text then ends with the name and a trailing space.
    String version = "";
    try {
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (final PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Package not found!");
    }

    final TextView tv = new TextView(this);
    // Padding is in pixels, since setPadding takes raw pixel values.
    tv.setPadding(32, 32, 32, 32);
    tv.setText(getString(R.string.app_name) + " " + version);
    setContentView(tv);
  }
}
