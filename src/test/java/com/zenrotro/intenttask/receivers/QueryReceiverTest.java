/*
 * Tests the app's condition receiver the way a Locale-style host drives it. Each query sends an
 * ordered QUERY_CONDITION with a condition bundle, host capability flags and optional event data,
 * then reads the result code and the returned variables in the final receiver. Event data comes
 * either from a bundle built by hand or from a real share: share() launches the activity behind a
 * manifest alias, and requested() waits for the REQUEST_QUERY broadcast that the share sends and
 * takes its pass-through bundle. In these tests an answer of 16 means the condition was satisfied
 * and 17 that it was not. Every query overwrites vars, so read it before the next query.
 */
package com.zenrotro.intenttask.receivers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.zenrotro.intenttask.core.CommandDatabase;
import com.zenrotro.intenttask.core.IntentTask;
import com.zenrotro.intenttask.ui.QueryReceivedIntentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import app.intent.Command;
import intenttask.ProcessTextEventVerifier;
import intenttask.QueryAppForegroundVerifier;
import intenttask.ReceivedIntentVerifier.ReceivedIntentBuilder;
import intenttask.SendIntentVerifier;
import locale.LocaleIntents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.zenrotro.intenttask.ui.commands.CommandsTest.waitFor;

/**
 * QUERY_CONDITION as the host sends it (ordered, with its capabilities and the pass-through data of
 * the app's REQUEST_QUERY) into the manifest's QueryReceiver.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryReceiverTest {
    /**
     * requests() and requested() count broadcasts with this action to tell a new request from
     * earlier ones, because the shadow application keeps every broadcast sent during the test.
     */
    private static final String REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";
    /**
     * Host capability flags passed with each query. With 4 the receiver returns variables, while
     * the tests that pass 0 expect vars to be null.
     */
    private static final int VARS = 4;
    private Application app;
    /**
     * Variables from the most recent query, or null when the reply carried none; every query
     * replaces it.
     */
    private Bundle vars;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Asks the condition; returns the answer and keeps the returned variables in vars. */
    private int query(Bundle bundle, Bundle passThrough, int capabilities) {
        Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setPackage(app.getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle)
                .putExtra(LocaleIntents.EXTRA_HOST_CAPABILITIES, capabilities);
        // Event data is attached only when given. A query without it is a condition checked with
        // no event, which the tests expect to be unsatisfied.
        if (passThrough != null) LocaleIntents.IntentBundler.attach(query, passThrough);
        // A one-element array lets the anonymous receiver write the code back; it stays 0 if the
        // final receiver never runs.
        int[] code = {0};
        // Ordered broadcast with a final result receiver, no permission and no scheduler, starting
        // from result code 18, so any 16 or 17 read here was set by the app's receiver.
        app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
                // getResultExtras(true) supplies an empty bundle when the receiver set no extras,
                // so vars becomes null instead of the call failing.
                vars = getResultExtras(true).getBundle(LocaleIntents.EXTRA_VARIABLES);
            }
        }, null, 18, null, null);
        // Robolectric queues the broadcast on the main looper; idling it delivers the query and
        // runs the final receiver before the code is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    /**
     * Builds event data as the share activities pass it, putting only the fields given. data("t",
     * null, null) holds only text, and an empty uris leaves out the URI list, which the file
     * filter tests rely on.
     */
    private static Bundle data(String text, String subject, Uri sender, Uri... uris) {
        Bundle b = new Bundle();
        if (text != null) b.putString("com.zenrotro.intenttask.extra.TEXT", text);
        if (subject != null) b.putString("com.zenrotro.intenttask.extra.SUBJECT", subject);
        if (sender != null) b.putParcelable("com.zenrotro.intenttask.extra.SENDER", sender);
        if (uris.length > 0) b.putParcelableArrayList("com.zenrotro.intenttask.extra.URIS", new ArrayList<>(Arrays.asList(uris)));
        return b;
    }

    /** The pass-through data of the last REQUEST_QUERY the app sent, waiting up to 10 s for it. */
    private Bundle requested(int before) throws InterruptedException {
        // Polls up to 1000 rounds with a 10 ms sleep each, about 10 s in all; each round idles the
        // main looper first so that queued work can send the request.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int n = 0;
            Intent last = null;
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (REQUEST_QUERY.equals(sent.getAction())) {
                    n++;
                    last = sent;
                }
            }
            // before is the count taken before the share, so a count above it means a new request.
            // For example, with before = 0 one share gives 1 > 0, and a test's second share waits
            // with before + 1. The newest request is used, and it must name
            // QueryReceivedIntentActivity in its ACTIVITY extra.
            if (n > before) {
                assertEquals(QueryReceivedIntentActivity.class.getName(),
                        last.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
                return LocaleIntents.IntentBundler.getBundle(last);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no REQUEST_QUERY");
    }

    private int requests() {
        int n = 0;
        // Counts every REQUEST_QUERY broadcast so far; tests take this as the baseline before a
        // share.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) if (REQUEST_QUERY.equals(sent.getAction())) n++;
        return n;
    }

    /** Starts the activity behind the manifest alias that the system resolves the intent to. */
    private Activity share(Intent intent, String alias) throws Exception {
        // Resolving through the package manager checks that the manifest alias really accepts the
        // intent. The alias's target activity class is then built with the intent aimed at the
        // alias, and setup() runs it through create, start and resume.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.equals(app.getPackageName() + alias)) {
                intent.setClassName(app.getPackageName(), info.activityInfo.name);
                return Robolectric.buildActivity(Class.forName(info.activityInfo.targetActivity)
                        .asSubclass(Activity.class), intent).setup().get();
            }
        }
        throw new AssertionError(alias + " does not answer " + intent);
    }

    @Test
    public void sharedContentSatisfiesTheReceivedIntentCondition() throws Exception {
        int before = requests();
        Activity shared = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Hello World").putExtra(Intent.EXTRA_SUBJECT, "Greeting")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/notes.txt"))
                .putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.sender")), ".ShareSendActivity");
        // Sharing shows no screen of its own: the activity is already finishing once setup
        // returns.
        assertTrue(shared.isFinishing());
        Bundle passThrough = requested(before);
        // The flag order is case-sensitive, exact, regex. WORLD matches Hello World as a substring
        // with case ignored, the subject must equal Greeting exactly with case, the file regex
        // matches notes.txt, and the sender comes from the android-app referrer.
        Bundle condition = new ReceivedIntentBuilder().setTextFilter("WORLD", false, false, false)
                .setSubjectFilter("Greeting", true, true, false).setFileFilter(".*\\.txt", false, false, true)
                .setSender("com.sender").build();
        assertEquals(16, query(condition, passThrough, VARS));
        assertEquals("Hello World", vars.getString("%ittext"));
        assertEquals("Greeting", vars.getString("%itsubject"));
        assertEquals("text/plain", vars.getString("%itmime"));
        assertEquals("com.sender", vars.getString("%itsender"));
        assertEquals(Arrays.asList("file:///sdcard/notes.txt"), vars.getStringArrayList("%itdata"));

        // A VIEW intent carries its file as the data URI. A.PDF matches .../a.pdf because case is
        // ignored and the filter is not exact. This is the second request, so the wait uses before
        // + 1.
        share(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/a.pdf"), "application/pdf"),
                ".ShareViewActivity");
        passThrough = requested(before + 1);
        assertEquals(16, query(new ReceivedIntentBuilder().setFileFilter("A.PDF", false, false, false).build(), passThrough, VARS));
        assertEquals("application/pdf", vars.getString("%itmime"));

        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.parse("file:///p/1.jpg"), Uri.parse("file:///p/2.jpg")))), ".ShareSendActivity");
        // With case kept, 2.jpg matches only the second stream, which is enough for the condition,
        // while %itdata still lists both URIs.
        assertEquals(16, query(new ReceivedIntentBuilder().setFileFilter("2.jpg", true, false, false).build(), requested(before + 2), VARS));
        assertEquals(Arrays.asList("file:///p/1.jpg", "file:///p/2.jpg"), vars.getStringArrayList("%itdata"));
    }

    /** Waits for the showing command picker. */
    private static AlertDialog picker() {
        // The dialog can exist before it is shown, so the wait checks both that it exists and that
        // it is showing.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void shareWithCommandPassesTheChosenCommand() throws Exception {
        CommandDatabase database = IntentTask.getInstance(app).getDatabase();
        SQLiteDatabase db = database.getWritableDatabase();
        try {
            // Replaces whatever commands are stored with exactly two, weights 0 and 1, so the
            // picker order is known: Zip first and Mail at position 1.
            database.deleteCommands(db, database.loadCommands(db));
            String[] names = {"Zip", "Mail"}; // listed by weight
            for (int i = 0; i < names.length; i++) {
                Command command = new Command();
                command.setText(names[i]);
                command.setWeight(i);
                database.insertCommand(db, command);
            }
        } finally {
            // Closed even when an insert fails.
            database.close();
        }
        int before = requests();
        Intent report = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "report");
        Activity cancelled = share(report, ".ShareCommandSendActivity");
        // Cancelling the picker must finish the activity without sending a request. The count
        // therefore stays at before, and the later requested(before) sees the first request.
        picker().cancel(); // back key
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        assertEquals(before, requests());
        share(report, ".ShareCommandSendActivity");
        AlertDialog picker = picker();
        assertEquals("Mail", picker.getListView().getItemAtPosition(1).toString());
        // Choosing Mail sends the request with that command in the pass-through data. The command
        // filter then checks it: Mail is satisfied and Zip is not.
        shadowOf(picker).clickOnItem(1);
        Bundle passThrough = requested(before);
        assertEquals(16, query(new ReceivedIntentBuilder().setCommandFilter("Mail").build(), passThrough, VARS));
        assertEquals("Mail", vars.getString("%itcmd"));
        assertEquals(17, query(new ReceivedIntentBuilder().setCommandFilter("Zip").build(), passThrough, VARS));
    }

    @Test
    public void textAndSubjectFiltersFollowRegexExactAndCase() {
        Bundle hello = data("Hello World", "Hi", null);
        // Each row sets one flag for the filter world against Hello World. With case ignored it is
        // found as a substring (16). Case-sensitive, world differs from World; exact, the whole
        // text differs; as a regex it is also not satisfied.
        int[][] cases = {
                // case, exact, regex, expected answer for the filter below
                {0, 0, 0, 16}, {1, 0, 0, 17}, {0, 1, 0, 17}, {0, 0, 1, 17}};
        for (int[] c : cases) {
            Bundle condition = new ReceivedIntentBuilder().setTextFilter("world", c[0] == 1, c[1] == 1, c[2] == 1).build();
            assertEquals(Arrays.toString(c), c[3], query(condition, hello, VARS));
        }
        // Exact matching compares the whole text, so hello WORLD passes only with case ignored. In
        // the regex pairs, H.* W.* satisfies and h.* w.* does not, with the case flag off in both.
        assertEquals(16, query(new ReceivedIntentBuilder().setTextFilter("hello WORLD", false, true, false).build(), hello, VARS));
        assertEquals(17, query(new ReceivedIntentBuilder().setTextFilter("hello WORLD", true, true, false).build(), hello, VARS));
        assertEquals(16, query(new ReceivedIntentBuilder().setTextFilter("H.* W.*", false, false, true).build(), hello, VARS));
        assertEquals(17, query(new ReceivedIntentBuilder().setTextFilter("h.* w.*", false, false, true).build(), hello, VARS));
        // the subject reads its own flags
        Bundle subject = new ReceivedIntentBuilder().setTextFilter("hello", false, false, false)
                .setSubjectFilter("hi", true, true, false).build();
        // Both filters must hold, and the subject uses its own case-sensitive exact flags: Hi
        // fails and hi passes. With no text, the text filter fails.
        assertEquals(17, query(subject, hello, VARS));
        assertEquals(16, query(subject, data("Hello World", "hi", null), VARS));
        assertEquals(17, query(subject, data(null, "hi", null), VARS));
    }

    @Test
    public void fileSenderAndCommandFilters() {
        Bundle file = new ReceivedIntentBuilder().setFileFilter("a.txt", false, false, false).build();
        // The test expects the content URI alone not to satisfy a.txt. Adding a file URI whose
        // path ends in A.TXT satisfies the filter with case ignored, since one matching URI is
        // enough. With no URIs at all the filter fails.
        assertEquals(17, query(file, data("t", null, null, Uri.parse("content://docs/a.txt")), VARS));
        assertEquals(16, query(file, data("t", null, null, Uri.parse("content://docs/a.txt"), Uri.parse("file:///s/A.TXT")), VARS));
        assertEquals(17, query(file, data("t", null, null), VARS));

        Bundle sender = new ReceivedIntentBuilder().setSender("com.sender").build();
        // An android-app referrer yields the package com.sender. An https URI with the same host
        // does not match, and no sender fails. A web sender is matched by its full URL.
        assertEquals(16, query(sender, data("t", null, Uri.parse("android-app://com.sender/https/x")), VARS));
        assertEquals(17, query(sender, data("t", null, Uri.parse("https://com.sender")), VARS));
        assertEquals(17, query(sender, data("t", null, null), VARS));
        Bundle web = new ReceivedIntentBuilder().setSender("https://web.example/p").build();
        assertEquals(16, query(web, data("t", null, Uri.parse("https://web.example/p")), VARS));

        Bundle command = new ReceivedIntentBuilder().setCommandFilter("Zip").build();
        Bundle zip = data("t", null, null);
        // The chosen command travels in the CMD extra of the event data; without it the command
        // filter is not satisfied.
        zip.putString("com.zenrotro.intenttask.extra.CMD", "Zip");
        assertEquals(16, query(command, zip, VARS));
        assertEquals(17, query(command, data("t", null, null), VARS));

        // no event data: not satisfied; a host that takes no variables gets none
        assertEquals(17, query(command, null, VARS));
        // With capabilities 0 the answer is still given, but no variables come back.
        assertEquals(16, query(command, zip, 0));
        assertNull(vars);
    }

    @Test
    public void processTextEventAnswersForItsProcessor() {
        Bundle event = new Bundle();
        event.putString("com.zenrotro.intenttask.extra.TEXT", "abc");
        event.putString("com.zenrotro.intenttask.extra.CMD", "Upper");
        event.putBoolean("com.zenrotro.intenttask.extra.READONLY", true);
        // The processor name must equal the event's CMD. An empty name accepts any processor, and
        // no event data is unsatisfied. Variables come back as strings, so the read-only flag
        // reads as "true".
        assertEquals(16, query(ProcessTextEventVerifier.create("Upper"), event, VARS));
        assertEquals("Upper", vars.getString("%itprocessor"));
        assertEquals("abc", vars.getString("%ittext"));
        assertEquals("true", vars.getString("%itreadonly"));
        assertEquals(17, query(ProcessTextEventVerifier.create("Lower"), event, VARS));
        assertEquals(16, query(ProcessTextEventVerifier.create(""), event, VARS));
        assertEquals(17, query(ProcessTextEventVerifier.create("Upper"), null, VARS));
    }

    @Test
    public void foregroundAppConditionMatchesTheMonitoredPackage() {
        // The foreground package and name are set directly on the app singleton; an empty name
        // yields no %itappname variable.
        IntentTask.getInstance(app).setForegroundPackage("com.maps");
        IntentTask.getInstance(app).setForegroundAppName("");
        // Satisfied when the foreground package equals any one in the list.
        assertEquals(16, query(QueryAppForegroundVerifier.create(new ArrayList<>(Arrays.asList("com.x", "com.maps"))), null, VARS));
        assertEquals("com.maps", vars.getString("%itapppkg"));
        assertNull(vars.getString("%itappname"));
        assertEquals(16, query(QueryAppForegroundVerifier.create(new ArrayList<>(Arrays.asList("com.maps"))), null, 0));
        assertNull(vars);
        // com.map is a prefix of com.maps but not equal to it, so the condition is not satisfied.
        assertEquals(17, query(QueryAppForegroundVerifier.create(new ArrayList<>(Arrays.asList("com.map"))), null, VARS));
    }

    @Test
    public void invalidBundlesAreNotSatisfied() {
        // an action's bundle, and a condition's bundle without its version code
        assertEquals(17, query(SendIntentVerifier.create("a", null, null, null, null, null, 0, false, false, null, null),
                data("t", null, null), VARS));
        Bundle noVersion = new ReceivedIntentBuilder().build();
        noVersion.remove("com.zenrotro.intenttask.extra.INT_VERSION_CODE");
        assertEquals(17, query(noVersion, data("t", null, null), VARS));
    }
}
