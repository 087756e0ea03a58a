/*
 * Holds an app message. getCreated_at converts the stored time to milliseconds, and getCreator
 * resolves the creator from creator_id on first request.
 */
package com.synetix.joywok.data;

import com.synetix.joywok.yochat.JWChatTool;

public class JMAppMessage extends JMData {
	private static final long serialVersionUID = 1L;
	
	public String name;
	public String url;
	public String description;
	public String creator_id;
	private long created_at;
	private JMUser creator;
	
	public long getCreated_at() {
		this.created_at = this.getTimeMilliSeconds(this.created_at);
		return this.created_at;
	}
	
	public JMUser getCreator() {
    	// Only a non-null result is kept, so a lookup that returns null is retried on the next
    	// call.
    	if (this.creator == null) {
    		this.creator = JWChatTool.getChatUserFromJidUser(this.creator_id);
    	}
		return this.creator;
	}

	@Override
	public boolean validateMember() {
		return super.validateMember();
	}
}
