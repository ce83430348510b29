/*
 * Configuration screen for a plugin action that deletes a pinned shortcut, matched by package plus
 * a label, an id or both. The three fields can be filled by hand, from variables, or all at once
 * by ShortcutPickerFragment through onAppSelected. Their text then drives validation, the blurb,
 * the bundle from DeletePinnedShortcutVerifier and the list of sensitive keys.
 */
package com.zenrotro.intenttask.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.PluginActivity;
import intenttask.DeletePinnedShortcutVerifier;

public class FireDeletePinnedShortcutActivity
    extends PluginActivity
        implements View.OnClickListener, ShortcutPickerFragment.AppSelectListener {

    private EditText packageEdit;
    private EditText labelEdit;
    private EditText idEdit;

    public FireDeletePinnedShortcutActivity() {
        super(DeletePinnedShortcutVerifier.class);
    }

    /**
     * How long, in ms, the host is asked to wait for the result.
     */
    @Override
    protected int getRequestedTimeout() {
        // 30000 ms is 30 seconds.
        return 30000;
    }

    @Override
    public boolean isValid() {
        String pkg = packageEdit.getText().toString();
        String label = labelEdit.getText().toString();
        String id = idEdit.getText().toString();
        // The package is mandatory, and at least one of label and id must also be set. A package
        // with an empty label and an empty id fails with the longer shortcut_label_id_error toast.
        if (pkg.isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (id.isEmpty() && label.isEmpty()) {
            Toast.makeText(this, R.string.shortcut_label_id_error, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onAppSelected(String pkg, String label, String id) {
        packageEdit.setText(pkg);
        labelEdit.setText(label);
        idEdit.setText(id);
    }

    @Override
    protected String getBlurb() {
        String label = labelEdit.getText().toString();
        // An empty label or id shows as the any string in the blurb; a package with only an id set
        // reads with any in the label slot.
        if (label.isEmpty()) {
            label = getString(R.string.any);
        }
        String id = idEdit.getText().toString();
        if (id.isEmpty()) {
            id = getString(R.string.any);
        }
        return getString(R.string.blurb_app_shortcut,
                packageEdit.getText().toString(),
                label,
                id);

    }

    @Override
    public void onPickerDismissed(Fragment fragment) {
        // Removes the picker fragment that onClick added, once it is dismissed.
        getFragmentManager().beginTransaction().remove(fragment).commit();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageButtonShortcut) {
            ShortcutPickerFragment fragment = new ShortcutPickerFragment();
            // The fragment is added by tag only, with no container view.
            getFragmentManager().beginTransaction().add(fragment, ShortcutPickerFragment.TAG).commit();
        }
        else {
            showVariablePicker(view.getId());
        }
    }

    @Override
    protected Bundle buildBundle() {
        return DeletePinnedShortcutVerifier.create(
                packageEdit.getText().toString(),
                labelEdit.getText().toString(),
                idEdit.getText().toString());
    }

    @Override
    protected List<String> getSensitiveVariables() {
        List<String> lst = new ArrayList<>();
        // PACKAGE is always listed because it is required; LABEL and STRING are listed only when
        // filled, matching the keys initPlugin reads back.
        lst.add("com.zenrotro.intenttask.extra.PACKAGE");
        if (!labelEdit.getText().toString().isEmpty()) {
            lst.add("com.zenrotro.intenttask.extra.LABEL");
        }
        if (!idEdit.getText().toString().isEmpty()) {
            lst.add("com.zenrotro.intenttask.extra.STRING");
        }
        return lst;
    }

    @Override
    protected void initPlugin(Bundle state, Bundle input) {

        setContentView(R.layout.fire_delete_app_shortcut);
        packageEdit = findViewById(R.id.editTextPackage);
        labelEdit = findViewById(R.id.editTextLabel);
        idEdit = findViewById(R.id.editTextId);

        // The shortcut button opens the picker; each of the three variable buttons is linked to
        // its field and reaches showVariablePicker through onClick.
        ImageButton button = findViewById(R.id.imageButtonShortcut);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonShortcutVar);
        linkButtonToEditText(button, packageEdit);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonLabelVar);
        linkButtonToEditText(button, labelEdit);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonIdVar);
        linkButtonToEditText(button, idEdit);
        button.setOnClickListener(this);

        // Fields are filled from input only on first creation and only when isPluginValid accepts
        // it.
        if (state == null) {
            if (isPluginValid(input)) {
                packageEdit.setText(input.getString("com.zenrotro.intenttask.extra.PACKAGE"));
                labelEdit.setText(input.getString("com.zenrotro.intenttask.extra.LABEL"));
                idEdit.setText(input.getString("com.zenrotro.intenttask.extra.STRING"));
            }
        }
    }
}
