/*
 * Holds replica-light settings as raw strings and converts them when read: the setters store the
 * text unchanged, and each getter turns its field into a boolean, int or long. A null field reads
 * as false or 0. A non-numeric string makes the numeric getters throw NumberFormatException.
 */
package com.ixtazo.twpublishing.model;

public class ReplicaLight {

    public String AndroidUseReplicaLight;
    public String AndroidConnectionKilobitsPerSecond;
    public String AndroidConnectionTimeIntervalSeconds;

    /**
     * Width and height of article images; both read as 0 while unset.
     */
    public String AndroidReplicaLightArticleImageWidth;
    public String AndroidReplicaLightArticleImageHeight;

    /**
     * Overall width and height; like the other numeric fields, each reads as 0 when null.
     */
    public String AndroidReplicaLightWidth;
    public String AndroidReplicaLightHeight;

    /**
     * Only the exact string "1" counts as true, so "true", " 1" and null all give false.
     */
    public boolean getAndroidUseReplicaLight() {
        if (AndroidUseReplicaLight != null && AndroidUseReplicaLight.equals("1")) {
            return true;
        }
        return false;
    }

    public void setAndroidUseReplicaLight(String androidUseReplicaLight) {
        this.AndroidUseReplicaLight = androidUseReplicaLight;
    }

    /**
     * The string is parsed on every call and never cached, so a later setter call takes effect at
     * once. For example, "256" gives 256, while "" throws NumberFormatException.
     */
    public int getAndroidConnectionKilobitsPerSecond() {
        if(AndroidConnectionKilobitsPerSecond!=null){
            return Integer.parseInt(AndroidConnectionKilobitsPerSecond);
        }else{
            return 0;
        }
    }

    public void setAndroidConnectionKilobitsPerSecond(String androidConnectionKilobitsPerSecond) {
        this.AndroidConnectionKilobitsPerSecond = androidConnectionKilobitsPerSecond;
    }

    /**
     * Long.valueOf returns a boxed Long, which is unboxed here for the primitive return; a null
     * field yields 0 seconds.
     */
    public long getAndroidConnectionTimeIntervalSeconds() {
        if(AndroidConnectionTimeIntervalSeconds!=null){
            return Long.valueOf(AndroidConnectionTimeIntervalSeconds);
        }else{
            return 0;
        }
    }

    public void setAndroidConnectionTimeIntervalSeconds(String androidConnectionTimeIntervalSeconds) {
        this.AndroidConnectionTimeIntervalSeconds = androidConnectionTimeIntervalSeconds;
    }

    public int getAndroidReplicaLightArticleImageWidth() {
        if(AndroidReplicaLightArticleImageWidth!=null){
            return Integer.parseInt(AndroidReplicaLightArticleImageWidth);
        }else{
            return 0;
        }
    }

    public void setAndroidReplicaLightArticleImageWidth(String androidReplicaLightArticleImageWidth) {
        this.AndroidReplicaLightArticleImageWidth = androidReplicaLightArticleImageWidth;
    }

    public int getAndroidReplicaLightArticleImageHeight() {
        if(AndroidReplicaLightArticleImageHeight!=null){
            return Integer.parseInt(AndroidReplicaLightArticleImageHeight);
        }else{
            return 0;
        }
    }

    public void setAndroidReplicaLightArticleImageHeight(String androidReplicaLightArticleImageHeight) {
        this.AndroidReplicaLightArticleImageHeight = androidReplicaLightArticleImageHeight;
    }

    public int getAndroidReplicaLightWidth() {
        if(AndroidReplicaLightWidth!=null){
            return Integer.parseInt(AndroidReplicaLightWidth);
        }else{
            return 0;
        }
    }

    public void setAndroidReplicaLightWidth(String androidReplicaLightWidth) {
        this.AndroidReplicaLightWidth = androidReplicaLightWidth;
    }

    public int  getAndroidReplicaLightHeight() {
        if(AndroidReplicaLightHeight!=null){
            return Integer.parseInt(AndroidReplicaLightHeight);
        }else{
            return 0;
        }
    }

    public void setAndroidReplicaLightHeight(String androidReplicaLightHeight) {
        this.AndroidReplicaLightHeight = androidReplicaLightHeight;
    }

}
