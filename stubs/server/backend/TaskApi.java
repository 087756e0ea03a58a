/*
 * Backend replacement: the task calls ("/api2/task/...") of the server, over a small task
 * store of its own (tasks with their creator, accepters, followers, due dates and to-do items),
 * loaded from seed-tasks.json beside the main seed file.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class TaskApi
{
    /** The caller may not do this to the task (not its creator, not an accepter, or the wrong state). */
    public static final int ERR_NOT_ALLOWED = 20403;

    private static final long DAY = 24L * 3600;
    private static final Map<Store, TaskApi> INSTANCES = new WeakHashMap<Store, TaskApi>();

    private final Store store;
    private final List<JsonObject> tasks = new ArrayList<JsonObject>();
    private final JsonArray categories;
    private int lastId = 5000;

    /**
     * A stored task: id, domain, name, desc, creator, accepts and watchers (user ids), state
     * (unaccept, ing, confirm, pause, complete), plan_complete_at, created_at, updated_at, accept_at,
     * pause_at, complete_at (seconds), workhours, tags (names), level, category, space, del_flag
     * and todos (id, content, creator_id, status, doer, created_at, complete_at).
     */
    private TaskApi(Store store) throws IOException {
        this.store = store;
        JsonObject seed = store.areaSeed("tasks");
        if (seed == null) {
            seed = new JsonObject();
        }
        categories = seed.has("categories") ? seed.getAsJsonArray("categories") : new JsonArray();
        long now = now();
        if (seed.has("tasks")) {
            for (JsonElement e : seed.getAsJsonArray("tasks")) {
                // seed times are given in days or minutes from the start of the server
                JsonObject t = e.getAsJsonObject();
                t.addProperty("created_at", now - 60L * longOf(t, "minutes_ago"));
                t.addProperty("updated_at", now - 60L * longOf(t, "minutes_ago"));
                t.addProperty("plan_complete_at", startOfDay(now) + DAY * longOf(t, "due_in_days"));
                if (t.has("completed_days_ago")) {
                    t.addProperty("complete_at", now - DAY * longOf(t, "completed_days_ago"));
                }
                if (!t.has("todos")) {
                    t.add("todos", new JsonArray());
                }
                for (JsonElement d : t.getAsJsonArray("todos")) {
                    d.getAsJsonObject().addProperty("created_at", now - 60L * longOf(t, "minutes_ago"));
                    if (longOf(d.getAsJsonObject(), "status") == 1) {
                        d.getAsJsonObject().addProperty("complete_at", now);
                    }
                }
                tasks.add(t);
            }
        }
    }

    /** The task store of the server that uses this store. */
    public static synchronized TaskApi forStore(Store store) throws IOException {
        if (!INSTANCES.containsKey(store)) {
            INSTANCES.put(store, new TaskApi(store));
        }
        return INSTANCES.get(store);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static long startOfDay(long seconds) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(seconds * 1000);
        c.set(java.util.Calendar.HOUR_OF_DAY, 0);
        c.set(java.util.Calendar.MINUTE, 0);
        c.set(java.util.Calendar.SECOND, 0);
        c.set(java.util.Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static long longOf(JsonObject o, String key) {
        return (o.has(key) && !o.get(key).isJsonNull()) ? o.get(key).getAsLong() : 0;
    }

    private String newId(String prefix) {
        lastId++;
        return prefix + lastId;
    }

    // ---------------------------------------------------------------- rules

    private JsonObject task(String id, String domainId) throws Store.StoreException {
        for (JsonObject t : tasks) {
            if (Store.str(t, "id").equals(id) && Store.str(t, "domain").equals(domainId)) {
                return t;
            }
        }
        throw new Store.StoreException(Store.ERR_NO_ITEM, "no such task");
    }

    /** A copy of the stored task with this id, or null (for tests). */
    public synchronized JsonObject task(String id) {
        for (JsonObject t : tasks) {
            if (Store.str(t, "id").equals(id)) {
                return t.deepCopy();
            }
        }
        return null;
    }

    private static void require(boolean allowed, String why) throws Store.StoreException {
        if (!allowed) {
            throw new Store.StoreException(ERR_NOT_ALLOWED, why);
        }
    }

    private static boolean isCreator(JsonObject t, String uid) {
        return uid.equals(Store.str(t, "creator"));
    }

    private static boolean isAccepter(JsonObject t, String uid) {
        return Store.strings(t, "accepts").contains(uid);
    }

    /**
     * Whether uid is the creator, an accepter or a watcher of the task, who see its posts. Read without
     * the task lock: the stream calls it holding the store's, which the task calls take after theirs.
     */
    static boolean isPerson(Store store, String taskId, String uid) {
        TaskApi api = INSTANCES.get(store);
        for (int i = 0; api != null && i < api.tasks.size(); i++) {
            JsonObject t = api.tasks.get(i);
            if (Store.str(t, "id").equals(taskId)) {
                return isCreator(t, uid) || isAccepter(t, uid) || Store.strings(t, "watchers").contains(uid);
            }
        }
        return false;
    }

    private static String state(JsonObject t) {
        return Store.str(t, "state");
    }

    /** A task is due at the end of its due day; a later completion is an overdue completion. */
    private static boolean late(JsonObject t, long at) {
        return at >= longOf(t, "plan_complete_at") + DAY;
    }

    /** The status string the app reads, from the stored state and the clock. */
    static String status(JsonObject t) {
        String state = state(t);
        if ("ing".equals(state)) {
            return late(t, now()) ? "jw_task_overdue" : "jw_task_ing";
        }
        if ("complete".equals(state)) {
            return late(t, longOf(t, "complete_at")) ? "jw_task_overcom" : "jw_task_complete";
        }
        return "jw_task_" + state;
    }

    /** The list (a in progress, b waiting for the creator's check, c finished) a task is shown in. */
    private static int category(JsonObject t) {
        String state = state(t);
        return "confirm".equals(state) ? 1 : "complete".equals(state) ? 2 : 0;
    }

    private JsonArray users(List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            a.add(store.userJson(id));
        }
        return a;
    }

    private static JsonObject todo(JsonObject t, String id) throws Store.StoreException {
        for (JsonElement e : t.getAsJsonArray("todos")) {
            if (id != null && id.equals(Store.str(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        throw new Store.StoreException(Store.ERR_NO_ITEM, "no such to-do item");
    }

    private JsonObject todoOf(String todoId, String domainId) throws Store.StoreException {
        for (JsonObject t : tasks) {
            if (Store.str(t, "domain").equals(domainId)) {
                for (JsonElement e : t.getAsJsonArray("todos")) {
                    if (Store.str(e.getAsJsonObject(), "id").equals(todoId)) {
                        return t;
                    }
                }
            }
        }
        throw new Store.StoreException(Store.ERR_NO_ITEM, "no such to-do item");
    }

    /** A JMTask as uid sees it. */
    private JsonObject taskJson(JsonObject t, String uid) {
        JsonObject o = new JsonObject();
        for (String key : new String[] { "id", "name", "desc", "category", "level", "space" }) {
            o.addProperty(key, Store.str(t, key));
        }
        for (String key : new String[] { "plan_complete_at", "pause_at", "accept_at", "created_at", "updated_at" }) {
            o.addProperty(key, longOf(t, key));
        }
        o.addProperty("workhours", longOf(t, "workhours"));
        JsonArray tags = new JsonArray();
        for (String name : Store.strings(t, "tags")) {
            JsonObject tag = new JsonObject();
            tag.addProperty("name", name);
            tag.addProperty("type", "jw_n_tag");
            tags.add(tag);
        }
        o.add("tags", tags);
        o.add("creator", store.userJson(Store.str(t, "creator")));
        o.addProperty("creator_id", Store.str(t, "creator"));
        o.add("accepts", users(Store.strings(t, "accepts")));
        o.add("watchers", users(Store.strings(t, "watchers")));
        o.addProperty("isfollow", Store.strings(t, "watchers").contains(uid) ? 1 : 0);
        o.addProperty("type", 1);
        o.addProperty("status", status(t));
        o.addProperty("del_flag", longOf(t, "del_flag"));
        int num = t.getAsJsonArray("todos").size();
        int done = 0;
        for (JsonElement e : t.getAsJsonArray("todos")) {
            done += (int) longOf(e.getAsJsonObject(), "status");
        }
        o.addProperty("todos_num", num);
        o.addProperty("todos_complete_num", done);
        int progress = (num == 0) ? 0 : Math.round(100f * done / num);
        o.addProperty("progress", String.valueOf(category(t) == 2 ? 100 : progress));
        return o;
    }

    private JsonObject todoJson(JsonObject t, JsonObject d) {
        JsonObject o = new JsonObject();
        for (String key : new String[] { "id", "content", "creator_id" }) {
            o.addProperty(key, Store.str(d, key));
        }
        o.addProperty("app_type", "jw_app_task");
        o.addProperty("app_id", Store.str(t, "id"));
        o.addProperty("status", longOf(d, "status"));
        o.addProperty("created_at", longOf(d, "created_at"));
        o.addProperty("complete_at", longOf(d, "complete_at"));
        if (Store.str(d, "doer") != null) {
            o.add("doer", store.userJson(Store.str(d, "doer")));
        }
        return o;
    }

    private static JsonObject answer(String key, JsonElement value) {
        JsonObject o = BackendServer.status(0);
        o.add(key, value);
        return o;
    }

    /** The user ids of a list like [{"type":"jw_n_user","id":"u2"}]; each must be a user of the domain. */
    private List<String> userIds(String json, String domainId) throws Store.StoreException {
        List<String> ids = new ArrayList<String>();
        JsonArray a;
        try {
            a = new JsonParser().parse(json).getAsJsonArray();
        } catch (RuntimeException e) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "not a list of users: " + json);
        }
        for (JsonElement e : a) {
            String id = Store.str(e.getAsJsonObject(), "id");
            if (!store.hasUser(id) || !store.domainIdsOf(id).contains(domainId)) {
                throw new Store.StoreException(Store.ERR_UNKNOWN_USER, "no such user: " + id);
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static JsonArray tagNames(String json) throws Store.StoreException {
        JsonArray names = new JsonArray();
        try {
            for (JsonElement e : new JsonParser().parse(json).getAsJsonArray()) {
                String name = Store.str(e.getAsJsonObject(), "name");
                if (name != null && name.trim().length() > 0) {
                    names.add(name.trim());
                }
            }
        } catch (RuntimeException e) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "not a list of tags: " + json);
        }
        return names;
    }

    private static long dueDate(String value) throws Store.StoreException {
        try {
            long due = Long.parseLong(value);
            if (due > 0) {
                return due;
            }
        } catch (NumberFormatException e) {
            // falls through
        }
        throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad plan_complete_at");
    }

    private static JsonArray array(List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            a.add(id);
        }
        return a;
    }

    /** Sets the fields of the form that are present (create and update share them). */
    private void apply(JsonObject t, Map<String, String> form, String domainId) throws Store.StoreException {
        if (form.containsKey("name")) {
            String name = form.get("name").trim();
            if (name.length() == 0) {
                throw new Store.StoreException(Store.ERR_BAD_FIELD, "a task needs a name");
            }
            t.addProperty("name", name);
        }
        if (form.containsKey("accepts")) {
            List<String> accepts = userIds(form.get("accepts"), domainId);
            if (accepts.isEmpty()) {
                throw new Store.StoreException(Store.ERR_BAD_FIELD, "a task needs someone to do it");
            }
            t.add("accepts", array(accepts));
        }
        if (form.containsKey("plan_complete_at")) {
            t.addProperty("plan_complete_at", dueDate(form.get("plan_complete_at")));
        }
        if (form.containsKey("watcher")) {
            t.add("watchers", array(userIds(form.get("watcher"), domainId)));
        }
        if (form.containsKey("tags")) {
            t.add("tags", tagNames(form.get("tags")));
        }
        for (String key : new String[] { "desc", "level", "category", "space" }) {
            if (form.containsKey(key)) {
                t.addProperty(key, form.get(key));
            }
        }
        t.addProperty("updated_at", now());
    }

    // ---------------------------------------------------------------- the calls

    synchronized JsonObject create(String uid, String domainId, Map<String, String> form) throws Store.StoreException {
        for (String key : new String[] { "name", "accepts", "plan_complete_at" }) {
            if (form.get(key) == null) {
                throw new Store.StoreException(Store.ERR_BAD_FIELD, "missing " + key);
            }
        }
        JsonObject t = new JsonObject();
        t.addProperty("id", newId("t"));
        t.addProperty("domain", domainId);
        t.addProperty("creator", uid);
        t.addProperty("state", "unaccept");
        t.addProperty("created_at", now());
        t.addProperty("level", "Medium");
        t.addProperty("category", (categories.size() > 0) ? categories.get(0).getAsString() : "");
        t.add("watchers", new JsonArray());
        t.add("tags", new JsonArray());
        t.add("todos", new JsonArray());
        apply(t, form, domainId);
        tasks.add(t);
        return answer("JMTask", taskJson(t, uid));
    }

    synchronized JsonObject update(String uid, String domainId, Map<String, String> form) throws Store.StoreException {
        JsonObject t = task(form.get("id"), domainId);
        require(isCreator(t, uid), "only the creator edits a task");
        JsonObject changed = t.deepCopy();
        apply(changed, form, domainId);
        for (Map.Entry<String, JsonElement> e : changed.entrySet()) {
            t.add(e.getKey(), e.getValue());
        }
        return answer("JMTask", taskJson(t, uid));
    }

    synchronized JsonObject info(String uid, String domainId, String id) throws Store.StoreException {
        return answer("JMTask", taskJson(task(id, domainId), uid));
    }

    /** start: an accepter accepts a task that waits to be accepted. */
    synchronized JsonObject start(String uid, String domainId, String id) throws Store.StoreException {
        JsonObject t = task(id, domainId);
        require(isAccepter(t, uid) && "unaccept".equals(state(t)), "not a task waiting for you");
        t.addProperty("state", "ing");
        t.addProperty("accept_at", now());
        t.addProperty("updated_at", now());
        return BackendServer.status(0);
    }

    /** confirm: an accepter reports the task done, with the hours worked; the creator checks it. */
    synchronized JsonObject confirm(String uid, String domainId, String id, String workhours) throws Store.StoreException {
        JsonObject t = task(id, domainId);
        require(isAccepter(t, uid) && "ing".equals(state(t)), "not a task in progress of yours");
        long hours = 0;
        if (workhours != null && workhours.trim().length() > 0) {
            try {
                hours = Long.parseLong(workhours.trim());
            } catch (NumberFormatException e) {
                throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad workhours");
            }
        }
        t.addProperty("state", "confirm");
        t.addProperty("workhours", hours);
        t.addProperty("updated_at", now());
        return BackendServer.status(0);
    }

    /** unconfirm: an accepter takes the report back. */
    synchronized JsonObject unconfirm(String uid, String domainId, String id) throws Store.StoreException {
        JsonObject t = task(id, domainId);
        require(isAccepter(t, uid) && "confirm".equals(state(t)), "not a task waiting for the check");
        t.addProperty("state", "ing");
        t.addProperty("updated_at", now());
        return BackendServer.status(0);
    }

    /**
     * complete: flag true, the creator accepts the reported work (memo, comment); flag false, the
     * creator takes that back and the task waits for the check again.
     */
    synchronized JsonObject complete(String uid, String domainId, Map<String, String> params) throws Store.StoreException {
        JsonObject t = task(params.get("id"), domainId);
        require(isCreator(t, uid), "only the creator checks a task");
        if ("false".equals(params.get("flag"))) {
            require("complete".equals(state(t)), "the task is not finished");
            t.addProperty("state", "confirm");
            t.remove("complete_at");
        } else {
            require("confirm".equals(state(t)), "the task is not waiting for the check");
            t.addProperty("state", "complete");
            t.addProperty("complete_at", now());
            t.addProperty("memo", params.get("memo"));
            t.addProperty("comment", params.get("comment"));
        }
        t.addProperty("updated_at", now());
        return BackendServer.status(0);
    }

    /** uncomplete: the creator sends reported work back, saying what is missing. */
    synchronized JsonObject uncomplete(String uid, String domainId, String id, String memo) throws Store.StoreException {
        JsonObject t = task(id, domainId);
        require(isCreator(t, uid) && "confirm".equals(state(t)), "the task is not waiting for the check");
        if (memo == null || memo.trim().length() == 0) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "say what is missing");
        }
        t.addProperty("state", "ing");
        t.addProperty("memo", memo);
        t.addProperty("updated_at", now());
        return BackendServer.status(0);
    }

    synchronized JsonObject pause(String uid, String domainId, String id) throws Store.StoreException {
        JsonObject t = task(id, domainId);
        String state = state(t);
        require(isCreator(t, uid) && !"complete".equals(state) && !"pause".equals(state), "the task cannot be paused");
        t.addProperty("paused_state", state);
        t.addProperty("state", "pause");
        t.addProperty("pause_at", now());
        t.addProperty("updated_at", now());
        return BackendServer.status(0);
    }

    synchronized JsonObject restart(String uid, String domainId, String id) throws Store.StoreException {
        JsonObject t = task(id, domainId);
        require(isCreator(t, uid) && "pause".equals(state(t)), "the task is not paused");
        t.addProperty("state", Store.str(t, "paused_state"));
        t.remove("paused_state");
        t.addProperty("pause_at", 0);
        t.addProperty("updated_at", now());
        return BackendServer.status(0);
    }

    synchronized JsonObject delete(String uid, String domainId, String id) throws Store.StoreException {
        JsonObject t = task(id, domainId);
        require(isCreator(t, uid), "only the creator deletes a task");
        t.addProperty("del_flag", 1);
        t.addProperty("updated_at", now());
        return BackendServer.status(0);
    }

    synchronized JsonObject follow(String uid, String domainId, String id, boolean follow) throws Store.StoreException {
        JsonObject t = task(id, domainId);
        List<String> watchers = Store.strings(t, "watchers");
        watchers.remove(uid);
        if (follow) {
            watchers.add(uid);
        }
        t.add("watchers", array(watchers));
        return BackendServer.status(0);
    }

    /**
     * lists: flag 0 the tasks uid takes part in, 1 those uid does, 2 those uid created, 3 those uid
     * follows, 4 uid's deleted ones; status 1..3 only list a, b or c; filterType=keyword with sk:
     * name or description contains sk. Each list is paged by pageno (from 0) and pagesize.
     */
    synchronized JsonObject lists(String uid, String domainId, Map<String, String> params) {
        int flag = intOf(params.get("flag"), 0);
        int status = intOf(params.get("status"), 0);
        int pageSize = Math.max(1, intOf(params.get("pagesize"), 20));
        int pageNo = Math.max(0, intOf(params.get("pageno"), 0));
        String keyword = "keyword".equals(params.get("filterType")) && params.get("sk") != null
                ? params.get("sk").trim().toLowerCase() : null;
        List<List<JsonObject>> abc = new ArrayList<List<JsonObject>>();
        for (int i = 0; i < 3; i++) {
            abc.add(new ArrayList<JsonObject>());
        }
        for (JsonObject t : tasks) {
            boolean deleted = longOf(t, "del_flag") == 1;
            boolean take;
            if (flag == 1) {
                take = isAccepter(t, uid);
            } else if (flag == 2) {
                take = isCreator(t, uid);
            } else if (flag == 3) {
                take = Store.strings(t, "watchers").contains(uid);
            } else if (flag == 4) {
                take = isCreator(t, uid);
            } else {
                take = isCreator(t, uid) || isAccepter(t, uid) || Store.strings(t, "watchers").contains(uid);
            }
            take = take && (deleted == (flag == 4)) && Store.str(t, "domain").equals(domainId)
                    && (status == 0 || status == category(t) + 1);
            if (take && keyword != null) {
                String text = (Store.str(t, "name") + " " + Store.str(t, "desc")).toLowerCase();
                take = text.contains(keyword);
            }
            if (take) {
                abc.get(category(t)).add(t);
            }
        }
        JsonObject lists = new JsonObject();
        String[] keys = { "a", "b", "c" };
        for (int i = 0; i < 3; i++) {
            List<JsonObject> list = abc.get(i);
            Collections.sort(list, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject x, JsonObject y) {
                    return Long.compare(longOf(y, "updated_at"), longOf(x, "updated_at"));
                }
            });
            JsonArray objects = new JsonArray();
            for (int j = pageNo * pageSize; j < Math.min(list.size(), (pageNo + 1) * pageSize); j++) {
                objects.add(taskJson(list.get(j), uid));
            }
            JsonObject rec = new JsonObject();
            rec.addProperty("pageno", pageNo);
            rec.addProperty("pagesize", pageSize);
            rec.addProperty("num", list.size());
            JsonObject page = new JsonObject();
            page.add("objects", objects);
            page.add("rec", rec);
            lists.add(keys[i], page);
        }
        return answer("JMTasks", lists);
    }

    /** The unfinished tasks uid created or accepts that are due today, as today's schedule lists them. */
    synchronized JsonArray dueTodayJson(String uid, String domainId) {
        JsonArray a = new JsonArray();
        long today = startOfDay(now());
        for (JsonObject t : tasks) {
            if (Store.str(t, "domain").equals(domainId) && (isCreator(t, uid) || isAccepter(t, uid))
                    && longOf(t, "del_flag") != 1 && category(t) != 2 && startOfDay(longOf(t, "plan_complete_at")) == today) {
                JsonObject o = new JsonObject();
                o.addProperty("id", Store.str(t, "id"));
                o.addProperty("app_type", "jw_app_task");
                o.addProperty("app_id", Store.str(t, "id"));
                JsonObject content = new JsonObject();
                content.addProperty("name", Store.str(t, "name"));
                o.add("content", content);
                o.addProperty("started_at", longOf(t, "created_at"));
                o.addProperty("end_at", longOf(t, "plan_complete_at"));
                o.addProperty("updated_at", longOf(t, "updated_at"));
                o.add("user_info", store.userJson(Store.str(t, "creator")));
                a.add(o);
            }
        }
        return a;
    }

    private static int intOf(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    synchronized JsonObject todos(String uid, String domainId, String id) throws Store.StoreException {
        JsonObject t = task(id, domainId);
        JsonArray a = new JsonArray();
        for (JsonElement e : t.getAsJsonArray("todos")) {
            a.add(todoJson(t, e.getAsJsonObject()));
        }
        return answer("JMTodos", a);
    }

    /** addtodo: the creator or an accepter adds an item to a task that is not finished or paused. */
    synchronized JsonObject addTodo(String uid, String domainId, String taskId, String content) throws Store.StoreException {
        JsonObject t = task(taskId, domainId);
        String state = state(t);
        require((isCreator(t, uid) || isAccepter(t, uid)) && ("ing".equals(state) || "unaccept".equals(state)),
                "no to-do items can be added here");
        if (content == null || content.trim().length() == 0) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "a to-do item needs a text");
        }
        JsonObject d = new JsonObject();
        d.addProperty("id", newId("td"));
        d.addProperty("content", content.trim());
        d.addProperty("creator_id", uid);
        d.addProperty("status", 0);
        d.addProperty("created_at", now());
        t.getAsJsonArray("todos").add(d);
        t.addProperty("updated_at", now());
        return answer("JMTodo", todoJson(t, d));
    }

    /** updatetodo and deletetodo: only the item's creator, while it is open. */
    synchronized JsonObject updateTodo(String uid, String domainId, String id, String content, boolean delete)
            throws Store.StoreException {
        JsonObject t = todoOf(id, domainId);
        JsonObject d = todo(t, id);
        require(uid.equals(Store.str(d, "creator_id")) && longOf(d, "status") == 0, "not an open item of yours");
        if (delete) {
            t.getAsJsonArray("todos").remove(d);
            return BackendServer.status(0);
        }
        if (content == null || content.trim().length() == 0) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "a to-do item needs a text");
        }
        d.addProperty("content", content.trim());
        return answer("JMTodo", todoJson(t, d));
    }

    /**
     * completetodo: an accepter of a task in progress ticks an item off; uncompletetodo: the task's
     * creator, the item's creator or whoever ticked it off opens it again.
     */
    synchronized JsonObject completeTodo(String uid, String domainId, String taskId, String id, boolean done)
            throws Store.StoreException {
        JsonObject t = task(taskId, domainId);
        JsonObject d = todo(t, id);
        require("ing".equals(state(t)), "the task is not in progress");
        if (done) {
            require(isAccepter(t, uid), "only who does the task ticks items off");
            d.addProperty("status", 1);
            d.addProperty("doer", uid);
            d.addProperty("complete_at", now());
        } else {
            require(isCreator(t, uid) || uid.equals(Store.str(d, "creator_id")) || uid.equals(Store.str(d, "doer")),
                    "not an item of yours");
            d.addProperty("status", 0);
            d.remove("doer");
            d.addProperty("complete_at", 0);
        }
        t.addProperty("updated_at", now());
        return answer("JMTodo", todoJson(t, d));
    }

    // ---------------------------------------------------------------- registration

    /** Adds the task paths to the server's calls; answers the task store. */
    static TaskApi register(Store store, Map<String, BackendServer.Api> apis) {
        final TaskApi tasks;
        try {
            tasks = forStore(store);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        apis.put("/api2/task/lists", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) {
                return tasks.lists(call.uid, call.domainId, call.params);
            }
        });
        apis.put("/api2/task/categorys", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) {
                return TaskApi.answer("JMCategorys", tasks.categories);
            }
        });
        apis.put("/api2/task/create", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.create(call.uid, call.domainId, call.params);
            }
        });
        apis.put("/api2/task/update", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.update(call.uid, call.domainId, call.params);
            }
        });
        apis.put("/api2/task/info", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.info(call.uid, call.domainId, call.params.get("id"));
            }
        });
        apis.put("/api2/task/start", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.start(call.uid, call.domainId, call.params.get("id"));
            }
        });
        apis.put("/api2/task/confirm", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.confirm(call.uid, call.domainId, call.params.get("id"), call.params.get("workhours"));
            }
        });
        apis.put("/api2/task/unconfirm", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.unconfirm(call.uid, call.domainId, call.params.get("id"));
            }
        });
        apis.put("/api2/task/complete", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.complete(call.uid, call.domainId, call.params);
            }
        });
        apis.put("/api2/task/uncomplete", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.uncomplete(call.uid, call.domainId, call.params.get("id"), call.params.get("memo"));
            }
        });
        apis.put("/api2/task/pause", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.pause(call.uid, call.domainId, call.params.get("id"));
            }
        });
        apis.put("/api2/task/restart", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.restart(call.uid, call.domainId, call.params.get("id"));
            }
        });
        apis.put("/api2/task/delete", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.delete(call.uid, call.domainId, call.params.get("id"));
            }
        });
        apis.put("/api2/task/follow", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.follow(call.uid, call.domainId, call.params.get("id"), true);
            }
        });
        apis.put("/api2/task/unfollow", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.follow(call.uid, call.domainId, call.params.get("id"), false);
            }
        });
        apis.put("/api2/task/todolists", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.todos(call.uid, call.domainId, call.params.get("id"));
            }
        });
        apis.put("/api2/task/addtodo", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.addTodo(call.uid, call.domainId, call.params.get("app_id"), call.params.get("content"));
            }
        });
        apis.put("/api2/task/updatetodo", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.updateTodo(call.uid, call.domainId, call.params.get("id"), call.params.get("content"), false);
            }
        });
        apis.put("/api2/task/deletetodo", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.updateTodo(call.uid, call.domainId, call.params.get("id"), null, true);
            }
        });
        apis.put("/api2/task/completetodo", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.completeTodo(call.uid, call.domainId, call.params.get("app_id"), call.params.get("id"), true);
            }
        });
        apis.put("/api2/task/uncompletetodo", new BackendServer.Api() {
            public JsonObject answer(BackendServer.Call call) throws Store.StoreException {
                return tasks.completeTodo(call.uid, call.domainId, call.params.get("app_id"), call.params.get("id"), false);
            }
        });
        return tasks;
    }
}
