package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *  通知
 */
public class JMNotification extends JMData {
    private static final long  serialVersionUID = 1L;
    
    /**
     * key and domain_id are taken as sent, with no checks.
     */
    public String      id ;            //Str: 该条消息通知的ID
    public int         key;            //Key
    public String      domain_id;      //所属domain
    public JMUser      author ;        //Obj: 变更作者,参考JMUser结构,包含该用户详情
    private long       created_at ;    //Num: 创建时间
    public String      content ;       //Str: 内容
    public String      app_type ;      //Str: 变更对象类型,参考@MessageAppType
    public String      app_id ;        //Str:  变更对象的id,参考@MessageAppID
    public String      desc ;          //Str: 描述
    public int         read_flag ;     //Num: 已读标识0未读1已读

    
    /**
     * Like the other getters here, this overwrites created_at with getTimeMilliSeconds' result
     * before returning it.
     */
    public long getCreated_at() {
    	this.created_at = getTimeMilliSeconds(this.created_at);
        return created_at;
    }
    
}
