// Stands in for the fan-club server's database: an in-memory store seeded from seed.json (content, fans, talk
// rooms, tweets) plus the users, lists, likes, uploads, mails and talk messages that calls add. Callers hold its lock.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the seed JSON from the classpath when no file is given (falling back to a fixed relative
 * path if that resource is absent), then rewrites every string beginning with /media/ into a URL
 * under base before anything reads it. The constructor then builds one User per seed fan and
 * numbers the seed talk messages from 1 with is_delete 0. Later calls read seed sections through
 * arr, obj and find, add users with random tokens and collision-checked ten-character transfer
 * ids, and build every reply on status and ok, which account and page extend.
 */
final class Store {

    /** One account. Talk ids are "user_" + id. */
    static final class User {
        String id, token, transferId, name = "", email, password, description = "", icon = "", tel = "", location;
        String certify = "0";
        int paid, coins, shakes, shares, likes, talks;
        long lastBadMark;
        final Map<String, String> settings = new HashMap<String, String>();
        final Map<Integer, Integer> music = new LinkedHashMap<Integer, Integer>();   // music_id -> orderby
        final Map<Integer, Integer> videos = new LinkedHashMap<Integer, Integer>();  // video_id -> order_by
        final Map<Integer, String> schedules = new LinkedHashMap<Integer, String>(); // schedule id -> added at
        final Map<Integer, JsonObject> media = new LinkedHashMap<Integer, JsonObject>(); // rented or bought films
        final Set<String> read = new HashSet<String>();       // "news:1", "blog:2" ...
        final Map<String, Integer> liked = new HashMap<String, Integer>(); // "like_type:object_id" -> likes
        final Set<String> bought = new HashSet<String>();     // alarm items "type:id"
        final List<String[]> photos = new ArrayList<String[]>(); // {photo_id, url}
        final List<String> history = new ArrayList<String>(); // plays and shares
        final Map<String, Integer> favRooms = new LinkedHashMap<String, Integer>(); // room id -> order_by
    }

    final JsonObject seed;
    final String base;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    final Map<String, String> mails = new HashMap<String, String>();       // address -> last mail
    final Map<String, String> mailCodes = new HashMap<String, String>();   // link code -> "kind:address"
    final Set<String> verified = new HashSet<String>();                     // "kind:address" confirmed
    final Map<String, String[]> telCodes = new HashMap<String, String[]>(); // tel -> {type, code, expiry}
    final Map<String, Integer> likeTotals = new HashMap<String, Integer>(); // "like_type:object_id" -> likes
    final Map<String, Integer> counters = new HashMap<String, Integer>();   // downloads, accesses ...
    final List<JsonObject> received = new ArrayList<JsonObject>();          // feedback, contact mails, receipts
    final Set<String> receipts = new HashSet<String>();                     // purchase tokens of coin receipts granted
    final List<JsonObject> rooms = new ArrayList<JsonObject>();
    final List<JsonObject> messages = new ArrayList<JsonObject>();
    final Map<String, List<Long>> bells = new HashMap<String, List<Long>>(); // sender>recipient -> ring times
    String lastUserId;
    private int nextId = 1000;
    private final SecureRandom random = new SecureRandom();

