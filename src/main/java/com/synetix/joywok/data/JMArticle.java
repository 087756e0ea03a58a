/*
 * Holds an article's metadata, counters and attachment info, and converts its creation and update
 * times to milliseconds when the getters are read.
 */
package com.synetix.joywok.data;

/**
 * The Article data model class. <br/>
 * This class is a JSON data structure.
 * */
public class JMArticle extends JMData {

	private static final long serialVersionUID = 1L;
	
	public String id;
    public String domain_id;//企业id
    public String creator_id;
    public String name;
    public String content;
    public String tags;
    public String material_id;//附件id
    public String summary;
    private long created_at;
    private long updated_at;
    public String source_id;
    public String public_link;
    public String space;
    public String subscribe_id;
    public int visited_num;//阅读数
    public int comment_flag;
    public String author;//文章作者
    public String source_link;
    public String logo;
    public int comment_num;
    public String pinyin;//名称拼音
    public JMAttachment attachment;//附件meta信息
    
    public int showImgCheck;//插入第一张图片 1 选中
    
    
    
	private long getCreated_at() {
		// Stores the converted time back, so a seconds value is scaled once and later reads return
		// it unchanged.
		this.created_at = getTimeMilliSeconds(this.created_at);
		return this.created_at;
	}
	public long getUpdated_at() {
		// Uses the same conversion as above: 1600000000 seconds is read as 1600000000000
		// milliseconds.
		this.updated_at = getTimeMilliSeconds(this.updated_at);
		return this.updated_at;
	}
	
	
	
	
}
