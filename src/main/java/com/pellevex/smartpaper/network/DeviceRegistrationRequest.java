/*
 * Request body that pairs an auth message with a GCM token; RegistrationIntentService serializes
 * it with Gson.
 */
package com.pellevex.smartpaper.network;

import com.torrolio.core.network.NetworkAuthMessage;

public class DeviceRegistrationRequest {
    public NetworkAuthMessage auth;
    public String token;
}
