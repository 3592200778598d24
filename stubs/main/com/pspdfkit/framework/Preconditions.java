// Stand-in for an internal type of the PSPDFKit PDF engine (com.pspdfkit.framework, not served):
// argument checks.
package com.pspdfkit.framework;

public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T value, String message) {
        if (value == null) {
            throw new NullPointerException(message);
        }
        return value;
    }
}
