// Stand-in for SmartPaper's collaboration server (the real one cannot be had): a small in-memory
// server for this machine only. HTTP (JDK com.sun.net.httpserver) takes the app's form POSTs
// "request=<json>"; the /collab websocket (Java-WebSocket) relays a session's drawing, trace, user
// and webrtc frames. It listens on 127.0.0.1: HTTP on the given port, the websocket on port + 1
// (both ephemeral when the port is 0). Nothing is written to disk.
package com.pellevex.smartpaper.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CollabServer {

    static class User {
        int userId;
        String email, firstname, lastname, password;
        final Set<String> deviceTokens = new LinkedHashSet<>();
    }

    static class Auth {
        long authId;
        int userId;
        String accessKey;
    }

    static class Invite {
        int from, to;
        boolean accepted;
        Date updatedTime = new Date();
    }

    static class Session {
        long sessionId;
        String sessionKey, name;
        int owner;
        final Set<Integer> permitted = new LinkedHashSet<>();
        Date updatedTime = new Date();
        final List<String> log = new ArrayList<>();
        final Map<String, WebSocket> sockets = new LinkedHashMap<>();
    }

    /** What a websocket carries once its handshake is accepted. */
    static class Member {
        Session session;
        User user;
        String authId;
        boolean exitSent;
    }

    private final Object lock = new Object();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, User> usersByEmail = new HashMap<>();
    private final Map<Long, Auth> auths = new HashMap<>();
    private final List<Invite> invites = new ArrayList<>();
    private final Map<Long, Session> sessions = new LinkedHashMap<>();
    private int nextUserId = 1;
    private long nextAuthId = 1;
    private long nextSessionId = 1;
    private final SecureRandom random = new SecureRandom();

    private HttpServer http;
    private Relay relay;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CollabServer server = new CollabServer();
        server.start(port);
        System.out.println("serverUrl " + server.getServerUrl());
        System.out.println("socketUrl " + server.getSocketUrl());
    }

    public void start(int port) throws IOException, InterruptedException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        String[] paths = {"/signup", "/signin", "/signout", "/userProfile", "/listContact", "/inviteUser",
                "/deleteInvite", "/acceptInvite", "/createSession", "/listSession", "/sessionPermission",
                "/deviceRegistration"};
        for (final String path : paths) {
            http.createContext(path, new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(path, exchange);
                }
            });
        }
        http.start();
        relay = new Relay(new InetSocketAddress(loopback, port == 0 ? 0 : port + 1));
        relay.setReuseAddr(true);
        relay.start();
        if (!relay.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("websocket listener did not start");
        }
    }

    public void stop() throws InterruptedException {
        if (http != null) http.stop(0);
        if (relay != null) relay.stop(1000);
    }

    public String getServerUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getSocketUrl() {
        return "ws://127.0.0.1:" + relay.getPort();
    }

    /** Push tokens registered through /deviceRegistration for this e-mail. */
    public Set<String> getDeviceTokens(String email) {
        synchronized (lock) {
            User user = usersByEmail.get(email.toLowerCase(Locale.US));
            return user == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(user.deviceTokens);
        }
    }

    // ---------------------------------------------------------------- HTTP

    static class Reply {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private void serve(String path, HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The app sends "request=" + raw JSON, not form-encoded.
            if (body.startsWith("request=")) body = body.substring("request=".length());
            JsonElement json = body.trim().isEmpty() ? null : JsonParser.parseString(body);
            JsonObject request = json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            synchronized (lock) {
                reply = handle(path, request);
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, "Bad request");
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                reply.body.startsWith("[") || reply.body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private Reply handle(String path, JsonObject request) {
        if (path.equals("/signup")) return signUp(request);
        if (path.equals("/signin")) return signIn(request);

        // Every other call carries a NetworkAuthMessage, itself or under "auth".
        JsonObject authJson = request.has("auth") && request.get("auth").isJsonObject()
                ? request.getAsJsonObject("auth") : request;
        User me = checkAuth(authJson);
        if (path.equals("/listContact")) return new Reply(200, me == null ? "[]" : listContacts(me).toString());
        if (path.equals("/listSession")) return new Reply(200, me == null ? "[]" : listSessions(me).toString());
        if (me == null) return new Reply(401, "Not signed in");

        switch (path) {
            case "/signout":
                auths.remove(authJson.get("authId").getAsLong());
                return new Reply(200, "Signed out");
            case "/userProfile":
                return new Reply(200, userJson(me).toString());
            case "/deviceRegistration": {
                String token = string(request, "token");
                if (token == null) return new Reply(400, "No token");
                me.deviceTokens.add(token);
                return new Reply(200, "Device registered");
            }
            case "/inviteUser":
                return invite(me, string(request, "email"));
            case "/deleteInvite":
                return deleteInvite(me, string(request, "email"));
            case "/acceptInvite":
                return acceptInvite(me, string(request, "email"));
            case "/createSession":
                return createSession(me, string(request, "sessionName"));
            case "/sessionPermission":
                return sessionPermission(me, request);
            default:
                return new Reply(404, "Unknown path");
        }
    }

    private Reply signUp(JsonObject request) {
        String email = string(request, "email");
        String password = string(request, "password");
        if (email == null || email.trim().isEmpty() || password == null || password.isEmpty()) {
            return new Reply(400, "E-mail and password are required");
        }
        email = email.trim().toLowerCase(Locale.US);
        if (usersByEmail.containsKey(email)) return new Reply(409, "An account with this e-mail already exists");
        User user = new User();
        user.userId = nextUserId++;
        user.email = email;
        user.firstname = string(request, "firstname");
        user.lastname = string(request, "lastname");
        user.password = password;
        users.put(user.userId, user);
        usersByEmail.put(email, user);
        return new Reply(200, newAuth(user).toString());
    }

    private Reply signIn(JsonObject request) {
        String email = string(request, "email");
        String password = string(request, "password");
        User user = userByEmail(email);
        if (user == null || password == null || !password.equals(user.password)) {
            return new Reply(401, "Wrong e-mail or password");
        }
        return new Reply(200, newAuth(user).toString());
    }

    /** Makes a sign-in and answers it as an AuthMessageResponse. */
    private JsonObject newAuth(User user) {
        Auth auth = new Auth();
        auth.authId = nextAuthId++;
        auth.userId = user.userId;
        auth.accessKey = newKey();
        auths.put(auth.authId, auth);
        JsonObject json = new JsonObject();
        json.addProperty("authId", auth.authId);
        json.addProperty("userId", user.userId);
        json.addProperty("accessKey", auth.accessKey);
        json.addProperty("firstname", user.firstname);
        json.addProperty("lastname", user.lastname);
        json.addProperty("email", user.email);
        return json;
    }

    /** The signed-in user, or null unless authId and accessKey (and userId, when given) match. */
    private User checkAuth(JsonObject authJson) {
        if (authJson == null || !authJson.has("authId") || authJson.get("authId").isJsonNull()) return null;
        Auth auth = auths.get(authJson.get("authId").getAsLong());
        if (auth == null || !auth.accessKey.equals(string(authJson, "accessKey"))) return null;
        if (authJson.has("userId") && !authJson.get("userId").isJsonNull()
                && authJson.get("userId").getAsInt() != auth.userId) return null;
        return users.get(auth.userId);
    }

    private JsonArray listContacts(User me) {
        JsonArray list = new JsonArray();
        for (Invite invite : invites) {
            if (invite.from != me.userId && invite.to != me.userId) continue;
            User other = users.get(invite.from == me.userId ? invite.to : invite.from);
            JsonObject item = userJson(other);
            item.addProperty("updatedTime", date(invite.updatedTime));
            item.addProperty("status", invite.accepted ? "" : invite.from == me.userId ? "pending" : "confirm");
            list.add(item);
        }
        return list;
    }

    private User userByEmail(String email) {
        return email == null ? null : usersByEmail.get(email.trim().toLowerCase(Locale.US));
    }

    private Invite findInvite(int a, int b) {
        for (Invite invite : invites) {
            if ((invite.from == a && invite.to == b) || (invite.from == b && invite.to == a)) return invite;
        }
        return null;
    }

    private Reply invite(User me, String email) {
        User other = userByEmail(email);
        if (other == null) return new Reply(200, "No user with e-mail " + email);
        if (other == me) return new Reply(200, "You cannot invite yourself");
        Invite invite = findInvite(me.userId, other.userId);
        if (invite != null) {
            return new Reply(200, invite.accepted ? other.email + " is already a contact" : "An invite with " + other.email + " is already pending");
        }
        invite = new Invite();
        invite.from = me.userId;
        invite.to = other.userId;
        invites.add(invite);
        return new Reply(200, "Invite sent to " + other.email);
    }

    private Reply deleteInvite(User me, String email) {
        User other = userByEmail(email);
        Invite invite = other == null ? null : findInvite(me.userId, other.userId);
        if (invite == null || invite.accepted) return new Reply(200, "No pending invite with " + email);
        invites.remove(invite);
        return new Reply(200, "Invite to " + other.email + " deleted");
    }

    private Reply acceptInvite(User me, String inviterEmail) {
        User inviter = userByEmail(inviterEmail);
        Invite invite = inviter == null ? null : findInvite(me.userId, inviter.userId);
        if (invite == null || invite.to != me.userId) return new Reply(200, "No invite from " + inviterEmail);
        if (!invite.accepted) {
            invite.accepted = true;
            invite.updatedTime = new Date();
        }
        return new Reply(200, inviter.email + " is now a contact");
    }

    private Reply createSession(User me, String name) {
        JsonObject json = new JsonObject();
        if (name == null || name.trim().isEmpty()) {
            json.addProperty("success", false);
            json.addProperty("message", "A session name is required");
            return new Reply(200, json.toString());
        }
        Session session = new Session();
        session.sessionId = nextSessionId++;
        session.sessionKey = newKey();
        session.name = name.trim();
        session.owner = me.userId;
        sessions.put(session.sessionId, session);
        json.addProperty("success", true);
        json.addProperty("message", "Session " + session.name + " created");
        json.addProperty("sessionId", session.sessionId);
        json.addProperty("sessionKey", session.sessionKey);
        json.addProperty("sessionName", session.name);
        return new Reply(200, json.toString());
    }

    private boolean mayJoin(Session session, User user) {
        return session.owner == user.userId || session.permitted.contains(user.userId);
    }

    private JsonArray listSessions(User me) {
        JsonArray list = new JsonArray();
        for (Session session : sessions.values()) {
            if (!mayJoin(session, me)) continue;
            User owner = users.get(session.owner);
            JsonObject item = new JsonObject();
            item.addProperty("sessionId", session.sessionId);
            item.addProperty("sessionName", session.name);
            item.addProperty("sessionKey", session.sessionKey);
            item.addProperty("firstname", owner.firstname);
            item.addProperty("lastname", owner.lastname);
            item.addProperty("updatedTime", date(session.updatedTime));
            list.add(item);
        }
        return list;
    }

    /** Members of a session may share it with users found by e-mail. */
    private Reply sessionPermission(User me, JsonObject request) {
        Session session = request.has("sessionId") && !request.get("sessionId").isJsonNull()
                ? sessions.get(request.get("sessionId").getAsLong()) : null;
        if (session == null || !mayJoin(session, me)) return new Reply(403, "Not a member of this session");
        List<String> added = new ArrayList<>();
        JsonArray list = request.has("userList") && request.get("userList").isJsonArray()
                ? request.getAsJsonArray("userList") : new JsonArray();
        for (JsonElement element : list) {
            User user = userByEmail(string(element.getAsJsonObject(), "email"));
            if (user != null && session.permitted.add(user.userId)) added.add(user.email);
        }
        if (added.isEmpty()) return new Reply(200, "No new users were given access");
        session.updatedTime = new Date();
        return new Reply(200, "Shared " + session.name + " with " + String.join(", ", added));
    }

    // ---------------------------------------------------------------- websocket

    class Relay extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Relay(InetSocketAddress address) {
            super(address);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
                                                                           ClientHandshake request) throws InvalidDataException {
            ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
            if (!"/collab".equals(request.getResourceDescriptor())) throw new InvalidDataException(404, "Unknown path");
            Member member = new Member();
            try {
                JsonObject join = JsonParser.parseString(request.getFieldValue("requestData")).getAsJsonObject();
                synchronized (lock) {
                    member.user = checkAuth(join.getAsJsonObject("auth"));
                    member.session = sessions.get(join.get("sessionId").getAsLong());
                    if (member.user != null) member.authId = join.getAsJsonObject("auth").get("authId").getAsString();
                }
                if (member.user == null || member.session == null
                        || !member.session.sessionKey.equals(string(join, "sessionKey"))) {
                    member = null;
                }
            } catch (RuntimeException e) {
                member = null;
            }
            // Java-WebSocket answers a refused handshake with 404 (for code 404) or 500.
            if (member == null) throw new InvalidDataException(404, "Bad requestData");
            synchronized (lock) {
                if (!mayJoin(member.session, member.user)) throw new InvalidDataException(404, "No permission");
            }
            conn.setAttachment(member);
            return builder;
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Member member = conn.getAttachment();
            synchronized (lock) {
                // Replay the session's drawing, then take part in the relay, in one step.
                for (String frame : member.session.log) conn.send(frame);
                WebSocket old = member.session.sockets.put(member.authId, conn);
                if (old != null && old != conn) old.close();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String frame) {
            Member member = conn.getAttachment();
            String type;
            String to = "all";
            try {
                JsonObject json = JsonParser.parseString(frame).getAsJsonObject();
                type = json.get("type").getAsString();
                JsonArray actions = json.getAsJsonArray("m_actions");
                if (actions != null && actions.size() > 0) {
                    JsonObject instance = actions.get(0).getAsJsonObject().getAsJsonObject("INSTANCE");
                    if (instance != null && instance.has("to") && !instance.get("to").isJsonNull()) {
                        to = instance.get("to").getAsString();
                    }
                    if ("user".equals(type) && instance != null && "exit".equals(string(instance, "type"))) {
                        member.exitSent = true;
                    }
                }
            } catch (RuntimeException e) {
                return;
            }
            synchronized (lock) {
                Session session = member.session;
                if (session.sockets.get(member.authId) != conn) return;
                switch (type) {
                    case "data":
                        session.log.add(frame);
                        session.updatedTime = new Date();
                        broadcast(session, conn, frame);
                        break;
                    case "trace":
                        broadcast(session, conn, frame);
                        break;
                    case "user":
                    case "webrtc":
                        if ("all".equals(to)) {
                            broadcast(session, conn, frame);
                        } else {
                            WebSocket target = session.sockets.get(to);
                            if (target != null && target != conn) target.send(frame);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        private void broadcast(Session session, WebSocket sender, String frame) {
            for (WebSocket socket : session.sockets.values()) {
                if (socket != sender && socket.isOpen()) socket.send(frame);
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Member member = conn.getAttachment();
            if (member == null) return;
            synchronized (lock) {
                Session session = member.session;
                if (session.sockets.get(member.authId) != conn) return;
                session.sockets.remove(member.authId);
                if (!member.exitSent) {
                    // A dropped socket reads to the others as the member's exit.
                    JsonObject user = new JsonObject();
                    user.addProperty("username", member.user.email);
                    user.addProperty("panx", 0f);
                    user.addProperty("pany", 0f);
                    user.addProperty("zoom", 1f);
                    user.addProperty("permission", 0);
                    JsonObject instance = new JsonObject();
                    instance.addProperty("type", "exit");
                    instance.addProperty("from", member.authId);
                    instance.addProperty("to", "all");
                    instance.addProperty("data", member.user.firstname + " " + member.user.lastname + " has left the session");
                    JsonObject action = new JsonObject();
                    action.addProperty("CLASSNAME", "com.torrolio.core.network.UserActionMessage");
                    action.add("INSTANCE", instance);
                    JsonArray actions = new JsonArray();
                    actions.add(action);
                    JsonObject frame = new JsonObject();
                    frame.addProperty("type", "user");
                    frame.add("user", user);
                    frame.add("m_actions", actions);
                    broadcast(session, conn, frame.toString());
                }
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) started.countDown();
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("userId", user.userId);
        json.addProperty("email", user.email);
        json.addProperty("firstname", user.firstname);
        json.addProperty("lastname", user.lastname);
        return json;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : null;
    }

    private static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private String newKey() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
