/*
 * Stand-in for the WeChat share SDK, which no registry serves: only the members this app calls.
 * A web page to share.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
