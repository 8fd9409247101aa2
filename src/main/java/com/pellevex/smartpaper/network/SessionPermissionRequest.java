/*
 * Request pairing auth and a session id with a list of UserItem entries for that session.
 */
package com.pellevex.smartpaper.network;

import com.torrolio.core.network.NetworkAuthMessage;

import java.util.List;

public class SessionPermissionRequest {
    public NetworkAuthMessage auth;
    public Long sessionId;
    public List<UserItem> userList;
}
