/*
 * Plain data holder for one contact: user id, email, names, last update time and a status string.
 */
package com.pellevex.smartpaper.network;

import java.util.Date;

public class ContactItem {
    public Integer userId;
    public String email;
    public String firstname;
    public String lastname;
    public Date updatedTime;
    public String status;


    /**
     * Takes arguments in field order and assigns each one to the field of the same name, storing
     * the Date reference as passed.
     */
    public ContactItem(Integer userId, String email, String firstname, String lastname, Date updatedTime, String status){
        this.userId = userId;
        this.email = email;
        this.firstname = firstname;
        this.lastname = lastname;
        this.updatedTime = updatedTime;
        this.status = status;
    }
}
