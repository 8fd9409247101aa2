/*
 * Request carrying the caller's auth message and an email address to accept.
 */
package com.pellevex.smartpaper.network;

import com.torrolio.core.network.NetworkAuthMessage;

public class UserAcceptRequest {
    public NetworkAuthMessage auth;
    public String email;
}
