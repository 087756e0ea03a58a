package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 * Apple push类型
 * <p>
 * 用于描述新闻公告类型，指示如何处理、意图.
 * </p>
 */
public class JMNotice extends JMData {
    public String       type ;          //Str: 新闻类型.
    /**
     * This holds the action and target id that say how the push should be handled.
     */
    public Notice notice ;
    
    public class Notice extends JMData{
        public String       action ;          //Str: 处理意图.
        public String       app_type ;          //Str: 类型.
        public String       id ;          //Str: 新闻ID.
    }
}
