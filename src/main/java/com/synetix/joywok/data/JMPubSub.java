package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *
 *公告
 */
public class JMPubSub extends JMData {
    private static final long    serialVersionUID = 1L;
    
    
    public String           id;    //Hash: 公告ID
    public String           creator_id;    //创建人id
    /**
     * type picks which payload is filled: file for attachments, news for articles.
     */
    public String           type;    //Str: 公告类型，news:文章，file：附件
    public String           text;     //Str: 公告文本
    public JMAttachment     file;     //Obj: 公告附件（for文件）
    public JMSubscription   news;     //Obj: 公告文章（for文章）

    
    
   
    
    
}
