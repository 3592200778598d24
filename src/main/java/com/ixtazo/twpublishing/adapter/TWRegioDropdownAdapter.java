package com.ixtazo.twpublishing.adapter;

import android.content.Context;

/**
 * Region list for a Spinner (the home overlay's region choice). The rows are those of TWRegioAdapter;
 * a spinner needs no ListView, so none is given.
 */
public class TWRegioDropdownAdapter extends TWRegioAdapter
{
	public TWRegioDropdownAdapter(Context context, boolean showforSettings)
	{
		super(context, showforSettings, null);
	}
}
