/*
 * Edits a plugin setting that holds one text value under the TEXT extra and packs it with
 * TextProcessedVerifier.create. The field is loaded from the stored bundle only on a fresh start,
 * and an empty value is rejected with a toast.
 */
package com.zenrotro.intenttask.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.PluginActivity;
import intenttask.TextProcessedVerifier;

public class FireTextProcessedActivity extends PluginActivity {

	private EditText textField;

	@Override
	public boolean isValid() {
		// Only emptiness is checked, so a value made only of whitespace is accepted.
		String text = textField.getText().toString(); 
		if (text.isEmpty()) {
			Toast.makeText(FireTextProcessedActivity.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	@Override
	protected Bundle buildBundle() {
		return TextProcessedVerifier.create(
			textField.getText().toString());
	}

	@Override
	protected List<String> getSensitiveVariables() {
		List<String> vars = new ArrayList<String>();
		// The single TEXT key is listed every time, because the field is required to be non-empty.
		vars.add("com.zenrotro.intenttask.extra.TEXT");
		return vars;
	}

	@Override
	protected String getBlurb() {
		return getString(
				R.string.blurb_processed_text, textField.getText().toString());
	}

	@Override
	protected void initPlugin(Bundle savedInstanceState, Bundle pluginBundle) {
		setContentView(R.layout.fire_text_processed_activity);

		textField = findViewById(R.id.editTextText);

		// If savedInstanceState is set, the view keeps its restored text instead of the stored
		// value.
		if (savedInstanceState == null && isPluginValid(pluginBundle)) {
			textField.setText(pluginBundle.getString("com.zenrotro.intenttask.extra.TEXT"));
		}
		
	}

	public FireTextProcessedActivity() {
		super(TextProcessedVerifier.class);
	}
}
