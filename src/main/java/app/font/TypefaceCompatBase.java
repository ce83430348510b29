package app.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;

class TypefaceCompatBase {
    /**
     * Interface used to enable selecting the best font when given a family of fonts.
     */
    private interface FontScorer<T> {
        /**
         * @return the weight of the given font
         */
        int getWeight(T font);

        /**
         * @return whether the given font has italic style
         */
        boolean isItalic(T font);
    }

    /**
     * Generic function that given a set of fonts (of the same family), will return the best matching
     * font for the given style.
     *
     * @param fonts array of fonts to determine the best match from.
     * @param style the style to match to.
     * @param <T>   the type of the object which contains a font.
     */
    private static <T> T selectBestMatch(T[] fonts, int style, FontScorer<T> fontScorer) {
        // The style bits map to target weights: 400 for regular, and 700 when the BOLD bit is set.
        int targetWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        boolean targetItalic = (style & Typeface.ITALIC) != 0;
        T bestMatch = null;
        int bestScore = Integer.MAX_VALUE;
        for (T font : fonts) {
            // Weight distance counts double and an italic mismatch adds only 1, so weight always
            // outranks italics. For bold italic, an upright 700 font scores 1 and an italic 600
            // font scores 200.
            int score =
                    Math.abs(fontScorer.getWeight(font) - targetWeight) * 2
                            + (fontScorer.isItalic(font) == targetItalic ? 0 : 1);
            // A strict comparison keeps the earliest font when scores tie. An empty array returns
            // null.
            if (bestMatch == null || bestScore > score) {
                bestMatch = font;
                bestScore = score;
            }
        }
        return bestMatch;
    }

    @SuppressLint("BanConcurrentHashMap")
    private ConcurrentHashMap<Long, FontResourcesParserCompat.FontFamilyFilesResourceEntry> fontCache = new ConcurrentHashMap<>();

    /**
     * The stream is copied to a temp file because the typeface is loaded from a path. Returns null
     * if no file can be created, the copy fails or loading throws.
     */
    protected Typeface createFromInputStream(Context context, InputStream is) {
        final File tmpFile = FontFileUtil.createTempFile(context);
        if (tmpFile == null) {
            return null;
        }

        try {
            if (!FontFileUtil.copyStreamToFile(tmpFile, is)) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            // This runs on every exit, including after a successful load, so the temp file never
            // outlives the call.
            tmpFile.delete();
        }
    }

    public Typeface createFromFamily(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry xmlFontFamily, Resources resources, int style) {
        throw null;
    }

    public Typeface createFromFontInfos(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style) {
        throw null;
    }

    public Typeface createFromResources(Context context, Resources resources, int id, String path, int style) {
        final File tmpFile = FontFileUtil.createTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!FontFileUtil.copyResourceToFile(tmpFile, resources, id)) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            tmpFile.delete();
        }
    }

    /**
     * Picks the closest font by each info's own weight and italic flag.
     */
    protected FontsContractCompat.FontInfo findBestFontInfo(FontsContractCompat.FontInfo[] fonts, int style) {
        return selectBestMatch(fonts, style, new FontScorer<FontsContractCompat.FontInfo>() {
            @Override
            public int getWeight(FontsContractCompat.FontInfo info) {
                return info.getWeight();
            }

            @Override
            public boolean isItalic(FontsContractCompat.FontInfo info) {
                return info.isItalic();
            }
        });
    }
}
