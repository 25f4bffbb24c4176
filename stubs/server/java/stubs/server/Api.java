// Part of the replacement server that stands in for the app's backend, which cannot be had here.
// The single router: every {API}/{WS} request of the app, computed from the in-memory store.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static stubs.server.StubServer.b64;
import static stubs.server.StubServer.digits;
import static stubs.server.StubServer.persianDate;
import static stubs.server.StubServer.unb64;

class Api {
    static final long DAY = 86400000L;
    static final List<String> KINDS = Arrays.asList("video", "audio", "text", "pic", "graphic", "meeting");
    private static long feSeq = now() / 1000 % 100000000L * 10;

    /** Wall-clock time read through java.time, so a test sandbox's clock interception does not apply. */
    static long now() {
        return java.time.Instant.now().toEpochMilli();
    }
    private static final SecureRandom RND = new SecureRandom();

    static class Req {
        String method = "GET", host;
        Map<String, String> query = new HashMap<>();
        Map<String, Object> parts = new HashMap<>();

        String part(String k) {
            Object o = parts.get(k);
            return o instanceof String ? ((String) o).trim() : "";
        }

        StubServer.Upload file(String k) {
            Object o = parts.get(k);
            return o instanceof StubServer.Upload ? (StubServer.Upload) o : null;
        }
    }

    /** Parsed "{acc}/{pass}/fixed.../[tail]" arguments. */
    static class Args {
        JSONObject acc;
        String[] f;
        String tail = "";

        String f(int i) {
            return i < f.length ? f[i] : "";
        }

