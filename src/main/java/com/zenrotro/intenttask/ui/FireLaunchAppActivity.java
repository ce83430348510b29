/*
 * Configuration screen for a plugin action that launches an app matched by a text filter. It has
 * optional data and four switches: case, exact, regex and exclude recent. The filter can be typed,
 * inserted as a variable, or chosen in SelectAppActivity, whose result arrives in
 * onActivityResult. All inputs go to LaunchAppVerifier.create. Turning regex on disables the case
 * and exact switches.
 */
package com.zenrotro.intenttask.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.Toast;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.PluginActivity;
import intenttask.LaunchAppVerifier;

public class FireLaunchAppActivity extends PluginActivity
    implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private Switch caseSwitch;
    private Switch exactSwitch;
    private Switch regexSwitch;
    private Switch excludeSwitch;
    private EditText textFilterEdit;
    private EditText dataEdit;

    public FireLaunchAppActivity() {
        super(LaunchAppVerifier.class);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1, from SelectAppActivity, is handled; its result extra replaces the filter
        // text.
        if (resultCode == RESULT_OK && requestCode == 1) {
            textFilterEdit.setText(data.getStringExtra("result"));
        }
    }

    @Override
    public boolean isValid() {
        if (textFilterEdit.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_launch_app, textFilterEdit.getText().toString());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // With regex on, the case and exact switches are disabled but keep their checked state,
        // which buildBundle still sends.
        if (isChecked) {
            caseSwitch.setEnabled(false);
            exactSwitch.setEnabled(false);
        } else {
            caseSwitch.setEnabled(true);
            exactSwitch.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageButtonApp) {
            Intent intent = new Intent(this, SelectAppActivity.class);
            // Request code 1 is the one onActivityResult matches.
            startActivityForResult(intent,1);
        } else {
            showVariablePicker(view.getId());
        }
    }

    @Override
    protected Bundle buildBundle() {
        return LaunchAppVerifier.create(
                textFilterEdit.getText().toString(),
                dataEdit.getText().toString(),
                caseSwitch.isChecked(),
                exactSwitch.isChecked(),
                regexSwitch.isChecked(),
                excludeSwitch.isChecked()
        );
    }

    @Override
    protected List<String> getSensitiveVariables() {
        List<String> lst = new ArrayList<>();
        // The filter is always listed because it is required; DATA is listed only when filled.
        lst.add("com.zenrotro.intenttask.extra.TEXT_FILTER");
        if (!dataEdit.getText().toString().isEmpty()) {
            lst.add("com.zenrotro.intenttask.extra.DATA");
        }
        return lst;
    }

    @Override
    protected void initPlugin(Bundle state, Bundle input) {

        setContentView(R.layout.fire_launch_app_activity);
        textFilterEdit = findViewById(R.id.editTextApp);

        ImageButton button = findViewById(R.id.imageButtonApp);
        button.setOnClickListener(this);

        dataEdit = findViewById(R.id.editTextData);
        caseSwitch = findViewById(R.id.appCase);
        exactSwitch = findViewById(R.id.appExact);
        regexSwitch = findViewById(R.id.appRegex);
        // Only regexSwitch gets this listener, so only it toggles the other two switches.
        regexSwitch.setOnCheckedChangeListener(this);
        excludeSwitch = findViewById(R.id.exclude);

        button = findViewById(R.id.imageButtonAppVar);
        button.setOnClickListener(this);
        linkButtonToEditText(button, textFilterEdit);

        button = findViewById(R.id.imageButtonDataVar);
        button.setOnClickListener(this);
        linkButtonToEditText(button, dataEdit);

        if (state == null) {
            if (isPluginValid(input)) {
                textFilterEdit.setText(input.getString("com.zenrotro.intenttask.extra.TEXT_FILTER"));
                dataEdit.setText(input.getString("com.zenrotro.intenttask.extra.DATA"));
                caseSwitch.setChecked(input.getBoolean("com.zenrotro.intenttask.extra.TEXT_CASE"));
                exactSwitch.setChecked(input.getBoolean("com.zenrotro.intenttask.extra.TEXT_EXACT"));
                // The listener is already registered here, so restoring a checked regex switch
                // disables case and exact through onCheckedChanged; an unchecked one leaves them
                // enabled.
                regexSwitch.setChecked(input.getBoolean("com.zenrotro.intenttask.extra.TEXT_REGEX"));
                excludeSwitch.setChecked(input.getBoolean("com.zenrotro.intenttask.extra.EXCLUDE_RECENT"));
            }
        }
    }
}
