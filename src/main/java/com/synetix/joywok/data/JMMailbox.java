/*
 * Carries per-folder mail counts and the label categories of one mailbox. It adds no behaviour of
 * its own beyond the superclass.
 */
package com.synetix.joywok.data;

/**
 * JM核心数据对象:邮件
 */

public class JMMailbox extends JMData {
    public int                  inboxcount ; //收件箱
    public int                  draftcount ; //草稿箱
    public int                  sentcount ; //已发送
    public int                  snoozedcount ; //稍后处理
    public int                  donecount ; //完结
    public int                  deletecount ; //已删除
    public int                  markedcount ; //星标
    public JMmailcategory[]     mailtags;  //标签类型
}
