// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): the
// text shown for a note icon. The stand-in has no named icons, so every icon is shown as a note.
package com.pspdfkit.framework;

import com.pspdfkit.R;

public final class IconUtils {

    private IconUtils() {
    }

    public static int getIconStringResId(String iconName) {
        return R.string.pspdf__annotation_type_note;
    }
}
