/*
 * Stand-in for the WebRTC library, which is served only with Android-only native code: only the
 * members this app calls. An SDP offer or answer.
 */
package org.webrtc;

public class SessionDescription {
    public enum Type {
        OFFER, ANSWER
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
