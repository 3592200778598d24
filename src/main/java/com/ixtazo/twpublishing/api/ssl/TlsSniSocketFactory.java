/*
 * Apache HTTP socket factory that first opens a plain TCP connection and then layers TLS on top of
 * it. connectSocket connects with the timeouts from HttpParams and passes the socket to
 * createSocket(Socket, …). That method sets the SNI server name, performs the handshake and checks
 * the certificate against the host name before it returns. TLS itself comes from the platform's
 * default SSLSocketFactory, and one shared instance comes from getSocketFactory.
 */
package com.ixtazo.twpublishing.api.ssl;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Socket factory for the Apache HTTP client and AQuery that opens TLS connections with the server
 * name (SNI) set, so that hosts sharing one address get their own certificate, and that checks the
 * certificate against the host name with the platform's verifier.
 */
public class TlsSniSocketFactory implements LayeredSocketFactory {
    private static final String TAG = "TlsSniSocketFactory";

    /**
     * Created lazily; the synchronized getter ensures that concurrent first calls share a single
     * instance.
     */
    private static TlsSniSocketFactory sInstance;

    /**
     * Uses the platform default factory, so the certificate trust decisions come from the system's
     * trust store.
     */
    private final SSLSocketFactory mSslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    public static synchronized TlsSniSocketFactory getSocketFactory() {
        if (sInstance == null) {
            sInstance = new TlsSniSocketFactory();
        }
        return sInstance;
    }

    @Override
    public Socket createSocket() throws IOException {
        return new Socket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
        Socket socket = sock != null ? sock : createSocket();
        // Binds only when a local address or a positive port is given; a port of 0 or less binds
        // to port 0, which lets the system choose.
        if (localAddress != null || localPort > 0) {
            socket.bind(new InetSocketAddress(localAddress, localPort > 0 ? localPort : 0));
        }
        // Without params both timeouts are 0, which for a java.net.Socket means waiting without
        // limit.
        int connectTimeout = params != null ? HttpConnectionParams.getConnectionTimeout(params) : 0;
        int soTimeout = params != null ? HttpConnectionParams.getSoTimeout(params) : 0;
        try {
            socket.connect(new InetSocketAddress(host, port), connectTimeout);
        } catch (java.net.SocketTimeoutException e) {
            throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
        }
        socket.setSoTimeout(soTimeout);
        // A socket that is already an SSLSocket is returned as it is, without the SNI setup or the
        // host name check.
        if (socket instanceof SSLSocket) {
            return socket;
        }
        // autoClose true makes closing the TLS socket also close the TCP socket beneath it.
        return createSocket(socket, host, port, true);
    }

    @Override
    public Socket createSocket(Socket plainSocket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket ssl = (SSLSocket) mSslSocketFactory.createSocket(plainSocket, host, port, autoClose);

        // Ask for the certificate of this host name (SNI); an address literal carries no name.
        try {
            SSLParameters parameters = ssl.getSSLParameters();
            parameters.setServerNames(Collections.singletonList(new SNIHostName(host)));
            // If SNIHostName rejects the host, the catch leaves the default parameters in place
            // and the handshake goes ahead without SNI.
            ssl.setSSLParameters(parameters);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "no SNI for " + host);
        }
        // The handshake is started here so the session and its certificate exist before the host
        // name check below; a failure throws an IOException to the caller.
        ssl.startHandshake();

        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
            // Closing before the throw ensures a socket that failed verification is not left open.
            ssl.close();
            throw new SSLPeerUnverifiedException("Cannot verify hostname: " + host);
        }
        Log.d(TAG, "TLS connection to " + host + " with " + ssl.getSession().getProtocol());
        return ssl;
    }

    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException {
        // A closed TLS socket reports false, so it is not treated as secure.
        return sock instanceof SSLSocket && !sock.isClosed();
    }
}
