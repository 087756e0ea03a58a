package com.synetix.joywok.http;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager used when Config.IGNORE_HTTPS_SSL_CHECK is on: it accepts every server
 * certificate. The key store is not read.
 */
public class ResourceTrustManager implements X509TrustManager {

    public ResourceTrustManager(KeyStore keyStore) {
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
