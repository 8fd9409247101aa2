/*
 * Result data for session creation; success defaults to true until it is set otherwise.
 */
package com.pellevex.smartpaper.network;

public class SessionCreateResponse {
    public boolean success = true;
    public String message;
    public Long sessionId;
    public String sessionKey;
    public String sessionName;
}
