/*
 * Builds the HTTP client used for cover downloads. It has a thread-safe connection manager
 * allowing 25 connections per route, and it serves http on port 80 and https on port 443 through
 * TlsSniSocketFactory.
 */
package com.ixtazo.twpublishing.service;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.ssl.TlsSniSocketFactory;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class DownloadHelper {

    /**
     * Milliseconds, used for both the connect timeout and the socket read timeout.
     */
    private static final int TIMEOUT_INTERVAL = 5000;

    public static HttpClient createHttpClient() throws TWApiException {
        try {
            HttpParams config = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(config, TIMEOUT_INTERVAL);
            HttpConnectionParams.setSoTimeout(config, TIMEOUT_INTERVAL);

            // This set configures the connection manager. The client's own params are replaced by
            // config below, so the timeouts govern each request.
            HttpParams params = new BasicHttpParams();
            ConnManagerParams.setMaxConnectionsPerRoute(params,new ConnPerRouteBean(25));
            HttpConnectionParams.setSocketBufferSize(params, 8192);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", TlsSniSocketFactory.getSocketFactory(), 443));
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
            DefaultHttpClient httpClient = new DefaultHttpClient(manager, params);
            httpClient.setParams(config);
            return httpClient;
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new TWApiException("failed to create httpclient.");
        }
    }

}
