package loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.intent.AppEntry;

/**
 * Loads one AppEntry per package (name = label), sorted by name ignoring case, so callers can
 * binary-search the list with that order.
 */
public class AppListLoader extends AsyncTaskLoader<List<AppEntry>> {
    private final boolean allApps;
    private List<AppEntry> apps;

    /**
     * Apps with a MAIN/LAUNCHER activity, named by that activity's label (the labels that
     * launching an app by name matches).
     */
    public AppListLoader(Context context) {
        this(context, false);
    }

    /**
     * allApps lists every installed application, named by its application label.
     */
    public AppListLoader(Context context, boolean allApps) {
        super(context);
        this.allApps = allApps;
    }

    @Override
    public List<AppEntry> loadInBackground() {
        PackageManager pm = getContext().getPackageManager();
        // Keyed by package name so each package appears at most once. Insertion order is
        // irrelevant because the list is sorted afterwards.
        Map<String, AppEntry> entries = new LinkedHashMap<>();

        if (allApps) {
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                AppEntry entry = new AppEntry();
                entry.setPackageName(info.packageName);
                entry.setName(info.loadLabel(pm));
                entries.put(info.packageName, entry);
            }
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
                String packageName = info.activityInfo.packageName;
                // The first launcher activity of a package names it.
                if (entries.containsKey(packageName)) continue;
                AppEntry entry = new AppEntry();
                entry.setPackageName(packageName);
                entry.setName(info.loadLabel(pm));
                entries.put(packageName, entry);
            }
        }

        List<AppEntry> list = new ArrayList<>(entries.values());
        // Case is ignored, so "camera" sorts next to "Calendar". Any search on this list must use
        // the same comparison.
        Collections.sort(list, new Comparator<AppEntry>() {
            @Override
            public int compare(AppEntry o1, AppEntry o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });
        return list;
    }

    @Override
    public void deliverResult(List<AppEntry> data) {
        // A result that finishes after reset is dropped and not cached.
        if (isReset()) return;
        // Cached so a later start delivers at once without loading again.
        apps = data;
        if (isStarted()) super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // The cached list goes out immediately. A reload runs only when content changed or nothing
        // is cached yet.
        if (apps != null) deliverResult(apps);
        if (takeContentChanged() || apps == null) forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load but keeps the cached list.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // After reset the next start always loads anew.
        apps = null;
    }
}
