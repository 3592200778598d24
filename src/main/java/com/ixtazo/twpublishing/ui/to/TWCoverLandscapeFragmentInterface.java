package com.ixtazo.twpublishing.ui.to;

import android.widget.Button;

/**
 * Lets TWHomeOverlayInternetFragment hand its download button to the landscape cover and tell it
 * when the reading preference changed.
 */
public interface TWCoverLandscapeFragmentInterface {

    void setDownloadButton(Button button);

    void onReadingPreferenceChanged();
}
