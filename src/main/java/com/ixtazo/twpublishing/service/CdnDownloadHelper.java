/*
 * Fetches download credentials from the API and caches them, together with the HTTP client that
 * fetched them, in one static field shared by every caller. getHttpClientWithFreshSignedCookie
 * reads the session, user and download ids from preferences, builds the credentials URL, requests
 * it and stores the resulting pair. Later calls get that same pair back until
 * compromiseCredentials clears it, and the next call then fetches again. When the response leaves
 * the client's cookie store empty, the Set-Cookie headers are parsed by hand and added, so later
 * requests on that client carry them.
 */
package com.ixtazo.twpublishing.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.model.DownloadCredentials;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class CdnDownloadHelper {
	/**
	 * Null means no credentials have been fetched yet, or they were discarded by
	 * compromiseCredentials.
	 */
	private static DownloadCredentialsHttpClient sDownloadCredentials = null;

	/**
	 * Callers that already hold the old pair keep using it; only later lookups fetch new
	 * credentials on a new client.
	 */
	public static void compromiseCredentials() {
		sDownloadCredentials = null;
		Log.d(CdnDownloadHelper.class.getSimpleName(),
				"compromiseCredentials()");
	}

	/**
	 * The class lock means concurrent first calls trigger only one fetch. If the fetch throws,
	 * nothing is cached, so the next call tries again.
	 */
	public synchronized static DownloadCredentialsHttpClient getHttpClientWithFreshSignedCookie(
			Context context) throws TWApiException {
		if (sDownloadCredentials == null) {
			HttpClient httpClient = DownloadHelper.createHttpClient();

			String apiUrl = TWApiClient.getApiUrl(context);
			// The session and user ids are stored as ints and become path segments as decimal
			// strings.
			String sessionId = String.valueOf(TWPreferencesHelper.getIntvalue(context,
					"UD_SESSION_ID"));
			String userId = String.valueOf(TWPreferencesHelper.getIntvalue(context,
					"UD_USER_ID"));
			String downloadId = TWPreferencesHelper.getDownloadID(context);
			RequestDownloadInfo requestDownloadInfo = new RequestDownloadInfo(
					apiUrl, userId, sessionId, downloadId);
			DownloadCredentials downloadCredentials = getDownloadCredentialsSync(
					httpClient, requestDownloadInfo);
			sDownloadCredentials = new DownloadCredentialsHttpClient(
					downloadCredentials, httpClient);
		}
		return sDownloadCredentials;
	}

	private static class RequestDownloadInfo {
		private String apiUrl;
		private String userId;
		private String sessionId;
		private String downloadId;

		public RequestDownloadInfo(String apiUrl, String userId,
				String sessionId, String downloadId) {
			this.apiUrl = apiUrl;
			this.userId = userId;
			this.sessionId = sessionId;
			this.downloadId = downloadId;
		}

		/**
		 * No separator is added after apiUrl, so it must already end with one. For example, "A/"
		 * with user "7", session "42" and download "d1" gives "A/GetDownloadCredentials/7/42/d1".
		 */
		public String getFullApiUrl() {
			return apiUrl + "GetDownloadCredentials/" + userId + "/"
					+ sessionId + "/" + downloadId;
		}
	}
		/**
		 * Splits only at the first separator, so "a=b=c" gives ["a", "b=c"] and "a=" gives ["a",
		 * ""]. With no separator the result has one element, which callers treat as a missing
		 * value.
		 */
		private static String[] splitFirst(String text, char seperator) {
			int index = text.indexOf(seperator);
			String[] values;
			if (index >= 0) {
				values = new String[] { text.substring(0, index),
						text.substring(index + 1, text.length()) };
			} else {
				values = new String[] { text };
			}
			return values;
		}
		/**
		 * The first segment must be name=value, or a RuntimeException is thrown. An attribute with
		 * no value, other than secure, is skipped.
		 */
		private static BasicClientCookie parseRawCookie(String rawCookie) {
			// For example, "id=abc; Path=/; Secure" splits into "id=abc", " Path=/" and " Secure".
			String[] rawCookieParams = rawCookie.split(";");
			String[] rawCookieValues = splitFirst(rawCookieParams[0], '=');
			if (rawCookieValues.length < 2) {
				throw new RuntimeException("Invalid cookie: "
						+ "missing name and value. "
						+ rawCookieParams[0] + " raw cookie:" + rawCookie);
			}
			String name = rawCookieValues[0].trim();
			String value = rawCookieValues[1].trim();
			BasicClientCookie cookie = new BasicClientCookie(name, value);
			for (int i = 1; i < rawCookieParams.length; i++) {
				// This splits on every '=', so a value that itself contains '=' is cut at its
				// first '='.
				String[] paramValues = rawCookieParams[i].trim().split("=");
				String paramName = paramValues[0].trim();
				if (paramName.equalsIgnoreCase("secure")) {
					cookie.setSecure(true);
				} else if (paramValues.length == 1) {
					continue;
				} else {
					String paramValue = paramValues[1].trim();
					if (paramName.equalsIgnoreCase("expires")) {
						// An expiry date already in the past is replaced by one 15 minutes ahead,
						// so the cookie is kept rather than expired. An unparsable date throws
						// IllegalArgumentException.
						if (new Date(paramValue).before(new Date())) {
							cookie.setExpiryDate(DateUtils.addMinutes(new Date(), 15));
						} else {
							cookie.setExpiryDate(new Date(paramValue));
						}
					} else if (paramName.equalsIgnoreCase("max-age")) {
						// Max-Age is given in seconds
						long maxAge = Long.parseLong(paramValue);
						// For example, Max-Age=600 gives now plus 600000 ms. A non-numeric value
						// throws NumberFormatException.
						Date expires = new Date(System.currentTimeMillis()
								+ maxAge * 1000L);
						cookie.setExpiryDate(expires);
					} else if (paramName.equalsIgnoreCase("domain")) {
						cookie.setDomain(paramValue);
					} else if (paramName.equalsIgnoreCase("path")) {
						cookie.setPath(paramValue);
					} else if (paramName.equalsIgnoreCase("comment")) {
						cookie.setComment(paramValue);
					} else {
						// Unknown attributes are ignored.
						Log.d(CdnDownloadHelper.class.getSimpleName(),
								"Ignoring cookie attribute: "
										+ paramName);
					}
				}
			}
			return cookie;
		}
	/**
	 * Runs one blocking GET on the given client, and that client keeps any cookies the response
	 * sets.
	 */
	private static DownloadCredentials getDownloadCredentialsSync(
			HttpClient httpClient, RequestDownloadInfo requestDownloadInfo) throws TWApiException {
		String url = requestDownloadInfo.getFullApiUrl();
		HttpGet httpget = new HttpGet(url);

		try {
			HttpResponse response = httpClient.execute(httpget);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any 2xx status counts as success. Other codes throw here, and the catch below
			// rewraps that exception.
			if (statusCode >= 200 && statusCode < 300) {
				HttpEntity entity = response.getEntity();
					Log.d("Get-Cookies",
							String.valueOf(((DefaultHttpClient) httpClient).getCookieStore().getCookies().size()));
					// The casts require a DefaultHttpClient. Headers are parsed only when the
					// client stored no cookies itself, so cookies it already accepted are not
					// added twice.
					if (((DefaultHttpClient) httpClient).getCookieStore().getCookies().isEmpty())
					{
			            CookieStore cookieStore = ((DefaultHttpClient) httpClient).getCookieStore();
			            for (Header header : response.getHeaders("Set-Cookie")) {
			                // strip the leading "Set-Cookie: " from the raw header line
			                BasicClientCookie cookie = parseRawCookie(header.toString().substring(12));
							cookieStore.addCookie(cookie);
							Log.d("cookie added", cookie.getName());
			            }
							Log.d("Get-Cookie new",
								String.valueOf(((DefaultHttpClient) httpClient).getCookieStore().getCookies().size()));
					}
				InputStream is = entity.getContent();

				// The whole body is read as JSON text in the platform default charset.
				String downloadCredentialsJson = IOUtils.toString(is);
				is.close();
				DownloadCredentials downloadCredentials = new Gson().fromJson(
						downloadCredentialsJson, DownloadCredentials.class);
				return downloadCredentials;
			} else {
				throw new TWApiException("Failed status: " + statusCode);
			}
		} catch (Exception e) {
			// Every failure is wrapped here, including bad status, cookie parsing and JSON errors.
			// Only the message is kept, not the cause.
			throw new TWApiException("Failed getDownloadCredentials (" + e.getMessage() + ")");
		}
	}

	/**
	 * Pairs the credentials with the client whose cookie store holds the cookies from the
	 * credentials request, so downloads must go through this client.
	 */
	public static class DownloadCredentialsHttpClient {
		public DownloadCredentials downloadCredentials;
		public HttpClient httpClient;

		public DownloadCredentialsHttpClient(
				DownloadCredentials downloadCredentials, HttpClient httpClient) {
			super();
			this.downloadCredentials = downloadCredentials;
			this.httpClient = httpClient;
		}
	}
}
