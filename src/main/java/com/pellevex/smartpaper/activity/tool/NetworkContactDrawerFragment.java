/*
 * A navigation drawer that shows the signed-in user's contacts or sessions from the server and
 * controls the live audio session held by a SessionManager. onCreateView builds three custom tabs
 * and wires the session control bar and its buttons to the manager passed to setSession. It also
 * registers join and exit listeners that onDestroyView removes, and shows the user's email,
 * fetching the profile once if it is not cached. refreshList re-syncs the control bar and reloads
 * the list for the selected tab by POSTing the stored auth message as JSON and turning the
 * Gson-parsed reply into an adapter. Sign-out POSTs to the server, swaps this drawer for a
 * NetworkDrawerFragment in the container picked by drawingMode, and clears the stored auth and
 * profile.
 */
package com.pellevex.smartpaper.activity.tool;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.activity.SessionManager;
import com.pellevex.smartpaper.activity.adapter.ContactAdapter;
import com.pellevex.smartpaper.activity.adapter.SessionAdapter;
import com.pellevex.smartpaper.network.ContactItem;
import com.pellevex.smartpaper.network.SessionItem;
import com.pellevex.smartpaper.network.UserInviteRequest;
import com.pellevex.smartpaper.network.UserItem;
import com.pellevex.smartpaper.util.PostRequestTask;
import com.pellevex.smartpaper.util.ResultCallback;
import com.github.clans.fab.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.torrolio.core.network.NetworkAuthMessage;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NetworkContactDrawerFragment extends Fragment {
    RecyclerView userList;
    TabLayout tabLayout;
    LinearLayout sessionControlBar;
    TextView currentSessionName;
    TextView availableMessage;

    /**
     * Set back to null in onDestroyActionMode, so a non-null value means a contextual action mode
     * is showing.
     */
    ActionMode actionMode;

    /**
     * Read in onCreateView, so it must be set before the view is created; true sends sign-out to
     * the drawing container and is handed on as the next drawer's isCanvas flag.
     */
    public boolean drawingMode = true;
    /**
     * The default is overwritten in onCreateView from drawingMode, so the starting value only
     * matters before the first view is built.
     */
    private int containerId = R.id.drawing_network_fragment;

    private SessionManager session;
    private SessionManager.JoinListener joinListener;
    private SessionManager.ExitListener exitListener;
    /**
     * Must be called before onCreateView: the join and exit listeners are only registered there,
     * and only when a session is already present.
     */
    public void setSession(SessionManager session) {
        this.session = session;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This is the container whose fragment is checked and replaced on sign-out: the drawing
        // drawer in drawing mode, the project drawer otherwise.
        if (drawingMode) containerId = R.id.drawing_network_fragment;
        else containerId = R.id.project_drawer_fragment;

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wb_network_contact_drawer, container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.contact_tablayout);

        sessionControlBar = (LinearLayout) rootView.findViewById(R.id.session_control_bar);
        currentSessionName = (TextView) rootView.findViewById(R.id.session_current_session_name);
        availableMessage = (TextView) rootView.findViewById(R.id.session_available_message);

        // The tabs are created here but added only after the views they depend on are found; the
        // order they are added in fixes their positions 0, 1, 2, which refreshList switches on.
        TabLayout.Tab contactTab = tabLayout.newTab();
        View contactView = createTabView("Contacts", R.drawable.ic_group_white_24dp);
        contactTab.setCustomView(contactView);
        TabLayout.Tab sessionTab = tabLayout.newTab();
        View sessionView = createTabView("Session", R.drawable.ic_cloud_white_24dp);
        sessionTab.setCustomView(sessionView);
        TabLayout.Tab messageTab = tabLayout.newTab();
        View messageView = createTabView("Message", R.drawable.ic_message_white_24dp);
        messageTab.setCustomView(messageView);

        // Each button is drawn in the error color when its feature is off (microphone muted, audio
        // disabled) and in the accent color otherwise; with no session, both start in the accent
        // color.
        final FloatingActionButton muteButton = (FloatingActionButton) rootView.findViewById(R.id.session_mute);
        final FloatingActionButton audioButton = (FloatingActionButton) rootView.findViewById(R.id.session_audio_disable);
        if (session != null && session.isMicrophoneMuted()) muteButton.setColorNormalResId(R.color.error_color);
        else muteButton.setColorNormalResId(R.color.accent_material_light);
        if (session != null && !session.isAudioEnabled()) audioButton.setColorNormalResId(R.color.error_color);
        else audioButton.setColorNormalResId(R.color.accent_material_light);

        // The control bar and the session name are shown only while the manager reports an active
        // session; the layout's own visibility applies otherwise.
        if (session != null) {
            if (session.isInSession()) {
                sessionControlBar.setVisibility(View.VISIBLE);
                currentSessionName.setText(session.getSessionName());
            }
            // Both listeners re-read isInSession instead of trusting the event, so the bar, the
            // name and both button colors always match the manager's state, whichever way the join
            // or exit turned out.
            joinListener = new SessionManager.JoinListener() {
                @Override
                public void onJoined() {
                    if (session != null && session.isInSession()) {
                        sessionControlBar.setVisibility(View.VISIBLE);
                        currentSessionName.setText(session.getSessionName());
                        if (session != null && session.isMicrophoneMuted()) muteButton.setColorNormalResId(R.color.
                        error_color);
                        else muteButton.setColorNormalResId(R.color.accent_material_light);
                        if (session != null && !session.isAudioEnabled()) audioButton.setColorNormalResId(R.color.
                        error_color);
                        else audioButton.setColorNormalResId(R.color.accent_material_light);
                    }
                    else {
                        sessionControlBar.setVisibility(View.GONE);
                        currentSessionName.setText(null);
                    }
                }
            };
            // Each listener holds this view's widgets, so it stays registered only until
            // onDestroyView removes the same instance.
            session.addJoinListener(joinListener);
            exitListener = new SessionManager.ExitListener() {
                @Override
                public void onExited() {
                    if (session != null && session.isInSession()) {
                        sessionControlBar.setVisibility(View.VISIBLE);
                        currentSessionName.setText(session.getSessionName());
                        if (session != null && session.isMicrophoneMuted())
                            muteButton.setColorNormalResId(R.color.error_color);
                        else muteButton.setColorNormalResId(R.color.accent_material_light);
                        if (session != null && !session.isAudioEnabled())
                            audioButton.setColorNormalResId(R.color.error_color);
                        else audioButton.setColorNormalResId(R.color.accent_material_light);
                    }
                    else {
                        sessionControlBar.setVisibility(View.GONE);
                        currentSessionName.setText(null);
                    }
                }
            };
            session.addExitListener(exitListener);
        }
        // The button is recolored from the state read back after the toggle, not by flipping the
        // old color, so it cannot drift from the session.
        rootView.findViewById(R.id.session_mute).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        session.toggleMicrophone();
                        if (session.isMicrophoneMuted())
                            muteButton.setColorNormalResId(R.color.error_color);
                        else muteButton.setColorNormalResId(R.color.accent_material_light);
                    }
                }
        );
        // After toggling audio, a toast reports the new state and both buttons are recolored from
        // the session, because the mute color is read back here as well.
        audioButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        session.toggleAudio();
                        if (!session.isAudioEnabled() ) {
                            Toast.makeText(getActivity(), "Audio Disabled!", Toast.LENGTH_LONG).show();
                            audioButton.setColorNormalResId(R.color.error_color);
                        }else {
                            Toast.makeText(getActivity(), "Audio Enabled!", Toast.LENGTH_LONG).show();
                            audioButton.setColorNormalResId(R.color.accent_material_light);
                        }
                        if (session.isMicrophoneMuted())
                            muteButton.setColorNormalResId(R.color.error_color);
                        else muteButton.setColorNormalResId(R.color.accent_material_light);
                    }
                }
        );
        // The share dialog opens only when the manager has a session item to hand it; otherwise
        // the tap does nothing.
        rootView.findViewById(R.id.session_share).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (session != null && session.getSessionItem() != null) {
                            PermissionSessionDialog dialog = new PermissionSessionDialog();
                            dialog.setSession(session.getSessionItem());
                            dialog.show(getFragmentManager(), "perm_session_dialog");
                        }
                    }
                }
        );
        // The profile is cached in the application object: when present its email is shown at
        // once; otherwise it is fetched once and saved so later drawers skip the request.
        final ApplicationData applicationContext = (ApplicationData) getActivity().getApplicationContext();
        UserItem user = applicationContext.getUserProfile();
        if (user == null) {
            NetworkAuthMessage authMessage = applicationContext.getAuthMessage();
            final Gson gson = new Gson();
            String userProfileUrl = ApplicationData.serverUrl + "/userProfile";
            PostRequestTask task = new PostRequestTask(userProfileUrl, gson.toJson(authMessage));
            task.setListener(new ResultCallback() {
                @Override
                public void onResult(int status, String result) {
                    // A status of 1 returns without touching the view, so the email field stays as
                    // inflated and nothing is cached.
                    if (status == 1) {
                        return;
                    }
                    else {
                        Log.e("UserProfile", "response: " + result);
                        // On success the reply is parsed into a UserItem, its email fills the
                        // field found through the captured rootView, and the profile is stored for
                        // reuse.
                        UserItem user = gson.fromJson(result, UserItem.class);
                        TextView textView = ((TextView) rootView.findViewById(R.id.session_user_account_email));
                        textView.setText(user.email);
                        applicationContext.saveUserProfile(user);
                    }
                }
            });
            task.execute();
        }
        else {
            TextView textView = ((TextView) rootView.findViewById(R.id.session_user_account_email));
            textView.setText(user.email);
        }

        // Ending the session is handed to the manager's own exit dialog; on exit, the registered
        // exit listener updates the bar.
        rootView.findViewById(R.id.session_session_end).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        session.createExitDialog(getActivity(), true, null).show();
                    }
                }
        );

        userList = (RecyclerView) rootView.findViewById(R.id.userList);

        // The first tab added becomes the selected one; because the selection listener is attached
        // afterwards, that selection does not refresh, so refreshList is called explicitly below.
        tabLayout.addTab(contactTab);
        tabLayout.addTab(sessionTab);
        tabLayout.addTab(messageTab);
        // Reselecting the current tab also refreshes, so tapping the active tab reloads its list
        // from the server.
        tabLayout.setOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        refreshList();
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                        refreshList();
                    }
                }
        );
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        userList.setLayoutManager(linearLayoutManager);

        // Initial load for the contact tab, which is selected by default.
        refreshList();

        // Sign-out sends the stored auth message to the server and, when any reply arrives, tears
        // down the signed-in drawer.
        rootView.findViewById(R.id.network_signout).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // signout
                        ApplicationData appData = (ApplicationData)getActivity().getApplicationContext();
                        NetworkAuthMessage authMessage = appData.getAuthMessage();
                        final Gson gson = new Gson();
                        String signoutUrl = ApplicationData.serverUrl + "/signout";
                        PostRequestTask task = new PostRequestTask(signoutUrl, gson.toJson(authMessage));
                        task.setListener(new ResultCallback() {
                            @Override
                            public void onResult(int status, String result) {
                                // The reply's status and body are ignored: any completed request
                                // leads to the same local sign-out.
                                FragmentManager fragmentManager = getFragmentManager();
                                Fragment containerFragment = fragmentManager.findFragmentById(containerId);
                                // The container is replaced only when it is empty or still holds
                                // this drawer, so a different fragment already shown there is left
                                // alone.
                                if (containerFragment == null || containerFragment instanceof NetworkContactDrawerFragment) {
                                    // The drawers before it are dropped, so back can't bring a
                                    // signed-in one again.
                                    fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    // The signed-out drawer gets the same canvas flag as this one
                                    // and goes on the back stack in a fresh transaction after the
                                    // pop.
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    NetworkDrawerFragment fragment = new NetworkDrawerFragment();
                                    fragment.isCanvas = drawingMode;
                                    ft.replace(containerId, fragment);
                                    ft.addToBackStack(null);
                                    ft.commit();
                                }
                                // The stored auth message and profile are cleared after the
                                // container swap, so later requests and drawers see no signed-in
                                // user.
                                ApplicationData appData = (ApplicationData)getActivity().getApplicationContext();
                                appData.saveAuthMessage(null);
                                appData.saveUserProfile(null);
                            }
                        });
                        task.execute();
                    }
                }
        );

        // A newly created session only shows up after a refresh, so the dialog's callback reloads
        // whichever tab is selected.
        rootView.findViewById(R.id.network_create_session).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SessionCreateDialog dialog = new SessionCreateDialog();
                        dialog.setSessionCreatedListener(new SessionCreateDialog.SessionCreatedListener() {
                            @Override
                            public void onSessionCreated() {
                                refreshList();
                            }
                        });
                        dialog.show(getFragmentManager(), "session_create_dialog");
                    }
                }
        );

        // As with session creation, a sent invite is shown by reloading the selected tab from the
        // server.
        rootView.findViewById(R.id.network_invite_user).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InviteUserDialog dialog = new InviteUserDialog();
                        dialog.setInviteSentListener(
                                new InviteUserDialog.InviteSentListener() {
                                    @Override
                                    public void onInviteSent() {
                                        refreshList();
                                    }
                                }
                        );
                        dialog.show(getFragmentManager(), "user_invite_dialog");
                    }
                }
        );

        return rootView;
    }

    /**
     * Inflated with a null parent, so the layout's root layout parameters are dropped; the
     * TabLayout gives the view its own once it is set as a tab's custom view.
     */
    public View createTabView (String tabName, int iconId) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.tablayout_tabview, null);
        TextView text = (TextView) view.findViewById(R.id.tablayout_text);
        text.setText(tabName);
        ImageView image = (ImageView) view.findViewById(R.id.tablayout_image);
        image.setImageResource(iconId);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The session outlives this view, and its listeners hold the view's widgets.
        if (session != null) {
            // Removal uses the exact instances that were added in onCreateView.
            session.removeJoinListener(joinListener);
            session.removeExitListener(exitListener);
        }
    }

    /**
     * Re-syncs the session bar, then loads by selected tab: 0 fetches contacts, 1 fetches
     * sessions, and any other value (the message tab, or -1 when no tab is selected) shows the
     * message and empties the list. Each call starts its own request, and the list is replaced
     * when that request's reply arrives.
     */
    public void refreshList() {
        if (session != null && session.isInSession()) {
            sessionControlBar.setVisibility(View.VISIBLE);
            currentSessionName.setText(session.getSessionName());
        }
        else {
            sessionControlBar.setVisibility(View.GONE);
            currentSessionName.setText(null);
        }

        // Hidden first so that only the message-tab branch below makes it visible again.
        availableMessage.setVisibility(View.GONE);
        int index = tabLayout.getSelectedTabPosition();
        if (index == 0) {
            Log.e("session", "select contact");
            ApplicationData appData = (ApplicationData)getActivity().getApplicationContext();
            NetworkAuthMessage authMessage = appData.getAuthMessage();
            final Gson gson = new Gson();
            String contactListUrl = ApplicationData.serverUrl + "/listContact";
            // The contact request body is only the auth message, serialized as JSON.
            PostRequestTask task = new PostRequestTask(contactListUrl, gson.toJson(authMessage));
            task.setListener(new ResultCallback() {
                @Override
                public void onResult(int status, String result) {
                    Gson gson = new Gson();
                    // The TypeToken subclass keeps the generic element type, which erasure would
                    // otherwise lose, so Gson builds ContactItem objects instead of maps.
                    Type listType = new TypeToken<ArrayList<ContactItem>>(){}.getType();
                    try {
                        final List<ContactItem> items = gson.fromJson(result, listType);
                        final ContactAdapter contactAdapter = new ContactAdapter(items);
                        contactAdapter.setListener(
                                new ContactAdapter.ContactSelectListener() {
                                    @Override
                                    public void onContactSelected(View view, final ContactItem contact) {
                                        // The tap action depends on the contact's status:
                                        // "confirm" opens the accept dialog, "pending" offers
                                        // deleting the invite, and any other status offers a call.
                                        if (contact.status.equals("confirm")) {
                                            AcceptInviteDialog dialog = new AcceptInviteDialog();
                                            dialog.setContact(contact);
                                            dialog.show(getFragmentManager(), "show_accept_dialog");
                                        }
                                        else if(contact.status.equals("pending")) {
                                            PopupMenu popup = new PopupMenu(getActivity(), view);
                                            MenuInflater inflater = popup.getMenuInflater();
                                            inflater.inflate(R.menu.wb_userpending_menu, popup.getMenu());
                                            popup.setOnMenuItemClickListener(
                                                    new PopupMenu.OnMenuItemClickListener() {
                                                        @Override
                                                        public boolean onMenuItemClick(MenuItem menuItem) {
                                                            switch (menuItem.getItemId()) {
                                                                case R.id.menu_delete_invite:
                                                                    ApplicationData appData = (ApplicationData)getActivity().getApplicationContext();
                                                                    NetworkAuthMessage authMessage = appData.getAuthMessage();
                                                                    // The delete request is sent only while an auth
                                                                    // message is stored, but the menu click counts as
                                                                    // handled either way.
                                                                    if (authMessage != null) {
                                                                        UserInviteRequest req = new UserInviteRequest();
                                                                        req.auth = authMessage;
                                                                        req.email = contact.email;
                                                                        Gson gson = new Gson();
                                                                        String userInviteUrl = ApplicationData.serverUrl + "/deleteInvite";
                                                                        PostRequestTask task = new PostRequestTask(userInviteUrl, gson.toJson(req));
                                                                        // The activity is captured at click time, so the
                                                                        // toast in the callback uses that reference instead
                                                                        // of calling getActivity() later.
                                                                        final Activity activity = getActivity();
                                                                        task.setListener(new ResultCallback() {
                                                                            @Override
                                                                            public void onResult(int status, String result) {
                                                                                Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
                                                                                // The server's reply text is shown as is, and the
                                                                                // list is reloaded whatever the outcome.
                                                                                refreshList();
                                                                            }
                                                                        });
                                                                        task.execute();
                                                                    }
                                                                    return true;
                                                            }
                                                            return false;
                                                        }
                                                    }
                                            );
                                            popup.show();
                                        }
                                        else {
                                            PopupMenu popup = new PopupMenu(getActivity(), view);
                                            MenuInflater inflater = popup.getMenuInflater();
                                            inflater.inflate(R.menu.wb_userconnect_menu, popup.getMenu());
                                            popup.setOnMenuItemClickListener(
                                                    new PopupMenu.OnMenuItemClickListener() {
                                                        @Override
                                                        public boolean onMenuItemClick(MenuItem menuItem) {
                                                            switch (menuItem.getItemId()) {
                                                                case R.id.menu_user_call:
                                                                    // Calling a contact opens the session dialog with
                                                                    // that contact and its email already filled in.
                                                                    SessionCreateDialog dialog = new SessionCreateDialog();
                                                                    dialog.setContact(contact);
                                                                    dialog.setEmail(contact.email);
                                                                    dialog.show(getFragmentManager(), "session_create_dialog");
                                                                    return true;
                                                            }
                                                            return false;
                                                        }
                                                    }
                                            );
                                            popup.show();
                                        }
                                    }
                                }
                        );
                        userList.setAdapter(contactAdapter);
                    }
                    catch (JsonSyntaxException ex) {
                        // malformed response: keep the current list
                    }
                }
            });
            task.execute();
        }
        else if (index == 1) {
            Log.e("session", "select session");
            ApplicationData appData = (ApplicationData)getActivity().getApplicationContext();
            NetworkAuthMessage authMessage = appData.getAuthMessage();
            final Gson gson = new Gson();
            String sessionListUrl = ApplicationData.serverUrl + "/listSession";
            PostRequestTask task = new PostRequestTask(sessionListUrl, gson.toJson(authMessage));
            task.setListener(
                    new ResultCallback() {
                        @Override
                        public void onResult(int status, String result) {
                            Gson gson = new Gson();
                            Type listType = new TypeToken<ArrayList<SessionItem>>(){}.getType();
                            try {
                                List<SessionItem> items = gson.fromJson(result, listType);
                                // Sorted newest first: when item0 is older, compare returns 1 and
                                // item0 moves later. With update times 10:00 and 11:00, the 11:00
                                // session is listed first; equal times return 0 and keep their
                                // order.
                                Collections.sort(items, new Comparator() {
                                    @Override
                                    public int compare(Object obj0, Object obj1) {
                                        SessionItem item0 = (SessionItem) obj0;
                                        SessionItem item1 = (SessionItem) obj1;
                                        return compareByUpdatedTime(item0, item1);
                                    }
                                    public int compareByUpdatedTime(SessionItem item0, SessionItem item1) {
                                        if (item0.updatedTime.before(item1.updatedTime)) return 1;
                                        else if (item0.updatedTime.after(item1.updatedTime)) return -1;
                                        else return 0;
                                    }
                                });
                                final SessionAdapter sessionAdapter = new SessionAdapter(items);
                                sessionAdapter.setListener(
                                        new SessionAdapter.SessionSelectListener() {
                                            @Override
                                            public void onSessionSelected(SessionItem item) {
                                                // Joining is refused while already in a session, so
                                                // the user has to exit first.
                                                if (session != null && session.isInSession()) {
                                                    Toast.makeText(getActivity(), "Please exit the current session first!", Toast.LENGTH_LONG).show();
                                                }
                                                else {
                                                    JoinSessionDialog dialog = new JoinSessionDialog();
                                                    dialog.setSession(item);
                                                    dialog.show(getFragmentManager(), "join_session_dialog");
                                                }
                                            }
                                        }
                                );
                                userList.setAdapter(sessionAdapter);
                            }
                            catch (JsonSyntaxException ex) {
                                // malformed response: keep the current list
                            }
                        }
                    }
            );
            task.execute();
        }
        else {
            // The message tab has no server list, so it shows the message and a null adapter
            // clears the rows left by the previous tab.
            availableMessage.setVisibility(View.VISIBLE);
            userList.setAdapter(null);
        }
    }

    /**
     * Contextual action callback that offers the connect menu; choosing call opens a blank
     * SessionCreateDialog with no contact, and any other item is left unhandled.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.wb_userconnect_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_user_call:
                    SessionCreateDialog dialog = new SessionCreateDialog();
                    dialog.show(getFragmentManager(), "session_create_dialog");
                    mode.finish(); // Action picked, so close the CAB
                    return true;
                default:
                    return false;
            }
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
        }
    };
}
