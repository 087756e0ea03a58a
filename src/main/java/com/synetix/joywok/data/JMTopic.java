package com.synetix.joywok.data;

import java.util.ArrayList;

/**
 * JM核心数据对象.
 * <p>
 * 用于描述话题.
 */
public class JMTopic extends JMData {
    /**
     * members may hold fewer entries than members_num.
     */
    public String       name ;          //Str: 话题名称.
    public JMUser       creator ;       //Obj: 创建者
    public String       creator_id ;    //Str: 创建者ID
    public long      created_at ;   //Num: 创建时间
    public int          num ;   //Num: 关注人数
    public int          members_num ;           //Num: 参与话题人数
    public ArrayList<JMUser> members ; //Arr: 参与话题用户
}
