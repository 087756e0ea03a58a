/*
 * Runs the screen for a one-to-one voice or video call, either placed or received. onCreate reads
 * the peer JID, call direction and mode from the intent, rings or vibrates, and puts one inflated
 * layout into the flipper. It also registers a SingleUserVideoClient as a local receiver for
 * BROADCAST_VIDEO_CHAT. Button listeners, toAudio and onConnected swap layouts and drive that
 * client, and setControlItems re-binds the view fields after every swap. The static jid is set in
 * onCreate and cleared in onDestroy, so inChat reports whether a call screen exists; callDuration
 * counts seconds from onConnected and is sent with a hangup.
 */
package com.synetix.joywok.yochat;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.xmpp.XmppBindHelper;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.appspot.apprtc.UnhandledExceptionHandler;
import org.jivesoftware.smack.XMPPConnection;

/**
 * View fields always point at controls of the layout most recently passed through setControlItems;
 * any of them may be null when that layout lacks the control.
 */
public class VideoChatActivity extends BaseActionBarActivity {

    /**
     * Action filter used when registering sClient as a local broadcast receiver in onCreate.
     */
    public static final String BROADCAST_VIDEO_CHAT = "com.synetix.joywok.VIDEOCHAT";
    public static final String VIDEO_CHAT_END_CODE = "VideoChatEndCode";
    public static final String VIDEO_CHAT_MESSAGE = "VideoChatMessage";
    /**
     * Starts from EXTRA_AUDIOMODE and can only be switched to true afterwards, by toAudio or
     * toAudioListener; nothing here sets it back to false.
     */
    private boolean audioMode = false;

    /**
     * Carries the peer address; onCreate reduces it to a bare JID before storing it in jid.
     */
    public static final String EXTRA_ROOMNAME = "org.appspot.apprtc.ROOMNAME";
    public static final String EXTRA_HWCODEC = "org.appspot.apprtc.HWCODEC";
    public static final String EXTRA_AUDIOMODE = "org.appspot.apprtc.AUDIOMODE";
    public static final String EXTRA_CALLIN = "org.appspot.apprtc.CALLIN";
    /**
     * Read as an int defaulting to 0 and passed unchanged to the client as the starting video
     * bitrate.
     */
    public static final String EXTRA_BITRATE = "org.appspot.apprtc.BITRATE";

    /**
     * Bound in onCreate and unbound in onDestroy; getXmppConnection is only meaningful between the
     * two.
     */
    private XmppBindHelper mXmppBindHelper = new XmppBindHelper(this, null);

    //用于指明当前chat的jid，不为空说明正在通话
    static String jid = null;

    /**
     * Created in onCreate and set to null in onDestroy; listeners that call it without a null
     * check depend on running inside that window.
     */
    SingleUserVideoClient sClient;

    PowerManager.WakeLock wakeLock;

    /**
     * Only layouts containing R.id.glview set this; when null, onPause and onResume skip the video
     * source calls.
     */
    private GLSurfaceView videoView = null;

    /**
     * Only assigned when the ringer is in vibrate mode, hence the null checks before cancel.
     */
    private Vibrator vibrator;

    /**
     * Holds one call layout at a time; swaps add the new root at index 1 and then remove index 0.
     */
    ViewGroup flipper;

    boolean callin;

    /**
     * playTone always creates the player even when it does not play, so later isPlaying and
     * release calls do not see null.
     */
    MediaPlayer mediaPlayer;

    private View rootView;

    TextView mInfo;
    TextView mCounter;
    ImageView mAvatarView;
    TextView mUsername;
    CountDownTimer mRingTimer;
    //用于计算通话时间
    CountDownTimer mTimer;

    View mLayoutOperation;
    View mLayoutOpPanel;
    View mInvite2;
    View mToAudio;
    View mIgnore;

    /**
     * java.util.Timer runs tasks on its own thread, so its tasks post panel changes back with
     * runOnUiThread.
     */
    Timer mOpTimer;
    ObjectAnimator opAnimator;

