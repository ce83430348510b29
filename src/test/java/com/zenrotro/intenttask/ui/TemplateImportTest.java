/*
 * Checks that following a template link fills a Send Intent editor that is already open. follow
 * queues one response on a MockWebServer and routes every HTTP connection to it through the
 * default ProxySelector. It resolves a browsable VIEW of the template URL to the activity that
 * handles it, starts that activity and polls until it finishes. Each test then reads back the
 * request line and the latest toast, and tearDown restores the process-wide selector and stops the
 * server.
 */
package com.zenrotro.intenttask.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zenrotro.intenttask.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.zenrotro.intenttask.ui.FireSendIntentTest.extras;
import static com.zenrotro.intenttask.ui.FireSendIntentTest.idle;
import static com.zenrotro.intenttask.ui.FireSendIntentTest.open;
import static com.zenrotro.intenttask.ui.FireSendIntentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A template link fills an open Send Intent editor. */
@RunWith(RobolectricTestRunner.class)
public class TemplateImportTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * The default selector is shared by the whole process, so it is kept here to be put back after
     * each test.
     */
    private final ProxySelector system = ProxySelector.getDefault();

    @After
    public void tearDown() throws IOException {
        ProxySelector.setDefault(system);
        server.shutdown();
    }

    /** Follows the link as the system would, the page's host reached through a proxy to the mock server. */
    private String follow(String body) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        // Every URI is sent through the mock server as its proxy, so the example host is answered
        // by it and each follow consumes the one queued response.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(server.toProxyAddress());
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://apps.example/t/send.json"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolution finds the activity the app declares for such links, and making the intent
        // explicit lets Robolectric build that class directly.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        view.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity template = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), view).setup().get();
        // The download runs in real time, so the main looper is idled every 10 ms for up to 20
        // seconds until the activity finishes; one more idle afterwards flushes work posted as it
        // finished.
        for (long end = System.currentTimeMillis() + 20000; !template.isFinishing()
                && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        idle();
        assertTrue(template.isFinishing());
        // A request made through a proxy names the absolute URL, so the line shows the full link
        // after GET.
        assertEquals("GET http://apps.example/t/send.json HTTP/1.1", server.takeRequest().getRequestLine());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void templateFillsOpenEditor() throws Exception {
        ActivityController<FireSendIntent> editor = open(null);
        // Pausing puts the editor in the background while the link is handled; the filled fields
        // are checked after it resumes.
        editor.pause();
        String toast = follow("{\"action\":\"android.intent.action.SEND\",\"mime\":\"text/plain\","
                + "\"target\":2,\"package\":\"com.example\",\"class\":\"com.example.R\","
                + "\"extras\":[{\"type\":\"STRING\",\"name\":\"android.intent.extra.TEXT\",\"value\":\"hi\"}],"
                + "\"helps\":[{\"lang\":\"en\",\"help\":\"Shares text\"}]}");
        FireSendIntent a = editor.resume().get();
        assertEquals(a.getString(R.string.import_progress_ok), toast);
        assertEquals("android.intent.action.SEND", text(a, R.id.editTextAction));
        assertEquals("text/plain", text(a, R.id.editTextMime));
        assertEquals("com.example.R", text(a, R.id.editTextClass));
        // Each extras row prints as type, name and value joined by ||, and the en help text comes
        // up in a dialog.
        assertEquals("STRING||android.intent.extra.TEXT||hi", extras(a).getItem(0).toString());
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shares text", org.robolectric.Shadows.shadowOf(help).getMessage().toString());
    }

    /** A document that is no JSON, or no template, shows the error toast and leaves the editor alone. */
    @Test
    public void badDocumentShowsError() throws Exception {
        FireSendIntent a = open(null).get();
        String error = a.getString(R.string.import_progress_error);
        // The first document is HTML rather than JSON; the second is JSON whose one extra has no
        // value and which has no action. Both give the error toast, and the editor keeps an empty
        // action and no extras.
        assertEquals(error, follow("<html>not found</html>"));
        assertEquals(error, follow("{\"extras\":[{\"type\":\"Integer\",\"name\":\"n\"}]}"));
        assertEquals("", text(a, R.id.editTextAction));
        assertEquals(0, extras(a).getItemCount());
    }
}
