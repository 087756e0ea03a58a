package com.synetix.joywok.data;

import java.util.List;

/**
 * JM核心数据对象.
 *  多人聊天组
 */
public class JMMUChat extends JMData {
    public String mucJid ;         //str 聊天组jid
    public String name ;         //str 聊天组名
    public List<String> uJids ;         //str 成员jid列表
    /**
     * This joins uJids into one string so the list can be stored in the DB.
     */
    public String uJidList ;         //str 成员jid拼接，(用于DB)
}
