package com.android.tcplugins.FileSystem;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Delegates every check, and the connection is held but never consulted.
 */
class DriveHostnameVerifier implements HostnameVerifier 
{
    final DriveConnection connection;
    private final HostnameVerifier defaultVerifier;
    
    // Constructor
    DriveHostnameVerifier(DriveConnection con) {
        this.connection = con;
        // The default is captured once, so later changes to the global default do not affect this
        // instance.
        this.defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
    }

    // Checks the host name with the verifier that was the default when this one was created
    @Override
    public boolean verify(String string, SSLSession sslSession) { return defaultVerifier.verify(string, sslSession); }
}
