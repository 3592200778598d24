/*
 * Describes one article. The reference and title are required; the author, percentage in view and
 * word count are optional, and custom properties come from BaseObject. The private constructor
 * leaves creation to the Builder. The Builder starts from the two required values, or copies every
 * field of an existing Article so it can be changed and built as a new object. The two optional
 * int fields are primitives, so unset values read as 0.
 */
package com.ixtazo.lib.ersdk.elements.bundle;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class Article extends BaseObject {

    @NonNull
    private String articleReference;

    @NonNull
    private String title;

    @Nullable
    private String author; // optional

    /**
     * Primitive int, so it holds 0 when the builder never set it.
     */
    @Nullable
    private int percentageInView; // optional

    @Nullable
    private int wordCount; // optional

    private Article(@NonNull String articleReference, @NonNull String title) {
        this.articleReference = articleReference;
        this.title = title;
    }

    @NonNull
    public String getArticleReference() {
        return articleReference;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getAuthor() {
        return author;
    }

    @Nullable
    public int getPercentageInView() {
        return percentageInView;
    }

    @Nullable
    public int getWordCount() {
        return wordCount;
    }

    public static class Builder extends BaseBuilder<Article> {
        private static final String TAG = "Article.Builder";

        private String articleReference; // mandatory field
        private String title; // mandatory field
        private String author; // optional
        private int percentageInView; // optional
        private int wordCount; // optional


        public Builder(@NonNull String articleReference, @NonNull String title) {
            super();
            this.articleReference = articleReference;
            this.title = title;
        }

        /**
         * Copies every field plus custom properties, so build() with no further setters produces
         * an equal but separate Article.
         */
        public Builder(@NonNull Article articleToEdit) {

            this.articleReference = articleToEdit.articleReference;
            this.title = articleToEdit.title;
            this.author = articleToEdit.author;
            this.percentageInView = articleToEdit.percentageInView;
            this.wordCount = articleToEdit.wordCount;
            editCustomProperties(articleToEdit);
        }

        /**
         * Setters accept any value, including null for the required strings; build() passes on
         * whatever is stored.
         */
        public Builder setArticleReference(String articleReference) {
            this.articleReference = articleReference;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setAuthor(String author) {
            this.author = author;
            return this;
        }

        public Builder setPercentageInView(int percentageInView) {
            this.percentageInView = percentageInView;
            return this;
        }

        public Builder setWordCount(int wordCount) {
            this.wordCount = wordCount;
            return this;
        }

        /**
         * Each call creates a new Article from the builder's current values, so one builder can
         * produce several articles.
         */
        @Override
        public Article build() {
            Article newArticle = new Article(this.articleReference, this.title);
            newArticle.percentageInView = this.percentageInView;
            newArticle.author = this.author;
            newArticle.wordCount = this.wordCount;
            newArticle.setCustomProperties(getCustomProperties());
            return newArticle;
        }


    }
}
