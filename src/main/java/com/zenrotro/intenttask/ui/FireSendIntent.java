/*
 * Edits the settings for one intent (action, category, data, MIME type, package, class, flags,
 * extras and target kind) and stores them as a plugin bundle. Values come in from saved bundles,
 * template broadcasts, picker dialogs and the file picker, and they all land in the same form
 * widgets. buildBundle reads those widgets back. Attaching a file runs a state flow: storage
 * permission, then a primary-storage grant, then an SD-card grant, then the document picker. Each
 * step pauses on a system dialog and resumes from onRequestPermissionsResult or onActivityResult,
 * with the pending request code carried in a parcelable flow context.
 */
package com.zenrotro.intenttask.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ExtraAdapter;
import adapter.ExtraTouchCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrotro.intenttask.R;

import intenttask.SendIntentVerifier;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.intent.ExtraItem;
import app.intent.ExtraType;
import app.intent.TaskSpec;

import permission.PermissionHelper;
import permission.PermissionHelperHost;

import app.ui.NamedItem;
import app.ui.PluginActivity;

import statemachine.Event;
import statemachine.Flow;
import statemachine.FlowBuilder;
import statemachine.FlowContext;
import statemachine.State;

import storage.UriGrant;
import storage.UriResolver;

/**
 * Acts as the listener for nearly all its own widgets and dialogs, so one instance handles clicks,
 * spinner selection, switch changes, text edits, picker results and permission results.
 */
