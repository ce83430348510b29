/*
 * Document for a URI within a document tree, such as the root URI that fromTreeUri builds. It
 * keeps the context and URI, hands read and write checks to DocumentsUtils, and returns the URI
 * unchanged.
 */
package documentfile;

import android.content.Context;
import android.net.Uri;

class TreeDocumentFile extends SharedFile
{
    private Context context;
    private Uri uri;

    public Uri getUri()
    {
        return uri;
    }

    TreeDocumentFile(SharedFile parent, Context context, Uri uri)
    {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    @Override
    public boolean canRead()
    {
        return DocumentsUtils.canRead(context, uri);
    }

    @Override
    public boolean canWrite()
    {
        return DocumentsUtils.canWrite(context, uri);
    }

}
