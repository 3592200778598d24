/*
 * Lists a content item's enrichments, one row per item with its byline, a picture and an overlay
 * icon. The content type, compared without regard to case, picks the row's look. Website ads and
 * videos get fixed backgrounds with a globe or play icon. Image items load a remote URL or a local
 * file, resized to 150x100, and get no icon. Rows are recycled through a ViewHolder kept in the
 * view's tag.
 */
package com.ixtazo.twpublishing.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.helper.ContentHelper;

import java.io.File;
import java.util.List;

public class TWEnrichmentsAdapter  extends BaseAdapter{

	private static final String TAG = "TWEnrichmentsAdapter";
	Context ctx = null;
	List<ContentItem> listarray = null;
	private LayoutInflater mInflater = null;
	private static class ViewHolder {
    	TextView txtEnrichment;
    	ImageView imgEnrichment;
    	ImageView imgEnrichmentIcon;
    }
	/**
	 * The caller's list is kept as given, so getCount and getItem follow changes made to it later.
	 */
	public TWEnrichmentsAdapter(Activity activty, List<ContentItem> list){
		super();
		
		ctx = activty;
		mInflater = activty.getLayoutInflater();
		listarray = list;
	}


	
	public int getCount()
	{
	return listarray.size();
	}
	
	public Object getItem(int position)
	{
	return listarray.get(position);
	}
	
	public long getItemId(int position)
	{
	return 0;
	}
	
	
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if (convertView == null) {
            // Inflating with no parent means the row does not get layout parameters from the list.
            convertView = mInflater.inflate(R.layout.layout_enrichment_row, null);
            holder = new ViewHolder();
            holder.txtEnrichment = (TextView) convertView.findViewById(R.id.txtEnrichment);
            holder.imgEnrichment = (ImageView) convertView.findViewById(R.id.imgEnrichment);
            holder.imgEnrichmentIcon = (ImageView) convertView.findViewById(R.id.imgEnrichmentIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
		
		ContentItem contentItem = listarray.get(position);
		String strByLine = contentItem.getByline();
		final String strContentType = contentItem.getContentType();
		final String strUrl = contentItem.getContentItemUrl();
		
		// A missing or empty byline writes "" so a recycled row does not keep the previous item's
		// text.
		if(strByLine!=null && strByLine.length()>0)
			holder.txtEnrichment.setText(strByLine);
		else
			holder.txtEnrichment.setText("");
		
		// The content type must not be null, since equalsIgnoreCase is called on it here.
		if(strContentType.equalsIgnoreCase("ad/url")){
			
			Picasso.with(ctx)
			.load(R.drawable.enrichment_website_background)
			.into(holder.imgEnrichment);
			
			holder.imgEnrichmentIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.enrichment_globe));
			
		}else if(contentItem.getContentType().equalsIgnoreCase("video/url")){
			
			Picasso.with(ctx)
			.load(R.drawable.enrichment_video_background)
			.into(holder.imgEnrichment);
			
			holder.imgEnrichmentIcon.setImageDrawable(ctx.getResources().getDrawable(R.drawable.enrichment_play));
			
		}else {
			// A recycled row may still have an image load pending from its earlier item;
			// cancelling it and clearing the image keeps that old picture from appearing here.
			Picasso.with(ctx).cancelRequest(holder.imgEnrichment);
			holder.imgEnrichment.setImageDrawable(null);
			if (strContentType.equalsIgnoreCase("image/url") && strUrl!=null) {
			
				Picasso.with(ctx).load(strUrl).resize(150, 100).into(holder.imgEnrichment);
			
			}else if (strContentType.equalsIgnoreCase("ContentItemImageEnrichment")) {
	
				// Local enrichments are found by looking up the item's content to get its
				// publication id, then building the file path from that id and the item id.
				final int contentID = contentItem.getContentID().intValue();
				int intPublicationID = ContentHelper.getContentForContentID(contentID, ctx).getPublicationID();

				File contentItemFile = ContentHelper.filePathForContentItemId(intPublicationID,(int)contentItem.getContentItemId(),ctx);
				String strFilePath = contentItemFile.getAbsolutePath();
				File imgEnrichmentFile = new File(strFilePath);
				// When the file is not on disk the picture stays empty, as cleared above.
				if(imgEnrichmentFile.exists()){
					Picasso.with(ctx).load(imgEnrichmentFile).resize(150, 100).into(holder.imgEnrichment);
				}
			}
			
			// Image rows show no overlay icon, which also removes an icon left by a recycled ad or
			// video row.
			holder.imgEnrichmentIcon.setImageDrawable(null);
		}

        return convertView;		 
	}
	


}
