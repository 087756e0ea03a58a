/*
 * Describes a container with id, name, url and a type text, and maps that text to an integer code.
 * validateMember does the mapping eagerly and rejects a null or unrecognised type or a missing
 * name. getType_enum repeats the same table lazily for objects that were never validated. Both
 * places list the same nine texts, so a new type must be added to each.
 */
package com.synetix.joywok.data;

import android.util.Log;

public class JMContainInfo extends JMData {

	private static final long serialVersionUID = 1L;
	
	public static final int JMContainInfoTypeUser = 1;			// 用戶
	public static final int JMContainInfoTypeDept = 2;			// 部門
	public static final int JMContainInfoTypeTask = 3;			// 任務
	public static final int JMContainInfoTypeGroup = 4;			// 群組
	public static final int JMContainInfoTypeProject = 5;		// 項目
	public static final int JMContainInfoTypeFile = 6;			// 文件
	public static final int JMContainInfoTypeFolder = 7;		// 文件夾
	public static final int JMContainInfoTypeTopic = 8;			// 主題
	public static final int JMContainInfoTypeLink = 9;			// 鏈接
	
	public static final int JMContainInfoTypeLocalLink = 81;
	public static final int JMContainInfoTypeLocalMail = 82;
	public static final int JMContainInfoTypeLocalPhone = 83;
	
	public static final int JMContainInfoTypeLocalOther = 89;
	
	public static final int JMContainInfoTypeUnknown = 99;
	public static final int JMContainInfoTypeUndefine = -1;				// 未定义
	
	
	public String id;			// Container id
	public String name;			// 顯示的名字
	public String url;			// 如果是鏈接的話
	public String type;			// 容器的類型
	
	
	/**
	 * Undefine (-1) marks "not yet mapped"; an unrecognised type keeps it, so getType_enum retries
	 * on every call.
	 */
	private int type_enum = JMContainInfoTypeUndefine;
	
	public int getType_enum() {
		// Mapping runs only until a code is set; a type changed after that is not read again.
		if (type_enum == JMContainInfoTypeUndefine && type != null) {
			if (type.equalsIgnoreCase("jw_n_link")) {
				type_enum = JMContainInfoTypeLink;
			} else if (type.equalsIgnoreCase("jw_n_folder")) {
				type_enum = JMContainInfoTypeFolder;
			} else if (type.equalsIgnoreCase("jw_n_file")) {
				type_enum = JMContainInfoTypeFile;
			} else if (type.equalsIgnoreCase("jw_n_user")) {
				type_enum = JMContainInfoTypeUser;
			} else if (type.equalsIgnoreCase("jw_n_dept")) {
				type_enum = JMContainInfoTypeDept;
			} else if (type.equalsIgnoreCase("jw_n_task")) {
				type_enum = JMContainInfoTypeTask;
			} else if (type.equalsIgnoreCase("jw_n_project")) {
				type_enum = JMContainInfoTypeProject;
			} else if (type.equalsIgnoreCase("jw_n_group")) {
				type_enum = JMContainInfoTypeGroup;
			} else if (type.equalsIgnoreCase("jw_n_topic")) {
				type_enum = JMContainInfoTypeTopic;
			}
		}
		
		return type_enum;
	}
	
	@Override
	public boolean validateMember() {
		
		if (this.type != null) {
			if (this.type.equalsIgnoreCase("jw_n_link")) {
				type_enum = JMContainInfoTypeLink;
			} else if (this.type.equalsIgnoreCase("jw_n_folder")) {
				type_enum = JMContainInfoTypeFolder;
			} else if (this.type.equalsIgnoreCase("jw_n_file")) {
				type_enum = JMContainInfoTypeFile;
			} else if (this.type.equalsIgnoreCase("jw_n_user")) {
				type_enum = JMContainInfoTypeUser;
			} else if (this.type.equalsIgnoreCase("jw_n_dept")) {
				type_enum = JMContainInfoTypeDept;
			} else if (this.type.equalsIgnoreCase("jw_n_task")) {
				type_enum = JMContainInfoTypeTask;
			} else if (this.type.equalsIgnoreCase("jw_n_project")) {
				type_enum = JMContainInfoTypeProject;
			} else if (this.type.equalsIgnoreCase("jw_n_group")) {
				type_enum = JMContainInfoTypeGroup;
			} else if (this.type.equalsIgnoreCase("jw_n_topic")) {
				type_enum = JMContainInfoTypeTopic;
			} else {
				Log.v("", String.format("JM Validation: Invalid 'type' field in class %s.", this.getClass().getName()));
				return false;
			}
			
			// Links may lack a name: type "jw_n_link" with a null name passes, while "jw_n_user"
			// with a null name fails.
			if (this.name == null && type_enum != JMContainInfoTypeLink) {
				Log.v("", String.format("JM Validation: 'name' field is nil in class %s.", this.getClass().getName()));
				return false;
			}
			
			return super.validateMember();
		}
		
		// A null type fails before reaching the base counter, so a later validation after type is
		// set can still succeed.
		return false;
	}

}
