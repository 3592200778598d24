package com.ixtazo.twpublishing.billing;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The developer payload sent with a purchase: the product (SKU), the content package and the
 * download token, as JSON, so that the download can be requested again from the purchase alone.
 */
public class DeveloperPayload {

    protected static final String TAG = "DeveloperPayload";

    private static final String KEY_PRODUCT_ID = "ProductId";
    private static final String KEY_CONTENT_PACKAGE_ID = "ContentPackageId";
    private static final String KEY_DOWNLOAD_TOKEN = "DownloadToken";

    private String mProductId;
    private Integer mContentPackageId;
    private String mDownloadToken;

    public DeveloperPayload(String sku, long contentPackageId, String downloadToken) {
        mProductId = sku;
        mContentPackageId = (int) contentPackageId;
        mDownloadToken = downloadToken;
    }

    /** Reads a payload made by getPayload; a payload that is not such JSON leaves every value null. */
    public DeveloperPayload(String json) {
        try {
            JSONObject o = new JSONObject(json);
            mProductId = o.getString(KEY_PRODUCT_ID);
            mContentPackageId = o.getInt(KEY_CONTENT_PACKAGE_ID);
            mDownloadToken = o.optString(KEY_DOWNLOAD_TOKEN, null);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "not a developer payload: " + json);
        }
    }

    public String getPayload() {
        JSONObject o = new JSONObject();
        try {
            o.put(KEY_PRODUCT_ID, mProductId);
            o.put(KEY_CONTENT_PACKAGE_ID, mContentPackageId);
            o.put(KEY_DOWNLOAD_TOKEN, mDownloadToken);
        } catch (JSONException e) {
            Log.e(TAG, "getPayload", e);
        }
        return o.toString();
    }

    public String getProductId() {
        return mProductId;
    }

    public Integer getContentPackageId() {
        return mContentPackageId;
    }
}