    Store(String seedFile, String base) {
        this.base = base;
        InputStream found = seedFile == null ? Store.class.getResourceAsStream("/stubs/server/seed.json") : null;
        try (InputStream in = found != null ? found
                : Files.newInputStream(Paths.get(seedFile != null ? seedFile : "stubs/server/stubs/server/seed.json"))) {
            seed = (JsonObject) media(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (JsonElement e : arr("fans")) {
            JsonObject f = e.getAsJsonObject();
            User u = new User();
            u.id = str(f, "id");
            u.name = str(f, "name");
            u.icon = str(f, "icon");
            u.shakes = f.get("shakes").getAsInt();
            u.shares = f.get("shares").getAsInt();
            u.likes = f.get("likes").getAsInt();
            u.talks = f.get("talks").getAsInt();
            users.put(u.id, u);
        }
        JsonObject talk = seed.getAsJsonObject("talk");
        for (JsonElement e : talk.getAsJsonArray("rooms")) {
            rooms.add(e.getAsJsonObject());
        }
        for (JsonElement e : talk.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            m.addProperty("id", String.valueOf(messages.size() + 1));
            m.addProperty("is_delete", 0);
            messages.add(m);
        }
    }

    /** Seed strings starting with /media/ become URLs of files this stand-in serves. */
    private JsonElement media(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                en.setValue(media(en.getValue()));
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, media(a.get(i)));
            }
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().startsWith("/media/")) {
            return new JsonPrimitive(base + e.getAsString().substring(1));
        }
        return e;
    }

    // ---- seed access ----

    JsonArray arr(String key) {
        return seed.getAsJsonArray(key);
    }

    JsonObject obj(String key) {
        return seed.getAsJsonObject(key);
    }

    JsonObject setting() {
        return obj("settings");
    }

    /** The seed item of a list whose idKey equals id, or a "0001" failure. */
    JsonObject find(JsonArray list, String idKey, String id) {
        for (JsonElement e : list) {
            if (str(e.getAsJsonObject(), idKey).equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new BackendServer.Fail("0001");
    }

    String page(String path) {
        JsonObject pages = obj("pages");
        return pages.has(path) ? "<html><body>" + pages.get(path).getAsString() + "</body></html>" : null;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- users ----

    User need(String id) {
        User u = users.get(id);
        if (u == null) {
            throw new IllegalArgumentException("no user " + id);
        }
        return u;
    }

    User newUser(String name) {
        User u = new User();
        u.id = String.valueOf(nextId++);
        u.name = name;
        u.token = token();
        u.transferId = transferId();
        u.coins = setting().get("initial_coins").getAsInt();
        users.put(u.id, u);
        lastUserId = u.id;
        return u;
    }

    String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private String transferId() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 10; i++) { // the app refuses transfer IDs under 10 characters
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            if (byTransferId(sb.toString()) == null) {
                return sb.toString();
            }
        }
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (email != null && email.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    User byTransferId(String id) {
        for (User u : users.values()) {
            if (id.equalsIgnoreCase(String.valueOf(u.transferId))) {
                return u;
            }
        }
        return null;
    }

    boolean ngWord(String text) {
        for (JsonElement w : setting().getAsJsonArray("ng_words")) {
            if (text.toLowerCase().contains(w.getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** Records a mail to an address; a link in it confirms kind ("email" or "reset") for that address. */
    void mail(String to, String text, String kind) {
        String body = text;
        if (kind != null) {
            String code = token();
            mailCodes.put(code, kind + ":" + to);
            body += "\n" + base + "user/confirm?code=" + code;
        }
        mails.put(to, body);
    }

    /** Saves an uploaded base64 image (a data: URL or bare base64) and returns its URL. */
    String upload(String data, String name) {
        String b64 = data.contains(",") ? data.substring(data.indexOf(',') + 1) : data;
        String file = name + "_" + Long.toHexString(random.nextLong() & 0xffffffL) + (data.startsWith("data:image/png") ? ".png" : ".jpg");
        uploads.put(file, Base64.getMimeDecoder().decode(b64));
        return base + "media/" + file;
    }

    void count(String key) {
        counters.merge(key, 1, Integer::sum);
    }

    // ---- replies ----

    static JsonObject status(String status) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", "");
        return o;
    }

    /** A "0200" reply with the fields every screen and DataLoader/DownloadTask read. */
    JsonObject ok(User u) {
        JsonObject a = obj("artist");
        JsonObject o = status("0200");
        o.addProperty("version", setting().get("version").getAsInt());
        o.addProperty("top_img_version", str(setting(), "top_img_version"));
        o.addProperty("top_img_url", str(a, "top_img_url"));
        o.addProperty("artist_name", str(a, "artist_name"));
        o.addProperty("artist_image", str(a, "artist_image"));
        o.addProperty("artist_thumb_url", str(a, "artist_thumb_url"));
        o.add("artist_latitude", a.get("latitude"));
        o.add("artist_longitude", a.get("longitude"));
        o.addProperty("contact_email", str(a, "contact_email"));
        o.addProperty("free_time", setting().get("free_time").getAsInt());
        o.addProperty("payment_status", u == null ? 0 : u.paid);
        o.addProperty("payment_status_phase3", u == null ? 0 : u.paid);
        o.addProperty("user_certify_status", u == null ? "0" : u.certify);
        o.addProperty("user_certified_tel", u == null ? "" : u.tel);
        if (u != null) {
            o.addProperty("user_email", u.email == null ? "" : u.email);
            o.addProperty("user_coin_num", u.coins);
            o.addProperty("login_user_name", u.name);
            o.addProperty("user_transfer_id", u.transferId);
        }
        return o;
    }

    /** ok() plus the ids the app stores after registering, signing in or moving data. */
    JsonObject account(User u) {
        JsonObject o = ok(u);
        o.addProperty("user_id", u.id);
        o.addProperty("user_token", u.token);
        o.addProperty("transfer_id", u.transferId);
        return o;
    }

    /** The slice offset..offset+limit of a list (offset and limit from the call, limit 20 by default). */
    static JsonArray page(List<JsonObject> all, BackendServer.Req q) {
        JsonArray a = new JsonArray();
        int from = Math.max(0, q.i("offset", 0));
        int limit = q.i("limit", 20);
        for (int i = from; i < all.size() && i < from + (limit <= 0 ? 20 : limit); i++) {
            a.add(all.get(i));
        }
        return a;
    }

    /** Copies of a seed list, newest first by a date key when one is given. */
    List<JsonObject> copies(String key, final String dateKey) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : arr(key)) {
            list.add(e.getAsJsonObject().deepCopy());
        }
        if (dateKey != null) {
            list.sort(Comparator.comparing((JsonObject o) -> str(o, dateKey)).reversed());
        }
        return list;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A time as the app reads the server's rental and purchase dates: Japan time (GMT+09:00). */
    static String time(long millis, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT+09:00"));
        return f.format(new Date(millis));
    }

    // ---- talk ----

    JsonObject room(String id) {
        for (JsonObject r : rooms) {
            if (str(r, "id").equals(id)) {
                return r;
            }
        }
        return null;
    }

    /** Display name and icon of a talk id ("user_5", "artist_1"). */
    String[] who(String talkId) {
        if (talkId.startsWith("user_")) {
            User u = users.get(talkId.substring(5));
            return u == null ? new String[] {"", ""} : new String[] {u.name, u.icon};
        }
        if (talkId.equals("artist_" + obj("artist").get("artist_id").getAsInt())) {
            return new String[] {str(obj("artist"), "artist_name"), str(obj("artist"), "artist_image")};
        }
        for (JsonElement f : arr("friends")) {
            if (talkId.equals("artist_" + str(f.getAsJsonObject(), "artist_id"))) {
                return new String[] {str(f.getAsJsonObject(), "name"), str(f.getAsJsonObject(), "image")};
            }
        }
        return new String[] {"", ""};
    }

    List<JsonObject> roomMessages(String roomId) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject m : messages) {
            if (str(m, "room_id").equals(roomId) && m.get("is_delete").getAsInt() == 0) {
                list.add(m);
            }
        }
        return list;
    }
}
