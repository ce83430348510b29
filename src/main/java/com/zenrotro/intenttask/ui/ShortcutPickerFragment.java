/*
 * Loads stored shortcut entries from the command database on a background thread and sorts them by
 * installed application label. It shows them in a dialog that cannot be cancelled, and reports the
 * picked entry to the host activity. The fragment is retained, so onCreate runs once: it builds
 * the row adapter and starts the single AppLoadTask. onStart builds and shows a fresh dialog each
 * time the fragment becomes visible, and onStop dismisses and drops it. When loading finishes, the
 * same sorted entries go to the fragment's entries field, which click handling indexes by
 * position, and to the adapter's own list, which drives display.
 */
package com.zenrotro.intenttask.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;

import app.intent.ShortcutEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.N_MR1)
public class ShortcutPickerFragment extends Fragment implements DialogInterface.OnClickListener
{
    public static final String TAG = "com.zenrotro.intenttask.ui.ShortcutPickerFragment";
    /**
     * Rebuilt in every onStart and set to null in onStop, so no dialog outlives the activity
     * window it was shown on.
     */
    private AlertDialog dialog;
    /**
     * Stays null until AppLoadTask succeeds; rows exist only after that, so onClick never indexes
     * it before it is set.
     */
    private List<ShortcutEntry> entries;
    private AppListAdapter adapter;
    
    /**
     * Both callbacks are skipped without error when the activity does not implement this
     * interface.
     */
    public interface AppSelectListener
    {
        void onPickerDismissed(Fragment fragment);
        
        void onAppSelected(String packageName, String label, String shortcutId);
    }
    