public class FireSendIntent extends PluginActivity
        implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, ItemPickerDialog.OnItemPickedListener,
        LauncherPickerDialog.LauncherPickerListener, ViewTreeObserver.OnGlobalLayoutListener,
        ClassPickerDialog.ClassPickerListener, PermissionHelperHost,
        FlagsPickerDialog.FlagsPickerListener, TextWatcher {

    // A variable reference, optionally followed by an index in parentheses
    private static final String VARIABLE_PATTERN =
            "%[\\w&&[^_]]\\w*[\\w&&[^_]](?:\\([0-9]+\\)|(?:\\(%[\\w&&[^_]]\\w*[\\w&&[^_]]\\))?)";

    /**
     * The form widgets below are bound in initPlugin and read by buildBundle, getBlurb, isValid
     * and getSensitiveVariables, so those methods must not run before initPlugin.
     */
    private EditText action;
    private EditText category;
    private EditText data;
    private EditText mime;
    private EditText packageName;
    private EditText className;

    /**
     * Holds the editable extras; its contents go into the bundle and are saved and restored across
     * activity recreation.
     */
    private ExtraAdapter extraAdapter;
    private RecyclerView extraList;
    /**
     * Spinner whose items carry ids 0, 1 and 2 for activity, service and receiver targets; code
     * compares these ids rather than spinner positions.
     */
    private Spinner target;
    /**
     * When checked and enabled, getVariables and getRequestedTimeout switch to their
     * output-specific results.
     */
    private Switch outputSwitch;
    /**
     * Enabled only in some situations: onItemSelected, onCheckedChanged, onTextChanged and
     * onLauncherSelected each turn it on or off.
     */
    private Switch chooserSwitch;
    private EditText flags;
    private NestedScrollView scrollView;
    /**
     * Default shared preferences, read by TemplateReceiver to decide whether template help is
     * shown.
     */
    private SharedPreferences preferences;
    /**
     * Help texts keyed by language code, filled by TemplateReceiver and used once by the next
     * onResume, which then sets this back to null.
     */
    private Map<String, String> helpTexts;
    /**
     * Kept so onDestroy can dismiss the dialog if it is still showing.
     */
    private AlertDialog helpDialog;
    private ArrayAdapter<NamedItem> targetAdapter;
    /**
     * Created with the activity, registered in initPlugin and unregistered in onDestroy.
     */
    private TemplateReceiver templateReceiver = new TemplateReceiver();
    /**
     * Set when a new extra row is added; the next global layout consumes it and scrolls to the
     * bottom so the new row is visible.
     */
    private boolean scrollPending = false;
    /**
     * Built by initFlow and used for the whole file-attach sequence; its context holds the
     * PendingRequest of the attach in progress.
     */
    private Flow flow;
    /**
     * Final state reached when storage permission is denied; no enter handler is attached to it.
     */
    private State abortState = FlowBuilder.state("ABORT");
    /**
     * First state of the flow; entering it asks for storage permissions.
     */
    private State askPermissionState = FlowBuilder.state("ASK_PERMISSION");
    private State askPrimaryStorageState = FlowBuilder.state("ASK_PRIMARY_STORAGE");
    private State askSdStorageState = FlowBuilder.state("ASK_SD_STORAGE");
    private State showFilePickerState = FlowBuilder.state("SHOW_FILE_PICKER");
    /**
     * Events that move the flow between the states above; onActivityResult and
     * onRequestPermissionsResult fire them with the flow's current context.
     */
    private Event permissionGrantedTrigger = FlowBuilder.event();
    private Event permissionDeniedTrigger = FlowBuilder.event();
    private Event primaryStorageTrigger = FlowBuilder.event();
    private Event sdStorageTrigger = FlowBuilder.event();
    private Event filePickerTrigger = FlowBuilder.event();
    /**
     * Created in the constructor so getPermissionHelper can return it before initPlugin runs.
     */
    private PermissionHelper permissionHelper;
    /**
     * Created in initPlugin; looks up and saves the storage grants stored under the keys "defroot"
     * and "defsdcard".
     */
    private UriResolver storageAccess;


    /**
     * Flow context that records which file request is in progress: 1 fills the data field and 2
     * adds an extra. Because it is parcelable, a pending attach survives when the activity is
     * recreated.
     */
    private static class PendingRequest extends FlowContext {

        /**
         * Required by Parcelable; it rebuilds the context through the protected Parcel
         * constructor.
         */
        public static final Parcelable.Creator<PendingRequest> CREATOR =
                new Parcelable.Creator<PendingRequest>() {
                    @Override
                    public PendingRequest createFromParcel(Parcel in) {
                        return new PendingRequest(in);
                    }

                    @Override
                    public PendingRequest[] newArray(int size) {
                        return new PendingRequest[size];
                    }
                };
        /**
         * Passed to startActivityForResult by showFilePicker and to the permission request;
         * onActivityResult routes its answer by this value.
         */
        private int requestCode;

        public PendingRequest(int requestCode) {
            this.requestCode = requestCode;
        }

        @Override
        public int describeContents() {
            return super.describeContents();
        }

        /**
         * Writes the parent's fields before the request code, and the Parcel constructor reads
         * them back in that same order; changing either side alone would corrupt the restored
         * state.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.requestCode);
        }

        /**
         * Lets the parent read its fields from the parcel first, then reads the request code last,
         * matching writeToParcel.
         */
        protected PendingRequest(Parcel in) {
            super(in);
            requestCode = in.readInt();
        }

        public int getRequestCode() {
            return requestCode;
        }
    }


    /**
     * Passes SendIntentVerifier.class to the plugin base class. It creates the permission helper
     * here because the helper only needs this activity as its host.
     */
    public FireSendIntent() {
        super(SendIntentVerifier.class);
        permissionHelper = new PermissionHelper(this);
    }

    /**
     * Returns true when the flow may go on at once: a saved "defroot" grant is still valid, or the
     * request intent could not be built or started. Returns false after starting the system
     * dialog; its answer arrives in onActivityResult with code 4, which fires
     * primaryStorageTrigger.
     */
    private boolean requestPrimaryAccess() {
        UriGrant grant = storageAccess.getGrant("defroot");
        if (grant == null || !grant.isGranted(this)) {
            try {
                Intent intent = storageAccess.createRootAccessIntent(this);
                startActivityForResult(intent, 4);
                return false;
            } catch (Exception ex) {
                return true;
            }
        }
        return true;
    }

    /**
     * Same contract as requestPrimaryAccess, for the "defsdcard" grant and request code 5. Below
     * Android Q, and when createSdCardIntent gives null, no request is made and it returns true,
     * so the flow continues.
     */
    private boolean requestSdCardAccess() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        UriGrant grant = storageAccess.getGrant("defsdcard");
        if (grant == null || !grant.isGranted(this)) {
            Intent intent = storageAccess.createSdCardIntent(this);
            if (intent == null) {
                return true;
            }
            try {
                startActivityForResult(intent, 5);
                return false;
            } catch (Exception ex) {
                return true;
            }
        }
        return true;
    }

    /**
     * Wires the chain askPermission, then askPrimaryStorage, then askSdStorage, then
     * showFilePicker, and sends a permission denial to abortState. The enter handlers are attached
     * after build. This must run before flow.restoreState in initPlugin and before any flow.start.
     */
    private void initFlow() {
        flow = FlowBuilder.from(askPermissionState, "main").transit(
                permissionGrantedTrigger.to(askPrimaryStorageState)
                        .transit(primaryStorageTrigger.to(askSdStorageState)
                                .transit(sdStorageTrigger.finish(showFilePickerState)))
                , permissionDeniedTrigger.finish(abortState)).build();
        askPermissionState.whenEnter(this::onAskPermission);
        askPrimaryStorageState.whenEnter(this::onAskPrimaryStorage);
        askSdStorageState.whenEnter(this::onAskSdStorage);
        showFilePickerState.whenEnter(this::showFilePicker);
    }

    /**
     * If requestIfNeeded returns true the flow moves on at once. Otherwise the helper has asked
     * the user under the PendingRequest's code, and onRequestPermissionsResult later fires the
     * granted or denied event.
     */
    private void onAskPermission(State state, FlowContext params) {
        if (permissionHelper.requestIfNeeded(
                PermissionHelper.collect(PermissionHelper.storagePermissions()),
                FlowContext.cast(
                        params,
                        PendingRequest.class
                ).getRequestCode()
        )) {
            permissionGrantedTrigger.trigger(params);
        }
    }

    /**
     * A stored "primary_no_grant" flag means the user already cancelled this grant once, so the
     * step is skipped rather than asked again. The same skip happens when requestPrimaryAccess
     * reports nothing to wait for.
     */
    private void onAskPrimaryStorage(State state, FlowContext params) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("primary_no_grant", false)) {
            primaryStorageTrigger.trigger(params);
            return;
        }
        if (requestPrimaryAccess()) {
            primaryStorageTrigger.trigger(params);
        }
    }

    /**
     * Mirrors onAskPrimaryStorage for the SD-card grant, using the "sdcard_no_grant" flag written
     * when the user cancels the request with code 5.
     */
    private void onAskSdStorage(State state, FlowContext params) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sdcard_no_grant", false)) {
            sdStorageTrigger.trigger(params);
            return;
        }
        if (requestSdCardAccess()) {
            sdStorageTrigger.trigger(params);
        }
    }

    /**
     * Last step of the flow. It opens the document picker for any openable local file and uses the
     * pending request code, 1 or 2, so onActivityResult knows whether the result fills the data
     * field or becomes an extra.
     */
    private void showFilePicker(State state, FlowContext params) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(intent, FlowContext.cast(params, PendingRequest.class).getRequestCode());
    }


    /**
     * Lists common actions by their localized label, with the intent action string as each value.
     * Request id 1 tells onItemPicked to write the choice into the action field.
     */
    private void showActionPicker() {
        ArrayList<ItemPickerDialog.PickerItem> items = new ArrayList<>();
        items.add(new ItemPickerDialog.PickerItem(getString(R.string.share),
                Intent.ACTION_SEND));
        items.add(new ItemPickerDialog.PickerItem(getString(R.string.search),
                Intent.ACTION_SEARCH));
        items.add(new ItemPickerDialog.PickerItem(getString(R.string.insert),
                Intent.ACTION_INSERT));
        items.add(new ItemPickerDialog.PickerItem(getString(R.string.edit),
                Intent.ACTION_EDIT));
        items.add(new ItemPickerDialog.PickerItem(getString(R.string.get_content),
                Intent.ACTION_GET_CONTENT));
        items.add(new ItemPickerDialog.PickerItem(getString(R.string.delete),
                Intent.ACTION_DELETE));
        items.add(new ItemPickerDialog.PickerItem(getString(R.string.start),
                Intent.ACTION_MAIN));
        items.add(new ItemPickerDialog.PickerItem(getString(R.string.view),
                Intent.ACTION_VIEW));
        // The number 1 here is the picker request id that onItemPicked matches; it is not an
        // activity request code.
        ItemPickerDialog dialog = ItemPickerDialog.newInstance(items, 1, getString(R.string.action));
        dialog.show(getFragmentManager(), ItemPickerDialog.TAG);
    }

    /**
     * Builds the category list by reflection over every static String field of Intent whose name
     * starts with "CATEGORY_". The label comes from the field name: "CATEGORY_APP_BROWSER" loses
     * its 9-character prefix to give "APP_BROWSER", becomes "app browser" and then "App browser".
     * The field's value is the stored category.
     */
    private void showCategoryPicker() {
        ArrayList<ItemPickerDialog.PickerItem> items = new ArrayList<>();
        for (Field field : Intent.class.getDeclaredFields()) {
            if (field.getName().startsWith("CATEGORY_") &&
                    field.getType().equals(String.class)) {
                try {
                    String name = field.getName().substring(9).toLowerCase(java.util.Locale.ENGLISH).replace("_", " ");
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                    // field.get(null) reads a static field; fields that cannot be read are skipped
                    // by the empty catch.
                    items.add(new ItemPickerDialog.PickerItem(name, (String) field.get(null)));
                } catch (IllegalAccessException ex) {
                }
            }
        }
        // Request id 2 makes onItemPicked put the chosen value into the category field.
        ItemPickerDialog dialog = ItemPickerDialog.newInstance(items, 2, getString(R.string.category));
        dialog.show(getFragmentManager(), ItemPickerDialog.TAG);
    }

    /**
     * The chosen flags come back through setFlagsValue.
     */
    private void showFlagsPicker() {
        FlagsPickerDialog dialog = new FlagsPickerDialog();
        dialog.show(getFragmentManager(), FlagsPickerDialog.class.getName());
    }

    /**
     * Fixed list of MIME types, where each entry is both label and value. Request id 3 makes
     * onItemPicked fill the MIME field.
     */
    private void showMimePicker() {
        ArrayList<ItemPickerDialog.PickerItem> items = new ArrayList<>();
        items.add(new ItemPickerDialog.PickerItem("*/*"));
        items.add(new ItemPickerDialog.PickerItem("application/*"));
        items.add(new ItemPickerDialog.PickerItem("application/octet-stream"));
        items.add(new ItemPickerDialog.PickerItem("application/x-www-form-urlencoded"));
        items.add(new ItemPickerDialog.PickerItem("application/zip"));
        items.add(new ItemPickerDialog.PickerItem("audio/*"));
        items.add(new ItemPickerDialog.PickerItem("image/*"));
        items.add(new ItemPickerDialog.PickerItem("image/jpeg"));
        items.add(new ItemPickerDialog.PickerItem("image/png"));
        items.add(new ItemPickerDialog.PickerItem("text/*"));
        items.add(new ItemPickerDialog.PickerItem("text/plain"));
        items.add(new ItemPickerDialog.PickerItem("text/html"));
        items.add(new ItemPickerDialog.PickerItem("text/xml"));
        items.add(new ItemPickerDialog.PickerItem("video/*"));
        ItemPickerDialog dialog = ItemPickerDialog.newInstance(items, 3, getString(R.string.mime));
        dialog.show(getFragmentManager(), ItemPickerDialog.TAG);
    }

    /**
     * Rejects the form, with a toast, when a class is set without a package, or when a named extra
     * has an empty value or a value that its type cannot parse and that is not a variable
     * reference. Extras with an empty name are not checked at all. Types without a case, such as
     * STRING, accept any non-empty value.
     */
    @Override
    public boolean isValid() {
        // A class name alone is refused because the class picker and an explicit component both
        // need the package.
        if (!className.getText().toString().isEmpty() &&
                packageName.getText().toString().isEmpty()) {
            Toast.makeText(this, R.string.classname_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        int count = extraAdapter.getItemCount();
        for (int i = 0; i < count; ++i) {
            ExtraItem item = extraAdapter.getItem(i);
            if (item != null && !TextUtils.isEmpty(item.getName())) {

                // Any named extra needs a value, whatever its type.
                if (item.getValue().isEmpty()) {
                    Toast.makeText(this, getString(R.string.extra_not_valid,
                            item.getName()), Toast.LENGTH_LONG).show();
                    return false;
                }
                try {
                    switch (item.getType()) {
                        // Each scalar numeric case tries the matching parser and falls back to the
                        // variable pattern. For example, INT "42" parses, "%count" matches the
                        // pattern, and "4.2" fails both, so it is rejected.
                        case INT:
                            try {
                                Integer.parseInt(item.getValue());
                            } catch (Exception ex) {
                                if (!item.getValue().matches(VARIABLE_PATTERN)) {
                                    Toast.makeText(this, getString(R.string.extra_not_valid,
                                            item.getName()), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                            break;
                        case LONG:
                            try {
                                Long.parseLong(item.getValue());
                            } catch (Exception ex) {
                                if (!item.getValue().matches(VARIABLE_PATTERN)) {
                                    Toast.makeText(this, getString(R.string.extra_not_valid,
                                            item.getName()), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                            break;
                        case FLOAT:
                            try {
                                Float.parseFloat(item.getValue());
                            } catch (Exception ex) {
                                if (!item.getValue().matches(VARIABLE_PATTERN)) {
                                    Toast.makeText(this, getString(R.string.extra_not_valid,
                                            item.getName()), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                            break;
                        case DOUBLE:
                            try {
                                Double.parseDouble(item.getValue());
                            } catch (Exception ex) {
                                if (!item.getValue().matches(VARIABLE_PATTERN)) {
                                    Toast.makeText(this, getString(R.string.extra_not_valid,
                                            item.getName()), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                            break;
                        // Byte.parseByte only takes -128 to 127, so "200" fails to parse and is
                        // rejected unless it is a variable reference.
                        case BYTE:
                            try {
                                Byte.parseByte(item.getValue());
                            } catch (Exception ex) {
                                if (!item.getValue().matches(VARIABLE_PATTERN)) {
                                    Toast.makeText(this, getString(R.string.extra_not_valid,
                                            item.getName()), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                            break;
                        case SHORT:
                            try {
                                Short.parseShort(item.getValue());
                            } catch (Exception ex) {
                                if (!item.getValue().matches(VARIABLE_PATTERN)) {
                                    Toast.makeText(this, getString(R.string.extra_not_valid,
                                            item.getName()), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                            break;
                        case BOOL:
                            try {
                                Boolean.parseBoolean(item.getValue());
                            } catch (Exception ex) {
                                if (!item.getValue().matches(VARIABLE_PATTERN)) {
                                    Toast.makeText(this, getString(R.string.extra_not_valid,
                                            item.getName()), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                            break;
                        case URI:
                            try {
                                Uri uri = Uri.parse(item.getValue());
                                // A value with no scheme, e.g. "foo", is rejected unless it is a
                                // variable. Uri.parse does not throw on malformed text.
                                if ((uri.getScheme() == null || uri.getScheme().isEmpty())
                                        && !item.getValue().matches(VARIABLE_PATTERN)) {
                                    Toast.makeText(this, getString(R.string.extra_not_valid,
                                            item.getName()), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            } catch (Exception ex) {
                                if (!item.getValue().matches(VARIABLE_PATTERN)) {
                                    Toast.makeText(this, getString(R.string.extra_not_valid,
                                            item.getName()), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                            break;
                        // Array values are comma-separated, and each element must parse or be a
                        // variable on its own: "1,%num,3" passes, while "1,x,3" fails at "x".
                        // String.split drops trailing empty elements, so "1,2," is checked as "1"
                        // and "2". No spaces are trimmed, so " 2" fails Integer.parseInt and must
                        // match the pattern.
                        case INT_ARRAY:
                            String[] vias = item.getValue().split(",");
                            for (String s : vias) {
                                try {
                                    Integer.parseInt(s);
                                    continue;
                                } catch (NumberFormatException ex) {
                                }
                                if (s.matches(VARIABLE_PATTERN)) {
                                    continue;
                                }
                                Toast.makeText(this, getString(R.string.extra_not_valid,
                                                item.getName()),
                                        Toast.LENGTH_LONG).show();
                                return false;
                            }
                            break;
                        case LONG_ARRAY:
                            String[] vlas = item.getValue().split(",");
                            for (String s : vlas) {
                                try {
                                    Long.parseLong(s);
                                    continue;
                                } catch (NumberFormatException ex) {
                                }
                                if (s.matches(VARIABLE_PATTERN)) {
                                    continue;
                                }
                                Toast.makeText(this, getString(R.string.extra_not_valid,
                                                item.getName()),
                                        Toast.LENGTH_LONG).show();
                                return false;
                            }
                            break;
                        case FLOAT_ARRAY:
                            String[] vfas = item.getValue().split(",");
                            for (String s : vfas) {
                                try {
                                    Float.parseFloat(s);
                                    continue;
                                } catch (NumberFormatException ex) {
                                }
                                if (s.matches(VARIABLE_PATTERN)) {
                                    continue;
                                }
                                Toast.makeText(this, getString(R.string.extra_not_valid,
                                                item.getName()),
                                        Toast.LENGTH_LONG).show();
                                return false;
                            }
                            break;
                        case DOUBLE_ARRAY:
                            String[] vdas = item.getValue().split(",");
                            for (String s : vdas) {
                                try {
                                    Double.parseDouble(s);
                                    continue;
                                } catch (NumberFormatException ex) {
                                }
                                if (s.matches(VARIABLE_PATTERN)) {
                                    continue;
                                }
                                Toast.makeText(this, getString(R.string.extra_not_valid,
                                                item.getName()),
                                        Toast.LENGTH_LONG).show();
                                return false;
                            }
                            break;
                        // Every element must fit in a byte, so "10,300" is rejected at "300"
                        // unless that element is a variable.
                        case BYTE_ARRAY:
                            String[] vbas = item.getValue().split(",");
                            for (String s : vbas) {
                                try {
                                    Byte.parseByte(s);
                                    continue;
                                } catch (NumberFormatException ex) {
                                }
                                if (s.matches(VARIABLE_PATTERN)) {
                                    continue;
                                }
                                Toast.makeText(this, getString(R.string.extra_not_valid,
                                                item.getName()),
                                        Toast.LENGTH_LONG).show();
                                return false;
                            }
                            break;
                        case SHORT_ARRAY:
                            String[] vsas = item.getValue().split(",");
                            for (String s : vsas) {
                                try {
                                    Short.parseShort(s);
                                    continue;
                                } catch (NumberFormatException ex) {
                                }
                                if (s.matches(VARIABLE_PATTERN)) {
                                    continue;
                                }
                                Toast.makeText(this, getString(R.string.extra_not_valid,
                                                item.getName()),
                                        Toast.LENGTH_LONG).show();
                                return false;
                            }
                            break;
                        case BOOL_ARRAY:
                            String[] vbools = item.getValue().split(",");
                            for (String s : vbools) {
                                try {
                                    Boolean.parseBoolean(s);
                                    continue;
                                } catch (Exception ex) {
                                }
                                if (s.matches(VARIABLE_PATTERN)) {
                                    continue;
                                }
                                Toast.makeText(this, getString(R.string.extra_not_valid,
                                                item.getName()),
                                        Toast.LENGTH_LONG).show();
                                return false;
                            }
                            break;
                        case URI_ARRAY:
                            // Each element needs a scheme or is a variable.
                            String[] vuris = item.getValue().split(",");
                            for (String s : vuris) {
                                Uri vuri = Uri.parse(s);
                                if ((vuri.getScheme() == null || vuri.getScheme().isEmpty())
                                        && !s.matches(VARIABLE_PATTERN)) {
                                    Toast.makeText(this, getString(R.string.extra_not_valid,
                                                    item.getName()),
                                            Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }
                            break;
                    }
                } catch (Exception ex) {
                }
            }
        }
        return true;
    }

    /**
     * Picking a launcher fixes the target package, so the chooser is switched off, as
     * onTextChanged would do for a typed package.
     */
    @Override
    public void onLauncherSelected(String pkgName) {
        packageName.setText(pkgName);
        chooserSwitch.setEnabled(false);
    }

    /**
     * requestId is the id passed to ItemPickerDialog.newInstance: 1 for action, 2 for category, 3
     * for MIME. Any other id is ignored.
     */
    @Override
    public void onItemPicked(ItemPickerDialog.PickerItem item, int requestId) {
        switch (requestId) {
            case 1:
                action.setText(item.getValue());
                break;
            case 2:
                category.setText(item.getValue());
                break;
            case 3:
                mime.setText(item.getValue());
                break;
        }
    }

    /**
     * The import item opens a web page in a new, cleared task. EXTRA_APPLICATION_ID tags the
     * browser request with this app's package. resolveActivity avoids starting an intent no app
     * can handle. Every item is still passed on to the base class.
     */
    @Override
    protected boolean handleOtherMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.importIntent) {
            Intent importIntent = new Intent(Intent.ACTION_VIEW);
            importIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            importIntent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
            importIntent.setData(Uri.parse("https://apps.example/intents.html"));
            if (importIntent.resolveActivity(getPackageManager()) != null)
                startActivity(importIntent);
        }
        return super.handleOtherMenuItem(item);
    }

    /**
     * The summary uses the action and target name when an action is set. Otherwise it uses the
     * package, and if that is empty too, the target name in the same template.
     */
    @Override
    protected String getBlurb() {
        if (!action.getText().toString().isEmpty()) {
            return getString(R.string.blurb_send_intent_var1, action.getText().toString(),
                    ((NamedItem) target.getSelectedItem()).getName());
        }
        if (!packageName.getText().toString().isEmpty()) {
            return getString(R.string.blurb_send_intent_var2, packageName.getText().toString());
        }
        return getString(R.string.blurb_send_intent_var2, ((NamedItem) target.getSelectedItem()).getName());
    }

    /**
     * Codes 1 and 2 are file-picker results from showFilePicker. Codes 4 and 5 are storage grant
     * results from requestPrimaryAccess and requestSdCardAccess. Each branch fires its flow event
     * whether the result was OK, cancelled or empty, so the flow is never left waiting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri datafile = data.getData();

                    if (datafile != null) {
                        // this.data is the data EditText, which is shadowed here by the result
                        // Intent parameter named data.
                        this.data.setText(datafile.toString());
                    }
                }
            }
            filePickerTrigger.trigger(flow.getContext());
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri datafile = data.getData();

                    if (datafile != null) {
                        // Set before the extra is added so the layout pass that shows the new row
                        // scrolls down to it.
                        scrollPending = true;
                        // The file becomes EXTRA_STREAM when sharing non-text content. For
                        // example, action SEND with MIME "image/png" gives a URI extra under
                        // EXTRA_STREAM, while "text/plain" contains "text" and gives an unnamed
                        // URI extra the user must name.
                        if (action.getText().toString().equals(Intent.ACTION_SEND)
                                && !mime.getText().toString().contains("text")) {
                            extraAdapter.add(
                                    new ExtraItem(ExtraType.URI, Intent.EXTRA_STREAM, datafile.toString())
                            );
                        } else if (action.getText().toString().equals(Intent.ACTION_SEND_MULTIPLE)
                                && !mime.getText().toString().contains("text")) {
                            extraAdapter.add(
                                    new ExtraItem(ExtraType.URI_ARRAY, Intent.EXTRA_STREAM, datafile.toString())
                            );
                        } else {
                            extraAdapter.add(
                                    new ExtraItem(ExtraType.URI, "", datafile.toString())
                            );
                        }
                    }
                }
            }
            filePickerTrigger.trigger(flow.getContext());
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                // The grant is saved only on OK. A cancel stores "primary_no_grant" so
                // onAskPrimaryStorage skips this request from now on. Other result codes do
                // neither.
                storageAccess.saveGrant(this, "defroot", data);
            }
            if (resultCode == RESULT_CANCELED) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("primary_no_grant", true).apply();
            }
            // The flow moves on to the SD-card step even if no grant was given.
            primaryStorageTrigger.trigger(flow.getContext());
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                storageAccess.saveGrant(this, "defsdcard", data);
            }
            if (resultCode == RESULT_CANCELED) {
                // The cancel flag is persisted in default preferences, so the SD-card request is
                // not shown again in later sessions either.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sdcard_no_grant", true).apply();
            }
            sdStorageTrigger.trigger(flow.getContext());
        }
    }

    /**
     * Registered only on the output switch. Output on forces the chooser off. Output off
     * re-enables it only for the activity target (id 0) with an empty package; for example, a
     * service target keeps it disabled.
     */
    @Override
    public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
        if (isChecked) {
            chooserSwitch.setEnabled(false);
        } else {
            chooserSwitch.setEnabled(((NamedItem) target.getSelectedItem()).getId() == 0
                    && packageName.getText().length() == 0);
        }
    }

    /**
     * Picker buttons open their dialogs and the file buttons start the attach flow. Any id not
     * listed here is a variable button linked to a field in initPlugin and goes to
     * showVariablePicker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonAction:
                showActionPicker();
                break;
            case R.id.imageButtonCategory:
                showCategoryPicker();
                break;
            case R.id.imageButtonMime:
                showMimePicker();
                break;
            case R.id.imageButtonPackage: {
                // Finding launchers needs an action to query with, so an empty action field stops
                // here with a toast.
                if (action.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.select_action_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                LauncherPickerDialog dialog = LauncherPickerDialog.newInstance(action.getText().toString(),
                        category.getText().toString(), mime.getText().toString());
                // Added through a transaction and removed again in onPickerDismissed.
                getFragmentManager().beginTransaction()
                        .add(dialog, LauncherPickerDialog.class.getName()).commit();
                break;
            }
            case R.id.imageButtonClass: {
                // Classes are listed per package, so the package field must be filled first.
                if (packageName.getText().toString().isEmpty()) {
                    Toast.makeText(this, R.string.select_class_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                ClassPickerDialog dialog = ClassPickerDialog.newInstance(
                        action.getText().toString(),
                        category.getText().toString(),
                        packageName.getText().toString(),
                        mime.getText().toString()
                );
                getFragmentManager().beginTransaction()
                        .add(dialog, ClassPickerDialog.class.getName()).commit();
                break;
            }
            case R.id.imageButtonDataFile:
                // Request 1 sends the picked file to the data field. The flow starts at the
                // permission step each time, though earlier answers may let steps pass at once.
                flow.start(new PendingRequest(1));
                break;
            case R.id.imageButtonExtraFile:
                // Request 2 turns the picked file into an extra in onActivityResult.
                flow.start(new PendingRequest(2));
                break;
            case R.id.imageButtonAddExtra:
                scrollPending = true;
                // Sharing plain text gets a ready EXTRA_TEXT string row with an empty value; every
                // other case adds a blank row.
                if ((action.getText().toString().equals(Intent.ACTION_SEND)
                        || action.getText().toString().equals(Intent.ACTION_SEND_MULTIPLE))
                        && mime.getText().toString().equals("text/plain")) {
                    extraAdapter.add(
                            new ExtraItem(ExtraType.STRING, Intent.EXTRA_TEXT, "")
                    );
                } else {
                    extraAdapter.add(new ExtraItem());
                }
                break;
            case R.id.imageButtonFlags:
                showFlagsPicker();
                break;
            default:
                showVariablePicker(v.getId());
                break;
        }
    }

    /**
     * Dismisses a showing help dialog so its window does not outlive the activity. The listener
     * and receiver removals are wrapped separately so a failure in one does not skip the other.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (helpDialog != null && helpDialog.isShowing()) {
            helpDialog.dismiss();
        }
        try {
            extraList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } catch (Exception ex) {
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(templateReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Layout fires often; the flag limits scrolling to one pass after each added extra. It is
     * cleared before scrolling in case the scroll itself triggers another layout.
     */
    @Override
    public void onGlobalLayout() {
        if (scrollPending) {
            scrollPending = false;
            scrollView.fullScroll(View.FOCUS_DOWN);
        }
    }

    /**
     * Reads the id of the selected item instead of using position: 0 activity enables both
     * switches, 1 service disables both, and 2 receiver allows output but not the chooser. Other
     * ids change nothing.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        int targetId = ((NamedItem) target.getSelectedItem()).getId();
        switch (targetId) {
            case 0:
                outputSwitch.setEnabled(true);
                chooserSwitch.setEnabled(true);
                break;
            case 1:
                outputSwitch.setEnabled(false);
                chooserSwitch.setEnabled(false);
                break;
            case 2:
                outputSwitch.setEnabled(true);
                chooserSwitch.setEnabled(false);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Any denied permission aborts the flow. If all are granted, including an empty result array,
     * the flow moves to the primary-storage step. The request code is not checked because only the
     * flow asks for permissions here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionDeniedTrigger.trigger(flow.getContext());
                return;
            }
        }
        permissionGrantedTrigger.trigger(flow.getContext());
    }

    @Override
    protected void addMenuItems(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_with_import, menu);
    }

    /**
     * Shows template help once, in the device language or else in English, after TemplateReceiver
     * stored it. helpTexts is cleared afterwards, so later resumes do not show it again, even when
     * no text was found.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (helpTexts != null) {
            String lang = java.util.Locale.getDefault().getLanguage();
            String helpText = helpTexts.get(lang);
            if (helpText == null) {
                helpText = helpTexts.get("en");
            }
            if (helpText != null) {
                helpDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.help)
                        .setMessage(helpText)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
                helpDialog.show();
            }
            helpTexts = null;
        }
    }

    /**
     * The extras and flow state go into the bundle so a pending file request and its code survive
     * recreation; initPlugin restores both when savedInstanceState is set.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        extraAdapter.saveState(outState);
        flow.saveState(outState);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Registered on the package field: any text there disables the chooser, and clearing it
     * enables the chooser again. The target and output switch are not consulted here.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s == null || s.length() == 0) {
            chooserSwitch.setEnabled(true);
        } else {
            chooserSwitch.setEnabled(false);
        }
    }

    /**
     * Removes the picker fragment that onClick added with a transaction.
     */
    @Override
    public void onPickerDismissed(Fragment fragment) {
        getFragmentManager().beginTransaction().remove(fragment).commit();
    }

    @Override
    public void setClassName(String clazz) {
        className.setText(clazz);
    }

    /**
     * The target is passed as its id, 0 to 2, and extras as the adapter's list; the bundle keys
     * used here are the ones initPlugin reads back.
     */
    @Override
    protected Bundle buildBundle() {
        return SendIntentVerifier.create(action.getText().toString(),
                category.getText().toString(), data.getText().toString(),
                mime.getText().toString(), packageName.getText().toString(),
                className.getText().toString(), ((NamedItem) target.getSelectedItem()).getId(),
                outputSwitch.isChecked(), chooserSwitch.isChecked(), flags.getText().toString(),
                extraAdapter.getExtras());
    }

    /**
     * With output active, exposes %itvars() and, for activity targets only, %itdata(). Each entry
     * is the variable name, a newline, the title, a newline and a description, which is empty for
     * %itdata. Otherwise it uses the base class list.
     */
    @Override
    protected List<String> getVariables() {
        if (outputSwitch.isChecked() && outputSwitch.isEnabled()) {
            ArrayList<String> vars = new ArrayList<>();
            vars.add("%itvars()\n" + getString(R.string.itvars_title)
                    + "\n" + getString(R.string.itvars_desc));
            if (((NamedItem) target.getSelectedItem()).getId() == 0) {
                vars.add("%itdata()\n" + getString(R.string.itdata_title) + "\n");
            }
            return vars;
        }
        return super.getVariables();
    }

    /**
     * Lists the bundle keys of each non-empty field, the same keys initPlugin reads. Empty fields
     * are left out, and extras count only when the adapter returns at least one.
     */
    @Override
    protected List<String> getSensitiveVariables() {
        ArrayList<String> vars = new ArrayList<>();
        if (!action.getText().toString().isEmpty()) {
            vars.add("com.zenrotro.intenttask.extra.ACTION");
        }
        if (!category.getText().toString().isEmpty()) {
            vars.add("com.zenrotro.intenttask.extra.CATEGORY");
        }
        if (!data.getText().toString().isEmpty()) {
            vars.add("com.zenrotro.intenttask.extra.DATA");
        }
        if (!mime.getText().toString().isEmpty()) {
            vars.add("com.zenrotro.intenttask.extra.MIME");
        }
        if (!packageName.getText().toString().isEmpty()) {
            vars.add("com.zenrotro.intenttask.extra.PACKAGE");
        }
        if (!className.getText().toString().isEmpty()) {
            vars.add("com.zenrotro.intenttask.extra.CLASS");
        }
        if (!flags.getText().toString().isEmpty()) {
            vars.add("com.zenrotro.intenttask.extra.FLAGS");
        }
        if (extraAdapter.getExtras().size() > 0) {
            vars.add("com.zenrotro.intenttask.extra.EXTRAS");
        }
        return vars;
    }

    @Override
    protected int getRequestedTimeout() {
        // The host is asked to wait for the result when output is active.
        if (outputSwitch.isChecked() && outputSwitch.isEnabled()) {
            // Output is enabled only for activity and receiver targets, so a service target keeps
            // the base class timeout.
            return 30000;
        }
        return super.getRequestedTimeout();
    }

    /**
     * Binds the views and listeners, builds the adapters, registers the template receiver, then
     * creates storageAccess and the flow. It fills the form last, so the listeners already react
     * to the loaded values. A new launch reads a valid plugin bundle; a recreation restores the
     * saved extras and flow instead.
     */
    @Override
    protected void initPlugin(Bundle savedInstanceState, Bundle bundle) {
        setContentView(R.layout.fire_send_intent_activity);
        extraList = findViewById(R.id.extraList);
        action = findViewById(R.id.editTextAction);
        category = findViewById(R.id.editTextCategory);
        data = findViewById(R.id.editTextData);
        mime = findViewById(R.id.editTextMime);
        packageName = findViewById(R.id.editTextPackage);
        // Registered before the package is loaded from the bundle, so setting the saved package
        // also updates the chooser switch.
        packageName.addTextChangedListener(this);
        className = findViewById(R.id.editTextClass);
        target = findViewById(R.id.spinnerTarget);
        outputSwitch = findViewById(R.id.switchOutput);
        // Same ordering reason: a saved output value set later also disables the chooser through
        // onCheckedChanged.
        outputSwitch.setOnCheckedChangeListener(this);
        chooserSwitch = findViewById(R.id.useChooser);
        scrollView = findViewById(R.id.scrollView);
        flags = findViewById(R.id.editTextFlags);

        findViewById(R.id.imageButtonAction).setOnClickListener(this);
        findViewById(R.id.imageButtonFlags).setOnClickListener(this);
        findViewById(R.id.imageButtonCategory).setOnClickListener(this);
        findViewById(R.id.imageButtonMime).setOnClickListener(this);
        findViewById(R.id.imageButtonPackage).setOnClickListener(this);
        findViewById(R.id.imageButtonClass).setOnClickListener(this);
        findViewById(R.id.imageButtonAddExtra).setOnClickListener(this);
        findViewById(R.id.imageButtonDataFile).setOnClickListener(this);
        findViewById(R.id.imageButtonExtraFile).setOnClickListener(this);

        // Each variable button is linked to its field, and its click reaches onClick's default
        // branch, which opens the variable picker.
        ImageButton button = findViewById(R.id.imageButtonActionVar);
        linkButtonToEditText(button, action);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonFlagsVar);
        linkButtonToEditText(button, flags);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonCategoryVar);
        linkButtonToEditText(button, category);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonPackageVar);
        linkButtonToEditText(button, packageName);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonClassVar);
        linkButtonToEditText(button, className);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonDataFileVar);
        linkButtonToEditText(button, data);
        button.setOnClickListener(this);

        button = findViewById(R.id.imageButtonMimeVar);
        linkButtonToEditText(button, mime);
        button.setOnClickListener(this);

        // The ids given here (0 activity, 1 service, 2 receiver) are the values stored in the
        // bundle and compared throughout this class.
        NamedItem[] targetItems = new NamedItem[]{new NamedItem(getString(R.string.target_activity), 0),
                new NamedItem(getString(R.string.target_service), 1),
                new NamedItem(getString(R.string.target_receiver), 2)
        };
        targetAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                targetItems);
        targetAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        target.setAdapter(targetAdapter);
        target.setOnItemSelectedListener(this);

        LinearLayoutManager lm = new LinearLayoutManager(this);
        extraList.setLayoutManager(lm);
        extraList.setHasFixedSize(false);
        // Nested scrolling is off because the list sits inside the NestedScrollView, which does
        // all scrolling; onGlobalLayout scrolls that outer view.
        extraList.setNestedScrollingEnabled(false);
        extraAdapter = new ExtraAdapter(this);
        extraList.setAdapter(extraAdapter);
        // Attaches swipe and drag handling from ExtraTouchCallback to the extras list.
        new ItemTouchHelper(new ExtraTouchCallback(extraAdapter)).attachToRecyclerView(extraList);
        extraList.getViewTreeObserver().addOnGlobalLayoutListener(this);
        DividerItemDecoration decorator =
                new DividerItemDecoration(extraList.getContext(),
                        lm.getOrientation());
        extraList.addItemDecoration(decorator);
        IntentFilter filter = new IntentFilter("com.zenrotro.intenttask.action.TEMPLATE");
        // Local broadcasts with this action fill the form from a template through
        // TemplateReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(templateReceiver, filter);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        storageAccess = new UriResolver(this);
        // Must run before flow.restoreState below, since that restores into the flow built here.
        initFlow();

        if (savedInstanceState == null) {

            if (isPluginValid(bundle)) {
                int targetId = bundle.getInt("com.zenrotro.intenttask.extra.TARGET");
                // The saved target id is turned back into a spinner position, so the order of
                // targetItems can change without breaking saved bundles.
                target.setSelection(NamedItem.findPositionById(targetAdapter, targetId));
                action.setText(bundle.getString("com.zenrotro.intenttask.extra.ACTION"));
                category.setText(bundle.getString("com.zenrotro.intenttask.extra.CATEGORY"));
                data.setText(bundle.getString("com.zenrotro.intenttask.extra.DATA"));
                mime.setText(bundle.getString("com.zenrotro.intenttask.extra.MIME"));
                packageName.setText(bundle.getString("com.zenrotro.intenttask.extra.PACKAGE"));
                className.setText(bundle.getString("com.zenrotro.intenttask.extra.CLASS"));
                outputSwitch.setChecked(bundle.getBoolean("com.zenrotro.intenttask.extra.OUTPUT"));
                chooserSwitch.setChecked(bundle.getBoolean("com.zenrotro.intenttask.extra.CHOOSER"));
                flags.setText(bundle.getString("com.zenrotro.intenttask.extra.FLAGS"));
                // Extras are stored as strings and parsed one by one with ExtraItem.fromString
                // before being added together.
                ArrayList<String> savedExtras = bundle.getStringArrayList("com.zenrotro.intenttask.extra.EXTRAS");
                if (savedExtras != null) {
                    ArrayList<ExtraItem> extras = new ArrayList<>();
                    for (String s : savedExtras) {
                        extras.add(ExtraItem.fromString(s));
                    }
                    extraAdapter.addAll(extras);
                }
            }
        } else {
            // Extras come from the instance state, not the bundle, so unsaved edits survive
            // recreation.
            extraAdapter.restoreState(savedInstanceState);
            flow.restoreState(savedInstanceState);
        }
    }

    @Override
    public PermissionHelper getPermissionHelper() {
        return permissionHelper;
    }

    /**
     * Called by the flags picker. Locale.US keeps the digits ASCII whatever the device locale, so
     * 268435456 is stored as "268435456".
     */
    @Override
    public void setFlagsValue(int value) {
        flags.setText(String.format(java.util.Locale.US,"%d", value));
    }

    /**
     * Overwrites the form with a received TaskSpec, as a user would. Extras are cleared before the
     * template's extras are added, so they are replaced rather than merged. Help texts are kept
     * for the next onResume only while "show_help" is true, which is its default.
     */
    private class TemplateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter already limits deliveries to this action; the check also covers any other
            // way onReceive might be called.
            if ("com.zenrotro.intenttask.action.TEMPLATE".equals(intent.getAction())) {
                TaskSpec spec =
                        intent.getParcelableExtra("template");
                if (spec != null) {
                    action.setText(spec.getAction());
                    mime.setText(spec.getMime());
                    data.setText(spec.getData());
                    category.setText(spec.getCategory());
                    outputSwitch.setChecked(spec.isOutput());
                    chooserSwitch.setChecked(spec.isChooser());
                    extraAdapter.clear();
                    extraAdapter.addAll(spec.getExtras());
                    packageName.setText(spec.getPackageName());
                    className.setText(spec.getClassName());
                    target.setSelection(
                            NamedItem.findPositionById(targetAdapter, spec.getTarget())
                    );
                    if (preferences.getBoolean("show_help", true)) {
                        helpTexts = spec.getHelps();
                    }
                }
            }
        }
    }
}
