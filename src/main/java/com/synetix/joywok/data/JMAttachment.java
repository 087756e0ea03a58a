/*
 * Describes a file, folder or audio attachment and maps its file_type text, or its error_code, to
 * one integer file-type code. validateMember fixes that code during parsing and rejects a missing
 * or unrecognised type. getFile_type_enum recomputes the code lazily while it is still Unknown or
 * Missing. replaseJson is a standalone helper that rewrites JSON booleans to 1 and 0.
 */
package com.synetix.joywok.data;

import android.text.TextUtils;
import android.util.Log;

public class JMAttachment extends JMData {
	private static final long serialVersionUID = 1L;
	public static final int JMFileTypeImage = 0;
	public static final int JMFileTypeDoc = 1;
	public static final int JMFileTypeAudio = 2;
	public static final int JMFileTypeVideo = 3;
	public static final int JMFileTypeFolder = 4;
	/**
	 * Unknown and Missing sit apart from codes 0 to 4 and are the two values getFile_type_enum
	 * treats as not yet settled; the field below starts as Unknown.
	 */
	public static final int JMFileTypeUnknown = 41;
	public static final int JMFileTypeMissing = 42;

	public String id;
	public String name;
	public String file_type;
	public int file_size;
	private long created_at;
	public long updated_at;
	public String icon;
	public JMImageMeta thumbnail;
	public JMImageMeta preview;
	public JMImageMeta original;
	public String download;
	public String url;
	public String pdf;
	public String ext_name;
	public String app_type;
	public String description;
	public String[] tag;
	public int trans_flag;
	public JMUser[] share_uids;
	public String share_scope;
	public int comment_num;
	public int forward_num;
	public int error_code;
	public String error;

	// audio
	public String mp3;
	public String ogg;
	public String aac;
	public float audio_time;
	/**
	 * 1-表示可下载，0-不可下载
	 * */
	public int allow_download = 1;
	// folder
	public int file_count;
	public String folder_name;
	public int favorite_num;
	public JMUser user;
	public int lock_flag;

	private int file_type_enum = JMFileTypeUnknown;

	public long getCreated_at() {
		this.created_at = getTimeMilliSeconds(this.created_at);
		return this.created_at;
	}

	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}

	/**
	 * Setting any code other than Unknown or Missing stops getFile_type_enum from remapping
	 * file_type.
	 */
	public void setFile_type_enum(int file_type_enum) {
		this.file_type_enum = file_type_enum;
	}

	public int getFile_type_enum() {
		if (this.file_type_enum == JMFileTypeUnknown || this.file_type_enum == JMFileTypeMissing) {
			// error_code 20501 takes precedence over file_type, whatever file_type holds.
			if (this.error_code == 20501) {
				this.file_type_enum = JMFileTypeMissing;
			} else {
				// A non-empty but unrecognised file_type assigns nothing, so the previous Unknown
				// or Missing value stays.
				if (TextUtils.isEmpty(file_type)) {
					this.file_type_enum = JMFileTypeUnknown;
				}else if (file_type.equalsIgnoreCase("jw_n_image")) {
					this.file_type_enum = JMFileTypeImage;
				} else if (file_type.equalsIgnoreCase("jw_n_doc")) {
					this.file_type_enum = JMFileTypeDoc;
				} else if (file_type.equalsIgnoreCase("jw_n_audio")) {
					this.file_type_enum = JMFileTypeAudio;
				} else if (file_type.equalsIgnoreCase("jw_n_video")) {
					this.file_type_enum = JMFileTypeVideo;
				}else if(file_type.equalsIgnoreCase("jw_n_folder")) {
					this.file_type_enum = JMFileTypeFolder;
				} else if(file_type.equalsIgnoreCase("jw_n_file")){
					// "jw_n_file" is recognised but still maps to Unknown, so it is examined again
					// on each call.
					this.file_type_enum = JMFileTypeUnknown;
				}
			}
		}
		
		return this.file_type_enum;
	}
	
	@Override
	public boolean validateMember() 
	{
		// With error_code 20501 the entry passes without any file_type check, even if file_type is
		// null.
		if (this.error_code == 20501) {
			this.file_type_enum = JMFileTypeMissing;
		} else if (this.file_type == null) {
			Log.v("", String.format("JM Validation: Invalid 'file_type' field in class %s.", this.getClass().getName()));
			return false;
		} else if (this.file_type.equalsIgnoreCase("jw_n_image")) {
			this.file_type_enum = JMFileTypeImage;
		} else if (this.file_type.equalsIgnoreCase("jw_n_doc")) {
			this.file_type_enum = JMFileTypeDoc;
		} else if (this.file_type.equalsIgnoreCase("jw_n_audio")) {
			this.file_type_enum = JMFileTypeAudio;
		} else if (this.file_type.equalsIgnoreCase("jw_n_video")) {
			this.file_type_enum = JMFileTypeVideo;
		}else if(file_type.equalsIgnoreCase("jw_n_folder")) {
			this.file_type_enum = JMFileTypeFolder;
		} else if(file_type.equalsIgnoreCase("jw_n_file")){
			// Unlike an unrecognised value, "jw_n_file" passes validation while keeping the
			// Unknown code.
			this.file_type_enum = JMFileTypeUnknown;
		} else {
			Log.v("", String.format("JM Validation: Invalid 'file_type' field in class %s.", this.getClass().getName()));
			return false;
		}

		return super.validateMember();
	}
	
	/**
	 * 将 :true 转成 :1, :false 转成 :0
	 * */
	public static String replaseJson(String jsonStr) {
		// The patterns hold no regex metacharacters and match literally, and only a colon directly
		// followed by true or false is changed: {"a":true} becomes {"a":1}, but "a": true is left
		// as is. A null input throws NullPointerException.
		return jsonStr.replaceAll(":true", ":1").replaceAll(":false", ":0");
	}
	 public long ysh_local_img_id;

}
