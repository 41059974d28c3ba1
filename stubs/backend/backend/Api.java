// Stand-in for the app's backend server: its endpoints. Each route names the path the app calls
// (after the host) and answers with the keys the app's callers read.
package backend;

import static backend.Backend.BAD_REQUEST;
import static backend.Backend.NOT_FOUND;
import static backend.Backend.VEHICLE_TAKEN;
import static backend.Backend.WRONG_PASSWORD;
import static backend.Store.array;
import static backend.Store.num;
import static backend.Store.objects;
import static backend.Store.str;
import static backend.Store.strings;
import static backend.Store.where;

import backend.Backend.Call;
import backend.Backend.Refused;
import backend.Backend.Reply;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Answers the app's HTTP routes from one in-memory Store. register makes a single instance and
 * binds each method and path pattern to a handler; sign-in and avatar routes go through open, all
 * others through on. Handlers read path parameters with Call.p along with the JSON body and query,
 * then either return Reply values built from key/value pairs or throw Refused with a code and
 * message. All state sits in the Store's maps and lists, which handlers change in place: vehicle
 * bindings, job histories, messages, reports, images and maintenance records. Lookups of users,
 * jobs and reports, and of vehicles by id ignoring case, refuse with NOT_FOUND when nothing
 * matches.
 */
final class Api {
    private static final long DAY = 86_400_000L;
    private final Store s;

    private Api(Store s) {
        this.s = s;
    }

    static void register(Backend b, Store s) {
        new Api(s).routes(b);
    }

    private void routes(Backend b) {
        // Session
        b.open("PUT", "ci/user/users/{account}/sessions", this::signIn);
        b.on("DELETE", "ci/user/users/{uid}/sessions/{token}", this::signOut);
        // Users, roles, relations, contact lists
        b.on("GET", "ci/user/roles", c -> Reply.ok("roles", array(map(s.roles.values(), s::roleOut))));
        b.on("GET", "ci/user/users/{uid}/commInfo", this::commInfo);
        b.on("GET", "ci/user/users/{uid}/contactList", c -> contactList(c, false));
        b.on("GET", "ci/status/users/{uid}/contactList", c -> contactList(c, true));
        b.on("GET", "ci/user/users/{uid}", c -> Reply.ok("user", s.userOut(user(c.p("uid")))));
        b.on("GET", "ci/rel/users/{uid}/subCompanies", this::relSubs);
        b.on("GET", "ci/rel/users/{uid}/jobs", this::relJobs);
        b.on("GET", "ci/status/users/{uid}/exceptions", this::exceptions);
        // Company
        b.on("GET", "ci/company/companies/{c}", c -> Reply.ok("company", company(c)));
        b.on("GET", "ci/company/companies/{c}/subCompanies", c -> {
            company(c);
            return Reply.ok("subCompanies", array(map(s.subs.values(), s::subOut)));
        });
        b.on("GET", "ci/company/companies/{c}/departments", c -> {
            company(c);
            return Reply.ok("departments", array(map(s.departs.values(), s::departOut)));
        });
        b.on("GET", "ci/company/companies/{c}/subCompanies/{s}/departments/{d}", c -> {
            JsonObject d = s.departs.get(c.p("d"));
            if (d == null || !c.p("s").equals(str(d, "subId"))) throw new Refused(NOT_FOUND, "部门不存在");
            return Reply.ok("department", s.departOut(d));
        });
        // Vehicles
        b.on("GET", "ci/property/vehicles/{pId}", this::property);
        b.on("GET", "ci/property/models", c -> Reply.ok("models", array(map(s.models.values(), s::modelOut))));
        b.on("GET", "ci/status/vehicles/contactable", this::contactableVehicles);
        b.on("GET", "ci/status/vehicles/{pId}", c -> Reply.ok("gpsInfo", array(s.gpsOut(vehicle(c.p("pId"))))));
        // Messages
        b.on("GET", "ci/user/to/{uid}", c -> messages(c, m -> c.p("uid").equals(str(m, "toId"))));
        b.on("GET", "ci/user/from/{uid}", c -> messages(c, m -> c.p("uid").equals(str(m, "fromId"))));
        b.on("PUT", "ci/user/from/{uid}", this::postMessages);
        b.on("POST", "ci/user/from/{uid}", this::markMessages);
        // Reports
        b.on("PUT", "ci/report/reports/{id}", this::putReport);
        b.on("POST", "ci/report/reports/{id}", this::updateReport);
        b.on("GET", "ci/report/subCompanies/{s}/reports", c -> reports(r -> c.p("s").equals(str(r, "subId"))));
        b.on("GET", "ci/report/users/{u}/reports", c -> reports(r -> c.p("u").equals(str(r, "userId"))));
        // Images: avatars need no token; report and maintenance photos do
        b.open("GET", "ci/rsc/avatars/{file}", this::avatar);
        b.on("PUT", "ci/rsc/{kind}/{id}/{file}", this::putImage);
        b.on("GET", "ci/rsc/{kind}/{id}/{file}", this::getImage);
        // Maintenance
        b.on("PUT", "ci/maintain/vehicles/{pId}/maintains/{id}", this::putMaintain);
        b.on("GET", "ci/maintain/companies/{c}/vehicles", c -> maintains(v -> c.p("c").equals(str(v, "companyId")), null));
        b.on("GET", "ci/maintain/subCompanies/{s}/vehicles", c -> maintains(v -> c.p("s").equals(str(v, "subId")), null));
        b.on("GET", "ci/maintain/departments/{d}/vehicles", c -> maintains(v -> c.p("d").equals(str(v, "departId")), null));
        b.on("GET", "ci/maintain/users/{u}", c -> maintains(null, c.p("u")));
        // Work: jobs, tasks, vehicle binding, histories
        b.on("GET", "ci/job/jobs/{j}", c -> Reply.ok("job", s.jobOut(job(c.p("j")))));
        b.on("GET", "ci/job/companies/{c}/jobs", this::companyJobs);
        b.on("GET", "ci/job/companies/{c}/subCompanies/{s}/departments/{d}/jobs/{j}/jobTasks", this::jobTasks);
        b.on("GET", "ci/usage/users/{uid}/bindStat", c -> Reply.ok("stat", statOf(c.p("uid")).toString()));
        b.on("POST", "ci/usage/users/{uid}/vehicles/{pId}/bindStat", this::bind);
        b.on("GET", "ci/usage/users/{uid}/histories/latest", c -> Reply.ok("jobHistories",
                array(map(limit(s.historiesOf(c.p("uid")), c.number("limit", 10)), s::historyOut))));
        String history = "ci/usage/companies/{c}/subCompanies/{s}/departments/{d}/jobs/{j}/jobTasks/{t}/histories/{start}";
        b.on("PUT", history, this::startHistory);
        b.on("POST", history, this::endHistory);
        // Statistics
        b.on("GET", "ci/statistic/{kind}/{id}/recentDaily", this::recentDaily);
        b.on("GET", "ci/statistic/{kind}/{id}/jobHistories", this::workHistories);
    }

