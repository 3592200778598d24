/*
 * Unchecked SDK error, which ErSDK throws when SurveyActivity is not registered in the manifest;
 * constructors forward message and cause.
 */
package com.ixtazo.lib.ersdk;

public class ErSdkRuntimeException extends RuntimeException {

	public ErSdkRuntimeException() {
	}

	public ErSdkRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public ErSdkRuntimeException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ErSdkRuntimeException(Throwable throwable) {
		super(throwable);
	}

}
