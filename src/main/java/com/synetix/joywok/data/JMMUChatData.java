package com.synetix.joywok.data;

import java.util.ArrayList;

/**
 * JM核心数据对象.
 *  多人聊天组列表
 */
public class JMMUChatData extends JMData {
    /**
     * This is the list of group chats as delivered; it may be null when absent.
     */
    public ArrayList<JMMUChat> muChats ;         //muChats: 聊天组
}
