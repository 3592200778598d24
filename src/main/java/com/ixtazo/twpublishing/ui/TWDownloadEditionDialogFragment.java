/*
 * Shows a dialog for one edition: a cover and name for a content package or a publication, plus
 * buttons to download or read it, to buy a special edition, or to cancel. newInstance packs the
 * options into the fragment arguments, and onCreateView reads them back to choose one of three
 * stylings, load the cover and optionally start a download at once. The download button goes
 * through download(), which either hands a bare content package to the listener or runs login and
 * initializer checks before startDownload. startDownload locks the dialog, prepares the download
 * again and then follows TWDownloadHelper progress until it hands off to the host through
 * NewEditionListener. The host must call setNewEditionListener for reader, package and purchase
 * callbacks to reach it, and mHelper, once buySpecial has created it, also receives forwarded
 * activity results.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.billing.TWDayInAppPurchaseHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.TWToast;

import java.io.File;
import java.util.HashMap;

/**
 * A support-library dialog fragment whose view state moves from idle to downloading (not
 * cancelable, progress shown) and back on failure; the host reacts through NewEditionListener.
 */
public class TWDownloadEditionDialogFragment extends DialogFragment {


    /**
     * BEG initialization param
     */
    private static final String CONTENT_PACKAGE_ID = "contentPackageId";
    /**
     * Argument keys written by newInstance and read by onCreateView; an absent key reads back as
     * 0, false or null for the title.
     */
    private static final String PUBLICATION_ID = "publicationId";
    private static final String DIALOG_TITLE = "dialogTitle";
    private static final String IS_NEW_EDITION = "isNewEdition";
    private static final String IS_SPECIAL_EDITION = "isSpecialEdition";
    private static final String AUTO_START_DOWNLOAD = "autoStartDownload";
    private static final String SHOW_READ_BUTTON = "showReadButton";
    /**
     * END initialization param
     */

    /**
     * Components
     */
    private ImageView mCoverImage;
    private TextView mNameTextView;
    private TextView mProgressTextView;
    private TextView mDialogHeaderTextView;
    private LinearLayout mMainLayout;
    private RelativeLayout mSpinnerLayout;
    private Button mCancelButton;
    private Button mDownloadButton;
    private Button mSpecialButton;
    private ProgressBar mDownloadProgress;

    protected static final String TAG = TWDownloadEditionDialogFragment.class.getSimpleName();

    /**
     * Downloaded Reader already opened
     */
    private boolean mReaderOpened;

    /**
     * Listener
     */
    private NewEditionListener mListener;

