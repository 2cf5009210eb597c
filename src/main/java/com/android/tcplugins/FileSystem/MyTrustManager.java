/*
 * Decides whether a server's certificate chain is accepted during a TLS handshake. When validation
 * is on, it logs the subject and issuer of the first certificate. It accepts that certificate at
 * once if its SHA-1 fingerprint equals pinnedFingerprint. Otherwise it asks the platform's default
 * trust manager, and on success stores the fingerprint as the new pin. The caller sets the public
 * fields before the handshake, and pinnedFingerprint is both read and rewritten here.
 */
package com.android.tcplugins.FileSystem;

import android.content.ContextWrapper;

import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MyTrustManager implements X509TrustManager {

    /**
     * When false, checkServerTrusted returns without logging or checking anything.
     */
    public boolean validationEnabled = true;
    public PluginFunctions pluginFunctions = null;
    /**
     * Same format as fingerprint() produces, so a pin from an earlier successful check compares
     * equal as a plain string.
     */
    public String pinnedFingerprint = "";
    public String serverUrl = "";
    public ContextWrapper context = null;

    /**
     * Lookup table indexed by a 4-bit value, giving uppercase hex.
     */
    private static String hexDigits = "0123456789ABCDEF";

    public void checkClientTrusted(X509Certificate[] xcs, String string) throws CertificateException {
    }

    /**
     * The signed byte is first shifted into 0..255, then split into high and low nibbles, e.g. -1
     * becomes 255 and gives "FF", and 10 gives "0A".
     */
    private static String toHexByte(byte b) {
        int b2 = b < 0 ? 256 + b : b;
        return "" + hexDigits.charAt(b2 >> 4) + hexDigits.charAt(b2 & 0x0f);
    }

    private static int toUnsigned(byte b) {
        return b < 0 ? 256 + b : b;
    }

    /**
     * Hashes the certificate's DER encoding with SHA-1 and returns 20 uppercase hex pairs joined
     * by single spaces (59 characters). Returns "" if SHA-1 or the encoding is unavailable.
     */
    private String fingerprint(X509Certificate cert) {
        String res = "";
        MessageDigest sha1;
        byte[] der;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
            der = cert.getEncoded();
        } catch (Exception e) {
            return "";
        }
        sha1.update(der);
        byte[] digest20bytes = sha1.digest();
        // The loop stops one short so the last pair gets no trailing space.
        int last = digest20bytes.length - 1;
        for (int i = 0; i < last; i++)
            res += toHexByte(digest20bytes[i]) + " ";
        res += toHexByte(digest20bytes[last]);
        return res;
    }

    public void checkServerTrusted(X509Certificate[] xcs, String string) throws CertificateException {

        if (!validationEnabled)
            return;

        if (xcs != null && xcs.length > 0) {
            String s = xcs[0].getSubjectDN().getName();
            if (s != null && s.length() > 0) {
                s = "Cert subject: " + s;
                try {
                    // Logging is best effort: any exception here, including a missing
                    // pluginFunctions, is swallowed.
                    pluginFunctions.progressCallback.log(3, s);
                }
                catch (Exception e) {
                }
            }
            s = xcs[0].getIssuerDN().getName();
            if (s != null && s.length() > 0) {
                s = "Cert issuer: " + s;
                try {
                    pluginFunctions.progressCallback.log(3, s);
                }
                catch (Exception e) {
                }
            }
        }

        // a certificate that was already verified once is accepted again
        String fingerprint = fingerprint(xcs[0]);
        // A null pin counts as empty, and an empty fingerprint never matches because of the length
        // check.
        String pinned = pinnedFingerprint == null ? "" : pinnedFingerprint;
        if (fingerprint.length() > 0 && pinned.compareTo(fingerprint) == 0)
            return;

        boolean verified = false;

        String serverName = serverUrl;
        if (serverName.toLowerCase().startsWith("https://"))
            serverName = serverName.substring(8);

        TrustManagerFactory trustManagerFactory = null;
        try {
            // Initialising with a null KeyStore makes the factory use the platform's default set
            // of trusted CAs.
            trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore)null);
        }
        catch (Exception e) {
            trustManagerFactory = null;
        }

        if (trustManagerFactory != null) {
            // Only the first trust manager returned is consulted, and any exception from it counts
            // as rejection.
            TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
            if (trustManagers != null) {
                try {
                    ((X509TrustManager)trustManagers[0]).checkServerTrusted(xcs, string);
                    verified = true;
                } catch (Exception e) {
                    verified = false;
                }
            }
            if (verified) {
                // Pinning the verified fingerprint lets the next handshake with this certificate
                // skip the default check.
                pinnedFingerprint = fingerprint;
                return;
            }
        }

        // Reached when the pin did not match and the default check failed or could not be set up.
        throw new CertificateException();

    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
