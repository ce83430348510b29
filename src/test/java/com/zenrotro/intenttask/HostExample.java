package com.zenrotro.intenttask;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenrotro.intenttask.ui.FireSendIntent;
import com.zenrotro.intenttask.ui.MainActivity;
import com.zenrotro.intenttask.ui.QueryReceivedIntentActivity;
import com.zenrotro.intenttask.ui.ShareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;

import app.intent.ExtraType;

import static org.robolectric.Shadows.shadowOf;

/**
 * The automation host's part of the plug-in protocol (not a test): edit a Send Intent action and
 * fire it, then edit a received-intent condition and query it.
 * Run with: mvn test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * Every action and extra name below is one of these two prefixes followed by its own name.
     */
    private static final String LOCALE = "com.twofortyfouram.locale.intent.";
    private static final String TASKER = "net.dinglisch.android.tasker.extras.";
    // 2, 4: returns variables; 8: replaces them at fire time; 16: relevant variables; 32: waits
    private static final int CAPABILITIES = 2 | 4 | 8 | 16 | 32;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    private int resultCode;
    private Bundle resultExtras;

    /** Opens an editor for result, as the host does. */
    private Activity edit(Class<? extends Activity> editor, String action) {
        // The capabilities go on the intent that opens the editor, because the editor reads them
        // from there.
        host.startActivityForResult(new Intent(LOCALE + "action." + action).setClass(app, editor)
                .putExtra(TASKER + "HOST_CAPABILITIES", CAPABILITIES), 1);
        // Robolectric only records the start, so the editor is built by hand from the recorded
        // intent and sees its extras.
        return Robolectric.buildActivity(editor, shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Saves through the save menu item; the host keeps the BUNDLE and shows the BLURB. */
    private Bundle save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.twofortyfouram_locale_menu_save);
        Intent result = shadowOf(editor).getResultIntent();
        Bundle bundle = result.getBundleExtra(LOCALE + "extra.BUNDLE");
        System.out.println("BLURB: " + result.getStringExtra(LOCALE + "extra.BLURB") + "\nBUNDLE: " + bundle);
        return bundle;
    }

    private static void type(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An ordered broadcast to the app, starting from -1 (ok): returns its result code, keeps its
     * result extras.
     */
    private int send(Intent intent) {
        // setPackage keeps the broadcast within this app. The anonymous receiver runs last in the
        // ordered chain, so it reads what the app's receivers left.
        app.sendOrderedBroadcast(intent.setPackage(app.getPackageName()), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                resultCode = getResultCode();
                // true returns an empty bundle when no receiver set extras, so resultExtras is not
                // null after a send.
                resultExtras = getResultExtras(true);
            }
        }, null, -1, null, null);
        // Ordered broadcasts are delivered through the main looper. Without idling, resultCode
        // would still hold the previous value.
        idle();
        return resultCode;
    }

    @Test
    public void host() {
        ShadowSettings.setCanDrawOverlays(true); // the app may start activities

        // 1. An action: Send Intent with an int extra to an activity
        Activity sendIntent = edit(FireSendIntent.class, "EDIT_SETTING");
        View editor = sendIntent.getWindow().getDecorView();
        type(editor, R.id.editTextAction, Intent.ACTION_VIEW);
        type(editor, R.id.editTextPackage, app.getPackageName());
        type(editor, R.id.editTextClass, MainActivity.class.getName());
        editor.findViewById(R.id.imageButtonAddExtra).performClick();
        // The row added by the button must be in extraList before getChildAt(0).
        idle();
        View row = ((ViewGroup) editor.findViewById(R.id.extraList)).getChildAt(0);
        type(row, R.id.extraName, "count");
        ((Spinner) row.findViewById(R.id.extraType)).setSelection(ExtraType.INT.ordinal());
        type(row, R.id.extraValue, "7");
        idle();
        Bundle action = save(sendIntent);

        // The completion intent travels as a URI_INTENT_SCHEME string, not as an Intent extra.
        Intent fire = new Intent(LOCALE + "action.FIRE_SETTING")
                .putExtra(LOCALE + "extra.BUNDLE", action)
                .putExtra(TASKER + "COMPLETION_INTENT", new Intent("host.DONE").toUri(Intent.URI_INTENT_SCHEME));
        System.out.println("FIRE_SETTING result code: " + send(fire));
        // FireReceiver starts the activity itself, so its intent is the next one Robolectric
        // recorded.
        Intent sent = shadowOf(app).getNextStartedActivity();
        System.out.println("The app started: " + sent + ", count " + sent.getIntExtra("count", 0));

        // 2. A condition: text shared with the app contains "hello"
        Activity received = edit(QueryReceivedIntentActivity.class, "EDIT_CONDITION");
        type(received.getWindow().getDecorView(), R.id.editTextText, "hello");
        Bundle condition = save(received);

        // text shared with the app: the app asks the host to query the condition
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Hello there")).setup();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The query request is the last broadcast the share produced.
        Intent request = broadcasts.get(broadcasts.size() - 1);
        System.out.println("The app sent " + request + " for " + request.getStringExtra(LOCALE + "extra.ACTIVITY"));

        Intent query = new Intent(LOCALE + "action.QUERY_CONDITION")
                .putExtra(LOCALE + "extra.BUNDLE", condition)
                .putExtra(TASKER + "HOST_CAPABILITIES", CAPABILITIES)
                .putExtra(TASKER + "PASS_THROUGH_DATA", request.getBundleExtra(TASKER + "PASS_THROUGH_DATA"));
        System.out.println("QUERY_CONDITION answer (16 satisfied, 17 not): " + send(query));
        System.out.println("Variables: " + resultExtras.getBundle(TASKER + "VARIABLES"));
    }
}
