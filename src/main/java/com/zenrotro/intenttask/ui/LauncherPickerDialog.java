/*
 * Lists the apps whose activities answer an intent, one row per package. Several matching
 * activities in one app collapse into one entry, labelled with the application label and sorted
 * ignoring case. Each row shows the app's icon and label. A pick hands the package name to the
 * host and asks it to remove the dialog; the cancel button and back only ask for removal.
 * onDismiss is overridden as a no-op so the dismissal does not remove the fragment again. The host
 * activity must implement LauncherPickerListener, or the casts throw.
 */
package com.zenrotro.intenttask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.intent.AppEntry;

/**
 * Dialog fragment that lists, one row per package, the apps whose activities answer an intent,
 * and hands the chosen package name to the host activity, a LauncherPickerListener.
 */
public class LauncherPickerDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public static final String TAG = "com.zenrotro.intenttask.ui.LauncherPickerDialog";

    /**
     * Kept as a field so onClick can map the tapped position back to an entry.
     */
    private ArrayAdapter<AppEntry> adapter;

    public interface LauncherPickerListener {
        void onLauncherSelected(String packageName);

        void onPickerDismissed(Fragment dialog);
    }

    /**
     * With excludeSelf false, this app can appear in the list.
     */
    public static LauncherPickerDialog newInstance(String action, String category, String mime) {
        return newInstance(action, category, mime, false);
    }

    /**
     * An empty category or mime is left out of the intent. excludeSelf leaves this app out of the
     * list: the proxy home screen must not be offered, or it would forward to itself.
     */
    public static LauncherPickerDialog newInstance(String action, String category, String mime,
                                                   boolean excludeSelf) {
        LauncherPickerDialog dialog = new LauncherPickerDialog();
        Bundle args = new Bundle();
        args.putString("action", action);
        args.putString("category", category);
        args.putString("mime", mime);
        args.putBoolean("excludeSelf", excludeSelf);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The package query runs on the UI thread each time the dialog is created, using the
        // arguments saved in newInstance.
        adapter = new AppRowAdapter(getActivity(), loadApps(args.getString("action"),
                args.getString("category"), args.getString("mime"), args.getBoolean("excludeSelf")));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_app)
                .setAdapter(adapter, this)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((LauncherPickerListener) getActivity()).onPickerDismissed(LauncherPickerDialog.this);
                    }
                })
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LauncherPickerListener listener = (LauncherPickerListener) getActivity();
        // which is the row's position in the sorted list.
        listener.onLauncherSelected(adapter.getItem(which).getPackageName());
        listener.onPickerDismissed(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((LauncherPickerListener) getActivity()).onPickerDismissed(this);
    }

    /**
     * The listener removes this fragment on every way out (pick, cancel button, back), so the
     * dismissal does not remove it a second time as DialogFragment would.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    /**
     * One entry per package (label of the application), sorted by label ignoring case.
     */
    private List<AppEntry> loadApps(String action, String category, String mime, boolean excludeSelf) {
        Intent intent = new Intent(action);
        if (!TextUtils.isEmpty(category)) intent.addCategory(category);
        if (!TextUtils.isEmpty(mime)) intent.setType(mime);

        PackageManager pm = getActivity().getPackageManager();
        String self = getActivity().getPackageName();
        // Keyed by package, so only the first matching activity of an app makes an entry; order is
        // set later by the sort.
        Map<String, AppEntry> apps = new LinkedHashMap<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            String packageName = info.activityInfo.packageName;
            // Skips packages already seen and, when excludeSelf is set, this app's own package.
            if (apps.containsKey(packageName) || (excludeSelf && self.equals(packageName))) continue;
            AppEntry entry = new AppEntry();
            entry.setPackageName(packageName);
            entry.setName(info.activityInfo.applicationInfo.loadLabel(pm));
            apps.put(packageName, entry);
        }

        List<AppEntry> list = new ArrayList<>(apps.values());
        Collections.sort(list, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry o1, AppEntry o2) {
                // Case is ignored, so "camera" sorts before "Gallery".
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return list;
    }

    private static class AppRowAdapter extends ArrayAdapter<AppEntry> {
        private final LayoutInflater inflater;
        private final PackageManager packageManager;

        AppRowAdapter(Context context, List<AppEntry> apps) {
            // The layout resource is 0 because getView always supplies its own view;
            // ArrayAdapter's default row is never used.
            super(context, 0, apps);
            inflater = LayoutInflater.from(context);
            packageManager = context.getPackageManager();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so launcher_row is inflated only when there is none.
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.launcher_row, parent, false);
            }
            AppEntry entry = getItem(position);
            ImageView icon = view.findViewById(R.id.launcherIcon);
            try {
                // The icon is fetched again from PackageManager on every getView call, not cached
                // in the entry.
                icon.setImageDrawable(packageManager.getApplicationIcon(entry.getPackageName()));
            } catch (PackageManager.NameNotFoundException e) {
                // Uninstalled since the list was built: the default app icon.
                icon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
            ((TextView) view.findViewById(R.id.launcherLabel)).setText(entry.getName());
            return view;
        }
    }
}
