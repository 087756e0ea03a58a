/*
 * Renders one comment row: avatar, name, a status or time-ago line, either linked text or a
 * tappable audio bar, and a like toggle. setCommentItem binds a JMComment and stores it, and
 * likeAction and setLikeNumber both read that stored comment. Audio playback starts on a
 * background thread through the shared AudioPlayer. An AudioTimerTask polls every 100 ms and posts
 * to the main thread to switch the volume icon between animated and disabled, and it cancels its
 * timer once this row's audio ID is no longer playing. Likes are toggled locally first, then sent
 * to the server, and reverted if the request fails or returns a non-zero status code.
 */
package com.synetix.joywok.sns;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.AudioPlayer;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMComment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.http.HttpCache;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class CommentItemView extends RelativeLayout {
    JWDataHelper helper = JWDataHelper.shareDataHelper();

    private ImageView mImageViewAvatar;
    private TextView mTextViewName;
    public SnsTextView mTextViewComment;
    private TextView mTextViewCreatedAt;
    private ViewGroup mLayoutAudio;
    private LinearLayout mViewAudioBar;
    private View mViewVolume;
    private TextView mTextViewSeconds;

    private View mActionLike;
    private ImageView mImageViewLike;
    private TextView mTvLikeNum;
    private Context mContext;

    private String mAudioID;
    private String mAudioPath;
    /**
     * Set by the polling task once the player reports this audio ID as playing. audioClick reads
     * it to decide between only stopping playback and starting it.
     */
    private boolean mAudioStarted;
    /**
     * At most one poller per row: every place that makes a new timer cancels the previous one
     * first.
     */
    private Timer mAudioTimer;
    private JMComment mComment;

    /**
     * Acts as a play/stop toggle. A tap while this row is playing only stops the player, and the
     * next poll then resets the icon and cancels the timer.
     */
    private View.OnClickListener audioClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Runs off the UI thread because the branch below may read the cache and write a file
            // before playback starts.
            new Thread() {
                @Override
                public void run() {
                    AudioPlayer.shareAudioPlayer().stopAudio();
                    if (!mAudioStarted) {
                        if (mAudioPath.indexOf("file://") == 0) {
                            AudioPlayer.shareAudioPlayer()
                                    .playAudio(mAudioID, mAudioPath.substring(7), mContext);
                        } else {
                            byte[] data = HttpCache
                                    .shareHttpCache(null)
                                    .getDataFromCache(mAudioPath);
                            // Audio that is not cached is played straight from the full URL built
                            // from the relative path.
                            if (data == null) {
                                String url = JWDataHelper.shareDataHelper().getFullUrl(mAudioPath);
                                AudioPlayer.shareAudioPlayer()
                                        .playAudio(mAudioID, url, mContext);
                            } else {
                                // Cached bytes go to one fixed temp file that is overwritten on
                                // every such tap. A write error is only printed, and playback is
                                // still attempted with that file name.
                                String fileName = JWDataHelper.tempDir + "/JoywokAudioCache.aac";
                                try {
                                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
                                    try {
                                        out.write(data);
                                    } finally {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                AudioPlayer.shareAudioPlayer()
                                        .playAudio(mAudioID, fileName, mContext);
                            }
                        }
                        // Cancel any running poller before replacing it, so two timers never drive
                        // the same icon.
                        Timer oldTimer = mAudioTimer;
                        if (oldTimer != null) {
                            oldTimer.cancel();
                        }
                        mAudioTimer = new Timer();
                        AudioTimerTask timerTask = new AudioTimerTask();
                        mAudioTimer.schedule(timerTask, 0, 100);
                    }
                }
            }.start();
        }
    };

    /**
     * Inflates comment_item into this layout and wires the audio bar and like button.
     * setCommentItem must run before the like button is tapped, because likeAction reads mComment.
     */
    public CommentItemView(Context context) {
        super(context);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) (context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        inflater.inflate(R.layout.comment_item, this, true);
        mImageViewAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
        mTextViewName = (TextView) findViewById(R.id.textViewUserName);
        mTextViewComment = (SnsTextView) findViewById(R.id.textViewComment);
        mTextViewCreatedAt = (TextView) findViewById(R.id.textViewCreatedAt);
        mLayoutAudio = (ViewGroup) findViewById(R.id.layoutAudio);
        mViewAudioBar = (LinearLayout) findViewById(R.id.viewAudioBar);
        mViewAudioBar.setOnClickListener(audioClick);
        mViewVolume = findViewById(R.id.imageViewVolume);
        mTextViewSeconds = (TextView) findViewById(R.id.textViewSeconds);
        mActionLike = findViewById(R.id.action_like);
        mImageViewLike = (ImageView) findViewById(R.id.imageViewLike);
        mTvLikeNum = (TextView) findViewById(R.id.tv_like_num);

        mActionLike.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                likeAction();
            }
        });
    }

    /**
     * A null item leaves the row exactly as it was.
     */
    public void setCommentItem(JMComment item) {
        if (item != null) {
            // If no single user is set, the first entry of users is used and written back onto the
            // item.
            if (item.user == null) {
                item.user = item.users[0];
            }
            mComment = item;
            helper.setImageToView(2, item.user.avatar.avatar_l, mImageViewAvatar, R.drawable.default_avatar);
            mTextViewName.setText(item.user.name);
            Resources r = mContext.getResources();
            // post_status 0 shows relative time, and 1, 2 and 3 show the posting, posted and
            // failed strings. Any other value leaves the previous text in place.
            if (item.post_status == 0) {
                mTextViewCreatedAt.setText(helper.toTimeAgo(item.getCreated_at()));
            } else if (item.post_status == 1) {
                mTextViewCreatedAt.setText(r.getString(R.string.comment_posting));
            } else if (item.post_status == 2) {
                mTextViewCreatedAt.setText(r.getString(R.string.comment_posted));
            } else if (item.post_status == 3) {
                mTextViewCreatedAt.setText(r.getString(R.string.comment_postfail));
            }
            if (item.audio == null) {
                mTextViewComment.setVisibility(View.VISIBLE);
                mLayoutAudio.setVisibility(View.GONE);
                mTextViewComment.setText(item.content);
                mTextViewComment.scanLinkInfo(item.contain_info);
            } else {
                mTextViewComment.setVisibility(View.GONE);
                mLayoutAudio.setVisibility(View.VISIBLE);
                // audio_time is truncated to whole seconds, so 12.7 becomes 12 and is shown as
                // 12".
                int duration = (int) item.audio.audio_time;
                ViewGroup.LayoutParams layoutParams = mViewAudioBar.getLayoutParams();
                layoutParams.width = getWidthOfAudioBar(duration);
                mViewAudioBar.setLayoutParams(layoutParams);
                mTextViewSeconds.setText(String.format("%d\"", duration));
                mAudioID = item.audio.id;
                // Reset on every bind so a rebound row does not keep the previous comment's
                // playing state.
                mAudioStarted = false;
                mAudioPath = item.audio.aac;
                if (mAudioTimer != null) {
                    mAudioTimer.cancel();
                }
                // Polling starts at once. If this audio ID is already playing, the first tick
                // restarts the animation; otherwise it shows the disabled icon and stops the
                // timer.
                mAudioTimer = new Timer();
                AudioTimerTask timerTask = new AudioTimerTask();
                mAudioTimer.schedule(timerTask, 0, 100);
            }
            setLikeNumber();
        }
    }

    /**
     * Bar width grows along an arctangent curve from duration, in dp scaled by density. For
     * example, 2 s gives atan(0)=0, so 60 dp. 12 s gives atan(3)≈1.249, so 140·1.249/1.57+60≈171
     * dp, or 342 px at density 2. Long clips approach about 200 dp, and 0 s gives about 12 dp.
     */
    private int getWidthOfAudioBar(int duration) {
        int delta = 140;
        double l = Math.atan((duration - 2) * 0.3);
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        double result = (delta * l / 1.57 + 60) * dm.density;
        return (int) result;
    }

    /**
     * Runs on the Timer thread every 100 ms and hands each tick to the main thread.
     */
    private class AudioTimerTask extends TimerTask {
        @Override
        public void run() {
            // Views may only be touched on the main thread, so each tick posts its work to the
            // main looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (AudioPlayer.isPlayingID(mAudioID)) {
                        // The animation starts only on the first tick that sees playback, not on
                        // every poll.
                        if (!mAudioStarted) {
                            mAudioStarted = true;
                            mViewVolume.setBackgroundResource(R.drawable.audio_anim_comment);
                            AnimationDrawable ad = (AnimationDrawable) mViewVolume.getBackground();
                            ad.start();
                        }
                    } else {
                        // Playback has ended or belongs to another ID. The icon is reset and
                        // polling stops until the next tap or bind.
                        mAudioStarted = false;
                        mViewVolume.setBackgroundResource(R.drawable.volume_comment_disable);
                        if (mAudioTimer != null) {
                            mAudioTimer.cancel();
                            mAudioTimer = null;
                        }
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Created without a looper argument, so it runs on the thread that constructs the view.
     * likeAction uses it to refresh the like display 200 ms after the animation starts.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            setLikeNumber();
        }

    };

    /**
     * A count of zero or less shows blank text. An isfavor other than 0 or 1 keeps the previous
     * icon and colour.
     */
    public void setLikeNumber() {
        if (mComment != null) {
            if (mComment.favor_num > 0) {
                mTvLikeNum.setText(mComment.favor_num + "");
            } else {
                mTvLikeNum.setText("");
            }
            if (mComment.isfavor == 0) {
                mImageViewLike.setImageResource(R.drawable.like_gray_big_small);
                mTvLikeNum.setTextColor(0xffaaaaaa);
            } else if (mComment.isfavor == 1) {
                mImageViewLike.setImageResource(R.drawable.like_blue_big_small);
                mTvLikeNum.setTextColor(0xff157efb);
            }
        }
    }

    /**
     * Toggles the like optimistically before the server answers. For example, isfavor 0 and
     * favor_num 3 become 1 and 4, and a failed request turns them back into 0 and 3.
     */
    public void likeAction() {
        if (mComment.isfavor == 0) {
            mComment.isfavor = 1;
            mComment.favor_num++;
        } else if (mComment.isfavor == 1) {
            mComment.isfavor = 0;
            mComment.favor_num--;
        }
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.dianzan_anim);
        mImageViewLike.startAnimation(animation);

        // The listener is attached after startAnimation, but the start callback still fires once
        // the animation begins drawing.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Lg.i("AnimationStart");
                handler.sendEmptyMessageDelayed(0, 200);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Lg.i("AnimationEnd");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Lg.i("AnimationRepeat");
            }
        });

        // type carries the new isfavor value, so 1 asks to like and 0 asks to unlike.
        String url = "/api2/as/favorcmt?" + "id=" + mComment.id + "&type=" + mComment.isfavor;
        helper.getJWData(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> hash) {
                super.onSuccessJson(hash);
                JMStatus obj = (JMStatus) hash.get("JMStatus");
                // A missing status or a non-zero code undoes the local toggle, redraws the count
                // and shows a short error toast.
                if (obj == null || obj.code != 0) {
                    if (mComment.isfavor == 0) {
                        mComment.isfavor = 1;
                        mComment.favor_num++;
                    } else {
                        mComment.isfavor = 0;
                        mComment.favor_num--;
                    }
                    setLikeNumber();
                    Toast.makeText(mContext, "ERROR", Toast.LENGTH_SHORT).show();
                }
            }

            // A transport failure is handled the same way as a rejected response: undo the toggle,
            // redraw and show a toast.
            @Override
            public void onFail() {
                super.onFail();
                if (mComment.isfavor == 0) {
                    mComment.isfavor = 1;
                    mComment.favor_num++;
                } else {
                    mComment.isfavor = 0;
                    mComment.favor_num--;
                }
                setLikeNumber();
                Toast.makeText(mContext, "ERROR", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
