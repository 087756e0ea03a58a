/*
 * Stand-in for the WeChat share SDK, which no registry serves: only the members this app calls.
 * Hands out a share service that answers that the share app is not installed.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public class WXAPIFactory {
    private static final String TAG = "WXAPIFactory";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                Log.i(TAG, "share app not installed, not registered");
                return false;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                Log.i(TAG, "share app not installed, not sent: " + req.transaction);
                return false;
            }
        };
    }
}
