package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *
 * <p>
 *  项目.
 * </p>
 */
public class JMProject extends JMData {
    public String       id ;        //Str: 项目ID.
    public String       logo ;      //Str: 项目Logo.
    public String       name ;      //Str: 项目名称.
    /**
     * Both times are raw server values; they are not converted like the getters elsewhere.
     */
    public long      end_time;  //Num: 结束时间
    public long      start_time ;   //Num: 开始时间
}
