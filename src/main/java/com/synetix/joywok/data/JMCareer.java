package com.synetix.joywok.data;

/**
 * 微简历：- 工作经历
 * */
public class JMCareer extends JMData {
	/**
	 * One work history entry in a résumé profile.
	 */
	private static final long serialVersionUID = 1L;
	public String id;
	public String company_name; //公司名称
	public String title;//职位名称
	public String start_date;//开始时间
	public String end_date;//结束时间
	public String desc;//工作描述
	public String share_scope;//共享范围
}