        long n(int i) {
            try {
                return Long.parseLong(f(i).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private final File seedFile;
    JSONObject db;

    Api(File seedFile) {
        this.seedFile = seedFile;
        load();
    }

    synchronized void load() {
        try {
            db = new JSONObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException("bad seed " + seedFile, e);
        }
    }

    // ------------------------------------------------------------------ store helpers

    JSONArray arr(String k) {
        JSONArray a = db.optJSONArray(k);
        if (a == null) {
            a = new JSONArray();
            put(db, k, a);
        }
        return a;
    }

    List<JSONObject> all(String k) {
        JSONArray a = arr(k);
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    List<JSONObject> where(String k, Predicate<JSONObject> p) {
        return all(k).stream().filter(p).collect(Collectors.toList());
    }

    JSONObject byId(String k, long id) {
        for (JSONObject o : all(k)) if (o.optLong("id") == id) return o;
        return null;
    }

    long newId(String k) {
        long m = 0;
        for (JSONObject o : all(k)) m = Math.max(m, o.optLong("id"));
        return m + 1;
    }

    JSONObject add(String k, JSONObject o) {
        if (!o.has("id")) put(o, "id", newId(k));
        arr(k).put(o);
        return o;
    }

    void removeWhere(String k, Predicate<JSONObject> p) {
        JSONArray a = arr(k);
        for (int i = a.length() - 1; i >= 0; i--) if (a.optJSONObject(i) != null && p.test(a.optJSONObject(i))) a.remove(i);
    }

    static JSONObject put(JSONObject o, String k, Object v) {
        try {
            return o.put(k, v);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    static JSONObject o(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return o;
    }

    static JSONArray ja(List<?> l) {
        JSONArray a = new JSONArray();
        for (Object x : l) a.put(x);
        return a;
    }

    static List<Long> ids(JSONObject o, String k) {
        List<Long> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(k);
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optLong(i));
        return l;
    }

    static List<String> strs(JSONObject o, String k) {
        List<String> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(k);
        if (a != null) for (int i = 0; i < a.length(); i++) l.add(a.optString(i));
        return l;
    }

    static long num(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static <T> List<T> page(List<T> l, long from, long to) {
        int a = (int) Math.max(0, Math.min(from, l.size())), b = (int) Math.max(a, Math.min(to, l.size()));
        return new ArrayList<>(l.subList(a, b));
    }

    static String newFeId() {
        synchronized (Api.class) {
            return String.valueOf(++feSeq);
        }
    }

    static String saveUpload(StubServer.Upload u, String ext) throws java.io.IOException {
        if (ext == null || ext.isEmpty()) {
            int i = u.filename.lastIndexOf('.');
            ext = i >= 0 ? u.filename.substring(i) : ".bin";
        }
        return StubServer.store(u.data, ext);
    }

    // ------------------------------------------------------------------ accounts

    JSONObject account(long id) {
        return byId("accounts", id);
    }

    JSONObject accountByPhone(String phone) {
        for (JSONObject a : all("accounts")) if (a.optString("phone").equals(phone)) return a;
        return null;
    }

    /** The account whose Base64 id and Base64 password match, else null. */
    synchronized JSONObject auth(String accB64, String passB64) {
        JSONObject a = account(num(unb64(accB64)));
        if (a == null) return null;
        String p = digits(unb64(passB64));
        boolean ok = p.equals(a.optString("pass")) || (!a.optString("tempPass").isEmpty() && p.equals(a.optString("tempPass")));
        return ok ? a : null;
    }

    Args args(String raw, int k, boolean tail) {
        String[] s = raw.split("/", -1);
        Args r = new Args();
        String acc = s[0];
        int n = s.length;
        int passEnd = tail ? 2 : Math.max(2, n - k);
        if (tail) for (int j = 2; j <= n - k - 1; j++) {
            if (auth(acc, join(s, 1, j)) != null) {
                passEnd = j;
                break;
            }
        }
        r.acc = auth(acc, join(s, 1, passEnd));
        r.f = new String[k];
        for (int i = 0; i < k; i++) r.f[i] = passEnd + i < n ? s[passEnd + i] : "";
        if (tail) r.tail = join(s, passEnd + k, n);
        return r;
    }

    static String join(String[] s, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < Math.min(to, s.length); i++) b.append(i > from ? "/" : "").append(s[i]);
        return b.toString();
    }

    long days(JSONObject a) {
        return Math.max(0, (now() - a.optLong("created", now())) / DAY);
    }

    JSONObject levelOf(JSONObject a) {
        JSONObject cur = null;
        for (JSONObject l : levels())
            if (l.optLong("minScore") <= a.optLong("points") && l.optLong("minDays") <= days(a)) cur = l;
        return cur != null ? cur : levels().isEmpty() ? o("levelId", 0, "name", "") : levels().get(0);
    }

    List<JSONObject> levels() {
        List<JSONObject> l = all("levels");
        l.sort(Comparator.comparingLong((JSONObject x) -> x.optLong("minScore")).thenComparingLong(x -> x.optLong("minDays")));
        return l;
    }

    static String fullName(JSONObject a) {
        String n = (a.optString("name") + " " + a.optString("family")).trim();
        if (n.isEmpty()) n = a.optString("userName");
        return n.isEmpty() ? "کاربر " + a.optLong("id") : n;
    }

    JSONObject profileB64(JSONObject a) {
        return o("id", b64(a.optLong("id")), "male", b64(a.optInt("male", 1)), "nationalCode", b64(a.optString("nationalCode")),
                "feId", b64(a.optString("feId", "0")), "name", b64(a.optString("name")), "avatar", b64(a.optString("avatar")),
                "family", b64(a.optString("family")), "userName", b64(a.optString("userName")), "slogan", b64(a.optString("slogan")),
                "birthDate", b64(a.optLong("birthDate")), "cityCode", b64(a.optLong("cityCode")));
    }

    static String code(int len) {
        StringBuilder b = new StringBuilder().append(1 + RND.nextInt(9));
        while (b.length() < len) b.append(RND.nextInt(10));
        return b.toString();
    }

    // ------------------------------------------------------------------ router

    synchronized String route(String path, Req q) throws Exception {
        String p = path.replaceAll("^/+", "");
        if (p.startsWith("api/") || p.startsWith("ws/")) p = p.substring(p.indexOf('/') + 1);
        else if (p.startsWith("api")) p = p.substring(3);
        else if (p.startsWith("ws")) p = p.substring(2);
        p = p.replaceAll("^/+", "");
        int i = p.indexOf('/');
        String name = i < 0 ? p : p.substring(0, i), rest = i < 0 ? "" : p.substring(i + 1);
        if (name.equals("v2")) {
            int j = rest.indexOf('/');
            name = "v2/" + (j < 0 ? rest : rest.substring(0, j));
            rest = j < 0 ? "" : rest.substring(j + 1);
        }
        String[] s = rest.split("/", -1);
        switch (name) {
            case "morning":
                return "{}";
            case "login":
                return login(q);
            case "createAccount":
                return createAccount(q);
            case "checkNum":
                return o("result", accountByPhone(StubServer.phone(unb64(join(s, 1, s.length)))) != null).toString();
            case "v2/sendCode":
            case "sendCode": {
                String c = code(5);
                add("codes", o("phone", StubServer.phone(unb64(rest)), "code", c, "time", now()));
                return o("result", true).toString();
            }
            case "checkCode": {
                String ph = StubServer.phone(unb64(s[0])), c = digits(unb64(join(s, 1, s.length)));
                List<JSONObject> sent = where("codes", x -> ph.equals(x.optString("phone")) && !x.optBoolean("reset"));
                boolean ok = !sent.isEmpty() && !c.isEmpty() && c.equals(sent.get(sent.size() - 1).optString("code"));
                if (ok) put(sent.get(sent.size() - 1), "checked", true);
                return o("result", ok).toString();
            }
            case "v2/sendPass": {
                JSONObject a = accountByPhone(StubServer.phone(unb64(rest)));
                if (a == null) return o("code", "0").toString();
                if (!settings().optBoolean("sms", true)) return o("code", "-1").toString();
                String c = code(5);
                put(a, "tempPass", c);
                add("codes", o("phone", a.optString("phone"), "code", c, "time", now(), "reset", true));
                return o("code", "1").toString();
            }
            case "checkUserName": {
                String un = unb64(rest).trim();
                return o("result", !un.isEmpty() && !where("accounts", a -> a.optString("userName").equalsIgnoreCase(un)).isEmpty()).toString();
            }
            case "getAppData":
                return appData(q);
            case "topSlider":
                return slider(args(rest, 2, false));
            case "getMosaic":
                return StubServer.encrypt(mosaic().toString());
            case "getMainCategory":
                return ja(all("mainCategories").stream().map(c -> o("id", String.valueOf(c.optLong("id")), "desc", c.optString("title")))
                        .collect(Collectors.toList())).toString();
            case "getVideoCategory": case "getAudioCategory": case "getTextCategory":
            case "getPicCategory": case "getGraphicCategory": case "getMeetingCategory": {
                String kind = name.substring(3, name.length() - 8).toLowerCase(Locale.ROOT);
                return ja(where("categories", c -> c.optString("kind").equals(kind)).stream()
                        .map(c -> o("id", String.valueOf(c.optLong("id")), "desc", c.optString("title"))).collect(Collectors.toList())).toString();
            }
            case "getSearchContent":
                return search(args(rest, 6, false), q);
            case "getFavContent": {
                Args a = args(rest, 0, false);
                if (a.acc == null) return "[]";
                List<JSONObject> favs = where("favs", f -> f.optLong("accId") == a.acc.optLong("id") && f.optLong("contentId") > 0);
                List<Object> out = new ArrayList<>();
                for (int k = favs.size() - 1; k >= 0; k--) {
                    JSONObject c = byId("contents", favs.get(k).optLong("contentId"));
                    if (c != null) out.add(item(c));
                }
                return ja(out).toString();
            }
            case "getFavVideo": case "getFavAudio": case "getFavText":
            case "getFavPic": case "getFavGraphic": case "getFavMeeting": {
                String kind = name.substring(6).toLowerCase(Locale.ROOT);
                List<JSONObject> l = where("contents", c -> c.optString("kind").equals(kind));
                l.sort(Comparator.comparingLong((JSONObject c) -> -favCount("contentId", c.optLong("id")))
                        .thenComparingDouble(c -> -avgRate("contentId", c.optLong("id"))).thenComparingLong(c -> -c.optLong("date")));
                return ja(l.stream().map(this::item).collect(Collectors.toList())).toString();
            }
            case "getVideoContent": case "getAudioContent": case "getTextContent":
            case "getPicContent": case "getGraphicContent": case "getMeetingContent": {
                Args a = args(rest, 1, false);
                JSONObject c = byId("contents", a.n(0));
                return c == null ? o("result", false).toString() : detail(c, a.acc).toString();
            }
            case "getFolders": {
                Args a = args(rest, 2, false);
                return ja(page(all("folders"), a.n(0), a.n(1)).stream().map(f -> o("id", String.valueOf(f.optLong("id")), "title",
                        f.optString("title"), "feId", f.optString("feId", "0"), "pic", f.optString("pic"), "typeTitle", "folder",
                        "type", ids(f, "items").size() + "")).collect(Collectors.toList())).toString();
            }
            case "getFolderContent": {
                Args a = args(rest, 1, false);
                JSONObject f = byId("folders", a.n(0));
                if (f == null) return o("result", false).toString();
                List<Object> items = new ArrayList<>();
                for (long id : ids(f, "items")) if (byId("contents", id) != null) items.add(item(byId("contents", id)));
                return o("feId", f.optString("feId", "0"), "pic", f.optString("pic"), "name", f.optString("title"),
                        "lead", f.optString("lead"), "contents", ja(items)).toString();
            }
            case "addToFav":
                return addToFav(args(rest, 2, false));
            case "rateContent":
                return rate(args(rest, 2, false), "contentId");
            case "getPublicComment":
                return comments(args(rest, 2, false));
            case "addContentComment":
                return addComment(args(rest, 2, false), q);
            case "getMyTicket": {
                Args a = args(rest, 0, false);
                if (a.acc == null) return "[]";
                List<JSONObject> l = where("tickets", t -> t.optLong("parentId") == 0 && t.optLong("accId") == a.acc.optLong("id"));
                l.sort(Comparator.comparingLong(t -> -lastActivity(t)));
                return ja(l.stream().map(this::ticket).collect(Collectors.toList())).toString();
            }
            case "getTicketContent": {
                Args a = args(rest, 1, false);
                JSONObject root = byId("tickets", a.n(0));
                if (a.acc == null || root == null || root.optLong("accId") != a.acc.optLong("id")) return "[]";
                List<JSONObject> l = where("tickets", t -> t.optLong("parentId") == root.optLong("id"));
                l.sort(Comparator.comparingLong(t -> t.optLong("time")));
                l.add(0, root);
                return ja(l.stream().map(this::ticket).collect(Collectors.toList())).toString();
            }
            case "getTicketSubject":
                return ja(all("ticketSubjects").stream().map(t -> o("id", t.optLong("id"), "desc", t.optString("desc")))
                        .collect(Collectors.toList())).toString();
            case "sendTicket":
                return sendTicket(q);
            case "CatchException": {
                Map<String, String> m = new LinkedHashMap<>();
                for (String k : new String[]{"androidVersion", "appVersion", "device", "error", "accountId"}) m.put(k, q.part(k));
                m.put("time", String.valueOf(now()));
                StubServer.addException(m);
                return o("result", true).toString();
            }
            // ---- profile and community
            case "getProfileDetail": {
                Args a = args(rest, 1, false);
                JSONObject t = account(num(unb64(a.f(0))));
                return t == null ? o("result", false).toString() : profile(t, a.acc).toString();
            }
            case "editProfile":
                return editProfile(q);
            case "editPass": {
                JSONObject a = auth(q.part("accId"), q.part("pass"));
                String np = digits(unb64(q.part("newPass")));
                if (a == null || np.isEmpty()) return o("result", false).toString();
                put(a, "pass", np);
                a.remove("tempPass");
                return o("result", true).toString();
            }
            case "getBestUsers": {
                Args a = args(rest, 1, false);
                List<JSONObject> l = where("accounts", x -> !x.optString("name").isEmpty());
                l.sort(Comparator.comparingLong(x -> -x.optLong("points")));
                return o("result", true, "users", ja(page(l, 0, a.n(0) > 0 ? a.n(0) : 6).stream().map(x -> o("name", b64(fullName(x)),
                        "feId", b64(x.optString("feId", "0")), "id", b64(x.optLong("id")), "avatar", b64(x.optString("avatar")),
                        "mf", String.valueOf(x.optInt("male", 1)))).collect(Collectors.toList()))).toString();
            }
            case "getPostSubject": {
                List<Object> l = new ArrayList<>();
                l.add(o("id", 0, "desc", "showAll", "types", "", "text", "", "limit", -1));
                for (JSONObject ps : all("postSubjects"))
                    l.add(o("id", ps.optLong("id"), "desc", ps.optString("desc"), "types", ps.optString("types"),
                            "text", ps.optString("text"), "limit", ps.optLong("limit", -1)));
                return ja(l).toString();
            }
            case "getPostList": {
                Args a = args(rest, 3, false);
                long target = num(unb64(a.f(0)));
                boolean own = a.acc != null && a.acc.optLong("id") == target;
                List<JSONObject> l = where("posts", x -> x.optLong("accId") == target && (own || x.optInt("status") == 1));
                l.sort(Comparator.comparingLong(x -> -x.optLong("date")));
                return postPage(l, a.n(1), a.n(2), a.acc, l.size());
            }
            case "getAllPostList": {
                Args a = args(rest, 4, false);
                long subject = a.n(0);
                boolean admin = a.acc != null && a.acc.optBoolean("admin");
                List<JSONObject> l = where("posts", x -> (subject == 0 || x.optLong("subjectId") == subject)
                        && (x.optInt("status") == 1 || (admin && x.optInt("status") == 0)));
                Comparator<JSONObject> newest = Comparator.comparingLong(x -> -x.optLong("date"));
                l.sort(a.n(1) == 1 ? Comparator.comparingDouble((JSONObject x) -> -(favCount("postId", x.optLong("id"))
                        + avgRate("postId", x.optLong("id")))).thenComparing(newest) : newest);
                List<JSONObject> pg = page(l, a.n(2), a.n(3));
                return postPage(pg, 0, pg.size(), a.acc, pg.size());
            }
            case "getPostContent": {
                Args a = args(rest, 1, false);
                JSONObject x = byId("posts", a.n(0));
                boolean may = x != null && (x.optInt("status") == 1 || (a.acc != null && (a.acc.optBoolean("admin")
                        || a.acc.optLong("id") == x.optLong("accId"))));
                return may ? post(x, a.acc).toString() : o("result", false).toString();
            }
            case "sendPost":
                return sendPost(q);
            case "ratePost":
                return rate(args(rest, 2, false), "postId");
            case "reportPost": {
                Args a = args(rest, 2, false);
                JSONObject x = byId("posts", a.n(0));
                if (a.acc == null || x == null) return o("result", "0").toString();
                long me = a.acc.optLong("id");
                if (!where("reports", r -> r.optLong("accId") == me && r.optLong("postId") == x.optLong("id")).isEmpty())
                    return o("result", "-1").toString();
                add("reports", o("accId", me, "postId", x.optLong("id"), "reason", a.n(1), "time", now()));
                return o("result", "1").toString();
            }
            case "deletePost": {
                Args a = args(rest, 1, false);
                JSONObject x = byId("posts", a.n(0));
                if (a.acc == null || x == null || x.optLong("accId") != a.acc.optLong("id")) return o("result", false).toString();
                long pid = x.optLong("id");
                removeWhere("posts", y -> y.optLong("id") == pid);
                removeWhere("favs", y -> y.optLong("postId") == pid);
                removeWhere("rates", y -> y.optLong("postId") == pid);
                return o("result", true).toString();
            }
            case "editPost": {
                Args a = args(rest, 1, true);
                JSONObject x = byId("posts", a.n(0));
                String text = unb64(a.tail).trim();
                if (a.acc == null || x == null || x.optLong("accId") != a.acc.optLong("id") || text.isEmpty())
                    return o("result", false).toString();
                put(x, "text", text);
                return o("result", true).toString();
            }
            case "changePostStatus":
                return changePostStatus(s);
            // ---- groups
            case "getBestGroups": {
                Args a = args(rest, 1, false);
                List<JSONObject> l = all("groups");
                l.sort(Comparator.comparingLong(g -> -groupScore(g)));
                return o("result", true, "groups", ja(page(l, 0, a.n(0) > 0 ? a.n(0) : 10).stream().map(g -> groupItem(g, null))
                        .collect(Collectors.toList()))).toString();
            }
            case "getMyInvitedGroups": {
                Args a = args(rest, 0, false);
                if (a.acc == null) return o("result", false).toString();
                List<Object> l = new ArrayList<>();
                for (JSONObject inv : where("invites", v -> v.optLong("accId") == a.acc.optLong("id") && v.optInt("status") == 1)) {
                    JSONObject g = byId("groups", inv.optLong("teamworkId"));
                    if (g != null) l.add(groupItem(g, inv));
                }
                return o("result", true, "groups", ja(l)).toString();
            }
            case "getMyManagedGroups": {
                Args a = args(rest, 0, false);
                if (a.acc == null) return o("result", false).toString();
                return o("result", true, "level", levelOf(a.acc).optLong("levelId"), "groups", ja(where("groups",
                        g -> g.optLong("ownerId") == a.acc.optLong("id")).stream().map(g -> groupItem(g, null))
                        .collect(Collectors.toList()))).toString();
            }
            case "getMyMembershipGroups": {
                Args a = args(rest, 0, false);
                if (a.acc == null) return o("result", false).toString();
                long me = a.acc.optLong("id");
                return o("result", true, "groups", ja(where("groups", g -> g.optLong("ownerId") != me && ids(g, "members").contains(me))
                        .stream().map(g -> groupItem(g, null)).collect(Collectors.toList()))).toString();
            }
            case "acceptTeamInvite":
            case "rejectTeamInvite": {
                Args a = args(rest, 1, false);
                JSONObject inv = byId("invites", a.n(0));
                if (a.acc == null || inv == null || inv.optLong("accId") != a.acc.optLong("id") || inv.optInt("status") != 1)
                    return o("result", false).toString();
                JSONObject g = byId("groups", inv.optLong("teamworkId"));
                boolean accept = name.startsWith("accept");
                if (accept && g != null && !ids(g, "members").contains(a.acc.optLong("id"))) g.optJSONArray("members").put(a.acc.optLong("id"));
                put(inv, "status", accept ? 3 : 2);
                return o("result", true).toString();
            }
            case "getGroupDetail": {
                Args a = args(rest, 1, false);
                JSONObject g = byId("groups", num(unb64(a.f(0))));
                if (a.acc == null || g == null) return o("result", false, "message", "گروه پیدا نشد").toString();
                return groupDetail(g, a.acc).toString();
            }
            case "getGroupPostList": {
                Args a = args(rest, 3, false);
                JSONObject g = byId("groups", num(unb64(a.f(0))));
                if (g == null) return o("result", false).toString();
                List<Long> members = ids(g, "members");
                List<JSONObject> l = where("posts", x -> members.contains(x.optLong("accId")) && x.optInt("status") == 1);
                l.sort(Comparator.comparingLong(x -> -x.optLong("date")));
                return postPage(l, a.n(1), a.n(2), a.acc, l.size());
            }
            case "searchAccountsForInvite":
                return searchInvite(args(rest, 1, true));
            case "sendTeamworkInvite":
                return sendInvite(args(rest, 2, false));
            case "createTeamwork":
            case "updateTeamwork":
                return saveGroup(q, name.equals("createTeamwork"));
            default:
                return o("result", false, "message", "unknown request " + name).toString();
        }
    }

    // ------------------------------------------------------------------ account requests

    String login(Req q) {
        JSONObject a = accountByPhone(StubServer.phone(unb64(q.part("phone"))));
        String p = digits(unb64(q.part("pass")));
        if (a == null || p.isEmpty() || !(p.equals(a.optString("pass")) || p.equals(a.optString("tempPass"))))
            return o("id", b64("00")).toString();
        if (!q.part("reg").isEmpty()) put(a, "reg", q.part("reg"));
        return profileB64(a).toString();
    }

    String createAccount(Req q) {
        String ph = StubServer.phone(unb64(q.part("phone"))), pass = digits(unb64(q.part("pass")));
        if (!ph.matches("^09[0-9]{9}$") || where("codes", x -> ph.equals(x.optString("phone")) && x.optBoolean("checked")).isEmpty())
            return o("result", false, "reason", "INVALID_MOBILE").toString();
        if (pass.trim().length() < 4) return o("result", false, "reason", "INVALID_PASSWORD").toString();
        if (accountByPhone(ph) != null) return o("result", false, "reason", "ALREADY_REGISTERED").toString();
        JSONObject a = add("accounts", o("phone", ph, "pass", pass, "name", "", "family", "", "userName", "", "male", 1,
                "nationalCode", "", "slogan", "", "birthDate", 0, "cityCode", 0, "avatar", "", "feId", "0", "points", 0,
                "created", now(), "admin", false, "medals", new JSONArray(), "gifts", new JSONArray()));
        return o("result", true, "id", b64(a.optLong("id"))).toString();
    }

    /** The seed's "settings" (StubServer.setting changes them until the next reset). */
    synchronized JSONObject settings() {
        JSONObject st = db.optJSONObject("settings");
        return st == null ? new JSONObject() : st;
    }

    String appData(Req q) {
        JSONObject st = settings();
        String base = "http://" + (q.host == null ? "127.0.0.1:8089" : q.host);
        return o("readApi", base + "/api/", "writeApi", base + "/ws/", "min", st.optLong("min"), "message", st.optString("message"),
                "adsPicUrl", st.optString("adsPicUrl"), "adsPicFeId", st.optLong("adsPicFeId"), "adsType", st.optString("adsType"),
                "adsUrl", st.optString("adsUrl")).toString();
    }

    String editProfile(Req q) throws Exception {
        JSONObject a = auth(q.part("accId"), q.part("pass"));
        if (a == null) return o("result", false).toString();
        String un = unb64(q.part("userName")).trim();
        if (!un.isEmpty() && !where("accounts", x -> x != a && x.optString("userName").equalsIgnoreCase(un)).isEmpty())
            return o("result", false, "message", "userName").toString();
        String name = unb64(q.part("name")).trim(), family = unb64(q.part("family")).trim();
        if (name.isEmpty() || family.isEmpty()) return o("result", false).toString();
        StubServer.Upload f = q.file("file");
        String avatar = f != null && f.data.length > 0 ? saveUpload(f, q.part("fileType")) : null;
        put(a, "male", "2".equals(q.part("male")) ? 2 : 1);
        put(a, "name", name);
        put(a, "family", family);
        put(a, "userName", un);
        put(a, "nationalCode", unb64(q.part("nationalCode")).trim());
        put(a, "slogan", unb64(q.part("slogan")).trim());
        put(a, "birthDate", num(q.part("birthDate")));
        put(a, "cityCode", num(q.part("cityCode")));
        if (avatar != null) {
            put(a, "avatar", avatar);
            put(a, "feId", newFeId());
        }
        return put(profileB64(a), "result", true).toString();
    }

    JSONObject profile(JSONObject t, JSONObject viewer) {
        List<JSONObject> byPoints = all("accounts");
        byPoints.sort(Comparator.comparingLong(x -> -x.optLong("points")));
        long week = now() - 7 * DAY;
        List<JSONObject> byWeek = new ArrayList<>(byPoints);
        byWeek.sort(Comparator.comparingLong(x -> -where("posts", p -> p.optLong("accId") == x.optLong("id")
                && p.optLong("date") >= week).size()));
        boolean own = viewer != null && viewer.optLong("id") == t.optLong("id");
        int postCount = where("posts", p -> p.optLong("accId") == t.optLong("id") && (own || p.optInt("status") == 1)).size();
        JSONObject cur = levelOf(t), next = null;
        for (JSONObject l : levels()) if (next == null && l.optLong("minScore") > cur.optLong("minScore")) next = l;
        JSONArray lv = ja(levels());
        JSONObject level = o("current", cur, "accountScore", t.optLong("points"), "accountDays", days(t), "levels", lv);
        if (next != null) put(level, "next", next);
        return o("result", true, "name", b64(t.optString("name")), "family", b64(t.optString("family")),
                "bio", b64(t.optString("slogan")), "feId", b64(t.optString("feId", "0")), "avatar", b64(t.optString("avatar")),
                "mf", t.optInt("male", 1), "points", b64(t.optLong("points")), "weekRate", b64(byWeek.indexOf(t) + 1),
                "totalRate", b64(byPoints.indexOf(t) + 1), "postCount", postCount, "days", days(t), "level", level,
                "medalsAll", rewards("medals", "medalId", null), "medalsOwned", rewards("medals", "medalId", ids(t, "medals")),
                "giftsAll", rewards("gifts", "giftId", null), "giftsOwned", rewards("gifts", "giftId", ids(t, "gifts")));
    }

    JSONArray rewards(String k, String idKey, List<Long> only) {
        return ja(all(k).stream().filter(r -> only == null || only.contains(r.optLong("id"))).map(r -> o(idKey, r.optLong("id"),
                "title", r.optString("title"), "description", r.optString("description"), "iconUrl", r.optString("icon")))
                .collect(Collectors.toList()));
    }

    // ------------------------------------------------------------------ content

    JSONObject item(JSONObject c) {
        JSONObject lbl = db.optJSONObject("kindLabels");
        return o("id", String.valueOf(c.optLong("id")), "title", c.optString("title"), "feId", c.optString("feId", "0"),
                "pic", c.optString("pic"), "typeTitle", c.optString("kind"), "type", lbl == null ? c.optString("kind")
                        : lbl.optString(c.optString("kind")), "layoutTypeId", c.optLong("layoutTypeId", 1));
    }

    String slider(Args a) {
        long n = a.n(1) > 0 ? a.n(1) : 4;
        List<Object> l = new ArrayList<>();
        for (JSONObject s : all("slider")) {
            JSONObject c = byId("contents", s.optLong("contentId"));
            if (c != null && l.size() < n) l.add(o("title", c.optString("title"), "pic", c.optString("pic"), "feId",
                    c.optString("feId", "0"), "id", String.valueOf(c.optLong("id")), "type", c.optString("kind"), "layout", s.optString("layout", "0")));
        }
        return o("contents", ja(l)).toString();
    }

    JSONArray mosaic() {
        List<Object> rows = new ArrayList<>();
        for (JSONObject r : all("mosaic")) {
            JSONObject contents = new JSONObject();
            JSONArray items = r.optJSONArray("items");
            for (int i = 0; items != null && i < items.length() && i < 4; i++) {
                JSONObject it = items.optJSONObject(i), c = it.optBoolean("openCat") ? null : byId("contents", it.optLong("contentId"));
                if (!it.optBoolean("openCat") && c == null) continue;
                String kind = c != null ? c.optString("kind") : it.optString("kind");
                String pic = c != null ? c.optString("pic") : it.optString("pic");
                String fe = c != null ? c.optString("feId", "0") : it.optString("feId", "0");
                JSONObject lbl = db.optJSONObject("kindLabels");
                String title = c != null ? c.optString("title") : it.optString("title", lbl == null ? kind : lbl.optString(kind));
                JSONObject rc = o("title", title, "type", kind, "openCat", c == null, "id", String.valueOf(c != null ? c.optLong("id")
                        : it.optLong("id")), "layoutType", c != null ? c.optLong("layoutTypeId", 1) : 1);
                for (int k = 1; k <= 6; k++) {
                    put(rc, "pic" + k, fe.equals("0") ? "" : pic);
                    put(rc, "feId" + k, fe);
                }
                put(contents, "content" + (i + 1), rc.toString());
            }
            rows.add(o("rowNo", r.optString("rowNo"), "rowType", r.optInt("rowType"), "contents", contents.toString()));
        }
        return ja(rows);
    }

    String search(Args a, Req q) {
        String typeId = a.f(0).trim(), text = unb64(q.query.getOrDefault("q", "")).trim();
        if (text.equals("0")) text = "";
        String t = text.toLowerCase(Locale.ROOT);
        JSONObject cat = typeId.matches("\\d+") ? byId("categories", num(typeId)) : null;
        boolean byDate = a.f(1).equals("1");
        long from = a.n(2), to = a.n(3) + DAY;
        List<JSONObject> l = where("contents", c -> {
            if (cat != null && !(cat.optBoolean("all") ? c.optString("kind").equals(cat.optString("kind"))
                    : ids(c, "cats").contains(cat.optLong("id")))) return false;
            if (cat == null && typeId.matches("\\d+") && num(typeId) > 0) return false;
            if (byDate && (c.optLong("date") < from || c.optLong("date") >= to)) return false;
            return t.isEmpty() || (c.optString("title") + " " + c.optString("preTitle") + " " + c.optString("lead"))
                    .toLowerCase(Locale.ROOT).contains(t);
        });
        l.sort(Comparator.comparingLong(c -> -c.optLong("date")));
        return ja(page(l, a.n(4), a.n(5)).stream().map(this::item).collect(Collectors.toList())).toString();
    }

    JSONObject detail(JSONObject c, JSONObject viewer) {
        long id = c.optLong("id");
        JSONObject mine = viewer == null ? null : mine("rates", viewer, "contentId", id);
        JSONObject d = o("cId", String.valueOf(id), "id", String.valueOf(id), "title", c.optString("title"),
                "preTitle", c.optString("preTitle"), "lead", c.optString("lead"), "feId", c.optString("feId", "0"),
                "pic", c.optString("pic"), "rated", mine != null, "rate", avgRate("contentId", id),
                "fav", viewer != null && mine("favs", viewer, "contentId", id) != null, "myRate", mine == null ? 0 : mine.optInt("rate"));
        for (String qn : new String[]{"W", "M", "H"}) {
            put(d, "url" + qn, c.optString("url" + qn));
            put(d, "size" + qn, String.valueOf(StubServer.fileSize(c.optString("url" + qn))));
        }
        List<Object> paras = new ArrayList<>();
        for (JSONObject pa : strsObj(c, "paragraphs")) {
            JSONObject p = o("num", pa.optInt("num"), "title", pa.optString("title"), "soTitle", pa.optString("soTitle"),
                    "text", pa.optString("text"), "hasVideo", false, "hasAudio", false);
            for (String m : new String[]{"video", "audio"}) {
                JSONObject mc = byId("contents", pa.optLong(m + "Id"));
                if (mc == null) continue;
                String url = !mc.optString("urlM").isEmpty() ? mc.optString("urlM") : !mc.optString("urlH").isEmpty()
                        ? mc.optString("urlH") : mc.optString("urlW");
                put(p, "has" + (m.equals("video") ? "Video" : "Audio"), true);
                put(p, m, url);
                put(p, m + "Id", mc.optLong("id"));
                put(p, m + "FeId", num(mc.optString("feId", "0")));
                put(p, m + "Poster", mc.optString("pic"));
            }
            paras.add(p);
        }
        put(d, "paragraph", ja(paras));
        put(d, "pics", ja(strsObj(c, "pics").stream().map(x -> o("feId", x.optString("feId", "0"), "pic", x.optString("pic"),
                "caption", x.optString("caption"))).collect(Collectors.toList())));
        List<Long> cats = ids(c, "cats");
        List<JSONObject> rel = where("contents", x -> x.optLong("id") != id && x.optString("kind").equals(c.optString("kind"))
                && ids(x, "cats").stream().anyMatch(cats::contains));
        if (rel.isEmpty()) rel = where("contents", x -> x.optLong("id") != id && x.optString("kind").equals(c.optString("kind")));
        rel.sort(Comparator.comparingLong(x -> -x.optLong("date")));
        put(d, "related", ja(page(rel, 0, 6).stream().map(this::item).collect(Collectors.toList())));
        return d;
    }

    static List<JSONObject> strsObj(JSONObject o, String k) {
        List<JSONObject> l = new ArrayList<>();
        JSONArray a = o.optJSONArray(k);
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    JSONObject mine(String k, JSONObject acc, String field, long id) {
        for (JSONObject x : all(k)) if (x.optLong("accId") == acc.optLong("id") && x.optLong(field) == id && id != 0) return x;
        return null;
    }

    double avgRate(String field, long id) {
        List<JSONObject> l = where("rates", r -> r.optLong(field) == id && id != 0);
        double s = 0;
        for (JSONObject r : l) s += r.optInt("rate");
        return l.isEmpty() ? 0 : Math.round(s / l.size() * 10) / 10.0;
    }

    long favCount(String field, long id) {
        return where("favs", f -> f.optLong(field) == id && id != 0).size();
    }

    String addToFav(Args a) {
        long cid = a.n(0), pid = a.n(1);
        String field = cid != 0 ? "contentId" : "postId";
        long id = cid != 0 ? cid : pid;
        if (a.acc == null || id == 0 || byId(cid != 0 ? "contents" : "posts", id) == null) return o("result", false).toString();
        JSONObject f = mine("favs", a.acc, field, id);
        if (f != null) {
            removeWhere("favs", x -> x == f);
            return o("result", false).toString();
        }
        add("favs", o("accId", a.acc.optLong("id"), "contentId", cid != 0 ? id : 0, "postId", cid != 0 ? 0 : id));
        return o("result", true).toString();
    }

    String rate(Args a, String field) {
        long id = a.n(0), r = a.n(1);
        if (a.acc == null || r < 1 || r > 5 || byId(field.equals("contentId") ? "contents" : "posts", id) == null)
            return o("result", "0").toString();
        JSONObject m = mine("rates", a.acc, field, id);
        if (m == null) add("rates", o("accId", a.acc.optLong("id"), "contentId", field.equals("contentId") ? id : 0,
                "postId", field.equals("postId") ? id : 0, "rate", r));
        else put(m, "rate", r);
        return o("result", avgRate(field, id)).toString();
    }

    JSONObject comment(JSONObject c) {
        JSONObject a = account(c.optLong("accId"));
        return o("id", String.valueOf(c.optLong("id")), "name", a == null ? "" : fullName(a), "date", persianDate(c.optLong("date"), false),
                "text", c.optString("text"), "feId", a == null ? "0" : a.optString("feId", "0"), "avatar", a == null ? "" : a.optString("avatar"),
                "mf", a == null ? 1 : a.optInt("male", 1));
    }

    String comments(Args a) {
        long cid = a.n(0), max = a.n(1) > 0 ? a.n(1) : 40;
        List<JSONObject> top = where("comments", c -> c.optLong("contentId") == cid && c.optLong("parent") == 0);
        top.sort(Comparator.comparingLong(c -> -c.optLong("date")));
        List<Object> out = new ArrayList<>();
        for (JSONObject c : page(top, 0, max)) {
            List<JSONObject> reps = where("comments", r -> r.optLong("parent") == c.optLong("id"));
            reps.sort(Comparator.comparingLong(r -> r.optLong("date")));
            out.add(put(comment(c), "reps", ja(reps.stream().map(this::comment).collect(Collectors.toList()))));
        }
        return o("result", true, "comments", ja(out)).toString();
    }

    String addComment(Args a, Req q) {
        long cid = a.n(0), rep = a.n(1);
        String text = unb64(q.query.getOrDefault("q", "")).trim();
        if (a.acc == null || text.isEmpty() || (cid != 0 && byId("contents", cid) == null)) return o("result", "0").toString();
        if (rep != 0) {
            JSONObject parent = byId("comments", rep);
            if (parent == null || parent.optLong("contentId") != cid) return o("result", "0").toString();
            if (parent.optLong("parent") != 0) rep = parent.optLong("parent");
        }
        JSONObject c = add("comments", o("contentId", cid, "accId", a.acc.optLong("id"), "parent", rep, "text", text,
                "date", now()));
        return o("result", String.valueOf(c.optLong("id"))).toString();
    }

    // ------------------------------------------------------------------ tickets

    long lastActivity(JSONObject root) {
        long t = root.optLong("time");
        for (JSONObject r : where("tickets", x -> x.optLong("parentId") == root.optLong("id"))) t = Math.max(t, r.optLong("time"));
        return t;
    }

    JSONObject ticket(JSONObject t) {
        JSONObject sub = byId("ticketSubjects", t.optLong("subId"));
        return o("title", t.optString("title"), "content", t.optString("content"), "type", sub == null ? "" : sub.optString("desc"),
                "time", persianDate(t.optLong("time"), true), "status", t.optString("status"), "file1", t.optString("file"),
                "file2", "", "id", t.optLong("id"), "parentId", String.valueOf(t.optLong("parentId")),
                "accountId", String.valueOf(t.optLong("accId")), "subId", t.optLong("subId"), "userId", t.optLong("userId"));
    }

    String sendTicket(Req q) throws Exception {
        JSONObject a = auth(q.part("accId"), q.part("pass"));
        String text = unb64(q.part("text")).trim(), title = unb64(q.part("title")).trim();
        long parent = num(q.part("parent")), sub = num(q.part("subjectId"));
        if (a == null) return o("result", "error", "message", "auth").toString();
        if (text.isEmpty()) return o("result", "error", "message", "empty").toString();
        if (parent != 0) {
            JSONObject root = byId("tickets", parent);
            if (root != null && root.optLong("parentId") != 0) root = byId("tickets", root.optLong("parentId"));
            if (root == null || root.optLong("accId") != a.optLong("id")) return o("result", "error", "message", "parent").toString();
            parent = root.optLong("id");
            sub = root.optLong("subId");
        } else if (byId("ticketSubjects", sub) == null || title.isEmpty()) return o("result", "error", "message", "subject").toString();
        StubServer.Upload f = q.file("file");
        String path = f != null && f.data.length > 0 ? saveUpload(f, q.part("fileType")) : "";
        String status = unb64(q.part("status")).trim();
        add("tickets", o("accId", a.optLong("id"), "parentId", parent, "subId", sub, "title", title, "content", text,
                "status", status.isEmpty() ? "ارسال شده" : status, "file", path, "time", now(), "userId", 0));
        return o("result", "ok").toString();
    }

    // ------------------------------------------------------------------ posts

    JSONObject post(JSONObject x, JSONObject viewer) {
        JSONObject au = account(x.optLong("accId"));
        JSONObject sub = byId("postSubjects", x.optLong("subjectId"));
        long id = x.optLong("id");
        boolean own = viewer != null && viewer.optLong("id") == x.optLong("accId");
        int st = x.optInt("status", 1);
        String desc = st == 0 ? "در انتظار تایید" : st == 3 ? "حذف شده" + (x.optString("reason").isEmpty() ? "" : ": " + x.optString("reason"))
                : own ? "تایید شده" : "";
        JSONObject mine = viewer == null ? null : mine("rates", viewer, "postId", id);
        List<String> pics = strs(x, "pics"), fes = strs(x, "feIds");
        return o("type", b64(sub == null ? "" : sub.optString("desc")), "attachType", b64(x.optString("attachType")), "id", b64(id),
                "feId", b64(fes.isEmpty() ? "0" : String.join(",", fes)), "pic", b64(String.join(",", pics)), "date", x.optLong("date"),
                "status", st, "statusDesc", desc, "avatar", b64(au == null ? "" : au.optString("avatar")),
                "avatarFeId", b64(au == null ? "0" : au.optString("feId", "0")), "name", b64(au == null ? "" : fullName(au)),
                "mf", au == null ? 1 : au.optInt("male", 1), "content", b64(x.optString("text")), "accId", b64(x.optLong("accId")),
                "video", b64(x.optString("video")), "rated", mine != null, "fav", viewer != null && mine("favs", viewer, "postId", id) != null,
                "rate", b64(avgRate("postId", id)), "myRate", mine == null ? 0 : mine.optInt("rate"),
                "isAdmin", viewer != null && viewer.optBoolean("admin"));
    }

    String postPage(List<JSONObject> l, long from, long to, JSONObject viewer, long count) {
        return o("result", true, "count", count, "posts", ja(page(l, from, to).stream().map(x -> post(x, viewer))
                .collect(Collectors.toList()))).toString();
    }

    String sendPost(Req q) throws Exception {
        JSONObject a = auth(q.part("accId"), q.part("pass"));
        if (a == null) return o("result", "error", "message", "ورود نامعتبر").toString();
        JSONObject sub = byId("postSubjects", num(q.part("subjectId")));
        String type = q.part("attachType").toUpperCase(Locale.ROOT), text = unb64(q.part("text")).trim();
        if (sub == null) return o("result", "error", "message", "موضوع نامعتبر").toString();
        if (!Arrays.asList("PIC", "VIDEO", "AUDIO", "TEXT").contains(type)
                || (!sub.optString("types").isEmpty() && !Arrays.asList(sub.optString("types").toUpperCase(Locale.ROOT).split("\\s*,\\s*")).contains(type)))
            return o("result", "error", "message", "این نوع پیوست برای این موضوع مجاز نیست").toString();
        List<StubServer.Upload> images = new ArrayList<>();
        for (int i = 0; q.file("file" + i) != null; i++) images.add(q.file("file" + i));
        StubServer.Upload media = q.file("file");
        List<String> pics = new ArrayList<>(), fes = new ArrayList<>();
        String video = "";
        if (type.equals("PIC")) {
            if (images.isEmpty() && media != null) images.add(media);
            long limit = sub.optLong("limit", -1);
            if (images.isEmpty()) return o("result", "error", "message", "تصویری انتخاب نشده").toString();
            if (limit > 0 && images.size() > limit) return o("result", "error", "message", "حداکثر " + limit + " تصویر").toString();
            for (StubServer.Upload u : images) {
                pics.add(saveUpload(u, q.part("fileType").isEmpty() ? ".jpg" : q.part("fileType")));
                fes.add(newFeId());
            }
        } else if (type.equals("VIDEO") || type.equals("AUDIO")) {
            if (media == null || media.data.length == 0) return o("result", "error", "message", "فایلی انتخاب نشده").toString();
            video = saveUpload(media, q.part("fileType"));
        } else if (text.isEmpty()) return o("result", "error", "message", "متن پست خالی است").toString();
        add("posts", o("accId", a.optLong("id"), "subjectId", sub.optLong("id"), "attachType", type, "text", text, "pics", ja(pics),
                "feIds", ja(fes), "video", video, "date", now(), "status", 0, "reason", ""));
        put(a, "points", a.optLong("points") + 5);
        return o("result", "ok").toString();
    }

    String changePostStatus(String[] s) {
        String accId = StubServer.decrypt(s[0]), pass = s.length > 1 ? StubServer.decrypt(s[1]) : null;
        String pid = s.length > 2 ? StubServer.decrypt(s[2]) : null, mode = s.length > 3 ? StubServer.decrypt(s[3]) : null;
        String reason = s.length > 4 ? StubServer.decrypt(s[4]) : "";
        JSONObject a = accId == null || pass == null ? null : auth(b64(accId), b64(pass));
        JSONObject x = pid == null ? null : byId("posts", num(pid));
        long m = mode == null ? 0 : num(mode);
        if (a == null || !a.optBoolean("admin") || x == null || m < 1 || m > 3) return o("result", false).toString();
        put(x, "status", m == 1 ? 1 : m == 2 ? 0 : 3);
        put(x, "reason", reason == null ? "" : reason.trim());
        return o("result", true).toString();
    }

    // ------------------------------------------------------------------ groups

    long groupScore(JSONObject g) {
        long s = 0;
        for (long m : ids(g, "members")) if (account(m) != null) s += account(m).optLong("points");
        return s;
    }

    JSONObject groupItem(JSONObject g, JSONObject invite) {
        return o("teamworkId", String.valueOf(g.optLong("id")), "name", g.optString("name"), "avatar", g.optString("avatar"),
                "feId", g.optString("feId", "0"), "inviteId", invite == null ? "0" : String.valueOf(invite.optLong("id")),
                "inviteStatus", invite == null ? "0" : String.valueOf(invite.optInt("status")), "memberCount", String.valueOf(ids(g, "members").size()));
    }

    JSONObject groupDetail(JSONObject g, JSONObject viewer) {
        List<Object> members = new ArrayList<>();
        List<Long> ms = ids(g, "members");
        ms.sort(Comparator.comparingInt(m -> m == g.optLong("ownerId") ? 0 : 1));
        for (long m : ms) {
            JSONObject a = account(m);
            if (a != null) members.add(o("feId", b64(a.optString("feId", "0")), "avatar", b64(a.optString("avatar")),
                    "name", b64(fullName(a)), "accountId", b64(m), "isOwner", m == g.optLong("ownerId")));
        }
        return o("result", true, "feId", b64(g.optString("feId", "0")), "avatar", b64(g.optString("avatar")), "name", b64(g.optString("name")),
                "bio", b64(g.optString("bio")), "defaultChatId", b64(g.optLong("chatId")), "isOwner", viewer.optLong("id") == g.optLong("ownerId"),
                "members", ja(members));
    }

    int inviteStatus(JSONObject g, long acc) {
        if (ids(g, "members").contains(acc)) return 3;
        int st = 0;
        for (JSONObject v : where("invites", v -> v.optLong("teamworkId") == g.optLong("id") && v.optLong("accId") == acc))
            st = v.optInt("status") == 1 ? 1 : v.optInt("status") == 2 && st == 0 ? 2 : st;
        return st;
    }

    String searchInvite(Args a) {
        JSONObject g = byId("groups", num(unb64(a.f(0))));
        String qy = unb64(a.tail).trim().toLowerCase(Locale.ROOT);
        if (a.acc == null || g == null || g.optLong("ownerId") != a.acc.optLong("id") || qy.length() < 3)
            return o("result", false).toString();
        List<Object> l = new ArrayList<>();
        for (JSONObject x : all("accounts")) {
            if (x.optLong("id") == a.acc.optLong("id")) continue;
            String hay = (x.optString("userName") + " " + x.optString("name") + " " + x.optString("family") + " " + x.optString("phone")
                    + " " + x.optLong("id")).toLowerCase(Locale.ROOT);
            if (hay.contains(qy)) l.add(o("accountId", x.optLong("id"), "userName", b64(x.optString("userName").isEmpty() ? fullName(x)
                    : x.optString("userName")), "avatar", b64(x.optString("avatar")), "feId", b64(x.optString("feId", "0")),
                    "inviteStatus", inviteStatus(g, x.optLong("id"))));
        }
        return o("result", true, "accounts", ja(l)).toString();
    }

    String sendInvite(Args a) {
        JSONObject g = byId("groups", num(unb64(a.f(0))));
        long target = num(unb64(a.f(1)));
        if (a.acc == null || g == null || g.optLong("ownerId") != a.acc.optLong("id") || account(target) == null
                || ids(g, "members").contains(target)) return o("result", false).toString();
        List<JSONObject> ex = where("invites", v -> v.optLong("teamworkId") == g.optLong("id") && v.optLong("accId") == target
                && v.optInt("status") != 3);
        if (ex.isEmpty()) add("invites", o("teamworkId", g.optLong("id"), "accId", target, "inviterId", a.acc.optLong("id"), "status", 1));
        else put(ex.get(0), "status", 1);
        return o("result", true).toString();
    }

    String saveGroup(Req q, boolean create) throws Exception {
        JSONObject a = auth(q.part("accId"), q.part("pass"));
        if (a == null) return o("result", false, "message", "ورود نامعتبر").toString();
        String name = unb64(q.part("name")).trim(), bio = unb64(q.part("description")).trim();
        if (name.isEmpty()) return o("result", false, "message", "نام گروه الزامی است").toString();
        StubServer.Upload f = q.file("file");
        String avatar = f != null && f.data.length > 0 ? saveUpload(f, q.part("fileType")) : null;
        JSONObject g;
        if (create) {
            if (levelOf(a).optLong("levelId") < 4) return o("result", false, "message", "ساخت گروه از سطح ۴ ممکن است").toString();
            long chatId = 0;
            for (JSONObject x : all("groups")) chatId = Math.max(chatId, x.optLong("chatId"));
            g = add("groups", o("name", name, "bio", bio, "avatar", "", "feId", "0", "ownerId", a.optLong("id"),
                    "members", ja(Arrays.asList(a.optLong("id"))), "chatId", chatId + 1));
        } else {
            g = byId("groups", num(unb64(q.part("teamworkId"))));
            if (g == null || g.optLong("ownerId") != a.optLong("id")) return o("result", false, "message", "دسترسی ندارید").toString();
            put(g, "name", name);
            put(g, "bio", bio);
        }
        if (avatar != null) {
            put(g, "avatar", avatar);
            put(g, "feId", newFeId());
        }
        return o("result", true, "teamworkId", String.valueOf(g.optLong("id"))).toString();
    }

    // ------------------------------------------------------------------ chat (used by ChatSocket)

    JSONObject groupOfChat(long chatId) {
        for (JSONObject g : all("groups")) if (g.optLong("chatId") == chatId) return g;
        return null;
    }

    synchronized boolean chatMember(long chatId, JSONObject acc) {
        JSONObject g = groupOfChat(chatId);
        return g != null && acc != null && ids(g, "members").contains(acc.optLong("id"));
    }

    synchronized JSONObject chatFrame(JSONObject m) {
        JSONObject a = account(m.optLong("accId")), qm = byId("chatMessages", m.optLong("quotedId"));
        JSONObject qa = qm == null ? null : account(qm.optLong("accId"));
        return o("type", "message", "chatMessageId", m.optLong("id"), "teamChatId", m.optLong("chatId"), "accountId", m.optLong("accId"),
                "senderName", a == null ? "" : fullName(a), "messageContent", m.optString("content"), "ts", m.optLong("ts"),
                "serverId", "s" + m.optLong("id"), "quotedMessageId", qm == null ? 0 : qm.optLong("id"),
                "quotedMessageContent", qm == null ? "" : qm.optString("content"), "quotedSenderName", qa == null ? "" : fullName(qa));
    }

    synchronized List<JSONObject> chatHistory(long chatId, int max) {
        List<JSONObject> l = where("chatMessages", m -> m.optLong("chatId") == chatId);
        l.sort(Comparator.comparingLong(m -> m.optLong("id")));
        return page(l, Math.max(0, l.size() - max), l.size()).stream().map(this::chatFrame).collect(Collectors.toList());
    }

    /** Stores a message (deduplicated by clientLocalId); returns {msg, isNew}. */
    synchronized Object[] chatStore(long chatId, JSONObject acc, String content, long quotedId, String clientLocalId) {
        if (!clientLocalId.isEmpty()) for (JSONObject m : all("chatMessages"))
            if (m.optLong("accId") == acc.optLong("id") && clientLocalId.equals(m.optString("clientLocalId"))) return new Object[]{m, false};
        JSONObject qm = quotedId > 0 ? byId("chatMessages", quotedId) : null;
        JSONObject m = add("chatMessages", o("chatId", chatId, "accId", acc.optLong("id"), "content", content,
                "ts", now(), "quotedId", qm != null && qm.optLong("chatId") == chatId ? quotedId : 0,
                "clientLocalId", clientLocalId));
        return new Object[]{m, true};
    }

    synchronized boolean chatDelete(long chatId, long msgId, JSONObject acc) {
        JSONObject m = byId("chatMessages", msgId);
        if (m == null || m.optLong("chatId") != chatId || m.optLong("accId") != acc.optLong("id")) return false;
        removeWhere("chatMessages", x -> x.optLong("id") == msgId);
        return true;
    }
}
