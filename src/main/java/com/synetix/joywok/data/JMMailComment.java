package com.synetix.joywok.data;

/**
 * JM核心数据对象：邮件回复
 */

public class JMMailComment extends JMComment {
}
