package com.synetix.joywok.data;

/**
 * 链接信息
 */
public class JMUrl extends JMData {
    private static final long    serialVersionUID = 1L;
    
    /**
     * id identifies the linked item; url is its address.
     */
    public String id ;         //Hash: ID
    public String url ;        //Str: 地址
    
    
}
