// Stands in for the talk (chat) server at valnovel.base.talkserver: netty-socketio carries the socket.io 1.x
// protocol that the app's socket.io-client speaks; rooms, members, messages, marks and bells are kept in the Store.
// Replies go back as "<event>_resp" with the error first (null on success) and the payload second.
package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import stubs.server.Store.User;

/**
 * Serves a chat backend over socket.io from the shared Store, with start() registering every event
 * handler before the server starts listening and stop() closing it. Each event passes through
 * on(), which turns the Jackson payload into a Gson object and wraps a bare array as "list". It
 * then runs the handler while holding the Store's lock, so handlers never overlap. Any event other
 * than login gets "0403" until login stores the user's uid on that client. An
 * IllegalArgumentException (including a NumberFormatException from a bad number), an
 * IllegalStateException or a ClassCastException becomes error "0001". Handlers that change rooms
 * or messages also broadcast an event to every connected client.
 */
final class TalkServer {

    private static final long BAD_MARK_WAIT = 900;
    private static final int FAVORITE_MAX = 10;
    private final Store s;
    private final int port;
    private final ObjectMapper mapper = new ObjectMapper();
    private SocketIOServer server;

    private interface Handler {
        /** Returns the reply arguments (error, payload ...) for "event_resp", or null for no reply. */
        Object[] handle(SocketIOClient c, User u, JsonObject d) throws Exception;
    }

    TalkServer(Store s, int port) {
        this.s = s;
        this.port = port;
    }

