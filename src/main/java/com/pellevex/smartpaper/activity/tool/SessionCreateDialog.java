/*
 * Asks for a session name, posts it with the stored auth to create a session, and on success opens
 * that session. When an e-mail was set, a permission request for that address goes out first,
 * using names from the contact if one was set; it is fired and not awaited. The canvas activity
 * joins the new session in place through joinSession, and any other activity opens the canvas
 * through JoinSessionDialog.openCanvas. The setters must be called before showing, because email
 * is read both when the view is built and when the create answer arrives.
 */
package com.pellevex.smartpaper.activity.tool;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.network.ContactItem;
import com.pellevex.smartpaper.network.SessionCreateRequest;
import com.pellevex.smartpaper.network.SessionCreateResponse;
import com.pellevex.smartpaper.network.SessionItem;
import com.pellevex.smartpaper.network.SessionJoinRequest;
import com.pellevex.smartpaper.network.SessionPermissionRequest;
import com.pellevex.smartpaper.network.UserItem;
import com.pellevex.smartpaper.util.PostRequestTask;
import com.pellevex.smartpaper.util.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.torrolio.core.network.NetworkAuthMessage;

import java.util.ArrayList;
import java.util.Date;

/**
 * Creates a session (/createSession), gives the preset contact or e-mail permission to it, then
 * joins it. On the canvas the join uploads the current drawing.
 */
public class SessionCreateDialog extends DialogFragment {
    /**
     * Lets the caller react, for instance by refreshing a list, once the new session has been
     * opened.
     */
    public interface SessionCreatedListener {
        void onSessionCreated();
    }

    private SessionCreatedListener listener;
    /**
     * Only supplies first and last name to the permission request, and only when email is also
     * set.
     */
    private ContactItem contact;
    /**
     * When null, the "with" line is hidden and no permission request is sent.
     */
    private String email;

    public void setSessionCreatedListener(SessionCreatedListener listener) {
        this.listener = listener;
    }

    public void setContact(ContactItem contact) {
        this.contact = contact;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.wb_dialog_session_create, container, false);
        TextView with = (TextView) root.findViewById(R.id.session_create_with);
        if (email != null) with.setText("with " + email);
        else with.setVisibility(View.GONE);
        root.findViewById(R.id.session_create_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so a name of only spaces becomes empty and the click does nothing,
                // leaving the dialog open.
                String name = ((EditText) root.findViewById(R.id.session_create_name)).getText().toString().trim();
                if (name.length() != 0) create(name);
            }
        });
        root.findViewById(R.id.session_create_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }

    /**
     * Sends the create request; all later steps (sharing, opening, notifying, dismissing) run
     * inside its callback and only after a successful answer.
     */
    private void create(String name) {
        // Captured here so the callback uses them directly instead of going back to the fragment.
        final Activity activity = getActivity();
        final ApplicationData appData = (ApplicationData) activity.getApplicationContext();
        final NetworkAuthMessage auth = appData.getAuthMessage();
        final Gson gson = new Gson();
        SessionCreateRequest request = new SessionCreateRequest();
        request.auth = auth;
        request.sessionName = name;
        PostRequestTask task = new PostRequestTask(ApplicationData.serverUrl + "/createSession", gson.toJson(request));
        task.setListener(new ResultCallback() {
            @Override
            public void onResult(int status, String result) {
                // Stays null for a non-zero status, a malformed body or a null body, and each of
                // these gets the generic failure toast.
                SessionCreateResponse response = null;
                try {
                    if (status == 0) response = gson.fromJson(result, SessionCreateResponse.class);
                } catch (JsonSyntaxException ex) {
                    // malformed response: handled as a failure below
                }
                // A parsed answer with success false shows the server's own message; in every
                // failure case the dialog stays open.
                if (response == null || !response.success) {
                    Toast.makeText(activity, response == null ? "Could not create the session" : response.message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (email != null) {
                    SessionPermissionRequest permission = new SessionPermissionRequest();
                    permission.auth = auth;
                    permission.sessionId = response.sessionId;
                    permission.userList = new ArrayList<>();
                    UserItem user = new UserItem();
                    user.email = email;
                    // The address always comes from email, even when a contact is set; the contact
                    // contributes only names.
                    if (contact != null) {
                        user.firstname = contact.firstname;
                        user.lastname = contact.lastname;
                    }
                    permission.userList.add(user);
                    PostRequestTask share = new PostRequestTask(ApplicationData.serverUrl + "/sessionPermission", gson.toJson(permission));
                    share.setListener(new ResultCallback() {
                        @Override
                        public void onResult(int status, String result) {
                            // Shows any returned text without looking at status.
                            if (result != null) Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                        }
                    });
                    share.execute();
                }

                // With no saved profile, the creator's names in the SessionItem are null.
                UserItem me = appData.getUserProfile();
                // The session key from the answer is kept in the item and reused in the join
                // request, and the creation time is the local current time.
                SessionItem item = new SessionItem(response.sessionId, me == null ? null : me.firstname,
                        me == null ? null : me.lastname, response.sessionName, response.sessionKey, new Date());
                if (activity instanceof WhiteboardCanvasActivity) {
                    SessionJoinRequest join = new SessionJoinRequest();
                    join.auth = auth;
                    join.sessionId = response.sessionId;
                    join.sessionKey = response.sessionKey;
                    // Marks this join as the creator's own first join of the session.
                    join.onCreate = true;
                    ((WhiteboardCanvasActivity) activity).joinSession(join, item, true);
                } else {
                    JoinSessionDialog.openCanvas(activity, item);
                }
                // Runs after opening the session and before the dialog closes; the listener is
                // optional.
                if (listener != null) listener.onSessionCreated();
                dismiss();
            }
        });
        task.execute();
    }
}
