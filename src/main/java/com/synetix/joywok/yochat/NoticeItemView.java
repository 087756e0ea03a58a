/*
 * Renders a notice row in the chat list. The constructor inflates the notice layout and looks up
 * its views, and setItem then fills them from one ContentValues message row: an optional
 * timestamp, the sender avatar and the message body.
 */
package com.synetix.joywok.yochat;

import android.content.ContentValues;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.http.JWDataHelper;

public class NoticeItemView extends ChatItemView {
	
	public static final int CHAT_NOTICE_ITEM = 8;
	
	ImageView mImageViewAvatar;
	TextView mTextViewNotice;
	
	public NoticeItemView(Context context, ChatActivity.ChatAdapter adapter, int itemType) {
		super(context);
		
		mContext = context;
		mItemType = itemType;
		
		// load layout		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Only item type 8 inflates a layout, so the findViewById lookups below find views only
		// for that type.
		if (itemType == CHAT_NOTICE_ITEM) {
			inflater.inflate(R.layout.chat_item_notice, this, true);
		}
		
		// init layout components
		mTextViewTimeStamp = (TextView)findViewById(R.id.textViewTimeStamp);
		mTextViewNotice = (TextView)findViewById(R.id.textViewNotice);
		mImageViewAvatar = (ImageView)findViewById(R.id.imageViewAvatar);
	}
	
	
	// Set item to be displayed.
	public void setItem(ContentValues c, boolean showTimestamp, boolean showUserName, String bareJID) {
		// Clears any earlier image before the avatar load starts, so the view shows nothing rather
		// than older content while the new one loads.
		mImageViewAvatar.setImageResource(0);
		
		if (showTimestamp) {
			mTextViewTimeStamp.setVisibility(View.VISIBLE);
			mTextViewTimeStamp.setText(JWChatTool.formatDateTime(c.getAsLong("Timestamp")));
		} else {
			mTextViewTimeStamp.setVisibility(View.GONE);
		}
		
		// Set sender to the avatar image view
		JWDataHelper hp = JWDataHelper.shareDataHelper();
		// Loads the ChatAvatar link into the avatar view, falls back to R.drawable.default_avatar,
		// and passes the view's own layout size to the loader.
		hp.setImageToView(2, c.getAsString("ChatAvatar"), mImageViewAvatar, R.drawable.default_avatar, hp.getLayoutSize(mImageViewAvatar));
		
		// Set body text into text view
		mTextViewNotice.setText(c.getAsString("MessageBody"));	
	}
}
