/*
 * Describes an app reference whose app_type text is mapped on demand to an integer constant by
 * getApp_type_enum. getAppTypeString maps codes 0 to 7 back to those texts through a shared array.
 */
package com.synetix.joywok.data;

public class JMAppInfo extends JMData {
	private static final long serialVersionUID = 1L;

	public static final int JMAppTypeUnknown = 0;
	public static final int JMAppTypeTask = 1;
	public static final int JMAppTypeGroup = 2;
	public static final int JMAppTypeProject = 3;
	public static final int JMAppTypeFile = 4;
	public static final int JMAppTypeActiveStream = 5;
	public static final int JMAppTypeJoychat = 6;
	public static final int JMAppTypeJoymail = 7;
	public static final int JMAppTypePrivate = 10;
	
	/**
	 * Indexed by the type constants, so entry order must match codes 0 to 7; JMAppTypePrivate (10)
	 * has no entry.
	 */
	private static String[] mAppTypeString = {"jw_app_unknown", 
		"jw_app_task",
		"jw_app_group",
		"jw_app_project",
		"jw_app_file",
		"jw_app_as",
		"jw_app_joychat",
		"jw_app_joymail",
		};
	
	public String id;
	public String name;
	public String type;
	private String app_type;
	public String url;
	public String share_scope;
	
	private int app_type_enum = JMAppTypeUnknown;
	public int getApp_type_enum() {
		// Only positive codes are cached, so a null or unknown app_type is checked again on every
		// call.
		if (app_type_enum > 0 ) {
			return app_type_enum;
		}
		if (app_type != null) {
			if (app_type.equalsIgnoreCase("jw_app_task")) {
				app_type_enum = JMAppTypeTask;
			} else if (app_type.equalsIgnoreCase("jw_app_group")) {
				app_type_enum = JMAppTypeGroup;
			} else if (app_type.equalsIgnoreCase("jw_app_project")) {
				app_type_enum = JMAppTypeProject;
			} else if (app_type.equalsIgnoreCase("jw_app_file")) {
				app_type_enum = JMAppTypeFile;
			} else if (app_type.equalsIgnoreCase("jw_app_as")) {
				app_type_enum = JMAppTypeActiveStream;
			} else if (app_type.equalsIgnoreCase("jw_app_joychat")) {
				app_type_enum = JMAppTypeJoychat;
			} else if (app_type.equalsIgnoreCase("jw_app_joymail")) {
				app_type_enum = JMAppTypeJoymail;
			} else {
				app_type_enum = JMAppTypeUnknown;
			}
		}
		
		return app_type_enum;
	}
	
	public static String getAppTypeString(int type) {
		// Out-of-range codes yield an empty string: 10 or -1 gives "", while 5 gives "jw_app_as".
		if (type >= mAppTypeString.length ||  type <0) {
			return "";
		}
		return mAppTypeString[type];
	}

	public String getApp_type() {
		return app_type;
	}
	
	
}