    /**
     * The dialog cannot be cancelled, so back presses and outside touches do nothing. It closes
     * only through the cancel button or a row tap, and both of those paths call onPickerDismissed.
     */
    private AlertDialog createDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
        builder.setTitle(R.string.select_app);
    
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismisses before the listener lookup, so the dialog closes even when the host
                // lacks AppSelectListener.
                dialog.dismiss();
                AppSelectListener listener;
                try {listener = (AppSelectListener) getActivity();}
                catch (ClassCastException ex) {return;}
                listener.onPickerDismissed(ShortcutPickerFragment.this);
            }
        });
    
        builder.setCancelable(false);
        
        // Row taps go to this fragment's onClick with the row position.
        builder.setAdapter(adapter, this);
        
        return builder.create();
    }
    
    /**
     * which is the adapter position, and it matches an index into entries because both lists hold
     * the same sorted entries. The entry's title is passed as the package name, its summary as the
     * label and its subtitle as the shortcut id.
     */
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AppSelectListener listener;
        try {listener = (AppSelectListener) getActivity();}
        catch (ClassCastException ex) {return;}
        
        ShortcutEntry entry = entries.get(which);
        listener.onAppSelected(entry.getTitle(), entry.getSummary(), entry.getSubtitle());
        // Closes the dialog before onPickerDismissed, so the host sees the selection first and
        // then the dismissal.
        dialog.dismiss();
        listener.onPickerDismissed(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retained, so a configuration change does not rerun onCreate and start a second load; the
        // running task and loaded entries stay with this instance.
        setRetainInstance(true);
        // Rows are inflated with the application context themed by MyCustomDialog; the dialog
        // itself uses the activity context in onStart.
        ContextThemeWrapper ctw = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.MyCustomDialog);
        
        adapter = new AppListAdapter(ctw);
        
        // Uses the application context, so the task holds no reference to an activity that may be
        // recreated while it runs.
        new AppLoadTask(getActivity().getApplicationContext()).execute();
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        dialog = createDialog(getActivity());
        dialog.show();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        dialog = null;
    }
    
    /**
     * Returns null on any failure, either opening the database or loading and sorting, and
     * onPostExecute turns null into an error toast.
     */
    private class AppLoadTask extends AsyncTask<Void, Void, List<ShortcutEntry>>
    {
        private Context context;
        
        public AppLoadTask(Context context)
        {
            this.context = context;
        }
        
        @Override
        protected List<ShortcutEntry> doInBackground(Void... voids)
        {
            CommandDatabase db = IntentTask.getInstance(context).getDatabase();
            SQLiteDatabase database;
            try
            {
                database = db.getReadableDatabase();
            }
            catch (Exception ex) {return null;}
            List<ShortcutEntry> entries;
            try {
                entries = db.loadShortcuts(database);
    
                final PackageManager manager = context.getPackageManager();
    
                // caches application labels by package name while sorting
                final Map<String, String> labels = new HashMap<>();
                // Sorts by the application label of the package named by each entry's title. Each
                // package is looked up once and then served from the labels map. An unknown
                // package gets "", so it sorts first. Example: titles "a.x" labelled "Zed" and
                // "b.y" labelled "Alpha" sort as b.y, then a.x.
                Collections.sort(entries, new Comparator<ShortcutEntry>()
                {
                    @Override
                    public int compare(ShortcutEntry o1, ShortcutEntry o2)
                    {
                        String label1 = labels.get(o1.getTitle());
                        if (label1 == null) {
                            label1 = "";
                            try {
                                ApplicationInfo info = manager.getApplicationInfo(o1.getTitle(), 0);
                                label1 = manager.getApplicationLabel(info).toString();
                            }
                            catch (PackageManager.NameNotFoundException ignore) {}
                            labels.put(o1.getTitle(), label1);
                        }
                        String label2 = labels.get(o2.getTitle());
                        if (label2 == null) {
                            label2 = "";
                            try {
                                ApplicationInfo info = manager.getApplicationInfo(o2.getTitle(), 0);
                                label2 = manager.getApplicationLabel(info).toString();
                            }
                            catch (PackageManager.NameNotFoundException ignore) {}
                            labels.put(o2.getTitle(), label2);
                        }
                        // String.compareTo is case-sensitive, so labels starting with an uppercase
                        // letter sort before those starting with a lowercase one.
                        return label1.compareTo(label2);
                    }
                });
            }
            catch (Exception ex) {
                return null;
            } finally {
                // Closes the helper on both the success path and the exception path, before the
                // return value is handed back.
                db.close();
            }
            return entries;
        }
    
        @Override
        protected void onPostExecute(List<ShortcutEntry> shortcuts)
        {
            // Runs on the main thread; the toast uses the task's application context, as
            // getActivity() may be null here if the fragment is detached at that moment.
            if (shortcuts == null) {
                Toast.makeText(context, R.string.error_getting_apps, Toast.LENGTH_LONG).show();
            } else {
                // The fragment keeps this list for onClick lookups, while the adapter copies the
                // elements into its own list in the same order.
                entries = shortcuts;
                adapter.addEntries(shortcuts);
            }
        }
    }
    
    /**
     * Holds its own copy of the entries and resolves each row's icon from the entry's title as a
     * package name.
     */
    private class AppListAdapter extends BaseAdapter
    {
        private ArrayList<ShortcutEntry> entries;
        private LayoutInflater inflater;
        private PackageManager packageManager;
        
        public AppListAdapter(Context context)
        {
            entries = new ArrayList<>();
            packageManager = context.getPackageManager();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Appends rather than replaces, then redraws the list.
         */
        public void addEntries(Collection<? extends ShortcutEntry> coll)
        {
            entries.addAll(coll);
            notifyDataSetChanged();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;
            AppRowHolder holder;
            ShortcutEntry entry = entries.get(position);
            // A new row gets a holder stored as its tag; a recycled row reuses that holder, which
            // skips the findViewById lookups.
            if (convertView == null) {
                holder = new AppRowHolder();
                view = inflater.inflate(R.layout.shortcut_row_layout, parent, false);
            
                holder.icon = view.findViewById(R.id.shortcutImage);
                holder.label = view.findViewById(R.id.shortcutLabel);
                holder.subtitle = view.findViewById(R.id.shortcutId);
            
                view.setTag(holder);
            }
            else
            {
                view = convertView;
                holder = (AppRowHolder) view.getTag();
            }
        
            try
            {
                // getApplicationIcon throws NameNotFoundException for a package that is not
                // installed; the catch then shows the system default app icon.
                holder.icon.setImageDrawable(packageManager.getApplicationIcon(entry.getTitle()));
            }
            catch (PackageManager.NameNotFoundException e)
            {
                holder.icon.setImageResource(android.R.drawable.sym_def_app_icon);
            }
        
            // The label view shows the entry's summary and the second line shows its subtitle; the
            // same fields become the label and shortcut id in onClick.
            holder.label.setText(entry.getSummary());
            holder.subtitle.setText(entry.getSubtitle());
        
            return view;
        }
        
        @Override
        public int getCount()
        {
            return entries.size();
        }
        
        @Override
        public Object getItem(int i)
        {
            return entries.get(i);
        }
        
        @Override
        public long getItemId(int i)
        {
            // Row ids are simply positions, so they are not stable across changes to the list.
            return i;
        }
        
        private class AppRowHolder
        {
            ImageView icon;
            TextView label;
            TextView subtitle;
        }
    }
}
