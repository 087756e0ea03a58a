/*
 * Holds a comment with its author, audio, mentioned containers and read state. It also keeps a
 * client-side post_status drawn from the JMCommentStatus constants.
 */
package com.synetix.joywok.data;

public class JMComment extends JMData {

	private static final long serialVersionUID = 1L;
	
	public String id;
	public String content;
	public JMUser user;
	private long created_at;
	public int delete;	// If current user could delete this comment.
	public JMAudio audio;
	public String client;
	public JMContainInfo[] contain_info;
	public JMUser[] users;
	public int isfavor;
	public int favor_num;
	public String source;
	
	// Reading flag, 1表示已读，0表示未读
	public int read_flag;
	// Reading time
	public long read_at;
	
	public static final int JMCommentStatusNormal = 0;
	public static final int JMCommentStatusPosting = 1;
	public static final int JMCommentStatusPosted = 2;
	public static final int JMCommentStatusPostFail = 3;
	public int post_status;
	
	public long getCreated_at() {
		this.created_at = getTimeMilliSeconds(this.created_at);
		return this.created_at;
	}
	
	public void setCreated_at(long created_at) {
		this.created_at = created_at;
	}

	@Override
	public boolean validateMember() {
		// Validation resets post_status to Normal, so any Posting or PostFail state set earlier is
		// lost when the object is validated.
		post_status = JMCommentStatusNormal;
		
		if (contain_info != null) {
			int i = 0;
			for (i = 0; i < contain_info.length; ++i) {
				JMContainInfo o = contain_info[i];
				if (!o.validateMember()) {
					break;
				}
			}
			
			// One invalid contain_info entry drops the whole array, but the comment still passes
			// or fails only by the base check.
			if (i < contain_info.length) {
				contain_info = null;
			}
		}
		
		return super.validateMember();
	}


}
