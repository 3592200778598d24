/*
 * Serializable record of one status entry for a publication download, which getAsJsonObject turns
 * into an org.json object.
 */
package com.ixtazo.twpublishing.api.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadPublicationStatusHistory implements Serializable {
    /**
     * The fixed serialVersionUID keeps already serialized instances readable while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = -1631217908144201662L;
    public String PublicationId;
    public String PublicationQuality;
    public String RequestedPublicationTitleFormat;
    public String StatusInfo;
    public String StatusTime;

    public DownloadPublicationStatusHistory(String publicationId, String publicationQuality, String requestedPublicationTitleFormat, String statusInfo, String statusTime) {
        this.PublicationId = publicationId;
        this.PublicationQuality = publicationQuality;
        this.RequestedPublicationTitleFormat = requestedPublicationTitleFormat;
        this.StatusInfo = statusInfo;
        this.StatusTime = statusTime;
    }

    /**
     * Builds a new object on each call, with keys spelled exactly like the fields. With Android's
     * org.json, a null field leaves its key out rather than writing a JSON null.
     */
    public JSONObject getAsJsonObject() throws JSONException {
        JSONObject minolixJsonObject = new JSONObject();
        minolixJsonObject.put("PublicationId", PublicationId);
        minolixJsonObject.put("PublicationQuality", PublicationQuality);
        minolixJsonObject.put("RequestedPublicationTitleFormat", RequestedPublicationTitleFormat);
        minolixJsonObject.put("StatusInfo", StatusInfo);
        minolixJsonObject.put("StatusTime", StatusTime);
        return minolixJsonObject;
    }

}
