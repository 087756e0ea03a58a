/*
 * Maps one row of the YoChatContact table through ORMLite annotations. Each contact has a
 * generated integer id, a bare JID, name and avatar, a message sender, body, direction and
 * timestamp, and an unread count. It also holds notify, priority, type, show-name, background and
 * draft settings. Column names come from the private constants, so they differ from the Java field
 * names.
 */
package com.synetix.joywok.entity.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "YoChatContact")
public class YoChatContact {
    /**
     * Matches the tableName in the annotation above.
     */
    public static final String TABLE_NAME = "YoChatContact";

    private static final String FIELD_ID = "ContactID";
    private static final String FIELD_NAME = "ContactName";
    private static final String FIELD_AVATAR = "ContactAvatar";
    private static final String FIELD_BARE_JID = "BareJID";
    private static final String FIELD_MSG_FROM_JID = "MessageFromJID";
    private static final String FIELD_MSG_BODY = "MessageBody";
    private static final String FIELD_IS_OUTGOING = "IsOutgoing";
    private static final String FIELD_TIMESTAMP = "Timestamp";
    private static final String FIELD_UNREAD_COUNT = "UnreadCount";
    private static final String FIELD_DISABLE_NOTIFY = "ContactDisableNoti";
    private static final String FIELD_PRIORITY = "ContactPriority";
    private static final String FIELD_TYPE = "ContactType";
    private static final String FIELD_CAN_SHOWNAME = "ContactShowName";
    private static final String FIELD_BACKGROUNP = "ContactBackground";
    private static final String FIELD_DRAFT = "ContactDraft";


    /**
     * Stays 0 until dao.create inserts the row, which fills in the generated key.
     */
    @DatabaseField(columnName = FIELD_ID, generatedId = true)
    public int id = 0;

    @DatabaseField(columnName = FIELD_NAME)
    public String name = null;

    @DatabaseField(columnName = FIELD_AVATAR)
    public String avatar = null;

    /**
     * This and the next two columns are NOT NULL, so create throws SQLException if any is still
     * null.
     */
    @DatabaseField(columnName = FIELD_BARE_JID, canBeNull = false)
    public String bareJID = null;

    @DatabaseField(columnName = FIELD_MSG_FROM_JID, canBeNull = false)
    public String messageFromJID = null;

    @DatabaseField(columnName = FIELD_MSG_BODY, canBeNull = false)
    public String messageBody = null;

    /**
     * Primitive fields default to false or 0, so rows built without setting them store those
     * values.
     */
    @DatabaseField(columnName = FIELD_IS_OUTGOING)
    public boolean isOutgoing = false;

    @DatabaseField(columnName = FIELD_TIMESTAMP)
    public long timestamp = 0;

    @DatabaseField(columnName = FIELD_UNREAD_COUNT)
    public int unreadCount = 0;

    @DatabaseField(columnName = FIELD_DISABLE_NOTIFY)
    public boolean disableNotify = false;

    @DatabaseField(columnName = FIELD_PRIORITY)
    public int priority = 0;

    @DatabaseField(columnName = FIELD_TYPE)
    public int type = 0;

    @DatabaseField(columnName = FIELD_CAN_SHOWNAME)
    public boolean canShowName = false;

    @DatabaseField(columnName = FIELD_BACKGROUNP)
    public String background = null;

    @DatabaseField(columnName = FIELD_DRAFT)
    public String draft = null;
}
