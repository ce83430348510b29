/*
 * Configuration screen for a plugin action that changes the launcher, built on PluginActivity with
 * ChangeLauncherVerifier. The only input is a package name. It can be typed, inserted as a
 * variable, or chosen from a picker of apps that handle the home intent. That one text feeds
 * validation, the blurb and the saved bundle.
 */
package com.zenrotro.intenttask.ui;

import android.app.Fragment;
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
import intenttask.ChangeLauncherVerifier;

public class FireChangeLauncherActivity extends PluginActivity
    implements View.OnClickListener,
        LauncherPickerDialog.LauncherPickerListener {

    private EditText nameEdit;

    public FireChangeLauncherActivity() {
        super(ChangeLauncherVerifier.class);
    }

    @Override
    public boolean isValid() {
        String name = nameEdit.getText().toString();
        // An empty name is rejected with a toast; any non-empty text passes, including a variable.
        if (name.isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_launcher, nameEdit.getText().toString());
    }

    @Override
    public void onPickerDismissed(Fragment fragment) {
        // Called when the picker closes; this removes the fragment that onClick added.
        getFragmentManager().beginTransaction().remove(fragment).commit();
    }

    @Override
    public void onLauncherSelected(String packageName) {
        nameEdit.setText(packageName);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageButtonLauncher) {
            // ACTION_MAIN with CATEGORY_HOME limits the picker to home-screen apps; the third
            // argument is passed empty.
            LauncherPickerDialog fragment = LauncherPickerDialog.newInstance(Intent.ACTION_MAIN, Intent.CATEGORY_HOME, "");
            getFragmentManager().beginTransaction().add(fragment, LauncherPickerDialog.TAG).commit();
        } else {
            // The other button that registers this listener is the variable button linked to
            // nameEdit; its id is handed to the variable picker.
            showVariablePicker(view.getId());
        }
    }

    @Override
    protected Bundle buildBundle() {
        return ChangeLauncherVerifier.create(nameEdit.getText().toString());
    }

    @Override
    protected List<String> getSensitiveVariables() {
        List<String> lst = new ArrayList<>();
        // This is the key for the launcher name, the same one initPlugin reads back.
        lst.add("com.zenrotro.intenttask.extra.LAUNCHER");
        return lst;
    }

    @Override
    protected void initPlugin(Bundle state, Bundle input) {

        setContentView(R.layout.fire_change_launcher);
        nameEdit = findViewById(R.id.editTextName);

        ImageButton button = findViewById(R.id.imageButtonLauncher);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonLauncherVar);
        linkButtonToEditText(button, nameEdit);
        button.setOnClickListener(this);

        // Fields are filled from input only on first creation and only when isPluginValid accepts
        // it; after recreation the views restore their own text.
        if (state == null) {
            if (isPluginValid(input)) {
                nameEdit.setText(input.getString("com.zenrotro.intenttask.extra.LAUNCHER"));
            }
        }
    }
}
