/*
 * Renders one app-account entry in a chat list. The constructor inflates the app layout only for
 * CHAT_APP_ITEM and finds its child views. setItem then fills those views from a ContentValues row
 * and stores the row's app link. Tapping the view opens that link in WebViewActivity, with the
 * saved access token and the current domain id added as query parameters. The click handler reads
 * mAppLink and the title text, so setItem must run before a tap does anything.
 */
package com.synetix.joywok.yochat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.http.JWDataHelper;

public class AppItemView extends ChatItemView {
    
    /**
     * Item type value; only this type inflates chat_app_item and gets filled in setItem.
     */
    public final static int CHAT_APP_ITEM = 0x13;
    public static final int APP_ITEM_TYPE_COUNT = 1;
    
    private TextView mTextViewTitle;
    private TextView mTextViewDate;
    private TextView mTextViewSummary;
    
    private ImageView mImageViewAvatar;
    
/**
 * Set by setItem and read at click time, so a tap always uses the most recently bound row.
 */
private String mAppLink;
	
	OnClickListener onClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A null, empty or whitespace-only link makes the tap do nothing.
			if(mAppLink != null && !mAppLink.trim().equals("")){
				JWDataHelper helper = JWDataHelper.shareDataHelper();
				Intent intent = new Intent(mContext, WebViewActivity.class);
				intent.putExtra(WebViewActivity.ENABLE_JAVA, true);
				intent.putExtra("title", mTextViewTitle.getText().toString() );
				
				StringBuffer link = new StringBuffer(mAppLink);
				// Start a query string, or continue an existing one
				if (mAppLink.indexOf('?') < 0) {
					link.append('?');
				} else if (!mAppLink.endsWith("?") && !mAppLink.endsWith("&")) {
					link.append('&');
				}
				link.append("access_token=");
				// If no token is stored, the parameter is still appended with an empty value.
				link.append(Preferences.getString(Preferences.KEY.TOKEN, ""));
				link.append("&domain_id=");
				link.append(helper.getCurrentDomain().id);
				
				intent.putExtra(WebViewActivity.URL, link.toString());
				mContext.startActivity(intent);
			}

		}
	};
	
	private CheckBox mCheckBox1;
    
    public AppItemView(Context context,int itemType) {
        super(context);
        this.mContext = context;
        this.mItemType = itemType;
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // For any other itemType nothing is inflated, so the lookups below find no views.
        if (itemType == CHAT_APP_ITEM) {
            inflater.inflate(R.layout.chat_app_item, this,true);
        }
        
        // mTextViewTimeStamp is inherited from ChatItemView and is filled here, like the other
        // views.
        mTextViewTimeStamp = (TextView)findViewById(R.id.textViewTimeStamp);
        mTextViewTitle = (TextView)findViewById(R.id.textViewTitle);
        mTextViewDate = (TextView)findViewById(R.id.textViewTime);
        mTextViewSummary = (TextView)findViewById(R.id.textViewSummary);
        mImageViewAvatar = (ImageView)findViewById(R.id.imageViewAvatar);
        mCheckBox1 = (CheckBox) findViewById(R.id.checkBox1);
    }
    
    
    public void setItem(ContentValues c,boolean showTimestamp,boolean showUserName,String bareJID){
        mMessageID = c.getAsLong("MessageID");
        mBareJID = bareJID;
        
        // The timestamp row is hidden with GONE rather than INVISIBLE, so it takes no space when
        // showTimestamp is false.
        if (showTimestamp) {
            mTextViewTimeStamp.setVisibility(View.VISIBLE);
            mTextViewTimeStamp.setText(JWChatTool.formatDateTime(c.getAsLong("Timestamp")));
        }else {
            mTextViewTimeStamp.setVisibility(View.GONE);
        }
        
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        
        // Only the app type fills the content and installs the click listener.
        if (mItemType == CHAT_APP_ITEM) {
            mTextViewTitle.setText(c.getAsString("ChatPubName"));
            String imageLink = c.getAsString("ChatPubImageLink");
            
            String s = c.getAsString("ChatType");
            int defaultAvatar = R.drawable.appaccount;
            if("todo".equals(s)) {
                defaultAvatar = R.drawable.appaccount;
            }
            // The fallback drawable is passed along with the image link for the avatar view.
            helper.setImageToView(2, imageLink, mImageViewAvatar, defaultAvatar);
            mTextViewDate.setText(JWChatTool.formatDateTime(c.getAsLong("ChatPubUpdatedDate")));
            mTextViewSummary.setText(c.getAsString("ChatPubSummary"));
            mAppLink = c.getAsString("ChatAppLink");
            this.setOnClickListener(onClickListener);

        }
    }

}
