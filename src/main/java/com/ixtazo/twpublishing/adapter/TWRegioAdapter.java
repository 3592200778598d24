/*
 * Lists regions by name, both as plain rows and as drop-down rows in which the stored region is
 * checked. Callers load the regions through setData, which replaces the contents. In settings mode
 * rows get black text on a transparent background. Otherwise rows alternate between two background
 * colors by position. In getDropDownView the check mark goes on the row whose download token
 * equals the one saved in preferences.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.List;

public class TWRegioAdapter extends ArrayAdapter<TWRegio>
{
	private final LayoutInflater mInflater;
	private final boolean mShowForSettings;
	private ListView mListView;
	/**
	 * Overwritten from preferences on every drop-down row, so the check mark always reflects the
	 * currently saved token.
	 */
	private String mCurrentRegion;

	public TWRegioAdapter(Context context, boolean showforSettings, ListView listView)
	{
		super(context, R.layout.supplement_list_item);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mShowForSettings = showforSettings;
		mListView = listView;
	}

	/**
	 * A null list leaves the adapter empty; ArrayAdapter redraws after clear and each add by
	 * default.
	 */
	public void setData(List<TWRegio> regioList)
	{

		clear();
		if (regioList != null)
		{
			for (TWRegio appEntry : regioList)
			{
				add(appEntry);
			}
		}
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{

		// First let the adapter inflate the view
		View view = null;

		if (convertView == null)
		{
			view = mInflater.inflate(R.layout.regio_checked_row_layout, null, false);
		}
		else
		{
			view = convertView;
		}

		TWRegio item = getItem(position);
		CheckedTextView  checkedItemView= (((CheckedTextView) view
				.findViewById(R.id.checkedText)));
		checkedItemView.setText(item.getName());

		// Settings mode forces black text; outside it the layout's own text color is kept.
		if(mShowForSettings)
		{
			checkedItemView	.setTextColor(getContext().getResources().getColor(R.color.black));
		}

		// Outside settings, even positions (0, 2, 4) get the first color and odd ones (1, 3) the
		// second.
		if(mShowForSettings)
		{
			checkedItemView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
		}
		else if(position%2==0)
		{
			checkedItemView.setBackgroundColor(getContext().getResources().getColor(R.color.regio_listitem_backgorund_color_1));		}
		else
		{
			checkedItemView.setBackgroundColor(getContext().getResources().getColor(R.color.regio_listitem_backgorund_color_2));
		}
		return view;

	}

	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{

		// First let the adapter inflate the view
		View view = null;

		if (convertView == null)
		{
			view = mInflater.inflate(R.layout.regio_checked_row_layout, null, false);
		}
		else
		{
			view = convertView;
		}

		TWRegio item = getItem(position);
		CheckedTextView  checkedItemView= (((CheckedTextView) view
				.findViewById(R.id.checkedText)));

		if(mShowForSettings)
		{
			checkedItemView	.setTextColor(getContext().getResources().getColor(R.color.black));
		}

		checkedItemView.setText(item.getName());
		// A row is checked only when a token is saved and equals the row's token; with no saved
		// token no row is checked.
		mCurrentRegion = TWPreferencesHelper.getDownloadToken(getContext());
		if(mCurrentRegion!=null && mCurrentRegion.equals(item.getDownloadToken()))
		{
			checkedItemView.setChecked(true);
			
		}
		else
		{
			checkedItemView.setChecked(false);
		}

		if(mShowForSettings)
		{
			checkedItemView.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
		}
		else if(position%2==0)
		{
			checkedItemView.setBackgroundColor(getContext().getResources().getColor(R.color.regio_listitem_backgorund_color_1));		}
		else
		{
			checkedItemView.setBackgroundColor(getContext().getResources().getColor(R.color.regio_listitem_backgorund_color_2));
		}
		return view;

	}

}
