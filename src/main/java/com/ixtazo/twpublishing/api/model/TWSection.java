/*
 * Value object for one named section: its downloaded and supplement flags, plus the publication
 * and content package it belongs to. Equality and hashing cover every field and ignore case in the
 * name, so equal sections collide correctly as keys in hash-based collections.
 */
package com.ixtazo.twpublishing.api.model;

public class TWSection {

    private String name;
    private boolean downloaded;
    private boolean supplement;
    private boolean nonexpiredSelfDateSupplement;
    private long publicationId;
    private long contentPackageId;

    public TWSection(String menuName, boolean isDownloaded, boolean isSupplement, boolean isNonexpiredSelfDateSupplement, long publicationId, long contentPackageId) {
        this.name = menuName;
        this.downloaded = isDownloaded;
        this.supplement = isSupplement;
        this.nonexpiredSelfDateSupplement = isNonexpiredSelfDateSupplement;
        this.publicationId = publicationId;
        this.contentPackageId = contentPackageId;
    }

    /**
     * Leaves nonexpiredSelfDateSupplement false and contentPackageId 0.
     */
    public TWSection(String name, boolean downloaded, boolean supplement, long publicationId) {
        this(name, downloaded, supplement, false, publicationId, 0);
    }

    /**
     * Only the name is set. Every flag is false and both IDs are 0.
     */
    public TWSection(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public boolean isSupplement() {
        return supplement;
    }

    public void setSupplement(boolean supplement) {
        this.supplement = supplement;
    }

    public long getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(long publicationId) {
        this.publicationId = publicationId;
    }

    public long getContentPackageId() {
        return contentPackageId;
    }

    public void setContentPackageId(long contentPackageId) {
        this.contentPackageId = contentPackageId;
    }

    public boolean isNonexpiredSelfDateSupplement() {
        return nonexpiredSelfDateSupplement;
    }

    public void setNonexpiredSelfDateSupplement(boolean nonexpiredSelfDateSupplement) {
        this.nonexpiredSelfDateSupplement = nonexpiredSelfDateSupplement;
    }

    /**
     * The name must be non-null here and in hashCode. Names compare with equalsIgnoreCase, so
     * "Sport" and "SPORT" match when all other fields agree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TWSection twSection = (TWSection) o;

        if (downloaded != twSection.downloaded) return false;
        if (supplement != twSection.supplement) return false;
        if (nonexpiredSelfDateSupplement != twSection.nonexpiredSelfDateSupplement) return false;
        if (publicationId != twSection.publicationId) return false;
        if (contentPackageId != twSection.contentPackageId) return false;
        return name.equalsIgnoreCase(twSection.name);
    }

    /**
     * Mirrors equals: each code point goes through toUpperCase and then toLowerCase before mixing,
     * so names that are equal ignoring case, like "Sport" and "SPORT", hash alike. Each long is
     * folded by XOR of its high and low halves, the same as Long.hashCode.
     */
    @Override
    public int hashCode() {
        int result = 0;
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            result = 31 * result + Character.toLowerCase(Character.toUpperCase(cp));
            i += Character.charCount(cp);
        }
        result = 31 * result + (downloaded ? 1 : 0);
        result = 31 * result + (supplement ? 1 : 0);
        result = 31 * result + (nonexpiredSelfDateSupplement ? 1 : 0);
        result = 31 * result + (int) (publicationId ^ (publicationId >>> 32));
        result = 31 * result + (int) (contentPackageId ^ (contentPackageId >>> 32));
        return result;
    }
}
