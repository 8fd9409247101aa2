/*
 * Fetches a GCM token for the app's sender ID, posts it with the stored auth message to the
 * server's /deviceRegistration endpoint, then subscribes the token to each topic in TOPICS. It
 * runs on the IntentService worker thread, and MyInstanceIDListenerService starts it on token
 * refresh. Registration is skipped when no auth message is available, but topic subscription still
 * runs.
 */
package com.pellevex.smartpaper.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pellevex.smartpaper.R;
import com.pellevex.smartpaper.activity.ApplicationData;
import com.pellevex.smartpaper.util.PostRequestTask;
import com.pellevex.smartpaper.util.ResultCallback;
import com.pellevex.smartpaper.network.DeviceRegistrationRequest;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.torrolio.core.network.NetworkAuthMessage;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Any exception, including an IOException from getToken or subscribe, is only logged;
        // nothing here retries.
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.i(TAG, "GCM Registration Token: " + token);
            // This only queues an asynchronous post, so the subscription below does not wait for
            // the server's reply.
            registerDevice(token);

            // Subscribe to topic channels
            subscribeTopics(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void registerDevice(String token) {
        NetworkAuthMessage authMsg = ((ApplicationData)getApplicationContext()).getAuthMessage();
        // Without an auth message the token is not sent to the server; onHandleIntent still goes
        // on to subscribe topics.
        if(authMsg == null)
            return;

        Gson gs = new Gson();
        DeviceRegistrationRequest request = new DeviceRegistrationRequest();
        request.auth = authMsg;
        request.token = token;

        final String url = ApplicationData.serverUrl + "/deviceRegistration";
        // PostRequestTask writes this JSON to the server as the form field request=<json>.
        PostRequestTask task = new PostRequestTask(url, gs.toJson(request));
        task.setListener(new ResultCallback() {
            @Override
            public void onResult(int responseCode, String body) {
                // The callback only logs; body is null when the post failed, because
                // PostRequestTask passes null with code 1.
                Log.e("device", "registration response: "+body);
            }
        });
        task.execute(new String[0]);
    }
    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            // Each topic name is prefixed with /topics/; with TOPICS as given, the single
            // subscription is /topics/global.
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
