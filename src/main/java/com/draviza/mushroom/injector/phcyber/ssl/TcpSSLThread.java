/*
 * Runs a local TLS tunnel. The constructor binds a listening socket on the loopback address, and
 * run builds an SSL context whose only trust anchor is the given PEM certificate, then loops
 * accepting local clients. For each client it opens a TLS socket to the remote host, completes the
 * handshake, then starts two copy threads, one per direction. The loop ends only when the
 * listening socket is closed or was never bound.
 */
package com.draviza.mushroom.injector.phcyber.ssl;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** Listens on 127.0.0.1:localPort and relays each connection over TLS to ip:port, trusting only serverCert. */
public class TcpSSLThread extends Thread {

    /**
     * ss stays null if binding failed, and run then skips its loop. sc and st hold only the latest
     * pair and are overwritten on the next accept.
     */
    ServerSocket ss;
    Socket sc;
    SSLSocket st;

    private final String ip;
    private final int port;
    private final String serverCert;
    private final String[] protocols;
    private final String[] cipherSuites;
    private final Integer timeout;

    /** The optional settings, null when not given: the TLS protocols, the cipher suites, the server read timeout in ms. */
    public TcpSSLThread(String name, int localPort, String ip, int port, String serverCert,
                        String[] protocols, String[] cipherSuites, Integer timeout) {
        super(name);
        this.ip = ip;
        this.port = port;
        this.serverCert = serverCert;
        this.protocols = protocols;
        this.cipherSuites = cipherSuites;
        this.timeout = timeout;
        try {
            // Backlog of 50; the listener accepts only loopback connections, and port 0 would let
            // the system pick a free port.
            ss = new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            Log.d("Netkey", "Listen failure: " + e.toString());
        }
    }

    @Override
    public void run() {
        SSLContext context;
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null makes an empty key store, which must be loaded before
            // setCertificateEntry may be called.
            trusted.load(null, null);
            trusted.setCertificateEntry("server", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(serverCert.getBytes())));
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            context = SSLContext.getInstance("TLS");
            // The only trust manager accepts chains ending in this one certificate, so a server
            // presenting any other certificate fails the handshake, as SSLHelperTest checks.
            context.init(null, trust.getTrustManagers(), null);
        } catch (Exception e) {
            Log.d("Netkey", "Certificate failure: " + e.toString());
            return;
        }
        while (ss != null && !ss.isClosed()) {
            try {
                // accept blocks; closing ss from another thread makes it throw, which is logged,
                // and the loop condition then ends the thread.
                sc = ss.accept();
                try {
                    st = (SSLSocket) context.getSocketFactory().createSocket(ip, port);
                    if (protocols != null) st.setEnabledProtocols(protocols);
                    if (cipherSuites != null) st.setEnabledCipherSuites(cipherSuites);
                    // Timeout in milliseconds; a read from the server that waits longer throws,
                    // which ends the server-to-client relay and so closes both sockets.
                    if (timeout != null) st.setSoTimeout(timeout);
                    // The handshake is started here so that a rejected certificate or protocol
                    // fails at once; the catch then closes the local client, which sees end of
                    // stream.
                    st.startHandshake();
                } catch (IOException e) {
                    sc.close();
                    throw e;
                }
                // The two relays run on their own threads, so this loop returns to accept at once;
                // each connection uses two threads.
                relay(sc, st);
                relay(st, sc);
            } catch (IOException e) {
                Log.d("Netkey", "Relay failure: " + e.toString());
            }
        }
    }

    /** Copies from one socket to the other on its own thread; when either side ends, both are closed. */
    private static void relay(Socket from, Socket to) {
        new Thread(() -> {
            byte[] buffer = new byte[8192];
            try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                // read returns -1 at end of stream. Each chunk of up to 8192 bytes is flushed at
                // once so small interactive writes are not held back.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    out.flush();
                }
            } catch (IOException ignored) {
            }
            // Closing both sockets also ends the relay in the other direction, since its blocked
            // read on the closed socket then throws.
            try {
                from.close();
                to.close();
            } catch (IOException ignored) {
            }
        }).start();
    }
}
