/*
 * Plugin settings screen for a process-text event condition with one optional processor name. The
 * processor field feeds both buildBundle and the blurb. The picker button adds a ProcessorPicker
 * fragment, which sets the field through onProcessorChosen and asks to be removed through
 * onPickerDone.
 */
package com.zenrotro.intenttask.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.intenttask.R;

import java.util.ArrayList;
import java.util.List;

import processors.ProcessorPicker;

import app.ui.PluginActivity;

import intenttask.ProcessTextEventVerifier;

public class QueryProcessTextActivity extends PluginActivity
        implements View.OnClickListener, ProcessorPicker.Listener {
    private EditText processorInput;

    public QueryProcessTextActivity() {
        super(ProcessTextEventVerifier.class);
    }

    @Override
    protected Bundle buildBundle() {
        return ProcessTextEventVerifier.create(processorInput.getText().toString());
    }

    /**
     * An empty field is summarised as all processors rather than shown as blank.
     */
    @Override
    protected String getBlurb() {
        return getString(R.string.blurb_process_text,
                processorInput.getText().toString().isEmpty() ? getString(R.string.all_processors)
                        : processorInput.getText().toString());
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.imageButtonProcessor) {
            final ProcessorPicker picker = new ProcessorPicker();
            getFragmentManager().beginTransaction().add(picker, ProcessorPicker.TAG).commit();
        }
        else {
            showVariablePicker(v.getId());
        }
    }

    /**
     * Unlike the foreground-app screen, each entry holds only the variable name followed by a
     * newline, with no title.
     */
    @Override
    protected List<String> getVariables() {
        final ArrayList<String> vars = new ArrayList<>();
        vars.add("%itprocessor\n");
        vars.add("%ittext\n");
        vars.add("%itreadonly\n");
        return vars;
    }

    /**
     * The processor key is listed only when a processor is set, so an empty field contributes
     * nothing.
     */
    @Override
    protected List<String> getSensitiveVariables() {
        final ArrayList<String> list = new ArrayList<>();
        if (!processorInput.getText().toString().isEmpty()) {
            list.add("com.zenrotro.intenttask.extra.PROCESSOR");
        }
        return list;
    }

    @Override
    protected void initPlugin(final Bundle savedInstanceState, final Bundle pluginBundle) {
        setContentView(R.layout.query_process_text_activity);

        processorInput = findViewById(R.id.editTextProcessor);
        final ImageButton ib = findViewById(R.id.imageButtonProcessor);
        ib.setOnClickListener(this);
        final ImageButton iv = findViewById(R.id.imageButtonProcessorVar);
        iv.setOnClickListener(this);
        linkButtonToEditText(iv, processorInput);

        // The field is prefilled from an existing valid plugin bundle only on first creation, so
        // recreation does not overwrite what the user typed.
        if (savedInstanceState == null) {
            if (isPluginValid(pluginBundle)) {
                processorInput.setText(pluginBundle.getString("com.zenrotro.intenttask.extra.PROCESSOR"));
            }
        }
    }

    /**
     * Always true, since an empty processor is a valid choice that the blurb reports as all
     * processors.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * The activity removes the picker fragment itself once the picker reports that it is done.
     */
    @Override
    public void onPickerDone(final Fragment picker) {
        getFragmentManager().beginTransaction().remove(picker).commit();
    }

    @Override
    public void onProcessorChosen(final String processor) {
        processorInput.setText(processor);
    }
}
