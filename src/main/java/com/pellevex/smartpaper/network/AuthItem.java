/*
 * Plain data holder pairing an auth record id with a user id and access key.
 */
package com.pellevex.smartpaper.network;

public class AuthItem {
    public Long authId;
    public Integer userId;
    public String accessKey;
}
