package com.ixtazo.twpublishing.billing;

/**
 * Checks on purchases returned by the store.
 */
public class Security {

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
