/*
 * Loads typefaces from the app's assets by their index in a fixed list of font file names. Each
 * Typeface is kept in a static table keyed by that index, so later requests for the same index
 * reuse it. WarmupCacheTask runs every index through loadFont so that later lookups find the font
 * already cached.
 */
package com.symeria.athena.utils;

import android.content.Context;
import android.graphics.Typeface;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;

import java.util.Hashtable;

public class FontCache {

    /**
     * A font type is its position in this list, so reordering entries or inserting new ones
     * changes which font each existing caller receives.
     */
    private static final String[] fontFileNames = {
            "OpenSans-Bold.ttf",
            "OpenSans-BoldItalic.ttf",
            "OpenSans-CondLight.ttf",
            "OpenSans-CondLightItalic.ttf",
            "OpenSans-ExtraBold.ttf",
            "OpenSans-ExtraBoldItalic.ttf",
            "OpenSans-Italic.ttf",
            "OpenSans-Light.ttf",
            "OpenSans-LightItalic.ttf",
            "OpenSans-Regular.ttf",
            "OpenSans-Semibold.ttf",
            "OpenSans-SemiboldItalic.ttf",
            "Roboto-Bold.ttf",
            "Roboto-Regular.ttf",
            "Roboto-Medium.ttf",
            "Roboto-Italic.ttf",
            "Ruda-Regular.ttf",
            "MinionPro-Regular.otf",
            "MinionPro-Semibold.otf",
            "ChronicleTextG1-Semibold.otf",
            "HelveticaNeueLTStd-Lt.otf",
            "HelveticaNeueLTStd-MdCn.otf"
    };

    private static final Hashtable<Integer, Typeface> typefaceCache = new Hashtable<>(fontFileNames.length);

    public static Typeface loadFont(Context context, final int fontType) {

        if (typefaceCache.containsKey(fontType)) {
            return typefaceCache.get(fontType);
        }

        // An index outside 0 to fontFileNames.length - 1 throws ArrayIndexOutOfBoundsException
        // here, before anything is cached.
        String fontFileName = fontFileNames[fontType];
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
        typefaceCache.put(fontType, typeface);

        return typeface;
    }


    public static class WarmupCacheTask extends BaseAsyncTask<Void> {

        public WarmupCacheTask(Context context, BaseTaskCallback<Void> callback) {
            super(context, callback);
        }

        /**
         * Uses the context held by BaseAsyncTask and discards the returned typefaces, because
         * filling the cache is the only effect.
         */
        @Override
        protected Void exec() throws Exception {
            for (int i = 0; i < fontFileNames.length; i++) {
                loadFont(context, i);
            }
            return null;
        }
    }
}
