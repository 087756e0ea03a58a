package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *  WebRTC传播描述。
 */

public class JMRtcSdp extends JMData {
    private static final long    serialVersionUID = 1L;
    
    /**
     * type is the SDP kind, "offer" or "answer", sent together with the raw SDP text.
     */
    public String   type ;  //Str：SDP类型，offer，answer
    public String   sdp ;   //Str: SDP内容
}
