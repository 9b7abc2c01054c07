// A plain stand-in for the app's https hosts, which cannot be reached here: stat.example,
// stats.service.example, stat-server.example, updates.example, notice.app.example and
// fallback.example. Not part of the app. The JVM is pointed at it by the hosts file stubs/hosts
// (-Djdk.net.hosts.file) and the trust store target/test-tls.p12 (-Djavax.net.ssl.trustStore).
// One HttpsServer on 127.0.0.1:443 (JDK only) answers for all of them from the data files in
// stubs/server/data and from the stat requests it was sent.
// Run by itself (after `mvn test-compile`, as root for port 443):
//   java -cp target/test-classes standin.StandInServer
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    public static final String DATA_DIR = System.getProperty("standin.data", "stubs/server/data");

    // Robolectric loads this class once per sandbox class loader, so everything shared (the
    // running server, the requests, the test overrides) lives in JDK objects kept in the system
    // properties, the same for every loader.
    @SuppressWarnings("unchecked")
    static Map<String, Object> state() {
        return (Map<String, Object>) System.getProperties().computeIfAbsent("standin.server.state", k -> {
            Map<String, Object> m = Collections.synchronizedMap(new HashMap<>());
            m.put("requests", Collections.synchronizedList(new ArrayList<Map<String, String>>()));
            return m;
        });
    }

    public static synchronized void start() {
        Map<String, Object> st = state();
        synchronized (st) {
            if (st.containsKey("server")) return;
            try {
                char[] pw = System.getProperty("test.tls.password", "changeit").toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(System.getProperty("test.tls.keystore", "target/test-tls.p12"))) {
                    ks.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", StandInServer::handle);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                st.put("server", server);
            } catch (Exception e) {
                throw new RuntimeException("stand-in server could not start on 127.0.0.1:443", e);
            }
        }
    }

    // What the server holds: every request it did not refuse (query parameters plus host, path and the
    // day it came), those with parameter t equal to t, or all of them for null.
    public static List<Map<String, String>> requests(String t) {
        List<Map<String, String>> all = all();
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (all) {
            for (Map<String, String> r : all) if (t == null || t.equals(r.get("t"))) out.add(r);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, String>> all() {
        return (List<Map<String, String>>) state().get("requests");
    }

    // Test overrides; null makes the path answer 404.
    public static void setVersionJson(String json) { state().put("version.json", json); }

    public static void setNotices(String json) { state().put("notices.json", json); }

    // A host that answers 503 to everything (null: none), e.g. notice.app.example to reach fallback.example.
    public static void setDown(String host) { state().put("down", host); }

    // The apk served: body (null: the default apk) declared at its full length, of which only
    // the first send bytes are sent.
    public static void setApk(byte[] body, int send) {
        if (body != null) state().put("apk", body);
        state().put("apk.send", send);
    }

    // Back to the data files, and forget the requests.
    public static void reset() {
        Map<String, Object> st = state();
        st.remove("version.json");
        st.remove("notices.json");
        st.remove("apk");
        st.remove("apk.send");
        st.remove("down");
        all().clear();
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (kv.isEmpty()) continue;
                    q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                            i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            q.put("host", host);
            q.put("path", path);
            q.put("day", LocalDate.now().toString());

            if (host.equals(state().get("down"))) {
                // refused: not kept, so not counted
                ex.sendResponseHeaders(503, -1);
                ex.close();
                return;
            }
            all().add(q);
            if (path.equals("/duanju/version.json")) {
                send(ex, data("version.json"), "application/json; charset=utf-8");
            } else if (path.endsWith(".apk")) {
                byte[] apk = (byte[]) state().getOrDefault("apk", defaultApk());
                int n = (Integer) state().getOrDefault("apk.send", apk.length);
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                ex.sendResponseHeaders(200, apk.length);
                OutputStream out = ex.getResponseBody();
                out.write(apk, 0, Math.min(n, apk.length));
                out.flush();
                // with bytes still owed, closing the exchange (not the stream) drops the connection
                ex.close();
            } else if (path.equals("/duanju-notice") || path.equals("/duanju/notice.json")) {
                send(ex, data("notices.json"), "application/json; charset=utf-8");
            } else if (path.equals("/duanju-stat") || path.equals("/stat")) {
                send(ex, stat(q), "text/plain; charset=utf-8");
            } else {
                send(ex, null, null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            ex.close();
        }
    }

    static String stat(Map<String, String> q) {
        String t = q.get("t");
        String did = q.get("did");
        if ("mytotal".equals(t)) {
            long total = 0, today = 0;
            for (Map<String, String> r : requests("hb")) {
                if (!String.valueOf(did).equals(r.get("did"))) continue;
                long n;
                try { n = Long.parseLong(r.get("n")); } catch (Exception e) { continue; }
                total += n;
                if (q.get("day").equals(r.get("day"))) today += n;
            }
            return "{\"t\": " + total + ", \"d\": " + today + "}";
        }
        if ("myacts".equals(t)) {
            StringBuilder sb = new StringBuilder("{\"acts\": [");
            for (Map<String, String> r : requests(null)) {
                if (!String.valueOf(did).equals(r.get("did")) || "mytotal".equals(r.get("t")) || "myacts".equals(r.get("t"))) continue;
                if (sb.charAt(sb.length() - 1) == '}') sb.append(", ");
                sb.append('{');
                String sep = "";
                for (Map.Entry<String, String> e : r.entrySet()) {
                    sb.append(sep).append(json(e.getKey())).append(": ").append(json(e.getValue()));
                    sep = ", ";
                }
                sb.append('}');
            }
            return sb.append("]}").toString();
        }
        return "ok";
    }

    static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    // The override if a test set one (null: 404), else the data file.
    static String data(String name) throws IOException {
        Map<String, Object> st = state();
        if (st.containsKey(name)) return (String) st.get(name);
        return new String(Files.readAllBytes(Paths.get(DATA_DIR, name)), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, String body, String type) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    // The apk served by default: a zip of 16 KB made at start (not installable; the checks it
    // meets are a size of at least 10 KB and the "PK" header).
    static byte[] defaultApk() throws IOException {
        Object apk = state().get("defaultApk");
        if (apk != null) return (byte[]) apk;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.setLevel(0);
            z.putNextEntry(new ZipEntry("classes.dex"));
            z.write(new byte[16384]);
        }
        state().put("defaultApk", b.toByteArray());
        return b.toByteArray();
    }

    public static void main(String[] args) {
        start();
        System.out.println("stand-in server on https://127.0.0.1:443 (data " + Paths.get(DATA_DIR).toAbsolutePath() + ")");
    }
}
