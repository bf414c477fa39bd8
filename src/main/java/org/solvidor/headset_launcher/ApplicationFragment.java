/*
 * Lets the user pick one launchable installed application from a spinner and stores its package
 * name in shared preferences under the key given by setParameterName. The first onCreateView
 * inflates the layout once and starts LoadApplications. That task shows a progress dialog and, in
 * the background, keeps only apps that have a launch intent and builds the adapter. Back on the
 * main thread it attaches the adapter, restores the saved choice and dismisses the dialog. Because
 * the instance is retained, later onCreateView calls reuse the same view and show a new dialog if
 * loading is still running.
 */
package org.solvidor.headset_launcher;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public final class ApplicationFragment extends Fragment {
    private static final String TAG = "app_fragment";

    /**
     * Inflated once per fragment instance; since the instance is retained, later onCreateView
     * calls return this same view instead of inflating again.
     */
    private View mView = null;
    /**
     * Preferences key for this picker; the selection is saved only when it is non-null and
     * non-empty.
     */
    private String mParameterName = null;
    /**
     * Written by doInBackground off the main thread and read only after onPostExecute, which runs
     * once that work is done.
     */
    private List<ApplicationInfo> mAppList = null;
    private ApplicationAdapter mAppAdapter = null;
    /**
     * Kept so that a recreated view and onDestroyView can reach the task's current dialog.
     */
    private LoadApplications mLoadApplications = null;

    public String getParameterName() {
        return mParameterName;
    }

    public void setParameterName(String parameterName) {
        mParameterName = parameterName;
        Log.d(TAG, "Now parameter name: " + parameterName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields and mView across configuration changes, which is what makes the else branch
        // in onCreateView reachable.
        setRetainInstance(true);
        Log.d(TAG, "Create");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (mView == null) {
            // Inflate the layout for this fragment
            mView = inflater.inflate(R.layout.fragment_application, container, false);

            // Loading starts only on the first view creation, so the installed apps are scanned
            // once per fragment instance.
            mLoadApplications = new LoadApplications(mView);
            mLoadApplications.execute();

            Spinner spinner = (Spinner) mView.findViewById(R.id.spinner_applications);
            spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ApplicationInfo info = (ApplicationInfo) parent.getItemAtPosition(position);

                    String packageName = info.packageName;

                    // Save the package name to the preferences
                    SharedPreferences pref = parent.getContext().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
                    if (mParameterName != null && !mParameterName.isEmpty()) {
                        String previousPackageName = pref.getString(mParameterName, null);

                        // Writes only when the choice differs from the stored one, so reselecting
                        // the saved app leaves preferences untouched.
                        if (previousPackageName == null || !previousPackageName.equals(packageName)) {
                            SharedPreferences.Editor ed = pref.edit();
                            ed.putString(mParameterName, packageName);
                            // commit writes synchronously, so the new value is on disk before the
                            // log line.
                            ed.commit();
                            Log.d(TAG, "Selected: " + packageName);
                        } else {
                            Log.d(TAG, "Already selected: " + packageName);
                        }
                    } else {
                        Log.e(TAG, "Parameter name undefined!");
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                    Log.e(TAG, "Selected: Nothing!");
                }
            });
        } else {
            ((ViewGroup) mView.getParent()).removeView(mView);

            // The loading dialog went with the old view; it is shown again on the new screen.
            if (mLoadApplications.getStatus() != AsyncTask.Status.FINISHED) {
                mLoadApplications.mProgressDialog = ProgressDialog.show(inflater.getContext(), null, getString(R.string.text_loading_applications));
            }
        }

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The loading dialog belongs to the screen that is going away.
        mLoadApplications.mProgressDialog.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroy");
    }

    /**
     * Keeps the order of the input and drops any app with no launch intent, or whose lookup
     * throws, instead of failing the whole load; for example, three apps where one has no launcher
     * activity give a two-entry list.
     */
    private List<ApplicationInfo> checkForLaunchIntent(Context context, List<ApplicationInfo> list) {
        ArrayList<ApplicationInfo> result = new ArrayList<>();

        for (ApplicationInfo info : list) {
            try {
                if (context.getPackageManager().getLaunchIntentForPackage(info.packageName) != null) {
                    result.add(info);
                }
            } catch (Exception e) {
                // Do nothing
            }
        }

        return result;
    }

    /**
     * Inner class, so it writes the fragment's mAppList and mAppAdapter and reads mParameterName
     * directly.
     */
    private final class LoadApplications extends AsyncTask<Void, Void, Void> {
        private final View mView;
        /**
         * Replaced by the fragment when the view is recreated mid-load; onPostExecute dismisses
         * whichever dialog is current at that point.
         */
        private ProgressDialog mProgressDialog = null;

        public LoadApplications(View view) {
            mView = view;
        }

        private Context getContext() {
            return mView.getContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread, since scanning every installed package and querying each
            // for a launch intent can be slow.
            mAppList = checkForLaunchIntent(getContext(), getContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA));

            Log.d(TAG, mAppList.size() + " application(s) found");

            // The adapter is only built here; attaching it to the spinner waits for onPostExecute
            // on the main thread.
            mAppAdapter = new ApplicationAdapter(getContext(), R.layout.list_row_application, mAppList);

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Shown on the main thread before the background work begins.
            mProgressDialog = ProgressDialog.show(getContext(), null, getString(R.string.text_loading_applications));
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            // mView is the view the task was created with, and the retained fragment keeps showing
            // that same view, so the spinner found here is the one on screen.
            Spinner spinner = (Spinner) mView.findViewById(R.id.spinner_applications);
            spinner.setAdapter(mAppAdapter);

            // Restore saved position
            SharedPreferences pref = getContext().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
            String packageName = pref.getString(mParameterName, null);
            if (packageName != null) {
                // The index comes from a scan of the loaded list, so a saved package that is no
                // longer installed or launchable yields -1.
                spinner.setSelection(mAppAdapter.getPosition(packageName));
            }

            // Besides onDestroyView, the dialog is dismissed only on normal completion; onCancelled
            // does not dismiss it.
            mProgressDialog.dismiss();
            super.onPostExecute(result);
        }
    }
}
