// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served):
// colors derived from a note's color.
package com.pspdfkit.framework;

import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

public final class ColorBlendUtils {

    private ColorBlendUtils() {
    }

    /** The color mixed with white, keeping the given part (0..1) of the color. */
    public static int blendColor(int color, float amount) {
        return ColorUtils.blendARGB(Color.WHITE, color, amount);
    }

    /** Of the two opaque colors, the one with the higher contrast against background (which must be opaque). */
    public static int blendColor(int first, int second, int background) {
        return ColorUtils.calculateContrast(first, background) >= ColorUtils.calculateContrast(second, background) ? first : second;
    }
}
