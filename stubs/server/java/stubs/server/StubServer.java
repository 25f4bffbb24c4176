// Part of the replacement server that stands in for the app's backend, which cannot be had here.
// Lifecycle, HTTP plumbing, files with Range, pages, multipart parsing and the small encoders.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    static final String KEY = "AES_KEY_PLACEHOLDER_0000";
    static final String P_RESET = "stub.server.reset", P_STOP = "stub.server.stop", P_EXC = "stub.server.exceptions";
    static final String P_CODE = "stub.server.code", P_SET = "stub.server.setting", P_SEED = "stub.server.seed";

    private static HttpServer http;
    private static ChatSocket chat;
    static Api api;
    static File filesDir, uploadDir;

    /** Starts HTTP on httpPort and the chat WebSocket on httpPort+1; returns if already up here or elsewhere. */
    public static synchronized void start(int httpPort) {
        if (http != null) return;
        HttpServer h;
        try {
            h = HttpServer.create(new InetSocketAddress(httpPort), 64);
        } catch (BindException e) {
            return; // another instance (e.g. another classloader) already serves this port
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        File seed = locateSeed();
        filesDir = new File(seed.getParentFile().getParentFile(), "files");
        try {
            uploadDir = Files.createTempDirectory("stub-uploads").toFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        api = new Api(seed);
        h.createContext("/", StubServer::handle);
        h.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        h.start();
        http = h;
        chat = new ChatSocket(httpPort + 1, api);
        chat.setReuseAddr(true);
        chat.setDaemon(true);
        chat.start();
        Map<Object, Object> props = System.getProperties();
        props.put(P_RESET, (Runnable) StubServer::resetLocal);
        props.put(P_STOP, (Runnable) StubServer::stopLocal);
        props.put(P_CODE, (Function<String, String>) StubServer::codeLocal);
        props.put(P_SET, (BiConsumer<String, Object>) StubServer::settingLocal);
        props.put(P_SEED, (BiConsumer<String, String>) StubServer::seedLocal);
        props.putIfAbsent(P_EXC, Collections.synchronizedList(new ArrayList<Map<String, String>>()));
    }

    /** Reloads the seed and clears uploads and crash reports, in whichever classloader runs the server. */
    public static void reset() {
        Object r = System.getProperties().get(P_RESET);
        if (r instanceof Runnable) ((Runnable) r).run();
    }

    public static void stop() {
        Object r = System.getProperties().get(P_STOP);
        if (r instanceof Runnable) ((Runnable) r).run();
    }

    /** The /CatchException/ reports received so far (fields androidVersion, appVersion, device, error, accountId). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> caughtExceptions() {
        Object o = System.getProperties().get(P_EXC);
        if (!(o instanceof List)) return new ArrayList<>();
        synchronized (o) {
            return new ArrayList<>((List<Map<String, String>>) o);
        }
    }

    /** The last code the server sent by SMS (sendCode, sendPass) to the phone 09xxxxxxxxx, or "". */
    @SuppressWarnings("unchecked")
    public static String lastCode(String phone) {
        Object f = System.getProperties().get(P_CODE);
        return f instanceof Function ? ((Function<String, String>) f).apply(phone) : "";
    }

    /**
     * Sets one key of the seed's "settings" (getAppData: min, message, adsPicUrl, ...; sms: false makes
     * v2/sendPass answer code -1; loginStatus: the HTTP status of /login/) until the next reset.
     */
    @SuppressWarnings("unchecked")
    public static void setting(String key, Object value) {
        Object f = System.getProperties().get(P_SET);
        if (f instanceof BiConsumer) ((BiConsumer<String, Object>) f).accept(key, value);
    }

    /** Replaces one part of the seed (e.g. "mosaic") with the given JSON text until the next reset. */
    @SuppressWarnings("unchecked")
    public static void seed(String key, String json) {
        Object f = System.getProperties().get(P_SEED);
        if (f instanceof BiConsumer) ((BiConsumer<String, String>) f).accept(key, json);
    }

    private static String codeLocal(String phone) {
        Api a = api;
        if (a == null) return "";
        synchronized (a) {
            String code = "";
            for (org.json.JSONObject c : a.all("codes")) if (phone.equals(c.optString("phone"))) code = c.optString("code");
            return code;
        }
    }

    private static void settingLocal(String key, Object value) {
        Api a = api;
        if (a == null) return;
        synchronized (a) {
            org.json.JSONObject st = a.db.optJSONObject("settings");
            if (st == null) Api.put(a.db, "settings", st = new org.json.JSONObject());
            Api.put(st, key, value);
        }
    }

    private static void seedLocal(String key, String json) {
        Api a = api;
        if (a == null) return;
        synchronized (a) {
            try {
                Api.put(a.db, key, new org.json.JSONTokener(json).nextValue());
            } catch (org.json.JSONException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void addException(Map<String, String> m) {
        Object o = System.getProperties().get(P_EXC);
        if (o instanceof List) ((List<Map<String, String>>) o).add(m);
    }

    private static synchronized void resetLocal() {
        if (api == null) return;
        api.load();
        File[] fs = uploadDir.listFiles();
        if (fs != null) for (File f : fs) f.delete();
        Object o = System.getProperties().get(P_EXC);
        if (o instanceof List) ((List<?>) o).clear();
    }

    private static synchronized void stopLocal() {
        if (http == null) return;
        http.stop(0);
        try {
            chat.stop(500);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        http = null;
        chat = null;
        api = null;
        System.getProperties().remove(P_RESET);
        System.getProperties().remove(P_STOP);
        System.getProperties().remove(P_CODE);
        System.getProperties().remove(P_SET);
        System.getProperties().remove(P_SEED);
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port);
        System.out.println("stub server on http://127.0.0.1:" + port + " (chat ws on " + (port + 1) + ")");
        Thread.currentThread().join();
    }

    static File locateSeed() {
        String p = System.getProperty("stub.data");
        if (p != null) {
            File f = new File(p);
            if (f.isDirectory()) f = new File(f, "seed.json");
            if (f.isFile()) return f.getAbsoluteFile();
        }
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (int i = 0; i < 4 && dir != null; i++, dir = dir.getParentFile()) {
            File f = new File(dir, "stubs/server/data/seed.json");
            if (f.isFile()) return f;
        }
        throw new IllegalStateException("seed.json not found; set -Dstub.data=<path>");
    }

    // ---------------------------------------------------------------- HTTP

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = pctDecode(ex.getRequestURI().getRawPath());
            String norm = path.replaceAll("/{2,}", "/");
            if (norm.startsWith("/files/")) {
                serveFile(ex, norm.substring(7));
                return;
            }
            Api.Req req = new Api.Req();
            req.method = ex.getRequestMethod();
            req.host = ex.getRequestHeaders().getFirst("Host");
            req.query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct != null && ct.toLowerCase().startsWith("multipart/")) req.parts = multipart(body, ct);
            String page = page(norm);
            if (page != null) {
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            String out = api.route(path, req);
            send(ex, norm.contains("/login/") ? api.settings().optInt("loginStatus", 200) : 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", "{\"result\":false}".getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static String page(String p) {
        String body;
        if (p.equals("/web/guest/help") || p.equals("/web/guest/help/")) {
            body = "<h2>راهنما</h2><p>از منوی پایین بخش ها را ببینید: صفحه اصلی، +ما، گروه ها و خودم.</p>"
                    + "<p>برای پشتیبانی از بخش پیام های من تیکت بفرستید.</p>";
        } else if (p.equals("/app") || p.equals("/app/")) {
            body = "<h2>نسخه جدید</h2><p>نسخه جدید برنامه به زودی در دسترس است.</p>";
        } else if (p.equals("/showContent") || p.equals("/")) {
            body = "<h2>نوجوان</h2><p>این محتوا را در برنامه ببینید.</p>";
        } else return null;
        return "<!DOCTYPE html><html dir=\"rtl\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"></head><body>" + body + "</body></html>";
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : (b.length == 0 ? -1 : b.length));
        if (!head && b.length > 0) try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static void serveFile(HttpExchange ex, String rel) throws IOException {
        File f = rel.startsWith("u/") ? new File(uploadDir, rel.substring(2)) : new File(filesDir, rel);
        if (rel.contains("..") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long len = f.length(), from = 0, to = len - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = false;
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).trim().split("-", -1);
            try {
                if (r[0].isEmpty()) from = Math.max(0, len - Long.parseLong(r[1]));
                else {
                    from = Long.parseLong(r[0]);
                    if (!r[1].isEmpty()) to = Math.min(len - 1, Long.parseLong(r[1]));
                }
                partial = true;
            } catch (NumberFormatException ignored) {
            }
            if (partial && (from >= len || from > to)) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
        }
        ex.getResponseHeaders().set("Content-Type", mime(f.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (partial) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
        long n = to - from + 1;
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(partial ? 206 : 200, head ? -1 : (n == 0 ? -1 : n));
        if (head || n == 0) return;
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream os = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[16384];
            while (n > 0) {
                int k = raf.read(buf, 0, (int) Math.min(buf.length, n));
                if (k < 0) break;
                os.write(buf, 0, k);
                n -= k;
            }
        } catch (IOException ignored) {
            // the player closed the connection mid-stream
        }
    }

    static String mime(String n) {
        n = n.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    /** Saves an upload under the temp folder and returns its served path (/files/u/...). */
    static synchronized String store(byte[] data, String ext) throws IOException {
        if (ext == null || !ext.matches("\\.[A-Za-z0-9]{1,5}")) ext = ".bin";
        File f = File.createTempFile("upload", ext.toLowerCase(), uploadDir);
        Files.write(f.toPath(), data);
        return "/files/u/" + f.getName();
    }

    static long fileSize(String servedPath) {
        if (servedPath == null || !servedPath.startsWith("/files/")) return 0;
        String rel = servedPath.substring(7);
        File f = rel.startsWith("u/") ? new File(uploadDir, rel.substring(2)) : new File(filesDir, rel);
        return f.isFile() ? f.length() : 0;
    }

    // ---------------------------------------------------------------- parsing

    static String pctDecode(String s) {
        if (s == null || s.indexOf('%') < 0) return s == null ? "" : s;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                try {
                    b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException ignored) {
                }
            }
            byte[] cb = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
            b.write(cb, 0, cb.length);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Raw query parsing: '+' stays '+', the value is everything after the first '='. */
    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null) return m;
        for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) m.put(pctDecode(kv), "");
            else m.put(pctDecode(kv.substring(0, i)), pctDecode(kv.substring(i + 1)));
        }
        return m;
    }

    /** Parts by name: a String for text parts, a Upload for parts with a filename. */
    static Map<String, Object> multipart(byte[] body, String ct) {
        Map<String, Object> m = new LinkedHashMap<>();
        String boundary = null;
        for (String p : ct.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
        }
        if (boundary == null) return m;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r') start += 2;
            else if (start < body.length && body[start] == '\n') start += 1;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
            else if (end >= 1 && body[end - 1] == '\n') end -= 1;
            int hdrEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int skip = 4;
            if (hdrEnd < 0 || hdrEnd > end) {
                hdrEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                skip = 2;
            }
            if (hdrEnd >= 0 && hdrEnd <= end) {
                String headers = new String(body, start, hdrEnd - start, StandardCharsets.UTF_8);
                String name = headerParam(headers, "name"), filename = headerParam(headers, "filename");
                byte[] data = java.util.Arrays.copyOfRange(body, Math.min(hdrEnd + skip, end), end);
                if (name != null) {
                    if (filename != null) m.put(name, new Upload(filename, data));
                    else m.put(name, new String(data, headers.toLowerCase().contains("iso-8859-1")
                            ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return m;
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher mt = java.util.regex.Pattern
                .compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        if (mt.find()) return mt.group(1);
        mt = java.util.regex.Pattern.compile("(?i)[;\\s]" + key + "=([^;\\r\\n]*)").matcher(headers);
        return mt.find() ? mt.group(1).trim() : null;
    }

    private static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (a[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    static class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    // ---------------------------------------------------------------- encoders

    static String b64(Object s) {
        return Base64.getEncoder().encodeToString(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
    }

    /** Lenient Base64 decode like commons-codec: ignores characters outside the alphabet; "" on failure. */
    static String unb64(String s) {
        if (s == null) return "";
        String c = s.replaceAll("[^A-Za-z0-9+/]", "");
        while (c.length() % 4 != 0) c = c.length() % 4 == 1 ? c.substring(0, c.length() - 1) : c + "=";
        try {
            return new String(Base64.getDecoder().decode(c), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Coding.encryptString's transform: AES-192/ECB/PKCS5, bytes as sign-extended chars, UTF-8, Base64, + / = -> . _ - */
    static String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : ct) sb.append((char) b);
            return b64(sb.toString()).replace('+', '.').replace('/', '_').replace('=', '-');
        } catch (Exception e) {
            return "0";
        }
    }

    /** Reverse of encrypt (Coding.decryptString); null when it does not decrypt. */
    static String decrypt(String s) {
        try {
            String t = unb64(s.replace('.', '+').replace('_', '/').replace('-', '='));
            byte[] b = new byte[t.length()];
            for (int i = 0; i < b.length; i++) b[i] = (byte) t.charAt(i);
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(c.doFinal(b), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Persian (and Arabic-Indic) digits to ASCII, as Coding.persianToDecimal. */
    static String digits(String s) {
        StringBuilder b = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch >= 1632 && ch <= 1641) ch -= 1584;
            else if (ch >= 1776 && ch <= 1785) ch -= 1728;
            b.append(ch);
        }
        return b.toString();
    }

    /** Mobile number as sign-up normalises it: 09xxxxxxxxx. */
    static String phone(String s) {
        String n = digits(s == null ? "" : s).replaceAll("[\\s-]", "");
        if (n.startsWith("+98") && n.length() == 13) n = "0" + n.substring(3);
        else if (n.startsWith("0098") && n.length() == 14) n = "0" + n.substring(4);
        else if (n.startsWith("98") && n.length() == 12) n = "0" + n.substring(2);
        else if (n.startsWith("9") && n.length() == 10) n = "0" + n;
        return n;
    }

    /** Persian (Jalali) date of epoch ms in Tehran time, "yyyy/MM/dd" (+ " HH:mm" when withTime). */
    static String persianDate(long ms, boolean withTime) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tehran"));
        c.setTimeInMillis(ms);
        int gy = c.get(Calendar.YEAR), gm = c.get(Calendar.MONTH) + 1, gd = c.get(Calendar.DAY_OF_MONTH);
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gdm[gm - 1];
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm = days < 186 ? 1 + (int) (days / 31) : 7 + (int) ((days - 186) / 30);
        int jd = days < 186 ? 1 + (int) (days % 31) : 1 + (int) ((days - 186) % 30);
        String d = String.format("%04d/%02d/%02d", jy, jm, jd);
        return withTime ? d + String.format(" %02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)) : d;
    }
}
