// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): the paging direction.
package com.pspdfkit.configuration.page;

public enum PageScrollDirection {
    HORIZONTAL
}
