/*
 * Builds a Typeface from a file in the given context's assets; the constant is one asset path to
 * pass in.
 */
package com.ixbevo.remoteeye.fontawesome;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {
    public static final String FONTAWESOME_PATH = "FontAwesome/FontAwesome.ttf";

    public static Typeface getTypeface(Context context, String path) {
        return Typeface.createFromAsset(context.getAssets(), path);
    }
}