    // ---------------------------------------------------------------- session

    /** The sign-in reply: the LoginInfo fields accessToken, userId, userInfo (or a refusal). */
    static JsonObject signIn(Store s, String account, String password, JsonElement termInfo) {
        JsonObject u = account == null ? null : s.findUserByAccount(account);
        JsonObject o = new JsonObject();
        if (u == null || password == null || !password.equals(str(u, "password"))) {
            o.addProperty("rspCode", WRONG_PASSWORD);
            o.addProperty("errDispMsg", "账号或密码错误");
            return o;
        }
        String uid = str(u, "userId");
        o.addProperty("rspCode", 0);
        o.addProperty("accessToken", s.newToken(uid, termInfo));
        o.addProperty("userId", uid);
        o.add("userInfo", s.userOut(u));
        return o;
    }

    private Reply signIn(Call c) {
        return Reply.json(signIn(s, c.p("account"), str(c.body, "password"), c.body.get("termInfo")));
    }

    private Reply signOut(Call c) throws Refused {
        String token = c.p("token");
        if (!c.p("uid").equals(s.userOfToken(token))) throw new Refused(NOT_FOUND, "会话不存在");
        s.sessions.remove(token);
        return Reply.ok();
    }

    // ---------------------------------------------------------------- users and contacts

    private Reply commInfo(Call c) throws Refused {
        JsonObject u = user(c.p("uid"));
        String uid = str(u, "userId");
        long today = Store.dayStart(System.currentTimeMillis(), 0);
        List<JsonObject> tasks = where(s.tasks.values(), t -> uid.equals(str(t, "userId")) && num(t, "endUtc") >= today);
        tasks.sort(Comparator.comparing(t -> num(t, "startUtc")));
        Set<JsonObject> jobs = new LinkedHashSet<>(jobsOf(u));
        for (JsonObject t : tasks) if (s.jobs.containsKey(str(t, "jobId"))) jobs.add(s.jobs.get(str(t, "jobId")));
        return Reply.ok("user", s.userOut(u),
                "subCompanies", array(map(s.visibleSubs(u), s::subOut)),
                "departments", array(map(s.visibleDeparts(u), s::departOut)),
                "jobs", array(map(jobs, s::jobOut)),
                "jobTasks", array(map(tasks, s::taskOut)));
    }

    /**
     * Jobs related to a user: an admin's are those of the departments they see; a driver's or
     * repairer's those of their department and of their tasks.
     */
    private List<JsonObject> jobsOf(JsonObject u) {
        String uid = str(u, "userId");
        Set<String> departIds = new LinkedHashSet<>();
        if (s.isAdmin(u)) for (JsonObject d : s.visibleDeparts(u)) departIds.add(str(d, "departId"));
        else if (str(u, "departId") != null) departIds.add(str(u, "departId"));
        Set<String> taskJobs = new LinkedHashSet<>();
        for (JsonObject t : s.tasks.values()) if (uid.equals(str(t, "userId"))) taskJobs.add(str(t, "jobId"));
        return where(s.jobs.values(), j -> departIds.contains(str(j, "departId")) || taskJobs.contains(str(j, "jobId")));
    }

