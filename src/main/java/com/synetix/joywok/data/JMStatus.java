package com.synetix.joywok.data;

/**
 * JM底层.数据构造.
 * 简单构建.
 * <p>
 * 用于描述最基础的通讯.
 * </p>
 */
public class JMStatus extends JMData {
    private static final long  serialVersionUID = 1L;
    /**
     * code is the call's result code; the paging fields repeat JMRec's meaning.
     */
    public int          code ;          //Num: 结果码.
    public String errmemo ;//错误信息
    public int          total_num ;     //Num: 总记录数
    public int          pagesize ;      //Num: 页大小
    public int          pageno ;      //Num: 当前页碼
    public String       access_token ;  //Str: 令牌(有服务器端生成&碰撞.)
    public String       md5 ;           //Str: 全部推荐关注信息的md5 用于比较以更改推荐关注数
    public String       clientVersion ; //Str: 版本号
    public String       lastVersionLink ; //Str: webLink
    public String       lastVersionDescription ; //Str: 说明
    public String       next_cursor ; //推荐关注新
    public String       domains_md5 ; //Str: domains的md5

    @Override
    public boolean validateMember() {
        return super.validateMember();
    }

    @Override
    public String toString() {
        return "JMStatus [code=" + code + ", total_num=" + total_num + ", pagesize=" + pagesize + ", access_token="
                + access_token + ", md5=" + md5 + ", next_cursor=" + next_cursor
                + ", clientVersion=" + clientVersion + ", lastVersionLink=" + lastVersionLink
                + ", lastVersionDescription=" + lastVersionDescription + "]";
    }

}
