/*
 * Checked exception for SDK errors; its four constructors only forward the message and cause to
 * Exception.
 */
package com.ixtazo.lib.ersdk;

public class ErSdkException extends Exception {
	public ErSdkException() {
	}

	public ErSdkException(String detailMessage) {
		super(detailMessage);
	}

	public ErSdkException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ErSdkException(Throwable throwable) {
		super(throwable);
	}
}
