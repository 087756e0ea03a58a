/*
 * Maps the call status codes carried by a StatusExtension to their local effects. Code 120
 * notifies an open voice call screen. Codes 121 to 123 replace the message body with localised
 * cancel, reject or duration text, then notify the open video or group voice screen. All other
 * codes do nothing, and the method always returns true, so the message is always stored.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.synetix.joywok.R;
import com.synetix.joywok.yochat.StatusExtension;
import com.synetix.joywok.yochat.VideoChatActivity;
import com.synetix.joywok.yochat.VoiceChatActivity;
import com.synetix.joywok.yochat.VoiceGroupChatActivity;

import java.util.Set;

import org.jivesoftware.smack.packet.Message;

/**
 * 实现<c>StatusExtension</c>消息处理
 */
public class StatusExtensionHandler {

    private Context mContext = null;

    public StatusExtensionHandler(Context context) {
        mContext = context;
    }


    /**
     * 处理<c>StatusExtension</c>消息,返回false表示不保存该消息到本地数据库
     */
    public boolean handlerExtension(Message message, StatusExtension extension, String jid) {
        boolean result = true;
        int code = extension.getCode();
        switch (code) {
            // Code 120 reaches the screen only when VoiceChatActivity is in a call; the message
            // body is left untouched.
            case 120:
                if (VoiceChatActivity.inChat()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.putExtra("VideoChatEndCode", code);
                    broadcastIntent.putExtra("org.appspot.apprtc.ROOMNAME", jid);
                    broadcastIntent.setAction("com.synetix.joywok.VIDEOCHAT");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
                }
                break;
            case 121:
            case 122:
            case 123:
                String msgtxt = null;
                if (code == 121) {
                    msgtxt = mContext.getResources().getString(R.string.video_cancel);
                } else if (code == 122) {
                    msgtxt = mContext.getResources().getString(R.string.video_reject);
                } else if (code == 123) {
                    int duration = extension.getDuration();
                    if (duration == 0) {
                        // A zero duration in the extension falls back to the duration tracked by
                        // VideoChatActivity.
                        duration = VideoChatActivity.callDuration;
                    }
                    // Converts seconds to minutes and seconds. For example, 125 gives m=2 and s=5,
                    // shown as " 02:05" after the duration label.
                    int m = duration / 60;
                    int s = duration % 60;
                    String durationFormat = " %02d:%02d";
                    String durationString = String.format(durationFormat, m, s);
                    msgtxt = mContext.getResources().getString(R.string.video_duration) + durationString;
                }
                // Every existing body is removed first, so the stored message holds only the
                // localised status text.
                Set<Message.Body> messageBodyList = message.getBodies();
                for (Message.Body body : messageBodyList) {
                    message.removeBody(body);
                }
                message.setBody(msgtxt);
                // The video screen takes priority; the group voice screen, on the VOICEGROUPCHAT
                // action, is told only when no video call is active.
                if (VideoChatActivity.inChat()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.putExtra("VideoChatEndCode", code);
                    broadcastIntent.putExtra("org.appspot.apprtc.ROOMNAME", jid);
                    broadcastIntent.setAction("com.synetix.joywok.VIDEOCHAT");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
                } else {
                    if (VoiceGroupChatActivity.inChat()) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.putExtra("VideoChatEndCode", code);
                        broadcastIntent.putExtra("org.appspot.apprtc.ROOMNAME", jid);
                        broadcastIntent.setAction("com.synetix.joywok.VOICEGROUPCHAT");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
                    }
                }
                break;
            default:
                break;
        }
        return result;
    }
}
