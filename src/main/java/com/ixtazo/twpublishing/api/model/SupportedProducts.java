/*
 * Holds product flags that Gson reads from JSON cached in preferences under "SupportedProducts": a
 * list of key/boolean pairs plus a ValidUntil string. Each named getter looks up one key, taken
 * from a string resource, through getProduct. getExtraSubscription instead asks whether any
 * product is enabled, whatever its key.
 */
package com.ixtazo.twpublishing.api.model;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.ArrayList;

public class SupportedProducts {

    /**
     * One product entry. A JSON entry lacking "Value" leaves value false.
     */
    public static class KeyVal{
        @SerializedName("Key")
        String key;
        @SerializedName("Value")
        boolean value;
    }

    @SerializedName("ValidUntil")
    public String validUntil;
    @SerializedName("Products")
    ArrayList<KeyVal> products;

    public boolean getLjn(Context context){
        return getProduct(context.getString(R.string.ofr_product_ljn));
    }

    public boolean getEds(Context context){
        return getProduct(context.getString(R.string.ofr_product_eds));
    }

    public boolean getSupplements(Context context){
        return getProduct(context.getString(R.string.ofr_product_supplements));
    }

    public boolean getArchives(Context context){
        return getProduct(context. getString(R.string.ofr_product_archives));
    }

    public boolean getDernieres(Context context){
        return getProduct(context. getString(R.string.ofr_product_dernieres));
    }

    public boolean getDimoitou(Context context){
        return getProduct(context. getString(R.string.ofr_product_dimitou));
    }

    /**
     * A linear scan with no early exit, so if a key appears twice the last entry wins: entries
     * x=true then x=false give false. A null list, a null reference or no match gives false.
     */
    private boolean getProduct(String reference){
        boolean result = false;
        if(products != null && reference != null){
            for(KeyVal k : products){
                if(reference.equals(k.key)){
                    result = k.value;
                }
            }
        }
        return result;
    }

    /**
     * True as soon as any entry is true, whatever its key. An empty or null list gives false.
     */
    public boolean getExtraSubscription(){
        if(products != null){
            for(KeyVal k : products){
                if(k.value){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With nothing stored, returns an empty instance, so every getter returns false.
     */
    public static SupportedProducts getLocalSupportedProducts(Context context){
        String json = TWPreferencesHelper.getStringValue(context, "SupportedProducts");
        return json != null ? new Gson().fromJson(json, SupportedProducts.class) : new SupportedProducts();
    }
}
