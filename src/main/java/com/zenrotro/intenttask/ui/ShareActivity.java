/*
 * Turns an incoming send, multiple-send or view intent into a plugin query broadcast and finishes
 * without showing anything. Subject, text, MIME type and stream URIs are copied into a bundle
 * under the app's own extra keys. The referrer and any command passed in are added, and the bundle
 * is attached to the intent from createQueryIntent.
 */
package com.zenrotro.intenttask.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

import locale.LocaleIntents;

/**
 * Collects the shared content and broadcasts it as a plugin query request
 */
public class ShareActivity extends Activity {

    public static Intent createQueryIntent() {
        // The extra holds the class name of QueryReceivedIntentActivity. ShareCommandActivity
        // builds its broadcast from this same method.
        return new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                QueryReceivedIntentActivity.class.getName());
    }

    @Override
    public void finish()
    {
        super.finish();

        // Zero animations close the activity without a visible transition.
        overridePendingTransition(0, 0);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent i = this.getIntent();
        final String action = i.getAction();
        String subject = null;
        String text = null;
        String mime = null;
        ArrayList<Uri> listOfUris = new ArrayList<>();

        // Any other action leaves every value empty, so nothing is sent and the activity just
        // finishes. A single send with a stream yields one URI, while a multiple send may yield
        // many.
        if (Intent.ACTION_SEND.equals(action)) {
            subject = i.getStringExtra(Intent.EXTRA_SUBJECT);
            text = i.getStringExtra(Intent.EXTRA_TEXT);
            Uri stream =  i.getParcelableExtra(Intent.EXTRA_STREAM);
            mime = i.getType();
            if (null != stream) {
                listOfUris.add(stream);
            }
        }
        else if (Intent.ACTION_VIEW.equals(action)){
            listOfUris.add(i.getData());
            mime = i.getType();
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            subject = i.getStringExtra(Intent.EXTRA_SUBJECT);
            text = i.getStringExtra(Intent.EXTRA_TEXT);
            mime = i.getType();
            ArrayList<Uri> streams = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (null != streams) {
                listOfUris.addAll(streams);
            }
        }

        //Do we have something to forward?
        if (listOfUris.size() > 0 || subject != null || text != null) {
            // A MIME type alone is not enough to send: at least one URI, a subject or a text must
            // be present. Keys are set only for values that exist, so a receiver sees a missing
            // key rather than a null.
            final Intent queryIntent = createQueryIntent();
            Bundle b = new Bundle();
            if (listOfUris.size() > 0) {
                b.putParcelableArrayList("com.zenrotro.intenttask.extra.URIS", listOfUris);
            }
            if (subject != null) {
                b.putString("com.zenrotro.intenttask.extra.SUBJECT", subject);
            }
            if (mime != null) {
                b.putString("com.zenrotro.intenttask.extra.MIME", mime);
            }
            if (text != null) {
                b.putString("com.zenrotro.intenttask.extra.TEXT", text);
            }
            // getReferrer exists only from API 22, so older devices send no sender extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                Uri referrer = getReferrer();
                if (null != referrer) {
                    b.putParcelable("com.zenrotro.intenttask.extra.SENDER", referrer);
                }
            }

            //pass the command if present
            String command = i.getStringExtra("com.zenrotro.intenttask.extra.CMD");
            if (null != command) {
                b.putString("com.zenrotro.intenttask.extra.CMD", command);
            }

            LocaleIntents.IntentBundler.attach(queryIntent, b);

            sendBroadcast(queryIntent);
        }
        finish();
    }
}
