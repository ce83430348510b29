/*
 * Configuration screen for a plugin action that changes one setting, chosen from a spinner of six
 * items with ids 0 to 5. Id 1 takes a number of seconds in a text field inside pollingLayout.
 * Every other id takes an on/off value from settingSwitch. onItemSelected swaps which of the two
 * controls is visible. isValid, buildBundle and getSensitiveVariables branch on id 1 against all
 * other ids, and getBlurb gives ids 2 to 5 their own labels.
 */
package com.zenrotro.intenttask.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.NamedItem;
import app.ui.PluginActivity;
import intenttask.FireSettingsVerifier;

public class FireChangeSettings extends PluginActivity
    implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private EditText timeEdit;
    private Spinner spinner;
    private LinearLayout pollingLayout;
    private Switch settingSwitch;

    public FireChangeSettings() {
        super(FireSettingsVerifier.class);
    }

    private void updateSwitchText() {
        // Labels the switch for the selected id; id 1 has no case because the switch is hidden for
        // it.
        switch (((NamedItem)spinner.getSelectedItem()).getId()) {
            case 0:
                settingSwitch.setText(R.string.service_foreground_status);
                break;
            case 2:
                settingSwitch.setText(R.string.show_share);
                break;
            case 3:
                settingSwitch.setText(R.string.show_share_command);
                break;
            case 4:
                settingSwitch.setText(R.string.show_view);
                break;
            case 5:
                settingSwitch.setText(R.string.show_view_command);
                break;
        }
    }

    @Override
    public boolean isValid() {
        int id = ((NamedItem)spinner.getSelectedItem()).getId();
        if (id == 1) {
            // The value stays -1 when parsing fails, so text that is neither a number nor a
            // variable reaches the range check and is rejected; empty text ends the same way.
            int time = -1;
            try {
                time = Integer.parseInt(timeEdit.getText().toString());
            } catch (NumberFormatException e) {
                // A variable is accepted in place of a number of seconds
                String variablePattern = "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";
                // The whole text must be a single variable: a percent sign, then at least two word
                // characters with an underscore allowed only in the middle, then optionally digits
                // or another such variable in parentheses. For example, %mytime passes, while %t
                // and %mytime_ do not.
                if (timeEdit.getText().toString().matches(variablePattern)) {
                    return true;
                }
            }

            // Accepts 1 to 60 inclusive: 60 passes, while 0 and 61 are rejected with a toast.
            if (time < 1 || time > 60) {
                Toast.makeText(this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getBlurb() {
        // Id 1 shows the entered seconds, and ids 2 to 5 use the shorter switch labels. Id 0 falls
        // through to the spinner item name plus the switch state.
        switch (((NamedItem)spinner.getSelectedItem()).getId()) {
            case 1:
                return getString(R.string.blurb_setting, ((NamedItem)spinner.getSelectedItem()).getName(), timeEdit.getText().toString());
            case 2:
                return getString(R.string.blurb_setting, getString(R.string.show_share), settingSwitch.isChecked());
            case 3:
                return getString(R.string.blurb_setting, getString(R.string.show_share_command), settingSwitch.isChecked());
            case 4:
                return getString(R.string.blurb_setting, getString(R.string.show_view), settingSwitch.isChecked());
            case 5:
                return getString(R.string.blurb_setting, getString(R.string.show_view_command), settingSwitch.isChecked());
        }
        return getString(R.string.blurb_setting, ((NamedItem)spinner.getSelectedItem()).getName(), settingSwitch.isChecked());
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        updateSwitchText();
        // Only one input control is visible at a time, matching the single value buildBundle reads
        // for the selected id.
        if (((NamedItem)spinner.getSelectedItem()).getId() != 1) {
            pollingLayout.setVisibility(View.GONE);
            settingSwitch.setVisibility(View.VISIBLE);
        } else {
            pollingLayout.setVisibility(View.VISIBLE);
            settingSwitch.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {}

    @Override
    protected Bundle buildBundle() {
        int id = ((NamedItem)spinner.getSelectedItem()).getId();
        // Exactly one of text and boolean is passed and the other is null: for id 1 the boolean is
        // null, and for every other id the text is null.
        if (id != 1) {
            return FireSettingsVerifier.create(id, null, settingSwitch.isChecked());
        }
        return FireSettingsVerifier.create(id, timeEdit.getText().toString(), null);
    }

    @Override
    protected List<String> getSensitiveVariables() {
        List<String> lst = new ArrayList<>();
        int id = ((NamedItem)spinner.getSelectedItem()).getId();
        // TEXT is listed only for id 1 with non-empty seconds, the only case in which buildBundle
        // stores text.
        if (id == 1 && !timeEdit.getText().toString().isEmpty()) {
            lst.add("com.zenrotro.intenttask.extra.TEXT");
        }
        return lst;
    }

    @Override
    protected void initPlugin(Bundle state, Bundle input) {

        setContentView(R.layout.fire_change_settings);

        timeEdit = findViewById(R.id.editTextTime);
        pollingLayout = findViewById(R.id.pollingLayout);
        settingSwitch = findViewById(R.id.switchSetting);

        ImageButton button = findViewById(R.id.imageButtonTimeVar);
        button.setOnClickListener(this);
        linkButtonToEditText(button, timeEdit);

        // Array order matches the ids, so position equals id; restoring still maps the stored id
        // to a position through findPositionById.
        NamedItem[] items = new NamedItem[6];
        items[0] = new NamedItem(getString(R.string.service_foreground_status), 0);
        items[1] = new NamedItem(getString(R.string.foreground_time_title), 1);
        items[2] = new NamedItem(getString(R.string.show_share_activity), 2);
        items[3] = new NamedItem(getString(R.string.show_share_command_activity), 3);
        items[4] = new NamedItem(getString(R.string.show_view_activity), 4);
        items[5] = new NamedItem(getString(R.string.show_view_command_activity), 5);
        ArrayAdapter<NamedItem> arrayAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, items);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

        spinner = findViewById(R.id.spinnerSetting);
        spinner.setAdapter(arrayAdapter);
        // The listener is set before any restored selection, so onItemSelected also adjusts
        // visibility and the switch label for a saved setting.
        spinner.setOnItemSelectedListener(this);

        if (state == null) {
            if (isPluginValid(input)) {
                spinner.setSelection(NamedItem.findPositionById(arrayAdapter, input.getInt("com.zenrotro.intenttask.extra.SETTING")));
                // This is the label for id 0; updateSwitchText replaces it whenever onItemSelected
                // runs for the restored item.
                settingSwitch.setText(R.string.service_foreground_status);
                settingSwitch.setChecked(input.getBoolean("com.zenrotro.intenttask.extra.BOOLEAN"));
                // Both the switch and the time field are filled whatever the stored id is; the
                // control for the other kind stays hidden.
                timeEdit.setText(input.getString("com.zenrotro.intenttask.extra.TEXT"));
            }
        }
    }


    @Override
    public void onClick(View view) {
        // Only the time variable button registers this listener, so every click here is for
        // timeEdit.
        showVariablePicker(view.getId());
    }
}
