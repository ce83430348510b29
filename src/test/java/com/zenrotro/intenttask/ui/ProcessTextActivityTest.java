/*
 * Drives the text-selection entry from start to finish under Robolectric. select builds the
 * ACTION_PROCESS_TEXT intent the system would send, starts ProcessTextActivity and waits until its
 * request carries the selected text. The tests then fire a saved processed-text result back, let
 * the wait run out across a save and restore, or check that the activity finishes at once when no
 * modifying processor is stored.
 */
package com.zenrotro.intenttask.ui;

import android.app.*;
import android.content.*;
import android.os.*;
import android.widget.*;

import com.zenrotro.intenttask.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;


import java.time.Duration;

import static com.zenrotro.intenttask.ui.ConditionEditorsTest.*;
import static com.zenrotro.intenttask.ui.EditorsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The text selection entry: processed text comes back from the "return processed text" action in time. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTextActivityTest {

    /** Selected text sent to the app's text-processing entry, as the system does; waits for the loaded processors. */
    static ActivityController<ProcessTextActivity> select(String text) throws Exception {
        // The explicit class name lets the intent reach the activity without resolution, and the
        // selection rides in EXTRA_PROCESS_TEXT as the system puts it.
        Intent i = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text)
                .setClassName(app(), ProcessTextActivity.class.getName());
        ActivityController<ProcessTextActivity> c = Robolectric.buildActivity(ProcessTextActivity.class, i).setup();
        // The request appears only once the processors have loaded, so this polls until it does,
        // and the selected text must travel in it under the TEXT key.
        waitFor(() -> requested() != null);
        assertEquals(text, requested().getString(X + "TEXT"));
        return c;
    }

    @Test
    public void processedTextReturnsToTheSelection() throws Exception {
        store(new String[0], processor("upper", 5, true));
        Activity editor = open(FireTextProcessedActivity.class, null, 0);
        set(editor, R.id.editTextText, "ABC");
        Intent result = saved(editor);
        assertEquals("Processed text: ABC", blurb(result));

        // Here the selection is lower-case abc and the fired bundle carries ABC, so the returned
        // text can only come from the fired result and not from the selection.
        Activity process = select("abc").get();
        assertFalse(process.isFinishing());
        fire(bundle(result));
        assertTrue(process.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(process).getResultCode());
        assertEquals("ABC", shadowOf(process).getResultIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT));
    }

    @Test
    public void nothingReturnsWhenTheTimeRunsOut() throws Exception {
        store(new String[0], processor("upper", 5, true));
        ActivityController<ProcessTextActivity> c = select("abc");
        Bundle state = new Bundle();
        // Saving and then tearing down stands for a configuration change; the rebuilt activity
        // below gets the same intent and the saved bundle.
        c.saveInstanceState(state).pause().stop().destroy();
        // The first run's broadcasts are cleared, so the null check below concerns only what the
        // restored activity sends.
        shadowOf(app()).clearBroadcastIntents();
        Activity again = Robolectric.buildActivity(ProcessTextActivity.class, c.getIntent()).setup(state).get();
        // With the processor's time of 5, the activity is still waiting after 4900 ms and has
        // finished after a further 200 ms, so its limit falls inside that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(again.isFinishing());
        assertNull(requested());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void withoutAModifyingProcessorNothingIsAwaited() throws Exception {
        // With no processors stored, the activity finishes at once and its request has no CMD key.
        store(new String[0]);
        Activity none = select("abc").get();
        assertTrue(none.isFinishing());
        assertFalse(requested().containsKey(X + "CMD"));
        // A processor stored with false in place of the true used elsewhere also gets no wait.
        store(new String[0], processor("upper", 5, false));
        shadowOf(app()).clearBroadcastIntents();
        assertTrue(select("abc").get().isFinishing());
    }
}
