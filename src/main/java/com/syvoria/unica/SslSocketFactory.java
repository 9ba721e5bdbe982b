/*
 * Builds TLS contexts that trust only the given CA certificates and can present a client key from
 * a PKCS12 store. Builder collects the certificate streams, the key store and an optional alias.
 * The constructor passes them to createContext with the fixed KEYSTORE_PASSWORD and keeps the
 * resulting socket factory. MqttSslSocketFactory also calls createContext directly, with its own
 * password. createContext closes every stream handed to it, even when parsing fails.
 */
package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** Mutual TLS sockets: trusts the added CA certificates and presents the client key of the PKCS12 key store. */
class SslSocketFactory {
    static final char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD".toCharArray();

    /**
     * Holds the streams until construction; addCertificate may be called several times, and each
     * stream may hold several certificates.
     */
    static class Builder {
        final List<InputStream> certificates = new ArrayList<>();
        InputStream keyStore;
        String alias;

        Builder addCertificate(InputStream in) { certificates.add(in); return this; }

        Builder addKeyStore(InputStream in) { keyStore = in; return this; }

        Builder setAlias(String a) { alias = a; return this; }
    }

    private final javax.net.ssl.SSLSocketFactory factory;

    SslSocketFactory(Builder builder) throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            KeyManagementException, UnrecoverableKeyException, IOException {
        factory = createContext(builder.certificates, builder.keyStore, KEYSTORE_PASSWORD, builder.alias).getSocketFactory();
    }

    /** TLS context trusting the CA certificates and, when keyStore is not null, presenting its key (the alias entry, or all). */
    static SSLContext createContext(List<InputStream> certificates, InputStream keyStore, char[] password, String alias)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, KeyManagementException,
            UnrecoverableKeyException, IOException {
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls gives an empty in-memory store, so only the certificates added below
        // are trusted, not the platform defaults.
        trust.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        int n = 0;
        for (InputStream in : certificates) {
            try {
                for (Certificate c : cf.generateCertificates(in))
                    trust.setCertificateEntry("ca" + n++, c);
            } finally {
                in.close();
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);

        KeyManagerFactory kmf = null;
        if (keyStore != null) {
            KeyStore all = KeyStore.getInstance("PKCS12");
            try {
                all.load(keyStore, password);
            } finally {
                keyStore.close();
            }
            KeyStore keys = all;
            // With an alias, only that entry is copied into a fresh store, so the key manager
            // offers just that key; the key's password must equal the store password.
            if (alias != null) {
                keys = KeyStore.getInstance("PKCS12");
                keys.load(null, null);
                keys.setKeyEntry(alias, all.getKey(alias, password), password, all.getCertificateChain(alias));
            }
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
        }

        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is sent; the null random source selects the
        // default one.
        ctx.init(kmf == null ? null : kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /** An unconnected TLS socket; the handshake runs on first use after connect. */
    Socket createSocket() throws IOException {
        return factory.createSocket();
    }
}