    //通话时长。单位：s
    public static int callDuration = 0;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        mXmppBindHelper.bind();

        setContentView( R.layout.video_activity );
        flipper = (ViewGroup) findViewById( R.id.viewFlipper );
        // 初始化参数
        final Intent intent = getIntent();
        // Stored in the static field, which makes inChat return true from here until onDestroy.
        jid = JWChatTool.getBareJID( intent.getStringExtra( EXTRA_ROOMNAME ) );
        callin = intent.getBooleanExtra( EXTRA_CALLIN, false );
        audioMode = intent.getBooleanExtra( EXTRA_AUDIOMODE, false );

        int videoStartBitrate = intent.getIntExtra( EXTRA_BITRATE, 0 );
        intent.getBooleanExtra( EXTRA_HWCODEC, true );
        // Replaces the process-wide default handler, not just this activity's thread.
        Thread.setDefaultUncaughtExceptionHandler(
            new UnhandledExceptionHandler( this ) );
        // 解除锁屏
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD );

        PowerManager pm = (PowerManager) getSystemService( Context.POWER_SERVICE );
        // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired, so
        // an incoming call lights the display.
        wakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "YOCHAT" );

        // This lock has no timeout and is released in onPause only if it is held. It is
        // acquired again in onResume, so the screen is held on again after a pause.
        wakeLock.acquire();

        //设置view
        if ( callin ) {
            // An incoming call always gets the answer layout whatever its mode; an outgoing call
            // picks the audio or the video layout.
            rootView = getLayoutInflater().inflate( R.layout.video_answer, null );
        }
        else {
            if ( audioMode ) {
                rootView = getLayoutInflater().inflate( R.layout.video_audio_call, null );
            }
            else {
                rootView = getLayoutInflater().inflate( R.layout.video_call, null );
            }

        }

        playTone();

        //响铃计时。30秒如无人接听自动关闭
        mRingTimer = new CountDownTimer( 30000, 30000 ) {
            @Override
            public void onTick( long l ) {

            }

            @Override
            public void onFinish() {
                if ( mTimer == null )
                    finish();
            }
        };
        // Interval and total are both 30000 ms, so only onFinish matters; it closes the screen
        // after 30 s unless onConnected has created mTimer by then.
        mRingTimer.start();

        IntentFilter iFlt = new IntentFilter();
        iFlt.addAction( BROADCAST_VIDEO_CHAT );

        // Must exist before setControlItems, which hands the GL view to it via setVideoView.
        sClient = new SingleUserVideoClient( jid, this, videoStartBitrate, callin );
        LocalBroadcastManager.getInstance( this ).registerReceiver( sClient, iFlt );

        setControlItems();
        flipper.addView( rootView );
        // Outgoing voice calls enable chat messages, incoming voice calls only flag audio, and
        // video calls call neither.
        if ( !callin && audioMode ) //主动语音聊天
            sClient.enableChatMessage( audioMode );
        else if ( callin && audioMode ) { //被激活语音聊天
            sClient.setAudio( audioMode );
        }
        callDuration = 0;
    }

    void playTone() {

        // Resource URI of the raw video_tone sound inside this application package.
        String voipVoiceToneDir = "android.resource://com.synetix.joywok/raw/video_tone";

        mediaPlayer = new MediaPlayer();

        Uri uri = Uri.parse( voipVoiceToneDir );

        AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
        // The audio mode is set to ringtone before the ringer mode is read, whichever branch
        // follows.
        audioManager.setMode( AudioManager.MODE_RINGTONE );
        int currentMode = audioManager.getRingerMode();
        // Normal mode loops the tone, vibrate mode vibrates, and silent or any other value does
        // nothing.
        switch ( currentMode ) {

            case AudioManager.RINGER_MODE_NORMAL://响铃状态

                try {
                    mediaPlayer.setDataSource( this, uri );
                    mediaPlayer.setLooping( true );
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                }
                catch( IOException e ) {
                    // A tone that fails to load is only logged; the call screen carries on without
                    // sound.
                    e.printStackTrace();
                }

                break;

            case AudioManager.RINGER_MODE_VIBRATE://震动模式
                // Per the Vibrator API, 1000 ms off, 2000 on, 1000 off, 2000 on; repeat index 2
                // loops back to the third entry until cancel is called.
                long[] pattern = {1000, 2000, 1000, 2000};
                vibrator = (Vibrator) getSystemService( Context.VIBRATOR_SERVICE );
                vibrator.vibrate( pattern, 2 );

                break;

            case AudioManager.RINGER_MODE_SILENT: // 静音模式
                break;
        }
    }

    /**
     * Each control is looked up in the current rootView and skipped when absent, because the
     * answer, audio and video layouts contain different subsets. It runs again after every layout
     * swap, so the fields always refer to the newest layout.
     */
    void setControlItems() {
        View v = rootView.findViewById( R.id.imageViewMute );
        if ( v != null ) {
            v.setOnClickListener( muteListener );
        }
        v = rootView.findViewById( R.id.imageViewMessage );
        if ( v != null ) {
            v.setOnClickListener( messageListener );
        }
        v = rootView.findViewById( R.id.imageViewSpeaker );
        if ( v != null ) {
            v.setOnClickListener( speakerListener );//SPEAKER is default
            // Inverts the inflated selected state once so the button matches speaker output being
            // on.
            v.setSelected( !v.isSelected() );
        }
        v = rootView.findViewById( R.id.imageViewInvite );
        if ( v != null ) {
            v.setOnClickListener( inviteListener );
        }
        mInvite2 = rootView.findViewById( R.id.imageViewInvite2 );
        if ( mInvite2 != null ) {
            mInvite2.setOnClickListener( inviteListener );
        }
        mToAudio = rootView.findViewById( R.id.textViewToAudio );
        if ( mToAudio != null ) {
            mToAudio.setOnClickListener( toAudioListener );
            // Relies on audioMode already being updated, which is why callers set it before
            // calling this method.
            if ( audioMode )
                mToAudio.setVisibility( View.GONE );
        }
        mIgnore = rootView.findViewById( R.id.textViewIgnore );
        if ( mIgnore != null ) {
            mIgnore.setOnClickListener( ignoreListener );
        }
        v = rootView.findViewById( R.id.imageViewHangup );
        if ( v != null ) {
            v.setOnClickListener( hangupListener );
        }
        v = rootView.findViewById( R.id.imageViewAnswer );
        if ( v != null ) {
            v.setOnClickListener( answerListener );
        }
        v = rootView.findViewById( R.id.imageViewSwitchCamera );
        if ( v != null ) {
            v.setOnClickListener( switchCameraListener );
        }
        videoView = (GLSurfaceView) rootView.findViewById( R.id.glview );
        if ( videoView != null ) {
            sClient.setVideoView( videoView );
            videoView.setOnClickListener( videoListener );
        }

        mLayoutOperation = rootView.findViewById( R.id.layoutOperation );
        mLayoutOpPanel = rootView.findViewById( R.id.layoutOpPanel );
        // Incoming calls show the operation controls at once; outgoing calls keep them hidden
        // until onConnected.
        if ( mLayoutOperation != null ) {
            if ( callin )
                mLayoutOperation.setVisibility( View.VISIBLE );
            else
                mLayoutOperation.setVisibility( View.GONE );
        }

        JMUser user = JWChatTool.getChatUser( jid );

        //头像
        mAvatarView = (ImageView) rootView.findViewById( R.id.imageViewAvatar );
        if ( mAvatarView != null ) {
            JWDataHelper.shareDataHelper().setImageToView( 2, user.avatar.avatar_l, mAvatarView, R.drawable.default_avatar );
        }
        mUsername = (TextView) rootView.findViewById( R.id.textViewUserName );
        if ( mUsername != null ) {
            mUsername.setText( user.name );
        }
        mInfo = (TextView) rootView.findViewById( R.id.textViewInfo );
        if ( mInfo != null ) {
            if ( callin ) {
                if ( audioMode ) {
                    mInfo.setText( R.string.video_invite_audio );
                    mInfo.setCompoundDrawablesWithIntrinsicBounds( R.drawable.video_audio, 0, 0, 0 );
                }
                else {
                    mInfo.setText( R.string.video_invite_video );
                    mInfo.setCompoundDrawablesWithIntrinsicBounds( R.drawable.video_video, 0, 0, 0 );
                }
            }
            else {
                mInfo.setText( R.string.video_waiting_answer );
            }
        }
        mCounter = (TextView) rootView.findViewById( R.id.textViewCounter );
        if ( mCounter != null ) {
            mCounter.setVisibility( View.GONE );
        }
    }

    /**
     * yy caches the panel's resting y on the first toggle, with 0 meaning not yet captured; showOp
     * is true while the panel is meant to be visible.
     */
    float yy = 0;
    boolean showOp = true;
    View.OnClickListener videoListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            switchOpPanel();
        }
    };

    /**
     * Durations scale with the distance left. With yy=1000 and h=200, hiding from y=1000 takes
     * (1-0/200)*300=300 ms, and hiding from y=1100 takes 150 ms. Showing always starts at yy+h,
     * and from y=1200 takes (200/200)*300=300 ms.
     */
    void switchOpPanel() {
        if ( audioMode )//语音模式不自动隐藏操作菜单
            return;
        if ( yy == 0 ) yy = mLayoutOpPanel.getY();
        // Cancelling first means the y read next is where the interrupted animation stopped.
        if ( opAnimator != null ) opAnimator.cancel();
        float y = mLayoutOpPanel.getY();
        int h = mLayoutOpPanel.getHeight();
        if ( showOp ) {
            opAnimator = ObjectAnimator.ofFloat( mLayoutOpPanel, "y", y, yy + h );
            opAnimator.setDuration( (long) ( ( 1 - ( y - yy ) / h ) * 300 ) );
        }
        else {
            opAnimator = ObjectAnimator.ofFloat( mLayoutOpPanel, "y", yy + h, yy );
            opAnimator.setDuration( (long) ( ( y - yy ) / h * 300 ) );
        }
        opAnimator.start();
        showOp = !showOp;
        //10秒后自动隐藏操作面板
        if ( mOpTimer != null ) {
            mOpTimer.cancel();
            mOpTimer.purge();
        }
        // The previous timer is cancelled and a new one created, because a cancelled
        // java.util.Timer cannot schedule again; only one auto-hide is pending at a time.
        mOpTimer = new Timer();
        mOpTimer.schedule( new TimerTask() {
            @Override
            public void run() {
                // showOp is checked on the timer thread, and the toggle then runs on the UI
                // thread.
                if ( showOp ) //面板仍在显示时才隐藏
                {
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            switchOpPanel();
                        }
                    } );
                }
            }
        }, new Date( new Date().getTime() + 10000 ) ); //10 seconds
    }

    View.OnClickListener muteListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {

            // In video mode the button switches the video stream; in audio mode it toggles the
            // device microphone mute. Either way it flips the button's selected state.
            if ( sClient != null && !audioMode ) {
                sClient.switchVideo();//Mute video call
            }
            if ( audioMode ) { //Mute audio call
                AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
                audioManager.setMicrophoneMute( !audioManager.isMicrophoneMute() );
            }
            v.setSelected( !v.isSelected() );
        }
    };

    View.OnClickListener messageListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {

        }
    };

    View.OnClickListener speakerListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
            // Toggles device speakerphone output and keeps the button's selected state in step
            // with it.
            audioManager.setSpeakerphoneOn( !audioManager.isSpeakerphoneOn() );
            v.setSelected( !v.isSelected() );
        }
    };

    View.OnClickListener inviteListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {

        }
    };

    View.OnClickListener ignoreListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            // Closes the screen directly; sClient is unregistered and disconnected afterwards in
            // onDestroy.
            finish();
        }
    };

    View.OnClickListener toAudioListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            // audioMode is set before setControlItems so that the new layout hides its
            // switch-to-audio control.
            audioMode = true;
            sClient.sendToAudio();
            rootView = getLayoutInflater().inflate( R.layout.video_audio_call, null );
            setControlItems();
            if ( mInvite2 != null )
                mInvite2.setVisibility( View.GONE );
            // Adding at index 1 and then removing index 0 leaves the new root alone at index 0.
            flipper.addView( rootView, 1 );
            flipper.removeViewAt( 0 );
            sClient.enableChatMessage( audioMode );
        }
    };

    View.OnClickListener hangupListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            // Sends the elapsed seconds counted by mTimer; this stays 0 if the call never
            // connected.
            sClient.sendHangup( callDuration );
            finish();
        }
    };

    View.OnClickListener answerListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if ( vibrator != null )
                vibrator.cancel();

            // The player is stopped here only if it is playing, and it is released in onDestroy.
            if ( mediaPlayer.isPlaying() )
                mediaPlayer.stop();

            // The audio branch enables chat messages as outgoing voice calls do; the video branch
            // hides switch-to-audio in the new layout.
            if ( audioMode ) {
                rootView = getLayoutInflater().inflate( R.layout.video_audio_call, null );
                setControlItems();
                if ( mInvite2 != null )
                    mInvite2.setVisibility( View.GONE );
                sClient.enableChatMessage( audioMode );
            }
            else {
                rootView = getLayoutInflater().inflate( R.layout.video_call, null );
                setControlItems();
                if ( mToAudio != null )
                    mToAudio.setVisibility( View.GONE );
            }
            // Clears the call-type icon that setControlItems puts on the info text for incoming
            // calls.
            if ( mInfo != null )
                mInfo.setCompoundDrawablesWithIntrinsicBounds( 0, 0, 0, 0 );
            flipper.addView( rootView, 1 );
            flipper.removeViewAt( 0 );
        }
    };

    View.OnClickListener switchCameraListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            if ( sClient != null )
                sClient.switchCamera();
        }
    };

    /**
     * In the incoming branch mToAudio and mInfo are used without null checks, so the answer layout
     * must still be shown. The outgoing branch repeats the toAudioListener swap but does not call
     * sendToAudio.
     */
    void toAudio() {
        audioMode = true;
        if ( callin ) {
            mToAudio.setVisibility( View.GONE );
            mInfo.setText( R.string.video_invite_audio );
            mInfo.setCompoundDrawablesWithIntrinsicBounds( R.drawable.video_audio, 0, 0, 0 );
        }
        else {
            rootView = getLayoutInflater().inflate( R.layout.video_audio_call, null );
            setControlItems();
            if ( mInvite2 != null )
                mInvite2.setVisibility( View.GONE );
            flipper.addView( rootView, 1 );
            flipper.removeViewAt( 0 );
            sClient.enableChatMessage( audioMode );
        }
    }

    /**
     * mInfo and mCounter, and mAvatarView in video mode, are used without null checks, so the
     * current layout must contain them.
     */
    public void onConnected() {
        if ( !audioMode )
            mAvatarView.setVisibility( View.GONE );
        if ( mUsername != null )
            mUsername.setVisibility( View.GONE );
        mInfo.setVisibility( View.GONE );
        mCounter.setVisibility( View.VISIBLE );
        if ( mInvite2 != null )
            mInvite2.setVisibility( View.GONE );

        if ( mediaPlayer.isPlaying() )
            mediaPlayer.stop();
        if ( vibrator != null )
            vibrator.cancel();

        callDuration = 0;
        // 100000000 ms with a 1000 ms tick gives about 27.7 hours of counting. For example,
        // callDuration 125 shows "02:05", and past 99 minutes the minute field widens, e.g. 6000
        // gives "100:00".
        mTimer = new CountDownTimer( 100000000, 1000 ) {
            @Override
            public void onTick( long l ) {
                callDuration++;
                mCounter.setText( String.format( "%02d:%02d", callDuration / 60, callDuration % 60 ) );
            }

            @Override
            public void onFinish() {

            }
        };
        mTimer.start();

        if ( mToAudio != null )
            mToAudio.setVisibility( View.GONE );
        if ( mLayoutOperation != null )
            mLayoutOperation.setVisibility( View.VISIBLE );
        if ( mIgnore != null )
            mIgnore.setVisibility( View.GONE );

        //操作菜单10s后隐藏
        if ( mOpTimer != null ) {
            mOpTimer.cancel();
            mOpTimer.purge();
        }
        mOpTimer = new Timer();
        mOpTimer.schedule( new TimerTask() {
            @Override
            public void run() {
                if ( showOp ) //面板仍在显示时才隐藏
                {
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            switchOpPanel();
                        }
                    } );
                }
            }
        }, new Date( new Date().getTime() + 10000 ) ); //10 seconds

        AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
        // Requests focus without a listener and sets the voice-call volume to half the maximum
        // using integer division, so a maximum of 5 gives 2.
        audioManager.requestAudioFocus( null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN );
        audioManager.setStreamVolume( AudioManager.STREAM_VOICE_CALL,
                                      audioManager.getStreamMaxVolume( AudioManager.STREAM_VOICE_CALL ) / 2, 0 );
        audioManager.setMode( AudioManager.MODE_IN_COMMUNICATION );
        audioManager.setSpeakerphoneOn( true );
    }

    @Override
    public void onPause() {
        super.onPause();
        // Video is paused only when the layout has a GL view; the lock is released only if held,
        // since releasing an unheld reference-counted wake lock throws.
        if ( videoView != null ) {
            videoView.onPause();
            sClient.stopVideoSource();
        }
        if ( wakeLock.isHeld() )
            wakeLock.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        if ( videoView != null ) {
            videoView.onResume();
            sClient.startVideoSource();
        }
        // The isHeld check keeps the reference count at one even though onCreate has already
        // acquired the lock.
        if ( !wakeLock.isHeld() )
            wakeLock.acquire();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered before disconnect, so broadcasts stop reaching the client
        // before it is torn down and set to null.
        if ( mediaPlayer != null )
            mediaPlayer.release();
        if ( vibrator != null )
            vibrator.cancel();
        // mRingTimer is not cancelled here, so its callback can still fire after destroy.
        if ( mOpTimer != null )
            mOpTimer.cancel();
        if ( mTimer != null )
            mTimer.cancel();
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( sClient );
        sClient.disconnect();
        sClient = null;

        // Clearing the static JID makes inChat return false again.
        jid = null;
        mXmppBindHelper.unbind();
        super.onDestroy();
    }

    public static boolean inChat() {
        return jid != null;
    }

    /**
     * Always builds an outgoing call intent; the voice flag picks between the audio and video
     * layouts in onCreate.
     */
    private static void videoChat( final Context context, String jid, boolean voice ) {
        Intent intent = new Intent( context, VideoChatActivity.class );
        intent.putExtra( EXTRA_ROOMNAME, jid );
        intent.putExtra( EXTRA_CALLIN, false );
        intent.putExtra( EXTRA_AUDIOMODE, voice );
        context.startActivity( intent );
    }

    public static void startVideo( final Context context, String jid ) {
        videoChat( context, jid, false );
    }

    public static void startVoice( final Context context, String jid ) {
        // Launches only when NetHelper.checkNetwork returns true; startVideo launches without this
        // check.
        if ( NetHelper.checkNetwork( context, true ) )
            videoChat( context, jid, true );
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the fade transition to every finish, including the ring timeout and ignore
        // paths.
        overridePendingTransition( android.R.anim.fade_in, R.anim.fade_out );
    }

    /**
     * Delegates to the helper bound in onCreate.
     */
    public XMPPConnection getXmppConnection() {
        return mXmppBindHelper.getXmppConnection();
    }
}
