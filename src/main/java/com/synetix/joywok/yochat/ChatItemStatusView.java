/*
 * A chat item view for status rows: it inflates its layout into itself, shows the message body,
 * shows the timestamp only when asked, and passes the text view to the inherited setItemCheckBox.
 */
package com.synetix.joywok.yochat;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.TextView;

import com.synetix.joywok.R;

public class ChatItemStatusView extends ChatItemView {
	
	public ChatItemStatusView(Context context, int type) {
		super(context);
				
		// mContext and mItemType are inherited fields that the constructor fills.
		mContext = context;
		mItemType = type;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.chat_item_status, this, true);
		
		mTextViewTimeStamp = (TextView)findViewById(R.id.textViewTimeStamp);
		mTextViewChat = (TextView)findViewById(R.id.textViewChat);
		mCheckBox1 = (CheckBox)findViewById(R.id.checkBox1);
				
	}
	
	public void setItem(ContentValues c, boolean showTimestamp, boolean showUserName, String bareJID) {
		mItem = c;		
		// Keeps the row, its MessageID and the conversation JID on the view before binding text.
		mMessageID = c.getAsLong("MessageID");
		mBareJID = bareJID;
		if (showTimestamp) {
			mTextViewTimeStamp.setVisibility(VISIBLE);
			mTextViewTimeStamp.setText(JWChatTool.formatDateTime(c.getAsLong("Timestamp")));
		} else {
			mTextViewTimeStamp.setVisibility(GONE);
		}
		mTextViewChat.setText(c.getAsString("MessageBody"));
		
		this.setItemCheckBox(mTextViewChat);
	}
	
	public static String getBody(int event, String actionBody) {
		// The switch has only a default branch, so every event returns null.
		switch (event) {
		default:
			break;		
		}

		return null;
	}

}
