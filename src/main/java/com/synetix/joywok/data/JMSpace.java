package com.synetix.joywok.data;

/**
 * JM核心数据对象.空间
 * <p>
 * 用于描述空间.
 * </p>
 */
public class JMSpace extends JMData {
    /**
     * These are counts for a named space.
     */
    public String       space ;                 //Str: 空间名称
    public int          as_num ;                 //Num: 动态数目
    public int          participants_num ;      //Num: 参与人数
}
