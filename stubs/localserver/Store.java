// Part of the stand-in for the app backend (see AppServer): the data it keeps, in memory.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

/** In-memory data of the stand-in backend and the JSON views the client parses (server_api.md §4). */
final class Store {
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    static final class User {
        int id; String username, password, email, description = "", image, icon;
        boolean enabled, deleted, notifyPosts = true, notifyVotes = true;
        String confirmCode, resetCode; Double lat, lon; long registered;
    }
    static final class Post {
        int id, userId, type, clicks, reason = -1, videoType = 1;
        String title, text, shortText, video = "", videoDuration = "", price = "", info = "";
        List<String> images = new ArrayList<>();
        boolean commentsAllowed = true, votable = true, disabled; long created;
        boolean isVideo() { return video != null && !video.isEmpty(); }
    }
    static final class Comment { int id, postId, userId; String text; long when; }
    static final class Vote { int postId, userId; boolean like; long when; }
    static final class Event { int actorId, postId; String type, content; long when; }

    final Map<String, Integer> tokens = new HashMap<>();          // token -> user id (0 = guest)
    final Map<String, String> deviceTokens = new HashMap<>();     // device_id -> token
    final Set<String> refusedDevices = new HashSet<>();           // device ids get_token refuses (saved:false)
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Post> posts = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<Vote> votes = new ArrayList<>();
    final List<Event> events = new ArrayList<>();
    final List<Map<String, String>> reports = new ArrayList<>(), messages = new ArrayList<>(), mails = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();          // uploaded/rotated images by name
    String marquee = "", base;
    int userChoice = 1, provider = 1, postBonus = 1, eachPostBonus = 5;
    int nextUser = 1, nextPost = 1, nextComment = 1, nextImage = 1;
    private final SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);

    Store(String base) { this.base = base; }

    // ---- seed ----
    void load(InputStream in) {
        JsonObject s = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        long now = System.currentTimeMillis();
        marquee = str(s, "marquee", "");
        JsonObject ads = s.getAsJsonObject("ads");
        if (ads != null) { userChoice = ads.get("user_choice").getAsInt(); provider = ads.get("provider").getAsInt(); }
        if (s.has("refused_devices")) for (JsonElement e : s.getAsJsonArray("refused_devices")) refusedDevices.add(e.getAsString());
        JsonObject bonus = s.getAsJsonObject("bonus");
        if (bonus != null) { postBonus = bonus.get("post_bonus").getAsInt(); eachPostBonus = bonus.get("each_post_bonus").getAsInt(); }
        for (JsonElement e : s.getAsJsonArray("users")) {
            JsonObject j = e.getAsJsonObject();
            User u = new User();
            u.id = j.get("id").getAsInt(); u.username = str(j, "username", ""); u.password = str(j, "password", "");
            u.email = str(j, "email", ""); u.description = str(j, "description", "");
            u.enabled = j.get("enabled").getAsBoolean();
            u.image = u.icon = str(j, "image", "avatar_default.png");
            u.registered = now - j.get("days_ago").getAsLong() * DAY;
            if (j.has("lat")) { u.lat = j.get("lat").getAsDouble(); u.lon = j.get("lon").getAsDouble(); }
            users.put(u.id, u);
            nextUser = Math.max(nextUser, u.id + 1);
            if (!u.enabled) { u.confirmCode = str(j, "confirm_code", code()); mailConfirm(u); }
        }
        for (JsonElement e : s.getAsJsonArray("posts")) {
            JsonObject j = e.getAsJsonObject();
            Post p = new Post();
            p.id = j.get("id").getAsInt(); p.userId = j.get("user").getAsInt(); p.type = j.get("type").getAsInt();
            p.title = str(j, "title", ""); p.text = str(j, "text", ""); p.shortText = str(j, "short", "");
            p.clicks = j.has("clicks") ? j.get("clicks").getAsInt() : 0;
            p.created = now - j.get("hours_ago").getAsLong() * HOUR;
            for (JsonElement i : j.getAsJsonArray("images")) p.images.add(i.getAsString());
            p.video = str(j, "video", ""); p.videoDuration = str(j, "video_duration", "");
            if (j.has("video_type")) p.videoType = j.get("video_type").getAsInt();
            if (j.has("comments_allowed")) p.commentsAllowed = j.get("comments_allowed").getAsBoolean();
            if (j.has("votable")) p.votable = j.get("votable").getAsBoolean();
            p.price = str(j, "price", ""); p.info = str(j, "info", "");
            p.reason = j.has("reason") ? j.get("reason").getAsInt() : (p.type == 5 ? 0 : -1);
            posts.put(p.id, p);
            nextPost = Math.max(nextPost, p.id + 1);
        }
        for (JsonElement e : s.getAsJsonArray("comments")) {
            JsonObject j = e.getAsJsonObject();
            addComment(posts.get(j.get("post").getAsInt()), users.get(j.get("user").getAsInt()),
                    str(j, "text", ""), now - j.get("hours_ago").getAsLong() * HOUR);
        }
        for (JsonElement e : s.getAsJsonArray("votes")) {
            JsonObject j = e.getAsJsonObject();
            vote(posts.get(j.get("post").getAsInt()), users.get(j.get("user").getAsInt()),
                    j.get("like").getAsInt() == 1, now - j.get("hours_ago").getAsLong() * HOUR);
        }
    }

    private static String str(JsonObject j, String k, String def) {
        return j.has(k) && !j.get(k).isJsonNull() ? j.get(k).getAsString() : def;
    }

    // ---- lookups and changes ----
    String newToken(String device) {
        String t = device != null ? deviceTokens.get(device) : null;
        if (t == null) {
            t = UUID.randomUUID().toString();
            tokens.put(t, 0);
            if (device != null) deviceTokens.put(device, t);
        }
        return t;
    }
    boolean knownToken(String t) { return t != null && tokens.containsKey(t); }
    /** The user the token is bound to (login, confirm, reset, register), or null. */
    User userOf(String t) {
        Integer id = t == null ? null : tokens.get(t);
        User u = id == null ? null : users.get(id);
        return u == null || u.deleted ? null : u;
    }
    void bind(String t, User u) { if (t != null && !t.isEmpty()) tokens.put(t, u == null ? 0 : u.id); }
    User user(int id) { User u = users.get(id); return u == null || u.deleted ? null : u; }
    User findUser(String nameOrEmail) {
        if (nameOrEmail == null) return null;
        String k = nameOrEmail.trim();
        for (User u : users.values())
            if (!u.deleted && (u.username.equalsIgnoreCase(k) || u.email.equalsIgnoreCase(k) || String.valueOf(u.id).equals(k))) return u;
        return null;
    }
    Post post(int id) { Post p = posts.get(id); return p == null || p.disabled || user(p.userId) == null ? null : p; }
    List<Post> livePosts() {
        List<Post> l = new ArrayList<>();
        for (Post p : posts.values()) if (post(p.id) != null) l.add(p);
        return l;
    }
    List<Comment> commentsOf(int postId) {
        List<Comment> l = new ArrayList<>();
        for (Comment c : comments) if (c.postId == postId && user(c.userId) != null) l.add(c);
        return l;
    }
    List<Vote> votesOf(int postId) {
        List<Vote> l = new ArrayList<>();
        for (Vote v : votes) if (v.postId == postId && user(v.userId) != null) l.add(v);
        return l;
    }
    int count(int postId, boolean like) {
        int n = 0;
        for (Vote v : votesOf(postId)) if (v.like == like) n++;
        return n;
    }
    long lastVote(int postId) {
        long t = 0;
        for (Vote v : votesOf(postId)) t = Math.max(t, v.when);
        return t;
    }

    Comment addComment(Post p, User u, String text, long when) {
        Comment c = new Comment();
        c.id = nextComment++; c.postId = p.id; c.userId = u.id; c.text = text; c.when = when;
        comments.add(c);
        if (p.userId != u.id) event(u.id, p.id, "comment", text, when);
        return c;
    }
    /** One vote per (user, post): a new vote replaces the earlier one and its event. */
    void vote(Post p, User u, boolean like, long when) {
        for (Iterator<Vote> it = votes.iterator(); it.hasNext(); ) {
            Vote v = it.next();
            if (v.postId == p.id && v.userId == u.id) it.remove();
        }
        for (Iterator<Event> it = events.iterator(); it.hasNext(); ) {
            Event e = it.next();
            if (e.postId == p.id && e.actorId == u.id && e.type.equals("vote")) it.remove();
        }
        Vote v = new Vote();
        v.postId = p.id; v.userId = u.id; v.like = like; v.when = when;
        votes.add(v);
        if (p.userId != u.id) event(u.id, p.id, "vote", like ? "1" : "0", when);
    }
    private void event(int actor, int post, String type, String content, long when) {
        Event e = new Event();
        e.actorId = actor; e.postId = post; e.type = type; e.content = content; e.when = when;
        events.add(e);
    }

    static String code() { return UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase(); }
    /** "Sends" a mail by keeping it; the link is what the app's deep links expect (server_api.md C2). */
    void mail(User u, String kind, String subject, String link) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("user", u.username); m.put("id_user", String.valueOf(u.id)); m.put("email", u.email);
        m.put("kind", kind); m.put("subject", subject); m.put("link", link);
        m.put("date", fmt.format(new Date()));
        mails.add(m);
    }
    void mailConfirm(User u) {
        mail(u, "confirm", "Conferma il tuo account", base + "user_control.php?id_user=" + u.id + "&confirm_code=" + u.confirmCode);
    }
    void record(List<Map<String, String>> list, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        m.put("date", fmt.format(new Date()));
        list.add(m);
    }

    // ---- images ----
    String url(String image) { return image == null ? "null" : base + "images/" + image; }

    /** Keeps an uploaded picture, reduced to fit maxW x maxH when it can be decoded; returns its name. */
    String addImage(byte[] data, int maxW, int maxH) {
        byte[] out = data;
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                double f = Math.min(1.0, Math.min((double) maxW / img.getWidth(), (double) maxH / img.getHeight()));
                out = jpeg(img, Math.max(1, (int) (img.getWidth() * f)), Math.max(1, (int) (img.getHeight() * f)), 0);
            }
        } catch (Throwable ignored) { /* keep the bytes as sent */ }
        String name = "u" + (nextImage++) + "." + ext(out);
        uploads.put(name, out);
        return name;
    }

    /** Rotates a stored image clockwise by 90/180/270 into a new name (new URL); unchanged if it can't. */
    String rotate(String name, int deg) {
        byte[] data = imageBytes(name);
        try {
            BufferedImage img = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            if (img == null || deg % 360 == 0) return name;
            String n = "u" + (nextImage++) + ".jpg";
            uploads.put(n, jpeg(img, img.getWidth(), img.getHeight(), ((deg % 360) + 360) % 360));
            return n;
        } catch (Throwable e) { return name; }
    }

    private static byte[] jpeg(BufferedImage src, int w, int h, int deg) throws Exception {
        boolean swap = deg == 90 || deg == 270;
        BufferedImage dst = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x * src.getWidth() / w, y * src.getHeight() / h);
                int dx = x, dy = y;
                if (deg == 90) { dx = h - 1 - y; dy = x; }
                else if (deg == 180) { dx = w - 1 - x; dy = h - 1 - y; }
                else if (deg == 270) { dx = y; dy = w - 1 - x; }
                dst.setRGB(dx, dy, rgb);
            }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        if (!ImageIO.write(dst, "jpg", bo)) throw new IllegalStateException("no jpeg writer");
        return bo.toByteArray();
    }

    static String ext(byte[] b) {
        String t = contentType(b);
        return t.endsWith("png") ? "png" : t.endsWith("gif") ? "gif" : t.endsWith("webp") ? "webp" : "jpg";
    }
    static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[0] == 'R' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "image/webp";
        return "image/jpeg";
    }

    /** Uploaded images first, then seed images from the class path (/localserver/images) or stubs/ on disk. */
    byte[] imageBytes(String name) {
        if (name == null || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
        byte[] b = uploads.get(name);
        return b != null ? b : AppServer.resource("images/" + name);
    }

    // ---- JSON views (server_api.md §4: every key, right types, parse order) ----
    static JsonObject o(Object... kv) {
        JsonObject j = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            String k = (String) kv[i]; Object v = kv[i + 1];
            if (v instanceof JsonElement) j.add(k, (JsonElement) v);
            else if (v instanceof Number) j.addProperty(k, (Number) v);
            else if (v instanceof Boolean) j.addProperty(k, (Boolean) v);
            else j.addProperty(k, v == null ? null : v.toString());
        }
        return j;
    }
    String when(long t) { return fmt.format(new Date(t)); }

    JsonObject postJson(Post p, User viewer) {
        User a = users.get(p.userId);
        int likes = count(p.id, true), dislikes = count(p.id, false), authorPosts = 0;
        for (Post q : livePosts()) if (q.userId == p.userId) authorPosts++;
        JsonArray imgs = new JsonArray();
        for (String i : p.images) imgs.add(url(i));
        String main = p.images.isEmpty() ? url("avatar_default.png") : url(p.images.get(0));
        boolean votable = p.votable && (viewer == null || viewer.id != p.userId);
        return o("Id", p.id, "IdUser", p.userId, "Titolo", p.title, "Autore", a.username, "When", when(p.created),
                "AuthorPostCount", authorPosts, "Click", p.clicks, "Vote", String.valueOf(likes - dislikes),
                "NumberOfVote", likes + dislikes, "Testo", p.text, "MainImage", main, "IconImage", main,
                "MedImage", main, "AutoreIcon", url(a.icon), "Video", p.video, "IsVideo", p.isVideo() ? 1 : 0,
                "IsVotable", votable ? 1 : 0, "Likes", likes, "Dislikes", dislikes, "VideoDuration", p.videoDuration,
                "NumberOfComments", commentsOf(p.id).size(), "PostType", p.type, "CommentsAllowed", p.commentsAllowed,
                "Occhiello", p.shortText, "Images", imgs, "VideoType", p.videoType,
                "MercatinoPrezzo", p.price, "MercatinoInfo", p.info, "MercatinoReason", p.reason);
    }

    /** {"user": {...}}; the e-mail is shown only to the user themself. */
    JsonObject userJson(User u, boolean self) {
        int likes = 0, dislikes = 0, nposts = 0, views = 0, ncomments = 0;
        for (Post p : livePosts())
            if (p.userId == u.id) { nposts++; views += p.clicks; likes += count(p.id, true); dislikes += count(p.id, false); }
        for (Comment c : comments) if (c.userId == u.id) ncomments++;
        String reg = when(u.registered);
        JsonObject j = o("Username", u.username, "Id", u.id, "IconUrl", url(u.icon), "ImageUrl", url(u.image),
                "Enabled", u.enabled, "LoginType", 0, "Email", self ? u.email : "", "RegistrationDate", reg,
                "UserDescription", u.description, "NotifyPosts", u.notifyPosts ? "1" : "0",
                "NotifyVoteComments", u.notifyVotes ? "1" : "0",
                "Stats", o("likes", likes, "dislikes", dislikes, "posts", nposts, "comments", ncomments,
                        "views", views, "registration_date", reg));
        if (u.lat != null) j.add("GeoPos", o("Lat", u.lat, "Lng", u.lon));
        return o("user", j);
    }

    JsonArray commentsJson(int postId) {
        JsonArray a = new JsonArray();
        for (Comment c : commentsOf(postId)) {
            User u = users.get(c.userId);
            a.add(o("TestoHtml", c.text, "IdAuthor", u.id, "When", when(c.when), "AuthorIcon", url(u.icon),
                    "Username", u.username, "AuthorImage", url(u.image), "Id", c.id,
                    "Lat", u.lat == null ? "-1" : u.lat, "Lon", u.lon == null ? "-1" : u.lon));
        }
        return a;
    }

    JsonArray votesJson(int postId) {
        List<Vote> l = votesOf(postId);
        l.sort((x, y) -> Long.compare(y.when, x.when));
        JsonArray a = new JsonArray();
        for (Vote v : l) {
            User u = users.get(v.userId);
            a.add(o("username", u.username, "user_icon", url(u.icon), "like", v.like ? "1" : "0", "user_id", u.id,
                    "when", when(v.when), "lat", u.lat == null ? "-1" : u.lat, "lon", u.lon == null ? "-1" : u.lon));
        }
        return a;
    }
}
