package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *  WebRTC连接地址
 *  对等链接时候的路由消息.
 */

public class JMRtcCandidate extends JMData {
    private static final long    serialVersionUID = 1L;
    
    /**
     * These fields match the WebRTC ICE candidate: candidate line, media id and m-line index.
     */
    public String  candidate ; //Str: 路由地址数据
    public String  sdpMid ;    //Str: 多媒体Media ID
    public int   sdpMLineIndex ;  //Num: 多媒体行Index
}
