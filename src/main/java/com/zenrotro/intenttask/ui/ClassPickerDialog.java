/*
 * Lists the component classes of one package that answer an intent built from the arguments. Empty
 * action, category or MIME values are left out of that intent. Activities, services and receivers
 * are queried in that order, and each class name is kept once; if none match, the package's
 * declared activities are listed instead. A tap passes the name to the host and then reports the
 * dismissal, while the cancel button, back and outside taps only report the dismissal. The host
 * activity must implement ClassPickerListener, or the casts throw ClassCastException.
 */
package com.zenrotro.intenttask.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog fragment that lists the classes of one package that answer an intent made of the editor's
 * action, category and MIME type: activities, services and receivers alike. When none answers, the
 * package's declared activities are listed instead. The host activity gets the pick.
 */
public class ClassPickerDialog extends DialogFragment
{
    /**
     * Kept as a field so the item click listener can look up the name at the tapped index.
     */
    private ArrayAdapter<String> adapter;

    public interface ClassPickerListener
    {
        void setClassName(String className);

        /**
         * Called once the dialog is done, after a pick or a cancel, so the host can remove it.
         */
        void onPickerDismissed(Fragment dialog);
    }

    /**
     * The values go into the arguments Bundle so they survive recreation of the fragment.
     */
    public static ClassPickerDialog newInstance(String action, String category, String packageName,
            String mime)
    {
        ClassPickerDialog dialog = new ClassPickerDialog();
        Bundle data = new Bundle();
        data.putString("action", action);
        data.putString("category", category);
        data.putString("package", packageName);
        data.putString("mime", mime);
        dialog.setArguments(data);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.select_class);

        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        // The package queries run on the UI thread every time the dialog is created.
        adapter.addAll(findClasses());

        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ClassPickerListener listener = (ClassPickerListener) getActivity();
                listener.setClassName(adapter.getItem(which));
                // The name is handed over first, and only then is the host told to remove the
                // dialog.
                listener.onPickerDismissed(ClassPickerDialog.this);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ((ClassPickerListener) getActivity()).onPickerDismissed(ClassPickerDialog.this);
            }
        });
        return builder.create();
    }

    /**
     * Back key and a tap outside cancel the dialog.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        ((ClassPickerListener) getActivity()).onPickerDismissed(this);
    }

    private List<String> findClasses()
    {
        Bundle args = getArguments();
        String packageName = args.getString("package");
        Intent intent = new Intent();
        // A null or empty action, category or MIME type is skipped, so it does not narrow the
        // query.
        if (!TextUtils.isEmpty(args.getString("action")))
            intent.setAction(args.getString("action"));
        if (!TextUtils.isEmpty(args.getString("category")))
            intent.addCategory(args.getString("category"));
        if (!TextUtils.isEmpty(args.getString("mime")))
            intent.setType(args.getString("mime"));
        // Resolution is limited to the chosen package.
        intent.setPackage(packageName);

        PackageManager pm = getActivity().getPackageManager();
        List<ResolveInfo> found = new ArrayList<>();
        found.addAll(pm.queryIntentActivities(intent, 0));
        found.addAll(pm.queryIntentServices(intent, 0));
        found.addAll(pm.queryBroadcastReceivers(intent, 0));

        List<String> names = new ArrayList<>();
        for (ResolveInfo info : found)
        {
            // Receivers resolve with activityInfo as well, so only services fall through to
            // serviceInfo.
            String name = info.activityInfo != null ? info.activityInfo.name
                    : info.serviceInfo.name;
            // The same class can match more than one query, so repeated names are dropped.
            if (!names.contains(name))
                names.add(name);
        }
        // The fallback runs only when no component matched the intent.
        if (names.isEmpty())
        {
            try
            {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                // activities is null when the package declares none.
                if (packageInfo.activities != null)
                {
                    for (ActivityInfo activity : packageInfo.activities)
                        names.add(activity.name);
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // An unknown package leaves the list empty.
            }
        }
        return names;
    }
}
