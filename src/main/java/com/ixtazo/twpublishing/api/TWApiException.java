/*
 * Checked error for API calls that can carry an HTTP-style status code and a server-supplied
 * custom message.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

public class TWApiException extends Exception {
	private static final long serialVersionUID = 303720087447526869L;
	int TIMEOUT_MILLISEC = 10000; // = 10 seconds
	/**
	 * Stays -1 unless the status-code constructor is used.
	 */
	private int statusCode = -1;
	private String customStatusMessage;

	public TWApiException(String msg) {
		super(msg);
	}

	public TWApiException(String msg, String customStatusMessage) {
		super(msg);
		this.customStatusMessage = customStatusMessage;
	}

	/**
	 * Note: boolean is not used in this constructor.
	 */
	public TWApiException(String msg, boolean isCustomMessage) {
		super(msg);
	}

	public TWApiException(final int statusCode, String msg, final Context context) {
		// The code is prefixed to the message: 404 and "Not Found" give "404 Not Found".
		super(statusCode + " " + msg);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getCustomStatusMessage() {
		// Null, empty and the literal text "null" all count as absent and yield null.
		if (this.customStatusMessage != null && this.customStatusMessage.length() > 0 && !"null".equals(this.customStatusMessage)) {
			return this.customStatusMessage;
		} else {
			return null;
		}
	}
}
