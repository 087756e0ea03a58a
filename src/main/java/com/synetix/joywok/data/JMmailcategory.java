package com.synetix.joywok.data;

/**
 * JM核心数据对象.邮件类型
 * <p>
 * 用于描述邮件标签.
 */
public class JMmailcategory extends JMData {
    /**
     * count is the number of mails that carry this label.
     */
    public String          id ; //id
    public String          name ; //Str: 邮件标签名称
    public String          color ; //Str: 邮件标签颜色
    public int             count ; //总数
}
