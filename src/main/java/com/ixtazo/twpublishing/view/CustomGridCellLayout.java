package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.widget.ImageView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;

/**
 * Archive grid cell of CustomArchiveGridAdapter: cover, "not downloaded" badge and date. It is a
 * CheckableCellLayout, since the archive grid toggles its cells while selecting editions to delete.
 */
public class CustomGridCellLayout extends CheckableCellLayout {

    public CustomGridCellLayout(Context context) {
        super(context, R.layout.custom_grid_cell_layout);
        ImageView downloadBadge = (ImageView) findViewById(R.id.imgDownloadBadge);
        downloadBadge.setImageResource(TWAppManager.getDownloadIconWhite(context) ? R.drawable.download_icon_cell_white
                : R.drawable.download_icon_cell_dark);
    }
}
