/*
 * Runs an HTTP GET on the URL given at construction, on an AsyncTask worker thread, and hands the
 * response body to a ResultCallback on the main thread. The callback gets code 0 on success and
 * code 1 on an IOException. On failure it receives a fixed error string rather than null. The
 * success flag is written in the background and read in onPostExecute, so each instance serves one
 * execution.
 */
package com.pellevex.smartpaper.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class ListSessionTask extends AsyncTask {
    private ResultCallback listener;
    private String url;
    private boolean success = true;

    public ListSessionTask(String url) {
        this.url = url;
    }

    public void setListener(ResultCallback listener) {

        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return fetch();
    }

    @Override
    protected void onPostExecute(Object result) {

        deliverResult((String) result);
    }

    /**
     * The varargs are ignored; the URL always comes from the constructor.
     */
    protected String fetch(String... urls) {
        String response = "";

        try {
            response = getFromUrl(url);
        } catch (IOException e) {
            e.printStackTrace();
            // Recording the failure lets deliverResult pick code 1 later on the main thread.
            success = false;
            response = "Unable to retrieve web page. URL may be invalid.";
        }
        return response;
    }

    protected void deliverResult(String result) {

        Log.e("listSession", "session result " + result);
        if (listener != null) {
            if (success)
                listener.onResult(0, result);
            else
                listener.onResult(1, result);
        }
    }

    private String getFromUrl(String myUrl)  throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(myUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each time out after 120 000 ms, which is two minutes.
            conn.setReadTimeout(120 * 1000 /* milliseconds */);
            conn.setConnectTimeout(120 * 1000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();

            // For HTTP error statuses, the getInputStream call below throws IOException, so such
            // responses reach the callback as failures with the fixed message.
            int responseCode = conn.getResponseCode();
            is = conn.getInputStream();
            String contentAsString = readStream(is);
            return contentAsString;

        } finally {
            // The close is skipped when the failure happened before a stream was opened.
            if (is != null) {
                is.close();
            }
        }
    }

    // Reads an InputStream and converts it to a String.
    public String readStream(InputStream stream)
            throws IOException {

        StringBuilder result = new StringBuilder();
        // Decodes with the platform default charset, which is UTF-8 on Android.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String inputStr;
        // readLine strips line terminators, so a body with several lines is joined with no
        // separator.
        while ((inputStr = reader.readLine()) != null)
            result.append(inputStr);

        reader.close();
        return result.toString();
    }
}
