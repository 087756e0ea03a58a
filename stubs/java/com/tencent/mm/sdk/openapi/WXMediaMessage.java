/*
 * Stand-in for the WeChat share SDK, which no registry serves: only the members this app calls.
 * The message of a share request: a title, a description, a thumbnail and one media object.
 */
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
    /** What a message can carry: a web page or an image. */
    public interface IMediaObject {
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
