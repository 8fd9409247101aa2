/*
 * Request with auth, a session's id and key, and an onCreate flag for joining it.
 */
package com.pellevex.smartpaper.network;

import com.torrolio.core.network.NetworkAuthMessage;

public class SessionJoinRequest {
    public NetworkAuthMessage auth;
    public Long sessionId;
    public String sessionKey;
    public boolean onCreate;
}
