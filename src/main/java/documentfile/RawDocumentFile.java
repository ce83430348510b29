/*
 * Document backed by a plain java.io.File: read and write checks ask the file itself, and the URI
 * is a file URI built from its path.
 */
package documentfile;

import android.net.Uri;

import java.io.File;

class RawDocumentFile extends SharedFile
{
    private File file;
    RawDocumentFile(SharedFile parent, File file)
    {
        super(parent);
        this.file = file;
    }

    @Override
    public boolean canRead()
    {
        return file.canRead();
    }

    @Override
    public boolean canWrite()
    {
        return file.canWrite();
    }

    @Override
    public Uri getUri()
    {
        return Uri.fromFile(file);
    }
}
