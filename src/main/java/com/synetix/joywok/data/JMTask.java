package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *
 * <p>
 *  ABC任务.
 * </p>
 */
public class JMTask extends JMData {
    public String       id ;            //Str: 任务ID.
    public String       name ;          //Str: 任务名称.
    public String       desc ;          //Str: 任务描述.
    public String       logo ;          //Str: 任务图标.
    /**
     * category and level are strings holding numbers: 0, 1 or 2.
     */
    public String       category ;      //Str: 任务类别: 0.A | 1.B | 2.C
    public String       level ;         //Str: 紧急程度: 0.高 | 1.中 | 2.低
    public long         plan_complete_at ;  //Num: 期望收到时间戳 
    public long         pause_at ;      //Num: 挂起截止时间戳 
    public String       pre_task ;      //Str: 前项任务
    public JMTag[]      tags ;          //Obj: 标签信息列表.
    public String       inenergy ;      //Str: 投入能量值估算
    public long         accept_at ;     //Num: 确定接受时间戳
    public int          workhours ;     //Num: 实际工时
    public String       progress ;      //Str: 进度
    public int          isfollow ;      //Num: 是否关注 | 0否，1是。默认0
    public long         created_at ;    //Num: 创建时间戳
    public long         updated_at ;    //Num: 最后变更时间戳
    public JMUser       creator ;       //Obj: 创建者.
    public String       aid ;           //Str: 项目ID..
    public String       creator_id ;    //Str: 创建者ID.
    public int          type ;          //Num: 任务类型  1：ABC任务 2：TODO任务
    public JMUser[]     watchers ;      //Obj: 关注人.
    public JMUser[]     accepts ;       //Obj: 承接人
    public String       status ;        //Str: 状态: todo | doing | pause | done | expired.(参考JMValue)
    public int          del_flag;      //del： 0未删除，1删除, 回收站用
    public String       space ;         //Str: 空间名称
    public int          todos_num ;     //Num: Todo数量
    public int          todos_complete_num ;//Num: Todo完成数
    /**
     * This flag exists only on the client and is never part of the server data.
     */
    public boolean isShowAnim = false;
}
