// Stand-in for the app's API server (not available): serves the endpoints of Api.kt and FinanceApi.kt from seed.json, keeping client changes in memory.
package com.sina.ssvideo.stub;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Seed content plus everything clients change, and the JSON shapes the app's data classes read.
 * Seed fields are snake_case; state fields are transient so the seed never fills them.
 */
final class Store {
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create();

    static final class Category {
        String cid = "", name = "";
        boolean story;
    }

    static final class User {
        long uid;
        String nickname = "", image = "", description = "", verifiedReason = "", phone = "", inviteCode = "";
        int coin, money;
        transient Set<Long> likes = new HashSet<>();
        transient LinkedList<Long> favorites = new LinkedList<>(), history = new LinkedList<>();
        transient Set<Long> rewardedViews = new HashSet<>();
        transient LinkedList<JsonObject> coins = new LinkedList<>(), moneys = new LinkedList<>();
        transient Set<LocalDate> signDays = new HashSet<>();
        transient Map<String, Integer> daily = new HashMap<>();
        transient LocalDate lastWithdraw;
        transient long invitedBy;
        transient LinkedList<long[]> invitees = new LinkedList<>(); // {uid, epochDay, coin}
        transient boolean newbie;
    }

    static final class Status {
        long lid, uid, createTime;
        String sid = "", cid = "", title = "", summary = "", source = "", video = "", cover = "";
        int type = 1, playCount, likeCount, width, height, duration;
        transient List<Comment> comments = new ArrayList<>();
        transient int shareCount;
    }

    static final class Comment {
        long cid, lid, uid, createTime;
        String text = "";
        boolean reply;
    }

    static final class Seed {
        boolean bonusEnable;
        int rateCoin, rateMoney, newbieCoin, invitedCoin;
        int[] signinCoins = {};
        List<JsonObject> tasks = new ArrayList<>(), inviteRules = new ArrayList<>();
        List<String> inviteTips = new ArrayList<>(), withdrawTips = new ArrayList<>();
        JsonArray withdrawTypes = new JsonArray(), withdrawMoneys = new JsonArray();
        List<Category> categories = new ArrayList<>();
        List<User> users = new ArrayList<>();
        List<Status> statuses = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
    }

    final Seed seed;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Status> statuses = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final Map<String, Set<Long>> uninterested = new HashMap<>();
    final Map<String, List<Map<String, String>>> received = new HashMap<>();
    final Random random = new Random();
    String base = "";
    long nextCommentId = 1;
    String updateVersion;
    boolean updateForce;

    Store(InputStream in) {
        // All state starts from seed.json on each construction and lives only in these objects. A
        // server brought back with ApiServer.start(port) has lost every login, like, comment, coin
        // and withdrawal made before.
        seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        long now = System.currentTimeMillis();
        for (User u : seed.users) {
            users.put(u.uid, u);
            if (u.coin > 0) u.coins.add(item(u.coin, "Earlier earnings", ""));
            if (u.money > 0) u.moneys.add(item(u.money, "Earlier earnings", ""));
        }
        for (Status s : seed.statuses) statuses.put(s.lid, s);
        for (Comment c : seed.comments) {
            Status s = statuses.get(c.lid);
            if (s != null) s.comments.add(0, c);
            nextCommentId = Math.max(nextCommentId, c.cid + 1);
        }
    }

    static LocalDate today() {
        return LocalDate.now();
    }

    /** Seed paths such as "files/cover1.png" are served by this server; the port is known only at start. */
    String abs(String path) {
        return path.isEmpty() || path.startsWith("http") ? path : base + path;
    }

    User userByPhone(String phone) {
        for (User u : users.values()) if (u.phone.equals(phone)) return u;
        return null;
    }

    User userByCode(String code) {
        for (User u : users.values()) if (u.inviteCode.equalsIgnoreCase(code)) return u;
        return null;
    }

