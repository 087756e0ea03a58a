/*
 * Runs a group voice call: it joins an audio room on a media gateway over HTTP, sends one WebRTC
 * offer for the local user, and shows the participants in a grid of animated avatar tiles. XMPP
 * messages sent through mXmppBindHelper carry invites, hang-ups, conferencing and leave notices.
 * Room membership comes from a long-poll loop in monitor(). Once XMPP connects, the caller runs
 * sendInvite; the callee instead taps answer. Both paths reach getRoom, then getSession, then
 * getHandle, then monitor plus joinRoom, and the first "joined" event triggers joinReceived.
 * listUsers backs the adapter and is changed by poll callbacks, the broadcast receiver and the
 * handlers; inviteUsers holds invitees who have not yet joined.
 */
package com.synetix.joywok.yochat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.AsyncHttpUtil;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.http.MyJsonHttpResponseHandler;
import com.synetix.joywok.joymail.Rotate3dAnimation;
import com.synetix.joywok.xmpp.XmppBindHelper;
import com.synetix.joywok.xmpp.XmppUtil;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.appspot.apprtc.AppRTCAudioManager;
import org.appspot.apprtc.AppRTCClient;
import org.appspot.apprtc.PeerConnectionClient;
import org.appspot.apprtc.UnhandledExceptionHandler;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRendererGui;

/**
 * Activity for group voice chat
 * 语音对讲
 * <p/>
 */
public class VoiceGroupChatActivity extends BaseActionBarActivity {

    private static final String TAG = "VOICE_GROUP";
    /**
     * Int extra key read by messageReceiver; a value above zero marks the broadcast as a
     * call-ending status, and 0 (the default) makes the receiver ignore it.
     */
    public static final String VIDEO_CHAT_END_CODE = "VideoChatEndCode";
    /**
     * Extra key used twice: the launching intent carries the room JID under it (stored in jw_id),
     * and messageReceiver reads the remote JID of the sender under the same key.
     */
    public static final String EXTRA_ROOMNAME = "org.appspot.apprtc.ROOMNAME";
    /**
     * Local broadcast action that messageReceiver is registered for in onCreate and unregistered
     * from in onDestroy.
     */
    public static final String BROADCAST_VIDEO_CHAT = "com.synetix.joywok.VOICEGROUPCHAT";
    /**
     * Boolean extra: true when this screen was opened for an incoming call, which enables the
     * answer layout and the 30 s ring timeout.
     */
    public static final String EXTRA_CALLIN = "org.appspot.apprtc.CALLIN";
    /**
     * String extra holding the convener's uid; initAnswer shows that user, and sendHangup()
     * addresses its status message to that uid's JID.
     */
    public static final String EXTRA_CONVENER = "org.appspot.apprtc.CONVENER";

    /**
     * Serializable ArrayList<JMUser> extra of people to invite; it may be absent, and each use of
     * inviteUsers null-checks it.
     */
    public static final String INVITE_USERS = "InviteUsers";
    public static final String MUC_ACTIVITY = "MUCActivity";

    /**
     * Single HTTP client shared by every gateway request (room lookup, session, handle, join,
     * configure, trickle, poll, destroy).
     */
    private AsyncHttpUtil mAhUtil = new AsyncHttpUtil(30);

    /**
     * Read once when the activity object is constructed; VIDEO_JSON concatenates u.id, u.name and
     * u.avatar.avatar_l in its initializer, so the current user must already be set by then.
     */
    private JMUser u = JWDataHelper.shareDataHelper().getUser();
    /**
     * Format template with seven placeholders, in order: action, roomid, sdp type, sdp text,
     * sdpMid, sdpMLineIndex (a %d, so an int is required) and candidate. For example, sendInvite
     * passes ("audioinvite", jw_id, "", "", "", 0, "") and fills only the action and room.
     */
    private final String VIDEO_JSON = "{\"type\":\"videochat\", \"videochat\":{\"action\":\"%s\", \"roomid\":\"%s\", \"data\":{\"sdp\":{\"type\":\"%s\", \"sdp\":\"%s\"}, \"candidate\":{\"sdpMid\":\"%s\", \"sdpMLineIndex\":%d, \"candidate\":\"%s\"}}, \"sender\":{\"id\":\"" + u.id + "\", \"name\":\"" + u.name + "\", \"avatar\":{\"avatar_l\":\"" + u.avatar.avatar_l + "\"}}}}";
    private RecyclerView mRecyclerView;
    private HomeAdapter mAdapter;
    /**
     * Stays null until addUser starts the call-duration timer; mRingTimer's onFinish tests it to
     * decide whether anyone ever joined.
     */
    CountDownTimer mTimer = null;

    /**
     * Created only for incoming calls in onCreate; its single 30 s interval closes the screen if
     * the call was never connected.
     */
    CountDownTimer mRingTimer;


    /**
     * Backing list for HomeAdapter; getItemCount and onBindViewHolder read it directly, so every
     * insert or removal here must be paired with addData/removeData at the same index.
     */
    private ArrayList<JMUser> listUsers = new ArrayList<>();

    private View answerLayout;
    private ImageView aAvatar;
    private TextView aTextmsg;
    private TextView aIgnore;
    private ImageView aAnswer;
    private ImageView aHangup;
    /**
     * Room JID kept static so inChat() can report whether a call screen exists without an
     * instance; onDestroy sets it back to null.
     */
    static String jw_id;
    /**
     * Convener uid from EXTRA_CONVENER; it is not a full JID, so it is passed through
     * JWChatTool.getJIDFromUID before sending.
     */
    private String jid;
    private boolean callin;
    int callDuration = 0;
    /**
     * Becomes true on the first addUser call and never resets; it switches the hang-up and back
     * behaviour from "cancel invites" to quit(), and lets showBottomLayout animate.
     */
    private boolean isVoiceing = false;
    /**
     * Set in onDestroy; it ends the monitor() polling chain, the what-1 handler loop and the
     * per-tile "not around" toast.
     */
    private boolean isFinish = false;
    private ImageView imageViewHangup;
    private View bigAvatar;
    private MultiUserChat mRoom;//房间
    private PowerManager.WakeLock mWakeLock;
    /**
     * Gateway session id from getSession; every later gateway URL is built from it, so calls must
     * follow the getRoom→getSession→getHandle chain.
     */
    private String sessionid;
    /**
     * Transaction id for the latest gateway request, rebuilt as a fixed prefix plus
     * Random.nextInt() before most posts; one field is shared by all requests, so each overwrites
     * the previous value.
     */
    private String randomString;
    /**
     * Plugin handle id from getHandle, appended after sessionid in the join, configure and trickle
     * URLs.
     */
    private String handleid;
    /**
     * Audio room number parsed in getRoom; if parsing fails the exception is caught and it stays
     * 0, yet joinRoom still sends it.
     */
    private long roomid;
    private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
    private View rootView;
    private View bottomLayout;
    private View topLayer;

    public MUCActivity mucActivity;