    /**
     * Null until buySpecial runs with a network connection; after that it stays set and gets every
     * forwarded activity result.
     */
    private TWDayInAppPurchaseHelper mHelper;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param contentPackageID Id of the ContentPackage.
     * @param publicationId    Id of the publication.
     * @param title            Title of the dialog.
     * @return A new instance of fragment TWDownloadEditionDialogFragment.
     */
    public static TWDownloadEditionDialogFragment newInstance(int contentPackageID, int publicationId, String title, boolean isNewEdition,
                                                              boolean isSpecialEdition,boolean autoStartDownload, boolean showReadButton) {
        // Options go into the arguments Bundle, not fields, so the framework can restore them when
        // it recreates the fragment.
        TWDownloadEditionDialogFragment fragment = new TWDownloadEditionDialogFragment();
        Bundle args = new Bundle();
        args.putInt(CONTENT_PACKAGE_ID, contentPackageID);
        args.putInt(PUBLICATION_ID, publicationId);
        args.putBoolean(IS_NEW_EDITION, isNewEdition);
        args.putString(DIALOG_TITLE, title);
        args.putBoolean(AUTO_START_DOWNLOAD, autoStartDownload);
        args.putBoolean(SHOW_READ_BUTTON, showReadButton);
        args.putBoolean(IS_SPECIAL_EDITION, isSpecialEdition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The default dialog is kept, but its window title is removed before any content is set,
        // because the layout draws its own header text.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Once a purchase has been started, results go only to the billing helper and no longer
        // reach the default fragment handling.
        if ( (mHelper != null) ) {
            mHelper.onActivityResult(requestCode, resultCode, data);
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // get the parameters.
        final int contentPackageID = getArguments().getInt(CONTENT_PACKAGE_ID);
        final int publicationId = getArguments().getInt(PUBLICATION_ID);
        boolean autoDownload = getArguments().getBoolean(AUTO_START_DOWNLOAD);
        boolean specialEdition = getArguments().getBoolean(IS_SPECIAL_EDITION);
        boolean showReadButton = getArguments().getBoolean(SHOW_READ_BUTTON);
        // Becomes true below only for a package whose format starts with "Extra" and that is
        // opened without a publication id.
        boolean isExtraEdition = false;

        // get points for content Package View
        String dialogTitle = getArguments().getString(DIALOG_TITLE);
        // May be null when no package matches the id; the extra-edition check and the analytics
        // for the download button guard against that.
        final ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageID, getActivity());
        View root = inflater.inflate(R.layout.new_edition_dialog, container);

        mCoverImage = root.findViewById(R.id.image_cover);
        mMainLayout = root.findViewById(R.id.layout_main);
        mNameTextView = root.findViewById(R.id.text_name);
        mCancelButton = root.findViewById(R.id.button_cancel);
        mSpecialButton = root.findViewById(R.id.button_special);
        mSpecialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySpecial(contentPackage);
            }
        });


        mDownloadButton = root.findViewById(R.id.button_download);
        // The same button says "read" or "download" depending on the caller, but it always runs
        // download(); special editions hide it and show the price button instead.
        mDownloadButton.setText( showReadButton ? getString(R.string.read) : getString(R.string.download) );
        mDownloadButton.setVisibility(specialEdition ? View.GONE : View.VISIBLE);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(contentPackage,contentPackageID,publicationId);
            }
        });
        mSpinnerLayout = root.findViewById(R.id.layout_spinner);
        mProgressTextView = root.findViewById(R.id.text_progress);
        // The progress text and progress bar stay hidden until startDownload shows them.
        mProgressTextView.setVisibility(View.GONE);
        mDownloadProgress = root.findViewById(R.id.progress_download);
        mDownloadProgress.setVisibility(View.GONE);

        mDialogHeaderTextView = root.findViewById(R.id.text_header);
        // A missing title argument shows as empty text.
        mDialogHeaderTextView.setText(dialogTitle == null ? "" : dialogTitle);


        // Set constraints
        this.getDialog().setCancelable(true);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TWDownloadEditionDialogFragment.this.getDialog().cancel();
            }
        });

        // BEGIN extra edition
        if (contentPackage != null && contentPackage.getContentPackageFormat() != null && contentPackage.getContentPackageFormat().startsWith("Extra") && publicationId == 0) {
            isExtraEdition = true;
        }

        mSpecialButton.setVisibility(specialEdition ? View.VISIBLE :View.GONE);

        // Special edition wins over extra edition: a special extra package gets the price styling,
        // not the extra colours and fonts.
        if (isExtraEdition && !specialEdition) {
            mDialogHeaderTextView.setText(R.string.extra_edition);
            mDialogHeaderTextView.setTextColor(getResources().getColor(R.color.extra_edition_text_color));
            mDialogHeaderTextView.setTypeface(Typefaces.get(getActivity(), "fonts/MonitorConPro-Normal.otf"));
            mNameTextView.setTypeface(Typefaces.get(getActivity(), "fonts/MonitorConPro-Bold.otf"));
            mMainLayout.setBackgroundColor(getResources().getColor(R.color.extra_edition_background_color));
            mNameTextView.setTextColor(getResources().getColor(R.color.extra_edition_text_color));
            mDialogHeaderTextView.setBackgroundColor(getResources().getColor(R.color.extra_edition_background_color));
            mDownloadButton.setTypeface(Typefaces.get(getActivity(), "fonts/MonitorConPro-Bold.otf"));
            mDownloadButton.setBackgroundResource(R.drawable.button_reader_download_background);
            mDownloadButton.setTextColor(getResources().getColor(R.color.downloadbutton_text_color));
        }else if (specialEdition){
            mNameTextView.setVisibility(View.INVISIBLE);

            // The price string is parsed and printed with two decimals in the default locale,
            // placed before or after the configured currency symbol. Example: "3.5" with an
            // after-symbol "E" gives "3.50E". fromHtml lets the symbol strings contain HTML
            // entities.
            float price = Float.parseFloat(contentPackage.getContentPackagePrice());
            mSpecialButton.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.default_font)));
            mSpecialButton.setText(
                    Html.fromHtml(TWAppManager.hasEuroSignBeforePrice(getActivity()) ? TWAppManager.getBeforeCurrencySymbol(getActivity()) + String.format("%.2f",(price)) : (String.format("%.2f",(price))) + TWAppManager.getAfterCurrencySymbol(getActivity()))
            );

        } else {
            mMainLayout.setBackgroundColor(Color.WHITE);
            mNameTextView.setTextColor(Color.BLACK);
            mDialogHeaderTextView.setBackgroundColor(Color.BLACK);
            mDownloadButton.setBackgroundResource(R.drawable.button_edition_dialog_download_background);
            mDownloadButton.setTextColor(Color.WHITE);
        }
        // END extra edition

        // init the coverImage
        AQuery aq = new AQuery(getActivity());
        // A width of 0 is passed to AQuery on tablets, while phones use the view's current width.
        int targetWidth = 0;
        if (!TWUtils.isTablet(getActivity()) && mCoverImage != null) {
            targetWidth = mCoverImage.getWidth();
        } else {
            // On tablets the cover's layout size is doubled, e.g. 120x160 becomes 240x320.
            ViewGroup.LayoutParams params = mCoverImage.getLayoutParams();
            params.height *= 2;
            params.width *= 2;
            mCoverImage.setLayoutParams(params);
        }

        // A package opened alone uses its locally stored cover thumbnail. A publication uses its
        // thumbnail URL, cached in memory and on file with no fallback image. With both ids 0, no
        // cover or name is set.
        if (contentPackageID != 0 && publicationId == 0) {
            // 1 :  contentPackage cover
            File croppedFileTarget = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(contentPackageID, getActivity());
            ((AQuery) aq.id(mCoverImage)).image(croppedFileTarget, targetWidth);
            mNameTextView.setText(contentPackage.getContentPackageName());
        } else if (publicationId != 0) {
            // 2: publication cover
            ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationId, getActivity());
            mNameTextView.setText(publication.getPublicationName());
            String imageDownloadUrl = PublicationHelper.getThumbnailUrlForPublication(publication, getActivity());
            ((AQuery) aq.id(mCoverImage)).image(imageDownloadUrl, true, true, targetWidth, 0);
        }

        // Auto-start skips the login and download-id check in download(), and does nothing for
        // publicationId 0.
        if (autoDownload) {
            startDownload(publicationId);
        }

        // Runs after all styling, so this setting overrides the name visibility chosen above.
        if (TWAppManager.hideCPNameInDownloadEditionScreen(getActivity())) {
            mNameTextView.setVisibility(View.INVISIBLE);
        }

        return root;
    }


    /**
     * Records the click before checking the network, so offline taps are still tracked. Each
     * online tap creates a new purchase helper that replaces the previous one in mHelper.
     */
    public void buySpecial(final ContentPackage contentPackage ){
        analyticsClickContentPackageSpecialDownload(contentPackage);
        if( !TWUtils.haveNetworkConnection(getActivity()) ){
            new TWToast(getActivity(), R.string.no_internet).show();
        }
        else{
            mHelper = new TWDayInAppPurchaseHelper(getActivity());
            mHelper.setOnPurchaseDayProductListener(new TWDayInAppPurchaseHelper.onPurchaseDayProductListener() {
                @Override
                public void onShowLoading(boolean show) {
                    Log.d(TAG, "SHOW LOADING!");
                    // The second line decides the result: the spinner is visible exactly while
                    // show is true.
                    mSpinnerLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                    mSpinnerLayout.setVisibility(!show ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onInAppPurchaseSuccess(ContentPackage contentPackage) {
                    Log.d(TAG, "onInAppPurchaseSuccess "+contentPackage);
                    // The dialog is dismissed first; the host is told of the purchase only if a
                    // listener is set.
                    dismiss();
                    if(mListener != null) mListener.onInAppPurchaseSuccess(contentPackage);
                }
            });
            mHelper.purchaseDayContentPackage(contentPackage);
        }
    }

    /**
     * A content package opened without a publication is only passed to the listener; nothing is
     * downloaded here.
     */
    public void download(ContentPackage contentPackage, final int contentPackageID,final int publicationId){
        analyticsClickContentPackageDownload(contentPackage);

        if (contentPackageID != 0 && publicationId == 0) {
            if (mListener != null) {
                mListener.onOpenContentPackage(contentPackageID);
            }
        } else {
            Log.e(TAG, "download start!");

            // First we check if the device is logged..
            if (TWLoginHelper.isLoggedIn(getActivity()) && !TWPreferencesHelper.getDownloadID(getActivity()).equals("0")) {
                startDownload(publicationId);
            } else {
                final ContentPackagePublication pub = PublicationHelper.publicationForPublicationId(publicationId, getActivity());
                // The publication lookup must succeed, since its content package id feeds the
                // initializer.
                TWDownloadInitializerHelper helper = new TWDownloadInitializerHelper(getActivity(), (int) pub.getContentPackageID());
                helper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
                    @Override
                    public void onInitizalierDidSucceed() {
                        ((TWApplication) getActivity().getApplicationContext()).setDownloading(false);
                        ((TWApplication) getActivity().getApplicationContext()).setContentPackageIdDownloading(0);
                        startDownload(publicationId);
                    }

                    @Override
                    public void onApiException(TWApiException exception) {
                        if (exception != null) {
                            // The message "download refused" opens the paywall for this
                            // publication, which requires the host activity to be a
                            // SideMenuMainActivity; other messages are shown as a toast.
                            if (exception.getMessage().equals("download refused")) {
                                ((SideMenuMainActivity) getActivity()).openPayWallForPublication(pub);
                            } else {
                                new TWToast(getActivity(), exception.getMessage()).show();
                            }
                        } else {
                            new TWToast(getActivity(), R.string.download_failed).show();
                        }
                    }
                });
                helper.prepareDownload();
            }
        }
    }


    /**
     * Start the download for a publication
     * @param publicationId id of the publication to download
     */
    private void startDownload(final int publicationId){
        // Id 0 means no publication, so nothing starts.
        if(publicationId != 0){
            // The flag on TWApplication allows one download at a time across the whole app; a
            // second request only shows a toast.
            if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                new TWToast(getActivity(), R.string.downloading_only1).show();
            } else {
                final ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationId, getActivity().getApplicationContext());
                final TWDownloadHelper helper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());

                // Progress view
                setCancelable(false);
                mCancelButton.setVisibility(View.INVISIBLE);
                mDownloadProgress.setVisibility(View.VISIBLE);
                mProgressTextView.setVisibility(View.VISIBLE);
                mProgressTextView.setText("");
                mDownloadProgress.setProgress(0);
                mDownloadButton.setVisibility(View.INVISIBLE);

                final TWDownloadHelper.onDownloadHelperListener downloadHelperListener = new TWDownloadHelper.onDownloadHelperListener<TWDownloadEditionDialogFragment>(this) {
                    @Override
                    public void onDownloadProgress(float progress, int totalToDownload, String text) {
                        // Callbacks may arrive after the fragment has left its activity, so
                        // updates are skipped then.
                        if (getActivity() != null) {
                            boolean isNewsPaper = PublicationHelper.isNewsPaper(publication, getActivity());
                            // Newspapers hand off to the replica reader as soon as progress
                            // reaches 100, before completion. mReaderOpened and the listener
                            // removal make this happen only once. With no listener set, that
                            // update changes nothing.
                            if (progress >= 100 && isNewsPaper && !mReaderOpened) {
                                Log.d(TAG, "open replica reader");
                                if(mListener!=null){
                                    mReaderOpened = true;
                                    helper.removeOnDownloadHelperListenerByValue(this);
                                    mListener.openReplicaReaderWithPublicationId((int) publication.getPublicationID());
                                }
                            } else {
                                // Progress is truncated to an int, e.g. 42.8 shows as 42, and the
                                // maximum is set to totalToDownload on every update.
                                mDownloadProgress.setProgress((int) progress);
                                mDownloadProgress.setMax(totalToDownload);
                                if (text != null) {
                                    mProgressTextView.setText(text);
                                }
                            }
                        }
                    }

                    @Override
                    public void onDownloadFailed(TWApiException exception) {
                        Activity parent = getActivity();
                        if ( parent != null ) {
                            // A null exception restores the view silently, without a toast.
                            if (exception != null) {
                                new TWToast(getActivity(), exception.getMessage()).show();
                            }
                            // Returns the view to its idle state so the user can retry or cancel.
                            mDownloadProgress.setVisibility(View.INVISIBLE);
                            mProgressTextView.setVisibility(View.INVISIBLE);
                            mDownloadButton.setVisibility(View.VISIBLE);
                            TWDownloadEditionDialogFragment.this.setCancelable(true);
                            mCancelButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onDownloadCompleted() {
                        Activity parent = getActivity();
                        if (parent != null) {
                            mDownloadProgress.setVisibility(View.INVISIBLE);
                            mProgressTextView.setVisibility(View.INVISIBLE);
                            mDownloadButton.setVisibility(View.VISIBLE);
                            // Publications that are not newspapers open the other reader on
                            // completion; newspapers were handed off while progress was reported.
                            boolean isTabletOptimizedPublication = !PublicationHelper.isNewsPaper(publication, parent);
                            if (isTabletOptimizedPublication && mListener != null) {
                                mListener.openNextGenReader();
                            }

                        }
                    }

                    @Override
                    public void onToDownloadComplete() {

                    }

                    @Override
                    public void onPdfDownloadComplete() {

                    }


                };

                // The download is always prepared again here, even when download() has just run an
                // initializer. Only on success does the shared helper start the actual download
                // with the listener above.
                TWDownloadInitializerHelper initializerHelper = new TWDownloadInitializerHelper(getActivity().getApplicationContext(), (int) publication.getContentPackageID());
                initializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
                    @Override
                    public void onInitizalierDidSucceed() {
                        helper.startDownloadPublication(publication, downloadHelperListener);
                    }

                    @Override
                    public void onApiException(TWApiException exception) {
                        // Any initialisation error cancels the whole dialog and shows a fixed
                        // error message rather than the exception text.
                        TWDownloadEditionDialogFragment.this.getDialog().cancel();
                        new TWToast(getActivity(), R.string.E7).show();
                    }
                });
                initializerHelper.prepareDownload();

            }
        }
    }

    /**
     * Without this call the reader, package and purchase callbacks are dropped, since every use
     * checks mListener for null.
     */
    public void setNewEditionListener(NewEditionListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by the host to act on what the dialog decides: open one of the two readers, open
     * a package, or refresh after a purchase.
     */
    public interface NewEditionListener {
        void openReplicaReaderWithPublicationId(int publicationId);

        void openNextGenReader();

        void onOpenContentPackage(int contentPackageId);

        void onInAppPurchaseSuccess(ContentPackage contentPackage);
    }

    /**
     * Unlike the download analytics, the package is not checked for null here, so buySpecial must
     * receive a real package.
     */
    private void analyticsClickContentPackageSpecialDownload(ContentPackage contentPackage){

        if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
            HashMap<String, Object> analyticsMap = new HashMap<>();
            analyticsMap.put("tag", "pop-up");
            analyticsMap.put("name", "hors_serie_"+contentPackage.getContentPackageName());
            analyticsMap.put("type", "action");
            analyticsMap.put("edition", TWPreferencesHelper.getDownloadToken(getActivity()));
            analyticsMap.put("date", contentPackage.getContentPackagePublicationDate());

            TWAnalyticsManager.getInstance(getActivity()).sendClick(analyticsMap);
        }

    }

    private void analyticsClickContentPackageDownload(ContentPackage contentPackage) {

        // Clicks are sent only when analytics are enabled and a package was found, so downloads
        // opened without a package are not tracked.
        if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics() && contentPackage != null) {
            HashMap<String, Object> analyticsMap = new HashMap<>();
            analyticsMap.put("tag", "Ouverture");
            analyticsMap.put("name", "Pop-up_Telechargement");
            analyticsMap.put("type", "action");
            analyticsMap.put("edition", TWPreferencesHelper.getDownloadToken(getActivity()));
            analyticsMap.put("date", contentPackage.getContentPackagePublicationDate());

            TWAnalyticsManager.getInstance(getActivity()).sendClick(analyticsMap);
        }


    }
}
