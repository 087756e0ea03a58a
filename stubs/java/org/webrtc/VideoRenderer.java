/*
 * Stand-in for the WebRTC library, which is served only with Android-only native code: only the
 * members this app calls. The type of a video render target.
 */
package org.webrtc;

public class VideoRenderer {
    private VideoRenderer() {
    }

    public interface Callbacks {
    }
}
