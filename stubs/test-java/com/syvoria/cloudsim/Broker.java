// Stand-in for the cloud's MQTT broker: the real Moquette broker (test scope), see the class comment.
package com.syvoria.cloudsim;

import io.moquette.broker.Server;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Starts the Moquette MQTT broker on 127.0.0.1 with TLS only (key store server.p12 of the given
 * folder: CN localhost, signed by the stand-in CA), no persistence, anonymous clients allowed,
 * no telemetry (nothing leaves loopback).
 * Usage: java com.syvoria.cloudsim.Broker stubs/cloud 18883
 */
public class Broker implements Closeable {
    private final Server server = new Server();

    public Broker(String dir, int sslPort) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", String.valueOf(sslPort));
        p.setProperty("jks_path", new File(dir, "server.p12").getAbsolutePath());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", "changeit");
        p.setProperty("key_manager_password", "changeit");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("telemetry_enabled", "false");
        server.startServer(p);
    }

    public void close() { server.stopServer(); }

    public static void main(String[] args) throws IOException {
        new Broker(args[0], Integer.parseInt(args[1]));
        System.out.println("MQTT broker on ssl://127.0.0.1:" + args[1]);
    }
}
