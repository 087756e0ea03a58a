/*
 * Lists notification messages, reusing ChatActivity's list and database plumbing with a
 * NoticeAdapter that also accepts "notication" packets. A row is removed by swiping, by clearing
 * all, or after returning from the screen it opened; each path marks the notice read through
 * /api2/notice/read and deletes the local message. Tapping a row pulls the JSON payload out of the
 * stored MessagePacket, parses it into a JMNotification, and lets systemNofity choose the target
 * activity. The static flags isFinishNotice and isSwitchingDomain are set inside systemNofity.
 * They decide whether the click waits for a result, and onDestroy resets them.
 */
package com.synetix.joywok.yochat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMNotification;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.CommentEmail;
import com.synetix.joywok.joymail.MailActivity;
import com.synetix.joywok.joymail.MailListSecondaryActivity;
import com.synetix.joywok.sns.SnsDetailActivity;
import com.synetix.joywok.sns.SnsFileComment;
import com.synetix.joywok.task.TaskDetailActivity;
import com.synetix.joywok.thirdpart.SwipeDismissListViewTouchListener;

import org.json.JSONObject;

public class NoticeActivity extends ChatActivity {
	
	public static final String NOTICE_ID = "NoticeID";
	/**
	 * onActivityResult acts on this request code whatever the result code is.
	 */
	public static final int REQUEST_CODE = 30;
	
	/**
	 * Static so the static systemNofity can set them; they are shared by every instance and reset
	 * in onDestroy, with isSwitchingDomain also reset in onCreate.
	 */
	private static boolean isFinishNotice = false;
	private static boolean isSwitchingDomain = false;
	
