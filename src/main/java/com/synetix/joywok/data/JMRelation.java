package com.synetix.joywok.data;

/**
 * JM核心数据对象.
 *  关系
 */
public class JMRelation extends JMData {
    private static final long    serialVersionUID = 1L;
    
    /**
     * isfollow and following are 0/1 flags for the two directions of following.
     */
    public int   isfollow ;   //Num: 是否关注
    public int   following ;  //Num: 是否被关注
}
