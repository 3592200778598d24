/*
 * Builds a horizontal header bar in code from a content package, without inflating any layout.
 * Each updateWithContentPackage call clears the previous children and adds a label holding either
 * the package name or its formatted publication date, in upper case. When an app setting calls for
 * it, the method then adds a red site text, a logo image, and the region name read from
 * preferences. All added children share one LayoutParams with a left margin.
 */
package com.ixtazo.twpublishing.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

/**
 * Suppresses warnings for the theme-less getColor and getDrawable calls used below.
 */
@SuppressWarnings("deprecation")
@TargetApi(11)
public class TWNewspaperTopView extends LinearLayout {

    // /////////////////////////////////////////////////////////////////////////
    // Member variables
    // /////////////////////////////////////////////////////////////////////////
    private static final String TAG = TWNewspaperTopView.class.getSimpleName();
    private final Context mContext;

    // /////////////////////////////////////////////////////////////////////////
    // Initialize Custom View
    // /////////////////////////////////////////////////////////////////////////
    public TWNewspaperTopView(Context context) {
        super(context);
        mContext = context;
    }

    public TWNewspaperTopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public TWNewspaperTopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void updateWithContentPackage(ContentPackage contentPackage) {
        // Clearing first means repeated calls replace the header instead of stacking another set
        // of children.
        this.removeAllViews();
        this.setOrientation(HORIZONTAL);

        LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Margins are in raw pixels, not dp, so the physical gap of 10 varies with screen density.
        param.setMargins(10, 0, 0, 0);

        TextView txtDate = new TextView(mContext);
        txtDate.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        txtDate.setLayoutParams(param);
        txtDate.setTextColor(getResources().getColor(android.R.color.black));

        // The size is interpreted as 15 sp, the default unit of setTextSize.
        txtDate.setTextSize(15);
        if( TWAppManager.useNameAsLabel(mContext) ) {
            // toUpperCase uses the device's default locale, so letter mapping can differ between
            // languages.
            txtDate.setText(contentPackage.getContentPackageName().toUpperCase());
        } else {
            txtDate.setText(ContentPackageHelper.getFormattedPubicationDate(mContext, contentPackage.getContentPackagePublicationDate(), false).toUpperCase());
        }
        addView(txtDate);

        // The site text, logo and region are added only when this app setting is enabled;
        // otherwise the bar holds just the date or name label.
        if ((TWAppManager.showRegionAfterFirstStartup(mContext))) {

            TextView txtLink = new TextView(mContext);
            txtLink.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            // One LayoutParams instance is shared by every child. All of them get the same
            // wrap-content size and 10-pixel left margin.
            txtLink.setLayoutParams(param);
            txtLink.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            txtLink.setTextSize(15);
            txtLink.setText("www.newspaper.example");
            addView(txtLink);

            ImageView logoImageView = new ImageView(mContext);
            logoImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.article_logo));
            logoImageView.setLayoutParams(param);
            logoImageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            addView(logoImageView);

            TextView txtEditie = new TextView(mContext);
            txtEditie.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            txtEditie.setLayoutParams(param);
            txtEditie.setTextColor(getResources().getColor(android.R.color.black));

            txtEditie.setTextSize(15);
            // The region name comes from stored preferences, not from the content package.
            txtEditie.setText(TWPreferencesHelper.getRegioName(mContext));
            addView(txtEditie);
        }
    }
}
