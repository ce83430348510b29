/*
 * Builds an Android Intent from string fields: action, category, data, MIME type, package, class,
 * a numeric flags string and encoded extras. Flags start at FLAG_ACTIVITY_NEW_TASK and gain any
 * parsed value. For the data and for URI extras, ShareFileLoader is asked, with a URI resolved by
 * UriResolver, for a SharedFile; when one comes back, file-scheme URIs become FileProvider content
 * URIs and read and write grant flags are added. Extras are parsed by their declared type, each
 * inside its own try, so one bad value drops only that extra. Every flag collected along the way
 * is applied in a single setFlags call at the end.
 */
package app.intent;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zenrotro.intenttask.R;

import java.io.File;
import java.util.ArrayList;

import documentfile.SharedFile;
import permission.PermissionHelper;
import storage.ShareFileLoader;
import storage.UriResolver;

/**
 * Extends ContextWrapper so the builder itself is the Context passed to UriResolver,
 * ShareFileLoader, PermissionHelper and FileProvider.
 */
public class IntentBuilder extends ContextWrapper {
    public IntentBuilder(Context base) {
        super(base);
    }

    /**
     * Any string argument that is null or empty counts as absent and leaves that part of the
     * Intent unset. Each entry of extras is turned into a typed item by ExtraItem.fromString
     * before any Intent field is set.
     */
    public Intent buildIntent(String action, String category, String data, String mime, String pkg, String cls,
            String flags, ArrayList<String> extras) {
        UriResolver uriResolver = new UriResolver(this);
        int intentFlags = Intent.FLAG_ACTIVITY_NEW_TASK;
        // flags must be a decimal int string, such as "268435456". Anything unparsable, null
        // included, throws NumberFormatException here and leaves only FLAG_ACTIVITY_NEW_TASK.
        try {
            intentFlags |= Integer.parseInt(flags);
        } catch (NumberFormatException ignored) {
        }
        ArrayList<ExtraItem> extraItems = new ArrayList<>();
        if (extras != null) {
            for (String e : extras) {
                extraItems.add(ExtraItem.fromString(e));
            }
        }
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(action)) {
            intent.setAction(action);
        }
        if (!TextUtils.isEmpty(category)) {
            intent.addCategory(category);
        }
        // When both data and mime are given, the type is set together with the data. The
        // normalizing setter lowercases the URI scheme and the MIME type.
        if (!TextUtils.isEmpty(data) && !TextUtils.isEmpty(mime)) {
            // ShareFileLoader gets both the raw string and the resolved URI. A non-null SharedFile
            // makes the intent carry read and write grants for its URI.
            SharedFile sharedFile = ShareFileLoader.load(this, data, uriResolver.resolve(this, Uri.parse(data)));
            if (sharedFile != null) {
                intentFlags |= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                Uri uri = sharedFile.getUri();
                // Only the conversion and the setter sit in this try. If FileProvider rejects the
                // path, the intent gets no data and no type, while the grant flags added above
                // stay set.
                try {
                    // FileProvider.getUriForFile takes a File, so only file-scheme URIs with a
                    // path are converted; other schemes, such as content, pass through unchanged.
                    if ("file".equals(uri.getScheme())) {
                        if (uri.getPath() != null) {
                            uri = FileProvider.getUriForFile(this, "com.example.intenttask.fileprovider", new File(uri.getPath()));
                        }
                    }
                    intent.setDataAndTypeAndNormalize(uri, mime);
                } catch (Exception ignored) {
                    // ignore
                }
            } else {
                // With no SharedFile, the raw string is parsed and used as it is, still normalized
                // together with the MIME type.
                intent.setDataAndTypeAndNormalize(Uri.parse(data), mime);
            }
        } else if (!TextUtils.isEmpty(data)) {
            try {
                SharedFile sharedFile = ShareFileLoader.load(this, data, uriResolver.resolve(this, Uri.parse(data)));
                if (sharedFile != null) {
                    intentFlags |= Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    Uri uri = sharedFile.getUri();
                    if ("file".equals(uri.getScheme())) {
                        if (uri.getPath() != null) {
                            Uri contentUri = FileProvider.getUriForFile(this, "com.example.intenttask.fileprovider", new File(uri.getPath()));
                            // The extension is everything after the last dot of the content URI
                            // string: ".../photo.jpg" gives "jpg", which MimeTypeMap maps to
                            // "image/jpeg". If there is no dot, lastIndexOf gives -1, so the whole
                            // URI string is taken as the extension.
                            String ext = contentUri.toString().substring(contentUri.toString().lastIndexOf(".") + 1);
                            // getMimeTypeFromExtension returns null for an unknown extension,
                            // which leaves the data set but no type. Unlike the other branches,
                            // this setter does not normalize.
                            intent.setDataAndType(contentUri, MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
                        } else {
                            intent.setData(uri.normalizeScheme());
                        }
                    } else {
                        // normalizeScheme lowercases the scheme, e.g. "FILE:..." becomes
                        // "file:...".
                        intent.setData(uri.normalizeScheme());
                    }
                } else {
                    intent.setData(Uri.parse(data).normalizeScheme());
                }
            } catch (Exception ignored) {
                // ignore
            }
        } else if (!TextUtils.isEmpty(mime)) {
            // MIME type without data: normalizeMimeType lowercases the type, e.g. "Image/PNG"
            // becomes "image/png".
            intent.setType(Intent.normalizeMimeType(mime));
        }
        if (!TextUtils.isEmpty(pkg)) {
            intent.setPackage(pkg);
        }
        if (!TextUtils.isEmpty(cls)) {
            // setClassName uses pkg even when pkg is empty, and a null pkg as empty. The class must
            // be fully qualified.
            intent.setClassName(pkg == null ? "" : pkg, cls);
        }
        // Each extra has its own try, so a value that fails to parse, such as INT "abc", drops
        // only that extra and the loop goes on.
        for (ExtraItem item : extraItems) {
            try {
                switch (item.getType()) {
                    case BOOL:
                        // parseBoolean never throws. Any value other than "true", in any letter
                        // case, gives false.
                        intent.putExtra(item.getName(), Boolean.parseBoolean(item.getValue()));
                        break;
                    case BOOL_ARRAY:
                        // Array values are comma separated with no escaping, so elements cannot
                        // themselves contain commas.
                        String[] bools = item.getValue().split(",");
                        // split drops trailing empty strings: "true,false," gives two elements,
                        // while "" gives one empty element, which parses as false.
                        boolean[] boolsArr = new boolean[bools.length];
                        for (int i = 0; i < boolsArr.length; i++) {
                            boolsArr[i] = Boolean.parseBoolean(bools[i]);
                        }
                        intent.putExtra(item.getName(), boolsArr);
                        break;
                    case STRING:
                        intent.putExtra(item.getName(), item.getValue());
                        break;
                    case STRING_ARRAY:
                        // Strings are kept as split: "a,b," gives {"a","b"}, and "" gives {""}.
                        String[] strings = item.getValue().split(",");
                        intent.putExtra(item.getName(), strings);
                        break;
                    case INT:
                        // Values outside the int range, e.g. "2147483648", throw, and the extra is
                        // dropped.
                        intent.putExtra(item.getName(), Integer.parseInt(item.getValue()));
                        break;
                    case INT_ARRAY:
                        String[] ints = item.getValue().split(",");
                        int[] intsArr = new int[ints.length];
                        for (int i = 0; i < intsArr.length; i++) {
                            // One bad element, as in "1,x,3", throws and drops the whole array
                            // extra.
                            intsArr[i] = Integer.parseInt(ints[i]);
                        }
                        intent.putExtra(item.getName(), intsArr);
                        break;
                    case FLOAT:
                        intent.putExtra(item.getName(), Float.parseFloat(item.getValue()));
                        break;
                    case FLOAT_ARRAY:
                        String[] floats = item.getValue().split(",");
                        float[] floatsArr = new float[floats.length];
                        for (int i = 0; i < floatsArr.length; i++) {
                            floatsArr[i] = Float.parseFloat(floats[i]);
                        }
                        intent.putExtra(item.getName(), floatsArr);
                        break;
                    case DOUBLE:
                        intent.putExtra(item.getName(), Double.parseDouble(item.getValue()));
                        break;
                    case DOUBLE_ARRAY:
                        String[] dbls = item.getValue().split(",");
                        double[] dblsArr = new double[dbls.length];
                        for (int i = 0; i < dblsArr.length; i++) {
                            dblsArr[i] = Double.parseDouble(dbls[i]);
                        }
                        intent.putExtra(item.getName(), dblsArr);
                        break;
                    case BYTE:
                        // Byte values must lie in -128..127; "200" throws and the extra is
                        // dropped.
                        intent.putExtra(item.getName(), Byte.parseByte(item.getValue()));
                        break;
                    case BYTE_ARRAY:
                        String[] byts = item.getValue().split(",");
                        byte[] bytsArr = new byte[byts.length];
                        for (int i = 0; i < bytsArr.length; i++) {
                            bytsArr[i] = Byte.parseByte(byts[i]);
                        }
                        intent.putExtra(item.getName(), bytsArr);
                        break;
                    case LONG:
                        intent.putExtra(item.getName(), Long.parseLong(item.getValue()));
                        break;
                    case LONG_ARRAY:
                        String[] lgs = item.getValue().split(",");
                        long[] lgsArr = new long[lgs.length];
                        for (int i = 0; i < lgsArr.length; i++) {
                            lgsArr[i] = Long.parseLong(lgs[i]);
                        }
                        intent.putExtra(item.getName(), lgsArr);
                        break;
                    case SHORT:
                        intent.putExtra(item.getName(), Short.parseShort(item.getValue()));
                        break;
                    case SHORT_ARRAY:
                        String[] shts = item.getValue().split(",");
                        short[] shtsArr = new short[shts.length];
                        for (int i = 0; i < shtsArr.length; i++) {
                            shtsArr[i] = Short.parseShort(shts[i]);
                        }
                        intent.putExtra(item.getName(), shtsArr);
                        break;
                    case URI:
                        // URI extras are handled only when PermissionHelper.hasPermissions returns
                        // true. Otherwise neither the extra nor any grant flag is added.
                        if (PermissionHelper.hasPermissions(this, PermissionHelper.storagePermissions(), R.string.store_permission)) {
                            SharedFile sharedFile = ShareFileLoader.load(this, item.getValue(),
                                    uriResolver.resolve(this, Uri.parse(item.getValue())));
                            if (sharedFile != null) {
                                intentFlags |= Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                                Uri uri = sharedFile.getUri();
                                if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                                    File path = new File(uri.getPath());
                                    // on Android 10+ a file is only shared when both checks pass
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                        if (!sharedFile.canRead() || !sharedFile.canWrite()) {
                                            // This break leaves the switch, so the extra is not
                                            // added at all, although the grant flags have already
                                            // been set in intentFlags.
                                            break;
                                        }
                                    }
                                    uri = FileProvider.getUriForFile(this, "com.example.intenttask.fileprovider", path);
                                }
                                intent.putExtra(item.getName(), uri);
                            } else {
                                // With no SharedFile, the value is put as a parsed URI without
                                // normalizing.
                                intent.putExtra(item.getName(), Uri.parse(item.getValue()));
                            }
                        }
                        break;
                    case URI_ARRAY:
                        if (PermissionHelper.hasPermissions(this, PermissionHelper.storagePermissions(), R.string.store_permission)) {
                            // The array length is fixed by split, so each input element keeps its
                            // own index in urisArr.
                            String[] uris = item.getValue().split(",");
                            Uri[] urisArr = new Uri[uris.length];
                            for (int i = 0; i < uris.length; i++) {
                                // Each element has its own try. An element that fails, or is
                                // skipped below, leaves a null in its slot: "a,b" with b failing
                                // gives {uriA, null}.
                                try {
                                    String uriString = uris[i];
                                    SharedFile sharedFile = ShareFileLoader.load(this, uriString, uriResolver.resolve(this, Uri.parse(uriString)));
                                    if (sharedFile != null) {
                                        intentFlags |= Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                                        Uri uri = sharedFile.getUri();
                                        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
                                            File path = new File(uri.getPath());
                                            // on Android 10+ a file is only shared when both checks pass
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                if (!sharedFile.canRead() || !sharedFile.canWrite()) {
                                                    // continue moves to the next element, leaving this
                                                    // slot null while the grant flags stay set.
                                                    continue;
                                                }
                                            }
                                            uri = FileProvider.getUriForFile(this, "com.example.intenttask.fileprovider", path);
                                        }
                                        urisArr[i] = uri;
                                    } else {
                                        urisArr[i] = Uri.parse(uris[i]);
                                    }
                                } catch (Exception ignored) {
                                    // pass
                                }
                            }
                            // The array is put at its full length, null slots included.
                            intent.putExtra(item.getName(), urisArr);
                        }
                        break;
                }
            } catch (Exception ignored) {
                // pass
            }
        }
        // setFlags replaces any flags set earlier, so intentFlags must already hold every grant
        // collected above.
        intent.setFlags(intentFlags);
        // The caller receives the Intent as built and is responsible for starting it.
        return intent;
    }
}
