/*
 * Tests a TLS relay started by SSLHelper.runSSL against a one-connection echo server built from an
 * OkHttp HeldCertificate. One test sends bytes through, reads them back, then checks that stopSSL
 * closes the local port. The other gives the server a different certificate and expects the relay
 * to close the client without sending data.
 */
package com.draviza.mushroom.injector.phcyber.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.*;
import java.net.*;

import javax.net.ssl.*;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SSLHelperTest {

    /**
     * A certificate generated once for the class; it is the only one the relay is told to trust.
     */
    private static final HeldCertificate SERVER = new HeldCertificate.Builder().build();

    /** Relays to a one-connection TLS echo server with that certificate; returns the local port. */
    private static int relayToEchoServer(HeldCertificate certificate) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        // The server presents the given certificate; no trust managers are passed, since it does
        // not check the client.
        context.init(new KeyManager[] {new HandshakeCertificates.Builder().heldCertificate(certificate).build().keyManager()}, null, null);
        ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Echoes one byte at a time until the client closes.
                for (int b; (b = socket.getInputStream().read()) != -1; ) socket.getOutputStream().write(b);
            } catch (IOException ignored) {
            }
        }).start();
        int localPort;
        // Opening and closing a socket on port 0 gives a currently free port for the relay to
        // listen on.
        try (ServerSocket free = new ServerSocket(0)) {
            localPort = free.getLocalPort();
        }
        // Always passes SERVER's PEM as the trusted certificate, whatever the echo server
        // presents, so a different certificate makes the handshake fail.
        SSLHelper.runSSL(null, localPort, "127.0.0.1", server.getLocalPort(), SERVER.certificatePem());
        return localPort;
    }

    @Test
    public void relaysBytesBothWaysOverTlsThenStops() throws Exception {
        int localPort = relayToEchoServer(SERVER);
        try (Socket client = new Socket("127.0.0.1", localPort)) {
            client.getOutputStream().write("hello".getBytes());
            byte[] echoed = new byte[5];
            // readFully waits for all 5 bytes even if they arrive in pieces.
            new DataInputStream(client.getInputStream()).readFully(echoed);
            assertEquals("hello", new String(echoed));
        }
        SSLHelper.stopSSL(null);
        // the listening socket closes once its accepting thread is woken: allow it a second
        boolean refused = false;
        // Tries up to 50 times, 20 ms apart, about one second in all.
        for (int i = 0; i < 50 && !refused; i++, Thread.sleep(20)) {
            try (Socket ignored = new Socket("127.0.0.1", localPort)) {
            } catch (IOException e) {
                refused = true;
            }
        }
        assertTrue(refused);
    }

    @Test
    public void aServerWithAnotherCertificateGetsNoConnection() throws Exception {
        try (Socket client = new Socket("127.0.0.1", relayToEchoServer(new HeldCertificate.Builder().build()))) {
            // The 10-second timeout makes a hang fail the test instead of blocking it.
            client.setSoTimeout(10000);
            // -1 means the relay closed the client after the handshake failed, without passing on
            // any data.
            assertEquals(-1, client.getInputStream().read());
        }
        SSLHelper.stopSSL(null);
    }
}
