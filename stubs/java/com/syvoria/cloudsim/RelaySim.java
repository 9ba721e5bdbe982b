// Stand-in for the relay server (a server that can't be had): see the class comment.
package com.syvoria.cloudsim;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stand-in for the relay: a TLS server on loopback (server.p12 beside the file: CN localhost, signed
 * by the stand-in CA) for one user id, with its device list in a JSON file, read again at each connection
 * (sample: stubs/cloud/relay.json). It reads the app's hello.json frame and answers cookie.json (a new sid;
 * no auth3 for an unknown user) and welcome.json: for "sensale-query" the list, for
 * "sensale-connect-to" a listed id "OK" and then it hands the traffic on to the panel stand-in.
 * Frames: byte 0, name length byte, name, int body length, JSON body.
 * Usage: java com.syvoria.cloudsim.RelaySim relay.json port panelHost panelPort
 */
public class RelaySim implements Closeable {
    static class Item { String id, codper, descr; }
    static class Data { String uid, sid; List<Item> devices; }

    private final ServerSocket server;

    public RelaySim(String file, int port, String panelHost, int panelPort) throws Exception {
        server = CloudSim.serve(new File(file).getAbsoluteFile().getParentFile(), false, port, s -> {
            Data data;
            try (FileReader r = new FileReader(file)) { data = new Gson().fromJson(r, Data.class); }
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            in.readByte();
            in.readFully(new byte[in.readByte()]);
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            JsonObject req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject cookie = new JsonObject(), welcome = new JsonObject();
            JsonObject auth = req.getAsJsonObject("auth3");
            boolean known = auth != null && auth.has("uid") && data.uid.equals(auth.get("uid").getAsString());
            if (known) {
                cookie.add("auth3", new JsonObject());
                cookie.getAsJsonObject("auth3").addProperty("new-sid", data.sid);
            }
            frame(out, "cookie.json", cookie);
            if (!known) { s.close(); return; }
            String to = req.has("sensale-connect-to") ? req.get("sensale-connect-to").getAsString() : null;
            boolean listed = false;
            for (Item i : data.devices) listed |= i.id.equals(to);
            welcome.addProperty("result", to == null || listed ? "OK" : "Unknown device " + to);
            if (to == null) welcome.add("sensale-list", new Gson().toJsonTree(data.devices));
            frame(out, "welcome.json", welcome);
            if (listed) CloudSim.pipe(s, panelHost, panelPort);
            else s.close();
        });
    }

    public int port() { return server.getLocalPort(); }

    public void close() throws IOException { server.close(); }

    /**
     * The platform's part on the JVM, for the app's relay connection: trusts the stand-in CA through the
     * javax.net.ssl.trustStore properties (trust.p12 of dir) and checks the host name against the server
     * certificate's subject alternative names, as Android's default verifier does (the JVM's accepts none).
     */
    public static void usePlatformTrust(String dir) {
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> {
            try {
                for (List<?> name : ((X509Certificate) session.getPeerCertificates()[0]).getSubjectAlternativeNames())
                    if (host.equalsIgnoreCase(String.valueOf(name.get(1)))) return true;
            } catch (Exception e) {
                return false;
            }
            return false;
        });
    }

    private static void frame(DataOutputStream out, String name, JsonObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        out.write(0);
        out.write(name.length());
        out.writeBytes(name);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        new RelaySim(args[0], Integer.parseInt(args[1]), args[2], Integer.parseInt(args[3]));
        System.out.println("relay stand-in on 127.0.0.1:" + args[1]);
        Thread.sleep(Long.MAX_VALUE);
    }
}
