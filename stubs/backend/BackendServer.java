// Stand-in for the app's backend: a JDK HTTP server with in-memory state, seeded from seed.json, serving the calls of app.api.ApiClient.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.NullNode;
import org.codehaus.jackson.node.ObjectNode;
import org.codehaus.jackson.node.TextNode;

/**
 * Every API call is a POST of almost-JSON text (network-data.md §1.1) answered with HTTP 200 and a
 * JSON object; failures are {"result": negative code, "message": ...}. A device is identified by
 * its device_id and becomes signed in as a user by login. Users, follows, reviews, ratings,
 * reading changes and activities exist only as clients create them.
 */
public class BackendServer {

    /** The salt of vn.obvato.android.utils.CommonUtils.signRequest. */
    static final String SALT = "SIGNING_SALT_PLACEHOLDER";
    /** How far a request's ts may be from the server clock, in seconds. */
    static final long TS_WINDOW = 24 * 3600;
    static final long DAY = 24 * 3600 * 1000L;
    /** Calls that carry no sign. login without a sign is the re-auth call: it never links a device. */
    static final Set<String> UNSIGNED = new HashSet<>(Arrays.asList("sign-up", "connect_social", "get_app_info"));
    static final Map<String, String> VERBS = new HashMap<>();
    static final Map<String, Integer> INAPP_DAYS = new HashMap<>();
    static final ObjectMapper JSON = new ObjectMapper();
    static final Pattern KEY = Pattern.compile("[{,]\\s*\"(\\w+)\"\\s*:\\s*");
    static final Pattern NEXT_KEY = Pattern.compile(",\\s*\"\\w+\"\\s*:|}\\s*$");

    static {
        VERBS.put("read", "is reading");
        VERBS.put("rate", "rated");
        VERBS.put("comment", "commented on");
        VERBS.put("quote", "quoted");
        VERBS.put("follow", "followed");
        VERBS.put("like", "liked a review of");
        INAPP_DAYS.put("package_90_days", 90);
        INAPP_DAYS.put("package_180_days", 180);
        INAPP_DAYS.put("package_1_year", 365);
        INAPP_DAYS.put("package_3_year", 1095);
    }

    static class Device { String id; PublicKey key; Integer userId; String name, model, os, osVersion; }

    static class User {
        int id; String email, password, name = "", birthday = "", gender = "", email2 = "", phone = "";
        String socialId, loginType = "email"; long registered, expires, seenNotifications, seenFeed;
        byte[] photo; int photoVersion;
        boolean notifyFollow = true, notifyRefer = true, publicReadingList = true;
        final Set<Integer> following = new LinkedHashSet<>();
        final Map<Integer, Long> shelf = new HashMap<>();
        final Map<Integer, Double> percent = new HashMap<>();
        final Map<String, Map<String, Object>> cards = new LinkedHashMap<>();
    }

    static class Category { int id, level; String name, color; boolean hot; Category parent; final List<Category> children = new ArrayList<>(); }

    static class Book {
        int id, category, reads; JsonNode seed; byte[] aesKey, epub; String iv;
        final Map<Integer, Integer> ratings = new LinkedHashMap<>();
        String name() { return seed.path("name").asText(); }
    }

    static class Review { int id, bookId, userId, rating; String comment; long time; final Set<Integer> likes = new HashSet<>(); }

    static class Activity { long time; int actor, bookId, target, rating; String verb, text; }

    static class Change { long seq; int userId, bookId; String device, type, action; JsonNode data; }

    static class Txn { String ref; int userId, days; String status = "P"; JsonNode pack; }

    /** A reply that is not JSON: an image, a book file or a page. */
    static class Raw {
        final int code; final String type; final byte[] bytes;
        Raw(int code, String type, byte[] bytes) { this.code = code; this.type = type; this.bytes = bytes; }
    }

    private final ServerSocket socket;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JsonNode seed;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Category> categories = new LinkedHashMap<>();
    private final Map<Integer, Book> books = new LinkedHashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final List<Review> reviews = new ArrayList<>();
    private final List<Activity> activities = new ArrayList<>();
    private final List<Change> changes = new ArrayList<>();
    private final Map<String, Txn> transactions = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private long lastSeq;
    private int nextId = 1;
    private boolean approveNext;
    private int approveDays;
    /** Base URL of the request being served, for the links in its reply. */
    private String base;

    public BackendServer(int port, File seedFile) throws IOException {
        seed = JSON.readTree(seedFile);
        for (JsonNode c : seed.path("categories")) addCategory(c, null);
        for (JsonNode s : seed.path("books")) {
            Book b = new Book();
            b.id = s.path("id").asInt();
            b.category = s.path("category").asInt();
            b.seed = s;
            b.aesKey = new byte[16];
            random.nextBytes(b.aesKey);
            StringBuilder iv = new StringBuilder();
            for (int i = 0; i < 16; i++) iv.append((char) ('a' + random.nextInt(26)));
            b.iv = iv.toString();
            b.epub = buildEpub(b);
            books.put(b.id, b);
        }
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        executor.execute(this::accept);
    }

    /** Starts a server on port (0 picks a free one) with the seed file of the source tree. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, new File(System.getProperty("backend.seed", "stubs/backend/seed.json")));
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Backend stand-in listening on http://localhost:" + server.port() + "/");
    }

    public int port() { return socket.getLocalPort(); }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
        executor.shutdownNow();
    }

    /** For tests only: the next payment that completes is approved; a gift code then grants giftDays. */
    public synchronized void approveNextPayment(int giftDays) {
        approveNext = true;
        approveDays = giftDays;
    }

    private void addCategory(JsonNode s, Category parent) {
        Category c = new Category();
        c.id = s.path("id").asInt();
        c.name = s.path("name").asText();
        c.color = s.path("color").asText();
        c.hot = s.path("hot").asBoolean();
        c.parent = parent;
        c.level = parent == null ? 0 : parent.level + 1;
        categories.put(c.id, c);
        if (parent != null) parent.children.add(c);
        for (JsonNode child : s.path("children")) addCategory(child, c);
    }

