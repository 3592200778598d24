// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): one page or a spread of two.
package com.pspdfkit.configuration.page;

public enum PageLayoutMode {
    SINGLE,
    DOUBLE
}
