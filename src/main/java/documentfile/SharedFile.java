package documentfile;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Representation of a document backed by a plain file, a single document URI
 * or a document tree URI.
 */
public abstract class SharedFile
{
    /**
     * Factory methods always pass null, so every document they create is a root.
     */
    private final SharedFile parent;

    SharedFile(SharedFile parent)
    {
        this.parent = parent;
    }

    /**
     * Create a new document representing the root of the given tree URI.
     */
    public static SharedFile fromTreeUri(Context context, Uri treeUri)
    {
        // Turns the tree URI into the document URI of the tree's root document.
        return new TreeDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }


    public static SharedFile fromFile(File file)
    {
        return new RawDocumentFile(null, file);
    }

    /**
     * Create a new document representing a single item represented by the
     * given URI.
     */
    public static SharedFile fromSingleUri(Context context, Uri singleUri)
    {
        return new SingleDocumentFile(null, context, singleUri);
    }

    /**
     * Returns the URI that backs this document.
     */
    public abstract Uri getUri();

    /**
     * Indicates whether the given URI is a document URI.
     */
    public static boolean isDocumentUri(Context context, Uri uri)
    {
        return DocumentsContract.isDocumentUri(context, uri);
    }

    /**
     * Indicates whether this document can be read.
     */
    public abstract boolean canRead();
    /**
     * Indicates whether this document can be written.
     */
    public abstract boolean canWrite();
}
