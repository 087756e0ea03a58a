/*
 * Shows the chat contact list, a ListView backed by rows copied from the shared database helper.
 * The list reloads when a local broadcast about contact or user updates arrives, and on resume
 * when the helper reports an update level above zero. Tapping a row opens a screen chosen from the
 * contact's JID and cancels that contact's notification. A long press offers marking the row read
 * or deleting it. The adapter resolves each row's display name and avatar by JID domain and writes
 * a changed name or avatar back to the database.
 */
package com.synetix.joywok.yochat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.MainActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.GroupHeaderLoader;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;

public class ChatFragment extends Fragment {
	
	/**
	 * Backing list for the adapter; syncContactData refills it in place, so the adapter keeps the
	 * same list reference.
	 */
	private ArrayList<ContentValues> mContactDatas = new ArrayList<ContentValues>();

	private ListView mListViewChat;
	private ChatContactAdapter mAdapter;
	
	JWDataHelper dataHelper;


	
	/**
	 * Routing checks the domain first (publish-subscribe and app accounts both open
	 * PubsubActivity, conference opens MUCActivity), then the system JID, and falls back to a
	 * one-to-one ChatActivity.
	 */
	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Adapter adapter = parent.getAdapter();
			ContentValues c = (ContentValues) adapter.getItem(position);
			
			// Open the screen matching the contact type
			String bareJID = c.getAsString("BareJID");
			String domain = JWChatTool.getDomainFromJID(bareJID);
			final String TYPE_PUBSUB = Config.IM_PUBSUB;
			final String TYPE_APP = Config.IM_APP_ACCOUNT;
			final String TYPE_MUC = Config.IM_CONFERENCE;
			Intent intent = null;
			if (domain.equalsIgnoreCase(TYPE_PUBSUB)) {
				intent = new Intent(getActivity(), PubsubActivity.class);
				
			} else if (domain.equalsIgnoreCase(TYPE_APP)) {
				intent = new Intent(getActivity(), PubsubActivity.class);
				
			} else if (domain.equalsIgnoreCase(TYPE_MUC)) {
				intent = new Intent(getActivity(), MUCActivity.class);
				
			} else if (bareJID.equalsIgnoreCase(Config.IM_SYSTEM)) {
				intent = new Intent(getActivity(), NoticeActivity.class);
			} else {
				intent = new Intent(getActivity(), ChatActivity.class);
			}
			
			// Clear Notification
			NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
			// The notification id is the contact's ContactID, so only that contact's notification
			// is cancelled.
			nm.cancel(c.getAsInteger("ContactID"));