    void start() {
        Configuration c = new Configuration();
        c.setHostname("127.0.0.1");
        c.setPort(port);
        c.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(c);
        on("login", this::login);
        on("fetch_room", this::fetchRoom);
        on("fetch_room_detail", (cl, u, d) -> {
            JsonObject r = s.room(Store.str(d, "room_id"));
            if (r == null) {
                // The create screen asks with no room yet and reads every reply argument as a room detail.
                return Store.str(d, "room_id").isEmpty() ? new Object[] {Store.status("0002"), null} : err("0002");
            }
            JsonObject o = new JsonObject();
            for (String k : new String[] {"name", "icon", "owner_id"}) {
                o.add(k, r.get(k));
            }
            o.addProperty("is_fav", u.favRooms.containsKey(Store.str(r, "id")) ? 1 : 0);
            return ok(o);
        });
        on("add_room", this::addRoom);
        on("update_room", (cl, u, d) -> {
            JsonObject r = own(u, Store.str(d, "id"));
            if (!Store.str(d, "name").trim().isEmpty()) {
                r.addProperty("name", Store.str(d, "name").trim());
            }
            if (!Store.str(d, "icon").isEmpty()) {
                r.addProperty("icon", s.upload(Store.str(d, "icon"), "room_" + u.id));
            }
            JsonObject o = new JsonObject();
            for (String k : new String[] {"id", "name", "icon"}) {
                o.add(k, r.get(k));
            }
            broadcast("fetch_update_room_event", o);
            return ok(o);
        });
        on("del_room", (cl, u, d) -> {
            JsonObject r = own(u, Store.str(d, "room_id"));
            String id = Store.str(r, "id");
            s.rooms.remove(r);
            s.messages.removeIf(m -> Store.str(m, "room_id").equals(id));
            s.users.values().forEach(x -> x.favRooms.remove(id));
            JsonObject o = new JsonObject();
            o.addProperty("room_id", id);
            broadcast("fetch_del_room_event", id);
            return ok(o);
        });
        on("fetch_room_msg", this::fetchRoomMsg);
        on("fetch_history_msg", (cl, u, d) -> {
            String offset = Store.str(d, "offset");
            JsonArray a = new JsonArray();
            int limit = num(d, "limit", 30);
            for (int i = s.messages.size() - 1; i >= 0 && a.size() < limit; i--) {
                JsonObject m = s.messages.get(i);
                if (m.get("is_delete").getAsInt() == 0 && ofType(m, Store.str(d, "type"), u) && (offset.equals("0") || offset.isEmpty() || id(m) < Integer.parseInt(offset))) {
                    a.add(msg(m));
                }
            }
            return ok(a);
        });
        on("send_style_msg", this::send);
        on("del_msg", (cl, u, d) -> {
            JsonObject m = message(Store.str(d, "msg_id"));
            JsonObject r = m == null ? null : s.room(Store.str(m, "room_id"));
            if (m == null || r == null) {
                return err("0002");
            }
            String me = "user_" + u.id;
            if (!Store.str(m, "from").equals(me) && !Store.str(r, "owner_id").equals(me)) {
                return err("0403");
            }
            m.addProperty("is_delete", 1);
            JsonObject o = new JsonObject();
            o.addProperty("room_id", Store.str(m, "room_id"));
            o.addProperty("msg_id", Store.str(m, "id"));
            broadcast("fetch_del_msg_event", o);
            return ok(o);
        });
        on("mark_bad_msg", (cl, u, d) -> {
            JsonObject m = message(Store.str(d, "msg_id"));
            if (m == null) {
                return err("0002");
            }
            long waited = (System.currentTimeMillis() - u.lastBadMark) / 1000;
            if (waited < BAD_MARK_WAIT) {
                return err("Please wait " + (BAD_MARK_WAIT - waited) + " seconds before reporting again.");
            }
            u.lastBadMark = System.currentTimeMillis();
            if (!m.has("bad_marks")) {
                m.add("bad_marks", new JsonArray());
            }
            m.getAsJsonArray("bad_marks").add(u.id);
            JsonObject o = new JsonObject();
            o.addProperty("msg_id", Store.str(m, "id"));
            o.addProperty("time", BAD_MARK_WAIT);
            return ok(o);
        });
        on("mark_room", (cl, u, d) -> {
            String id = Store.str(d, "room_id");
            if (s.room(id) == null) {
                return err("0002");
            }
            if (num(d, "is_favorite", 0) == 1) {
                if (!u.favRooms.containsKey(id) && u.favRooms.size() >= FAVORITE_MAX) {
                    return err("Room count limitation: " + FAVORITE_MAX);
                }
                u.favRooms.putIfAbsent(id, u.favRooms.values().stream().max(Integer::compare).orElse(0) + 1);
            } else {
                u.favRooms.remove(id);
            }
            JsonObject o = new JsonObject();
            o.addProperty("room_id", id);
            return ok(o);
        });
        on("search_log", (cl, u, d) -> {
            JsonArray ids = new JsonArray();
            String key = Store.str(d, "keyword").toLowerCase();
            for (int i = s.messages.size() - 1; i >= 0; i--) {
                JsonObject m = s.messages.get(i);
                if (m.get("is_delete").getAsInt() == 0 && Store.str(m, "msg_type").equals("text") && ofType(m, Store.str(d, "type"), u)
                        && Store.str(m, "msg").toLowerCase().contains(key)) {
                    ids.add(Store.str(m, "id"));
                }
            }
            return ok(ids);
        });
        on("fetch_searched_log", (cl, u, d) -> {
            JsonArray a = new JsonArray();
            for (JsonElement id : d.getAsJsonArray("list")) {
                JsonObject m = message(id.getAsString());
                if (m != null && m.get("is_delete").getAsInt() == 0) {
                    a.add(msg(m));
                }
            }
            return ok(a);
        });
        on("fetch_circle_favorite_list", (cl, u, d) -> {
            JsonArray a = new JsonArray();
            u.favRooms.keySet().forEach(a::add);
            return ok(a);
        });
        on("sort_user_favorite_room", (cl, u, d) -> {
            for (JsonElement e : d.getAsJsonArray("list")) {
                u.favRooms.replace(Store.str(e.getAsJsonObject(), "room_id"), e.getAsJsonObject().get("order_by").getAsInt());
            }
            JsonObject o = new JsonObject();
            o.addProperty("result", "ok");
            return ok(o);
        });
        on("user_ring_the_bell", this::bell);
        server.start();
    }

    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    // ---- plumbing: events arrive as Jackson values and are handled as Gson JSON under the store's lock ----

