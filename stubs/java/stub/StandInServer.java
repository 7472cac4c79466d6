/*
 * Server stand-in (test/run support, not part of the app): a small working HTTP server (JDK
 * com.sun.net.httpserver only) that answers every request the app makes — e-mail check, geography
 * lists, registration, update info and file, community rename and invitations, the new-channel web
 * page, the users, channels and services catalogs, the data sync (with the account's auth token), the start-page pictures uploaded through it and the page of a service chosen as the start page. State lives in memory (StandInData), loaded from a JSON data file.
 * Tests start it in-process with start(port, file); a run starts main(dataFile [port]).
 * The port the app calls is @string/server_base_url (http://127.0.0.1:18765).
 * The WebDAV folders of the public-files screens are served under /webdav/ by WebDavStandIn
 * (from the folder "webdav" beside the data file).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInServer {

    public static final int DEFAULT_PORT = 18765;

    private final HttpServer server;
    private final ExecutorService executor;
    private final StandInData data;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<Integer, String> tokens = new ConcurrentHashMap<>();
    private WebDavStandIn webDav;

    private StandInServer(int port, StandInData data) throws IOException {
        this.data = data;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new Handler());
    }

    /** Starts the stand-in on 127.0.0.1:port with the state in dataFile. */
    public static StandInServer start(int port, Path dataFile) throws IOException {
        StandInServer s = new StandInServer(port, StandInData.load(dataFile));
        s.webDav = new WebDavStandIn(dataFile.resolveSibling("webdav"), s.requests);
        s.server.createContext(WebDavStandIn.PREFIX, s.webDav);
        s.server.start();
        s.data.baseUrl = "http://127.0.0.1:" + s.getPort();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public StandInData getData() {
        return data;
    }

    /** The WebDAV tree served under /webdav/ (WebDavStandIn). */
    public WebDavStandIn getWebDav() {
        return webDav;
    }

    /** The auth token issued to the account (one per account, made on its first accepted sync). */
    public String tokenOf(int userId) {
        return tokens.computeIfAbsent(userId, id -> UUID.randomUUID().toString());
    }

    /** "METHOD /path?query" of every request received, in order. */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public static void main(String[] args) throws IOException {
        Path file = Paths.get(args.length > 0 ? args[0] : "stubs/data/sample.json");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        StandInServer s = start(port, file);
        System.out.println("server stand-in on http://127.0.0.1:" + s.getPort() + " with " + file);
    }

    // ---------------------------------------------------------------- request handling

    private final class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String path = exchange.getRequestURI().getRawPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            try {
                route(exchange, path, parseForm(rawQuery));
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", "stand-in error: " + e);
            } finally {
                exchange.close();
            }
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        boolean post = "POST".equals(ex.getRequestMethod());
        switch (path) {
            case "/api/email_check":
                sendJson(ex, data.checkEmail(q.getOrDefault("email", ""), q.getOrDefault("token", ""), q.getOrDefault("time", "")));
                return;
            case "/api/geo/regions":
                sendHtml(ex, data.geoOptions("regions", q.getOrDefault("country", ""), "Выберите регион"));
                return;
            case "/api/geo/region_parts":
                sendHtml(ex, data.geoOptions("region_parts", q.getOrDefault("region", ""), "Выберите район"));
                return;
            case "/api/geo/cities": {
                String part = q.getOrDefault("region_part", "");
                String key = part.isEmpty() ? q.getOrDefault("region", "") : q.getOrDefault("region", "") + "/" + part;
                sendHtml(ex, data.geoOptions("cities", key, "Выберите город"));
                return;
            }
            case "/api/register":
                if (!post) {
                    send(ex, 405, "text/plain", "POST expected");
                    return;
                }
                sendJson(ex, data.register(parseForm(body(ex)), q.getOrDefault("time", ""), q.getOrDefault("key", ""), q.getOrDefault("area", "")));
                return;
            case "/api/update":
                sendJson(ex, updateInfo(ex, q));
                return;
            case "/api/community/rename":
                sendJson(ex, data.renameCommunity(intOf(q.get("user")), intOf(q.get("community_id")), q.getOrDefault("name", "")));
                return;
            case "/api/community/invite": {
                Map<String, String> parts = parseMultipart(ex);
                sendJson(ex, data.invite(intOf(parts.get("to")), intOf(parts.get("from")), parts.getOrDefault("users", "")));
                return;
            }
            case "/api/sync":
                if (!post) {
                    send(ex, 405, "text/plain", "POST expected");
                    return;
                }
                Map<String, Object> reply = data.sync(Json.parseObject(body(ex)));
                if (reply.containsKey("user_id")) {
                    // The signed-in account's token for the service's web pages.
                    reply.put("auth_token", tokenOf((Integer) reply.get("user_id")));
                }
                sendJson(ex, reply);
                return;
            case "/api/catalog/users":
                if (!post) {
                    send(ex, 405, "text/plain", "POST expected");
                    return;
                }
                sendJson(ex, data.usersCatalog(Json.parseObject(body(ex))));
                return;
            case "/api/catalog/channels":
            case "/api/catalog/services":
                if (!post) {
                    send(ex, 405, "text/plain", "POST expected");
                    return;
                }
                sendJson(ex, data.elementsCatalog(path.endsWith("channels") ? data.channelType : data.serviceType,
                    Json.parseObject(body(ex))));
                return;
            case "/channels/new":
                newChannelPage(ex, post ? parseForm(body(ex)) : q, post);
                return;
            default:
                if (path.startsWith("/files/")) {
                    sendFile(ex, path.substring("/files/".length()));
                    return;
                }
                if (path.startsWith("/apps/")) {
                    servicePage(ex, path.substring("/apps/".length()).split("/"));
                    return;
                }
                send(ex, 404, "text/plain", "not found");
        }
    }

    /** Update info for the android platform and the app-info token the data file names. */
    private Map<String, Object> updateInfo(HttpExchange ex, Map<String, String> q) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", false);
        Map<String, Object> u = data.update;
        if (!"android".equals(q.get("platform"))) {
            reply.put("error", "Неизвестная платформа");
        } else if (data.appInfoToken.isEmpty() || !data.appInfoToken.equals(q.get("token"))) {
            reply.put("error", "Неверный токен приложения");
        } else if (u.isEmpty()) {
            reply.put("error", "Нет сведений о версии");
        } else {
            String name = StandInData.str(u, "file_name");
            reply.put("status", true);
            reply.put("type", StandInData.str(u, "type"));
            reply.put("version", StandInData.str(u, "version"));
            reply.put("file_url", "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + name);
            reply.put("file_name", name);
            reply.put("file_size", StandInData.str(u, "file_content").getBytes(StandardCharsets.UTF_8).length);
            reply.put("version_time", StandInData.epochTime(u.get("version_time")));
        }
        return reply;
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        byte[] upload = data.uploads.get(name);
        if (upload != null) {
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, upload.length);
            OutputStream out = ex.getResponseBody();
            out.write(upload);
            out.close();
            return;
        }
        Map<String, Object> u = data.update;
        if (u.isEmpty() || !StandInData.str(u, "file_name").equals(name)) {
            send(ex, 404, "text/plain", "no such file");
            return;
        }
        byte[] bytes = StandInData.str(u, "file_content").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The page of a service (type/id) that an application start page shows: its name and status. */
    private void servicePage(HttpExchange ex, String[] key) throws IOException {
        Map<String, Object> service = key.length == 2 ? data.findElement(intOf(key[0]), intOf(key[1])) : null;
        if (service == null) {
            send(ex, 404, "text/plain", "no such service");
            return;
        }
        String name = escape(StandInData.str(service, "name"));
        sendHtml(ex, "<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><h1>" + name
            + "</h1><p>" + escape(StandInData.str(service, "ex_status")) + "</p></body></html>");
    }

    /** GET: the form; POST: creates the channel and says so. */
    private void newChannelPage(HttpExchange ex, Map<String, String> form, boolean post) throws IOException {
        String user = form.getOrDefault("user", "");
        String html;
        if (post && !form.getOrDefault("name", "").trim().isEmpty() && data.findUser(intOf(user)) != null) {
            String name = form.get("name").trim();
            data.createChannel(intOf(user), name);
            html = "<p>Канал «" + escape(name) + "» создан</p>";
        } else {
            html = (post ? "<p>Введите название канала</p>" : "")
                + "<form method=\"post\" action=\"/channels/new\"><input type=\"hidden\" name=\"user\" value=\""
                + escape(user) + "\"><input name=\"name\" placeholder=\"Название канала\">"
                + "<button type=\"submit\">Создать</button></form>";
        }
        sendHtml(ex, "<html><head><meta charset=\"utf-8\"><title>Создать новый канал</title></head><body>" + html + "</body></html>");
    }

    // ---------------------------------------------------------------- parsing and replies

    private static int intOf(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** name=value&… with URL-encoded parts (keys such as reg[email] may come unencoded). */
    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                map.put(decode(pair), "");
            } else {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(bytes(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** Text fields of a multipart/form-data body; the app URL-encodes the values, so they are decoded. */
    private static Map<String, String> parseMultipart(HttpExchange ex) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return fields;
        }
        String boundary = "--" + type.substring(at + "boundary=".length()).trim();
        String text = body(ex);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            fields.put(name, decode(value));
        }
        return fields;
    }

    private static void sendJson(HttpExchange ex, Map<String, Object> reply) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(reply));
    }

    private static void sendHtml(HttpExchange ex, String html) throws IOException {
        if (html == null) {
            send(ex, 404, "text/plain", "not found");
        } else {
            send(ex, 200, "text/html; charset=utf-8", html);
        }
    }

    private static void send(HttpExchange ex, int code, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
