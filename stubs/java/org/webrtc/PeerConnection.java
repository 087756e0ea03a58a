/*
 * Stand-in for the WebRTC library, which is served only with Android-only native code: only the
 * members this app calls (the ICE server description).
 */
package org.webrtc;

public class PeerConnection {
    private PeerConnection() {
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }
}