    private void on(final String event, final Handler h) {
        server.addEventListener(event, Object.class, (client, data, ack) -> {
            JsonElement e = data == null ? JsonNull.INSTANCE : JsonParser.parseString(mapper.writeValueAsString(data));
            if (e.isJsonPrimitive() && e.getAsString().trim().matches("(?s)[\\[{].*")) {
                e = JsonParser.parseString(e.getAsString());
            }
            JsonObject d;
            if (e.isJsonObject()) {
                d = e.getAsJsonObject();
            } else {
                d = new JsonObject();
                d.add("list", e.isJsonArray() ? e : new JsonArray());
            }
            Object[] reply;
            synchronized (s) {
                String uid = client.get("uid");
                User u = uid == null ? null : s.users.get(uid);
                if (u == null && !event.equals("login")) {
                    reply = err("0403");
                } else {
                    try {
                        reply = h.handle(client, u, d);
                    } catch (IllegalArgumentException | IllegalStateException | ClassCastException ex) {
                        reply = err("0001");
                    }
                }
            }
            if (reply != null) {
                // The app listens for send_msg_resp after send_style_msg, and for <event>_resp otherwise.
                client.sendEvent((event.equals("send_style_msg") ? "send_msg" : event) + "_resp", jackson(reply));
            }
        });
    }

