/*
 * Describes a publication. The reference and name are required; the format and type are optional,
 * alongside a list of Pages and BaseObject custom properties. The constructor is public, but only
 * build() sets the format, type, pages and custom properties, so a directly constructed
 * Publication has a null page list. The Builder collects pages with addPage, or copies an existing
 * publication's fields and page list for editing. build() then gives its list to the new object.
 */
package com.ixtazo.lib.ersdk.elements.bundle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Publication extends BaseObject {

    @NonNull
    private String publicationReference;

    @NonNull
    private String publicationName;

    @Nullable
    private String format; // optional

    @Nullable
    private String type; // optional

    /**
     * Null unless the object was produced by the Builder.
     */
    @NonNull
    private List<Page> pages;

    public Publication(@NonNull String publicationReference, @NonNull String publicationName) {
        this.publicationReference = publicationReference;
        this.publicationName = publicationName;
    }

    @NonNull
    public String getPublicationReference() {
        return publicationReference;
    }

    @NonNull
    public String getPublicationName() {
        return publicationName;
    }

    @Nullable
    public String getFormat() {
        return format;
    }

    @Nullable
    public String getType() {
        return type;
    }

    @NonNull
    public List<Page> getPages() {
        return pages;
    }

    public static class Builder extends BaseBuilder<Publication> {
        private static final String TAG = "Publication.Builder";

        private String publicationReference; // mandatory
        private String publicationName; // mandatory
        private String format; // optional
        private String type; // optional
        /**
         * Empty at start for the field-based constructor; the copy constructor may replace it with
         * null.
         */
        private List<Page> pages = new ArrayList<>();

        public Builder(@NonNull Publication publicationToEdit) {
            super();
            this.publicationReference = publicationToEdit.publicationReference;
            this.publicationName = publicationToEdit.publicationName;
            this.format = publicationToEdit.format;
            this.type = publicationToEdit.type;
            // Copies the list so pages added while editing do not change the original publication.
            // A null list stays null until addPage creates one.
            this.pages = publicationToEdit.pages != null ? new ArrayList<>(publicationToEdit.pages) : null;
            editCustomProperties(publicationToEdit);
        }

        public Builder(@NonNull String publicationReference, @NonNull String publicationName) {
            super();
            this.publicationReference = publicationReference;
            this.publicationName = publicationName;
        }

        public Builder setPublicationReference(String publicationReference) {
            this.publicationReference = publicationReference;
            return this;
        }

        public Builder setPublicationName(String publicationName) {
            this.publicationName = publicationName;
            return this;
        }

        public List<Page> getPages() {
            return pages;
        }

        public Builder setFormat(String format) {
            this.format = format;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder addPage(@NonNull Page page) {
            // Recreates the list when the copied publication had none.
            if (this.pages == null) {
                this.pages = new ArrayList<>();
            }
            this.pages.add(page);
            return this;
        }

        /**
         * Stores the given list itself rather than a copy, and accepts null.
         */
        private void setPages(List<Page> pages) {
            this.pages = pages;
        }

        /**
         * ArrayList.addAll throws NullPointerException if pages is null.
         */
        private void addPages(List<Page> pages) {
            if (this.pages == null) {
                this.pages = new ArrayList<>();
            }
            this.pages.addAll(pages);
        }

        @Override
        public Publication build() {
            Publication newPublication = new Publication(this.publicationReference, this.publicationName);
            newPublication.format = this.format;
            newPublication.type = this.type;
            newPublication.setCustomProperties(this.getCustomProperties());
            // The builder's list itself is handed over, so pages added to this builder after
            // build() also show up in the publication.
            newPublication.pages = this.pages;
            return newPublication;
        }


    }
}
