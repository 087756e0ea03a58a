/*
 * Backend replacement: a small working server in place of the app's HTTP JSON backend ("/api2/..."),
 * on the JDK's own HTTP server, answering from its in-memory Store (loaded from seed.json).
 * Start: java -cp <classes>:<gson jar> backend.BackendServer [port [seedFile]]  (default 8808).
 * Tests call BackendServer.start(port, seedFile) and stop() on what it returns.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class BackendServer
{
    public static final int DEFAULT_PORT = 8808;

    /** One uploaded file of a multipart form. */
    public static class Upload
    {
        public String fileName;
        public byte[] data;
    }

    /** One call: its path, its query and form fields, its files, and who makes it. */
    static class Call
    {
        String path;
        Map<String, String> params = new HashMap<String, String>();
        Map<String, List<Upload>> files = new HashMap<String, List<Upload>>();
        String token;
        String uid;      // the session's user, null before login
        String domainId; // the domain the call works in
    }

    /** A refused call whose callers read nothing of the answer: its error goes out with HTTP status 400. */
    static class Refused extends Store.StoreException
    {
        Refused(int code, String message) {
            super(code, message);
        }
    }

    /** Answers one path. */
    interface Api
    {
        JsonObject answer(Call call) throws Store.StoreException;
    }

    private final Store store;
    private final HttpServer server;
    private final Map<String, Api> apis = new HashMap<String, Api>();
    private final Map<String, Api> openApis = new HashMap<String, Api>(); // no session needed

    private BackendServer(int port, String seedFile) throws IOException {
        store = new Store(seedFile);
        // The server listens only on the loopback address, so only clients on the same machine can
        // reach it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        register();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static BackendServer start(int port, String seedFile) throws IOException {
        BackendServer s = new BackendServer(port, seedFile);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String seed = (args.length > 1) ? args[1] : "stubs/server/seed.json";
        start(port, seed);
        System.out.println("backend replacement listening on 127.0.0.1:" + port + " (seed " + seed + ")");
    }

    // ---------------------------------------------------------------- envelope

    static JsonObject status(int code) {
        JsonObject o = new JsonObject();
        JsonObject s = new JsonObject();
        s.addProperty("code", code);
        o.add("JMStatus", s);
        return o;
    }

    static JsonObject error(int code, String memo) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmemo", memo);
        JsonObject s = new JsonObject();
        s.addProperty("code", code);
        s.addProperty("errmemo", memo);
        o.add("JMStatus", s);
        return o;
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A list answer with the md5 of its content. The caller sends the md5 of what it holds (the md5
     * parameter); HttpGet then keeps its cache as it is when the md5 is unchanged.
     */
    static JsonObject withMd5(Call call, String key, JsonElement value) {
        JsonObject o = status(0);
        o.getAsJsonObject("JMStatus").addProperty("md5", md5(value.toString()));
        o.add(key, value);
        return o;
    }

    static int intParam(Call call, String key, int def) {
        try {
            return Integer.parseInt(call.params.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---------------------------------------------------------------- the calls

    private void register() {
        final TaskApi tasks = TaskApi.register(store, apis);
        openApis.put("/api2/account/login", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                String token = store.login(call.params.get("name"), call.params.get("password"));
                String uid = store.sessionUser(token);
                JsonObject o = status(0);
                JsonObject s = o.getAsJsonObject("JMStatus");
                s.addProperty("access_token", token);
                for (Map.Entry<String, JsonElement> e : store.client().entrySet()) {
                    s.add(e.getKey(), e.getValue());
                }
                s.addProperty("domains_md5", md5(store.domainsJson(uid).toString()));
                o.add("JMUser", store.loginUserJson(uid));
                return o;
            }
        });
        openApis.put("/api2/account/version", new Api() {
            @Override
            public JsonObject answer(Call call) {
                JsonObject o = status(0);
                for (Map.Entry<String, JsonElement> e : store.client().entrySet()) {
                    o.getAsJsonObject("JMStatus").add(e.getKey(), e.getValue());
                }
                return o;
            }
        });
        apis.put("/api2/account/logout", new Api() {
            @Override
            public JsonObject answer(Call call) {
                store.logout(call.token);
                return status(0);
            }
        });
        apis.put("/api2/users/domains", new Api() {
            @Override
            public JsonObject answer(Call call) {
                return withMd5(call, "JMDomains", store.domainsJson(call.uid));
            }
        });
        Api userDetail = new Api() {
            @Override
            public JsonObject answer(Call call) {
                String id = call.params.get("id");
                if (!store.hasUser(id)) {
                    return error(20109, "no such user");
                }
                JsonObject o = status(0);
                o.add("JMUserDetail", store.userDetailJson(id));
                return o;
            }
        };
        apis.put("/api2/users/userinfo", userDetail);
        apis.put("/api2/users/userbase", userDetail);
        apis.put("/api2/users/show", new Api() {
            @Override
            public JsonObject answer(Call call) {
                String id = call.params.get("uid");
                if (!store.hasUser(id)) {
                    return error(20109, "no such user");
                }
                JsonObject o = status(0);
                o.add("JMUser", store.userJson(id));
                return o;
            }
        });
        Api contacts = new Api() {
            @Override
            public JsonObject answer(Call call) {
                JsonArray users = "2".equals(call.params.get("ext"))
                        ? store.externalContactsJson(call.uid)
                        : store.domainUsersJson(call.domainId);
                return withMd5(call, "JMUsers", users);
            }
        };
        apis.put("/api2/users/objlist", contacts);
        apis.put("/api2/users/allobjlist", contacts);

        registerTimeline("/api2/as/timeline", null);
        registerTimeline("/api2/as/attimeline", Store.Timeline.AT_ME);
        registerTimeline("/api2/as/pm", Store.Timeline.MINE);
        registerTimeline("/api2/as/favorites", Store.Timeline.FAVORITES);

        apis.put("/api2/todayschedule", new Api() {
            @Override
            public JsonObject answer(Call call) {
                JsonArray today = store.todaySchedulesJson(call.uid, call.domainId);
                today.addAll(tasks.dueTodayJson(call.uid, call.domainId));
                return withMd5(call, "JMTodayschedules", today);
            }
        });
        apis.put("/api2/groups", new Api() {
            @Override
            public JsonObject answer(Call call) {
                return withMd5(call, "JMGroups", store.groupsJson(call.uid, call.domainId, call.params.get("type")));
            }
        });
        apis.put("/api2/appaccount/list", new Api() {
            @Override
            public JsonObject answer(Call call) {
                if ("1".equals(call.params.get("type"))) {
                    return withMd5(call, "JMAppaccount", store.appaccountJson(call.domainId));
                }
                return withMd5(call, "JMSubscriptions", store.subscriptionsJson(call.domainId, true));
            }
        });
        apis.put("/api2/pubaccount/list", new Api() {
            @Override
            public JsonObject answer(Call call) {
                return withMd5(call, "JMSubscriptions", store.subscriptionsJson(call.domainId, false));
            }
        });
        apis.put("/api2/approval/list", new Api() {
            @Override
            public JsonObject answer(Call call) {
                int pageSize = intParam(call, "pagesize", 20);
                int pageNo = intParam(call, "pageno", 0);
                Object[] page = store.approvals(call.uid, call.domainId, intParam(call, "type", 0), pageNo, pageSize);
                JsonObject o = status(0);
                JsonObject s = o.getAsJsonObject("JMStatus");
                s.addProperty("total_num", (Integer) page[1]);
                s.addProperty("pageno", pageNo);
                s.addProperty("pagesize", pageSize);
                o.add("JMAppMessages", (JsonArray) page[0]);
                return o;
            }
        });
        apis.put("/api2/users/searchobjs", new Api() {
            @Override
            public JsonObject answer(Call call) {
                JsonObject o = status(0);
                o.add("JMUsers", store.searchObjectsJson(call.uid, call.domainId, call.params.get("s")));
                return o;
            }
        });
        apis.put("/api2/as/post", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                List<Upload> map = call.files.get("location_pic");
                JsonObject o = status(0);
                o.add("JMActiveStream", store.post(call.uid, call.domainId, call.params, call.files.get("pic[]"),
                        (map == null) ? null : map.get(0)));
                return o;
            }
        });
        apis.put("/api2/files/upload", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                List<Upload> uploads = call.files.get("pic[]");
                if (uploads == null) {
                    return error(Store.ERR_BAD_FIELD, "no file");
                }
                JsonArray list = new JsonArray();
                for (Upload u : uploads) {
                    list.add(store.fileJson(store.addFile(call.uid, call.domainId, u.fileName, u.data,
                            call.params.get("app_type"), call.params.get("app_id"), call.params.get("folder_id"),
                            call.params.get("public_folder"))));
                }
                JsonObject o = status(0);
                o.add("JMAttachments", list);
                return o;
            }
        });
        new FileApi(store).register(apis, server);
        StreamApi.register(store, apis);
        new MailApi(store).register(apis);
        new AccountApi(store).register(apis, openApis);
        new PeopleApi(store).register(apis); // it builds on the calls above
        new ChatApi(store).register(apis, openApis, server.getAddress().getPort()); // last: it follows the calls above
    }

    private void registerTimeline(String path, final Store.Timeline fixedKind) {
        apis.put(path, new Api() {
            @Override
            public JsonObject answer(Call call) {
                Store.Timeline kind = fixedKind;
                if (kind == null) {
                    kind = "3".equals(call.params.get("feature")) ? Store.Timeline.FEATURED : Store.Timeline.ALL;
                }
                int pageSize = intParam(call, "count", intParam(call, "pagesize", 20));
                Object[] page = store.timeline(call.uid, call.domainId, kind, call.params.get("max_id"), pageSize);
                JsonObject o = status(0);
                JsonObject s = o.getAsJsonObject("JMStatus");
                s.addProperty("next_cursor", (String) page[1]);
                s.addProperty("total_num", (Integer) page[2]);
                s.addProperty("pagesize", pageSize);
                o.add("JMActiveStreams", (JsonArray) page[0]);
                return o;
            }
        });
    }

    // ---------------------------------------------------------------- http

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call();
            String path = exchange.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            call.path = path;
            parseUrlEncoded(exchange.getRequestURI().getRawQuery(), call.params);
            byte[] body = readAll(exchange.getRequestBody());
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("multipart/form-data")) {
                parseMultipart(body, contentType, call);
            } else if (body.length > 0) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), call.params);
            }

            if (path.startsWith("/api2/image/") || path.startsWith("/image/")) { // the latter as some lists give it
                sendImage(exchange, path.substring(path.indexOf("/image/") + "/image/".length()), call.params.get("size"));
                return;
            }
            // Both paths serve a fixed placeholder page with a title and one sentence, not real
            // terms or a real privacy text.
            if (path.equals("/protocol") || path.equals("/privacy")) {
                String title = path.equals("/protocol") ? "Terms of service" : "Privacy policy";
                send(exchange, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>"
                        + title + "</h1><p>The " + title.toLowerCase() + " of this team network.</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/api2/files/data/")) {
                sendFile(exchange, path.substring("/api2/files/data/".length()), call.params.get("size"));
                return;
            }
            call.token = call.params.get("access_token");
            if (call.token == null) {
                call.token = cookie(exchange, "PHPSESSID");
            }
            call.uid = store.sessionUser(call.token);
            if (path.equals("/api2/approval/view")) {
                String page = (call.uid == null) ? null : store.approvalPage(call.uid, call.params.get("id"));
                if (page == null) {
                    send(exchange, 404, "text/plain", "no such approval".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }

            if (path.equals("/api2/subscribe/articleview") || path.equals("/api2/appaccount/message")) {
                String page = (call.uid == null) ? null : ChatApi.of(store).page(call);
                send(exchange, (page == null) ? 404 : 200, "text/html; charset=utf-8",
                        String.valueOf(page).getBytes(StandardCharsets.UTF_8));
                return;
            }

            Api open = openApis.get(path);
            Api api = apis.get(path);
            JsonObject answer;
            if (open != null) {
                answer = open.answer(call);
            } else if (api == null) {
                send(exchange, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
                return;
            } else {
                if (call.uid == null) {
                    // A call that needs a session but has none still gets HTTP 200. The expiry is
                    // only reported in the JSON envelope.
                    answer = error(Store.ERR_SESSION_EXPIRED, "session expired");
                } else {
                    call.domainId = store.domainFor(call.uid, call.params.get("domain_id"));
                    answer = api.answer(call);
                }
            }
            // Every JSON answer goes out with HTTP 200, even an error envelope that an Api
            // returns. Only a thrown Refused gets 400.
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Store.StoreException e) {
            send(exchange, (e instanceof Refused) ? 400 : 200, "application/json; charset=utf-8",
                    error(e.code, e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    static String cookie(HttpExchange exchange, String name) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1].trim();
                    }
                }
            }
        }
        return null;
    }

    /** A solid picture in the colour of the user, domain, group or account it stands for. */
    private void sendImage(HttpExchange exchange, String what, String size) throws IOException {
        String[] parts = what.split("/");
        String color = (parts.length == 2) ? store.colorOf(parts[1]) : null;
        if (color == null) {
            send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The picture's size is fixed and ignores any stored image: a cover is 320 by 180, and any
        // other picture is a 48 square for size "s" and a 96 square otherwise.
        int w = "cover".equals(parts[0]) ? 320 : ("s".equals(size) ? 48 : 96);
        int h = "cover".equals(parts[0]) ? 180 : w;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(color, 16)));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    /** The bytes of a stored file; size "s" asks for the thumbnail of a picture (a PNG). */
    private void sendFile(HttpExchange exchange, String id, String size) throws IOException {
        Object[] file = store.fileData(id);
        if (file == null) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = (byte[]) file[1];
        BufferedImage image = "s".equals(size) ? ImageIO.read(new ByteArrayInputStream(data)) : null;
        if (image == null) {
            String type = URLConnection.guessContentTypeFromName((String) file[0]);
            send(exchange, 200, (type == null) ? "application/octet-stream" : type, data);
            return;
        }
        double scale = Math.min(1.0, (double) Store.THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = thumb.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null || text.length() == 0) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), (kv.length > 1) ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String headerParam(String header, String name) {
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.startsWith(name + "=")) {
                String v = p.substring(name.length() + 1);
                return (v.startsWith("\"") && v.endsWith("\"")) ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    /** Splits a multipart/form-data body into fields and files. */
    private static void parseMultipart(byte[] body, String contentType, Call call) {
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = next - 2; // the CRLF before the delimiter
            String name = null;
            String fileName = null;
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                }
            }
            if (name != null && dataEnd >= dataStart) {
                byte[] data = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
                if (fileName != null) {
                    Upload u = new Upload();
                    u.fileName = fileName;
                    u.data = data;
                    if (!call.files.containsKey(name)) {
                        call.files.put(name, new ArrayList<Upload>());
                    }
                    call.files.get(name).add(u);
                } else {
                    call.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }
}
