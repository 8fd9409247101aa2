/*
 * Sends an HTTP POST on an AsyncTask worker thread, writing the body as the single form field
 * request=<body>, then hands the response to a ResultCallback on the main thread. Success delivers
 * code 0 with the response body; an IOException delivers code 1 with null. ListSessionTask, by
 * contrast, passes an error string on failure. The success flag set in the background decides the
 * code in onPostExecute.
 */
package com.pellevex.smartpaper.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostRequestTask extends AsyncTask {
    private ResultCallback listener;
    private String url;
    private String body;
    private boolean active = false;
    private boolean success = true;

    public PostRequestTask(String url, String body) {

        this.url = url;
        this.body = body;
        success = true;
    }

    public void setListener(ResultCallback listener) {

        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {

        return sendRequest();
    }

    @Override
    protected void onPostExecute(Object result) {

        deliverResult((String) result);
    }

    /**
     * The varargs are ignored; the URL always comes from the constructor.
     */
    protected String sendRequest(String... urls) {
        String response = "";

        try {
            response = postToUrl(url);
        } catch (IOException e) {
            e.printStackTrace();
            // The fallback text stored in response is only logged, because deliverResult passes
            // null on failure.
            success = false;
            response = "Unable to retrieve web page. URL may be invalid.";
        }

        return response;
    }

    protected void deliverResult(String result) {

        Log.e("post", "session result " + result);
        if (listener != null) {
            if (success)
                listener.onResult(0, result);
            else
                listener.onResult(1, null);
        }
    }

    private String postToUrl(String myUrl)  throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(myUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and reading each time out after 120 000 ms.
            conn.setReadTimeout(120 * 1000 /* milliseconds */);
            conn.setConnectTimeout(120 * 1000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            conn.connect();
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            // The body goes out exactly as given after request=, with no encoding applied here.
            writer.write("request="+body);
            // Closing the writer flushes the buffered body before the response is requested below.
            writer.close();
            os.close();

            // For HTTP error statuses, the getInputStream call below throws IOException, so such
            // responses are delivered as code 1 with null.
            int responseCode = conn.getResponseCode();
            is = conn.getInputStream();
            String contentAsString = readStream(is);
            return contentAsString;

        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    // Reads an InputStream and converts it to a String.
    public String readStream(InputStream stream)
            throws IOException {

        StringBuilder result = new StringBuilder();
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
