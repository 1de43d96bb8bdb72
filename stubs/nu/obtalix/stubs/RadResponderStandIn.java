package nu.obtalix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * STAND-IN for the RadResponder web service, for tests only; it is not the real service and is not
 * used by the app itself. The real server and its sign-in cannot be reached from here, so this
 * serves, on the loopback interface only, the five endpoints the app talks to, at the paths the
 * app's string resources name (rr_oauth_uri, rr_token_uri, rr_events_uri, rr_fieldsurvey_uri,
 * rr_redirect_uri):
 * <ul>
 * <li>GET /oauth/authorize?response_type=code&amp;scope=..&amp;redirect_uri=..&amp;client_id=..:
 * the sign-in page. For a known client it redirects (302) at once to redirect_uri?code=CODE.</li>
 * <li>GET /oauth/callback: a plain page for the redirect to land on.</li>
 * <li>POST /oauth/token (form: code, client_id, client_secret, redirect_uri, grant_type): checks
 * the client and the one-time code and answers {"access_token","expires_in","refresh_token","name"}
 * as RadResponderTokenTask reads it.</li>
 * <li>GET /api/events with "Authorization: Bearer TOKEN": [{"id":..,"name":..},...].</li>
 * <li>POST /api/fieldsurveys with the bearer token and a {"fieldSurveys":[...]} body: kept and
 * readable through {@link #receivedSurveys()}; 201.</li>
 * </ul>
 * A missing or unknown token gets 401. Bounded: bodies up to 64 KiB, at most 1000 kept surveys and
 * 100 open codes, and the server stops by itself after the lifetime given to {@link #start}.
 */
public class RadResponderStandIn
{
    public static final String USER_NAME = "Stand-in User";
    public static final String EVENTS_JSON =
            "[{\"id\":348500,\"name\":\"Stand-in event\"},{\"id\":348501,\"name\":\"Stand-in exercise\"}]";

    static final int MAX_BODY = 64 * 1024;
    static final int MAX_SURVEYS = 1000;
    static final int MAX_CODES = 100;

    private final String clientId;
    private final String clientSecret;

    private final Map<String, String> openCodes = new HashMap<String, String>();
    private final Set<String> accessTokens = new HashSet<String>();
    private final List<String> surveys = new ArrayList<String>();

    private HttpServer server;
    private ExecutorService executor;
    private Timer lifetimeTimer;

    public RadResponderStandIn(String clientId, String clientSecret)
    {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** Starts on 127.0.0.1:port (0 = any free port); stops by itself after lifetimeMs. */
    public synchronized String start(int port, long lifetimeMs) throws IOException
    {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "RadResponderStandIn");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/oauth/authorize", new Handler() { void handle(HttpExchange ex, String body) throws IOException { authorize(ex); } });
        server.createContext("/oauth/callback", new Handler() { void handle(HttpExchange ex, String body) throws IOException { send(ex, 200, "text/html", "<html><body>Signed in.</body></html>"); } });
        server.createContext("/oauth/token", new Handler() { void handle(HttpExchange ex, String body) throws IOException { token(ex, body); } });
        server.createContext("/api/events", new Handler() { void handle(HttpExchange ex, String body) throws IOException { events(ex); } });
        server.createContext("/api/fieldsurveys", new Handler() { void handle(HttpExchange ex, String body) throws IOException { fieldSurveys(ex, body); } });
        server.start();
        lifetimeTimer = new Timer("RadResponderStandIn-lifetime", true);
        lifetimeTimer.schedule(new TimerTask() { public void run() { stop(); } }, lifetimeMs);
        return baseUrl();
    }

    public synchronized void stop()
    {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        lifetimeTimer.cancel();
        server = null;
    }

    public synchronized String baseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The bodies of the survey uploads accepted so far, oldest first. */
    public List<String> receivedSurveys()
    {
        synchronized (surveys) { return Collections.unmodifiableList(new ArrayList<String>(surveys)); }
    }

    // --- endpoints ---------------------------------------------------------------------------

    private void authorize(HttpExchange ex) throws IOException
    {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        String redirect = q.get("redirect_uri");
        if (!"GET".equals(ex.getRequestMethod()) || !clientId.equals(q.get("client_id"))
                || !"code".equals(q.get("response_type")) || redirect == null || redirect.isEmpty()) {
            send(ex, 400, "text/html", "<html><body>Unknown client or bad request.</body></html>");
            return;
        }
        String code = "code-" + UUID.randomUUID();
        synchronized (openCodes) {
            if (openCodes.size() >= MAX_CODES) openCodes.clear();
            openCodes.put(code, redirect);
        }
        // code is the first query parameter, as the app's web view client looks for "?code=".
        ex.getResponseHeaders().set("Location", redirect + "?code=" + code);
        send(ex, 302, "text/html", "<html><body>Signing in...</body></html>");
    }

    private void token(HttpExchange ex, String body) throws IOException
    {
        Map<String, String> f = parseForm(body);
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, "application/json", "{\"error\":\"method\"}"); return; }
        if (!clientId.equals(f.get("client_id")) || !clientSecret.equals(f.get("client_secret"))) {
            send(ex, 401, "application/json", "{\"error\":\"invalid_client\"}");
            return;
        }
        boolean granted;
        if ("authorization_code".equals(f.get("grant_type"))) {
            synchronized (openCodes) {
                String redirect = openCodes.remove(f.get("code"));
                granted = redirect != null && redirect.equals(f.get("redirect_uri"));
            }
        } else {
            granted = false;
        }
        if (!granted) { send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}"); return; }
        String access = "access-" + UUID.randomUUID();
        String refresh = "refresh-" + UUID.randomUUID();
        synchronized (accessTokens) {
            if (accessTokens.size() >= MAX_CODES) accessTokens.clear();
            accessTokens.add(access);
        }
        send(ex, 200, "application/json", "{\"access_token\":\"" + access + "\",\"token_type\":\"bearer\","
                + "\"expires_in\":3600,\"refresh_token\":\"" + refresh + "\",\"name\":\"" + USER_NAME + "\"}");
    }

    private void events(HttpExchange ex) throws IOException
    {
        if (!authorized(ex)) return;
        send(ex, 200, "application/json", EVENTS_JSON);
    }

    private void fieldSurveys(HttpExchange ex, String body) throws IOException
    {
        if (!authorized(ex)) return;
        if (!"POST".equals(ex.getRequestMethod()) || !body.trim().startsWith("{") || !body.contains("\"fieldSurveys\"")) {
            send(ex, 400, "application/json", "{\"error\":\"bad_request\"}");
            return;
        }
        synchronized (surveys) {
            if (surveys.size() >= MAX_SURVEYS) { send(ex, 503, "application/json", "{\"error\":\"full\"}"); return; }
            surveys.add(body);
        }
        send(ex, 201, "application/json", "{\"accepted\":true}");
    }

    // --- helpers -----------------------------------------------------------------------------

    private boolean authorized(HttpExchange ex) throws IOException
    {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        boolean ok = false;
        if (header != null && header.startsWith("Bearer ")) {
            synchronized (accessTokens) { ok = accessTokens.contains(header.substring(7).trim()); }
        }
        if (!ok) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"RadResponder stand-in\"");
            send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
        }
        return ok;
    }

    private abstract class Handler implements HttpHandler
    {
        abstract void handle(HttpExchange ex, String body) throws IOException;

        public void handle(HttpExchange ex) throws IOException
        {
            try {
                if (!ex.getRemoteAddress().getAddress().isLoopbackAddress()) { send(ex, 403, "text/plain", "loopback only"); return; }
                String body = readBody(ex.getRequestBody());
                if (body == null) { send(ex, 413, "text/plain", "too large"); return; }
                handle(ex, body);
            } finally {
                ex.close();
            }
        }
    }

    private static String readBody(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            if (out.size() + n > MAX_BODY) return null;
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException
    {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k.trim(), "UTF-8"), URLDecoder.decode(v.trim(), "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
