/*
 * Backend replacement: the stream calls of the server (see BackendServer) beyond the
 * lists and the post that BackendServer answers: a post and its comments, like, favourite, pin,
 * delete, share scope, the streams of a space, topic, group or task and their participants, the
 * lists of spaces and topics, and file comments. Its own seed (seed-stream.json beside seed.json) adds posts with spaces, topics,
 * pictures, a video and a place, their comments, and schedules.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class StreamApi
{
    /** How many topics the topic list names as hot. */
    private static final int HOT_TOPICS = 6;

    private final Store store;
    /** Comments: id, target (a post or file id), user, content, created_at, reply_id, favored_by; a voice one audio (a file id), audio_time. */
    private final List<JsonObject> comments = new ArrayList<JsonObject>();

    StreamApi(Store store) {
        this.store = store;
    }

    /** Loads the stream seed and puts the stream calls into apis. */
    static void register(Store store, Map<String, BackendServer.Api> apis) {
        StreamApi api = new StreamApi(store);
        api.load(store.areaSeed("stream"));
        api.put(apis);
    }

    // ---------------------------------------------------------------- seed

    private void load(JsonObject seed) {
        if (seed == null) {
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        synchronized (store) {
            for (JsonElement e : seed.getAsJsonArray("streams")) {
                JsonObject s = e.getAsJsonObject();
                s.addProperty("created_at", now - 60L * s.get("minutes_ago").getAsLong());
                JsonArray fileIds = new JsonArray();
                if (s.has("attach")) {
                    for (JsonElement a : s.remove("attach").getAsJsonArray()) {
                        fileIds.add(Store.str(seedFile(s, a.getAsJsonObject()), "id"));
                    }
                }
                s.add("files", fileIds);
                if (s.has("location_pic")) {
                    s.addProperty("location", Store.str(seedFile(s, s.remove("location_pic").getAsJsonObject()), "id"));
                }
                store.streams.add(s);
            }
            for (JsonElement e : seed.getAsJsonArray("comments")) {
                JsonObject c = e.getAsJsonObject();
                c.addProperty("created_at", now - 60L * c.get("minutes_ago").getAsLong());
                comments.add(c);
                countComments(Store.str(c, "target"));
            }
            for (JsonElement e : seed.getAsJsonArray("schedules")) {
                store.schedules.add(e.getAsJsonObject());
            }
        }
    }

    /** A file of a seed post: a solid picture (color, width, height) or a few bytes (text). */
    private JsonObject seedFile(JsonObject s, JsonObject a) {
        byte[] data;
        if (a.has("color")) {
            BufferedImage image = new BufferedImage(a.get("width").getAsInt(), a.get("height").getAsInt(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(Integer.parseInt(Store.str(a, "color"), 16)));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            data = out.toByteArray();
        } else {
            data = Store.str(a, "text").getBytes(StandardCharsets.UTF_8);
        }
        try {
            return store.addFile(Store.str(s, "user"), Store.str(s, "domain"), Store.str(a, "name"), data,
                    "jw_app_as", null, null, null);
        } catch (Store.StoreException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- rules

    /** A post uid may see, else a "no such item" error. */
    private JsonObject visibleStream(String id, String uid, String domainId) throws Store.StoreException {
        JsonObject s = store.stream(id);
        if (s == null || !Store.str(s, "domain").equals(domainId) || !store.visible(s, uid)) {
            throw new Store.StoreException(Store.ERR_NO_ITEM, "no such stream item");
        }
        return s;
    }

    /** A file of the domain, else a "no such item" error. */
    private JsonObject domainFile(String id, String domainId) throws Store.StoreException {
        JsonObject f = store.file(id);
        if (f == null || !domainId.equals(Store.str(f, "domain"))) {
            throw new Store.StoreException(Store.ERR_NO_ITEM, "no such file");
        }
        return f;
    }

    /** Adds or removes uid in the id list s[key]; answers whether the list changed. */
    private static boolean mark(JsonObject s, String key, String uid, boolean on) {
        List<String> ids = Store.strings(s, key);
        if (ids.contains(uid) == on) {
            return false;
        }
        if (on) {
            ids.add(uid);
        } else {
            ids.remove(uid);
        }
        JsonArray a = new JsonArray();
        for (String id : ids) {
            a.add(id);
        }
        s.add(key, a);
        return true;
    }

    private List<JsonObject> commentsOf(String target) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject c : comments) {
            if (target.equals(Store.str(c, "target"))) {
                list.add(c);
            }
        }
        return list;
    }

    /** Keeps comments_num of a post in step with its comments. */
    private void countComments(String target) {
        JsonObject s = store.stream(target);
        if (s != null) {
            s.addProperty("comments_num", commentsOf(target).size());
        }
    }

    /** The author of a comment's post or file. */
    private String ownerOf(String target) {
        JsonObject s = store.stream(target);
        JsonObject f = (s == null) ? store.file(target) : null;
        return (s != null) ? Store.str(s, "user") : (f != null) ? Store.str(f, "user") : null;
    }

    private JsonObject commentJson(JsonObject c, String uid) {
        JsonObject o = new JsonObject();
        o.addProperty("id", Store.str(c, "id"));
        o.addProperty("content", Store.str(c, "content"));
        o.add("user", store.userJson(Store.str(c, "user")));
        o.addProperty("created_at", c.get("created_at").getAsLong());
        o.addProperty("client", "android");
        boolean mayDelete = uid.equals(Store.str(c, "user")) || uid.equals(ownerOf(Store.str(c, "target")));
        o.addProperty("delete", mayDelete ? 1 : 0);
        List<String> favored = Store.strings(c, "favored_by");
        o.addProperty("isfavor", favored.contains(uid) ? 1 : 0);
        o.addProperty("favor_num", favored.size());
        o.add("contain_info", new JsonArray());
        if (c.has("audio")) {
            JsonObject audio = store.fileJson(store.file(Store.str(c, "audio")));
            audio.addProperty("audio_time", c.get("audio_time").getAsDouble());
            o.add("audio", audio);
        }
        return o;
    }

    /** The length in seconds of an MPEG-4 audio clip, from its movie header; else a "bad field" error. */
    public static double clipSeconds(byte[] data) throws Store.StoreException {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(data);
        int end = data.length;
        while (b.position() + 8 <= end) {
            int start = b.position();
            int size = b.getInt();
            String type = new String(data, start + 4, 4, StandardCharsets.US_ASCII);
            if (size < 8 || start + size > end) {
                break;
            }
            if (type.equals("moov")) {
                b.position(start + 8); // look inside
                end = start + size;
            } else if (type.equals("mvhd")) {
                boolean long64 = data[start + 8] == 1; // version 1: 64-bit times
                b.position(start + (long64 ? 28 : 20));
                long timescale = b.getInt() & 0xFFFFFFFFL;
                long duration = long64 ? b.getLong() : b.getInt() & 0xFFFFFFFFL;
                return (double) duration / timescale;
            } else {
                b.position(start + size);
            }
        }
        throw new Store.StoreException(Store.ERR_BAD_FIELD, "not an MPEG-4 audio clip");
    }

    /** The comments of a post or file, newest first, one page after maxId. */
    private JsonObject commentPage(String target, String uid, String maxId, int pageSize) {
        List<JsonObject> list = commentsOf(target);
        java.util.Collections.sort(list, new java.util.Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong());
            }
        });
        int start = 0;
        for (int i = 0; maxId != null && i < list.size(); i++) {
            if (maxId.equals(Store.str(list.get(i), "id"))) {
                start = i + 1;
            }
        }
        int end = Math.min(list.size(), start + pageSize);
        JsonArray items = new JsonArray();
        for (int i = start; i < end; i++) {
            items.add(commentJson(list.get(i), uid));
        }
        JsonObject o = BackendServer.status(0);
        JsonObject st = o.getAsJsonObject("JMStatus");
        st.addProperty("next_cursor", (end < list.size()) ? Store.str(list.get(end - 1), "id") : "");
        st.addProperty("total_num", list.size());
        o.add("JMComments", items);
        return o;
    }

    /** The posts of a domain uid may see in a space, or whose text holds #topic#. */
    private List<JsonObject> classified(String uid, String domainId, String space, String topic) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject s : store.streams) {
            if (!Store.str(s, "domain").equals(domainId) || !store.visible(s, uid)) {
                continue;
            }
            boolean take = (space != null) ? space.equals(Store.str(s, "space"))
                    : Store.str(s, "content").contains("#" + topic + "#");
            if (take) {
                list.add(s);
            }
        }
        return list;
    }

    /** Authors and commenters of the given posts, in order of first appearance. */
    private Set<String> participants(List<JsonObject> posts) {
        Set<String> ids = new LinkedHashSet<String>();
        for (JsonObject s : posts) {
            ids.add(Store.str(s, "user"));
        }
        for (JsonObject s : posts) {
            for (JsonObject c : commentsOf(Store.str(s, "id"))) {
                ids.add(Store.str(c, "user"));
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- the calls

    private abstract class Locked implements BackendServer.Api
    {
        @Override
        public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
            synchronized (store) {
                return locked(call);
            }
        }

        abstract JsonObject locked(BackendServer.Call call) throws Store.StoreException;
    }

    private void put(Map<String, BackendServer.Api> apis) {
        apis.put("/api2/as/show", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                JsonObject s = store.stream(call.params.get("id"));
                if (s == null || !Store.str(s, "domain").equals(call.domainId) || !store.visible(s, call.uid)) {
                    JsonObject o = BackendServer.error(Store.ERR_NO_ITEM, "no such stream item");
                    o.addProperty("error_code", String.valueOf(Store.ERR_NO_ITEM));
                    return o;
                }
                JsonObject o = BackendServer.status(0);
                o.add("JMActiveStream", store.streamJson(s, call.uid));
                return o;
            }
        });
        apis.put("/api2/as/like", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                JsonObject s = visibleStream(call.params.get("id"), call.uid, call.domainId);
                mark(s, "liked_by", call.uid, "1".equals(call.params.get("type")));
                return BackendServer.status(0);
            }
        });
        apis.put("/api2/as/favorite", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                mark(visibleStream(call.params.get("id"), call.uid, call.domainId), "favorited_by", call.uid, true);
                return BackendServer.status(0);
            }
        });
        apis.put("/api2/as/unfavorite", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                mark(visibleStream(call.params.get("id"), call.uid, call.domainId), "favorited_by", call.uid, false);
                return BackendServer.status(0);
            }
        });
        apis.put("/api2/as/sticky", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                // a post is pinned in the group or task it belongs to, and only there
                JsonObject s = visibleStream(call.params.get("id"), call.uid, call.domainId);
                String appId = call.params.get("appid");
                if (appId == null || !appId.equals(Store.str(s, "app_id"))) {
                    throw new Store.StoreException(Store.ERR_BAD_FIELD, "the post is not in that app");
                }
                s.addProperty("sticky", "1".equals(call.params.get("type")) ? 1 : 0);
                return BackendServer.status(0);
            }
        });
        apis.put("/api2/as/destroy", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                JsonObject s = visibleStream(call.params.get("id"), call.uid, call.domainId);
                if (!call.uid.equals(Store.str(s, "user"))) {
                    throw new Store.StoreException(Store.ERR_BAD_FIELD, "only the author may delete a post");
                }
                store.streams.remove(s);
                comments.removeAll(commentsOf(Store.str(s, "id")));
                return BackendServer.status(0);
            }
        });
        apis.put("/api2/as/sharescope", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                JsonObject s = visibleStream(call.params.get("id"), call.uid, call.domainId);
                JsonArray users = new JsonArray();
                JsonArray objs = new JsonArray();
                JsonArray objUsers = new JsonArray();
                String share = Store.str(s, "share");
                if ("public".equals(share)) {
                    users = store.domainUsersJson(call.domainId);
                } else if ("private".equals(share)) {
                    users.add(store.userJson(Store.str(s, "user")));
                } else {
                    // share_objs_users: everyone who can see the post (the app shows it in place of share_users)
                    Set<String> members = new LinkedHashSet<String>();
                    members.add(Store.str(s, "user"));
                    for (String id : Store.strings(s, "share_objs")) {
                        JsonObject o = store.objectJson(id);
                        if (o == null) {
                            continue;
                        }
                        if ("jw_n_user".equals(Store.str(o, "type"))) {
                            users.add(o);
                            members.add(id);
                            continue;
                        }
                        objs.add(o);
                        JsonObject g = store.group(id);
                        if (g != null) {
                            members.addAll(Store.strings(g, "members"));
                        } else if (store.depts(null).containsKey(id)) {
                            members.addAll(Store.strings(store.depts(null).get(id), "members"));
                        }
                    }
                    for (String id : members) {
                        objUsers.add(store.userJson(id));
                    }
                }
                JsonObject o = BackendServer.status(0);
                o.add("share_users", users);
                o.add("share_objs", objs);
                o.add("share_objs_users", objUsers);
                return o;
            }
        });
        apis.put("/api2/as/space", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) {
                String space = call.params.get("space");
                List<JsonObject> posts = classified(call.uid, call.domainId, space, null);
                JsonObject sp = new JsonObject();
                sp.addProperty("space", space);
                sp.addProperty("as_num", posts.size());
                sp.addProperty("participants_num", participants(posts).size());
                JsonObject o = BackendServer.status(0);
                o.add("JMSpace", sp);
                return o;
            }
        });
        apis.put("/api2/topic/info", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                String topic = call.params.get("s");
                List<JsonObject> posts = classified(call.uid, call.domainId, null, topic);
                if (posts.isEmpty()) {
                    throw new Store.StoreException(Store.ERR_NO_ITEM, "no such topic");
                }
                JsonObject first = posts.get(0);
                for (JsonObject s : posts) {
                    if (s.get("created_at").getAsLong() < first.get("created_at").getAsLong()) {
                        first = s;
                    }
                }
                JsonArray members = new JsonArray();
                Set<String> ids = participants(posts);
                for (String id : ids) {
                    members.add(store.userJson(id));
                }
                JsonObject t = new JsonObject();
                t.addProperty("id", topic);
                t.addProperty("name", topic);
                t.addProperty("creator_id", Store.str(first, "user"));
                t.add("creator", store.userJson(Store.str(first, "user")));
                t.addProperty("created_at", first.get("created_at").getAsLong());
                t.addProperty("num", posts.size());
                t.addProperty("members_num", ids.size());
                t.add("members", members);
                JsonObject o = BackendServer.status(0);
                o.add("JMTopic", t);
                return o;
            }
        });
        apis.put("/api2/as/participants", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) {
                // key is the space name or the #topic# title
                String key = call.params.get("key");
                List<JsonObject> posts = "space".equals(call.params.get("type"))
                        ? classified(call.uid, call.domainId, key, null)
                        : classified(call.uid, call.domainId, null, key.replace("#", ""));
                JsonArray users = new JsonArray();
                for (String id : participants(posts)) {
                    users.add(store.userJson(id));
                }
                return BackendServer.withMd5(call, "JMUsers", users);
            }
        });
        apis.put("/api2/as/spaces", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) {
                // the spaces of the posts uid may see, each with its counts
                Set<String> names = new LinkedHashSet<String>();
                for (JsonObject s : store.streams) {
                    String space = Store.str(s, "space");
                    if (space != null && space.length() > 0 && Store.str(s, "domain").equals(call.domainId)
                            && store.visible(s, call.uid)) {
                        names.add(space);
                    }
                }
                JsonArray spaces = new JsonArray();
                for (String name : names) {
                    List<JsonObject> posts = classified(call.uid, call.domainId, name, null);
                    JsonObject sp = new JsonObject();
                    sp.addProperty("space", name);
                    sp.addProperty("as_num", posts.size());
                    sp.addProperty("participants_num", participants(posts).size());
                    spaces.add(sp);
                }
                return BackendServer.withMd5(call, "JMSpaces", spaces);
            }
        });
        apis.put("/api2/topic/list", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) {
                // the topics of the posts uid may see: all, the most used first (hot), and those uid took part in
                final Map<String, Integer> counts = new java.util.LinkedHashMap<String, Integer>();
                for (JsonObject s : store.streams) {
                    if (Store.str(s, "domain").equals(call.domainId) && store.visible(s, call.uid)) {
                        for (String topic : Store.topics(Store.str(s, "content"))) {
                            counts.put(topic, counts.containsKey(topic) ? counts.get(topic) + 1 : 1);
                        }
                    }
                }
                List<String> hot = new ArrayList<String>(counts.keySet());
                java.util.Collections.sort(hot, new java.util.Comparator<String>() {
                    @Override
                    public int compare(String a, String b) {
                        return counts.get(b) - counts.get(a);
                    }
                });
                JsonArray all = new JsonArray();
                JsonArray hotJson = new JsonArray();
                JsonArray mine = new JsonArray();
                for (String topic : counts.keySet()) {
                    all.add(topic);
                    if (participants(classified(call.uid, call.domainId, null, topic)).contains(call.uid)) {
                        mine.add(topic);
                    }
                }
                for (String topic : hot.subList(0, Math.min(HOT_TOPICS, hot.size()))) {
                    hotJson.add(topic);
                }
                JsonObject topics = new JsonObject();
                topics.add("hot", hotJson);
                topics.add("all", all);
                topics.add("participate", mine);
                return BackendServer.withMd5(call, "Topics", topics);
            }
        });
        final BackendServer.Api timeline = apis.get("/api2/as/timeline");
        apis.put("/api2/as/timeline", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                String space = call.params.get("space");
                String topic = call.params.get("topic");
                if (space == null && topic == null) {
                    return timeline.answer(call);
                }
                List<JsonObject> posts = classified(call.uid, call.domainId, space, topic);
                java.util.Collections.sort(posts, new java.util.Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        return Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong());
                    }
                });
                JsonArray items = new JsonArray();
                for (JsonObject s : posts) {
                    items.add(store.streamJson(s, call.uid));
                }
                JsonObject o = BackendServer.status(0);
                JsonObject st = o.getAsJsonObject("JMStatus");
                st.addProperty("next_cursor", "");
                st.addProperty("total_num", posts.size());
                o.add("JMActiveStreams", items);
                return o;
            }
        });

        apis.put("/api2/as/apptimeline", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) {
                // the posts of a group or task (app_type "group" or "task"), pinned ones first
                String appType = "jw_app_" + call.params.get("app_type");
                String appId = call.params.get("app_id");
                List<JsonObject> posts = new ArrayList<JsonObject>();
                for (JsonObject s : store.streams) {
                    if (Store.str(s, "domain").equals(call.domainId) && store.visible(s, call.uid)
                            && appType.equals(Store.str(s, "app_type")) && appId != null
                            && appId.equals(Store.str(s, "app_id"))) {
                        posts.add(s);
                    }
                }
                java.util.Collections.sort(posts, new java.util.Comparator<JsonObject>() {
                    @Override
                    public int compare(JsonObject a, JsonObject b) {
                        int pinned = Integer.compare(b.has("sticky") ? b.get("sticky").getAsInt() : 0,
                                a.has("sticky") ? a.get("sticky").getAsInt() : 0);
                        return (pinned != 0) ? pinned
                                : Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong());
                    }
                });
                int start = 0;
                String maxId = call.params.get("max_id");
                for (int i = 0; maxId != null && i < posts.size(); i++) {
                    if (maxId.equals(Store.str(posts.get(i), "id"))) {
                        start = i + 1;
                    }
                }
                int end = Math.min(posts.size(), start + BackendServer.intParam(call, "count", 20));
                JsonArray items = new JsonArray();
                for (int i = start; i < end; i++) {
                    items.add(store.streamJson(posts.get(i), call.uid));
                }
                JsonObject o = BackendServer.status(0);
                JsonObject st = o.getAsJsonObject("JMStatus");
                st.addProperty("next_cursor", (end < posts.size()) ? Store.str(posts.get(end - 1), "id") : "");
                st.addProperty("total_num", posts.size());
                o.add("JMActiveStreams", items);
                return o;
            }
        });

        apis.put("/api2/comments/show", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                JsonObject s = visibleStream(call.params.get("id"), call.uid, call.domainId);
                return commentPage(Store.str(s, "id"), call.uid, call.params.get("max_id"), BackendServer.intParam(call, "pagesize", 20));
            }
        });
        apis.put("/api2/comments/filecomments", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                JsonObject f = domainFile(call.params.get("app_id"), call.domainId);
                return commentPage(Store.str(f, "id"), call.uid, call.params.get("max_id"), BackendServer.intParam(call, "pagesize", 20));
            }
        });
        apis.put("/api2/comments/comment", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                String target = call.params.get("app_id");
                if ("jw_app_as".equals(call.params.get("app_type"))) {
                    visibleStream(target, call.uid, call.domainId);
                } else {
                    domainFile(target, call.domainId);
                }
                String content = call.params.get("content");
                List<BackendServer.Upload> clip = call.files.get("attachment[]");
                boolean voice = "2".equals(call.params.get("comment_type")); // a voice clip, no text
                if (voice ? clip == null || clip.size() != 1 : content == null || content.trim().length() == 0) {
                    throw new Store.StoreException(Store.ERR_BAD_FIELD, "empty comment");
                }
                JsonObject c = new JsonObject();
                c.addProperty("id", store.newId("c"));
                if (voice) {
                    double seconds = clipSeconds(clip.get(0).data);
                    JsonObject f = store.addFile(call.uid, call.domainId, clip.get(0).fileName, clip.get(0).data,
                            "jw_app_comment", Store.str(c, "id"), null, null);
                    c.addProperty("audio", Store.str(f, "id"));
                    c.addProperty("audio_time", seconds);
                    content = "";
                }
                c.addProperty("target", target);
                c.addProperty("user", call.uid);
                c.addProperty("content", content);
                c.addProperty("created_at", System.currentTimeMillis() / 1000);
                String reply = call.params.get("reply_id");
                if (reply != null && reply.length() > 0) {
                    c.addProperty("reply_id", reply);
                }
                comments.add(c);
                countComments(target);
                JsonObject o = BackendServer.status(0);
                o.add("JMComment", commentJson(c, call.uid));
                return o;
            }
        });
        apis.put("/api2/comments/destroy", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                String id = call.params.get("id");
                for (JsonObject c : comments) {
                    if (Store.str(c, "id").equals(id)) {
                        if (commentJson(c, call.uid).get("delete").getAsInt() != 1) {
                            throw new Store.StoreException(Store.ERR_BAD_FIELD, "not allowed to delete this comment");
                        }
                        comments.remove(c);
                        countComments(Store.str(c, "target"));
                        return BackendServer.status(0);
                    }
                }
                throw new Store.StoreException(Store.ERR_NO_ITEM, "no such comment");
            }
        });
        apis.put("/api2/as/favorcmt", new Locked() {
            @Override
            JsonObject locked(BackendServer.Call call) throws Store.StoreException {
                String id = call.params.get("id");
                for (JsonObject c : comments) {
                    if (Store.str(c, "id").equals(id)) {
                        mark(c, "favored_by", call.uid, "1".equals(call.params.get("type")));
                        return BackendServer.status(0);
                    }
                }
                throw new Store.StoreException(Store.ERR_NO_ITEM, "no such comment");
            }
        });
    }
}
