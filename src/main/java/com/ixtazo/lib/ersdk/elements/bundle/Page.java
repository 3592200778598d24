/*
 * Describes one page. The reference, position and section are required; the thumbnail URL and
 * percentage in view are optional, alongside a list of Articles and BaseObject custom properties.
 * Pages come only from the Builder. The Builder collects articles with addArticle, addArticles or
 * setArticles, and build() hands its list to the new Page. The copy constructor duplicates an
 * existing page's list, so edits to the builder do not touch the page being edited.
 */
package com.ixtazo.lib.ersdk.elements.bundle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class Page extends BaseObject {

    @NonNull
    private String pageReference;
    @NonNull
    private int pagePosition;
    @NonNull
    private String section;

    @Nullable
    private String thumbnailURL; // optional

    /**
     * Primitive int, so it holds 0 unless the builder set it.
     */
    @Nullable
    private int percentageInView; // optional

    /**
     * Filled only by build(); the private constructor leaves it unset.
     */
    @NonNull
    private List<Article> articles;

    private Page(@NonNull String pageReference, @NonNull int pagePosition, @NonNull String section) {
        this.pageReference = pageReference;
        this.pagePosition = pagePosition;
        this.section = section;
    }

    @NonNull
    public String getPageReference() {
        return pageReference;
    }

    @NonNull
    public int getPagePosition() {
        return pagePosition;
    }

    @NonNull
    public String getSection() {
        return section;
    }

    @Nullable
    public String getThumbnailURL() {
        return thumbnailURL;
    }

    @Nullable
    public int getPercentageInView() {
        return percentageInView;
    }

    @NonNull
    public List<Article> getArticles() {
        return articles;
    }

    public static class Builder extends BaseBuilder<Page> {
        private static final String TAG = "Page.Builder";

        private String pageReference; // mandatory
        private int pagePosition; // mandatory field
        private String section; // mandatory
        private String thumbnailURL; // optional
        private int percentageInView; // optional

        /**
         * Starts empty for the field-based constructor, so getArticles on a new builder returns an
         * empty list rather than null.
         */
        private List<Article> articles = new ArrayList<>();

        public Builder(@NonNull Page pageToEdit) {
            super();
            this.pageReference = pageToEdit.pageReference;
            this.pagePosition = pageToEdit.pagePosition;
            this.section = pageToEdit.section;
            this.thumbnailURL = pageToEdit.thumbnailURL;
            this.percentageInView = pageToEdit.percentageInView;
            // A new list keeps additions to this builder out of the original page. A null list
            // stays null until addArticle or addArticles creates one.
            this.articles = pageToEdit.articles != null ? new ArrayList<>(pageToEdit.articles) : null;
            editCustomProperties(pageToEdit);
        }


        public Builder(@NonNull String pageReference, @NonNull int pagePosition,
                       @NonNull String section) {
            super();
            this.pageReference = pageReference;
            this.pagePosition = pagePosition;
            this.section = section;
        }

        public Builder setPageReference(String pageReference) {
            this.pageReference = pageReference;
            return this;
        }

        public Builder setPagePosition(int pagePosition) {
            this.pagePosition = pagePosition;
            return this;
        }

        public Builder setSection(String section) {
            this.section = section;
            return this;
        }

        public List<Article> getArticles() {
            return articles;
        }

        public Builder setPercentageInView(int percentageInView) {
            this.percentageInView = percentageInView;
            return this;
        }

        public Builder setThumbnailURL(String thumbnailURL) {
            this.thumbnailURL = thumbnailURL;
            return this;
        }

        public Builder addArticle(Article article) {
            // Recreates the list if setArticles(null) or a page with no list left it null.
            if (this.articles == null) {
                this.articles = new ArrayList<>();
            }
            this.articles.add(article);
            return this;
        }

        /**
         * Keeps the caller's list itself, so later addArticle calls append to that caller-owned
         * list.
         */
        public void setArticles(List<Article> articles) {
            this.articles = articles;
        }

        /**
         * ArrayList.addAll throws NullPointerException for a null argument.
         */
        public void addArticles(List<Article> articles) {
            if (this.articles == null) {
                this.articles = new ArrayList<>();
            }
            this.articles.addAll(articles);
        }

        @Override
        public Page build() {
            Page newPage = new Page(this.pageReference, this.pagePosition, this.section);
            newPage.percentageInView = this.percentageInView;
            newPage.thumbnailURL = this.thumbnailURL;
            newPage.setCustomProperties(this.getCustomProperties());
            // The builder's own list is handed over, so articles added to this builder after
            // build() also appear in the page, and pages built from one builder share the list.
            newPage.articles = this.articles;
            return newPage;
        }


    }
}
