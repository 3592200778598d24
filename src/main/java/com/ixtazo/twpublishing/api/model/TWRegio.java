/*
 * Named item with a download token, whose name can have a short underscore prefix trimmed off.
 */
package com.ixtazo.twpublishing.api.model;

public class TWRegio {

    private String name;

    private String downloadToken;


    public TWRegio(String name, String iTokenLength){
        this.name = name;
        this.downloadToken = iTokenLength;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Strips everything through the first underscore when it sits before index 4: "AB_North"
     * becomes "North", while "ABCDE_x" stays unchanged. With no underscore, indexOf gives -1,
     * which also passes, and substring(0) keeps the whole name.
     */
    public void formatName(){
        if(this.name != null && this.name.indexOf("_") < 4){
            this.name = this.name.substring(this.name.indexOf("_") + 1);
        } 
    }

    public String getDownloadToken() {
        return downloadToken;
    }

    public void setDownloadToken(String downloadToken) {
        this.downloadToken = downloadToken;
    }

	
	
}
