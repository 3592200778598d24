/*
 * Shows content packages as a grid of cells, each with a cover image, a label and one button that
 * either downloads or opens the package. The host drives the download state through
 * downloadContentPackageStart, then updateProgress or setCurrentProgress, then
 * downloadFinishedForContentpackageId. Each of these calls stores its values in fields shared by
 * all cells and calls notifyDataSetChanged. getView then redraws, and only the cell of the package
 * being downloaded shows a progress bar instead of its button. Button taps are passed on to the
 * registered onArchiveListener.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.CheckableCellLayout;

import java.util.List;

public class TWArchiveGridAdapter extends BaseAdapter {

    private static final String TAG = "DSArchiveAdapter";

    private final Context mContext;
    /**
     * The caller's list is kept as given, so getCount and getItem follow later changes to it once
     * notifyDataSetChanged runs.
     */
    private final List<ContentPackage> mContentPackages;
    /**
     * One progress state serves the whole grid. mContentPackageDownloading starts at 0, becomes
     * the package id on downloadContentPackageStart and -1 after a finished download, and at -1 no
     * cell matches.
     */
    private int mDownloadProgress;
    private int mContentPackageDownloading;
    private int mDownloadMaxProgress;
    private onArchiveListener listener;

    /**
     * Gets the package and row position of the tapped cell; the receiver chooses between
     * downloading and opening.
     */
    public interface onArchiveListener {

        void downloadOrOpenContentPackage(ContentPackage contentPackage, int position);
    }


    public void setArchiveAdapterListener(onArchiveListener listener) {
        this.listener = listener;
    }

    public TWArchiveGridAdapter(Context context, List<ContentPackage> list) {
        mContext = context;
        this.mContentPackages = list;
    }

    @Override
    public int getCount() {
        return mContentPackages.size();
    }

    /**
     * Only asks for a redraw; this adapter keeps no edit state of its own.
     */
    public void enableEditModus() {
        notifyDataSetChanged();
    }

    @Override
    public ContentPackage getItem(int position) {
        return mContentPackages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * The bar shows current out of max, so 30 of 120 fills a quarter of the downloading cell's
     * bar.
     */
    public void updateProgress(int currentProgress, int maxProgress) {
        mDownloadProgress = currentProgress;
        mDownloadMaxProgress = maxProgress;
        notifyDataSetChanged();
    }

    /**
     * Sets the marker to -1 whatever id is passed, so every cell goes back to showing its button.
     */
    public void downloadFinishedForContentpackageId(int contentPackageIdDownloaded) {
        mContentPackageDownloading = -1;
        notifyDataSetChanged();
    }

    /**
     * Progress restarts at 0 so the previous download's value is not drawn, while max keeps
     * whatever updateProgress last set.
     */
    public void downloadContentPackageStart(int contentPackageId) {
        mContentPackageDownloading = contentPackageId;
        mDownloadProgress = 0;
        notifyDataSetChanged();
    }

    public void setCurrentProgress(int progress) {
        mDownloadProgress = progress;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckableCellLayout cell;
        ViewHolder holder;
        // New cells are built in code and their children looked up once; the holder is kept in the
        // tag so recycled cells skip those lookups.
        if (convertView == null) {
            cell = new CheckableCellLayout(mContext);
            holder = new ViewHolder();
            holder.imageview = (ImageView) cell.findViewById(R.id.imgPublication);
            holder.progress = (ProgressBar) cell.findViewById(R.id.progressArchivePublication);
            holder.txtDate = (TextView) cell.findViewById(R.id.txtDate);
            holder.btnDownload = (Button) cell.findViewById(R.id.btnDownload);
            holder.progressDownload = (ProgressBar) cell.findViewById(R.id.progressDownload);
            cell.setTag(holder);
        } else {
            cell = (CheckableCellLayout) convertView;
            holder = (ViewHolder) cell.getTag();
        }
        AQuery aq = new AQuery(cell);
        final ContentPackage contentPackage = getItem(position);

        String imageDownloadUrl = CoverDownloadService.getCoverDownloadUrl(mContext,
                (int) contentPackage.getContentPackageID(),
                contentPackage.getThumbnailPublicationPageID(), false);


        // Set again on every bind because a recycled button must report the package and position
        // of its current row.
        holder.btnDownload.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.downloadOrOpenContentPackage(contentPackage, position);
                }
            }

        });

        // Both checks must hold: the package id matches the marker and the application reports a
        // download in progress; otherwise the button shows, even for the marked package.
        if (contentPackage.getContentPackageID() == mContentPackageDownloading
                && ((TWApplication) mContext.getApplicationContext()).isDownloading()) {
            holder.progressDownload.setVisibility(View.VISIBLE);
            holder.btnDownload.setVisibility(View.GONE);
            holder.progressDownload.setMax(mDownloadMaxProgress);
            holder.progressDownload.setProgress(mDownloadProgress);
        } else {
            holder.progressDownload.setVisibility(View.GONE);
            holder.btnDownload.setVisibility(View.VISIBLE);
        }

        // Text and background follow the stored downloaded flag, "open" for downloaded packages
        // and "download" for the rest.
        if (contentPackage.getContentPackageDownloaded()) {
            holder.btnDownload.setText(R.string.open);
            // setBackground only exists on newer API levels; older ones use setBackgroundDrawable
            // with the same drawable.
            if (TWUtils.hasJellyBean()) {
                holder.btnDownload.setBackground(mContext.getResources().getDrawable(R.drawable.button_open_archive));
            } else {
                holder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_open_archive));
            }
        } else {
            holder.btnDownload.setText(R.string.download);
            if (TWUtils.hasJellyBean()) {
                holder.btnDownload.setBackground(mContext.getResources().getDrawable(R.drawable.button_download_archive));
            } else {
                holder.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_download_archive));
            }
        }

        final ViewHolder fHolder = holder;
        // The cover loads with the cell's progress view as its indicator, and the callback keeps
        // only the top 160 pixels, so a 200x300 bitmap becomes 200x160 while a 200x120 one is kept
        // whole.
        aq.id(holder.imageview).progress(holder.progress).image(imageDownloadUrl, true, true, 0, 0, new BitmapAjaxCallback() {
            @Override
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                if (bm != null) {
                    if (bm != null) {
                        try {
                            Bitmap newBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), Math.min(160, bm.getHeight()));
                            fHolder.imageview.setImageBitmap(newBitmap);
                        } catch (OutOfMemoryError err) {
                            err.printStackTrace();
                        }
                    }
                }
            }
        });
        // Depending on the app setting, the label shows the package name or its formatted
        // publication date.
        if (TWAppManager.useNameAsLabel(mContext)) {
            holder.txtDate.setText(contentPackage.getContentPackageName());
        } else {
            holder.txtDate.setText(ContentPackageHelper.getFormattedPubicationDate(mContext,
                    contentPackage.getContentPackagePublicationDate(), false));
        }

        return cell;
    }

    private class ViewHolder {
        ImageView imageview;
        ProgressBar progress;
        TextView txtDate;
        Button btnDownload;
        ProgressBar progressDownload;
    }

}
