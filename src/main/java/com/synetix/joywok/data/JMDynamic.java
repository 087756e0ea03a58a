package com.synetix.joywok.data;

/**
 * The system generate active stream data model. <br/>
 * This class is a JSON data structure.
 * */
public class JMDynamic extends JMData {

	/**
	 * System generated content shown inside an active stream post.
	 */
	private static final long serialVersionUID = 1L;
	
	public String error_code;
	public String logo;
	public String name;
	public String desc;
	public String time_info;
	public String user_info;
}
