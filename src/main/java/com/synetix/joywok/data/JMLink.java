package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *  外链、可以跳转不同的应用
 */
public class JMLink extends JMData {
    /**
     * Display fields are given by the server; url holds what the target app receives.
     */
    private static final long    serialVersionUID = 1L;
    
    public String subject ;         //Str: 主题（展示用）
    public String desc ;         //Str: 描述（展示用）
    public String logo ;         //Str: logo（展示用）
    public String type ;         //Str: 应用type
    public JMUrl url ;         //应用中传递的信息和地址
    
    
}
