package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *
 * <p>
 *  ABC任务.
 * </p>
 */
public class JMTasks extends JMData {
    /**
     * There is one page of tasks for each of categories A, B and C.
     */
    public JMabc a;
    public JMabc b;
    public JMabc c;

}
