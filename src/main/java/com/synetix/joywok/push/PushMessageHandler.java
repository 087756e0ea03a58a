/*
 * Turns one MiPush message into app behaviour, either when it arrives or when the user taps it.
 * The constructor parses the message's "jw" field into a notice id, a numeric key, a target id and
 * an optional argument, all held in fields. handleMessage then routes by event type. Both paths
 * use generateIntentForMsgKey, which stores its result in mIntent. The arrival path either opens
 * call screens directly or posts the app's own notification. The click path opens the target
 * screen, or the login screen if no password is stored.
 */
package com.synetix.joywok.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.CommentEmail;
import com.synetix.joywok.joymail.MailActivity;
import com.synetix.joywok.joymail.MailListSecondaryActivity;
import com.synetix.joywok.sns.SnsDetailActivity;
import com.synetix.joywok.sns.SnsFileComment;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.VideoChatActivity;
import com.synetix.joywok.yochat.VoiceGroupChatActivity;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONException;
import org.json.JSONObject;

class PushMessageHandler {

    /**
     * broadcastReceiver 上收到消息
     */
    static final int EVENT_PUSH_ARRIVED = 1;

    /**
     * 用户点击后触发
     */
    static final int EVENT_PUSH_CLICK   = 2;

    /**
     * Context used to build intents, start activities and services, and post notifications.
     */
    private Context        mContext = null;
    private MiPushMessage  mPushMsg = null;
    private int            mEventType = 0;

    private String msgNoticeId = null;
    /**
     * Stays -1 when the content is empty, lacks "jw" or has fewer than three fields; handleMessage
     * does nothing unless this is positive.
     */
    private int    msgKey = -1;
    private String msgId  = null;
    private String msgArg = null;

    /**
     * Each call to generateIntentForMsgKey replaces this; every branch there assigns a non-null
     * intent.
     */
    private Intent mIntent = null; // 点击通知后处理intent

    //------------------------ 初始化实例 ------------------------//
    PushMessageHandler(Context context, MiPushMessage pushMessage, int eventType) {
        mContext = context;
        mPushMsg = pushMessage;
        mEventType = eventType;
        // Parsing runs in the constructor, so every field is ready before handleMessage reads it.
        parseMessage();
    }

