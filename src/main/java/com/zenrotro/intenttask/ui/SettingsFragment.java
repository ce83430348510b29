/*
 * Backs the settings screen inflated from R.xml.settings. Most rows are handled here in
 * onPreferenceClick, but the import, export and two grant rows go to the host activity, which must
 * implement Preference.OnPreferenceClickListener. Those four rows are kept in fields so the attach
 * and detach callbacks can rewire or clear their listener. The shared preference listener is
 * registered in onResume and removed in onPause, so onSharedPreferenceChanged reacts to edits only
 * while the screen is in front. It turns share activities on or off, starts or stops the monitor
 * service and refreshes the polling summary.
 */
package com.zenrotro.intenttask.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.zenrotro.intenttask.R;
import com.zenrotro.intenttask.receivers.FireReceiver;
import com.zenrotro.intenttask.services.MonitorAppService;
import com.zenrotro.intenttask.ui.commands.CommandListActivity;
import com.zenrotro.intenttask.ui.processors.ProcessorListActivity;

import java.util.List;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These rows send their clicks to the host activity. Each stays null until onCreate finds it,
     * and stays null if the settings XML lacks that key.
     */
    private Preference importPreference;
    private Preference exportPreference;
    private Preference grantPrimaryPreference;
    private Preference grantSdcardPreference;

    public SettingsFragment(){
    }

    @Override
    public void onAttach(Context context) {
        // On the first attach these fields are still null, because onCreate has not run yet, so
        // the wiring there does the job. This path matters when the fragment is attached again
        // after its rows were built. The cast throws ClassCastException if the context does not
        // implement Preference.OnPreferenceClickListener.
        super.onAttach(context);
        if (null != importPreference) {
            importPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }
        if (null != exportPreference) {
            exportPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }
        if (null != grantSdcardPreference) {
            grantSdcardPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }
        if (null != grantPrimaryPreference) {
            grantPrimaryPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The rows must be inflated before any findPreference call. The keys looked up below
        // without a null check must exist in the XML, or setOnPreferenceClickListener throws a
        // NullPointerException.
        addPreferencesFromResource(R.xml.settings);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        Preference p = findPreference("share");
        p.setOnPreferenceClickListener(this);
        p = findPreference("contact");
        p.setOnPreferenceClickListener(this);
        p = findPreference("privacy");
        p.setOnPreferenceClickListener(this);
        p = findPreference("other_apps");
        p.setOnPreferenceClickListener(this);
        p = findPreference("tasker");
        p.setOnPreferenceClickListener(this);
        p = findPreference("commands");
        p.setOnPreferenceClickListener(this);
        p = findPreference("processors");
        p.setOnPreferenceClickListener(this);
        p = findPreference("refresh_shortcuts");
        //this can be null
        if (null != p) {
            p.setOnPreferenceClickListener(this);
        }

        p = findPreference("foreground_polling_time");
        // The default of 5 matches onSharedPreferenceChanged. Example: a stored 5 gives the plural
        // summary formatted with 5, while 1 or anything below 2 gives the singular text, which
        // takes no number.
        int v = sharedPreferences.getInt("foreground_polling_time", 5);
        if (null != p) {
            if (v > 1) {
                p.setSummary(getString(R.string.foreground_summary_more, v));
            }
            else {
                p.setSummary(getString(R.string.foreground_summary_one));
            }
        }

        // The activity is the listener for these rows. getActivity() is set here because onCreate
        // runs after attach.
        importPreference = findPreference("import");
        if (null != importPreference) {
            importPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }
        exportPreference = findPreference("export");
        if (null != exportPreference) {
            exportPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }
        grantPrimaryPreference = findPreference("grant_primary");
        if (null != grantPrimaryPreference) {
            grantPrimaryPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }
        grantSdcardPreference = findPreference("grant_sdcard");
        if (null != grantSdcardPreference) {
            grantSdcardPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) getActivity());
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listeners drops the references to the departing activity, so these rows no
        // longer call into it after detach.
        super.onDetach();
        if (null != importPreference) {
            importPreference.setOnPreferenceClickListener(null);
        }
        if (null != exportPreference) {
            exportPreference.setOnPreferenceClickListener(null);
        }
        if (null != grantPrimaryPreference) {
            grantPrimaryPreference.setOnPreferenceClickListener(null);
        }
        if (null != grantSdcardPreference) {
            grantSdcardPreference.setOnPreferenceClickListener(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // Paired with the registration at the end of onResume, so edits made while this screen is
        // not resumed are not acted on here.
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The share, contact and other-apps branches return true. Every other key reaches the
        // final return false, even when it launched something.
        if (preference.getKey().equals("share")) {
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            String message = getActivity().getResources().getString(R.string.share_pref_title);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, message + " " + getActivity().getResources().getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.intenttask");
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            // The chooser wraps the send intent. An ActivityNotFoundException becomes a short
            // toast instead of a crash.
            try {
                startActivity(Intent.createChooser(shareIntent, message));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (preference.getKey().equals("privacy")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://policy.example/privacy.html"));
            // A failure to open the browser is told as for the other rows.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
        } else if (preference.getKey().equals("contact")) {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@apps.example", null));
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            try {
                startActivity(Intent.createChooser(emailIntent, getActivity().getResources().getString(R.string.send_with)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (preference.getKey().equals("other_apps")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://search?q=pub:Example Developer"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The store link is resolved before launching. A device with no handler for the market
            // scheme gets the toast instead of an ActivityNotFoundException.
            List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(intent, 0);
            if (activities.size() > 0) {
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
            return true;
        }else if (preference.getKey().equals("tasker")) {
            PackageManager pm = getActivity().getPackageManager();
            try {
                // Tries the first package name and, if it has no launch intent, the second. A null
                // from both ends in the toast, and any exception from the lookup or the launch is
                // shown the same way.
                Intent i = pm.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
                if( i == null )
                    i = pm.getLaunchIntentForPackage("net.dinglisch.android.tasker");

                if (i != null) {
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                else
                    Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {
                Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
            }

        } else if (preference.getKey().equals("commands")) {
            startActivity(new Intent(getActivity(), CommandListActivity.class));
        } else if (preference.getKey().equals("processors")) {
            startActivity(new Intent(getActivity(), ProcessorListActivity.class));
        } else if (preference.getKey().equals("refresh_shortcuts")) {
            // Refreshing shortcuts runs only while this app is the default launcher; otherwise the
            // user gets a toast and nothing starts. The STORE action goes to LauncherActivity, and
            // the flags keep that launch out of history and recents and skip its animation.
            if (LauncherActivity.isDefaultLauncher(getActivity())) {
                Intent intent = new Intent(getActivity(), LauncherActivity.class);
                intent.setAction("com.zenrotro.intenttask.services.action.STORE");
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
            else {
                Toast.makeText(getActivity(), R.string.not_default_launcher, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each switch is set from its stored value, with a default of true as in
        // onSharedPreferenceChanged. The casts require these keys to be SwitchPreference rows.
        // Because the change listener is registered only after this, any write made by setChecked
        // here does not reach onSharedPreferenceChanged.
        SwitchPreference p = (SwitchPreference)this.findPreference("show_share");
        p.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(p.getKey(), true));
        p = (SwitchPreference)this.findPreference("show_share_command");
        p.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(p.getKey(), true));
        p = (SwitchPreference)this.findPreference("show_view");
        p.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(p.getKey(), true));
        p = (SwitchPreference)this.findPreference("show_view_command");
        p.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(p.getKey(), true));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The boolean v is declared in the first case and reused by later ones, since all cases
        // share one switch scope. Each of the four show_* keys maps to an activity name suffix,
        // which is passed with the new value, defaulting to true, to
        // FireReceiver.setActivityEnabled.
        switch (key) {
            case "show_view":
                boolean v = sharedPreferences.getBoolean(key, true);
                FireReceiver.setActivityEnabled(getActivity(), v, ".ShareViewActivity");
                break;
            case "show_view_command":
                v = sharedPreferences.getBoolean(key, true);
                FireReceiver.setActivityEnabled(getActivity(), v, ".ShareCommandViewActivity");
                break;
            case "foreground_polling_time":
                // Same summary rule as in onCreate, so the text follows a new polling value while
                // the screen is shown.
                int t = sharedPreferences.getInt(key, 5);
                Preference p = findPreference(key);
                if (null != p) {
                    if (t > 1) {
                        p.setSummary(getString(R.string.foreground_summary_more, t));
                    }
                    else {
                        p.setSummary(getString(R.string.foreground_summary_one));
                    }
                }
                break;
            case "show_share_command":
                v = sharedPreferences.getBoolean(key, true);
                FireReceiver.setActivityEnabled(getActivity(), v, ".ShareCommandSendActivity");
                break;
            case "listen_for_apps_event":
                // Defaults to false, unlike the show_* switches. True starts MonitorAppService and
                // false stops it.
                v = sharedPreferences.getBoolean(key, false);
                if (v) {
                    getActivity().startService(new Intent(getActivity(), MonitorAppService.class));
                }
                else {
                    getActivity().stopService(new Intent(getActivity(), MonitorAppService.class));
                }
                break;
            case "show_share":
                v = sharedPreferences.getBoolean(key, true);
                FireReceiver.setActivityEnabled(getActivity(), v, ".ShareSendActivity");
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The Activity overload does the same wiring as onAttach(Context), and the cast places the
        // same requirement on the host.
        super.onAttach(activity);
        if (null != importPreference) {
            importPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }
        if (null != exportPreference) {
            exportPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }
        if (null != grantSdcardPreference) {
            grantSdcardPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }
        if (null != grantPrimaryPreference) {
            grantPrimaryPreference.setOnPreferenceClickListener((Preference.OnPreferenceClickListener) activity);
        }
    }
}
