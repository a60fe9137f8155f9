// Stand-in for the app's API server (not available): serves the endpoints of Api.kt and FinanceApi.kt from seed.json, keeping client changes in memory.
package com.sina.ssvideo.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sina.ssvideo.stub.Store.Comment;
import com.sina.ssvideo.stub.Store.Status;
import com.sina.ssvideo.stub.Store.User;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The endpoint table: path under /v1/ to handler. A handler returns the envelope's data (null for
 * the Result-only calls) or throws Fail with one of the app's ErrorCode numbers.
 */
final class Routes {
    // ErrorCode.kt numbers
    static final int INVALID_SESSION = -5, FAILED = 1, NO_PERMISSION = 2, DUPLICATE = 4, NO_DATA = 5,
            NO_QUOTA = 6, INVALID_DATA = 9, INVALID_STATUS = 10, INVALID_USER = 11;

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request: its query and form parameters, and the user its session_id names, if any. */
    static final class Req {
        final Map<String, String> p;
        final User user;

        Req(Map<String, String> p, User user) {
            this.p = p;
            this.user = user;
        }

        String str(String k) {
            return p.getOrDefault(k, "");
        }

        long num(String k, long def) {
            try {
                return Long.parseLong(str(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int count() {
            return (int) num("count", 10);
        }

        User me() {
            if (user == null) throw new Fail(INVALID_SESSION, "not logged in");
            return user;
        }

        /** Whose uninterest marks apply: the user, or the device when logged out. */
        String viewer() {
            return user != null ? "u" + user.uid : "d" + str("device_id");
        }
    }

    interface Handler {
        JsonElement handle(Req r);
    }

    final Store s;
    final Map<String, Handler> table = new HashMap<>();

    Routes(Store store) {
        s = store;
        // Api.kt
        table.put("setting/feedback", this::feedback);
        table.put("app/update", this::update);
        table.put("status/list", this::statusList);
        table.put("status/info", this::statusDetail);
        table.put("status/detail", this::statusDetail);
        table.put("like/create", r -> like(r, true));
        table.put("like/destroy", r -> like(r, false));
        table.put("user/logout", this::logout);
        table.put("user/timeline", this::timeline);
        table.put("status/share", this::share);
        table.put("user/captcha", this::captcha);
        table.put("user/login", this::login);
        table.put("user/videos", r -> userVideos(r, new JsonObject()));
        table.put("user/profile", this::profile);
        table.put("status/uninterest", this::uninterest);
        table.put("status/view", this::view);
        // Nothing is done with an action report here beyond the copy that ApiServer.api stores in
        // received for tests to read through reports(); the reply is always an empty success.
        table.put("report/action", r -> null);
        // An accusation only checks that the status exists: nothing is flagged, hidden or counted.
        // Only the request copy kept in received remains.
        table.put("status/accuse", r -> {
            status(r);
            return null;
        });
        table.put("favorite/create", r -> favorite(r, true));
        table.put("favorite/destroy", r -> favorite(r, false));
        table.put("favorite/list", this::favoriteList);
        table.put("comment/list", this::commentList);
        table.put("comment/create", this::commentCreate);
        table.put("comment/destroy", this::commentDestroy);
        table.put("status/similar", this::similar);
        // FinanceApi.kt
        table.put("coin/list", r -> Store.page(new JsonObject(), "coins", "next_cursor", r.me().coins, r.str("cursor"), r.count()));
        table.put("money/list", r -> Store.page(new JsonObject(), "moneys", "next_cursor", r.me().moneys, r.str("cursor"), r.count()));
        table.put("wallet/home", this::walletHome);
        table.put("money/info", this::moneyInfo);
        table.put("money/withdraw", this::withdraw);
        table.put("signin/list", r -> s.signInfo(r.user));
        table.put("user/signin", this::signIn);
        table.put("bonus/home", this::bonusHome);
        table.put("invitation/home", this::invitationHome);
        table.put("invitation/list", this::invitationList);
        table.put("invitation/accept", this::invitationAccept);
    }

    Status status(Req r) {
        Status st = s.statuses.get(r.num("lid", 0));
        if (st == null) throw new Fail(NO_DATA, "no such status");
        return st;
    }

    JsonArray statuses(List<Status> list, User viewer) {
        JsonArray a = new JsonArray();
        for (Status st : list) a.add(s.statusJson(st, viewer));
        return a;
    }

    List<JsonElement> list(JsonArray a) {
        List<JsonElement> l = new ArrayList<>();
        a.forEach(l::add);
        return l;
    }

    /** Statuses of a category, newest first, without the ones this viewer marked uninteresting. */
    List<Status> category(String cid, Req r) {
        Set<Long> hidden = s.uninterested.getOrDefault(r.viewer(), Set.of());
        List<Status> l = new ArrayList<>();
        for (Status st : s.statuses.values()) if (st.cid.equals(cid) && !hidden.contains(st.lid)) l.add(st);
        l.sort((a, b) -> Long.compare(b.createTime, a.createTime));
        return l;
    }

    JsonElement feedback(Req r) {
        if (r.str("content").isBlank()) throw new Fail(INVALID_DATA, "empty feedback");
        return null;
    }

    /** checkAppUpdate: data {"update": AppUpdate}; an upgrade only when a newer version was configured. */
    JsonElement update(Req r) {
        String mine = r.str("version");
        boolean up = s.updateVersion != null && compareVersions(s.updateVersion, mine) > 0;
        JsonObject v = new JsonObject();
        v.addProperty("title", up ? "New version " + s.updateVersion : "");
        v.addProperty("version", up ? s.updateVersion : mine);
        v.addProperty("platform", r.p.getOrDefault("platform", "ANDROID"));
        v.addProperty("description", up ? "Bug fixes" : "");
        // The offered package is the 22-byte empty zip that ApiServer serves for any .apk name, so
        // a download succeeds but nothing can be installed. The size of 0.01 is a fixed figure and
        // is not measured from that file.
        v.addProperty("download_url", up ? s.abs("files/app.apk") : "");
        v.addProperty("force", up && s.updateForce);
        v.addProperty("size", up ? 0.01f : 0f);
        JsonObject u = new JsonObject();
        u.addProperty("is_upgrade", up);
        u.add("version_info", v);
        JsonObject o = new JsonObject();
        o.add("update", u);
        return o;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    static int part(String[] v, int i) {
        try {
            return i < v.length ? Integer.parseInt(v[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    JsonElement statusList(Req r) {
        JsonObject o = new JsonObject();
        return Store.page(o, "statuses", "next_cursor", list(statuses(category(r.str("cid"), r), r.user)), r.str("cursor"), r.count());
    }

    /** Other statuses of the same category, starting after this one and wrapping round. */
    List<Status> similars(Status st, Req r) {
        List<Status> l = category(st.cid, r);
        int i = l.indexOf(st);
        List<Status> out = new ArrayList<>(l.subList(i + 1, l.size()));
        out.addAll(l.subList(0, Math.max(i, 0)));
        out.remove(st);
        return out;
    }

    /** status/info and status/detail: the status, up to six similars and the first comment page. */
    JsonElement statusDetail(Req r) {
        Status st = status(r);
        JsonObject o = new JsonObject();
        o.add("status", s.statusJson(st, r.user));
        List<Status> sim = similars(st, r);
        o.add("similars", statuses(sim.subList(0, Math.min(6, sim.size())), r.user));
        o.add("comments", comments(st, "-1", 20, "list"));
        return o;
    }

    JsonObject comments(Status st, String cursor, int count, String key) {
        List<JsonElement> l = new ArrayList<>();
        for (Comment c : st.comments) l.add(s.commentJson(c));
        return Store.page(new JsonObject(), key, "next_cursor", l, cursor, count);
    }

    JsonElement like(Req r, boolean on) {
        User u = r.me();
        Status st = status(r);
        if (on ? !u.likes.add(st.lid) : !u.likes.remove(st.lid)) throw new Fail(DUPLICATE, on ? "already liked" : "not liked");
        st.likeCount = Math.max(0, st.likeCount + (on ? 1 : -1));
        return null;
    }

    JsonElement favorite(Req r, boolean on) {
        User u = r.me();
        Status st = status(r);
        if (on == u.favorites.contains(st.lid)) throw new Fail(DUPLICATE, on ? "already a favorite" : "not a favorite");
        if (on) u.favorites.addFirst(st.lid);
        else u.favorites.remove(st.lid);
        return null;
    }

    JsonElement favoriteList(Req r) {
        User u = r.me();
        List<Status> l = new ArrayList<>();
        for (long lid : u.favorites) l.add(s.statuses.get(lid));
        return Store.page(new JsonObject(), "statuses", "next_cursor", list(statuses(l, u)), r.str("cursor"), r.count());
    }

    JsonElement logout(Req r) {
        r.me();
        s.sessions.remove(r.str("session_id"));
        return null;
    }

    User owner(Req r) {
        User u = s.users.get(r.num("ouid", 0));
        if (u == null) throw new Fail(NO_DATA, "no such user");
        return u;
    }

    JsonElement userVideos(Req r, JsonObject out) {
        User u = owner(r);
        List<Status> l = new ArrayList<>();
        for (Status st : s.statuses.values()) if (st.uid == u.uid) l.add(st);
        l.sort((a, b) -> Long.compare(b.createTime, a.createTime));
        return Store.page(out, "statuses", "next_cursor", list(statuses(l, r.user)), r.str("cursor"), r.count());
    }

    JsonElement timeline(Req r) {
        JsonObject o = new JsonObject();
        o.add("user", s.userJson(owner(r)));
        o.add("videos", userVideos(r, new JsonObject()));
        return o;
    }

    /** Counts the share; a logged-in user earns the share task's coin until its daily total is reached. */
    JsonElement share(Req r) {
        Status st = status(r);
        st.shareCount++;
        int coin = 0;
        if (r.user != null && s.daily(r.user, "share") < s.taskInt("share", "total")) {
            s.bump(r.user, "share");
            coin = s.taskInt("share", "coin");
            s.addCoin(r.user, coin, "Share reward", st.title);
        }
        JsonObject o = new JsonObject();
        o.addProperty("coin", coin);
        return o;
    }

    /** Counts the play and records history; the first view of a status earns the view task's coin, and
     * once the daily total is used up the app is told INVALID_DATA (it then stops asking). */
    JsonElement view(Req r) {
        User u = r.me();
        Status st = status(r);
        st.playCount++;
        u.history.remove(st.lid);
        u.history.addFirst(st.lid);
        int coin = 0;
        if (!u.rewardedViews.contains(st.lid) && s.task("view") != null) {
            if (s.daily(u, "view") >= s.taskInt("view", "total")) throw new Fail(INVALID_DATA, "no more view rewards today");
            s.bump(u, "view");
            u.rewardedViews.add(st.lid);
            coin = s.taskInt("view", "coin");
            s.addCoin(u, coin, "Watch reward", st.title);
        }
        JsonObject o = new JsonObject();
        o.addProperty("coin", coin);
        return o;
    }

    JsonElement captcha(Req r) {
        String phone = r.str("phone");
        if (!phone.matches("1\\d{10}")) throw new Fail(INVALID_DATA, "invalid phone number");
        // No message is sent to the phone in this stub. The six-digit code is printed to the
        // console and kept in captchas, where lastCaptcha lets a test read it before calling
        // user/login.
        String code = String.format("%06d", s.random.nextInt(1_000_000));
        s.captchas.put(phone, code);
        System.out.println("[stub-server] captcha for " + phone + ": " + code);
        return null;
    }

    /** Checks the SMS code, finds or creates the phone's user and opens a session (LoginInfo). */
    JsonElement login(Req r) {
        String phone = r.str("phone");
        String code = s.captchas.get(phone);
        if (code == null || !code.equals(r.str("captcha"))) throw new Fail(INVALID_DATA, "wrong verification code");
        s.captchas.remove(phone);
        User u = s.userByPhone(phone);
        if (u == null) u = s.newUser(phone);
        String session;
        do {
            // Sessions exist only in this in-memory map. Stopping the server and calling start
            // again builds a new Store, so every earlier session_id then resolves to no user and
            // gets INVALID_SESSION.
            session = Long.toHexString(s.random.nextLong()) + Long.toHexString(s.random.nextLong());
        } while (s.sessions.containsKey(session));
        s.sessions.put(session, u.uid);
        JsonObject o = new JsonObject();
        o.add("user", s.userJson(u));
        o.addProperty("session_id", session);
        o.addProperty("newbie", u.newbie);
        o.addProperty("newbie_coin", u.newbie ? s.seed.newbieCoin : 0);
        o.addProperty("rate_money", s.seed.rateMoney);
        o.addProperty("rate_coin", s.seed.rateCoin);
        u.newbie = false;
        return o;
    }

    /** ConfigResponse: the video categories (the story category has its own tab) and the bonus flag. */
    JsonElement profile(Req r) {
        JsonArray cids = new JsonArray();
        for (Store.Category c : s.seed.categories) {
            if (c.story) continue;
            JsonObject o = new JsonObject();
            o.addProperty("cid", c.cid);
            o.addProperty("name", c.name);
            cids.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("cids", cids);
        o.addProperty("bonus_enable", s.seed.bonusEnable);
        return o;
    }

    JsonElement uninterest(Req r) {
        Status st = status(r);
        s.uninterested.computeIfAbsent(r.viewer(), k -> new HashSet<>()).add(st.lid);
        return null;
    }

    JsonElement commentList(Req r) {
        return comments(status(r), r.str("cursor"), (int) r.num("count", 20), "comments");
    }

    JsonElement commentCreate(Req r) {
        User u = r.me();
        Status st = status(r);
        String text = r.str("comment").trim();
        if (text.isEmpty()) throw new Fail(INVALID_DATA, "empty comment");
        Comment c = new Comment();
        c.cid = s.nextCommentId++;
        c.lid = st.lid;
        c.uid = u.uid;
        c.text = text;
        c.reply = r.num("reply", 0) != 0 || r.p.containsKey("reply_comment_id");
        c.createTime = System.currentTimeMillis();
        st.comments.add(0, c);
        JsonObject o = new JsonObject();
        o.add("comment", s.commentJson(c));
        return o;
    }

    JsonElement commentDestroy(Req r) {
        User u = r.me();
        Status st = status(r);
        long cid = r.num("cid", 0);
        Comment c = st.comments.stream().filter(x -> x.cid == cid).findFirst().orElseThrow(() -> new Fail(NO_DATA, "no such comment"));
        if (c.uid != u.uid) throw new Fail(NO_PERMISSION, "not your comment");
        st.comments.remove(c);
        return null;
    }

    JsonElement similar(Req r) {
        Status st = status(r);
        return Store.page(new JsonObject(), "statuses", "next_cursor", list(statuses(similars(st, r), r.user)), r.str("cursor"), r.count());
    }

    JsonElement walletHome(Req r) {
        User u = r.me();
        JsonObject o = new JsonObject();
        o.addProperty("total_money", u.money);
        Store.page(o, "moneys", "moneys_next_cursor", u.moneys, "-1", r.count());
        return Store.page(o, "coins", "coins_next_cursor", u.coins, "-1", r.count());
    }

    JsonElement moneyInfo(Req r) {
        User u = r.me();
        JsonObject o = new JsonObject();
        o.addProperty("money", u.money);
        o.add("types", s.seed.withdrawTypes);
        o.add("moneys", s.seed.withdrawMoneys);
        JsonArray tips = new JsonArray();
        s.seed.withdrawTips.forEach(tips::add);
        o.add("tips", tips);
        o.addProperty("dup_withdraw", Store.today().equals(u.lastWithdraw));
        return o;
    }

    /** One withdrawal a day, of a listed amount, through an enabled channel, within the balance. */
    JsonElement withdraw(Req r) {
        User u = r.me();
        long key = r.num("key", -1), money = r.num("money", -1), type = r.num("type", -1);
        JsonObject option = null;
        for (JsonElement e : s.seed.withdrawMoneys) {
            JsonObject m = e.getAsJsonObject();
            if (m.get("key").getAsLong() == key && m.get("money").getAsLong() == money) option = m;
        }
        if (option == null) throw new Fail(INVALID_DATA, "unknown amount");
        boolean enabled = false;
        for (JsonElement e : s.seed.withdrawTypes) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("type").getAsLong() == type) enabled = t.get("enable").getAsBoolean();
        }
        if (!enabled) throw new Fail(NO_PERMISSION, "channel not available");
        if (Store.today().equals(u.lastWithdraw)) throw new Fail(DUPLICATE, "already withdrawn today");
        if (money > u.money) throw new Fail(NO_QUOTA, "balance too low");
        u.money -= money;
        u.lastWithdraw = Store.today();
        u.moneys.addFirst(Store.item((int) -money, "Withdrawal", type == 1 ? "Weibo" : type == 2 ? "WeChat" : "Alipay"));
        JsonArray tips = new JsonArray();
        // Only the in-memory balance and history change here. No payment is made through the
        // chosen channel, whatever this tip promises.
        tips.add(String.format("%.2f yuan will arrive within 3 working days.", money / 100.0));
        JsonObject o = new JsonObject();
        o.add("tips", tips);
        return o;
    }

    /** Signs today; the coin is the cycle's reward for the day after yesterday's streak. */
    JsonElement signIn(Req r) {
        User u = r.me();
        LocalDate t = Store.today();
        if (u.signDays.contains(t)) throw new Fail(DUPLICATE, "already signed today");
        int[] coins = s.seed.signinCoins;
        int coin = coins.length == 0 ? 0 : coins[Store.streak(u, t.minusDays(1)) % coins.length];
        u.signDays.add(t);
        s.addCoin(u, coin, "Sign-in reward", "");
        JsonObject o = new JsonObject();
        o.addProperty("coin", coin);
        o.add("signins", s.signInfo(u).get("list"));
        return o;
    }

    JsonElement bonusHome(Req r) {
        User u = r.user;
        JsonObject o = new JsonObject();
        o.add("signin", s.signInfo(u));
        o.addProperty("total_coin", u == null ? 0 : u.coin);
        o.addProperty("total_money", u == null ? 0 : u.money);
        o.addProperty("rate_coin", s.seed.rateCoin);
        o.addProperty("rate_money", s.seed.rateMoney);
        o.add("tasks", s.tasks(u));
        return o;
    }

    List<JsonElement> invitations(User u) {
        List<JsonElement> l = new ArrayList<>();
        long now = Store.today().toEpochDay();
        for (long[] i : u.invitees) l.add(s.invitationJson(s.users.get(i[0]), (int) (now - i[1]) + 1, (int) i[2]));
        return l;
    }

    List<JsonElement> rules() {
        List<JsonElement> l = new ArrayList<>();
        for (JsonObject o : s.seed.inviteRules) l.add(s.invitationJson(null, o.get("day").getAsInt(), o.get("coin").getAsInt()));
        return l;
    }

    JsonElement invitationHome(Req r) {
        User u = r.me();
        JsonObject o = new JsonObject();
        o.addProperty("code", u.inviteCode);
        Store.page(o, "invitations", "invitations_next_cursor", invitations(u), "-1", r.count());
        Store.page(o, "rules", "rules_next_cursor", rules(), "-1", r.count());
        JsonArray tips = new JsonArray();
        s.seed.inviteTips.forEach(tips::add);
        o.add("tips", tips);
        return o;
    }

    /** type 2 pages the rules, any other type the users this user invited. */
    JsonElement invitationList(Req r) {
        User u = r.me();
        return Store.page(new JsonObject(), "list", "next_cursor", r.num("type", 1) == 2 ? rules() : invitations(u), r.str("cursor"), r.count());
    }

    /** Accepts another user's code once: INVALID_STATUS for an unknown code, INVALID_USER for one's
     * own, DUPLICATE after a code was already accepted. Both sides earn coins. */
    JsonElement invitationAccept(Req r) {
        User u = r.me();
        User inviter = s.userByCode(r.str("code").trim());
        if (inviter == null) throw new Fail(INVALID_STATUS, "no such invitation code");
        if (inviter == u) throw new Fail(INVALID_USER, "own invitation code");
        if (u.invitedBy != 0) throw new Fail(DUPLICATE, "an invitation code was already accepted");
        u.invitedBy = inviter.uid;
        int reward = s.taskInt("invite", "coin");
        inviter.invitees.addFirst(new long[]{u.uid, Store.today().toEpochDay(), reward});
        s.addCoin(inviter, reward, "Invitation reward", u.nickname);
        s.addCoin(u, s.seed.invitedCoin, "Invitation code reward", inviter.nickname);
        JsonObject o = new JsonObject();
        o.addProperty("coin", s.seed.invitedCoin);
        return o;
    }
}
