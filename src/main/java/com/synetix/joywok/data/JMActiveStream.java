/*
 * Models one activity-stream post as JSON-bound public fields, with nested users, attachments,
 * apps, comments and a forwarded post. validateMember maps the share text to an integer code,
 * validates each nested attachment, app and comment array, and then defers to JMData's first-call
 * check. getShare_enum does the same share mapping lazily for objects that were never validated.
 * getCreated_at normalises the creation time to milliseconds whenever it is read.
 */
package com.synetix.joywok.data;

import android.util.Log;

import java.util.ArrayList;

public class JMActiveStream extends JMData {

	private static final long serialVersionUID = 1L;
	
	public static final int JMASTypeManual = 0;			// Manual type of active stream.
	public static final int JMASTypeDynamic = 1;		// Dynamic, system type of active stream.
	public static final int JMASTypeAudio = 2;		// Audio type of active stream.
	
	public String id;
	public String app_id;
	public String op_key;
	public String content;
	public String share; // public, private, custom
	public JMUser user;
	private long created_at;
	public JMAttachment[] files;
	public JMUser[] share_objs;
	public JMAppInfo[] pushto;
    public JMContainInfo[] contain_info;// JM container type : dept, group, project.
    public int pm_flag; // Private message flag.
	public int comments_num;
	public int forward_num;
	public int like_num;
	public int favorite_flag;
	public int favorite_num;
    public JMComment[] comments;
    public JMUser recommand;
    public int post_type; // 0: original, 2: forward, 
    public JMGeography location_geo;
    public JMGeography share_geo;
    public JMAttachment location;
    public String client;
    public int like_flag;
    public ArrayList<JMUser> like_users;
    public String space;
	public int as_type;			// Active stream type.
	public JMDynamic dynamic;	// Dynamic content
	
	public JMAppInfo appinfo;
	
	public int sticky;
	
	public JMLink link;
	public JMActiveStream forward_as;
	
    public static final int JMPostTypeOriginal = 0; // Original post.
    public static final int JMPostTypeForward = 2;  // Forward post.
    public static final int JMPostTypeShare = 3;    // Share post.
    
    public static final int JMSharePublic = 0;      // Public share option.
	public static final int JMShareUndefine = -1;			// Undefine share option
    public static final int JMSharePrivate = 1;      // Private share option.
    public static final int JMShareCustom = 2;      // Custom share option.
	
	/**
	 * Starts at JMShareUndefine so getShare_enum can tell "not yet mapped" from a mapped value; an
	 * unrecognised share text leaves it at -1, so it is checked again on every call.
	 */
	private int share_enum = JMShareUndefine;
	public int getShare_enum() {
		if (share_enum == JMShareUndefine) {
			if (share != null) {
				if (share.equalsIgnoreCase("public")) {
					share_enum = JMSharePublic;
				} else if (share.equalsIgnoreCase("private")) {
					share_enum = JMSharePrivate;
				} else if (share.equalsIgnoreCase("custom")) {
					share_enum = JMShareCustom;
				}
			}
		} 
		return share_enum;
	}
	
	/**
	 * 是否显示文字全文的标记
	 * */
	public boolean isShowMoreText = false;

	public long getCreated_at() {
		// Writes the converted value back so repeated calls don't scale it again: 1500000000
		// becomes 1500000000000, which is above 10^10 and is returned unchanged on later reads.
		this.created_at = getTimeMilliSeconds(this.created_at);
		return this.created_at;
	}
	
	@Override
	public boolean validateMember() {
		// A missing share field fails validation like any unrecognised value.
		if (this.share == null) {
			return false;
		} else if (this.share.equalsIgnoreCase("public")) {
			this.share_enum = JMSharePublic;
		} else if (this.share.equalsIgnoreCase("private")) {
			this.share_enum = JMSharePrivate;
		} else if (this.share.equalsIgnoreCase("custom")) {
			this.share_enum = JMShareCustom;
		} else {
			Log.v("", String.format("JM Validation: Invalid 'share' field value '%s' in class %s.", this.share, this.getClass().getName()));
			return false;
		}
		
		// One counter serves all three loops; after a loop it is below the array length only if
		// the loop broke on an element that failed validation.
		int i;
		
		if (files != null) {
			for (i = 0; i < files.length; ++i) {
				JMAttachment o = files[i];
				if (!o.validateMember()) {
					break;
				}
			}
			// A single failing attachment drops the whole array, not just that element; the same
			// holds for pushto and comments below.
			if (i < files.length) {
				files = null;
			}
		}
		
		if (pushto != null) {
			for (i = 0; i < pushto.length; ++i) {
				JMAppInfo o = pushto[i];
				if (!o.validateMember()) {
					break;
				}
			}
			if (i < pushto.length) {
				pushto = null;
			}
		}
		
		if (comments != null) {
			for (i = 0; i < comments.length; ++i) {
				JMComment o = comments[i];
				if (!o.validateMember()) {
					break;
				}
			}
			if (i < comments.length) {
				comments = null;
			}
		}
		// Nested failures never fail the post; only the share check above and the base class's
		// once-only rule decide the result.
		return super.validateMember();
	}
}
