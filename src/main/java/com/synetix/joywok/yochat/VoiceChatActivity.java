/*
 * Runs a multi-party WebRTC voice call whose signalling travels as JSON extensions on XMPP
 * messages. It handles an incoming invite, an outgoing call with invitations, or a join to an
 * existing room. onCreate picks the answer or in-call layout, and onResume joins the chat room,
 * starts ringing and sends either a join or invitations. A local broadcast receiver feeds
 * signalling back in and dispatches offers, answers, candidates, joins and hangups to handlers.
 * Each remote user gets its own PeerConnectionClient in the clients table, whose EventImp
 * callbacks send local SDP and candidates back through sendPacket and start the call timer when
 * ICE connects. Offers are accepted only after sendJoinRoom sets joinSent, and the static roomName
 * marks an active call until onDestroy.
 */
package com.synetix.joywok.yochat;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMRtcCandidate;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMVideoChat;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.xmpp.TempRoomUtil;
import com.synetix.joywok.xmpp.XmppBindHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;
import org.appspot.apprtc.AppRTCClient;
import org.appspot.apprtc.PeerConnectionClient;
import org.appspot.apprtc.UnhandledExceptionHandler;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRendererGui;

public class VoiceChatActivity extends BaseActionBarActivity{
    /**
     * Set from EXTRA_AUDIOMODE; it only changes the invite text and icon shown for an incoming
     * call, because initParameters builds audio-only constraints either way.
     */
    private boolean audioMode=false;
    /**
     * Created with the field initialisers, bound in onCreate and unbound in onDestroy; every
     * outgoing stanza and the room lookup in onResume go through it.
     */
    private XmppBindHelper mXmppBindHelper=new XmppBindHelper(this,null);
    /**
     * Call-duration timer, created in userConnected when the first peer's ICE connects; non-null
     * means a call is live, which stops playTone from ringing and the ring timer from finishing
     * the activity.
     */
    CountDownTimer mTimer=null;
    /**
     * Seconds counted by mTimer's ticks; the hangup button passes it to sendHangup, where any
     * value above zero selects the leave code 120.
     */
    int callDuration=0;
    boolean showOp=true;
    /**
     * Intent extra keys read in onCreate; messageReceiver also reads the sender JID from
     * broadcasts under EXTRA_ROOMNAME.
     */
    public static final String EXTRA_CONVENER = "org.appspot.apprtc.CONVENER";
    public static final String EXTRA_USERS = "org.appspot.apprtc.USERS";
    public static final String EXTRA_ROOMNAME = "org.appspot.apprtc.ROOMNAME";
    public static final String EXTRA_CALLIN="org.appspot.apprtc.CALLIN";
    public static final String EXTRA_AUDIOMODE ="org.appspot.apprtc.AUDIOMODE";
    public static final String EXTRA_HWCODEC = "org.appspot.apprtc.HWCODEC";
    public static final String EXTRA_BITRATE = "org.appspot.apprtc.BITRATE";
    /**
     * Local broadcast action registered in onCreate; each broadcast carries the sender JID plus
     * either a positive end code or a JMVideoChat under the two keys below.
     */
    public static final String BROADCAST_VIDEO_CHAT="com.synetix.joywok.VIDEOCHAT";
    public static final String VIDEO_CHAT_MESSAGE="VideoChatMessage";
    public static final String VIDEO_CHAT_END_CODE="VideoChatEndCode";

