package storage;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;

/**
 * A folder tree the user granted to the app, as saved by UriResolver.saveGrant.
 */
public class UriGrant {

    private final Uri treeUri;

    UriGrant(Uri treeUri) {
        this.treeUri = treeUri;
    }

    public Uri getTreeUri() {
        return treeUri;
    }

    /**
     * True while the app still holds the persisted read and write permission on the tree; the
     * user can revoke it, or it goes with the volume.
     */
    public boolean isGranted(Context context) {
        // The list holds only grants taken with takePersistableUriPermission.
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // Compared as whole URIs, so the saved tree must be the exact URI the permission was
            // taken on.
            if (permission.getUri().equals(treeUri)
                    && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }
}
