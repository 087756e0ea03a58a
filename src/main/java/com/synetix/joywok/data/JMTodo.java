package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 * 待办事宜
 */
public class JMTodo extends JMData {
    /**
     * status is 1 when the to-do is complete and 0 otherwise.
     */
    public JMUser doer ;            //Obj：执行人
    public String id ;              //Hash：待办ID
    public String creator_id ;      //Hash：创建人ID
    public String app_type ;        //Str：关联动态type
    public String app_id ;          //Str：关联动态ID
    public long created_at ;        //Num: 创建时间
    public String content ;         //Str：待办内容
    public int status ;             //Num: 是否结束{1：完全，0：未完成}
    public long complete_at ;       //Num: 待办完成时间
    
    
}