    /**
     * Container for the call layouts: the first layout is added in onCreate, and the in-call
     * layout is added at index 1 when an incoming call is answered.
     */
    ViewGroup flipper;
    Timer mOpTimer;
    /**
     * The room name, if given, is reduced to its bare JID so messageReceiver can compare it with
     * bare sender JIDs. The wake lock taken here is released in onPause. An outgoing call with
     * neither a room nor users finishes at once; that return comes before clients is created and
     * before the receiver is registered, and onDestroy checks clients for null for that case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mXmppBindHelper.bind();

        setContentView( R.layout.video_activity );
        flipper=(ViewGroup) findViewById(R.id.viewFlipper);

        Intent intent=getIntent();
        String rName=intent.getStringExtra(EXTRA_ROOMNAME);
        if(rName!=null){
            roomName=JWChatTool.getBareJID(intent.getStringExtra(EXTRA_ROOMNAME));
        }
        callin=intent.getBooleanExtra(EXTRA_CALLIN, false);

        audioMode=intent.getBooleanExtra(EXTRA_AUDIOMODE, false);
        users=(ArrayList<JMUser>) intent.getSerializableExtra(EXTRA_USERS);
        convener=intent.getStringExtra(EXTRA_CONVENER);

        intent.getIntExtra( EXTRA_BITRATE, 0 );
        intent.getBooleanExtra( EXTRA_HWCODEC, true );

        // setDefaultUncaughtExceptionHandler is static, so this handler applies to every thread in
        // the process, not just this activity.
        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Turns the screen on and keeps it bright so an incoming call shows even from sleep,
        // together with FLAG_DISMISS_KEYGUARD above.
        wakeLock = pm.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP), "YOCHAT");
        wakeLock.acquire();
        if(callin){
            rootView =getLayoutInflater().inflate( R.layout.video_answer, null );
        }else{
            rootView =getLayoutInflater().inflate(R.layout.video_audio_multi, null);
            if(roomName==null && (users==null || users.size()==0)){
                // Released here because finishing inside onCreate goes straight to onDestroy,
                // skipping onPause, which would otherwise release it.
                wakeLock.release();
                finish();
                return;
            }

        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_VIDEO_CHAT);
        // Peer clients keyed by remote user ID, one per participant this side is connecting to.
        clients=new Hashtable<String, PeerConnectionClient>();
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
        // Must run after rootView is inflated, because every view lookup is made against it.
        setControlItems();
        flipper.addView(rootView);

    }
    /**
     * Ringtone player; playTone builds a new instance on each call, and it is released when a peer
     * connects, on answer, or on destroy.
     */
    MediaPlayer mediaPlayer;
    /**
     * Restarts ringing from scratch by first dropping any previous player and ring timer. Nothing
     * rings once a call has connected or this side has sent its join, so a resume after answering
     * stays quiet. A player is created in every other case but started only for an incoming call
     * or when there are users to invite. A room join through joinAudio has neither, so it stays
     * silent.
     */
    void playTone(){
        if(mediaPlayer!=null){
            mediaPlayer.release();
        }
        if(mRingTimer!=null){
            mRingTimer.cancel();
        }
        if(mTimer!=null || joinSent){
            return;
        }
        getResources();
        Uri videoURI = Uri.parse("android.resource://com.synetix.joywok/raw/video_tone");
        mediaPlayer=new MediaPlayer();
        if(callin || users!=null) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Ringtone mode lasts until userConnected switches to in-communication mode or
            // onDestroy resets the mode to normal.
            am.setMode(AudioManager.MODE_RINGTONE);

            try {
                mediaPlayer.setDataSource(this, videoURI);
                mediaPlayer.setLooping(true);
                // A failed prepare is only logged; the ring timer below still starts.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Give up ringing after 30 seconds if nobody has connected
            mRingTimer = new CountDownTimer(30000, 30000L) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {

                    if (mTimer == null) {
                        finish();

                    }

                }
            };
            mRingTimer.start();
        }


    }

    CountDownTimer mRingTimer;
    /**
     * Set by sendJoinRoom; gates incoming offers in messageReceiver and suppresses ringing in
     * playTone.
     */
    boolean joinSent=false;
    /**
     * True when opened for an incoming call; it chooses the answer layout and the reject path in
     * sendHangup, and it makes onResume skip room creation, joins and invites.
     */
    boolean callin;
    /**
     * People to invite; null when joining an existing room, which makes onResume send a join
     * instead of invitations.
     */
    ArrayList<JMUser> users;
    /**
     * User ID of whoever started an incoming call; sendHangup sends a reject straight to this
     * user.
     */
    String convener;

    /**
     * Wires the controls of whichever layout rootView currently holds. Each lookup is null-checked
     * because the answer and in-call layouts do not contain the same views. It also reassigns the
     * view fields, so after answerListener calls it again they point at the in-call layout's
     * views.
     */
    void setControlItems(){

        View view=rootView.findViewById(R.id.imageViewMute);
        if(view!=null){
            view.setOnClickListener(muteListener);
        }
        view=rootView.findViewById(R.id.imageViewMessage);
        if(view!=null){
            view.setOnClickListener(messageListener);
        }
        view=rootView.findViewById(R.id.imageViewSpeaker);
        if(view!=null){
            view.setOnClickListener(speakerListener);
        }
        view=rootView.findViewById(R.id.imageViewInvite);
        if(view!=null){
            view.setOnClickListener(inviteListener);
        }

        mInvite2=rootView.findViewById(R.id.imageViewInvite2);
        if(mInvite2!=null){
            mInvite2.setOnClickListener(inviteListener);
        }

        mIgnore=rootView.findViewById(R.id.textViewIgnore);
        if(mIgnore!=null){
            mIgnore.setOnClickListener(ignoreListener);
        }

        view=rootView.findViewById(R.id.imageViewHangup);
        if(view!=null){
            view.setOnClickListener(hangupListener);
        }
        view=rootView.findViewById(R.id.imageViewAnswer);
        if(view!=null){
            if(!callin){
               view.setVisibility(View.GONE);
            }
            view.setOnClickListener(answerListener);
        }
        mLayoutOperation=rootView.findViewById(R.id.layoutOperation);
        mLayoutOpPanel=rootView.findViewById(R.id.layoutOpPanel);
        if(mLayoutOperation!=null) {

            if (callin) {
                mLayoutOperation.setVisibility(View.VISIBLE);
            } else {
                mLayoutOperation.setVisibility(View.GONE);
            }
        }

        mInfo=(TextView)rootView.findViewById(R.id.textViewInfo);
        if(mInfo!=null){
            if(callin){
                if(audioMode){
                    mInfo.setText(R.string.video_invite_audio);
                    mInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_audio, 0, 0, 0);
                }else{
                    mInfo.setText(R.string.video_invite_video);
                    mInfo.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_video, 0, 0, 0);
                }
            }else{
                mInfo.setText(R.string.video_waiting_answer);
            }
        }
        mCounter=(TextView)rootView.findViewById(R.id.textViewCounter);
        // Hidden until userConnected reveals it and starts counting.
        if(mCounter!=null){
            mCounter.setVisibility(View.GONE);
        }
    }

    TextView mCounter;
    TextView mUsername;
    ImageView mAvatarView;

    View mInvite2;
    View mIgnore;
    View mToAudio;

    View mLayoutOperation,mLayoutOpPanel;
    TextView mInfo;
    private View rootView;
    /**
     * Also supplies the name used in the hangup and join message bodies.
     */
    private JMUser currentUser= JWDataHelper.shareDataHelper().getUser();
    /**
     * Message template with seven format slots in this order: action, roomid, sdp type, sdp text,
     * sdpMid, sdpMLineIndex (%d, so it must be an int) and candidate. Unused slots get "" or 0.
     * The sender block is built once, when the field initialises, from the user returned at
     * construction; that user and its avatar must be non-null or the activity fails to
     * instantiate. Values are inserted without JSON escaping, except the sender name, which is
     * escaped for JSON and for String.format. Only CR and LF are escaped later, in
     * sendPacket.
     */
    private final String VIDEO_JSON="{\"type\":\"videochat\", " +
            "\"videochat\":{" +
            "\"action\":\"%s\", " +
            "\"roomid\":\"%s\", " +
            "\"data\":{" +
                "\"sdp\":{" +
                    "\"type\":\"%s\", \"sdp\":\"%s\"" +
                "}, " +
                "\"candidate\":{" +
                    "\"sdpMid\":\"%s\"," +
                    " \"sdpMLineIndex\":%d," +
                    " \"candidate\":\"%s\"" +
                "}" +
            "}, " +
            "\"sender\":{" +
                "\"id\":\""+currentUser.id+"\", \"name\":\""+jsonFormatSafe(currentUser.name)+"\", \"avatar\":{\"avatar_l\":\""+currentUser.avatar.avatar_l+"\"}" +
            "}" +
        "}}";

    /**
     * Backslashes are escaped first so that the backslashes added for quotes are not doubled
     * again, and % becomes %% because the result sits inside a String.format template. For
     * example, a"b%c becomes a\"b%%c, which format later turns into a\"b%c. String.valueOf turns
     * null into the text null.
     */
    private static String jsonFormatSafe(String s){
        return String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"").replace("%", "%%");
    }

    PowerManager.WakeLock wakeLock;
    /**
     * The lock is acquired only in onCreate, so isHeld guards against a second release when the
     * activity pauses more than once.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Runs on every resume. An outgoing invite call without a room creates a temporary room for
     * the users and stores the value under BareJID, which also sets the static roomName that
     * inChat reports. The room join uses the local user ID as nickname, and its failures are only
     * logged. Ringing then starts, and an outgoing call either announces itself to the room (no
     * users) or sends invitations.
     */
    public void onResume() {
        super.onResume();

        if(!callin && roomName==null){
            roomName=TempRoomUtil.createRoom(this, users, mXmppBindHelper, true).getAsString("BareJID");

        }
        MultiUserChat room=mXmppBindHelper.getMultiUserChat(roomName);
        try{
            room.join(JWDataHelper.shareDataHelper().getUser().id);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        playTone();

        if(!callin){
            if(users==null){
                sendJoinRoom();
            }else{
                sendInvite();
            }

        }
    }

    /**
     * Clearing roomName first makes inChat report false. Clients are closed over a copy of the key
     * set, because removing from the Hashtable while iterating its live key set would throw
     * ConcurrentModificationException. Audio returns to normal mode with the microphone unmuted
     * and the speaker off, undoing the buttons and userConnected.
     */
    @Override
    protected void onDestroy() {
        roomName=null;
        if(clients!=null) {
            Set<String> keyset=clients.keySet();
            for(String key:new ArrayList<String>(keyset)){
                PeerConnectionClient c= clients.get(key);
                c.close();
                clients.remove(key);
                Log.w("JW", key+" close client and removed --onDestroy");
            }
        }

        if(mediaPlayer!=null){
            mediaPlayer.release();
        }
        if(mTimer!=null){
            mTimer.cancel();
        }
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setMicrophoneMute(false);
        am.setSpeakerphoneOn(false);
        am.setMode(AudioManager.MODE_NORMAL);
        am.abandonAudioFocus(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        mXmppBindHelper.unbind();
        super.onDestroy();
    }
    /**
     * True from the moment a room name is known until onDestroy; roomName is static, so this
     * reflects whichever instance set it last.
     */
    public static boolean inChat(){
        return roomName!=null;
    }
    public static String roomName=null;

    /**
     * Runs on ICE callbacks, which may be off the UI thread, so the counter view and timer are
     * created through runOnUiThread. mTimer is assigned inside that runnable, so the outer null
     * check can pass twice if two peers connect before it runs; the runnable checks again so only
     * one timer starts. Audio switches from ringtone mode to
     * in-call speakerphone at half of the maximum voice-call volume. For example, a maximum of 5
     * gives a volume of 2.
     */
    private void userConnected(String userID){
        Toast.makeText(this,userID+" connected!", Toast.LENGTH_SHORT).show();

        if(mTimer==null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mTimer!=null){
                        return;
                    }
                    mCounter.setVisibility(View.VISIBLE);
                    mTimer = new CountDownTimer(100000000l, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            callDuration++;
                            mCounter.setText(String.format("%02d:%02d", callDuration / 60, callDuration % 60));
                        }

                        @Override
                        public void onFinish() {

                        }
                    };
                    mTimer.start();
                }
            });


            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.requestAudioFocus(null, am.STREAM_VOICE_CALL, am.AUDIOFOCUS_GAIN);
            am.setStreamVolume(am.STREAM_VOICE_CALL, (int) (am.getStreamMaxVolume(am.STREAM_VOICE_CALL)>>1), 0);
            am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            am.setSpeakerphoneOn(true);
            if(mediaPlayer!=null){
                mediaPlayer.release();
            }
        }
        Log.d("JW", userID+" Connnected!!");
    }

    /**
     * Called when one peer's ICE connection drops; only that peer's client is closed, while the
     * call timer and other peers carry on. A missing entry, for example one already removed by
     * hangupReceived, is a no-op.
     */
    private void userDisconnected(String userID){
        PeerConnectionClient c=clients.get(userID);
        if(c!=null){
            c.close();
            clients.remove(userID);
        }
        Log.d("JW", userID+" userDisconnect");
    }

    /**
     * Keys come from the sender JID: the user part for direct offers, answers and candidates, and
     * the resource (room nickname) for joins and hangups. Only offerReceived and joinReceived
     * create entries.
     */
    Hashtable<String,PeerConnectionClient> clients;

    /**
     * Callbacks for one peer's connection, bound to that peer's user ID. initiator says whether
     * this side made the offer: joinReceived passes true and offerReceived passes false. ICE
     * connect and disconnect drive the call timer and client cleanup.
     */
    public class EventImp implements PeerConnectionClient.PeerConnectionEvents{
        /**
         * The action and SDP type both match the role: offer for the initiator, answer otherwise.
         * The roomid and candidate slots are empty and sdpMLineIndex is 0; sendPacket later
         * escapes the SDP line breaks and sends it to the peer without a body.
         */
        @Override
        public void onLocalDescription(SessionDescription sdp) {
            if(initiator) {
                String jm = String.format(VIDEO_JSON, "offer", "", "offer", sdp.description, "", 0, "");
                sendPacket(userID, jm, null);
            }else{
                String jm = String.format(VIDEO_JSON, "answer", "", "answer", sdp.description, "", 0, "");
                sendPacket(userID, jm, null);

            }
        }

        /**
         * Sent once per gathered candidate with the SDP slots empty; the receiving side reads only
         * the candidate block for this action.
         */
        @Override
        public void onIceCandidate(IceCandidate candidate) {
            String jm = String.format(VIDEO_JSON, "icecandidate", "", "", "", candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
            sendPacket(userID,jm,null);

        }

        @Override
        public void onIceConnected() {
            userConnected(userID);
        }

        @Override
        public void onIceDisconnected() {
            userDisconnected(userID);
        }

        @Override
        public void onPeerConnectionClosed() {
        }

        @Override
        public void onPeerConnectionError(String description) {
        }

        public EventImp(boolean isInitiator,String userID){
            this.initiator=isInitiator;
            this.userID=userID;
        }
        String userID;
        boolean initiator;
    }

    /**
     * Toggles the system microphone mute; the button's selected state is flipped alongside it
     * rather than read from the audio state.
     */
    View.OnClickListener muteListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setMicrophoneMute(!am.isMicrophoneMute());
            v.setSelected(!v.isSelected());
        }
    };

    View.OnClickListener messageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };


    /**
     * userConnected turns speakerphone on when the call connects, so the first press after that
     * turns it off.
     */
    View.OnClickListener speakerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setSpeakerphoneOn(!am.isSpeakerphoneOn());
            v.setSelected(!v.isSelected());

        }
    };

    View.OnClickListener inviteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }

    };

    /**
     * Declines by closing the screen; no hangup stanza is sent on this path.
     */
    View.OnClickListener ignoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }

    };

    /**
     * The current duration decides which hangup message goes out before the screen closes.
     */
    View.OnClickListener hangupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendHangup(callDuration);
            finish();
        }
    };
    /**
     * Picks one of three outcomes. A call whose duration is above zero sends code 120 with a leave
     * text to the room and drops the JSON payload. Otherwise an incoming call sends code 122 with
     * a reject text straight to the convener, and a caller sends cancel code 121 to the room. The
     * last two keep the JSON; duration 0 gives {"type":"audio", "time":0}. Send failures are only
     * logged.
     */
    void sendHangup(int duration){
        String json = "{\"type\":\"%s\", \"time\":%d}";
        json = String.format(json, "audio", duration);

        Message message=null;
        int code ;
        String value=null;
        if(duration>0 ){
             code=120;
             value=String.format(getResources().getString(R.string.video_leave), currentUser.name);
             message=new Message(roomName,value);
             message.setType(Message.Type.groupchat);
             json=null;


        }else if(callin){
            code=122;
            value=getResources().getString(R.string.video_rejected);
            message=new Message(JWChatTool.getJIDFromUID(convener),value);
            message.setType(Message.Type.chat);
        }else{
            code=121;
            value=getResources().getString(R.string.video_cancelled);
            message=new Message(roomName,value);
            message.setType(Message.Type.groupchat);
        }

        StatusExtension e=new StatusExtension("",code, json);
        message.addExtension(e);

        try{
            mXmppBindHelper.sendStanza(message);
        }catch (SmackException.NotConnectedException ex){
            ex.printStackTrace();
        }
    }

    /**
     * joinSent is set before sending so that messageReceiver accepts the offers that come back.
     * The groupchat payload has action jointoroom and every other slot empty; each member running
     * this code answers through joinReceived with an offer.
     */
    void sendJoinRoom(){
        final String videoType="jointoroom";
        joinSent=true;

        String jm = String.format(VIDEO_JSON, videoType, "", "", "", "", 0, "");
        Message m = new Message(roomName, String.format(getResources().getString(R.string.video_body_join), currentUser.name) );
        m.setType(Message.Type.groupchat);
        JsonExtension e = new JsonExtension(jm);
        m.addExtension( e );
        try {
            mXmppBindHelper.sendStanza(m);
        } catch (SmackException.NotConnectedException e1) {
            e1.printStackTrace();
        }

    }
    /**
     * Sends the same audioinvite payload, with roomName as roomid, to each user by direct chat
     * with a readable invite body. Does nothing when users is null.
     */
    void sendInvite(){
        if(users!=null) {
            final String roomType = "audioinvite";
            String jm = String.format(VIDEO_JSON, roomType, roomName, "", "", "", 0, "");
            for (JMUser u : users) {
                sendPacket(u.id, jm, String.format(getResources().getString(R.string.video_body_invite), currentUser.name));
            }
        }
    }

    /**
     * Sends a chat message to the user's JID; with a null body only the JSON extension is carried.
     * CR and LF become the two-character escapes \r and \n, because SDP ends each line with CRLF
     * and raw line breaks cannot appear inside a JSON string. For example, v=0 CRLF o= becomes
     * v=0\r\no=. Send failures are only logged.
     */
    private void sendPacket(String userID,String jmVideoMsg,String body){
        Message m;
        if(body!=null){
            m = new Message(JWChatTool.getJIDFromUID(userID), body );
        }else{
            m = new Message(JWChatTool.getJIDFromUID(userID) );
        }
        m.setType(Message.Type.chat);

        String[] LINE_SEPARATOR_LIST = new String[] {"\r", "\n"};
        String[] REPLACE_WITH_ESCAPED_LIST = new String[] {"\\r", "\\n"};
        jmVideoMsg = StringUtils.replaceEach(jmVideoMsg, LINE_SEPARATOR_LIST, REPLACE_WITH_ESCAPED_LIST);

        JsonExtension e = new JsonExtension(jmVideoMsg);
        m.addExtension( e );
        try {
            mXmppBindHelper.sendStanza(m);
        } catch (SmackException.NotConnectedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Swaps in the in-call layout and re-wires its controls, which rebinds the view fields.
     * Because callin stays true, the operation panel stays visible and the info text keeps the
     * invite wording, with its icon cleared below. sendJoinRoom sets joinSent, so offers are now
     * accepted and later resumes do not ring. The view is added at index 1, after the answer
     * screen at index 0, and then ringing stops.
     */
    View.OnClickListener answerListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            rootView =getLayoutInflater().inflate(R.layout.video_audio_multi, null);
            //replace controller
            setControlItems();
            if(mInvite2!=null) {
                mInvite2.setVisibility(View.GONE);
            }
            sendJoinRoom();
            if(mInfo!=null){
                mInfo.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0 );
            }
            flipper.addView(rootView, 1);
            if(mediaPlayer!=null){

                mediaPlayer.release();
            }
            if(mRingTimer!=null){
                mRingTimer.cancel();
            }

        }
    };

    /**
     * Opens the screen as an outgoing call to an existing room with no users, so onResume sends a
     * join to the room instead of invitations, and playTone does not start the ringtone.
     */
    public static void joinAudio(Context ctx,String roomID){
        Intent ind = new Intent(ctx,VoiceChatActivity.class);
        ind.putExtra(VoiceChatActivity.EXTRA_ROOMNAME, roomID);
        ind.putExtra(VoiceChatActivity.EXTRA_CALLIN, false);
        ctx.startActivity(ind);
    }

    public class UpdateListener implements ValueAnimator.AnimatorUpdateListener {
        public RelativeLayout layout=null;
        boolean addView=true;
        int preAngles[]=new int[6];//max6
        int angles[]=new int[6];
        public void setAnimationMode(boolean _addView){
            addView=_addView;
            int subCount=layout.getChildCount()-1;
            if(subCount>0){
                int angle=360/subCount;
                for(int i=0;i<subCount;i++){
                }
            }
        }
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
        }
    }
    UpdateListener updateListener=new UpdateListener();

    /**
     * Dispatches signalling broadcasts and drops any without a sender. A positive end code means
     * that sender hung up, identified by the resource of its JID. Otherwise the action is matched
     * case-insensitively: candidates and answers go to the existing client, offers are handled
     * only once this side has sent its join, and joins only when they come from the current room.
     */
    private BroadcastReceiver messageReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String from=intent.getStringExtra(VoiceChatActivity.EXTRA_ROOMNAME);
            if(from!=null){
                int code=intent.getIntExtra(VIDEO_CHAT_END_CODE, 0);
                if(code>0){
                    hangupReceived(JWChatTool.getResourceFromJID(from), code);
                }else {
                    JMVideoChat video = (JMVideoChat) intent.getSerializableExtra(VIDEO_CHAT_MESSAGE);
                    String userID = JWChatTool.getUserFromJID(from);
                    if (video != null) {
                        if (video.action.equalsIgnoreCase("icecandidate")) {
                            iceReceived(userID, video);
                        } else if (video.action.equalsIgnoreCase("offer")) {
                            if (joinSent) {
                                offerReceived(userID, video);
                            }

                        } else if (video.action.equalsIgnoreCase("answer")) {
                            answerReceived(userID, video);
                        } else if(video.action.equalsIgnoreCase("invite")){

                        }else if (video.action.equalsIgnoreCase("jointoroom")) {
                            if(JWChatTool.getBareJID(from).equalsIgnoreCase(roomName)) {
                                joinReceived(JWChatTool.getResourceFromJID(from), video);
                            }
                        }else if(video.action.equalsIgnoreCase("setting")){

                        }
                    }

                }
            }

        }
    };




    /**
     * Makes this side the answerer for that user. Any earlier client is closed and replaced, the
     * offer becomes the remote description, and createAnswer leads to onLocalDescription sending
     * an answer back.
     */
    private void offerReceived(String userID,JMVideoChat msg){

        PeerConnectionClient c=clients.get(userID);
        if(c!=null){
            c.close();
            clients.remove(userID);
        }


        PeerConnectionClient client=new PeerConnectionClient(true);
        clients.put(userID, client);
        client.createPeerConnectionFactory(this, true, VideoRendererGui.getEGLContext(), new EventImp(false, userID));
        client.createPeerConnection(null, null, initParameters(false, userID), 0);


        SessionDescription sdp=new SessionDescription(SessionDescription.Type.OFFER,msg.data.sdp.sdp);
        client.setRemoteDescription(sdp);
        client.createAnswer();
        Log.d("JW", userID+" offerReceived");
    }
    /**
     * A newcomer announced itself in the room, so this side becomes the offerer. Any earlier
     * client for that nickname is closed and replaced, and createOffer leads to onLocalDescription
     * sending an offer to that ID by direct chat.
     */
    private void joinReceived(String userID,JMVideoChat msg){
        PeerConnectionClient c=clients.get(userID);
        if(c!=null){
            c.close();
            clients.remove(userID);
        }


        PeerConnectionClient client=new PeerConnectionClient(true);
        clients.put(userID, client);
        client.createPeerConnectionFactory(this, true, VideoRendererGui.getEGLContext(), new EventImp(true, userID));
        client.createPeerConnection(null, null, initParameters(true, userID), 0);
        client.createOffer();
        Log.d("JW", userID+" joinReceived");

    }
    /**
     * Completes an offer this side made; an answer from a user with no client is ignored.
     */
    private void answerReceived(String userID,JMVideoChat msg){
        PeerConnectionClient c=clients.get(userID);
        if(c!=null) {
            SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, msg.data.sdp.sdp);
            c.setRemoteDescription(sdp);
            Log.d("JW", userID+" answerReceived");
        }
    }

    /**
     * Candidates for users without a client, and messages with no candidate block, are dropped
     * rather than queued.
     */
    private void iceReceived(String userID,JMVideoChat msg){
        JMRtcCandidate ice=msg.data.candidate;
        PeerConnectionClient c=clients.get(userID);
        if(ice!=null && c!=null) {

            IceCandidate candidate = new IceCandidate(ice.sdpMid, ice.sdpMLineIndex, ice.candidate);
            c.addRemoteIceCandidate(candidate);
        }
    }

    /**
     * Shows the end notice 160 dp above the bottom edge, converted to pixels; at density 2.0 the
     * offset is 320 px. Only that peer's client closes, and the activity stays open.
     */
    private void hangupReceived(String userID,int code){
        Toast toast = Toast.makeText(this,R.string.video_end, Toast.LENGTH_SHORT);
        toast.setGravity( Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, (int)(160 * getResources().getDisplayMetrics().density));
        toast.show();
        PeerConnectionClient c=clients.get(userID);
        if(c!=null) {
            c.close();
            clients.remove(userID);
            Log.d("JW", userID+" close client and removed -- hangupReceived");
        }
    }

    /**
     * Builds parameters for one peer connection using a single ICE server from Config. The
     * constraints receive audio but not video and enable DTLS-SRTP key agreement, while the
     * separate video and audio constraint objects are empty. The initiator flag passed on is the
     * negation of the argument, so joinReceived's true arrives as false. roomId carries the peer's
     * user ID, the URLs and client ID are empty, and no offer or candidates are preset.
     */
    private AppRTCClient.SignalingParameters initParameters(boolean _initiator,String userID)
    {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(new PeerConnection.IceServer(Config.ICE_SERVER,Config.ICE_SERVER_USERNAME,Config.ICE_SERVER_PASSWORD));

         boolean initiator=!_initiator;
        MediaConstraints pc = new MediaConstraints();
        pc.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pc.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        pc.optional.add(
                new MediaConstraints.KeyValuePair("internalSctpDataChannels", "false"));
        pc.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        MediaConstraints vv=new MediaConstraints();
        MediaConstraints aa=new MediaConstraints();


         String roomId=userID;
         String clientId="";
         String wssUrl="";
         String wssPostUrl="";
         SessionDescription offerSdp=null;
         List<IceCandidate> iceCandidates=null;


        AppRTCClient.SignalingParameters params =  new AppRTCClient.SignalingParameters(
                iceServers, initiator,
                pc, vv, aa,roomId, clientId,
                wssUrl, wssPostUrl,
                offerSdp, iceCandidates);

        return params;

    }


}
