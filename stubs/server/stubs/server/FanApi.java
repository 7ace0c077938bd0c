// Stands in for the fan-club server's API: one handler per "area/action" path the app sends to MATConfig.URL,
// answering from the Store in the JSON shapes of the app's response/* and dto/* classes.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import stubs.server.BackendServer.Api;
import stubs.server.BackendServer.Fail;
import stubs.server.BackendServer.Req;
import stubs.server.Store.User;

final class FanApi {

    private static final long RENTAL_MILLIS = 48L * 3600 * 1000;
    /** What a like costs, as the app charges it (view.PurchaseView). */
    private static final int LIKE_COINS = 10;
    private final Store s;
    private final Map<String, Api> m;

    private FanApi(Map<String, Api> m, Store s) {
        this.m = m;
        this.s = s;
    }

    static void register(Map<String, Api> m, Store s) {
        FanApi f = new FanApi(m, s);
        f.users();
        f.account();
        f.content();
        f.media();
        f.alarm();
        f.misc();
    }

    private static Fail fail(String status) {
        return new Fail(status);
    }

    private static JsonObject put(JsonObject o, String key, JsonElement v) {
        o.add(key, v);
        return o;
    }

    private static JsonObject put(JsonObject o, String key, Object v) {
        if (v instanceof Number) {
            o.addProperty(key, (Number) v);
        } else {
            o.addProperty(key, v == null ? "" : String.valueOf(v));
        }
        return o;
    }

