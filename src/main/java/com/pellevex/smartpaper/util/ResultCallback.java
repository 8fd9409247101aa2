package com.pellevex.smartpaper.util;

/**
 * Called on the UI thread by PostRequestTask and ListSessionTask.
 */
public interface ResultCallback {
    // responseCode is 0 on success, 1 on failure
    public void onResult(int responseCode, String body);
}
