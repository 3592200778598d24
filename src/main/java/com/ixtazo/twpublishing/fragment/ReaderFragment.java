/*
 * Hosts a replica page reader inside a child fragment and feeds it the publication's page URIs,
 * the enrichment icons and the layout data. The reader's events come back through mController,
 * which shifts page indices when the reader shows two pages side by side and passes them on to an
 * OnPdfReaderListener supplied by the host activity. mIndex is shared by the controller callbacks,
 * preparePublication, moveToPage and updateForPageMode. Each of these reads it or rewrites it.
 * onCreate must run before onCreateView, because preparePublication needs the URI list and the
 * start index from the arguments.
 */
package com.ixtazo.twpublishing.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.minolix.pdfreader.ReplicaReaderComponent;
import be.minolix.pdfreader.ReplicaReaderComponentFragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderFragment extends Fragment {

    public static final String OPEN_POSITION = ReaderFragment.class.getSimpleName();
    private static final String EXTRA_INITIAL_PAGE_INDEX = "EXTRA_INITIAL_PAGE_INDEX";
    private static final String EXTRA_URIS = "EXTRA_URIS";
    /**
     * Static, so the map passed to the three-argument newInstance is shared by every
     * ReaderFragment. It stays in place until that overload is called again; the two-argument
     * overload leaves it unchanged.
     */
    private static Map<Integer, Object> enrichments;
    private final String TAG = ReaderFragment.class.getSimpleName();
    /**
     * Holds the current page index. It is seeded from the arguments, raised by one for landscape
     * double-page display, and overwritten by the controller callbacks with the index passed to
     * the listener.
     */
    private int mIndex;
    private ArrayList<String> mPublicationUris;
    private OnPdfReaderListener mListener;

    /**
     * Receives the reader's events, turns the reader's double-page indices back into listener
     * indices, and records the result in mIndex.
     */
    ReplicaReaderComponentFragment.Controller mController = new ReplicaReaderComponentFragment.Controller() {

        @Override
        public void onDocumentLoaded() {
            super.onDocumentLoaded();

            if (mListener != null) {
                // In double-page mode the listener is told the page before mIndex. For example,
                // mIndex 5 is reported as 4, while mIndex 0 is reported unchanged.
                int index = mIndex;
                if (mController != null && mController.getPageMode() == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE && mIndex > 0) {
                    index = mIndex -1;
                }
                mListener.onPageOpened(index);
            }
        }

        @Override
        public void onPageIndexOpened(int index) {
            if (mListener != null) {
                // In double-page mode the index is lowered by one unless mIndex is odd and already
                // one above it. With mIndex 5 and index 4, index stays 4; with mIndex 4 and index
                // 5, it becomes 4. Index 0 is never lowered.
                if (mController != null && mController.getPageMode() == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE && index > 0 && (mIndex % 2 != 1 || (mIndex - 1) != index)) {
                    index = index - 1;
                }
                mListener.onPageOpened(index);
                // mIndex is only updated when a listener is attached.
                mIndex = index;
            }
        }

        @Override
        public boolean onPageClicked(int index, @NotNull PointF position, @NotNull PointF btnOffset) {
            super.onPageClicked(index, position, btnOffset);

            if (mListener != null) {
                int pageIndex = index;
                // Unlike the page-open path, this applies the double-page shift with no other
                // condition. For example, a click on reader index 3 is reported as page 2.
                if (mController != null && mController.getPageMode() == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE) {
                    pageIndex = pageIndex - 1;
                }
                mListener.onPageClicked(pageIndex, position, btnOffset);
                mIndex = pageIndex;
            }
            // Returns false after notifying the listener, as does onEnrichmentClicked.
            return false;
        }

        @Override
        public boolean onEnrichmentClicked(int id) {
            super.onEnrichmentClicked(id);
            // The listener gets the enrichment id unchanged; no page-mode adjustment applies here.
            mListener.openEnrichment(id);
            return false;
        }
    };


    /**
     * Packs the URI list and the start index into the arguments bundle, which is where onCreate
     * reads them from.
     */
    public static ReaderFragment newInstance(ArrayList<String> publicationUris, int initialPageIndex) {

        ReaderFragment fragment = new ReaderFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(EXTRA_URIS, publicationUris);
        args.putInt(EXTRA_INITIAL_PAGE_INDEX, initialPageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public static ReaderFragment newInstance(ArrayList<String> publicationUris, int initialPageIndex, Map<Integer, Object> publicationEnrichments) {

        // The map is stored before the fragment is built, so any ReaderFragment created earlier
        // also sees it on its next preparePublication or updateForPageMode.
        enrichments = publicationEnrichments;
        ReaderFragment fragment = new ReaderFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(EXTRA_URIS, publicationUris);
        args.putInt(EXTRA_INITIAL_PAGE_INDEX, initialPageIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is expected to be set by newInstance; a fragment created without it has
        // no bundle to read here.
        mIndex = this.getArguments().getInt(EXTRA_INITIAL_PAGE_INDEX);
        mPublicationUris = this.getArguments().getStringArrayList(EXTRA_URIS);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The listener is taken from the host activity. A host that is not a
            // SideMenuMainActivity is rethrown as a ClassCastException with a descriptive message.
            mListener = ((SideMenuMainActivity) activity).getHybridReaderFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPdfReaderListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        // After the base attach, the host activity is told through onReady that this fragment is
        // attached.
        super.onAttach(context);
        ((SideMenuMainActivity) getActivity()).onReady();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(ReaderFragment.class.getSimpleName(),"onCreateView"+getId());
        View view = inflater.inflate(R.layout.fragment_reader, container, false);

        // Each call creates a new reader fragment, so a recreated view gets a reader of its own.
        ReplicaReaderComponent component = ReplicaReaderComponent.Companion.getInstance();
        ReplicaReaderComponentFragment fragment = component.newReader();

        // The controller is bound to the new reader before preparePublication calls
        // displayPublication on it.
        mController.control(fragment);

        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        // The reader is added to the child fragment manager in the R.id.reader container under the
        // tag "reader". commit() is asynchronous, so the reader may not be attached yet when
        // preparePublication runs.
        fragmentTransaction.add(R.id.reader, fragment, "reader");
        fragmentTransaction.commit();

        preparePublication();

        return view;
    }

    private void preparePublication() {

        // Without an attached activity nothing is displayed and mIndex is left as it is.
        if(getActivity() != null){
            ReplicaReaderComponentFragment.Controller.PageMode pageMode;
            // Orientation alone picks the layout mode: landscape uses DOUBLE_PAGE and anything
            // else uses SINGLE_PAGE. The reading preference is passed separately as
            // isTabletReadingSinglePage.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                pageMode = ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE;
            }else {
                pageMode = ReplicaReaderComponentFragment.Controller.PageMode.SINGLE_PAGE;
            }
            ArrayList<Uri> pages = new ArrayList<Uri>();
            Map<String, Bitmap> enrichmentsMap = getEnrichmentIcons();
            // Copies the shared enrichments into a new TreeMap, so the reader gets them ordered by
            // key; a null map gives an empty one.
            Map<Integer, Object> allEnrichments = new TreeMap<>();
            if(enrichments!=null){
                allEnrichments.putAll(enrichments);
            }

			JSONObject enrichmentData = getEnrichmentData();

            for (String uri: mPublicationUris){
                pages.add(Uri.parse(uri));
            }
            // Every call in landscape adds another 1 to mIndex, unless the preference asks for
            // single-page reading. A configuration change that lands in landscape shifts it again.
            mIndex =  pageMode == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE && !getReplicaReadingMode(TWPreferencesHelper.getReplicaPageMode(getActivity())) ? mIndex+1 : mIndex;

	    int newPageMode  = TWPreferencesHelper.getReplicaPageMode(getActivity());
            boolean isTabletReadingSinglePage = getReplicaReadingMode(newPageMode);
            // The reader gets the shifted mIndex as its start page, so in landscape a stored 4
            // opens at reader index 5.
            mController.displayPublication(pages, pageMode, mIndex, enrichmentsMap, allEnrichments, enrichmentData, isTabletReadingSinglePage);
        }
    }

	private boolean getReplicaReadingMode(int pageMode) {
		// Only the stored value 0 counts as single-page reading; any other value means double-page
		// reading is allowed.
		if(pageMode == 0 /* Single page mode */)
		    return true;
		else
		    return false;
	}


        /**
         * Collects the newspaper size, the count font sizes, the icon alignment and the count
         * position into one JSON object for the reader.
         */
        private JSONObject getEnrichmentData() {
                int newspaperWidth = TWAppManager.getNewspaperWidth(getActivity());
                int newspaperHeight = TWAppManager.getNewspaperHeight(getActivity());
                int enrichmentTwoDigitsCountFontSize = getContext().getResources().getInteger(R.integer.enrichment_count_font_size);
                int enrichmentSingleDigitCountFontSize = getContext().getResources().getInteger(R.integer.enrichment_count_digits_font_size);
                // applyDimension treats the resource integer as dp and returns pixels for the
                // current density, truncated by the int cast. For example, 12 at density 2.0 gives
                // 24.
                int enrichmentTwoDigitsCountFontSizeInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, enrichmentTwoDigitsCountFontSize, getResources().getDisplayMetrics());
                int enrichmentSingleDigitCountFontSizeInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, enrichmentSingleDigitCountFontSize, getResources().getDisplayMetrics());

                // Get enrichment count icon position
                int enrichmentCountYPos = getContext().getResources().getInteger(R.integer.enrichment_count_top);
                int enrichmentCountXPos = getContext().getResources().getInteger(R.integer.enrichment_count_left);
                int enrichmentCountYPosInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, enrichmentCountYPos, getResources().getDisplayMetrics());
                int enrichmentCountXPosInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, enrichmentCountXPos, getResources().getDisplayMetrics());

                String enrichmentVerticalPostion = TWAppManager.getEnrichmentVerticalPosition(getActivity());
                String enrichmentHorizontalPostion = TWAppManager.getEnrichmentHorizontalPosition(getActivity());

                JSONObject dataForReader = new JSONObject();

                try {
                    // The JSON keys are what the reader receives. Changing a key's name or the
                    // value it is paired with changes what the reader gets.
                    dataForReader.put("width", new Integer(newspaperWidth));
                    dataForReader.put("height", new Integer(newspaperHeight));
                    dataForReader.put("singleDigitFontSize", new Integer(enrichmentTwoDigitsCountFontSizeInDp));
                    dataForReader.put("twoDigitFontSize", new Integer(enrichmentSingleDigitCountFontSizeInDp));
                    dataForReader.put("iconVerticalPostion", new String(enrichmentVerticalPostion));
                    dataForReader.put("iconHorizontalPostion", new String(enrichmentHorizontalPostion));
                    dataForReader.put("enrichmentCountYPos", new Integer(enrichmentCountYPosInDp));
                    dataForReader.put("enrichmentCountXPos", new Integer(enrichmentCountXPosInDp));

                } catch (JSONException e) {

                }
                return dataForReader;
        }


    private Map<String, Bitmap> getEnrichmentIcons() {
        // Maps each enrichment type key to its icon bitmap. The drawables are decoded again on
        // every call, which happens once per display.
        Map<String, Bitmap> enrichmentsMap = new TreeMap<>();

	enrichmentsMap.put("ContentItemImageEnrichment",BitmapFactory.decodeResource(getResources(), R.drawable.enrichment_image));
        enrichmentsMap.put("video/url",BitmapFactory.decodeResource(getResources(), R.drawable.enrichment_video));
	enrichmentsMap.put("ad/url",BitmapFactory.decodeResource(getResources(), R.drawable.enrichment_link));
	enrichmentsMap.put("mixed",BitmapFactory.decodeResource(getResources(), R.drawable.enrichment_plus));

        return enrichmentsMap;
    }



    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Each configuration change rebuilds the page list and redisplays the publication. A
        // change that lands in landscape with double-page reading raises mIndex again.
        preparePublication();
    }

    public void moveToPage(int index) {
        if(mController != null){
            boolean isTabletSinglePageReading = false;
            int pageMode  =  TWPreferencesHelper.getReplicaPageMode(getActivity());
            // Same rule as getReplicaReadingMode: only preference value 0 means single-page
            // reading.
            isTabletSinglePageReading = pageMode==0 /* Single page Mode*/ ? true : false;
            // Uses the reader's current page mode, not the orientation. For example, moveToPage(4)
            // in double-page mode opens reader index 5 and stores 5 in mIndex.
            if (mController.getPageMode() == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE && !isTabletSinglePageReading) {
                index = index + 1;
            }
            mIndex = index;
            mController.openPage(index);
        }
    }

    public ReplicaReaderComponentFragment.Controller.PageMode getPageMode() {
        // Falls back to SINGLE_PAGE when no controller is present.
        return mController != null ? mController.getPageMode() : ReplicaReaderComponentFragment.Controller.PageMode.SINGLE_PAGE;
    }

    public void reset() {
    }

    public void moveToSupplementsPage() {

    }

    /**
     * Takes the preference value as a parameter rather than reading it from TWPreferencesHelper.
     * It then repeats the full display setup without the getActivity() check.
     */
    public void updateForPageMode(int pageMode) {

        boolean isTabletSinglePageReading = getReplicaReadingMode(pageMode);
        ReplicaReaderComponentFragment.Controller.PageMode page;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            page = ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE;
        }else {
            page = ReplicaReaderComponentFragment.Controller.PageMode.SINGLE_PAGE;
        }
        // As in preparePublication, the +1 is skipped when the preference asks for single-page
        // reading even in landscape.
        mIndex =  (page == ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE && !isTabletSinglePageReading) ? mIndex+1 : mIndex;
        ArrayList<Uri> pages = new ArrayList<Uri>();
        for (String uri: mPublicationUris){
            pages.add(Uri.parse(uri));
        }
        Map<Integer, Object> allEnrichments = new TreeMap<>();
        if(enrichments!=null){
            allEnrichments.putAll(enrichments);
        }
        Map<String, Bitmap> enrichmentsMap = getEnrichmentIcons();
        JSONObject enrichmentData = getEnrichmentData();
        // The reader is given the same pages, icons and layout data as in preparePublication, with
        // the new page mode and reading flag.
        mController.displayPublication(pages, page, mIndex, enrichmentsMap, allEnrichments, enrichmentData, isTabletSinglePageReading);
    }

    public void notifyDataSetChanged() {
    }

    public void articlePopupClosed() {
    }

    public int getCurrentPageIndex() {
        // Returns the last value written to mIndex. After moveToPage or a redisplay that is the
        // reader's shifted index; after a controller callback it is the index reported to the
        // listener.
        return mIndex;
    }

    public PublicationPage getCurrentPage() {
        return null;
    }

    /**
     * Receives page events after the double-page adjustment. openEnrichment receives the
     * enrichment id from onEnrichmentClicked.
     */
    public interface OnPdfReaderListener {
        void onPageOpened(int pageIndex);

        void onPageClicked(int pageIndex, PointF position, PointF btnOffset);

        void openEnrichment(int pageIndex);
    }
}
