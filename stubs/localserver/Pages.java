// Part of the stand-in for the app backend (see AppServer): what each page answers.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import localserver.AppServer.Req;
import localserver.AppServer.Resp;
import localserver.Store.*;

import java.util.*;

import static localserver.Store.o;

/** The pages: post lists (A), named requests (B), login/insert post/messages (C). */
final class Pages {
    private static final int MAX_W = 640, MAX_H = 480, USERS_PAGE = 20;
    private final Store st;

    Pages(Store st) { this.st = st; }

    Resp handle(Req r) {
        switch (r.page.toLowerCase(Locale.ROOT)) {
            case "getlastpost.php": case "getlastpostforuser.php": case "getlastpostbysearch.php": return json(postList(r));
            case "get_token.php": return json(st.refusedDevices.contains(r.t("device_id")) ? o("saved", false)
                    : o("saved", true, "uuid", st.newToken(r.s("device_id"))));
            case "get_ads.php": return json(o("user_choice", st.userChoice, "provider", st.provider));
            case "get_text_marquee.php": return json(o("error", st.marquee.isEmpty(), "marquee", st.marquee));
            case "get_post.php": return json(getPost(r));
            case "votepost.php": return json(vote(r));
            case "getlikes.php": return json(st.post(r.i(-1, "id_post")) == null ? new JsonArray() : st.votesJson(r.i(-1, "id_post")));
            case "get_comments.php": return json(o("Comments", st.commentsJson(r.i(-1, "id_post"))));
            case "insertcomment.php": return json(insertComment(r));
            case "report_a_comment.php": return json(report(r, "comment", "id_comment", "reporter", "id_reporter"));
            case "report_a_post.php": return json(report(r, "post", "id_post", "id_user", "msg"));
            case "report_a_bug.php": return json(report(r, "bug", "email", "msg"));
            case "getuser.php": return json(getUser(r));
            case "register_user.php": return json(register(r));
            case "confirm_user.php": return json(confirm(r));
            case "user_control.php": return confirmPage(r);
            case "resend_confirm.php": return json(resendConfirm(r));
            case "forget_password.php": return json(forgetPassword(r));
            case "reset_password.php": return json(resetPassword(r));
            case "passwordrecovery": case "passwordrecovery.php":
                return Resp.html("<p>Apri questo link sul telefono con l'app installata per scegliere una nuova password.</p>");
            case "update_user_position.php": return json(updatePosition(r));
            case "update_user_image.php": return json(updateImage(r));
            case "update_user_password.php": return json(updatePassword(r));
            case "delete_user.php": return json(deleteUser(r));
            case "all_users_position.php": return json(allPositions());
            case "users_most_liked.php": return json(mostLiked(r));
            case "get_last_event.php": return json(lastEvents(r));
            case "edit_post.php": return json(editPost(r));
            case "disable_post.php": return json(disablePost(r));
            case "loginuser.php": return json(login(r));
            case "insert_post.php": return json(insertPost(r));
            case "send_msg_to_user.php": return json(sendMessage(r));
            default: return Resp.json(404, o("error", true, "error_msg", "Pagina sconosciuta: " + r.page));
        }
    }

    private static Resp json(com.google.gson.JsonElement j) { return Resp.json(j); }
    private User me(Req r) { return st.userOf(r.s("token")); }

    // ---- A: post lists ----
    private JsonObject postList(Req r) {
        JsonArray out = new JsonArray();
        if (!st.knownToken(r.s("token"))) return o("access", false, "posts", out);
        String page = r.page.toLowerCase(Locale.ROOT);
        int section = r.i(1, "section", "section_type", "sezione", "type");
        int content = r.i(3, "content_type", "contentType", "content");
        int from = Math.max(0, r.i(0, "from", "offset", "start"));
        int slice = r.i(10, "slice", "limit", "count");
        int idUser = r.i(-1, "id_user", "user_id", "idUser");
        String search = r.t("search", "q", "query");
        if (search.equals("null")) search = "";
        if (content <= 0 || content > 3) content = 3;
        if (slice <= 0) slice = 10;
        if (page.equals("getlastpostbysearch.php") && search.isEmpty()) return o("access", true, "posts", out);
        int type = sectionPostType(section);
        List<Post> l = new ArrayList<>();
        for (Post p : st.livePosts()) {
            if (idUser > 0 && p.userId != idUser) continue;
            if (type > 0 && p.type != type) continue;
            if ((content & (p.isVideo() ? 2 : 1)) == 0) continue;
            if (section == 6 && st.votesOf(p.id).isEmpty() || section == 8 && st.lastVote(p.id) == 0) continue;
            if (section == 7 && st.commentsOf(p.id).isEmpty()) continue;
            if (!search.isEmpty() && !matches(p, search)) continue;
            l.add(p);
        }
        l.sort(order(section));
        User viewer = me(r);
        for (int i = from; i < l.size() && i < from + slice; i++) out.add(st.postJson(l.get(i), viewer));
        return o("access", true, "posts", out);
    }

