package com.pellevex.smartpaper.network;

/**
 * A user profile as the server sends it (/userProfile, push "jsonInfo"); select marks the user
 * as chosen in a UserAdapter list.
 */
public class UserItem {
    public String email;
    public String firstname;
    public String lastname;
    public boolean select;
}
