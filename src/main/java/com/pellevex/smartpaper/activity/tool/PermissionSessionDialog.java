/*
 * Fetches the user's contacts from the server, lists the accepted ones with a checkbox-style
 * selection, and on commit posts the ticked users as permitted on the session passed to
 * setSession. setSession must be called before the dialog is shown. The users list is shared three
 * ways: the contact callback fills it, UserAdapter sets each user's select flag, and the commit
 * handler reads those flags. Both requests post JSON through PostRequestTask and carry the auth
 * message stored in ApplicationData.
 */
package com.pellevex.smartpaper.activity.tool;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.adapter.UserAdapter;
import com.pellevex.smartpaper.network.ContactItem;
import com.pellevex.smartpaper.network.SessionItem;
import com.pellevex.smartpaper.network.SessionPermissionRequest;
import com.pellevex.smartpaper.network.UserItem;
import com.pellevex.smartpaper.util.PostRequestTask;
import com.pellevex.smartpaper.util.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.torrolio.core.network.NetworkAuthMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the current session: lists the accepted contacts (/listContact) and gives the selected
 * ones permission (/sessionPermission).
 */
public class PermissionSessionDialog extends DialogFragment {
    /**
     * Required before onCreateView runs; when it is null the dialog closes itself instead of
     * building a view.
     */
    private SessionItem session;
    /**
     * Final, so the adapter and the commit handler keep working on the same instance that each
     * contact result refills.
     */
    private final List<UserItem> users = new ArrayList<>();

    public void setSession(SessionItem session) {
        this.session = session;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Recreated by the system, as after a rotation, it has no session, and closes without showing.
        if (session == null) {
            // Turning off showsDialog keeps the framework from showing an empty dialog window
            // while the dismiss goes through.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // Must come before the dialog receives its content view, which happens only after
        // onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.wb_dialog_permission_session, container, false);
        final RecyclerView list = (RecyclerView) root.findViewById(R.id.perm_user_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        final Activity activity = getActivity();
        // Read once here and captured by both the contact request and the permission request.
        final NetworkAuthMessage auth = ((ApplicationData) activity.getApplicationContext()).getAuthMessage();
        final Gson gson = new Gson();

        PostRequestTask contacts = new PostRequestTask(ApplicationData.serverUrl + "/listContact", gson.toJson(auth));
        contacts.setListener(new ResultCallback() {
            @Override
            public void onResult(int status, String result) {
                try {
                    // A TypeToken is needed because a plain class literal cannot carry the list's
                    // element type; a null body parses to null, hence the check below.
                    List<ContactItem> items = gson.fromJson(result, new TypeToken<ArrayList<ContactItem>>(){}.getType());
                    // Cleared first, so a second result replaces the list instead of appending
                    // duplicates.
                    users.clear();
                    if (items != null) {
                        for (ContactItem c : items) {
                            // Only accepted contacts ("" status) can be given a session.
                            if ("".equals(c.status)) {
                                // A new UserItem starts with select false, so no contact is
                                // preselected.
                                UserItem user = new UserItem();
                                user.email = c.email;
                                user.firstname = c.firstname;
                                user.lastname = c.lastname;
                                users.add(user);
                            }
                        }
                    }
                    list.setAdapter(new UserAdapter(users));
                } catch (JsonSyntaxException ex) {
                    // malformed response: the list stays empty
                }
            }
        });
        contacts.execute();

        root.findViewById(R.id.perm_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionPermissionRequest request = new SessionPermissionRequest();
                request.auth = auth;
                request.sessionId = session.sessionId;
                request.userList = new ArrayList<>();
                // Example: with three accepted contacts and only the second one ticked, userList
                // holds just that one user.
                for (UserItem user : users) {
                    if (user.select) request.userList.add(user);
                }
                // With nothing ticked, no request is sent and the dialog stays open.
                if (request.userList.isEmpty()) return;
                PostRequestTask task = new PostRequestTask(ApplicationData.serverUrl + "/sessionPermission", gson.toJson(request));
                task.setListener(new ResultCallback() {
                    @Override
                    public void onResult(int status, String result) {
                        // Status 0 shows the server's reply text, and any other status shows a
                        // fixed message; the captured activity is used because the dialog is
                        // already dismissed by then.
                        Toast.makeText(activity, status == 0 ? result : "Sharing failed", Toast.LENGTH_LONG).show();
                    }
                });
                task.execute();
                // Closes without waiting for the answer; the result arrives only as a toast.
                dismiss();
            }
        });
        root.findViewById(R.id.perm_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }
}
