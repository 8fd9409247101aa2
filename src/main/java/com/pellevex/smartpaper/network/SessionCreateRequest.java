/*
 * Request holding the caller's auth message and the name for a new session.
 */
package com.pellevex.smartpaper.network;

import com.torrolio.core.network.NetworkAuthMessage;

public class SessionCreateRequest {
    public NetworkAuthMessage auth;
    public String sessionName;
}
