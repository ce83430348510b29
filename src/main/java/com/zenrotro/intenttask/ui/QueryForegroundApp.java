/*
 * Plugin settings screen for a condition on which app is in the foreground. The user edits a
 * comma-separated list of package names or %variables. buildBundle splits that list for
 * QueryAppForegroundVerifier, getBlurb turns it into a summary, and the find button opens
 * SelectAppsActivity seeded with the current entries, whose result replaces the text. A warning
 * dialog appears on first creation unless the user opted out.
 */
package com.zenrotro.intenttask.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.intent.AppEntry;

import app.ui.PluginActivity;

import intenttask.QueryAppForegroundVerifier;

public class QueryForegroundApp extends PluginActivity implements View.OnClickListener {
    /**
     * Holds the app list as one comma-joined string; the bundle, blurb, picker seed and validity
     * check are all derived from its text.
     */
    private EditText appInput;
    private AlertDialog warningDialog;

    /**
     * Shown only while the dont_show_again_foreground preference is unset; ticking the box and
     * pressing OK sets it. Any earlier dialog is dismissed before the reference is replaced, so at
     * most one remains on screen.
     */
    private void showForegroundWarning() {
        if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("dont_show_again_foreground", false)) {
            final ContextThemeWrapper context = new ContextThemeWrapper(this,
                    R.style.MyCustomDialog);
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            @SuppressLint("InflateParams") final View view = LayoutInflater.from(context)
                    .inflate(R.layout.dont_show_again, null);
            final CheckBox cb = view.findViewById(R.id.checkBox);
            ((TextView) view.findViewById(R.id.message)).setText(R.string.app_warning);

            builder.setTitle(R.string.info).setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface d, final int w) {
                            if (cb.isChecked()) {
                                PreferenceManager
                                        .getDefaultSharedPreferences(QueryForegroundApp.this).edit()
                                        .putBoolean("dont_show_again_foreground", true).apply();
                            }
                        }
                    });

            if (warningDialog != null && warningDialog.isShowing()) {
                warningDialog.dismiss();
            }
            warningDialog = builder.create();
            warningDialog.show();
        }
    }

    public QueryForegroundApp() {
        super(QueryAppForegroundVerifier.class);
    }

    /**
     * TextUtils.split keeps empty entries, so "a,,b" gives three items with an empty one in the
     * middle, and an empty field gives an empty list.
     */
    @Override
    protected Bundle buildBundle() {
        return QueryAppForegroundVerifier.create(new ArrayList<>(
                Arrays.asList(TextUtils.split(appInput.getText().toString(), ","))));
    }

    /**
     * Request code 1 is the app picker launched from onClick; its "result" list is joined with
     * commas and replaces the field.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            appInput.setText(TextUtils.join(",", data.getStringArrayListExtra("result")));
        }
    }

    /**
     * Names at most eleven entries, the first plus up to ten more from the loop, and drops the
     * rest. Entries starting with % appear as typed, and others are shown by their app label. An
     * empty field reads as "any". If the formatted blurb is longer than the plugin maximum, it
     * falls back to the entry count, so "a,b,c" is shown as 3.
     */
    @Override
    protected String getBlurb() {
        final int maxLength = getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

        String apps;
        if (!appInput.getText().toString().isEmpty()) {
            final StringBuilder builder = new StringBuilder();
            final List<String> pkgs = new ArrayList<>(
                    Arrays.asList(appInput.getText().toString().split(",")));
            final Iterator<String> it = pkgs.iterator();
            if (it.hasNext()) {
                final String firstPkg = it.next();
                if (firstPkg.startsWith("%")) {
                    builder.append(firstPkg);
                }
                else {
                    builder.append(AppEntry.labelOf(this, firstPkg));
                }
                for (int lidx = 0; it.hasNext() && lidx < 10; lidx++) {
                    builder.append(",");
                    final String nextPkg = it.next();
                    if (nextPkg.startsWith("%")) {
                        builder.append(nextPkg);
                    }
                    else {
                        builder.append(AppEntry.labelOf(this, nextPkg));
                    }
                }
            }
            apps = builder.toString();
        }
        else {
            apps = getString(R.string.any);
        }

        final String blurb = getString(R.string.blurb_app, apps);
        if (blurb.length() > maxLength) {
            return getString(R.string.blurb_app,
                    Integer.toString(TextUtils.split(appInput.getText().toString(), ",").length));
        }
        return blurb;
    }

    /**
     * The find button passes the current entries as AppEntry objects holding only package names,
     * so the picker can start from them; a launch failure is ignored. Any other button opens the
     * variable picker for its own view id.
     */
    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.imageButtonFindApp) {
            final ArrayList<AppEntry> entries = new ArrayList<>();
            for (String pkg : TextUtils.split(appInput.getText().toString(), ",")) {
                AppEntry entry = new AppEntry();
                entry.setPackageName(pkg);
                entries.add(entry);
            }
            final Intent intent = new Intent(this, SelectAppsActivity.class);
            intent.putExtra("start", entries);
            try {
                startActivityForResult(intent, 1);
            }
            catch (Exception e) {
            }
        }
        else {
            showVariablePicker(v.getId());
        }
    }

    /**
     * Each entry is a variable name followed by its title, each ending with a newline.
     */
    @Override
    protected List<String> getVariables() {
        final ArrayList<String> vars = new ArrayList<>();
        vars.add("%itappname\n" + getString(R.string.itappname_title) + "\n");
        vars.add("%itapppkg\n" + getString(R.string.itapppkg_title) + "\n");
        return vars;
    }

    @Override
    protected List<String> getSensitiveVariables() {
        final ArrayList<String> list = new ArrayList<>();
        list.add("com.zenrotro.intenttask.extra.APPS");
        return list;
    }

    /**
     * The variable button is linked to the text field so a picked variable lands there. The
     * warning and the prefill from an existing valid plugin bundle happen only on first creation,
     * so recreation neither shows the warning again nor overwrites the field.
     */
    @Override
    protected void initPlugin(final Bundle savedInstanceState, final Bundle pluginBundle) {
        setContentView(R.layout.query_foreground_app);

        appInput = findViewById(R.id.editTextApp);

        final ImageButton iv = findViewById(R.id.imageButtonAppsVar);
        linkButtonToEditText(iv, appInput);
        iv.setOnClickListener(this);
        findViewById(R.id.imageButtonFindApp).setOnClickListener(this);

        if (savedInstanceState == null) {
            showForegroundWarning();
            if (isPluginValid(pluginBundle)) {
                appInput.setText(TextUtils.join(",",
                        pluginBundle.getStringArrayList("com.zenrotro.intenttask.extra.APPS")));
            }
        }
    }

    /**
     * An empty field blocks saving with a toast; the entries are not otherwise checked.
     */
    @Override
    public boolean isValid() {
        if (appInput.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
