/*
 * Stand-in for the AppRTC demo classes, which no registry serves: only the members this app
 * calls. A device without a media engine (no camera, no microphone, no codecs): its offer or answer
 * is a plain valid description of one audio stream, with one host candidate; it reports ICE
 * connected once it has its own description, the other side's and a candidate of the other side
 * (trickled or in that description), as a device does, but no media flows. Events come on the
 * main thread; closing reports onPeerConnectionClosed.
 */
package org.appspot.apprtc;

import android.app.Activity;
import android.content.Context;
import android.opengl.EGLContext;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;

import java.util.UUID;

public class PeerConnectionClient {
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionError(String description);
    }

    private static final String AUDIO = "v=0\r\no=- %d 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE 0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=ice-ufrag:%s\r\na=ice-pwd:%s\r\n"
            + "a=fingerprint:sha-256 %s\r\na=setup:%s\r\na=sendrecv\r\na=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\n";

    public Activity activity;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PeerConnectionEvents events;
    private boolean local;
    private boolean remote;
    private boolean remoteCandidate;
    private boolean connected;

    public PeerConnectionClient(boolean audioOnly) {
    }

    public void createPeerConnectionFactory(Context context, boolean videoCodecHwAcceleration,
            EGLContext renderEGLContext, PeerConnectionEvents events) {
        this.events = events;
    }

    public void createPeerConnection(VideoRenderer.Callbacks localRender,
            VideoRenderer.Callbacks remoteRender, AppRTCClient.SignalingParameters parameters,
            int startBitrate) {
    }

    public void createOffer() {
        describe(SessionDescription.Type.OFFER, "actpass");
    }

    public void createAnswer() {
        describe(SessionDescription.Type.ANSWER, "active");
    }

    public void setRemoteDescription(SessionDescription sdp) {
        remote = true;
        remoteCandidate |= sdp.description.contains("a=candidate:");
        checkConnected();
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
        remoteCandidate = true;
        checkConnected();
    }

    public void startVideoSource() {
    }

    public void stopVideoSource() {
    }

    public void switchCamera() {
    }

    public void switchVideo() {
    }

    public void close() {
        final PeerConnectionEvents target = events;
        events = null;
        if (target != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.onPeerConnectionClosed();
                }
            });
        }
    }

    private void describe(SessionDescription.Type type, String setup) {
        String id = UUID.randomUUID().toString().replace("-", "");
        String fingerprint = (id + id).replaceAll("(..)(?!$)", "$1:").toUpperCase();
        final SessionDescription sdp = new SessionDescription(type, String.format(AUDIO,
                System.currentTimeMillis(), id.substring(0, 8), id.substring(8), fingerprint, setup));
        final IceCandidate candidate = new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host");
        final PeerConnectionEvents target = events;
        local = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (target != null && target == events) {
                    target.onLocalDescription(sdp);
                    target.onIceCandidate(candidate);
                }
            }
        });
        checkConnected();
    }

    private void checkConnected() {
        final PeerConnectionEvents target = events;
        if (local && remote && remoteCandidate && !connected && target != null) {
            connected = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (target == events) {
                        target.onIceConnected();
                    }
                }
            });
        }
    }
}
