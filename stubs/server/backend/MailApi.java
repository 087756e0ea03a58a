/*
 * Backend replacement: the mail calls ("/api2/mail/..."): the user's mail account and signature,
 * tags, the boxes (inbox, sent, drafts, starred, trash, snoozed, done, a tag) listed by conversation,
 * one conversation with its messages and comments, sending, replying and drafts, and the flags of a
 * conversation (read, star, done, snooze, trash, tag, share). Mail between users of the network is
 * delivered to their boxes; mail from outside waits in "incoming" until the user's account syncs.
 * Seed: seed-mail.json beside seed.json.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer.Api;
import backend.BackendServer.Call;

public class MailApi
{
    /** The mail calls of each server's store, for tests that check what was stored. */
    private static final Map<Store, MailApi> BY_STORE = new java.util.WeakHashMap<Store, MailApi>();

    public static synchronized MailApi of(Store store) {
        return BY_STORE.get(store);
    }

    /** The boxes of /api2/mail/all, by the app's "type". */
    public static final int INBOX = 1, SENT = 2, DRAFTS = 3, STARRED = 4, TRASH = 5, SNOOZED = 7, DONE = 8;

    private static final String[] TAG_COLORS = { "AA7262", "F23E36", "FB7549", "FBAB59", "80CD59", "51D496",
            "2CA569", "A1C7E5", "4F8AE1", "9CA0F9", "F293B2" };

    private final Store store;
    private final Map<String, JsonObject> settings = new HashMap<String, JsonObject>();        // uid -> account
    private final Map<String, List<JsonObject>> categories = new HashMap<String, List<JsonObject>>();
    private final Map<String, Map<String, String>> rules = new HashMap<String, Map<String, String>>(); // uid -> sender e-mail -> tag
    private final Map<String, JsonObject> conversations = new LinkedHashMap<String, JsonObject>(); // im_id -> {members, comments}
    private final List<JsonObject> messages = new ArrayList<JsonObject>();
    private final Map<String, JsonObject> state = new HashMap<String, JsonObject>();            // uid/im_id -> flags
    private final Set<String> read = new HashSet<String>();                                     // uid/message id
    private final List<JsonObject> drafts = new ArrayList<JsonObject>();
    private final Map<String, List<JsonObject>> incoming = new HashMap<String, List<JsonObject>>();
    private int lastId = 100;

    MailApi(Store store) {
        this.store = store;
        synchronized (MailApi.class) {
            BY_STORE.put(store, this);
        }
        JsonObject seed = store.areaSeed("mail");
        try {
            if (seed != null) {
                loadSeed(seed);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed(JsonObject seed) throws IOException {
        long now = now();
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("settings").entrySet()) {
            JsonObject s = e.getValue().getAsJsonObject();
            s.addProperty("issetting", 1);
            settings.put(e.getKey(), s);
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("categories").entrySet()) {
            categories.put(e.getKey(), objects(e.getValue().getAsJsonArray()));
        }
        for (JsonObject c : objects(seed.getAsJsonArray("conversations"))) {
            String imId = Store.str(c, "im_id");
            JsonObject conv = newConversation(imId);
            for (JsonObject m : objects(c.getAsJsonArray("messages"))) {
                JsonObject from = address(m.get("from"));
                JsonArray to = addresses(m.get("to"));
                JsonObject msg = message(Store.str(m, "id"), imId, from, to, addresses(m.get("cc")),
                        new JsonArray(), Store.str(m, "subject"), Store.str(m, "content"),
                        seedFiles(Store.str(from, "uid") != null ? from : to.get(0).getAsJsonObject(),
                                m.getAsJsonArray("attachments")));
                msg.addProperty("created_at", now - 60L * m.get("minutes_ago").getAsLong());
                messages.add(msg);
                addMembers(conv, msg);
            }
        }
        for (Map.Entry<String, JsonElement> u : seed.getAsJsonObject("state").entrySet()) {
            for (Map.Entry<String, JsonElement> c : u.getValue().getAsJsonObject().entrySet()) {
                JsonObject flags = c.getValue().getAsJsonObject();
                if (flags.has("snoozed_minutes")) {
                    flags.addProperty("snoozed_at", now + 60L * flags.remove("snoozed_minutes").getAsLong());
                }
                state.put(u.getKey() + "/" + c.getKey(), flags);
            }
        }
        for (Map.Entry<String, JsonElement> u : seed.getAsJsonObject("read").entrySet()) {
            for (JsonElement id : u.getValue().getAsJsonArray()) {
                read.add(u.getKey() + "/" + id.getAsString());
            }
        }
        for (JsonObject d : objects(seed.getAsJsonArray("drafts"))) {
            JsonObject draft = message(Store.str(d, "id"), null, address(d.get("owner")), addresses(d.get("to")),
                    addresses(d.get("cc")), new JsonArray(), Store.str(d, "subject"), Store.str(d, "content"), new JsonArray());
            draft.addProperty("created_at", now - 60L * d.get("minutes_ago").getAsLong());
            drafts.add(draft);
        }
        for (Map.Entry<String, JsonElement> u : seed.getAsJsonObject("incoming").entrySet()) {
            incoming.put(u.getKey(), objects(u.getValue().getAsJsonArray()));
        }
    }

    private static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (a != null) {
            for (JsonElement e : a) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** A seed address: a user id, or {name, email} outside the network. */
    private static JsonObject address(JsonElement e) {
        if (e.isJsonObject()) {
            return e.getAsJsonObject();
        }
        JsonObject a = new JsonObject();
        a.addProperty("uid", e.getAsString());
        return a;
    }

    private static JsonArray addresses(JsonElement list) {
        JsonArray a = new JsonArray();
        if (list != null) {
            for (JsonElement e : list.getAsJsonArray()) {
                a.add(address(e));
            }
        }
        return a;
    }

    /** Stores the seed attachments of a message as files of a user of the network (its sender, else its first recipient). */
    private JsonArray seedFiles(JsonObject owner, JsonArray list) throws IOException {
        JsonArray ids = new JsonArray();
        String uid = Store.str(owner, "uid");
        for (JsonObject f : objects(list)) {
            try {
                JsonObject file = store.addFile(uid, store.domainFor(uid, null), Store.str(f, "name"),
                        Store.str(f, "text").getBytes(StandardCharsets.UTF_8), "jw_app_joymail", null, null, null);
                ids.add(Store.str(file, "id"));
            } catch (Store.StoreException e) {
                throw new IOException("seed-mail.json: " + e.getMessage());
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- records

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String newId(String prefix) {
        lastId++;
        return prefix + lastId;
    }

    private JsonObject newConversation(String imId) {
        JsonObject c = new JsonObject();
        c.addProperty("im_id", imId);
        c.add("members", new JsonArray());
        c.add("comments", new JsonArray());
        conversations.put(imId, c);
        return c;
    }

    private static JsonObject message(String id, String imId, JsonObject from, JsonArray to, JsonArray cc, JsonArray bcc,
            String subject, String content, JsonArray attachments) {
        JsonObject m = new JsonObject();
        m.addProperty("id", id);
        m.addProperty("im_id", imId);
        m.add("from", from);
        m.add("to", to);
        m.add("cc", cc);
        m.add("bcc", bcc);
        m.addProperty("subject", subject);
        m.addProperty("content", content == null ? "" : content);
        m.add("attachments", attachments);
        m.addProperty("created_at", now());
        return m;
    }

    /** Makes the sender and every addressed user of the network members of the conversation. */
    private static void addMembers(JsonObject conv, JsonObject msg) {
        List<String> members = Store.strings(conv, "members");
        for (String key : new String[] { "from", "to", "cc", "bcc" }) {
            JsonArray list = msg.get(key).isJsonArray() ? msg.getAsJsonArray(key) : single(msg.getAsJsonObject(key));
            for (JsonObject a : objects(list)) {
                String uid = Store.str(a, "uid");
                if (uid != null && !members.contains(uid)) {
                    members.add(uid);
                    conv.getAsJsonArray("members").add(uid);
                }
            }
        }
    }

    private static JsonArray single(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private JsonObject flags(String uid, String imId) {
        String key = uid + "/" + imId;
        if (!state.containsKey(key)) {
            state.put(key, new JsonObject());
        }
        return state.get(key);
    }

    private static int flag(JsonObject flags, String key) {
        return flags.has(key) && !flags.get(key).isJsonNull() ? flags.get(key).getAsInt() : 0;
    }

    private static long time(JsonObject flags, String key) {
        return flags.has(key) && !flags.get(key).isJsonNull() ? flags.get(key).getAsLong() : 0;
    }

    /** The messages of a conversation, newest first. */
    private List<JsonObject> messagesOf(String imId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject m : messages) {
            if (imId.equals(Store.str(m, "im_id"))) {
                list.add(m);
            }
        }
        Collections.sort(list, NEWEST_FIRST);
        return list;
    }

    private static final Comparator<JsonObject> NEWEST_FIRST = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject a, JsonObject b) {
            return Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong());
        }
    };

    private static boolean from(JsonObject msg, String uid) {
        return uid.equals(Store.str(msg.getAsJsonObject("from"), "uid"));
    }

    /** A conversation uid may see: a member's, not emptied from the trash. */
    private JsonObject conversation(String uid, String imId) {
        JsonObject c = (imId == null) ? null : conversations.get(imId);
        if (c == null || !Store.strings(c, "members").contains(uid) || flag(flags(uid, imId), "purged") == 1) {
            return null;
        }
        return c;
    }

    /** The box a conversation is in for uid (the app's "type"). */
    private int box(String uid, String imId) {
        JsonObject f = flags(uid, imId);
        if (flag(f, "removed") == 1) {
            return TRASH;
        }
        if (flag(f, "done") == 1) {
            return DONE;
        }
        if (time(f, "snoozed_at") > now()) {
            return SNOOZED;
        }
        for (JsonObject m : messagesOf(imId)) {
            if (!from(m, uid)) {
                return INBOX;
            }
        }
        return SENT;
    }

    /** Whether uid's conversation belongs in the list of a box (type) or of a tag (category). */
    private boolean inList(String uid, String imId, int type, String category) {
        JsonObject f = flags(uid, imId);
        int box = box(uid, imId);
        if (category != null) {
            return category.equals(Store.str(f, "category")) && (box == INBOX || box == SENT);
        }
        switch (type) {
            case INBOX:
                return box == INBOX && Store.str(f, "category") == null;
            case SENT:
                if (box == TRASH) {
                    return false;
                }
                for (JsonObject m : messagesOf(imId)) {
                    if (from(m, uid)) {
                        return true;
                    }
                }
                return false;
            case STARRED:
                return box != TRASH && flag(f, "star") == 1;
            default:
                return box == type;
        }
    }

    // ---------------------------------------------------------------- JSON as the app reads it

    /** An address as a JMUser: the user of the network, or the outside address ("unreg_user"). */
    private JsonObject person(JsonObject a) {
        String uid = Store.str(a, "uid");
        if (uid != null && store.hasUser(uid)) {
            return store.userJson(uid);
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.str(a, "email"));
        o.addProperty("name", Store.str(a, "name") != null ? Store.str(a, "name") : Store.str(a, "email"));
        o.addProperty("email", Store.str(a, "email"));
        o.addProperty("type", "unreg_user");
        return o;
    }

    private JsonArray people(JsonArray list) {
        JsonArray a = new JsonArray();
        for (JsonObject x : objects(list)) {
            a.add(person(x));
        }
        return a;
    }

    private JsonArray attachments(JsonObject msg) {
        JsonArray a = new JsonArray();
        for (JsonElement id : msg.getAsJsonArray("attachments")) {
            JsonObject f = store.file(id.getAsString());
            if (f != null) {
                a.add(store.fileJson(f));
            }
        }
        return a;
    }

    private static String text(String html) {
        return (html == null) ? "" : html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
    }

    private JsonArray commentsJson(JsonObject conv) {
        JsonArray a = new JsonArray();
        for (JsonObject c : objects(conv.getAsJsonArray("comments"))) {
            a.add(commentJson(c));
        }
        return a;
    }

    private JsonObject commentJson(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.str(c, "id"));
        o.addProperty("content", Store.str(c, "content"));
        o.add("user", store.userJson(Store.str(c, "user")));
        o.addProperty("created_at", c.get("created_at").getAsLong());
        return o;
    }

    private JsonArray membersJson(JsonObject conv) {
        JsonArray a = new JsonArray();
        for (String uid : Store.strings(conv, "members")) {
            a.add(store.userJson(uid));
        }
        return a;
    }

    /** One message as uid reads it. */
    private JsonObject messageJson(String uid, JsonObject msg, int type) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.str(msg, "id"));
        o.addProperty("im_id", Store.str(msg, "im_id"));
        o.addProperty("subject", Store.str(msg, "subject"));
        o.addProperty("content", Store.str(msg, "content"));
        o.addProperty("text", text(Store.str(msg, "content")));
        o.add("sender", single(person(msg.getAsJsonObject("from"))));
        o.add("recipient", people(msg.getAsJsonArray("to")));
        o.add("cc", people(msg.getAsJsonArray("cc")));
        o.add("bcc", from(msg, uid) ? people(msg.getAsJsonArray("bcc")) : new JsonArray());
        JsonArray files = attachments(msg);
        o.add("attaches_list", files);
        o.addProperty("attaches_num", files.size());
        o.addProperty("attach_flag", files.size() > 0 ? 1 : 0);
        o.addProperty("read_flag", (from(msg, uid) || read.contains(uid + "/" + Store.str(msg, "id"))) ? 1 : 0);
        o.addProperty("emails_num", 1);
        o.addProperty("type", type);
        o.addProperty("created_at", msg.get("created_at").getAsLong());
        o.addProperty("updated_at", msg.get("created_at").getAsLong());
        return o;
    }

    /** A conversation as a row of a list: its newest message with the counts and flags of the whole. */
    private JsonObject summaryJson(String uid, JsonObject conv) {
        String imId = Store.str(conv, "im_id");
        List<JsonObject> list = messagesOf(imId);
        int type = box(uid, imId);
        JsonObject o = messageJson(uid, list.get(0), type);
        int unread = 0;
        for (JsonObject m : list) {
            if (!from(m, uid) && !read.contains(uid + "/" + Store.str(m, "id"))) {
                unread++;
            }
        }
        JsonObject f = flags(uid, imId);
        o.addProperty("emails_num", list.size());
        o.addProperty("unread_num", unread);
        o.addProperty("read_flag", unread == 0 ? 1 : 0);
        o.addProperty("star", flag(f, "star"));
        o.addProperty("snoozed_at", time(f, "snoozed_at"));
        o.addProperty("remove_flag", flag(f, "removed"));
        o.addProperty("comments_num", conv.getAsJsonArray("comments").size());
        o.add("share_objs", membersJson(conv));
        o.addProperty("created_at", list.get(list.size() - 1).get("created_at").getAsLong());
        return o;
    }

    /** A conversation with all its messages (newest first), each carrying the comments. */
    private JsonObject conversationJson(String uid, JsonObject conv) {
        JsonObject o = summaryJson(uid, conv);
        JsonArray list = new JsonArray();
        JsonArray comments = commentsJson(conv);
        for (JsonObject m : messagesOf(Store.str(conv, "im_id"))) {
            JsonObject x = messageJson(uid, m, o.get("type").getAsInt());
            x.add("comments", comments);
            x.addProperty("comments_num", comments.size());
            list.add(x);
        }
        o.add("list", list);
        o.add("comments", comments);
        return o;
    }

    private JsonObject draftJson(JsonObject d) {
        String uid = Store.str(d.getAsJsonObject("from"), "uid");
        JsonObject o = messageJson(uid, d, DRAFTS);
        if (o.get("im_id").isJsonNull()) {
            o.addProperty("im_id", Store.str(d, "id"));
        }
        o.addProperty("unread_num", 0);
        o.add("share_objs", single(store.userJson(uid)));
        return o;
    }

    private JsonObject settingJson(String uid) {
        JsonObject s = settings.get(uid);
        JsonObject o = new JsonObject();
        o.addProperty("id", uid);
        if (s == null) {
            o.addProperty("user", Store.str(store.user(uid), "email"));
            o.addProperty("issetting", 0);
            o.addProperty("status", 0);
            return o;
        }
        for (String key : new String[] { "user", "password", "smtp", "pop3", "signature" }) {
            o.addProperty(key, Store.str(s, key));
        }
        for (String key : new String[] { "port", "sport", "ssl_mode", "status", "issetting", "save_backup" }) {
            o.addProperty(key, flag(s, key));
        }
        return o;
    }

    private List<JsonObject> categoriesOf(String uid) {
        if (!categories.containsKey(uid)) {
            categories.put(uid, new ArrayList<JsonObject>());
        }
        return categories.get(uid);
    }

    private JsonObject category(String uid, String id) {
        for (JsonObject c : categoriesOf(uid)) {
            if (Store.str(c, "id").equals(id)) {
                return c;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the boxes

    /** The conversations (or drafts) of a box or tag that match the search text, newest first. */
    private List<JsonObject> listOf(String uid, int type, String category, String search) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (type == DRAFTS && category == null) {
            for (JsonObject d : drafts) {
                if (from(d, uid)) {
                    list.add(draftJson(d));
                }
            }
        } else {
            for (JsonObject c : conversations.values()) {
                String imId = Store.str(c, "im_id");
                if (conversation(uid, imId) != null && inList(uid, imId, type, category)) {
                    list.add(summaryJson(uid, c));
                }
            }
        }
        if (search != null && search.trim().length() > 0) {
            String s = search.trim().toLowerCase();
            List<JsonObject> found = new ArrayList<JsonObject>();
            for (JsonObject m : list) {
                JsonObject sender = m.getAsJsonArray("sender").get(0).getAsJsonObject();
                String hay = (Store.str(m, "subject") + " " + Store.str(m, "text") + " " + Store.str(sender, "name")
                        + " " + Store.str(sender, "email")).toLowerCase();
                if (hay.contains(s)) {
                    found.add(m);
                }
            }
            list = found;
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("updated_at").getAsLong(), a.get("updated_at").getAsLong());
            }
        });
        return list;
    }

    private synchronized JsonObject all(Call call) {
        int type = BackendServer.intParam(call, "type", INBOX);
        int pageNo = BackendServer.intParam(call, "pageno", 0);
        int pageSize = BackendServer.intParam(call, "pagesize", 200);
        List<JsonObject> list = listOf(call.uid, type, call.params.get("category"), call.params.get("searchstr"));
        JsonArray page = new JsonArray();
        for (int i = pageNo * pageSize; i >= 0 && i < Math.min(list.size(), (pageNo + 1) * pageSize); i++) {
            page.add(list.get(i));
        }
        JsonObject o = BackendServer.withMd5(call, "JMmails", page);
        JsonObject s = o.getAsJsonObject("JMStatus");
        s.addProperty("pageno", pageNo);
        s.addProperty("pagesize", pageSize);
        s.addProperty("total_num", list.size());
        return o;
    }

    private synchronized JsonObject boxinfo(Call call) {
        String uid = call.uid;
        JsonObject b = new JsonObject();
        b.addProperty("inboxcount", listOf(uid, INBOX, null, null).size());
        b.addProperty("sentcount", listOf(uid, SENT, null, null).size());
        b.addProperty("draftcount", listOf(uid, DRAFTS, null, null).size());
        b.addProperty("markedcount", listOf(uid, STARRED, null, null).size());
        b.addProperty("deletecount", listOf(uid, TRASH, null, null).size());
        b.addProperty("snoozedcount", listOf(uid, SNOOZED, null, null).size());
        b.addProperty("donecount", listOf(uid, DONE, null, null).size());
        JsonArray tags = new JsonArray();
        for (JsonObject c : categoriesOf(uid)) {
            JsonObject t = c.deepCopy();
            t.addProperty("count", listOf(uid, 0, Store.str(c, "id"), null).size());
            tags.add(t);
        }
        b.add("mailtags", tags);
        JsonObject o = BackendServer.status(0);
        o.add("JMMailbox", b);
        return o;
    }

    // ---------------------------------------------------------------- acting on conversations

    /** The im_id parameter: one id, or a JSON array of ids. */
    private static List<String> ids(String param) {
        List<String> list = new ArrayList<String>();
        if (param == null || param.trim().length() == 0) {
            return list;
        }
        if (param.trim().startsWith("[")) {
            for (JsonElement e : new JsonParser().parse(param).getAsJsonArray()) {
                list.add(e.getAsString());
            }
        } else {
            list.add(param.trim());
        }
        return list;
    }

    /** The conversations named by im_id that uid may see; none is an error. */
    private List<String> conversationsOf(Call call) throws Store.StoreException {
        List<String> list = new ArrayList<String>();
        try {
            for (String id : ids(call.params.get("im_id"))) {
                if (conversation(call.uid, id) != null) {
                    list.add(id);
                }
            }
        } catch (RuntimeException e) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad im_id");
        }
        if (list.isEmpty()) {
            throw new Store.StoreException(Store.ERR_NO_ITEM, "no such mail");
        }
        return list;
    }

    /** Sets flags on the conversations named by im_id. */
    private synchronized JsonObject setFlags(Call call, Object... keysAndValues) throws Store.StoreException {
        for (String imId : conversationsOf(call)) {
            JsonObject f = flags(call.uid, imId);
            for (int i = 0; i < keysAndValues.length; i += 2) {
                Object v = keysAndValues[i + 1];
                if (v == null) {
                    f.remove((String) keysAndValues[i]);
                } else if (v instanceof String) {
                    f.addProperty((String) keysAndValues[i], (String) v);
                } else {
                    f.addProperty((String) keysAndValues[i], (Number) v);
                }
            }
        }
        return BackendServer.status(0);
    }

    private synchronized JsonObject readAll(Call call) throws Store.StoreException {
        for (String imId : conversationsOf(call)) {
            for (JsonObject m : messagesOf(imId)) {
                read.add(call.uid + "/" + Store.str(m, "id"));
            }
        }
        return BackendServer.status(0);
    }

    private synchronized JsonObject readOne(Call call) throws Store.StoreException {
        String imId = conversationsOf(call).get(0);
        for (JsonObject m : messagesOf(imId)) {
            if (Store.str(m, "id").equals(call.params.get("id"))) {
                read.add(call.uid + "/" + Store.str(m, "id"));
                return BackendServer.status(0);
            }
        }
        throw new Store.StoreException(Store.ERR_NO_ITEM, "no such mail");
    }

    private synchronized JsonObject snooze(Call call) throws Store.StoreException {
        long time;
        try {
            time = Long.parseLong(call.params.get("time"));
        } catch (NumberFormatException e) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad time");
        }
        if (time <= now()) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "the time has passed");
        }
        return setFlags(call, "snoozed_at", time, "done", null);
    }

    private synchronized JsonObject move(Call call, boolean toInbox) throws Store.StoreException {
        if (toInbox) {
            return setFlags(call, "category", null, "done", null, "removed", null, "snoozed_at", null);
        }
        String tag = call.params.get("category_id");
        if (category(call.uid, tag) == null) {
            throw new Store.StoreException(Store.ERR_NO_ITEM, "no such tag");
        }
        return setFlags(call, "category", tag);
    }

    private synchronized JsonObject rule(Call call) throws Store.StoreException {
        String email = call.params.get("email");
        String tag = call.params.get("category_id");
        if (email == null || email.length() == 0 || category(call.uid, tag) == null) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "a rule needs an address and a tag");
        }
        if (!rules.containsKey(call.uid)) {
            rules.put(call.uid, new HashMap<String, String>());
        }
        rules.get(call.uid).put(email.toLowerCase(), tag);
        return BackendServer.status(0);
    }

    private synchronized JsonObject setEmpty(Call call) {
        for (JsonObject c : conversations.values()) {
            String imId = Store.str(c, "im_id");
            if (conversation(call.uid, imId) != null && box(call.uid, imId) == TRASH) {
                flags(call.uid, imId).addProperty("purged", 1);
            }
        }
        return BackendServer.status(0);
    }

    private synchronized JsonObject removeDraft(Call call) throws Store.StoreException {
        List<String> ids;
        try {
            ids = ids(call.params.get("id"));
        } catch (RuntimeException e) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad id");
        }
        int removed = 0;
        for (int i = drafts.size() - 1; i >= 0; i--) {
            JsonObject d = drafts.get(i);
            if (from(d, call.uid) && ids.contains(Store.str(d, "id"))) {
                drafts.remove(i);
                removed++;
            }
        }
        if (removed == 0) {
            throw new Store.StoreException(Store.ERR_NO_ITEM, "no such draft");
        }
        return BackendServer.status(0);
    }

    /** Adds the users of share_objs ([{type, id, ...}]) of uid's domain to the conversation. */
    private synchronized JsonObject share(Call call) throws Store.StoreException {
        JsonArray objs;
        try {
            objs = new JsonParser().parse(call.params.get("share_objs")).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad share_objs");
        }
        List<String> domainUsers = new ArrayList<String>();
        for (JsonElement u : store.domainUsersJson(call.domainId)) {
            domainUsers.add(Store.str(u.getAsJsonObject(), "id"));
        }
        for (String imId : conversationsOf(call)) {
            JsonObject conv = conversations.get(imId);
            List<String> members = Store.strings(conv, "members");
            for (JsonObject o : objects(objs)) {
                String id = Store.str(o, "id");
                if ("jw_n_user".equals(Store.str(o, "type")) && domainUsers.contains(id) && !members.contains(id)) {
                    members.add(id);
                    conv.getAsJsonArray("members").add(id);
                }
            }
        }
        return BackendServer.status(0);
    }

    private synchronized JsonObject comment(Call call) throws Store.StoreException {
        String content = call.params.get("content");
        if (content == null || content.trim().length() == 0) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "empty comment");
        }
        JsonObject conv = conversation(call.uid, call.params.get("im_id"));
        if (conv == null) {
            throw new Store.StoreException(Store.ERR_NO_ITEM, "no such mail");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", newId("mc"));
        c.addProperty("user", call.uid);
        c.addProperty("content", content);
        c.addProperty("created_at", now());
        conv.getAsJsonArray("comments").add(c);
        JsonObject o = BackendServer.status(0);
        o.add("JMMailComment", commentJson(c));
        return o;
    }

    private synchronized JsonObject info(Call call) throws Store.StoreException {
        String id = call.params.get("id");
        JsonObject conv = conversation(call.uid, id);
        for (JsonObject m : messages) {
            if (conv == null && Store.str(m, "id").equals(id)) {
                conv = conversation(call.uid, Store.str(m, "im_id"));
            }
        }
        if (conv == null) {
            throw new Store.StoreException(Store.ERR_NO_ITEM, "no such mail");
        }
        JsonObject o = BackendServer.status(0);
        o.add("JMmail", conversationJson(call.uid, conv));
        return o;
    }

    private synchronized JsonObject list(Call call) throws Store.StoreException {
        JsonObject conv = conversation(call.uid, call.params.get("im_id"));
        if (conv == null) {
            throw new Store.StoreException(Store.ERR_NO_ITEM, "no such mail");
        }
        return BackendServer.withMd5(call, "JMmail", conversationJson(call.uid, conv));
    }

    // ---------------------------------------------------------------- sending

    /** The addresses of a form field ([{"email": ...}]): users of the domain by their e-mail, else outside. */
    private JsonArray parseAddresses(Call call, String key) throws Store.StoreException {
        JsonArray out = new JsonArray();
        String json = call.params.get(key);
        if (json == null || json.trim().length() == 0) {
            return out;
        }
        JsonArray in;
        try {
            in = new JsonParser().parse(json).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad " + key);
        }
        for (JsonObject a : objects(in)) {
            String email = Store.str(a, "email");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad address in " + key + ": " + email);
            }
            out.add(addressOf(call.domainId, email));
        }
        return out;
    }

    private JsonObject addressOf(String domainId, String email) {
        JsonObject a = new JsonObject();
        for (JsonElement u : store.domainUsersJson(domainId)) {
            if (email.equalsIgnoreCase(Store.str(u.getAsJsonObject(), "email"))) {
                a.addProperty("uid", Store.str(u.getAsJsonObject(), "id"));
                return a;
            }
        }
        a.addProperty("name", email);
        a.addProperty("email", email);
        return a;
    }

    /** The attaches_list field ([{"id": ...}]): stored files of the domain. */
    private JsonArray parseAttachments(Call call) throws Store.StoreException {
        JsonArray ids = new JsonArray();
        String json = call.params.get("attaches_list");
        if (json == null || json.trim().length() == 0) {
            return ids;
        }
        try {
            for (JsonObject a : objects(new JsonParser().parse(json).getAsJsonArray())) {
                JsonObject f = store.file(Store.str(a, "id"));
                if (f == null) {
                    throw new Store.StoreException(Store.ERR_NO_ITEM, "no such file: " + Store.str(a, "id"));
                }
                ids.add(Store.str(f, "id"));
            }
        } catch (IllegalStateException e) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad attaches_list");
        }
        return ids;
    }

    /**
     * Sends a mail from the caller: to the conversation im_id when replying (the caller must be
     * in it), else to a new one. Users of the network it is addressed to find it in their inbox
     * (or under the tag their rule for the sender names).
     */
    private synchronized JsonObject send(Call call, boolean reply) throws Store.StoreException {
        JsonArray to = parseAddresses(call, "recipient");
        if (to.size() == 0) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "no recipient");
        }
        JsonObject conv;
        if (reply) {
            conv = conversation(call.uid, call.params.get("im_id"));
            if (conv == null) {
                throw new Store.StoreException(Store.ERR_NO_ITEM, "no such mail");
            }
        } else {
            conv = newConversation(newId("t"));
        }
        JsonObject me = new JsonObject();
        me.addProperty("uid", call.uid);
        JsonObject msg = message(newId("m"), Store.str(conv, "im_id"), me, to, parseAddresses(call, "cc"),
                parseAddresses(call, "bcc"), call.params.get("subject"), call.params.get("content"), parseAttachments(call));
        messages.add(msg);
        addMembers(conv, msg);
        String myEmail = Store.str(store.user(call.uid), "email").toLowerCase();
        for (String uid : Store.strings(conv, "members")) {
            if (uid.equals(call.uid)) {
                continue;
            }
            // new mail brings the conversation back to the inbox of the others
            JsonObject f = flags(uid, Store.str(conv, "im_id"));
            f.remove("done");
            f.remove("removed");
            f.remove("snoozed_at");
            f.remove("purged");
            Map<String, String> mine = rules.get(uid);
            if (mine != null && mine.containsKey(myEmail)) {
                f.addProperty("category", mine.get(myEmail));
            }
        }
        JsonObject o = BackendServer.status(0);
        o.getAsJsonObject("JMStatus").addProperty("id", Store.str(msg, "id"));
        return o;
    }

    /** Keeps a draft of the caller (it needs no subject or recipient yet). */
    private synchronized JsonObject draft(Call call) throws Store.StoreException {
        JsonObject me = new JsonObject();
        me.addProperty("uid", call.uid);
        JsonObject d = message(newId("d"), call.params.get("im_id"), me, parseAddresses(call, "recipient"),
                parseAddresses(call, "cc"), parseAddresses(call, "bcc"), call.params.get("subject"),
                call.params.get("content"), parseAttachments(call));
        drafts.add(d);
        JsonObject o = BackendServer.status(0);
        o.getAsJsonObject("JMStatus").addProperty("id", Store.str(d, "id"));
        return o;
    }

    // ---------------------------------------------------------------- account

    private synchronized JsonObject setting(Call call) throws Store.StoreException {
        Map<String, String> p = call.params;
        for (String key : new String[] { "password", "smtp", "pop3" }) {
            if (p.get(key) == null || p.get(key).trim().length() == 0) {
                throw new Store.StoreException(Store.ERR_BAD_FIELD, "missing " + key);
            }
        }
        int port = port(p.get("port"));
        int sport = port(p.get("sport"));
        JsonObject s = settings.containsKey(call.uid) ? settings.get(call.uid) : new JsonObject();
        s.addProperty("user", Store.str(store.user(call.uid), "email"));
        s.addProperty("password", p.get("password"));
        s.addProperty("smtp", p.get("smtp").trim());
        s.addProperty("pop3", p.get("pop3").trim());
        s.addProperty("port", port);
        s.addProperty("sport", sport);
        s.addProperty("ssl_mode", "1".equals(p.get("ssl_mode")) ? 1 : 0);
        s.addProperty("status", "1".equals(p.get("status")) ? 1 : 0);
        s.addProperty("issetting", 1);
        settings.put(call.uid, s);
        return BackendServer.status(0);
    }

    private static int port(String text) throws Store.StoreException {
        try {
            int port = Integer.parseInt(text.trim());
            if (port >= 1 && port <= 65535) {
                return port;
            }
        } catch (RuntimeException e) {
            // falls through to the error
        }
        throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad port: " + text);
    }

    /** Moves the mail waiting on the user's outside server into the inbox: all of it, or one (answered). */
    private synchronized JsonObject sync(Call call, boolean one) throws Store.StoreException {
        JsonObject s = settings.get(call.uid);
        if (s == null || flag(s, "status") != 1) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "no mail account");
        }
        List<JsonObject> waiting = incoming.containsKey(call.uid) ? incoming.get(call.uid) : new ArrayList<JsonObject>();
        int n = one ? Math.min(1, waiting.size()) : waiting.size();
        JsonObject last = null;
        for (int i = 0; i < n; i++) {
            JsonObject w = waiting.remove(0);
            JsonObject me = new JsonObject();
            me.addProperty("uid", call.uid);
            JsonObject conv = newConversation(newId("t"));
            JsonObject msg = message(newId("m"), Store.str(conv, "im_id"), w.getAsJsonObject("from"), single(me),
                    new JsonArray(), new JsonArray(), Store.str(w, "subject"), Store.str(w, "content"), new JsonArray());
            messages.add(msg);
            addMembers(conv, msg);
            last = conv;
        }
        JsonObject o = BackendServer.status(0);
        if (one) {
            if (last != null) {
                o.add("JMmail", summaryJson(call.uid, last));
            }
        } else {
            o.addProperty("JMMailsyncnums", String.valueOf(n));
        }
        return o;
    }

    // ---------------------------------------------------------------- the calls

    void register(Map<String, Api> apis) {
        apis.put("/api2/mail/check", new Api() {
            @Override
            public JsonObject answer(Call call) {
                JsonObject s;
                synchronized (MailApi.this) {
                    s = settingJson(call.uid);
                }
                JsonObject c = new JsonObject();
                c.addProperty("issetting", s.get("issetting").getAsInt());
                c.addProperty("issync", s.get("status").getAsInt());
                JsonObject o = BackendServer.status(0);
                o.add("JMMailcheck", c);
                return o;
            }
        });
        apis.put("/api2/mail/getsetting", new Api() {
            @Override
            public JsonObject answer(Call call) {
                JsonObject o = BackendServer.status(0);
                synchronized (MailApi.this) {
                    o.add("JMmailset", settingJson(call.uid));
                }
                return o;
            }
        });
        apis.put("/api2/mail/setting", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return setting(call);
            }
        });
        apis.put("/api2/mail/signature", new Api() {
            @Override
            public JsonObject answer(Call call) {
                JsonObject o = BackendServer.status(0);
                synchronized (MailApi.this) {
                    JsonObject s = settings.get(call.uid);
                    o.addProperty("JMSign", (s == null || Store.str(s, "signature") == null) ? "" : Store.str(s, "signature"));
                }
                return o;
            }
        });
        apis.put("/api2/mail/addcategory", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                String name = call.params.get("name");
                if (name == null || name.trim().length() == 0) {
                    throw new Store.StoreException(Store.ERR_BAD_FIELD, "empty name");
                }
                JsonObject c = new JsonObject();
                synchronized (MailApi.this) {
                    List<JsonObject> mine = categoriesOf(call.uid);
                    for (JsonObject x : mine) {
                        if (name.trim().equalsIgnoreCase(Store.str(x, "name"))) {
                            throw new Store.StoreException(Store.ERR_BAD_FIELD, "the tag exists");
                        }
                    }
                    c.addProperty("id", newId("c"));
                    c.addProperty("name", name.trim());
                    c.addProperty("color", TAG_COLORS[mine.size() % TAG_COLORS.length]);
                    mine.add(c);
                }
                JsonObject o = BackendServer.status(0);
                JsonObject t = c.deepCopy();
                t.addProperty("count", 0);
                o.add("JMmailcategory", t);
                return o;
            }
        });
        apis.put("/api2/mail/boxinfo", new Api() {
            @Override
            public JsonObject answer(Call call) {
                return boxinfo(call);
            }
        });
        apis.put("/api2/mail/all", new Api() {
            @Override
            public JsonObject answer(Call call) {
                return all(call);
            }
        });
        apis.put("/api2/mail/list", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return list(call);
            }
        });
        apis.put("/api2/mail/info", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return info(call);
            }
        });
        apis.put("/api2/mail/read", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return readOne(call);
            }
        });
        apis.put("/api2/mail/readall", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return readAll(call);
            }
        });
        apis.put("/api2/mail/star", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return setFlags(call, "star", "1".equals(call.params.get("star")) ? 1 : 0);
            }
        });
        apis.put("/api2/mail/complete", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                // type 0 marks done, type 1 takes it back
                return "1".equals(call.params.get("type"))
                        ? setFlags(call, "done", null) : setFlags(call, "done", 1, "snoozed_at", null);
            }
        });
        apis.put("/api2/mail/snooze", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return snooze(call);
            }
        });
        apis.put("/api2/mail/remove", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return setFlags(call, "removed", 1);
            }
        });
        apis.put("/api2/mail/setempty", new Api() {
            @Override
            public JsonObject answer(Call call) {
                return setEmpty(call);
            }
        });
        apis.put("/api2/mail/move", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return move(call, false);
            }
        });
        apis.put("/api2/mail/toinbox", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return move(call, true);
            }
        });
        apis.put("/api2/mail/rule", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return rule(call);
            }
        });
        apis.put("/api2/mail/share", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return share(call);
            }
        });
        apis.put("/api2/mail/comment", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return comment(call);
            }
        });
        apis.put("/api2/mail/send", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return send(call, false);
            }
        });
        apis.put("/api2/mail/reply", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return send(call, true);
            }
        });
        apis.put("/api2/mail/drafe", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return draft(call);
            }
        });
        apis.put("/api2/mail/removedraft", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return removeDraft(call);
            }
        });
        apis.put("/api2/mail/suggest", new Api() {
            @Override
            public JsonObject answer(Call call) {
                String s = call.params.get("s") == null ? "" : call.params.get("s").trim().toLowerCase();
                JsonArray found = new JsonArray();
                for (JsonElement e : store.domainUsersJson(call.domainId)) {
                    JsonObject u = e.getAsJsonObject();
                    String email = Store.str(u, "email");
                    if (s.length() > 0 && email != null
                            && (Store.str(u, "name").toLowerCase().contains(s) || email.toLowerCase().contains(s))) {
                        found.add(u);
                    }
                }
                JsonObject o = BackendServer.status(0);
                o.add("JMUsers", found);
                return o;
            }
        });
        apis.put("/api2/mail/syncmailnums", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return sync(call, false);
            }
        });
        apis.put("/api2/mail/sync", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                return sync(call, true);
            }
        });
    }

    // ---------------------------------------------------------------- for tests

    /** The box uid finds a conversation in now (the app's type), or -1 when uid cannot see it. */
    public synchronized int boxOf(String uid, String imId) {
        return conversation(uid, imId) == null ? -1 : box(uid, imId);
    }

    /** A flag of uid's conversation ("star", "done", "removed", "snoozed_at", "category"), or null. */
    public synchronized String flagOf(String uid, String imId, String key) {
        JsonObject f = flags(uid, imId);
        return f.has(key) ? f.get(key).getAsString() : null;
    }

    /** The tag uid's rule files mail from this address under, or null. */
    public synchronized String ruleOf(String uid, String email) {
        return rules.containsKey(uid) ? rules.get(uid).get(email.toLowerCase()) : null;
    }

    public synchronized boolean hasRead(String uid, String messageId) {
        return read.contains(uid + "/" + messageId);
    }

    /** The conversations of a box or tag as uid lists them (summaries). */
    public synchronized List<JsonObject> list(String uid, int type, String category) {
        return listOf(uid, type, category, null);
    }

    /** The conversation as uid reads it, or null. */
    public synchronized JsonObject conversationOf(String uid, String imId) {
        JsonObject c = conversation(uid, imId);
        return c == null ? null : conversationJson(uid, c);
    }

    /** The account of uid (settings), or null. */
    public synchronized JsonObject settingOf(String uid) {
        return settings.containsKey(uid) ? settings.get(uid).deepCopy() : null;
    }

    public synchronized List<JsonObject> categoriesFor(String uid) {
        return new ArrayList<JsonObject>(categoriesOf(uid));
    }

    public synchronized List<JsonObject> draftsOf(String uid) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject d : drafts) {
            if (from(d, uid)) {
                list.add(draftJson(d));
            }
        }
        return list;
    }
}