    private Object[] jackson(Object[] args) throws Exception {
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            out[i] = args[i] instanceof JsonElement ? mapper.readTree(args[i].toString()) : args[i];
        }
        return out;
    }

    private void broadcast(String event, Object payload) {
        try {
            server.getBroadcastOperations().sendEvent(event, jackson(new Object[] {payload}));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object[] ok(Object payload) {
        return new Object[] {null, payload};
    }

    private static Object[] err(String error) {
        return new Object[] {error, null};
    }

    private static int num(JsonObject d, String key, int def) {
        try {
            return Integer.parseInt(Store.str(d, key).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int id(JsonObject m) {
        return Integer.parseInt(Store.str(m, "id"));
    }

    // ---- rooms ----

    private Object[] login(SocketIOClient c, User ignored, JsonObject d) {
        User u = s.users.get(Store.str(d, "client_id"));
        if (u == null || u.token == null || !u.token.equals(Store.str(d, "token"))) {
            return err("0403");
        }
        c.set("uid", u.id);
        JsonObject o = new JsonObject();
        JsonArray own = new JsonArray();
        for (JsonObject r : s.rooms) {
            if (Store.str(r, "owner_id").equals("user_" + u.id)) {
                own.add(Store.str(r, "id"));
            }
        }
        o.add("my_valid_room_ids", own);
        o.addProperty("time", Math.min(BAD_MARK_WAIT, (System.currentTimeMillis() - u.lastBadMark) / 1000));
        return ok(o);
    }

    private boolean roomOfType(JsonObject r, String type, User u) {
        String owner = Store.str(r, "owner_id"), artist = "artist_" + s.obj("artist").get("artist_id").getAsInt();
        switch (type) {
            case "ARTIST":
                return owner.equals(artist);
            case "CIRCLE":
                return Store.str(r, "owner_type").equals("artist") && !owner.equals(artist);
            case "MY_ROOM":
                return owner.equals("user_" + u.id);
            case "FAVORITE":
                return u.favRooms.containsKey(Store.str(r, "id"));
            default:
                return true;
        }
    }

    private JsonObject roomInfo(JsonObject r, User u) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"id", "name", "icon", "owner_type", "owner_id", "create_at"}) {
            o.add(k, r.get(k));
        }
        List<JsonObject> msgs = s.roomMessages(Store.str(r, "id"));
        String[] owner = s.who(Store.str(r, "owner_id"));
        o.add("room_name", r.get("name"));
        o.addProperty("owner_name", owner[0]);
        o.addProperty("artist_name", Store.str(r, "owner_type").equals("artist") ? owner[0] : "");
        o.addProperty("total_comment", String.valueOf(msgs.size()));
        o.addProperty("latest_comment", msgs.isEmpty() ? Store.str(r, "create_at") : Store.str(msgs.get(msgs.size() - 1), "create_at"));
        o.addProperty("is_favorite", u.favRooms.containsKey(Store.str(r, "id")) ? 1 : 0);
        return o;
    }

    private Object[] fetchRoom(SocketIOClient c, User u, JsonObject d) {
        String type = Store.str(d, "type"), key = Store.str(d, "keyword").toLowerCase(), order = Store.str(d, "order");
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject r : s.rooms) {
            if (roomOfType(r, type, u) && Store.str(r, "name").toLowerCase().contains(key)) {
                list.add(roomInfo(r, u));
            }
        }
        Comparator<JsonObject> by = type.equals("FAVORITE") ? Comparator.comparingInt(o -> u.favRooms.get(Store.str(o, "id")))
            : order.equals("1") || order.equals("total_comment") ? Comparator.comparingInt(o -> o.get("total_comment").getAsInt())
            : Comparator.comparing(o -> Store.str(o, order.equals("2") || order.equals("latest_comment") ? "latest_comment" : "create_at"));
        list.sort(by.reversed());
        JsonArray rooms = new JsonArray();
        int from = num(d, "offset", 0), limit = num(d, "limit", 30);
        for (int i = from; i < list.size() && i < from + limit; i++) {
            rooms.add(list.get(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("batch_version", String.valueOf(s.rooms.size() + s.messages.size()));
        o.add("rooms", rooms);
        return ok(o);
    }

    private Object[] addRoom(SocketIOClient c, User u, JsonObject d) {
        String name = Store.str(d, "name").trim();
        if (u.paid != 1 && u.paid != 3) {
            return err("Rooms are for paying members.");
        }
        if (s.room("room_" + u.id) != null) {
            return err("You already have a room.");
        }
        // CreateRoomActivity shows an add_room error as it comes, so these are sentences.
        if (name.isEmpty() || s.ngWord(name)) {
            return err(name.isEmpty() ? "The room needs a name." : "The room name contains a word that can't be used.");
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", "room_" + u.id);
        r.addProperty("name", name);
        r.addProperty("icon", Store.str(d, "icon").isEmpty() ? u.icon : s.upload(Store.str(d, "icon"), "room_" + u.id));
        r.addProperty("owner_type", "user");
        r.addProperty("owner_id", "user_" + u.id);
        r.addProperty("create_at", Store.now());
        s.rooms.add(r);
        JsonObject o = r.deepCopy();
        o.addProperty("total_log", "0");
        broadcast("fetch_add_room_event", o);
        return ok(o);
    }

    /** The room with this id if the user owns it. */
    private JsonObject own(User u, String id) {
        JsonObject r = s.room(id);
        if (r == null || !Store.str(r, "owner_id").equals("user_" + u.id)) {
            throw new IllegalArgumentException("not the owner of " + id);
        }
        return r;
    }

    // ---- messages ----

    /** A message's time as the app reads it (RoomChatActivity.getTime): milliseconds since the epoch. */
    private static String millis(String date) {
        try {
            return String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime());
        } catch (ParseException e) {
            return date;
        }
    }

    private JsonObject message(String id) {
        for (JsonObject m : s.messages) {
            if (Store.str(m, "id").equals(id)) {
                return m;
            }
        }
        return null;
    }

    private boolean ofType(JsonObject m, String type, User u) {
        String from = Store.str(m, "from"), artist = "artist_" + s.obj("artist").get("artist_id").getAsInt();
        switch (type) {
            case "ARTIST":
                return from.equals(artist);
            case "CIRCLE":
                return from.startsWith("artist_") && !from.equals(artist);
            case "MY_ROOM":
                return from.equals("user_" + u.id);
            case "FAVORITE":
                return u.favRooms.containsKey(Store.str(m, "room_id"));
            default:
                return true;
        }
    }

    /** A message as the app reads it (TmpFetchMsgResponse, MsgHistory). */
    private JsonObject msg(JsonObject m) {
        JsonObject o = new JsonObject();
        String from = Store.str(m, "from");
        String[] who = s.who(from);
        JsonObject r = s.room(Store.str(m, "room_id"));
        o.add("id", m.get("id"));
        o.addProperty("create_at", millis(Store.str(m, "create_at")));
        o.addProperty("is_bad", 0);
        o.add("is_delete", m.get("is_delete"));
        JsonObject body = new JsonObject();
        body.add("msg", m.get("msg"));
        body.add("msg_type", m.get("msg_type"));
        o.add("body", body);
        JsonObject f = new JsonObject();
        f.addProperty("id", from);
        f.addProperty("name", who[0]);
        f.addProperty("type", from.startsWith("artist_") ? "artist" : "user");
        f.addProperty("icon", who[1]);
        f.addProperty("artist_id", from.startsWith("artist_") ? from : "artist_" + s.obj("artist").get("artist_id").getAsInt());
        o.add("from", f);
        JsonObject room = new JsonObject();
        for (String k : new String[] {"id", "name", "owner_type", "owner_id"}) {
            room.add(k, r == null ? JsonNull.INSTANCE : r.get(k));
        }
        o.add("room", room);
        JsonObject app = new JsonObject();
        app.addProperty("name", Store.str(s.obj("artist"), "artist_name"));
        app.addProperty("market", "");
        o.add("app", app);
        // The style as the app sent it; a message with none (the seeded ones) shows as the app's plain style.
        JsonObject container = m.has("style") && m.get("style").isJsonObject() ? m.getAsJsonObject("style").deepCopy() : new JsonObject();
        if (container.size() == 0) {
            String[][] plain = {{"bg_color", "#ffffff"}, {"border_type", "0"}, {"font_color", "#232222"}, {"font_size", "S"}, {"extra_type", "1"}};
            for (String[] kv : plain) {
                container.addProperty(kv[0], kv[1]);
            }
        }
        o.add("container", container);
        return o;
    }

    private Object[] fetchRoomMsg(SocketIOClient c, User u, JsonObject d) {
        String roomId = Store.str(d, "room_id"), offset = Store.str(d, "offset"), type = Store.str(d, "type");
        if (s.room(roomId) == null) {
            return err("0002");
        }
        List<JsonObject> all = s.roomMessages(roomId), pick = new ArrayList<JsonObject>();
        int at = offset.equals("0") || offset.isEmpty() ? -1 : Integer.parseInt(offset);
        int limit = num(d, "limit", 10);
        if (type.equals("new") || type.equals("between")) {
            for (JsonObject m : all) {
                if ((type.equals("new") ? id(m) > at : id(m) >= at) && pick.size() < (type.equals("new") ? limit : 20)) {
                    pick.add(m);
                }
            }
        } else {
            for (JsonObject m : all) {
                if (at < 0 || id(m) < at) {
                    pick.add(m);
                }
            }
            pick = pick.subList(Math.max(0, pick.size() - limit), pick.size());
        }
        JsonArray a = new JsonArray();
        pick.forEach(m -> a.add(msg(m)));
        return ok(a);
    }

    private Object[] send(SocketIOClient c, User u, JsonObject d) {
        String roomId = Store.str(d, "room_id"), type = Store.str(d, "msg_type");
        String text = Store.str(d, "msg");
        if (s.room(roomId) == null) {
            return err("0002");
        }
        if (text.trim().isEmpty()) {
            return err("0003");
        }
        if (type.equals("emoji")) {
            int stamp = num(d, "msg", -1);
            if (stamp < s.obj("stamps").get("from").getAsInt() || stamp > s.obj("stamps").get("to").getAsInt()) {
                return err("0001");
            }
        } else if (type.equals("image")) {
            text = s.upload(text, "talk_" + u.id);
        } else if (s.ngWord(text)) {
            return err("0013");
        }
        JsonObject m = new JsonObject();
        m.addProperty("id", String.valueOf(s.messages.isEmpty() ? 1 : id(s.messages.get(s.messages.size() - 1)) + 1));
        m.addProperty("room_id", roomId);
        m.addProperty("from", "user_" + u.id);
        m.addProperty("msg", text.replace("\n", "<br>"));
        m.addProperty("msg_type", type);
        m.add("style", d.has("style") && d.get("style").isJsonObject() ? d.get("style") : new JsonObject());
        m.addProperty("create_at", Store.now());
        m.addProperty("is_delete", 0);
        s.messages.add(m);
        u.talks++;
        JsonObject o = msg(m);
        broadcast("fetch_send_msg_event", o);
        return ok(o);
    }

    /** Rings another member's bell a few times a day per pair: (null, rings today, recipient), "0" when over the limit. */
    private Object[] bell(SocketIOClient c, User u, JsonObject d) {
        User to = s.users.get(Store.str(d, "recipient_id"));
        if (to == null) {
            return new Object[] {null, null, "no such user"};
        }
        List<Long> rings = s.bells.computeIfAbsent(u.id + ">" + to.id, k -> new ArrayList<Long>());
        long now = System.currentTimeMillis();
        for (Iterator<Long> it = rings.iterator(); it.hasNext(); ) {
            if (now - it.next() > 24L * 3600 * 1000) {
                it.remove();
            }
        }
        int limit = s.setting().get("bell_limit").getAsInt();
        if (rings.size() >= limit) {
            return new Object[] {null, "0", to.name};
        }
        rings.add(now);
        return new Object[] {null, String.valueOf(rings.size()), to.name};
    }
}
