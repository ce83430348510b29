/*
 * Document for one content URI. It keeps the context and the URI so read and write checks can be
 * passed to DocumentsUtils, and getUri returns the URI unchanged.
 */
package documentfile;

import android.content.Context;
import android.net.Uri;

class SingleDocumentFile extends SharedFile
{
    private Context context;
    private Uri uri;

    public Uri getUri()
    {
        return uri;
    }

    SingleDocumentFile(SharedFile parent, Context context, Uri uri)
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
