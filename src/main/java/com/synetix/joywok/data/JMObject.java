package com.synetix.joywok.data;

import java.util.List;

/**
 * JM核心数据对象.
 *
 * <p>
 *  全局搜索结果
 * </p>
 */
public class JMObject extends JMData {
    /**
     * Each list holds one kind of search hit; depts uses the JMGroup type too.
     */
    public List<JMUser> users ; //Obj: 用户数组  参考JMUser
    public List<JMTask> tasks ; //Obj: 任务数组  参考JMTask
    public List<JMProject> projects ; //Obj: 项目数组  参考JMProject
    public List<JMGroup> groups ; //Obj: 团队数组  参考JMGroup
    public List<JMGroup> depts ; //Obj: 部门数组  参考JMGroup
}
