package com.synetix.joywok.data;

/**
 * JM底层.数据构造.
 * 子菜单标题
 */
public class JMSubDetailMenu extends JMData {
    /**
     * Menus nest: sub_data holds more entries of this same type.
     */
    private static final long    serialVersionUID = 1L;
    public String  id ;     //Str: 子菜单id
    public String  name ;   //Str: 名称
    public int     type ;   //Num: 类型
    public String  siteurl ;   //Str: 链接地址
    public String  actionType ;   //Str: 类型
    public String  picUrl ;   //Str: 图片地址
    public String  picId ;   //Str: 图片ID

    public JMSubDetailMenu[]  sub_data ; //Arr: 子菜单列表
    
}