    /** Sections that are a post type (server_api.md A1); 0 = all types. */
    private static int sectionPostType(int section) {
        switch (section) {
            case 2: return 5; case 3: return 2; case 4: return 3; case 9: return 6;
            case 10: return 8; case 11: return 4; case 12: return 1; default: return 0;
        }
    }

    private Comparator<Post> order(int section) {
        Comparator<Post> newest = (a, b) -> Long.compare(b.created, a.created);
        switch (section) {
            case 5: return Comparator.<Post>comparingInt(p -> -p.clicks).thenComparing(newest);
            case 6: return Comparator.<Post>comparingInt(p -> -st.count(p.id, true)).thenComparing(newest);
            case 7: return Comparator.<Post>comparingInt(p -> -st.commentsOf(p.id).size()).thenComparing(newest);
            case 8: return (a, b) -> Long.compare(st.lastVote(b.id), st.lastVote(a.id));
            default: return newest;
        }
    }

    private boolean matches(Post p, String search) {
        String hay = (p.title + " " + p.text + " " + p.shortText + " " + st.users.get(p.userId).username).toLowerCase(Locale.ROOT);
        for (String w : search.toLowerCase(Locale.ROOT).split("\\s+"))
            if (!hay.contains(w)) return false;
        return true;
    }

    // ---- B: posts, votes, comments, reports ----
    private JsonObject getPost(Req r) {
        Post p = st.post(r.i(-1, "id_post", "post_id"));
        if (p == null) return o("error", true, "error_msg", "Il post non esiste o è stato rimosso.");
        p.clicks++;
        return st.postJson(p, me(r));
    }

    private JsonObject vote(Req r) {
        Post p = st.post(r.i(-1, "id_post"));
        User u = me(r);
        if (p == null) return o("insert", false, "error", "Il post non esiste o è stato rimosso.");
        if (u == null) return o("insert", false, "error", "Devi accedere per votare.");
        if (r.i(u.id, "id_user") != u.id) return o("insert", false, "error", "Sessione non valida: accedi di nuovo.");
        if (!u.enabled) return o("insert", false, "user_not_enabled", true,
                "error", "Conferma il tuo account per votare: controlla la tua e-mail.");
        if (!p.votable || p.userId == u.id) return o("insert", false, "error", "Non puoi votare questo post.");
        st.vote(p, u, r.i(1, "like") == 1, System.currentTimeMillis());
        return o("insert", true, "likes", st.count(p.id, true), "dislikes", st.count(p.id, false));
    }

    private JsonObject insertComment(Req r) {
        User claimed = st.user(r.i(-1, "id_user")), u = me(r);
        Post p = st.post(r.i(-1, "id_post"));
        String text = r.t("testo");
        if (claimed == null) return o("insert", false, "user_sync", false, "user_not_found", true, "error", "Utente non trovato.");
        if (u == null || u.id != claimed.id)
            return o("insert", false, "user_sync", false, "user_enabled", claimed.enabled, "error", "Sessione scaduta: accedi di nuovo.");
        if (!u.enabled) return o("insert", false, "user_sync", false, "user_enabled", false, "error", "Account non confermato.");
        if (p == null) return o("insert", false, "user_sync", true, "error", "Il post non esiste o è stato rimosso.");
        if (!p.commentsAllowed) return o("insert", false, "user_sync", true, "error", "I commenti su questo post sono chiusi.");
        if (text.isEmpty()) return o("insert", false, "user_sync", true, "error", "Il commento è vuoto.");
        st.addComment(p, u, html(text), System.currentTimeMillis());
        return o("insert", true, "user_sync", true, "comments", st.commentsJson(p.id));
    }

