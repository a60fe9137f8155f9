/*
 * Exposes a shared HostnameVerifier that hands each check to the platform's default HTTPS hostname
 * verifier.
 */
package com.weibo.cd.base.network.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class TrustedHostnameVerifier {
    private static HostnameVerifier instance;

    public static HostnameVerifier getInstance() {
        // Created lazily on first request and reused for all later calls.
        if(instance == null) {
            //checks the host name against the server certificate
            instance = (s, sslSession) -> verifyHost(s, sslSession);
        }
        return instance;
    }

    private static boolean verifyHost(String hostname, SSLSession sslSession) {
        // The default verifier is looked up at each check, so it reflects any replacement made
        // after creation.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession);
    }
}
