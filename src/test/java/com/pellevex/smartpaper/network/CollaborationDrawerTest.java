/*
 * Exercises sign-in, contacts and sessions end to end against the server that ServerRule provides.
 * Tests seed users, invites and sessions straight on the server with net.signUp and net.post, then
 * drive the project screen's cloud drawer, its dialogs and popups, and read back both UI rows and
 * the server's replies. Replies arrive asynchronously, so most checks pass a condition to waitFor
 * instead of relying on one idle. The drawer holds NetworkDrawerFragment while signed out and
 * NetworkContactDrawerFragment while signed in, and several helpers wait for that swap. The last
 * test starts WhiteboardCanvasActivity directly in a session to work its session bar.
 */
package com.pellevex.smartpaper.network;

import static com.pellevex.smartpaper.network.ServerRule.dialog;
import static com.pellevex.smartpaper.network.ServerRule.drawerFragment;
import static com.pellevex.smartpaper.network.ServerRule.idle;
import static com.pellevex.smartpaper.network.ServerRule.list;
import static com.pellevex.smartpaper.network.ServerRule.openCloudDrawer;
import static com.pellevex.smartpaper.network.ServerRule.pickFromPopup;
import static com.pellevex.smartpaper.network.ServerRule.rows;
import static com.pellevex.smartpaper.network.ServerRule.signIn;
import static com.pellevex.smartpaper.network.ServerRule.slide;
import static com.pellevex.smartpaper.network.ServerRule.text;
import static com.pellevex.smartpaper.network.ServerRule.type;
import static com.pellevex.smartpaper.network.ServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.activity.WhiteboardProjectActivity;
import com.pellevex.smartpaper.activity.adapter.SessionAdapter;
import com.pellevex.smartpaper.activity.tool.NetworkDrawerFragment;
import com.pellevex.smartpaper.activity.tool.NetworkContactDrawerFragment;
import com.pellevex.smartpaper.activity.tool.PermissionSessionDialog;
import com.torrolio.core.network.NetworkAuthMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sign-in, profile, contacts and sessions (jobs N1-N4) through the project screen's cloud drawer,
 * and the session bar of the canvas's drawer (N6).
 */
@RunWith(RobolectricTestRunner.class)
public class CollaborationDrawerTest {
    @Rule
    public ServerRule net = new ServerRule();

    /**
     * The same Application the activities use, so auth and profile set or read here are what the
     * screens see.
     */
    private final ApplicationData app = (ApplicationData) RuntimeEnvironment.getApplication();

    private static WhiteboardProjectActivity start() {
        return Robolectric.buildActivity(WhiteboardProjectActivity.class).setup().get();
    }

    private static List<String> contacts(Fragment drawer) {
        // Each row is read as two texts, name and status, which the expected strings show joined
        // as "name | status".
        return rows(drawer.getView(), R.id.userList, R.id.user_name_item, R.id.user_status_item);
    }

    private static List<String> sessions(NetworkContactDrawerFragment drawer) throws Exception {
        ((TabLayout) drawer.getView().findViewById(R.id.contact_tablayout)).getTabAt(1).select();
        // Tab 1 swaps the shared userList to a SessionAdapter; the wait is on the adapter type,
        // since rows read before the swap would still be contacts.
        waitFor(() -> list(drawer.getView(), R.id.userList).getAdapter() instanceof SessionAdapter);
        return rows(drawer.getView(), R.id.userList, R.id.session_name_item, R.id.session_author_item);
    }

    /** Reloads the contacts tab and waits until it shows the expected rows. */
    private static void expectContacts(NetworkContactDrawerFragment drawer, final String... expected) throws Exception {
        // refreshList asks the server again; a single read could catch old rows, so waitFor
        // retries until the list equals expected, and with no arguments it waits for an empty
        // list.
        drawer.refreshList();
        waitFor(() -> contacts(drawer).equals(Arrays.asList(expected)));
    }

    private static void signOut(WhiteboardProjectActivity activity, NetworkContactDrawerFragment drawer) throws Exception {
        drawer.getView().findViewById(R.id.network_signout).performClick();
        // Sign-out is done once the drawer has been replaced by the signed-out fragment.
        waitFor(() -> drawerFragment(activity) instanceof NetworkDrawerFragment);
    }

