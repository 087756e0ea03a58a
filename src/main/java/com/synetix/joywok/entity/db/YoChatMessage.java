/*
 * Maps one row of the YoChatMessage table through ORMLite. Each row has a generated id, the bare
 * JID and sender JID, the raw packet and body text, and a type code from the constants below. It
 * also stores an outgoing flag, a timestamp, a read flag and an integer state.
 */
package com.synetix.joywok.entity.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "YoChatMessage")
public class YoChatMessage {
    public static final String TABLE_NAME = "YoChatMessage";

    private static final String FIELD_ID = "MessageID";
    private static final String FIELD_BareJID = "BareJID";
    private static final String FIELD_MSG_FROM_JID = "MessageFromJID";
    private static final String FIELD_PACKET = "MessagePacket";
    private static final String FIELD_TYPE = "MessageType";
    private static final String FIELD_IS_OUTGOING = "IsOutgoing";
    private static final String FIELD_MSG_BODY = "MessageBody";
    private static final String FIELD_TIMESTAMP = "Timestamp";
    private static final String FIELD_HAS_READ = "ReadFlag";
    private static final String FIELD_STATE = "MessageState";

    /**
     * Codes stored in type; a new message defaults to MESSAGE_TYPE_TEXT.
     */
    public static final int MESSAGE_TYPE_TEXT = 0;
    public static final int MESSAGE_TYPE_FILE = 1;
    public static final int MESSAGE_TYPE_AUDIO = 2;
    public static final int MESSAGE_TYPE_PUB = 3;
    public static final int MESSAGE_TYPE_NOTIFICATION = 4;
    public static final int MESSAGE_TYPE_LOCATION = 5;
    public static final int MESSAGE_TYPE_LINK = 6;

    /**
     * Stays 0 until create fills the generated key.
     */
    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    public int id = 0;

    /**
     * NOT NULL, like fromJID, msgPacket and msgBody; inserting with any of them null throws
     * SQLException.
     */
    @DatabaseField(columnName = FIELD_BareJID, canBeNull = false)
    public String bareJID = null;

    @DatabaseField(columnName = FIELD_MSG_FROM_JID, canBeNull = false)
    public String fromJID = null;

    @DatabaseField(columnName = FIELD_PACKET, canBeNull = false)
    public String msgPacket = null;

    @DatabaseField(columnName = FIELD_TYPE)
    public int type = MESSAGE_TYPE_TEXT;

    @DatabaseField(columnName = FIELD_IS_OUTGOING)
    public boolean isOutgoing = false;

    @DatabaseField(columnName = FIELD_MSG_BODY, canBeNull = false)
    public String msgBody = null;

    @DatabaseField(columnName = FIELD_TIMESTAMP)
    public long timestamp = 0;

    @DatabaseField(columnName = FIELD_HAS_READ)
    public boolean hasRead = false;

    /**
     * Starts at 0; no other state values are defined here.
     */
    @DatabaseField(columnName = FIELD_STATE)
    public int state = 0;
}
