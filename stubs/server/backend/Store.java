/*
 * Backend replacement: the in-memory store of the server that replaces the app's HTTP JSON backend
 * (see BackendServer). It is loaded from a seed JSON file (seed.json beside this package) and
 * changed only by the calls the server answers.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Store
{
    /** Error codes the app checks. */
    public static final int ERR_SESSION_EXPIRED = 20100;
    public static final int ERR_UNKNOWN_USER = 20109;
    public static final int ERR_WRONG_PASSWORD = 20301;
    public static final int ERR_NO_FOLDER = 20122;
    public static final int ERR_NO_ITEM = 20204;
    public static final int ERR_BAD_FIELD = 20110;

    public static class StoreException extends Exception
    {
        public final int code;

        public StoreException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final JsonObject client;
    private final Map<String, JsonObject> domains = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
    final List<JsonObject> streams = new ArrayList<JsonObject>();
    final List<JsonObject> schedules = new ArrayList<JsonObject>();
    final List<JsonObject> groups = new ArrayList<JsonObject>();
    private final List<JsonObject> appaccounts = new ArrayList<JsonObject>();
    private final List<JsonObject> pubaccounts = new ArrayList<JsonObject>();
    private final List<JsonObject> approvals = new ArrayList<JsonObject>();
    final List<JsonObject> files = new ArrayList<JsonObject>();
    final Map<String, byte[]> fileData = new HashMap<String, byte[]>(); // file id -> its bytes
    private int lastId = 1000; // ids of new items follow the seed's
    private final Map<String, String> sessions = new HashMap<String, String>(); // token -> user id
    private final SecureRandom random = new SecureRandom();
    final String seedFile; // area seed files lie beside it

    public Store(String seedFile) throws IOException {
        this.seedFile = seedFile;
        JsonObject seed;
        Reader in = new InputStreamReader(Files.newInputStream(Paths.get(seedFile)), StandardCharsets.UTF_8);
        try {
            seed = new JsonParser().parse(in).getAsJsonObject();
        } finally {
            in.close();
        }
        client = seed.has("client") ? seed.getAsJsonObject("client") : new JsonObject();
        for (JsonObject d : objects(seed, "domains")) {
            domains.put(str(d, "id"), d);
        }
        for (JsonObject u : objects(seed, "users")) {
            users.put(str(u, "id"), u);
        }
        long now = System.currentTimeMillis() / 1000;
        for (JsonObject s : objects(seed, "streams")) {
            // seed times are given as minutes before the start of the server
            s.addProperty("created_at", now - 60L * (s.has("minutes_ago") ? s.get("minutes_ago").getAsLong() : 0));
            streams.add(s);
        }
        for (JsonObject a : objects(seed, "approvals")) {
            a.addProperty("created_at", now - 60L * (a.has("minutes_ago") ? a.get("minutes_ago").getAsLong() : 0));
            approvals.add(a);
        }
        schedules.addAll(objects(seed, "schedules"));
        groups.addAll(objects(seed, "groups"));
        appaccounts.addAll(objects(seed, "appaccounts"));
        pubaccounts.addAll(objects(seed, "pubaccounts"));
    }

    private static List<JsonObject> objects(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    static String str(JsonObject o, String key) {
        return (o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsString() : null;
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<String>();
        if (o.has(key)) {
            for (JsonElement e : o.getAsJsonArray(key)) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    /** The #topic# names in a text, each once, in the order they first appear. */
    static List<String> topics(String text) {
        List<String> names = new ArrayList<String>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("#([^#]+)#").matcher(text);
        while (m.find()) {
            if (!names.contains(m.group(1))) {
                names.add(m.group(1));
            }
        }
        return names;
    }

    // ---------------------------------------------------------------- accounts and sessions

    public JsonObject client() {
        return client;
    }

    /** Logs in by login name (or e-mail) and password; answers the new session token. */
    public synchronized String login(String name, String password) throws StoreException {
        JsonObject found = null;
        for (JsonObject u : users.values()) {
            if (name != null && (name.equalsIgnoreCase(str(u, "login")) || name.equalsIgnoreCase(str(u, "email")))) {
                found = u;
                break;
            }
        }
        if (found == null) {
            throw new StoreException(ERR_UNKNOWN_USER, "unknown user");
        }
        if (password == null || !password.equals(str(found, "password"))) {
            throw new StoreException(ERR_WRONG_PASSWORD, "wrong password");
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xFF));
        }
        sessions.put(token.toString(), str(found, "id"));
        return token.toString();
    }

    public synchronized String sessionUser(String token) {
        return (token == null) ? null : sessions.get(token);
    }

    public synchronized void logout(String token) {
        sessions.remove(token);
    }

    /** The stored records themselves, for the other calls of this package (which lock the store). */
    synchronized JsonObject user(String uid) {
        return users.get(uid);
    }

    synchronized java.util.Collection<JsonObject> users() {
        return users.values();
    }

    synchronized JsonObject domain(String id) {
        return domains.get(id);
    }

    synchronized void addDomain(JsonObject d) {
        domains.put(str(d, "id"), d);
    }

    synchronized JsonObject appaccount(String id) {
        for (JsonObject s : appaccounts) {
            if (id.equals(str(s, "id"))) {
                return s;
            }
        }
        return null;
    }

    public synchronized boolean hasUser(String uid) {
        return uid != null && users.containsKey(uid);
    }

    public synchronized boolean hasDomain(String domainId) {
        return domainId != null && domains.containsKey(domainId);
    }

    public synchronized List<String> domainIdsOf(String uid) {
        return strings(users.get(uid), "domains");
    }

    /** The domain a call works in: the asked one if the user belongs to it, else the user's first. */
    public synchronized String domainFor(String uid, String asked) {
        List<String> ids = domainIdsOf(uid);
        if (asked != null && ids.contains(asked)) {
            return asked;
        }
        return ids.isEmpty() ? null : ids.get(0);
    }

    // ---------------------------------------------------------------- models (JSON as the app reads it)

    public synchronized JsonObject domainJson(String id, String uid) {
        JsonObject d = domains.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("domain", str(d, "domain"));
        o.addProperty("name", str(d, "name"));
        o.addProperty("descr", str(d, "descr"));
        o.addProperty("type", str(d, "type"));
        o.addProperty("privacy", str(d, "privacy"));
        String logo = str(d, "logo_file"); // an uploaded logo, else the generated one
        o.addProperty("logo", (logo != null) ? "/api2/files/data/" + logo : "/api2/image/logo/" + id);
        o.addProperty("uid", uid);
        return o;
    }

    public synchronized JsonArray domainsJson(String uid) {
        JsonArray a = new JsonArray();
        for (String id : domainIdsOf(uid)) {
            if (domains.containsKey(id)) {
                a.add(domainJson(id, uid));
            }
        }
        return a;
    }

    private JsonObject avatar(String uid) {
        JsonObject a = new JsonObject();
        String pic = str(users.get(uid), "avatar_file"); // an uploaded picture, else the generated one
        a.addProperty("avatar_s", (pic != null) ? "/api2/files/data/" + pic + "?size=s" : "/api2/image/avatar/" + uid + "?size=s");
        a.addProperty("avatar_l", (pic != null) ? "/api2/files/data/" + pic : "/api2/image/avatar/" + uid + "?size=l");
        return a;
    }

    /** A JMUser: the public fields of a user. */
    public synchronized JsonObject userJson(String uid) {
        JsonObject u = users.get(uid);
        JsonObject o = new JsonObject();
        o.addProperty("id", uid);
        o.addProperty("name", str(u, "name"));
        o.addProperty("pinyin", str(u, "name"));
        o.addProperty("type", "jw_n_user");
        o.addProperty("email", str(u, "email"));
        o.addProperty("title", str(u, "title"));
        o.addProperty("mobile", str(u, "mobile"));
        o.addProperty("tel", str(u, "tel"));
        o.addProperty("desc", str(u, "desc"));
        o.add("avatar", avatar(uid));
        if (u.has("depts")) {
            o.add("depts", u.get("depts"));
        }
        return o;
    }

    /** A JMUser with the user's domains, as the login answers it. */
    public synchronized JsonObject loginUserJson(String uid) {
        JsonObject o = userJson(uid);
        o.add("domain", domainsJson(uid));
        return o;
    }

    /** A JMUserDetail: the user with the profile fields. */
    public synchronized JsonObject userDetailJson(String uid) {
        JsonObject u = users.get(uid);
        JsonObject o = loginUserJson(uid);
        o.addProperty("gender", str(u, "gender"));
        o.addProperty("firstname", str(u, "firstname"));
        o.addProperty("lastname", str(u, "lastname"));
        o.addProperty("address", str(u, "address"));
        String cover = str(u, "cover_file");
        o.addProperty("mobile_cover", (cover != null) ? "/api2/files/data/" + cover : "/api2/image/cover/" + uid);
        o.addProperty("avatar_s", str(o.getAsJsonObject("avatar"), "avatar_s"));
        o.addProperty("avatar_l", str(o.getAsJsonObject("avatar"), "avatar_l"));
        return o;
    }

    /** The users of a domain, sorted by name. */
    public synchronized JsonArray domainUsersJson(String domainId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject u : users.values()) {
            if (strings(u, "domains").contains(domainId)) {
                list.add(u);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return str(a, "name").compareToIgnoreCase(str(b, "name"));
            }
        });
        JsonArray a = new JsonArray();
        for (JsonObject u : list) {
            a.add(userJson(str(u, "id")));
        }
        return a;
    }

    /** The users who share an external domain with uid (and are not uid). */
    public synchronized JsonArray externalContactsJson(String uid) {
        JsonArray a = new JsonArray();
        List<String> mine = domainIdsOf(uid);
        for (JsonObject u : users.values()) {
            String id = str(u, "id");
            if (id.equals(uid)) {
                continue;
            }
            for (String d : strings(u, "domains")) {
                JsonObject dom = domains.get(d);
                if (mine.contains(d) && dom != null && "jw_domain_external".equals(str(dom, "type"))) {
                    a.add(userJson(id));
                    break;
                }
            }
        }
        return a;
    }

    // ---------------------------------------------------------------- stream

    /** Which stream list: all, featured, mentioning me, mine, my favourites. */
    public enum Timeline { ALL, FEATURED, AT_ME, MINE, FAVORITES }

    /**
     * Whether uid may see a stream item: the author always; in a private group only its members;
     * else a public item, one in a group uid is in or a task uid takes part in, or one shared with uid,
     * a group uid is in or a department of uid.
     */
    boolean visible(JsonObject s, String uid) {
        if (uid.equals(str(s, "user"))) {
            return true;
        }
        JsonObject group = "jw_app_group".equals(str(s, "app_type")) ? group(str(s, "app_id")) : null;
        boolean member = group != null && strings(group, "members").contains(uid);
        if (group != null && !"public".equals(str(group, "privacy")) && !member) {
            return false;
        }
        if ("public".equals(str(s, "share")) || member
                || ("jw_app_task".equals(str(s, "app_type")) && TaskApi.isPerson(this, str(s, "app_id"), uid))) {
            return true; // a post in a group or a task is shared with its people
        }
        List<String> mine = new ArrayList<String>(deptIdsOf(uid));
        mine.add(uid);
        for (String id : strings(s, "share_objs")) {
            JsonObject g = group(id);
            if (mine.contains(id) || (g != null && strings(g, "members").contains(uid))) {
                return true;
            }
        }
        return false;
    }

    JsonObject stream(String id) {
        return byId(streams, id);
    }

    /** The item of the list with the id, or null. */
    private static JsonObject byId(List<JsonObject> list, String id) {
        for (JsonObject o : list) {
            if (str(o, "id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    String newId(String prefix) {
        lastId++;
        return prefix + lastId;
    }

    /** The area seed stubs/server/seed-<area>.json beside the main seed, or null when there is none. */
    JsonObject areaSeed(String area) {
        Path path = Paths.get(seedFile).resolveSibling("seed-" + area + ".json");
        if (!Files.exists(path)) {
            return null;
        }
        try {
            Reader in = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8);
            try {
                return new JsonParser().parse(in).getAsJsonObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A JSON array parameter; empty when it is missing. */
    static JsonArray parseArray(String json) throws StoreException {
        if (json == null || json.length() == 0) {
            return new JsonArray();
        }
        try {
            return new JsonParser().parse(json).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new StoreException(ERR_BAD_FIELD, "not a JSON array: " + json);
        }
    }

    private static JsonObject parseObject(String json) throws StoreException {
        try {
            return new JsonParser().parse(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new StoreException(ERR_BAD_FIELD, "not a JSON object: " + json);
        }
    }

    /**
     * Adds a post by uid (the fields of the post form; pics and locationPic are its uploaded
     * pictures, either may be null) and answers it as a JMActiveStream.
     */
    public synchronized JsonObject post(String uid, String domainId, Map<String, String> form,
            List<BackendServer.Upload> pics, BackendServer.Upload locationPic) throws StoreException {
        String share = (form.get("share") == null) ? "public" : form.get("share");
        if (!share.equals("public") && !share.equals("private") && !share.equals("custom")) {
            throw new StoreException(ERR_BAD_FIELD, "share must be public, private or custom");
        }
        int postType;
        try {
            postType = (form.get("post_type") == null) ? 0 : Integer.parseInt(form.get("post_type"));
        } catch (NumberFormatException e) {
            throw new StoreException(ERR_BAD_FIELD, "bad post_type");
        }
        String forwardId = form.get("forward_id");
        if (forwardId != null && (stream(forwardId) == null || !visible(stream(forwardId), uid))) {
            throw new StoreException(ERR_NO_ITEM, "no such stream item");
        }
        JsonArray fileIds = new JsonArray();
        for (JsonElement e : parseArray(form.get("file_ids"))) {
            JsonObject f = file(e.getAsString());
            if (f != null && domainId.equals(str(f, "domain"))) {
                fileIds.add(e.getAsString());
            }
        }
        JsonArray shareObjs = new JsonArray();
        for (JsonElement e : parseArray(form.get("share_objs"))) {
            shareObjs.add(e.getAsJsonObject().get("id").getAsString());
        }
        String content = (form.get("content") == null) ? "" : form.get("content");

        JsonObject s = new JsonObject();
        s.addProperty("id", newId("s"));
        s.addProperty("domain", domainId);
        s.addProperty("user", uid);
        s.addProperty("share", share);
        s.addProperty("client", "android");
        s.addProperty("content", content);
        s.addProperty("created_at", System.currentTimeMillis() / 1000);
        s.addProperty("post_type", postType);
        s.add("share_objs", shareObjs);
        JsonArray at = new JsonArray();
        for (JsonObject u : users.values()) {
            if (strings(u, "domains").contains(domainId) && content.contains("@" + str(u, "name"))) {
                at.add(str(u, "id"));
            }
        }
        s.add("at", at);
        for (String key : new String[] { "share_geo", "link" }) {
            if (form.get(key) != null) {
                s.add(key, parseObject(form.get(key)));
            }
        }
        if (pics != null) {
            for (BackendServer.Upload pic : pics) {
                fileIds.add(str(addFile(uid, domainId, pic.fileName, pic.data, "jw_app_as", null, null, null), "id"));
            }
        }
        s.add("files", fileIds);
        if (locationPic != null) {
            s.addProperty("location", str(addFile(uid, domainId, locationPic.fileName, locationPic.data,
                    "jw_app_as", null, null, null), "id"));
        }
        for (String key : new String[] { "space", "app_id", "app_type", "forward_id" }) {
            if (form.get(key) != null && form.get(key).length() > 0) {
                s.addProperty(key, form.get(key));
            }
        }
        streams.add(0, s); // before older items of the same second
        return streamJson(s, uid);
    }

    /**
     * One page of a stream list, newest first: the items after maxId (exclusive; all when null),
     * at most pageSize; answers [items, next cursor or "", total].
     */
    public synchronized Object[] timeline(String uid, String domainId, Timeline kind, String maxId, int pageSize) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject s : streams) {
            if (!str(s, "domain").equals(domainId) || !visible(s, uid)) {
                continue;
            }
            boolean take;
            switch (kind) {
                case FEATURED:
                    take = s.has("featured") && s.get("featured").getAsBoolean();
                    break;
                case AT_ME:
                    take = strings(s, "at").contains(uid);
                    break;
                case MINE:
                    take = uid.equals(str(s, "user"));
                    break;
                case FAVORITES:
                    take = strings(s, "favorited_by").contains(uid);
                    break;
                default:
                    take = true;
            }
            if (take) {
                list.add(s);
            }
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong());
            }
        });
        int start = 0;
        if (maxId != null && maxId.length() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (maxId.equals(str(list.get(i), "id"))) {
                    start = i + 1;
                    break;
                }
            }
        }
        int end = Math.min(list.size(), start + pageSize);
        JsonArray items = new JsonArray();
        for (int i = start; i < end; i++) {
            items.add(streamJson(list.get(i), uid));
        }
        String next = (end < list.size()) ? str(list.get(end - 1), "id") : "";
        return new Object[] { items, next, list.size() };
    }

    JsonObject streamJson(JsonObject s, String uid) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(s, "id"));
        o.addProperty("content", str(s, "content"));
        o.addProperty("share", str(s, "share"));
        o.add("user", userJson(str(s, "user")));
        o.addProperty("created_at", s.get("created_at").getAsLong());
        o.addProperty("as_type", 0);
        o.addProperty("post_type", s.has("post_type") ? s.get("post_type").getAsInt() : 0);
        o.addProperty("client", str(s, "client"));
        o.addProperty("comments_num", s.has("comments_num") ? s.get("comments_num").getAsInt() : 0);
        List<String> liked = strings(s, "liked_by");
        List<String> favored = strings(s, "favorited_by");
        o.addProperty("like_num", liked.size());
        o.addProperty("like_flag", liked.contains(uid) ? 1 : 0);
        JsonArray likeUsers = new JsonArray();
        for (String id : liked) {
            likeUsers.add(userJson(id));
        }
        o.add("like_users", likeUsers);
        o.addProperty("favorite_num", favored.size());
        o.addProperty("favorite_flag", favored.contains(uid) ? 1 : 0);
        JsonArray shareObjs = new JsonArray();
        for (String id : strings(s, "share_objs")) {
            if (objectJson(id) != null) {
                shareObjs.add(objectJson(id));
            }
        }
        o.add("share_objs", shareObjs);
        JsonArray attached = new JsonArray();
        for (String id : strings(s, "files")) {
            attached.add(fileJson(file(id)));
        }
        o.add("files", attached);
        if (s.has("location")) {
            o.add("location", fileJson(file(str(s, "location"))));
        }
        for (String key : new String[] { "share_geo", "link", "space" }) {
            if (s.has(key)) {
                o.add(key, s.get(key));
            }
        }
        JsonObject original = s.has("forward_id") ? stream(str(s, "forward_id")) : null;
        if (original != null) {
            o.add("forward_as", streamJson(original, uid));
        }
        int forwards = 0;
        for (JsonObject x : streams) {
            if (str(s, "id").equals(str(x, "forward_id"))) {
                forwards++;
            }
        }
        o.addProperty("forward_num", forwards);
        if (s.has("app_type")) {
            JsonObject app = new JsonObject();
            app.addProperty("id", str(s, "app_id"));
            app.addProperty("app_type", str(s, "app_type"));
            JsonObject group = "jw_app_group".equals(str(s, "app_type")) ? group(str(s, "app_id")) : null;
            if (group != null) {
                app.addProperty("name", str(group, "name"));
                app.addProperty("type", "jw_n_group");
            }
            o.add("appinfo", app);
        }
        JsonArray mentions = new JsonArray();
        for (String id : strings(s, "at")) {
            JsonObject m = new JsonObject();
            m.addProperty("id", id);
            m.addProperty("name", str(users.get(id), "name"));
            m.addProperty("type", "jw_n_user");
            mentions.add(m);
        }
        for (String topic : topics(str(s, "content"))) {
            JsonObject t = new JsonObject();
            t.addProperty("id", topic);
            t.addProperty("name", topic);
            t.addProperty("type", "jw_n_topic");
            mentions.add(t);
        }
        o.add("contain_info", mentions);
        o.addProperty("sticky", s.has("sticky") ? s.get("sticky").getAsInt() : 0);
        return o;
    }

    // ---------------------------------------------------------------- schedules, groups, accounts

    /** The user's schedules of today in a domain (seed times are times of the day). */
    public synchronized JsonArray todaySchedulesJson(String uid, String domainId) {
        JsonArray a = new JsonArray();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        for (JsonObject c : schedules) {
            if (!uid.equals(str(c, "user")) || !domainId.equals(str(c, "domain"))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", str(c, "id"));
            o.addProperty("app_type", str(c, "app_type"));
            o.addProperty("app_id", str(c, "app_id"));
            JsonObject content = new JsonObject();
            content.addProperty("name", str(c, "name"));
            content.addProperty("color", str(c, "color"));
            content.addProperty("day_flag", today);
            o.add("content", content);
            o.addProperty("started_at", timeToday(str(c, "start")));
            o.addProperty("end_at", timeToday(str(c, "end")));
            o.addProperty("updated_at", System.currentTimeMillis() / 1000);
            o.add("user_info", userJson(uid));
            a.add(o);
        }
        return a;
    }

    private static long timeToday(String hhmm) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        String[] p = hhmm.split(":");
        c.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(p[0]));
        c.set(java.util.Calendar.MINUTE, Integer.parseInt(p[1]));
        c.set(java.util.Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * The groups of a domain: "all" those the user is in (or may see), "public" the public ones
     * the user is not in.
     */
    public synchronized JsonArray groupsJson(String uid, String domainId, String type) {
        JsonArray a = new JsonArray();
        for (JsonObject g : groups) {
            if (!domainId.equals(str(g, "domain"))) {
                continue;
            }
            List<String> members = strings(g, "members");
            boolean isPublic = "public".equals(str(g, "privacy"));
            boolean take = "public".equals(type) ? (isPublic && !members.contains(uid))
                    : members.contains(uid) || ("all".equals(type) && isPublic);
            if (take) {
                a.add(groupJson(g, uid));
            }
        }
        return a;
    }

    /** A JMGroup as uid sees it. */
    synchronized JsonObject groupJson(JsonObject g, String uid) {
        List<String> members = strings(g, "members");
        JsonObject o = new JsonObject();
        o.addProperty("id", str(g, "id"));
        o.addProperty("name", str(g, "name"));
        o.addProperty("tagline", str(g, "tagline"));
        o.addProperty("privacy", str(g, "privacy"));
        o.addProperty("logo", "/api2/image/logo/" + str(g, "id"));
        o.add("creator", userJson(str(g, "creator")));
        JsonArray ms = new JsonArray();
        for (String m : members) {
            ms.add(userJson(m));
        }
        o.add("members", ms);
        o.addProperty("members_num", members.size());
        o.addProperty("join_flag", members.contains(uid) ? 1 : 0);
        o.addProperty("type", 0); // a plain group; 1 is a department's
        boolean isPublic = "public".equals(str(g, "privacy"));
        o.addProperty("add_member", g.has("add_member") ? g.get("add_member").getAsInt() : (isPublic ? 2 : 1));
        JsonObject flags = g.has("notice_flags") ? g.getAsJsonObject("notice_flags") : new JsonObject();
        o.addProperty("notice_flag", flags.has(uid) ? flags.get(uid).getAsInt() : 0);
        return o;
    }

    private JsonObject subscriptionJson(JsonObject s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(s, "id"));
        o.addProperty("name", str(s, "name"));
        o.addProperty("pinyin", str(s, "name"));
        o.addProperty("description", str(s, "description"));
        o.addProperty("type", str(s, "type"));
        // callers put "/api2" in front of a logo
        o.addProperty("logo", "/image/logo/" + str(s, "id"));
        // the chat screen of an account always reads its menu bar (status 0: no menu)
        o.add("menu", s.has("menu") ? s.get("menu") : new JsonParser().parse("{\"status\":0}"));
        return o;
    }

    /** App accounts (business apps) or public accounts of a domain, as JMSubscriptions. */
    public synchronized JsonArray subscriptionsJson(String domainId, boolean apps) {
        JsonArray a = new JsonArray();
        for (JsonObject s : apps ? appaccounts : pubaccounts) {
            if (domainId.equals(str(s, "domain"))) {
                a.add(subscriptionJson(s));
            }
        }
        return a;
    }

    /** The business apps of a domain as one JMAppaccount (its slide list and its app list). */
    public synchronized JsonObject appaccountJson(String domainId) {
        JsonObject o = new JsonObject();
        JsonArray slides = new JsonArray();
        JsonArray list = new JsonArray();
        for (JsonObject s : appaccounts) {
            if (!domainId.equals(str(s, "domain"))) {
                continue;
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", str(s, "id"));
            item.addProperty("name", str(s, "name"));
            item.addProperty("logo", "/image/logo/" + str(s, "id"));
            if (str(s, "link") != null) { // the web page of the app, and its banner on the slides
                JsonObject entry = new JsonObject();
                entry.addProperty("link", str(s, "link"));
                item.add("hard_entry", entry);
                JsonObject slide = new JsonObject();
                slide.addProperty("img", "/api2/image/cover/" + str(s, "id"));
                slide.addProperty("link", str(s, "link"));
                slide.addProperty("width", 320);
                slide.addProperty("height", 180);
                slides.add(slide);
            }
            list.add(item);
        }
        o.add("slide", slides);
        o.add("list", list);
        return o;
    }

    // ---------------------------------------------------------------- people, groups and departments as objects

    JsonObject group(String id) {
        return byId(groups, id);
    }

    List<String> deptIdsOf(String uid) {
        List<String> ids = new ArrayList<String>();
        JsonObject u = users.get(uid);
        if (u != null && u.has("depts")) {
            for (JsonElement e : u.getAsJsonArray("depts")) {
                ids.add(str(e.getAsJsonObject(), "id"));
            }
        }
        return ids;
    }

    /** The departments named in the records of the users of a domain: id -> {name, members}. */
    Map<String, JsonObject> depts(String domainId) {
        Map<String, JsonObject> map = new LinkedHashMap<String, JsonObject>();
        for (JsonObject u : users.values()) {
            if ((domainId != null && !strings(u, "domains").contains(domainId)) || !u.has("depts")) {
                continue;
            }
            for (JsonElement e : u.getAsJsonArray("depts")) {
                String id = str(e.getAsJsonObject(), "id");
                if (!map.containsKey(id)) {
                    JsonObject d = new JsonObject();
                    d.addProperty("name", str(e.getAsJsonObject(), "name"));
                    d.add("members", new JsonArray());
                    map.put(id, d);
                }
                map.get(id).getAsJsonArray("members").add(str(u, "id"));
            }
        }
        return map;
    }

    static JsonObject deptJson(String id, JsonObject dept) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", str(dept, "name"));
        o.addProperty("type", "jw_n_dept");
        int n = dept.getAsJsonArray("members").size();
        o.addProperty("desc", n + (n == 1 ? " member" : " members"));
        return o;
    }

    private static JsonObject groupObjectJson(JsonObject g) {
        JsonObject o = new JsonObject();
        o.addProperty("id", str(g, "id"));
        o.addProperty("name", str(g, "name"));
        o.addProperty("type", "jw_n_group");
        o.addProperty("logo", "/api2/image/logo/" + str(g, "id"));
        o.addProperty("desc", str(g, "tagline"));
        return o;
    }

    /** A user, group or department as a JMUser of its type; null for an unknown id. */
    JsonObject objectJson(String id) {
        if (users.containsKey(id)) {
            return userJson(id);
        }
        JsonObject g = group(id);
        if (g != null) {
            return groupObjectJson(g);
        }
        JsonObject d = depts(null).get(id);
        return (d == null) ? null : deptJson(id, d);
    }

    /**
     * The users, the groups uid may see, and the departments of a domain whose name contains
     * text (case-insensitive).
     */
    public synchronized JsonArray searchObjectsJson(String uid, String domainId, String text) {
        String s = (text == null) ? "" : text.trim().toLowerCase();
        JsonArray a = new JsonArray();
        for (JsonObject u : users.values()) {
            if (strings(u, "domains").contains(domainId) && str(u, "name").toLowerCase().contains(s)) {
                a.add(userJson(str(u, "id")));
            }
        }
        for (JsonObject g : groups) {
            boolean maySee = "public".equals(str(g, "privacy")) || strings(g, "members").contains(uid);
            if (domainId.equals(str(g, "domain")) && maySee && str(g, "name").toLowerCase().contains(s)) {
                a.add(groupObjectJson(g));
            }
        }
        for (Map.Entry<String, JsonObject> e : depts(domainId).entrySet()) {
            if (str(e.getValue(), "name").toLowerCase().contains(s)) {
                a.add(deptJson(e.getKey(), e.getValue()));
            }
        }
        return a;
    }

    // ---------------------------------------------------------------- approvals

    /**
     * One page (pageNo from 0) of the approvals of a domain, newest first: type 0 those waiting
     * for uid, 1 those uid sent, 2 those uid has handled; answers [items, total].
     */
    public synchronized Object[] approvals(String uid, String domainId, int type, int pageNo, int pageSize) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject a : approvals) {
            boolean pending = "pending".equals(str(a, "status"));
            boolean take;
            if (type == 1) {
                take = uid.equals(str(a, "creator"));
            } else if (type == 2) {
                take = uid.equals(str(a, "approver")) && !pending;
            } else {
                take = uid.equals(str(a, "approver")) && pending;
            }
            if (take && domainId.equals(str(a, "domain"))) {
                list.add(a);
            }
        }
        Collections.sort(list, NEWEST_FIRST);
        JsonArray items = new JsonArray();
        for (int i = Math.max(0, pageNo * pageSize); i < Math.min(list.size(), (pageNo + 1) * pageSize); i++) {
            JsonObject a = list.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("name", str(a, "name"));
            o.addProperty("description", str(a, "description"));
            o.addProperty("url", "/api2/approval/view?id=" + str(a, "id"));
            o.addProperty("creator_id", str(a, "creator"));
            o.add("creator", userJson(str(a, "creator")));
            o.addProperty("created_at", a.get("created_at").getAsLong());
            items.add(o);
        }
        return new Object[] { items, list.size() };
    }

    private static final Comparator<JsonObject> NEWEST_FIRST = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject a, JsonObject b) {
            return Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong());
        }
    };

    private static String html(String text) {
        return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The page of an approval its creator or approver opens; null for anyone else. */
    public synchronized String approvalPage(String uid, String id) {
        for (JsonObject a : approvals) {
            if (str(a, "id").equals(id) && (uid.equals(str(a, "creator")) || uid.equals(str(a, "approver")))) {
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(str(a, "name"))
                        + "</title></head><body><h2>" + html(str(a, "name")) + "</h2><p>" + html(str(a, "description"))
                        + "</p><p>From: " + html(str(users.get(str(a, "creator")), "name"))
                        + "<br>To: " + html(str(users.get(str(a, "approver")), "name"))
                        + "<br>Status: " + html(str(a, "status")) + "</p></body></html>";
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- files

    private static final List<String> AUDIO = java.util.Arrays.asList("aac", "amr", "mp3", "m4a", "ogg", "wav");
    private static final List<String> VIDEO = java.util.Arrays.asList("mp4", "3gp", "mov", "avi");
    private static final List<String> DOCS = java.util.Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt");

    JsonObject file(String id) {
        return byId(files, id);
    }

    /**
     * Stores an uploaded file of uid (appType/appId: the app it belongs to; folderId: a folder of
     * the drive, which must exist; publicFolder "1": the public drive) and answers its record.
     */
    public synchronized JsonObject addFile(String uid, String domainId, String name, byte[] data, String appType,
            String appId, String folderId, String publicFolder) throws StoreException {
        if (folderId != null && folderId.length() > 0
                && (file(folderId) == null || !"jw_n_folder".equals(str(file(folderId), "file_type")))) {
            throw new StoreException(ERR_NO_FOLDER, "no such folder");
        }
        String ext = (name.lastIndexOf('.') >= 0) ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            image = null;
        }
        String type = (image != null) ? "jw_n_image" : AUDIO.contains(ext) ? "jw_n_audio"
                : VIDEO.contains(ext) ? "jw_n_video" : DOCS.contains(ext) ? "jw_n_doc" : "jw_n_file";
        JsonObject f = new JsonObject();
        f.addProperty("id", newId("f"));
        f.addProperty("domain", domainId);
        f.addProperty("user", uid);
        f.addProperty("name", name);
        f.addProperty("ext_name", ext);
        f.addProperty("file_type", type);
        f.addProperty("size", data.length);
        f.addProperty("created_at", System.currentTimeMillis() / 1000);
        if (image != null) {
            f.addProperty("width", image.getWidth());
            f.addProperty("height", image.getHeight());
        }
        f.addProperty("app_type", appType);
        f.addProperty("app_id", appId);
        f.addProperty("folder_id", folderId);
        f.addProperty("public_folder", "1".equals(publicFolder));
        files.add(f);
        fileData.put(str(f, "id"), data);
        return f;
    }

    /** The longer side of a thumbnail. */
    public static final int THUMBNAIL_SIZE = 160;

    private static JsonObject imageMeta(String url, int width, int height) {
        JsonObject o = new JsonObject();
        o.addProperty("url", url);
        o.addProperty("width", width);
        o.addProperty("height", height);
        return o;
    }

    /** A stored file as a JMAttachment; its bytes are served at its url. */
    public synchronized JsonObject fileJson(JsonObject f) {
        String url = "/api2/files/data/" + str(f, "id");
        JsonObject o = new JsonObject();
        for (String key : new String[] { "id", "name", "file_type", "ext_name", "app_type" }) {
            o.addProperty(key, str(f, key));
        }
        String name = str(f, "name");
        if (str(f, "ext_name") != null && str(f, "ext_name").length() > 0) {
            o.addProperty("name", name.substring(0, name.lastIndexOf('.'))); // the app shows name + "." + ext_name
        }
        o.addProperty("file_size", f.get("size").getAsInt());
        o.addProperty("created_at", f.get("created_at").getAsLong());
        o.addProperty("updated_at", f.get("created_at").getAsLong());
        o.addProperty("url", url);
        o.addProperty("download", url);
        o.add("user", userJson(str(f, "user")));
        if (f.has("width")) {
            int w = f.get("width").getAsInt();
            int h = f.get("height").getAsInt();
            double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(w, h));
            o.add("original", imageMeta(url, w, h));
            o.add("preview", imageMeta(url, w, h));
            o.add("thumbnail", imageMeta(url + "?size=s", Math.max(1, (int) Math.round(w * scale)),
                    Math.max(1, (int) Math.round(h * scale))));
        }
        if ("jw_n_audio".equals(str(f, "file_type"))) {
            o.addProperty("mp3", url);
            o.addProperty("aac", url);
        }
        return o;
    }

    /** The name and bytes of a stored file, or null. */
    public synchronized Object[] fileData(String id) {
        JsonObject f = file(id);
        return (f == null) ? null : new Object[] { str(f, "name"), fileData.get(id) };
    }

    /** The colour (RRGGBB) of whatever has this id, for its generated picture. */
    public synchronized String colorOf(String id) {
        JsonObject o = users.get(id);
        if (o == null) {
            o = domains.get(id);
        }
        for (List<JsonObject> list : java.util.Arrays.asList(groups, appaccounts, pubaccounts)) {
            for (JsonObject x : list) {
                if (o == null && id.equals(str(x, "id"))) {
                    o = x;
                }
            }
        }
        return (o != null && str(o, "color") != null) ? str(o, "color") : null;
    }
}
