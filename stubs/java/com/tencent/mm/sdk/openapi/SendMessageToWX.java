/*
 * Stand-in for the WeChat share SDK, which no registry serves: only the members this app calls.
 * The share request that IWXAPI.sendReq takes.
 */
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
    private SendMessageToWX() {
    }

    public static class Req {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
