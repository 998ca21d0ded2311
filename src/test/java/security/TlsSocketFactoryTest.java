/*
 * Checks that a socket from TlsSocketFactory has TLS 1.2 enabled and no protocol outside TLS 1.0
 * to 1.2.
 */
package security;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.junit.Test;

public class TlsSocketFactoryTest {

    @Test
    public void socketsHaveTls12AndNothingNewerEnabled() throws Exception {
        // The socket is created unconnected, and try-with-resources closes it.
        try (SSLSocket socket = (SSLSocket) new TlsSocketFactory().createSocket()) {
            // The JVM may leave out the older protocols its security settings disable
            List<String> enabled = Arrays.asList(socket.getEnabledProtocols());
            assertTrue(enabled.toString(), enabled.contains("TLSv1.2"));
            // Every enabled protocol must be one of the three; passing enabled.toString() as the
            // message shows the actual list when the test fails.
            assertTrue(enabled.toString(), Arrays.asList("TLSv1", "TLSv1.1", "TLSv1.2").containsAll(enabled));
        }
    }
}