    @Test
    public void createAccountShowsProfileAndSignOutClearsTheDrawer() throws Exception {
        WhiteboardProjectActivity activity = start();
        // The signed-out drawer offers account creation; its form opens as the dialog tagged
        // user_connect.
        openCloudDrawer(activity).getView().findViewById(R.id.networkCreateAccount).performClick();
        View form = dialog(activity, "user_connect");
        type(form, R.id.connect_email, "ann@example.org");
        type(form, R.id.connect_password, "secret");
        type(form, R.id.connect_firstname, "Ann");
        type(form, R.id.connect_lastname, "Lee");
        form.findViewById(R.id.connect_commit).performClick();
        // Creating the account also signs in, seen as the drawer switching to the contact
        // fragment.
        waitFor(() -> drawerFragment(activity) instanceof NetworkContactDrawerFragment);
        NetworkContactDrawerFragment drawer = (NetworkContactDrawerFragment) drawerFragment(activity);
        assertEquals("ann@example.org", text(drawer.getView(), R.id.session_user_account_email));
        Gson gson = new Gson();
        // The cached auth message, turned back into JSON, is the body /userProfile takes; the
        // profile returned must carry the first name typed in the form.
        String auth = gson.toJson(app.getAuthMessage());
        assertTrue(net.post("/userProfile", auth).contains("\"firstname\":\"Ann\""));

        signOut(activity, drawer);
        // Sign-out clears both the cached auth and the cached profile.
        assertNull(app.getAuthMessage());
        assertNull(app.getUserProfile());
        // Back does not bring the signed-in drawer back.
        activity.onBackPressed();
        idle();
        assertFalse(drawerFragment(activity) instanceof NetworkContactDrawerFragment);
    }

    @Test
    public void signInAnsweredAfterTheFormWasClosedStillSignsIn() throws Exception {
        net.signUp("ann@example.org", "secret", "Ann", "Lee");
        WhiteboardProjectActivity activity = start();
        openCloudDrawer(activity).getView().findViewById(R.id.networkConnect).performClick();
        View form = dialog(activity, "user_connect");
        type(form, R.id.connect_email, "ann@example.org");
        type(form, R.id.connect_password, "secret");
        // Collects AsyncTask work instead of running it, so the sign-in request can be held until
        // after the form is closed.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        form.findViewById(R.id.connect_commit).performClick();
        // Cancel dismisses the form while the sign-in request is still waiting in held.
        form.findViewById(R.id.connect_cancel).performClick();
        idle();
        // Only now does the held task run; entry 0 is the one queued by the commit click.
        held.get(0).run();

        waitFor(() -> drawerFragment(activity) instanceof NetworkContactDrawerFragment);
        // A reply that lands after the form is gone must still sign in and cache the profile.
        assertEquals("ann@example.org", app.getUserProfile().email);
    }

    @Test
    public void drawerFetchesTheProfileWhenNoneIsCached() throws Exception {
        net.signUp("ann@example.org", "secret", "Ann", "Lee");
        // Signing in on one screen caches auth and profile; the profile is then cleared while auth
        // stays.
        signIn(start(), "ann@example.org", "secret");
        app.saveUserProfile(null);

        // A second screen opens the drawer with auth but no cached profile, so it must ask the
        // server; the email text stays empty until that reply arrives.
        NetworkContactDrawerFragment drawer = (NetworkContactDrawerFragment) openCloudDrawer(start());
        waitFor(() -> text(drawer.getView(), R.id.session_user_account_email).length() > 0);
        assertEquals("ann@example.org", text(drawer.getView(), R.id.session_user_account_email));
        // The fetched profile is also stored back in the app.
        assertEquals("Lee", app.getUserProfile().lastname);
    }

    @Test
    public void invitedUserAcceptsAndBothSeeEachOtherAsContacts() throws Exception {
        net.signUp("ann@example.org", "secret", "Ann", "Lee");
        net.signUp("bob@example.org", "hunter2", "Bob", "Ray");
        WhiteboardProjectActivity activity = start();
        NetworkContactDrawerFragment drawer = signIn(activity, "ann@example.org", "secret");
        drawer.getView().findViewById(R.id.network_invite_user).performClick();
        View form = dialog(activity, "user_invite_dialog");
        type(form, R.id.invite_email, "bob@example.org");
        form.findViewById(R.id.invite_commit).performClick();
        // The inviter sees the invite with the status pending.
        expectContacts(drawer, "bob@example.org | pending");
        signOut(activity, drawer);

        drawer = signIn(activity, "bob@example.org", "hunter2");
        // The invitee sees the same invite as a request to confirm.
        expectContacts(drawer, "ann@example.org | confirm friend request?");
        // Tapping the request row opens the accept dialog.
        list(drawer.getView(), R.id.userList).getChildAt(0).performClick();
        dialog(activity, "show_accept_dialog").findViewById(R.id.accept_invite_commit).performClick();
        waitFor(() -> "ann@example.org is now a contact".equals(ShadowToast.getTextOfLatestToast()));
        // Once accepted, the status column shows the contact's full name.
        expectContacts(drawer, "ann@example.org | Ann Lee");
        signOut(activity, drawer);

        // Signing back in as the inviter shows the contact confirmed from that side too.
        expectContacts(signIn(activity, "ann@example.org", "secret"), "bob@example.org | Bob Ray");
    }

