// Stand-in for the alarm panel (a device): see the class comment.
package com.syvoria.panelsim;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the alarm panel: one panel's state read from a JSON file (sample: stubs/panel/panel.json),
 * served on loopback in the line protocol of the native stand-in (stubs/native/unica.c): requests
 * "name TAB ReqOrder TAB ReqValue" in, Connect callbacks "name TAB args" out, Latin-1, with \\ \t \n \r escaped.
 * Usage: java com.syvoria.panelsim.PanelSim panel.json [port] (default: system property panelsim.port or 10001).
 */
public class PanelSim implements Closeable {

    static class Area { String name; int status, access = 1, armedZones; List<String> memAlarms = new ArrayList<>(); }
    static class Zone { int id, level, enable = 1, active, access = 1, camera; String name, areas = ""; List<String> images = new ArrayList<>(); }
    static class Output { int id, state, enable = 1; String name; }
    static class Named { int id; String name; }
    static class User { int id, position, status = 1, radiocom, tag, codTast = 1, accRem = 1; String name; }
    static class Event { int id, area; boolean system; String date, time, source, text; List<String> images = new ArrayList<>(); }
    static class State {
        String user, password, appUserName = "", gsmCredit = "", gsmDays = "";
        int forceSeconds = 30;
        List<Area> areas = new ArrayList<>();
        List<Zone> zones = new ArrayList<>(), radioZones = new ArrayList<>();
        List<Output> outputs = new ArrayList<>();
        List<Named> motors = new ArrayList<>(), smokeGens = new ArrayList<>(), evProgs = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<String> messages = new ArrayList<>(), info = new ArrayList<>(), anomalies = new ArrayList<>();
        List<Event> events = new ArrayList<>();
        Map<String, Integer> utility = new LinkedHashMap<>(), icons = new LinkedHashMap<>();
    }

    /** utility requests -> the status callback (and key in "utility") they set */
    static final Map<String, String> SWITCHES = Map.of("setTestManut", "testManStatus",
            "setTestSensorWalk", "testSensorWalkStatus", "setLocUsrRadiocomSet", "setLocUsrRadiocomStatus",
            "setLocUsrOnDemandSet", "setLocUsrOnDemandStatus", "setLocUsrTagSet", "setLocUsrTagStatus");

    final State st;
    final ServerSocket server;

    public PanelSim(String file, int port) throws IOException {
        try (FileReader r = new FileReader(file, StandardCharsets.UTF_8)) {
            st = new Gson().fromJson(r, State.class);
        }
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        new Thread(this::accept, "panelsim").start();
    }

    public int port() { return server.getLocalPort(); }

    public void close() throws IOException { server.close(); }

    public static void main(String[] args) throws IOException {
        String port = args.length > 1 ? args[1] : System.getProperty("panelsim.port", "10001");
        System.out.println("panel on 127.0.0.1:" + new PanelSim(args[0], Integer.parseInt(port)).port());
    }

