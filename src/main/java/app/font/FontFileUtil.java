/*
 * Copies font data from a raw resource or stream into a uniquely named temp file in the app cache
 * directory, or opens a content URI, and memory-maps the bytes as a read-only ByteBuffer.
 * createFromResource chains createTempFile, copyResourceToFile (which delegates to
 * copyStreamToFile) and mapFile, and deletes the temp file in every case. buildUriBufferMap maps
 * each distinct successful font URI once through mapUriToBuffer. Failures return null or false
 * instead of throwing IOException.
 */
package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import androidx.core.provider.FontsContractCompat;

public class FontFileUtil {
    private static final String TEMP_FILE_PREFIX = ".font";

    private static final String TAG = "TypefaceCompatUtil";

    /**
     * Returns null if no temp file can be created or the copy fails, and mapFile itself may return
     * null. The finally block deletes the temp file on every path, including after a successful
     * map.
     */
    public static ByteBuffer createFromResource(Context context, Resources res, int id) {
        final File tmpFile = FontFileUtil.createTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!copyResourceToFile(tmpFile, res, id)) {
                return null;
            }
            return mapFile(tmpFile);
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * The resource stream is opened here and closed in finally, even when copyStreamToFile fails.
     */
    public static boolean copyResourceToFile(final File file, final Resources res, final int id) {
        InputStream is = null;
        try {
            is = res.openRawResource(id);
            return copyStreamToFile(file, is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Truncates the file (append is false) and copies in 1024-byte chunks until read returns -1.
     * The caller still owns the stream, which is not closed here. An IOException is logged and
     * turns into false.
     */
    public static boolean copyStreamToFile(final File file, InputStream is) {
        FileOutputStream os = null;
        // Disk writes are allowed on this thread only for the copy. The previous policy is
        // restored in finally, so the relaxation does not outlive the call.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();

        try {
            os = new FileOutputStream(file, false);

            byte[] buffer = new byte[1024];
            int readLen;
            while ((readLen = is.read(buffer)) != -1) {
                os.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(os);
            StrictMode.setThreadPolicy(old);
        }
    }

    /**
     * Creates an empty temporary file.
     */
    public static File createTempFile(Context context) {
        final File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }

        // Yields names such as ".font" + pid + "-" + tid + "-0". Suffixes 0 to 99 are tried in
        // turn. createNewFile returns false for a name that already exists, so the next suffix is
        // tried, and null is returned after 100 misses.
        final String prefix = TEMP_FILE_PREFIX + Process.myPid() + '-' + Process.myTid() + '-';
        for (int i = 0; i < 100; ++i) {
            File file = new File(cacheDir, prefix + i);
            try {
                final boolean succeeded = file.createNewFile();
                if (succeeded) {
                    return file;
                }
            } catch (IOException ignore) {
            }
        }
        return null;
    }

    /**
     * Maps the content behind the given uri into a read-only buffer.
     *
     * @return the mapped buffer, or null if the content could not be opened or read
     */
    public static ByteBuffer mapUriToBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        final ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(pfd.getFileDescriptor())) {
                FileChannel channel = fis.getChannel();
                final long size = channel.size();
                // Maps the whole content from offset 0 to the size reported by the channel.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Uses the same mapping steps as mapUriToBuffer, but on a local file. Any IOException,
     * including a missing file, gives null.
     */
    private static ByteBuffer mapFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            FileChannel channel = fis.getChannel();
            final long size = channel.size();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, size);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fonts whose result code is not OK are skipped. A repeated URI is mapped only once. Because
     * containsKey is true even for a null value, a failed map is not retried. For example, [A ok,
     * A ok, B error] gives the single entry {A: buffer}.
     */
    public static Map<Uri, ByteBuffer> buildUriBufferMap(Context context, FontsContractCompat.FontInfo[] fonts, CancellationSignal cancellationSignal) {
        HashMap<Uri, ByteBuffer> out = new HashMap<>();
        for (FontsContractCompat.FontInfo font : fonts) {
            // Only fonts with result code RESULT_CODE_OK are mapped.
            if (font.getResultCode() != FontsContractCompat.Columns.RESULT_CODE_OK) {
                continue;
            }
            final Uri uri = font.getUri();
            if (!out.containsKey(uri)) {
                out.put(uri, mapUriToBuffer(context, cancellationSignal, uri));
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /**
     * A null argument is ignored and an IOException from close is swallowed.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
    }
}