    // ---------------------------------------------------------------- transport

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                executor.execute(() -> serve(connection));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /**
     * One HTTP/1.1 exchange per connection. The request target is read as it comes, so that
     * "//sign-up" stays a path (java.net.URI would read "sign-up" as a host name).
     */
    private void serve(Socket connection) {
        try (Socket c = connection; InputStream in = new BufferedInputStream(c.getInputStream()); OutputStream out = c.getOutputStream()) {
            String[] request = line(in).split(" ");
            if (request.length < 2) return;
            int length = 0;
            String host = null;
            for (String header; !(header = line(in)).isEmpty(); ) {
                String name = header.replaceFirst(":.*", "").trim().toLowerCase(Locale.ROOT), value = header.replaceFirst("^[^:]*:", "").trim();
                if (name.equals("content-length")) length = Integer.parseInt(value);
                if (name.equals("host")) host = value;
            }
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            int q = request[1].indexOf('?');
            String path = (q < 0 ? request[1] : request[1].substring(0, q)).replaceAll("/+", "/").replaceFirst("^/", "");
            Object reply;
            try {
                synchronized (this) {
                    base = "http://" + (host != null ? host : "localhost:" + port()) + "/";
                    reply = route(request[0], path, q < 0 ? "" : request[1].substring(q + 1), body);
                }
            } catch (Exception e) {
                reply = err(-1000, "Server error: " + e);
            }
            Raw raw = reply instanceof Raw ? (Raw) reply
                    : new Raw(200, "application/json; charset=utf-8", JSON.writeValueAsString(reply).getBytes(StandardCharsets.UTF_8));
            out.write(("HTTP/1.1 " + raw.code + (raw.code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + raw.type
                    + "\r\nContent-Length: " + raw.bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(raw.bytes);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    /**
     * Reads the body as JSON, or field by field when it is not valid JSON: bare words become
     * strings, an empty value becomes null, and objects, arrays and quoted strings keep their JSON.
     */
    static ObjectNode parseBody(String s) {
        s = s.trim();
        try {
            JsonNode n = JSON.readTree(s);
            if (n instanceof ObjectNode) return (ObjectNode) n;
        } catch (Exception ignored) {
            // not strict JSON: read it field by field below
        }
        ObjectNode o = JSON.createObjectNode();
        Matcher key = KEY.matcher(s);
        int pos = 0;
        while (pos < s.length() && key.find(pos)) {
            int start = key.end();
            char c = start < s.length() ? s.charAt(start) : '}';
            if (c == '{' || c == '[' || c == '"') {
                try {
                    JsonParser p = JSON.getJsonFactory().createJsonParser(s.substring(start));
                    p.nextToken();
                    o.put(key.group(1), JSON.readTree(p));
                    pos = start + (int) p.getCurrentLocation().getCharOffset();
                    continue;
                } catch (Exception ignored) {
                    // not a JSON value: read it as a bare one
                }
            }
            Matcher next = NEXT_KEY.matcher(s);
            int end = next.find(start) ? next.start() : s.length();
            o.put(key.group(1), bare(s.substring(start, end).trim()));
            pos = end;
        }
        return o;
    }

    static JsonNode bare(String v) {
        if (v.isEmpty()) return NullNode.getInstance();
        try {
            JsonNode n = JSON.readTree(v);
            if (n != null && (n.isNumber() || n.isBoolean() || n.isNull())) return n;
        } catch (Exception ignored) {
            // a bare word
        }
        return TextNode.valueOf(v);
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request signature of CommonUtils.signRequest. */
    static String sign(String deviceId, long ts) {
        return md5(deviceId + ts + md5(md5(String.valueOf(ts)) + SALT));
    }

    static String str(JsonNode r, String name) {
        JsonNode n = r.get(name);
        return n == null || n.isNull() ? null : n.asText();
    }

    static int num(JsonNode r, String name, int def) {
        JsonNode n = r.get(name);
        return n == null || n.isNull() ? def : n.asInt(def);
    }

    static Long lastSync(JsonNode r) {
        String s = str(r, "last_sync");
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> map = m("result", 1, "message", "OK");
        map.putAll(m(kv));
        return map;
    }

    /** An error reply; response and status let the login-type screens show it too. */
    static Map<String, Object> err(int code, String message) {
        return m("result", code, "message", message, "response", false, "status", code);
    }

    static <T> List<T> page(List<T> list, int perPage, int page) {
        if (perPage <= 0) return list;
        int from = Math.max(0, (Math.max(page, 1) - 1) * perPage);
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + perPage));
    }

    static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private Object route(String method, String path, String query, String body) throws Exception {
        if (method.equals("GET")) {
            if (path.startsWith("img/")) return png(path.substring(4).replace(".png", ""));
            if (path.startsWith("photo/")) return photo(path.substring(6));
            if (path.startsWith("download/")) return download(path.substring(9).replace(".epub", ""));
            if (path.equals("pay")) return payPage(param(query, "ref"));
        }
        if (path.equals("payment_return")) return paymentReturn(param(query, "ref"), method.equals("GET"));

        ObjectNode r = parseBody(body);
        String deviceId = str(r, "device_id");
        boolean signed = r.has("sign");
        if (signed || !(UNSIGNED.contains(path) || path.equals("login"))) {
            Long ts = r.has("ts") ? r.get("ts").asLong() : null;
            if (deviceId == null || ts == null || !sign(deviceId, ts).equals(str(r, "sign"))) return err(-1001, "Invalid request signature");
            if (Math.abs(System.currentTimeMillis() / 1000 - ts) > TS_WINDOW) return err(-1002, "Request time is out of range");
        }
        Device dev = null;
        if (signed) {
            dev = devices.get(deviceId);
            if (dev == null) {
                dev = new Device();
                dev.id = deviceId;
                devices.put(deviceId, dev);
            }
        }
        User me = dev != null && dev.userId != null ? users.get(dev.userId) : null;

        switch (path) {
            // devices and accounts
            case "register_device":
                dev.name = str(r, "device_name");
                dev.model = str(r, "device_model");
                dev.os = str(r, "device_os");
                dev.osVersion = str(r, "device_os_ver");
                return ok("connected", me != null);
            case "add_key":
                dev.key = publicKey(str(r, "public_key"));
                return dev.key == null ? err(-1004, "Invalid public key") : ok();
            case "logout":
                if (me == null) return err(-251, "Not signed in");
                dev.userId = null;
                return ok();
            case "sign-up":
                return signUp(r);
            case "login":
                return login(r, dev);
            case "connect_social":
                return connectSocial(r);
            case "get_app_info":
                return ok("timestamp", System.currentTimeMillis() / 1000);
            case "get_store_home":
                return storeHome(me, num(r, "per_page", 0), num(r, "page", 1));
            case "get_store_banners":
                return ok("items", listOf(seed.path("banners"), this::banner));
            case "get_store_categories":
                return storeCategories(r);
            case "get_store_ebooks_list":
                return storeBooks(r, me);
            case "get_store_ebook_details":
            case "get_ebook_details":
                return details(books.get(num(r, "ebook_id", 0)), dev, me);
            case "get_recommended_ebooks":
                return recommended(books.get(num(r, "ebook_id", 0)), me);
            case "get_store_ebook_users":
                return readers(books.get(num(r, "ebook_id", 0)), me, num(r, "per_page", 0), num(r, "page", 1));
            case "get_reviews":
                return reviewList(num(r, "ebook_id", 0), me, num(r, "per_page", 0), num(r, "page", 1));
            case "get_ratings":
                return rating(books.get(num(r, "object_id", 0)), me);
            case "get_subscription_packages":
                return ok("items", listOf(seed.path("packages"), this::subscriptionPackage));
            case "get_payments":
                return ok("items", seed.path("payments"));
            case "get_banks":
                return ok("items", seed.path("banks"));
            case "get_profile":
                return profileCall(me, num(r, "user_id", -1));
            case "get_followings":
            case "get_followers":
                return follows(path.equals("get_followings"), me, num(r, "user_id", -1));
            case "get_ebooks_list":
                return readingList(me, num(r, "user_id", -1), num(r, "per_page", 0), num(r, "page", 1));
            case "get_user_favorite_ebooks":
                return favorites(me, num(r, "user_id", -1), num(r, "per_page", 0), num(r, "page", 1));
            default:
                break;
        }
        if (!known(path)) return err(-1000, "Unknown call " + path);
        if (me == null) {
            // the sign-in codes the screens know: feeds, purchases and ratings have their own
            int code = path.startsWith("get_activities") ? -1901 : path.startsWith("purchase") || path.equals("redeem_code") || path.equals("get_cards") ? -2401
                    : path.equals("update_rating") || path.equals("like_review") ? -2501 : -1701;
            return err(code, "Please sign in");
        }
        return userCall(path, r, dev, me);
    }

    private static boolean known(String path) {
        return Arrays.asList("update_link_profile", "user_info", "update_profile", "follow", "friends_suggestion", "find_friends",
                "get_settings", "update_settings", "add_to_library", "read", "like_review", "update_rating", "share_book_content",
                "update_book_reading", "sync_book_reading", "get_cards", "purchase_subscription", "purchase_subscription_2",
                "purchase_inapp", "redeem_code", "get_activities", "get_activities_v2").contains(path);
    }

    /** The calls that need a signed-in device. */
    private Object userCall(String path, JsonNode r, Device dev, User me) throws Exception {
        switch (path) {
            case "update_link_profile": {
                String id = str(r, "identify_id");
                User other = bySocialId(id);
                if (id == null || id.isEmpty()) return err(-1105, "Missing account id");
                if (other != null && other != me) return err(-1104, "This account is linked to another user");
                me.socialId = id;
                me.loginType = str(r, "identify_type") != null ? str(r, "identify_type") : "facebook";
                return auth(me, dev);
            }
            case "user_info":
                return profile(me, me);
            case "update_profile":
                if (r.has("image")) {
                    try {
                        me.photo = Base64.getMimeDecoder().decode(str(r, "image"));
                    } catch (IllegalArgumentException e) {
                        return err(-1003, "Invalid photo");
                    }
                    if (me.photo.length == 0) return err(-1003, "Invalid photo");
                    me.photoVersion++;
                    return ok();
                }
                if (str(r, "name") != null) me.name = str(r, "name");
                if (str(r, "birthday") != null) me.birthday = str(r, "birthday");
                if (str(r, "gender") != null) me.gender = str(r, "gender");
                if (str(r, "email2") != null) me.email2 = str(r, "email2");
                if (str(r, "phone") != null) me.phone = str(r, "phone");
                return ok();
            case "follow": {
                User other = users.get(num(r, "follow_id", 0));
                if (other == null) return err(-1801, "User not found");
                if (other == me) return err(-1702, "You cannot follow yourself");
                if (r.path("unfollow").asBoolean()) {
                    me.following.remove(other.id);
                } else if (me.following.add(other.id)) {
                    activity(me.id, "follow", 0, other.id, null, 0);
                }
                return ok();
            }
            case "friends_suggestion":
                return suggestions(me, false);
            case "find_friends":
                return suggestions(me, true);
            case "get_settings":
                return ok("settings", settings(me));
            case "update_settings": {
                JsonNode s = r.path("settings");
                me.notifyFollow = s.path("opt_notify_follow").asBoolean(me.notifyFollow);
                me.notifyRefer = s.path("opt_notify_refer").asBoolean(me.notifyRefer);
                me.publicReadingList = s.path("opt_public_reading_list").asBoolean(me.publicReadingList);
                return ok("settings", settings(me));
            }
            case "get_activities":
                return activityList(me, r.path("notifications").asBoolean(), str(r, "verb"), num(r, "per_page", 0), num(r, "page", 1));
            case "get_activities_v2":
                return activityList(me, false, null, num(r, "per_page", 0), num(r, "page", 1));
            case "get_cards":
                return ok("items", new ArrayList<>(me.cards.values()));
            case "purchase_subscription":
                return purchase(r, me);
            case "purchase_subscription_2": {
                Txn t = transactions.get(str(r, "transaction_ref"));
                if (t == null || t.userId != me.id) return err(-2105, "Unknown transaction");
                if (str(r, "otp") == null || str(r, "otp").trim().isEmpty()) return err(-2106, "Enter the OTP");
                return settle(t, "The bank did not accept this OTP");
            }
            case "purchase_inapp": {
                Integer days = INAPP_DAYS.get(str(r, "ProductId"));
                if (days == null || !"GooglePlay".equals(str(r, "store"))) return err(-2101, "Unknown product");
                return settle(transaction(me, days, null), "The store did not confirm this purchase");
            }
            case "redeem_code": {
                String code = str(r, "giftcode");
                if (code == null || code.trim().isEmpty()) return err(-2301, "Enter a code");
                if (!approveNext) return err(-2301, "This code is not valid");
                return settle(transaction(me, approveDays, null), "");
            }
            default:
                break;
        }
        Book b = books.get(num(r, path.equals("update_rating") ? "object_id" : "ebook_id", 0));
        if (path.equals("like_review")) return likeReview(me, num(r, "comment_id", 0), r.path("is_like").asBoolean());
        if (b == null) return err(-2001, "Book not found");
        switch (path) {
            case "add_to_library":
                me.shelf.put(b.id, System.currentTimeMillis());
                return ok();
            case "read":
                b.reads++;
                me.shelf.put(b.id, System.currentTimeMillis());
                if (activities.stream().noneMatch(a -> a.actor == me.id && a.bookId == b.id && a.verb.equals("read"))) {
                    activity(me.id, "read", b.id, 0, null, 0);
                }
                return ok();
            case "update_rating":
                return rate(me, b, Math.round(r.path("rating").asDouble()), str(r, "comment"));
            case "share_book_content": {
                String text = str(r, "Text");
                if (text == null || text.trim().isEmpty()) return err(-2004, "Nothing to share");
                activity(me.id, "quote", b.id, 0, text, 0);
                return ok();
            }
            case "update_book_reading":
                return updateReading(r, dev, me, b);
            default: // sync_book_reading
                return syncReply(me, b, dev, lastSync(r));
        }
    }

    // ---------------------------------------------------------------- accounts

    private User bySocialId(String id) {
        return id == null ? null : users.values().stream().filter(u -> id.equals(u.socialId)).findFirst().orElse(null);
    }

    private User byEmail(String email) {
        return email == null ? null : users.values().stream().filter(u -> email.equalsIgnoreCase(u.email)).findFirst().orElse(null);
    }

    private User newUser(String email) {
        User u = new User();
        u.id = nextId++;
        u.email = email;
        u.registered = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    private Object signUp(JsonNode r) {
        String email = str(r, "email"), password = str(r, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err(-1202, "Invalid email address");
        if (password == null || password.isEmpty()) return err(-1203, "Enter a password");
        if (byEmail(email) != null) return err(-1201, "This email is already registered");
        User u = newUser(email);
        u.password = password;
        u.name = str(r, "fullname") != null ? str(r, "fullname") : "";
        String birthday = str(r, "birthday");
        Matcher d = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})").matcher(birthday == null ? "" : birthday);
        u.birthday = d.matches() ? String.format("%s-%02d-%02d", d.group(3), Integer.parseInt(d.group(2)), Integer.parseInt(d.group(1))) : "";
        return auth(u, null);
    }

    /** Password login or social login by identify_id; a signed call signs its device in as the user. */
    private Object login(JsonNode r, Device dev) {
        User u;
        String identifyId = str(r, "identify_id");
        if (identifyId != null) {
            if (identifyId.isEmpty()) return err(-1105, "Missing account id");
            u = bySocialId(identifyId);
            if (u == null) {
                u = newUser(null);
                u.socialId = identifyId;
            }
            u.loginType = str(r, "identify_type") != null ? str(r, "identify_type") : "facebook";
        } else {
            u = byEmail(str(r, "username"));
            if (u == null || u.password == null) return err(-1102, "No account with this email");
            if (!u.password.equals(str(r, "password"))) return err(-1101, "Wrong password");
            u.loginType = "email";
        }
        if (dev != null) dev.userId = u.id;
        return auth(u, dev);
    }

    private Object connectSocial(JsonNode r) {
        String link = str(r, "link"), email = str(r, "email");
        if (link == null) return err(-1105, "Missing account id");
        User u = bySocialId(link);
        if (u == null) u = byEmail(email);
        if (u == null) {
            u = newUser(email);
            u.name = str(r, "name") != null ? str(r, "name") : "";
            u.gender = str(r, "gender") != null ? str(r, "gender") : "";
            long bod = r.path("bod").asLong(0);
            if (bod > 0) u.birthday = date(bod * 1000).substring(0, 10);
        }
        u.socialId = link;
        u.loginType = str(r, "type") != null ? str(r, "type") : "facebook";
        return auth(u, null);
    }

    private Map<String, Object> auth(User u, Device dev) {
        return ok("response", true, "status", 1, "user_id", u.id, "image", avatar(u), "display_name", u.name, "email2", u.email2,
                "gender", u.gender, "birthday", u.birthday, "phone", u.phone,
                "user_type", u.expires > System.currentTimeMillis() ? "subscribed" : "free",
                "expired_date", u.expires > 0 ? date(u.expires) : "", "registered_date", date(u.registered),
                "device_id", dev != null ? dev.id : "");
    }

    private Map<String, Object> profile(User u, User viewer) {
        boolean self = viewer != null && viewer.id == u.id;
        boolean listVisible = self || u.publicReadingList;
        List<Book> shelf = shelf(u);
        long left = u.expires - System.currentTimeMillis();
        return ok("user_id", u.id, "display_name", u.name, "name", self && u.email != null ? u.email : u.name, "image", avatar(u),
                "email2", self ? u.email2 : "", "birthday", self ? u.birthday : "", "gender", u.gender, "phone", self ? u.phone : "",
                "expired_date", self && u.expires > 0 ? date(u.expires) : "", "days_left", self && left > 0 ? (int) ((left + DAY - 1) / DAY) : 0,
                "followers", followers(u).size(), "followings", u.following.size(),
                "is_followed", viewer != null && viewer.following.contains(u.id),
                "hash_user_id", md5("user" + u.id).substring(0, 12), "referer_code", self ? "R" + md5("code" + u.id).substring(0, 7).toUpperCase() : "",
                "last_type_login", u.loginType, "status_link_profile", u.socialId != null && !"sms".equals(u.loginType),
                "reading_list", listVisible ? bookInfos(page(shelf, 10, 1), viewer) : new ArrayList<>(),
                "total_reading_list", listVisible ? shelf.size() : 0, "favorite_count", favoriteBooks(u).size(),
                "new_activities", self ? (int) feed(u).stream().filter(a -> a.actor != u.id && a.time > u.seenFeed).count() : 0,
                "new_notifications", self ? (int) notifications(u).stream().filter(a -> a.time > u.seenNotifications).count() : 0,
                "whoami", self ? "me" : "other");
    }

    private Object profileCall(User me, int userId) {
        if (userId <= 0 && me == null) return err(-1701, "Please sign in");
        User u = userId <= 0 ? me : users.get(userId);
        return u == null ? err(-1801, "User not found") : profile(u, me);
    }

    private String avatar(User u) {
        if (u.photo != null) return base + "photo/" + u.id + "?v=" + u.photoVersion;
        return image(String.format("#%06X", (u.id * 0x2F6B3D) & 0x7F7F7F | 0x404040));
    }

    private List<User> followers(User u) {
        return users.values().stream().filter(o -> o.following.contains(u.id)).collect(Collectors.toList());
    }

    private Object follows(boolean following, User me, int userId) {
        if (userId <= 0 && me == null) return err(-1701, "Please sign in");
        User u = userId <= 0 ? me : users.get(userId);
        if (u == null) return err(-1801, "User not found");
        List<User> list = following ? u.following.stream().map(users::get).collect(Collectors.toList()) : followers(u);
        return ok("items", list.stream().map(o -> profile(o, me)).collect(Collectors.toList()));
    }

    /** People the user does not follow yet, those who share the most books first; find_friends keeps linked social accounts. */
    private Object suggestions(User me, boolean socialOnly) {
        List<User> list = users.values().stream()
                .filter(u -> u != me && !me.following.contains(u.id) && (!socialOnly || u.socialId != null))
                .sorted(Comparator.comparingInt((User u) -> -(int) u.shelf.keySet().stream().filter(me.shelf::containsKey).count())
                        .thenComparingInt(u -> -followers(u).size()))
                .collect(Collectors.toList());
        return ok("suggestion_list", m("facebook", list.stream().map(u -> profile(u, me)).collect(Collectors.toList())));
    }

    private Map<String, Object> settings(User u) {
        return m("opt_notify_follow", u.notifyFollow, "opt_notify_refer", u.notifyRefer, "opt_public_reading_list", u.publicReadingList);
    }

    // ---------------------------------------------------------------- activities

    private void activity(int actor, String verb, int bookId, int target, String text, int rating) {
        Activity a = new Activity();
        a.time = System.currentTimeMillis();
        a.actor = actor;
        a.verb = verb;
        a.bookId = bookId;
        a.target = target;
        a.text = text;
        a.rating = rating;
        activities.add(a);
    }

    /** What others did to the user: follows (when the user wants to hear of them) and likes of the user's reviews. */
    private List<Activity> notifications(User u) {
        List<Activity> list = activities.stream().filter(a -> a.target == u.id && a.actor != u.id
                && (a.verb.equals("like") || a.verb.equals("follow") && u.notifyFollow)).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    /** What the user and the people the user follows did with books, newest first. */
    private List<Activity> feed(User u) {
        List<Activity> list = activities.stream().filter(a -> !a.verb.equals("like") && !a.verb.equals("follow") && (a.actor == u.id || u.following.contains(a.actor)))
                .collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    private Object activityList(User me, boolean notifications, String verb, int perPage, int page) {
        List<Activity> list;
        if (notifications) {
            list = notifications(me);
            me.seenNotifications = System.currentTimeMillis();
        } else {
            list = feed(me);
            if (verb != null) {
                // one entry per subject and object
                Set<String> seen = new HashSet<>();
                list = list.stream().filter(a -> a.verb.equals(verb) && seen.add(a.actor + ":" + a.bookId)).collect(Collectors.toList());
            }
            me.seenFeed = System.currentTimeMillis();
        }
        return ok("items", page(list, perPage, page).stream().map(a -> activityData(a, notifications)).collect(Collectors.toList()));
    }

    /** One activity, worded for the feed or, addressed to its target, for the notifications. */
    private Map<String, Object> activityData(Activity a, boolean notification) {
        User subject = users.get(a.actor);
        Book b = books.get(a.bookId);
        User target = users.get(a.target);
        String objectName = b != null ? b.name() : target != null ? target.name : "";
        String verbText = VERBS.get(a.verb);
        String text = !notification ? subject.name + " " + verbText + " " + objectName
                : a.verb.equals("like") ? subject.name + " liked your review of " + objectName : subject.name + " followed you";
        Map<String, Object> object = b != null ? m("id", b.id, "name", objectName, "image", bookImage(b), "rating", a.rating)
                : m("id", a.target, "name", objectName, "image", target != null ? avatar(target) : "", "rating", 0);
        return m("text", text, "notify_date", date(a.time), "notify_type", b != null && !a.verb.equals("follow") ? "ebook" : "user",
                "notify_image_url", b != null ? bookImage(b) : avatar(subject), "notify_object_id", b != null ? b.id : subject.id,
                "subject", m("id", subject.id, "name", subject.name, "image", avatar(subject), "rating", 0), "object", object,
                "start_time", date(a.time), "verb", a.verb, "verb_text", verbText, "object_name", objectName,
                "sub_text", b != null ? b.seed.path("description").asText() : "",
                "action_description", a.text != null ? a.text : text);
    }

    // ---------------------------------------------------------------- store

    private String image(String color) {
        return base + "img/" + color.replace("#", "") + ".png";
    }

    private String bookImage(Book b) {
        return image(b.seed.path("color").asText());
    }

    private Map<String, Object> category(Category c, boolean withChildren) {
        return m("category_id", c.id, "id", c.id, "name", c.name, "image", image(c.color), "level", c.level,
                "has_children", !c.children.isEmpty(),
                "subcategories", withChildren ? c.children.stream().map(s -> category(s, true)).collect(Collectors.toList()) : new ArrayList<>());
    }

    private Object storeCategories(JsonNode r) {
        if (r.path("hot").asBoolean()) {
            return ok("items", categories.values().stream().filter(c -> c.hot).map(c -> category(c, true)).collect(Collectors.toList()));
        }
        int parent = num(r, "category_id", 0);
        return ok("items", categories.values().stream().filter(c -> parent == 0 ? c.parent == null : c.parent != null && c.parent.id == parent)
                .map(c -> category(c, true)).collect(Collectors.toList()));
    }

    /** Category 0 is the store's root, which holds every book. */
    private boolean inCategory(Book b, int categoryId) {
        if (categoryId == 0) return true;
        for (Category c = categories.get(b.category); c != null; c = c.parent) if (c.id == categoryId) return true;
        return false;
    }

    private float averageRating(Book b) {
        return b.ratings.isEmpty() ? 0 : (float) b.ratings.values().stream().mapToInt(Integer::intValue).average().orElse(0);
    }

    private Map<String, Object> bookInfo(Book b, User viewer) {
        return m("ebook_id", b.id, "name", b.name(), "image", bookImage(b), "authors", b.seed.path("authors"),
                "description", b.seed.path("description").asText(), "category", category(categories.get(b.category), false),
                "average_rating", averageRating(b), "rating_count", b.ratings.size(),
                "reading_percent", viewer != null ? viewer.percent.getOrDefault(b.id, 0.0) : 0.0, "full_screen", false);
    }

    private List<Map<String, Object>> bookInfos(Collection<Book> list, User viewer) {
        return list.stream().map(b -> bookInfo(b, viewer)).collect(Collectors.toList());
    }

    private static Comparator<Book> order(String sortBy, Map<Book, Float> ratings) {
        switch (sortBy) {
            case "name": return Comparator.comparing(b -> b.name().toLowerCase(Locale.ROOT));
            case "create_date": case "publish_date": return Comparator.comparing(b -> b.seed.path(sortBy).asText());
            case "reads": return Comparator.comparingInt(b -> b.reads);
            case "rating": return Comparator.comparing(ratings::get);
            default: return Comparator.comparingInt(b -> b.id);
        }
    }

    private List<Book> sorted(List<Book> list, String sortBy, boolean descending) {
        Map<Book, Float> ratings = new HashMap<>();
        for (Book b : list) ratings.put(b, averageRating(b));
        Comparator<Book> c = order(sortBy == null ? "" : sortBy, ratings);
        list.sort(descending ? c.reversed() : c);
        return list;
    }

    private Object storeBooks(JsonNode r, User me) {
        List<Integer> ids = new ArrayList<>();
        for (JsonNode id : r.path("category_ids")) ids.add(id.asInt());
        String q = str(r, "q");
        String query = q == null || q.equals("null") ? "" : q.trim().toLowerCase(Locale.ROOT);
        List<Book> list = books.values().stream()
                .filter(b -> ids.isEmpty() || ids.stream().anyMatch(id -> inCategory(b, id)))
                .filter(b -> query.isEmpty() || (b.name() + " " + b.seed.path("authors") + " " + b.seed.path("description").asText())
                        .toLowerCase(Locale.ROOT).contains(query))
                .collect(Collectors.toList());
        sorted(list, str(r, "sort_by"), "desc".equalsIgnoreCase(str(r, "sort_order")));
        int perPage = num(r, "per_page", 0);
        String name = ids.size() == 1 && categories.containsKey(ids.get(0)) ? categories.get(ids.get(0)).name : q != null && !query.isEmpty() ? q : "";
        return ok("name", name, "total_items", list.size(), "total_pages", perPage > 0 ? (list.size() + perPage - 1) / perPage : 1,
                "items", bookInfos(page(list, perPage, num(r, "page", 1)), me));
    }

    private Map<String, Object> banner(JsonNode s) {
        String type = s.path("type").asText(), target = s.path("target").asText();
        return m("type", type, "url", type.equals("link") ? target : "{\"id\":\"" + target + "\"}", "name", s.path("name").asText(),
                "image", image(s.path("color").asText()));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> subscriptionPackage(JsonNode s) {
        Map<String, Object> p = JSON.convertValue(s, Map.class);
        p.put("price_per_day", s.path("price").asInt() / Math.max(1, s.path("duration").asInt()));
        return p;
    }

    private static List<Map<String, Object>> listOf(JsonNode items, java.util.function.Function<JsonNode, Map<String, Object>> f) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonNode s : items) list.add(f.apply(s));
        return list;
    }

    /** The seed's blocks, filled from the live catalogue: a fixed category, or every book by reads, rating or date. */
    private Object storeHome(User me, int perPage, int page) {
        List<Map<String, Object>> blocks = new ArrayList<>();
        for (JsonNode s : seed.path("home")) {
            String type = s.path("type").asText();
            Map<String, Object> block = m("block_id", s.path("id").asInt(), "type", type, "name", s.path("name").asText(),
                    "category_id", s.path("category").asInt(), "image", "");
            if (type.equals("banner")) {
                Set<Integer> ids = new HashSet<>();
                for (JsonNode id : s.path("banners")) ids.add(id.asInt());
                List<Map<String, Object>> list = new ArrayList<>();
                for (JsonNode b : seed.path("banners")) if (ids.contains(b.path("id").asInt())) list.add(banner(b));
                block.put("banners", list);
            } else if (type.equals("user")) {
                List<User> list = users.values().stream().filter(u -> !followers(u).isEmpty() || !u.shelf.isEmpty())
                        .sorted(Comparator.comparingInt(u -> -followers(u).size())).limit(10).collect(Collectors.toList());
                if (list.isEmpty()) continue;
                block.put("users", list.stream().map(u -> profile(u, me)).collect(Collectors.toList()));
            } else {
                int category = s.path("category").asInt();
                List<Book> list = books.values().stream().filter(b -> category == 0 || inCategory(b, category)).collect(Collectors.toList());
                block.put("ebooks", bookInfos(page(sorted(list, s.path("sort").asText(), s.has("sort")), 10, 1), me));
            }
            blocks.add(block);
        }
        return ok("items", page(blocks, perPage, page));
    }

    private Map<String, Object> userType(User u) {
        return m("id", u.id, "name", u.name, "image", avatar(u), "rating", 0);
    }

    private List<User> readersOf(Book b) {
        return users.values().stream().filter(u -> u.shelf.containsKey(b.id)).collect(Collectors.toList());
    }

    private Object details(Book b, Device dev, User me) throws Exception {
        if (b == null) return err(-2001, "Book not found");
        JsonNode s = b.seed;
        List<Review> comments = reviewsOf(b.id);
        List<User> readers = readersOf(b);
        Map<String, Object> d = ok("ebook_id", b.id, "name", b.name(), "image", bookImage(b), "description", s.path("description").asText(),
                "authors", s.path("authors"), "nxbs", Collections.singletonList(s.path("publisher").asText()),
                "publishers", Collections.singletonList(s.path("publisher").asText()), "translators", new ArrayList<>(),
                "number_of_page", s.path("chapters").size(), "publish_date", s.path("publish_date").asText(),
                "epub_size", Math.max(1, b.epub.length / 1024) + " KB", "download_url", base + "download/" + b.id + ".epub",
                "hash_id", md5("ebook" + b.id).substring(0, 12), "audio_ebook", false, "full_screen", false,
                "user_rating", me != null ? b.ratings.getOrDefault(me.id, 0) : 0, "comments_count", comments.size(),
                "comments", page(comments, 3, 1).stream().map(v -> review(v, me)).collect(Collectors.toList()),
                "subjects", page(readers, 10, 1).stream().map(this::userType).collect(Collectors.toList()), "subjects_total", readers.size(),
                "recommended_ebooks", bookInfos(recommendedBooks(b), me),
                "related_sources", Collections.singletonList(category(categories.get(b.category), false)));
        if (dev != null && dev.key != null) {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, dev.key);
            d.put("key", Base64.getEncoder().encodeToString(rsa.doFinal(b.aesKey)) + "|" + b.iv);
        }
        return d;
    }

    /** Books of the same category first, then the best rated of the rest. */
    private List<Book> recommendedBooks(Book b) {
        List<Book> others = sorted(books.values().stream().filter(o -> o != b).collect(Collectors.toList()), "rating", true);
        List<Book> list = others.stream().filter(o -> categories.get(o.category).parent == categories.get(b.category).parent).collect(Collectors.toList());
        others.stream().filter(o -> !list.contains(o)).forEach(list::add);
        return page(list, 6, 1);
    }

    private Object recommended(Book b, User me) {
        return b == null ? err(-2001, "Book not found") : ok("items", bookInfos(recommendedBooks(b), me));
    }

    private Object readers(Book b, User me, int perPage, int page) {
        if (b == null) return err(-2001, "Book not found");
        return ok("items", page(readersOf(b), perPage, page).stream().map(u -> profile(u, me)).collect(Collectors.toList()));
    }

    private List<Book> shelf(User u) {
        return u.shelf.entrySet().stream().sorted(Map.Entry.<Integer, Long>comparingByValue().reversed())
                .map(e -> books.get(e.getKey())).collect(Collectors.toList());
    }

    /** Books the user rated 4 or 5. */
    private List<Book> favoriteBooks(User u) {
        return books.values().stream().filter(b -> b.ratings.getOrDefault(u.id, 0) >= 4).collect(Collectors.toList());
    }

    /** A user's reading list, last added first; another user's list only when that user keeps it public. */
    private Object readingList(User me, int userId, int perPage, int page) {
        if (userId <= 0 && me == null) return err(-1701, "Please sign in");
        User u = userId <= 0 ? me : users.get(userId);
        if (u == null) return err(-1801, "User not found");
        List<Book> list = u == me || u.publicReadingList ? shelf(u) : new ArrayList<>();
        return ok("name", u.name, "total_items", list.size(), "total_pages", perPage > 0 ? (list.size() + perPage - 1) / perPage : 1,
                "items", page(list, perPage, page).stream().map(b -> {
                    Map<String, Object> info = bookInfo(b, me);
                    info.put("reading_percent", u.percent.getOrDefault(b.id, 0.0));
                    return info;
                }).collect(Collectors.toList()));
    }

    private Object favorites(User me, int userId, int perPage, int page) {
        if (userId <= 0 && me == null) return err(-1701, "Please sign in");
        User u = userId <= 0 ? me : users.get(userId);
        if (u == null) return err(-1801, "User not found");
        return ok("items", bookInfos(page(favoriteBooks(u), perPage, page), me));
    }

    private Object png(String hex) throws IOException {
        if (!hex.matches("[0-9A-Fa-f]{6}")) return new Raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        byte[] png = images.get(hex);
        if (png == null) {
            BufferedImage img = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new Color(Integer.parseInt(hex, 16)));
            g.fillRect(0, 0, 120, 180);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
            images.put(hex, png);
        }
        return new Raw(200, "image/png", png);
    }

    private Object photo(String id) {
        User u = id.matches("\\d+") ? users.get(Integer.parseInt(id)) : null;
        if (u == null || u.photo == null) return new Raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        return new Raw(200, "image/jpeg", u.photo);
    }

    private Object download(String id) {
        Book b = id.matches("\\d+") ? books.get(Integer.parseInt(id)) : null;
        if (b == null) return new Raw(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        return new Raw(200, "application/epub+zip", b.epub);
    }

    // ---------------------------------------------------------------- reviews and ratings

    private List<Review> reviewsOf(int bookId) {
        List<Review> list = reviews.stream().filter(v -> v.bookId == bookId).collect(Collectors.toList());
        Collections.reverse(list);
        return list;
    }

    private Map<String, Object> review(Review v, User viewer) {
        return m("comment_id", v.id, "comment", v.comment, "date", date(v.time), "is_like", viewer != null && v.likes.contains(viewer.id),
                "is_read", false, "likes", v.likes.size(), "rating", v.rating, "user", profile(users.get(v.userId), viewer));
    }

    private Object reviewList(int bookId, User me, int perPage, int page) {
        if (!books.containsKey(bookId)) return err(-2001, "Book not found");
        return ok("items", page(reviewsOf(bookId), perPage, page).stream().map(v -> review(v, me)).collect(Collectors.toList()));
    }

    private Object rating(Book b, User me) {
        if (b == null) return err(-2001, "Book not found");
        return ok("average_rating", averageRating(b), "rating_count", b.ratings.size(),
                "user_rating", me != null ? b.ratings.getOrDefault(me.id, 0) : 0, "views", b.reads);
    }

    /** Sets the user's rating; a comment also writes (or rewrites) the user's review of the book. */
    private Object rate(User me, Book b, long rating, String comment) {
        if (rating < 1 || rating > 5) return err(-2002, "A rating is 1 to 5 stars");
        b.ratings.put(me.id, (int) rating);
        if (comment != null && !comment.trim().isEmpty()) {
            Review v = reviews.stream().filter(o -> o.bookId == b.id && o.userId == me.id).findFirst().orElse(null);
            if (v == null) {
                v = new Review();
                v.id = reviews.size() + 1;
                v.bookId = b.id;
                v.userId = me.id;
                reviews.add(v);
            }
            v.rating = (int) rating;
            v.comment = comment;
            v.time = System.currentTimeMillis();
            activity(me.id, "comment", b.id, 0, comment, (int) rating);
        } else {
            activity(me.id, "rate", b.id, 0, null, (int) rating);
        }
        return rating(b, me);
    }

    private Object likeReview(User me, int reviewId, boolean like) {
        Review v = reviewId > 0 && reviewId <= reviews.size() ? reviews.get(reviewId - 1) : null;
        if (v == null) return err(-2003, "Review not found");
        if (!like) {
            v.likes.remove(me.id);
        } else if (v.likes.add(me.id) && v.userId != me.id) {
            activity(me.id, "like", v.bookId, v.userId, null, 0);
        }
        return ok();
    }

    // ---------------------------------------------------------------- reading sync

    private Object updateReading(JsonNode r, Device dev, User me, Book b) {
        String type = str(r, "type"), action = str(r, "action");
        JsonNode data = r.get("data");
        if ("reading_percent".equals(type)) {
            if (data == null || !data.isNumber()) return err(-2202, "Invalid reading data");
            me.shelf.putIfAbsent(b.id, System.currentTimeMillis());
            me.percent.put(b.id, data.asDouble());
        } else if (("highlight".equals(type) || "bookmark".equals(type)) && ("update".equals(action) || "delete".equals(action))) {
            if (data == null || !data.isObject()) return err(-2202, "Invalid reading data");
            Change c = new Change();
            c.seq = lastSeq = Math.max(lastSeq + 1, System.currentTimeMillis());
            c.userId = me.id;
            c.bookId = b.id;
            c.device = dev.id;
            c.type = type;
            c.action = action;
            c.data = data;
            changes.add(c);
        } else {
            return err(-2201, "Unknown reading change");
        }
        return syncReply(me, b, dev, lastSync(r));
    }

    /** The changes to this book made on the user's other devices after since (all of them when since is null). */
    private Object syncReply(User me, Book b, Device dev, Long since) {
        List<Map<String, Object>> items = changes.stream()
                .filter(c -> c.userId == me.id && c.bookId == b.id && !c.device.equals(dev.id) && (since == null || c.seq > since))
                .map(c -> m("type", c.type, "action", c.action, "data", c.data)).collect(Collectors.toList());
        return ok("last_sync", lastSeq, "items", items);
    }

    // ---------------------------------------------------------------- payments

    private Txn transaction(User me, int days, JsonNode pack) {
        Txn t = new Txn();
        t.ref = "T" + (transactions.size() + 1) + md5(me.id + ":" + System.nanoTime()).substring(0, 8).toUpperCase();
        t.userId = me.id;
        t.days = days;
        t.pack = pack;
        transactions.put(t.ref, t);
        return t;
    }

    /** Completes a transaction once: paid only when a test approved it, refused otherwise. */
    private Map<String, Object> settle(Txn t, String refusal) {
        if (t.status.equals("P")) {
            t.status = approveNext ? "S" : "F";
            if (approveNext) {
                approveNext = false;
                User u = users.get(t.userId);
                u.expires = Math.max(u.expires, System.currentTimeMillis()) + t.days * DAY;
            }
        }
        Map<String, Object> reply = ok("status", t.status, "auth_site", "", "auth_url", "", "reference", t.ref);
        reply.put("message", t.status.equals("S") ? "Payment completed" : refusal);
        return reply;
    }

    /** Places an order: on the bank's page (opvisa) or by OTP for a saved or new bank card. */
    private Object purchase(JsonNode r, User me) {
        JsonNode pack = null;
        for (JsonNode p : seed.path("packages")) if (p.path("id").asInt() == num(r, "package_id", 0)) pack = p;
        if (pack == null) return err(-2101, "Unknown package");
        boolean bankPage = "opvisa".equals(str(r, "payment_method"));
        if (!bankPage) {
            String cardId = str(r, "card_id");
            if (cardId != null) {
                if (!me.cards.containsKey(cardId)) return err(-2103, "Card not found");
            } else {
                JsonNode bank = null;
                for (JsonNode k : seed.path("banks")) if (k.path("id").asText().equals(str(r, "bank_id"))) bank = k;
                if (bank == null) return err(-2102, "Choose a bank");
                String number = str(r, "card_no");
                if (bank.path("show_card_number").asText().equals("Y") && (number == null || !number.matches("\\d{12,19}"))
                        || bank.path("show_card_name").asText().equals("Y") && (str(r, "card_name") == null || str(r, "card_name").trim().isEmpty())
                        || bank.path("show_card_date").asText().equals("Y") && (str(r, "card_month") == null || str(r, "card_year") == null)) {
                    return err(-2104, "Card details are missing");
                }
                String id = "C" + (me.cards.size() + 1);
                me.cards.put(id, m("id", id, "bank_name", bank.path("name").asText(),
                        "name", number != null ? "**** " + number.substring(number.length() - 4) : bank.path("name").asText()));
            }
        }
        Txn t = transaction(me, pack.path("duration").asInt(), pack);
        Map<String, Object> reply = ok("status", "S", "auth_site", bankPage ? "BANK" : "OTP",
                "auth_url", bankPage ? base + "pay?ref=" + t.ref : "", "reference", t.ref);
        reply.put("message", "Order placed");
        return reply;
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return null;
    }

    private static Raw page(String html) {
        return new Raw(200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** The bank's page of an opvisa order: it ends at payment_return, where the order is settled. */
    private Object payPage(String ref) {
        Txn t = ref == null ? null : transactions.get(ref);
        if (t == null || t.pack == null) return page("<p>Unknown order.</p>");
        return page("<h3>Bank payment</h3><p>Order " + ref + ": " + t.pack.path("title").asText() + ", " + t.pack.path("price").asInt()
                + " VND</p><p><a href=\"" + base + "payment_return?ref=" + ref + "\">Pay</a></p>");
    }

    private Object paymentReturn(String ref, boolean get) {
        Txn t = ref == null ? null : transactions.get(ref);
        if (t == null) return get ? page("<p>Unknown order.</p>") : err(-2105, "Unknown transaction");
        Map<String, Object> reply = settle(t, "The bank did not approve this payment");
        return get ? page("<p>" + reply.get("message") + "</p>") : reply;
    }

    // ---------------------------------------------------------------- books and keys

    /** The device key of add_key: the XML of CommonUtils.rsaKeyToXml, hex Modulus and Exponent. */
    static PublicKey publicKey(String xml) {
        if (xml == null) return null;
        Matcher mod = Pattern.compile("<Modulus>\\s*([0-9A-Fa-f]+)\\s*</Modulus>").matcher(xml);
        Matcher exp = Pattern.compile("<Exponent>\\s*([0-9A-Fa-f]+)\\s*</Exponent>").matcher(xml);
        if (!mod.find() || !exp.find()) return null;
        try {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(mod.group(1), 16), new BigInteger(exp.group(1), 16)));
        } catch (Exception e) {
            return null;
        }
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The book's EPUB: container, OPF, NCX and one XHTML file per chapter, the XHTML encrypted with the book's key. */
    private byte[] buildEpub(Book b) throws IOException {
        JsonNode s = b.seed;
        String title = xml(b.name());
        StringBuilder manifest = new StringBuilder(), spine = new StringBuilder(), nav = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry e = new ZipEntry("mimetype");
            e.setMethod(ZipEntry.STORED);
            e.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            e.setCrc(crc.getValue());
            zip.putNextEntry(e);
            zip.write(mime);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The first spine item is the cover page, as in most books; the reader shows the cover there.
            manifest.append("<item id=\"cover\" href=\"cover.xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"cover\"/>");
            putEncrypted(zip, b, "cover.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                    + title + "</title></head><body><h1>" + title + "</h1></body></html>");
            int n = 0;
            for (JsonNode ch : s.path("chapters")) {
                n++;
                String name = "chapter" + n + ".xhtml", chapterTitle = xml(ch.path("title").asText());
                manifest.append("<item id=\"c").append(n).append("\" href=\"").append(name).append("\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"c").append(n).append("\"/>");
                nav.append("<navPoint id=\"n").append(n).append("\" playOrder=\"").append(n).append("\"><navLabel><text>").append(chapterTitle)
                        .append("</text></navLabel><content src=\"").append(name).append("\"/></navPoint>");
                StringBuilder html = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>")
                        .append(chapterTitle).append("</title></head><body><h2>").append(chapterTitle).append("</h2>");
                for (String p : ch.path("text").asText().split("\n")) html.append("<p>").append(xml(p)).append("</p>");
                html.append("</body></html>");
                putEncrypted(zip, b, name, html.toString());
            }
            StringBuilder authors = new StringBuilder();
            for (JsonNode a : s.path("authors")) authors.append("<dc:creator>").append(xml(a.asText())).append("</dc:creator>");
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title>" + authors
                    + "<dc:language>en</dc:language><dc:identifier id=\"id\">book-" + b.id + "</dc:identifier></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest>"
                    + "<spine toc=\"ncx\">" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                    + "<head><meta name=\"dtb:uid\" content=\"book-" + b.id + "\"/></head><docTitle><text>" + title + "</text></docTitle>"
                    + "<navMap>" + nav + "</navMap></ncx>");
        }
        return bytes.toByteArray();
    }

    private static void putEncrypted(ZipOutputStream zip, Book b, String name, String html) throws IOException {
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(b.aesKey, "AES"), new IvParameterSpec(b.iv.getBytes(StandardCharsets.UTF_8)));
            zip.putNextEntry(new ZipEntry("OEBPS/" + name));
            zip.write(aes.doFinal(html.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
