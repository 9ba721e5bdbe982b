/*
 * Adapts SslSocketFactory.createContext to the standard SSLSocketFactory type the MQTT client
 * expects. The constructor builds one TLS context from the Options streams and keeps its socket
 * factory, and every override passes its call to that factory unchanged. Options must be filled
 * before construction, because the streams are read and closed there. The client key store is
 * opened with the given password, or with an empty one when none is set, and all its key entries
 * are offered because no alias is passed.
 */
package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;

import javax.net.ssl.SSLSocketFactory;

/** TLS socket factory for the MQTT client: trusts the CA certificate and presents the client key store. */
public class MqttSslSocketFactory extends SSLSocketFactory {

    public static class Options {
        private InputStream caInputStream, clientInputStream;
        private String password;

        public void setCaInputStream(InputStream in) {
            caInputStream = in;
        }

        public void setClientInputStream(InputStream in) {
            clientInputStream = in;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    private final SSLSocketFactory factory;

    public MqttSslSocketFactory(Options options) throws IOException, NoSuchAlgorithmException, KeyStoreException,
            CertificateException, KeyManagementException, UnrecoverableKeyException {
        // A null client stream leaves the context without key managers, so no client certificate
        // is presented; the CA stream is the single trust source.
        factory = SslSocketFactory.createContext(Collections.singletonList(options.caInputStream), options.clientInputStream,
                options.password == null ? new char[0] : options.password.toCharArray(), null).getSocketFactory();
    }

    /**
     * Cipher suite lists come from the wrapped factory, so they match the context built in the
     * constructor.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
