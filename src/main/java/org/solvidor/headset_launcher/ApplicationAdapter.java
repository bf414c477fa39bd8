/*
 * Shows each installed application as a row with its icon and label. getView and getDropDownView
 * both go through getCustomView, so a spinner's closed and open states look the same.
 * getCustomView reuses the recycled row when there is one and otherwise inflates
 * list_row_application. It then fills the row from the PackageManager each time the row is bound.
 * getPosition maps a package name back to its row index, so a stored selection can be restored.
 */
package org.solvidor.headset_launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public final class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {
    private final Context mContext;
    /**
     * This is the same list handed to the superclass, and getCustomView and getPosition read it
     * directly, so it must hold exactly the adapter's rows.
     */
    private final List<ApplicationInfo> mAppList;

    public ApplicationAdapter(Context context, int textViewResourceId, List<ApplicationInfo> appList) {
        super(context, textViewResourceId, appList);
        mContext = context;
        mAppList = appList;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Check if an existing view is being reused, otherwise inflate the view
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_row_application, null);
        }

        ApplicationInfo info = mAppList.get(position);
        if (info != null) {
            // Set icon
            ImageView iv_icon = (ImageView) view.findViewById(R.id.image_view_app_icon);
            // Icon and label are looked up on every bind rather than cached, so a recycled row
            // always shows the entry at its new position.
            iv_icon.setImageDrawable(info.loadIcon(mContext.getPackageManager()));
            // Set name
            TextView tv_name = (TextView) view.findViewById(R.id.text_view_app_name);
            tv_name.setText(info.loadLabel(mContext.getPackageManager()));
        }

        return view;
    }

    /**
     * Linear scan that returns the first entry whose package name matches, or -1 if none does; for
     * example, with the list [a, b] a lookup of "b" returns 1.
     */
    public int getPosition(String packageName) {
        for (int i = 0; i < mAppList.size(); i++) {
            if (mAppList.get(i).packageName.equals(packageName)) {
                return i;
            }
        }

        return -1;
    }
}
