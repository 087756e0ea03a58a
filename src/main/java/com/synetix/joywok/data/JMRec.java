package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 * <p>
 * 用于描述分页信息.
 */
public class JMRec extends JMData {
    /**
     * pageno counts from 1, so the first page is 1, not 0.
     */
    public int pageno ; //Num: 当前页，从1开始
    public int pagesize ; //Num: 每页条数
    public int num ; //Num: 总记录数
}
