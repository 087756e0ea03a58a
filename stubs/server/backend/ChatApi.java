/*
 * Backend replacement: the chat side of the server. At each login it writes the user's XMPP account
 * (password = the new session token, as the app's XMPPService logs in) into the data store of the XMPP
 * server (prosody, internal_plain, stubs/prosody/prosody.cfg.lua), under the directory named by the
 * system property "xmpp.dir" (default target/prosody). It also keeps which system notices each user
 * has read ("/api2/notice/read?id=" one notice, "?type=all" all of them). Its group voice gateway
 * ("/gateway/room?jw_id=") creates the group's AudioBridge room on the voice gateway (janus, at the system
 * property "janus.url") and answers the room's number.
 */
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import backend.BackendServer.Api;
import backend.BackendServer.Call;

public class ChatApi
{
    /** The XMPP domain the app uses (Config.IM_DOMAIN). */
    public static final String XMPP_DOMAIN = "im.example";

    /** The chat calls of each server's store, for tests that check what was stored. */
    private static final Map<Store, ChatApi> BY_STORE = new java.util.WeakHashMap<Store, ChatApi>();

    public static synchronized ChatApi of(Store store) {
        return BY_STORE.get(store);
    }

    private final Map<String, Set<String>> readNotices = new HashMap<String, Set<String>>(); // uid -> notice ids, "all"

    private final Store store;

    ChatApi(Store store) {
        this.store = store;
        synchronized (ChatApi.class) {
            BY_STORE.put(store, this);
        }
    }

    /** The notices a user has marked read ("all" once all were). */
    public synchronized Set<String> readNotices(String uid) {
        Set<String> ids = readNotices.get(uid);
        return (ids == null) ? new HashSet<String>() : new HashSet<String>(ids);
    }

    /** Writes (or replaces) the XMPP account uid@XMPP_DOMAIN with this password. */
    static void writeXmppAccount(String uid, String password) {
        File dir = new File(System.getProperty("xmpp.dir", "target/prosody"), "data/" + encode(XMPP_DOMAIN) + "/accounts");
        String lua = "return {\n\t[\"password\"] = \"" + password + "\";\n};\n";
        try {
            Files.createDirectories(dir.toPath());
            Files.write(new File(dir, encode(uid) + ".dat").toPath(), lua.getBytes(StandardCharsets.UTF_8));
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

    void register(Map<String, Api> apis, Map<String, Api> openApis) {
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
                    writeXmppAccount(store.sessionUser(token), token);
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
    }
}
