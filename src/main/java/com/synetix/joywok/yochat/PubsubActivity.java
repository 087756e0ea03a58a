/*
 * Chat screen for subscription and app accounts. onCreate takes the domain of mCurrentJID to
 * choose which account lookup to use and passes the JMSubscription it finds to the bottom menu
 * fragment. For that step mPubMenu must already be set by addBottomFragment when super.onCreate
 * returns. PubsubAdapter turns each message JSON into display fields in a ContentValues row plus
 * an item type, and createItem uses that type to pick the view class.
 */
package com.synetix.joywok.yochat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.R;
import com.synetix.joywok.contact.SubAccountDetailActivity;
import com.synetix.joywok.data.JMAppMessage;
import com.synetix.joywok.data.JMArticle;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.helper.GsonHelper;
import com.google.gson.Gson;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

public class PubsubActivity extends ChatActivity{
	
	public static final String SUB_IMAGE_PREFIX = "/api2";
	
	public static final String CHAT_PUB_COUNT = "ChatPubCount";
	
	public static final String CHAT_PUB_NAME = "ChatPubName";
	public static final String CHAT_PUB_IAMGE_WIDTH = "ChatPubImageWidth";
	public static final String CHAT_PUB_IMAGE_HEIGHT = "ChatPubImageHeight";
	public static final String CHAT_PUB_IMAGE_LINK = "ChatPubImageLink";
	public static final String CHAT_PUB_UPDATED_DATE = "ChatPubUpdatedDate";
	public static final String CHAT_PUB_SUMMARY = "ChatPubSummary"; 
	public static final String CHAT_PUB_ARTICLE_ID = "ChatPubArticleID";
	public static final String CHAT_APP_LINK = "ChatAppLink";
	
	JMSubscription mSubscription;
	PubsubMenuFragment mPubMenu;
	
	// 1: pubsub domain, 0: any other domain
	private int mPubAppType = 1;
	
	/**
	 * Builds the ChatContact extra. BareJID is id@domain, so id "abc" with domain "d" gives
	 * "abc@d".
	 */
	public static void pubsubWithItem(Context context, JMSubscription item, String domain) {
		
		Intent intent = new Intent(context, PubsubActivity.class);
		
		ContentValues c = new ContentValues();
		c.put("BareJID", item.id + "@" + domain);
		c.put("ContactName", item.name);
		c.put("ContactAvatar", item.logo);
		
		intent.putExtra("ChatContact", c);
		context.startActivity(intent);
	}


	@Override
	public void addBottomFragment() {
		mPubMenu = new PubsubMenuFragment();
		// A case-insensitive match on the pubsub domain gives menu type 1, and any other domain
		// gives 0.
		if (JWChatTool.getDomainFromJID(mCurrentJID).equalsIgnoreCase(Config.IM_PUBSUB)) {
			mPubAppType = 1;
		} else {
			mPubAppType = 0;
		}
		mPubMenu.setType(mPubAppType);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(R.id.layoutBottom, mPubMenu).commit();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The user part of the JID is lower-cased to serve as the lookup key. Domains other than
		// the pubsub and app-account ones leave mSubscription null, and then the menu and the
		// avatar and title steps skip it.
		String id = JWChatTool.getUserFromJID(mCurrentJID).toLowerCase();
		String domain = JWChatTool.getDomainFromJID(mCurrentJID);
		if(domain.equalsIgnoreCase(Config.IM_PUBSUB)){
			mSubscription = JWChatTool.getPubFromID(id);
		}else if(domain.equalsIgnoreCase(Config.IM_APP_ACCOUNT)){
			mSubscription = JWChatTool.getAppFromID(id);
		}
		
		if (mSubscription != null) {
			mPubMenu.setSubscription(mSubscription);
		}
	}

	@Override
	public void setChatAdapter() {
		// Reuses an adapter already attached to the list, so a repeat call does not replace it.
		mAdapter = (ChatAdapter)mChatList.getAdapter();
		if (mAdapter == null) {
			mAdapter = new PubsubAdapter(this, android.R.layout.simple_list_item_multiple_choice);
			mChatList.setAdapter(mAdapter);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat_detail, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			// Any menu item other than Up opens the account detail screen with the current
			// subscription, which may be null, and the JID.
			Intent intent = new Intent(getApplicationContext(), SubAccountDetailActivity.class);
			intent.putExtra("JMSubscription", mSubscription);
			intent.putExtra("BareJID", mCurrentJID);
			startActivity(intent);
		}
		return true;
	}
	
	
	public class PubsubAdapter extends ChatAdapter {
		
