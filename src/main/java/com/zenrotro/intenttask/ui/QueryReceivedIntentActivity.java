/*
 * Provides the editing screen for a received-intent condition. It has filter text for the command,
 * text, subject and file fields, plus an optional sender field, and each of the text, subject and
 * file filters has case, exact and regex switches. initPlugin inflates the layout, binds the
 * views, wires the listeners and, on first creation, refills the fields from an existing plugin
 * bundle. buildBundle, getBlurb and getSensitiveVariables all read those same views, which are
 * assigned only in initPlugin, so they depend on it having run first. The layout may lack the
 * sender field, so every use of senderEdit is null-checked.
 */
package com.zenrotro.intenttask.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import app.ui.PluginActivity;

import com.zenrotro.intenttask.R;

import intenttask.ReceivedIntentVerifier;

import java.util.ArrayList;
import java.util.List;

import dialog.VariableDialogFragment;

public class QueryReceivedIntentActivity extends PluginActivity implements CompoundButton.OnCheckedChangeListener,
	View.OnClickListener, VariableDialogFragment.VariableListener {
	/**
	 * Holds the command filter, and setCommandText overwrites it with whatever the variable dialog
	 * returns.
	 */
	private EditText commandEdit;
	private EditText textEdit;
	private EditText subjectEdit;
	private EditText fileEdit;
	/**
	 * Stays null when the inflated layout has no editTextSender view, because findViewById returns
	 * null for an absent id.
	 */
	private EditText senderEdit;

	/**
	 * Each filter has one case, exact and regex switch, and onCheckedChanged disables the first
	 * two while regex is on. A disabled switch keeps its checked state, and buildBundle still
	 * passes that state to the builder.
	 */
	private Switch textCaseSwitch;
	private Switch textExactSwitch;
	private Switch textRegexSwitch;
	private Switch subjectCaseSwitch;
	private Switch subjectExactSwitch;
	private Switch subjectRegexSwitch;
	private Switch fileCaseSwitch;
	private Switch fileExactSwitch;
	private Switch fileRegexSwitch;

	public QueryReceivedIntentActivity() {
		super(ReceivedIntentVerifier.class);
	}

	@Override
	protected String getBlurb() {
		String commandHint, textHint, subjectHint, fileHint, senderHint;

		if (textEdit.getText().toString().isEmpty()) {
			textHint = getString(R.string.empty);
		} else {
			textHint = textEdit.getText().toString();
		}

		if (fileEdit.getText().toString().isEmpty()) {
			fileHint = getString(R.string.empty);
		} else {
			fileHint = fileEdit.getText().toString();
		}

		if (subjectEdit.getText().toString().isEmpty()) {
			subjectHint = getString(R.string.empty);
		} else {
			subjectHint = subjectEdit.getText().toString();
		}

		if (commandEdit.getText().toString().isEmpty()) {
			commandHint = getString(R.string.empty);
		} else {
			commandHint = commandEdit.getText().toString();
		}

		// senderEdit is null when the layout has no sender view, and then the blurb shows the
		// empty text as if the field were blank.
		if (senderEdit == null || senderEdit.getText().toString().isEmpty()) {
			senderHint = getString(R.string.empty);
		} else {
			senderHint = senderEdit.getText().toString();
		}

		// The argument order command, text, subject, file, sender must match the placeholders in
		// blurb_query_intent.
		return getString(R.string.blurb_query_intent, commandHint, textHint, subjectHint, fileHint, senderHint);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.imageButtonCommand) {
			VariableDialogFragment d = new VariableDialogFragment();
			// The dialog is added as a tagged fragment with no container, and
			// onVariableDialogDismissed removes it again.
			getFragmentManager().beginTransaction().add(d, VariableDialogFragment.TAG).commit();
		} else {
			showVariablePicker(view.getId());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the three regex switches register this listener. Turning regex on disables the case
		// and exact switches of the same filter, and turning it off re-enables them.
		switch (buttonView.getId()) {
			case R.id.textRegex:
				if (isChecked) {
					textCaseSwitch.setEnabled(false);
					textExactSwitch.setEnabled(false);
				} else {
					textCaseSwitch.setEnabled(true);
					textExactSwitch.setEnabled(true);
				}
				break;
			case R.id.subjectRegex:
				if (isChecked) {
					subjectCaseSwitch.setEnabled(false);
					subjectExactSwitch.setEnabled(false);
				} else {
					subjectCaseSwitch.setEnabled(true);
					subjectExactSwitch.setEnabled(true);
				}
				break;
			case R.id.fileRegex:
				if (isChecked) {
					fileCaseSwitch.setEnabled(false);
					fileExactSwitch.setEnabled(false);
				} else {
					fileCaseSwitch.setEnabled(true);
					fileExactSwitch.setEnabled(true);
				}
				break;
		}
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	protected Bundle buildBundle() {
		// The builder gets null rather than blank text when the sender field does not exist.
		String sender = null;

		if (senderEdit != null) {
			sender = senderEdit.getText().toString();
		}

		// Each filter passes its raw text and then its switch states in the order case, exact,
		// regex.
		return new ReceivedIntentVerifier.ReceivedIntentBuilder()
			.setCommandFilter(commandEdit.getText().toString())
			.setTextFilter(textEdit.getText().toString(),
				textCaseSwitch.isChecked(), textExactSwitch.isChecked(),
				textRegexSwitch.isChecked())
			.setSubjectFilter(subjectEdit.getText().toString(),
				subjectCaseSwitch.isChecked(),
				subjectExactSwitch.isChecked(),
				subjectRegexSwitch.isChecked())
			.setFileFilter(fileEdit.getText().toString(),
				fileCaseSwitch.isChecked(),
				fileExactSwitch.isChecked(),
				fileRegexSwitch.isChecked())
			.setSender(sender)
			.build();
	}

	@Override
	protected List<String> getVariables() {
		// Each entry is the variable name, a newline, its title and another newline. Only the
		// sender entry adds a description after the second newline.
		ArrayList<String> ret = new ArrayList<String>();
		ret.add("%ittext\n" + getString(R.string.ittext_title) + '\n');
		ret.add("%itsubject\n" + getString(R.string.itsubject_title) + '\n');
		ret.add("%itdata()\n" + getString(R.string.itdata_title) + '\n');
		ret.add("%itcmd\n" + getString(R.string.itcmd_title) + '\n');
		ret.add("%itmime\n" + getString(R.string.itmime_title) + '\n');
		// The sender variable is listed only on API level LOLLIPOP_MR1 (22) or higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			ret.add("%itsender\n" + getString(R.string.itsender_title) + '\n' + getString(R.string.itsender_desc));
		}
		return ret;
	}

	@Override
	protected List<String> getSensitiveVariables() {
		// Lists the bundle key of each non-blank field and leaves out blank ones. These keys are
		// the same ones initPlugin reads back.
		ArrayList<String> ret = new ArrayList<String>();
		if (!commandEdit.getText().toString().isEmpty()) {
			ret.add("com.zenrotro.intenttask.extra.CMD_FILTER");
		}
		if (!textEdit.getText().toString().isEmpty()) {
			ret.add("com.zenrotro.intenttask.extra.TEXT_FILTER");
		}
		if (!subjectEdit.getText().toString().isEmpty()) {
			ret.add("com.zenrotro.intenttask.extra.SUBJECT_FILTER");
		}
		if (!fileEdit.getText().toString().isEmpty()) {
			ret.add("com.zenrotro.intenttask.extra.FILE_FILTER");
		}
		if (senderEdit != null && !senderEdit.getText().toString().isEmpty()) {
			ret.add("com.zenrotro.intenttask.extra.SENDER");
		}
		return ret;
	}

	@Override
	protected void initPlugin(Bundle savedInstanceState, Bundle pluginBundle) {
		setContentView(R.layout.query_received_intent_activity);

		commandEdit = findViewById(R.id.editTextCommand);
		findViewById(R.id.imageButtonCommand).setOnClickListener(this);

		textEdit = findViewById(R.id.editTextText);
		subjectEdit = findViewById(R.id.editTextSubject);
		fileEdit = findViewById(R.id.editTextFile);

		textCaseSwitch = findViewById(R.id.textCase);
		textExactSwitch = findViewById(R.id.textExact);
		textRegexSwitch = findViewById(R.id.textRegex);
		textRegexSwitch.setOnCheckedChangeListener(this);

		subjectCaseSwitch = findViewById(R.id.subjectCase);
		subjectExactSwitch = findViewById(R.id.subjectExact);
		subjectRegexSwitch = findViewById(R.id.subjectRegex);
		subjectRegexSwitch.setOnCheckedChangeListener(this);

		fileCaseSwitch = findViewById(R.id.fileCase);
		fileExactSwitch = findViewById(R.id.fileExact);
		fileRegexSwitch = findViewById(R.id.fileRegex);
		// This lookup may return null. Each later use of senderEdit, including the sender variable
		// button below, is guarded for that case.
		senderEdit = findViewById(R.id.editTextSender);
		// The regex listeners are attached before the bundle values are restored below. Restoring
		// a checked regex switch therefore fires onCheckedChanged and disables the matching case
		// and exact switches.
		fileRegexSwitch.setOnCheckedChangeListener(this);

		ImageButton button = findViewById(R.id.imageButtonCommandVar);
		// Each variable button is tied to its own edit text and sends clicks to onClick, which
		// hands them to showVariablePicker.
		linkButtonToEditText(button, commandEdit);
		button.setOnClickListener(this);

		button = findViewById(R.id.imageButtonTextVar);
		linkButtonToEditText(button, textEdit);
		button.setOnClickListener(this);

		button = findViewById(R.id.imageButtonSubjectVar);
		linkButtonToEditText(button, subjectEdit);
		button.setOnClickListener(this);

		button = findViewById(R.id.imageButtonFileVar);
		linkButtonToEditText(button, fileEdit);
		button.setOnClickListener(this);

		if (senderEdit != null) {
			button = findViewById(R.id.imageButtonSenderVar);
			linkButtonToEditText(button, senderEdit);
			button.setOnClickListener(this);
		}

		// Fields are filled from the bundle only on first creation. On recreation,
		// savedInstanceState is non-null and the views keep the state Android restored for them.
		if (savedInstanceState == null && isPluginValid(pluginBundle)) {
			commandEdit.setText(pluginBundle.getString("com.zenrotro.intenttask.extra.CMD_FILTER"));
			textEdit.setText(pluginBundle.getString("com.zenrotro.intenttask.extra.TEXT_FILTER"));
			subjectEdit.setText(pluginBundle.getString("com.zenrotro.intenttask.extra.SUBJECT_FILTER"));
			fileEdit.setText(pluginBundle.getString("com.zenrotro.intenttask.extra.FILE_FILTER"));

			// getBoolean yields false for a missing key, so a switch absent from an older bundle
			// starts unchecked.
			textCaseSwitch.setChecked(pluginBundle.getBoolean("com.zenrotro.intenttask.extra.TEXT_CASE"));
			textExactSwitch.setChecked(pluginBundle.getBoolean("com.zenrotro.intenttask.extra.TEXT_EXACT"));
			textRegexSwitch.setChecked(pluginBundle.getBoolean("com.zenrotro.intenttask.extra.TEXT_REGEX"));

			subjectCaseSwitch.setChecked(pluginBundle.getBoolean("com.zenrotro.intenttask.extra.SUBJECT_CASE"));
			subjectExactSwitch.setChecked(pluginBundle.getBoolean("com.zenrotro.intenttask.extra.SUBJECT_EXACT"));
			subjectRegexSwitch.setChecked(pluginBundle.getBoolean("com.zenrotro.intenttask.extra.SUBJECT_REGEX"));

			fileCaseSwitch.setChecked(pluginBundle.getBoolean("com.zenrotro.intenttask.extra.FILE_CASE"));
			fileExactSwitch.setChecked(pluginBundle.getBoolean("com.zenrotro.intenttask.extra.FILE_EXACT"));
			fileRegexSwitch.setChecked(pluginBundle.getBoolean("com.zenrotro.intenttask.extra.FILE_REGEX"));

			if (senderEdit != null) {
				senderEdit.setText(pluginBundle.getString("com.zenrotro.intenttask.extra.SENDER"));
			}
		}
	}

	@Override
	public void onVariableDialogDismissed(Fragment variableDialog) {
		FragmentManager manager = getFragmentManager();
		manager.beginTransaction().remove(variableDialog).commit();
	}

	@Override
	public void setCommandText(String var) {
		commandEdit.setText(var);
	}
}
