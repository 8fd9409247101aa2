/*
 * Plain holder for access and refresh keys plus auth and user ids.
 */
package com.torrolio.core.network;

public class NetworkAuthMessage {

    public String accessKey;
    public String refreshKey;
    public Long authId;
    public Integer userId;
}
