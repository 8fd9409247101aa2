/*
 * Runs up to three canvases, one per user, against the session server that the ServerRule
 * provides, and checks what each canvas sees of the others. Setup signs three users up, lets ann
 * create a session and grants the other two access by email. Each device is a
 * WhiteboardCanvasActivity built only after its user's auth and profile are saved into the shared
 * ApplicationData, so open always signs in before building. Tests join each canvas with the same
 * session item and poll with waitFor until relayed state shows up on the other canvases. The join
 * task and call state are private and are read by reflection through task and peer.
 */
package com.pellevex.smartpaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.pellevex.smartpaper.network.ServerRule.idle;
import static com.pellevex.smartpaper.network.ServerRule.waitFor;

import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.action.EntityCreationActionCallback;
import com.pellevex.smartpaper.action.EntityMoveActionCallback;
import com.pellevex.smartpaper.action.StrokeListTransformActionCallback;
import com.pellevex.smartpaper.network.ServerRule;
import com.pellevex.smartpaper.network.SessionItem;
import com.pellevex.smartpaper.network.SessionJoinRequest;
import com.pellevex.smartpaper.network.UserItem;
import com.pellevex.smartpaper.storage.DocumentSerializer;
import com.torrolio.a.texture.FileImageLibrary;
import com.torrolio.core.graphics.GraphicalEntity;
import com.torrolio.core.graphics.Point;
import com.torrolio.core.graphics.shape.Rectangle;
import com.torrolio.core.graphics.shape.Shape;
import com.torrolio.core.layout.flow.Stroke;
import com.torrolio.core.network.NetworkActionManager;
import com.torrolio.core.network.NetworkAuthMessage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Canvases in one live session through the replacement server (jobs N5, N6). */
@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
    /**
     * One application object is shared by every activity in a test, so its saved auth and profile
     * belong to whichever user was signed in last; open, and the step before bob's exit, sign in
     * again for that reason.
     */
    private final ApplicationData app = (ApplicationData) RuntimeEnvironment.getApplication();
    private final Gson gson = new Gson();
    @Rule
    public ServerRule net = new ServerRule();
    /**
     * Auth objects by short user name, filled by signUp and read by signedInAs; the JSON the
     * server returned is reused inline as the auth field of later requests.
     */
    private final Map<String, JsonObject> auths = new HashMap<>();
    /**
     * Set in setUp; its id and key go into every join request, and its id also into the saved
     * copy's file name.
     */
    private SessionItem session;

    @Before
    public void startServer() throws Exception {
        // Only ann's auth is kept here, since she creates and owns the session; bob and cid are
        // signed up so the permission request below can name their emails.
        JsonObject ann = signUp("ann", "Ann", "Lee");
        signUp("bob", "Bob", "Ray");
        signUp("cid", "Cid", "Poe");
        // The request body is built by concatenation, with the JsonObject's toString supplying the
        // auth object inline; the reply is parsed straight into a SessionItem.
        session = gson.fromJson(net.post("/createSession", "{\"auth\":" + ann + ",\"sessionName\":\"Plans\"}"), SessionItem.class);
        // Lists bob and cid by the same addresses signUp builds from the short names.
        net.post("/sessionPermission", "{\"auth\":" + ann + ",\"sessionId\":" + session.sessionId
                + ",\"userList\":[{\"email\":\"bob@example.org\"},{\"email\":\"cid@example.org\"}]}");
    }

    @Test
    public void drawingRelaysBothWaysAndALaterMemberReceivesTheBoard() throws Exception {
        // Ann adds the box to her action stack and performs it before she joins, so the box is on
        // her board before the join with upload set.
        WhiteboardCanvasActivity ann = open("ann");
        Rectangle box = new Rectangle(new Point(300, 300), 100, 60);
        EntityCreationActionCallback create = new EntityCreationActionCallback();
        create.setDrawingData(ann.getCanvas()).setShapeList(Arrays.<Shape>asList(box));
        actions(ann).addActionToStack(create);
        actions(ann).performAction(create);
        join(ann, true);
        WhiteboardCanvasActivity bob = open("bob");
        join(bob, false);
        // The creator's join uploaded the box; the server hands it to bob.
        waitFor(() -> bob.getCanvas().getEntities().size() == 1);
        GraphicalEntity bobsBox = bob.getCanvas().getEntities().get(0);
        // Copied because bobsBox is later moved in place; the copy keeps the start point that the
        // move, undo and redo checks compare against.
        Point start = bobsBox.getPosition().copy();

        // Bob writes a straight line with his finger: ann sees his pointer and trace, then the stroke.
        touch(bob, MotionEvent.ACTION_DOWN, 100, 100);
        touch(bob, MotionEvent.ACTION_MOVE, 130, 100);
        // While bob's finger is down, ann's canvas holds an entry keyed by bob's canvas name in
        // both its entity index and its attachments; the wait needs both before the stroke is
        // finished.
        waitFor(() -> ann.getCanvas().getEntityIndex().containsKey(bob.getCanvas().getName())
                && ann.getCanvas().getAttachments().containsKey(bob.getCanvas().getName()));
        touch(bob, MotionEvent.ACTION_MOVE, 160, 100);
        touch(bob, MotionEvent.ACTION_UP, 190, 100);
        // After ACTION_UP the entry keyed by bob's name must be gone from ann's index and one
        // stroke stored; checking both in one condition keeps the wait from ending on an
        // in-between state.
        waitFor(() -> ann.getCanvas().getStorage().getStrokes().size() == 1
                && !ann.getCanvas().getEntityIndex().containsKey(bob.getCanvas().getName()));

        // Bob moves his line down: ann's copy, which has no height, lands on the same points.
        Stroke bobsLine = bob.getCanvas().getStorage().getStrokes().get(0);
        Stroke annsLine = ann.getCanvas().getStorage().getStrokes().get(0);
        // The order is preAction, then the in-place translate of 40 units down, then
        // performActionAndSave, then postAction; each point's y goes up by 40, for example (130,
        // 100) becomes (130, 140).
        StrokeListTransformActionCallback shift = new StrokeListTransformActionCallback(Arrays.asList(bobsLine));
        shift.preAction();
        bobsLine.translate(0, 40);
        actions(bob).performActionAndSave(shift);
        shift.postAction();
        // Points are compared through their string forms, so the wait ends only when every
        // coordinate of ann's copy matches bob's shifted line.
        waitFor(() -> annsLine.getPoints().toString().equals(bobsLine.getPoints().toString()));

        // Bob moves ann's box, undoes and redoes the move; ann's box follows each step.
        GraphicalEntity annsBox = ann.getCanvas().findEntityById(bobsBox.getId());
        // Unlike the shift, this action is performed first and pushed on bob's stack afterwards,
        // which gives the undo and redo below an entry to act on.
        EntityMoveActionCallback move = new EntityMoveActionCallback(bobsBox);
        move.preAction();
        move.setMoveAction(50, 20);
        actions(bob).performAction(move);
        move.postAction();
        actions(bob).addActionToStack(move);
        // Example: a box starting at (x, y) must reach (x + 50, y + 20) on ann's canvas.
        waitFor(() -> annsBox.getPosition().x == start.x + 50 && annsBox.getPosition().y == start.y + 20);
        // Undo on bob's side must bring ann's box back to the exact start point.
        actions(bob).undo();
        waitFor(() -> annsBox.getPosition().x == start.x && annsBox.getPosition().y == start.y);
        actions(bob).redo();
        // Only x is checked after redo, since the move changes x by 50 and that alone tells a
        // redone board from an undone one.
        waitFor(() -> annsBox.getPosition().x == start.x + 50);

        // Cid joins later and gets the board as it stands.
        WhiteboardCanvasActivity cid = open("cid");
        // Cid joins without upload after every change above; the wait expects one stroke and the
        // box at its redone x.
        join(cid, false);
        waitFor(() -> cid.getCanvas().getStorage().getStrokes().size() == 1
                && cid.getCanvas().findEntityById(bobsBox.getId()) != null
                && cid.getCanvas().findEntityById(bobsBox.getId()).getPosition().x == start.x + 50);
        // Exactly one entity: the box is not duplicated on cid's board.
        assertEquals(1, cid.getCanvas().getEntities().size());
    }

    @Test
    public void usersAndCallFollowJoinAndExitAndLeavingKeepsALocalCopy() throws Exception {
        // Ann joins with upload set though she has drawn nothing yet; bob and cid join as plain
        // members.
        WhiteboardCanvasActivity ann = open("ann");
        join(ann, true);
        WhiteboardCanvasActivity bob = open("bob");
        join(bob, false);
        // Each canvas's name is the key it is known by in the other side's sessionUsers and peer
        // maps.
        String annId = ann.getCanvas().getName(), bobId = bob.getCanvas().getName();
        // Bob's join is recorded by ann, and ann's hello by bob.
        waitFor(() -> task(ann).sessionUsers.containsKey(bobId) && task(bob).sessionUsers.containsKey(annId));

        // Bob's call init makes ann offer; bob answers; each side gets the other's candidate.
        waitFor(() -> peer(ann, bobId) != null && peer(ann, bobId).getRemoteDescription() != null
                && peer(ann, bobId).getRemoteCandidates().size() == 1);
        // Ann made the offer, so the description she received is bob's answer and bob holds ann's
        // offer; each side holds exactly one remote candidate.
        assertEquals(SessionDescription.Type.ANSWER, peer(ann, bobId).getRemoteDescription().type);
        assertEquals(SessionDescription.Type.OFFER, peer(bob, annId).getRemoteDescription().type);
        assertEquals(1, peer(bob, annId).getRemoteCandidates().size());

        // Cid's socket drops: cid is offered a retry.
        WhiteboardCanvasActivity cid = open("cid");
        // The wait on ann's sessionUsers makes sure cid is fully in the session before the socket
        // is cut.
        join(cid, false);
        String cidId = cid.getCanvas().getName();
        waitFor(() -> task(ann).sessionUsers.containsKey(cidId));
        // Disconnecting the join task's socket cuts cid off; the canvas then clears its session
        // item and shows a snackbar with the message checked below.
        task(cid).socket.disconnect();
        waitFor(() -> cid.getCanvas().sessionItem == null);
        waitFor(() -> cid.findViewById(R.id.snackbar_text) != null);
        assertEquals("Network connection close", ((TextView) cid.findViewById(R.id.snackbar_text)).getText().toString());

        // Ann draws; bob leaves from the toolbar, saving to local: ann hears the exit, the copy keeps ann's box.
        EntityCreationActionCallback create = new EntityCreationActionCallback();
        // A new box at the same place as in the first test; its entity id is later matched against
        // the saved copy.
        create.setDrawingData(ann.getCanvas()).setShapeList(Arrays.<Shape>asList(new Rectangle(new Point(300, 300), 100, 60)));
        actions(ann).addActionToStack(create);
        actions(ann).performAction(create);
        waitFor(() -> bob.getCanvas().getEntities().size() == 1);
        // The app last saved cid's auth and profile when cid was opened, so bob's are restored
        // before he exits.
        signedInAs("bob");
        bob.exitCanvas();
        // Runs the main looper so the exit dialog is showing before it is read; clicking list item
        // 1 of the latest dialog picks saving to local.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Ann's sessionUsers loses bob's key, and a toast with his first and last name appears.
        waitFor(() -> !task(ann).sessionUsers.containsKey(bobId));
        assertTrue(ShadowToast.showedToast("Bob Ray has exited the session"));
        // The copy is read from Saved Session under the app's root directory, named from the
        // session name and id, for example Plans_7.dew for session 7.
        File copy = new File(app.getDir("root", 0), "Saved Session/Plans_" + session.sessionId + ".dew");
        DrawingCanvas saved = new DrawingCanvas("copy", app.getCacheDir());
        // The file is loaded into a separate canvas, so the check reads nothing from any live
        // board.
        DocumentSerializer.loadDocument(copy, saved, new FileImageLibrary(app.getCacheDir()));
        assertEquals(create.getEntity().getId(), saved.getEntities().get(0).getId());
    }

    // ------------------------------------------------------------ one device per user

    /** What UserConnectDialog keeps after a sign-in: the auth and the profile. */
    private void signedInAs(String name) throws Exception {
        // The auth is parsed from the stored JSON; the profile comes from a fresh /userProfile
        // request sent with that auth.
        app.saveAuthMessage(gson.fromJson(auths.get(name), NetworkAuthMessage.class));
        app.saveUserProfile(gson.fromJson(net.post("/userProfile", auths.get(name).toString()), UserItem.class));
    }

    /** The user's canvas; its user id comes from the saved auth. */
    private WhiteboardCanvasActivity open(String name) throws Exception {
        signedInAs(name);
        // setup takes the activity through create, start and resume, so it reads the auth saved
        // just before.
        return Robolectric.buildActivity(WhiteboardCanvasActivity.class).setup().get();
    }

    /** What the session dialogs do: join with the signed-in user's auth, then wait for the socket. */
    private void join(WhiteboardCanvasActivity canvas, boolean upload) throws Exception {
        SessionJoinRequest request = new SessionJoinRequest();
        request.auth = app.getAuthMessage();
        request.sessionId = session.sessionId;
        request.sessionKey = session.sessionKey;
        // onCreate in the request and the upload argument to joinSession both come from upload, so
        // they always agree.
        request.onCreate = upload;
        canvas.joinSession(request, session, upload);
        // The join counts as done once the join task has an RTC session; the tests act only after
        // this.
        waitFor(() -> task(canvas).getRtcSession() != null);
    }

    private static SessionJoinTask task(WhiteboardCanvasActivity canvas) {
        // joinTask is a private field of the activity, reached by reflection.
        return ReflectionHelpers.getField(canvas, "joinTask");
    }

    private static NetworkActionManager actions(WhiteboardCanvasActivity canvas) {
        return canvas.getCanvasController().getNetworkActions();
    }

    /** The stand-in connection the canvas's call keeps for a remote member, or null. */
    private static PeerConnection peer(WhiteboardCanvasActivity canvas, String remoteId) {
        // The call session keeps its peers in a private map keyed by remote user id; each entry's
        // connection field holds the PeerConnection.
        Map<String, Object> peers = ReflectionHelpers.getField(task(canvas).getRtcSession(), "peers");
        Object peer = peers.get(remoteId);
        // Returns null when no entry exists yet, which lets the waits poll before the offer
        // arrives.
        return peer == null ? null : (PeerConnection) ReflectionHelpers.getField(peer, "connection");
    }

    private static void touch(WhiteboardCanvasActivity canvas, int action, float x, float y) {
        // Down time and event time are both now; the final 0 is the meta state.
        long now = SystemClock.uptimeMillis();
        canvas.findViewById(R.id.drawing_surface).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // ------------------------------------------------------------ the server, as other devices reach it

    private JsonObject signUp(String name, String first, String last) throws Exception {
        // Each user gets an email built from the short name and the same password; the returned
        // auth is kept for signedInAs.
        JsonObject auth = net.signUp(name + "@example.org", "pw", first, last);
        auths.put(name, auth);
        return auth;
    }
}
