package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 * 邮箱设置
 */
public class JMmailset extends JMData {

    /**
     * port is for POP3 and sport is for SMTP.
     */
    public String          id ; //id
    public String          user ; //Str: 用户
    public String          password ; //Str: 密码
    public String          smtp ; //Str: SMTP服务器
    public String          pop3 ; //Str: POP3服务器
    public int             port ; //Num: POP3端口
    public int             sport ; //Num: SMTP端口
    public int             ssl_mode ; //Num: SSL模式
    public String          signature ; //Str: 签名
    /**
     * status is 0 by default, 1 when authorization failed and 2 when the mailbox does not exist.
     */
    public int             status ; //邮箱状态： 0-默认  1-授权失败  2-邮箱不存在
    public int             issetting ; //是否已设置
    public int             save_backup ; //是否同步  0-不同步  1-同步
}
