package com.ixtazo.twpublishing.ui.hybrid;

/**
 * Bottom bar of the hybrid reader (TWBottomBarFragment, TWBottomBarSliderFragment). The reader finds it
 * in R.id.layout_bottom and drives it through these calls.
 */
public interface TWBottomBarInterface {

    int getCurrentPosition();

    void setDownloadFinished(boolean downloadFinished);

    void setBottomBarChangeListener(BottomBarSliderChangeListener listener);

    void createViews();

    void updateSelectedPosition(int position);

    /**
     * Told when the user moves the bottom slider.
     */
    interface BottomBarSliderChangeListener {

        void onSliderChanged(int position);

        void onSliderChangeStart();

        void onSliderChangeStop();
    }
}
