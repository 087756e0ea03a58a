package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 * <p>
 * 用于描述视频聊天会话命令消息.
 * 使用setting字段来完成音视频设置.
 * </p>
 */
public class JMVideoChat extends JMData {
    private static final long    serialVersionUID = 1L;
    /**
     * audio and video are true when on.
     */
    public class JMSetting extends JMData {
        private static final long    serialVersionUID = 1L;
        public boolean  audio ;         //Bool: OFF | ON
        public boolean  video ;         //Bool: OFF | ON
    }
    /**
     * sender and data start as empty objects, so callers can fill them without null checks.
     */
    public JMUser       sender = new JMUser() ;    //Obj: 发送消息的对象
    public String       action ;        //Str: 动作.
    public String       roomid ;        //Str: 房间ID,通常使用消息ID可以保证唯一.
    public JMVideoChatData data = new JMVideoChatData();         //Obj: 消息主体，具体看命令动作所需要的对象.
    public JMSetting setting ;          //Obj：音视频设置
}
