package com.synetix.joywok.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JM核心数据对象.
 * <p>
 * 用于描述邮件
 */
public class JMmail extends JMData {

    /**
     * One type serves both a single mail and a list wrapper; list holds the children.
     */
    public JMmail[]             list ; //列表
    public String               id ; //mailId
    public String               uid ; //uid
    public String               subject ; //邮件标题
    public String               content ; //Str: 正文
    public String               text ; //Str: 文本
    public String               space ; //Str: 空间名称
    public int                  isParticipate ; //Num: 是否是参与者
    public JMAttachment[]       attaches_list ; //Arr: 附件列表
    public JMUser[]             recipient ; //收件人
    public JMUser[]             cc ; //抄送人
    public JMUser[]             bcc ; //密送
    public JMUser[]             sender ; //发件人
    public String               share_scope ; //邮件的范围
    public JMUser[]             share_objs ; //邮件已分享成员或部门
    public int                  comments_num ;  //动态评论数
    public int                  follows_num ;   //动态关注数
    public int                  attaches_num ;  //动态附件数
    public String               color ; //Str: 标签颜色
    public int                  read_flag ; //Num: 是否是已读{1：已读，0：未读}
    public int                  star ; //Num: 是否是星标{1：已星标，0：未星标}
    public int                  remove_flag ; //Num: 是否被删除{1：删除，0：未删除}
    public JMComment[]          comments ; //邮件回复列表
    public int                  emails_num ; //邮件数
    public long                 created_at ; //创建时间
    public long                 updated_at ; //更新时间
    public long                 snoozed_at ; //延迟时间
    public int                  type ; //type{1：草稿，0：发件}
    public int                  unread_num ; //Num: 动态未读数
    public int                  forward_num ; //Num: 转发数
    public int                  attach_flag ; //Num: 是否有附件
    public String               im_id ; //Str: IM id

    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id",id);
            obj.put("im_id",im_id);
            obj.put("uid",uid);
            obj.put("subject",subject);
            obj.put("content",content);
            obj.put("text",text);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();

    }

}
