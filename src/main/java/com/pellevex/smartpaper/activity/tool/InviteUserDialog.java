/*
 * Collects an e-mail address and posts an invite for it as JSON, together with the stored
 * credentials. The host can register an InviteSentListener, which is told when each reply arrives,
 * whether or not it succeeded, so it can reload its list. The dialog closes as soon as the request
 * starts, and the answer is shown later as a toast.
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
import android.widget.Toast;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.network.UserInviteRequest;
import com.pellevex.smartpaper.util.PostRequestTask;
import com.pellevex.smartpaper.util.ResultCallback;
import com.google.gson.Gson;

/**
 * Invites a user by e-mail to be a contact (/inviteUser) and shows the server's answer.
 */
public class InviteUserDialog extends DialogFragment {
    public interface InviteSentListener {
        void onInviteSent();
    }

    /**
     * Optional; when it is null, nobody is told about replies.
     */
    private InviteSentListener listener;

    public void setInviteSentListener(InviteSentListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.wb_dialog_invite_user, container, false);
        root.findViewById(R.id.invite_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) root.findViewById(R.id.invite_email)).getText().toString().trim();
                // Example: an entry of "  " trims to "", so the tap sends nothing and the dialog
                // stays open.
                if (email.length() == 0) return;
                // Captured before dismiss(), because the toast is shown later from the callback.
                final Activity activity = getActivity();
                UserInviteRequest request = new UserInviteRequest();
                request.auth = ((ApplicationData) activity.getApplicationContext()).getAuthMessage();
                request.email = email;
                PostRequestTask task = new PostRequestTask(ApplicationData.serverUrl + "/inviteUser", new Gson().toJson(request));
                task.setListener(new ResultCallback() {
                    @Override
                    public void onResult(int status, String result) {
                        // Status 0 shows the server's reply text; any other status shows "Invite
                        // failed".
                        Toast.makeText(activity, status == 0 ? result : "Invite failed", Toast.LENGTH_LONG).show();
                        // Fires on failure too, so the host reloads either way. The field is read
                        // only when the reply arrives.
                        if (listener != null) listener.onInviteSent();
                    }
                });
                task.execute();
                // Closes right after starting the request instead of waiting for the reply.
                dismiss();
            }
        });
        root.findViewById(R.id.invite_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }
}
