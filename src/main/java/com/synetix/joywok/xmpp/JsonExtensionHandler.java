/*
 * Reads the JSON carried by a JsonExtension, picks a handler from its "type" key and lets that
 * handler classify or act on the XMPP message. The handlers record their results in the activity
 * type, the message type and the parsed notification, which start from the constructor values.
 * Callers read them through the getters after handlerExtension returns. The boolean result decides
 * persistence: false means the message is not stored in the local database, and true, the default,
 * means it is. Video chat payloads can also start a call screen or send a local broadcast to one
 * already open.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMNotification;
import com.synetix.joywok.data.JMVideoChat;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.JsonExtension;
import com.synetix.joywok.yochat.VideoChatActivity;
import com.synetix.joywok.yochat.VoiceChatActivity;
import com.synetix.joywok.yochat.VoiceGroupChatActivity;
import com.google.gson.Gson;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实现<c>JsonExtension</c>消息处理
 */
public class JsonExtensionHandler {

    /**
     * Only the video chat handler uses this context, to start activities and send local
     * broadcasts, so it can be any Context, not only an Activity.
     */
    private Context mContext = null;
    private int mActivityType = -1;
    private int mMessageType = -1;
    /**
     * Stays null until a "notication" payload is parsed, and keeps its value between calls on the
     * same handler.
     */
    private JMNotification mJMNotification = null;

    public JsonExtensionHandler(Context context, int activityType, int messageType) {
        mContext = context;
        mActivityType = activityType;
        mMessageType = messageType;
    }

    public int getActivityType() {
        return mActivityType;
    }

    public int getMessageType() {
        return mMessageType;
    }

    public JMNotification getJMNotification() {
        return mJMNotification;
    }

