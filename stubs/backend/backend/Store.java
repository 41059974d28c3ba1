// Stand-in for the app's backend server: its in-memory data. It loads the starting data from
// data.json beside this file, keeps everything the app writes (sessions, messages, reports,
// maintenance records, images, vehicle bindings, job histories) and builds the JSON shapes the
// app's entities read (JSON names are the Java field names of the app's entity classes).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All state of the backend stand-in. Every method is synchronized; the server calls it from its
 * own threads and tests read it from theirs.
 *
 * <p>Times in data.json may be written relative to the moment the data is loaded: "@now",
 * "@now-90s", "@now+2h", "@now-3d" (units s, m, h, d), or "@day" (today 00:00 local time),
 * "@day 08:30", "@day-2 08:30", "@day+1 23:59:59". They become epoch milliseconds at load time.
 */
public final class Store {

    /** An uploaded (or seeded) image: its MIME type and bytes. */
    public static final class Image {
        public final String mime;
        public final byte[] bytes;

        Image(String mime, byte[] bytes) {
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    // ---------------------------------------------------------------- data
    final long loadUtc;
    final long todayStart;
    final JsonObject company;
    final Map<String, JsonObject> roles = new LinkedHashMap<>();
    final Map<String, JsonObject> subs = new LinkedHashMap<>();
    final Map<String, JsonObject> departs = new LinkedHashMap<>();
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<String, JsonObject> models = new LinkedHashMap<>();
    final Map<String, JsonObject> vehicles = new LinkedHashMap<>();
    final Map<String, JsonObject> jobs = new LinkedHashMap<>();
    final Map<String, JsonObject> tasks = new LinkedHashMap<>();
    final List<JsonObject> histories = new ArrayList<>();
    final List<JsonObject> exceptions = new ArrayList<>();
    final List<JsonObject> messages = new ArrayList<>();
    final Map<String, JsonObject> reports = new LinkedHashMap<>();
    final Map<String, JsonObject> maintains = new LinkedHashMap<>();
    /** "vehicles" or "users" -> target id -> daily rows (see data.json "daily"). */
    final Map<String, Map<String, List<JsonObject>>> daily = new LinkedHashMap<>();
    /** Access token -> session {token, userId, createUtc, termInfo}. */
    final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    /** Vehicle pId -> binding {pId, userId, utc}. */
    final Map<String, JsonObject> bindings = new LinkedHashMap<>();
    /** User id -> the last bind stat the user set ({type:"get"|"drop", pId, userId, utc}). */
    final Map<String, JsonObject> lastStat = new LinkedHashMap<>();
    /** Image path (e.g. "ci/rsc/reports/r1/image_0") -> image. */
    final Map<String, Image> images = new LinkedHashMap<>();
    /** The placeholder PNG served for avatars and seeded photos. */
    final byte[] placeholderPng;
    private long lastCreateUtc;

    // ---------------------------------------------------------------- loading

    /** Loads data.json and avatar.png (resources beside this class) afresh. */
    public static Store load() {
        try (InputStream in = resource("data.json"); InputStream png = resource("avatar.png")) {
            if (in == null || png == null) {
                throw new IllegalStateException("backend/data.json or backend/avatar.png missing from the class path");
            }
            JsonObject data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new Store(data, readAll(png), System.currentTimeMillis());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A file beside this class, from its class loader or else the context or system one. */
    private static InputStream resource(String name) {
        InputStream in = Store.class.getResourceAsStream(name);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (in == null && context != null) in = context.getResourceAsStream("backend/" + name);
        if (in == null) in = ClassLoader.getSystemResourceAsStream("backend/" + name);
        return in;
    }

    Store(JsonObject data, byte[] png, long now) {
        loadUtc = now;
        todayStart = dayStart(now, 0);
        placeholderPng = png;
        data = resolveTimes(data).getAsJsonObject();
        company = data.getAsJsonObject("company");
        index(data, "roles", "roleId", roles);
        index(data, "subCompanies", "subId", subs);
        index(data, "departments", "departId", departs);
        index(data, "users", "userId", users);
        index(data, "models", "modelId", models);
        index(data, "vehicles", "pId", vehicles);
        index(data, "jobs", "jobId", jobs);
        index(data, "jobTasks", "taskId", tasks);
        index(data, "reports", "reportId", reports);
        index(data, "maintains", "maintainId", maintains);
        list(data, "jobHistories", histories);
        list(data, "exceptions", exceptions);
        list(data, "messages", messages);
        for (JsonObject b : objects(data.getAsJsonArray("bindings"))) {
            bindings.put(str(b, "pId"), b);
            JsonObject stat = b.deepCopy();
            stat.addProperty("type", "get");
            lastStat.put(str(b, "userId"), stat);
        }
        JsonObject d = data.getAsJsonObject("daily");
        for (String kind : new String[]{"vehicles", "users"}) {
            Map<String, List<JsonObject>> byId = new LinkedHashMap<>();
            if (d != null && d.has(kind)) {
                for (Map.Entry<String, JsonElement> e : d.getAsJsonObject(kind).entrySet()) {
                    byId.put(e.getKey(), objects(e.getValue().getAsJsonArray()));
                }
            }
            daily.put(kind, byId);
        }
        // Seeded report and maintenance photos are served as the placeholder PNG.
        for (JsonObject r : reports.values()) seedImages(r.getAsJsonArray("images"));
        for (JsonObject m : maintains.values()) seedImages(m.getAsJsonArray("images"));
        for (JsonObject m : messages) {
            lastCreateUtc = Math.max(lastCreateUtc, num(m, "createUtc"));
            // entity.Message.receiveUtc is an int: seconds.
            if (num(m, "receiveUtc") > Integer.MAX_VALUE) m.addProperty("receiveUtc", (int) (num(m, "receiveUtc") / 1000));
        }
    }

    private void seedImages(JsonArray urls) {
        if (urls == null) return;
        for (JsonElement u : urls) images.put(pathOf(u.getAsString()), new Image("image/png", placeholderPng));
    }

    // ---------------------------------------------------------------- read access for tests

    /** The moment the data was loaded (epoch ms); relative times in data.json count from it. */
    public synchronized long loadUtc() { return loadUtc; }

    /** Today 00:00 local time at load (epoch ms). */
    public synchronized long todayStart() { return todayStart; }

    /** True while the token is a live session (signed in and not signed out or expired). */
    public synchronized boolean tokenValid(String token) { return token != null && sessions.containsKey(token); }

    /** The user id of a live session, or null. */
    public synchronized String userOfToken(String token) {
        JsonObject s = token == null ? null : sessions.get(token);
        return s == null ? null : str(s, "userId");
    }

    /** Signs in without HTTP: the same reply the sign-in endpoint gives (rspCode 0 or an error). */
    public synchronized JsonObject signIn(String account, String password) { return Api.signIn(this, account, password, null); }

    /** A user's stored record (with account, password, subId, departId), or null. */
    public synchronized JsonObject user(String userId) { return copy(users.get(userId)); }

    /** All messages, in storage order (fromId, toId, rawToId, toType, status, createUtc, ...). */
    public synchronized List<JsonObject> messages() { return copies(messages); }

    /** All reports (CaptureEntity fields). */
    public synchronized List<JsonObject> reports() { return copies(reports.values()); }

    public synchronized JsonObject report(String reportId) { return copy(reports.get(reportId)); }

    /** All maintenance records (Maintain fields). */
    public synchronized List<JsonObject> maintains() { return copies(maintains.values()); }

    public synchronized JsonObject maintain(String maintainId) { return copy(maintains.get(maintainId)); }

    /** The image stored under a path or a full URL, or null. */
    public synchronized Image image(String pathOrUrl) { return images.get(pathOf(pathOrUrl)); }

    /** Vehicle pId -> user id holding it. */
    public synchronized Map<String, String> bindings() {
        Map<String, String> out = new LinkedHashMap<>();
        for (JsonObject b : bindings.values()) out.put(str(b, "pId"), str(b, "userId"));
        return out;
    }

    /** The pId of the vehicle a user holds, or null. */
    public synchronized String boundVehicle(String userId) {
        for (JsonObject b : bindings.values()) if (userId.equals(str(b, "userId"))) return str(b, "pId");
        return null;
    }

    /** All job histories (JobHistory fields; end 0 while running). */
    public synchronized List<JsonObject> histories() { return copies(histories); }

    /** The starting data's jobs and vehicles, for tests that need their ids and times. */
    public synchronized JsonObject job(String jobId) { return copy(jobs.get(jobId)); }

    public synchronized JsonObject vehicle(String pId) { return copy(vehicles.get(pId)); }

    /** A vehicle's tracker comes online or goes offline (its gpsStatus and the onlineCounts). */
    public synchronized void setOnline(String pId, boolean online) { vehicles.get(pId).addProperty("online", online); }

    // ---------------------------------------------------------------- lookups

    JsonObject findUserByAccount(String account) {
        for (JsonObject u : users.values()) if (account.equals(str(u, "account"))) return u;
        return null;
    }

    JsonObject vehicleIgnoreCase(String pId) {
        if (pId == null) return null;
        for (JsonObject v : vehicles.values()) if (str(v, "pId").equalsIgnoreCase(pId)) return v;
        return null;
    }

    String roleType(JsonObject user) {
        JsonObject role = user == null ? null : roles.get(str(user, "roleId"));
        return role == null ? "" : str(role, "type");
    }

    boolean isAdmin(JsonObject user) {
        String t = roleType(user);
        return !t.isEmpty() && !t.equalsIgnoreCase("driver") && !t.equalsIgnoreCase("repairer");
    }

    /**
     * Sub companies a user sees: all for a company admin, else the user's own sub company (a user
     * without one sees all).
     */
    List<JsonObject> visibleSubs(JsonObject user) {
        String own = str(user, "subId");
        if ("companyAdmin".equals(roleType(user)) || own == null) return new ArrayList<>(subs.values());
        List<JsonObject> out = new ArrayList<>();
        if (subs.containsKey(own)) out.add(subs.get(own));
        return out;
    }

    /**
     * Departments a user sees, the user's own first: a department admin sees only their own,
     * everyone else every department of their visible sub companies.
     */
    List<JsonObject> visibleDeparts(JsonObject user) {
        String own = str(user, "departId");
        List<JsonObject> out = new ArrayList<>();
        if (own != null && departs.containsKey(own)) out.add(departs.get(own));
        if ("departAdmin".equals(roleType(user)) && own != null) return out;
        for (JsonObject sub : visibleSubs(user)) {
            for (JsonObject d : departs.values()) {
                if (str(sub, "subId").equals(str(d, "subId")) && !out.contains(d)) out.add(d);
            }
        }
        return out;
    }

    List<JsonObject> usersWhere(Predicate<JsonObject> p) { return where(users.values(), p); }

    List<JsonObject> vehiclesWhere(Predicate<JsonObject> p) { return where(vehicles.values(), p); }

    /** The user's open history (end 0), or null. */
    JsonObject openHistoryOf(String userId) {
        for (JsonObject h : histories) if (userId.equals(str(h, "userId")) && num(h, "end") == 0) return h;
        return null;
    }

    /** A user's histories, open ones first, then newest start first. */
    List<JsonObject> historiesOf(String userId) {
        List<JsonObject> out = where(histories, h -> userId.equals(str(h, "userId")));
        out.sort(Comparator.comparing((JsonObject h) -> num(h, "end") == 0 ? 0 : 1)
                .thenComparing(h -> -num(h, "start")));
        return out;
    }

    /**
     * A strictly increasing "now" for each message post, so (fromId, toId, createUtc), the key the
     * app marks messages by, stays unique.
     */
    long nextCreateUtc() {
        lastCreateUtc = Math.max(System.currentTimeMillis(), lastCreateUtc + 1);
        return lastCreateUtc;
    }

    String newToken(String userId, JsonElement termInfo) {
        String token = UUID.randomUUID().toString();
        JsonObject s = new JsonObject();
        s.addProperty("token", token);
        s.addProperty("userId", userId);
        s.addProperty("createUtc", System.currentTimeMillis());
        if (termInfo != null) s.add("termInfo", termInfo);
        sessions.put(token, s);
        return token;
    }

    // ---------------------------------------------------------------- reply shapes (entity JSON)

    /** entity.Role. */
    JsonObject roleOut(JsonObject r) {
        return pick(r, "roleId", "companyId", "type", "name", "desc", "status", "createUtc", "lastUpdateUtc");
    }

    /** entity.Company (without subCompanies). */
    JsonObject companyOut() {
        return pick(company, "companyId", "type", "name", "desc", "avatar", "license", "licType", "status",
                "createUtc", "lastUpdateUtc", "licStartUtc", "licEndUtc", "legalPerson", "contact",
                "contactPhone", "phone", "address");
    }

    /** entity.SubCompany; areas as a JSON string. */
    JsonObject subOut(JsonObject s) {
        JsonObject o = pick(s, "companyId", "subId", "name", "desc", "status", "createUtc", "lastUpdateUtc",
                "avatar", "contact", "contactPhone", "phone", "address");
        o.addProperty("areas", areasText(s));
        return o;
    }

    /** entity.Department; areas as a JSON string. */
    JsonObject departOut(JsonObject d) {
        JsonObject o = pick(d, "companyId", "subId", "departId", "name", "status", "desc", "createUtc",
                "lastUpdateUtc", "avatar", "address", "contact", "phone", "contactPhone");
        o.addProperty("areas", areasText(d));
        return o;
    }

    /** LoginInfo.UserInfo: userId, companyId, roleId, name, phone, avatar, recentJob (if any). */
    JsonObject userOut(JsonObject u) {
        JsonObject o = pick(u, "userId", "companyId", "roleId", "name", "phone", "avatar");
        JsonObject recent = recentJob(str(u, "userId"));
        if (recent != null) o.add("recentJob", recent);
        return o;
    }

    /** entity.SimpleUser (WorkDetail's userMap values). */
    JsonObject simpleUserOut(JsonObject u) {
        JsonObject o = pick(u, "userId", "companyId", "roleId", "empNo", "name", "phone");
        o.addProperty("role", roleType(u));
        o.addProperty("status", "active");
        o.addProperty("loginId", str(u, "account"));
        o.addProperty("__v__", 0);
        return o;
    }

    /**
     * entity.RecentJob from the user's latest history; its end is typed int in the app, so it is
     * 0 while the job runs and the end time in seconds afterwards.
     */
    JsonObject recentJob(String userId) {
        List<JsonObject> hs = historiesOf(userId);
        if (hs.isEmpty()) return null;
        JsonObject h = hs.get(0);
        JsonObject o = pick(h, "companyId", "subId", "departId", "jobId", "taskId", "pId", "userId", "start",
                "createUtc", "lastUpdateUtc", "tips");
        o.addProperty("end", (int) (num(h, "end") / 1000));
        return o;
    }

    /** entity.Model. */
    JsonObject modelOut(JsonObject m) { return m.deepCopy(); }

    /** entity.Vehicle; gpsStatus "online"/"offline"; the latest fix as gpsInfo when asked. */
    JsonObject vehicleOut(JsonObject v, boolean withGps) {
        JsonObject o = pick(v, "pId", "companyId", "snId", "status", "createUtc", "lastUpdateUtc", "modelId",
                "manuId", "buyUtc", "firstWorkUtc", "license", "licType", "licStartUtc", "licEndUtc");
        JsonObject model = models.get(str(v, "modelId"));
        if (model != null) o.addProperty("modelName", str(model, "name"));
        o.addProperty("gpsStatus", bool(v, "online") ? "online" : "offline");
        if (withGps) {
            List<JsonObject> fixes = gpsOut(v);
            if (!fixes.isEmpty()) o.add("gpsInfo", fixes.get(0));
        }
        return o;
    }

    /** A vehicle's GPS fixes as entity.GpsInfo, newest first. */
    List<JsonObject> gpsOut(JsonObject v) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : objects(v.getAsJsonArray("gps"))) {
            JsonObject o = new JsonObject();
            o.addProperty("mId", str(v, "snId"));
            o.addProperty("pId", str(v, "pId"));
            o.addProperty("snId", str(v, "snId"));
            o.addProperty("license", str(v, "license"));
            for (String k : new String[]{"d", "a", "lat", "lng", "v", "ro", "i"}) {
                o.addProperty(k, f.has(k) ? f.get(k).getAsDouble() : 0d);
            }
            o.addProperty("utc", num(f, "utc"));
            out.add(o);
        }
        out.sort(Comparator.comparing((JsonObject o) -> -num(o, "utc")));
        return out;
    }

    /** entity.Job; areas as a JSON string, times as [{start, end, tips}] in epoch ms. */
    JsonObject jobOut(JsonObject j) {
        JsonObject o = pick(j, "companyId", "subId", "departId", "jobId", "creatorId", "type", "name", "desc",
                "status", "createUtc", "lastUpdateUtc", "times");
        o.addProperty("areas", areasText(j));
        if (!o.has("times")) o.add("times", new JsonArray());
        return o;
    }

    /** entity.JobTask; startUtc/endUtc (and start/end) in epoch ms. */
    JsonObject taskOut(JsonObject t) {
        JsonObject o = pick(t, "companyId", "subId", "departId", "jobId", "taskId", "pId", "userId", "type", "name",
                "desc", "startUtc", "endUtc", "status", "createUtc", "lastUpdateUtc", "times");
        o.addProperty("start", num(t, "startUtc"));
        o.addProperty("end", num(t, "endUtc"));
        if (!o.has("times")) o.add("times", new JsonArray());
        return o;
    }

    /** entity.JobHistory. */
    JsonObject historyOut(JsonObject h) {
        return pick(h, "companyId", "subId", "departId", "jobId", "taskId", "userId", "pId", "start", "end",
                "createUtc", "lastUpdateUtc", "tips");
    }

    /** entity.Exception with its userInfo and vehicle filled in. */
    JsonObject exceptionOut(JsonObject e) {
        JsonObject o = pick(e, "utc", "t", "tips", "userId", "pId");
        JsonObject v = vehicles.get(str(e, "pId"));
        for (String k : new String[]{"sg", "eg"}) {
            if (!e.has(k)) continue;
            JsonObject g = e.getAsJsonObject(k).deepCopy();
            if (v != null) {
                g.addProperty("pId", str(v, "pId"));
                g.addProperty("snId", str(v, "snId"));
                g.addProperty("license", str(v, "license"));
            }
            o.add(k, g);
        }
        JsonObject u = users.get(str(e, "userId"));
        if (u != null) o.add("userInfo", userOut(u));
        if (v != null) o.add("vehicle", vehicleOut(v, false));
        return o;
    }

    /** entity.CaptureEntity with the reporter's userInfo. */
    JsonObject reportOut(JsonObject r) {
        JsonObject o = r.deepCopy();
        o.remove("prop");
        JsonObject u = users.get(str(r, "userId"));
        if (u != null) o.add("userInfo", userOut(u));
        return o;
    }

    /** entity.Message. */
    JsonObject messageOut(JsonObject m) {
        return pick(m, "fromId", "toId", "rawToId", "toType", "status", "createUtc", "receiveUtc", "type", "title",
                "content");
    }

    String areasText(JsonObject o) {
        JsonElement a = o.get("areas");
        if (a == null || a.isJsonNull()) return "[]";
        return a.isJsonPrimitive() ? a.getAsString() : a.toString();
    }

    // ---------------------------------------------------------------- JSON helpers

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        if (e == null || e.isJsonNull()) return 0;
        try {
            return e.getAsLong();
        } catch (NumberFormatException ex) {
            return (long) e.getAsDouble();
        }
    }

