/*
 * Shows a yes/no dialog for one contact's pending invite, and setContact must be called before it
 * is shown. Confirming builds a UserAcceptRequest from the stored credentials and the contact's
 * e-mail, starts a PostRequestTask with it as JSON, and closes the dialog at once. The server's
 * answer arrives later as a toast from the task's callback, after the dialog is gone. Cancelling
 * only closes.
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
import android.widget.TextView;
import android.widget.Toast;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.network.ContactItem;
import com.pellevex.smartpaper.network.UserAcceptRequest;
import com.pellevex.smartpaper.util.PostRequestTask;
import com.pellevex.smartpaper.util.ResultCallback;
import com.google.gson.Gson;

/**
 * Accepts a contact's invite (/acceptInvite with the inviter's e-mail) and shows the answer.
 */
public class AcceptInviteDialog extends DialogFragment {
    private ContactItem contact;

    /**
     * Must be called before show(); onCreateView closes the dialog straight away when no contact
     * is set.
     */
    public void setContact(ContactItem contact) {
        this.contact = contact;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system, as after a rotation, it has no contact, and closes without showing.
        if (contact == null) {
            // Dialog mode is turned off before dismissing, so no dialog window is shown for the
            // null view returned below.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // Runs before the returned view is put into the dialog, because window features can only
        // be requested before content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.wb_dialog_accept_invite, container, false);
        ((TextView) root.findViewById(R.id.accept_invite_message)).setText(
                String.format("Accept the invite from %s?", contact.email));
        root.findViewById(R.id.accept_invite_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured before dismiss(), so the toast in the callback has a context without
                // needing this fragment.
                final Activity activity = getActivity();
                UserAcceptRequest request = new UserAcceptRequest();
                request.auth = ((ApplicationData) activity.getApplicationContext()).getAuthMessage();
                request.email = contact.email;
                PostRequestTask task = new PostRequestTask(ApplicationData.serverUrl + "/acceptInvite", new Gson().toJson(request));
                task.setListener(new ResultCallback() {
                    @Override
                    public void onResult(int status, String result) {
                        // Status 0 counts as success and shows the server's reply text, and any
                        // other status shows a fixed message. Example: status 0 with body "ok"
                        // toasts "ok", and status 1 toasts "Accepting failed".
                        Toast.makeText(activity, status == 0 ? result : "Accepting failed", Toast.LENGTH_LONG).show();
                    }
                });
                task.execute();
                // Closes without waiting for the reply; the callback uses only the captured
                // activity.
                dismiss();
            }
        });
        root.findViewById(R.id.accept_invite_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }
}
