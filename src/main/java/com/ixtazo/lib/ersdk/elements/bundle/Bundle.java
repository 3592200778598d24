/*
 * Describes an issue bundle. The reference, date-time, bundle name and edition name are required;
 * the product name and Publication are optional, alongside BaseObject custom properties. Instances
 * come only from the Builder. The Builder turns the Date it receives into a UTC string with
 * Utils.formatDateToUTCZ, so the object stores text rather than a Date. Editing copies all fields
 * of an existing Bundle into a Builder, including the same Publication reference, and build()
 * creates a new Bundle.
 */
package com.ixtazo.lib.ersdk.elements.bundle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixtazo.lib.ersdk.helper.Utils;

import java.util.Date;

public class Bundle extends BaseObject {

    @NonNull
    private String bundleReference;

    /**
     * Already-formatted UTC text produced by the builder, not a raw date.
     */
    @NonNull
    private String bundleDateTime;
    @NonNull
    private String bundleName;
    @NonNull
    private String editionName;
    @Nullable
    private String productName;

    private Publication publication;

    private Bundle(@NonNull String bundleReference, @NonNull String bundleDateTime,
                   @NonNull String bundleName, @NonNull String editionName) {
        this.bundleReference = bundleReference;
        this.bundleDateTime = bundleDateTime;
        this.bundleName = bundleName;
        this.editionName = editionName;
    }

    @NonNull
    public String getBundleReference() {
        return bundleReference;
    }

    @NonNull
    public String getBundleDateTime() {
        return bundleDateTime;
    }

    @NonNull
    public String getBundleName() {
        return bundleName;
    }

    @NonNull
    public String getEditionName() {
        return editionName;
    }

    @Nullable
    public String getProductName() {
        return productName;
    }


    public Publication getPublication() {
        return publication;
    }

    public static class Builder extends BaseBuilder<Bundle> {

        private String bundleReference;

        /**
         * Set only through formatDateToUTCZ from a Date, except in the copy constructor, which
         * takes the stored string as is.
         */
        private String bundleDateTime; // formatted as UTC
        private String bundleName;
        private String editionName;
        private String productName;

        private Publication publication;

        public Builder(@NonNull String bundleReference,
                       @NonNull Date bundleDateTime, @NonNull String bundleName,
                       @NonNull String editionName) {
            super();
            this.bundleReference = bundleReference;
            this.bundleDateTime = Utils.formatDateToUTCZ(bundleDateTime);
            this.bundleName = bundleName;
            this.editionName = editionName;
        }

        public Builder(@NonNull Bundle bundleToEdit) {

            this.bundleReference = bundleToEdit.bundleReference;
            this.bundleDateTime = bundleToEdit.bundleDateTime;
            this.bundleName = bundleToEdit.bundleName;
            this.editionName = bundleToEdit.editionName;
            this.productName = bundleToEdit.productName;
            // The Publication is shared, not copied, between the original and the rebuilt bundle.
            this.publication = bundleToEdit.publication;
            editCustomProperties(bundleToEdit);
        }

        public Builder setBundleReference(String bundleReference) {
            this.bundleReference = bundleReference;
            return this;
        }

        public Builder setBundleDateTime(Date bundleDateTime) {
            this.bundleDateTime = Utils.formatDateToUTCZ(bundleDateTime);
            return this;
        }

        public Builder setBundleName(String bundleName) {
            this.bundleName = bundleName;
            return this;
        }

        public Builder setEditionName(String editionName) {
            this.editionName = editionName;
            return this;
        }

        /**
         * Lets callers read the publication attached so far before build().
         */
        public Publication getPublication() {
            return publication;
        }

        public Builder setProductName(String productName) {
            this.productName = productName;
            return this;
        }

        /**
         * Keeps the given object itself, so any bundle built afterwards refers to that same
         * Publication.
         */
        public Builder setPublication(@NonNull Publication publication) {
            this.publication = publication;

            return this;
        }

        @Override
        public Bundle build() {
            // The four required values are passed without checks, so a null set through a setter
            // reaches the Bundle unchanged.
            Bundle newBundle = new Bundle(this.bundleReference, this.bundleDateTime,
                    this.bundleName, this.editionName);

            newBundle.productName = this.productName;
            newBundle.publication = this.publication;
            newBundle.setCustomProperties(getCustomProperties());
            return newBundle;
        }


    }
}
