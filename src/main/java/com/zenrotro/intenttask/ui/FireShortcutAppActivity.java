/*
 * Edits a plugin setting that names an app package plus a shortcut label, a shortcut id or both,
 * and packs them into a bundle with LaunchAppShortcutVerifier.create. The three fields are filled
 * from the stored plugin bundle on first creation, from ShortcutPickerFragment through
 * onAppSelected, or by typing and the variable buttons. The same field values then drive
 * validation, the sensitive-variable list and the blurb, so all of these read the views at call
 * time rather than a cached copy.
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
import intenttask.LaunchAppShortcutVerifier;

public class FireShortcutAppActivity extends PluginActivity
	implements View.OnClickListener,
		ShortcutPickerFragment.AppSelectListener {

	private EditText packageField;
	private EditText idField;
	private EditText labelField;

	@Override
	public boolean isValid() {
		// The package is required on its own, but label and id are alternatives: for example,
		// package "x" with only an id passes, while package "x" with both label and id empty shows
		// the longer error toast.
		String packageName = packageField.getText().toString(); 
		if (packageName.isEmpty()) {
			Toast.makeText(FireShortcutAppActivity.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}
		String id = idField.getText().toString();
		String label = labelField.getText().toString();
		if (id.isEmpty() && label.isEmpty()) {
			Toast.makeText(FireShortcutAppActivity.this, R.string.shortcut_label_id_error, Toast.LENGTH_LONG).show();
			return false;
		}
		
		return true;
	}

	@Override
	public void onAppSelected(String packageName, String label,
		String id) {
		// The picker reports all three values at once, so any earlier hand-typed label or id is
		// overwritten, even with an empty value.
		packageField.setText(packageName);
		labelField.setText(label);
		idField.setText(id);
	}

	@Override
	protected Bundle buildBundle() {
		// Argument order is package, label, id, which differs from the field order used in
		// onAppSelected.
		return LaunchAppShortcutVerifier.create(
			packageField.getText().toString(), 
			labelField.getText().toString(),
			idField.getText().toString());
	}

	@Override
	protected List<String> getSensitiveVariables() {
		// The package key is always listed; the label and id keys are added only when their fields
		// are non-empty, so an empty alternative is not reported.
		List<String> vars = new ArrayList<String>();
		vars.add("com.zenrotro.intenttask.extra.PACKAGE");
		if(!labelField.getText().toString().isEmpty())
			vars.add("com.zenrotro.intenttask.extra.LABEL");
		if(!idField.getText().toString().isEmpty())
			vars.add("com.zenrotro.intenttask.extra.STRING");
		return vars;
	}

	@Override
	protected String getBlurb() {
		String label = labelField.getText().toString();
		// An empty label or id is shown as the "any" string, which matches the rule that only one
		// of the two needs to be set.
		if (label.isEmpty()) label = getString(R.string.any);
		String id = idField.getText().toString();
		if (id.isEmpty()) id = getString(R.string.any);
		return getString(
				R.string.blurb_app_shortcut,
				packageField.getText().toString(), label, id);
	}

	@Override
	protected void initPlugin(Bundle savedInstanceState, Bundle pluginBundle) {
		setContentView(R.layout.fire_launch_app_shortcut);


		packageField = findViewById(R.id.editTextPackage);
		labelField = findViewById(R.id.editTextLabel);
		idField = findViewById(R.id.editTextId);
		// This button opens the shortcut picker; the other three are tied to their fields and open
		// the variable picker, and onClick tells them apart by view id.
		ImageButton ib = findViewById(R.id.imageButtonShortcut);
		ib.setOnClickListener(this);
		
		ib = findViewById(R.id.imageButtonShortcutVar);
		linkButtonToEditText(ib, packageField);  
		ib.setOnClickListener(this);
		
		ib = findViewById(R.id.imageButtonLabelVar);
		linkButtonToEditText(ib, labelField);  
		ib.setOnClickListener(this);
		
		ib = findViewById(R.id.imageButtonIdVar);
		linkButtonToEditText(ib, idField);  
		ib.setOnClickListener(this);
		
		// Stored values are copied in only on a fresh start, so after recreation the views keep
		// what the user had edited.
		if (savedInstanceState == null && isPluginValid(pluginBundle)) {
			packageField.setText(pluginBundle.getString("com.zenrotro.intenttask.extra.PACKAGE"));
			labelField.setText(pluginBundle.getString("com.zenrotro.intenttask.extra.LABEL"));
			idField.setText(pluginBundle.getString("com.zenrotro.intenttask.extra.STRING"));
		}
		
	}

	public FireShortcutAppActivity() {
		super(LaunchAppShortcutVerifier.class);
	}

	@Override
	protected int getRequestedTimeout() {
		// The value is 30000, which is presumably milliseconds.
		return 30000;
	}

	@Override
	public void onClick(View v) {
		// The picker is added as a headless fragment under its TAG and is removed again in
		// onPickerDismissed.
		if (v.getId() == R.id.imageButtonShortcut) {
			ShortcutPickerFragment picker = new ShortcutPickerFragment();
			getFragmentManager()
			.beginTransaction()
			.add(picker, ShortcutPickerFragment.TAG)
			.commit();
			
		} else showVariablePicker(v.getId());
	}

	@Override
	public void onPickerDismissed(Fragment picker) {
		getFragmentManager()
		.beginTransaction()
		.remove(picker)
		.commit();
	}
}