		public PubsubAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		
		@Override
		public ChatItemView createItem(int position) {
			
			ChatItemView itemView;
			int type = getItemViewType(position);
			if (type == 19) {
				itemView = new AppItemView(getContext(), type);
				
			} else if (type == PubsubItemView.CHAT_PUB_SINGLE || type == PubsubItemView.CHAT_PUB_MULTI) {
				itemView = new PubsubItemView(getContext(), type);
				if (mSubscription != null) {
					((PubsubItemView)itemView).setTitle(mSubscription.name);
				}
				
			} else {
				// All other types fall back to the generic chat item view.
				itemView = new ChatItemView(getContext(), type);
			}
			return itemView;
		}	
		
		
		/**
		 * Fills item with display fields and returns its view type. The base class is tried first,
		 * and its result wins when it is 0 or more. Otherwise the pubsub or app object decides the
		 * type, and any case not handled keeps the base class's negative value.
		 */
		@Override
		public int parseJsonType(ContentValues item, JSONObject rootJSON, String type, int isOutgoing) {
			
			// Incoming messages come from the pub account's JID,
			// so we must set ChatAvatar to pub account's avatar
			if (isOutgoing == 0 && mSubscription != null) {
				// Incoming rows get the account logo with the /api2 prefix as their avatar. This
				// is set before the base parse, so rows that the base class types also get it.
				item.put("ChatAvatar", PubsubActivity.SUB_IMAGE_PREFIX + mSubscription.logo);
			}
			
			int itemType = super.parseJsonType(item, rootJSON, type, isOutgoing);
			// A non-negative base result means the base class already recognised the message, and
			// only negative results reach the parsing below.
			if (itemType >= 0) {
				return itemType;
			}
			
			// Parse JSON here
			JSONObject pubObj = null;
			if (type.equalsIgnoreCase("pubsub")) {
				pubObj = rootJSON.optJSONObject("pubsub");
			}
			if (type.equalsIgnoreCase("app")) {
				pubObj = rootJSON.optJSONObject("app");
			}
			
			// Neither a pubsub nor an app object was found, so the negative base type is returned.
			if (pubObj == null) {
				return itemType;
			}
			
			// optString gives "" for a missing key, which matches none of the branches below, so
			// the base type is returned.
			String pubType = pubObj.optString("type");
			if (pubType == null) {
				return -1;
			}
			
			if (pubType.equalsIgnoreCase("text")) {
				itemType = 1;
			}
			
			Gson gson = GsonHelper.gsonInstance();
			
			// File type (image, audio)
			if (pubType.equalsIgnoreCase("file")) {
				JSONObject fileObj = pubObj.optJSONObject("file");
				if (fileObj == null) {
					return itemType;
				}
				
				try {
					// The JSON goes through JMAttachment.replaseJson before Gson maps it. A
					// failing validateMember throws into the catch below, which leaves itemType
					// unchanged.
					JMAttachment file = gson.fromJson(JMAttachment.replaseJson(fileObj.toString()), JMAttachment.class);
					if (!file.validateMember()) {
						throw new Exception("Invalid JMAttachment data.");
					}
					
					// Audio file
					if (file.getFile_type_enum() == 2) {
						itemType = 5;
						item.put("ChatFileLink", PubsubActivity.SUB_IMAGE_PREFIX + file.aac);
						item.put("ChatAudioLength", (int)file.audio_time);
						item.put("ChatAudioID", file.id);
					}
					
					// Image file
					if (file.getFile_type_enum() == 0) {
						itemType = 3;
						item.put("ChatFileLink", PubsubActivity.SUB_IMAGE_PREFIX + file.preview.url);
						item.put("ChatImageWidth", file.preview.width);
						item.put("ChatImageHeight", file.preview.height);
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// News type
			if (pubType.equalsIgnoreCase("news")) {
				JSONObject newsObj = pubObj.optJSONObject("news");
				if (newsObj == null) {
					return itemType;
				}
				
				try {
					JMSubscription news = gson.fromJson(newsObj.toString(), JMSubscription.class);
					JMArticle[] articles = news.articles;
					if (articles != null) {
						// Worked example: 1 article gives 17 and 3 articles give 18. An empty
						// array keeps itemType but still stores a count of 0.
						if (articles.length > 0) {
							itemType = PubsubItemView.CHAT_PUB_SINGLE;
						}
						if (articles.length > 1) {
							itemType = PubsubItemView.CHAT_PUB_MULTI;
						}
						
						// Articles are flattened into indexed keys: article i goes under the base
						// key plus i, such as ChatPubName0 and ChatPubName1. PubsubItemView reads
						// them back with the same scheme.
						item.put(PubsubActivity.CHAT_PUB_COUNT, articles.length);
						for (int i = 0; i < articles.length; i++) {
							JMArticle article = articles[i];
							item.put(PubsubActivity.CHAT_PUB_NAME + i, article.name);
							// Image keys are written only when the article has an attachment
							// preview.
							if (article.attachment != null && article.attachment.preview != null) {
								item.put(PubsubActivity.CHAT_PUB_IAMGE_WIDTH + i, article.attachment.preview.width);
								item.put(PubsubActivity.CHAT_PUB_IMAGE_HEIGHT + i, article.attachment.preview.height);
								item.put(PubsubActivity.CHAT_PUB_IMAGE_LINK + i, article.attachment.preview.url);
							}
							item.put(PubsubActivity.CHAT_PUB_UPDATED_DATE + i, article.getUpdated_at());
							item.put(PubsubActivity.CHAT_PUB_SUMMARY + i, article.summary);
							item.put(PubsubActivity.CHAT_PUB_ARTICLE_ID + i, article.id);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (pubType.equalsIgnoreCase("todo")) {
				JSONObject todoObj = pubObj.optJSONObject("todo");
				if (todoObj == null) {
					return itemType;
				}
				
				// The type is set before parsing, so a parse failure still yields an app row with
				// whatever fields were stored.
				itemType = 19;
				
				try {
					JMAppMessage appMessage = gson.fromJson(todoObj.toString(), JMAppMessage.class);
					item.put(PubsubActivity.CHAT_PUB_NAME, appMessage.name);
					if (appMessage.getCreator() != null && appMessage.getCreator().avatar != null) {
						// The creator's large avatar link is XML-unescaped before it is stored.
						item.put(PubsubActivity.CHAT_PUB_IMAGE_LINK, StringEscapeUtils.unescapeXml(appMessage.getCreator().avatar.avatar_l));
					}					
					item.put(PubsubActivity.CHAT_PUB_UPDATED_DATE, appMessage.getCreated_at());
					item.put(PubsubActivity.CHAT_PUB_SUMMARY, appMessage.description);
					item.put(PubsubActivity.CHAT_APP_LINK, appMessage.url);
					
					item.put("ChatType", "todo");
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (pubType.equalsIgnoreCase("notice")) {
				JSONObject todoObj = pubObj.optJSONObject("notice");
				if (todoObj == null) {
					return itemType;
				}
				
				itemType = 19;
				
				try {
					JMAppMessage appMessage = gson.fromJson(todoObj.toString(), JMAppMessage.class);
					item.put(PubsubActivity.CHAT_PUB_NAME, appMessage.name);
					if (appMessage.getCreator() != null && appMessage.getCreator().avatar != null) {
						item.put(PubsubActivity.CHAT_PUB_IMAGE_LINK, StringEscapeUtils.unescapeXml(appMessage.getCreator().avatar.avatar_l));
					}					
					item.put(PubsubActivity.CHAT_PUB_UPDATED_DATE, appMessage.getCreated_at());
					item.put(PubsubActivity.CHAT_PUB_SUMMARY, appMessage.description);
					item.put(PubsubActivity.CHAT_APP_LINK, appMessage.url);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Add support for more item type in here
			
			return itemType;
		}
				

		// Add support for more item type, return the max supported item type count
		// Set to 20 allow 20 item types at most 
		@Override
		public int getViewTypeCount() {
			// Allows view types 0 to 19, which covers type 19 used for app rows. A new item type
			// must stay below this count.
			return 20;
		}
	}
}
