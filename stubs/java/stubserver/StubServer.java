// Stand-in for the district's server: HTTPS on 127.0.0.1:443 answering the API the app calls, from stubs/server/seed.json.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubServer {
    static final String DISTRICT = "fsusd.schoolportal.example", SEARCH = "api.schoolapp.example",
            REACH = "reach.schoolapp.example", MAPS = "maps.googleapis.com";
    static final String BASE = "https://" + DISTRICT;
    private static final String RUNNING = "stubserver.running", PASSCODE = "stubserver.lastPasscode", TIPS = "stubserver.tips";
    private static final Map<String, List<Route>> routes = new HashMap<>();
    private static HttpsServer server;
    static Store store;

    static {
        Users.routes();
        Inbox.routes();
        Orgs.routes();
        Content.routes();
    }

    private StubServer() {}

    /** Starts the server once per JVM; a no-op when it already runs (in this or another class loader). */
    public static synchronized void start() {
        if (server != null || System.getProperty(RUNNING) != null) return;
        try {
            store = Store.load(Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json")));
            KeyStore ks = KeyStore.getInstance("PKCS12");
            char[] pw = "changeit".toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("stubserver.keystore", "target/server/server.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            // listen where the hosts file (-Djdk.net.hosts.file) points the server's names
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.schoolapp.example"), 443), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::serve);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
            System.setProperty(RUNNING, "here");
        } catch (BindException e) {
            System.setProperty(RUNNING, "elsewhere");
        } catch (Exception e) {
            throw new IllegalStateException("Stub server could not start", e);
        }
    }

    /** Puts the seed data back, dropping what requests changed (for tests that change the server's data). */
    public static synchronized void reset() throws Exception {
        if (store != null) store = Store.load(Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json")));
    }

    /** The last one-time passcode issued, as the user's phone would receive it. */
    public static String lastPasscode() {
        return System.getProperty(PASSCODE);
    }

    static void passcodeSent(String code) {
        System.setProperty(PASSCODE, code);
    }

    /** The tips the server holds, with their fields and photo, wherever the server runs. */
    public static JSONArray tips() throws org.json.JSONException {
        return new JSONArray(System.getProperty(TIPS, "[]"));
    }

    static void tipsChanged() {
        System.setProperty(TIPS, store.tips.toString());
    }

    /** The live data (seed plus changes) when the server runs in this class loader, else null. */
    public static Store state() {
        return store;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server " + System.getProperty(RUNNING) + " on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    // region routing
    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private record Route(String method, Pattern path, Handler handler) {}

    static void on(String host, String method, String path, Handler h) {
        routes.computeIfAbsent(host, k -> new ArrayList<>()).add(new Route(method, Pattern.compile(path), h));
    }

    static void on(String method, String path, Handler h) {
        on(DISTRICT, method, path, h);
    }

    static final class Http extends RuntimeException {
        final int status;

        Http(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    record Resp(byte[] data, String type) {}

    private static void serve(HttpExchange ex) {
        int status = 200;
        Object out;
        try {
            Req r = new Req(ex);
            Route route = null;
            for (Route candidate : routes.getOrDefault(r.host, List.of())) {
                Matcher m = candidate.path.matcher(r.path);
                if (candidate.method.equals(r.method.equals("HEAD") ? "GET" : r.method) && m.matches()) {
                    route = candidate;
                    r.match = m;
                    break;
                }
            }
            if (route == null) throw new Http(404, "No route for " + r.method + " " + r.host + r.path);
            synchronized (store) {
                out = route.handler.handle(r);
            }
        } catch (Http e) {
            status = e.status;
            out = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = new JSONObject(Map.of("error", String.valueOf(e)));
        }
        try (ex) {
            Resp resp = out instanceof Resp ? (Resp) out : out instanceof String
                    ? new Resp(((String) out).getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8")
                    : new Resp(String.valueOf(out == null ? "{}" : out).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            ex.getResponseHeaders().set("Content-Type", resp.type);
            boolean head = ex.getRequestMethod().equals("HEAD"); // a GET's headers without its body
            ex.sendResponseHeaders(status, head || resp.data.length == 0 ? -1 : resp.data.length);
            if (!head) ex.getResponseBody().write(resp.data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // endregion

    /** One request: host, API path (without /api/vN), merged query/form/multipart params, files, JSON body. */
    static final class Req {
        final String host, method, path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final HttpExchange ex;
        JSONObject json;
        Matcher match;

        Req(HttpExchange ex) throws Exception {
            this.ex = ex;
            String h = ex.getRequestHeaders().getFirst("Host");
            host = (h == null ? "" : h.replaceFirst(":\\d+$", "")).toLowerCase();
            method = ex.getRequestMethod();
            String p = ex.getRequestURI().getRawPath().replaceFirst("^/api/v\\d+", "");
            path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
            form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                Matcher b = Pattern.compile("boundary=([^;]+)").matcher(type);
                if (b.find()) multipart(body, b.group(1).trim());
            } else if (type.startsWith("application/json")) {
                json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } else if (body.length > 0) {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        private void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] body, String boundary) {
            String s = new String(body, StandardCharsets.ISO_8859_1), delim = "--" + boundary;
            Pattern name = Pattern.compile(";\\s*name=\"([^\"]*)\"");
            int pos = s.indexOf(delim);
            while (pos >= 0 && !s.startsWith("--", pos + delim.length())) {
                int start = pos + delim.length() + 2, next = s.indexOf(delim, start);
                if (next < 0) break;
                String part = s.substring(start, next - 2);
                int split = part.indexOf("\r\n\r\n");
                String headers = part.substring(0, split);
                byte[] content = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                Matcher m = name.matcher(headers);
                if (m.find()) {
                    if (headers.contains("filename=")) files.put(m.group(1), content);
                    else params.put(m.group(1), new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        String g(int group) {
            return match.group(group);
        }

        int gi(int group) {
            return Integer.parseInt(match.group(group));
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        boolean has(String k) {
            return params.containsKey(k);
        }

        String str(String k) {
            return params.getOrDefault(k, "");
        }

        int num(String k) {
            try {
                return Integer.parseInt(str(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        double dbl(String k) {
            return Double.parseDouble(str(k));
        }

        boolean flag(String k) {
            String v = str(k);
            return v.equals("1") || v.equalsIgnoreCase("true");
        }

        /** Integers of a parameter sent as a JSON array's text or a comma list. */
        Set<Integer> ints(String k) {
            Set<Integer> out = new LinkedHashSet<>();
            Matcher m = Pattern.compile("-?\\d+").matcher(str(k));
            while (m.find()) out.add(Integer.parseInt(m.group()));
            return out;
        }

        List<String> strings(String k) throws Exception {
            List<String> out = new ArrayList<>();
            String v = str(k).trim();
            if (v.startsWith("[")) {
                JSONArray a = new JSONArray(v);
                for (int i = 0; i < a.length(); i++) out.add(a.optString(i));
            } else if (!v.isEmpty()) {
                out.add(v);
            }
            return out;
        }

        String token() {
            return header("AUTH_TOKEN");
        }

        /** The token a Reach host gets: the Authorization cookie. */
        String cookie() {
            Matcher m = Pattern.compile("Authorization=([^;]+)").matcher(String.valueOf(header("Cookie")));
            return m.find() ? m.group(1).trim() : null;
        }

        /** The logged-in account, or null for an anonymous caller. */
        Integer me() {
            String t = token();
            return t == null ? null : store.tokens.get(t);
        }

        /** The logged-in account; 401 when the token is missing or unknown. */
        int user() {
            Integer me = me();
            if (me == null) throw new Http(401, "Login required");
            return me;
        }
    }
}
