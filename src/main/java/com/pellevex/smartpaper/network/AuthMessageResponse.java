/*
 * Plain data holder for an auth record: id, user id, access key, and the user's names and email.
 */
package com.pellevex.smartpaper.network;

public class AuthMessageResponse {
    public Long authId;
    public String firstname;
    public String lastname;
    public Integer userId;
    public String accessKey;
    public String email;
}
