package storage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.List;

import documentfile.SharedFile;

/**
 * Decides whether the data text of an intent names a file or document that can be shared.
 */
public class ShareFileLoader {

    private ShareFileLoader() {
    }

    /**
     * raw is the text the user typed, resolved is what UriResolver.resolve made of it. Returns a
     * document for a document URI, the root document for a tree URI, a plain file for a file: URI
     * or absolute path of an existing file, and null for anything else (web links, tel: and such).
     */
    public static SharedFile load(Context context, String raw, Uri resolved) {
        if (ContentResolver.SCHEME_CONTENT.equals(resolved.getScheme())) {
            // Checked before the tree test, so a document inside a tree (tree/id/document/id) is
            // shared as that document.
            if (SharedFile.isDocumentUri(context, resolved)) {
                return SharedFile.fromSingleUri(context, resolved);
            }
            if (isTreeUri(resolved)) {
                return SharedFile.fromTreeUri(context, resolved);
            }
            // Other content URIs are not shared.
            return null;
        }
        File file = null;
        // getPath is null for opaque URIs such as tel:.
        if ("file".equals(resolved.getScheme()) && resolved.getPath() != null) {
            file = new File(resolved.getPath());
        } else if (raw != null && raw.startsWith("/")) {
            file = new File(raw);
        }
        // isFile is false for directories and missing files, which both yield null.
        if (file != null && file.isFile()) {
            return SharedFile.fromFile(file);
        }
        return null;
    }

    /**
     * A tree URI is content://authority/tree/<id> (DocumentsContract.isTreeUri exists from API 24).
     */
    private static boolean isTreeUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Exactly two segments: a document inside a tree has four and was handled above.
        return segments.size() == 2 && "tree".equals(segments.get(0));
    }
}
