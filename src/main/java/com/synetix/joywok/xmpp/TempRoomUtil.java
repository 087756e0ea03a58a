/*
 * Creates a new group chat room and returns its row fields for the caller to store. The room gets
 * a random name and is set to persistent, members-only and unmoderated. Every listed user is made
 * an owner and invited, and the room is added to the roster. When asked, a status-110 creation
 * notice is sent, after a copy is saved to the local database. The returned ContentValues carries
 * BareJID, ContactAvatar and ContactName, or is null if any step throws.
 */
package com.synetix.joywok.xmpp;

import android.content.ContentValues;
import android.content.Context;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.StatusExtension;

import java.util.ArrayList;
import java.util.UUID;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;

public class TempRoomUtil {

    /**
     * Createroom
     */
    public static ContentValues createRoom(Context context, ArrayList<JMUser> users, XmppBindHelper xmppBindHelper, boolean sendRemindMsg) {
        ContentValues c = new ContentValues();
        //创建一个UUID,去掉"-"
        String chatID = UUID.randomUUID().toString().toLowerCase();
        // A lower-case UUID without hyphens gives a 32-character hex local part for the room JID.
        chatID = chatID.replace("-", "");
        String groupJID = chatID + "@" + Config.IM_CONFERENCE;
        c.put("BareJID", groupJID);
        MultiUserChat chat = xmppBindHelper.getMultiUserChat(groupJID);

        try {
            JMUser self = JWDataHelper.shareDataHelper().getUser();
            // The room must be created, with the current user's id as nickname, before its
            // configuration form can be fetched and answered.
            chat.create(self.id);
            Form form = chat.getConfigurationForm();
            Form answerForm = form.createAnswerForm();
            answerForm.setAnswer("muc#roomconfig_allowinvites", true);
            answerForm.setAnswer("muc#roomconfig_persistentroom", true);
            answerForm.setAnswer("muc#roomconfig_moderatedroom", false);
            // The room description stores the creator's id.
            answerForm.setAnswer("muc#roomconfig_roomdesc", self.id);
            answerForm.setAnswer("muc#roomconfig_membersonly", true);
            chat.sendConfigurationForm(answerForm);
            int i = 0;
            String nickname = "";
            ArrayList<String> jids = new ArrayList<String>();
            String userList = "";
            String pc = "";
            for (JMUser user : users) {
                String jid = XmppUtil.getJIDFromUid(user.id);
                jids.add(jid);
                // The display name joins only the first three names with "、", while userList holds
                // them all. For users A, B, C and D this gives "A、B、C" and "A、B、C、D". pc joins all
                // the JIDs with spaces.
                if (i < 3) {
                    if (nickname.equals("")) {
                        nickname = user.name;
                    } else {
                        nickname = nickname + "、" + user.name;
                    }
                }
                if (userList.equals("")) {
                    userList = user.name;
                } else {
                    userList = userList + "、" + user.name;
                }
                if (pc.equals("")) {
                    pc = jid;
                } else {
                    pc = pc + " " + jid;
                }
                i++;
            }
            // Ownership is granted before the invitations go out, so every invitee, not just the
            // creator, owns the room.
            chat.grantOwnership(jids);
            for (String id : jids) {
                chat.invite(id, null);
            }
            //添加好友
            Roster roster = xmppBindHelper.getRoster();
            roster.createEntry(groupJID, nickname, null);
            c.put("ContactAvatar", pc);
            c.put("ContactName", nickname);
            JWDBHelper.shareDBHelper().setGroupChatName(nickname);
            // 通过Message发送创建群组的状态提醒
            if (sendRemindMsg) {
                Message message = chat.createMessage();
                // The space-separated JID list goes out as the status text under code 110.
                StatusExtension set = new StatusExtension(pc, 110, null);
                String format = context.getResources().getString(R.string.chat_group_chat_create);
                message.setBody(String.format(format, self.name, userList));

                message.addExtension(set);
                // The message is stored locally as outgoing type 0 before it is sent, so it is
                // recorded even if sending then throws.
                saveOutgoingMessageToDb(0, message, xmppBindHelper);
                chat.sendMessage(message);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including one after the room already exists, returns null, so callers
            // must check for null before using the result.
            c = null;
        }

        return c;
    }

    /**
     * @Description: 保存发送消息
     */
    private static long saveOutgoingMessageToDb(int type, Message message, XmppBindHelper xmppBindHelper) {
        return JWDBHelper.shareDBHelper().addMessage(1, type, message, xmppBindHelper.getXmppConnection());
    }
}
