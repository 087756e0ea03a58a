package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 * 标签对象.
 * 群组和任务，可以打上标签。
 */
public class JMTag extends JMData {
    /**
     * A tag attached to groups and tasks.
     */
    public String       id ;          //Str: 标签ID.
    public String       type ;        //Str: 标签类型.
    public String       name ;        //Str: 标签名称.
}
