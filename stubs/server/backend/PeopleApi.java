/*
 * Backend replacement: the people, department, group and public-account calls of the server
 * (see BackendServer): following users, the directory with each viewer's relation,
 * departments, group pages and group changes, subscriptions, and the search of the stream. Its
 * own data (who follows whom, which public accounts may be subscribed and by whom) comes from
 * seed-people.json beside seed.json.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer.Call;

class PeopleApi
{
    private final Store store;
    private final Map<String, Set<String>> follows = new HashMap<String, Set<String>>(); // uid -> the uids it follows
    private final Map<String, Set<String>> subscribers = new HashMap<String, Set<String>>(); // public account -> uids
    private final Map<String, Integer> subTypes = new HashMap<String, Integer>(); // public account -> sub_type

    PeopleApi(Store store) {
        this.store = store;
        JsonObject seed = store.areaSeed("people");
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("follows").entrySet()) {
            follows.put(e.getKey(), ids(e.getValue().getAsJsonArray()));
        }
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pubaccounts").entrySet()) {
            JsonObject p = e.getValue().getAsJsonObject();
            subTypes.put(e.getKey(), p.get("sub_type").getAsInt());
            subscribers.put(e.getKey(), ids(p.getAsJsonArray("subscribers")));
        }
    }

    private static Set<String> ids(JsonArray a) {
        Set<String> set = new LinkedHashSet<String>();
        for (JsonElement e : a) {
            set.add(e.getAsString());
        }
        return set;
    }

    private boolean followsUser(String uid, String other) {
        return follows.containsKey(uid) && follows.get(uid).contains(other);
    }

    /** A user as viewer sees it: with the relation (following = viewer follows it) and the phone numbers. */
    private JsonObject person(JsonObject u, String viewer) {
        if (!"jw_n_user".equals(Store.str(u, "type"))) {
            return u;
        }
        String id = Store.str(u, "id");
        JsonObject relation = new JsonObject();
        relation.addProperty("following", followsUser(viewer, id) ? 1 : 0);
        relation.addProperty("isfollow", followsUser(id, viewer) ? 1 : 0);
        u.add("relation", relation);
        JsonArray contact = new JsonArray();
        String[][] phones = { { "mobile", Store.str(u, "mobile") }, { "ext", Store.str(u, "tel") } };
        for (String[] phone : phones) {
            if (phone[1] != null && phone[1].length() > 0) {
                JsonObject c = new JsonObject();
                c.addProperty("tit", phone[0]);
                c.addProperty("val", phone[1]);
                contact.add(c);
            }
        }
        u.add("contact", contact);
        return u;
    }

    private JsonArray usersJson(Iterable<String> ids, String viewer) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            if (store.hasUser(id)) {
                a.add(person(store.userJson(id), viewer));
            }
        }
        return a;
    }

    private boolean inDomain(String uid, String domainId) {
        return store.hasUser(uid) && store.domainIdsOf(uid).contains(domainId);
    }

    /** A group uid may open: a public one, or one uid is in. */
    private JsonObject visibleGroup(Call call) throws Store.StoreException {
        JsonObject g = store.group(call.params.get("id"));
        if (g == null || !call.domainId.equals(Store.str(g, "domain"))
                || !("public".equals(Store.str(g, "privacy")) || Store.strings(g, "members").contains(call.uid))) {
            throw new Store.StoreException(Store.ERR_NO_ITEM, "no such group");
        }
        return g;
    }

    /** A group whose settings uid may change: uid created it. */
    private JsonObject ownGroup(Call call) throws Store.StoreException {
        JsonObject g = visibleGroup(call);
        if (!call.uid.equals(Store.str(g, "creator"))) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "only the creator may change the group");
        }
        return g;
    }

    /** A group uid belongs to. */
    private JsonObject memberGroup(Call call) throws Store.StoreException {
        JsonObject g = visibleGroup(call);
        if (!Store.strings(g, "members").contains(call.uid)) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "not a member");
        }
        return g;
    }

    private static JsonObject groupAnswer(JsonObject group) {
        JsonObject o = BackendServer.status(0);
        o.add("JMGroup", group);
        return o;
    }

    private static JsonObject deptRow(String id, JsonObject dept) {
        JsonObject o = new JsonObject();
        o.addProperty("gid", id);
        o.addProperty("name", Store.str(dept, "name"));
        o.addProperty("type_name", "Department");
        o.addProperty("level", 1);
        return o;
    }

    /** A department's team page as a JMGroup (type 1) of its members. */
    private JsonObject deptGroup(String id, JsonObject dept, String uid) {
        JsonObject o = new JsonObject();
        List<String> members = Store.strings(dept, "members");
        o.addProperty("id", id);
        o.addProperty("name", Store.str(dept, "name"));
        o.addProperty("privacy", "private");
        o.addProperty("type", 1);
        o.add("members", usersJson(members, uid));
        o.addProperty("members_num", members.size());
        o.addProperty("join_flag", members.contains(uid) ? 1 : 0);
        return o;
    }

    /** What one caller sees of an item of a list. */
    private interface Decoration
    {
        void apply(JsonObject item, String uid);
    }

    /**
     * A list call (answered with an md5 by withMd5) whose items are shown as the caller sees them;
     * the md5 is taken over that view.
     */
    private BackendServer.Api callerView(final BackendServer.Api base, final String key, final Decoration decoration) {
        return new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject o = base.answer(call);
                    JsonArray list = o.getAsJsonArray(key);
                    for (JsonElement e : list) {
                        decoration.apply(e.getAsJsonObject(), call.uid);
                    }
                    return BackendServer.withMd5(call, key, list);
                }
            }
        };
    }

    void register(Map<String, BackendServer.Api> apis) {
        // The directory as the caller sees it (with its relation to each user).
        BackendServer.Api contacts = callerView(apis.get("/api2/users/objlist"), "JMUsers", new Decoration() {
            @Override
            public void apply(JsonObject user, String uid) {
                person(user, uid);
            }
        });
        apis.put("/api2/users/objlist", contacts);
        apis.put("/api2/users/allobjlist", contacts);
        // The objects the caller shares with most: the groups it is in and its departments.
        apis.put("/api2/users/favoriteobjs", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) {
                synchronized (store) {
                    JsonArray objects = new JsonArray();
                    for (JsonObject g : store.groups) {
                        if (call.domainId.equals(Store.str(g, "domain")) && Store.strings(g, "members").contains(call.uid)) {
                            objects.add(store.objectJson(Store.str(g, "id")));
                        }
                    }
                    for (String dept : store.deptIdsOf(call.uid)) {
                        objects.add(store.objectJson(dept));
                    }
                    return BackendServer.withMd5(call, "JMUsers", objects);
                }
            }
        });
        final BackendServer.Api userinfo = apis.get("/api2/users/userinfo");
        apis.put("/api2/users/userinfo", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject o = userinfo.answer(call);
                    if (o.has("JMUserDetail")) {
                        person(o.getAsJsonObject("JMUserDetail"), call.uid);
                    }
                    return o;
                }
            }
        });

        BackendServer.Api follow = new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                String other = call.params.get("uid");
                // follows are between users, whatever the network, as myfollowing and myfans list them
                if (!store.hasUser(other) || other.equals(call.uid)) {
                    throw new Store.StoreException(Store.ERR_UNKNOWN_USER, "no such user");
                }
                synchronized (store) {
                    if (!follows.containsKey(call.uid)) {
                        follows.put(call.uid, new LinkedHashSet<String>());
                    }
                    if (call.path.endsWith("/unfollow")) {
                        follows.get(call.uid).remove(other);
                    } else {
                        follows.get(call.uid).add(other);
                    }
                }
                return BackendServer.status(0);
            }
        };
        apis.put("/api2/users/follow", follow);
        apis.put("/api2/users/unfollow", follow);
        apis.put("/api2/users/myfollowing", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) {
                synchronized (store) {
                    Set<String> ids = follows.containsKey(call.uid) ? follows.get(call.uid) : new LinkedHashSet<String>();
                    JsonObject o = BackendServer.status(0);
                    o.add("JMUsers", usersJson(ids, call.uid));
                    return o;
                }
            }
        });
        apis.put("/api2/users/myfans", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) {
                synchronized (store) {
                    List<String> ids = new ArrayList<String>();
                    for (Map.Entry<String, Set<String>> e : follows.entrySet()) {
                        if (e.getValue().contains(call.uid)) {
                            ids.add(e.getKey());
                        }
                    }
                    JsonObject o = BackendServer.status(0);
                    o.add("JMUsers", usersJson(ids, call.uid));
                    return o;
                }
            }
        });

        // Departments: the root lists the departments of the domain, a department its members.
        apis.put("/api2/groups/deptusers", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    Map<String, JsonObject> depts = store.depts(call.domainId);
                    String deptId = call.params.get("dept_id");
                    List<JsonObject> rows = new ArrayList<JsonObject>();
                    if (deptId == null || deptId.length() == 0) {
                        for (Map.Entry<String, JsonObject> e : depts.entrySet()) {
                            rows.add(deptRow(e.getKey(), e.getValue()));
                        }
                    } else if (depts.containsKey(deptId)) {
                        for (JsonElement u : usersJson(Store.strings(depts.get(deptId), "members"), call.uid)) {
                            rows.add(u.getAsJsonObject());
                        }
                    } else {
                        throw new Store.StoreException(Store.ERR_NO_ITEM, "no such department");
                    }
                    int pageSize = BackendServer.intParam(call, "pagesize", 20);
                    int pageNo = BackendServer.intParam(call, "pageno", 0);
                    JsonArray deptRows = new JsonArray();
                    JsonArray userRows = new JsonArray();
                    for (int i = pageNo * pageSize; i < Math.min(rows.size(), (pageNo + 1) * pageSize); i++) {
                        (rows.get(i).has("gid") ? deptRows : userRows).add(rows.get(i));
                    }
                    JsonObject page = new JsonObject();
                    page.add("depts", deptRows);
                    page.add("users", userRows);
                    JsonObject o = BackendServer.status(0);
                    o.getAsJsonObject("JMStatus").addProperty("total_num", rows.size());
                    o.add("JMDepts", page);
                    return o;
                }
            }
        });
        apis.put("/api2/department", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    String id = call.params.get("id");
                    JsonObject dept = store.depts(call.domainId).get(id);
                    if (dept == null) {
                        throw new Store.StoreException(Store.ERR_NO_ITEM, "no such department");
                    }
                    JsonObject d = new JsonObject();
                    d.addProperty("id", id);
                    d.addProperty("name", Store.str(dept, "name"));
                    d.addProperty("members_num", Store.strings(dept, "members").size());
                    d.add("members", usersJson(Store.strings(dept, "members"), call.uid));
                    JsonObject type = new JsonObject();
                    type.addProperty("key", "dept");
                    type.addProperty("name", "Department");
                    d.add("type", type);
                    JsonObject o = BackendServer.status(0);
                    o.add("JMDep", d);
                    return o;
                }
            }
        });

        // Groups.
        apis.put("/api2/groups/group", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject dept = store.depts(call.domainId).get(call.params.get("id"));
                    if (dept != null) {
                        return groupAnswer(deptGroup(call.params.get("id"), dept, call.uid));
                    }
                    return groupAnswer(store.groupJson(visibleGroup(call), call.uid));
                }
            }
        });
        apis.put("/api2/groups/join", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject g = visibleGroup(call);
                    if (!Store.strings(g, "members").contains(call.uid)) {
                        g.getAsJsonArray("members").add(call.uid);
                    }
                    return groupAnswer(store.groupJson(g, call.uid));
                }
            }
        });
        apis.put("/api2/groups/leave", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject g = visibleGroup(call);
                    if (call.uid.equals(Store.str(g, "creator"))) {
                        throw new Store.StoreException(Store.ERR_BAD_FIELD, "the creator cannot leave");
                    }
                    removeMember(g, call.uid);
                    return BackendServer.status(0);
                }
            }
        });
        apis.put("/api2/groups/remove", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    store.groups.remove(ownGroup(call));
                    return BackendServer.status(0);
                }
            }
        });
        apis.put("/api2/groups/create", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                String name = call.params.get("name");
                String privacy = call.params.get("privacy");
                if (name == null || name.trim().length() == 0) {
                    throw new Store.StoreException(Store.ERR_BAD_FIELD, "a group needs a name");
                }
                if (!"public".equals(privacy) && !"private".equals(privacy)) {
                    throw new Store.StoreException(Store.ERR_BAD_FIELD, "privacy must be public or private");
                }
                synchronized (store) {
                    Set<String> ids = new LinkedHashSet<String>();
                    ids.add(call.uid);
                    for (JsonElement e : Store.parseArray(call.params.get("member_uids"))) {
                        if (inDomain(e.getAsString(), call.domainId)) {
                            ids.add(e.getAsString());
                        }
                    }
                    JsonArray members = new JsonArray();
                    for (String id : ids) {
                        members.add(id);
                    }
                    JsonObject g = new JsonObject();
                    g.addProperty("id", store.newId("g"));
                    g.addProperty("domain", call.domainId);
                    g.addProperty("name", name.trim());
                    g.addProperty("tagline", call.params.get("tagline"));
                    g.addProperty("privacy", privacy);
                    g.addProperty("add_member", BackendServer.intParam(call, "add_member", 2));
                    g.addProperty("creator", call.uid);
                    g.add("members", members);
                    g.addProperty("color", "7F8C8D");
                    store.groups.add(g);
                    return groupAnswer(store.groupJson(g, call.uid));
                }
            }
        });
        apis.put("/api2/groups/update", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject g = ownGroup(call);
                    String privacy = call.params.get("privacy");
                    if (privacy != null && !"public".equals(privacy) && !"private".equals(privacy)) {
                        throw new Store.StoreException(Store.ERR_BAD_FIELD, "privacy must be public or private");
                    }
                    String name = call.params.get("name");
                    if (name != null && name.trim().length() == 0) {
                        throw new Store.StoreException(Store.ERR_BAD_FIELD, "a group needs a name");
                    }
                    if (name != null) {
                        g.addProperty("name", name.trim());
                    }
                    if (call.params.get("tagline") != null) {
                        g.addProperty("tagline", call.params.get("tagline"));
                    }
                    if (privacy != null) {
                        g.addProperty("privacy", privacy);
                    }
                    if (call.params.get("add_member") != null) {
                        g.addProperty("add_member", BackendServer.intParam(call, "add_member", 2));
                    }
                    return BackendServer.status(0);
                }
            }
        });
        apis.put("/api2/groups/notice", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject g = memberGroup(call);
                    if (!g.has("notice_flags")) {
                        g.add("notice_flags", new JsonObject());
                    }
                    g.getAsJsonObject("notice_flags").addProperty(call.uid, BackendServer.intParam(call, "notice_flag", 0));
                    return BackendServer.status(0);
                }
            }
        });
        apis.put("/api2/groups/addmember", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject g = memberGroup(call);
                    for (JsonElement e : Store.parseArray(call.params.get("uids"))) {
                        String id = e.getAsString();
                        if (inDomain(id, call.domainId) && !Store.strings(g, "members").contains(id)) {
                            g.getAsJsonArray("members").add(id);
                        }
                    }
                    return BackendServer.status(0);
                }
            }
        });
        apis.put("/api2/groups/removemember", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject g = ownGroup(call);
                    if (call.uid.equals(call.params.get("uid"))) {
                        throw new Store.StoreException(Store.ERR_BAD_FIELD, "the creator cannot be removed");
                    }
                    removeMember(g, call.params.get("uid"));
                    return BackendServer.status(0);
                }
            }
        });

        // Public accounts: the list with each account's kind and whether the caller subscribed.
        apis.put("/api2/pubaccount/list", callerView(apis.get("/api2/pubaccount/list"), "JMSubscriptions", new Decoration() {
            @Override
            public void apply(JsonObject account, String uid) {
                String id = Store.str(account, "id");
                account.addProperty("sub_type", subTypes.containsKey(id) ? subTypes.get(id) : 0);
                account.addProperty("isfollow", subscribers.containsKey(id) && subscribers.get(id).contains(uid) ? 1 : 0);
            }
        }));
        BackendServer.Api subscribe = new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                String id = call.params.get("id");
                synchronized (store) {
                    boolean known = false;
                    for (JsonElement e : store.subscriptionsJson(call.domainId, false)) {
                        known |= Store.str(e.getAsJsonObject(), "id").equals(id);
                    }
                    if (!known || !subTypes.containsKey(id) || subTypes.get(id) != 1) {
                        throw new Store.StoreException(Store.ERR_NO_ITEM, "no such account to subscribe");
                    }
                    if (call.path.endsWith("/unsubscribe") || call.path.endsWith("/unsub")) {
                        subscribers.get(id).remove(call.uid);
                    } else {
                        subscribers.get(id).add(call.uid);
                    }
                    return BackendServer.status(0);
                }
            }
        };
        for (String path : new String[] { "subscribe", "unsubscribe", "sub", "unsub" }) {
            apis.put("/api2/pubaccount/" + path, subscribe);
        }

        // Search of the stream: the items uid may see whose text holds s, newest first, by page (pageno from 0);
        // next_cursor is set while more pages follow.
        apis.put("/api2/as/search", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) {
                String text = (call.params.get("s") == null) ? "" : call.params.get("s").trim().toLowerCase();
                int pageSize = BackendServer.intParam(call, "pagesize", 20);
                int pageNo = BackendServer.intParam(call, "pageno", 0);
                synchronized (store) {
                    List<JsonObject> found = new ArrayList<JsonObject>();
                    for (JsonObject item : store.streams) {
                        String content = Store.str(item, "content");
                        if (text.length() > 0 && call.domainId.equals(Store.str(item, "domain")) && store.visible(item, call.uid)
                                && content != null && content.toLowerCase().contains(text)) {
                            found.add(item);
                        }
                    }
                    Collections.sort(found, new Comparator<JsonObject>() {
                        @Override
                        public int compare(JsonObject a, JsonObject b) {
                            return Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong());
                        }
                    });
                    JsonArray page = new JsonArray();
                    for (int i = pageNo * pageSize; i < Math.min(found.size(), (pageNo + 1) * pageSize); i++) {
                        page.add(store.streamJson(found.get(i), call.uid));
                    }
                    JsonObject o = BackendServer.status(0);
                    JsonObject status = o.getAsJsonObject("JMStatus");
                    status.addProperty("total_num", found.size());
                    status.addProperty("pageno", pageNo);
                    status.addProperty("pagesize", pageSize);
                    if ((pageNo + 1) * pageSize < found.size()) { // more pages follow
                        status.addProperty("next_cursor", String.valueOf(pageNo + 1));
                    }
                    o.add("JMActiveStreams", page);
                    return o;
                }
            }
        });
    }

    private static void removeMember(JsonObject g, String uid) throws Store.StoreException {
        JsonArray members = g.getAsJsonArray("members");
        for (Iterator<JsonElement> it = members.iterator(); it.hasNext();) {
            if (it.next().getAsString().equals(uid)) {
                it.remove();
                return;
            }
        }
        throw new Store.StoreException(Store.ERR_BAD_FIELD, "not a member");
    }
}
