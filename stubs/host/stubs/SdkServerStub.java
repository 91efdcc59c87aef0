/*
 * Stand-in for the SDK's servers, on loopback, with state of its own:
 * - the business server: identify code (a random code per phone, kept in `codes` where a run can
 *   read it instead of an SMS), verify (issues ssid and uid), ssid refresh; each request needs a
 *   SecurityFlag header and its sign is checked with `loginKey`;
 * - the SDK HTTP API: brand info, brand card and the avatar images it serves, caller card (talk
 *   info), hosts, event counts it adds up, CS address; answering from data a run gives it;
 * - the call server (CS) over TCP: reads the version frame, answers heartbeats, asks for login
 *   (op 5 with a random randcode), checks the login packet against the ssids it issued and answers
 *   op 1; `push` sends any frame (ops 6, 7, 8, type 10) to the connected client.
 * Frame headers are JSON text, as the UGo stand-in reads them.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONObject;

public class SdkServerStub {
    private static final List<String> EVENT_META = Arrays.asList("pv", "osv", "appv", "apiv", "appid");

    /** The app's login key, which signs business requests. */
    public volatile String loginKey = "";
    /** phone -> the last identify code "sent" to it. */
    public final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    /** ssid -> uid, for every ssid issued and not yet refreshed. */
    public final Map<String, String> ssids = new ConcurrentHashMap<String, String>();

    /** The "data" object of the brand info answer; null answers result 1. */
    public volatile String brandInfo;
    /** The "data" object of the brand card answer; null answers with no data. */
    public volatile String brandCard;
    /** callid -> the "data" object of the caller card answer. */
    public final Map<String, String> talkInfo = new ConcurrentHashMap<String, String>();
    /** The HTTP server the hosts answer names; null answers with no hosts. */
    public volatile String hostsServer;
    /** When set, the events endpoint answers result 1 and counts nothing. */
    public volatile boolean failEvents;
    /** Event counts added up over all reports, and the last report as sent. */
    public final Map<String, Integer> eventCounts = new ConcurrentHashMap<String, Integer>();
    public volatile String lastEvents;
    /** Every request path, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    /** CS state: the last version frame's payload, heartbeats answered, login answers sent. */
    public volatile String versionPayload;
    public final AtomicInteger heartbeats = new AtomicInteger();
    public final List<Integer> loginResults = new CopyOnWriteArrayList<Integer>();

    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private final ServerSocket cs;
    private volatile Socket client;
    private int sn = 0;

    public SdkServerStub() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        cs = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "cs-stub");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int csPort() {
        return cs.getLocalPort();
    }

    public void close() {
        http.stop(0);
        closeQuietly(cs);
        closeQuietly(client);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        requests.add(path);
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> q = query(rawQuery);
        byte[] body;
        String type = "application/json";
        try {
            if (path.startsWith("/avatar/")) {
                body = solidPng(Integer.parseInt(path.substring(8, path.indexOf('.')), 16));
                type = "image/png";
            } else if (!path.startsWith("/api/") && ex.getRequestHeaders().getFirst("SecurityFlag") == null) {
                body = result(6, "no security flag").toString().getBytes(StandardCharsets.UTF_8);
            } else {
                body = answer(path, rawQuery, q).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            body = e.toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private JSONObject answer(String path, String rawQuery, Map<String, String> q) throws Exception {
        switch (path) {
            case "/sms/code": {
                if (!signed(rawQuery, q)) return result(2, "bad sign");
                String phone = q.get("phone");
                if (phone == null || phone.isEmpty()) return result(3, "no phone");
                codes.put(phone, String.format("%06d", random.nextInt(1000000)));
                return result(0, "sent");
            }
            case "/sms/verify": {
                if (!signed(rawQuery, q)) return result(2, "bad sign");
                String code = codes.get(q.get("phone"));
                if (code == null || !code.equals(q.get("authcode"))) return result(4, "wrong code");
                codes.remove(q.get("phone"));
                return issue("u" + (100000 + random.nextInt(900000)));
            }
            case "/ssid/refresh": {
                if (!signed(rawQuery, q)) return result(2, "bad sign");
                String uid = ssids.remove(q.get("ssid") == null ? "" : q.get("ssid"));
                return uid == null ? result(5, "unknown ssid") : issue(uid);
            }
            case "/api/brand/info":
                return brandInfo == null ? result(1, "no brand") : data(brandInfo);
            case "/api/brand/contacts":
                return brandCard == null ? result(0, "no card") : data(brandCard);
            case "/api/talk/info": {
                String card = talkInfo.get(q.get("callid"));
                return card == null ? result(1, "no card") : data(card);
            }
            case "/api/hosts":
                return data(hostsServer == null ? "{}" : new JSONObject().put("httpserver", hostsServer).toString());
            case "/api/events":
                return events(new JSONObject(q.get("events")));
            case "/api/cs":
                return data(new JSONObject().put("ip", "127.0.0.1").put("port", csPort()).toString());
            default:
                return result(404, "unknown path " + path);
        }
    }

    private JSONObject issue(String uid) throws Exception {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String ssid = hex(b);
        ssids.put(ssid, uid);
        return result(0, "ok").put("ssid", ssid).put("uid", uid);
    }

    private JSONObject events(JSONObject report) throws Exception {
        if (failEvents) return result(1, "refused");
        lastEvents = report.toString();
        for (java.util.Iterator<String> keys = report.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!EVENT_META.contains(key)) eventCounts.merge(key, report.getInt(key), Integer::sum);
        }
        return result(0, "ok");
    }

    /** The sign: MD5 of the query's values but the sign, sorted, URL-decoded, then the login key. */
    private boolean signed(String rawQuery, Map<String, String> q) throws Exception {
        List<String> values = new ArrayList<String>();
        for (String pair : rawQuery.split("&")) {
            if (!pair.startsWith("sign=")) values.add(pair.substring(pair.indexOf('=') + 1));
        }
        Collections.sort(values);
        StringBuilder sb = new StringBuilder();
        for (String v : values) sb.append(URLDecoder.decode(v, "UTF-8"));
        sb.append(loginKey);
        return hex(MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8)))
                .equals(q.get("sign"));
    }

    private static JSONObject result(int result, String msg) throws Exception {
        return new JSONObject().put("result", result).put("msg", msg);
    }

    private static JSONObject data(String data) throws Exception {
        return result(0, "ok").put("data", new JSONObject(data));
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (rawQuery == null) return q;
        for (String pair : rawQuery.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** A 16 x 16 PNG of one colour (0xRRGGBB). */
    static byte[] solidPng(int rgb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 16; y++) {
            raw.write(0);
            for (int x = 0; x < 16; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[4096];
        int n = deflater.deflate(buf);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", Arrays.copyOf(buf, n));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        out.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- CS

    private void acceptLoop() {
        while (!cs.isClosed()) {
            try {
                Socket s = cs.accept();
                client = s;
                Thread reader = new Thread(() -> serve(s), "cs-stub-client");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            if (in.readInt() != 35) return;
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            versionPayload = new String(payload, StandardCharsets.UTF_8);
            byte[] rc = new byte[8];
            random.nextBytes(rc);
            String randcode = hex(rc);
            send(s, 0, 5, new JSONObject().put("randcode", randcode).toString());
            while (true) {
                int headLen = in.readUnsignedShort();
                int bodyLen = in.readUnsignedShort();
                if (headLen == 0 && bodyLen == 0) {
                    heartbeats.incrementAndGet();
                    synchronized (this) {
                        s.getOutputStream().write(new byte[4]);
                    }
                    continue;
                }
                byte[] head = new byte[headLen];
                byte[] body = new byte[bodyLen];
                in.readFully(head);
                in.readFully(body);
                JSONObject header = new JSONObject(new String(head, StandardCharsets.UTF_8));
                if (header.optInt("type") == 0 && header.optInt("op") == 1) {
                    JSONObject login = new JSONObject(new String(body, StandardCharsets.UTF_8));
                    boolean ok = randcode.equals(login.optString("randcode"))
                            && ssids.containsKey(login.optString("ssid"));
                    loginResults.add(ok ? 0 : 1);
                    send(s, 0, 1, result(ok ? 0 : 1, ok ? "login ok" : "login refused").toString());
                }
            }
        } catch (Exception e) {
            closeQuietly(s);
        }
    }

    /** Sends a frame of this type and op with a plain body to the connected client. */
    public void push(int type, int op, String body) throws Exception {
        send(client, type, op, body);
    }

    private synchronized void send(Socket s, int type, int op, String body) throws Exception {
        byte[] head = new JSONObject().put("type", type).put("op", op).put("sn", ++sn).toString()
                .getBytes(StandardCharsets.UTF_8);
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        out.writeShort(head.length);
        out.writeShort(data.length);
        out.write(head);
        out.write(data);
        out.flush();
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
