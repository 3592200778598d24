/*
 * Checked exception that carries only a message describing a CDN download failure.
 */
package com.ixtazo.twpublishing.service;

public class CdnDownloadException extends Exception {

	public CdnDownloadException(String s) {
		super(s);
	}

}
