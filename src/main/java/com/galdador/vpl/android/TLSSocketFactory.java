package com.galdador.vpl.android;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of HttpManager2's client: its sockets speak TLS 1.1 or 1.2, and the
 * server is checked by TLSX509TrustManager, on the given trust store or, when that is empty, on
 * the platform's CAs.
 */
public class TLSSocketFactory extends SSLSocketFactory {
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final javax.net.ssl.SSLSocketFactory mFactory;

    public TLSSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        SSLContext context = SSLContext.getInstance("TLS");
        TrustManager trustManager = new TLSX509TrustManager(truststore.size() > 0 ? truststore : null);
        context.init(null, new TrustManager[] { trustManager }, null);
        mFactory = context.getSocketFactory();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTLS(mFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(mFactory.createSocket(socket, host, port, autoClose));
    }

    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }
}