    private void parseMessage() {
        String content = mPushMsg.getContent();
        if (content == null || content.length() == 0) {
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(content);
            // getString throws JSONException if "jw" is missing; the catch below then leaves all
            // fields at their defaults.
            String jwMsg = jsonObj.getString("jw");
            if (jwMsg == null || jwMsg.length() <= 0) {
                return;
            }

            // Expected form is "noticeId,key,id[,arg]", for example "n1,2,abc,d1" gives notice n1,
            // key 2, id abc, arg d1.
            String[] values = jwMsg.split(",");
            if (values == null || values.length < 3) {
                return; // 错误的推送消息
            }

            msgNoticeId = values[0];
            msgKey = Integer.parseInt(values[1]);
            msgId  = values[2];
            // A missing fourth field becomes an empty string, not null, so it can be put into
            // intent extras.
            msgArg = values.length >= 4 ? values[3] : "";

            if (msgKey == 16) {
                // For chat messages only the part after the first slash is kept, so "x/u1" becomes
                // "u1"; that bare id is later joined with the IM domain into a JID.
                if (msgId != null && msgId.contains("/")) {
                    msgId = msgId.substring(msgId.indexOf("/") + 1, msgId.length());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //------------------------ 处理消息 ------------------------//
    public void handleMessage() {
        if (msgKey > 0) {
            // 通知(邮件, 工作圈消息, YoChat等)消息
            if (mEventType == EVENT_PUSH_ARRIVED) {
                // Any event type other than these two constants is ignored.
                handleNoticeMessageOnArrived();
            } else if (mEventType == EVENT_PUSH_CLICK) {
                handleNoticeMessageOnClick();
            }
        }
    }

    private void handleNoticeMessageOnArrived() {
        // Removes the SDK's own notification for this push so that only the notification built
        // below can appear.
        MiPushClient.clearNotification(mContext, mPushMsg.getNotifyId());

        // An empty stored password is treated as "not logged in", and nothing is shown.
        String passwd = Preferences.getString(Preferences.KEY.PASSWORD, "");
        if (passwd.length() == 0) {
            return; // 用户没有登录
        }
        if (msgKey == 18 || msgKey == 17
                || msgKey == 19) { // 音视频来电直接打开界面, 不显示通知
            generateIntentForMsgKey();
            if (mIntent != null) {
                // These two extras are added on top of the ones generateIntentForMsgKey already
                // put in.
                mIntent.putExtra("app_id", msgId);
                mIntent.putExtra("DomainID", msgArg);
                // NEW_TASK is needed because the context may not be an activity; CLEAR_TOP reuses
                // an existing instance of the target screen.
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(mIntent);

                // 标记通知已读
                if (msgNoticeId != null && msgNoticeId.length() > 0) {
                    String url = "/api2/notice/read?id=" + msgNoticeId;
                    // Tells the server the notice was read, because the call screen is opened
                    // without the user tapping a notification.
                    JWDataHelper.shareDataHelper().putJWData(url, null, null, null, null);
                }
            }
            return;
        }
        // Two gates apply: MsgKey decides whether this key notifies on arrival, and
        // canSendNotification applies the user's settings.
        if (MsgKey.notifyOnArrived(msgKey) && canSendNotification()) {
            generateIntentForMsgKey(); // 生成下一步的intent
            Bitmap headerBmp = getNotificationBitmap();
            if (mIntent != null) {
                // 发送消息, 并在状态栏上显示
                sendNotificationOnArrived(mIntent, headerBmp);
                // Only below API 21 is the floating service started, since newer systems show the
                // heads-up reminder themselves.
                if (Build.VERSION.SDK_INT < 21) {
                    // android 5.0以上用户接受通知后自动在屏幕边缘显示提醒
                    startFloatService(headerBmp, mPushMsg.getTitle(), mPushMsg.getDescription());
                }
            }
        }
    }

    /**
     * 是否允许发送通知
     * 需要处理每个用户的通知是否已设置为禁止通知
     */
    private boolean canSendNotification() {

        // The global notify switch defaults to on; if it is off, no further check is made.
        boolean result = Preferences.getBoolean(Preferences.KEY.NOTIFY, true);

        // 是否人的通知
        if (result && msgKey == 16 && msgId != null) {
            JWDBHelper dbHelper = JWDBHelper.shareDBHelper();

            // For chat messages the sender's contact row can disable notifications; a missing row
            // or a null column counts as 0, which allows them.
            ContentValues contact = dbHelper.getContactLikeUid(msgId);
            Integer disable = 0;
            if (contact != null) {
                disable = contact.getAsInteger("ContactDisableNoti");
            }
            if (disable == null) {
                disable = 0;
            }

            result = (disable.intValue() == 0) ? true : false;
        }

        return result;
    }

    private void startFloatService(Bitmap bitmap, String title, String content) {
        Intent intent = new Intent(mContext, FloatNotifyService.class);
        // The bitmap is passed as a Parcelable extra, so the service gets it inside the intent.
        intent.putExtra("bitmap", bitmap);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        mContext.startService(intent);
    }

    private void sendNotificationOnArrived(Intent intent, Bitmap bitmap) {
        // Reused as the PendingIntent request code, so notices with different ids keep separate
        // pending intents.
        int noticeId = generateNotificationId();
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(
                        mContext,
                        noticeId,
                        intent,
                        PendingIntent.FLAG_ONE_SHOT);

        NotificationManager mNotificationManager =
                (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.notice_logo_52)
                        .setContentTitle(mPushMsg.getTitle())
                        .setContentText(mPushMsg.getDescription())
                        .setContentIntent(resultPendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);
        if (mPushMsg.getExtra() != null) {
            // If the extras map has no "ticker" entry, null is passed.
            mBuilder.setTicker(mPushMsg.getExtra().get("ticker"));
        }
        if (bitmap != null) {
            mBuilder.setLargeIcon(bitmap);
        }

        // 同一ID的通知会覆盖已显示的通知
        Notification sysNofity = mBuilder.build();
        // Plain assignment replaces any flags the builder set, leaving only auto-cancel, so the
        // notification goes away when tapped.
        sysNofity.flags = Notification.FLAG_AUTO_CANCEL;
        // Only the default sound is used; vibration and lights are not added here.
        sysNofity.defaults = Notification.DEFAULT_SOUND;
        // Reposting with the same id replaces the notification already shown for that target.
        mNotificationManager.notify(noticeId, sysNofity);
    }

    private int generateNotificationId() {
        int noticeId;
        // Without a target id, the push SDK's notify id is used, so such notices are never merged
        // by target.
        if (msgId == null || msgId.length() == 0) {
            noticeId = mPushMsg.getNotifyId();
        } else {
            // 根据通知的相关ID生成, 同一类ID会被覆盖
            // 提取msgId的二进制数据
            int masCount = 8;
            if (msgId.length() < 8) {
                masCount = msgId.length();
            }

            int count  = 6;
            // Takes at most six sample characters, fewer if msgId is shorter than six; index
            // spaces the samples evenly along the string.
            count = (count > 0 && count <= masCount) ? count : masCount;
            int index = msgId.length() / Math.max(count - 1, 1);

            char[] cArray = new char[count];
            for (int i = 0; i < count; i++) {
                // Math.min keeps the last sample inside the string. For example, "abcdefghij"
                // (length 10) gives index 2 and samples a, c, e, g, i, and then j instead of
                // position 10.
                cArray[i] = msgId.charAt(Math.min(index * i, msgId.length() - 1));
            }
            int origVal = 0;
            // The shifts spread the samples over the low 29 bits. For "abc": count 3, shift 10, so
            // 97 + (98<<10) + (99<<20) = 103909473.
            int shift   = 21 / Math.max(count - 1, 1);  // 为左移的长度, 高3位消息类型
            for (int i = 0; i < count; i++) {
                origVal += (cArray[i] << (shift * i));
            }
            // Shifting msgKey left 29 places fills the top three bits, and only its low three bits
            // survive in an int. With key 2 the "abc" value becomes 103909473 | 1073741824 =
            // 1177651297.
            noticeId = origVal | (this.msgKey << 29); // 与msgKey按位或
        }

        return noticeId;
    }

    private Bitmap getNotificationBitmap() {
        // 从db中获取head url, 再下载
        Bitmap bitmap = null;
        // Only chat messages try for a sender avatar; every other key uses the app logo.
        if (msgKey == 16) {
            JWDBHelper jwdbHelper = JWDBHelper.shareDBHelper();
            if (jwdbHelper != null) {
                String bareJID = this.msgId + "@" + Config.IM_DOMAIN;
                ContentValues contentValues = jwdbHelper.getContact(bareJID);
                if (contentValues != null) {
                    String avatar = contentValues.getAsString("ContactAvatar");
                    if (avatar != null && avatar.length() > 0) {
                        // The avatar URL is read from the contact row and turned into a bitmap by
                        // the data helper; a null result falls back to the logo below.
                        bitmap = JWDataHelper.shareDataHelper().getImageBitmap(0, avatar);
                    }
                }
            }
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notice_logo_52);
            }
        } else {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.notice_logo_52);
        }
        return bitmap;
    }

    private void handleNoticeMessageOnClick() {
        String passwd = Preferences.getString(Preferences.KEY.PASSWORD, "");
        if (passwd.length() == 0) {
            // 如果用户未登录, 重启程序并进行登录(LoginActivity)
            Intent intent  = new Intent(mContext, LoginActivity.class);
            ComponentName cn = intent.getComponent();
            // makeRestartActivityTask clears the existing task and makes the login screen its
            // root, so back cannot return to screens that require a login.
            intent = Intent.makeRestartActivityTask(cn);
            mContext.startActivity(intent);
        } else {
            generateIntentForMsgKey();
            if (mIntent != null) {
                // 将消息显示在界面上
                mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(mIntent);

                // 标记通知已读
                if (msgNoticeId != null && msgNoticeId.length() > 0) {
                    // Marks the notice read only after its target screen has been launched.
                    String url = "/api2/notice/read?id=" + msgNoticeId;
                    JWDataHelper.shareDataHelper().putJWData(url, null, null, null, null);
                }
            }
        }
    }

    private void generateIntentForMsgKey() {
        Intent nextIntent = null;

        // Built for every key but used only by 16 to 19; if msgId is null it becomes "null@" plus
        // the domain.
        String bareJID = this.msgId + "@" + Config.IM_DOMAIN;
        switch (msgKey) {
            case 1:
                nextIntent = new Intent(mContext, PersonHomeActivity.class);
                nextIntent.putExtra(PersonHomeActivity.UID, this.msgId);
                break;

            case 2:
                nextIntent = new Intent(mContext, SnsDetailActivity.class);
                nextIntent.putExtra("app_id", this.msgId);
                nextIntent.putExtra("DomainID", this.msgArg);
                break;
            case 3:
                nextIntent = new Intent(mContext, FileActivity2.class);
                nextIntent.putExtra("file_root_type", 6);
                nextIntent.putExtra("app_id", this.msgId);
                break;
            case 4: // 工作圈文件评论
                nextIntent = new Intent(mContext, SnsFileComment.class);
                nextIntent.putExtra("app_id", this.msgId);
                nextIntent.putExtra("DomainID", this.msgArg);
                break;
            case 6:     // 圈子消息
                nextIntent = new Intent(mContext, GroupDetailActivity3.class);
                nextIntent.putExtra("app_id", this.msgId);
                nextIntent.putExtra("DomainID", this.msgArg);
                break;
            case 7:
                nextIntent = new Intent(mContext, TaskDetailActivity.class);
                nextIntent.putExtra("app_id", this.msgId);
                break;
            case 15:
                nextIntent = new Intent(mContext, MailActivity.class);
                nextIntent.putExtra("app_id", this.msgId);
                break;

            case 16: // 聊天消息
                JWDBHelper jwdbHelper = JWDBHelper.shareDBHelper();
                if (jwdbHelper != null) {
                    // The full contact row is passed to the chat screen, which needs a known
                    // contact.
                    ContentValues contentValues = jwdbHelper.getContact(bareJID);
                    if (contentValues != null) {
                        nextIntent = new Intent(mContext, ChatActivity.class);
                        nextIntent.putExtra("ChatContact", contentValues);
                    }
                }
                // If no database helper or contact row is found, MainActivity gets the JWID and a
                // push flag instead.
                if (nextIntent == null) {
                    nextIntent = new Intent(mContext, MainActivity.class);
                    nextIntent.putExtra("BareJID", bareJID);
                    nextIntent.putExtra("from_yochat_push", true);
                }
                break;
            case 17: // 视频来电
                nextIntent = new Intent(mContext, VideoChatActivity.class);
                // Calls use the caller's JWID as the room name; key 17 requests video and key 18
                // audio only.
                nextIntent.putExtra("org.appspot.apprtc.ROOMNAME", bareJID);
                nextIntent.putExtra("org.appspot.apprtc.CALLIN", true);
                nextIntent.putExtra("org.appspot.apprtc.AUDIOMODE", false);
                break;
            case 18: // 语音来电
                nextIntent = new Intent(mContext, VideoChatActivity.class);
                nextIntent.putExtra("org.appspot.apprtc.ROOMNAME", bareJID);
                nextIntent.putExtra("org.appspot.apprtc.CALLIN", true);
                nextIntent.putExtra("org.appspot.apprtc.AUDIOMODE", true);
                break;
            case 19: // 多人语音
                nextIntent = new Intent(mContext, VoiceGroupChatActivity.class);
                // Group calls take the room from msgArg and pass the caller's JWID as convener.
                nextIntent.putExtra("org.appspot.apprtc.ROOMNAME", this.msgArg);
                nextIntent.putExtra("org.appspot.apprtc.CALLIN", true);
                nextIntent.putExtra("org.appspot.apprtc.CONVENER", bareJID);
                break;

            case 20:
                nextIntent = new Intent(mContext, CommentEmail.class);
                nextIntent.putExtra("app_id", this.msgId);
                break;
            case 21:
                nextIntent = new Intent(mContext, MailListSecondaryActivity.class);
                nextIntent.putExtra("app_id", this.msgId);
                break;

            case 110: // 切换域
                nextIntent = new Intent(mContext, MainActivity.class);
                // msgArg carries the domain to switch to.
                nextIntent.putExtra("SwitchingDomain", this.msgArg);
                break;

            default:
                // Unknown keys are logged and fall back to the main screen, so a tap still opens
                // the app.
                Lg.w("MyMiPushMessageReceiver/undefined message_key/" + msgKey);
                nextIntent = new Intent(mContext, MainActivity.class);
                break;
        }

        mIntent = nextIntent;
    }

}
