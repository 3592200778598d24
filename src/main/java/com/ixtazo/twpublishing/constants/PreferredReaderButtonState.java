package com.ixtazo.twpublishing.constants;

/**
 * The reader a cover's read button opens: the replica (PDF) or the next-gen (HTML5) edition. The
 * HTML cover receives the name in lower case.
 */
public enum PreferredReaderButtonState {
    REPLICA,
    NEXTGEN
}
