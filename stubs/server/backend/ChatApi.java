/*
 * Backend replacement: the chat side of the server. At each login it writes the user's XMPP account
 * (password = the new session token, as the app's XMPPService logs in) into the data store of the XMPP
 * server (prosody, internal_plain, stubs/prosody/prosody.cfg.lua), under the directory named by the
 * system property "xmpp.dir" (default target/prosody). It also keeps which system notices each user
 * has read ("/api2/notice/read?id=" one notice, "?type=all" all of them). Its group voice gateway
 * ("/gateway/room?jw_id=") creates the group's AudioBridge room on the voice gateway (janus, at the system
 * property "janus.url") and answers the room's number.
 * As the real server does, it sends over XMPP from the app host (Config.IM_APP, a component of prosody that it
 * connects to, XEP-0114, on the port named by "xmpp.component.port"): a system notice (from system@ the app
 * host, a "notication" as NoticeActivity reads it) to the user concerned when a task is assigned to them, their
 * post is commented on, a post mentions them or a mail is shared with them; and the articles of the public and
 * app accounts (seed-chat.json) that a subscriber has not had yet (from pubsub@ or app@ the app host, as
 * JsonExtensionHandler reads them), at login and when subscribing. What a user without an XMPP account is sent
 * waits for the first login. It answers the pages of an article ("/api2/subscribe/articleview?id=") and of the
 * messages an account sent the caller ("/api2/appaccount/message?id=").
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer.Api;
import backend.BackendServer.Call;

public class ChatApi
{
    /** The XMPP domain the app uses (Config.IM_DOMAIN). */
    public static final String XMPP_DOMAIN = "im.example";
    /** The app host (Config.IM_APP): the component the notices and account messages come from. */
    public static final String APP_HOST = "app." + XMPP_DOMAIN;
    private static final String SECRET = "app-host-secret"; // its component_secret in stubs/prosody/prosody.cfg.lua

    /** The chat calls of each server's store, for tests that check what was stored. */
    private static final Map<Store, ChatApi> BY_STORE = new java.util.WeakHashMap<Store, ChatApi>();

    public static synchronized ChatApi of(Store store) {
        return BY_STORE.get(store);
    }

    private final Map<String, Set<String>> readNotices = new HashMap<String, Set<String>>(); // uid -> notice ids, "all"

    private final Map<String, List<String>> outbox = new HashMap<String, List<String>>(); // uid -> stanzas not yet sent
    private final Map<String, Set<String>> sentArticles = new HashMap<String, Set<String>>(); // uid -> article ids

    private final Store store;
    private final JsonObject articles; // account id -> its articles, oldest first (seed-chat.json)
    private Map<String, Api> apis;
    private String baseUrl; // this server, for the links in app account messages
    private Socket socket; // to prosody as the app host
    private int socketPort;
    private Writer out;

    ChatApi(Store store) {
        this.store = store;
        this.articles = store.areaSeed("chat").getAsJsonObject("articles");
        long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<String, JsonElement> account : articles.entrySet()) {
            for (JsonElement a : account.getValue().getAsJsonArray()) {
                a.getAsJsonObject().addProperty("published", now - 60L * a.getAsJsonObject().get("minutes_ago").getAsLong());
            }
        }
        synchronized (ChatApi.class) {
            BY_STORE.put(store, this);
        }
    }

    /** The notices a user has marked read ("all" once all were). */
    public synchronized Set<String> readNotices(String uid) {
        Set<String> ids = readNotices.get(uid);
        return (ids == null) ? new HashSet<String>() : new HashSet<String>(ids);
    }

    /** The file of the XMPP account uid@XMPP_DOMAIN in prosody's store. */
    private static File accountFile(String uid) {
        File dir = new File(System.getProperty("xmpp.dir", "target/prosody"), "data/" + encode(XMPP_DOMAIN) + "/accounts");
        return new File(dir, encode(uid) + ".dat");
    }

    /** Writes (or replaces) the XMPP account uid@XMPP_DOMAIN with this password. */
    static void writeXmppAccount(String uid, String password) {
        File file = accountFile(uid);
        String lua = "return {\n\t[\"password\"] = \"" + password + "\";\n};\n";
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), lua.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Prosody's file name of a host or user: every non-alphanumeric character as %xx. */
    private static String encode(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            sb.append(Character.isLetterOrDigit(c) && c < 128 ? String.valueOf(c) : String.format("%%%02x", (int) c));
        }
        return sb.toString();
    }

    /** Posts one request of the janus HTTP API and answers janus's answer. */
    private static JsonObject janus(String url, String request) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            OutputStream out = http.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.close();
            return new JsonParser().parse(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Adds the chat calls; after the calls it builds on (login, subscribing, and the events that send notices). */
    void register(final Map<String, Api> apis, Map<String, Api> openApis, int port) {
        this.apis = apis;
        baseUrl = "http://127.0.0.1:" + port;
        openApis.put("/gateway/room", new Api() {
            @Override
            public JsonObject answer(Call call) {
                long room = call.params.get("jw_id").hashCode() & 0x7fffffffL; // the same room for each call of a group
                String url = System.getProperty("janus.url", "http://127.0.0.1:8088/janus/");
                String session = url + janus(url, "{\"janus\":\"create\",\"transaction\":\"s\"}")
                        .getAsJsonObject("data").get("id").getAsString();
                String handle = session + "/" + janus(session, "{\"janus\":\"attach\",\"plugin\":\"janus.plugin.audiobridge\","
                        + "\"transaction\":\"a\"}").getAsJsonObject("data").get("id").getAsString();
                JsonObject created = janus(handle, "{\"janus\":\"message\",\"transaction\":\"c\",\"body\":"
                        + "{\"request\":\"create\",\"room\":" + room + "}}").getAsJsonObject("plugindata").getAsJsonObject("data");
                janus(session, "{\"janus\":\"destroy\",\"transaction\":\"d\"}");
                JsonObject o = new JsonObject();
                if (created.has("error_code") && created.get("error_code").getAsInt() != 486) { // 486: the room is there
                    o.addProperty("status", "error");
                    o.addProperty("error", created.get("error").getAsString());
                    return o;
                }
                o.addProperty("status", "success");
                JsonObject message = new JsonObject();
                message.addProperty("room", room);
                o.add("message", message);
                return o;
            }
        });
        final Api login = openApis.get("/api2/account/login");
        openApis.put("/api2/account/login", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                JsonObject o = login.answer(call);
                JsonObject status = o.getAsJsonObject("JMStatus");
                if (status.has("access_token")) {
                    String token = status.get("access_token").getAsString();
                    String uid = store.sessionUser(token);
                    writeXmppAccount(uid, token);
                    sendArticles(uid);
                }
                return o;
            }
        });
        apis.put("/api2/notice/read", new Api() {
            @Override
            public JsonObject answer(Call call) {
                String id = "all".equals(call.params.get("type")) ? "all" : call.params.get("id");
                synchronized (ChatApi.this) {
                    if (!readNotices.containsKey(call.uid)) {
                        readNotices.put(call.uid, new HashSet<String>());
                    }
                    readNotices.get(call.uid).add(id);
                }
                return BackendServer.status(0);
            }
        });
        for (String path : new String[] { "/api2/pubaccount/subscribe", "/api2/pubaccount/sub" }) {
            after(path, new After() {
                void run(Call call, JsonObject answer) throws Store.StoreException {
                    sendArticles(call.uid);
                }
            });
        }
        after("/api2/task/create", new After() {
            void run(Call call, JsonObject answer) {
                JsonObject task = answer.getAsJsonObject("JMTask");
                for (JsonElement u : task.getAsJsonArray("accepts")) {
                    notice(Store.str(u.getAsJsonObject(), "id"), call, "jw_app_task", Store.str(task, "id"), 7,
                            "assigned you a task: " + Store.str(task, "name"));
                }
            }
        });
        after("/api2/comments/comment", new After() {
            void run(Call call, JsonObject answer) {
                if ("jw_app_as".equals(call.params.get("app_type"))) {
                    String author;
                    synchronized (store) {
                        author = Store.str(store.stream(call.params.get("app_id")), "user");
                    }
                    notice(author, call, "jw_app_as", call.params.get("app_id"), 2,
                            "commented on your post: " + call.params.get("content"));
                }
            }
        });
        after("/api2/as/post", new After() {
            void run(Call call, JsonObject answer) {
                JsonObject post = answer.getAsJsonObject("JMActiveStream");
                for (JsonElement u : post.getAsJsonArray("contain_info")) {
                    notice(Store.str(u.getAsJsonObject(), "id"), call, "jw_app_as", Store.str(post, "id"), 2,
                            "mentioned you in a post");
                }
            }
        });
        after("/api2/mail/share", new After() {
            void run(Call call, JsonObject answer) {
                for (JsonElement o : new JsonParser().parse(call.params.get("share_objs")).getAsJsonArray()) {
                    if ("jw_n_user".equals(Store.str(o.getAsJsonObject(), "type"))) {
                        notice(Store.str(o.getAsJsonObject(), "id"), call, "jw_app_joymail", call.params.get("im_id"), 15,
                                "shared a mail with you");
                    }
                }
            }
        });
    }

    /** What runs after a call that succeeded, with its answer. */
    private abstract static class After {
        abstract void run(Call call, JsonObject answer) throws Store.StoreException;
    }

    private void after(String path, final After after) {
        final Api api = apis.get(path);
        apis.put(path, new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                JsonObject o = api.answer(call);
                if (!o.has("errcode")) {
                    after.run(call, o);
                }
                return o;
            }
        });
    }

    // ---------------------------------------------------------------- notices and articles

    /** Sends uid a system notice of what the caller did (app_type, app_id and key say what opens it). */
    private void notice(String uid, Call call, String appType, String appId, int key, String what) {
        JsonObject n = new JsonObject();
        synchronized (store) {
            if (uid == null || uid.equals(call.uid) || store.user(uid) == null) {
                return;
            }
            n.addProperty("id", store.newId("n"));
            n.add("author", store.userJson(call.uid));
        }
        String content = Store.str(n.getAsJsonObject("author"), "name") + " " + what;
        n.addProperty("key", key);
        n.addProperty("domain_id", call.domainId);
        n.addProperty("created_at", System.currentTimeMillis() / 1000);
        n.addProperty("content", content);
        n.addProperty("app_type", appType);
        n.addProperty("app_id", appId);
        n.addProperty("read_flag", 0);
        send(uid, "system", content, payload("notication", n));
    }

    /** Sends uid the articles it has not had of the public accounts it follows (or cannot unfollow) and of the app accounts. */
    private synchronized void sendArticles(String uid) throws Store.StoreException {
        Call call = new Call();
        call.uid = uid;
        call.domainId = store.domainFor(uid, null);
        call.path = "/api2/pubaccount/list";
        for (JsonElement e : apis.get(call.path).answer(call).getAsJsonArray("JMSubscriptions")) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("sub_type").getAsInt() != 1 || account.get("isfollow").getAsInt() == 1) {
                JsonArray news = new JsonArray();
                for (JsonObject a : unsent(uid, Store.str(account, "id"))) {
                    JsonObject article = new JsonObject();
                    for (String key : new String[] { "id", "name", "summary" }) {
                        article.addProperty(key, Store.str(a, key));
                    }
                    article.add("updated_at", a.get("published"));
                    JsonObject preview = new JsonObject();
                    preview.addProperty("url", "/image/cover/" + Store.str(account, "id"));
                    preview.addProperty("width", 320);
                    preview.addProperty("height", 180);
                    JsonObject attachment = new JsonObject();
                    attachment.add("preview", preview);
                    article.add("attachment", attachment);
                    news.add(article);
                }
                if (news.size() > 0) {
                    JsonObject n = new JsonObject();
                    n.addProperty("id", Store.str(account, "id"));
                    n.addProperty("name", Store.str(account, "name"));
                    n.add("articles", news);
                    send(uid, "pubsub", Store.str(news.get(0).getAsJsonObject(), "name"),
                            payload("pubsub", account(Store.str(account, "id"), "news", n)));
                }
            }
        }
        for (JsonElement e : store.subscriptionsJson(call.domainId, true)) {
            String account = Store.str(e.getAsJsonObject(), "id");
            for (JsonObject a : unsent(uid, account)) {
                JsonObject m = new JsonObject();
                m.addProperty("name", Store.str(a, "name"));
                m.addProperty("description", Store.str(a, "summary"));
                m.addProperty("url", baseUrl + "/api2/subscribe/articleview?id=" + Store.str(a, "id") + "&type=1");
                m.addProperty("creator_id", Store.str(a, "author"));
                m.add("created_at", a.get("published"));
                send(uid, "app", Store.str(a, "name"), payload("app", account(account, "notice", m)));
            }
        }
        flush(uid);
    }

    /** The articles of an account not yet sent to uid, now counted as sent. */
    private List<JsonObject> unsent(String uid, String account) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (!sentArticles.containsKey(uid)) {
            sentArticles.put(uid, new HashSet<String>());
        }
        if (articles.has(account)) {
            for (JsonElement a : articles.getAsJsonArray(account)) {
                if (sentArticles.get(uid).add(Store.str(a.getAsJsonObject(), "id"))) {
                    list.add(a.getAsJsonObject());
                }
            }
        }
        return list;
    }

    /** An account's message as JsonExtensionHandler reads it: the account and the kind, with the content under the kind. */
    private static JsonObject account(String id, String kind, JsonObject content) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", kind);
        o.add(kind, content);
        return o;
    }

    /** The JSON of the app's json extension: {"type": type, type: content}. */
    private static JsonObject payload(String type, JsonObject content) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.add(type, content);
        return o;
    }

    /** Sends uid a chat message from sender@APP_HOST with this body and json extension (now or at the first login). */
    private synchronized void send(String uid, String sender, String body, JsonObject json) {
        if (!outbox.containsKey(uid)) {
            outbox.put(uid, new ArrayList<String>());
        }
        outbox.get(uid).add("<message type='chat' from='" + sender + "@" + APP_HOST + "' to='" + uid + "@" + XMPP_DOMAIN
                + "'><body>" + xml(body) + "</body><json xmlns='urn:xmpp:json:0'>" + xml(json.toString()) + "</json></message>");
        flush(uid);
    }

    /** Sends what uid is still to get, once uid has an XMPP account (prosody keeps it while uid is offline). */
    private synchronized void flush(String uid) {
        List<String> list = outbox.get(uid);
        while (list != null && !list.isEmpty() && accountFile(uid).exists() && write(list.get(0))) {
            list.remove(0);
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- the app host component (XEP-0114)

    /** Writes a stanza to prosody as the app host, connecting first when not (or no longer) connected. */
    private boolean write(String stanza) {
        int port = Integer.parseInt(System.getProperty("xmpp.component.port", "5347"));
        try {
            if (socket == null || socket.isClosed() || port != socketPort) {
                connect(port);
            }
            out.write(stanza);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void connect(int port) throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        final Socket s = new Socket();
        try {
            handshake(s, port);
        } catch (IOException e) {
            s.close();
            throw e;
        }
        socket = s;
        socketPort = port;
    }

    private void handshake(final Socket s, int port) throws IOException {
        s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
        s.setSoTimeout(5000);
        out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        final Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
        out.write("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
                + APP_HOST + "'>");
        out.flush();
        Matcher id = Pattern.compile(" id=['\"]([^'\"]+)").matcher(readTag(in, "<stream:stream"));
        if (!id.find()) {
            throw new IOException("no stream id");
        }
        out.write("<handshake>" + sha1(id.group(1) + SECRET) + "</handshake>");
        out.flush();
        readTag(in, "<handshake");
        s.setSoTimeout(0);
        Thread reader = new Thread("app host component") {
            @Override
            public void run() {
                try {
                    while (in.read() >= 0) {
                        // what prosody sends the app host is not answered
                    }
                } catch (IOException e) {
                    // closed
                }
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    /** Reads up to the end of the tag that starts with start; a stream error instead fails. */
    private static String readTag(Reader in, String start) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c >= 0; c = in.read()) {
            sb.append((char) c);
            if (c == '>' && sb.indexOf(start) >= 0) {
                return sb.substring(sb.indexOf(start));
            }
            if (c == '>' && sb.indexOf("<stream:error") >= 0) {
                throw new IOException("prosody refused the app host: " + sb);
            }
        }
        throw new EOFException();
    }

    private static String sha1(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- pages

    /** The page of an article, or of the articles an account sent the caller (newest first); null when there is none. */
    synchronized String page(Call call) {
        String id = call.params.get("id");
        if (call.path.equals("/api2/subscribe/articleview")) {
            for (Map.Entry<String, JsonElement> account : articles.entrySet()) {
                for (JsonElement e : account.getValue().getAsJsonArray()) {
                    JsonObject a = e.getAsJsonObject();
                    if (Store.str(a, "id").equals(id)) {
                        return html(Store.str(a, "name"), "<h1>" + xml(Store.str(a, "name")) + "</h1><p><b>"
                                + xml(Store.str(a, "summary")) + "</b></p><p>" + xml(Store.str(a, "content")) + "</p>");
                    }
                }
            }
            return null;
        }
        if (id == null || !articles.has(id)) {
            return null;
        }
        StringBuilder list = new StringBuilder();
        Set<String> sent = sentArticles.containsKey(call.uid) ? sentArticles.get(call.uid) : new HashSet<String>();
        for (JsonElement e : articles.getAsJsonArray(id)) {
            JsonObject a = e.getAsJsonObject();
            if (sent.contains(Store.str(a, "id"))) {
                list.insert(0, "<li><a href=\"/api2/subscribe/articleview?id=" + Store.str(a, "id") + "&amp;type=1&amp;access_token="
                        + call.token + "\">" + xml(Store.str(a, "name")) + "</a><br>" + xml(Store.str(a, "summary")) + "</li>");
            }
        }
        return html("Messages", "<ul>" + list + "</ul>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + xml(title) + "</title></head><body>" + body
                + "</body></html>";
    }
}
