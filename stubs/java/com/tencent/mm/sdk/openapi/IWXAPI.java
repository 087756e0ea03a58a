/*
 * Stand-in for the WeChat share SDK, which no registry serves: only the members this app calls.
 * The share service this stands for is not on the device, so nothing registers and nothing is sent.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    /** Returns false: there is no share app to register with. */
    boolean registerApp(String appId);

    /** Returns false: there is no share app to hand the request to. */
    boolean sendReq(SendMessageToWX.Req req);
}
