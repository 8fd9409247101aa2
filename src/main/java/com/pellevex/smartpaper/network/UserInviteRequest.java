/*
 * Request carrying the caller's auth message and an email address to invite.
 */
package com.pellevex.smartpaper.network;

import com.torrolio.core.network.NetworkAuthMessage;

public class UserInviteRequest {
    public NetworkAuthMessage auth;
    public String email;
}
