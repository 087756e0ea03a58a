/*
 * Renders a news message with one article (type 17) or several (type 18). The constructor picks
 * the layout by type and sizes the cover image from the screen width. setItem reads the indexed
 * article keys written by PubsubAdapter, shows the first article as the cover and, for the multi
 * type, inflates one row for each further article. A click reads the article id from the view tag,
 * builds the article URL with the token and current domain, and opens WebViewActivity titled with
 * the value given to setTitle.
 */
package com.synetix.joywok.yochat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.http.JWDataHelper;

public class PubsubItemView extends ChatItemView {

	public static final int CHAT_PUB_SINGLE = 17;
	public static final int CHAT_PUB_MULTI = 18;
	public static final int PUB_ITEM_TYPE_COUNT = 2;
	
	/**
	 * %s is replaced by the article id taken from the clicked view's tag.
	 */
	private final String mArticleLink = "/api2/subscribe/articleview?id=%s&type=1";
	
	/**
	 * The margin is in dp and is multiplied by the screen density when the cover width is set.
	 */
	private final int mLayoutMarggin = 40;
	
	private TextView mTextViewName;
	private TextView mTextViewDate;
	private TextView mTextViewSummary;
	private ImageView mImageViewCover;
	
	private ViewGroup mLayoutContent;
	private LinearLayout mLayoutList;
	
	private String title;
	

	public PubsubItemView(Context context, int itemType) {
		super(context);

		mContext = context;
		mItemType = itemType;

		// Load layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (itemType == CHAT_PUB_SINGLE) {
			inflater.inflate(R.layout.chat_itempub_single, this, true);
		}
		if (itemType == CHAT_PUB_MULTI) {
			inflater.inflate(R.layout.chat_itempub_multi, this, true);
		}

		// Init layout components
		mTextViewTimeStamp = (TextView)findViewById(R.id.textViewTimeStamp);
		mTextViewName = (TextView)findViewById(R.id.textViewName);
		mTextViewDate = (TextView)findViewById(R.id.textViewDate);
		mTextViewSummary = (TextView)findViewById(R.id.textViewSummary);
		mImageViewCover = (ImageView)findViewById(R.id.imageViewCover);
		mLayoutContent = (ViewGroup)findViewById(R.id.layoutContent);
		
		// Set image height
		DisplayMetrics dm = getResources().getDisplayMetrics();		
		// Worked example: density 2 on a 1080 px wide screen gives a 200 px high cover, 1080 − 40
		// × 2 = 1000 px wide.
		mImageViewCover.getLayoutParams().height = (int)(100 * dm.density);
		mImageViewCover.getLayoutParams().width = (int)(dm.widthPixels - mLayoutMarggin * dm.density);
		
