package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * One page mark of the reader's plain bottom bar (TWBottomBarFragment): an image stretched over its
 * share of the bar, whose background shows whether its page is the current one.
 */
public class DSBottomBarView extends ImageView {

    public DSBottomBarView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }
}
