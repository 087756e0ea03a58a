/*
 * Runs a one-to-one audio or video call over WebRTC and uses XMPP chat messages as its signaling
 * channel. The constructor builds signaling parameters and starts an audio manager. setVideoView
 * creates the renderers, and once the GL view is ready it sends an invite from the caller side or
 * a joinwith from the other side. Signaling from the peer arrives as broadcasts in onReceive,
 * where commStatus lets only one offer or answer through. onReceive also creates the
 * PeerConnectionClient on the UI thread and passes it remote SDP and ICE candidates. Local SDP and
 * candidates come back through the PeerConnectionEvents callbacks and go out as JSON extensions.
 * Hangup broadcasts, ICE disconnects and errors all end in disconnect.
 */
package com.synetix.joywok.yochat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMRtcCandidate;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMVideoChat;
import com.synetix.joywok.http.JWDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;
import org.appspot.apprtc.AppRTCAudioManager;
import org.appspot.apprtc.AppRTCClient;
import org.appspot.apprtc.PeerConnectionClient;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class SingleUserVideoClient extends BroadcastReceiver
    implements AppRTCClient, PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = "AppRTCClient";
    private GLSurfaceView videoView;

    // Renderers for local and remote video stream.
    private VideoRenderer.Callbacks localRender;
    private VideoRenderer.Callbacks remoteRender;
    private VideoRendererGui.ScalingType scalingType;

    /**
     * Declared before VIDEO_JSON because that initializer reads u.id, u.name and u.avatar, and
     * field initializers run in textual order.
     */
    private JMUser u = JWDataHelper.shareDataHelper().getUser();

    /**
     * Static, so its value outlives a single call instance; onReceive sets it when it shows a
     * hangup toast.
     */
    private static boolean receivedHangup = false;
    //视频Json格式
    private final String VIDEO_JSON
            = "{\"type\":\"videochat\", \"videochat\":{\"action\":\"%s\", \"roomid\":\"%s\", "
            + "\"data\":{\"sdp\":{\"type\":\"%s\", \"sdp\":\"%s\"}, "
            + "\"candidate\":{\"sdpMid\":\"%s\", \"sdpMLineIndex\":%d, \"candidate\":\"%s\"}}, "
            + "\"sender\":{\"id\":\"" + u.id + "\", \"name\":\"" + u.name + "\", \"avatar\":{\"avatar_l\":\""
            + u.avatar.avatar_l + "\"}}}}";

    private PeerConnectionClient pc = null;

    VideoChatActivity mActivity = null;

    private boolean mHWCodec = true; //是否硬解码
    private AppRTCAudioManager audioManager = null;

    /**
     * Built once in the constructor. Its initiator flag decides offer versus answer and invite
     * versus joinwith.
     */
    AppRTCClient.SignalingParameters mSignalingParameters;

    private boolean audioMode = false;
    /**
     * Makes sure the invite goes out at most once, however often enableChatMessage runs.
     */
    boolean invited = false;
    private int startBitrate;


    Timer mTimer = null;

    private String mJID;

    /**
     * Together with isError, decides the activity result in disconnect.
     */
    private boolean iceConnected;
    private boolean isError;

    /**
     * Transitions: a joinwith moves 0 to 1, an offer moves 0 to 2, and an answer moves 1 to 3.
     * Nothing moves back, so later offers, answers or joinwith messages are ignored.
     */
    int commStatus = 0; //0=nodata  1=joinnodata 2=joindata 3=ready

    public SingleUserVideoClient(String jid, VideoChatActivity activity, int startBitRate, boolean calling) {
        mActivity = activity;
        this.startBitrate = startBitRate;
        this.mJID = jid;

        iceConnected = false;

        // The calling flag is passed as calledin, so calling=true makes this side the
        // non-initiator.
        initParameters(calling, mJID);

        // Create audio manager and update some device specific audio manager
        // parameters for best possible VoIP performance.
        audioManager = AppRTCAudioManager.create(mActivity, new Runnable() {
            // This method will be called each time the audio state (number and
            // type of devices) has been changed.
            @Override
            public void run() {
                onAudioManagerChangedState();
            }
        });
        Log.d(TAG, "Initializing the audio manager...");
        audioManager.init();

    }

    public void setVideoView(GLSurfaceView view) {
        videoView = view;
        // The Runnable runs once the GL view is ready and starts signaling in video mode. This
        // view must be set before the peer connection is built, which uses its EGL context and the
        // renderers.
        VideoRendererGui.setView(videoView, new Runnable() {
            @Override
            public void run() {
                enableChatMessage(false);
            }
        });
        scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FIT;

        // Positions and sizes are percentages of the view. Both renderers start full frame, and
        // the local one is mirrored.
        remoteRender = VideoRendererGui.create(0, 0, 100, 100, scalingType, false);
        localRender = VideoRendererGui.create(0, 0, 100, 100, scalingType, true);
    }

    public void startVideoSource() {
        // This and the three wrappers below do nothing until onReceive or sendJoin has created pc.
        if (pc != null) {
            pc.startVideoSource();
        }
    }

    public void stopVideoSource() {
        if (pc != null) {
            pc.stopVideoSource();
        }
    }

    public void switchCamera(){
        if(pc != null) {
            pc.switchCamera();
        }
    }
    public void switchVideo(){
        if (pc != null) {
            pc.switchVideo();
        }
    }

    @Override
    public void connectToRoom(String newRoomId, boolean receiving) {

    }

    @Override
    public void sendOfferSdp(SessionDescription sdp) {
        // Placeholder order is action, roomid, sdp type, sdp text, sdpMid, sdpMLineIndex (%d) and
        // candidate. Here only the action and sdp fields are filled; the rest are blank or 0.
        String payload = String.format(VIDEO_JSON, "offer", "", "offer", sdp.description, "", 0, "");
        String body = null;
        sendPacket(payload, body);
    }

    @Override
    public void sendAnswerSdp(SessionDescription sdp) {
        String payload = String.format(VIDEO_JSON, "answer", "", "answer", sdp.description, "", 0, "");
        sendPacket(payload, null);
    }

    @Override
    public void sendLocalIceCandidate(IceCandidate candidate) {
        // Only the three candidate placeholders are filled, and the sdp fields stay blank.
        String payload = String.format(VIDEO_JSON, "icecandidate", "",
            "", "", candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
        sendPacket(payload, null);
        return;
    }

    public void sendToAudio() {
        // Fixed payload with video "false"; the receiving side's onReceive handles it under the
        // "setting" action and switches to audio mode.
        String payload =
                "{\"type\":\"videochat\", \"videochat\":{\"action\":\"setting\",\"setting\":{\"video\":\"false\", \"audio\":\"true\"}, "
                        + "\"sender\":{\"id\":\"" + u.id + "\", \"name\":\"" + u.name + "\", \"avatar\":{\"avatar_l\":\""
                        + u.avatar.avatar_l + "\"}}}}";
        sendPacket(payload, null);
        return;
    }

    /**
     * Duration is in seconds. Example: 125 gives code 123, a body ending "02:05" and jsonStatus
     * {"type":"video","time":125}. A duration of 0 gives 121 with video_cancelled for the
     * initiator and 122 with video_rejected otherwise.
     */
    public void sendHangup(int duration) {
        String filter = "{\"type\":\"%s\", \"time\":%d}";
        String jsonStatus;
        if (audioMode) {
            jsonStatus = String.format(filter, "audio", duration);
        } else {
            jsonStatus = String.format(filter, "video", duration);
        }
        int code = 123;
        String body = "";
        if (duration == 0) {
            if (mSignalingParameters.initiator) {
                code = 121;
                body = mActivity.getResources().getString(R.string.video_cancelled);
            } else {
                code = 122;
                body = mActivity.getResources().getString(R.string.video_rejected);
            }
        } else {
            code = 123;
            body = mActivity.getResources().getString(R.string.video_duration) + "  " +
                String.format("%02d:%02d", duration / 60, duration % 60);
        }
        StatusExtension ext = new StatusExtension("", code, jsonStatus);

        Message msg = new Message(mJID, body);
        msg.setType(Message.Type.chat);
        msg.addExtension(ext);
        try {
            // The message is stored locally before it is sent, so it stays stored even when
            // sending throws NotConnectedException.
            JWDBHelper.shareDBHelper().addMessage(1, 0, msg, mActivity.getXmppConnection());
            mActivity.getXmppConnection().sendPacket(msg);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null body produces a message that carries only the JSON extension.
     */
    private void sendPacket(String payload, String body) {

        Message msg;
        if (body != null) {
            msg = new Message(mJID, body);
        } else {
            msg = new Message(mJID);
        }
        msg.setType(Message.Type.chat);

        // Turns raw CR and LF into backslash sequences so SDP text, which spans lines, stays on
        // one line inside the JSON string; for example "a=x\r\n" becomes "a=x\\r\\n".
        String[] searchList = {"\r", "\n"};
        String[] replacementList = {"\\r", "\\n"};
        String ret = StringUtils.replaceEach(payload, searchList, replacementList);

        JsonExtension je = new JsonExtension(ret);
        msg.addExtension(je);

        try {
            mActivity.getXmppConnection().sendPacket(msg);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            // A signaling send failure is treated as a peer connection error, which ends the call.
            onPeerConnectionError("Signaling message could not be sent: " + e.getMessage());
        }
    }

    @Override
    public void disconnectFromRoom() {

    }

    /**
     * The parameter shadows the field. Audio mode sends the "audioinvite" action and video mode
     * sends "invite", each with a localized body naming the user.
     */
    private void sendInvite(boolean audioMode) {
        if (audioMode) {
            String payload = String.format(VIDEO_JSON, "audioinvite", "", "", "", "", 0, "");
            String body = String.format(mActivity.getResources().getString(R.string.audio_body_invite),
                u.name);
            sendPacket(payload, body);
        } else {
            String payload = String.format(VIDEO_JSON, "invite", "", "", "", "", 0, "");
            String body = String.format(mActivity.getResources().getString(R.string.video_body_invite),
                u.name);
            sendPacket(payload, body);
        }
    }

    public void sendJoin() {
        // In audio mode, removes the OfferToReceiveVideo=true pair before the peer connection is
        // built.
        if (audioMode) {
            mSignalingParameters.pcConstraints.mandatory
                .remove(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        }
        // Requests pc creation before announcing the join, so an offer arriving afterwards can be
        // answered.
        createPeerConnectionFactory();//resolve no data

        String payload = String.format(VIDEO_JSON, "joinwith", "", "", "", "", 0, "");
        String body = String.format(mActivity.getResources().getString(R.string.video_body_join),
            u.name);
        sendPacket(payload, body);
    }

    public void enableChatMessage(boolean audio) {
        // The caller side sends the invite only once, while the other side sends joinwith on every
        // call.
        audioMode = audio;
        if (mSignalingParameters.initiator) {
            if (!invited) {
                sendInvite(audioMode);
                invited = true;
            }
        } else {
            sendJoin();
        }
    }

    public void setAudio(boolean audioMode) {
        this.audioMode = audioMode;
    }

    /**
     * calledin=true gives initiator=false. roomUrl is the peer JID, and the server fields, offer
     * SDP and ICE list are left empty or null because this class signals through sendPacket.
     */
    private void initParameters(boolean calledin, String roomId) {

        List<PeerConnection.IceServer> iceServers =
            new ArrayList<PeerConnection.IceServer>();
        iceServers.add(new PeerConnection.IceServer(Config.ICE_SERVER,
            Config.ICE_SERVER_USERNAME, Config.ICE_SERVER_PASSWORD));

        boolean initiator = !calledin;

        MediaConstraints pcConstraints = new MediaConstraints();
        pcConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        pcConstraints.optional.add(
            new MediaConstraints.KeyValuePair("internalSctpDataChannels", "false"));
        pcConstraints.optional.add(
            new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // Caps video at 1280x720 and 1 to 25 fps, with an optional bandwidth entry of 40.
        MediaConstraints videoConstraints = new MediaConstraints();
        videoConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("maxWidth", "1280"));
        videoConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair("maxHeight", "720"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            "minFrameRate", "1"));
        videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
            "maxFrameRate", "25"));
        videoConstraints.optional.add(new MediaConstraints.KeyValuePair(
            "bandwidth", "40"));//limit bw by 40

        MediaConstraints audioConstraints = new MediaConstraints();

        String roomUrl = roomId;
        String ID = "";
        String SERVRURL = "";
        String SERVERURL2 = "";
        SessionDescription OFFERSDP = null;
        List<IceCandidate> ICE = null;

        mSignalingParameters =
            new AppRTCClient.SignalingParameters(
                iceServers, initiator, pcConstraints, videoConstraints, audioConstraints,
                roomUrl, ID, SERVRURL, SERVERURL2, OFFERSDP, ICE);
    }

    private void createPeerConnectionFactory() {
        // Runs on the UI thread, at once if already on it. pc is created at most once, using
        // audioMode as it is at that moment. onConnectedToRoomInternal runs on every call, whether
        // or not pc was just created.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SingleUserVideoClient.this.pc == null) {
                    SingleUserVideoClient.this.pc = new PeerConnectionClient(audioMode);
                    SingleUserVideoClient.this.pc.createPeerConnectionFactory(mActivity, mHWCodec,
                        VideoRendererGui.getEGLContext(), SingleUserVideoClient.this);


                }
                if (mSignalingParameters != null) {
                    SingleUserVideoClient.this.onConnectedToRoomInternal();
                }
            }
        });
    }

    private void onAudioManagerChangedState() {
    }

    // Disconnect from remote resources, dispose of local resources, and exit.

    public void disconnect() {
        // disconnectFromRoom is empty here. Setting pc and audioManager to null makes repeated
        // calls skip closing them, since ICE loss, errors and the hangup timer can each reach this
        // method.
        disconnectFromRoom();

        if (pc != null) {
            pc.close();
            pc = null;
        }
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
        // RESULT_OK only when ICE connected and no error occurred; otherwise RESULT_CANCELED.
        if (iceConnected && !isError) {
            mActivity.setResult(Activity.RESULT_OK);
        } else {
            mActivity.setResult(Activity.RESULT_CANCELED);
        }
        mActivity.finish();
    }

    private void updateVideoView() {
        // The remote video always fills the view. After ICE connects, the local video shrinks to a
        // 28% inset at 70% from the left; before that it fills the view as a preview.
        VideoRendererGui.update(remoteRender,
            0, 0,
            100, 100,
            scalingType);
        if (iceConnected) {
            VideoRendererGui.update(localRender,
                70, 0,
                28, 28,
                VideoRendererGui.ScalingType.SCALE_ASPECT_FIT);
        } else {
            VideoRendererGui.update(localRender,
                0, 0,
                100, 100,
                scalingType);
        }
    }

    // Log the error, then disconnect.
    private void disconnectWithErrorMessage(final String errorMessage) {
        Log.e(TAG, "Critical error: " + errorMessage);
        disconnect();
    }

    private void onConnectedToRoomInternal() {
        // If pc is missing, this only logs and does not retry.
        if (pc == null) {
            Log.w(TAG, "Room is connected, but EGL context is not ready yet.");
        } else {
            pc.createPeerConnection(localRender, remoteRender, mSignalingParameters, startBitrate);
        }
    }

    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
    // Send local peer connection SDP and ICE candidates to remote party.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        // The initiator sent the invite and now sends an offer; the other side answers.
        if (mSignalingParameters.initiator) {
            sendOfferSdp(sdp);
        } else {
            sendAnswerSdp(sdp);
        }

    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        sendLocalIceCandidate(candidate);
    }

    @Override
    public void onIceConnected() {
        // State and view updates run on the UI thread. In audio mode the video layout is left
        // alone.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iceConnected = true;
                if (!audioMode) {
                    updateVideoView();
                }
                mActivity.onConnected();

            }
        });
    }

    @Override
    public void onIceDisconnected() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared before disconnect, so the result becomes RESULT_CANCELED.
                iceConnected = false;
                disconnect();
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
    }


    @Override
    public void onPeerConnectionError(final String description) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first error disconnects, and it also forces RESULT_CANCELED.
                if (!isError) {
                    isError = true;
                    disconnectWithErrorMessage(description);
                }
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Takes the sender from the broadcast and reduces it to a bare JID. Broadcasts about any
        // other peer are ignored, and the comparison ignores case.
        String fromJID = intent.getStringExtra("org.appspot.apprtc.ROOMNAME");
        fromJID = JWChatTool.getBareJID(fromJID);
        if (fromJID != null && fromJID.equalsIgnoreCase(mJID)) {
            // End codes 121, 122 and 123 each show a toast and return before the signaling payload
            // is read. Other positive codes fall through to it.
            int code = intent.getIntExtra("VideoChatEndCode", 0);
            Toast toast = null;
            if (code > 0) {
                if (code == 121) {
                    toast = Toast
                        .makeText(mActivity, R.string.video_cancel, Toast.LENGTH_SHORT);
                }
                if (code == 122) {
                    toast = Toast.makeText(mActivity, R.string.video_reject, Toast.LENGTH_SHORT);
                }
                if (code == 123) {
                    toast = Toast.makeText(mActivity, R.string.video_end, Toast.LENGTH_SHORT);
                }

                DisplayMetrics dm = mActivity.getResources().getDisplayMetrics();
                if (toast != null) {
                    receivedHangup = true;
                    // The offset is 160 dp; for example, a density of 2.0 places the toast 320 px
                    // above the bottom.
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                        (int) (160 * dm.density));
                    toast.show();
                    // The Handler binds to the looper of the thread running onReceive. The
                    // one-second delay lets the toast show before the activity finishes.
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    }, 1000);
                    return;
                }
            }

            JMVideoChat v = (JMVideoChat) intent.getSerializableExtra("VideoChatMessage");
            // Dispatches on the action, ignoring case.
            if (v.action.equalsIgnoreCase("icecandidate")) {
                JMRtcCandidate data = v.data.candidate;
                if (data != null) {
                    // Candidates that arrive before pc exists are dropped.
                    if (pc != null) {
                        IceCandidate candidate =
                            new IceCandidate(data.sdpMid, data.sdpMLineIndex, data.candidate);
                        pc.addRemoteIceCandidate(candidate);
                    }
                }
            } else if (v.action.equalsIgnoreCase("offer")) {
                // Accepted only in state 0. The answer produced by createAnswer returns through
                // onLocalDescription. The state moves to 2 even when pc is null.
                if (commStatus == 0) {
                    commStatus = 2;
                    final SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.OFFER,
                        v.data.sdp.sdp);
                    if (pc != null) {
                        pc.setRemoteDescription(sdp);
                        pc.createAnswer();
                        Log.w("PC", "receive offer");
                    }
                }
            } else if (v.action.equalsIgnoreCase("answer")) {
                // Accepted only after a joinwith has moved the state to 1.
                if (commStatus == 1) {
                    commStatus = 3;
                    final SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.ANSWER,
                        v.data.sdp.sdp);
                    if (pc != null) {
                        pc.setRemoteDescription(sdp);
                    }
                }
            } else if (v.action.equalsIgnoreCase("invite")) {
                ;
            } else if (v.action.equalsIgnoreCase("joinwith")) {
                if (commStatus == 0) {
                    commStatus = 1;
                    if (audioMode) {
                        mSignalingParameters.pcConstraints.mandatory
                            .remove(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                                "true"));
                    }
                    createPeerConnectionFactory();
                    // createPeerConnectionFactory runs its body at once when called on the UI
                    // thread, so pc may already be set here. Only the initiator makes the offer.
                    if (mSignalingParameters.initiator && pc != null) {
                        Log.w("PC", "receive joinwith");
                        pc.createOffer();

                    }
                }
            } else if (v.action.equalsIgnoreCase("setting")) {
                // Only a video=false setting acts: it switches to audio mode and tells the
                // activity. A true value changes nothing.
                if (!v.setting.video) {
                    audioMode = true;
                    mActivity.toAudio();
                }
            }

        }
    }
}
