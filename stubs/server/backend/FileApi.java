/*
 * Backend replacement: the cloud-file calls ("/api2/files/..."): the drive's lists (my, shared,
 * public, all, group and mail files, a folder, the recycle bin, a search), folders with their
 * share scope and lock, file details, versions and the recycle bin, over the files the Store keeps
 * (uploaded by /api2/files/upload, served by /api2/files/data), and the page of a file that the app
 * shows in a web view (/files/fileinfo). Seed: seed-files.json beside seed.json.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import backend.BackendServer.Call;

class FileApi
{
    private static final String FOLDER = "jw_n_folder";
    private static final String GROUP = "jw_app_group";
    private static final String MAIL = "jw_app_joymail";

    private final Store store;

    FileApi(Store store) {
        this.store = store;
        JsonObject seed = store.areaSeed("files");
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
        long now = System.currentTimeMillis() / 1000;
        try {
            for (JsonElement e : seed.getAsJsonArray("files")) {
                JsonObject s = e.getAsJsonObject();
                String uid = Store.str(s, "user");
                String domainId = store.domainFor(uid, null);
                JsonObject f;
                if (s.has("text")) {
                    f = store.addFile(uid, domainId, Store.str(s, "name"),
                            Store.str(s, "text").getBytes(StandardCharsets.UTF_8), null, null,
                            Store.str(s, "folder_id"), s.has("public_folder") ? "1" : null);
                } else {
                    f = folder(Store.str(s, "id"), uid, domainId, Store.str(s, "name"), Store.str(s, "folder_id"));
                    f.addProperty("public_folder", s.has("public_folder"));
                    f.addProperty("share_scope", Store.str(s, "share_scope"));
                    f.add("share_objs", s.has("share_objs") ? s.get("share_objs") : new JsonArray());
                    f.addProperty("lock_flag", s.has("lock_flag") ? s.get("lock_flag").getAsInt() : 0);
                }
                // seed times are given as minutes before the start of the server
                f.addProperty("created_at", now - 60L * (s.has("minutes_ago") ? s.get("minutes_ago").getAsLong() : 0));
                if (s.has("description")) {
                    f.addProperty("description", Store.str(s, "description"));
                }
            }
        } catch (Store.StoreException e) {
            throw new IOException("seed-files.json: " + e.getMessage());
        }
    }

    /** Adds a folder record of uid (in the folder parentId, or at the top when null). */
    private JsonObject folder(String id, String uid, String domainId, String name, String parentId) {
        JsonObject f = new JsonObject();
        f.addProperty("id", id);
        f.addProperty("domain", domainId);
        f.addProperty("user", uid);
        f.addProperty("name", name);
        f.addProperty("file_type", FOLDER);
        f.addProperty("size", 0);
        f.addProperty("created_at", System.currentTimeMillis() / 1000);
        f.addProperty("folder_id", parentId);
        f.addProperty("share_scope", "public");
        f.add("share_objs", new JsonArray());
        f.addProperty("lock_flag", 0);
        store.files.add(f);
        return f;
    }

    // ---------------------------------------------------------------- rules

    private static String str(JsonObject o, String key) {
        return Store.str(o, key);
    }

    private static boolean flag(JsonObject f, String key) {
        return f.has(key) && !f.get(key).isJsonNull() && f.get(key).getAsBoolean();
    }

    private static boolean isFolder(JsonObject f) {
        return FOLDER.equals(str(f, "file_type"));
    }

    private static boolean atTop(JsonObject f) {
        return str(f, "folder_id") == null || str(f, "folder_id").length() == 0;
    }

    /** Not in the recycle bin, not inside a folder that is, and the current version of its file. */
    private boolean live(JsonObject f) {
        if (flag(f, "deleted") || flag(f, "old")) {
            return false;
        }
        JsonObject parent = atTop(f) ? null : store.file(str(f, "folder_id"));
        return atTop(f) || (parent != null && live(parent));
    }

    /**
     * Whether uid may see an item: its owner always; else by the item at the top of its folders:
     * the public drive, a group of uid, a folder shared with everyone or with uid, or a file that
     * belongs to another app (a post's picture, a mail's attachment).
     */
    private boolean visible(JsonObject f, String uid, String domainId) {
        if (!domainId.equals(str(f, "domain"))) {
            return false;
        }
        if (uid.equals(str(f, "user"))) {
            return true;
        }
        if (!atTop(f)) {
            JsonObject parent = store.file(str(f, "folder_id"));
            return parent != null && visible(parent, uid, domainId);
        }
        if (flag(f, "public_folder")) {
            return true;
        }
        if (GROUP.equals(str(f, "app_type"))) {
            JsonObject g = store.group(str(f, "app_id"));
            return g != null && Store.strings(g, "members").contains(uid);
        }
        if (isFolder(f)) {
            return "public".equals(str(f, "share_scope"))
                    || ("custom".equals(str(f, "share_scope")) && Store.strings(f, "share_objs").contains(uid));
        }
        return str(f, "app_type") != null;
    }

    /** The item id if uid may see it (and it is not in the recycle bin), else an error. */
    private JsonObject find(Call call, String id) throws Store.StoreException {
        JsonObject f = (id == null) ? null : store.file(id);
        if (f == null || !live(f) || !visible(f, call.uid, call.domainId)) {
            throw new Store.StoreException(Store.ERR_NO_ITEM, "no such file");
        }
        return f;
    }

    /** As find, and uid must own the item. */
    private JsonObject own(Call call, String id) throws Store.StoreException {
        JsonObject f = find(call, id);
        if (!call.uid.equals(str(f, "user"))) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "not your file");
        }
        return f;
    }

    private List<JsonObject> children(JsonObject folder, String uid, String domainId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject f : store.files) {
            if (str(folder, "id").equals(str(f, "folder_id")) && live(f) && visible(f, uid, domainId)) {
                list.add(f);
            }
        }
        return list;
    }

    /** A stored item as a JMAttachment with the drive's fields. */
    private JsonObject json(JsonObject f, String uid, String domainId) {
        JsonObject o = store.fileJson(f);
        o.addProperty("description", (str(f, "description") == null) ? "" : str(f, "description"));
        o.add("tag", f.has("tags") ? f.get("tags") : new JsonArray());
        o.addProperty("allow_download", f.has("allow_download") ? f.get("allow_download").getAsInt() : 1);
        if (isFolder(f)) {
            o.remove("url");
            o.remove("download");
            o.addProperty("lock_flag", f.get("lock_flag").getAsInt());
            o.addProperty("share_scope", str(f, "share_scope"));
            JsonArray users = new JsonArray();
            for (String id : Store.strings(f, "share_objs")) {
                if (store.hasUser(id)) {
                    users.add(store.userJson(id));
                }
            }
            o.add("share_uids", users);
            o.addProperty("file_count", children(f, uid, domainId).size());
        }
        return o;
    }

    private static final Comparator<JsonObject> FOLDERS_THEN_NEWEST = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject a, JsonObject b) {
            if (isFolder(a) != isFolder(b)) {
                return isFolder(a) ? -1 : 1;
            }
            return Long.compare(b.get("created_at").getAsLong(), a.get("created_at").getAsLong());
        }
    };

    /** One page (pageno from 0; all without pagesize) of items: folders first, newest first. */
    private JsonObject page(Call call, List<JsonObject> items) {
        Collections.sort(items, FOLDERS_THEN_NEWEST);
        int pageSize = BackendServer.intParam(call, "pagesize", 0);
        int pageNo = BackendServer.intParam(call, "pageno", 0);
        int from = (pageSize > 0) ? pageNo * pageSize : 0;
        int to = (pageSize > 0) ? Math.min(items.size(), from + pageSize) : items.size();
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, from); i < to; i++) {
            a.add(json(items.get(i), call.uid, call.domainId));
        }
        JsonObject o = BackendServer.status(0);
        JsonObject s = o.getAsJsonObject("JMStatus");
        s.addProperty("total_num", items.size());
        s.addProperty("pageno", pageNo);
        s.addProperty("pagesize", pageSize);
        o.add("JMAttachments", a);
        return o;
    }

    private JsonObject one(Call call, JsonObject f) {
        JsonObject o = BackendServer.status(0);
        o.add("JMAttachment", json(f, call.uid, call.domainId));
        return o;
    }

    /** Which items of the drive a list shows. */
    private interface Filter
    {
        boolean take(JsonObject f, Call call) throws Store.StoreException;
    }

    private void list(Map<String, BackendServer.Api> apis, String path, final Filter filter) {
        apis.put(path, new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    List<JsonObject> items = new ArrayList<JsonObject>();
                    for (JsonObject f : store.files) {
                        if (live(f) && visible(f, call.uid, call.domainId) && filter.take(f, call)) {
                            items.add(f);
                        }
                    }
                    return page(call, items);
                }
            }
        });
    }

    private boolean mineInDrive(JsonObject f, Call call) {
        return call.uid.equals(str(f, "user")) && atTop(f) && !flag(f, "public_folder") && str(f, "app_type") == null;
    }

    private boolean sharedWithMe(JsonObject f, Call call) {
        return !call.uid.equals(str(f, "user")) && atTop(f) && isFolder(f) && !flag(f, "public_folder")
                && str(f, "app_type") == null;
    }

    /** Removes an item for good, with what it holds and its other versions. */
    private void purge(JsonObject f) {
        List<JsonObject> gone = new ArrayList<JsonObject>();
        for (JsonObject x : store.files) {
            if (str(f, "id").equals(str(x, "folder_id"))
                    || (!isFolder(f) && versionOf(f).equals(versionOf(x)) && x != f)) {
                gone.add(x);
            }
        }
        store.files.remove(f);
        store.fileData.remove(str(f, "id"));
        for (JsonObject x : gone) {
            if (store.files.contains(x)) {
                purge(x);
            }
        }
    }

    /** The id of the first version of a file: the same for all its versions. */
    private static String versionOf(JsonObject f) {
        return (str(f, "version_of") != null) ? str(f, "version_of") : str(f, "id");
    }

    /** The user ids of share objects ([{"type":"jw_n_user","id":...}, ...]). */
    private static JsonArray userIds(JsonArray objs) {
        JsonArray ids = new JsonArray();
        for (JsonElement e : objs) {
            ids.add(e.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    private static void setShare(JsonObject f, String scope, JsonArray objs) throws Store.StoreException {
        if (!"public".equals(scope) && !"private".equals(scope) && !"custom".equals(scope)) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "share_scope must be public, private or custom");
        }
        f.addProperty("share_scope", scope);
        f.add("share_objs", "custom".equals(scope) ? userIds(objs) : new JsonArray());
    }

    // ---------------------------------------------------------------- the calls

    private static String html(String text) {
        return (text == null) ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * The page of a file that the app opens in a web view to preview a document (/files/fileinfo?id=,
     * the session in the PHPSESSID cookie): its name, owner and size, and the text of a text file or
     * else a link to its bytes.
     */
    private void page(HttpExchange exchange) throws IOException {
        String id = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null) ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                id = URLDecoder.decode(pair.substring(3), "UTF-8");
            }
        }
        String page = null;
        synchronized (store) {
            String uid = store.sessionUser(BackendServer.cookie(exchange, "PHPSESSID"));
            JsonObject f = (id == null) ? null : store.file(id);
            if (uid != null && f != null && !isFolder(f) && live(f) && str(f, "domain").equals(store.domainFor(uid, null))) {
                String ext = (str(f, "ext_name") == null) ? "" : str(f, "ext_name");
                String body = ("txt".equals(ext) || "csv".equals(ext))
                        ? "<pre>" + html(new String(store.fileData.get(id), StandardCharsets.UTF_8)) + "</pre>"
                        : "<p><a href=\"/api2/files/data/" + html(id) + "\">Download</a></p>";
                page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(str(f, "name"))
                        + "</title></head><body><h2>" + html(str(f, "name")) + "</h2><p>"
                        + html(Store.str(store.userJson(str(f, "user")), "name")) + ", " + f.get("size").getAsInt()
                        + " bytes</p>" + body + "</body></html>";
            }
        }
        byte[] data = ((page == null) ? "no such file" : page).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (page == null) ? "text/plain" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders((page == null) ? 404 : 200, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    void register(Map<String, BackendServer.Api> apis, HttpServer server) {
        server.createContext("/files/fileinfo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                page(exchange);
            }
        });
        list(apis, "/api2/files/issuefiles", new Filter() {
            public boolean take(JsonObject f, Call call) {
                return mineInDrive(f, call);
            }
        });
        list(apis, "/api2/files/sharefiles", new Filter() {
            public boolean take(JsonObject f, Call call) {
                return sharedWithMe(f, call);
            }
        });
        list(apis, "/api2/files/pubfiles", new Filter() {
            public boolean take(JsonObject f, Call call) {
                return atTop(f) && flag(f, "public_folder");
            }
        });
        list(apis, "/api2/files/allfiles", new Filter() {
            public boolean take(JsonObject f, Call call) {
                return mineInDrive(f, call) || sharedWithMe(f, call) || (atTop(f) && flag(f, "public_folder"));
            }
        });
        list(apis, "/api2/files/folderfiles", new Filter() {
            public boolean take(JsonObject f, Call call) throws Store.StoreException {
                return str(find(call, call.params.get("folder_id")), "id").equals(str(f, "folder_id"));
            }
        });
        list(apis, "/api2/files/groupfiles", new Filter() {
            public boolean take(JsonObject f, Call call) {
                String folderId = call.params.get("folder_id");
                if (folderId != null && folderId.length() > 0) {
                    return folderId.equals(str(f, "folder_id"));
                }
                return atTop(f) && GROUP.equals(str(f, "app_type")) && str(f, "app_id").equals(call.params.get("app_id"));
            }
        });
        list(apis, "/api2/files/joymailfiles", new Filter() {
            public boolean take(JsonObject f, Call call) {
                return call.uid.equals(str(f, "user")) && MAIL.equals(str(f, "app_type"));
            }
        });
        list(apis, "/api2/files/searchfiles", new Filter() {
            public boolean take(JsonObject f, Call call) {
                String s = (call.params.get("s") == null) ? "" : call.params.get("s").trim().toLowerCase();
                return str(f, "app_type") == null && str(f, "name").toLowerCase().contains(s);
            }
        });
        apis.put("/api2/files/deletedfiles", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) {
                synchronized (store) {
                    List<JsonObject> items = new ArrayList<JsonObject>();
                    for (JsonObject f : store.files) {
                        if (call.uid.equals(str(f, "user")) && call.domainId.equals(str(f, "domain")) && flag(f, "deleted")) {
                            items.add(f);
                        }
                    }
                    return page(call, items);
                }
            }
        });
        apis.put("/api2/files/getfile", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    // a file can be shown wherever it is attached (a post, a chat): any live file of the domain
                    JsonObject f = store.file(call.params.get("id"));
                    if (f != null && !isFolder(f) && live(f) && call.domainId.equals(str(f, "domain"))) {
                        return one(call, f);
                    }
                    return one(call, find(call, call.params.get("id")));
                }
            }
        });

        apis.put("/api2/files/create", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    String name = call.params.get("name");
                    if (name == null || name.trim().length() == 0) {
                        throw new Store.StoreException(Store.ERR_BAD_FIELD, "no name");
                    }
                    String parentId = call.params.get("folder_id");
                    if (parentId != null && parentId.length() > 0 && !isFolder(find(call, parentId))) {
                        throw new Store.StoreException(Store.ERR_NO_FOLDER, "no such folder");
                    }
                    String scope = (call.params.get("share_scope") == null) ? "public" : call.params.get("share_scope");
                    JsonArray objs = Store.parseArray(call.params.get("share_objs"));
                    JsonObject f = folder(store.newId("f"), call.uid, call.domainId, name.trim(), parentId);
                    setShare(f, scope, objs);
                    f.addProperty("public_folder", "1".equals(call.params.get("public_folder")));
                    if (call.params.get("app_type") != null && call.params.get("app_type").length() > 0) {
                        f.addProperty("app_type", call.params.get("app_type"));
                        f.addProperty("app_id", call.params.get("app_id"));
                    }
                    return one(call, f);
                }
            }
        });
        // a folder: its lock (lock_flag), name, or share scope (share: {share_scope, share_objs})
        apis.put("/api2/files/update", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject f = own(call, call.params.get("id"));
                    if (call.params.get("lock_flag") != null) {
                        f.addProperty("lock_flag", "1".equals(call.params.get("lock_flag")) ? 1 : 0);
                    }
                    if (call.params.get("name") != null && call.params.get("name").trim().length() > 0) {
                        f.addProperty("name", call.params.get("name").trim());
                    }
                    if (call.params.get("share") != null) {
                        JsonObject share;
                        try {
                            share = new JsonParser().parse(call.params.get("share")).getAsJsonObject();
                        } catch (RuntimeException e) {
                            throw new Store.StoreException(Store.ERR_BAD_FIELD, "not a JSON object: " + call.params.get("share"));
                        }
                        setShare(f, str(share, "share_scope"), share.has("share_objs") ? share.getAsJsonArray("share_objs") : new JsonArray());
                    }
                    return one(call, f);
                }
            }
        });
        // a file: whether others may download it, its name, description (memo) or tags ([{name}, ...])
        apis.put("/api2/files/updatefile", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject f = own(call, call.params.get("id"));
                    String name = call.params.get("name");
                    if (name != null && name.trim().length() == 0) {
                        throw new BackendServer.Refused(Store.ERR_BAD_FIELD, "a file needs a name");
                    }
                    if (call.params.get("allow_download") != null) {
                        f.addProperty("allow_download", "0".equals(call.params.get("allow_download")) ? 0 : 1);
                    }
                    if (name != null) {
                        String ext = str(f, "ext_name");
                        f.addProperty("name", (ext != null && ext.length() > 0) ? name.trim() + "." + ext : name.trim());
                    }
                    if (call.params.get("memo") != null) {
                        f.addProperty("description", call.params.get("memo"));
                    }
                    if (call.params.get("tag") != null) {
                        JsonArray tags = new JsonArray();
                        for (JsonElement e : Store.parseArray(call.params.get("tag"))) {
                            String t = e.getAsJsonObject().get("name").getAsString().trim();
                            if (t.length() > 0) {
                                tags.add(t);
                            }
                        }
                        f.add("tags", tags);
                    }
                    return one(call, f);
                }
            }
        });

        // to the recycle bin; from there (inBin) for good
        BackendServer.Api remove = new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject f = store.file(call.params.get("fid"));
                    if (f != null && flag(f, "deleted") && call.uid.equals(str(f, "user"))) {
                        purge(f);
                        return BackendServer.status(0);
                    }
                    f = own(call, call.params.get("fid"));
                    f.addProperty("deleted", true);
                    return BackendServer.status(0);
                }
            }
        };
        apis.put("/api2/files/rmfile", remove);
        apis.put("/api2/files/rmfolder", remove);
        BackendServer.Api restore = new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject f = store.file(call.params.get("fid"));
                    if (f == null || !flag(f, "deleted") || !call.uid.equals(str(f, "user"))) {
                        throw new Store.StoreException(Store.ERR_NO_ITEM, "not in the recycle bin");
                    }
                    f.addProperty("deleted", false);
                    if (!live(f)) {
                        f.addProperty("folder_id", (String) null); // its folder is gone: back at the top
                    }
                    return BackendServer.status(0);
                }
            }
        };
        apis.put("/api2/files/restorefile", restore);
        apis.put("/api2/files/restorefolder", restore);
        apis.put("/api2/files/cleanrecyclebin", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) {
                synchronized (store) {
                    for (JsonObject f : new ArrayList<JsonObject>(store.files)) {
                        if (store.files.contains(f) && flag(f, "deleted") && call.uid.equals(str(f, "user"))
                                && call.domainId.equals(str(f, "domain"))) {
                            purge(f);
                        }
                    }
                    return BackendServer.status(0);
                }
            }
        });

        // versions: all of a file's, the current one first, then the older ones newest first
        apis.put("/api2/files/versions", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject current = find(call, call.params.get("id"));
                    List<JsonObject> older = new ArrayList<JsonObject>();
                    for (JsonObject f : store.files) {
                        if (f != current && !isFolder(current) && versionOf(f).equals(versionOf(current))) {
                            older.add(f);
                        }
                    }
                    Collections.sort(older, FOLDERS_THEN_NEWEST);
                    older.add(0, current);
                    JsonArray a = new JsonArray();
                    for (JsonObject f : older) {
                        a.add(json(f, call.uid, call.domainId));
                    }
                    JsonObject o = BackendServer.status(0);
                    o.add("JMAttachments", a);
                    return o;
                }
            }
        });
        // type=set: that older version becomes the current one; type=del: an older version goes
        apis.put("/api2/files/version", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject v = store.file(call.params.get("id"));
                    if (v == null || !flag(v, "old")) {
                        throw new Store.StoreException(Store.ERR_NO_ITEM, "no such older version");
                    }
                    JsonObject current = null;
                    for (JsonObject f : store.files) {
                        if (!flag(f, "old") && versionOf(f).equals(versionOf(v))) {
                            current = f;
                        }
                    }
                    own(call, str(current, "id"));
                    if ("set".equals(call.params.get("type"))) {
                        current.addProperty("old", true);
                        v.addProperty("old", false);
                        v.addProperty("folder_id", str(current, "folder_id"));
                    } else if ("del".equals(call.params.get("type"))) {
                        store.files.remove(v);
                        store.fileData.remove(str(v, "id"));
                    } else {
                        throw new Store.StoreException(Store.ERR_BAD_FIELD, "type must be set or del");
                    }
                    return BackendServer.status(0);
                }
            }
        });
        // a new version of the file fid: it keeps the file's name and place and becomes the current one
        apis.put("/api2/files/uploadver", new BackendServer.Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                List<BackendServer.Upload> uploads = call.files.get("pic[]");
                if (uploads == null || uploads.size() != 1) {
                    return BackendServer.error(Store.ERR_BAD_FIELD, "one file");
                }
                synchronized (store) {
                    JsonObject current = own(call, call.params.get("fid"));
                    if (isFolder(current)) {
                        throw new Store.StoreException(Store.ERR_BAD_FIELD, "a folder has no versions");
                    }
                    BackendServer.Upload u = uploads.get(0);
                    JsonObject f = store.addFile(call.uid, call.domainId, u.fileName, u.data, str(current, "app_type"),
                            str(current, "app_id"), str(current, "folder_id"), flag(current, "public_folder") ? "1" : null);
                    String name = str(current, "name");
                    String ext = str(current, "ext_name");
                    String base = (ext != null && ext.length() > 0) ? name.substring(0, name.lastIndexOf('.')) : name;
                    String newExt = str(f, "ext_name");
                    f.addProperty("name", (newExt.length() > 0) ? base + "." + newExt : base);
                    f.addProperty("version_of", versionOf(current));
                    current.addProperty("old", true);
                    return one(call, f);
                }
            }
        });
    }
}
