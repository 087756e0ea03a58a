/*
 * Builds Smack Message stanzas for chat. Each builder picks the groupchat or chat type depending
 * on whether JWChatTool treats the recipient JID as a group, then sets a localized placeholder
 * body. For rich content it attaches a JsonExtension whose JSON comes from one of the format
 * templates or from Gson serialization of an attachment. The image and location builders read only
 * the bounds of a local image file to fill in width and height.
 */
package com.synetix.joywok.xmpp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGeography;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.JsonExtension;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;

/**
 * xmpp message生成工具
 */
public class XmppMessageMaker {
    /**
     * Placeholders in order: width, height, url, file_type, id, created_at, allow_download.
     */
    private static final String IMAGE_JSON = "{\"type\":\"file\", \"file\":{\"preview\":{\"width\":%d, \"height\":%d, \"url\":" +
            "\"%s\"}, \"file_type\":\"%s\", \"id\":\"%s\",\"created_at\":\"%d\",\"allow_download\":%d}}";
    /**
     * Placeholders in order: aac, mp3, audio_time as an integer, file_type, id.
     */
    private static final String AUDIO_JSON = "{\"type\":\"file\", \"file\":{\"aac\":\"%s\", \"mp3\":\"%s\", \"audio_time\":%d" +
            ", \"file_type\":\"%s\", \"id\":\"%s\"}}";
    /**
     * Placeholders for the preview (width, height, url, file_type, id), then latitude, longitude,
     * name and address.
     */
    private static final String LOCATION_JSON = "{\"type\":\"geo\", \"geo\":{\"location\":{\"preview\":{\"width\":%d, " +
            "\"height\":%d, \"url\":" +
            "\"%s\"}, \"file_type\":\"%s\", \"id\":\"%s\"}, \"share_geo\":{\"latitude\":%f, \"longitude\":%f, " +
            "\"name\":\"%s\", \"address\":\"%s\"}}}";
    /**
     * Same geo shape as LOCATION_JSON, but location takes a ready-made JSON object such as a
     * serialized attachment.
     */
    private static final String LOCATION_JSON_ATTACHMENT = "{\"type\":\"geo\", \"geo\":{\"location\":%s, " +
            "\"share_geo\":{\"latitude\":%f, \"longitude\":%f, \"name\":\"%s\", \"address\":\"%s\"}}}";

    /**
     * Placeholders: id, url, subject, logo; uploadStatus is fixed.
     */
    private static final String LINK_JSON = "{\"type\":\"link\",\"link\":{\"url\":{\"id\":\"%s\",\"url\":\"%s\"}," +
            "\"subject\":\"%s\",\"logo\":\"%s\",\"uploadStatus\":\"unavailable\"}}";

    /*生成文本消息*/
    public static Message makeMessage(String msg, String chatWithId) {
        Message message ;
        // Groupchat for group JIDs, chat otherwise; every builder below repeats the same choice.
        if (JWChatTool.isGroupChatJID(chatWithId)){
            message = new Message(chatWithId , Message.Type.groupchat);
        } else{
            message = new Message(chatWithId , Message.Type.chat);
        }
        message.setBody(msg);
        return message;
    }

    /*生成附件消息*/
    public static Message makeMessage(Context ctx, JMGeography dataGeo,
                                      JMAttachment file, String chatWithId) {
        Resources res = ctx.getResources();
        Message message;
        if (JWChatTool.isGroupChatJID(chatWithId)){
            message = new Message(chatWithId , Message.Type.groupchat);
        } else{
            message = new Message(chatWithId , Message.Type.chat);
        }

         /*位置*/
        if (dataGeo != null) {
            message.setBody(res.getString(R.string.chat_location_message));
            Gson gson = GsonHelper.gsonInstance();
            String localLocationStr = gson.toJson(file);
            // Locale.US makes %f use a dot as the decimal separator; %f prints six decimals, so
            // 31.5 becomes 31.500000 rather than 31,500000 under a comma locale.
            String geoMessageContent = String.format(Locale.US, LOCATION_JSON_ATTACHMENT, localLocationStr,
                    dataGeo.latitude, dataGeo.longitude, dataGeo.name, dataGeo.address);
            JsonExtension jsonExt = new JsonExtension(geoMessageContent);
            message.addExtension(jsonExt);
            /*音频*/
        } else if (file.getFile_type_enum() == 2) {
            message.setBody(res.getString(R.string.chat_audio_message));
            String msgContent = String.format(AUDIO_JSON, file.aac,
                    file.mp3, (int) file.audio_time, "jw_n_audio", file.id);
            JsonExtension jsonExtension = new JsonExtension(msgContent);
            message.addExtension(jsonExtension);
            /*图片*/
        } else if (file.getFile_type_enum() == 0){
            String filejson = GsonHelper.gsonInstance().toJson(file);
            String newImageJson = "{\"type\":\"file\", \"file\":" + filejson + "}";
            message.setBody(res.getString(R.string.chat_image_message));

            JsonExtension jsonExtension = new JsonExtension(newImageJson);
            message.addExtension(jsonExtension);
        }
        return message;
    }

