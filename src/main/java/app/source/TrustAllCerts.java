/*
 * Replaces the process-wide defaults of HttpsURLConnection. The hostname verifier delegates to
 * whatever verifier was the default on the first call, and the socket factory comes from a TLS
 * context built on the platform's default trust managers. Both the first verifier and the trust
 * managers are cached in static fields, so later calls reuse them.
 */
package app.source;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllCerts implements X509TrustManager
{
    private static final X509Certificate[] emptyCertificates = new X509Certificate[]{};
    private static TrustManager[] trustManagers;
    private static HostnameVerifier platformHostnameVerifier;

    public static void installTrustAll(Context context)
    {
        // Captured only once. Without this check, a second call would save the lambda installed
        // below, and verifyHostname would then call itself.
        if ( platformHostnameVerifier == null ) {
            platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }

        // define as hostnameVerifier
        HttpsURLConnection.setDefaultHostnameVerifier((hostname, session) -> verifyHostname(hostname, session));

        if ( trustManagers == null ) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted
                // certificates.
                tmf.init((KeyStore) null);
                trustManagers = tmf.getTrustManagers();
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                e.printStackTrace();
            }
        }

        SSLContext sc = null;

        try {
            sc = SSLContext.getInstance("TLS");
            // If the factory failed, trustManagers is null and init falls back to the installed
            // default trust managers.
            sc.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    private static boolean verifyHostname(String hostname, SSLSession session)
    {
        // Rejects every hostname when no platform verifier was captured.
        return platformHostnameVerifier != null && platformHostnameVerifier.verify(hostname, session);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) { }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) { }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        return emptyCertificates;
    }
}
