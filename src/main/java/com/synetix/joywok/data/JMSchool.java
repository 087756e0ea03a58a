package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *  学校
 */
public class JMSchool extends JMData {
    private static final long    serialVersionUID = 1L;
    
    public String   id ;           //Str: 标示
    /**
     * share_scope takes all, friends or self.
     */
    public String   share_scope ;  //Str: 公开范围：所有人是all，好友friends，自己self
    public String   start_date ;   //Str: 入学月份
    public String   end_date ;     //Str: 毕业月份
    public String   school_type ;  //Str: 学位类型
    public String   school ;       //Str: 学校名称
    public String   desc ;         //Str: 描述
}
