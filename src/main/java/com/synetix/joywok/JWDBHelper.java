package com.synetix.joywok;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.JsonExtension;
import com.synetix.joywok.yochat.MUCGroupInfo;
import com.synetix.joywok.yochat.StatusExtension;
import com.google.gson.Gson;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;
import org.json.JSONObject;

public class JWDBHelper extends SQLiteOpenHelper {

    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_FILE = 1;
    public static final int MESSAGE_TYPE_AUDIO = 2;
    public static final int MESSAGE_TYPE_PUB = 3;
    public static final int MESSAGE_TYPE_NOTIFICATION = 4;
    public static final int MESSAGE_TYPE_LOCATION = 5;
    public static final int MESSAGE_TYPE_LINK = 6;

    private static ArrayList<ContentValues> mContactList;
    private static JWDBHelper dbHelper = null;
    public static String BROADCAST_UPDATE_MESSAGE = "com.synetix.joywok.yochat.UPDATE_MESSAGE";
    public static String BROADCAST_UPDATE_CONTACT = "com.synetix.joywok.yochat.UPDATE_CONTACT";

    public String mActiveChat;
    private String mGroupChatName;

    private int mContactUpdateLevel = 0;

    public static final String CONTACT_TABLE = "YoChatContact";
    public static final String CONTACT_ID = "ContactID";
    public static final String CONTACT_NAME = "ContactName";
    public static final String CONTACT_AVATAR = "ContactAvatar";
    public static final String CONTACT_BARE_JID = "BareJID";
    public static final String CONTACT_SHOWNAME = "ContactShowName";
    public static final String CONTACT_DISABLE_NOTI = "ContactDisableNoti";
    public static final String CONTACT_PRIORITY = "ContactPriority";
    public static final String CONTACT_TYPE = "ContactType";
    public static final String CONTACT_BACKGROUNP = "ContactBackground";

    public static final String MESSAGE_TABLE = "YoChatMessage";
    public static final String MESSAGE_ID = "MessageID";
    public static final String MESSAGE_PACKET = "MessagePacket";
    public static final String MESSAGE_FROM_JID = "MessageFromJID";
    public static final String MESSAGE_TYPE = "MessageType";
    public static final String MESSAGE_READFLAG = "ReadFlag";
    public static final String MESSAGE_STATE = "MessageState";

    public static final String MESSAGE_BODY = "MessageBody";
    public static final String MESSAGE_IS_OUTGOING = "IsOutgoing";
    public static final String MESSAGE_TIMESTAMP = "Timestamp";
    public static final String CONTACT_MESSAGE_BODY = "MessageBody";
    public static final String CONTACT_IS_OUTGOING = "IsOutgoing";
    public static final String CONTACT_TIMESTAMP = "Timestamp";
    public static final String CONTACT_UNREAD_COUNT = "UnreadCount";
    public static final String CONTACT_DRAFT = "ContactDraft";

    private static final String DATABASE_NAME = "Joywok.db";
    private static final int DATABASE_VERSION = 2;

    private Context mAppContext;

    int number;

    private ArrayList<ContentValues> mucContactList = new ArrayList<ContentValues>();
    private int msgType = MESSAGE_TYPE_TEXT;

    public static void initDBHelper(Context appContext) {
        if (dbHelper == null) {
            dbHelper = new JWDBHelper(appContext, DATABASE_NAME, null, DATABASE_VERSION);
            dbHelper.getContacts();
        }
    }

    public static JWDBHelper shareDBHelper() {
        return dbHelper;
    }

