/*
 * Checks, under Robolectric, that two factories each give an unconnected SSLSocket whose enabled
 * protocols pass one shared assertion: the https scheme of HttpManager2's client, and the SDK's
 * own factory built directly.
 */
package com.galdador.vpl.android;

import static org.junit.Assert.assertTrue;

import org.apache.http.conn.scheme.SocketFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

/** Both TLS socket factories make sockets that speak TLS 1.1 and 1.2 only (those the JVM allows). */
@RunWith(RobolectricTestRunner.class)
public class TLSSocketFactoryTest {
    private static void assertTls11And12(SSLSocket socket) {
        List<String> enabled = Arrays.asList(socket.getEnabledProtocols());
        // TLSv1.2 must be present, so an empty list fails here instead of passing the subset check
        // below.
        assertTrue(enabled.toString(), enabled.contains("TLSv1.2"));
        // Any other protocol, such as TLSv1 or TLSv1.3, fails here, but TLSv1.1 may be absent.
        assertTrue(enabled.toString(), Arrays.asList("TLSv1.1", "TLSv1.2").containsAll(enabled));
    }

    @Test
    public void httpsOfHttpManager2UsesTls11And12() throws Exception {
        SocketFactory https = new HttpManager2.MyHttpClient().getConnectionManager()
                .getSchemeRegistry().getScheme("https").getSocketFactory();
        // The scheme must carry this package's TLSSocketFactory and not some other SSL factory.
        assertTrue(https instanceof TLSSocketFactory);
        assertTls11And12((SSLSocket) https.createSocket());
    }

    @Test
    public void defaultHttpsSocketsOfTheSdkUseTls11And12() throws Exception {
        // The SDK's factory has the same simple name as the one in this package, so it is written
        // out in full.
        com.galdador.aop.util.internal.TLSSocketFactory factory = new com.galdador.aop.util.internal.TLSSocketFactory();
        assertTls11And12((SSLSocket) factory.createSocket());
    }
}
