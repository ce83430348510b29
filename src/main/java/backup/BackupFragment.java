package backup;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Retained headless fragment that works on the given document in the background, shows a toast
 * with the outcome and removes itself.
 */
abstract class BackupFragment extends Fragment {
    private static final String ARG_URI = "uri";

    /**
     * Returns the same subclass so forUri stays typed; the uri rides in the arguments, which are
     * kept when the fragment is re-created.
     */
    static <F extends BackupFragment> F withUri(F fragment, Uri uri) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, uri);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on a worker thread; true when the work succeeded.
     */
    protected abstract boolean run(Context app, Uri uri);

    /**
     * The toast shown for the outcome.
     */
    protected abstract int message(boolean ok);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so the task started here runs once across activity recreation.
        setRetainInstance(true);
        // The application context lets the task outlive a recreated activity without holding on to
        // it.
        new BackupTask(getActivity().getApplicationContext(),
                getArguments().getParcelable(ARG_URI)).execute();
    }

    private class BackupTask extends AsyncTask<Void, Void, Boolean> {
        private final Context app;
        private final Uri uri;

        BackupTask(Context app, Uri uri) {
            this.app = app;
            this.uri = uri;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return run(app, uri);
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            // The application context lets the toast show even when no activity is left.
            Toast.makeText(app, message(ok), Toast.LENGTH_SHORT).show();
            // Once removed there is nothing to remove; allowing state loss lets the removal go
            // through after the host's state was saved.
            if (isAdded()) {
                getFragmentManager().beginTransaction().remove(BackupFragment.this)
                        .commitAllowingStateLoss();
            }
        }
    }
}