    /**
     * Flips the system microphone mute and mirrors the new state in the view's selected flag, so
     * the button drawable follows each tap.
     */
    View.OnClickListener muteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            audioManager.setMicrophoneMute(!audioManager.isMicrophoneMute());
            v.setSelected(!v.isSelected());
        }
    };
    View.OnClickListener messageListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
        }
    };
    /**
     * Same toggle pattern for the speakerphone; setControlItems pre-selects this view because
     * userConnected switches the speakerphone on.
     */
    View.OnClickListener speakerListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
            v.setSelected(!v.isSelected());
        }
    };
    /**
     * Opens the contact picker with request code 3; onActivityResult only handles code 3, reads
     * "SelectedUsers" and passes the list to addUsers.
     */
    View.OnClickListener inviteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(VoiceGroupChatActivity.this, ObjectSelectActivity.class);
            intent.putExtra("SelecteMode", 2);
            intent.putExtra("SourceType", 1);
            intent.putExtra("Title", getResources().getString(R.string.new_group_voice));
            startActivityForResult(intent, 3);
            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    private Vibrator vibrator;
    MediaPlayer mediaPlayer;

    /**
     * Handles call-status broadcasts: broadcasts without a room-name extra, or with an end code of
     * 0 or less, are dropped. Code 122 removes the rejecting invitee from the grid and both lists.
     * Code 121 closes the screen if the call has not started yet.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive==========================================");
            String remoteJID = intent.getStringExtra(EXTRA_ROOMNAME);

            if (remoteJID == null) {
                return;
            }
            int endCode = intent.getIntExtra(VIDEO_CHAT_END_CODE, 0);

            if (endCode > 0) {
                final JMUser user;
                if (endCode == 122) {
                    // The uid is the part of the JID before the "@" + Config.IM_DOMAIN domain. If that
                    // suffix is missing, indexOf returns -1 and substring throws.
                    int x = remoteJID.indexOf("@" + Config.IM_DOMAIN);
                    String uid = remoteJID.substring(0, x);
                    // Only users still waiting in inviteUsers are handled; a rejection from anyone
                    // else, or after they joined, returns here.
                    user = isContensUserInInviteUsers(uid);
                    if (user == null) {

                        return;
                    }
                    // sendInvite copied the same JMUser instances from inviteUsers into listUsers,
                    // so indexOf finds the invitee's tile position; the holder is fetched while
                    // that index still matches.
                    int uposition = listUsers.indexOf(user);
                    MyViewHolder holder = (MyViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(uposition));
                    // Status 0 hides the ringing indicators and plays the flip animation before
                    // the tile is removed.
                    holder.setStatus(0);
                    mAdapter.removeData(uposition);
                    inviteUsers.remove(user);
                    listUsers.remove(uposition);
                    // changeUI re-lays the grid for the smaller count and calls quit() when
                    // listUsers becomes empty; the toast names the user who rejected.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            changeUI();
                            String s = user.name + getResources().getString(R.string.video_rejected);
                            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
                        }
                    });
                } else if (endCode == 121) {
                    // Code 121 only ends the screen before voice starts; once addUser has set
                    // isVoiceing, the broadcast is ignored.
                    if (!isVoiceing) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(getApplicationContext(), R.string.video_cancel, Toast.LENGTH_SHORT).show();
                            }
                        });
                        finish();
                    }
                }


            }
        }
    };

    /**
     * Reads the call extras, binds XMPP (its onConnected starts sendInvite), starts the audio
     * manager, receiver and wake lock, builds the views, and for incoming calls shows the answer
     * screen with a ring timeout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_audio_multi);
        jw_id = getIntent().getStringExtra(EXTRA_ROOMNAME);
        callin = getIntent().getBooleanExtra(EXTRA_CALLIN, false);
        jid = getIntent().getStringExtra(EXTRA_CONVENER);
        // Unchecked cast of the serializable extra; it stays null when the caller passed no
        // invitees, which sendInvite and the hang-up paths test for.
        inviteUsers = (ArrayList<JMUser>) getIntent().getSerializableExtra(INVITE_USERS);
        // Binding starts the XMPP service connection; sendInvite runs from its onConnected
        // callback, not directly from onCreate.
        mXmppBindHelper.bind();
        // 动态绑定获取电话或者媒体监听
        audioManager = AppRTCAudioManager.create(this, new Runnable() {
            @Override
            public void run() {
                onAudioManagerChangedState();
            }
        });

        Log.d(TAG, "Initializing the audio manager...");
        audioManager.init();

        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction(BROADCAST_VIDEO_CHAT);
        // Registered on LocalBroadcastManager, so only broadcasts sent inside this app reach
        // messageReceiver; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, messageFilter);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_DIM_WAKE_LOCK keeps the screen on (dimmed) for the whole call; it is acquired
        // here and released in onDestroy.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyTag");
        mWakeLock.acquire();
        setControlItems();
        initView();
        if (callin) {
            // Interval and total are both 30000 ms, so onTick does no work and onFinish fires once
            // after 30 s.
            mRingTimer = new CountDownTimer(30000, 30000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    // mTimer is only created when a participant shows up, so a null timer means
                    // the call never connected and the screen closes.
                    if (mTimer == null) {
                        finish();
                    }
                }
            };
            mRingTimer.start();
            initAnswer();
            answerLayout.setVisibility(View.VISIBLE);
        }

        Thread.setDefaultUncaughtExceptionHandler(new UnhandledExceptionHandler(this));
        // FLAG_DISMISS_KEYGUARD lets an incoming call screen appear over a non-secure lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // joinReceived and onDestroy use this map, so it must exist before the gateway chain
        // reaches the first "joined" event.
        clients = new Hashtable<String, PeerConnectionClient>();
        // Starts the ring tone or vibration and always creates mediaPlayer, which addUser later
        // stops and onDestroy releases.
        playTone();
    }

    /**
     * Built as a field initializer, so it exists before onCreate calls bind(); onConnected
     * triggers the outgoing invite flow.
     */
    private XmppBindHelper mXmppBindHelper = new XmppBindHelper(this, new XmppBindHelper.ServiceConnectListener() {
        @Override
        public void onConnected() {
            sendInvite();
        }

        @Override
        public void onDisconnected() {

        }
    });

    /**
     * Runs only for the caller. With invitees it adds them to listUsers, sends each an
     * "audioinvite" JSON packet, announces the conference, creates the room and shows a waiting
     * text. Without invitees it only announces and joins.
     */
    public void sendInvite() {
        // 邀请语音对话
        if (!callin) {
            if (inviteUsers != null && inviteUsers.size() > 0) {
                StringBuilder sb = new StringBuilder();
                // Invitees go into the grid right away, so their tiles show in the waiting state
                // (status 1) from onBindViewHolder.
                listUsers.addAll(inviteUsers);
                String s = String.format(VIDEO_JSON, "audioinvite", jw_id, "", "", "", 0, "");
                int x = 0;
                for (JMUser uu : inviteUsers) {
                    sendPacket(uu.id, s, String.format(getResources().getString(R.string.audio_body_invite), u.name));
                    // Only the first three names go into the waiting text; for example, five
                    // invitees A–E give "A、B、C、" before trimming.
                    if (x < 3) {
                        sb.append(uu.name + "、");
                    }
                    x++;
                }
                // Drops the trailing "、"; the builder is never empty here because the list has at
                // least one user and the first one is always appended.
                sb.deleteCharAt(sb.length() - 1);
                sendConferencing();
                getRoom(); // 创建房间
                String str;

                // More than three invitees use the plural string; Chinese puts the names before
                // the count, other languages the count first, e.g. five users gives ("A、B、C", "5")
                // versus ("5", "A、B、C").
                if (inviteUsers.size() > 3) {
                    str = getResources().getString(R.string.group_voice_waiting_users_name);
                    String language = Locale.getDefault().getLanguage();

                    if ("zh".equals(language)) {
                        str = String.format(str, sb.toString(), inviteUsers.size() + "");
                    } else {
                        str = String.format(str, inviteUsers.size() + "", sb.toString());
                    }
                } else {
                    str = getResources().getString(R.string.group_voice_waiting_user_name);
                    str = String.format(str, sb.toString());
                }
                tvInfo.setText(str);
                changeUI();

            } else {
                sendConferencing();
                getRoom();
            }
        }
    }

    /**
     * Callback handed to AppRTCAudioManager in onCreate; audio device changes are currently not
     * acted upon.
     */
    private void onAudioManagerChangedState() {
    }

    private AppRTCAudioManager audioManager = null;

    /**
     * Binds the call views, builds a four-column grid backed by listUsers, shows the local user in
     * the big avatar, and wires the hang-up button.
     */
    public void initView() {
        rootView = findViewById(R.id.root_layout);
        bigAvatar = findViewById(R.id.container);
        imageViewHangup = (ImageView) findViewById(R.id.imageViewHangup);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        tvInfo = (TextView) findViewById(R.id.textViewInfo2);
        mCounter = (TextView) findViewById(R.id.textViewCounter);
        bottomLayout = findViewById(R.id.layoutOpPanel);
        topLayer = findViewById(R.id.top_layer);
        // The counter stays hidden until addUser starts the duration timer.
        if (mCounter != null) {
            mCounter.setVisibility(View.GONE);
        }
        // Taps on the overlay or the root both toggle the control panel; showBottomLayout ignores
        // them until the call has started.
        topLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomLayout();
            }
        });
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBottomLayout();
            }
        });
        gridLayoutManager = new GridLayoutManager(this,
                4);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        //设置Adapter
        mRecyclerView.setAdapter(mAdapter = new HomeAdapter());
        //设置增加或删除条目的动画
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Keeps a reference to the RecyclerView's own layout params, so changeUI resizes the grid
        // by mutating this object.
        params = (RelativeLayout.LayoutParams) mRecyclerView.getLayoutParams();

        // Reuses the tile holder on the big-avatar view to reach its avatar and text;
        // setWidth(100) centres the flip pivot on a 100 dp square instead of the default 75 dp.
        MyViewHolder holder = new MyViewHolder(bigAvatar);

        dataHelper.setImageToView(2, u.avatar.avatar_l, holder.avatar,
                R.drawable.default_avatar, dataHelper.getLayoutSize(holder.avatar));
        holder.text.setText(u.name);
        holder.setWidth(100);
        imageViewHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 移除每个邀请人
                if (!isVoiceing && inviteUsers != null && inviteUsers.size() > 0) {
                    for (JMUser uu : inviteUsers) {
                        sendHangup(uu.id);
                    }
                    finish();
                } else {
                    quit();
                }
            }
        });
    }

    private GridLayoutManager gridLayoutManager;

    private RelativeLayout.LayoutParams params;

    /**
     * Prepares the incoming-call panel: answer hides it and starts the gateway chain with getRoom,
     * hang-up sends a status to the convener and closes. The caller's avatar and name come from
     * the local chat cache, or from /api2/users/show when the cache has no entry.
     */
    public void initAnswer() {
        answerLayout = findViewById(R.id.answer_layout);
        aAvatar = (ImageView) answerLayout.findViewById(R.id.imageViewAvatar);
        aTextmsg = (TextView) answerLayout.findViewById(R.id.textViewUserName);
        aIgnore = (TextView) answerLayout.findViewById(R.id.textViewIgnore);
        aAnswer = (ImageView) answerLayout.findViewById(R.id.imageViewAnswer);
        aHangup = (ImageView) answerLayout.findViewById(R.id.imageViewHangup);
        aAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerLayout.setVisibility(View.GONE);
                getRoom();
            }
        });
        aHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHangup();
            }
        });
        JMUser user = JWChatTool.getChatUserFromJidUser(jid);


        if (user != null) {
            dataHelper.setImageToView(2, user.avatar.avatar_l, aAvatar,
                    R.drawable.default_avatar, dataHelper.getLayoutSize(aAvatar));
            aTextmsg.setText(user.name);
        } else {

            String url = "/api2/users/show?uid=" + jid;
            // Network fallback when the convener is not in the local chat cache; the returned
            // "JMUser" entry fills the same views.
            dataHelper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    JMUser user = (JMUser) data.get("JMUser");
                    dataHelper.setImageToView(2, user.avatar.avatar_l, aAvatar,
                            R.drawable.default_avatar, dataHelper.getLayoutSize(aAvatar));
                    aTextmsg.setText(user.name);
                }

                @Override
                public void onFail() {
                    super.onFail();
                }
            });


        }
    }

    /**
     * Each control is optional in the layout, so each lookup is null-checked before a listener is
     * attached.
     */
    void setControlItems() {
        View view;

        view = findViewById(R.id.imageViewMute);
        if (view != null) {
            view.setOnClickListener(muteListener);
        }

        view = findViewById(R.id.imageViewMessage);
        if (view != null) {
            view.setOnClickListener(messageListener);
        }

        view = findViewById(R.id.imageViewSpeaker);
        if (view != null) {
            view.setOnClickListener(speakerListener);
            // The speaker button starts selected to match the speakerphone state that
            // userConnected later forces on.
            view.setSelected(!view.isSelected());
        }

        view = findViewById(R.id.imageViewInvite);
        if (view != null) {
            view.setOnClickListener(inviteListener);
        }
    }

    /**
     * True while the control panel is visible; showBottomLayout flips it after each animation
     * pair.
     */
    boolean isShow = true;

    // 显示或者隐藏
    public void showBottomLayout() {
        // Does nothing until the call has started. Hiding shows the tap overlay and slides the
        // panel down by its height, holding it there with fillAfter. Showing slides it back and
        // schedules an auto-hide 7 s later.
        if (isVoiceing) {
            if (isShow) {
                // 隐藏动画
                topLayer.setVisibility(View.VISIBLE);
                Animation animationTopHide = new TranslateAnimation(0, 0, 0, -bottomLayout.getHeight());
                animationTopHide.setDuration(500);
                animationTopHide.setFillAfter(true);
                bottomLayout.startAnimation(animationTopHide);

                Animation animationBottom = new TranslateAnimation(0, 0, 0, bottomLayout.getHeight());
                animationTopHide.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                animationBottom.setDuration(500);
                animationBottom.setFillAfter(true);
                bottomLayout.startAnimation(animationBottom);
            } else {
                // 显示动画
                Animation animationTopShow = new TranslateAnimation(0, 0, -bottomLayout.getHeight(), 0);
                animationTopShow.setDuration(500);
                animationTopShow.setFillAfter(true);
                bottomLayout.startAnimation(animationTopShow);

                Animation animationBottomShow = new TranslateAnimation(0, 0, bottomLayout.getHeight(), 0);
                animationBottomShow.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The overlay is removed as the panel starts to reappear, so later taps
                        // reach the panel's buttons again.
                        topLayer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }
                });
                animationBottomShow.setDuration(500);
                animationBottomShow.setFillAfter(true);
                bottomLayout.startAnimation(animationBottomShow);
                // Each show gets a fresh token: showNumber goes from 101 to 102 and so on. The
                // handler hides the panel only if the delayed token still equals showNumber, so
                // older auto-hides become no-ops.
                showNumber++;
                handler.sendEmptyMessageDelayed(showNumber, 7000);
            }
            isShow = !isShow;
        }

    }

    /**
     * Starts at 100 so every token is above 100; the handler uses msg.what > 100 to keep these
     * apart from its fixed codes 0, 1 and 2.
     */
    int showNumber = 100;

    /**
     * Posts a groupchat message with status code 117 to the room JID. It is stored in the local
     * message database before sending, and a not-connected error is only logged.
     */
    public void sendConferencing() {
        int code = 117;
        String body = getResources().getString(R.string.group_voice_iminvoice);
        StatusExtension ext = new StatusExtension(u.id, code, null);
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(jw_id, body);
        message.setType(org.jivesoftware.smack.packet.Message.Type.groupchat);
        message.addExtension(ext);
        try {
            saveOutgoingMessageToDb(0, message);
            mXmppBindHelper.sendPacket(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as sendConferencing but with status code 120 and message type chat; quit() calls it
     * after starting the session teardown.
     */
    public void sendLeave() {
        int code = 120;
        String body = getResources().getString(R.string.group_voice_leave_msg);
        StatusExtension ext = new StatusExtension(u.id, code, null);
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(jw_id, body);
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        message.addExtension(ext);
        try {
            saveOutgoingMessageToDb(0, message);
            mXmppBindHelper.sendPacket(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Incoming-call hang-up: a non-empty inviteUsers sends code 121 with the "cancelled" text,
     * otherwise code 122 with "rejected". The message goes to the convener's JID, and the screen
     * closes even if sending fails.
     */
    public void sendHangup() {
        int code;
        String body;
        if (inviteUsers != null && inviteUsers.size() > 0) {
            code = 121;
            body = u.name + getResources().getString(R.string.video_cancelled);
        } else {
            code = 122;
            body = u.name + getResources().getString(R.string.video_rejected);
        }

        StatusExtension ext = new StatusExtension(u.id, code, null);
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(JWChatTool.getJIDFromUID(jid), body);
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        message.addExtension(ext);
        try {
            mXmppBindHelper.sendPacket(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        finish();
    }

    /**
     * Per-invitee cancel with code 121; unlike sendHangup() it does not close the screen, so
     * callers loop over invitees and then call finish().
     */
    public void sendHangup(String uid) {
        int code = 121;
        String body = u.name + getResources().getString(R.string.video_cancelled);
        StatusExtension ext = new StatusExtension(u.id, code, null);
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(JWChatTool.getJIDFromUID(uid), body);
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        message.addExtension(ext);
        try {
            mXmppBindHelper.sendPacket(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds users picked in the contact selector to the room on a background thread. It grants them
     * room ownership and posts a groupchat message with status 111 whose extension carries all
     * their JIDs. Any failure in that thread is only logged.
     */
    public void addUsers(final ArrayList<JMUser> users) {
        mRoom = mXmppBindHelper.getMultiUserChat(jw_id);
        JWDialog.showDialog(this, 0, getResources().getString(R.string.add_user));
        Thread t = new Thread() {
            public void run() {
                ArrayList<String> jids = new ArrayList<String>();
                String jidList = "";
                String nameList = "";
                for (JMUser user : users) {
                    String jid = XmppUtil.getJIDFromUid(user.id);
                    // An empty jidList means this is the first user; later users are appended,
                    // e.g. users X and Y give jidList "jidX jidY" and nameList "X、Y".
                    if (jidList.equalsIgnoreCase("")) {
                        jidList = jid;
                        nameList = user.name;
                    } else {
                        nameList = nameList + "、" + user.name;
                        jidList = jidList + " " + jid;
                    }
                    jids.add(jid);
                }
                try {
                    mRoom.grantOwnership(jids);
                    org.jivesoftware.smack.packet.Message message = mRoom.createMessage();
                    StatusExtension set = new StatusExtension(jidList, 111, null);
                    message.setBody(String.format(getResources().getString(R.string.chat_group_chat_add), JWDataHelper.shareDataHelper().getUser().name, nameList));
                    message.addExtension(set);
                    saveOutgoingMessageToDb(0, message);
                    mRoom.sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * 创建房间
     */
    public void getRoom() {
        // Asks the app gateway for the audio room of this chat: the room JID minus
        // "@"+Config.IM_CONFERENCE is sent as jw_id. The returned message.room becomes roomid,
        // then getSession runs. Failure callbacks only call super, so the chain stops there.
        String url = Config.HOST_NAME + Config.GATEWAY;

        RequestParams params = new RequestParams();

        String id = jw_id.replace("@" + Config.IM_CONFERENCE, "");

        params.put("jw_id", id);
        params.put("jw_type", "audio");
        params.put("plugin", "janus.plugin.audiobridge");

        mAhUtil.get(url, params, new MyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    // The result is discarded, but a missing "status" throws and jumps to the
                    // catch before roomid is read; getSession still runs afterwards.
                    response.getString("status");
                    JSONObject message = response.getJSONObject("message");
                    roomid = message.getLong("room");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                getSession();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });

    }


    /**
     * session生成(第一步)
     */
    public void getSession() {

        //randomString 可以随意设置，看情况使用，这里给的是一个随机数
        randomString = "abcdddd" + new Random().nextInt();

        // Creates a gateway session with a "create" request; data.id becomes sessionid and
        // getHandle follows, even if parsing failed.
        String url = Config.JANUS_SERVER;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("janus", "create");
            jsonObject.put("transaction", randomString);

            StringEntity stringEntity = new StringEntity(jsonObject.toString());

            mAhUtil.post(this, url, stringEntity, "application/json", new MyJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        response.getString("janus");
                        JSONObject data = response.getJSONObject("data");
                        sessionid = data.getString("id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    getHandle();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the audiobridge plugin to the session at JANUS_SERVER + sessionid. The returned
     * data.id becomes handleid, and then polling and the room join both start.
     */
    public void getHandle() {
        randomString = "abcdddd" + new Random().nextInt();

        String url = Config.JANUS_SERVER + sessionid;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("janus", "attach");
            jsonObject.put("plugin", "janus.plugin.audiobridge");
            jsonObject.put("transaction", randomString);

            StringEntity stringEntity = new StringEntity(jsonObject.toString());

            mAhUtil.post(this, url, stringEntity, "application/json", new MyJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        response.getString("janus");
                        response.getString("session_id");
                        JSONObject data = response.getJSONObject("data");
                        handleid = data.getString("id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Polling starts before the join request because the join outcome, the
                    // "joined" event with participants, only arrives through monitor().
                    monitor();//设置监听，监听房间信息
                    joinRoom();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a "join" request for roomid to the session/handle URL, using the local user id as the
     * display value. monitor() later passes each participant's display to addUser as a uid, so
     * this value must be a user id.
     */
    public void joinRoom() {

        String userid = JWDataHelper.shareDataHelper().getUser().id;

        randomString = "abcdddd" + new Random().nextInt();

        String url = Config.JANUS_SERVER + sessionid + "/" + handleid;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("janus", "message");
            JSONObject body = new JSONObject();
            body.put("request", "join");
            body.put("room", roomid);
            body.put("display", userid);
            jsonObject.put("body", body);
            jsonObject.put("transaction", randomString);

            StringEntity stringEntity = new StringEntity(jsonObject.toString());

            mAhUtil.post(this, url, stringEntity, "application/json", new MyJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    // The HTTP reply is only checked for its fields; the actual join result is
                    // handled in monitor().
                    try {
                        response.getString("janus");
                        response.getString("session_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-lays the grid for listUsers.size(): one column per user up to four, 90 dp tall. From five
     * users on, the height grows by 90 dp per row of four and the width is left as it was.
     * Example: 6 users → 6/4 = 1 with remainder 2 → 2 rows → 180 dp tall.
     */
    public void changeUI() {
        bigAvatar.setVisibility(View.GONE);
        number = listUsers.size();
        // With one entry that is the local user, the grid is hidden and the big avatar is shown
        // instead; an empty list ends the call through quit().
        if (number <= 1) {
            gridLayoutManager.setSpanCount(1);
            if (isContensUser(u.id) != -1) {
                mRecyclerView.setVisibility(View.INVISIBLE);
                bigAvatar.setVisibility(View.VISIBLE);
                mCounter.setVisibility(View.GONE);
            }
            params.height = dataHelper.dip2px(90);
            params.width = dataHelper.dip2px(90);
            if (listUsers.size() == 0) {
                quit();
            }
        } else if (number == 2) {
            gridLayoutManager.setSpanCount(2);
            params.height = dataHelper.dip2px(90);
            params.width = dataHelper.dip2px(180);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else if (number == 3) {
            params.height = dataHelper.dip2px(90);
            params.width = dataHelper.dip2px(270);
            gridLayoutManager.setSpanCount(3);
        } else if (number == 4) {
            params.height = dataHelper.dip2px(90);
            params.width = dataHelper.dip2px(540);
            gridLayoutManager.setSpanCount(4);
        } else if (number >= 5) {
            int x = number / 4;
            int xx = number % 4;
            if (xx > 0) {
                x++;
            }
            params.height = dataHelper.dip2px(x * 90);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 通知服务器候选收集完成
     */
    public void completeTo() {
        handler.sendEmptyMessage(0);
    }

    /**
     * 通知服务器候选收集完成
     */
    public void complete() {
        // Sends a trickle request with candidate {completed: true}, telling the gateway that
        // candidate gathering has ended.
        try {
            randomString = "abcdddd" + new Random().nextInt();

            String url = Config.JANUS_SERVER + sessionid + "/" + handleid;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("janus", "trickle");
            JSONObject candi = new JSONObject();
            candi.put("completed", true);
            jsonObject.put("candidate", candi);
            jsonObject.put("transaction", randomString);
            StringEntity stringEntity = new StringEntity(jsonObject.toString());
            mAhUtil.post(this, url, stringEntity, "application/json", new MyJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    try {
                        response.getString("janus");
                        response.getString("session_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 销毁SessionID
     */

    public void destructionSession() {
        // Sends "destroy" for the session. Every success, failure and finish callback closes the
        // screen, as does a failure to build the request, so quit() always ends in finish().
        randomString = "abcdddd" + new Random().nextInt();
        String url = Config.JANUS_SERVER + sessionid;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("janus", "destroy");
            jsonObject.put("transaction", randomString);
            StringEntity stringEntity = new StringEntity(jsonObject.toString());
            mAhUtil.post(this, url, stringEntity, "application/json", new MyJsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    finish();//关闭界面
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    super.onFailure(statusCode, headers, responseString, throwable);
                    finish();//关闭界面
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    finish();//关闭界面
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    finish();//关闭界面
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                    finish();//关闭界面
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Poll counter, used only in log lines.
     */
    int nx = 0;

    /**
     * 发起连续的监听请求,拿回来的json进行操作
     */
    public void monitor() {

        // Long-poll loop on the session URL. The rid timestamp makes each GET URL unique, and each
        // success or failure starts the next poll at once until isFinish is set. A "joined" event
        // adds the listed participants, and the first one also sends configure and creates the
        // offer. The first other event with a jsep is taken as the SDP answer. Later events add
        // listed participants and remove a "leaving" id.
        if (!isFinish) {
            nx++;
            Log.i(TAG, "监听X--》" + nx);
            String url = Config.JANUS_SERVER + sessionid + "?rid=" + new Date().getTime();

            try {
                mAhUtil.get(this, url, new MyJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // The next poll is issued before this response is parsed, so an exception
                        // in the parsing below cannot break the loop.
                        monitor();
                        Log.d(TAG, "监听Message-->" + response);
                        //这里监听请求下来的json  进行操作
                        JSONObject plugindata;
                        JSONObject data;
                        JSONArray participants;
                        String audiobridge;
                        try {
                            plugindata = response.getJSONObject("plugindata");
                            data = plugindata.getJSONObject("data");
                            audiobridge = data.getString("audiobridge");
                            if ("joined".equals(audiobridge)) {

                                // audiobridge="joined"加人
                                try {
                                    participants = data.getJSONArray("participants");
                                    for (int i = 0; i < participants.length(); i++) {
                                        JSONObject participant = participants.getJSONObject(i);
                                        String desplay = participant.getString("display");
                                        long id = participant.getLong("id");
                                        if (desplay != null) {
                                            // isjoined is still false for the first "joined"
                                            // event, so people already in the room are added
                                            // without a toast; later joins show one.
                                            addUser(desplay, id, isjoined);
                                            Log.i(TAG, "加人啦X" + desplay + "####" + id);
                                        }
                                        Log.i(TAG, "加人啦Xid-->" + id);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // 这里是加入房间成功的标志
                                if (!isjoined) {
                                    isjoined = true;
                                    Log.d(TAG, "/加入房间成功，准备创建peerconnection   创建offer");

                                    // First join only: a configure request with muted=false is
                                    // sent, and its success creates the local peer connection and
                                    // offer through joinReceived.
                                    String url = Config.JANUS_SERVER + sessionid + "/" + handleid;
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("janus", "message");
                                    JSONObject body = new JSONObject();
                                    body.put("request", "configure");
                                    body.put("muted", false);
                                    jsonObject.put("body", body);

                                    // Reuses the current randomString instead of making a new one,
                                    // so this request may share a transaction id with an earlier
                                    // one.
                                    jsonObject.put("transaction", randomString);

                                    StringEntity stringEntity = new StringEntity(jsonObject.toString());

                                    mAhUtil.post(VoiceGroupChatActivity.this, url, stringEntity, "application/json", new MyJsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            super.onSuccess(statusCode, headers, response);
                                            Log.d(TAG, "创建offer");
                                            joinReceived(u.id);
                                        }
                                    });


                                }
                                // "joined" events end here, so the generic participant and leaving
                                // handling below never sees them.
                                return;
                            } else if (!isanserSdp) {
                                // If this event has no "jsep", getJSONObject throws and control
                                // falls through to the participant and leaving checks, leaving
                                // isanserSdp false.
                                JSONObject jsep = response.getJSONObject("jsep");
                                String ssdp = jsep.getString("sdp");
                                SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, ssdp);
                                // Applies the gateway's SDP as the remote ANSWER to pc, created
                                // earlier by joinReceived; after this, the flag routes later
                                // events to the handling below.
                                pc.setRemoteDescription(sdp);
                                Log.d(TAG, "收到服务器发给的anserSdp   差不多的就通了");
                                isanserSdp = true;
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 其他事件里的参与者列表，加人
                        try {
                            plugindata = response.getJSONObject("plugindata");
                            data = plugindata.getJSONObject("data");
                            participants = data.getJSONArray("participants");
                            for (int i = 0; i < participants.length(); i++) {
                                JSONObject participant = participants.getJSONObject(i);
                                String desplay = participant.getString("display");
                                long id = participant.getLong("id");
                                if (desplay != null) {
                                    addUser(desplay, id, true);
                                    Log.i(TAG, "加人啦" + desplay);
                                }
                                Log.i(TAG, "加人啦id-->" + id);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // leaving减人
                        try {
                            plugindata = response.getJSONObject("plugindata");
                            data = plugindata.getJSONObject("data");
                            // Matches group_voice_id values that addUser stored from participant
                            // ids; a missing "leaving" key throws and is only logged.
                            long leavingId = data.getLong("leaving");
                            if (leavingId > 0) {
                                Log.i(TAG, "见人啦" + leavingId);
                                removeUser(leavingId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // A failed poll is retried immediately, with no delay or limit, as long as
                        // the activity has not been destroyed.
                        super.onFailure(statusCode, headers, responseString, throwable);
                        Log.i(TAG, "111e*rror" + responseString);
                        monitor();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.i(TAG, "222e*rror" + errorResponse);
                        monitor();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        Log.i(TAG, "333e*rror" + errorResponse);
                        monitor();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isjoined marks the first "joined" event; isanserSdp marks that the remote answer has been
     * applied to pc.
     */
    private boolean isjoined = false;
    private boolean isanserSdp = false;


    /**
     * Main-thread message codes: 0 sends trickle-complete, 1 runs a self-reposting 3 s loop that
     * moves number between 0 and 11 and notifies the adapter, and 2 re-lays the grid after a
     * removal. Values above 100 hide the control panel if they still match showNumber.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                complete();
            } else if (msg.what == 1) {
                if (isadd) {
                    number++;
                } else {
                    number--;
                }
                if (number > 10) {
                    isadd = false;
                } else if (number == 0) {
                    isadd = true;
                }
                // changeUI resets number to listUsers.size(), so the value the adapter is notified
                // with below comes from the list, not from the step above.
                changeUI();

                if (isadd) {
                    mAdapter.addData(number - 1);
                } else {
                    mAdapter.removeData(new Random(number).nextInt());
                }

                if (!isFinish) {
                    handler.sendEmptyMessageDelayed(1, 3000);
                }
            } else if (msg.what == 2) {
                changeUI();
            } else if (msg.what > 100 && isShow && showNumber == msg.what) {
                showBottomLayout();
            }

        }
    };
    /**
     * Shared between changeUI, which sets it from the list size, and the what-1 branch of the
     * handler, which steps it up or down.
     */
    int number = 1;
    boolean isadd = true;

    /**
     * One avatar tile with two faces that swap through a 3D flip, plus a status: 0 hides the
     * indicators and flips, 1 shows the waiting indicators and arms a 30 s timeout, 2 shows a
     * phone icon. Tapping a tile in status 2 re-sends the invite and returns it to 1.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView avatar;
        View avatar1;
        View avatar2;
        TextView text;
        View vv, container;
        ImageView ivStatus;
        View tvDian;
        int status;


        public MyViewHolder(View view) {
            super(view);
            vv = view;
            avatar = (ImageView) view.findViewById(R.id.imageViewAvatar);
            avatar1 = view.findViewById(R.id.imageViewAvatar1);
            avatar2 = view.findViewById(R.id.imageViewAvatar2);
            text = (TextView) view.findViewById(R.id.text);
            container = view.findViewById(R.id.container);
            ivStatus = (ImageView) view.findViewById(R.id.iv_status);
            tvDian = view.findViewById(R.id.tv_dian);
            // Layouts without a separate first face fall back to the main avatar view; avatar2
            // gets a listener unconditionally, so the inflated layout must contain it.
            if (avatar1 == null) {
                avatar1 = avatar;
            }
            mStartAnimView = avatar1;

            avatar1.setOnClickListener(avatarClickListener);
            avatar2.setOnClickListener(avatarClickListener);
            // Default pivot for a 75 dp tile; the big-avatar holder overrides it with 100 dp.
            setWidth(75);
        }

        View mStartAnimView = null;
        int mIndex = 0;
        int mDuration = 500;
        float mCenterX = 0f;
        float mCenterY = 0f;
        float mDepthZ = 0f;
        JMUser user;


        /**
         * The rotation pivot is the centre of an x by x dp square, e.g. setWidth(100) puts both
         * centres at dip2px(100)/2 pixels.
         */
        public void setWidth(int x) {
            mCenterX = (float) dataHelper.dip2px(x) / 2;
            mCenterY = (float) dataHelper.dip2px(x) / 2;

        }

        public void setStatus(int x) {
            this.status = x;
            if (x == 0) {
                first();
                ivStatus.setVisibility(View.GONE);
                tvDian.setVisibility(View.GONE);
            } else if (x == 1) {
                ivStatus.setVisibility(View.VISIBLE);
                tvDian.setVisibility(View.VISIBLE);
                ivStatus.setImageBitmap(null);
                // After 30 s the handler checks whether the tile is still waiting; if so it toasts
                // "not around" and moves the tile to status 2.
                mhandler.sendEmptyMessageDelayed(1, 30000);
            } else if (x == 2) {
                ivStatus.setVisibility(View.VISIBLE);
                tvDian.setVisibility(View.GONE);
                ivStatus.setImageResource(R.drawable.voice_group_call_phone);
            }
        }

        /**
         * Per-tile handler: what 0 plays the second flip one second after first(), and what 1 is
         * the 30 s waiting timeout, skipped once the tile left status 1 or the activity is
         * destroyed.
         */
        Handler mhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    applyRotation(mStartAnimView, 0, 90);
                } else if (msg.what == 1) {
                    if (status == 1 && !isFinish) {
                        if (user != null) {
                            String s = getResources().getString(R.string.group_voice_phone_not_around);
                            Toast.makeText(getApplicationContext(), user.name + s, Toast.LENGTH_SHORT).show();
                        }
                        setStatus(2);
                    }
                }
            }
        };

        View.OnClickListener avatarClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-invite path: sends the same "audioinvite" JSON that sendInvite used to this
                // tile's user, then puts the tile back into the waiting state.
                if (status == 2) {
                    String str = getResources().getString(R.string.group_voice_send_invite_success);
                    str += user.name;
                    Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
                    String s = String.format(VIDEO_JSON, "audioinvite", jw_id, "", "", "", 0, "");
                    sendPacket(user.id, s, String.format(getResources().getString(R.string.audio_body_invite), u.name));
                    setStatus(1);
                } else {
                    applyRotation(mStartAnimView, 0, 90);
                }
            }
        };

        /**
         * Two flips one second apart; starting from avatar1, the first shows avatar2 and the
         * second returns to avatar1.
         */
        public void first() {
            applyRotation(mStartAnimView, 0, 90);
            mhandler.sendEmptyMessageDelayed(0, 1000);
        }

        /**
         * First half of a flip: rotates the visible face from 0 to 90 degrees with acceleration,
         * and its listener posts SwapViews when the rotation ends.
         */
        private void applyRotation(View animView, float start, float end) {
            // Create a new 3D rotation with the supplied parameter
            // The animation listener is used to trigger the next animation
            final Rotate3dAnimation rotation =
                    new Rotate3dAnimation(start, end, mCenterX, mCenterY, mDepthZ, true);
            rotation.setDuration(mDuration);
            rotation.setInterpolator(new AccelerateInterpolator());
            rotation.setAnimationListener(new DisplayNextView());

            animView.startAnimation(rotation);

        }


        private final class DisplayNextView implements Animation.AnimationListener {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Posting to the container runs the swap after the current animation callback has
                // returned.
                container.post(new SwapViews());
            }

            public void onAnimationRepeat(Animation animation) {
            }
        }


        /**
         * Second half of a flip: hides both faces and shows avatar2 when mIndex is odd or avatar1
         * when it is even. The chosen face then rotates in from -90 to 0 degrees with
         * deceleration. Example: mIndex 0→1 shows avatar2, 1→2 shows avatar1.
         */
        private final class SwapViews implements Runnable {

            public void run() {
                avatar1.setVisibility(View.GONE);
                avatar2.setVisibility(View.GONE);
                mIndex++;

                if (mIndex % 2 == 0) {
                    mStartAnimView = avatar1;
                } else {
                    mStartAnimView = avatar2;
                }
                mStartAnimView.setVisibility(View.VISIBLE);
                mStartAnimView.requestFocus();

                Rotate3dAnimation rotation =
                        new Rotate3dAnimation(-90, 0, mCenterX, mCenterY, mDepthZ, false);
                rotation.setDuration(mDuration);
                rotation.setInterpolator(new DecelerateInterpolator());

                mStartAnimView.startAnimation(rotation);
            }
        }

    }

    /**
     * Called for each participant reported by the gateway: uid is the display value (a user id)
     * and id is the gateway participant id. The first call starts the call: it stops ringing,
     * swaps the info text for a running timer and arms the panel auto-hide. Known users only get
     * their id refreshed; invitees and new users are resolved through a profile request.
     */
    public void addUser(final String uid, final long id, final boolean showToast) {
        if (!isVoiceing) {
            isVoiceing = true;
            // Assumes playTone created the player in onCreate; it plays only if the ringer rang.
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            if (vibrator != null) {
                vibrator.cancel();
            }
            tvInfo.setVisibility(View.INVISIBLE);
            mCounter.setVisibility(View.VISIBLE);
            // The counter needs no end; onTick adds one second to callDuration each time.
            mTimer = new CountDownTimer(100000000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    callDuration++;
                    // Minutes and seconds from the second count, e.g. callDuration 125 → 125/60 =
                    // 2, 125%60 = 5 → "02:05".
                    mCounter.setText(String.format("%02d:%02d", callDuration / 60, callDuration % 60));
                }

                @Override
                public void onFinish() {

                }
            };
            mTimer.start();
            showNumber++;
            // Auto-hides the control panel 7 s after the call starts, using the same token scheme
            // as showBottomLayout.
            handler.sendEmptyMessageDelayed(showNumber, 7000);
        }
        // 不在邀请列表里但已在列表中，只更新id
        if (isContensUserInInviteUsers(uid) == null) {
            int position = isContensUser(uid);
            if (position != -1) {
                listUsers.get(position).group_voice_id = id;
                return;
            }
        }
        // Runs for pending invitees and for users not yet in the grid; the response decides which
        // branch below applies.
        String url = "/api2/users/show?uid=" + uid;
        dataHelper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                // Checked again inside the callback, since inviteUsers may have changed while the
                // request was pending. The invitee's tile already exists from sendInvite, so it is
                // only reset to status 0 and nothing is inserted.
                if (isContensUserInInviteUsers(uid) != null) {
                    // 邀请列表里存在此人，从邀请列表中删除
                    int position = isContensUser(uid);
                    JMUser user = listUsers.get(position);
                    inviteUsers.remove(user);
                    user.group_voice_id = id;
                    String s = getResources().getString(R.string.group_voice_adduser);
                    if (showToast) {
                        Toast.makeText(getApplicationContext(), user.name + s, Toast.LENGTH_SHORT).show();
                    }
                    MyViewHolder holder = (MyViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(position));
                    holder.setStatus(0);
                } else {
                    JMUser user = (JMUser) data.get("JMUser");
                    // A user may have been added by another response in the meantime, so the list
                    // is searched again before inserting and only the id is updated on a match.
                    int position = isContensUser(uid);
                    if (position != -1) {
                        listUsers.get(position).group_voice_id = id;
                    } else {
                        user.group_voice_id = id;
                        Log.i(TAG, "加人一枚group_voice_id:" + id);
                        listUsers.add(user);
                        String s = getResources().getString(R.string.group_voice_adduser);
                        if (showToast) {
                            Toast.makeText(getApplicationContext(), user.name + s, Toast.LENGTH_SHORT).show();
                        }
                        // The list grows first, then the grid is resized, then the adapter is told
                        // about the new last index, keeping adapter and list in step.
                        changeUI();
                        mAdapter.addData(listUsers.size() - 1);
                    }
                }

            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
    }

    private TextView tvInfo;
    private TextView mCounter;

    /**
     * Linear search by user id; returns the index of the first match in listUsers or -1, which
     * callers use both as a presence test and as a tile position.
     */
    public int isContensUser(String uid) {
        int x = 0;
        for (JMUser uu : listUsers) {
            if (uu.id.equals(uid)) {
                return x;
            }
            x++;
        }
        return -1;
    }

    private ArrayList<JMUser> inviteUsers;

    /**
     * Returns the matching JMUser instance from inviteUsers, or null when the list is null, empty
     * or has no such id; the instance also sits in listUsers, so listUsers.indexOf finds it.
     */
    public JMUser isContensUserInInviteUsers(String uid) {
        // 在邀请列表里包含
        if (inviteUsers != null && inviteUsers.size() != 0) {
            for (JMUser uu : inviteUsers) {
                if (uu.id.equals(uid)) {
                    return uu;
                }
            }
        }
        return null;

    }

    /**
     * Removes the first participant whose group_voice_id equals the gateway's leaving id. The
     * adapter is notified, the grid is re-laid 100 ms later through handler code 2, and a toast
     * names the user who left. If only the local user remains, the screen closes.
     */
    public void removeUser(long id) {
        Log.i(TAG, "开始减人" + id);
        int x = 0;
        int position = -1;
        for (JMUser uu : listUsers) {
            Log.i(TAG, "比较认" + uu.group_voice_id + "###" + id);
            if (id == uu.group_voice_id) {
                position = x;
                Log.i(TAG, "找到了p" + position + "###");
                break;
            }
            x++;
        }
        if (position > -1) {
            JMUser user = listUsers.remove(position);
            mAdapter.removeData(position);
            handler.sendEmptyMessageDelayed(2, 100);
            Log.i(TAG, "贱人成功" + position + "###");
            String s = getResources().getString(R.string.group_voice_removeuser);
            Toast.makeText(getApplicationContext(), user.name + s, Toast.LENGTH_SHORT).show();
            // Example: three people in the grid and one leaves, so two remain and the call
            // continues; when the last other person leaves and only the local user is left, the
            // screen closes.
            if (listUsers.size() == 1 && isContensUser(u.id) != -1) {
                finish();
            }

        }
    }


    /**
     * Builds the signaling parameters for an audio-only peer connection.
     */
    private AppRTCClient.SignalingParameters initParameters(boolean initiator, String ROOM_PATH) {
        // Builds audio-only signaling parameters: one ICE server from Config and constraints that
        // request audio but not video, with DTLS-SRTP enabled. There is no preset offer or
        // candidate list, and isAComputer is the negation of initiator, so joinReceived's false
        // gives true.
        SessionDescription offerSdp = null;
        List<IceCandidate> iceCandidates = null;

        List<PeerConnection.IceServer> iceServers = new ArrayList<PeerConnection.IceServer>();
        iceServers.add(new PeerConnection.IceServer(Config.ICE_SERVER, Config.ICE_SERVER_USERNAME, Config.ICE_SERVER_PASSWORD));
        SessionDescription sdp = offerSdp;
        boolean isAComputer = !initiator;
        MediaConstraints pcConstraints = new MediaConstraints();//只创建音频
        pcConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));

        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair("internalSctpDataChannels", "false"));
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        MediaConstraints videoConstraints = new MediaConstraints();
        MediaConstraints audioConstraints = new MediaConstraints();

        String joinurl = "";

        String xmppsdp = "";
        String clientid = "";

        return new AppRTCClient.SignalingParameters(
                iceServers, isAComputer, pcConstraints, videoConstraints, audioConstraints, ROOM_PATH,
                clientid, joinurl, xmppsdp, sdp, iceCandidates);
    }

    /**
     * Peer connection clients keyed by user id; pc is the one most recently created by
     * joinReceived, whose remote description monitor() sets.
     */
    Hashtable<String, PeerConnectionClient> clients;
    PeerConnectionClient pc;

    /**
     * Creates a new peer connection for the user and sends an offer.
     */
    private void joinReceived(String userID) {

        // Replaces any existing client for this user with a new one: it builds the factory with
        // events bound to userID, then the peer connection with the audio parameters, then creates
        // the offer. The offer reaches EventImp.onLocalDescription, which posts it to the gateway.
        pc = clients.get(userID);
        if (pc != null) {
            pc.close();
            clients.remove(userID);
            pc = null;
            // reset.
        }
        pc = new PeerConnectionClient(true);
        clients.put(userID, pc);
        pc.createPeerConnectionFactory(this, true, VideoRendererGui.getEGLContext(), new EventImp(true, userID));
        pc.createPeerConnection(null, null, initParameters(false, userID), 0);//创建带上参数的peerconnection,并设置了房间号
        pc.createOffer(); //创建offer
        pc.activity = this;

        Log.d("JW", userID + " joinReceived");

    }


    /**
     * On ICE disconnect, closes the user's client and the current pc and shuts down
     * AppRTCAudioManager; onDestroy then skips the audio manager because it is already null.
     */
    private void userDisconnected(String userID) {
        PeerConnectionClient client = clients.get(userID);
        if (client != null) {
            client.close();
            clients.remove(userID);
        }
        Log.d("JW", userID + " userDisconnect");
        Toast.makeText(this.getApplicationContext(), "Disconnected", Toast.LENGTH_SHORT).show();
        Log.d(TAG, userID + " userDisconnect");
        if (pc != null) {
            pc.close();
            pc = null;
        }
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }
    }

    /**
     * Takes voice-call audio focus, sets the call volume to half of its maximum (integer division,
     * e.g. max 5 → 2), switches to communication mode and turns the speakerphone on.
     */
    private void userConnected() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 2, 0);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Most recent local SDP passed to onLocalDescription.
     */
    SessionDescription msdp;

    /**
     * Receives peer connection events for one user: the local offer and each ICE candidate are
     * posted to the gateway handle, ICE connect sets up call audio, and ICE disconnect tears the
     * connection down.
     */
    public class EventImp implements PeerConnectionClient.PeerConnectionEvents {
        boolean initiator;
        String userID;

        public EventImp(boolean i, String id) {
            initiator = i;
            userID = id;
        }

        @Override
        public void onLocalDescription(final SessionDescription sdp) {

            // The offer is sent inside a configure request (muted=false) with a jsep of type
            // "offer"; the gateway's answer comes back through the monitor() poll, not this reply.
            msdp = sdp;
            String.format(VIDEO_JSON, "offer", "", "offer", sdp.description, "", 0, "");
            Log.d(TAG, "发送offersdp到服务器");


            randomString = "abcdddd" + new Random().nextInt();

            String url = Config.JANUS_SERVER + sessionid + "/" + handleid;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("janus", "message");
                JSONObject body = new JSONObject();
                body.put("request", "configure");
                body.put("muted", false);
                jsonObject.put("body", body);
                JSONObject jsep = new JSONObject();
                jsep.put("type", "offer");
                jsep.put("sdp", sdp.description);
                jsonObject.put("jsep", jsep);

                jsonObject.put("transaction", randomString);

                StringEntity stringEntity = new StringEntity(jsonObject.toString());

                mAhUtil.post(VoiceGroupChatActivity.this, url, stringEntity, "application/json", new MyJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            response.getString("janus");
                            response.getString("session_id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            String.format(VIDEO_JSON, "icecandidate", "", "", "", candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp);
            Log.d(TAG, "onIceCandidate-->");
            try {
                // Each local candidate is trickled separately to the same session/handle URL,
                // carrying candidate, sdpMid and sdpMLineIndex.
                randomString = "abcdddd" + new Random().nextInt();

                String url = Config.JANUS_SERVER + sessionid + "/" + handleid;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("janus", "trickle");
                JSONObject candi = new JSONObject();
                candi.put("candidate", candidate.sdp);
                candi.put("sdpMid", candidate.sdpMid);
                candi.put("sdpMLineIndex", candidate.sdpMLineIndex);
                jsonObject.put("candidate", candi);
                jsonObject.put("transaction", randomString);
                StringEntity stringEntity = new StringEntity(jsonObject.toString());
                mAhUtil.post(VoiceGroupChatActivity.this, url, stringEntity, "application/json", new MyJsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);

                        try {
                            response.getString("janus");
                            response.getString("session_id");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onIceConnected() {
            Log.d(TAG, "onIceConnected()");
            userConnected();
        }

        @Override
        public void onIceDisconnected() {
            Log.d(TAG, "onIceDisconnected()");
            userDisconnected(userID);
        }

        @Override
        public void onPeerConnectionClosed() {
            Log.d(TAG, "onPeerConnectionClosed()");
        }

        @Override
        public void onPeerConnectionError(String description) {
            Log.d(TAG, "onPeerConnectionError");
        }
    }

    /**
     * Adapter over listUsers: onBindViewHolder sets the avatar, name and user on the tile, flips
     * every tile except the local user's, and puts pending invitees into the waiting state.
     * addData and removeData only send change notifications, so callers change listUsers
     * themselves.
     */
    class HomeAdapter extends RecyclerView.Adapter<MyViewHolder> {


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View vv = LayoutInflater.from(VoiceGroupChatActivity.this).inflate(R.layout.item_avata_group_voice, parent, false);
            MyViewHolder holder = new MyViewHolder(vv);
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            Log.i(TAG, "BindViewHolder-->" + position);

            // Guards against binding a position the list no longer has.
            if (position < listUsers.size()) {
                JMUser user = listUsers.get(position);

                dataHelper.setImageToView(2, user.avatar.avatar_l, holder.avatar,
                        R.drawable.default_avatar, dataHelper.getLayoutSize(holder.avatar));

                holder.text.setText(user.name);
                holder.user = user;
                if (!u.id.equals(user.id)) {
                    holder.first();
                }


                //这里holder设置成等待状态的标志是本来邀请状态列表里面存在这个item节点
                if (isContensUserInInviteUsers(user.id) != null) {
                    holder.setStatus(1);
                }

            }
        }

        @Override
        public int getItemCount() {
            return listUsers.size();
        }

        public void addData(int position) {
            notifyItemInserted(position);
        }

        public void removeData(int position) {
            notifyItemRemoved(position);
        }
    }

    /****************************************************************** 音频逻辑 *************************************************************************************************/

    void playTone() {
        // Switches audio to ringtone mode and, depending on the ringer mode, plays the looping
        // call tone (normal), vibrates (vibrate) or stays quiet (silent); mediaPlayer is created
        // in every case.
        Uri uri;
        uri = Uri.parse("android.resource://com.synetix.joywok/raw/video_tone");
        mediaPlayer = new MediaPlayer();
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_RINGTONE);

        int x = audioManager.getRingerMode();
        switch (x) {
            case AudioManager.RINGER_MODE_NORMAL:
                try {
                    mediaPlayer.setDataSource(this, uri);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            case AudioManager.RINGER_MODE_SILENT:
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Pattern {wait 1000, vibrate 2000, wait 1000, vibrate 2000} with repeat index 2:
                // after the first pass it keeps looping from index 2, i.e. 1 s pause then 2 s of
                // vibration, until cancelled.
                long[] pattern = {1000, 2000, 1000, 2000};
                vibrator.vibrate(pattern, 2);
                break;
        }
    }

    /**
     * Sends a chat message to one user's JID with an optional body; the JSON payload p goes in a
     * JsonExtension with carriage returns and line feeds replaced by the two-character escapes,
     * e.g. a real newline becomes backslash-n.
     */
    private void sendPacket(String userID, String p, String body) {
        org.jivesoftware.smack.packet.Message message;
        if (body != null) {
            message = new org.jivesoftware.smack.packet.Message(JWChatTool.getJIDFromUID(userID), body);
        } else {
            message = new org.jivesoftware.smack.packet.Message(JWChatTool.getJIDFromUID(userID));
        }
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        String[] searchList = {"\r", "\n"};
        String[] replacementList = {"\\r", "\\n"};
        String ret = StringUtils.replaceEach(p, searchList, replacementList);
        message.addExtension(new JsonExtension(ret));
        try {
            mXmppBindHelper.sendStanza(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back follows the same rule as the hang-up button: cancel pending invites and close
        // before the call starts, quit() otherwise.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isVoiceing && inviteUsers != null && inviteUsers.size() > 0) {
                for (JMUser uu : inviteUsers) {
                    sendHangup(uu.id);
                }
                finish();
            } else {
                quit();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Shows a toast only when in a call or when an outgoing call is cancelled (a callee that never
     * connected gets none), then destroys the gateway session, which closes the screen, and posts
     * the leave message.
     */
    public void quit() {
        if (isVoiceing) {
            Toast.makeText(this, R.string.group_voice_quit, Toast.LENGTH_SHORT).show();
        } else if (!callin) {
            Toast.makeText(this, R.string.group_voice_cancel, Toast.LENGTH_SHORT).show();
        }
        destructionSession();
        sendLeave();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 3 matches inviteListener; the chosen users are added to the room through
        // addUsers.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            final ArrayList<JMUser> users = (ArrayList<JMUser>) intent.getSerializableExtra("SelectedUsers");
            addUsers(users);
        }
    }

    /**
     * True from onCreate, which sets jw_id from the intent, until onDestroy clears it.
     */
    public static boolean inChat() {
        return jw_id != null;
    }

    /**
     * Tears the call down: clears the static room id, releases the wake lock and sets isFinish so
     * polling and handler loops stop. It then closes each peer connection client, releases the
     * tone player, stops vibration, unregisters the receiver, closes the audio manager and unbinds
     * XMPP.
     */
    @Override
    protected void onDestroy() {
        // 退出时清空各个对象
        jw_id = null;
        mWakeLock.release();
        isFinish = true;

        Set keyset = clients.keySet();
        Iterator iterator = keyset.iterator();
        while (iterator.hasNext()) {
            String key = String.valueOf(iterator.next());
            PeerConnectionClient c = clients.get(key);
            c.close();
            clients.remove(key);
            Log.w("JW", key + " close client" + " and removed --onDestroy");
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        if (audioManager != null) {
            audioManager.close();
            audioManager = null;
        }

        mXmppBindHelper.unbind();
        super.onDestroy();


    }

    /**
     * Every exit path goes through here, so the screen always closes with the fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Stores an outgoing XMPP message through the shared database helper with the current
     * connection and returns the helper's result; sendConferencing, sendLeave and addUsers call it
     * before sending.
     */
    protected long saveOutgoingMessageToDb(int messageType, org.jivesoftware.smack.packet.Message message) {
        return JWDBHelper.shareDBHelper().addMessage(1, messageType, message, mXmppBindHelper.getXmppConnection());
    }
}
