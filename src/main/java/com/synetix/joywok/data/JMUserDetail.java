package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 * <p>
 * 用于描述用户详细信息.详细的信息.
 */
public class JMUserDetail extends JMUser {
    private static final long    serialVersionUID = 1L;
    
    public String       gender ;        //Str: 性别[1：男，2：女 0：未保密].
    public String       firstname ;     //Str: 用户名
    public String       lastname;       //Str: 昵称
    public String       birth ;         //Str: 生日
    public String       nation ;        //Str: 国家
    public String       postcode ;      //Str: 邮政编码
    public String       mobile_cover ;  //Str: BaseString64编码图片.
    public String       vcard_cover ;   //Str: 名片图片.
    public String       blood_type ;    //Str: 血型.
    public int          score ;         //Num: 排名分记录.
    public String       rank ;          //Str: 用户分级，[progress, trainee, qualified, excellent, expert]
    public String       grade ;         //Str: 等级
    public String       logintime ;     //Str: 最后一次登录时间
    public JMCareer[]   career ;        //Arr: 工作历史
    public JMSchool[]   school ;        //Arr: 教育单元
    public String       interest ;      //Str: 用户兴趣爱好.
    public String       avatar_s ;      //Str: 头像信息S
    public String       avatar_l ;      //Str: 头像信息L
    public String       app_type ;      //Str: App朋友关联显示
    public String       address ;       //Str: 地址

    @Override
    public boolean validateMember() {
        //注意这里面包含了emb array . 如果array中有属性错了，then整个都复位nil
        int i;
        if (this.contact != null)
        {
            for (i=0; i<this.contact.length; i++)
            {
                JMContact c = this.contact[i];
                if (!c.validateMember()) break;
            }
            // i reaches length only when every entry passed.
            if (i < this.contact.length)
            {
                this.contact = null;
            }
        }

        if (this.career != null)
        {
            for (i=0; i<this.career.length; i++)
            {
                JMCareer c = this.career[i];
                if (!c.validateMember()) break;
            }
            if (i < this.career.length)
            {
                this.career = null;
            }
        }

        if (this.school != null)
        {
            for (i=0; i<this.school.length; i++)
            {
                JMSchool c = this.school[i];
                if (!c.validateMember()) break;
            }
            if (i < this.school.length)
            {
                this.school = null;
            }
        }

        return super.validateMember();
    }
}
