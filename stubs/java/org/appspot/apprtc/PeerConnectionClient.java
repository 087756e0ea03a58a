/*
 * Stand-in for the AppRTC demo classes, which no registry serves: only the members this app
 * calls. A device without a media engine (no camera, no microphone, no codecs): it cannot make an
 * offer or an answer, and says so through onPeerConnectionError on the main thread; closing it
 * reports onPeerConnectionClosed.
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

public class PeerConnectionClient {
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionError(String description);
    }

    public Activity activity;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PeerConnectionEvents events;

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
        reportError("no media engine on this device: cannot create an offer");
    }

    public void createAnswer() {
        reportError("no media engine on this device: cannot create an answer");
    }

    public void setRemoteDescription(SessionDescription sdp) {
    }

    public void addRemoteIceCandidate(IceCandidate candidate) {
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

    private void reportError(final String description) {
        final PeerConnectionEvents target = events;
        if (target != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.onPeerConnectionError(description);
                }
            });
        }
    }
}
