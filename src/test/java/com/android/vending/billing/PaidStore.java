/*
 * Keeps owned purchases in memory, keyed by a random token, and answers the billing calls from
 * that map: getBuyIntent records a purchase and returns its signed data at once, getPurchases
 * lists the owned purchases of one item type with their signatures, and consumePurchase removes
 * one. Every public billing method is synchronized, since all of them share the map. install() and
 * uninstall() swap the inherited sInstance, so a store and its purchases last only until the next
 * swap.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Test code only: a store that grants each purchase at once, handed in to the store stand-in so a
 * test can follow a paid order. A purchase stays owned until consumed. It signs each purchase
 * (SHA1withRSA) with a key pair of its own, which the app's billing key is not.
 */
public class PaidStore extends InAppBillingService {

    /** Owned purchases by token: [item type, purchase data JSON]. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    /**
     * Made anew for each instance, so a signature from one installed store does not verify with
     * the public key of the next one.
     */
    private final KeyPair keys;

    /**
     * Private, so install() is the only way to get one; making a 2048-bit RSA key pair takes a
     * noticeable moment in a test.
     */
    private PaidStore() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    public static void install() throws GeneralSecurityException {
        // Each install starts with no purchases and a fresh key pair.
        sInstance = new PaidStore();
    }

    public static void uninstall() {
        // Puts back a plain InAppBillingService, dropping every purchase this store held.
        sInstance = new InAppBillingService();
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // The LinkedHashMap keeps purchase order, so the three lists come back in the order the
        // items were bought; continuationToken is ignored and everything comes in one reply.
        for (String[] purchase : owned.values()) {
            if (purchase[0].equals(type)) {
                try {
                    skus.add(new JSONObject(purchase[1]).getString("productId"));
                } catch (JSONException e) {
                    // Skipped before data and signature are added, so the three lists stay the
                    // same length and aligned index by index.
                    continue;
                }
                data.add(purchase[1]);
                signatures.add(sign(purchase[1]));
            }
        }
        Bundle bundle = new Bundle();
        // The reply is OK even when no purchase of that type is owned, with three empty lists.
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, skus);
        bundle.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, data);
        bundle.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, signatures);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // A random token per call, so buying the same sku twice leaves two separate owned
        // purchases.
        String token = UUID.randomUUID().toString();
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "order." + token);
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", token);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // Recorded before the reply is built, so a getPurchases call right after the buy already
        // lists it.
        owned.put(token, new String[]{type, purchase.toString()});
        Bundle bundle = new Bundle();
        bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        bundle.putString(RESPONSE_INAPP_PURCHASE_DATA, purchase.toString());
        // The signature covers exactly the string put under RESPONSE_INAPP_PURCHASE_DATA, as a
        // verifier needs.
        bundle.putString(RESPONSE_INAPP_SIGNATURE, sign(purchase.toString()));
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // A null token, an unknown one or a second consume of the same token gives ITEM_NOT_OWNED.
        return purchaseToken != null && owned.remove(purchaseToken) != null ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    private String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            // getBytes uses the platform's default charset, so a verifier must take the data's
            // bytes the same way.
            signature.update(data.getBytes());
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
