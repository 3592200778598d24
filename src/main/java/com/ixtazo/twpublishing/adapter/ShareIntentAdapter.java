/*
 * Fills each share-chooser row with the label and icon of the activity that its intent resolves
 * to. The ArrayAdapter inflates or recycles the row and sets default text, and getView then
 * overwrites that text. When nothing resolves, the row shows the intent's package name.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Share chooser rows: for each targeted share intent, the name and icon of the app it is pinned to.
 */
public class ShareIntentAdapter extends ArrayAdapter<Intent> {
    private final int mTextViewResourceId;

    public ShareIntentAdapter(Context context, int resource, int textViewResourceId, List<Intent> intents) {
        super(context, resource, textViewResourceId, intents);
        mTextViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the row and fills the text view with the intent's
        // toString, which is replaced below.
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(mTextViewResourceId);

        PackageManager packageManager = getContext().getPackageManager();
        Intent intent = getItem(position);
        // Flag 0 applies no extra matching filter; null means no installed activity handles the
        // intent.
        ResolveInfo info = packageManager.resolveActivity(intent, 0);
        if (info != null) {
            textView.setText(info.loadLabel(packageManager));
            Drawable icon = info.loadIcon(packageManager);
            if (icon != null) {
                // The icon is scaled to 32dp, for example 64px at density 2.0.
                // setCompoundDrawables uses the drawable's bounds as they are, so the bounds must
                // be set first.
                int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
                icon.setBounds(0, 0, size, size);
                textView.setCompoundDrawables(icon, null, null, null);
                textView.setCompoundDrawablePadding((int) (12 * getContext().getResources().getDisplayMetrics().density));
            }
        } else {
            textView.setText(intent.getPackage());
            // A recycled row may still hold an earlier app's icon, so it is cleared here.
            textView.setCompoundDrawables(null, null, null, null);
        }
        return view;
    }
}
