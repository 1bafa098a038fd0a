/*
 * Starts one TcpSSLThread for "openvpn" and keeps it in a static field, so stopSSL acts only on
 * the thread from the latest runSSL call.
 */
package com.draviza.mushroom.injector.phcyber.ssl;

import android.content.Context;
import android.util.Log;

public class SSLHelper {

    private static TcpSSLThread server;

    public static void runSSL(Context context, int localPort, String ip, int port, String serverCert) {
        server = new TcpSSLThread("openvpn", localPort, ip, port, serverCert, null, null, null);
        server.start();
    }

    public static void stopSSL(Context context) {

        // If server is null because runSSL never ran, or any close throws, the later steps are
        // skipped and the error is only logged.
        try {

            server.ss.close();
            server.sc.close();

            if (server.st != null) server.st.close();

            server.interrupt();
            server.stop();

        } catch (Exception e) {
            Log.d("Netkey", "Interrupt failure: " + e.toString());
        }
    }

}
