/*
 * Pairs an SDP and a candidate for a video-chat command. Both start as empty objects, not null.
 */
package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 * <p>
 * 用于描述视频聊天会话命令消息的数据.
 * </p>
 */
public class JMVideoChatData extends JMData {
    private static final long    serialVersionUID = 1L;
    
    public JMRtcSdp         sdp = new JMRtcSdp() ;    //Obj：SDP推送
    public JMRtcCandidate   candidate = new JMRtcCandidate() ; //Obj：多媒体路由信息
}
