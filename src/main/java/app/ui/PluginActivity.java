/*
 * Base screen for a plugin edit activity launched by a host app. It checks the incoming intent and
 * stored bundle, collects insertable variable names, and hands control to the subclass through
 * initPlugin. On save it packs the subclass's bundle, the blurb and any optional variables and
 * timeout into the result. Subclasses link image buttons to edit texts, so a button opens a
 * variable picker whose choice is inserted at the caret. Saving and discarding come from the
 * options menu or the up button, and the back key does nothing.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.intenttask.R;

import variables.Variable;
import variables.VariableDialog;
import util.SubtitleFormatter;
import intenttask.OperationVerifier;
import intenttask.PluginIntentChecker;
import locale.LocaleIntents;

import java.util.ArrayList;
import java.util.List;

public abstract class PluginActivity extends Activity implements
        VariableDialog.VariableInsertListener{

    private OperationVerifier verifier;
    private boolean cancelled=false;
    private ArrayList<Variable> variables=new ArrayList<>();
    /**
     * Maps a picker button's view id to the view id of the edit text it fills; editTexts then maps
     * that id to the view itself.
     */
    private SparseIntArray buttonToEditId =new SparseIntArray();
    private SparseArray<EditText> editTexts=new SparseArray<>();
    /**
     * If the verifier can't be instantiated, it stays null and isPluginValid will then throw a
     * NullPointerException.
     */
    public <T extends OperationVerifier> PluginActivity (Class<T> verifierClass) {
        try {
            this.verifier=verifierClass.newInstance();
        }catch (Exception e){
            this.verifier=null;
        }
    }

    /**
     * Cuts the blurb to a maximum length read from an integer resource; if the limit were 60, a
     * 75-character blurb would keep its first 60 characters.
     */
    static String truncateBlurb(final Context context, final String blurb) {
        final int maxBlurbLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

        if (blurb.length() > maxBlurbLength) {
            return blurb.substring(0, maxBlurbLength); }
        return blurb;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupSubtitle() {
        ActionBar actionBar = getActionBar();
        if(actionBar!=null) {
            actionBar.setSubtitle(SubtitleFormatter.format(getApplicationContext(),
                    getIntent(), getString(R.string.app_name)));
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupIcon(){
        ActionBar actionBar = getActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        try{
            Drawable icon=getPackageManager().getApplicationIcon(getCallingPackage());
            if (actionBar != null) actionBar.setIcon(icon);
        }catch (PackageManager.NameNotFoundException e){
            Log.w("IntentTask","An error occurred loading the host's icon", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupTitle(){
        CharSequence appName=null;
        try {
            // The title becomes the calling app's label; if the lookup fails, the activity keeps
            // its own title.
            appName=getPackageManager().getApplicationLabel(getPackageManager()
                .getApplicationInfo(getCallingPackage(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("IntentTask","Calling package couldn't be found", e);
        }
        if(appName!=null) {
            setTitle(appName);
        }
    }
    protected void showVariablePicker(int buttonId){
        // SparseIntArray returns 0 for an unknown key, so a button never passed to
        // linkButtonToEditText opens no picker.
        int editTextId= buttonToEditId.get(buttonId);
        if(editTextId!=0){
            VariableDialog.newInstance(editTextId, variables)
                    .show(getFragmentManager(), VariableDialog.TAG);
        }
   }
    @Override
    public void finish() {
        // When cancelled, nothing is set here, so the host sees whatever result was set before, by
        // default RESULT_CANCELED.
        if(!isCancelled()) {
            String blurb = getBlurb();

            Intent resultIntent = new Intent();

            Bundle config = buildBundle();
            // A subclass returns null to abort saving, and the activity then closes without
            // setting a result.
            if(config==null) {
                super.finish();
                return;
            }
            resultIntent.putExtra(
                    "com.twofortyfouram.locale.intent.extra.BUNDLE", config);
            blurb = truncateBlurb(this, blurb);

            // Sensitive variable names go into the config bundle itself, not the result intent,
            // and only when the host reports support for them.
            if (LocaleIntents.LocaleIntentExtras.supportsSensitiveVariables(this)) {
                List<String> sensitive=getSensitiveVariables();
                if(sensitive!=null&&sensitive.size()>0)
                {
                    LocaleIntents.LocaleIntentExtras
                            .setSensitiveVariables(config,
                                    sensitive.toArray(new String[sensitive.size()]));
                }
            }

            // Variables and the requested timeout are added only when the host's intent says it
            // supports them, and only when the subclass actually returns some.
            if(LocaleIntents.supportsVariables(getIntent().getExtras()))
            {
                List<String> vars=getVariables();

                if(vars!=null&&vars.size()>0){
                    LocaleIntents.addVariables(resultIntent,
                            vars.toArray(new String[vars.size()]));
                }

            }

            if (LocaleIntents.LocaleIntentExtras.supportsSynchronousExecution(
                    getIntent().getExtras()))
            {
                int timeout=getRequestedTimeout();
                // Zero, the default, or a negative timeout requests nothing.
                if(timeout>0) {
                    LocaleIntents.LocaleIntentExtras
                            .putRequestedTimeout(
                                    resultIntent,
                                    timeout);
                }
            }
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);


            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }
    @Override
    public void onVariableSelected(int txtId, String varName){
        EditText txt=editTexts.get(txtId);
        if(txt!=null){
            //Insertion caret or start of the selection
            int pos=txt.getSelectionStart();
            //If no selection, pos will be less than 0
            pos= Math.max(pos,0);
            // A variable chosen for an edit text whose id isn't registered is ignored.
            txt.getText().insert(pos, varName);
        }

    }
    protected void linkButtonToEditText(ImageButton button,EditText editText){

        buttonToEditId.put(button.getId(),editText.getId());

        editTexts.put(editText.getId(),editText);

    }
    protected abstract String getBlurb();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupTitle();

        // The intent and the stored bundle are checked before anything reads them. initPlugin runs
        // last, so the subclass sees a filled variable list and a title already set.
        PluginIntentChecker.checkIntent(getIntent());
        Bundle bundle=getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        PluginIntentChecker.checkBundle(bundle);

        // Host-supplied names come first, then the app's global variable names; each name is
        // passed as both constructor arguments of Variable.
        if (LocaleIntents.supportsVariables(getIntent().getExtras())) {
            String[] vars=LocaleIntents.getVariables(getIntent().getExtras());
            if (vars != null) {
                for (String varName : vars) {
                    variables.add(new Variable(varName, varName));
                }
            }
            String[] globalVariables=getResources().getStringArray(
                    R.array.global_variables);
            for (String varName : globalVariables) {
                variables.add(new Variable(varName, varName));
            }

        }
        initPlugin(savedInstanceState,bundle);


    }

    protected abstract void initPlugin(Bundle savedInstanceState, Bundle pluginConfig);
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        addMenuItems(menu);
        // Subtitle and icon are set here and not in onCreate, once the action bar exists; a theme
        // without one leaves them unset.
        setupSubtitle();
        setupIcon();
        return true;
    }
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        final int itemId = item.getItemId();

        if(android.R.id.home==itemId) {
            onUpPressed();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_dontsave == itemId) {
            // The flag is set before finish, so the overridden finish skips building a result.
            cancelled=true;
            finish();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_save == itemId) {
            // Save and up both close the screen only when the subclass reports valid input;
            // otherwise the screen stays open.
            if(isValid()) {
                finish();
            }
            return true;
        } else {
            return handleOtherMenuItem(item);
        }
    }
    protected void onUpPressed(){
        if(isValid()) {
            finish();
        }
    }


    /**
     * Pressing back neither saves nor closes the screen; leaving goes through up or the menu.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Get whether the current state of user input is valid/saveable.
     * @return false if the user input is invalid.
     */
    public abstract boolean isValid();

    protected boolean isPluginValid(Bundle result){
        return verifier.verify(result);
    }
    /**
     * These hooks return null, null and 0 by default, which finish reads as nothing to add;
     * subclasses override them to export variables or ask for a timeout.
     */
    protected List<String> getVariables(){
        return null;
    }
    protected List<String> getSensitiveVariables(){
        return null;
    }
    protected int getRequestedTimeout(){
        return 0;
    }


    protected abstract Bundle buildBundle();

    protected void addMenuItems(Menu menu) {
        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
    }

    protected boolean isCancelled() {
        return cancelled;
    }


    /**
     * Menu items other than home, save and discard fall through to the framework's default
     * handling.
     */
    protected boolean handleOtherMenuItem(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
