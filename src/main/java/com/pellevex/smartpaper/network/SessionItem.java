/*
 * Plain data holder for one session's id, name, key, a person's names and the last update time.
 */
package com.pellevex.smartpaper.network;

import java.util.Date;

public class SessionItem {
    public Long sessionId;
    public String sessionName;
    public String sessionKey;
    public String firstname;
    public String lastname;
    public Date updatedTime;

    /**
     * Argument order differs from field order: firstname and lastname come second and third,
     * before sessionName and sessionKey, so callers must follow this order.
     */
    public SessionItem(Long sessionId, String firstname, String lastname, String sessionName, String sessionKey, Date updatedTime){
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.sessionKey = sessionKey;
        this.firstname = firstname;
        this.lastname = lastname;
        this.updatedTime = updatedTime;
    }
}
