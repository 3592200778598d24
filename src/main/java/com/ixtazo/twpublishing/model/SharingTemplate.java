package com.ixtazo.twpublishing.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;

import com.google.gson.Gson;

/**
 * ReturnMessage holds a JSON text with the FIELD_* placeholders. getReturnMessage fills it and
 * parses it into the nested ReturnMessage class. Gson skips static fields, so store saves only the
 * instance fields, the private mReturnMessage included.
 */
public class SharingTemplate {

    /**
     * Name der Shared Preferences, um die Templates zu sichern
     */
    public static String NAME_TEMLPATES = "com.ixtazo.twipepublishing.model.SHARING_TEMPLATE";

    /**
     * Key, unter dem die Templates in der Shared Preferences gespeichert werden.
     */
    public static String KEY_TEMPLATES = "com.ixtazo.twipepublishing.model.SHARING_TEMPLATES_KEY";

    /**
     * Statische Felder, die ersetzt werden
     */
    public static String FIELD_ARTICLE_TITLE = "[!title!]";
    public static String FIELD_INTRODUCTION = "[!introduction!]";
    public static String FIELD_CONTENT_ID = "[!contentId!]";
    public static String FIELD_EXTERNAL_CONTENT_REFERENCE = "[!externalContentReference!]";
    public static String FIELD_URL = "[!url!]";
    public static String FIELD_IMAGE_ID = "[!imageId!]";
    public static String FIELD_IMAGE_FILENAME = "[!imageFilename!]";
    public static String FIELD_PAGE_THUMB = "[!pageThumb!]";
    public static String FIELD_PAGE_NUMBER = "[!pageNumber!]";
    public static String FIELD_PUBLICATION_DATE = "[!publicationDate!]";
    public static String FIELD_PUBLICATION_DATE_RAW = "[!publicationDateRaw!]";

    public String ReturnMessage;
    public String ReturnCode;
    public String SessionInfo;

    private ReturnMessage mReturnMessage;

    /**
     * The name ReturnMessage is used by both this class and the String field. In expressions such
     * as ReturnMessage.replace it means the field, and in ReturnMessage.class it means the type.
     */
    public static class ReturnMessage {
        public String title;
        public String description;
        public String image;
        public String url;
        public String site_name;
    }


    /**
     * share, share.shareArticle and the ReturnMessage field must not be null, or the first replace
     * throws. The field itself is never changed, so every call fills the original placeholders.
     */
    public ReturnMessage getReturnMessage(ShareAlert share) {
        // Html.fromHtml turns title and introduction into plain text, so tags are dropped and
        // entities such as "&amp;" become "&". Null values are replaced by an empty string.
        String filled = ReturnMessage;
        filled =
                filled.replace(FIELD_ARTICLE_TITLE, share.shareArticle.title != null ? escapeJson(Html.fromHtml(share.shareArticle.title)) : "");
        filled = filled
                .replace(FIELD_INTRODUCTION, share.shareArticle.introduction != null ? escapeJson(Html.fromHtml(share.shareArticle.introduction)) : "");
        filled =
                filled.replace(FIELD_CONTENT_ID, share.shareArticle.contentId != null ? share.shareArticle.contentId : "");
        filled = filled.replace(FIELD_EXTERNAL_CONTENT_REFERENCE,
                share.shareArticle.externalContentReference != null ? share.shareArticle.externalContentReference : "");
        filled =
                filled.replace(FIELD_URL, share.shareArticle.url != null ? share.shareArticle.url : "");
        filled = filled
                .replace(FIELD_IMAGE_ID, share.shareArticle.imageId != null ? share.shareArticle.imageId : "");
        filled = filled
                .replace(FIELD_IMAGE_FILENAME, share.shareArticle.imageFilename != null ? share.shareArticle.imageFilename : "");
        filled =
                filled.replace(FIELD_PAGE_THUMB, share.shareArticle.pageThumb != null ? share.shareArticle.pageThumb : "");
        filled = filled
                .replace(FIELD_PAGE_NUMBER, share.shareArticle.pageNumber != null ? share.shareArticle.pageNumber : "");
        filled = filled.replace(FIELD_PUBLICATION_DATE,
                share.shareArticle.publicationDate != null ? share.shareArticle.publicationDate : "");
        filled = filled.replace(FIELD_PUBLICATION_DATE_RAW,
                share.shareArticle.publicationDateRaw != null ? share.shareArticle.publicationDateRaw : "");

        // Parsing happens only after all replacements, because the placeholders sit inside the
        // JSON text.
        Gson gson = new Gson();
        mReturnMessage = gson.fromJson(filled, ReturnMessage.class);

        return mReturnMessage;
    }

    private static String escapeJson(CharSequence value) {
        String quoted = new Gson().toJson(value.toString());
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Speichert das Set der Templates in den Shared Preferences ab.
     *
     * @param context Context, der fuer den Zugriff auf die Shared Preferences benoetigt wird.
     */
    public void store(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences(NAME_TEMLPATES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString(KEY_TEMPLATES, this.toString());
        prefsEditor.commit();
    }

    /**
     * Laedt das Set der Templates aus den Shared Preferences
     *
     * @return Set aus Templates, das die Methode store geschrieben hat
     */
    public SharingTemplate restore(Context context) {
        // Returns a new object, or null if nothing was stored. This object is left unchanged.
        SharedPreferences mPrefs = context.getSharedPreferences(NAME_TEMLPATES, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        return gson.fromJson(mPrefs.getString(KEY_TEMPLATES, null), SharingTemplate.class);
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        return json;
    }

}