    User newUser(String phone) {
        User u = new User();
        u.uid = users.keySet().stream().mapToLong(Long::longValue).max().orElse(1000) + 1;
        u.phone = phone;
        u.nickname = "User" + phone.substring(phone.length() - 4);
        u.image = "files/avatar" + u.uid + ".png";
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(chars.charAt(random.nextInt(chars.length())));
            u.inviteCode = b.toString();
        } while (userByCode(u.inviteCode) != null);
        u.newbie = true;
        users.put(u.uid, u);
        addCoin(u, seed.newbieCoin, "Newcomer reward", "");
        return u;
    }

    static JsonObject item(int total, String title, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("total", total);
        o.addProperty("timestamp", System.currentTimeMillis());
        o.addProperty("title", title);
        o.addProperty("desc", desc);
        return o;
    }

    void addCoin(User u, int coin, String title, String desc) {
        if (coin <= 0) return;
        u.coin += coin;
        u.coins.addFirst(item(coin, title, desc));
    }

    int daily(User u, String kind) {
        return u.daily.getOrDefault(today() + kind, 0);
    }

    void bump(User u, String kind) {
        u.daily.merge(today() + kind, 1, Integer::sum);
    }

    /** The seed task of a kind (signin, view, share, invite); null when the seed has none. */
    JsonObject task(String kind) {
        for (JsonObject t : seed.tasks) if (kind.equals(t.get("kind").getAsString())) return t;
        return null;
    }

    int taskInt(String kind, String field) {
        JsonObject t = task(kind);
        return t == null ? 0 : t.get(field).getAsInt();
    }

    JsonArray tasks(User u) {
        JsonArray a = new JsonArray();
        for (JsonObject t : seed.tasks) {
            JsonObject o = t.deepCopy();
            String kind = o.remove("kind").getAsString();
            int done = u == null ? 0 : switch (kind) {
                case "signin" -> u.signDays.contains(today()) ? 1 : 0;
                case "invite" -> u.invitees.size();
                default -> daily(u, kind);
            };
            o.addProperty("current", Math.min(done, o.get("total").getAsInt()));
            a.add(o);
        }
        return a;
    }

    /** Consecutive signed days ending at the given day. */
    static int streak(User u, LocalDate end) {
        int n = 0;
        for (LocalDate d = end; u.signDays.contains(d); d = d.minusDays(1)) n++;
        return n;
    }

    /** SignInfo: today's state and one SignDay per reward of the cycle, signed up to the current streak. */
    JsonObject signInfo(User u) {
        LocalDate t = today();
        boolean signed = u != null && u.signDays.contains(t);
        int len = seed.signinCoins.length;
        int s = u == null ? 0 : streak(u, signed ? t : t.minusDays(1));
        int shown = s == 0 || len == 0 ? 0 : signed ? (s - 1) % len + 1 : s % len;
        JsonArray list = new JsonArray();
        for (int i = 0; i < len; i++) {
            JsonObject d = new JsonObject();
            d.addProperty("signed", i < shown);
            d.addProperty("coin", seed.signinCoins[i]);
            list.add(d);
        }
        JsonObject o = new JsonObject();
        o.addProperty("today", signed);
        o.add("list", list);
        return o;
    }

    JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        if (u == null) return o;
        o.addProperty("uid", u.uid);
        o.addProperty("nickname", u.nickname);
        o.addProperty("image", abs(u.image));
        o.addProperty("description", u.description);
        o.addProperty("verified_reason", u.verifiedReason);
        return o;
    }

    JsonObject statusJson(Status s, User viewer) {
        JsonObject v = new JsonObject();
        v.addProperty("video_hd", abs(s.video));
        v.addProperty("video_width", s.width);
        v.addProperty("video_height", s.height);
        v.addProperty("video_duration", s.duration);
        v.addProperty("image_url", abs(s.cover));
        v.addProperty("image_width", s.width / 4);
        v.addProperty("image_height", s.height / 4);
        JsonObject o = new JsonObject();
        o.addProperty("sid", s.sid);
        o.addProperty("type", s.type);
        o.addProperty("title", s.title);
        o.addProperty("summary", s.summary);
        o.addProperty("lid", s.lid);
        o.add("user", userJson(users.get(s.uid)));
        o.addProperty("is_like", viewer != null && viewer.likes.contains(s.lid));
        o.addProperty("play_count", s.playCount);
        o.addProperty("like_count", s.likeCount);
        o.addProperty("comment_count", s.comments.size());
        o.add("video", v);
        o.addProperty("create_time", s.createTime);
        o.addProperty("source", s.source);
        o.addProperty("is_favorite", viewer != null && viewer.favorites.contains(s.lid));
        return o;
    }

    JsonObject commentJson(Comment c) {
        JsonObject o = new JsonObject();
        o.addProperty("cid", c.cid);
        o.addProperty("text", c.text);
        o.add("user", userJson(users.get(c.uid)));
        o.addProperty("reply", c.reply);
        o.addProperty("create_time", c.createTime);
        return o;
    }

    JsonObject invitationJson(User u, int day, int coin) {
        JsonObject o = new JsonObject();
        if (u != null) o.add("user", userJson(u));
        o.addProperty("day", day);
        o.addProperty("coin", coin);
        return o;
    }

    /**
     * Puts one page of all under key and the next cursor under cursorKey. A cursor is the offset of
     * the next item; "-1", empty or unparsable starts at the top, and "0" comes back on the last page.
     */
    static JsonObject page(JsonObject out, String key, String cursorKey, List<? extends JsonElement> all, String cursor, int count) {
        int from;
        try {
            from = Math.max(0, Integer.parseInt(cursor));
        } catch (NumberFormatException e) {
            from = 0;
        }
        from = Math.min(from, all.size());
        int to = Math.min(all.size(), from + Math.max(1, count));
        JsonArray a = new JsonArray();
        for (JsonElement e : all.subList(from, to)) a.add(e);
        out.add(key, a);
        out.addProperty(cursorKey, to < all.size() ? String.valueOf(to) : "0");
        return out;
    }
}
