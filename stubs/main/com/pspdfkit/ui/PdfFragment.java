// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): the fragment that shows a PDF
// document. It reads its documents ("PSPDFKit.Document", an ArrayList of Uri, opened as one
// document) and its configuration ("PSPDFKit.Configuration") from its arguments, keeps the page
// index, calls the document listeners (loaded, page changed, page click) and asks the drawable
// providers for the drawables of each shown page. It renders no PDF: pages are drawn as white
// sheets of the size read from the files, with the providers' drawables on them.
package com.pspdfkit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.pspdfkit.configuration.PdfConfiguration;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.listeners.DocumentListener;
import com.pspdfkit.ui.drawable.PdfDrawable;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;
import com.pspdfkit.utils.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PdfFragment extends Fragment {

    private static final String TAG = "PdfFragment";
    private static final String ARG_DOCUMENT = "PSPDFKit.Document";
    private static final String ARG_CONFIGURATION = "PSPDFKit.Configuration";
    private static final String STATE_PAGE_INDEX = "PSPDFKit.PageIndex";

    private final List<DocumentListener> documentListeners = new ArrayList<>();
    private final List<PdfDrawableProvider> drawableProviders = new ArrayList<>();
    private ArrayList<Uri> documentUris = new ArrayList<>();
    private PdfConfiguration configuration;
    private PdfDocument document;
    private int pageIndex;
    private PageView pageView;
    private ProgressBar throbber;

    public PdfFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            ArrayList<Uri> uris = args.getParcelableArrayList(ARG_DOCUMENT);
            if (uris != null) {
                documentUris = uris;
            }
            configuration = args.getParcelable(ARG_CONFIGURATION);
        }
        if (configuration == null) {
            configuration = new PdfConfiguration.Builder().build();
        }
        if (savedInstanceState != null) {
            pageIndex = savedInstanceState.getInt(STATE_PAGE_INDEX, pageIndex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(configuration.getBackgroundColor());

        pageView = new PageView(context);
        root.addView(pageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        throbber = new ProgressBar(context);
        int throbberId = context.getResources().getIdentifier("pspdf__fragment_throbber", "id", context.getPackageName());
        if (throbberId != 0) {
            throbber.setId(throbberId);
        }
        root.addView(throbber, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // The document is opened once the view is in place, like the engine's loading in the background.
        root.post(new Runnable() {
            @Override
            public void run() {
                loadDocument();
            }
        });
        return root;
    }

    /**
     * Only the page index is kept here; this stub never saves the document or calls the save
     * callbacks of its listeners, unlike PSPDFKit, which can save the document on its own when the
     * fragment stops.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE_INDEX, pageIndex);
    }

    private void loadDocument() {
        if (getContext() == null || document != null) {
            return;
        }
        try {
            document = PdfDocument.openDocuments(getContext(), documentUris);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not open the document " + documentUris, e);
            for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                listener.onDocumentLoadFailed(e);
            }
            return;
        }
        pageIndex = Math.max(0, Math.min(pageIndex, document.getPageCount() - 1));
        Log.d(TAG, "Document loaded: " + document.getPageCount() + " pages, showing page " + pageIndex);
        throbber.setVisibility(View.GONE);
        pageView.invalidate();
        for (DocumentListener listener : new ArrayList<>(documentListeners)) {
            listener.onDocumentLoaded(document);
        }
    }

    public PdfConfiguration getConfiguration() {
        return configuration;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        setPageIndex(pageIndex, false);
    }

    /**
     * Before the document is loaded the index is kept and used once it is; after that an index
     * outside the document throws IllegalArgumentException.
     */
    public void setPageIndex(int pageIndex, boolean animated) {
        if (document == null) {
            this.pageIndex = pageIndex;
            return;
        }
        if (pageIndex < 0 || pageIndex >= document.getPageCount()) {
            throw new IllegalArgumentException("Invalid page index " + pageIndex + ", the document has " + document.getPageCount() + " pages");
        }
        if (pageIndex == this.pageIndex) {
            return;
        }
        this.pageIndex = pageIndex;
        if (pageView != null) {
            pageView.invalidate();
        }
        for (DocumentListener listener : new ArrayList<>(documentListeners)) {
            listener.onPageChanged(document, pageIndex);
        }
    }

    public void addDocumentListener(DocumentListener listener) {
        if (!documentListeners.contains(listener)) {
            documentListeners.add(listener);
        }
    }

    public void addDrawableProvider(PdfDrawableProvider provider) {
        if (!drawableProviders.contains(provider)) {
            drawableProviders.add(provider);
            if (pageView != null) {
                pageView.invalidate();
            }
        }
    }

    /** The first page of the spread that holds page index in double-page layout, else index. */
    private int spreadStart(int index) {
        if (configuration.getLayoutMode() != PageLayoutMode.DOUBLE) {
            return index;
        }
        if (configuration.isFirstPageAlwaysSingle()) {
            return index == 0 ? 0 : index - (index + 1) % 2;
        }
        return index - index % 2;
    }

    /** The pages shown with the current one: its spread in double-page layout. */
    private int[] shownPages() {
        int first = spreadStart(pageIndex);
        boolean pair = configuration.getLayoutMode() == PageLayoutMode.DOUBLE
                && !(first == 0 && configuration.isFirstPageAlwaysSingle())
                && first + 1 < document.getPageCount();
        return pair ? new int[]{first, first + 1} : new int[]{first};
    }

    private void showNextPages(boolean forward) {
        int[] shown = shownPages();
        int target = forward ? shown[shown.length - 1] + 1 : spreadStart(shown[0] - 1);
        if (target >= 0 && target < document.getPageCount()) {
            setPageIndex(target, true);
        }
    }

    private class PageView extends View {

        private final Paint pagePaint = new Paint();
        private final List<Integer> pages = new ArrayList<>();
        private final List<RectF> pageRects = new ArrayList<>();
        private final List<Matrix> pdfToView = new ArrayList<>();
        private final GestureDetector gestureDetector;

        PageView(Context context) {
            super(context);
            pagePaint.setColor(Color.WHITE);
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    onTap(e);
                    return true;
                }

                // Only a horizontal fling turns the pages here, and there is no zooming or
                // scrolling, so onDocumentZoomed is never called; PSPDFKit, unlike this stub, lets
                // pages be zoomed and reports zooms to the document listeners.
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    if (document != null && Math.abs(velocityX) > Math.abs(velocityY)) {
                        showNextPages(velocityX < 0);
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            layoutPages();
            for (int i = 0; i < pages.size(); i++) {
                int page = pages.get(i);
                canvas.drawRect(pageRects.get(i), pagePaint);
                for (PdfDrawableProvider provider : drawableProviders) {
                    Set<Integer> filtered = provider.getFilteredPages();
                    if (filtered != null && !filtered.contains(page)) {
                        continue;
                    }
                    List<? extends PdfDrawable> drawables = provider.getDrawablesForPage(getContext(), document, page);
                    if (drawables == null) {
                        continue;
                    }
                    for (PdfDrawable drawable : drawables) {
                        drawable.updatePDFToViewTransformation(pdfToView.get(i));
                        drawable.draw(canvas);
                    }
                }
            }
        }

        /** Fits the shown pages side by side in the view; PDF y grows upwards, view y downwards. */
        private void layoutPages() {
            pages.clear();
            pageRects.clear();
            pdfToView.clear();
            if (document == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            int[] shown = shownPages();
            float totalWidth = 0;
            float maxHeight = 0;
            for (int page : shown) {
                Size size = document.getPageSize(page);
                totalWidth += size.width;
                maxHeight = Math.max(maxHeight, size.height);
            }
            float padding = configuration.getPagePadding();
            float scale = Math.min((getWidth() - 2 * padding) / totalWidth, (getHeight() - 2 * padding) / maxHeight);
            float left = (getWidth() - totalWidth * scale) / 2;
            for (int page : shown) {
                Size size = document.getPageSize(page);
                float top = (getHeight() - size.height * scale) / 2;
                RectF rect = new RectF(left, top, left + size.width * scale, top + size.height * scale);
                Matrix matrix = new Matrix();
                matrix.setScale(scale, -scale);
                matrix.postTranslate(rect.left, rect.bottom);
                pages.add(page);
                pageRects.add(rect);
                pdfToView.add(matrix);
                left = rect.right;
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        }

        private void onTap(MotionEvent event) {
            if (document == null) {
                return;
            }
            layoutPages();
            for (int i = 0; i < pages.size(); i++) {
                if (pageRects.get(i).contains(event.getX(), event.getY())) {
                    Matrix viewToPdf = new Matrix();
                    pdfToView.get(i).invert(viewToPdf);
                    float[] point = {event.getX(), event.getY()};
                    viewToPdf.mapPoints(point);
                    PointF pdfPoint = new PointF(point[0], point[1]);
                    for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                        // The clicked annotation is always null in this stub, unlike PSPDFKit,
                        // which passes the annotation under the tap when there is one.
                        if (listener.onPageClick(document, pages.get(i), event, pdfPoint, null)) {
                            return;
                        }
                    }
                    break;
                }
            }
            for (DocumentListener listener : new ArrayList<>(documentListeners)) {
                if (listener.onDocumentClick()) {
                    return;
                }
            }
        }
    }
}
