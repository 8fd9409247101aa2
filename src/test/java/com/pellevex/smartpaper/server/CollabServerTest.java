package com.pellevex.smartpaper.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The replacement server's rules, through its HTTP and websocket interface. */
public class CollabServerTest {
    private CollabServer server;

    @Before
    public void setUp() throws Exception {
        server = new CollabServer();
        server.start(0);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    private String[] post(String path, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getServerUrl() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        os.write(("request=" + json).getBytes(StandardCharsets.UTF_8));
        os.close();
        int code = conn.getResponseCode();
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return new String[]{String.valueOf(code), out.toString("UTF-8")};
    }

    private JsonObject signUp(String email) throws Exception {
        String[] r = post("/signup", "{\"email\":\"" + email + "\",\"password\":\"pw\",\"firstname\":\"F\",\"lastname\":\"L\"}");
        JsonObject reply = JsonParser.parseString(r[1]).getAsJsonObject();
        JsonObject auth = new JsonObject();
        auth.add("accessKey", reply.get("accessKey"));
        auth.add("authId", reply.get("authId"));
        auth.add("userId", reply.get("userId"));
        return auth;
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        signUp("a@x.org");
        assertEquals("401", post("/signin", "{\"email\":\"a@x.org\",\"password\":\"nope\"}")[0]);
        String[] ok = post("/signin", "{\"email\":\"a@x.org\",\"password\":\"pw\"}");
        assertEquals("200", ok[0]);
        assertTrue(JsonParser.parseString(ok[1]).getAsJsonObject().has("authId"));
    }

    static class Client extends WebSocketClient {
        final BlockingQueue<String> frames = new LinkedBlockingQueue<>();

        Client(String url, JsonObject join) {
            super(URI.create(url), Collections.singletonMap("requestData", join.toString()));
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onMessage(String message) { frames.add(message); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }

    private static String frame(String type, String to) {
        return "{\"type\":\"" + type + "\",\"user\":{\"username\":\"u\",\"panx\":0,\"pany\":0,\"zoom\":1,\"permission\":0},"
                + "\"m_actions\":[{\"CLASSNAME\":\"X\",\"INSTANCE\":{\"to\":\"" + to + "\"}}]}";
    }

    @Test
    public void relayReplaysToNewcomerAndNeverEchoes() throws Exception {
        JsonObject a = signUp("a@x.org");
        JsonObject b = signUp("b@x.org");
        JsonObject created = JsonParser.parseString(post("/createSession",
                "{\"auth\":" + a + ",\"sessionName\":\"S\"}")[1]).getAsJsonObject();
        JsonObject join = new JsonObject();
        join.add("sessionId", created.get("sessionId"));
        join.add("sessionKey", created.get("sessionKey"));

        // B has no permission yet: the handshake is refused.
        join.add("auth", b);
        Client refused = new Client(server.getSocketUrl() + "/collab", join);
        assertTrue(!refused.connectBlocking(5, TimeUnit.SECONDS));
        post("/sessionPermission", "{\"auth\":" + a + ",\"sessionId\":" + created.get("sessionId") + ",\"userList\":[{\"email\":\"b@x.org\"}]}");

        join.add("auth", a.deepCopy());
        Client ca = new Client(server.getSocketUrl() + "/collab", join.deepCopy());
        assertTrue(ca.connectBlocking(5, TimeUnit.SECONDS));
        String drawing = frame("data", "x");
        ca.send(drawing);

        join.add("auth", b);
        Client cb = new Client(server.getSocketUrl() + "/collab", join);
        assertTrue(cb.connectBlocking(5, TimeUnit.SECONDS));
        assertEquals(drawing, cb.frames.poll(5, TimeUnit.SECONDS));

        String hello = frame("user", a.get("authId").getAsString());
        cb.send(hello);
        assertEquals(hello, ca.frames.poll(5, TimeUnit.SECONDS));
        assertNull(ca.frames.poll(300, TimeUnit.MILLISECONDS));
        assertNull(cb.frames.poll(300, TimeUnit.MILLISECONDS));
        ca.closeBlocking();
        cb.closeBlocking();
    }
}
