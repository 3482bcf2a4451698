/*
 * Wraps the socket factory of a "TLS" SSLContext and passes every socket it creates through
 * enableTLS before returning it. The cipher suite queries go straight to the wrapped factory, so
 * the protocol list is the only thing that differs from the platform's own sockets. The
 * constructor throws if the platform offers no "TLS" context.
 */
package com.galdador.aop.util.internal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The platform's TLS socket factory with TLS 1.1 and 1.2 turned on for every socket it makes
 * (older Android versions support them but leave them off).
 */
public class TLSSocketFactory extends SSLSocketFactory {
    /**
     * setEnabledProtocols replaces the enabled list with exactly these two, so TLSv1 and older
     * protocols are switched off on each socket from this factory.
     */
    private static final String[] TLS_PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory mFactory;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments select the platform's default key managers, trust managers and secure
        // random, so certificate checks stay the platform's usual ones.
        context.init(null, null, null);
        mFactory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // An unconnected socket gets its protocols here, before any handshake it later starts.
        return enableTLS(mFactory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(mFactory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(mFactory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(mFactory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(mFactory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * A socket that is not an SSLSocket is handed back untouched instead of failing the cast.
     */
    private Socket enableTLS(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }
}
