/*
 * Replaces the process-wide defaults of HttpsURLConnection and keeps the previous pair in static
 * fields so destroy can restore them. Both methods lock the class, so an install and a restore
 * never interleave.
 */
package com.alibaba.ailabs.ar.utils;

import android.content.Context;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The gateways of the environments other than online are named by raw address, so their
 * certificates match no host name: init lets HTTPS requests to them through, destroy puts the
 * defaults back.
 */
public class HttpClientSslHelper {
    private static final String TAG = HttpClientSslHelper.class.getSimpleName();
    /**
     * Non-null exactly while the replacement is installed. init and destroy both check it.
     */
    private static SSLSocketFactory defaultFactory;
    private static HostnameVerifier defaultVerifier;

    public static synchronized void init(Context context) {
        // A second init while installed returns here, so the saved defaults are not overwritten
        // with the replacements.
        if (defaultFactory != null) {
            return;
        }
        try {
            TrustManager[] trustAll = {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }};
            // The context is built before any default changes, so a failure here leaves the
            // defaults and both fields untouched.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAll, new SecureRandom());
            // The current defaults are saved before they are replaced.
            defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // Applies to HttpsURLConnection instances created afterwards. Connections that already
            // exist keep their own factory.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        } catch (Exception e) {
            ArLog.e(TAG, "init: " + e);
        }
    }

    public static synchronized void destroy() {
        if (defaultFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            HttpsURLConnection.setDefaultHostnameVerifier(defaultVerifier);
            // Clearing the fields lets a later init install again.
            defaultFactory = null;
            defaultVerifier = null;
        }
    }
}
