package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Typefaces from the assets, each loaded once and then kept, since every createFromAsset call
 * reads the font again.
 */
public class Typefaces {

    private static final String TAG = "Typefaces";

    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * Returns null when the asset cannot be loaded; a view given null keeps the default font.
     */
    public static Typeface get(Context context, String assetPath) {
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                    cache.put(assetPath, typeface);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath + "': " + e.getMessage());
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
