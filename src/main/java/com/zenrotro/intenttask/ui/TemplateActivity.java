/*
 * Starts a template import from the data URI this activity was opened with, using a headless
 * TemplateImportFragment, and shows a short toast.
 */
package com.zenrotro.intenttask.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.zenrotro.intenttask.R;

import app.ui.TemplateImportFragment;

public class TemplateActivity extends Activity {
    /**
     * Called when the activity is starting.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // Runs only on first creation. After a recreation the FragmentManager restores the
        // fragment, so adding another one and starting the import again would repeat it.
        if( null == savedInstanceState ) {
            Toast.makeText(this, R.string.import_progress, Toast.LENGTH_SHORT).show();
            final TemplateImportFragment f = new TemplateImportFragment();
            getFragmentManager().beginTransaction().add(f, TemplateImportFragment.class.getName()).commit();
            f.startImport(getIntent().getDataString());
        }
    }

    @Override
    protected void onPause() {
        // Zero animations suppress the transition when the activity is left.
        overridePendingTransition(0, 0);
        super.onPause();
    }
}