    void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                new Thread(() -> new Session(s).run(), "panelsim-session").start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            b.append(c);
        }
        return b.toString();
    }

    static int num(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return dflt;
        }
    }

    static <T> T find(List<T> list, int id) {
        for (T t : list) {
            int i = t instanceof Zone ? ((Zone) t).id : t instanceof Output ? ((Output) t).id
                    : t instanceof User ? ((User) t).id : t instanceof Event ? ((Event) t).id : ((Named) t).id;
            if (i == id) return t;
        }
        return null;
    }

    static boolean inArea(Zone z, int a) {
        for (String s : z.areas.split("[^0-9]+")) if (s.equals(String.valueOf(a))) return true;
        return false;
    }

    class Session {
        final Socket s;
        Writer out;
        boolean logged;
        int forcePending, cursor, liveCount;
        List<Event> history = new ArrayList<>();
        Event current;

        Session(Socket s) { this.s = s; }

        synchronized void send(String name, Object... args) throws IOException {
            StringBuilder b = new StringBuilder(name);
            for (Object a : args) b.append('\t').append(esc(String.valueOf(a)));
            out.write(b.append('\n').toString());
        }

        void run() {
            Thread ping = null;
            try (Socket sock = s) {
                BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.ISO_8859_1));
                out = new OutputStreamWriter(sock.getOutputStream(), StandardCharsets.ISO_8859_1);
                ping = new Thread(() -> { // the app's socket times out after 32 s of silence
                    try {
                        while (true) {
                            Thread.sleep(10000);
                            synchronized (this) { send("@ping"); out.flush(); }
                        }
                    } catch (InterruptedException | IOException e) {
                        // session over
                    }
                });
                ping.start();
                for (String line; (line = in.readLine()) != null; ) {
                    String[] f = line.split("\t", -1);
                    for (int i = 0; i < f.length; i++) f[i] = unesc(f[i]);
                    if (f[0].equals("reqDisconn")) break;
                    synchronized (st) {
                        synchronized (this) {
                            handle(f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "");
                            out.flush();
                        }
                    }
                }
            } catch (IOException e) {
                // connection lost
            } finally {
                if (ping != null) ping.interrupt();
            }
        }

        void handle(String req, String order, String value) throws IOException {
            int o = num(order, -1), v = num(value, -1);
            if (req.equals("reqConn")) {
                logged = order.equals(st.user) && value.equals(st.password);
                send("resConnected", logged ? 0 : 8);
                if (logged) download();
                return;
            }
            if (!logged) return;
            Zone z;
            Output op;
            User u;
            switch (req) {
                case "armArea":
                    if (o < 1 || o > st.areas.size()) { send("errOutOfRange"); return; }
                    Area a = st.areas.get(o - 1);
                    List<String> open = new ArrayList<>();
                    for (Zone w : all()) if (inArea(w, o) && w.enable == 1 && w.level == 1) open.add(w.name);
                    if (v > 0 && !open.isEmpty() && forcePending != o) {
                        for (String n : open) send("setListaInfoForce", n);
                        send("setListaInfoForceEnd", open.size());
                        send("setForzaIns", o, st.forceSeconds);
                        forcePending = o;
                        return;
                    }
                    forcePending = 0;
                    a.status = Math.max(v, 0);
                    send("setAreaStato", o, a.status);
                    return;
                case "cancMemArea":
                    if (o < 1 || o > st.areas.size()) { send("errOutOfRange"); return; }
                    st.areas.get(o - 1).memAlarms.clear();
                    send("setAreaListaMemAllarmiEnd", o);
                    return;
                case "enableInput":
                case "enableInputRf":
                    z = find(req.equals("enableInput") ? st.zones : st.radioZones, o);
                    if (z == null) { send("errOutOfRange"); return; }
                    z.enable = v;
                    send(req.equals("enableInput") ? "setInAbilitato" : "setRfAbilitato", o, v);
                    return;
                case "changeOutput":
                    if ((op = find(st.outputs, o)) == null) { send("errOutOfRange"); return; }
                    op.state = v;
                    send("setOutStato", o, v);
                    return;
                case "changeEvProg":
                case "changeMotore":
                case "changeSmoke":
                    List<Named> l = req.equals("changeEvProg") ? st.evProgs : req.equals("changeMotore") ? st.motors : st.smokeGens;
                    if (find(l, o) == null) send("errComandoFallito", 1); else send("comandoRiuscito", 0);
                    return;
                case "setUsrTag":
                case "setUsrTagCanc":
                case "setUsrRadiocomSet":
                case "usrAbilSet":
                case "setUsrTastDefault":
                case "setUsrTastDelete":
                case "setUsrRemAccDefault":
                case "setUsrRemAccDelete":
                    if ((u = find(st.users, o)) == null) { send("errOutOfRange"); return; }
                    if (req.startsWith("setUsrTag")) send("setUserTagStatus", o, u.tag = req.equals("setUsrTag") ? v : 0);
                    else if (req.equals("setUsrRadiocomSet")) send("setUserRadiocomStatus", o, u.radiocom = v);
                    else if (req.equals("usrAbilSet")) send("setUserStatus", o, u.status = v);
                    else if (req.startsWith("setUsrTast")) send("setUsrCodTastView", o, u.codTast = req.endsWith("Default") ? 1 : 0);
                    else send("setUsrAccRemView", o, u.accRem = req.endsWith("Default") ? 1 : 0);
                    if (req.startsWith("setUsrTast") || req.startsWith("setUsrRemAcc")) send("comandoRiuscito", 0);
                    return;
                case "setUserNameInDevice":
                    send("resUsrNome", st.appUserName = value);
                    return;
                case "setUserPwInDevice":
                    st.password = value;
                    send("resUsrPw");
                    return;
                case "historyRequest":
                    history.clear();
                    for (Event e : st.events)
                        if (order.equals("C") || order.equals("S") && e.system || e.area == o) history.add(e);
                    cursor = 0;
                    sendHistory(v);
                    return;
                case "historyRequestNext":
                    sendHistory(o);
                    return;
                case "historyRequestImage":
                    current = find(st.events, o);
                    sendImage(o, current == null ? null : current.images, 1);
                    return;
                case "historyRequestImageIndex":
                    sendImage(current == null ? o : current.id, current == null || o > current.images.size() ? null : current.images, o);
                    return;
                case "requestImmImage2":
                    z = find(st.radioZones, o);
                    sendImage(o, z == null ? null : z.images, ++liveCount);
                    return;
                default:
                    if (SWITCHES.containsKey(req)) {
                        st.utility.put(SWITCHES.get(req), v);
                        send(SWITCHES.get(req), v);
                    } else if (req.equals("setTestSiren") || req.startsWith("setLocUsrTast") || req.equals("reqAnnulla")
                            || req.equals("setTagCancel")) {
                        send("comandoRiuscito", 0);
                    } else {
                        send("errIllegalOperation");
                    }
            }
        }

        List<Zone> all() {
            List<Zone> l = new ArrayList<>(st.zones);
            l.addAll(st.radioZones);
            return l;
        }

        void download() throws IOException {
            for (int i = 1; i <= st.areas.size(); i++) {
                Area a = st.areas.get(i - 1);
                send("setAreaNome", i, a.name);
                send("setAreaStato", i, a.status);
                send("setAreaAccessibile", i, a.access);
                send("setAreaZoneAllarmate", i, a.armedZones);
                sendList(i, a.memAlarms);
            }
            sendList(0, st.messages);
            for (Zone z : st.zones) {
                send("setInNome", z.id, z.name);
                send("setInAreeAssegnate", z.id, z.areas);
                send("setInStato", z.id, z.level);
                send("setInAbilitato", z.id, z.enable);
                send("setInAttivo", z.id, z.active);
                send("setInAccessibile", z.id, z.access);
            }
            for (Zone z : st.radioZones) {
                send("setRfNome", z.id, z.name);
                send("setRfAreeAssegnate", z.id, z.areas);
                send("setRfStato", z.id, z.level);
                send("setRfAbilitato", z.id, z.enable);
                send("setRfAttivo", z.id, z.active);
                send("setRfAccessibile", z.id, z.access);
                send("setRfPresTelecam", z.id, z.camera);
            }
            for (Output o : st.outputs) {
                send("setOutNome", o.id, o.name);
                send("setOutStato", o.id, o.state);
                send("setOutAbilitato", o.id, o.enable);
            }
            for (Named n : st.motors) send("setMotoriNome", n.id, n.name);
            for (Named n : st.smokeGens) send("setFumogenoNome", n.id, n.name);
            for (Named n : st.evProgs) send("setEvProgNome", n.id, n.name);
            for (User u : st.users) {
                send("setUserNameById", u.id, u.name);
                send("setUserPosition", u.id, u.position);
                send("setUserStatus", u.id, u.status);
                send("setUserRadiocomStatus", u.id, u.radiocom);
                send("setUserTagStatus", u.id, u.tag);
                send("setUsrCodTastView", u.id, u.codTast);
                send("setUsrAccRemView", u.id, u.accRem);
            }
            for (Map.Entry<String, Integer> m : st.utility.entrySet()) send(m.getKey(), m.getValue());
            for (Map.Entry<String, Integer> m : st.icons.entrySet()) send(m.getKey(), m.getValue());
            for (String s : st.info) send("setListaInfo", s);
            send("setListaInfoEnd", st.info.size());
            for (String s : st.anomalies) send("setListaAnomalie", s);
            send("setListaAnomalieEnd", st.anomalies.size());
            send("setCreditoResiduo", st.gsmCredit);
            send("setGiorniRimanenti", st.gsmDays);
            send("setEndData", 0);
        }

        void sendList(int area, List<String> lines) throws IOException {
            for (String s : lines) send("setAreaListaMemAllarmi", area, s);
            send("setAreaListaMemAllarmiEnd", area);
        }

        void sendHistory(int batch) throws IOException {
            List<Event> page = history.subList(cursor, Math.min(history.size(), cursor + Math.max(batch, 1)));
            for (Event e : page) send("setStoricoLinea", e.id, e.date + "\t" + e.time + "\t" + e.source + "\t" + e.text);
            send("setStoricoLineaEnd", page.size());
            for (Event e : page) if (!e.images.isEmpty()) send("setStoricoImmagini", e.id, e.images.size());
            cursor += page.size();
            send("setStoricoImmaginiEnd");
        }

        /** image n (1-based, cycling) of the list, as Base64 text into the app's FilePathImage */
        void sendImage(int id, List<String> images, int n) throws IOException {
            String b64 = images == null || images.isEmpty() ? "" : images.get((Math.max(n, 1) - 1) % images.size());
            send("setImgSize", id, b64.length());
            for (int i = 0; i < b64.length(); i += 1024) {
                String chunk = b64.substring(i, Math.min(b64.length(), i + 1024));
                send("@file", chunk);
                send("setImagePercentage", chunk.length());
            }
            send("setImmagineDatiReady", id);
        }
    }
}