    static boolean bool(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    /** A new object with the listed keys of src that are present (deep copies). */
    static JsonObject pick(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            JsonElement e = src.get(k);
            if (e != null && !e.isJsonNull()) o.add(k, e.deepCopy());
        }
        return o;
    }

    static List<JsonObject> objects(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        if (a != null) for (JsonElement e : a) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o);
        return a;
    }

    static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        for (String s : list) a.add(s);
        return a;
    }

    static <T> List<T> where(Iterable<T> items, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (T t : items) if (p.test(t)) out.add(t);
        return out;
    }

    static JsonObject copy(JsonObject o) { return o == null ? null : o.deepCopy(); }

    static List<JsonObject> copies(Iterable<JsonObject> items) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : items) out.add(o.deepCopy());
        return Collections.unmodifiableList(out);
    }

    /** "https://host/ci/rsc/x/y/image_0?body=..." or "/ci/rsc/..." -> "ci/rsc/x/y/image_0". */
    static String pathOf(String url) {
        String p = url;
        int scheme = p.indexOf("://");
        if (scheme >= 0) {
            int slash = p.indexOf('/', scheme + 3);
            p = slash < 0 ? "" : p.substring(slash);
        }
        int q = p.indexOf('?');
        if (q >= 0) p = p.substring(0, q);
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static void index(JsonObject data, String key, String id, Map<String, JsonObject> into) {
        for (JsonObject o : objects(data.getAsJsonArray(key))) into.put(str(o, id), o);
    }

    private static void list(JsonObject data, String key, List<JsonObject> into) {
        into.addAll(objects(data.getAsJsonArray(key)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- relative times

    private static final Pattern NOW = Pattern.compile("@now(?:([+-]\\d+)([smhd]))?");
    private static final Pattern DAY = Pattern.compile("@day([+-]\\d+)?(?: (\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");

    private JsonElement resolveTimes(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                o.add(en.getKey(), resolveTimes(en.getValue()));
            }
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(resolveTimes(x));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("@")) {
            Long t = time(e.getAsString());
            if (t != null) return new JsonPrimitive(t);
        }
        return e;
    }

    /** Resolves "@now..." or "@day..." to epoch ms, or null when the text is neither. */
    Long time(String text) {
        Matcher m = NOW.matcher(text);
        if (m.matches()) {
            if (m.group(1) == null) return loadUtc;
            long unit = "s".equals(m.group(2)) ? 1000L : "m".equals(m.group(2)) ? 60_000L
                    : "h".equals(m.group(2)) ? 3_600_000L : 86_400_000L;
            return loadUtc + Long.parseLong(m.group(1)) * unit;
        }
        m = DAY.matcher(text);
        if (m.matches()) {
            int offset = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
            long t = dayStart(loadUtc, offset);
            if (m.group(2) != null) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(t);
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
                c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
                c.set(Calendar.SECOND, m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
                t = c.getTimeInMillis();
            }
            return t;
        }
        return null;
    }

    /** Local midnight of the day `offset` days from the day of `utc`. */
    static long dayStart(long utc, int offset) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(utc);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c.getTimeInMillis();
    }
}
