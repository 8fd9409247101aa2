/*
 * Asks whether to join one listed session, and setSession must be called before it is shown. On
 * confirm the dialog is dismissed first, and then the host activity picks the path. Inside
 * WhiteboardCanvasActivity it builds a SessionJoinRequest from the stored credentials and the
 * session's id and key, then hands it to that activity's joinSession. From any other activity it
 * passes the session as JSON to a new canvas screen and finishes the current one.
 */
package com.pellevex.smartpaper.activity.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.network.SessionItem;
import com.pellevex.smartpaper.network.SessionJoinRequest;
import com.google.gson.Gson;

/**
 * Asks to join a listed session. On the canvas it joins in place; on the project screen it opens
 * the canvas with the session, as a session-invite push does.
 */
public class JoinSessionDialog extends DialogFragment {
    /**
     * Supplies both the join details and the name and owner shown in the message.
     */
    private SessionItem session;

    public void setSession(SessionItem session) {
        this.session = session;
    }

    /** Opens the canvas with the "data" bundle whose "jsonInfo" WhiteboardCanvasActivity joins. */
    static void openCanvas(Activity activity, SessionItem item) {
        Bundle data = new Bundle();
        data.putString("jsonInfo", new Gson().toJson(item));
        Intent intent = new Intent(activity, WhiteboardCanvasActivity.class);
        intent.putExtra("data", data);
        activity.startActivity(intent);
        // Finishing the caller means going back from the canvas does not return to this screen.
        activity.finish();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system, as after a rotation, it has no session, and closes without showing.
        if (session == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // Runs before the returned view is put into the dialog, because window features can only
        // be requested before content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.wb_dialog_join_session, container, false);
        ((TextView) root.findViewById(R.id.join_session_message)).setText(
                String.format("Join session %s by %s %s?", session.sessionName, session.firstname, session.lastname));
        root.findViewById(R.id.join_session_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before dismiss(), so the rest of the handler does not depend on this
                // fragment staying attached.
                Activity activity = getActivity();
                dismiss();
                // Only the canvas can join in place; any other host has to open the canvas first.
                if (activity instanceof WhiteboardCanvasActivity) {
                    SessionJoinRequest join = new SessionJoinRequest();
                    join.auth = ((ApplicationData) activity.getApplicationContext()).getAuthMessage();
                    join.sessionId = session.sessionId;
                    join.sessionKey = session.sessionKey;
                    // This path joins a session picked from the list, so onCreate stays false.
                    join.onCreate = false;
                    ((WhiteboardCanvasActivity) activity).joinSession(join, session, false);
                } else {
                    // The canvas joins when it starts, using the "jsonInfo" that openCanvas puts
                    // in its bundle.
                    openCanvas(activity, session);
                }
            }
        });
        root.findViewById(R.id.join_session_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }
}