			// ContentValues is Parcelable, so the whole row goes to the opened screen as the
			// "ChatContact" extra.
			intent.putExtra("ChatContact", c);
			startActivity(intent);
		}		
	};
	
	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Returning true below consumes the long press, so no item click follows it.
			AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
			Adapter adapter = parent.getAdapter();
			final ContentValues c = (ContentValues) adapter.getItem(position);
			builder.setTitle(c.getAsString("ChatName"));
			// Item order fixes the which values handled below: 0 marks read, 1 deletes.
			String [] items = {getResources().getString(R.string.chat_set_read),getResources().getString(R.string.app_remove)};
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 0) {
						// Marking read zeroes the row's UnreadCount and saves it with
						// updateContactInfo(c, true); deleting is keyed by BareJID.
						c.put("UnreadCount", 0);
						JWDBHelper.shareDBHelper().updateContactInfo(c, true);
					}
					
					if (which == 1) {
						JWDBHelper.shareDBHelper().deleteContact(c.getAsString("BareJID"));
					}
				}
			});
			builder.show();
			
			return true;
		}
	};
	
	/**
	 * Either registered action reloads the whole list from the database and redraws it.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			syncContactData();
			mAdapter.notifyDataSetChanged();			
		}
	};

	public ChatFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAdapter = new ChatContactAdapter();
		
		dataHelper = JWDataHelper.shareDataHelper();
		
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.chat_fragment, container, false);
        
		mListViewChat = (ListView) rootView.findViewById(R.id.listViewChat);
		
		//init emptyview
		 View defaultView = View.inflate(getActivity(),R.layout.default_chat_fragment,(ViewGroup)rootView);
		 // The ListView shows this view instead of rows whenever the adapter count is zero.
		 mListViewChat.setEmptyView(rootView.findViewById(R.id.rl_default_yochat));
		
		mListViewChat.setOnItemClickListener(onItemClickListener);
		mListViewChat.setOnItemLongClickListener(onItemLongClickListener);
		mListViewChat.setAdapter(mAdapter);
		
		// Loads the rows before the list is first drawn.
		syncContactData();
		
		defaultView.findViewById(R.id.tv_open_chat).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ObjectSelectActivity.class);
				intent.putExtra("SelecteMode", 2);
				intent.putExtra("SourceType", 1);
				intent.putExtra("Title", getResources().getString(R.string.chat_select_user));
				// Started on the activity, not the fragment, so the picker's result goes to the
				// activity's onActivityResult with request code 0.
				getActivity().startActivityForResult(intent, 0);			
				getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(JWDBHelper.BROADCAST_UPDATE_CONTACT);
		filter.addAction(JWChatTool.BROADCAST_UPDATE_USER);
		// Registered on each view creation and unregistered in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
				
		mAdapter.notifyDataSetInvalidated();
		
		// Restore State
		if (savedInstanceState != null) {
			Parcelable state = savedInstanceState.getParcelable("ListState");
			mListViewChat.onRestoreInstanceState(state);
		}
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		int updateLevel = JWDBHelper.shareDBHelper().getContactUpdateLevel(); 
		// A level of zero or less skips both the reload and the redraw.
		if (updateLevel > 0) {
			syncContactData();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override  
	public void onSaveInstanceState(Bundle outState) {  
		// Relies on mListViewChat having been set in onCreateView.
		Parcelable state = mListViewChat.onSaveInstanceState();
		outState.putParcelable("ListState", state);
	};
	
	
	/**
	 * Callers must notify the adapter after this, since it only swaps the data.
	 */
	private void syncContactData() {
		mContactDatas.clear();
		mContactDatas.addAll(JWDBHelper.shareDBHelper().getContactListCopy());
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onDestroy();
	}
		
	/**
	 * Adapter over mContactDatas with a single row layout; item ids are just positions.
	 */
	public class ChatContactAdapter extends BaseAdapter {
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}
		
		@Override
		public int getCount() {
			return mContactDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return mContactDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			ContentValues c = (ContentValues) getItem(position);
			String bareJID = c.getAsString("BareJID");
			// Row views are cached in a ViewHolder stored as the tag; holder.jid is set only when
			// a view is created, so a recycled view keeps the JID of the first row that used it.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.chat_contact_item, null);
				holder.textName = (TextView)convertView.findViewById(R.id.textViewName);
				holder.textMessage = (TextView)convertView.findViewById(R.id.textViewMessage);
				holder.textBadge = (TextView)convertView.findViewById(R.id.textViewBadge);
				holder.textTimestamp = (TextView)convertView.findViewById(R.id.textViewTime);
				holder.icon = (ImageView)convertView.findViewById(R.id.imageViewAvatar);
				
				holder.jid = bareJID;
				convertView.setTag(holder);
			} 
			
			holder = (ViewHolder)convertView.getTag();
			String contactAvatar = "";
			String savedName = c.getAsString("ContactName");
			// An empty stored name shows the "new contact" string, and that string is what the
			// write-back check later compares against.
			if (savedName.equalsIgnoreCase("")) {
				savedName = getResources().getString(R.string.chat_new_contact);
			}
			
			holder.textName.setText(savedName);
			
			int defaultIcon = R.drawable.default_avatar;
			String id = JWChatTool.getUserFromJID(bareJID);
			String domain = JWChatTool.getDomainFromJID(bareJID);
			final String TYPE_PUBSUB = Config.IM_PUBSUB;
			final String TYPE_APP = Config.IM_APP_ACCOUNT;
			final String TYPE_MUC = Config.IM_CONFERENCE;
			// The system JID is tested first, so the system branch further down in the user case
			// is not reached for it.
			if (bareJID.equalsIgnoreCase(Config.IM_SYSTEM)) {
				holder.textName.setText(getResources().getString(R.string.chat_system_notification));
				defaultIcon = R.drawable.chat_system_notification;
			} else if (domain.equalsIgnoreCase(TYPE_PUBSUB)) {
				JMSubscription sub = JWChatTool.getPubFromID(id);
				Lg.d("ChatFragment/getPubFromID/" + id);
				if (sub != null) {
					holder.textName.setText(sub.name);
					// Subscription and app avatars are server paths built as "/api2" plus the logo
					// path.
					contactAvatar = "/api2" + sub.logo;
				}
				defaultIcon = R.drawable.contact_subscription;
			} else if (domain.equalsIgnoreCase(TYPE_APP)) {
				JMSubscription sub = JWChatTool.getAppFromID(id);
				if (sub != null) {
					holder.textName.setText(sub.name);
					contactAvatar = "/api2" + sub.logo;
				}
				defaultIcon = R.drawable.contact_appscription;
			} else if (domain.equalsIgnoreCase(TYPE_MUC)) {
				String roomJid=c.getAsString("BareJID");
				Activity mActivity = getActivity();
				// The group avatar is loaded through the activity's XMPP connection only when the
				// host is MainActivity; otherwise the icon is left as it is.
				if(mActivity != null && mActivity instanceof MainActivity){
					XMPPConnection xmppConn = ((MainActivity) mActivity).getXmppConnection();
					GroupHeaderLoader.loadGroupChatHeader(roomJid, holder.icon, null, xmppConn, true);
				}
				String name =c.getAsString("ContactName");
				if(!name.isEmpty()){
					holder.textName.setText(name);
				}
				Lg.i("GroupChatName--->"+name);
			}else {
				// Full Name and Avatar
				JMUser user = JWChatTool.getChatUser(bareJID);
			
				if (user != null) {
					holder.textName.setText(user.name);
					contactAvatar = user.avatar.avatar_l;
				} else {
					if (bareJID.equalsIgnoreCase(Config.IM_SYSTEM)) {
						holder.icon.setImageResource(R.drawable.chat_system_notification);
						holder.textName.setText(R.string.chat_system_notification);
						contactAvatar = "";
					}
				}
			}
	
			
			//  Unread Count
			int unreadCount = c.getAsInteger("UnreadCount");
			// The badge caps at 99, so 150 unread shows "99"; zero hides it with INVISIBLE, which
			// keeps its layout space.
			holder.textBadge.setText(String.valueOf(unreadCount > 99 ? 99 : unreadCount));
			
			if (unreadCount == 0) {
				holder.textBadge.setVisibility(View.INVISIBLE);
			} else {
				holder.textBadge.setVisibility(View.VISIBLE);
			}
						
			// Message Body
	        String draft = c.getAsString("ContactDraft");
	        if (draft != null && draft.length() > 0) {           
	            String param = getResources().getString(R.string.chat_draft);
	            SpannableString ss = new SpannableString(param + draft);
	            // Only the draft label prefix is coloured: for a four-character label, characters
	            // 0 to 3.
	            ss.setSpan(new ForegroundColorSpan(0xffBF0404), 0, param.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
	            holder.textMessage.setText(ss);
	        } else {
	        	holder.textMessage.setText(c.getAsString("MessageBody"));
	        }
			
			// Message Time
			long ts = c.getAsLong("Timestamp");
			// A timestamp of zero or less shows as blank text.
			if (ts > 0) {
				holder.textTimestamp.setText(JWChatTool.formatDateTime(ts));
			} else {
				holder.textTimestamp.setText("");
			}
			
			// Avatar
			if(!domain.equalsIgnoreCase(TYPE_MUC)){
				dataHelper.setImageToView(2, contactAvatar,
						holder.icon, defaultIcon, dataHelper.getLayoutSize(holder.icon));
				String savedAvatar = c.getAsString("ContactAvatar");
				// Writes back when a stored avatar exists and the shown name or avatar differs.
				// For example, a stored empty name falls back to the "new contact" string; a user
				// lookup that yields "Ann" differs from it, so "Ann" is saved with
				// updateContactInfo(c, false).
				if (savedAvatar != null && (!savedName.equalsIgnoreCase(holder.textName.getText().toString())
						|| !savedAvatar.equalsIgnoreCase(contactAvatar))) {			
					c.put("ContactAvatar", contactAvatar);
					c.put("ContactName", holder.textName.getText().toString());	
					JWDBHelper.shareDBHelper().updateContactInfo(c, false);
				}
			
			}

			return convertView;
		}
		
	}

	static class ViewHolder {
		TextView textName;
		TextView textMessage;
		TextView textBadge;
		TextView textTimestamp;
		ImageView icon;
		String jid;
	}

}