		// For multi type only
		mCheckBox1 = (CheckBox)findViewById(R.id.checkBox1);
		mLayoutList = (LinearLayout)findViewById(R.id.layoutList);
	}
	

	// Set item to be displayed.
	public void setItem(ContentValues c, boolean showTimestamp, boolean showUserName, String bareJID) {
		mItem = c;
		mMessageID = c.getAsLong("MessageID");
		mBareJID = bareJID;

		if (showTimestamp) {
			mTextViewTimeStamp.setVisibility(View.VISIBLE);
			mTextViewTimeStamp.setText(JWChatTool.formatDateTime(c.getAsLong("Timestamp")));
		} else {
			mTextViewTimeStamp.setVisibility(View.GONE);
		}

		getResources().getDisplayMetrics();
		
		JWDataHelper helper = JWDataHelper.shareDataHelper();
		
		// The long-click listener from setItemCheckBox is shared by the multi-type cover and each
		// of its article rows.
		OnLongClickListener longClickListener = setItemCheckBox(mLayoutContent);
		
		if (mItemType == CHAT_PUB_SINGLE) {
			mImageViewCover.setImageResource(0);
			
			mTextViewName.setText(c.getAsString(PubsubActivity.CHAT_PUB_NAME + 0));
			String imageLink = c.getAsString(PubsubActivity.CHAT_PUB_IMAGE_LINK + 0);
			helper.setImageToView(4, PubsubActivity.SUB_IMAGE_PREFIX + imageLink, mImageViewCover, 0);
			
			mTextViewDate.setText(JWChatTool.formatDateTime(c.getAsLong(PubsubActivity.CHAT_PUB_UPDATED_DATE + 0)));
			mTextViewSummary.setText(c.getAsString(PubsubActivity.CHAT_PUB_SUMMARY + 0));
			
			// The tag carries the article id that onClickListener turns into a URL.
			mLayoutContent.setTag(c.getAsString(PubsubActivity.CHAT_PUB_ARTICLE_ID + 0));
			mLayoutContent.setOnClickListener(onClickListener);
		}
		if (mItemType == CHAT_PUB_MULTI) {
			mTextViewName.setText(c.getAsString(PubsubActivity.CHAT_PUB_NAME + 0));
			String imageLink = c.getAsString(PubsubActivity.CHAT_PUB_IMAGE_LINK + 0);
			helper.setImageToView(4, PubsubActivity.SUB_IMAGE_PREFIX + imageLink, mImageViewCover, 0);
			
			mImageViewCover.setTag(c.getAsString(PubsubActivity.CHAT_PUB_ARTICLE_ID + 0));
			mImageViewCover.setOnClickListener(onClickListener);
			mImageViewCover.setOnLongClickListener(longClickListener);
			
			
			// For a count of 3, the loop below adds rows for articles 1 and 2, since article 0 is
			// the cover.
			int itemCount = c.getAsInteger(PubsubActivity.CHAT_PUB_COUNT);
			
			// Clears rows from an earlier bind, so binding again does not append duplicates.
			mLayoutList.removeAllViews();
			
			// The first article is shown as the cover, the rest are listed below
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 1; i < itemCount; i++) {
				// Inflating with attach set to false gives the row its layout params from
				// mLayoutList, and addView below attaches it.
				View itemView = inflater.inflate(R.layout.chat_pub_article, mLayoutList, false);
				TextView itemText = (TextView)itemView.findViewById(R.id.textView1);
				ImageView itemImage = (ImageView)itemView.findViewById(R.id.imageView1);
				
				itemText.setText(c.getAsString(PubsubActivity.CHAT_PUB_NAME + i));
				imageLink = c.getAsString(PubsubActivity.CHAT_PUB_IMAGE_LINK + i);
				helper.setImageToView(4, PubsubActivity.SUB_IMAGE_PREFIX + imageLink, 
						itemImage, 0, helper.getLayoutSize(itemImage));
				
				itemView.setTag(c.getAsString(PubsubActivity.CHAT_PUB_ARTICLE_ID + i));
				itemView.setOnClickListener(onClickListener);
				
				itemView.setOnLongClickListener(longClickListener);
				
				
				mLayoutList.addView(itemView);
			}
		}
	}

	
	/**
	 * Set from the subscription name in PubsubAdapter.createItem and passed as the web page title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	
	OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			JWDataHelper helper = JWDataHelper.shareDataHelper();
			String id = (String)view.getTag();
			// Article id "42" gives "/api2/subscribe/articleview?id=42&type=1".
			String url = String.format(mArticleLink, id);
			
			// With no stored token, the parameter is sent as an empty access_token.
			String token = Preferences.getString(Preferences.KEY.TOKEN, "");
			
			JMDomain dom = helper.getCurrentDomain();			
			
			// With no current domain, the click does nothing.
			if (dom != null) {
				url = url + "&access_token=" + token + "&domain_id=" + dom.id;
				
				Intent intent = new Intent(mContext, WebViewActivity.class);
				String hostName = Config.HOST_NAME;				
				
				// Domain type 0 puts dom.domain in place of "www" in the host. Other types use the
				// enterprise domain there and insert "/" plus dom.domain before the article path.
				if(dom.getType_enum() == 0){
					hostName = hostName.replace("www", dom.domain); 
					url = hostName + url;
				}else{
					hostName = Config.HOST_NAME.replace("www", dom.entdomain.domain);
					url = hostName + "/" + dom.domain + url;
				}
				
				intent.putExtra(WebViewActivity.URL, url);
				intent.putExtra(WebViewActivity.ENABLE_JAVA, true);
				intent.putExtra("title", title);
				
				mContext.startActivity(intent);
			}
			
		}
	};
}
