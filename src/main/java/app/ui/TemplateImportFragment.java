/*
 * Downloads a task template as JSON from a URL on a background thread. Back on the main thread, it
 * turns the JSON into a TaskSpec, announces it by local broadcast and then finishes the hosting
 * activity. The fragment is retained so the running task's outer fragment outlives a configuration
 * change, and the result is dropped if no activity is attached when it arrives.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zenrotro.intenttask.R;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import app.intent.TaskSpec;

public class TemplateImportFragment extends Fragment {
    public TemplateImportFragment() {
        setRetainInstance(true);
    }
    public void startImport(String url){
        new ImportTask().execute(url);
    }
    @SuppressLint("StaticFieldLeak")
    private class ImportTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                // Both connect and read give up after 15 seconds; a timeout surfaces as an
                // IOException and yields null.
                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(15L, TimeUnit.SECONDS)
                        .readTimeout(15L, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(params[0]).build();
                try (Response response = client.newCall(request).execute()) {
                    // The response and its body are closed on every path; a failure to read or
                    // parse returns null.
                    return new JSONObject(response.body().string());
                } catch (IOException e) {
                    return null;
                }
            } catch (Exception e) {
                // Other failures, such as a malformed URL rejected by the request builder or a
                // body that isn't a JSON object, also yield null.
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            if(getActivity()==null){
                return;
            }
            if (result != null) {
                TaskSpec spec;
                try {
                    spec = TaskSpec.fromJson(result);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), R.string.import_progress_error, Toast.LENGTH_SHORT).show();
                    // A document that downloads but doesn't form a valid template still closes the
                    // activity after the error message.
                    getActivity().finish();
                    return;
                }
                Toast.makeText(getActivity(), R.string.import_progress_ok, Toast.LENGTH_LONG).show();
                // The parsed template goes out by local broadcast, and the activity then finishes.
                Intent spawnIntent = new Intent("com.zenrotro.intenttask.action.TEMPLATE");
                spawnIntent.putExtra("template", spec);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(spawnIntent);
            } else {
                // A failed download shows the short error message; the activity finishes below in
                // either case.
                Toast.makeText(getActivity(), R.string.import_progress_error, Toast.LENGTH_SHORT).show();
            }
            getActivity().finish();
        }
    }
}
