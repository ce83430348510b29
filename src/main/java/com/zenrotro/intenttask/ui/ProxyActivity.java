/*
 * Starts an Intent on behalf of a caller and reports the outcome back through a feedback Intent.
 * Each incoming Intent carries a feedback Intent, a timeout and a bundle describing the target.
 * The target is started for a result, with the feedback's hash code as the request code, and the
 * feedback waits in feedbackIntents until onActivityResult or a failed launch removes it and
 * signals completion. The activity finishes once nothing is pending or when the timeout task runs,
 * and pending feedback survives recreation through saved instance state.
 */
package com.zenrotro.intenttask.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import java.util.ArrayList;

import util.BundleUtils;
import app.intent.IntentBuilder;

import locale.LocaleIntents;

public class ProxyActivity extends Activity {
    /**
     * Pending feedback Intents, keyed by hashCode; the same value is the request code of the
     * launch they belong to.
     */
    private SparseArray<Intent> feedbackIntents;
    private Handler handler;
    private FinishTimeoutTask timeoutTask;

    /**
     * Closes the activity when the timeout expires; any feedback still pending at that point is
     * not signalled.
     */
    private class FinishTimeoutTask implements Runnable {
        @Override
        public void run() {
            finish();
        }
    }

    /**
     * An Intent without feedback adds no work and only closes the activity if nothing else is
     * pending. A missing timeout extra defaults to 30000 ms, and a negative one is replaced by
     * 30000 ms.
     */
    private void handleFeedbackIntent(final Intent intent) {
        final Intent feedback = intent.getParcelableExtra("com.zenrotro.intenttaask.extra.FEEDBACK");
        if (feedback == null) {
            if (feedbackIntents.size() == 0) {
                finish();
            }
            return;
        }
        feedbackIntents.put(feedback.hashCode(), feedback);

        int timeout = intent.getIntExtra("com.zenrotro.intenttaask.extra.TIMEOUT", 30000);
        if (timeout < 0) {
            timeout = 30000;
        }

        final Bundle bundle = intent.getBundleExtra("com.zenrotro.intenttaask.extra.BUNDLE");
        final Intent newIntent = new IntentBuilder(this).buildIntent(
                bundle.getString("com.zenrotro.intenttask.extra.ACTION"),
                bundle.getString("com.zenrotro.intenttask.extra.CATEGORY"),
                bundle.getString("com.zenrotro.intenttask.extra.DATA"),
                bundle.getString("com.zenrotro.intenttask.extra.MIME"),
                bundle.getString("com.zenrotro.intenttask.extra.PACKAGE"),
                bundle.getString("com.zenrotro.intenttask.extra.CLASS"),
                bundle.getString("com.zenrotro.intenttask.extra.FLAGS"),
                bundle.getStringArrayList("com.zenrotro.intenttask.extra.EXTRAS"));

        // Clears FLAG_ACTIVITY_NEW_TASK, because a result from an activity started in a new task
        // is not delivered back to this one.
        newIntent.setFlags(newIntent.getFlags() & ~(Intent.FLAG_ACTIVITY_NEW_TASK));

        try {
            startActivityForResult(newIntent, feedback.hashCode());
        }
        catch (Exception e) {
            // A failed launch removes the feedback and signals it with code 2 and no data, the
            // same signal a non-OK result gets in onActivityResult.
            feedbackIntents.delete(feedback.hashCode());
            LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, 2, null);
            if (feedbackIntents.size() == 0) {
                finish();
            }
            return;
        }

        // There is a single timeout task, so each successful launch restarts it and the newest
        // request's timeout governs every pending one.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, timeout);
    }

    /**
     * On RESULT_OK the result's data Uri is stored as a one-item string list under %itdata.
     * Without a data Uri, every non-null ClipData item Uri is used, and the key is set only if at
     * least one exists. The result's extras are then copied in through BundleUtils. Any other
     * result code signals 2 with no data, and an unknown request code only reaches the finish
     * check.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        final Intent feedback = feedbackIntents.get(requestCode);
        feedbackIntents.delete(requestCode);

        final ArrayList<String> uris = new ArrayList<>();
        if (feedback != null) {
            if (resultCode == RESULT_OK) {
                final Bundle bundle = new Bundle();
                if (data != null) {
                    final Uri uri = data.getData();
                    if (uri != null) {
                        uris.add(uri.toString());
                        bundle.putStringArrayList("%itdata", uris);
                    }
                    else {
                        final ClipData cd = data.getClipData();
                        if (cd != null) {
                            for (int idx = 0, sz = cd.getItemCount(); idx < sz; idx++) {
                                final Uri itemUri = cd.getItemAt(idx).getUri();
                                if (itemUri != null) {
                                    uris.add(itemUri.toString());
                                }
                            }
                            if (uris.size() > 0) {
                                bundle.putStringArrayList("%itdata", uris);
                            }
                        }
                    }
                    BundleUtils.copyVariables(data.getExtras(), bundle);
                }
                LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, RESULT_OK, bundle);
            }
            else {
                LocaleIntents.LocaleIntentExtras.signalFinish(this, feedback, 2, null);
            }
        }
        if (feedbackIntents.size() == 0) {
            finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        timeoutTask = new FinishTimeoutTask();
        if (savedInstanceState == null) {
            feedbackIntents = new SparseArray<>();
            handleFeedbackIntent(getIntent());
        }
        else {
            // After recreation the pending map comes from saved state and the launching Intent is
            // not handled again, so the target is not started a second time.
            feedbackIntents = savedInstanceState.getSparseParcelableArray("feedback");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handleFeedbackIntent(intent);
    }

    @Override
    protected void onPause() {
        // Passing 0 for both animations removes the transition when this activity pauses.
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSparseParcelableArray("feedback", feedbackIntents);
    }
}