    private JsonObject report(Req r, String kind, String... keys) {
        List<String> kv = new ArrayList<>(Arrays.asList("kind", kind));
        for (String k : keys) { kv.add(k); kv.add(r.s(k)); }
        User u = me(r);
        kv.add("token_user"); kv.add(u == null ? "" : u.username);
        st.record(st.reports, kv.toArray(new String[0]));
        return o("error", false);
    }

    // ---- B: users ----
    private JsonObject getUser(Req r) {
        User u = st.user(r.i(-1, "id_user")), m = me(r);
        return u == null ? o("error", true, "error_msg", "Utente non trovato.") : st.userJson(u, m != null && m.id == u.id);
    }

    private String checkNew(String username, String password, String email) {
        if (!username.matches("[A-Za-z0-9_.\\-]{3,30}")) return "Username non valido (3-30 caratteri: lettere, numeri, _ . -).";
        if (password.length() < 3) return "La password deve avere almeno 3 caratteri.";
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Indirizzo e-mail non valido.";
        for (User u : st.users.values()) {
            if (u.deleted) continue;
            if (u.username.equalsIgnoreCase(username)) return "Lo username <b>" + html(username) + "</b> è già in uso.";
            if (u.email.equalsIgnoreCase(email)) return "L'e-mail <b>" + html(email) + "</b> è già registrata.";
        }
        return null;
    }

    private JsonObject register(Req r) {
        String name = r.t("username"), pwd = r.t("password"), email = r.t("email");
        String err = checkNew(name, pwd, email);
        if ("true".equalsIgnoreCase(r.t("validator")))
            return err == null ? o("check", true) : o("check", false, "error", err);
        byte[] img = firstFile(r);
        if (err == null && (img == null || img.length == 0)) err = "Immagine del profilo mancante.";
        if (err != null) return o("saved", false, "error", err);
        User u = new User();
        u.id = st.nextUser++; u.username = name; u.password = pwd; u.email = email;
        u.registered = System.currentTimeMillis(); u.lat = r.d("lat"); u.lon = u.lat == null ? null : r.d("lon");
        if (u.lon == null) u.lat = null;
        u.image = st.addImage(img, MAX_W, MAX_H); u.icon = st.addImage(img, 128, 128);
        u.confirmCode = Store.code();
        st.users.put(u.id, u);
        st.bind(r.s("token"), u);
        st.mailConfirm(u);
        JsonObject res = st.userJson(u, true);
        res.addProperty("saved", true);
        res.addProperty("confermation_code", u.confirmCode);
        res.addProperty("ok_msg", "Registrazione completata, <b>" + name + "</b>!<br>Ti abbiamo inviato un'e-mail a "
                + html(email) + " con il link per confermare l'account.");
        return res;
    }

    private JsonObject confirm(Req r) {
        User u = st.users.get(r.i(-1, "id_user"));
        String code = r.t("confirm_code", "code");
        if (u != null && !u.deleted && (u.enabled || code.equalsIgnoreCase(String.valueOf(u.confirmCode)))) {
            u.enabled = true; u.confirmCode = null;
            st.bind(r.s("token"), u);
            JsonObject res = st.userJson(u, true);
            res.addProperty("confirmed", true);
            return res;
        }
        // the client stores "user" even on failure: give back whoever the token already is, if anyone
        User keep = me(r) != null ? me(r) : u != null && !u.deleted ? u : null;
        if (keep == null) {
            keep = new User();
            keep.id = -1; keep.username = keep.email = ""; keep.image = keep.icon = "avatar_default.png";
        }
        JsonObject res = st.userJson(keep, true);
        res.addProperty("confirmed", false);
        res.addProperty("error", u == null || u.deleted ? "Utente non trovato." : "Codice di conferma non valido.");
        return res;
    }

    /** The confirmation link opened in a browser: confirms and answers with a small page. */
    private Resp confirmPage(Req r) {
        JsonObject res = confirm(r);
        return Resp.html(res.get("confirmed").getAsBoolean()
                ? "<p>Account confermato. Ora puoi accedere dall'app.</p>" : "<p>" + res.get("error").getAsString() + "</p>");
    }

