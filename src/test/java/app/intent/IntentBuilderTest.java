/*
 * Robolectric tests that call IntentBuilder.buildIntent with extras written as TYPE||name||value
 * strings, then check the intent that comes back. They also cover ExtraItem parsing, the
 * FileProvider conversion of the app's own files, and UriResolver mapping a file path onto a
 * granted folder tree. Every test builds its objects from the Robolectric application, and no
 * state is shared between tests.
 */
package app.intent;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import storage.UriResolver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** How a saved Send Intent bundle's strings become the intent, including shared files. */
@RunWith(RobolectricTestRunner.class)
public class IntentBuilderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mask for the two URI grant bits, so a test can check them without caring about the other
     * flags.
     */
    private static final int GRANTS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /**
     * Fixes the action a.B, category c.D, package p.q, class p.q.R and flags "32", so each test
     * changes only the data, the MIME type and the extras.
     */
    private Intent build(String data, String mime, String... extras) {
        return new IntentBuilder(app).buildIntent("a.B", "c.D", data, mime, "p.q", "p.q.R", "32",
                new ArrayList<>(Arrays.asList(extras)));
    }

    /** Each typed extra is parsed as its type (arrays as typed arrays); a bad value drops only that extra. */
    @Test
    public void typedExtrasFlagsDataAndType() {
        // The last three entries are invalid: "x1" is not an int, "1,,2" has an empty element, and
        // 99999 is above the short maximum of 32767.
        Intent i = build("TEL:123", null, "STRING||s||x", "INT||i||5", "LONG||l||6", "BOOL||b||true",
                "FLOAT||f||1.5", "DOUBLE||d||2.5", "BYTE||y||7", "SHORT||h||8", "URI||u||http://h/p",
                "STRING_ARRAY||sa||a,b", "INT_ARRAY||ia||1,2", "LONG_ARRAY||la||3", "BOOL_ARRAY||ba||true,no",
                "FLOAT_ARRAY||fa||0.5", "DOUBLE_ARRAY||da||1", "BYTE_ARRAY||ya||1", "SHORT_ARRAY||ha||2",
                "URI_ARRAY||ua||tel:1", "INT||bad||x1", "LONG_ARRAY||badarr||1,,2", "SHORT||big||99999");
        assertEquals("x", i.getStringExtra("s"));
        assertEquals(5, i.getIntExtra("i", 0));
        assertEquals(6L, i.getLongExtra("l", 0));
        assertTrue(i.getBooleanExtra("b", false));
        assertEquals(1.5f, i.getFloatExtra("f", 0), 0);
        assertEquals(2.5, i.getDoubleExtra("d", 0), 0);
        assertEquals(7, i.getByteExtra("y", (byte) 0));
        assertEquals(8, i.getShortExtra("h", (short) 0));
        assertEquals(Uri.parse("http://h/p"), i.getParcelableExtra("u"));
        assertArrayEquals(new String[]{"a", "b"}, i.getStringArrayExtra("sa"));
        assertArrayEquals(new int[]{1, 2}, i.getIntArrayExtra("ia"));
        assertArrayEquals(new long[]{3}, i.getLongArrayExtra("la"));
        // "no" is read as false, not as an error.
        assertArrayEquals(new boolean[]{true, false}, i.getBooleanArrayExtra("ba"));
        assertArrayEquals(new float[]{0.5f}, i.getFloatArrayExtra("fa"), 0);
        assertArrayEquals(new double[]{1}, i.getDoubleArrayExtra("da"), 0);
        assertArrayEquals(new byte[]{1}, i.getByteArrayExtra("ya"));
        assertArrayEquals(new short[]{2}, i.getShortArrayExtra("ha"));
        assertArrayEquals(new Uri[]{Uri.parse("tel:1")}, i.getParcelableArrayExtra("ua"));
        // Each invalid entry is dropped on its own, while every valid extra before it is kept.
        assertFalse(i.hasExtra("bad") || i.hasExtra("badarr") || i.hasExtra("big"));
        // The flags text "32" is read as a decimal number and combined with
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | 32, i.getFlags());
        assertEquals("a.B", i.getAction());
        assertTrue(i.hasCategory("c.D"));
        assertEquals("p.q.R", i.getComponent().getClassName());
        // The scheme "TEL" is lowercased to "tel".
        assertEquals(Uri.parse("tel:123"), i.getData());

        // Both the scheme and the MIME type are lowercased.
        Intent typed = build("HTTP://h/x", "Text/Plain");
        assertEquals(Uri.parse("http://h/x"), typed.getData());
        assertEquals("text/plain", typed.getType());
        // Empty data gives no URI, but the type is still set.
        Intent typeOnly = build("", "Image/PNG");
        assertNull(typeOnly.getData());
        assertEquals("image/png", typeOnly.getType());
    }

    /** ExtraItem's TYPE||name||value form: a malformed entry is an empty row, a bad type throws. */
    @Test
    public void extraItemParsing() {
        ExtraItem item = ExtraItem.fromString("INT_ARRAY||n||1,2");
        assertEquals(ExtraType.INT_ARRAY, item.getType());
        assertEquals("INT_ARRAY||n||1,2", item.toString());
        // A four-part entry and an entry with no separators both fall back to an empty STRING row.
        for (String bad : new String[]{"STRING||k||a||b", "plain"}) {
            assertEquals("STRING||||", ExtraItem.fromString(bad).toString());
        }
        try {
            // "Integer" is not an ExtraType constant, so parsing must throw instead of returning a
            // row.
            ExtraItem.fromString("Integer||n||1");
            throw new AssertionError("display name taken as type");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A class without a package (null), and a named extra whose value is empty, are both kept. */
    @Test
    public void nullPackageAndEmptyExtraValue() {
        // Category, data, MIME type, package and flags are all null here.
        Intent i = new IntentBuilder(app).buildIntent("a.B", null, null, null, null, "p.q.R", null,
                new ArrayList<>(Arrays.asList("STRING||note||")));
        assertEquals("p.q.R", i.getComponent().getClassName());
        assertEquals("", i.getStringExtra("note"));
    }

    /** A file of the app becomes a FileProvider content URI with grants, as data and as a URI extra. */
    @Test
    public void sharedFileBecomesContentUri() throws Exception {
        File file = new File(app.getFilesDir(), "doc.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        // Registers the pdf mapping in Robolectric's MimeTypeMap so the type can be inferred from
        // the file extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        Uri content = Uri.parse("content://com.example.intenttask.fileprovider/files/doc.pdf");

        Intent i = build(file.getPath(), null, "URI||f||file://" + file.getPath(),
                "URI_ARRAY||fs||" + file.getPath() + ",http://h");
        assertEquals(content, i.getData());
        assertEquals("application/pdf", i.getType());
        assertEquals(content, i.getParcelableExtra("f"));
        assertArrayEquals(new Uri[]{content, Uri.parse("http://h")}, i.getParcelableArrayExtra("fs"));
        // The read and write grants are added because at least one file was converted.
        assertEquals(GRANTS, i.getFlags() & GRANTS);

        // An explicit MIME type wins over the one inferred from the extension.
        Intent typed = build("file://" + file.getPath(), "image/png");
        assertEquals(content, typed.getData());
        assertEquals("image/png", typed.getType());
        // With no file involved, no grant flags are set.
        assertEquals(0, build("http://h", null).getFlags() & GRANTS);
    }

    /** A path inside a granted folder tree resolves to that tree's document URI; others stay. */
    @Test
    public void grantedTreeResolvesPaths() {
        UriResolver resolver = new UriResolver(app);
        // The encoded tree id is "primary:Download".
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload");
        Uri inside = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Download/a.txt"));
        assertEquals(inside, resolver.resolve(app, inside));       // nothing granted yet
        resolver.saveGrant(app, "defroot", new Intent().setData(tree));
        assertTrue(resolver.getGrant("defroot").isGranted(app));
        // Tree id "primary:Download" gives a root at the external storage directory and a tree
        // path of root/Download. The path root/Download/a.txt lies inside it, so the document id
        // is "primary:Download/a.txt", encoded as %3A and %2F.
        assertEquals(Uri.parse(tree + "/document/primary%3ADownload%2Fa.txt"), resolver.resolve(app, inside));
        Uri outside = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "Music/a.mp3"));
        // Music/a.mp3 is not under Download, so the URI comes back unchanged.
        assertEquals(outside, resolver.resolve(app, outside));
    }
}
