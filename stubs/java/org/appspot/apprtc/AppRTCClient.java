/*
 * Stand-in for the AppRTC demo classes, which no registry serves: only the members this app
 * calls. The signalling side of a call, which the app implements itself over XMPP.
 */
package org.appspot.apprtc;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.util.List;

public interface AppRTCClient {
    void connectToRoom(String roomId, boolean receiving);

    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void disconnectFromRoom();

    /** The set-up of one call. Only the fields the app reads are kept. */
    class SignalingParameters {
        public final boolean initiator;
        public final MediaConstraints pcConstraints;

        public SignalingParameters(List<PeerConnection.IceServer> iceServers, boolean initiator,
                MediaConstraints pcConstraints, MediaConstraints videoConstraints,
                MediaConstraints audioConstraints, String roomUrl, String roomId, String serverUrl,
                String serverUrl2, SessionDescription offerSdp, List<IceCandidate> iceCandidates) {
            this.initiator = initiator;
            this.pcConstraints = pcConstraints;
        }
    }
}