    private JsonObject resendConfirm(Req r) {
        User u = st.findUser(r.t("email_username"));
        if (u == null) return o("send", false, "error", "Nessun utente con questo username o e-mail.");
        if (u.enabled) return o("send", false, "error", "L'account è già confermato.");
        if (u.confirmCode == null) u.confirmCode = Store.code();
        st.mailConfirm(u);
        return o("send", true, "report", "Ti abbiamo inviato di nuovo il link di conferma a <b>" + html(u.email) + "</b>.");
    }

    private JsonObject forgetPassword(Req r) {
        User u = st.findUser(r.t("email_username"));
        if (u == null) return o("error", true, "msg", "Nessun utente con questo username o e-mail.");
        u.resetCode = Store.code();
        st.mail(u, "reset", "Recupero password", st.base + "passwordrecovery?id_user=" + u.id + "&code=" + u.resetCode);
        return o("error", false, "msg", "Ti abbiamo inviato un'e-mail a <b>" + html(u.email) + "</b> con il link per scegliere una nuova password.");
    }

    private JsonObject resetPassword(Req r) {
        User u = st.user(r.i(-1, "id_user"));
        String pwd = r.t("password");
        if (u == null || u.resetCode == null || !u.resetCode.equalsIgnoreCase(r.t("code")))
            return o("success", false, "error", "Link di recupero non valido o già usato.");
        if (!pwd.equals(r.t("r_password"))) return o("success", false, "error", "Le password non coincidono.");
        if (pwd.length() < 3) return o("success", false, "error", "La password deve avere almeno 3 caratteri.");
        u.password = pwd; u.resetCode = null;
        st.bind(r.s("token"), u);
        JsonObject res = st.userJson(u, true);
        res.addProperty("success", true);
        return res;
    }

