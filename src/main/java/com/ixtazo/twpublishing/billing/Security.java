package com.ixtazo.twpublishing.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks on purchases returned by the store.
 */
public class Security {

    private static final String TAG = "Security";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * A purchase is accepted only if its purchase data is signed for the app's billing public key
     * (Base64, X.509). An empty key or signature, or one that doesn't verify, refuses it.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing key, data or signature.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Purchase verification failed.", e);
            return false;
        }
    }

    /**
     * A purchase is accepted only if its developer payload is one this app made for that same
     * product (see DeveloperPayload).
     */
    public static boolean verifyDeveloperPayload(Purchase p) {
        if (p == null || p.getDeveloperPayload() == null) {
            return false;
        }
        DeveloperPayload payload = new DeveloperPayload(p.getDeveloperPayload());
        return payload.getContentPackageId() != null && p.getSku() != null && p.getSku().equals(payload.getProductId());
    }
}
