/*
 * Backend replacement: the account and settings calls: sign-up and forgotten-password mails,
 * password change, the user's picture, external networks (create, edit, info), invitations
 * (e-mail suffixes, e-mail and SMS invites) and crash-log uploads. Seed: seed-account.json beside
 * seed.json (external networks and their members, the web pages of the business apps).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer.Api;
import backend.BackendServer.Call;

public class AccountApi
{
    /** Status codes the sign-up and forgotten-password screens tell apart. */
    static final int ERR_EMAIL_REGISTERED = 20302;
    static final int ERR_NO_SUCH_ADDRESS = 80002;

    private static final Map<Store, AccountApi> BY_STORE = new IdentityHashMap<Store, AccountApi>();

    private final Store store;
    private final List<String> signUpMails = new ArrayList<String>();   // addresses sent a sign-up link
    private final List<String> resetMails = new ArrayList<String>();    // addresses sent a reset link
    private final List<JsonObject> invites = new ArrayList<JsonObject>(); // {email|mobile, domain, by}
    private final List<JsonObject> crashLogs = new ArrayList<JsonObject>();

    AccountApi(Store store) {
        this.store = store;
        JsonObject seed = store.areaSeed("account");
        if (seed != null) {
            loadSeed(seed);
        }
        synchronized (BY_STORE) {
            BY_STORE.put(store, this);
        }
    }

    /** The account calls of the server that keeps this store. */
    public static AccountApi of(Store store) {
        synchronized (BY_STORE) {
            return BY_STORE.get(store);
        }
    }

    private void loadSeed(JsonObject seed) {
        if (seed.has("networks")) {
            for (JsonElement e : seed.getAsJsonArray("networks")) {
                JsonObject d = e.getAsJsonObject();
                for (String uid : Store.strings(d, "members")) {
                    joinDomain(uid, Store.str(d, "id"));
                }
                d.remove("members");
                store.addDomain(d);
            }
        }
        if (seed.has("apps")) {
            for (JsonElement e : seed.getAsJsonArray("apps")) {
                JsonObject a = store.appaccount(Store.str(e.getAsJsonObject(), "id"));
                if (a != null) {
                    a.addProperty("link", Store.str(e.getAsJsonObject(), "link"));
                }
            }
        }
    }

    private void joinDomain(String uid, String domainId) {
        JsonObject u = store.user(uid);
        if (!u.has("domains")) {
            u.add("domains", new JsonArray());
        }
        u.getAsJsonArray("domains").add(domainId);
    }

    // ---------------------------------------------------------------- what was sent, for tests

    public synchronized List<String> signUpMails() {
        return new ArrayList<String>(signUpMails);
    }

    public synchronized List<String> resetMails() {
        return new ArrayList<String>(resetMails);
    }

    /** The invitations sent, each {email or mobile, domain, by}. */
    public synchronized List<JsonObject> invites() {
        return new ArrayList<JsonObject>(invites);
    }

    /** The crash logs uploaded, each with the fields of its form. */
    public synchronized List<JsonObject> crashLogs() {
        return new ArrayList<JsonObject>(crashLogs);
    }

    // ---------------------------------------------------------------- helpers

    private JsonObject userByEmail(String email) {
        for (JsonObject u : store.users()) {
            if (email != null && email.trim().equalsIgnoreCase(Store.str(u, "email"))) {
                return u;
            }
        }
        return null;
    }

    private static boolean isEmail(String s) {
        return s != null && s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String param(Call call, String key) throws Store.StoreException {
        String v = call.params.get(key);
        if (v == null || v.trim().length() == 0) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, key + " is missing");
        }
        return v.trim();
    }

    /** The stored file of the first upload under field, or null without one. */
    private String upload(Call call, String field) throws Store.StoreException {
        List<BackendServer.Upload> list = call.files.get(field);
        if (list == null || list.isEmpty()) {
            return null;
        }
        BackendServer.Upload u = list.get(0);
        return Store.str(store.addFile(call.uid, call.domainId, u.fileName, u.data, null, null, null, null), "id");
    }

    /** A network as the network screens read it: its creator as uid, and who may add members. */
    private JsonObject networkJson(JsonObject d) {
        JsonObject o = store.domainJson(Store.str(d, "id"), Store.str(d, "creator"));
        o.addProperty("add_member", d.has("add_member") ? d.get("add_member").getAsInt() : 0);
        return o;
    }

    /** Sets the fields of a network form on d; the domain name must be free and of a-z, 0-9 and '-'. */
    private void setNetworkFields(JsonObject d, Call call) throws Store.StoreException {
        String name = param(call, "name");
        String domain = param(call, "domain");
        if (!domain.matches("[-0-9a-zA-Z]+")) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "bad domain name");
        }
        for (JsonObject u : store.users()) {
            for (String id : Store.strings(u, "domains")) {
                JsonObject other = store.domain(id);
                if (other != null && other != d && domain.equalsIgnoreCase(Store.str(other, "domain"))) {
                    throw new Store.StoreException(Store.ERR_BAD_FIELD, "domain name taken");
                }
            }
        }
        String privacy = call.params.get("privacy");
        if (privacy != null && !privacy.equals("public") && !privacy.equals("private")) {
            throw new Store.StoreException(Store.ERR_BAD_FIELD, "privacy must be public or private");
        }
        d.addProperty("name", name);
        d.addProperty("domain", domain);
        d.addProperty("descr", (call.params.get("description") == null) ? "" : call.params.get("description"));
        d.addProperty("privacy", (privacy == null) ? "public" : privacy);
        d.addProperty("add_member", BackendServer.intParam(call, "add_member", 0));
        String logo = upload(call, "logo");
        if (logo != null) {
            d.addProperty("logo_file", logo);
        }
    }

    // ---------------------------------------------------------------- the calls

    void register(Map<String, Api> apis, Map<String, Api> openApis) {
        openApis.put("/api2/account/register", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                String email = param(call, "email");
                synchronized (store) {
                    if (!isEmail(email)) {
                        return BackendServer.status(ERR_NO_SUCH_ADDRESS);
                    }
                    if (userByEmail(email) != null) {
                        return BackendServer.status(ERR_EMAIL_REGISTERED);
                    }
                }
                synchronized (AccountApi.this) {
                    // No mail goes out in this stub: the address is only added to signUpMails,
                    // which tests read through signUpMails().
                    signUpMails.add(email);
                }
                return BackendServer.status(0);
            }
        });
        openApis.put("/api2/account/forget", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                String email = param(call, "email");
                synchronized (store) {
                    if (userByEmail(email) == null) {
                        return BackendServer.status(ERR_NO_SUCH_ADDRESS);
                    }
                }
                synchronized (AccountApi.this) {
                    // No reset mail is sent in this stub: the address is only recorded in
                    // resetMails, which tests read through resetMails().
                    resetMails.add(email);
                }
                return BackendServer.status(0);
            }
        });
        apis.put("/api2/users/pwd", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                String old = param(call, "oldpwd");
                String now = param(call, "newpassword");
                synchronized (store) {
                    JsonObject u = store.user(call.uid);
                    if (!old.equals(Store.str(u, "password"))) {
                        return BackendServer.status(Store.ERR_WRONG_PASSWORD);
                    }
                    u.addProperty("password", now);
                }
                return BackendServer.status(0);
            }
        });
        apis.put("/api2/users/picture", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    String avatar = upload(call, "avatar");
                    String cover = upload(call, "cover");
                    if (avatar == null && cover == null) {
                        return BackendServer.error(Store.ERR_BAD_FIELD, "no picture");
                    }
                    JsonObject u = store.user(call.uid);
                    if (avatar != null) {
                        u.addProperty("avatar_file", avatar);
                    }
                    if (cover != null) {
                        u.addProperty("cover_file", cover);
                    }
                    JsonObject o = BackendServer.status(0);
                    o.add("JMUser", store.userJson(call.uid));
                    return o;
                }
            }
        });
        apis.put("/api2/extnetwork/create", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject d = new JsonObject();
                    d.addProperty("id", store.newId("d"));
                    d.addProperty("type", "jw_domain_external");
                    d.addProperty("creator", call.uid);
                    d.addProperty("color", String.format("%06X", Math.abs(Store.str(d, "id").hashCode()) & 0xFFFFFF));
                    setNetworkFields(d, call);
                    store.addDomain(d);
                    joinDomain(call.uid, Store.str(d, "id"));
                    JsonObject o = BackendServer.status(0);
                    o.add("JMDomain", networkJson(d));
                    return o;
                }
            }
        });
        apis.put("/api2/extnetwork/update", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                synchronized (store) {
                    JsonObject d = store.domain(call.params.get("id"));
                    if (d == null || !"jw_domain_external".equals(Store.str(d, "type"))) {
                        return BackendServer.error(Store.ERR_NO_ITEM, "no such network");
                    }
                    if (!call.uid.equals(Store.str(d, "creator"))) {
                        return BackendServer.error(Store.ERR_BAD_FIELD, "only the creator edits a network");
                    }
                    setNetworkFields(d, call);
                    JsonObject o = BackendServer.status(0);
                    o.add("JMDomain", networkJson(d));
                    return o;
                }
            }
        });
        apis.put("/api2/extnetwork/info", new Api() {
            @Override
            public JsonObject answer(Call call) {
                synchronized (store) {
                    String id = call.params.get("id");
                    JsonObject d = store.domain(id);
                    if (d == null || !store.domainIdsOf(call.uid).contains(id)) {
                        return BackendServer.error(Store.ERR_NO_ITEM, "no such network");
                    }
                    JsonObject o = BackendServer.status(0);
                    o.add("JMDomain", networkJson(d));
                    return o;
                }
            }
        });
        apis.put("/api2/users/emailsuffix", new Api() {
            @Override
            public JsonObject answer(Call call) {
                JsonArray suffixes = new JsonArray();
                synchronized (store) {
                    for (JsonObject u : store.users()) {
                        String email = Store.str(u, "email");
                        if (email != null && email.indexOf('@') > 0 && Store.strings(u, "domains").contains(call.domainId)) {
                            JsonElement suffix = new com.google.gson.JsonPrimitive(email.substring(email.indexOf('@') + 1));
                            if (!suffixes.contains(suffix)) {
                                suffixes.add(suffix);
                            }
                        }
                    }
                }
                JsonObject o = BackendServer.status(0);
                o.add("JMEmails", suffixes);
                return o;
            }
        });
        apis.put("/api2/users/invite", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                JsonArray emails;
                try {
                    emails = new JsonParser().parse(param(call, "emails")).getAsJsonArray();
                } catch (RuntimeException e) {
                    throw new Store.StoreException(Store.ERR_BAD_FIELD, "emails must be a JSON array");
                }
                List<JsonObject> sent = new ArrayList<JsonObject>();
                synchronized (store) {
                    for (JsonElement e : emails) {
                        String email = e.getAsString().trim();
                        if (!isEmail(email)) {
                            throw new Store.StoreException(Store.ERR_BAD_FIELD, "not an e-mail address: " + email);
                        }
                        JsonObject member = userByEmail(email);
                        if (member != null && Store.strings(member, "domains").contains(call.domainId)) {
                            continue; // already in the network
                        }
                        JsonObject invite = new JsonObject();
                        invite.addProperty("email", email);
                        invite.addProperty("domain", call.domainId);
                        invite.addProperty("by", call.uid);
                        sent.add(invite);
                    }
                }
                synchronized (AccountApi.this) {
                    // No invitation mail is sent in this stub. The invitations are only kept in
                    // memory, and an address whose user is already in the network gets none.
                    invites.addAll(sent);
                }
                return BackendServer.status(0);
            }
        });
        apis.put("/api2/users/mobile", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                String mobile = param(call, "mobile");
                String text;
                synchronized (store) {
                    text = Store.str(store.user(call.uid), "name") + " invites you to join "
                            + Store.str(store.domain(call.domainId), "name") + ". Sign up with this number: " + mobile;
                }
                JsonObject invite = new JsonObject();
                invite.addProperty("mobile", mobile);
                invite.addProperty("domain", call.domainId);
                invite.addProperty("by", call.uid);
                // No SMS is sent in this stub: the invite is only recorded. The message text goes
                // back to the caller in JMContent.
                synchronized (AccountApi.this) {
                    invites.add(invite);
                }
                JsonObject o = BackendServer.status(0);
                o.addProperty("JMContent", text);
                return o;
            }
        });
        apis.put("/api2/log/upload", new Api() {
            @Override
            public JsonObject answer(Call call) throws Store.StoreException {
                JsonObject log = new JsonObject();
                log.addProperty("crashlog", param(call, "crashlog"));
                for (String key : new String[] { "packageId", "user", "lang", "memory", "os", "version" }) {
                    log.addProperty(key, call.params.get(key));
                }
                log.addProperty("uid", call.uid);
                synchronized (AccountApi.this) {
                    // Crash logs are kept only in this object's memory and are lost when the
                    // server stops. Tests read them through crashLogs().
                    crashLogs.add(log);
                }
                return BackendServer.status(0);
            }
        });
    }
}
