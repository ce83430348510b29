/*
 * Both checks first ask the framework whether this app or its caller holds the read or write URI
 * grant. They then query the document's provider for its MIME type, and a null or empty type means
 * no access. canWrite also reads the document flags: delete support alone is enough, a directory
 * needs create support, and any other document needs write support. Failed queries give null or 0,
 * so they end in false.
 */
package documentfile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

/**
 * Access checks for document URIs: the app must hold the URI permission, and the provider must
 * report the document (a MIME type) and, for writing, a flag that allows changing it.
 */
class DocumentsUtils
{
    private DocumentsUtils()
    {
    }

    static boolean canRead(Context context, Uri uri)
    {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        return !TextUtils.isEmpty(queryType(context, uri));
    }

    static boolean canWrite(Context context, Uri uri)
    {
        if (context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                != PackageManager.PERMISSION_GRANTED)
        {
            return false;
        }
        String type = queryType(context, uri);
        if (TextUtils.isEmpty(type))
        {
            return false;
        }
        int flags = queryFlags(context, uri);
        // Tested before the type, so a directory with only FLAG_SUPPORTS_DELETE set and no create
        // flag still counts as writable.
        if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0)
        {
            return true;
        }
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type))
        {
            return (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
        }
        return (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    private static String queryType(Context context, Uri uri)
    {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null))
        {
            // moveToFirst is false on an empty cursor, and isNull covers a row whose column holds
            // no value; both fall through to null.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
            {
                return cursor.getString(0);
            }
        }
        catch (Exception e)
        {
            // A missing document or a failing provider counts as no access.
        }
        return null;
    }

    private static int queryFlags(Context context, Uri uri)
    {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null))
        {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
            {
                return cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            // Same as above: no flags.
        }
        // 0 has no bits set, so if this query fails, canWrite returns false even though the type
        // query found the document.
        return 0;
    }
}
