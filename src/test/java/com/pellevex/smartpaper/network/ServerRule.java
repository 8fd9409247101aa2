package com.pellevex.smartpaper.network;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.WhiteboardProjectActivity;
import com.pellevex.smartpaper.activity.tool.NetworkContactDrawerFragment;
import com.pellevex.smartpaper.server.CollabServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs the replacement server on a free local port for one test, points the app's two URL
 * settings at it, and drives the project screen's cloud drawer the way a user does.
 */
public class ServerRule extends ExternalResource {
    CollabServer server;

    @Override
    protected void before() throws Throwable {
        server = new CollabServer();
        server.start(0);
        ApplicationData.serverUrl = server.getServerUrl();
        ApplicationData.socketUrl = server.getSocketUrl();
        ApplicationData.openRecentOnLaunch = false;
    }

    @Override
    protected void after() {
        try {
            server.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A POST as another device would send it; returns the reply body, or null on an error status. */
    public String post(String path, String json) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getServerUrl() + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream os = conn.getOutputStream();
        os.write(("request=" + json).getBytes(StandardCharsets.UTF_8));
        os.close();
        if (conn.getResponseCode() >= 400) return null;
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    /** Creates an account on the server and returns its auth (accessKey, authId, userId). */
    public JsonObject signUp(String email, String password, String first, String last) throws Exception {
        JsonObject request = new JsonObject();
        request.addProperty("email", email);
        request.addProperty("password", password);
        request.addProperty("firstname", first);
        request.addProperty("lastname", last);
        JsonObject reply = JsonParser.parseString(post("/signup", request.toString())).getAsJsonObject();
        JsonObject auth = new JsonObject();
        auth.add("accessKey", reply.get("accessKey"));
        auth.add("authId", reply.get("authId"));
        auth.add("userId", reply.get("userId"));
        return auth;
    }

    // ------------------------------------------------------------ driving the UI

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background requests finish and their results reach the UI, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    /** Picks "cloud" in the menu and lets the drawer slide open; returns the drawer's fragment. */
    static Fragment openCloudDrawer(WhiteboardProjectActivity activity) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.project_menu_cloud));
        slide((DrawerLayout) activity.findViewById(R.id.project_drawer_layout));
        return drawerFragment(activity);
    }

    /** Runs a drawer's slide to its end, so its listener hears that it opened. */
    static void slide(DrawerLayout drawer) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        idle();
    }

    static Fragment drawerFragment(WhiteboardProjectActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.project_drawer_fragment);
    }

    static View dialog(WhiteboardProjectActivity activity, String tag) {
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Signs in through the drawer's Connect dialog and waits for the signed-in drawer. */
    static NetworkContactDrawerFragment signIn(WhiteboardProjectActivity activity, String email, String password) throws Exception {
        openCloudDrawer(activity).getView().findViewById(R.id.networkConnect).performClick();
        View form = dialog(activity, "user_connect");
        type(form, R.id.connect_email, email);
        type(form, R.id.connect_password, password);
        form.findViewById(R.id.connect_commit).performClick();
        waitFor(() -> drawerFragment(activity) instanceof NetworkContactDrawerFragment);
        return (NetworkContactDrawerFragment) drawerFragment(activity);
    }

    /** Picks an item of the popup menu shown last (the drawer's contact menus). */
    static void pickFromPopup(int position) {
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(null, position, position);
        idle();
    }

    /** A list laid out, one "name | status" string per row. */
    static List<String> rows(View root, int listId, int nameId, int statusId) {
        RecyclerView list = list(root, listId);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, nameId) + " | " + text(row, statusId));
        }
        return rows;
    }

    static RecyclerView list(View root, int listId) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list;
    }
}