    public JWDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.mAppContext = context;
    }

    public ArrayList<ContentValues> getContactList() {
        return this.mContactList;
    }

    public ArrayList<ContentValues> getContactListCopy() {
        return new ArrayList<ContentValues>(this.mContactList);
    }

    public int getTotalUnread() {
        int unRead = 0;
        try {
            if (mContactList != null) {
                final List<ContentValues> clist = new ArrayList<>();
                clist.addAll(mContactList);
                for (final ContentValues c : clist) {
                    unRead += c.getAsInteger(CONTACT_UNREAD_COUNT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return unRead;
    }

    public void setBadgeText(TextView badgeText) {
        int unRead = getTotalUnread();
        unRead = unRead > 99 ? 99 : unRead;
        badgeText.setText(String.valueOf(unRead));
        if (unRead > 0)
            badgeText.setVisibility(View.VISIBLE);
        else
            badgeText.setVisibility(View.GONE);
    }

    public String getActiveChat() {
        return mActiveChat;
    }

    public void setActiveChat(String activeChat) {
        this.mActiveChat = activeChat;
        ContentValues c = getContact(activeChat);
        if (c != null) {
            c.put(CONTACT_UNREAD_COUNT, 0);
            this.updateContactInfo(c, false);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create the messages table
        String messageCreate = "create table YoChatMessage ("
                + MESSAGE_ID + " integer primary key autoincrement, "
                + CONTACT_BARE_JID + " text not null, "
                + MESSAGE_FROM_JID + " text not null, "
                + MESSAGE_PACKET + " text not null, "
                + MESSAGE_IS_OUTGOING + " integer default 1, "
                + MESSAGE_TYPE + " integer default 0, "
                + MESSAGE_BODY + " text not null, "
                + MESSAGE_TIMESTAMP + " integer default 0, "
                + MESSAGE_READFLAG + " integer default 0, "
                + MESSAGE_STATE + " integer default 0"
                + ");";

        String contactCreate = "create table YoChatContact ("
                + CONTACT_ID + " integer primary key autoincrement, "
                + CONTACT_NAME + " text, "
                + CONTACT_AVATAR + " text, "
                + CONTACT_BARE_JID + " text not null, "
                + MESSAGE_FROM_JID + " text not null, "
                + MESSAGE_BODY + " text not null, "
                + MESSAGE_IS_OUTGOING + " integer, "
                + MESSAGE_TIMESTAMP + " integer, "
                + CONTACT_UNREAD_COUNT + " integer, "
                + CONTACT_DISABLE_NOTI + " integer default 0, "
                + CONTACT_PRIORITY + " integer default 0, "
                + CONTACT_TYPE + " integer default 0, "
                + CONTACT_SHOWNAME + " integer default 0, "
                + CONTACT_BACKGROUNP + " text, "
                + CONTACT_DRAFT + " text"
                + ");";

        // System notifications
        String systemNotification = "insert into YoChatContact(" + CONTACT_ID + ", " + CONTACT_BARE_JID + ", " + MESSAGE_FROM_JID
                + ", " + MESSAGE_BODY + ", " + CONTACT_DRAFT + ", " + MESSAGE_IS_OUTGOING + ", " + MESSAGE_TIMESTAMP + ", "
                + CONTACT_UNREAD_COUNT + ", " + CONTACT_NAME + ", " + CONTACT_AVATAR
                + ") values(0, ?, '', '', '', 0, 0, 0, '', '');";

        // Execute the queries
        db.execSQL(messageCreate);
        db.execSQL(contactCreate);
        db.execSQL(systemNotification, new Object[] { Config.IM_SYSTEM });
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE + ";");
        db.execSQL("DROP TABLE IF EXISTS " + CONTACT_TABLE + ";");
        onCreate(db);
    }

    private synchronized ArrayList<ContentValues> getContacts() {
        ArrayList<ContentValues> retVal = new ArrayList<ContentValues>();
        SQLiteDatabase db = this.getReadableDatabase();

        String orderBy = CONTACT_TIMESTAMP + " DESC";

        Cursor cursor = db.query(CONTACT_TABLE, null, null, null, null, null, orderBy, null);

        int keyIndex = cursor.getColumnIndex(CONTACT_BARE_JID);

        while (cursor.moveToNext()) {
            ContentValues map = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, map);
            retVal.add(map);

            String key = cursor.getString(keyIndex);
        }

        this.mContactList = retVal;

        return retVal;
    }

    public int getContactCount() {
        return this.mContactList.size();
    }

    public ContentValues getContact(int position) {
        return this.mContactList.get(position);
    }

    public ContentValues getContact(String bareJID) {
        for (int i = 0; i < this.mContactList.size(); i++) {
            ContentValues rosterEntry = this.mContactList.get(i);
            String entryBareJID = rosterEntry.getAsString(CONTACT_BARE_JID);
            if ((entryBareJID != null) && (entryBareJID.equalsIgnoreCase(bareJID))) {
                return rosterEntry;
            }
        }
        return null;
    }

    public void setGroupChatName(String chatName) {
        this.mGroupChatName = chatName;
    }

    public ContentValues getContactLikeUid(String uid) {
        for (ContentValues c : this.mContactList) {
            String bareJID = c.getAsString(CONTACT_BARE_JID);
            if ((bareJID != null) && (bareJID.startsWith(uid))) {
                return c;
            }
        }

        return null;
    }

    public int getContactUpdateLevel() {
        int ret = this.mContactUpdateLevel;
        this.mContactUpdateLevel = 0;
        return ret;
    }

    public synchronized void updateContactInfo(ContentValues c, boolean sendNotification) {
        if (c != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            String bareJID = c.getAsString(CONTACT_BARE_JID);
            ContentValues contact = getContact(bareJID);
            if (contact != null) {
                contact.putAll(c);
                String whereStr = CONTACT_BARE_JID + " = ?";
                try {
                    db.update(CONTACT_TABLE, contact, whereStr, new String[]{String.valueOf(bareJID)});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                this.mContactUpdateLevel = 1;
                if (sendNotification) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(JWDBHelper.BROADCAST_UPDATE_CONTACT);
                    LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(broadcast);
                }
            }
        }
    }

    public synchronized void updateContact(String bareJID, String messageJID, int isOutgoing, String message, long timestamp) {
        updateContact(bareJID, messageJID, isOutgoing, message, timestamp, null);
    }

    public synchronized void updateContact(String bareJID, String messageJID, int isOutgoing, String message, long timestamp,
            XMPPConnection xmppConnection) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (message != null) {
            ContentValues contentValue = null;
            boolean isNewContact = false;

            contentValue = this.getContact(bareJID);
            Intent i = new Intent();
            // It's a new contact
            int unreadCount = 0;
            if (contentValue == null) {
                isNewContact = true;
                contentValue = new ContentValues();
                unreadCount = isOutgoing == 1 ? 0 : 1;
            } else {
                if ((mActiveChat != null) && (mActiveChat.equalsIgnoreCase(bareJID))) {
                    unreadCount = 0;
                } else {
                    unreadCount = contentValue.getAsInteger(CONTACT_UNREAD_COUNT) + 1;
                }
            }

            contentValue.put(CONTACT_BARE_JID, bareJID);
            contentValue.put(MESSAGE_FROM_JID, messageJID);
            contentValue.put(MESSAGE_IS_OUTGOING, isOutgoing);
            contentValue.put(CONTACT_MESSAGE_BODY, message);
            contentValue.put(CONTACT_TIMESTAMP, timestamp);
            contentValue.put(CONTACT_UNREAD_COUNT, unreadCount);

            boolean isGroupChat = JWChatTool.isGroupChatJID(bareJID);

            if (isNewContact) {
                // Set the DisableNoti
                ContentValues mucCC = this.getMUCContact(bareJID);
                if (mucCC != null) {
                    contentValue.put(CONTACT_DISABLE_NOTI, mucCC.getAsInteger(CONTACT_DISABLE_NOTI));
                } else {
                    contentValue.put(CONTACT_DISABLE_NOTI, 0);
                }

                contentValue.put(CONTACT_AVATAR, "");
                contentValue.put(CONTACT_NAME, "");
                contentValue.put(CONTACT_DRAFT, "");
                final String id = JWChatTool.getUserFromJID(bareJID);
                final JMUser user = JWChatTool.getChatUserFromJidUser(id);
                if (user != null) {
                    contentValue.put(CONTACT_AVATAR, user.avatar.avatar_l);
                    contentValue.put(CONTACT_NAME, user.name);
                } else if (isGroupChat) {
                    contentValue.put(CONTACT_NAME, mAppContext.getResources().getString(R.string.chat_group_chat));
                    if (mGroupChatName != null) {
                        contentValue.put(CONTACT_NAME, mGroupChatName);
                        mGroupChatName = null;
                    } else {
                        if (xmppConnection != null) {
                            initRoom(xmppConnection, contentValue, bareJID);
                            return;
                        }
                    }

                } else if (JWChatTool.getDomainFromJID(bareJID).equalsIgnoreCase(Config.IM_APP_ACCOUNT)) {
                    final JMSubscription app = JWChatTool.getAppFromID(id);
                    if (app != null) {
                        contentValue.put(CONTACT_AVATAR, "/api2" + app.logo);
                        contentValue.put(CONTACT_NAME, app.name);
                    }

                } else if (JWChatTool.getDomainFromJID(bareJID).equalsIgnoreCase(Config.IM_PUBSUB)) {
                    final JMSubscription pub = JWChatTool.getPubFromID(id);
                    if (pub != null) {
                        contentValue.put(CONTACT_AVATAR, "/api2" + pub.logo);
                        contentValue.put(CONTACT_NAME, pub.name);
                    }
                }
                long id2 = db.insert(CONTACT_TABLE, null, contentValue);
                contentValue.put(CONTACT_ID, (int) id2);
                this.mContactList.add(0, contentValue);
                i.setAction(BROADCAST_UPDATE_CONTACT);
                this.mContactUpdateLevel = 2;
            } else {
                String whereStr = CONTACT_BARE_JID + " = ?";
                db.update(CONTACT_TABLE, contentValue, whereStr, new String[]{String.valueOf(bareJID)});

                this.mContactList.remove(contentValue);
                this.mContactList.add(0, contentValue);
                i.setAction(BROADCAST_UPDATE_CONTACT);

                this.mContactUpdateLevel = 1;
            }

            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
        }
    }

    private void initRoom(final XMPPConnection xmppConnection, final ContentValues contentValue, final String bareJID) {
        final MultiUserChat mRoom = MultiUserChatManager.getInstanceFor(xmppConnection).getMultiUserChat(bareJID);
        Thread t = new Thread() {
            public void run() {
                try {
                    mRoom.join(JWDataHelper.shareDataHelper().getUser().id);
                    List<Affiliate> userList = mRoom.getOwners();
                    Form mForm = mRoom.getConfigurationForm();
                    FormField field = mForm.getField("muc#roomconfig_roomname");
                    List<String> values = field.getValues();
                    String name = "";
                    if (values.size() > 0) {
                        name = values.get(0);
                    }
                    if (name.equalsIgnoreCase("")) {
                        name = JWChatTool.ownersTitle(userList);
                    }
                    // Each message of the room that came before the row was made started one of these: one row a room.
                    synchronized (JWDBHelper.this) {
                        if (!name.equalsIgnoreCase("") && getContact(bareJID) == null) {
                            contentValue.put(CONTACT_NAME, name);
                            SQLiteDatabase db = JWDBHelper.this.getWritableDatabase();
                            long id2 = db.insert(CONTACT_TABLE, null, contentValue);
                            contentValue.put(CONTACT_ID, (int) id2);
                            mContactList.add(0, contentValue);
                            Intent i = new Intent();
                            i.setAction(JWDBHelper.BROADCAST_UPDATE_CONTACT);
                            LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    public void addContentValues(String bareJID) {
        ContentValues contentValue = getContact(bareJID);
        if (contentValue == null) {
            contentValue = getMUCContact(bareJID);
            if (contentValue == null) {
                ContentValues conV = new ContentValues();
                conV.put(CONTACT_BARE_JID, bareJID);
                conV.put(CONTACT_DISABLE_NOTI, 0);
                mucContactList.add(0, conV);
            }
        }
    }

    public ContentValues getMUCContact(String bareJID) {
        for (ContentValues chatContactInfo : this.mucContactList) {
            String tomp = bareJID;
            String entryBareJID = chatContactInfo.getAsString(CONTACT_BARE_JID);
            if (tomp.equals(entryBareJID)) {
                return chatContactInfo;
            }
        }
        return null;
    }

    public void resendMessage(ContentValues message) {
        long messageID = message.getAsLong(MESSAGE_ID);
        String bareJID = message.getAsString(CONTACT_BARE_JID);
        String whereStr = MESSAGE_ID + "=" + messageID;
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MESSAGE_TIMESTAMP, new Date().getTime());
        values.put(MESSAGE_STATE, 0);
        db.update(MESSAGE_TABLE, values, whereStr, null);

        values.put(MESSAGE_ID, messageID);

        updateContact(bareJID, message.getAsString(MESSAGE_FROM_JID), message.getAsInteger(MESSAGE_IS_OUTGOING),
                message.getAsString(MESSAGE_BODY), message.getAsLong(MESSAGE_TIMESTAMP));

        Intent i = new Intent();
        i.putExtra("ResendMessage", values);
        i.setAction(BROADCAST_UPDATE_MESSAGE);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
    }

    public void updateMessage(long messageID, ContentValues values) {
        String whereStr = MESSAGE_ID + "=" + messageID;
        SQLiteDatabase db = this.getWritableDatabase();
        db.update(MESSAGE_TABLE, values, whereStr, null);

        values.put(MESSAGE_ID, messageID);
        Intent i = new Intent();
        i.putExtra("UpdatedMessage", values);
        i.setAction(BROADCAST_UPDATE_MESSAGE);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
    }

    public long addMessage(int isOutgoing, final int messageType, Message packet, XMPPConnection xmppConnection) {
        return addMessage(isOutgoing, messageType, packet, 0, xmppConnection);
    }

    private synchronized long addMessage(int isOutgoing, final int messageType, Message packet, int state,
                                         XMPPConnection xmppConnection) {
        ContentValues contentValue = new ContentValues();
        SQLiteDatabase db = this.getWritableDatabase();

        contentValue.put(MESSAGE_IS_OUTGOING, isOutgoing);
        contentValue.put(MESSAGE_TYPE, messageType);
        contentValue.put(MESSAGE_PACKET, packet.toString());
        contentValue.put(MESSAGE_STATE, state);

        if (isOutgoing == 1) {

            JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
            JMUser user = dataHelper.getUser();
            String from = user.id + "@" + Config.IM_DOMAIN;

            contentValue.put(CONTACT_BARE_JID, JWChatTool.getBareJID(packet.getTo()));
            contentValue.put(MESSAGE_FROM_JID, from);
            contentValue.put(MESSAGE_TIMESTAMP, new Date().getTime());

            final ExtensionElement delay = packet.getExtension("urn:xmpp:delay");
            if (delay != null) {
                final DelayInformation delayInfo = (DelayInformation) delay;
                long lo = delayInfo.getStamp().getTime();
                number += 1;
                if (number == 900) {
                    number = 1;
                }
                contentValue.put(MESSAGE_TIMESTAMP, lo + number);
            }

            contentValue.put(MESSAGE_READFLAG, true);
            mActiveChat = contentValue.getAsString(CONTACT_BARE_JID);
        } else {
            contentValue.put(MESSAGE_READFLAG, false);
            contentValue.put(MESSAGE_TIMESTAMP, new Date().getTime());

            final ExtensionElement delay = packet.getExtension("urn:xmpp:delay");
            if (delay != null) {
                final DelayInformation delayInfo = (DelayInformation) delay;
                long lo = delayInfo.getStamp().getTime();
                number += 1;
                if (number == 900) {
                    number = 1;
                }
                contentValue.put(MESSAGE_TIMESTAMP, lo + number);
            }

            contentValue.put(CONTACT_BARE_JID, JWChatTool.getBareJID(packet.getFrom()));
            if (packet.getType() == Message.Type.groupchat) {
                contentValue.put(MESSAGE_FROM_JID, JWChatTool.getResourceFromJID(packet.getFrom()));
            } else {
                contentValue.put(MESSAGE_FROM_JID, JWChatTool.getBareJID(packet.getFrom()));
            }
        }
        contentValue.put(MESSAGE_BODY, StringEscapeUtils.unescapeXml(packet.getBody()));
        ContentValues c = this.getContact(contentValue.getAsString(CONTACT_BARE_JID));

        if (c != null && packet.getType() == Message.Type.groupchat && (xmppConnection != null)) {
            final StatusExtension se = (StatusExtension) packet.getExtension("http://joywok.synetix.com/status");
            if (se != null) {
                final int code = se.getCode();
                if ((code == 110) || (code == 111) || (code == 116) || (code == 112) || (code == 113)) {
                    MUCGroupInfo.createGroupInfo(mAppContext, c, xmppConnection);
                }
            }
        }
        long lo = contentValue.getAsLong(MESSAGE_TIMESTAMP);
        Lg.i("XMPP123-->" + lo);
        long messageID = db.insert(MESSAGE_TABLE, null, contentValue);
        updateContact(contentValue.getAsString(CONTACT_BARE_JID), contentValue.getAsString(MESSAGE_FROM_JID), isOutgoing,
                packet.getBody(), contentValue.getAsLong(MESSAGE_TIMESTAMP), xmppConnection);

        contentValue.put(MESSAGE_ID, messageID);

        Intent i = new Intent();
        i.putExtra("NewMessage", contentValue);
        i.setAction(BROADCAST_UPDATE_MESSAGE);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);

        return messageID;
    }

    public void deleteMessage(ContentValues message) {
        long[] messageIDs = {message.getAsLong(MESSAGE_ID)};
        String bareJID = message.getAsString(CONTACT_BARE_JID);
        this.deleteMessage(messageIDs, bareJID);
    }

    public void deleteMessage(long[] messageIDs, String bareJID) {
        SQLiteDatabase db = this.getWritableDatabase();

        for (int i = 0; i < messageIDs.length; i++) {
            String whereStr = MESSAGE_ID + "=" + messageIDs[i];
            db.delete(MESSAGE_TABLE, whereStr, null);
        }
        String whereStr = CONTACT_BARE_JID + "=?";
        String orderBy = CONTACT_TIMESTAMP + " DESC";
        String limit = "1";

        Cursor cursor = db.query(MESSAGE_TABLE, null, whereStr, new String[]{String.valueOf(bareJID)}, null, null,
                orderBy, limit);

        ContentValues map = null;
        while (cursor.moveToNext()) {
            map = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, map);
        }

        ContentValues contact = this.getContact(bareJID);
        if (map == null) {
            contact.put(MESSAGE_FROM_JID, "");
            contact.put(MESSAGE_BODY, "");
            contact.put(MESSAGE_TIMESTAMP, 0);
        } else {
            contact.put(MESSAGE_FROM_JID, map.getAsString(MESSAGE_FROM_JID));
            contact.put(MESSAGE_IS_OUTGOING, map.getAsInteger(MESSAGE_IS_OUTGOING));
            contact.put(MESSAGE_BODY, map.getAsString(MESSAGE_BODY));
            contact.put(MESSAGE_TIMESTAMP, map.getAsLong(MESSAGE_TIMESTAMP));
        }

        this.updateContactInfo(contact, false);

        Intent i = new Intent();
        i.putExtra("DeletedMessageIDs", messageIDs);
        i.setAction(BROADCAST_UPDATE_MESSAGE);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
    }

    public void clearAllChat() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(CONTACT_TABLE, null, null);
        db.delete(MESSAGE_TABLE, null, null);
        this.mContactList.clear();
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_UPDATE_CONTACT);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(broadcast);
    }

    public void clearMessage(String jid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereStr = CONTACT_BARE_JID + "=?";
        db.delete(MESSAGE_TABLE, whereStr, new String[]{String.valueOf(jid)});
        ContentValues c = new ContentValues();
        c.put(CONTACT_BARE_JID, jid);
        c.put(CONTACT_MESSAGE_BODY, "");
        c.put(CONTACT_TIMESTAMP, 0);
        this.updateContactInfo(c, false);

        Intent i = new Intent();
        i.putExtra("ClearMessage", true);
        i.setAction(BROADCAST_UPDATE_MESSAGE);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
    }

    public boolean deleteContactUidLike(String uid) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereStr = CONTACT_BARE_JID + " like ?";
        String[] whereArgs = new String[]{uid + "%"};
        int row1 = db.delete(CONTACT_TABLE, whereStr, whereArgs);
        int row2 = db.delete(MESSAGE_TABLE, whereStr, whereArgs);
        boolean result = false;
        if ((row1 == 0) && (row2 == 0)) {
            result = false;
        } else {
            result = true;
        }
        if (result) {
            ContentValues contentValues = null;
            for (ContentValues cv : this.mContactList) {
                final String jid = cv.getAsString(JWDBHelper.CONTACT_BARE_JID);
                if ((jid != null) && (jid.startsWith(uid))) {
                    contentValues = cv;
                }
            }
            if (contentValues != null) {
                this.mContactList.remove(contentValues);
            }
        }

        return result;
    }

    public void deleteContact(String jid) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contact = this.getContact(jid);

        String whereStr = CONTACT_BARE_JID + "=?";
        String[] whereArgs = new String[]{String.valueOf(jid)};
        db.delete(CONTACT_TABLE, whereStr, whereArgs);
        db.delete(MESSAGE_TABLE, whereStr, whereArgs);

        this.mContactList.remove(contact);

        this.mContactUpdateLevel = 2;

        Intent i = new Intent();
        i.setAction(BROADCAST_UPDATE_CONTACT);
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(i);
    }

    public long getRecentMessageID(String bareJID) {
        SQLiteDatabase db = this.getReadableDatabase();
        String whereStr = CONTACT_BARE_JID + "=?";

        String orderBy = MESSAGE_TIMESTAMP + " DESC";
        String limit = "1";

        Cursor cursor = db.query(MESSAGE_TABLE, new String[]{MESSAGE_ID}, whereStr, new String[]{String.valueOf(bareJID)},
                null, null, orderBy, limit);

        if (cursor.moveToNext()) {
            return cursor.getLong(0);
        }

        return 0;
    }

    public ArrayList<ContentValues> getMessages(String bareJID, long startTime, int count) {
        ArrayList<ContentValues> retVal = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String whereStr = CONTACT_BARE_JID + "=? AND " + MESSAGE_TIMESTAMP + "<" + startTime;

        String orderBy = MESSAGE_TIMESTAMP + " DESC";
        String limit = "" + count;

        Cursor cursor = db.query(MESSAGE_TABLE, null, whereStr, new String[]{String.valueOf(bareJID)}, null, null,
                orderBy, limit);

        while (cursor.moveToNext()) {
            ContentValues map = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, map);
            retVal.add(0, map);
        }
        return retVal;
    }

    public int getFileList(String bareJID, final ArrayList<JMAttachment> fileList, final String currentURL) {
        int retVal = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        bareJID = JWChatTool.getBareJID(bareJID);
        msgType = MESSAGE_TYPE_FILE;
        if (bareJID.contains("@" + Config.IM_PUBSUB)) {
            msgType = MESSAGE_TYPE_PUB;
        }
        String whereStr = CONTACT_BARE_JID + "=? AND " + MESSAGE_TYPE + "=" + msgType;

        String orderBy = MESSAGE_TIMESTAMP + " DESC";
        Cursor cursor = db.query(MESSAGE_TABLE, new String[]{MESSAGE_PACKET}, whereStr, new String[]{bareJID}, null,
                null, orderBy, null);

        org.xmlpull.v1.XmlPullParser xmppParse = null;
        final Gson gson = GsonHelper.gsonInstance();
        int i = 0;
        while (cursor.moveToNext()) {
            String messagePacket = cursor.getString(0);
            try {
                if (xmppParse == null) {
                    xmppParse = org.xmlpull.v1.XmlPullParserFactory.newInstance().newPullParser();
                    xmppParse.setFeature(org.xmlpull.v1.XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                }
                xmppParse.setInput(new StringReader(messagePacket));
                org.xmlpull.v1.XmlPullParser parser = xmppParse;
                int eventType = parser.next();
                JsonExtension extension = null;
                if (eventType == org.xmlpull.v1.XmlPullParser.START_TAG && xmppParse.getName().equals("message")) {
                    final Packet packet = PacketParserUtils.parseMessage(xmppParse);
                    extension = (JsonExtension) packet.getExtension("urn:xmpp:json:0");
                }
                if (extension != null) {
                    final String jsonString = extension.getJson();
                    if ((jsonString != null) && (jsonString.length() > 0)) {
                        JSONObject jsonObj = new JSONObject(jsonString);
                        if (msgType == MESSAGE_TYPE_PUB) {
                            jsonObj = jsonObj.getJSONObject("pubsub");
                        }
                        final String type = jsonObj.optString("type");
                        if ("file".equals(type)) {
                            final JSONObject fileJson = jsonObj.optJSONObject("file");
                            if (fileJson != null) {
                                JMAttachment file = gson.fromJson(JMAttachment.replaseJson(fileJson.toString()),
                                        JMAttachment.class);
                                if (file != null) {
                                    fileList.add(file);
                                    if ((msgType == MESSAGE_TYPE_PUB) && (file.preview != null)) {
                                        file.preview.url = "/api2" + file.preview.url;
                                        retVal = i;
                                    } else if ((file.preview != null) && (file.preview.url.equals(currentURL))) {
                                        retVal = i;
                                    }

                                    i++;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }

}