    public static Message makeLinkMessage(Context ctx,JMLink link,String chatWithId){
        Message message;
        if(JWChatTool.isGroupChatJID(chatWithId)){
            message = new Message(chatWithId, Message.Type.groupchat);
        }
        else{
            message = new Message(chatWithId, Message.Type.chat);
        }
        Resources res = ctx.getResources();
        message.setBody(res.getString(R.string.chat_link_chat));
        String url = link.url.url;
        // The link URL also serves as its id.
        String id = url;
        String content = String.format(LINK_JSON,id,url,link.subject,link.logo);
        message.addExtension(new JsonExtension(content));
        return message;
    }

    public static Message makeLocationMessage(Context ctx, String preView, JMGeography dataGeo, String chatWithId) {
        Message message;
        if (JWChatTool.isGroupChatJID(chatWithId))
            message = new Message(chatWithId, Message.Type.groupchat);
        else
            message = new Message(chatWithId, Message.Type.chat);
        Resources res = ctx.getResources();
        message.setBody(res.getString(R.string.chat_location_message));

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        String previewPath = preView;
        BitmapFactory.decodeFile(previewPath.substring(7), opts);
        // The id receives the current Date's toString text, not an id from the server.
        String content = String.format(Locale.US, LOCATION_JSON, opts.outWidth, opts.outHeight, preView,
                "jw_n_image", (new Date()).toString(), dataGeo.latitude, dataGeo.longitude,
                dataGeo.name, dataGeo.address);
        JsonExtension ext = new JsonExtension(content);
        message.addExtension(ext);
        return message;
    }

    public static Message makeAudioMessage(Context ctx, String audio, int time, String chatWithId) {
        Message message;
        if (JWChatTool.isGroupChatJID(chatWithId))
            message = new Message(chatWithId, Message.Type.groupchat);
        else
            message = new Message(chatWithId, Message.Type.chat);
        Resources res = ctx.getResources();
        message.setBody(res.getString(R.string.chat_audio_message));

        // mp3 is left empty, time fills audio_time, and the id is the current Date text.
        String content = String.format(AUDIO_JSON, audio, "", time, "jw_n_audio",
                (new Date()).toString());
        JsonExtension ext = new JsonExtension(content);
        message.addExtension(ext);
        return message;
    }

    public static Message makeImageMessage(Context ctx, String preImage, String chatWithId) {
        Message message ;
        if (JWChatTool.isGroupChatJID(chatWithId)){
            message = new Message(chatWithId , Message.Type.groupchat);
        } else{
            message = new Message(chatWithId , Message.Type.chat);
        }

        Resources res = ctx.getResources();
        message.setBody(res.getString(R.string.chat_image_message));

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        String previewPath = preImage;
        if (preImage.indexOf("file://") == 0)
            previewPath = preImage.substring(7);
        BitmapFactory.decodeFile(previewPath, opts);
        // The id gets the Date text, created_at is 0 and allow_download is 1.
        String filejson = String.format(IMAGE_JSON, opts.outWidth, opts.outHeight, preImage,
                "jw_n_image", (new Date()).toString(), 0, 1);

        JsonExtension jsonExtension = new JsonExtension(filejson);
        message.addExtension(jsonExtension);
        return message;
    }


    /**
     * 转发云盘文件
     */
    public static Message makeCloudFileMessage(Context ctx,final JMAttachment file,final String chatWithId){
        Message message ;
        if (JWChatTool.isGroupChatJID(chatWithId)){
            message = new Message(chatWithId , Message.Type.groupchat);
        } else{
            message = new Message(chatWithId , Message.Type.chat);
        }

        // The label defaults to image. Type 3 chooses video, types 1 and 41 choose file, and any
        // other type except 2 keeps the image label.
        int stringStringId = R.string.chat_image_message;
        int type = file.getFile_type_enum();
        if (type == 3) {
            stringStringId = R.string.chat_video_message;
        }
        if(type==1||type==41){
            stringStringId = R.string.chat_file_message;
        }
        // 音频 不需要转发
        if (type == 2)
        {
            return null;
        }

        Resources res = ctx.getResources();
        message.setBody(res.getString(stringStringId));
        // These assignments change the caller's JMAttachment in place, so it stays modified after
        // the call returns.
        file.app_type = "jw_app_joychat";
        file.allow_download = 1;
        // Divides by 1000, e.g. 5000 becomes 5; a second call on the same object divides again.
        file.setCreated_at(file.getCreated_at()/1000);
        file.trans_flag = -512;
        file.description = "";
        file.folder_name = "";
        // The user field is optional; when present, its type_enum is set to 1 before
        // serialization.
        if(file.user!=null){
            file.user.setType_enum(1);
        }
        String filejson = GsonHelper.gsonInstance().toJson(file);
        // Uses the same {"type":"file","file":...} envelope as the image branch of the attachment
        // makeMessage.
        String newFileJson= "{\"type\":\"file\", \"file\":"+ filejson+ "}";
        JsonExtension jsonExtension = new JsonExtension(newFileJson);
        message.addExtension(jsonExtension);
        return message;
    }
}
