// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served): a
// change of a note's icon; IconOption is the icon picked.
package com.pspdfkit.framework;

public final class IconChange {

    private IconChange() {
    }

    public static final class IconOption {

        private final String iconName;

        public IconOption(String iconName) {
            this.iconName = iconName;
        }

        public String getIconName() {
            return iconName;
        }
    }
}
