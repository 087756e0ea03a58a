/*
 * Holds a department's id, name, level and a title text.
 */
package com.synetix.joywok.data;

/**
 * 企业部门 - 组织结构
 */
public class JMDepartment extends JMData {
	private static final long serialVersionUID = 1L;
	public String id;
	public String name;
	public String level;
	public String title;//职位
}