    private Reply relSubs(Call c) throws Refused {
        JsonObject u = user(c.p("uid"));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject sub : s.visibleSubs(u)) {
            JsonObject i = new JsonObject();
            i.addProperty("subId", str(sub, "subId"));
            i.addProperty("userId", str(u, "userId"));
            i.addProperty("createUtc", num(u, "createUtc"));
            i.addProperty("lastUpdateUtc", num(u, "createUtc"));
            items.add(i);
        }
        return Reply.ok("items", array(items));
    }

    private Reply relJobs(Call c) throws Refused {
        JsonObject u = user(c.p("uid"));
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject j : jobsOf(u)) {
            JsonObject i = new JsonObject();
            i.addProperty("jobId", str(j, "jobId"));
            i.addProperty("subId", str(j, "subId"));
            i.addProperty("userId", str(u, "userId"));
            i.addProperty("createUtc", num(j, "createUtc"));
            i.addProperty("lastUpdateUtc", num(j, "lastUpdateUtc"));
            items.add(i);
        }
        return Reply.ok("items", array(items));
    }

    /** Users a user sees: those of their visible sub companies, in visible departments or none. */
    private List<JsonObject> visibleUsers(JsonObject u) {
        Set<String> subIds = ids(s.visibleSubs(u), "subId");
        Set<String> departIds = ids(s.visibleDeparts(u), "departId");
        boolean all = "companyAdmin".equals(s.roleType(u));
        return s.usersWhere(x -> (all && str(x, "subId") == null) || (subIds.contains(str(x, "subId"))
                && (str(x, "departId") == null || departIds.contains(str(x, "departId")))));
    }

    private List<JsonObject> visibleVehicles(JsonObject u) {
        Set<String> subIds = ids(s.visibleSubs(u), "subId");
        Set<String> departIds = ids(s.visibleDeparts(u), "departId");
        return s.vehiclesWhere(v -> subIds.contains(str(v, "subId"))
                && (str(v, "departId") == null || departIds.contains(str(v, "departId"))));
    }

    /**
     * company{users[], subs[{subId, name, users[], departs[{departId, name, users[]}]}]}: the
     * whole company; with status only what the user sees, with countInJob/total on subs and
     * departs, and the vehicles[] users recently used.
     */
    private Reply contactList(Call c, boolean status) throws Refused {
        JsonObject u = user(c.p("uid"));
        List<JsonObject> users = status ? visibleUsers(u) : s.usersWhere(x -> str(u, "companyId").equals(str(x, "companyId")));
        List<JsonObject> departs = status ? s.visibleDeparts(u) : new ArrayList<>(s.departs.values());
        JsonArray subs = new JsonArray();
        for (JsonObject sub : status ? s.visibleSubs(u) : new ArrayList<>(s.subs.values())) {
            String subId = str(sub, "subId");
            List<JsonObject> subUsers = where(users, x -> subId.equals(str(x, "subId")));
            JsonObject so = s.subOut(sub);
            so.add("users", strings(map(subUsers, x -> str(x, "userId"))));
            JsonArray ds = new JsonArray();
            for (JsonObject d : where(departs, d -> subId.equals(str(d, "subId")))) {
                String departId = str(d, "departId");
                List<JsonObject> dUsers = where(users, x -> departId.equals(str(x, "departId")));
                JsonObject dobj = s.departOut(d);
                dobj.add("users", strings(map(dUsers, x -> str(x, "userId"))));
                if (status) countInJob(dobj, dUsers);
                ds.add(dobj);
            }
            so.add("departs", ds);
            if (status) countInJob(so, subUsers);
            subs.add(so);
        }
        JsonObject company = s.companyOut();
        company.add("users", array(map(users, s::userOut)));
        company.add("subs", subs);
        if (status) company.add("vehicles", array(map(visibleVehicles(u), v -> s.vehicleOut(v, false))));
        return Reply.ok("company", company);
    }

    private void countInJob(JsonObject into, List<JsonObject> users) {
        into.addProperty("countInJob", where(users, x -> s.openHistoryOf(str(x, "userId")) != null).size());
        into.addProperty("total", users.size());
    }

    /** company{subs[{vehicles[], departs[{vehicles[], onlineCount, total}], onlineCount, total}], vehicles[]}. */
    private Reply contactableVehicles(Call c) {
        JsonObject u = c.user;
        boolean gps = "1".equals(str(c.query, "reqGpsInfo")) || "true".equals(str(c.query, "reqGpsInfo"));
        List<JsonObject> vehicles = visibleVehicles(u);
        List<JsonObject> departs = s.visibleDeparts(u);
        JsonArray subs = new JsonArray();
        for (JsonObject sub : s.visibleSubs(u)) {
            String subId = str(sub, "subId");
            List<JsonObject> subVs = where(vehicles, v -> subId.equals(str(v, "subId")));
            JsonObject so = s.subOut(sub);
            so.add("vehicles", strings(map(subVs, v -> str(v, "pId"))));
            JsonArray ds = new JsonArray();
            for (JsonObject d : where(departs, d -> subId.equals(str(d, "subId")))) {
                String departId = str(d, "departId");
                List<JsonObject> dVs = where(vehicles, v -> departId.equals(str(v, "departId")));
                JsonObject dobj = s.departOut(d);
                dobj.add("vehicles", strings(map(dVs, v -> str(v, "pId"))));
                online(dobj, dVs);
                ds.add(dobj);
            }
            so.add("departs", ds);
            online(so, subVs);
            subs.add(so);
        }
        JsonObject company = s.companyOut();
        company.add("subs", subs);
        company.add("vehicles", array(map(vehicles, v -> s.vehicleOut(v, gps))));
        return Reply.ok("company", company);
    }

    private void online(JsonObject into, List<JsonObject> vehicles) {
        into.addProperty("onlineCount", where(vehicles, v -> Store.bool(v, "online")).size());
        into.addProperty("total", vehicles.size());
    }

    /** A driver's own exceptions; an admin's those of the vehicles or users they see. Newest first. */
    private Reply exceptions(Call c) throws Refused {
        JsonObject u = user(c.p("uid"));
        String uid = str(u, "userId");
        Set<String> vs = ids(visibleVehicles(u), "pId");
        Set<String> us = ids(visibleUsers(u), "userId");
        boolean admin = s.isAdmin(u);
        List<JsonObject> list = where(s.exceptions, e -> admin
                ? vs.contains(str(e, "pId")) || us.contains(str(e, "userId")) : uid.equals(str(e, "userId")));
        list.sort(Comparator.comparing(e -> -num(e, "utc")));
        return Reply.ok("exceptions", array(map(list, s::exceptionOut)));
    }

    // ---------------------------------------------------------------- company and vehicles

    private JsonObject company(Call c) throws Refused {
        if (!c.p("c").equals(str(s.company, "companyId"))) throw new Refused(NOT_FOUND, "公司不存在");
        return s.companyOut();
    }

    /** property: the vehicle plus subNames (the names of its sub company), looked up ignoring case. */
    private Reply property(Call c) throws Refused {
        JsonObject v = vehicle(c.p("pId"));
        JsonObject o = s.vehicleOut(v, true);
        JsonObject sub = s.subs.get(str(v, "subId"));
        JsonObject depart = s.departs.get(str(v, "departId"));
        o.addProperty("subNames", sub == null ? "" : str(sub, "name"));
        o.addProperty("departNames", depart == null ? "" : str(depart, "name"));
        return Reply.ok("property", o);
    }

    // ---------------------------------------------------------------- messages

    /** messages[] newest first; `limit` (query or ?body=) keeps that many. */
    private Reply messages(Call c, Predicate<JsonObject> which) {
        List<JsonObject> list = where(s.messages, which);
        list.sort(Comparator.comparing(m -> -num(m, "createUtc")));
        return Reply.ok("messages", array(map(limit(list, c.number("limit", 0)), s::messageOut)));
    }

    /** PUT from/{uid} {messages[{rawToId, toType, type, title, content}]}: one stored message per receiver. */
    private Reply postMessages(Call c) throws Refused {
        List<JsonObject> stored = new ArrayList<>();
        long at = s.nextCreateUtc();
        for (JsonObject m : objects(c.body.getAsJsonArray("messages"))) {
            String toType = str(m, "toType") == null ? "user" : str(m, "toType");
            for (String to : receivers(toType, str(m, "rawToId"), c.p("uid"))) {
                stored.add(storeMessage(c.p("uid"), to, m, toType, at));
            }
        }
        if (stored.isEmpty()) throw new Refused(BAD_REQUEST, "没有有效的接收人");
        return Reply.ok("messages", array(map(stored, s::messageOut)));
    }

    /** Stores one message (status "sent", unread) from `from` to user `to`, created at `at`. */
    private JsonObject storeMessage(String from, String to, JsonObject m, String toType, long at) {
        JsonObject o = new JsonObject();
        o.addProperty("fromId", from);
        o.addProperty("toId", to);
        o.addProperty("rawToId", str(m, "rawToId") == null ? to : str(m, "rawToId"));
        o.addProperty("toType", toType);
        o.addProperty("status", "sent");
        o.addProperty("createUtc", at);
        o.addProperty("receiveUtc", 0);
        o.addProperty("type", str(m, "type") == null ? "text" : str(m, "type"));
        o.addProperty("title", str(m, "title") == null ? "" : str(m, "title"));
        o.addProperty("content", str(m, "content") == null ? "" : str(m, "content"));
        s.messages.add(o);
        return o;
    }

    /** The user ids a message to (toType, id) reaches, without the sender. */
    private List<String> receivers(String toType, String id, String from) {
        List<JsonObject> us;
        switch (toType) {
            case "company":
                us = s.usersWhere(u -> id != null && id.equals(str(u, "companyId")));
                break;
            case "subCompany":
                us = s.usersWhere(u -> id != null && id.equals(str(u, "subId")));
                break;
            case "department":
                us = s.usersWhere(u -> id != null && id.equals(str(u, "departId")));
                break;
            default:
                us = s.users.containsKey(id) ? list(s.users.get(id)) : new ArrayList<>();
        }
        return where(map(us, u -> str(u, "userId")), uid -> !uid.equals(from));
    }

    /** POST from/{fromId} {status, messages[{fromId, toId, createUtc}]}: sets the status of those messages. */
    private Reply markMessages(Call c) {
        String status = str(c.body, "status") == null ? "received" : str(c.body, "status");
        int updated = 0;
        for (JsonObject key : objects(c.body.getAsJsonArray("messages"))) {
            String from = str(key, "fromId") == null ? c.p("uid") : str(key, "fromId");
            for (JsonObject m : s.messages) {
                if (from.equals(str(m, "fromId")) && String.valueOf(str(key, "toId")).equals(str(m, "toId"))
                        && num(key, "createUtc") == num(m, "createUtc")) {
                    m.addProperty("status", status);
                    m.addProperty("receiveUtc", (int) (System.currentTimeMillis() / 1000));
                    updated++;
                }
            }
        }
        return Reply.ok("updated", updated);
    }

    // ---------------------------------------------------------------- reports and images

    /** PUT {report{...}}: stored as sent, with reportId from the path and defaults for what is missing. */
    private Reply putReport(Call c) throws Refused {
        JsonObject in = c.body.getAsJsonObject("report");
        if (in == null) throw new Refused(BAD_REQUEST, "缺少上报内容");
        JsonObject r = in.deepCopy();
        long now = System.currentTimeMillis();
        r.addProperty("reportId", c.p("id"));
        if (str(r, "userId") == null) r.addProperty("userId", c.userId());
        if (str(r, "status") == null) r.addProperty("status", "report");
        if (num(r, "createUtc") == 0) r.addProperty("createUtc", now);
        if (num(r, "lastUpdateUtc") == 0) r.addProperty("lastUpdateUtc", now);
        if (!r.has("images")) r.add("images", new JsonArray());
        s.reports.put(c.p("id"), r);
        return Reply.ok("report", s.reportOut(r));
    }

    /** POST {report{workerResult, status, resultUtc}}: updates the report. */
    private Reply updateReport(Call c) throws Refused {
        JsonObject r = report(c.p("id"));
        JsonObject in = c.body.getAsJsonObject("report");
        if (in == null) throw new Refused(BAD_REQUEST, "缺少上报内容");
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            if (!e.getKey().equals("reportId")) r.add(e.getKey(), e.getValue().deepCopy());
        }
        if (!in.has("workerId")) r.addProperty("workerId", c.userId());
        r.addProperty("lastUpdateUtc", System.currentTimeMillis());
        return Reply.ok("report", s.reportOut(r));
    }

    /** messages[] (the key the app reads) of the reports matching, newest first. */
    private Reply reports(Predicate<JsonObject> which) {
        List<JsonObject> list = where(s.reports.values(), which);
        list.sort(Comparator.comparing(r -> -num(r, "createUtc")));
        return Reply.ok("messages", array(map(list, s::reportOut)));
    }

    /** PUT {meta{mime}, data (base64), encoding, json}: stores the decoded bytes. */
    private Reply putImage(Call c) throws Refused {
        String data = str(c.body, "data");
        if (data == null) throw new Refused(BAD_REQUEST, "缺少图片数据");
        byte[] bytes;
        try {
            bytes = "base64".equalsIgnoreCase(str(c.body, "encoding")) || str(c.body, "encoding") == null
                    ? Base64.getMimeDecoder().decode(data) : data.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new Refused(BAD_REQUEST, "图片数据不是有效的base64");
        }
        JsonObject meta = c.body.has("meta") && c.body.get("meta").isJsonObject() ? c.body.getAsJsonObject("meta") : null;
        String mime = str(meta, "mime");
        if (mime == null || mime.isEmpty() || "null".equals(mime)) mime = sniff(bytes);
        s.images.put(c.path, new Store.Image(mime, bytes));
        return Reply.ok("size", bytes.length, "mime", mime);
    }

    private Reply getImage(Call c) {
        Store.Image img = s.images.get(c.path);
        if (img == null) return Reply.fail(NOT_FOUND, "图片不存在").status(404);
        return Reply.bytes(img.mime, img.bytes);
    }

    /** The placeholder PNG for any avatar URL stored in a user. */
    private Reply avatar(Call c) {
        for (JsonObject u : s.users.values()) {
            String a = str(u, "avatar");
            if (a != null && Store.pathOf(a).equals(c.path)) return Reply.bytes("image/png", s.placeholderPng);
        }
        return Reply.fail(NOT_FOUND, "头像不存在").status(404);
    }

    private static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8) return "image/jpeg";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- maintenance

    /** PUT {maintain{...}}: stored with maintainId and pId from the path and defaults for what is missing. */
    private Reply putMaintain(Call c) throws Refused {
        JsonObject v = vehicle(c.p("pId"));
        JsonObject in = c.body.getAsJsonObject("maintain");
        if (in == null) throw new Refused(BAD_REQUEST, "缺少维修内容");
        JsonObject m = in.deepCopy();
        long now = System.currentTimeMillis();
        m.addProperty("maintainId", c.p("id"));
        m.addProperty("pId", str(v, "pId"));
        if (str(m, "userId") == null) m.addProperty("userId", c.userId());
        if (str(m, "reporterId") == null) m.addProperty("reporterId", c.userId());
        if (str(m, "companyId") == null) m.addProperty("companyId", str(v, "companyId"));
        if (str(m, "status") == null) m.addProperty("status", "report");
        if (str(m, "license") == null) m.addProperty("license", str(v, "license"));
        if (num(m, "createUtc") == 0) m.addProperty("createUtc", now);
        m.addProperty("lastUpdateUtc", now);
        if (!m.has("images")) m.add("images", new JsonArray());
        s.maintains.put(c.p("id"), m);
        return Reply.ok("maintain", maintainOut(m));
    }

    /**
     * maintains[] (newest first) of the vehicles matching, or of the user (reporter), with
     * compMap, subMap, departMap, vehMap and userMap for the ids the records name.
     */
    private Reply maintains(Predicate<JsonObject> vehicles, String userId) {
        List<JsonObject> list = where(s.maintains.values(), m -> {
            if (userId != null) return userId.equals(str(m, "userId")) || userId.equals(str(m, "reporterId"));
            JsonObject v = s.vehicles.get(str(m, "pId"));
            return vehicles.test(v != null ? v : m);
        });
        list.sort(Comparator.comparing(m -> -num(m, "createUtc")));
        JsonObject comp = new JsonObject(), sub = new JsonObject(), dep = new JsonObject(), veh = new JsonObject(),
                usr = new JsonObject();
        for (JsonObject m : list) {
            for (String k : new String[]{"companyId", "repairCompanyId"}) {
                if (str(s.company, "companyId").equals(str(m, k))) comp.add(str(m, k), s.companyOut());
            }
            for (String k : new String[]{"subId", "repairSubId"}) {
                if (s.subs.containsKey(str(m, k))) sub.add(str(m, k), s.subOut(s.subs.get(str(m, k))));
            }
            if (s.departs.containsKey(str(m, "departId"))) dep.add(str(m, "departId"), s.departOut(s.departs.get(str(m, "departId"))));
            if (s.vehicles.containsKey(str(m, "pId"))) veh.add(str(m, "pId"), s.vehicleOut(s.vehicles.get(str(m, "pId")), false));
            for (String k : new String[]{"userId", "reporterId"}) {
                if (s.users.containsKey(str(m, k))) usr.add(str(m, k), s.userOut(s.users.get(str(m, k))));
            }
        }
        return Reply.ok("maintains", array(map(list, this::maintainOut)), "compMap", comp, "subMap", sub,
                "departMap", dep, "vehMap", veh, "userMap", usr);
    }

    /** entity.Maintain. */
    private JsonObject maintainOut(JsonObject m) {
        return Store.pick(m, "maintainId", "companyId", "subId", "departId", "pId", "userId", "reporterId", "type",
                "detailType", "title", "desc", "totalCost", "images", "status", "license", "licType", "createUtc",
                "lastUpdateUtc", "repairCompanyId", "repairSubId", "repairTime", "repairDesc", "repairImages",
                "location");
    }

    // ---------------------------------------------------------------- work

    /** The company's jobs in the departments the user sees. */
    private Reply companyJobs(Call c) throws Refused {
        company(c);
        Set<String> departIds = ids(s.visibleDeparts(c.user), "departId");
        return Reply.ok("jobs", array(map(where(s.jobs.values(), j -> departIds.contains(str(j, "departId"))), s::jobOut)));
    }

    /** All tasks of the job, by start time. */
    private Reply jobTasks(Call c) {
        List<JsonObject> list = where(s.tasks.values(), t -> c.p("j").equals(str(t, "jobId"))
                && c.p("d").equals(str(t, "departId")) && c.p("s").equals(str(t, "subId")));
        list.sort(Comparator.comparing(t -> num(t, "startUtc")));
        return Reply.ok("jobTasks", array(map(list, s::taskOut)));
    }

    /** {type: "get"|"drop", pId, userId, utc}: the user's binding, else their last stat, else {type:"drop"}. */
    private JsonObject statOf(String userId) {
        String pId = s.boundVehicle(userId);
        if (pId != null) {
            JsonObject o = s.bindings.get(pId).deepCopy();
            o.addProperty("type", "get");
            return o;
        }
        JsonObject last = s.lastStat.get(userId);
        if (last != null && "drop".equals(str(last, "type"))) return last.deepCopy();
        JsonObject o = new JsonObject();
        o.addProperty("type", "drop");
        o.addProperty("userId", userId);
        return o;
    }

    /**
     * POST {stat{type}}: "get" binds the vehicle to the user (refused with 31100 while another
     * user holds it; a user holds one vehicle at a time), "drop" frees it (and ends the user's
     * running job history on it). Replies the new stat as a JSON string, like GET bindStat.
     */
    private Reply bind(Call c) throws Refused {
        JsonObject v = vehicle(c.p("pId"));
        String uid = c.p("uid");
        user(uid);
        JsonObject stat = c.body.has("stat") && c.body.get("stat").isJsonObject() ? c.body.getAsJsonObject("stat") : new JsonObject();
        String type = str(stat, "type");
        if ("get".equals(type)) {
            takeVehicle(v, uid);
        } else if ("drop".equals(type)) {
            dropVehicle(v, uid);
            JsonObject open = s.openHistoryOf(uid);
            if (open != null && str(v, "pId").equals(str(open, "pId"))) {
                open.addProperty("end", System.currentTimeMillis());
                open.addProperty("lastUpdateUtc", System.currentTimeMillis());
            }
        } else {
            throw new Refused(BAD_REQUEST, "未知的绑定操作: " + type);
        }
        return Reply.ok("stat", statOf(uid).toString());
    }

    private void takeVehicle(JsonObject v, String uid) throws Refused {
        String pId = str(v, "pId");
        JsonObject holder = s.bindings.get(pId);
        if (holder != null && !uid.equals(str(holder, "userId"))) {
            JsonObject other = s.users.get(str(holder, "userId"));
            throw new Refused(VEHICLE_TAKEN, "车辆" + str(v, "license") + "正由"
                    + (other == null ? "其他用户" : str(other, "name")) + "使用");
        }
        String had = s.boundVehicle(uid);
        if (had != null && !had.equals(pId)) s.bindings.remove(had);
        JsonObject b = new JsonObject();
        b.addProperty("pId", pId);
        b.addProperty("userId", uid);
        b.addProperty("utc", System.currentTimeMillis());
        s.bindings.put(pId, b);
        JsonObject stat = b.deepCopy();
        stat.addProperty("type", "get");
        s.lastStat.put(uid, stat);
    }

    private void dropVehicle(JsonObject v, String uid) throws Refused {
        String pId = str(v, "pId");
        JsonObject holder = s.bindings.get(pId);
        if (holder != null && !uid.equals(str(holder, "userId"))) {
            throw new Refused(VEHICLE_TAKEN, "车辆" + str(v, "license") + "由其他用户绑定, 不能解绑");
        }
        s.bindings.remove(pId);
        JsonObject stat = new JsonObject();
        stat.addProperty("type", "drop");
        stat.addProperty("pId", pId);
        stat.addProperty("userId", uid);
        stat.addProperty("utc", System.currentTimeMillis());
        s.lastStat.put(uid, stat);
    }

    /**
     * PUT .../jobTasks/{t}/histories/{start} {jobHistory{pId, userId, start, end:0, tips}}: starts
     * work on the task: the vehicle is bound to the user (31100 while another user holds it), any
     * other running history of the user ends, and the history is stored with end 0.
     */
    private Reply startHistory(Call c) throws Refused {
        JsonObject task = s.tasks.get(c.p("t"));
        if (task == null) throw new Refused(NOT_FOUND, "作业任务不存在");
        JsonObject in = c.body.has("jobHistory") ? c.body.getAsJsonObject("jobHistory") : new JsonObject();
        JsonObject v = vehicle(str(in, "pId") != null ? str(in, "pId") : str(task, "pId"));
        String uid = c.userId();
        long start = startOf(c, in);
        long now = System.currentTimeMillis();
        takeVehicle(v, uid);
        JsonObject h = findHistory(c.p("t"), start);
        for (JsonObject other : s.histories) {
            if (other != h && uid.equals(str(other, "userId")) && num(other, "end") == 0) {
                other.addProperty("end", now);
                other.addProperty("lastUpdateUtc", now);
            }
        }
        if (h == null) {
            h = new JsonObject();
            h.addProperty("createUtc", now);
            s.histories.add(h);
        }
        h.addProperty("companyId", c.p("c"));
        h.addProperty("subId", c.p("s"));
        h.addProperty("departId", c.p("d"));
        h.addProperty("jobId", c.p("j"));
        h.addProperty("taskId", c.p("t"));
        h.addProperty("userId", uid);
        h.addProperty("pId", str(v, "pId"));
        h.addProperty("start", start);
        h.addProperty("end", num(in, "end"));
        h.addProperty("lastUpdateUtc", now);
        h.addProperty("tips", str(in, "tips") == null ? "start" : str(in, "tips"));
        return Reply.ok("jobHistory", s.historyOut(h));
    }

    /** POST (same path) {jobHistory{end}}: ends the history (end now if not given) and frees its vehicle. */
    private Reply endHistory(Call c) throws Refused {
        JsonObject in = c.body.has("jobHistory") ? c.body.getAsJsonObject("jobHistory") : new JsonObject();
        JsonObject h = findHistory(c.p("t"), startOf(c, in));
        if (h == null) throw new Refused(NOT_FOUND, "作业记录不存在");
        long now = System.currentTimeMillis();
        long end = num(in, "end");
        h.addProperty("end", end > 0 ? end : now);
        h.addProperty("lastUpdateUtc", now);
        if (str(in, "tips") != null) h.addProperty("tips", str(in, "tips"));
        JsonObject b = s.bindings.get(str(h, "pId"));
        if (num(h, "end") != 0 && b != null && str(h, "userId").equals(str(b, "userId"))) {
            dropVehicle(s.vehicles.get(str(h, "pId")), str(h, "userId"));
        }
        return Reply.ok("jobHistory", s.historyOut(h));
    }

    private static long startOf(Call c, JsonObject in) throws Refused {
        try {
            return Long.parseLong(c.p("start"));
        } catch (NumberFormatException e) {
            if (in.has("start")) return num(in, "start");
            throw new Refused(BAD_REQUEST, "无效的开始时间: " + c.p("start"));
        }
    }

    private JsonObject findHistory(String taskId, long start) {
        for (JsonObject h : s.histories) if (taskId.equals(str(h, "taskId")) && num(h, "start") == start) return h;
        return null;
    }

    // ---------------------------------------------------------------- statistics

    /**
     * ?body={range{start,end}} -> recentDaily[] (entity.VehStat per day, oldest first) and total
     * (a VehStat whose "today" values are the sums of the rows).
     */
    private Reply recentDaily(Call c) throws Refused {
        String kind = kind(c);
        long[] range = range(c, 8);
        List<JsonObject> rows = new ArrayList<>(s.daily.get(kind).getOrDefault(c.p("id"), new ArrayList<>()));
        rows.sort(Comparator.comparing(r -> num(r, "utc")));
        double work = 0, km = 0, oil = 0, cost = 0, rounds = 0;
        JsonArray out = new JsonArray();
        for (JsonObject r : rows) {
            long utc = num(r, "utc");
            if (utc >= range[0] && utc <= range[1]) {
                out.add(vehStat(utc, dbl(r, "workMin") * 60_000, dbl(r, "km"), dbl(r, "oilL"), dbl(r, "oilCost"),
                        dbl(r, "rounds"), work, km, oil, cost, rounds));
            }
            work += dbl(r, "workMin") * 60_000;
            km += dbl(r, "km");
            oil += dbl(r, "oilL");
            cost += dbl(r, "oilCost");
            rounds += dbl(r, "rounds");
        }
        double[] sum = new double[5];
        for (JsonElement e : out) {
            JsonObject v = e.getAsJsonObject();
            sum[0] += num(v.getAsJsonObject("workTime"), "today");
            sum[1] += v.getAsJsonObject("mileage").get("today").getAsDouble();
            sum[2] += v.getAsJsonObject("oilVol").get("today").getAsDouble();
            sum[3] += v.getAsJsonObject("oilVol").get("todayCost").getAsDouble();
            sum[4] += num(v.getAsJsonObject("workTime"), "todayTimes");
        }
        JsonObject total = vehStat(range[1], sum[0], sum[1], sum[2], sum[3], sum[4], 0, 0, 0, 0, 0);
        return Reply.ok("recentDaily", out, "total", total);
    }

    /** entity.VehStat: workTime (ms), mileage (km), oilVol (litres, cost in cents), jobTimes. */
    private static JsonObject vehStat(long utc, double workMs, double km, double oil, double cost, double rounds,
                                      double workBefore, double kmBefore, double oilBefore, double costBefore,
                                      double roundsBefore) {
        JsonObject o = new JsonObject();
        o.addProperty("utc", utc);
        JsonObject w = new JsonObject();
        w.addProperty("start", utc);
        w.addProperty("today", (long) workMs);
        w.addProperty("total", (long) workBefore);
        w.addProperty("todayTimes", (long) rounds);
        w.addProperty("totalTimes", (long) roundsBefore);
        o.add("workTime", w);
        JsonObject m = new JsonObject();
        m.addProperty("today", round(km));
        m.addProperty("total", round(kmBefore));
        m.addProperty("todayEle", 0d);
        m.addProperty("totalEle", 0d);
        m.addProperty("todayOil", round(oil));
        m.addProperty("totalOil", round(oilBefore));
        o.add("mileage", m);
        JsonObject v = new JsonObject();
        v.addProperty("today", round(oil));
        v.addProperty("total", round(oilBefore));
        v.addProperty("todayCost", round(cost));
        v.addProperty("totalCost", round(costBefore));
        v.addProperty("oilPer100Km", km > 0 ? round(oil * 100 / km) : 0d);
        o.add("oilVol", v);
        JsonObject j = new JsonObject();
        j.addProperty("today", (int) rounds);
        j.addProperty("total", (int) roundsBefore);
        j.addProperty("allToday", (int) rounds);
        j.addProperty("allTotal", (int) roundsBefore);
        o.add("jobTimes", j);
        return o;
    }

    /**
     * ?body={range, requires} -> history[] (JobHistory fields plus the task's name, type, startUtc,
     * endUtc; newest first) of the vehicle or user within the range, with userMap (SimpleUser),
     * subMap, departMap, vehMap and jobMap for the ids they name.
     */
    private Reply workHistories(Call c) throws Refused {
        String kind = kind(c);
        String key = kind.equals("vehicles") ? "pId" : "userId";
        long[] range = range(c, 7);
        List<JsonObject> list = where(s.histories, h -> c.p("id").equalsIgnoreCase(String.valueOf(str(h, key)))
                && num(h, "start") <= range[1] && (num(h, "end") == 0 || num(h, "end") >= range[0]));
        list.sort(Comparator.comparing(h -> -num(h, "start")));
        JsonArray history = new JsonArray();
        JsonObject users = new JsonObject(), subs = new JsonObject(), deps = new JsonObject(), vehs = new JsonObject(),
                jobs = new JsonObject();
        for (JsonObject h : list) {
            JsonObject o = s.historyOut(h);
            JsonObject t = s.tasks.get(str(h, "taskId"));
            if (t != null) {
                for (String k : new String[]{"name", "type", "startUtc", "endUtc"}) if (t.has(k)) o.add(k, t.get(k));
            }
            history.add(o);
            if (s.users.containsKey(str(h, "userId"))) users.add(str(h, "userId"), s.simpleUserOut(s.users.get(str(h, "userId"))));
            if (s.subs.containsKey(str(h, "subId"))) subs.add(str(h, "subId"), s.subOut(s.subs.get(str(h, "subId"))));
            if (s.departs.containsKey(str(h, "departId"))) deps.add(str(h, "departId"), s.departOut(s.departs.get(str(h, "departId"))));
            if (s.vehicles.containsKey(str(h, "pId"))) vehs.add(str(h, "pId"), s.vehicleOut(s.vehicles.get(str(h, "pId")), false));
            if (s.jobs.containsKey(str(h, "jobId"))) jobs.add(str(h, "jobId"), s.jobOut(s.jobs.get(str(h, "jobId"))));
        }
        return Reply.ok("history", history, "userMap", users, "subMap", subs, "departMap", deps, "vehMap", vehs,
                "jobMap", jobs);
    }

    private static String kind(Call c) throws Refused {
        String k = c.p("kind");
        if (!k.equals("vehicles") && !k.equals("users")) throw new Refused(NOT_FOUND, "未知的统计对象: " + k);
        return k;
    }

    /** ?body= range{start,end} in epoch ms; default the last `days` days up to now. */
    private static long[] range(Call c, int days) {
        long now = System.currentTimeMillis();
        JsonObject r = c.query.has("range") && c.query.get("range").isJsonObject() ? c.query.getAsJsonObject("range") : null;
        long start = r != null && r.has("start") ? num(r, "start") : now - days * DAY;
        long end = r != null && r.has("end") ? num(r, "end") : now;
        return new long[]{start, end};
    }

    // ---------------------------------------------------------------- lookups and helpers

    private JsonObject user(String uid) throws Refused {
        JsonObject u = s.users.get(uid);
        if (u == null) throw new Refused(NOT_FOUND, "用户不存在");
        return u;
    }

    private JsonObject vehicle(String pId) throws Refused {
        JsonObject v = s.vehicleIgnoreCase(pId);
        if (v == null) throw new Refused(NOT_FOUND, "车辆不存在: " + pId);
        return v;
    }

    private JsonObject job(String jobId) throws Refused {
        JsonObject j = s.jobs.get(jobId);
        if (j == null) throw new Refused(NOT_FOUND, "作业不存在");
        return j;
    }

    private JsonObject report(String id) throws Refused {
        JsonObject r = s.reports.get(id);
        if (r == null) throw new Refused(NOT_FOUND, "上报不存在");
        return r;
    }

    private static double dbl(JsonObject o, String k) {
        return o.has(k) ? o.get(k).getAsDouble() : 0d;
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100d;
    }

    private static Set<String> ids(List<JsonObject> list, String key) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonObject o : list) out.add(str(o, key));
        return out;
    }

    private static <T> List<T> limit(List<T> list, long n) {
        return n > 0 && list.size() > n ? new ArrayList<>(list.subList(0, (int) n)) : list;
    }

    private static <T, R> List<R> map(Iterable<T> items, java.util.function.Function<T, R> f) {
        List<R> out = new ArrayList<>();
        for (T t : items) out.add(f.apply(t));
        return out;
    }

    private static List<JsonObject> list(JsonObject item) {
        List<JsonObject> out = new ArrayList<>();
        out.add(item);
        return out;
    }
}