    private static JsonArray arr(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String[] ids(String csv) {
        return csv.trim().isEmpty() ? new String[0] : csv.split(",");
    }

    private static JsonArray sortParam(Req q) {
        return JsonParser.parseString(q.s("sort")).getAsJsonArray();
    }

    // ---- sign-up, sign-in, mails ----

    private void users() {
        m.put("user/regist", q -> {
            String email = q.s("email");
            String name = q.s("user_name").isEmpty() ? email : q.s("user_name");
            if (s.ngWord(name)) {
                throw fail("0013");
            }
            User old = s.byEmail(email);
            if (old != null && !q.s("facebook_token").isEmpty()) {
                return s.account(old);
            }
            if (old != null) {
                throw fail("0006");
            }
            if (name.trim().isEmpty()) {
                throw fail("0003");
            }
            User u = s.newUser(name);
            if (!email.isEmpty()) {
                u.email = email;
                u.password = q.s("password").isEmpty() ? null : q.s("password");
            }
            return s.account(u);
        });
        m.put("user/login", q -> {
            User u = s.byEmail(q.s("username"));
            if (u == null) {
                throw fail("0002");
            }
            if (u.password == null || !u.password.equals(q.s("password"))) {
                throw fail("0005");
            }
            return s.account(u);
        });
        m.put("user/send_mail", q -> {
            if (s.byEmail(q.s("email")) != null) {
                throw fail("0006");
            }
            s.mail(q.s("email"), "Open the link below to confirm your address.", "email");
            return s.ok(null);
        });
        m.put("user/verify_status", q -> put(s.ok(null), "verify_email_status", s.verified.contains("email:" + q.s("email")) ? 2 : 1));
        m.put("user/confirm", q -> {
            String kind = s.mailCodes.remove(q.s("code"));
            if (kind == null) {
                throw fail("0001");
            }
            s.verified.add(kind);
            return s.ok(null);
        });
        m.put("user/mail_for_forget_password", q -> {
            if (s.byEmail(q.s("email")) == null) {
                throw fail("0018");
            }
            s.verified.remove("reset:" + q.s("email"));
            s.mail(q.s("email"), "Open the link below to reset your password.", "reset");
            return s.ok(null);
        });
        m.put("user/forget_password_verify_status", q -> put(s.ok(null), "verify_status", s.verified.contains("reset:" + q.s("email")) ? 1 : 0));
        m.put("user/reset_password", q -> {
            User u = s.byEmail(q.s("email"));
            if (u == null) {
                throw fail("0002");
            }
            if (q.s("password").isEmpty()) {
                throw fail("0003");
            }
            if (!s.verified.remove("reset:" + q.s("email"))) {
                throw fail("0007");
            }
            u.password = q.s("password");
            u.token = s.token();
            return s.account(u);
        });
        m.put("user/forget_transfer_id", q -> {
            User u = s.byEmail(q.s("email"));
            if (u == null) {
                throw fail("0018");
            }
            s.mail(u.email, "Your transfer ID is " + u.transferId, null);
            return s.ok(null);
        });
    }

    // ---- the signed-in user's account ----

    private void account() {
        m.put("account/top", q -> top(q.user(), q.user()));
        m.put("account/user_profile", q -> {
            User who = s.users.get(q.s("profile_user_id"));
            if (who == null) {
                throw fail("0002");
            }
            return top(q.user(), who);
        });
        m.put("account/bind_email", q -> email(q, q.s("email"), "0016"));
        m.put("account/update_email", q -> email(q, q.s("new_email"), "0006"));
        m.put("account/email", q -> put(s.ok(q.user()), "email", q.user().email));
        m.put("account/password", q -> put(s.ok(q.user()), "has_password", q.user().password == null ? 0 : 1));
        m.put("account/update_password", q -> {
            User u = q.user();
            if (u.password != null && !u.password.equals(q.s("pre_password"))) {
                throw fail("0005");
            }
            if (q.s("new_password").isEmpty()) {
                throw fail("0003");
            }
            u.password = q.s("new_password");
            return s.ok(u);
        });
        m.put("account/setting", q -> {
            JsonObject o = put(s.ok(q.user()), "push_set", q.user().settings.getOrDefault("1", "1"));
            q.user().settings.forEach((k, v) -> o.addProperty("setting_" + k, v));
            return o;
        });
        m.put("account/update_setting", q -> {
            q.user().settings.put(q.s("change_type"), q.s("change_value"));
            return s.ok(q.user());
        });
        m.put("account/update_username", q -> {
            String name = q.s("user_name").trim();
            if (name.isEmpty()) {
                throw fail("0003");
            }
            if (s.ngWord(name)) {
                throw fail("0013");
            }
            q.user().name = name;
            return s.ok(q.user());
        });
        m.put("account/update_description", q -> {
            if (s.ngWord(q.s("description"))) {
                throw fail("0013");
            }
            q.user().description = q.s("description");
            return put(s.ok(q.user()), "description", q.user().description);
        });
        m.put("user/save_user_image", q -> {
            User u = q.user();
            u.icon = s.upload(q.s("stream"), "icon_" + u.id);
            return put(s.ok(u), "icon", u.icon);
        });
        m.put("account/upload_photo", q -> {
            User u = q.user();
            if (u.photos.size() >= 4) {
                throw fail("0007");
            }
            String[] p = {String.valueOf(u.photos.size() + 1) + s.token().substring(0, 4), s.upload(q.s("stream"), "photo_" + u.id)};
            u.photos.add(p);
            return put(put(s.ok(u), "photo_id", p[0]), "photo_url", p[1]);
        });
        m.put("account/update_photo", q -> {
            String[] p = photo(q.user(), q.s("photo_id"));
            p[1] = s.upload(q.s("stream"), "photo_" + q.user().id);
            return put(put(s.ok(q.user()), "photo_id", p[0]), "photo_url", p[1]);
        });
        m.put("account/remove_photo", q -> {
            q.user().photos.remove(photo(q.user(), q.s("photo_id")));
            return s.ok(q.user());
        });
        m.put("account/check_transfer_id", q -> {
            if (s.byTransferId(q.s("transfer_id")) == null) {
                throw fail("0012");
            }
            return s.ok(q.u);
        });
        m.put("account/move_data", q -> {
            User old = s.byTransferId(q.s("transfer_id"));
            if (old == null) {
                throw fail("0002");
            }
            old.token = s.token();
            return s.account(old);
        });
        m.put("account/send_tel", q -> {
            String tel = q.s("tel"), type = q.s("type");
            if (!tel.matches("\\+?[0-9]{8,15}")) {
                throw fail("1007");
            }
            User owner = byTel(tel);
            if (type.endsWith("_regist") || type.equals("app_update_tel")) {
                if (owner != null && owner != q.u) {
                    throw fail("1001");
                }
            } else if (type.endsWith("_transfer")) {
                if (owner == null) {
                    throw fail("1002");
                }
            } else {
                throw fail("1005");
            }
            String code = String.valueOf(100000 + (int) (Math.random() * 900000));
            s.telCodes.put(tel, new String[] {type, code, String.valueOf(System.currentTimeMillis() + 5 * 60 * 1000)});
            return s.ok(q.u);
        });
        m.put("account/certify_code", q -> {
            String tel = q.s("tel");
            String[] sent = s.telCodes.get(tel);
            if (sent == null || !sent[0].equals(q.s("type"))) {
                throw fail("1003");
            }
            if (System.currentTimeMillis() > Long.parseLong(sent[2])) {
                throw fail("1004");
            }
            if (!sent[1].equals(q.s("code"))) {
                throw fail("1006");
            }
            s.telCodes.remove(tel);
            User owner = byTel(tel);
            if (sent[0].endsWith("_transfer")) {
                if (owner == null) {
                    throw fail("1002");
                }
                owner.token = s.token();
                return s.account(owner);
            }
            User u = q.user();
            if (owner != null && owner != u) {
                throw fail("1001");
            }
            u.tel = tel;
            u.certify = "1";
            return s.account(u);
        });
    }

    private User byTel(String tel) {
        for (User u : s.users.values()) {
            if (tel.equals(u.tel) && "1".equals(u.certify)) {
                return u;
            }
        }
        return null;
    }

    private JsonObject email(Req q, String email, String inUse) {
        User other = s.byEmail(email);
        if (other != null && other != q.user()) {
            throw fail(inUse);
        }
        if (email.trim().isEmpty()) {
            throw fail("0003");
        }
        q.user().email = email;
        return s.ok(q.user());
    }

    private String[] photo(User u, String id) {
        for (String[] p : u.photos) {
            if (p[0].equals(id)) {
                return p;
            }
        }
        throw fail("0001");
    }

    private static int level(int n, int step) {
        return Math.min(5, 1 + n / step);
    }

    /** account/top and account/user_profile: who's profile as seen by viewer. */
    private JsonObject top(User viewer, User who) {
        JsonObject o = s.ok(viewer);
        put(o, "user_name", who.name);
        put(o, "icon", who.icon);
        put(o, "description", who.description);
        put(o, "is_pay", who.paid == 1 ? "1" : "0");
        put(o, "other_artist_id", "");
        put(o, "other_artist_name", "");
        put(o, "other_artist_image", "");
        JsonArray photos = new JsonArray();
        for (String[] p : who.photos) {
            photos.add(put(put(new JsonObject(), "photo_id", p[0]), "photo_url", p[1]));
        }
        o.add("photo_list", photos);
        JsonObject level = new JsonObject();
        put(level, "user_talk_level", level(who.talks, 20));
        put(level, "user_shake_level", level(who.shakes, 500));
        put(level, "user_share_level", level(who.shares, 10));
        put(level, "user_like_level", level(who.likes, 20));
        put(level, "user_purchase_level", who.paid == 1 ? 2 : 1);
        put(level, "level_total", level(who.talks, 20) + level(who.shakes, 500) + level(who.shares, 10) + level(who.likes, 20));
        o.add("level", level);
        JsonObject total = new JsonObject();
        put(total, "user_coin_total", who.coins);
        put(total, "user_talk_total", who.talks);
        put(total, "user_shake_total", who.shakes);
        put(total, "user_share_total", who.shares);
        put(total, "user_like_total", who.likes);
        put(total, "user_purchase_days", who.paid == 1 ? 1 : 0);
        o.add("total", total);
        JsonArray rooms = new JsonArray();
        for (JsonObject r : s.rooms) {
            if (Store.str(r, "owner_id").equals("user_" + who.id)) {
                rooms.add(put(put(new JsonObject(), "room_id", Store.str(r, "id")), "room_name", Store.str(r, "name")));
            }
        }
        o.add("user_valid_room_ids", rooms);
        return o;
    }

    // ---- news, schedules, blogs, photobooks, map, profile ----

    private List<JsonObject> readList(String key, String dateKey, String idKey, String kind, User u) {
        List<JsonObject> list = s.copies(key, dateKey);
        for (JsonObject o : list) {
            put(o, "is_read", u != null && u.read.contains(kind + ":" + Store.str(o, idKey)) ? 1 : 0);
        }
        return list;
    }

    private void content() {
        m.put("news/news_top", q -> put(s.ok(q.u), "news", Store.page(readList("news", "begin_at", "news_id", "news", q.u), q)));
        m.put("news/news_detail", q -> {
            JsonObject n = s.find(s.arr("news"), "news_id", q.s("news_id"));
            if (q.u != null) {
                q.u.read.add("news:" + q.s("news_id"));
            }
            return put(s.ok(q.u), "news", n);
        });
        m.put("schedule/index", q -> {
            List<JsonObject> list = readList("schedules", "show_at", "artist_schedule_id", "schedule", q.u);
            list.forEach(o -> o.remove("tickets"));
            return put(s.ok(q.u), "artist_schedule_list", Store.page(list, q));
        });
        m.put("schedule/my_schedule_list", q -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject o : s.copies("schedules", "show_at")) {
                if (q.user().schedules.containsKey(o.get("artist_schedule_id").getAsInt())) {
                    o.remove("tickets");
                    list.add(put(o, "datetime", Store.str(o, "show_at")));
                }
            }
            return put(s.ok(q.u), "artist_schedule_list", Store.page(list, q));
        });
        m.put("schedule/add_to_my_schedule", q -> {
            s.find(s.arr("schedules"), "artist_schedule_id", q.s("artist_schedule_id"));
            q.user().schedules.put(q.i("artist_schedule_id", 0), Store.now());
            return s.ok(q.u);
        });
        m.put("schedule/remove_my_schedule", q -> {
            for (String id : ids(q.s("artist_schedule_ids"))) {
                q.user().schedules.remove(Integer.valueOf(id.trim()));
            }
            return s.ok(q.u);
        });
        m.put("schedule/schedule_detail", q -> {
            JsonObject sc = s.find(s.arr("schedules"), "artist_schedule_id", q.s("artist_schedule_id"));
            JsonObject o = s.ok(q.u);
            for (String k : new String[] {"artist_schedule_id", "title", "place", "show_at", "image", "detail", "share_flag"}) {
                o.add(k, sc.get(k));
            }
            put(o, "ticket", sc.getAsJsonArray("tickets").size());
            put(o, "can_add_schedule", q.u != null && !q.u.schedules.containsKey(q.i("artist_schedule_id", 0)) ? 1 : 0);
            if (q.u != null) {
                q.u.read.add("schedule:" + q.s("artist_schedule_id"));
            }
            return o;
        });
        m.put("schedule/ticket", q -> put(s.ok(q.u), "ticket", s.find(s.arr("schedules"), "artist_schedule_id", q.s("schedule_id")).get("tickets")));
        m.put("schedule/access_ticket_site", q -> {
            s.count("ticket_site:" + q.s("ticket_site_id"));
            return s.ok(q.u);
        });
        m.put("schedule/active", q -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : s.arr("schedules")) {
                JsonObject sc = e.getAsJsonObject(), o = new JsonObject();
                o.add("schedule_id", sc.get("artist_schedule_id"));
                for (String k : new String[] {"latitude", "longitude", "start_time", "end_time"}) {
                    o.add(k, sc.get(k));
                }
                list.add(o);
            }
            JsonObject time = put(put(put(new JsonObject(), "gps_check_seconds", 60), "point_to_server_seconds", 300), "valid_check_seconds", 1);
            return put(put(s.ok(q.u), "schedule_list", list), "server_time", time);
        });
        m.put("schedule/point", q -> {
            s.received.add(put(put(new JsonObject(), "kind", "point:" + q.user().id), "values", q.s("values")));
            return s.ok(q.u);
        });
        m.put("blog/top", q -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject b : s.copies("blogs", "begin_at")) {
                list.add(blog(b, q.u));
            }
            return put(s.ok(q.u), "blog_list", Store.page(list, q));
        });
        m.put("blog/detail", q -> {
            JsonObject b = blog(s.find(s.arr("blogs"), "blog_id", q.s("blog_id")).deepCopy(), q.u);
            if (q.u != null) {
                q.u.read.add("blog:" + q.s("blog_id"));
            }
            return put(s.ok(q.u), "detail", b);
        });
        m.put("like/add", q -> {
            User u = q.user();
            int n = q.i("like_num", 0);
            String type = q.s("like_type"), key = type + ":" + q.s("object_id");
            if (type.equals("1")) {
                s.find(s.arr("blogs"), "blog_id", q.s("object_id"));
            } else if (type.equals("2")) {
                s.find(s.arr("photobooks"), "photobook_id", q.s("object_id"));
            } else {
                throw fail("0001");
            }
            if (n < 1) {
                throw fail("0001");
            }
            if (u.coins < n * LIKE_COINS) {
                throw fail("0014");
            }
            u.coins -= n * LIKE_COINS;
            u.likes += n;
            u.liked.merge(key, n, Integer::sum);
            s.likeTotals.merge(key, n, Integer::sum);
            return put(put(s.ok(u), "user_like_num", u.liked.get(key)), "object_like_num", s.likeTotals.get(key));
        });
        m.put("photobook/top", q -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject p : s.copies("photobooks", "created_at")) {
                list.add(piece(p, false, q.u));
            }
            return put(s.ok(q.u), "photobook", Store.page(list, q));
        });
        m.put("photobook/detail", q -> {
            List<JsonObject> all = s.copies("photobooks", "created_at");
            JsonArray ids = new JsonArray();
            int at = -1;
            for (int i = 0; i < all.size(); i++) {
                ids.add(put(new JsonObject(), "photobook_id", all.get(i).get("photobook_id")));
                at = Store.str(all.get(i), "photobook_id").equals(q.s("photobook_id")) ? i : at;
            }
            if (at < 0) {
                throw fail("0001");
            }
            JsonObject d = new JsonObject();
            d.add("photobook_ids", ids);
            d.add("current_photobook", piece(all.get(at), true, q.u));
            d.add("prev_photobook", at > 0 ? piece(all.get(at - 1), true, q.u) : null);
            d.add("next_photobook", at + 1 < all.size() ? piece(all.get(at + 1), true, q.u) : null);
            put(d, "user_coin", q.u == null ? 0 : q.u.coins);
            return put(s.ok(q.u), "photobook_detail", d);
        });
        // PhotoBookCommentFragment shows this page in a WebView: the comments, newest first, and a form that posts one.
        m.put("photobook/comment_list", q -> {
            JsonObject p = s.find(s.arr("photobooks"), "photobook_id", q.s("photobook_id"));
            JsonArray comments = p.getAsJsonArray("comments");
            if (!q.s("content").trim().isEmpty()) {
                if (s.ngWord(q.s("content"))) {
                    throw fail("0013");
                }
                JsonObject c = put(put(new JsonObject(), "user_id", q.user().id), "content", q.s("content").trim());
                comments.add(put(c, "created_at", Store.now()));
            }
            StringBuilder h = new StringBuilder("<html><body><h3>Comments (").append(comments.size()).append(")</h3><ul>");
            for (int i = comments.size() - 1; i >= 0; i--) {
                JsonObject c = comments.get(i).getAsJsonObject();
                h.append("<li><b>").append(html(s.who("user_" + Store.str(c, "user_id"))[0])).append("</b> ")
                    .append(html(Store.str(c, "content"))).append(" <small>").append(Store.str(c, "created_at")).append("</small></li>");
            }
            h.append("</ul><form method=\"post\" action=\"comment_list\">");
            for (String k : new String[] {"artist_id", "user_id", "user_token", "photobook_id"}) {
                h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(html(q.s(k))).append("\">");
            }
            h.append("<input type=\"text\" name=\"content\"><input type=\"submit\" value=\"Send\"></form></body></html>");
            return put(new JsonObject(), "_html", h.toString());
        });
        m.put("map/artist_friend", q -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : s.arr("friends")) {
                JsonObject f = e.getAsJsonObject(), o = new JsonObject();
                for (String k : new String[] {"artist_id", "image", "latitude", "longitude"}) {
                    o.add(k, f.get(k));
                }
                list.add(o);
            }
            return put(s.ok(q.u), "friend_list", list);
        });
        m.put("map/friend_detail", q -> put(s.ok(q.u), "friend_detail", s.find(s.arr("friends"), "artist_id", q.s("friend_id"))));
        m.put("map/artist_spot", q -> {
            JsonArray list = s.arr("spots").deepCopy();
            // The lives are on the map too: category 6, with the schedule's id as the spot id.
            for (JsonElement e : s.arr("schedules")) {
                JsonObject sc = e.getAsJsonObject(), o = put(new JsonObject(), "category_id", 6);
                o.add("spot_id", sc.get("artist_schedule_id"));
                o.add("spot_name", sc.get("title"));
                o.add("latitude", sc.get("latitude"));
                o.add("longitude", sc.get("longitude"));
                list.add(o);
            }
            return put(s.ok(q.u), "spot_list", list);
        });
        m.put("map/spot_detail", q -> put(s.ok(q.u), "spot_detail", s.find(s.arr("spots"), "spot_id", q.s("spot_id"))));
        m.put("profile/top", q -> {
            JsonObject a = s.obj("artist"), o = new JsonObject();
            for (String k : new String[] {"artist_name", "days", "share", "youtube_url", "sound_cloud_url", "website_url", "wikipedia_url", "detail"}) {
                o.add(k, a.get(k));
            }
            int shakes = 0, likes = 0;
            for (User u : s.users.values()) {
                shakes += u.shakes;
                likes += u.likes;
            }
            put(o, "image", Store.str(a, "artist_image"));
            put(o, "fans_count", String.valueOf(s.users.size()));
            put(o, "shake_num", String.valueOf(shakes));
            put(o, "like_total", String.valueOf(likes));
            return put(s.ok(q.u), "artist", o);
        });
        m.put("profile/discography_list", q -> put(s.ok(q.u), "discography", s.arr("discography")));
        m.put("profile/discography_detail", q -> put(s.ok(q.u), "discography", s.find(s.arr("discography"), "discography_id", q.s("discography_id"))));
    }

    private JsonObject blog(JsonObject b, User u) {
        String key = "1:" + Store.str(b, "blog_id");
        put(b, "is_read", u != null && u.read.contains("blog:" + Store.str(b, "blog_id")) ? 1 : 0);
        put(b, "like_num", String.valueOf(s.likeTotals.getOrDefault(key, 0)));
        put(b, "user_like_num", String.valueOf(u == null ? 0 : u.liked.getOrDefault(key, 0)));
        return put(b, "user_coin", u == null ? 0 : u.coins);
    }

    private JsonObject piece(JsonObject p, boolean detail, User u) {
        String key = "2:" + Store.str(p, "photobook_id");
        JsonObject o = new JsonObject();
        for (String k : new String[] {"photobook_id", "image_url", "thumb_url"}) {
            o.add(k, p.get(k));
        }
        put(o, "comment_total", p.getAsJsonArray("comments").size());
        put(o, "like_total", s.likeTotals.getOrDefault(key, 0));
        if (detail) {
            put(o, "artist_id", s.obj("artist").get("artist_id").getAsInt());
            put(o, "delete_flag", 0);
            put(o, "user_coin", u == null ? 0 : u.coins);
            put(o, "user_like_num", u == null ? 0 : u.liked.getOrDefault(key, 0));
            o.add("created_at", p.get("created_at"));
            o.add("updated_at", p.get("created_at"));
        }
        return o;
    }

    // ---- music, radio, videos, films ----

    private JsonObject track(JsonObject t, User u) {
        JsonObject o = t.deepCopy();
        Integer order = u == null ? null : u.music.get(t.get("music_id").getAsInt());
        put(o, "is_collected", order == null ? 0 : 1);
        return put(o, "orderby", order == null ? 0 : order);
    }

    private static int next(Map<Integer, Integer> orders) {
        return orders.values().stream().max(Integer::compare).orElse(0) + 1;
    }

    private void media() {
        m.put("music/music_top", q -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject a : s.copies("albums", null)) {
                if (q.i("music_category_id", 0) <= 0 || a.get("music_category_id").getAsInt() == q.i("music_category_id", 0)) {
                    int n = 0;
                    for (JsonElement t : s.arr("tracks")) {
                        n += t.getAsJsonObject().get("album_id").equals(a.get("album_id")) ? 1 : 0;
                    }
                    list.add(put(a, "count", n));
                }
            }
            return put(s.ok(q.u), "album_list", Store.page(list, q));
        });
        m.put("music/music_album_top", q -> {
            JsonObject a = s.find(s.arr("albums"), "album_id", q.s("album_id"));
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement t : s.arr("tracks")) {
                if (t.getAsJsonObject().get("album_id").equals(a.get("album_id"))) {
                    list.add(track(t.getAsJsonObject(), q.u));
                }
            }
            JsonObject o = put(put(s.ok(q.u), "album_name", Store.str(a, "title")), "album_image", Store.str(a, "image"));
            return put(o, "album_music_list", Store.page(list, q));
        });
        m.put("music/my_music_list", q -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (Integer id : q.user().music.keySet()) {
                list.add(track(s.find(s.arr("tracks"), "music_id", String.valueOf(id)), q.u));
            }
            list.sort(Comparator.comparingInt(o -> o.get("orderby").getAsInt()));
            JsonObject cat = put(put(new JsonObject(), "title", "My list"), "image", Store.str(s.obj("artist"), "artist_image"));
            return put(put(s.ok(q.u), "category", cat), "music_list", Store.page(list, q));
        });
        m.put("music/recommended_music", q -> {
            JsonObject r = s.obj("recommended");
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement id : r.getAsJsonArray("music_ids")) {
                list.add(track(s.find(s.arr("tracks"), "music_id", id.getAsString()), q.u));
            }
            JsonObject cat = put(put(new JsonObject(), "title", Store.str(r, "title")), "image", Store.str(r, "image"));
            return put(put(s.ok(q.u), "category", cat), "music_list", Store.page(list, q));
        });
        m.put("music/play_music", q -> {
            JsonObject t = track(s.find(s.arr("tracks"), "music_id", q.s("music_id")), q.u);
            JsonObject o = put(s.ok(q.u), "is_collected", t.get("is_collected").getAsInt());
            return put(put(o, "music_lyc", Store.str(t, "music_lyc")), "music_image", Store.str(t, "music_image"));
        });
        m.put("music/collect_music", q -> {
            s.find(s.arr("tracks"), "music_id", q.s("music_id"));
            q.user().music.putIfAbsent(q.i("music_id", 0), next(q.user().music));
            return s.ok(q.u);
        });
        m.put("music/delete_from_my_music_list", q -> {
            for (String id : ids(q.s("music_ids"))) {
                q.user().music.remove(Integer.valueOf(id.trim()));
            }
            return s.ok(q.u);
        });
        m.put("music/sort_my_music_list", q -> {
            for (JsonElement e : sortParam(q)) {
                q.user().music.replace(e.getAsJsonObject().get("music_id").getAsInt(), e.getAsJsonObject().get("orderby").getAsInt());
            }
            return s.ok(q.u);
        });
        m.put("music/add_music_play_history", q -> history(q, "music:" + s.find(s.arr("tracks"), "music_id", q.s("music_id")).get("music_id")));
        m.put("radio/index", q -> {
            List<JsonObject> list = readList("radios", "show_at", "radio_id", "radio", q.u);
            if (q.s("sort").equals("asc")) {
                list.sort(Comparator.comparing(o -> Store.str(o, "show_at")));
            }
            return put(s.ok(q.u), "artist_radio_list", Store.page(list, q));
        });
        m.put("radio/add_radio_play_history", q -> {
            s.find(s.arr("radios"), "radio_id", q.s("radio_id"));
            q.user().read.add("radio:" + q.s("radio_id"));
            return history(q, "radio:" + q.s("radio_id"));
        });
        m.put("video/top", q -> {
            List<JsonObject> list = s.copies("videos", null);
            list.forEach(v -> put(v, "collect_flag", q.u != null && q.u.videos.containsKey(v.get("video_id").getAsInt()) ? 1 : 0));
            return put(s.ok(q.u), "video_list", Store.page(list, q));
        });
        m.put("video/user_video_collect", q -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            q.user().videos.forEach((id, order) -> list.add(put(s.find(s.arr("videos"), "video_id", String.valueOf(id)).deepCopy(), "order_by", order)));
            list.sort(Comparator.comparingInt(o -> o.get("order_by").getAsInt()));
            return put(s.ok(q.u), "video_list", Store.page(list, q));
        });
        m.put("video/add_video_collect", q -> {
            s.find(s.arr("videos"), "video_id", q.s("video_id"));
            q.user().videos.putIfAbsent(q.i("video_id", 0), next(q.user().videos));
            return s.ok(q.u);
        });
        m.put("video/remove_video_collect", q -> {
            q.user().videos.remove(q.i("video_id", 0));
            return s.ok(q.u);
        });
        m.put("video/sort_user_video_list", q -> {
            for (JsonElement e : sortParam(q)) {
                q.user().videos.replace(e.getAsJsonObject().get("video_id").getAsInt(), e.getAsJsonObject().get("order_by").getAsInt());
            }
            return s.ok(q.u);
        });
        m.put("video/add_video_play_history", q -> history(q, "video:" + q.s("video_id")));
        m.put("video/detail", q -> put(s.ok(q.u), "video_url", Store.str(s.find(s.arr("videos"), "video_id", q.s("video_id")), "video_url")));
        m.put("videoplayer/top", q -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonElement f : s.arr("videoplayer")) {
                list.add(film(f.getAsJsonObject(), q.u, false));
            }
            return put(put(s.ok(q.u), "video_player", Store.page(list, q)), "user_coin", q.u == null ? 0 : q.u.coins);
        });
        m.put("videoplayer/user_video", q -> {
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (Integer id : q.user().media.keySet()) {
                JsonObject o = film(s.find(s.arr("videoplayer"), "media_id", String.valueOf(id)), q.u, false);
                put(o, "purchase_time", Store.str(q.u.media.get(id), "purchase_time"));
                list.add(put(o, "order_by", q.u.media.get(id).get("order_by").getAsInt()));
            }
            list.sort(Comparator.comparingInt(o -> o.get("order_by").getAsInt()));
            return put(put(s.ok(q.u), "user_video", Store.page(list, q)), "user_coin", q.u.coins);
        });
        m.put("videoplayer/detail", q -> {
            JsonObject o = film(s.find(s.arr("videoplayer"), "media_id", q.s("media_id")), q.u, true);
            return put(put(s.ok(q.u), "video_player_detail", o), "user_coin", q.u == null ? 0 : q.u.coins);
        });
        m.put("videoplayer/purchase", q -> {
            User u = q.user();
            JsonObject f = s.find(s.arr("videoplayer"), "media_id", q.s("media_id"));
            int type = q.i("purchase_type", 0);
            if (type != 1 && type != 2 || f.get(type == 1 ? "rent_flag" : "purchase_flag").getAsInt() != 1) {
                throw fail("0001");
            }
            JsonObject had = u.media.get(f.get("media_id").getAsInt());
            if (had != null && had.get("purchase_type").getAsInt() == 2) {
                throw fail("0001");
            }
            int cost = f.get(type == 1 ? "rent_coin" : "purchase_coin").getAsInt();
            if (u.coins < cost) {
                throw fail("0014");
            }
            u.coins -= cost;
            int id = f.get("media_id").getAsInt();
            long until = System.currentTimeMillis() + RENTAL_MILLIS;
            JsonObject p = u.media.getOrDefault(id, put(new JsonObject(), "order_by", u.media.size() + 1));
            put(p, "purchase_type", type);
            put(p, "expires", type == 1 ? until : 0L);
            put(p, "purchase_date", type == 1 ? Store.time(until, "yyyy-MM-dd HH:mm") : Store.time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"));
            put(p, "purchase_time", type == 1 ? Store.time(until, "yyyy-MM-dd HH:mm:ss") : Store.time(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
            u.media.put(id, p);
            return s.ok(u);
        });
        m.put("videoplayer/play", q -> {
            JsonObject p = q.user().media.get(q.i("media_id", 0));
            int status = 0;
            if (p != null && p.get("purchase_type").getAsInt() == 1 && p.get("expires").getAsLong() < System.currentTimeMillis()) {
                q.u.media.remove(q.i("media_id", 0));
                status = 1;
            } else if (p != null) {
                status = 2;
            }
            return put(s.ok(q.u), "expire_status", status);
        });
        m.put("videoplayer/play_history", q -> {
            JsonObject p = q.user().media.get(q.i("media_id", 0));
            history(q, "film:" + q.s("media_id"));
            return put(s.ok(q.u), "purchase_date", p == null ? "" : Store.str(p, "purchase_date"));
        });
        m.put("videoplayer/sort", q -> {
            for (JsonElement e : sortParam(q)) {
                JsonObject p = q.user().media.get(e.getAsJsonObject().get("media_id").getAsInt());
                if (p != null) {
                    p.add("order_by", e.getAsJsonObject().get("order_by"));
                }
            }
            return s.ok(q.u);
        });
    }

    private JsonObject history(Req q, String what) {
        q.user().history.add(what);
        return s.ok(q.u);
    }

    /** A film of the video player with the user's rental or purchase; media_url travels base64-encoded. */
    private JsonObject film(JsonObject f, User u, boolean detail) {
        JsonObject o = new JsonObject();
        String[] keys = detail ? new String[] {"media_id", "title", "media_image", "category_name", "rent_coin", "purchase_coin", "rent_flag", "purchase_flag",
            "description", "studio", "released", "run_time", "size", "format", "copyright", "share_flag"}
            : new String[] {"media_id", "title", "media_image", "category_name", "rent_coin", "purchase_coin", "rent_flag", "purchase_flag"};
        for (String k : keys) {
            o.add(k, f.get(k));
        }
        put(o, "media_url", Base64.getEncoder().encodeToString(Store.str(f, "media_url").getBytes(StandardCharsets.UTF_8)));
        JsonObject p = u == null ? null : u.media.get(f.get("media_id").getAsInt());
        put(o, "purchase_type", p == null ? 0 : p.get("purchase_type").getAsInt());
        return put(o, "purchase_date", p == null ? "" : Store.str(p, "purchase_date"));
    }

    // ---- alarm sounds and voices ----

    private JsonObject item(JsonObject src, String type, String idKey, User u) {
        JsonObject o = src.deepCopy();
        o.remove("default");
        put(o, "purchase_status", u != null && u.bought.contains(type + ":" + Store.str(src, idKey)) ? "1" : "0");
        put(o, "is_read", 1);
        if (!o.has("text")) {
            put(o, "text", "");
        }
        return o;
    }

    /** {default_xxx: the free default items, xxx: the user's bought ones} of one alarm list. */
    private JsonObject owned(String list, String type, String idKey, String feature, User u, String name) {
        JsonArray def = new JsonArray(), own = new JsonArray();
        for (JsonElement e : s.obj("alarm").getAsJsonArray(list)) {
            JsonObject i = e.getAsJsonObject();
            if (feature == null || Store.str(i, "feature_id").equals(feature)) {
                boolean isDefault = i.has("default") && i.get("default").getAsBoolean();
                if (isDefault) {
                    def.add(item(i, type, idKey, u));
                } else if (u != null && u.bought.contains(type + ":" + Store.str(i, idKey))) {
                    own.add(item(i, type, idKey, u));
                }
            }
        }
        return put(put(new JsonObject(), "default_" + name, def), name, own);
    }

    private JsonArray shop(String list, String type, String idKey, String feature, User u) {
        JsonArray a = new JsonArray();
        for (JsonElement e : s.obj("alarm").getAsJsonArray(list)) {
            JsonObject i = e.getAsJsonObject();
            if (!(i.has("default") && i.get("default").getAsBoolean()) && (feature == null || Store.str(i, "feature_id").equals(feature))) {
                a.add(item(i, type, idKey, u));
            }
        }
        return a;
    }

    private void alarm() {
        m.put("alarm/top", q -> {
            JsonObject o = put(s.ok(q.u), "alart_sound_resource", owned("sounds", "1", "sound_id", null, q.u, "sound"));
            put(o, "sleeptimer_sound_resource", owned("sleeptimer_sounds", "2", "sound_id", null, q.u, "sound"));
            return put(o, "voice_resource", owned("voices", "3", "voice_id", null, q.u, "voice"));
        });
        m.put("alarm/alarm_sound_list", q -> put(s.ok(q.u), "alarm_sound_list", owned("sounds", "1", "sound_id", null, q.u, "sound")));
        m.put("alarm/sleeptimer_sound_list", q -> put(s.ok(q.u), "sleeptimer_sound_list", owned("sleeptimer_sounds", "2", "sound_id", null, q.u, "sound")));
        m.put("alarm/voice_list", q -> put(s.ok(q.u), "voice_list", owned("voices", "3", "voice_id", q.s("feature_id"), q.u, "voice")));
        m.put("alarm/alarm_paid_sound_list", q -> put(s.ok(q.u), "sound_list", shop("sounds", "1", "sound_id", null, q.u)));
        m.put("alarm/sleeptimer_paid_sound_list", q -> put(s.ok(q.u), "sound_list", shop("sleeptimer_sounds", "2", "sound_id", null, q.u)));
        m.put("alarm/alarm_paid_voice_list", q -> put(s.ok(q.u), "voice_list", shop("voices", "3", "voice_id", q.s("feature_id"), q.u)));
        m.put("alarm/feature_list", q -> put(s.ok(q.u), "feature_list", s.obj("alarm").get("features")));
        m.put("alarm/purchase", q -> {
            User u = q.user();
            String type = q.s("type");
            String[] list = type.equals("1") ? new String[] {"sounds", "sound_id"} : type.equals("2") ? new String[] {"sleeptimer_sounds", "sound_id"}
                : type.equals("3") ? new String[] {"voices", "voice_id"} : null;
            if (list == null) {
                throw fail("0001");
            }
            JsonObject i = s.find(s.obj("alarm").getAsJsonArray(list[0]), list[1], q.s("target_id"));
            int price = Integer.parseInt(Store.str(i, "price"));
            if (i.get("is_need_member").getAsInt() == 1 && u.paid != 1) {
                throw fail("0007");
            }
            if (!u.bought.contains(type + ":" + q.s("target_id"))) {
                if (u.coins < price) {
                    throw fail("0014");
                }
                u.coins -= price;
                u.bought.add(type + ":" + q.s("target_id"));
            }
            return s.ok(u);
        });
    }

    // ---- the rest: top, sns, store, frames, feedback, rankings, shakes, payments ----

    private JsonObject received(Req q, String kind, String... keys) {
        JsonObject o = put(new JsonObject(), "kind", kind + ":" + (q.u == null ? "" : q.u.id));
        for (String k : keys) {
            put(o, k, q.s(k));
        }
        s.received.add(o);
        return s.ok(q.u);
    }

    private boolean unread(String key, String idKey, String kind, User u) {
        for (JsonElement e : s.arr(key)) {
            if (u != null && !u.read.contains(kind + ":" + Store.str(e.getAsJsonObject(), idKey))) {
                return true;
            }
        }
        return false;
    }

    private void misc() {
        m.put("top/index", q -> {
            JsonObject o = s.ok(q.u);
            for (String k : new String[] {"pickup", "photobook", "videoplayer", "mphoto", "store", "video", "music"}) {
                put(o, k, 0);
            }
            put(o, "news", unread("news", "news_id", "news", q.u) ? 1 : 0);
            put(o, "schedule", unread("schedules", "artist_schedule_id", "schedule", q.u) ? 1 : 0);
            put(o, "blog", unread("blogs", "blog_id", "blog", q.u) ? 1 : 0);
            return put(o, "radio", unread("radios", "radio_id", "radio", q.u) ? 1 : 0);
        });
        m.put("policy/index", q -> {
            JsonObject o = s.ok(q.u);
            s.obj("policy").entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
            return o;
        });
        m.put("sns/index", q -> put(s.ok(q.u), "snss", s.arr("sns")));
        m.put("store/top", q -> put(s.ok(q.u), "store_list", s.arr("stores")));
        m.put("store/write_access_history", q -> {
            s.count("store:" + s.find(s.arr("stores"), "store_id", q.s("store_id")).get("store_id"));
            return s.ok(q.u);
        });
        m.put("photoframe/top", q -> put(s.ok(q.u), "photo_frame_list", s.arr("photo_frames")));
        m.put("photoframe/download_times", q -> {
            s.count("frame:" + s.find(s.arr("photo_frames"), "frame_id", q.s("frame_id")).get("frame_id"));
            return s.ok(q.u);
        });
        m.put("props/top", q -> put(s.ok(q.u), "list", s.arr("props")));
        m.put("tweet/top", q -> {
            JsonObject t = s.obj("twitter");
            JsonObject k = put(put(new JsonObject(), "search_url", Store.str(t, "search_url")), "keywords", t.get("keywords"));
            return put(put(s.ok(q.u), "twitter_profile", t.get("profile")), "twitter_keywords", k);
        });
        m.put("feedback/index", q -> put(s.ok(q.u), "feedback_category_list", s.arr("feedback_categories")));
        m.put("feedback/do_feed_back", q -> {
            s.find(s.arr("feedback_categories"), "feedback_category_id", q.s("feedback_category_id"));
            if (q.s("content").trim().isEmpty()) {
                throw fail("0003");
            }
            return received(q, "feedback", "feedback_category_id", "content", "app_name");
        });
        m.put("feedback/contact", q -> contact(q, "contact", "email", "content", "app_name"));
        m.put("contact/mail", q -> contact(q, "contact_mail", "email", "content"));
        m.put("share/add_history", q -> {
            q.user().shares++;
            return history(q, "share:" + q.s("share_type") + ":" + q.s("addition_info"));
        });
        m.put("shake/save_shake", q -> {
            int n = q.i("shake_num", -1);
            if (n < 0) {
                throw fail("0001");
            }
            q.user().shakes += n;
            return put(s.ok(q.u), "user_shake_num", q.u.shakes);
        });
        m.put("shake/ranking", q -> {
            List<User> fans = ranked("shake");
            int total = 0;
            for (User u : fans) {
                total += u.shakes;
            }
            JsonArray list = new JsonArray();
            int after = q.i("ranking", 0);
            for (int i = after; i < fans.size() && i < after + 20; i++) {
                User u = fans.get(i);
                JsonObject o = put(put(put(new JsonObject(), "icon", u.icon), "ranking", String.valueOf(i + 1)), "user_name", u.name);
                list.add(put(put(o, "shake_num", u.shakes), "user_id", u.id));
            }
            JsonObject o = put(put(s.ok(q.u), "shake_num", String.valueOf(total)), "user_shake_num", String.valueOf(q.u == null ? 0 : q.u.shakes));
            return put(o, "ranking", list);
        });
        m.put("ranking/", q -> {
            String type = q.path.substring("ranking/".length());
            List<User> fans = ranked(type);
            List<JsonObject> list = new ArrayList<JsonObject>();
            JsonObject me = null;
            for (int i = 0; i < fans.size(); i++) {
                JsonObject o = rank(fans.get(i), i + 1);
                list.add(o);
                if (fans.get(i) == q.user()) {
                    me = o.deepCopy();
                    put(me, "icon", q.u.icon);
                    put(put(put(me, "shake_total_num", String.valueOf(q.u.shakes)), "share_total_num", String.valueOf(q.u.shares)), "like_total_num", String.valueOf(q.u.likes));
                }
            }
            return put(put(s.ok(q.u), "current_user", me), "user_list", Store.page(list, q));
        });
        m.put("talk/login", q -> history(q, "talk_login"));
        m.put("talk/location", q -> {
            q.user().location = q.s("location");
            return s.ok(q.u);
        });
        m.put("payment/save_payment_status_for_android", q -> {
            received(q, "receipt", "receipt");
            receipt(q.s("receipt"), Store.str(s.obj("subscription"), "market_product_id"));
            q.user().paid = 1;
            return s.ok(q.u);
        });
        // A coin receipt grants its product's coins once.
        m.put("inapp/market_purchase", q -> {
            received(q, "coin_receipt", "props_id", "signed_data");
            User u = q.user();
            JsonObject prop = s.find(s.arr("props"), "props_id", q.s("props_id"));
            if (!s.receipts.add(Store.str(receipt(q.s("signed_data"), Store.str(prop, "market_product_id")), "purchaseToken"))) {
                throw fail("0007");
            }
            u.coins += prop.get("coins").getAsInt();
            return s.ok(u);
        });
        m.put("me/feed", q -> put(received(q, "facebook_feed", "message", "link"), "id", String.valueOf(s.received.size())));
        m.put("me/photos", q -> put(received(q, "facebook_photo", "message"), "id", String.valueOf(s.received.size())));
    }

    /** A store's receipt (the purchase's JSON) of a bought product, or "0007" when it is of another or not bought. */
    private static JsonObject receipt(String data, String productId) {
        JsonObject r;
        try {
            r = JsonParser.parseString(data).getAsJsonObject();
        } catch (RuntimeException e) {
            throw fail("0007");
        }
        if (!Store.str(r, "productId").equals(productId) || !Store.str(r, "purchaseState").equals("0")
            || Store.str(r, "purchaseToken").isEmpty()) {
            throw fail("0007");
        }
        return r;
    }

    private JsonObject contact(Req q, String kind, String... keys) {
        if (!q.s("email").matches("[^@\\s]+@[^@\\s]+")) {
            throw fail("0010");
        }
        if (q.s("content").trim().isEmpty()) {
            throw fail("0003");
        }
        return received(q, kind, keys);
    }

    private List<User> ranked(String type) {
        List<User> list = new ArrayList<User>(s.users.values());
        list.sort(Comparator.comparingInt((User u) -> type.equals("shake") ? u.shakes : type.equals("talk") ? u.talks
            : type.equals("like") ? u.likes : u.shares).reversed());
        return list;
    }

    private static JsonObject rank(User u, int rank) {
        JsonObject o = put(put(put(new JsonObject(), "ranking", String.valueOf(rank)), "user_id", u.id), "user_name", u.name);
        put(put(o, "user_icon", u.icon), "shake_num", String.valueOf(u.shakes));
        put(put(o, "share_num", String.valueOf(u.shares)), "total_log", String.valueOf(u.talks));
        return put(o, "like_num", String.valueOf(u.likes));
    }
}
