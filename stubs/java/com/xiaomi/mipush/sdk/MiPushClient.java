/*
 * Stand-in for the Xiaomi push SDK, which no registry serves: only the members this app calls.
 * No push service runs on this device: nothing is registered, no account is bound and no push
 * notification is ever posted; each call says so in the push log.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        Logger.log("registerPush: no push service, not registered");
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        Logger.log("setUserAccount: no push service, account not bound");
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        Logger.log("unsetUserAccount: no push service, no account bound");
    }

    /** Nothing to clear: this stand-in never posts a notification. */
    public static void clearNotification(Context context, int notifyId) {
    }
}
