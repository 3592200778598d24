package com.ixtazo.twpublishing.api.model;

/**
 * Gson model of GetNewsStandInfo: the edition a background (newsstand) download should fetch.
 * Each field maps to the JSON key of the same name.
 */
public class TWNewsstandInfoObject {

    /** "ok" (in any letter case) on success. */
    public String returnCode;
    public String returnMessage;
    public long contentPackageId;
    public SessionInfo sessionInfo;
    /** 1 downloads only the preferred publications. */
    public int downloadOnlyPreferred;
    /** Cover shown in the completion notification; may be null. */
    public String thumbnailUrl;

    public static class SessionInfo {
        public long downloadId;
    }

    @Override
    public String toString() {
        return "TWNewsstandInfoObject{" +
                "returnCode='" + returnCode + '\'' +
                ", contentPackageId=" + contentPackageId +
                ", downloadId=" + (sessionInfo != null ? sessionInfo.downloadId : 0) +
                ", downloadOnlyPreferred=" + downloadOnlyPreferred +
                '}';
    }
}
