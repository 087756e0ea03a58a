/*
 * Describes a user entry whose string type maps to one bit-flag kind. Identity rests on id alone,
 * compared without regard to case, so equals and hashCode agree. The flag is filled lazily by
 * getType_enum or eagerly by validateMember. validateMember also rejects unrecognised types and
 * walks nested domains and departments before the superclass check.
 */
package com.synetix.joywok.data;

import android.util.Log;

/**
 * JM核心数据对象.
 *
 * <p>
 * 用于描述基础用户信息.公司中所有的人.
 * 联系方式参考信封格式.
 * </p>
 */
public class JMUser extends JMData {
    private static final long    serialVersionUID = 1L;
    /**
     * Each kind is a distinct bit (1, 2, 4, 8, 16), so several kinds can be combined into one
     * mask.
     */
    public static final int JMObjectTypeNone        = 0x0000000;
    public static final int JMObjectTypeUser        = 0x0000001;
    public static final int JMObjectTypeTask        = 0x0000002;
    public static final int JMObjectTypeProject     = 0x0000004;
    public static final int JMObjectTypeGroup       = 0x0000008;
    public static final int JMObjectTypeDept        = 0x0000010;
    
    /**
     * Sets the low 28 bits, which covers every kind flag above.
     */
    public static final int JMObjectTypeAll         = 0xFFFFFFF;
    
    
    public String       id ;            //Hash: API查询MyUserID时，该ID一定不空
    public String       name ;          //Str: 用户昵称.
    public String       email ;   //Str: 用户email 默认是企业业务邮箱，个人信息传递外部邮箱
    public String       pinyin = "d4DemoUser";         //Str: 用户姓名拼音索引.
    public String       url ;            //Str: 用户主页URL如string
    public String       type ;            //Str: 用户类型
    public JMRelation   relation ;      //Obj: 关系.
    public JMAvatar     avatar ;        //Obj: 头像资料.
    public String       desc ;   //Str: 用户描述信息。
    public String       logo ;              //Str: 用户头像.
    public JMDomain[]   domain ;        //Arr: Domain.
    public JMDepartment[]depts ;        //Arr: 部门信息.
    public JMContact[]  contact ;   //Arr: 联系方式.
    public String       level ;     //Str: 级别
    public String       title ;     //Str: 头衔
    //@Brief 用户的最后的扩展域.
    public JMDomain     last_extdomain;
    public String       mobile ;
    public String       tel ;
    public String       online = "chat";
    public String       lastVersionLink;
    public int          followers_num;
    /**
     * @Description: 好友数
     */
    public int          friends_num ;
    public int          local_drawable;//为了满足演示需要的资源图
    public long         group_voice_id ; //声音Id

    @Override
    public boolean equals(Object o) {
        // Accepts any JMUser or subclass instance. Two null ids count as equal, and a null id
        // never matches a non-null one.
        if (o == null || !(JMUser.class.isAssignableFrom(o.getClass()))) {
            return false;
        }
        JMUser d = (JMUser) o;

        return id == null ? d.id == null : id.equalsIgnoreCase(d.id);
    }

    @Override
    public int hashCode() {
        // Folds each character to lower case, matching equalsIgnoreCase. For example, "Ab" and
        // "aB" both give 31*97+98 = 3105. A null id hashes to 0.
        int h = 0;
        if (id != null) {
            for (int i = 0; i < id.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
            }
        }
        return h;
    }

    /**
     * Starts as None. It is only derived from type when read or validated, unless setType_enum
     * assigns it first.
     */
    private int type_enum = JMUser.JMObjectTypeNone;

    public void setType_enum(int type_enum) {
        this.type_enum = type_enum;
    }

    public int getType_enum() {
        // Maps only while still None and type is present. For example, "JW_N_TASK" yields 0x2. An
        // unknown string leaves it None, and a value already set is returned unchanged.
        if (this.type_enum == JMObjectTypeNone && this.type != null)
        {
            if (this.type.equalsIgnoreCase("jw_n_user"))
                this.type_enum = JMObjectTypeUser;
            else if (this.type.equalsIgnoreCase("jw_n_task"))
                this.type_enum = JMObjectTypeTask;
            else if (this.type.equalsIgnoreCase("jw_n_project"))
                this.type_enum = JMObjectTypeProject;
            else if (this.type.equalsIgnoreCase("jw_n_group"))
                this.type_enum = JMObjectTypeGroup;
            else if (this.type.equalsIgnoreCase("jw_n_dept"))
                this.type_enum = JMObjectTypeDept;
        }
        return this.type_enum;
    }

    @Override
    public boolean validateMember() {
        boolean ret = false;

        // Unlike getType_enum, this overwrites any earlier flag. An unrecognised non-null type
        // returns false at once, before nested or superclass checks run. A null type skips the
        // mapping entirely.
        if (this.type != null) {
            if (this.type.equalsIgnoreCase("jw_n_user"))
                this.type_enum = JMObjectTypeUser;
            else if (this.type.equalsIgnoreCase("jw_n_task"))
                this.type_enum = JMObjectTypeTask;
            else if (this.type.equalsIgnoreCase("jw_n_project"))
                this.type_enum = JMObjectTypeProject;
            else if (this.type.equalsIgnoreCase("jw_n_group"))
                this.type_enum = JMObjectTypeGroup;
            else if (this.type.equalsIgnoreCase("jw_n_dept"))
                this.type_enum = JMObjectTypeDept;
            else {
                Log.v("", String.format("JM Validation: Invalid 'type' field in class %s.",
                        getClass().getName()));
                return ret;
            }
        }
        
        // The results of the domain and department checks are ignored, so a failing entry does not
        // fail the user.
        if (this.domain != null)
        {
            for (JMDomain d : this.domain)
            {
                d.validateMember();
            }
        }

        if (this.depts != null)
        {
            for (JMDepartment d : this.depts)
            {
                d.validateMember();
            }
        }
        
        ret = super.validateMember();

        return ret;
    }

}
