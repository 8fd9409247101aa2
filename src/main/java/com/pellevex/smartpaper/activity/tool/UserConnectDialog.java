/*
 * Shows e-mail and password fields, plus name fields when creating an account, and the commit
 * builds a JSON object that connect posts to /signup or /signin. An answer carrying an authId is
 * stored as the new auth message and user profile in ApplicationData. A fresh
 * NetworkContactDrawerFragment is then swapped into targetFragmentId on the back stack, push
 * registration is restarted, and the dialog closes. Any other answer shows a toast and leaves the
 * form open. The public fields and setCreateAccount are meant to be set before the dialog is
 * shown.
 */
package com.pellevex.smartpaper.activity.tool;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.WhiteboardCanvasActivity;
import com.pellevex.smartpaper.network.AuthMessageResponse;
import com.pellevex.smartpaper.network.UserItem;
import com.pellevex.smartpaper.service.RegistrationIntentService;
import com.pellevex.smartpaper.util.PostRequestTask;
import com.pellevex.smartpaper.util.ResultCallback;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.torrolio.core.network.NetworkAuthMessage;

/**
 * Signs in (/signin) or creates an account (/signup). On success the auth and profile are saved,
 * the signed-in drawer replaces the one in targetFragmentId, and push registration runs again.
 */
public class UserConnectDialog extends DialogFragment {
    /**
     * Id of the container whose fragment is replaced by the signed-in drawer after a successful
     * answer.
     */
    public int targetFragmentId = R.id.drawing_network_fragment;
    /**
     * Passed on as the new drawer's drawingMode.
     */
    public boolean isCanvas = true;
    /**
     * Read when the view is built, to show or hide the name fields, and again in connect, to pick
     * the endpoint and the failure text, so it should not change after showing.
     */
    private boolean createAccount = false;

    public void setCreateAccount(boolean createAccount) {
        this.createAccount = createAccount;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.wb_dialog_user_connect, container, false);
        // Names are asked only when creating an account.
        int nameVisibility = createAccount ? View.VISIBLE : View.GONE;
        root.findViewById(R.id.connect_firstname).setVisibility(nameVisibility);
        root.findViewById(R.id.connect_lastname).setVisibility(nameVisibility);
        root.findViewById(R.id.connect_commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The e-mail is trimmed but the password is not, so leading or trailing spaces
                // stay part of the password.
                String email = ((EditText) root.findViewById(R.id.connect_email)).getText().toString().trim();
                String password = ((EditText) root.findViewById(R.id.connect_password)).getText().toString();
                // Only e-mail and password are checked; when creating an account, empty names are
                // still sent.
                if (email.length() == 0 || password.length() == 0) {
                    Toast.makeText(getActivity(), "Please enter e-mail and password", Toast.LENGTH_SHORT).show();
                    return;
                }
                JsonObject request = new JsonObject();
                request.addProperty("email", email);
                request.addProperty("password", password);
                // The firstname and lastname keys are present only in a signup request.
                if (createAccount) {
                    request.addProperty("firstname", ((EditText) root.findViewById(R.id.connect_firstname)).getText().toString().trim());
                    request.addProperty("lastname", ((EditText) root.findViewById(R.id.connect_lastname)).getText().toString().trim());
                }
                connect(request);
            }
        });
        root.findViewById(R.id.connect_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }

    private void connect(JsonObject request) {
        final Activity activity = getActivity();
        String url = ApplicationData.serverUrl + (createAccount ? "/signup" : "/signin");
        // JsonObject.toString() produces the JSON body, so no Gson mapping class is needed for the
        // request.
        PostRequestTask task = new PostRequestTask(url, request.toString());
        task.setListener(new ResultCallback() {
            @Override
            public void onResult(int status, String result) {
                AuthMessageResponse response = null;
                try {
                    // Non-zero status, a null body or a malformed body all leave response null and
                    // fall into the failure branch.
                    if (status == 0) response = new Gson().fromJson(result, AuthMessageResponse.class);
                } catch (JsonSyntaxException ex) {
                    // malformed response: handled as a failure below
                }
                if (response == null || response.authId == null) {
                    // The dialog stays open so the user can correct the form.
                    Toast.makeText(activity, createAccount ? "Could not create the account" : "Sign-in failed: wrong e-mail or password", Toast.LENGTH_LONG).show();
                    return;
                }
                ApplicationData appData = (ApplicationData) activity.getApplicationContext();
                // Built only from the answer, replacing whatever auth message was saved before.
                NetworkAuthMessage auth = new NetworkAuthMessage();
                auth.accessKey = response.accessKey;
                auth.authId = response.authId;
                auth.userId = response.userId;
                appData.saveAuthMessage(auth);
                UserItem user = new UserItem();
                user.email = response.email;
                user.firstname = response.firstname;
                user.lastname = response.lastname;
                appData.saveUserProfile(user);

                // Same swap as the sign-out in NetworkContactDrawerFragment, the other way round.
                NetworkContactDrawerFragment fragment = new NetworkContactDrawerFragment();
                fragment.drawingMode = isCanvas;
                // On the canvas the drawer follows the canvas's session, as when the canvas makes it.
                if (activity instanceof WhiteboardCanvasActivity) {
                    fragment.setSession(((WhiteboardCanvasActivity) activity).getSessionManager());
                }
                // Through the activity, as the dialog may already be closed when the answer comes.
                FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
                // Added to the back stack, so Back restores the drawer that was there before
                // sign-in.
                ft.replace(targetFragmentId, fragment);
                ft.addToBackStack(null);
                ft.commit();

                // Registration skips the server while signed out, so it runs again now.
                activity.startService(new Intent(activity, RegistrationIntentService.class));
                Toast.makeText(activity, "Signed in as " + response.email, Toast.LENGTH_SHORT).show();
                // Reached only on success; every failure path returns earlier and keeps the
                // dialog.
                dismiss();
            }
        });
        task.execute();
    }
}
