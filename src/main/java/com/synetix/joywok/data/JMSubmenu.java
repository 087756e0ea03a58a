package com.synetix.joywok.data;

/**
 * JM底层.数据构造.
 * 子菜单
 */
public class JMSubmenu extends JMData {
    /**
     * data holds the menu's entries, each of which may nest further.
     */
    private static final long    serialVersionUID = 1L;
    
    public String  id ;       //Str: 菜单id
    public String  actionType ;   //Str: 消息类型
    public int     status ;   //Num: 状态
    public JMSubDetailMenu[]  data ;   //Arr: 子菜单
    
}
