/*
 * Configuration screen for a plugin action that launches a shortcut, stored as an intent URI plus
 * a display name; both are required. Picking takes two steps: onClick asks the system to choose a
 * shortcut creator, and onActivityResult runs that creator. The creator's returned intent and name
 * then fill the two fields, which buildBundle passes to LaunchShortcutVerifier.
 */
package com.zenrotro.intenttask.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.PluginActivity;
import intenttask.LaunchShortcutVerifier;

public class FireLaunchShortcutActivity extends PluginActivity
    implements View.OnClickListener {

    private EditText intentEdit;
    private EditText nameEdit;

    public FireLaunchShortcutActivity() {
        super(LaunchShortcutVerifier.class);
    }

    @Override
    public boolean isValid() {
        String intentStr = intentEdit.getText().toString();
        String nameStr = nameEdit.getText().toString();
        // If either field is empty, the input is rejected with a single toast.
        if (intentStr.isEmpty() || nameStr.isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected String getBlurb() {
        // Only the name appears in the blurb; the intent URI does not.
        return getString(R.string.blurb_shortcut, nameEdit.getText().toString());
    }

    @SuppressWarnings({"deprecation"})
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Fill in the fields from the picked shortcut
        if (resultCode == RESULT_OK) {
            Intent shortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            // With no EXTRA_SHORTCUT_INTENT, the picker's result (request 1) is the chosen creator
            // activity, started under request 2; a creator's own result is never started. A launch
            // failure is ignored and the fields stay as they were.
            if (shortcut == null) {
                // The picker returned an activity: start it to create the shortcut
                try {
                    if (requestCode == 1) startActivityForResult(data, 2);
                } catch (Exception ignored) {
                }
            } else {
                // toUri(0) flattens the whole shortcut intent, extras included, into a single
                // string for the text field.
                intentEdit.setText(shortcut.toUri(0));
                String shortcutName = data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME);
                // A result without a name keeps the name already in the field.
                if (shortcutName != null) {
                    nameEdit.setText(shortcutName);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageButtonShortcut) {
            // ACTION_PICK_ACTIVITY with an ACTION_CREATE_SHORTCUT intent in EXTRA_INTENT lists the
            // activities that can create shortcuts, under the title given in EXTRA_TITLE.
            Intent shortcutIntent = new Intent(Intent.ACTION_PICK_ACTIVITY);
            shortcutIntent.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
            shortcutIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.select_shortcut));
            startActivityForResult(shortcutIntent, 1);
        } else {
            showVariablePicker(view.getId());
        }
    }

    @Override
    protected Bundle buildBundle() {
        return LaunchShortcutVerifier.create(
                intentEdit.getText().toString(),
                nameEdit.getText().toString());
    }

    @Override
    protected List<String> getSensitiveVariables() {
        List<String> lst = new ArrayList<>();
        // Both keys are always listed because both fields are required.
        lst.add("com.zenrotro.intenttask.extra.INTENT");
        lst.add("com.zenrotro.intenttask.extra.NAME");
        return lst;
    }

    @Override
    protected void initPlugin(Bundle state, Bundle input) {
        setContentView(R.layout.fire_launch_shortcut_activity);

        intentEdit = findViewById(R.id.editTextIntent);
        nameEdit = findViewById(R.id.editTextName);

        ImageButton button = findViewById(R.id.imageButtonShortcut);
        button.setOnClickListener(this);

        // imageButtonShortcutVar is linked to the name field, and imageButtonIntentVar below it to
        // the intent field.
        button = findViewById(R.id.imageButtonShortcutVar);
        linkButtonToEditText(button, nameEdit);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonIntentVar);
        linkButtonToEditText(button, intentEdit);
        button.setOnClickListener(this);

        // Fields are filled from input only on first creation and only when isPluginValid accepts
        // it.
        if (state == null) {
            if (isPluginValid(input)) {
                intentEdit.setText(input.getString("com.zenrotro.intenttask.extra.INTENT"));
                nameEdit.setText(input.getString("com.zenrotro.intenttask.extra.NAME"));
            }
        }
    }
}
