// Stand-in for the cloud service (a server that can't be had): see the class comment.
package com.syvoria.cloudsim;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the cloud service: an MQTT client of the broker that answers the app's AuthRequest
 * on cloud/&lt;code&gt; with a ServerResponse on dev/&lt;code&gt;/answer ("register": checks user, password
 * and OTP, answers its own address; "otp": answers a new OTP), from its devices in a JSON file
 * (sample: stubs/cloud/cloud.json), and a mutual-TLS server on loopback (server.p12, clients signed by
 * the CA of trust.p12, both beside the file) that hands the panel traffic on to the panel stand-in.
 * Usage: java com.syvoria.cloudsim.CloudSim cloud.json brokerUri port panelHost panelPort
 */
public class CloudSim implements Closeable {
    static final char[] PASSWORD = "changeit".toCharArray();

    static class Device { String code, otp, user, password; }
    static class Data { List<Device> devices; }

    private final Data data;
    private final ServerSocket server;
    private final MqttAsyncClient mqtt;

    public CloudSim(String file, String brokerUri, int port, String panelHost, int panelPort) throws Exception {
        try (FileReader r = new FileReader(file)) { data = new Gson().fromJson(r, Data.class); }
        File dir = new File(file).getAbsoluteFile().getParentFile();
        server = serve(dir, true, port, s -> pipe(s, panelHost, panelPort));
        mqtt = new MqttAsyncClient(brokerUri, "cloud-standin", new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        if (brokerUri.startsWith("ssl")) options.setSocketFactory(context(dir).getSocketFactory());
        mqtt.connect(options).waitForCompletion();
        mqtt.subscribe("cloud/+", 2, (topic, m) -> answer(topic.substring(6), new String(m.getPayload(), StandardCharsets.UTF_8)))
                .waitForCompletion();
    }

    public int port() { return server.getLocalPort(); }

    public void close() throws IOException {
        server.close();
        try { mqtt.disconnectForcibly(0, 500); mqtt.close(); } catch (Exception e) { throw new IOException(e); }
    }

    private void answer(String code, String json) throws Exception {
        JsonObject req = JsonParser.parseString(json).getAsJsonObject(), res = new JsonObject();
        String command = text(req, "command");
        res.addProperty("command", command);
        Device d = null;
        for (Device x : data.devices) if (x.code.equals(code)) d = x;
        String error = d == null ? "420 unknown panel" : !d.user.equals(text(req, "user_name")) ? "430 unknown user"
                : !d.password.equals(text(req, "user_password")) ? "431 wrong password"
                : "register".equals(command) && !d.otp.equals(text(req, "otp")) ? "434 invalid OTP" : null;
        if (error != null) {
            res.addProperty("error_code", error.substring(0, 3));
            res.addProperty("error_message", error.substring(4));
        } else if ("register".equals(command)) {
            res.addProperty("ip_address", "127.0.0.1");
            res.addProperty("port", port());
        } else {
            d.otp = String.valueOf(100000 + new java.util.Random().nextInt(900000));
            res.addProperty("otp", d.otp);
        }
        mqtt.publish("dev/" + code + "/answer", res.toString().getBytes(StandardCharsets.UTF_8), 2, false);
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    interface Handler { void handle(Socket s) throws IOException; }

    /** TLS context with the stand-in server key (server.p12) that trusts the stand-in CA (trust.p12). */
    static SSLContext context(File dir) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
        try (InputStream k = new FileInputStream(new File(dir, "server.p12")); InputStream t = new FileInputStream(new File(dir, "trust.p12"))) {
            keys.load(k, PASSWORD);
            trust.load(t, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    /** TLS server on loopback (port 0 = a free one); each client is handled on its own thread. */
    static ServerSocket serve(File dir, boolean clientAuth, int port, Handler handler) throws Exception {
        SSLServerSocket server = (SSLServerSocket) context(dir).getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server.setNeedClientAuth(clientAuth);
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> { try { handler.handle(s); } catch (IOException e) { closeQuietly(s); } }).start();
                }
            } catch (IOException e) {
                closeQuietly(server);
            }
        });
        t.setDaemon(true);
        t.start();
        return server;
    }

    /** Hands the rest of the client's traffic on to the panel stand-in, both ways. */
    static void pipe(Socket client, String panelHost, int panelPort) throws IOException {
        Socket panel = new Socket(panelHost, panelPort);
        new Thread(() -> copy(panel, client)).start();
        copy(client, panel);
    }

    private static void copy(Socket from, Socket to) {
        byte[] buf = new byte[4096];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buf)) > 0; ) { out.write(buf, 0, n); out.flush(); }
        } catch (IOException ignored) {
        }
        closeQuietly(from);
        closeQuietly(to);
    }

    static void closeQuietly(Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        new CloudSim(args[0], args[1], Integer.parseInt(args[2]), args[3], Integer.parseInt(args[4]));
        System.out.println("cloud stand-in on 127.0.0.1:" + args[2] + ", broker " + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