	private JWDataHelper dataHelper;
	/**
	 * False while a returned-to row slides out; onOptionsItemSelected and onKeyUp ignore home and
	 * back until it is true again.
	 */
	private boolean isAnimationEnd = true ;
	/**
	 * Message 1 releases the animation lock; any other value, here the 0 sent by clearAll, empties
	 * the adapter once the slide-outs have had time to run.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				isAnimationEnd = true;
			}else {
				mAdapter.clear();
				mAdapter.notifyDataSetChanged();
			}
		};
	};
	
	/**
	 * 被点击的条目，返回后删除
	 */
	private ContentValues clickValue;
	/**
	 * Row view tapped last, animated in onActivityResult; clickValue is read there and in
	 * onDestroy and stays null until a row is tapped.
	 */
	private View clickView;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isSwitchingDomain = false;
		dataHelper = JWDataHelper.shareDataHelper();
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
				mChatList, 
				new SwipeDismissListViewTouchListener.OnDismissCallback() {
					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						// Positions at or beyond the adapter count are skipped, leaving 0 in that
						// messageIDs slot, which is still passed to deleteMessage. Each valid row
						// sends its own read request built from its NoticeID.
						long[] messageIDs = new long[reverseSortedPositions.length];
						for (int i = 0; i < reverseSortedPositions.length; i++) {
							if (reverseSortedPositions[i] < mAdapter.getCount()) {
								ContentValues c = mAdapter.getItem(reverseSortedPositions[i]);
								messageIDs[i] = c.getAsLong("MessageID");
								
								String id = c.getAsString("NoticeID");
								String url = "/api2/notice/read" + "?id="+id;
								dataHelper.putJWData(url, null, null, null, null);
							}
						}
						JWDBHelper.shareDBHelper().deleteMessage(messageIDs, mCurrentJID);
						mAdapter.notifyDataSetChanged();
					}
				});
        mChatList.setOnTouchListener(touchListener);
        mChatList.setOnScrollListener(touchListener.makeScrollListener());
		
		// Inflates the placeholder into the list's parent so setEmptyView can show it whenever the
		// adapter is empty.
		View.inflate(getApplicationContext(), 
				R.layout.default_yo_chat, 
				(ViewGroup)mChatList.getParent());
		mChatList.setEmptyView(findViewById(R.id.rl_default_yochat));
		
		mChatList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				ContentValues item = mAdapter.getItem(position);
				clickValue = item;
				clickView = view;
				
                try {
                    // Keeps the text between the urn:xmpp:json:0 element's opening tag and
                    // </json>. A packet without that tag throws on [1], which the catch below
                    // logs.
                    final String jsonString = item.getAsString("MessagePacket").split("<json xmlns=\"urn:xmpp:json:0\">")[1]
                            .split("</json>")[0];
                    JSONObject rootJSON = new JSONObject(jsonString);
                    String type = rootJSON.optString("type");
                    if (type != null) {
                        // type names the key holding the notification object; for type
                        // "notication" this reads the "notication" member.
                        String typeValue = rootJSON.optString(type);
                        JMNotification notification = GsonHelper.gsonInstance().fromJson(typeValue, JMNotification.class);
                        Intent intent = systemNofity(NoticeActivity.this, notification);
                        // A domain switch or the MainActivity fallback starts without a result, so
                        // onActivityResult never removes this row. In the domain-switch case,
                        // onDestroy deletes it instead. Both flags are set by the systemNofity
                        // call just above.
                        if (isSwitchingDomain || isFinishNotice) {
                        	startActivity(intent);	
                        }else {
                        	startActivityForResult(intent, REQUEST_CODE);
						}
						overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
				
			}
		});
		
	}
	
	/**
	 * Chooses the destination from app_type and key. The file, joymail and sys branches return
	 * null for keys they don't list. Any other app_type falls back to MainActivity and sets
	 * isFinishNotice. Every non-null intent gets app_id and DomainID extras.
	 */
	public static Intent systemNofity (Context context , JMNotification notification){
	 	Intent intent = null;
        if ("jw_app_as".equals(notification.app_type)) {
            intent = new Intent(context,SnsDetailActivity.class);
        }else if("jw_app_file".equals(notification.app_type)){
            if(notification.key ==4){
                intent = new Intent(context,SnsFileComment.class);
            }else if(notification.key ==3){
                intent = new Intent(context,FileActivity2.class);
                intent.putExtra("file_root_type", 6);
            }
        }else if("jw_app_folder".equals(notification.app_type)){
            intent = new Intent(context,FileActivity2.class);
            intent.putExtra("file_root_type", 6);
        }else if ("jw_app_group".equals(notification.app_type)) {
            intent = new Intent(context,GroupDetailActivity3.class);    
        }else if("jw_app_joymail".equals(notification.app_type)){
            if(notification.key ==15){
                intent = new Intent(context,MailActivity.class);
            }else if(notification.key == 20){//评论
                intent = new Intent(context,CommentEmail.class);
            }else if(notification.key == 21){
                intent = new Intent(context,MailListSecondaryActivity.class);
            }
            // Done before the extras are added below, so the app_id extra carries the notification
            // id when app_id is null.
            if(null == notification.app_id) notification.app_id = notification.id;
        }else if("jw_app_sys".equals(notification.app_type) || "sys".equals(notification.app_type)){
        	if (notification.key == 110) {
        		// Makes onItemClick use startActivity and makes onDestroy delete the clicked
        		// notice.
        		isSwitchingDomain = true;
				intent = new Intent(context, MainActivity.class);
				intent.putExtra("SwitchingDomain", notification.domain_id);
			}else if (notification.key == 1) {
				intent = new Intent(context, PersonHomeActivity.class);
				intent.putExtra(PersonHomeActivity.UID, notification.app_id);
			}
		}else if("jw_app_task".equals(notification.app_type)){
			intent = new Intent(context,TaskDetailActivity.class);
		}else{
            intent = new Intent(context,MainActivity.class);
            isFinishNotice = true;
        }
        if (intent != null) {
	        intent.putExtra("app_id", notification.app_id);
			intent.putExtra("DomainID", notification.domain_id);	
		}
        return intent;
	}

	@Override
	public void addBottomFragment() {
	}

	@Override
	public void setChatAdapter() {
		// Keeps an adapter already attached to mChatList and creates a NoticeAdapter only when
		// there is none.
		mAdapter = (ChatAdapter) mChatList.getAdapter();
		if (mAdapter == null) {
			mAdapter = new NoticeAdapter(this, android.R.layout.simple_list_item_multiple_choice);
			mChatList.setAdapter(mAdapter);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		
		case R.id.action_total_elimination:
			clearAll();
			break;
		case android.R.id.home:
			// Home is ignored while a row is still sliding out after a return.
			if (isAnimationEnd) {
				finish();
			}
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	
	/**
	 * Loops over every item, but getChildAt returns only attached child views, so items without a
	 * view are skipped. Child count-i-1 starts after (count-1-i)*100 ms; with count 3, child 0
	 * moves at 0 ms and child 2 at 200 ms.
	 */
	public void clearAll() {
		int count = mChatList.getCount();
		for (int i = 0; i < count; i++) {
			View view = mChatList.getChildAt(count - i -1);
			if (view != null) {
				Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
				animation.setDuration(80);
				animation.setFillAfter(true);
				animation.setStartOffset(( count - 1 -i) * 100);
				view.startAnimation(animation);
				
				// The BareJID comes from adapter item i, while the animated view is child
				// count-i-1. Each animated row also resends the same type=all read request.
				String jid = ((ContentValues)mAdapter.getItem(i)).getAsString("BareJID");
				JWDBHelper.shareDBHelper().clearMessage(jid);
				
				String url = "/api2/notice/read" + "?type=all";
				dataHelper.putJWData(url, null, null, null, null);
			}
		}
		// Empties the adapter 600 ms later through handler message 0.
		handler.sendEmptyMessageDelayed(0, 600);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.notchat, menu);
		return true;
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		super.onActivityResult(arg0, arg1, arg2);
		// Slides the tapped row out after a 300 ms offset. When the animation ends, the notice is
		// marked read, its message is deleted and the lock is released.
		if (REQUEST_CODE == arg0) {
			isAnimationEnd = false;
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
			animation.setDuration(80);
			animation.setFillAfter(false);
			animation.setStartOffset(300);
			animation.setAnimationListener(new Animation.AnimationListener() {
				 
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimationEnd = true;
					//删除数据
					long[] messageIDs = new long[]{clickValue.getAsLong("MessageID")};
					String id = clickValue.getAsString(NOTICE_ID);
					String url = "/api2/notice/read" + "?id="+id;
					dataHelper.putJWData(url, null, null, null, null);
					JWDBHelper.shareDBHelper().deleteMessage(messageIDs, mCurrentJID);
					mAdapter.notifyDataSetChanged();
				}
			});
			clickView.startAnimation(animation);
			// Also releases the lock after 1000 ms through handler message 1.
			handler.sendEmptyMessageDelayed(1 ,1000);
		}
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Consuming the back key-up while the lock is held keeps the screen open until the row
		// removal finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isAnimationEnd) {
			return true;
		}else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	protected void onDestroy() {
		// When a domain switch was started from this screen, no result comes back, so the clicked
		// notice is marked read and deleted here.
		isFinishNotice = false;
		if (isSwitchingDomain) {
			isSwitchingDomain = false;
			//删除数据
			long[] messageIDs = new long[]{clickValue.getAsLong("MessageID")};
			String id = clickValue.getAsString(NOTICE_ID);
			String url = "/api2/notice/read" + "?id="+id;
			dataHelper.putJWData(url, null, null, null, null);
			JWDBHelper.shareDBHelper().deleteMessage(messageIDs, mCurrentJID);
		}
		super.onDestroy();
	}
	
	/**
	 * Any packet type the base parser returns a negative index for becomes view type 8. For
	 * "notication" packets, it copies the author's large avatar into ChatAvatar and the notice id
	 * into NoticeID, which the swipe, result and onDestroy paths read.
	 */
	public class NoticeAdapter extends ChatAdapter{

		public NoticeAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public int parseJsonType(ContentValues item, JSONObject rootJSON, String type, int isOutgoing) {
			int index = super.parseJsonType(item, rootJSON, type, isOutgoing);
			if (index < 0) {
				if (type.equalsIgnoreCase("notication")) {
					JSONObject noticeJSON = rootJSON.optJSONObject("notication");
					// optString yields the text "null" when author is JSON null, so that text is
					// excluded along with a missing value.
					String authorJsonStr = noticeJSON.optString("author");
					
					if (authorJsonStr != null && !authorJsonStr.equals("null")) {
						String idStr = noticeJSON.optString("id");
		            	JMUser user = GsonHelper.gsonInstance().fromJson(authorJsonStr, JMUser.class);
						String avatar_l = user.avatar.avatar_l;
						item.put("ChatAvatar", avatar_l);
						
						item.put(NOTICE_ID, idStr);
					}
					
				}
				index = 8;
			}
			return index;
		}
		
		@Override
		public ChatItemView createItem(int index) {
			// View type 8 from parseJsonType gets a NoticeItemView; every other type gets a plain
			// ChatItemView.
			int position = getItemViewType(index);
			if (position == 8) {
				return new NoticeItemView(getContext(), this, position);
			}else {
				return new ChatItemView(getContext(), position);
			}
		}
		
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
	
	}
}
