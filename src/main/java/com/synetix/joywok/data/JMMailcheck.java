package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *  邮件同步设置
 */

public class JMMailcheck extends JMData {
    /**
     * These are two flags on the account: whether it is set up and whether it syncs.
     */
    public int          issetting ; //是否设置
    public int          issync ; //是否同步
}
