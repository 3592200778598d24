package com.ixtazo.twpublishing.api.model;

import java.util.ArrayList;

/**
 * Gson model of KiosquePublications: the kiosk's editions, each with its publications. Each field
 * maps to the JSON key of the same name.
 */
public class TWKiosquePublicationsRemoteObject {

    /** Changes whenever the list changes; an unchanged hash leaves the kiosk as it is. */
    public String kiosqueHash;
    public ArrayList<KiosquePublication> kiosquePublicationsList;

    public static class KiosquePublication {
        public long contentPackageId;
        public ArrayList<Publication> publications;
    }

    public static class Publication {
        public long publicationId;
        public long thumbnailPublicationPageId;
        public String publicationName;
        public String publicationType;
        public String publicationTitleFormat;
        public int priority;
    }
}
