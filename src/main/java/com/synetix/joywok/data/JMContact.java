package com.synetix.joywok.data;

/**
 * The Contact data model class. <br/>
 * This class is a JSON data structure.
 * */
public class JMContact extends JMData {

	/**
	 * A contact entry as a type and value pair.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 通讯录数据类型
	 * */
	public String tit;
	/**
	 * 通讯录数值
	 * */
	public String val;

}
