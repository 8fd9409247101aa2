/*
 * Checks what happens when a push arrives. push() builds the Bundle the listener service receives,
 * calls onMessageReceived on a freshly created MyGcmListenerService and idles the main looper.
 * With the project screen in front, messageType 1 carries a session as JSON and offers JOIN in a
 * snackbar, and type 2 carries a user profile and offers ACCEPT. Once the screen is paused and
 * stopped, a notification is posted, and its intent opens the canvas in that session. Other tests
 * check the push token reaching the server after sign-in and the analytics hits the canvas sends.
 */
package com.pellevex.smartpaper.network;

import static com.pellevex.smartpaper.network.ServerRule.idle;
import static com.pellevex.smartpaper.network.ServerRule.signIn;
import static com.pellevex.smartpaper.network.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.activity.WhiteboardProjectActivity;
import com.pellevex.smartpaper.service.MyGcmListenerService;
import com.pellevex.smartpaper.service.RegistrationIntentService;
import com.torrolio.core.network.NetworkAuthMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Push invites, push registration and analytics hits (jobs N7, N8, C15). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public ServerRule net = new ServerRule();

    private final ApplicationData app = (ApplicationData) RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();

    /** Delivers a push the way the push host does. */
    private static void push(String type, String message, String jsonInfo) {
        // message, messageType and jsonInfo are the keys the service reads; jsonInfo may be null,
        // as for the plain message in the background test.
        Bundle data = new Bundle();
        data.putString("message", message);
        data.putString("messageType", type);
        data.putString("jsonInfo", jsonInfo);
        // The first argument is the sender; no test checks it.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("1234", data);
        idle();
    }

    private void signedInAs(JsonObject auth) {
        // Stores the auth from signUp's JSON directly, which is enough for the screens to act as
        // that user.
        app.saveAuthMessage(gson.fromJson(auth, NetworkAuthMessage.class));
    }

    private static TextView snackbarAction(WhiteboardProjectActivity activity) {
        // The snackbar's action button; findViewById returns null when no snackbar is shown, so
        // callers' getText() would then throw.
        return (TextView) activity.findViewById(R.id.snackbar_action);
    }

    @Test
    public void sessionInvitePushShowsJoinAndJoiningOpensTheCanvasInThatSession() throws Exception {
        JsonObject ann = net.signUp("ann@example.org", "secret", "Ann", "Lee");
        JsonObject bob = net.signUp("bob@example.org", "hunter2", "Bob", "Ray");
        SessionItem session = gson.fromJson(net.post("/createSession",
                "{\"auth\":" + ann + ",\"sessionName\":\"Plans\"}"), SessionItem.class);
        // The server grants the second user access to the session before any push is sent.
        net.post("/sessionPermission", "{\"auth\":" + ann + ",\"sessionId\":" + session.sessionId
                + ",\"userList\":[{\"email\":\"bob@example.org\"}]}");
        signedInAs(bob);
        WhiteboardProjectActivity activity = Robolectric.buildActivity(WhiteboardProjectActivity.class).setup().get();

        // Type 1 with the session JSON; the screen is in front, so a snackbar offers JOIN.
        push("1", "Ann invites you to Plans", gson.toJson(session));
        assertEquals("JOIN", snackbarAction(activity).getText().toString());
        snackbarAction(activity).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        WhiteboardCanvasActivity canvas = Robolectric.buildActivity(WhiteboardCanvasActivity.class, next).setup().get();
        // The canvas joins over the websocket; the server accepts bob's key for this session.
        waitFor(() -> canvas.getCanvas().sessionItem != null);
        // The canvas started from JOIN is in the pushed session.
        assertEquals(session.sessionId, canvas.getCanvas().sessionItem.sessionId);

        // C15: the canvas's screen hit and the join's event hit go to the tracker.
        List<Map<String, String>> hits = app.getTracker().getHits();
        // Keys are Analytics hit parameters: &cd holds the screen name and &ea the event action,
        // so the first hit is the canvas screen and the last is the join event.
        assertEquals("Image~WhiteboardCanvasActivity", hits.get(0).get("&cd"));
        assertEquals("Connect to cloud session", hits.get(hits.size() - 1).get("&ea"));
    }

    @Test
    public void contactInvitePushAcceptMakesThemContacts() throws Exception {
        JsonObject ann = net.signUp("ann@example.org", "secret", "Ann", "Lee");
        JsonObject bob = net.signUp("bob@example.org", "hunter2", "Bob", "Ray");
        net.post("/inviteUser", "{\"auth\":" + ann + ",\"email\":\"bob@example.org\"}");
        signedInAs(bob);
        WhiteboardProjectActivity activity = Robolectric.buildActivity(WhiteboardProjectActivity.class).setup().get();

        // The push carries the inviter's profile as /userProfile returns it.
        push("2", "Ann wants to be your contact", net.post("/userProfile", ann.toString()));
        assertEquals("ACCEPT", snackbarAction(activity).getText().toString());
        snackbarAction(activity).performClick();

        // ACCEPT confirms the invite, announced by the same toast as in the drawer.
        waitFor(() -> "ann@example.org is now a contact".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pushPostsANotificationOnlyWhenTheAppIsInTheBackground() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<WhiteboardProjectActivity> screen = Robolectric.buildActivity(WhiteboardProjectActivity.class).setup();
        // With the screen resumed, even a plain message posts no notification.
        push("0", "Hello from Ann", null);
        assertEquals(0, shadowOf(notifications).size());

        // pause().stop() puts the app in the background before the next push.
        screen.pause().stop();
        push("1", "Ann invites you to Plans", "{\"sessionId\":3,\"sessionName\":\"Plans\",\"sessionKey\":\"k\"}");
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ann invites you to Plans", shadowOf(notification).getContentText().toString());
        // The PendingIntent's saved intent names the canvas and carries the session JSON under
        // data/jsonInfo.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WhiteboardCanvasActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBundleExtra("data").getString("jsonInfo").contains("\"sessionKey\":\"k\""));

        // A second invite replaces the notification, and tapping it opens that session.
        push("1", "Cid invites you to Notes", "{\"sessionId\":4,\"sessionName\":\"Notes\",\"sessionKey\":\"k2\"}");
        // Still entry 0: the second invite replaces the first notification instead of adding one.
        notification = shadowOf(notifications).getAllNotifications().get(0);
        open = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(open.getBundleExtra("data").getString("jsonInfo").contains("\"sessionKey\":\"k2\""));
    }

    @Test
    public void signingInRegistersThePushToken() throws Exception {
        net.signUp("ann@example.org", "secret", "Ann", "Lee");
        signIn(Robolectric.buildActivity(WhiteboardProjectActivity.class).setup().get(), "ann@example.org", "secret");
        Intent started = null;
        // Drains the started-service queue and keeps the last intent, since sign-in may start
        // other services first.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            started = i;
        }
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());

        // Runs the registration service by hand with the captured intent; startCommand(0, 1)
        // passes flags 0 and start id 1.
        Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
        // The token reaches the server asynchronously; exactly one token must be stored for the
        // user.
        waitFor(() -> net.server.getDeviceTokens("ann@example.org").size() == 1);
        assertTrue(GcmPubSub.getInstance(app).getTopics().contains("/topics/global"));
    }
}
