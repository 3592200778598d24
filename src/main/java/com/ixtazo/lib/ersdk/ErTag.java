/*
 * Holds the tag, debug flag and debug stream URL that Gson turns into the object passed to
 * MinolixER.initialize. The field names become the JSON keys the script reads.
 */
package com.ixtazo.lib.ersdk;

import android.support.annotation.NonNull;

/**
 * This class is used for the javascript side.
 *
 */
class ErTag {

    private String tag;
    private boolean debug = false;
    private String debugStreamURL;

    public ErTag(@NonNull String ERTag) {
        this.tag = ERTag;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugStreamURL(String debugStreamURL) {
        this.debugStreamURL = debugStreamURL;
    }
}
