package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 * 组数据对象.
 * 组是讨论组基础信息.
 * 每个group都有一套成员定义，参考JMUser。
 */
public class JMGroup extends JMData {
    private static final long serialVersionUID = 1L;
    /**
     * Every field here is public so it can be filled straight from the parsed data; the two
     * timestamps stay private and are read through the getters.
     */
    public String       id ;            //Str: 组件ID.
    public String       logo ;          //Str: 组件Logo.
    public String       name ;          //Str: 组件名称.
    public JMUser       creator ;       //Obj: 组创建者.
    public int          type ;          //Num: 类型 1：部门组   2：默认标签多人组  3：共享圈子  4：项目组  5：自定义圈子
    public JMUser[]     members ;       //Arr: 组件成员.
    public JMUser[]     admin ;       //Arr: 管理.
    public String       tagline ;       //Str: 组Tagline.
    public String       url ;           //Str: 跳转URL.
    private long        created_at;     //Num: 创建时间.
    private long        updated_at;     //Num: 最后操作时间
    public String       typename ;      //Str: 类型名称
    public int          members_num ;   //Num: 成员数目
    public String       space ;         //Str: 空间名称
    public String       privacy ;       //隐私 1：全公司 0：成员可见
    public int          task_num ; //任务数
    public int          aspost_num ;    //动态数
    public int          calendar_num ;    //日历数
    public int          file_num ;      //文件数
    public int          unread_num ;    //未读动态数
    public int notice_flag ;        //消息开关  1：开0：关
    public int join_flag ;          //加入权限
    public int add_member;          //添加成员

    /**
     * The stored value is replaced by getTimeMilliSeconds' result on every call, so later reads
     * see the converted value.
     */
    public long getCreated_at() {
        this.created_at = getTimeMilliSeconds(this.created_at);
        return created_at;
    }

    public long getUpdated_at() {
        this.updated_at = getTimeMilliSeconds(this.updated_at);
        return updated_at;
    }

    @Override
    public boolean validateMember() {
        if (this.members != null)
        {
            int i;
            for (i=0; i<this.members.length; i++)
            {
                JMUser c = this.members[i];
                if (!c.validateMember()) break;
            }
            // i stops short of length only when the loop broke on an invalid member. For example,
            // with 3 members and the second bad, i is 1 and members becomes null.
            if (i < this.members.length)
            {
                this.members = null;
            }
        }

        // A dropped members array does not make the group itself invalid; the result comes from
        // JMData alone.
        return super.validateMember();
    }

    class Tag {
        public String id ;      //Hash: 标签ID.
        public String type ;    //Str: 标签类型
        public String name ;    //Str: 标签名称
    }
}
