// Stands in for Twitter's OAuth and REST 1.1 API as twitter4j 4.0.7 calls it (src/main/resources/twitter4j.properties
// points twitter4j at /twitter/ here): sign-in of the account a test names, timelines and searches from the seed's
// tweets, status updates, retweets, favourites, quotes, follows and follow states, in the JSON shapes twitter4j parses.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TwitterApi {

    static final class Reply {
        final int code;
        final String type, body;
        String location;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final Store s;
    private final Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>(); // screen name -> user
    private final List<JsonObject> tweets = new ArrayList<JsonObject>();
    private final Set<String> follows = new HashSet<String>();              // "follower>followed"
    private final Map<String, String> requestTokens = new HashMap<String, String>(); // token -> verifier ("" before sign-in)
    private final Map<String, String> verifiers = new HashMap<String, String>();     // verifier -> screen name
    private final Map<String, String> accessTokens = new HashMap<String, String>();  // token -> screen name
    private String account;
    private long nextId = 5000;

    TwitterApi(Store s) {
        this.s = s;
        JsonObject t = s.obj("twitter");
        for (JsonElement e : t.getAsJsonArray("users")) {
            users.put(Store.str(e.getAsJsonObject(), "screen_name"), e.getAsJsonObject());
        }
        for (JsonElement e : t.getAsJsonArray("tweets")) {
            JsonObject tw = e.getAsJsonObject();
            tw.add("favs", new JsonArray());
            tweets.add(tw);
        }
        for (JsonElement e : t.getAsJsonArray("follows")) {
            follows.add(e.getAsJsonArray().get(0).getAsString() + ">" + e.getAsJsonArray().get(1).getAsString());
        }
    }

    /** The account the sign-in page signs in (a test's own call); created when the seed lacks it. */
    void account(String screenName, String name) {
        if (!users.containsKey(screenName)) {
            JsonObject u = new JsonObject();
            u.addProperty("id", nextId++);
            u.addProperty("screen_name", screenName);
            u.addProperty("name", name == null ? screenName : name);
            u.addProperty("description", "");
            u.addProperty("url", "");
            u.addProperty("profile_image_url", s.base + "media/tw_" + screenName + ".png");
            users.put(screenName, u);
        }
        account = screenName;
    }

    static Map<String, String> multipart(byte[] body, String type) {
        Map<String, String> p = new HashMap<String, String>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            Matcher m = Pattern.compile("name=\"([^\"]+)\"(; filename=\"[^\"]*\")?").matcher(part);
            int start = part.indexOf("\r\n\r\n");
            if (m.find() && start > 0) {
                String value = part.substring(start + 4).replaceAll("\r\n$", "");
                p.put(m.group(1), m.group(2) != null ? "(file)" : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private static Map<String, String> oauth(String header) {
        Map<String, String> p = new HashMap<String, String>();
        if (header != null) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) {
                try {
                    p.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return p;
    }

    private static Reply json(JsonElement e) {
        // Replies carry no rate-limit headers, which Twitter sends with its REST replies.
        return new Reply(200, "application/json; charset=utf-8", e.toString());
    }

    private static Reply error(int http, int code, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message);
        JsonArray a = new JsonArray();
        a.add(err);
        JsonObject o = new JsonObject();
        o.add("errors", a);
        return new Reply(http, "application/json; charset=utf-8", o.toString());
    }

    Reply call(String path, Map<String, String> p, String authorization, Map<String, String> multipart) {
        if (multipart != null) {
            p.putAll(multipart);
        }
        // OAuth signatures, timestamps and nonces are never checked; only the token names an
        // account, unlike Twitter, which rejects a request whose signature does not verify.
        Map<String, String> auth = oauth(authorization);
        if (path.equals("oauth/request_token")) {
            String token = "rt" + s.token();
            requestTokens.put(token, "");
            return new Reply(200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + s.token() + "&oauth_callback_confirmed=true");
        }
        if (path.equals("oauth/authorize") || path.equals("oauth/authenticate")) {
            String token = p.get("oauth_token");
            // No sign-in or authorize page is shown: the account set by account() is signed in at
            // once, where Twitter would ask the user to sign in and approve the app.
            if (account == null || token == null || !requestTokens.containsKey(token)) {
                return new Reply(200, "text/html; charset=utf-8", "<html><body>Sign-in is not available.</body></html>");
            }
            String verifier = "v" + s.token();
            requestTokens.put(token, verifier);
            verifiers.put(verifier, account);
            Reply r = new Reply(302, "text/html; charset=utf-8", "");
            // The redirect always goes to a fixed callback address, ignoring the oauth_callback
            // the client sent to oauth/request_token, which is where Twitter would redirect.
            r.location = "http://callback.example/?oauth_token=" + token + "&oauth_verifier=" + verifier;
            return r;
        }
        if (path.equals("oauth/access_token")) {
            String verifier = auth.containsKey("oauth_verifier") ? auth.get("oauth_verifier") : p.get("oauth_verifier");
            String token = auth.get("oauth_token");
            if (verifier == null || token == null || !verifier.equals(requestTokens.get(token))) {
                return error(401, 32, "Could not authenticate you.");
            }
            requestTokens.remove(token);
            String name = verifiers.remove(verifier);
            String access = users.get(name).get("id").getAsString() + "-" + s.token();
            accessTokens.put(access, name);
            return new Reply(200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=" + s.token()
                + "&user_id=" + users.get(name).get("id").getAsString() + "&screen_name=" + name);
        }
        String me = accessTokens.get(auth.get("oauth_token"));
        if (me == null) {
            return error(401, 89, "Invalid or expired token.");
        }
        if (!path.startsWith("1.1/")) {
            return error(404, 34, "Sorry, that page does not exist.");
        }
        return rest(path.substring(4), p, me);
    }

    private Reply rest(String path, Map<String, String> p, String me) {
        Matcher idPath = Pattern.compile("statuses/(show|retweet|retweets|destroy)/(\\d+)\\.json").matcher(path);
        if (idPath.matches()) {
            JsonObject t = tweet(Long.parseLong(idPath.group(2)));
            if (t == null) {
                return error(404, 144, "No status found with that ID.");
            }
            switch (idPath.group(1)) {
                case "show":
                    return json(status(t, me));
                case "retweets": {
                    JsonArray a = new JsonArray();
                    for (JsonObject r : tweets) {
                        if (r.has("retweet_of") && r.get("retweet_of").getAsLong() == t.get("id").getAsLong()) {
                            a.add(status(r, me));
                        }
                    }
                    return json(a);
                }
                case "retweet":
                    if (retweetBy(t, me) != null) {
                        return error(403, 327, "You have already retweeted this Tweet.");
                    }
                    JsonObject r = add(me, "RT @" + Store.str(t, "user") + ": " + Store.str(t, "text"));
                    r.add("retweet_of", t.get("id"));
                    return json(status(r, me));
                default:
                    if (!Store.str(t, "user").equals(me)) {
                        return error(403, 183, "You may not delete another user's status.");
                    }
                    tweets.remove(t);
                    return json(status(t, me));
            }
        }
        switch (path) {
            case "account/verify_credentials.json":
                return json(user(me, me));
            case "users/show.json":
                return who(p) == null ? error(404, 50, "User not found.") : json(user(who(p), me));
            case "statuses/update.json":
            case "statuses/update_with_media.json": {
                String text = p.getOrDefault("status", "");
                if (text.isEmpty() && !p.containsKey("media[]")) {
                    return error(403, 170, "Missing required parameter: status.");
                }
                // Uploaded media is dropped (multipart() gives a file part only as "(file)"), so
                // the new status has no media, unlike Twitter, which attaches the image.
                JsonObject t = add(me, text);
                if (p.containsKey("in_reply_to_status_id")) {
                    t.addProperty("in_reply_to_status_id", Long.parseLong(p.get("in_reply_to_status_id")));
                }
                return json(status(t, me));
            }
            case "search/tweets.json": {
                long maxId = parse(p.get("max_id"), Long.MAX_VALUE);
                List<JsonObject> hits = new ArrayList<JsonObject>();
                for (int i = tweets.size() - 1; i >= 0; i--) {
                    JsonObject t = tweets.get(i);
                    // Search is only the word test of matches(), with since_id ignored; operators
                    // that Twitter's search honours, such as OR, from: or quoted phrases, are not
                    // understood.
                    if (t.get("id").getAsLong() <= (maxId <= 0 ? Long.MAX_VALUE : maxId) && matches(Store.str(t, "text"), p.getOrDefault("q", ""))) {
                        hits.add(t);
                    }
                }
                JsonObject o = new JsonObject();
                o.add("statuses", statuses(hits, 0, (int) parse(p.get("count"), 15), me));
                JsonObject meta = new JsonObject();
                // completed_in is fixed and refresh_url is empty, where Twitter reports the time
                // taken and a query string for fetching newer results.
                meta.addProperty("completed_in", 0.01);
                meta.addProperty("max_id", hits.isEmpty() ? 0 : hits.get(0).get("id").getAsLong());
                meta.addProperty("since_id", 0);
                meta.addProperty("query", p.getOrDefault("q", ""));
                meta.addProperty("refresh_url", "");
                meta.addProperty("count", hits.size());
                o.add("search_metadata", meta);
                return json(o);
            }
            case "statuses/user_timeline.json":
            case "favorites/list.json": {
                String of = who(p);
                if (of == null) {
                    return error(404, 34, "Sorry, that page does not exist.");
                }
                List<JsonObject> list = new ArrayList<JsonObject>();
                for (int i = tweets.size() - 1; i >= 0; i--) {
                    JsonObject t = tweets.get(i);
                    boolean mine = path.startsWith("statuses") ? Store.str(t, "user").equals(of) : favs(t).contains(of);
                    if (mine) {
                        list.add(t);
                    }
                }
                int count = (int) parse(p.get("count"), 20);
                return json(statuses(list, (int) (Math.max(1, parse(p.get("page"), 1)) - 1) * count, count, me));
            }
            case "favorites/create.json":
            case "favorites/destroy.json": {
                JsonObject t = tweet(parse(p.get("id"), -1));
                if (t == null) {
                    return error(404, 144, "No status found with that ID.");
                }
                Set<String> f = favs(t);
                if (path.contains("create") ? !f.add(me) : !f.remove(me)) {
                    return error(403, 139, path.contains("create") ? "You have already favorited this status." : "No favorite to remove.");
                }
                JsonArray a = new JsonArray();
                f.forEach(a::add);
                t.add("favs", a);
                return json(status(t, me));
            }
            case "friendships/create.json":
            case "friendships/destroy.json": {
                String to = who(p);
                if (to == null) {
                    return error(404, 34, "Sorry, that page does not exist.");
                }
                if (path.contains("create")) {
                    follows.add(me + ">" + to);
                } else {
                    follows.remove(me + ">" + to);
                }
                return json(user(to, me));
            }
            case "friendships/show.json": {
                String source = who(Map.of("user_id", p.getOrDefault("source_id", ""))), target = who(Map.of("user_id", p.getOrDefault("target_id", "")));
                if (source == null || target == null) {
                    return error(404, 50, "User not found.");
                }
                JsonObject rel = new JsonObject();
                for (String[] side : new String[][] {{"source", source, target}, {"target", target, source}}) {
                    JsonObject o = new JsonObject();
                    o.add("id", users.get(side[1]).get("id"));
                    o.addProperty("screen_name", side[1]);
                    o.addProperty("following", follows.contains(side[1] + ">" + side[2]));
                    o.addProperty("followed_by", follows.contains(side[2] + ">" + side[1]));
                    rel.add(side[0], o);
                }
                JsonObject o = new JsonObject();
                o.add("relationship", rel);
                return json(o);
            }
            case "followers/list.json":
            case "friends/list.json": {
                String of = who(p);
                JsonArray a = new JsonArray();
                for (String f : follows) {
                    String[] ab = f.split(">");
                    if (path.startsWith("followers") ? ab[1].equals(of) : ab[0].equals(of)) {
                        a.add(user(path.startsWith("followers") ? ab[0] : ab[1], me));
                    }
                }
                JsonObject o = new JsonObject();
                o.add("users", a);
                o.addProperty("next_cursor", 0);
                o.addProperty("previous_cursor", 0);
                return json(o);
            }
            default:
                return error(404, 34, "Sorry, that page does not exist.");
        }
    }

    private static long parse(String v, long def) {
        try {
            return v == null ? def : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Every word of the query is in the text; a word with a leading '-' excludes texts holding it as a word. */
    private static boolean matches(String text, String q) {
        for (String word : q.toLowerCase().split("\\s+")) {
            boolean excluded = word.length() > 1 && word.startsWith("-");
            boolean found = excluded ? Pattern.compile("(^|\\W)" + Pattern.quote(word.substring(1)) + "(\\W|$)").matcher(text.toLowerCase()).find()
                : text.toLowerCase().contains(word);
            if (found == excluded) {
                return false;
            }
        }
        return true;
    }

    private String who(Map<String, String> p) {
        if (p.containsKey("screen_name")) {
            return users.containsKey(p.get("screen_name")) ? p.get("screen_name") : null;
        }
        for (JsonObject u : users.values()) {
            if (Store.str(u, "id").equals(p.get("user_id"))) {
                return Store.str(u, "screen_name");
            }
        }
        return null;
    }

    private JsonObject tweet(long id) {
        for (JsonObject t : tweets) {
            if (t.get("id").getAsLong() == id) {
                return t;
            }
        }
        return null;
    }

    private JsonObject add(String me, String text) {
        JsonObject t = new JsonObject();
        t.addProperty("id", nextId++);
        t.addProperty("user", me);
        t.addProperty("text", text);
        t.addProperty("created_at", Store.now());
        t.add("favs", new JsonArray());
        tweets.add(t);
        return t;
    }

    private static Set<String> favs(JsonObject t) {
        Set<String> f = new HashSet<String>();
        t.getAsJsonArray("favs").forEach(e -> f.add(e.getAsString()));
        return f;
    }

    private JsonObject retweetBy(JsonObject t, String me) {
        for (JsonObject r : tweets) {
            if (r.has("retweet_of") && r.get("retweet_of").getAsLong() == t.get("id").getAsLong() && Store.str(r, "user").equals(me)) {
                return r;
            }
        }
        return null;
    }

    private JsonArray statuses(List<JsonObject> list, int from, int count, String me) {
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, from); i < list.size() && a.size() < Math.max(1, count); i++) {
            a.add(status(list.get(i), me));
        }
        return a;
    }

    private static String twitterDate(String date) {
        SimpleDateFormat out = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        out.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return out.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
        } catch (ParseException e) {
            throw new IllegalArgumentException(date);
        }
    }

    private JsonObject status(JsonObject t, String me) {
        JsonObject o = new JsonObject();
        long id = t.get("id").getAsLong();
        o.addProperty("id", id);
        o.addProperty("id_str", String.valueOf(id));
        o.add("text", t.get("text"));
        o.addProperty("created_at", twitterDate(Store.str(t, "created_at")));
        // source is always the same fixed string, where Twitter gives the name of the client that
        // posted the status as an HTML link.
        o.addProperty("source", "stand-in");
        o.addProperty("truncated", false);
        // -1 is written when the status replies to nothing, where Twitter sends null.
        o.addProperty("in_reply_to_status_id", t.has("in_reply_to_status_id") ? t.get("in_reply_to_status_id").getAsLong() : -1);
        o.addProperty("favorited", favs(t).contains(me));
        o.addProperty("favorite_count", favs(t).size());
        int retweets = 0;
        for (JsonObject r : tweets) {
            retweets += r.has("retweet_of") && r.get("retweet_of").getAsLong() == id ? 1 : 0;
        }
        o.addProperty("retweet_count", retweets);
        JsonObject mine = retweetBy(t, me);
        o.addProperty("retweeted", mine != null);
        if (mine != null) {
            JsonObject cur = new JsonObject();
            cur.addProperty("id", mine.get("id").getAsLong());
            cur.addProperty("id_str", mine.get("id").getAsString());
            o.add("current_user_retweet", cur);
        }
        o.add("user", user(Store.str(t, "user"), me));
        JsonObject entities = new JsonObject();
        // Entities are always empty, while Twitter fills hashtags, urls, user_mentions and symbols
        // from the text.
        for (String k : new String[] {"hashtags", "urls", "user_mentions", "symbols"}) {
            entities.add(k, new JsonArray());
        }
        o.add("entities", entities);
        // A tweet holding the address of another quotes it.
        Matcher link = Pattern.compile("https://twitter\\.com/\\w+/status/(\\d+)").matcher(Store.str(t, "text"));
        JsonObject quoted = link.find() ? tweet(Long.parseLong(link.group(1))) : null;
        if (quoted != null) {
            o.add("quoted_status_id", quoted.get("id"));
            o.add("quoted_status", status(quoted, me));
        }
        JsonObject orig = t.has("retweet_of") ? tweet(t.get("retweet_of").getAsLong()) : null;
        if (orig != null) {
            o.add("retweeted_status", status(orig, me));
        }
        return o;
    }

    private JsonObject user(String screenName, String me) {
        JsonObject u = users.get(screenName).deepCopy();
        int followers = 0, friends = 0, count = 0, favourites = 0;
        for (String f : follows) {
            followers += f.endsWith(">" + screenName) ? 1 : 0;
            friends += f.startsWith(screenName + ">") ? 1 : 0;
        }
        for (JsonObject t : tweets) {
            count += Store.str(t, "user").equals(screenName) ? 1 : 0;
            favourites += favs(t).contains(screenName) ? 1 : 0;
        }
        u.addProperty("id_str", Store.str(u, "id"));
        u.addProperty("profile_image_url_https", Store.str(u, "profile_image_url"));
        u.addProperty("followers_count", followers);
        u.addProperty("friends_count", friends);
        u.addProperty("statuses_count", count);
        u.addProperty("favourites_count", favourites);
        u.addProperty("following", follows.contains(me + ">" + screenName));
        // follow_request_sent, protected and verified are always false, and location, lang and
        // created_at are fixed values that overwrite whatever the seed holds, where Twitter
        // reports each per account.
        u.addProperty("follow_request_sent", false);
        u.addProperty("protected", false);
        u.addProperty("verified", false);
        u.addProperty("location", "");
        u.addProperty("lang", "ja");
        u.addProperty("created_at", "Mon Jan 05 10:00:00 +0000 2015");
        return u;
    }
}
