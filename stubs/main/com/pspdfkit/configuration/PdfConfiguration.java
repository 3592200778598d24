// Stand-in for the PSPDFKit PDF engine (com.pspdfkit, not served): the settings a PdfFragment is
// created with, passed in its arguments under "PSPDFKit.Configuration".
package com.pspdfkit.configuration;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.pspdfkit.configuration.page.PageFitMode;
import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.configuration.page.PageScrollDirection;

/**
 * Holds only eight page and display settings, while PSPDFKit's own configuration carries many
 * more, such as annotation editing and text selection options.
 */
public class PdfConfiguration implements Parcelable {

    private PageLayoutMode layoutMode = PageLayoutMode.SINGLE;
    private PageFitMode fitMode = PageFitMode.FIT_TO_WIDTH;
    private PageScrollDirection scrollDirection = PageScrollDirection.HORIZONTAL;
    private boolean restoreLastViewedPage = true;
    private boolean firstPageAlwaysSingle = true;
    private int pagePadding;
    private float maxZoomScale = 10f;
    private int backgroundColor = Color.LTGRAY;

    private PdfConfiguration() {
    }

    public PageLayoutMode getLayoutMode() {
        return layoutMode;
    }

    public boolean isFirstPageAlwaysSingle() {
        return firstPageAlwaysSingle;
    }

    public int getPagePadding() {
        return pagePadding;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(layoutMode.name());
        dest.writeString(fitMode.name());
        dest.writeString(scrollDirection.name());
        dest.writeInt(restoreLastViewedPage ? 1 : 0);
        dest.writeInt(firstPageAlwaysSingle ? 1 : 0);
        dest.writeInt(pagePadding);
        dest.writeFloat(maxZoomScale);
        dest.writeInt(backgroundColor);
    }

    public static final Creator<PdfConfiguration> CREATOR = new Creator<PdfConfiguration>() {
        @Override
        public PdfConfiguration createFromParcel(Parcel in) {
            PdfConfiguration configuration = new PdfConfiguration();
            configuration.layoutMode = PageLayoutMode.valueOf(in.readString());
            configuration.fitMode = PageFitMode.valueOf(in.readString());
            configuration.scrollDirection = PageScrollDirection.valueOf(in.readString());
            configuration.restoreLastViewedPage = in.readInt() != 0;
            configuration.firstPageAlwaysSingle = in.readInt() != 0;
            configuration.pagePadding = in.readInt();
            configuration.maxZoomScale = in.readFloat();
            configuration.backgroundColor = in.readInt();
            return configuration;
        }

        @Override
        public PdfConfiguration[] newArray(int size) {
            return new PdfConfiguration[size];
        }
    };

    public static class Builder {

        private final PdfConfiguration configuration = new PdfConfiguration();

        public Builder restoreLastViewedPage(boolean restoreLastViewedPage) {
            configuration.restoreLastViewedPage = restoreLastViewedPage;
            return this;
        }

        public Builder scrollDirection(PageScrollDirection scrollDirection) {
            configuration.scrollDirection = scrollDirection;
            return this;
        }

        public Builder firstPageAlwaysSingle(boolean firstPageAlwaysSingle) {
            configuration.firstPageAlwaysSingle = firstPageAlwaysSingle;
            return this;
        }

        public Builder pagePadding(int pagePadding) {
            configuration.pagePadding = pagePadding;
            return this;
        }

        public Builder maxZoomScale(float maxZoomScale) {
            configuration.maxZoomScale = maxZoomScale;
            return this;
        }

        public Builder backgroundColor(int backgroundColor) {
            configuration.backgroundColor = backgroundColor;
            return this;
        }

        public Builder layoutMode(PageLayoutMode layoutMode) {
            configuration.layoutMode = layoutMode;
            return this;
        }

        public Builder fitMode(PageFitMode fitMode) {
            configuration.fitMode = fitMode;
            return this;
        }

        public PdfConfiguration build() {
            PdfConfiguration built = new PdfConfiguration();
            built.layoutMode = configuration.layoutMode;
            built.fitMode = configuration.fitMode;
            built.scrollDirection = configuration.scrollDirection;
            built.restoreLastViewedPage = configuration.restoreLastViewedPage;
            built.firstPageAlwaysSingle = configuration.firstPageAlwaysSingle;
            built.pagePadding = configuration.pagePadding;
            built.maxZoomScale = configuration.maxZoomScale;
            built.backgroundColor = configuration.backgroundColor;
            return built;
        }
    }
}