    /**
     * 处理<c>JsonExtension</c>消息,返回false表示不保存该消息到本地数据库
     */
    public boolean handlerExtension(Message message, JsonExtension extension) {
        // A JSONException, thrown for a missing "type" key or a missing nested object, leaves this
        // at true, so a malformed payload is still stored.
        boolean result = true;
        String jsonString = extension.getJson();
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(jsonString);
            String type = jsonObj.getString("type");
            if (type != null) {
                // The payload sits under a key equal to the type value, as in
                // {"type":"geo","geo":{...}}; getJSONObject throws if that key is missing.
                JSONObject typeObj = jsonObj.getJSONObject(type);
                // Type names are compared without regard to case, and an unrecognised type matches
                // no branch, leaving result true and the type fields unchanged.
                if (type.equalsIgnoreCase("pubsub") || type.equalsIgnoreCase("app")) {//资讯、动态
                    result = handleByType_pubsub_app(type, message, typeObj);
                } else if (type.equalsIgnoreCase("notice")) {//通知
                    result = handleByType_notice(typeObj);
                } else if (type.equalsIgnoreCase("notication")) {//reminder
                    result = handleByType_notication(typeObj);
                } else if (type.equalsIgnoreCase("file")) { //file(图片显示和file显示区别)
                    result = handleByType_file(typeObj);
                } else if (type.equalsIgnoreCase("geo")) {//位置
                    result = handleByType_geo(typeObj);
                } else if (type.equalsIgnoreCase("videochat")) {// 视频聊天
                    result = handleByType_videochat(message, typeObj);
                } else if (type.equalsIgnoreCase("link")) {// 微页面卡片消息
                    result = handleByType_link(typeObj);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 处理type=pubsub or type=app消息
     *
     * @param type    类型pubsub or type=app
     * @param appJSON 消息变量数据源
     */
    private boolean handleByType_pubsub_app(String type, Message message, JSONObject appJSON) {
        // Only messages whose sender domain equals Config.IM_APP are rewritten; messages from any
        // other domain pass through unchanged and are stored.
        String jid = message.getFrom();
        boolean result = true;
        String domain = JWChatTool.getDomainFromJID(jid);
        String requireddomain = Config.IM_APP;
        if (domain.equalsIgnoreCase(requireddomain)) {
            //换域名：发送者ID.应用域名
            String newDomain = requireddomain;
            String senderID = JWChatTool.getUserFromJID(jid);
            newDomain = senderID + "." + newDomain;
            String id = appJSON.optString("id").toLowerCase();
            message.setFrom(id + "@" + newDomain);

            //更新消息类型
            if (type.equalsIgnoreCase("pubsub")) {
                // Activity type 3 marks pubsub and 4 marks app, and both set message type 3 and
                // skip storage.
                mActivityType = 3;
            } else {
                mActivityType = 4;
            }
            mMessageType = 3;
            result = false;
        }
        return result;
    }


    /**
     * 处理type=notice消息
     *
     * @param noticeJSON 消息变量数据源
     */
    private boolean handleByType_notice(JSONObject noticeJSON) {
        String app_type = noticeJSON.optString("app_type");
        // Both paths return true, so notices are always stored whatever their app_type.
        if (app_type.equalsIgnoreCase("jw_n_subscribe")) {

            return true;
        }
        return true;
    }

    /**
     * 处理type=notication消息
     *
     * @param noticationJSON 消息变量数据源
     */
    private boolean handleByType_notication(JSONObject noticationJSON) {
        Gson gson = GsonHelper.gsonInstance();
        mJMNotification = gson.fromJson(noticationJSON.toString(), JMNotification.class);
        // Returns false once Gson yields a notification object, which callers then fetch with
        // getJMNotification, and true when parsing gives null.
        return mJMNotification == null ? true : false;
    }

    /**
     * 处理type=file消息
     *
     * @param fileJSON 消息变量数据源
     */
    private boolean handleByType_file(JSONObject fileJSON) {
        boolean result = true;
        if (fileJSON != null) {
            Gson gson = GsonHelper.gsonInstance();
            // The JSON passes through JMAttachment.replaseJson before Gson maps it, so the mapping
            // uses the rewritten string.
            String json = JMAttachment.replaseJson(fileJSON.toString());
            JMAttachment file = gson.fromJson(json, JMAttachment.class);
            // Type 2 sets message type 2; types 0, 1 and 41 set message type 1. Both cases skip
            // storage, and any other value leaves the message stored with its type unchanged.
            if (file.getFile_type_enum() == 2) {
                mMessageType = 2;
                result = false;
            }
            final int fileType = file.getFile_type_enum();
            if (fileType == 0 || fileType == 1 || fileType == 41) {
                mMessageType = 1;
                result = false;
            }
        }
        return result;
    }

    /**
     * 处理type=geo消息
     *
     * @param geoJSON 消息变量数据源
     */
    private boolean handleByType_geo(JSONObject geoJSON) {
        mMessageType = 5;
        return false;
    }

    /**
     * 处理type=videochat消息
     *
     * @param videochatJSON 消息变量数据源
     */
    private boolean handleByType_videochat(Message message, JSONObject videochatJSON) {
        boolean result = true;
        if (videochatJSON != null) {
            // Messages with a delay element in urn:xmpp:delay were delivered late, for example
            // after being held offline, so they ring nothing and are stored as normal.
            if (!message.hasExtension("delay", "urn:xmpp:delay")) {    //  延时推送的消息不做任何处理
                Gson gson = GsonHelper.gsonInstance();
                JMVideoChat jmVideoChat = gson.fromJson(videochatJSON.toString(), JMVideoChat.class);
                // Returns false only when Gson produces no object; every other path, including
                // actions that match no branch, returns true.
                if (jmVideoChat == null) {
                    result = false;
                } else {
                    String jid = message.getFrom();
                    // A new call screen opens only when neither the video nor the single voice
                    // screen is in a call; otherwise the invite goes by broadcast to the open
                    // screen.
                    if (!VideoChatActivity.inChat() && !VoiceChatActivity.inChat()) {
                        if (jmVideoChat.action.equalsIgnoreCase("audioinvite")) {//语音聊天
                            // A non-empty roomid marks a multi-party voice call, and the sender's
                            // user part is passed as the convener.
                            if (jmVideoChat.roomid != null && jmVideoChat.roomid.length() > 0) { //多方语音聊天
                                Intent intent = new Intent(mContext, VoiceGroupChatActivity.class);
                                intent.putExtra("org.appspot.apprtc.ROOMNAME", jmVideoChat.roomid);
                                intent.putExtra("org.appspot.apprtc.CALLIN", true);
                                intent.putExtra("org.appspot.apprtc.CONVENER", JWChatTool.getUserFromJID(message.getFrom()));
                                // FLAG_ACTIVITY_NEW_TASK is needed because Android requires it to
                                // start an activity from a context that is not an Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                                Log.i("XMPP", "StartGroupVoice!");
                            } else { //视频或单方语音聊天
                                Intent intent = new Intent(mContext, VideoChatActivity.class);
                                intent.putExtra("org.appspot.apprtc.ROOMNAME", jid);
                                intent.putExtra("org.appspot.apprtc.CALLIN", true);
                                if (jmVideoChat.action.equalsIgnoreCase("audioinvite")) {
                                    // Marks a one-to-one voice call, so VideoChatActivity handles
                                    // both video and audio-only calls.
                                    intent.putExtra("org.appspot.apprtc.AUDIOMODE", true);
                                }
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        } else if (jmVideoChat.action.equalsIgnoreCase("invite")) { //视频聊天
                            Intent intent = new Intent(mContext, VideoChatActivity.class);
                            intent.putExtra("org.appspot.apprtc.ROOMNAME", jid);
                            intent.putExtra("org.appspot.apprtc.CALLIN", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        }
                    } else {
                        // The broadcast carries the parsed JMVideoChat and the sender JID, under
                        // the same VIDEOCHAT action that StatusExtensionHandler uses for call-end
                        // codes.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.putExtra("VideoChatMessage", jmVideoChat);
                        broadcastIntent.putExtra("org.appspot.apprtc.ROOMNAME", jid);
                        broadcastIntent.setAction("com.synetix.joywok.VIDEOCHAT");
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 处理type=link消息
     *
     * @param linkJSON 消息变量数据源
     */
    private boolean handleByType_link(JSONObject linkJSON) {
        // Link cards get message type 6 and, like geo messages with type 5, skip storage.
        mMessageType = 6;
        return false;
    }
}
