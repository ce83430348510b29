package storage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Asks for, keeps and uses folder grants on the device's storage volumes. A grant is the tree URI
 * the system folder picker returned, saved under a key ("defroot" for the primary storage,
 * "defsdcard" for the SD card).
 */
public class UriResolver {

    private static final String PREFS = "uri_grants";
    private static final String EXTERNAL_STORAGE = "com.android.externalstorage.documents";
    /**
     * Order of lookup in resolve: the primary storage grant is tried before the SD card one.
     */
    private static final String[] KEYS = {"defroot", "defsdcard"};

    private final SharedPreferences preferences;

    public UriResolver(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the grant saved under key, or null when none was saved.
     */
    public UriGrant getGrant(String key) {
        String uri = preferences.getString(key, null);
        // Whether the permission is still held is not checked here; use isGranted.
        return uri != null ? new UriGrant(Uri.parse(uri)) : null;
    }

    /**
     * The intent that asks the user for a folder grant on the primary storage.
     */
    public Intent createRootAccessIntent(Context context) {
        // createOpenDocumentTreeIntent exists from API 29; earlier the picker opens without an
        // initial volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageManager sm = context.getSystemService(StorageManager.class);
            return sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    /**
     * The intent that asks for a grant on the first removable volume, or null without an SD card.
     */
    public Intent createSdCardIntent(Context context) {
        // getStorageVolumes exists from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StorageManager sm = context.getSystemService(StorageManager.class);
            for (StorageVolume volume : sm.getStorageVolumes()) {
                if (volume.isRemovable()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        return volume.createOpenDocumentTreeIntent();
                    }
                    // Before API 29 the scoped access intent with a null directory asks for the
                    // whole volume.
                    return volume.createAccessIntent(null);
                }
            }
            return null;
        }
        // Before API 24 a removable external files dir is the only sign of an SD card; the plain
        // picker then lets the user choose it.
        for (File dir : context.getExternalFilesDirs(null)) {
            // Entries are null for volumes not currently mounted.
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            }
        }
        return null;
    }

    /**
     * Keeps the read and write permission on the picked tree and saves the tree under key.
     */
    public void saveGrant(Context context, String key, Intent result) {
        if (result == null || result.getData() == null) {
            return;
        }
        Uri treeUri = result.getData();
        // Without persisting, the grant ends with the app process; throws SecurityException if the
        // picker did not grant both flags as persistable.
        context.getContentResolver().takePersistableUriPermission(treeUri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // apply writes asynchronously, but getGrant reads the in-memory value at once.
        preferences.edit().putString(key, treeUri.toString()).apply();
    }

    /**
     * Turns a file path or file: URI that lies inside a granted tree into the document URI of
     * that file within the tree. Anything else is returned unchanged.
     */
    public Uri resolve(Context context, Uri uri) {
        // A string without a scheme counts as a path.
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            return uri;
        }
        String path = uri.getPath();
        if (path == null || !path.startsWith("/")) {
            return uri;
        }
        for (String key : KEYS) {
            UriGrant grant = getGrant(key);
            // Only external storage trees use the volume:folder ids decoded below.
            if (grant == null || !EXTERNAL_STORAGE.equals(grant.getTreeUri().getAuthority())
                    || !grant.isGranted(context)) {
                continue;
            }
            Uri treeUri = grant.getTreeUri();
            // A tree id is "<volume>:<folder inside the volume>", e.g. "primary:Download".
            String treeId = DocumentsContract.getTreeDocumentId(treeUri);
            int colon = treeId.indexOf(':');
            // A tree id without a colon has no volume part and is skipped.
            if (colon < 0) {
                continue;
            }
            String volume = treeId.substring(0, colon);
            // Other volumes are mounted under /storage/<volume>.
            File root = "primary".equals(volume)
                    ? Environment.getExternalStorageDirectory() : new File("/storage", volume);
            String rootPath = root.getAbsolutePath();
            String folder = treeId.substring(colon + 1);
            // An empty folder part means the tree is the whole volume.
            String treePath = folder.isEmpty() ? rootPath : rootPath + "/" + folder;
            // The trailing '/' keeps Download from matching Downloads and leaves the tree folder
            // itself unresolved.
            if (path.startsWith(treePath + "/")) {
                // The id is relative to the volume root, not the tree: <root>/Download/a.txt gives
                // primary:Download/a.txt.
                String documentId = volume + ":" + path.substring(rootPath.length() + 1);
                return DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
            }
        }
        return uri;
    }
}