    @Test
    public void inviterDeletesAPendingInvite() throws Exception {
        JsonObject ann = net.signUp("ann@example.org", "secret", "Ann", "Lee");
        net.signUp("bob@example.org", "hunter2", "Bob", "Ray");
        // The invite is made straight on the server; signUp's JSON serves as the auth object in
        // the request body.
        net.post("/inviteUser", "{\"auth\":" + ann + ",\"email\":\"bob@example.org\"}");
        NetworkContactDrawerFragment drawer = signIn(start(), "ann@example.org", "secret");
        expectContacts(drawer, "bob@example.org | pending");

        list(drawer.getView(), R.id.userList).getChildAt(0).performClick();
        // Entry 0 of the row's popup deletes a pending invite.
        pickFromPopup(0);
        waitFor(() -> "Invite to bob@example.org deleted".equals(ShadowToast.getTextOfLatestToast()));
        // No expected rows: waits until the contacts list is empty.
        expectContacts(drawer);
    }

    @Test
    public void callingAContactCreatesASessionSharedWithThem() throws Exception {
        JsonObject ann = net.signUp("ann@example.org", "secret", "Ann", "Lee");
        JsonObject bob = net.signUp("bob@example.org", "hunter2", "Bob", "Ray");
        net.post("/inviteUser", "{\"auth\":" + ann + ",\"email\":\"bob@example.org\"}");
        // Accepting on the server makes the two users contacts before any screen is shown.
        net.post("/acceptInvite", "{\"auth\":" + bob + ",\"email\":\"ann@example.org\"}");
        WhiteboardProjectActivity activity = start();
        NetworkContactDrawerFragment drawer = signIn(activity, "ann@example.org", "secret");
        expectContacts(drawer, "bob@example.org | Bob Ray");

        list(drawer.getView(), R.id.userList).getChildAt(0).performClick();
        // For a confirmed contact, popup entry 0 starts a call, which opens the session form
        // already naming that contact.
        pickFromPopup(0);
        View form = dialog(activity, "session_create_dialog");
        assertEquals("with bob@example.org", text(form, R.id.session_create_with));
        type(form, R.id.session_create_name, "Call");
        form.findViewById(R.id.session_create_commit).performClick();
        waitFor(() -> "Shared Call with bob@example.org".equals(ShadowToast.getTextOfLatestToast()));
        // The second user's session list on the server must hold the new session, showing it was
        // shared with them.
        assertTrue(net.post("/listSession", bob.toString()).contains("\"sessionName\":\"Call\""));
    }

    @Test
    public void createdSessionIsListedAndJoiningItOpensTheCanvas() throws Exception {
        net.signUp("ann@example.org", "secret", "Ann", "Lee");
        WhiteboardProjectActivity activity = start();
        NetworkContactDrawerFragment drawer = signIn(activity, "ann@example.org", "secret");
        drawer.getView().findViewById(R.id.network_create_session).performClick();
        View form = dialog(activity, "session_create_dialog");
        type(form, R.id.session_create_name, "Plans");
        form.findViewById(R.id.session_create_commit).performClick();
        // Creating a session opens the canvas; peek waits without removing the intent, which
        // getNextStartedActivity then takes.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent canvas = shadowOf(activity).getNextStartedActivity();
        assertEquals(WhiteboardCanvasActivity.class.getName(), canvas.getComponent().getClassName());
        // The canvas receives the session as JSON under the data bundle's jsonInfo key.
        SessionItem created = new Gson().fromJson(canvas.getBundleExtra("data").getString("jsonInfo"), SessionItem.class);
        assertEquals("Plans", created.sessionName);

        // A new project screen, still signed in, lists the session on its sessions tab with the
        // author's full name.
        WhiteboardProjectActivity next = start();
        drawer = (NetworkContactDrawerFragment) openCloudDrawer(next);
        assertEquals(Collections.singletonList("Plans | by: Ann Lee"), sessions(drawer));
        list(drawer.getView(), R.id.userList).getChildAt(0).performClick();
        dialog(next, "join_session_dialog").findViewById(R.id.join_session_commit).performClick();
        SessionItem joined = new Gson().fromJson(shadowOf(next).getNextStartedActivity()
                .getBundleExtra("data").getString("jsonInfo"), SessionItem.class);
        // Joining must hand the canvas the same id and key that creation returned.
        assertEquals(created.sessionId, joined.sessionId);
        assertEquals(created.sessionKey, joined.sessionKey);
    }

