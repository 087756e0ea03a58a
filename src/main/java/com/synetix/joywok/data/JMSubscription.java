package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 * 订阅号
 */
public class JMSubscription extends JMData {
    private static final long    serialVersionUID = 1L;

    public String           id;     //String: 订阅ID
    public String           domain_id ; //ObjectId: 所属部门
    public String           type;   //Str: 订阅类型
    public int              sub_type;    //type {0：分享，1：非分享}
    public String           creator_id; //ObjectId: 创建人ID
    public JMUser           creator; //obj: 创建人
    public JMUser[]         subscribe_scope; //arr: 公司范围或成员
    public int              scope_type; //num: 公司范围或成员 {0：全公司，1：成员}
    public JMUser[]         admins; //admins: 主持人
    private long            created_at;  //Num: 创建时间
    private long            updated_at;  //Num: 变更时间
    public String           name;      //Str: 订阅号名称
    public String           pinyin;      //Str: 拼音
    public String           subscribe_id;      //Str: 订阅ID
    public String           description;   //Str: description
    public String           logo;  //Str: 图标ID
    public JMArticle[]      articles;   //Arr: 所有文章列表
    /**
     * The default of -1 means not yet worked out; getPriority always overwrites it.
     */
    public int              priority = -1; //0：置顶；1：未读；2：全部
    public int              isfollow;   //Num: 是否关注{0：未关注，1：已关注}
    public int              subscribe_type;   //Num: 是否订阅{0：未关注，1：已关注}
    public JMSubmenu        menu;   //Obj: 子菜单
    public String           last_str;   //Str: 最后一条内容
    public int              status;   //Num: 状态
    public int              num; //alert数

    public long getCreated_at() {
        this.created_at = getTimeMilliSeconds(this.created_at);
        return created_at;
    }

    public long getUpdated_at() {
        this.updated_at = getTimeMilliSeconds(this.updated_at);
        return updated_at;
    }

    /**
     * The incoming value goes through getTimeMilliSeconds before it is stored.
     */
    public void setUpdated_at(long updated_at) {
        this.updated_at = getTimeMilliSeconds(updated_at);
    }

    /**
     * Priority comes from the flags, not from the stored field. sub_type 1 gives 0 when not
     * followed and 1 when followed; any other sub_type gives 2.
     */
    public int getPriority() {
        if (this.sub_type == 1) {
            if (this.isfollow == 0)
                this.priority = 0;
            else
                this.priority = 1;
        } else
            this.priority = 2;
        return priority;
    }
}