    private JsonObject updatePosition(Req r) {
        User u = me(r);
        if (u == null) return o("update", false, "error", "Devi accedere per salvare la posizione.");
        if ("1".equals(r.t("delete"))) { u.lat = u.lon = null; return o("update", true); }
        Double lat = r.d("lat"), lon = r.d("lon");
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180)
            return o("update", false, "error", "Posizione non valida.");
        u.lat = lat; u.lon = lon;
        return o("update", true);
    }

    private JsonObject updateImage(Req r) {
        User u = me(r);
        if (u == null) return o("update", false, "user_issue", true, "error", "Sessione scaduta: accedi di nuovo.");
        byte[] img = firstFile(r);
        if (img == null || img.length == 0) return o("update", false, "error", "Immagine mancante.");
        u.image = st.addImage(img, MAX_W, MAX_H); u.icon = st.addImage(img, 128, 128);
        return o("update", true, "icon", st.url(u.icon), "image", st.url(u.image));
    }

    private JsonObject updatePassword(Req r) {
        User u = me(r);
        String np = r.t("new_password");
        if (u == null) return o("update", false, "error", "Sessione scaduta: accedi di nuovo.");
        if (!u.password.equals(r.t("current_password"))) return o("update", false, "error", "La password attuale non è corretta.");
        if (!np.equals(r.t("repeat_new_password"))) return o("update", false, "error", "Le nuove password non coincidono.");
        if (np.length() < 3) return o("update", false, "error", "La nuova password deve avere almeno 3 caratteri.");
        u.password = np;
        return o("update", true);
    }

    private JsonObject deleteUser(Req r) {
        User u = me(r);
        if (u == null) return o("deleted", false, "error_msg", "Sessione scaduta: accedi di nuovo.");
        u.deleted = true;
        for (Map.Entry<String, Integer> e : st.tokens.entrySet()) if (e.getValue() == u.id) e.setValue(0);
        return o("deleted", true);
    }

    private JsonArray allPositions() {
        JsonArray a = new JsonArray();
        for (User u : st.users.values())
            if (!u.deleted && u.lat != null)
                a.add(o("IdUser", u.id, "Username", u.username, "Lat", u.lat, "Lng", u.lon, "UserIcon", st.url(u.icon)));
        return a;
    }

    /** Likes received in the period on the user's posts + bonus (post_bonus points per each_post_bonus posts, as the app tells). */
    private JsonObject mostLiked(Req r) {
        String time = r.t("time");
        long since = time.equals("week") ? System.currentTimeMillis() - 7 * Store.DAY
                : time.equals("month") ? System.currentTimeMillis() - 30 * Store.DAY : Long.MIN_VALUE;
        List<JsonObject> rows = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u.deleted) continue;
            int likes = 0, nposts = 0;
            for (Post p : st.livePosts()) {
                if (p.userId != u.id) continue;
                if (p.created >= since) nposts++;
                for (Vote v : st.votesOf(p.id)) if (v.like && v.when >= since) likes++;
            }
            int bonus = nposts / st.eachPostBonus * st.postBonus;
            if (likes + bonus > 0)
                rows.add(o("Id", u.id, "Username", u.username, "IconUrl", st.url(u.icon), "ImageUrl", st.url(u.image),
                        "Likes", likes, "Bonus", bonus, "TotalPosts", nposts, "Total", likes + bonus));
        }
        rows.sort(Comparator.<JsonObject>comparingInt(j -> -j.get("Total").getAsInt())
                .thenComparingInt(j -> -j.get("Likes").getAsInt()).thenComparingInt(j -> j.get("Id").getAsInt()));
        JsonArray users = new JsonArray();
        int from = Math.max(0, r.i(0, "offset"));
        for (int i = from; i < rows.size() && i < from + USERS_PAGE; i++) users.add(rows.get(i));
        return o("error", false, "result", o("post_bonus", st.postBonus, "each_post_bonus", st.eachPostBonus, "users", users));
    }

    /** Comments and votes by others on id_user's posts, newest first; from = start, offset = page size. */
    private JsonObject lastEvents(Req r) {
        int id = r.i(-1, "id_user"), from = Math.max(0, r.i(0, "from")), size = r.i(10, "offset");
        List<Event> l = new ArrayList<>();
        for (Event e : st.events) {
            Post p = st.post(e.postId);
            if (p != null && p.userId == id && st.user(e.actorId) != null) l.add(e);
        }
        l.sort((a, b) -> Long.compare(b.when, a.when));
        JsonArray a = new JsonArray();
        for (int i = from; i < l.size() && i < from + Math.max(1, size); i++) {
            Event e = l.get(i);
            User u = st.users.get(e.actorId);
            JsonObject pj = st.postJson(st.posts.get(e.postId), null);
            a.add(o("id_users", u.id, "username", u.username, "id_post", e.postId, "titolo", pj.get("Titolo").getAsString(),
                    "user_photo", st.url(u.icon), "post_image", pj.get("IconImage").getAsString(), "content", e.content,
                    "event_type", e.type, "date", st.when(e.when)));
        }
        return o("events", a);
    }

    // ---- B/C: writing posts ----
    /** Checks the type/mercatino params shared by edit_post and insert_post; null when fine. */
    private String applyFields(Req r, Post p) {
        int type = r.i(-1, "tipo_post");
        if (type < 1 || type > 8 || type == 7) return "Seleziona il tipo di post.";
        String title = r.t("titolo");
        if (title.isEmpty()) return "Il titolo è obbligatorio.";
        if (type == 5 && r.s("mercatino_reason") != null) {
            int reason = r.i(-1, "mercatino_reason");
            if (reason < 0 || reason > 2) return "Seleziona il motivo dell'annuncio (vendo, cerco, scambio).";
            p.reason = reason; p.price = html(r.t("prezzo")); p.info = html(r.t("info"));
        } else if (type == 5 && p.reason < 0) p.reason = 0;
        String text = r.t("testo");
        p.type = type; p.title = html(title); p.text = html(text);
        p.shortText = html(text.length() > 120 ? text.substring(0, 120) + "…" : text);
        return null;
    }

    /** User text as the HTML the client renders with Html.fromHtml. */
    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "\n").replace("\n", "<br>");
    }

    private JsonObject editPost(Req r) {
        User u = me(r);
        Post p = st.post(r.i(-1, "post_id", "id_post"));
        if (u == null) return o("updated", false, "error_msg", "Sessione scaduta: accedi di nuovo.");
        if (p == null || p.userId != u.id) return o("updated", false, "error_msg", "Puoi modificare solo i tuoi post.");
        Post copy = new Post();
        copy.reason = p.reason;
        String err = applyFields(r, copy);
        if (err != null) return o("updated", false, "error_msg", err);
        p.type = copy.type; p.title = copy.title; p.text = copy.text; p.shortText = copy.shortText;
        p.reason = copy.type == 5 ? copy.reason : p.reason;
        if (r.s("mercatino_reason") != null && copy.type == 5) { p.price = copy.price; p.info = copy.info; }
        for (int k = 0; k < p.images.size() && !p.isVideo(); k++) {
            int deg = (int) Math.round(r.d("rot_" + k) == null ? 0 : r.d("rot_" + k));
            if (deg % 360 != 0) p.images.set(k, st.rotate(p.images.get(k), deg));
        }
        return o("updated", true);
    }

    private JsonObject disablePost(Req r) {
        User u = me(r);
        Post p = st.post(r.i(-1, "id_post", "post_id"));
        if (u == null) return o("error", true, "disabled", false, "error_msg", "Sessione scaduta: accedi di nuovo.");
        if (p == null || p.userId != u.id) return o("error", true, "disabled", false, "error_msg", "Puoi eliminare solo i tuoi post.");
        p.disabled = true;
        return o("error", false, "disabled", true);
    }

    /** C3: multipart, up to 3 image files (any field names, in order) or a video id. */
    private JsonObject insertPost(Req r) {
        User u = me(r);
        if (u == null) return o("inserted", false, "error_msg", "Devi accedere per pubblicare.");
        if (!u.enabled) return o("inserted", false, "error_msg", "Conferma il tuo account per pubblicare.");
        Post p = new Post();
        String err = applyFields(r, p);
        if (err != null) return o("inserted", false, "error_msg", err);
        p.video = r.t("video");
        p.videoType = r.i(1, "video_type") == 2 ? 2 : 1;
        p.videoDuration = r.t("video_duration");
        List<byte[]> files = new ArrayList<>();
        for (byte[] f : new TreeMap<>(r.files).values()) if (f.length > 0 && files.size() < 3) files.add(f); // uploadedfile_0..2
        if (files.isEmpty() && !p.isVideo()) return o("inserted", false, "error_msg", "Aggiungi almeno un'immagine.");
        for (byte[] f : files) p.images.add(st.addImage(f, MAX_W, MAX_H));
        if (p.images.isEmpty()) p.images.add("avatar_default.png");
        if (r.s("comments_allowed") != null) p.commentsAllowed = !r.t("comments_allowed").matches("0|false");
        p.id = st.nextPost++; p.userId = u.id; p.created = System.currentTimeMillis();
        st.posts.put(p.id, p);
        return o("inserted", true, "id_post", p.id);
    }

    // ---- C: login, messages ----
    private JsonObject login(Req r) {
        User u = st.findUser(r.t("username", "email_username", "email"));
        if (u == null || !u.password.equals(r.t("password")))
            return o("login", false, "msg", "Username o password non corretti.");
        st.bind(r.s("token"), u);
        JsonObject res = st.userJson(u, true);
        res.addProperty("login", true);
        res.addProperty("msg", u.enabled ? "Bentornato, " + u.username + "!" : "Accesso eseguito: conferma il tuo account dall'e-mail.");
        return res;
    }

    private JsonObject sendMessage(Req r) {
        User u = me(r), dest = st.user(r.i(-1, "id_user_dest", "id_dest", "dest_id"));
        String msg = r.t("msg");
        if (u == null) return o("send", false, "error", "Devi accedere per inviare messaggi.");
        if (!u.enabled) return o("send", false, "error", "Conferma il tuo account per inviare messaggi.");
        if (dest == null) return o("send", false, "error", "Destinatario non trovato.");
        if (dest.id == u.id) return o("send", false, "error", "Non puoi scrivere a te stesso.");
        if (msg.isEmpty()) return o("send", false, "error", "Il messaggio è vuoto.");
        st.record(st.messages, "from", u.username, "id_from", String.valueOf(u.id), "id_user_dest", String.valueOf(dest.id),
                "to", dest.username, "msg", msg, "id_post", r.s("id_post"));
        return o("send", true);
    }

    private static byte[] firstFile(Req r) {
        byte[] f = r.files.get("uploadedfile");
        return f != null ? f : r.files.isEmpty() ? null : r.files.values().iterator().next();
    }
}