    @Test
    public void contactGivenPermissionSeesTheSessionListed() throws Exception {
        JsonObject ann = net.signUp("ann@example.org", "secret", "Ann", "Lee");
        JsonObject bob = net.signUp("bob@example.org", "hunter2", "Bob", "Ray");
        net.post("/inviteUser", "{\"auth\":" + ann + ",\"email\":\"bob@example.org\"}");
        net.post("/acceptInvite", "{\"auth\":" + bob + ",\"email\":\"ann@example.org\"}");
        // The server's reply to /createSession, parsed as SessionItem, gives the permission dialog
        // its session.
        SessionItem session = new Gson().fromJson(net.post("/createSession",
                "{\"auth\":" + ann + ",\"sessionName\":\"Plans\"}"), SessionItem.class);

        WhiteboardProjectActivity activity = start();
        NetworkContactDrawerFragment drawer = signIn(activity, "ann@example.org", "secret");
        // What the drawer's share button does inside a session.
        PermissionSessionDialog share = new PermissionSessionDialog();
        share.setSession(session);
        share.show(activity.getSupportFragmentManager(), "perm_session_dialog");
        View form = dialog(activity, "perm_session_dialog");
        // The dialog loads the contacts list itself; waiting for a non-empty list avoids reading
        // it before the reply.
        waitFor(() -> !rows(form, R.id.perm_user_list, R.id.user_name_item, R.id.user_status_item).isEmpty());
        assertEquals(Collections.singletonList("bob@example.org | Bob Ray"),
                rows(form, R.id.perm_user_list, R.id.user_name_item, R.id.user_status_item));
        // Tapping the contact selects it; commit then sends the permission.
        list(form, R.id.perm_user_list).getChildAt(0).performClick();
        form.findViewById(R.id.perm_commit).performClick();
        waitFor(() -> "Shared Plans with bob@example.org".equals(ShadowToast.getTextOfLatestToast()));
        signOut(activity, drawer);

        // After the owner signs out, the second user's sessions tab lists the shared session with
        // its author.
        assertEquals(Collections.singletonList("Plans | by: Ann Lee"), sessions(signIn(activity, "bob@example.org", "hunter2")));
    }

    @Test
    public void sessionBarMutesAndEndingKeepsALocalCopy() throws Exception {
        JsonObject ann = net.signUp("ann@example.org", "secret", "Ann", "Lee");
        SessionItem session = new Gson().fromJson(net.post("/createSession",
                "{\"auth\":" + ann + ",\"sessionName\":\"Plans\"}"), SessionItem.class);
        // Signs in by storing auth directly, without going through the UI.
        app.saveAuthMessage(new Gson().fromJson(ann, NetworkAuthMessage.class));
        Bundle data = new Bundle();
        data.putString("jsonInfo", new Gson().toJson(session));
        WhiteboardCanvasActivity canvas = Robolectric.buildActivity(WhiteboardCanvasActivity.class,
                new Intent(app, WhiteboardCanvasActivity.class).putExtra("data", data)).setup().get();
        // sessionItem is set only once the canvas has joined the session passed in the intent.
        waitFor(() -> canvas.getCanvas().sessionItem != null);

        // The cloud button opens the drawer; slide runs its animation so the network fragment's
        // bar can be read.
        canvas.findViewById(R.id.drawing_menu_cloud).performClick();
        slide((DrawerLayout) canvas.findViewById(R.id.drawer_layout));
        View bar = canvas.getSupportFragmentManager().findFragmentById(R.id.drawing_network_fragment).getView();
        assertEquals(View.VISIBLE, bar.findViewById(R.id.session_control_bar).getVisibility());
        assertEquals("Plans", text(bar, R.id.session_current_session_name));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Mute acts on the system microphone, read back through AudioManager.
        bar.findViewById(R.id.session_mute).performClick();
        assertTrue(audio.isMicrophoneMute());
        bar.findViewById(R.id.session_share).performClick();
        idle();
        assertTrue(canvas.getSupportFragmentManager().findFragmentByTag("perm_session_dialog") instanceof PermissionSessionDialog);
        ((PermissionSessionDialog) canvas.getSupportFragmentManager().findFragmentByTag("perm_session_dialog")).dismiss();

        // End asks through a list dialog; item 1 is the choice that keeps a local copy, as the
        // file checked below shows.
        bar.findViewById(R.id.session_session_end).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        // Ending hides the bar and unmutes the microphone.
        assertEquals(View.GONE, bar.findViewById(R.id.session_control_bar).getVisibility());
        assertFalse(audio.isMicrophoneMute());
        File root = app.getDir("root", Context.MODE_PRIVATE);
        // The local copy goes to the Saved Session folder as name, underscore, session id and
        // .dew; a session Plans with id 7 would give Plans_7.dew.
        assertTrue(new File(root, "Saved Session/Plans_" + session.sessionId + ".dew").length() > 0);
    }
}
