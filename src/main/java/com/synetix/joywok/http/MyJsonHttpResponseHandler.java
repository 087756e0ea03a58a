/*
 * Sends each of the three failure callbacks, whether the error body was parsed as a JSON object, a
 * JSON array or left as a raw string, to one logging method, so every failure is reported in the
 * same format.
 */
package com.synetix.joywok.http;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.util.Lg;

import org.json.JSONArray;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

/**
 * The JSON response handler of AsyncHttpUtil: logs failures when Config.PRINT_NET_LOG is on.
 */
public class MyJsonHttpResponseHandler extends JsonHttpResponseHandler {

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        log(statusCode, throwable, errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        log(statusCode, throwable, errorResponse);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        log(statusCode, throwable, responseString);
    }

    /**
     * The body is taken as Object so all three body types can share one message. String
     * concatenation turns a null throwable or body into the text null rather than throwing.
     */
    private void log(int statusCode, Throwable throwable, Object response) {
        if (Config.PRINT_NET_LOG) {
            Lg.e("http failure " + statusCode + " " + throwable + " " + response);
        }
    }
}
