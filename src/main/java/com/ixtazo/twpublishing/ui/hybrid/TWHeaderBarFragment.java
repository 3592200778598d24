/*
 * Tablet header that shows the newspaper's sections as a row of tappable text labels, plus a
 * switch button, a live-news button and a download progress area. onCreateView binds the views
 * that the base class works on. createCategories fills the row from fixed name lists, chosen by
 * the parent reader's content package format and by the download mode, and adds a supplements
 * label when supplements exist. A tap on a label hands its text back to the parent
 * TWHybridReaderFragment. The base class's selectCategory then highlights the label whose text
 * matches.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.ArrayList;

public class TWHeaderBarFragment extends TWHeaderBaseFragment {

    private static final String TAG = "DSHeaderBarFragment";

    /**
     * Label names in display order; the order of each array is the left-to-right order of the
     * tabs. The two PDF lists differ from the others in order and length: the weekend PDF row has
     * five entries.
     */
    String[] weekendCategories = {"Vooraan", "Nieuws", "Opinie", "Sport", "Economie", "Cultuur", "Regio"};
    String[] weekCategories    = {"Vooraan", "Nieuws", "Opinie", "Sport", "Economie", "DS2", "Regio"};

    String[] weekPdfCategories = {"Vooraan", "Nieuws", "Opinie", "Regio", "Sport", "Economie", "DS2"};
    String[] weekendPdfCategories = {"Vooraan", "Nieuws", "Opinie", "Regio", "Sport"};

    /**
     * Sends one analytics event with category "Open-Menu", action "Click", the given label and
     * value 0. The fragment must be attached, because the context comes from getActivity().
     */
    public void fireTrackerEvent(String menuItemTracking) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent(
                "Open-Menu", "Click", menuItemTracking, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's XML layout parameters have no parent to
        // resolve against.
        View root = inflater.inflate(R.layout.to_header_layout, null);

        // These fields are declared in TWHeaderBaseFragment and must be bound here before any of
        // its methods, such as showDownloadProgress or selectCategory, are called, or those
        // methods dereference null.
        linLayout = (LinearLayout) root.findViewById(R.id.catLayout);
        progressLayout = (LinearLayout) root.findViewById(R.id.layoutHeaderProgress);
        btnSwitchNewspaper = (ImageButton) root.findViewById(R.id.btnSwitchNewspaper);
        progressDownload = (ProgressBar) root.findViewById(R.id.headerProgressDownload);
        txtProgressDownload = (TextView) root.findViewById(R.id.txtHeaderProgress);
        // When live news is not available, the button is removed from the layout (GONE) rather
        // than left as an empty gap.
        if (!TWAppManager.isLiveNewsvailable(getActivity())) {
            //remove button LiveNews
            ImageButton btnLiveNews = (ImageButton) root.findViewById(R.id.btnLiveNews);
            btnLiveNews.setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Create the categories for the newspaper
     */
    @Override
    public void createCategories(TWDownloadHelper.DownloadMode downloadMode) {

        // Clears the old labels first so that repeated calls, for example after a mode change,
        // rebuild the row instead of appending to it.
        linLayout.removeAllViews();

        // The parent fragment must be a TWHybridReaderFragment, or the cast fails. The format is
        // compared case-insensitively, and a format that is neither "Weekend" nor "Daily" adds no
        // fixed labels at all.
        String contentPackageFormat = ((TWHybridReaderFragment)getParentFragment()).getContentpackageFormat();

        if (contentPackageFormat.equalsIgnoreCase("Weekend")) {
            // This if has no braces, so the following else pairs with it and not with the outer
            // format check.
            if (downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF)
                for (int i = 0; i < weekendPdfCategories.length; i++) {
                    addTextViewWithText(weekendPdfCategories[i]);
                }
            else
                for (int i = 0; i < weekendCategories.length; i++) {
                    addTextViewWithText(weekendCategories[i]);
                }
        } else if (contentPackageFormat.equalsIgnoreCase("Daily")) {
            if (downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                for (int i = 0; i < weekPdfCategories.length; i++) {
                    addTextViewWithText(weekPdfCategories[i]);
                }
            } else {
                for (int i = 0; i < weekCategories.length; i++) {
                    addTextViewWithText(weekCategories[i]);
                }
            }
        }

        ContentPackage currentContentPackage = ((TWHybridReaderFragment)getParentFragment()).getContentPackage();

        // The second argument is false in PDF mode and true in every other mode.
        ArrayList<ContentPackagePublication> publicationsList = PublicationHelper.supplementPublicationsForContentPackage(currentContentPackage,
                downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF ? false : true);

        // A null or empty supplement list adds no "Bijlagen" label; otherwise the label always
        // goes last in the row.
        if (publicationsList!=null &&publicationsList.size()>0){
            addTextViewWithText("Bijlagen");
        }
    }

    /**
     * Builds one label and appends it to linLayout. The label's text is both what the parent
     * receives on click and what selectCategory later matches, case-insensitively, to highlight
     * it.
     */
    private void addTextViewWithText(final String text){
        TextView txtView = new TextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // setMargins takes pixels, so the 10 left-margin spacing is not scaled for screen density.
        params.setMargins(10, 0, 0, 0);
        txtView.setLayoutParams(params);
        txtView.setText(text);
        txtView.setGravity(Gravity.CENTER_VERTICAL);
        txtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TWHybridReaderFragment) getParentFragment()).categoryClickedWithText(text);
            }
        });

        // The typeface is set after the text appearance so that the custom font takes precedence
        // over any typeface the style applies.
        txtView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
        Typeface tf = Typefaces.get(getActivity(), "fonts/EscrowCond-Roman.ttf");
        txtView.setTypeface(tf);

        linLayout.addView(txtView);
    }

    @Override
    public void changeSwitchButtonImage(boolean showTo) {
        if (showTo) {
            btnSwitchNewspaper.setImageDrawable(getResources().getDrawable(R.drawable.button_switchpdf_background));
        } else {
            btnSwitchNewspaper.setImageDrawable(getResources().getDrawable(R.drawable.button_switchtablet_background));
        }
    }

}
