/*
 * Supplies the grid cells for a list of content packages. Each cell shows a cover thumbnail read
 * from a local file through AQuery, a download badge that is hidden once the package is
 * downloaded, and a label. The label is either the package name or its formatted publication date;
 * it can be uppercased and set in a configured font. The adapter keeps the caller's list by
 * reference, so callers must call notifyDataSetChanged after changing it. Cells are recycled, and
 * their child views are cached in a ViewHolder stored as the cell's tag.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.CustomGridCellLayout;

import java.io.File;
import java.util.List;

public class CustomArchiveGridAdapter extends BaseAdapter {

	private static final String TAG = CustomArchiveGridAdapter.class.getSimpleName();
	
	private final Context mContext;
	private final List<ContentPackage> mContentPackages;

	public CustomArchiveGridAdapter(Context context, List<ContentPackage> contentPublications) {
		this.mContext = context;
		this.mContentPackages = contentPublications;
	}

	@Override
	public int getCount() {
		return mContentPackages.size();
	}

	/**
	 * Changes no state of its own; it only asks the grid to rebind every visible cell.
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
		// Every position reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	// builds or reuses a grid cell for the content package at the given position
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CustomGridCellLayout gridCellLayout;

		ViewHolder holder;
		// Child lookups run once per new cell. The reuse branch casts convertView to
		// CustomGridCellLayout, so only cells created here may come back as convertView.
		if (convertView == null) {
			gridCellLayout = new CustomGridCellLayout(mContext);
			holder = new ViewHolder();
			holder.imageview = (ImageView) gridCellLayout.findViewById(R.id.imgPublication);
			holder.txtDate = (TextView) gridCellLayout.findViewById(R.id.txtDate);
			holder.imgDownloadBadge = (ImageView) gridCellLayout.findViewById(R.id.imgDownloadBadge);
			gridCellLayout.setTag(holder);
		} else {
			gridCellLayout = (CustomGridCellLayout) convertView;
			holder = (ViewHolder) gridCellLayout.getTag();
		}
		AQuery aq = new AQuery(gridCellLayout);

		final ContentPackage contentPackage = getItem(position);

		// The thumbnail path comes from the package ID narrowed to int.
		File croppedFileTarget = TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID((int) contentPackage.getContentPackageID(), mContext);
		
		aq.id(holder.imageview).image(croppedFileTarget, 0);

		// Visibility is set on both branches because a recycled cell may still carry the badge
		// state of another package.
		if (contentPackage.getContentPackageDownloaded())
			holder.imgDownloadBadge.setVisibility(View.GONE);
		else
			holder.imgDownloadBadge.setVisibility(View.VISIBLE);
		
		String date;
		if (TWAppManager.useNameAsLabel(mContext))  {
			date = contentPackage.getContentPackageName();
		}
		else {
			date = ContentPackageHelper.getFormattedPubicationDate(mContext, contentPackage.getContentPackagePublicationDate(), false);
		}

		// Uppercasing runs after the label is chosen, so it applies to the name and to the date
		// alike.
		if (TWAppManager.isArchiveDateUppercase(mContext)) {
			date = date.toUpperCase();
		}

		String font = TWAppManager.getArchiveDateFont(mContext);
		// The typeface changes only when a font is configured; otherwise the cell keeps the
		// typeface it already has, including one left over from reuse.
		if (font != null && !font.isEmpty()) {
			Typeface tf = Typefaces.get(mContext, TWAppManager.getArchiveDateFont(mContext));
			holder.txtDate.setTypeface(tf);
		}

		holder.txtDate.setText(date);
		
		return gridCellLayout;
	}

	private class ViewHolder {
		ImageView imageview;
		TextView txtDate;
		ImageView imgDownloadBadge;
	}
}
