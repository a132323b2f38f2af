/*
 * Stand-in for the messenger's backend, which is not in this repository. It serves the routes
 * ApiService calls, the WebSocket relay WebSocketManager talks to, the per-user notification topic
 * NotificationWorker polls and the update manifest with its APK, all on one port, with state kept
 * in memory. Replies are {"success":true,"data":...} or {"success":false,"error":"..."}.
 * File messages are stored with empty encrypted_data/encrypted_key; their file is found by
 * message id. Timestamps have six fraction digits whose last three hold the milliseconds, which is
 * what the app's SimpleDateFormat("...ss.SSSSSSXXX") reads.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.http.HandlerType;
import io.javalin.http.UploadedFile;
import io.javalin.websocket.WsContext;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class StubServer {
    static final String SUPPORT_ID = "24bacbfc-1793-41ca-b5da-a9aa76a7573f";
    static final Gson GSON = new Gson();
    static final Object LOCK = new Object();
    static final SecureRandom RANDOM = new SecureRandom();

    static class User {
        String id, firstName, nickname, createdAt, publicKey = "", encryptedPrivateKey = "", fcmToken;
        byte[] salt, passwordHash, avatar;
        String avatarType;
        int avatarVersion;
    }
    static class Msg {
        String id, senderId, receiverId, data, key, timestamp, fileId;
        boolean read;
    }
    static class StoredFile {
        String id, messageId, name, mime, uploadedAt, senderId, receiverId;
        byte[] bytes;
    }
    static class ContactEntry {
        int id;
        String contactId, customName, createdAt, updatedAt;
    }
    record Event(String id, Map<String, Object> json) {}

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final List<Msg> messages = new ArrayList<>();
    static final Map<String, StoredFile> files = new HashMap<>();
    static final Map<String, Map<String, ContactEntry>> contacts = new HashMap<>();
    static final Map<String, List<Event>> topics = new HashMap<>();
    static final Map<String, Set<WsContext>> sockets = new HashMap<>();
    static int contactSeq = 0, eventSeq = 0;
    static String updateVersion = Optional.ofNullable(System.getenv("STUB_UPDATE_VERSION")).orElse("8.3.0");
    static String updateNotes = "Исправления ошибок";
    static boolean updateMandatory = false;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(Optional.ofNullable(System.getenv("STUB_PORT")).orElse("8765"));
        User support = newUser("Поддержка", "@support", UUID.randomUUID().toString());
        support.id = SUPPORT_ID;
        // A key pair made at start, so messages to support are encrypted and stored like any other.
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        support.publicKey = Base64.getEncoder().encodeToString(rsa.generateKeyPair().getPublic().getEncoded());
        users.put(SUPPORT_ID, support);

        Javalin app = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.http.maxRequestSize = 200_000_000L;
            cfg.http.disableCompression();
        });
        app.exception(Fail.class, (e, ctx) -> send(ctx, e.status, map("success", false, "error", e.getMessage())));
        app.exception(Exception.class, (e, ctx) -> {
            e.printStackTrace();
            send(ctx, 500, map("success", false, "error", "Ошибка сервера: " + e.getMessage()));
        });

        // --- accounts
        on(app, HandlerType.POST, "/api/auth/register", ctx -> {
            JsonObject b = body(ctx);
            String first = need(b, "first_name"), nick = nick(need(b, "nickname")), password = need(b, "password");
            if (users.values().stream().anyMatch(u -> u.nickname.equalsIgnoreCase(nick))) throw new Fail(409, "Никнейм уже занят");
            User u = newUser(first, nick, password);
            u.publicKey = need(b, "public_key");
            u.encryptedPrivateKey = need(b, "encrypted_private_key");
            users.put(u.id, u);
            ok(ctx, session(ctx, u));
        });
        on(app, HandlerType.POST, "/api/auth/login", ctx -> {
            JsonObject b = body(ctx);
            String nick = nick(need(b, "nickname"));
            User u = users.values().stream().filter(x -> x.nickname.equalsIgnoreCase(nick)).findFirst()
                .orElseThrow(() -> new Fail(404, "Пользователь не найден"));
            checkPassword(u, need(b, "password"));
            ok(ctx, session(ctx, u));
        });
        on(app, HandlerType.POST, "/api/auth/logout", ctx -> {
            me(ctx);
            tokens.remove(bearer(ctx));
            ok(ctx, null);
        });
        // Shaped as the app's RestoreKeyResponse: the key sits next to "success".
        on(app, HandlerType.POST, "/api/auth/restore_key", ctx -> {
            User u = users.get(me(ctx));
            checkPassword(u, need(body(ctx), "password"));
            send(ctx, 200, map("success", true, "encrypted_private_key", u.encryptedPrivateKey));
        });

        // --- users
        on(app, HandlerType.GET, "/api/users/search", ctx -> {
            String me = me(ctx);
            String q = Optional.ofNullable(ctx.queryParam("q")).orElse("").trim().toLowerCase().replaceFirst("^@", "");
            List<Object> found = new ArrayList<>();
            for (User u : users.values())
                if (!q.isEmpty() && !u.id.equals(me) && (u.nickname.toLowerCase().substring(1).contains(q) || u.firstName.toLowerCase().contains(q)))
                    found.add(userJson(ctx, u));
            ok(ctx, found);
        });
        on(app, HandlerType.GET, "/api/users/{id}", ctx -> { me(ctx); ok(ctx, userJson(ctx, user(ctx.pathParam("id")))); });
        on(app, HandlerType.GET, "/api/users/{id}/avatar", ctx -> {
            me(ctx);
            ok(ctx, map("avatar_url", avatarUrl(ctx, user(ctx.pathParam("id")))));
        });
        on(app, HandlerType.GET, "/api/users/{id}/public_key", ctx -> { me(ctx); ok(ctx, user(ctx.pathParam("id")).publicKey); });
        on(app, HandlerType.POST, "/api/users/me/avatar", ctx -> {
            User u = users.get(me(ctx));
            UploadedFile f = Optional.ofNullable(ctx.uploadedFile("avatar")).orElseThrow(() -> new Fail(400, "Нет файла"));
            u.avatar = f.content().readAllBytes();
            u.avatarType = Optional.ofNullable(f.contentType()).orElse("image/jpeg");
            u.avatarVersion++;
            ok(ctx, map("avatar_url", avatarUrl(ctx, u)));
        });
        on(app, HandlerType.DELETE, "/api/users/me/avatar", ctx -> { users.get(me(ctx)).avatar = null; ok(ctx, null); });
        on(app, HandlerType.POST, "/api/users/me/fcm_token", ctx -> { users.get(me(ctx)).fcmToken = need(body(ctx), "token"); ok(ctx, null); });
        // Lets tests see what a push would be sent to (the stand-in sends no pushes itself).
        on(app, HandlerType.GET, "/admin/users/{id}/fcm_token", ctx -> ok(ctx, user(ctx.pathParam("id")).fcmToken));
        on(app, HandlerType.GET, "/avatars/{id}", ctx -> {
            User u = users.get(ctx.pathParam("id"));
            if (u == null || u.avatar == null) throw new Fail(404, "Нет аватара");
            file(ctx, u.avatarType, u.avatar);
        });

        // --- chats and messages
        on(app, HandlerType.GET, "/api/chats", ctx -> {
            String me = me(ctx);
            Map<String, Msg> last = new LinkedHashMap<>();
            Map<String, Integer> unread = new HashMap<>();
            for (Msg m : messages) {
                if (!m.senderId.equals(me) && !m.receiverId.equals(me)) continue;
                String partner = m.senderId.equals(me) ? m.receiverId : m.senderId;
                last.remove(partner);
                last.put(partner, m);
                if (m.receiverId.equals(me) && !m.read) unread.merge(partner, 1, Integer::sum);
            }
            List<Object> chats = new ArrayList<>();
            List<String> partners = new ArrayList<>(last.keySet());
            Collections.reverse(partners);
            for (String p : partners) {
                Msg m = last.get(p);
                User u = user(p);
                chats.add(map("user_id", p, "user_name", u.firstName, "avatar_url", avatarUrl(ctx, u),
                    "last_message", m.fileId != null ? "📎 " + files.get(m.fileId).name : "",
                    "last_message_time", m.timestamp, "unread_count", unread.getOrDefault(p, 0),
                    "last_message_id", m.id, "last_message_sender_id", m.senderId,
                    "last_message_is_file", m.fileId != null, "last_message_is_read", m.read));
            }
            ok(ctx, chats);
        });
        on(app, HandlerType.DELETE, "/api/chats/{partnerId}", ctx -> {
            String me = me(ctx), partner = ctx.pathParam("partnerId");
            messages.removeIf(m -> between(m, me, partner) && dropFile(m));
            push(partner, "chat_deleted", map("chat_id", me, "deleted_by", me));
            push(me, "chat_deleted", map("chat_id", partner, "deleted_by", me));
            ok(ctx, null);
        });
        on(app, HandlerType.POST, "/api/messages", ctx -> {
            String me = me(ctx);
            JsonObject b = body(ctx);
            Msg m = newMessage(me, user(need(b, "receiver_id")).id, need(b, "encrypted_data"), need(b, "encrypted_key"));
            announce(m, "Новое сообщение");
            ok(ctx, messageJson(m));
        });
        on(app, HandlerType.GET, "/api/messages/{partnerId}", ctx -> {
            String me = me(ctx), partner = ctx.pathParam("partnerId");
            List<Object> list = new ArrayList<>();
            for (Msg m : messages) if (between(m, me, partner)) list.add(messageJson(m));
            ok(ctx, list);
        });
        on(app, HandlerType.POST, "/api/messages/read/{partnerId}", ctx -> {
            String me = me(ctx), partner = ctx.pathParam("partnerId");
            int n = 0;
            for (Msg m : messages) if (m.senderId.equals(partner) && m.receiverId.equals(me) && !m.read) { m.read = true; n++; }
            ok(ctx, map("marked", n));
        });
        on(app, HandlerType.POST, "/api/messages/delete", ctx -> {
            String me = me(ctx);
            Set<String> ids = new HashSet<>();
            body(ctx).getAsJsonArray("message_ids").forEach(e -> ids.add(e.getAsString()));
            int before = messages.size();
            messages.removeIf(m -> ids.contains(m.id) && (m.senderId.equals(me) || m.receiverId.equals(me)) && dropFile(m));
            ok(ctx, map("deleted", before - messages.size()));
        });

        // --- files
        on(app, HandlerType.POST, "/api/files/upload", ctx -> {
            String me = me(ctx);
            UploadedFile f = Optional.ofNullable(ctx.uploadedFile("file")).orElseThrow(() -> new Fail(400, "Нет файла"));
            String receiver = user(Optional.ofNullable(ctx.formParam("receiver_id")).orElseThrow(() -> new Fail(400, "Нет получателя"))).id;
            StoredFile sf = new StoredFile();
            sf.id = UUID.randomUUID().toString();
            sf.name = f.filename();
            sf.mime = Optional.ofNullable(ctx.formParam("mime_type")).orElse("application/octet-stream");
            sf.bytes = f.content().readAllBytes();
            sf.senderId = me;
            sf.receiverId = receiver;
            Msg m = newMessage(me, receiver, "", "");
            m.fileId = sf.id;
            sf.messageId = m.id;
            sf.uploadedAt = m.timestamp;
            files.put(sf.id, sf);
            announce(m, "📎 Вам отправили файл: " + sf.name);
            ok(ctx, map("message_id", m.id, "file_id", sf.id, "file_name", sf.name, "file_size", sf.bytes.length,
                "download_url", downloadUrl(ctx, sf), "timestamp", m.timestamp, "mime_type", sf.mime));
        });
        on(app, HandlerType.GET, "/api/files/message/{messageId}", ctx -> {
            String me = me(ctx), id = ctx.pathParam("messageId");
            StoredFile sf = files.values().stream().filter(f -> f.messageId.equals(id) && party(f, me)).findFirst()
                .orElseThrow(() -> new Fail(404, "Файл не найден"));
            ok(ctx, fileJson(ctx, sf));
        });
        on(app, HandlerType.GET, "/api/files/chat/{partnerId}", ctx -> {
            String me = me(ctx), partner = ctx.pathParam("partnerId");
            List<Object> list = new ArrayList<>();
            for (Msg m : messages) if (m.fileId != null && between(m, me, partner)) list.add(fileJson(ctx, files.get(m.fileId)));
            ok(ctx, list);
        });
        on(app, HandlerType.GET, "/api/files/{fileId}/download", ctx -> {
            String me = me(ctx);
            StoredFile sf = files.get(ctx.pathParam("fileId"));
            if (sf == null || !party(sf, me)) throw new Fail(404, "Файл не найден");
            String ascii = sf.name.replaceAll("[^\\x20-\\x7e]|\"", "_");
            String encoded = URLEncoder.encode(sf.name, StandardCharsets.UTF_8).replace("+", "%20");
            ctx.header("Content-Disposition", "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded);
            file(ctx, sf.mime, sf.bytes);
        });

        // --- contacts
        on(app, HandlerType.GET, "/api/contacts", ctx -> {
            String me = me(ctx);
            List<Object> list = new ArrayList<>();
            for (ContactEntry c : contactsOf(me).values()) list.add(contactJson(ctx, me, c));
            ok(ctx, list);
        });
        on(app, HandlerType.POST, "/api/contacts", ctx -> {
            String me = me(ctx);
            JsonObject b = body(ctx);
            String id = user(need(b, "contact_id")).id;
            if (id.equals(me)) throw new Fail(400, "Нельзя добавить себя");
            if (contactsOf(me).containsKey(id)) throw new Fail(409, "Контакт уже добавлен");
            ContactEntry c = new ContactEntry();
            c.id = ++contactSeq;
            c.contactId = id;
            c.customName = blankToNull(str(b, "custom_name"));
            c.createdAt = c.updatedAt = now();
            contactsOf(me).put(id, c);
            ok(ctx, contactJson(ctx, me, c));
        });
        on(app, HandlerType.GET, "/api/contacts/{id}", ctx -> {
            String me = me(ctx);
            ContactEntry c = contactsOf(me).get(ctx.pathParam("id"));
            ok(ctx, c == null ? null : contactJson(ctx, me, c));
        });
        on(app, HandlerType.PUT, "/api/contacts/{id}", ctx -> {
            String me = me(ctx);
            ContactEntry c = Optional.ofNullable(contactsOf(me).get(ctx.pathParam("id"))).orElseThrow(() -> new Fail(404, "Контакт не найден"));
            c.customName = blankToNull(str(body(ctx), "custom_name"));
            c.updatedAt = now();
            ok(ctx, contactJson(ctx, me, c));
        });
        on(app, HandlerType.DELETE, "/api/contacts/{id}", ctx -> {
            if (contactsOf(me(ctx)).remove(ctx.pathParam("id")) == null) throw new Fail(404, "Контакт не найден");
            ok(ctx, null);
        });

        // --- updates: the offered version comes from STUB_UPDATE_VERSION or POST /admin/update
        on(app, HandlerType.GET, "/api/updates/check", ctx -> {
            byte[] apk = apk();
            boolean available = compareVersions(updateVersion, Optional.ofNullable(ctx.queryParam("version")).orElse("0")) > 0;
            ok(ctx, map("available", available, "latest_version", updateVersion, "release_notes", updateNotes,
                "mandatory", updateMandatory, "file_size", apk.length, "download_url", base(ctx) + "/updates/graphit-" + updateVersion + ".apk"));
        });
        on(app, HandlerType.GET, "/updates/{name}", ctx -> file(ctx, "application/vnd.android.package-archive", apk()));
        on(app, HandlerType.POST, "/admin/update", ctx -> {
            JsonObject b = body(ctx);
            updateVersion = need(b, "version");
            updateNotes = Optional.ofNullable(str(b, "release_notes")).orElse(updateNotes);
            updateMandatory = b.has("mandatory") && b.get("mandatory").getAsBoolean();
            ok(ctx, null);
        });

        // --- notification topic: one JSON object per line, the events after "since"
        on(app, HandlerType.GET, "/{topic}/json", ctx -> {
            String topic = ctx.pathParam("topic");
            if (!topic.startsWith("user_")) throw new Fail(404, "Нет такой темы");
            List<Event> events = topics.getOrDefault(topic.substring(5), List.of());
            String since = ctx.queryParam("since");
            int from = 0;
            if (since != null) {
                from = events.stream().map(Event::id).toList().indexOf(since) + 1;
                if (from == 0) throw new Fail(400, "Неизвестный since");
            }
            StringBuilder out = new StringBuilder();
            for (Event e : events.subList(from, events.size())) out.append(GSON.toJson(e.json())).append('\n');
            ctx.contentType("application/x-ndjson; charset=utf-8").result(out.toString());
        });

        // --- WebSocket relay
        app.ws("/ws", ws -> {
            ws.onConnect(ctx -> {
                synchronized (LOCK) {
                    String me = tokens.get(Optional.ofNullable(ctx.header("Authorization")).orElse("").replaceFirst("^Bearer ", ""));
                    if (me == null) { ctx.closeSession(1008, "unauthorized"); return; }
                    ctx.attribute("user", me);
                    boolean first = !sockets.containsKey(me);
                    sockets.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(ctx);
                    if (first) for (String other : new ArrayList<>(sockets.keySet())) if (!other.equals(me)) push(other, "user_online", map("user_id", me));
                }
            });
            ws.onClose(ctx -> {
                synchronized (LOCK) {
                    String me = ctx.attribute("user");
                    Set<WsContext> set = me == null ? null : sockets.get(me);
                    if (set == null) return;
                    set.removeIf(s -> s.sessionId().equals(ctx.sessionId()));
                    if (set.isEmpty()) {
                        sockets.remove(me);
                        for (String other : new ArrayList<>(sockets.keySet())) push(other, "user_offline", map("user_id", me));
                    }
                }
            });
            ws.onMessage(ctx -> {
                synchronized (LOCK) {
                    String me = ctx.attribute("user");
                    JsonObject frame = JsonParser.parseString(ctx.message()).getAsJsonObject();
                    String type = frame.get("type").getAsString();
                    JsonObject data = frame.getAsJsonObject("data");
                    switch (type) {
                        case "call_offer", "call_answer", "call_accept", "call_reject", "call_hangup", "ice_candidate" -> {
                            data.addProperty("from", me);
                            String to = data.get("to").getAsString();
                            if (type.equals("call_offer"))
                                push(to, "call_incoming", map("call_id", data.get("call_id").getAsString(), "from", me, "from_name", users.get(me).firstName));
                            push(to, type, data);
                        }
                        case "message_read" -> { data.addProperty("reader_id", me); push(data.get("sender_id").getAsString(), type, data); }
                        case "message_deleted" -> {
                            // The receiver sees the chat under the deleter's id.
                            String to = data.get("chat_id").getAsString();
                            data.addProperty("chat_id", me);
                            data.addProperty("deleted_by", me);
                            push(to, type, data);
                        }
                        case "avatar_updated" -> {
                            data.addProperty("user_id", me);
                            for (String other : new ArrayList<>(sockets.keySet())) if (!other.equals(me)) push(other, type, data);
                        }
                        default -> ctx.send(GSON.toJson(map("type", "error", "data", map("message", "Неизвестный тип: " + type))));
                    }
                }
            });
        });

        app.start("127.0.0.1", port);
    }

    // ---------------------------------------------------------------- helpers

    /** Registers a route whose handler runs under the one state lock. */
    static void on(Javalin app, HandlerType type, String path, Handler h) {
        app.addHttpHandler(type, path, ctx -> { synchronized (LOCK) { h.handle(ctx); } });
    }

    static void ok(Context ctx, Object data) { send(ctx, 200, map("success", true, "data", data)); }

    // Files go out whole with their length, so clients can show download progress.
    static void file(Context ctx, String type, byte[] bytes) { ctx.contentType(type).header("Content-Length", String.valueOf(bytes.length)).result(bytes); }
    static void send(Context ctx, int status, Object body) { ctx.status(status).contentType("application/json; charset=utf-8").result(GSON.toJson(body)); }

    /** An insertion-ordered map from key/value pairs; null values are left out of the JSON. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static JsonObject body(Context ctx) {
        try {
            return JsonParser.parseString(ctx.body()).getAsJsonObject();
        } catch (Exception e) {
            throw new Fail(400, "Неверный JSON");
        }
    }

    static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String need(JsonObject b, String key) {
        String v = str(b, key);
        if (v == null || v.isBlank()) throw new Fail(400, "Не заполнено поле " + key);
        return v;
    }

    static String blankToNull(String s) { return s == null || s.isBlank() ? null : s; }

    static String nick(String n) { return n.startsWith("@") ? n.trim() : "@" + n.trim(); }

    static String bearer(Context ctx) { return Optional.ofNullable(ctx.header("Authorization")).orElse("").replaceFirst("^Bearer ", ""); }

    static String me(Context ctx) {
        String id = tokens.get(bearer(ctx));
        if (id == null) throw new Fail(401, "Требуется авторизация");
        return id;
    }

    static User user(String id) { return Optional.ofNullable(users.get(id)).orElseThrow(() -> new Fail(404, "Пользователь не найден")); }

    static User newUser(String firstName, String nickname, String password) {
        User u = new User();
        u.id = UUID.randomUUID().toString();
        u.firstName = firstName;
        u.nickname = nickname;
        u.createdAt = now();
        u.salt = new byte[16];
        RANDOM.nextBytes(u.salt);
        u.passwordHash = hash(password, u.salt);
        return u;
    }

    static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void checkPassword(User u, String password) {
        if (!MessageDigest.isEqual(u.passwordHash, hash(password, u.salt))) throw new Fail(401, "Неверный пароль");
    }

    static Map<String, Object> session(Context ctx, User u) {
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        String token = HexFormat.of().formatHex(raw);
        tokens.put(token, u.id);
        return map("user", userJson(ctx, u), "token", token);
    }

    static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    static String base(Context ctx) { return ctx.scheme() + "://" + ctx.host(); }

    static String avatarUrl(Context ctx, User u) { return u.avatar == null ? null : base(ctx) + "/avatars/" + u.id + "?v=" + u.avatarVersion; }

    static String downloadUrl(Context ctx, StoredFile f) { return base(ctx) + "/api/files/" + f.id + "/download"; }

    static Map<String, Object> userJson(Context ctx, User u) {
        return map("id", u.id, "first_name", u.firstName, "nickname", u.nickname, "created_at", u.createdAt, "avatar_url", avatarUrl(ctx, u));
    }

    static Map<String, Object> messageJson(Msg m) {
        return map("id", m.id, "sender_id", m.senderId, "receiver_id", m.receiverId, "encrypted_data", m.data,
            "encrypted_key", m.key, "timestamp", m.timestamp, "is_read", m.read);
    }

    static Map<String, Object> fileJson(Context ctx, StoredFile f) {
        return map("id", f.id, "message_id", f.messageId, "file_name", f.name, "file_size", f.bytes.length, "mime_type", f.mime,
            "download_url", downloadUrl(ctx, f), "uploaded_at", f.uploadedAt, "sender_id", f.senderId, "receiver_id", f.receiverId);
    }

    static Map<String, ContactEntry> contactsOf(String owner) { return contacts.computeIfAbsent(owner, k -> new LinkedHashMap<>()); }

    static Map<String, Object> contactJson(Context ctx, String owner, ContactEntry c) {
        User u = user(c.contactId);
        return map("id", c.id, "user_id", owner, "contact_id", c.contactId, "contact_name", u.firstName, "contact_nickname", u.nickname,
            "contact_created_at", u.createdAt, "created_at", c.createdAt, "updated_at", c.updatedAt, "custom_name", c.customName,
            "avatar_url", avatarUrl(ctx, u));
    }

    static boolean between(Msg m, String a, String b) {
        return (m.senderId.equals(a) && m.receiverId.equals(b)) || (m.senderId.equals(b) && m.receiverId.equals(a));
    }

    static boolean party(StoredFile f, String id) { return f.senderId.equals(id) || f.receiverId.equals(id); }

    /** Removes the message's file along with it; always true so it can sit in removeIf. */
    static boolean dropFile(Msg m) {
        if (m.fileId != null) files.remove(m.fileId);
        return true;
    }

    static Msg newMessage(String from, String to, String data, String key) {
        Msg m = new Msg();
        m.id = UUID.randomUUID().toString();
        m.senderId = from;
        m.receiverId = to;
        m.data = data;
        m.key = key;
        m.timestamp = now();
        messages.add(m);
        return m;
    }

    /** Pushes new_message to the receiver's sockets and publishes it on the receiver's topic. */
    static void announce(Msg m, String text) {
        push(m.receiverId, "new_message", map("message_id", m.id, "sender_id", m.senderId, "receiver_id", m.receiverId,
            "encrypted_data", m.data, "encrypted_key", m.key, "timestamp", m.timestamp));
        String sender = users.get(m.senderId).firstName;
        String id = "e" + (++eventSeq);
        topics.computeIfAbsent(m.receiverId, k -> new ArrayList<>()).add(new Event(id,
            map("event", "message", "id", id, "title", sender, "message", text,
                "sender_id", m.senderId, "sender_name", sender)));
    }

    static void push(String userId, String type, Object data) {
        String frame = GSON.toJson(map("type", type, "data", data));
        for (WsContext s : sockets.getOrDefault(userId, Set.of())) {
            try {
                s.send(frame);
            } catch (Exception e) {
                System.err.println("ws send failed: " + e.getMessage());
            }
        }
    }

    /** The offered APK: the file STUB_UPDATE_APK names, else a small archive naming the version. */
    static byte[] apk() throws Exception {
        String path = System.getenv("STUB_UPDATE_APK");
        if (path != null) return Files.readAllBytes(Path.of(path));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry entry = new ZipEntry("version.txt");
            entry.setTime(0); // the same bytes on every request
            zip.putNextEntry(entry);
            zip.write(updateVersion.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt("0" + x[i].replaceAll("\\D", "")) : 0;
            int q = i < y.length ? Integer.parseInt("0" + y[i].replaceAll("\\D", "")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
