/*
 * Lists the group chat rooms the user belongs to, taken from the XMPP roster, and opens a room
 * screen when a row is tapped. On creation it binds the XMPP service and shows any rooms saved as
 * JSON in the data helper's cache. Once the service connects, a background thread walks the
 * roster, builds one JMMUChat for each conference entry with its owners and a name, and hands the
 * rooms to the UI thread in batches of three. The first live batch replaces the cached rows, later
 * batches are merged by mucJid, and every change is written back to the cache.
 */
package com.synetix.joywok.contact;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMMUChat;
import com.synetix.joywok.data.JMMUChatData;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.GroupHeaderLoader;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.XmppBindHelper;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.MUCActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

public class GroupChatsActivity extends BaseActionBarActivity {
	/**
	 * The cache key under which the room list is saved as JSON.
	 */
	public static final String GROUP_CHATS_JSON = "GroupChatsJson";

	/**
	 * Request code for the room screen, checked in onActivityResult.
	 */
	public static final int GROUP_CHAT = 1;
	private ListView listView;
	private JMMUChatData mucData;
	private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
	/**
	 * True while the rows on screen came from the cache; postData reads and clears it, so only the
	 * first live batch discards those rows.
	 */
	private boolean isCache = false;

	private Gson gson = GsonHelper.gsonInstance();
	/**
	 * Index of the last tapped row, -1 until a tap; onActivityResult uses it to find the row to
	 * rename or remove.
	 */
	private int clickPosition = -1;
	

	/**
	 * Stops the roster load from starting again if the service connects a second time.
	 */
	private boolean initSuccessed = false;

	private XmppBindHelper mXmppBindHelper = null;

	private XmppBindHelper.ServiceConnectListener mServiceConnListener = new XmppBindHelper.ServiceConnectListener() {

		@Override
		public void onConnected() {
			// Without network, initSuccessed stays false, so a later connect can still start the
			// load.
			if ( !initSuccessed && NetHelper.checkNetwork(GroupChatsActivity.this, true)) {
				JWDialog.showDialog(GroupChatsActivity.this, 0,getResources().getString(R.string.app_waiting));
				// The roster and room queries are network calls, so they run off the UI thread
				// while the waiting dialog is shown.
				new Thread() {
					@Override
					public void run() {
						GroupChatsActivity.this.initOnServiceBinded();
					}
				}.start();
				
				initSuccessed = true;
			}
		}

		@Override
		public void onDisconnected() {

		}

	};

	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// Returns 0 until the cache or the roster has filled mucData, so the list can be drawn
			// before any data arrives.
			return mucData == null || mucData.muChats == null ? 0
					: mucData.muChats.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.chat_contact_item, null);
				holder.textName = (TextView) convertView
						.findViewById(R.id.textViewName);
				holder.textMessage = (TextView) convertView
						.findViewById(R.id.textViewMessage);
				holder.textBadge = (TextView) convertView
						.findViewById(R.id.textViewBadge);
				holder.textTimestamp = (TextView) convertView
						.findViewById(R.id.textViewTime);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.imageViewAvatar);
				// Message, badge and time views are hidden once when the row is inflated; recycled
				// rows keep that state.
				holder.textMessage.setVisibility(View.GONE);
				holder.textBadge.setVisibility(View.GONE);
				holder.textTimestamp.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			JMMUChat chat = mucData.muChats.get(position);		
			ContentValues c = new ContentValues();
			c.put("BareJID", chat.mucJid);
			c.put("ContactAvatar", chat.uJidList);
			c.put("ContactName", chat.name);
			
			TextView tempTextView = holder.textName;
			if (!TextUtils.isEmpty(chat.name)) { // name is known, so the header loader need not fill it in
				holder.textName.setText(chat.name);
				tempTextView = null;
			}

			// Loads the room's icon, and its name when a text view is passed, from the room JID
			// over the current XMPP connection.
			GroupHeaderLoader.loadGroupChatHeader(chat.mucJid, holder.icon,
					tempTextView, mXmppBindHelper.getXmppConnection(), false);				

			return convertView;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mXmppBindHelper = new XmppBindHelper(this, mServiceConnListener);
		mXmppBindHelper.bind();

		setContentView(R.layout.activity_group_chats);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.group_groupchats);
		initViews();
		// Cached rooms are shown before the service connects, so the list is not blank while the
		// roster loads.
		initDataUseCache();
	}

	
	
	private void initViews() {
		listView = (ListView) findViewById(R.id.list_view);

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				clickPosition = position;
				
				JMMUChat chat = mucData.muChats.get(position);
				
				gotoMUCActivity(chat);

			}
		});
	}

	
	private void initDataUseCache() {

		// A missing entry, empty text, unparsable JSON or an empty room list leaves the list empty
		// and isCache false; any exception is only logged.
		byte [] bytes = dataHelper.getCacheItem(GROUP_CHATS_JSON);
		if(bytes != null) {

			String json;
			try {
				json = new String(bytes, "UTF-8");
				if(json != null && json.length() > 0 ) {

					JMMUChatData cacheData = gson.fromJson(json, JMMUChatData.class);
					if(cacheData != null 
							&& cacheData.muChats != null 
							&& cacheData.muChats.size()  > 0) {
						isCache = true;
						addData(cacheData.muChats);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
	}

	public void initOnServiceBinded() {
		
		// Checked before and during the walk, so a destroyed screen stops issuing room queries.
		if(isDestroy) {
			return;
		}
		
		List<JMMUChat> nmuChats = new ArrayList<JMMUChat>();
		
		Roster roster = mXmppBindHelper.getRoster();
		Set<RosterEntry> set = roster.getEntries();

		for (RosterEntry rosterEntry : set) {

			if(isDestroy) {
				break;
			}
			String jid = rosterEntry.getUser();

			// Only entries whose JID contains "@" followed by Config.IM_CONFERENCE are rooms; all
			// other roster entries are skipped.
			if (!jid.contains("@" + Config.IM_CONFERENCE)) {
				continue;
			} else {

				JMMUChat mChat = new JMMUChat();
				mChat.uJids = new ArrayList<String>();
				MultiUserChat mulUserChat = mXmppBindHelper
						.getMultiUserChat(jid);
				try {
					String groupName = rosterEntry.getName();
					// A member who may not read the owner list still gets the room, named by the
					// fallbacks below.
					List<Affiliate> listb = new ArrayList<Affiliate>();
					try {
						listb = mulUserChat.getOwners();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Owner JIDs are joined with single spaces, so owners a and b give "a b"; the
					// result becomes uJidList, which is sent to the room screen as ContactAvatar.
					String jidList = "";
					for (Affiliate af : listb) {
						if ("".equals(jidList))
							jidList = af.getJid();
						else
							jidList += " " + af.getJid();
						mChat.uJids.add(af.getJid());
					}

					if (isDestroy) {
						break;
					}
					
					// The name is taken from the roster entry name first, then from the first
					// non-empty value of the room configuration form's roomname field, then from
					// owner names.
					if (groupName == null || groupName.length() == 0) {
						try {
							Form mForm = mulUserChat
									.getConfigurationForm();

							FormField field = mForm
									.getField("muc#roomconfig_roomname");
							List<String> values = field
									.getValues();
							for (String value : values) {
								if (value != null && value.length() > 0) {
									groupName = value;
									break;
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					if (groupName == null || groupName.length() == 0) {				
						// Joins the names of up to three owners known to JWChatTool with "、", so
						// four known owners A, B, C, D give "A、B、C"; owners with no known user are
						// skipped and do not count.
						int xx = 0;
						for (Affiliate af : listb) {
							JMUser user = JWChatTool
									.getChatUser(af
											.getJid());					
							if (user != null) 
							{
								if (groupName == null
										|| "".equals(groupName))
									groupName = user.name;
								else
									groupName += "、" + user.name;
								xx++;
								if (xx == 3)
									break;
							}
						}					
						
					} 
					
					mChat.name = groupName;
					mChat.mucJid = jid;
					mChat.uJidList = jidList;
					
					// add to data source
					
					nmuChats.add(mChat);
					
					if(!isDestroy) {
						// Every third room is posted at once, so rows appear while the roster is
						// still being walked; postData copies the batch, so clearing the list here
						// is harmless.
						if(nmuChats.size() == 3) {
							postData(nmuChats);
							nmuChats.clear();
						}
					}

					JWDBHelper helper = JWDBHelper.shareDBHelper();
					helper.addContentValues(jid);

				} catch (Exception e) {

					e.printStackTrace();
				}

			}
		}
		
		// Posts the remaining rooms, fewer than three, after the loop.
		if(nmuChats.size() > 0) {
			postData(nmuChats);
		}
		
		if(!isDestroy) {
			JWDialog.dismissDialog(null);
		}
		
		// This thread is not the UI thread, so the check and the "no data" toast are posted to the
		// list view, after the rooms.
		listView.post(new Runnable() {
			public void run() {
				if ((mucData == null) || (mucData.muChats == null) || (mucData.muChats.size() == 0)) {
					Toast.makeText(GroupChatsActivity.this, R.string.no_data,
							Toast.LENGTH_LONG).show();
				}
			}
		});
		
	}

	/**
	 * Runs on the UI thread, which alone changes the list the adapter reads: the loader thread
	 * hands its rooms on through postData. Rooms whose mucJid is already listed are dropped, and
	 * the whole merged list is written back to the cache.
	 */
	private synchronized void addData(List<JMMUChat> nmuChats) {
		// A null or empty batch is ignored; mucData is created on the first batch that has rooms.
		if(nmuChats != null && nmuChats.size() > 0) {
			if(mucData == null) {
				mucData = new JMMUChatData();
				mucData.muChats = new ArrayList<JMMUChat>();
			} 
			
			List<JMMUChat> filteredData = getFilteredData(nmuChats);
			if(filteredData != null && filteredData.size() > 0) {
				
				mucData.muChats.addAll(filteredData);
				updateList();				
				// The whole merged list is saved, not only the batch, and only when at least one
				// new room was added.
				String json = gson.toJson(mucData);
				dataHelper.addCacheItem(GROUP_CHATS_JSON, json.getBytes());
			}	
			
			 
		}
	}

	/**
	 * Hands a batch of live rooms to the UI thread. The first batch replaces the rows shown from
	 * the cache, so rooms left since it was written go.
	 */
	private void postData(List<JMMUChat> nmuChats) {
		// Copies the batch, because the loader thread clears and refills its list right after this
		// call.
		final List<JMMUChat> batch = new ArrayList<JMMUChat>(nmuChats);
		final boolean dropCache = isCache;
		isCache = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (dropCache) {
					// isCache is true only after the cached rooms went through addData, so mucData
					// exists here.
					mucData.muChats.clear();
				}
				addData(batch);
			}
		});
	}

	/**
	 * Keeps the rooms whose mucJid is not yet listed; rooms in the same batch are not compared
	 * with each other.
	 */
	private List<JMMUChat> getFilteredData(List<JMMUChat> nmuChats) {
		List<JMMUChat> resChats = new ArrayList<JMMUChat>();
		
		for(JMMUChat chat : nmuChats) {
			if(!muChatExist(chat)) {
				resChats.add(chat);
			}
		}
		return resChats;
	}
	
	private boolean muChatExist(JMMUChat tarChat) {
		boolean exist = false;
		
		for(JMMUChat chat : mucData.muChats) {
			if(chat.mucJid.equals(tarChat.mucJid)) {
				exist = true;
				break;
			}
		}
		
		Lg.d("GroupChatsActivity/muChatExist/" + exist);
		return exist;
	}

	/**
	 * The adapter must be notified on the UI thread, in the same step as the list changes.
	 */
	private void updateList() {
		
		// Also dismisses the waiting dialog once rows have been added.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!isDestroy) {
					JWDialog.dismissDialog(null);
				}
	
				
				adapter.notifyDataSetChanged();
			}
			
		});
	}
	

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_null, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == GROUP_CHAT && resultCode == Activity.RESULT_OK) {

			// A returned "MUCName" renames the tapped row; when there is none, the tapped row is
			// removed.
			String name = data.getStringExtra("MUCName");
			if (name != null) {
				// The bounds checks make a tap index beyond the current list do nothing.
				if (clickPosition != -1 &&
						mucData != null &&
						mucData.muChats != null &&
						mucData.muChats.size() > clickPosition) {
					
					JMMUChat chat = mucData.muChats.get(clickPosition);
					chat.name = name;
					adapter.notifyDataSetChanged();

				}

			} else {
				data.getBooleanExtra("QuidMUC", false);
				if (clickPosition != -1 && mucData != null && mucData.muChats != null  && mucData.muChats.size() > clickPosition) {
										
					mucData.muChats.remove(clickPosition);
					adapter.notifyDataSetChanged();
				}
			}
			
			
			// The cache is saved again for every OK result, even when no row changed.
			String json = gson.toJson(mucData);
			dataHelper.addCacheItem(GROUP_CHATS_JSON, json.getBytes());
		}

	}

	static class ViewHolder {
		TextView textName;
		TextView textBadge;
		TextView textTimestamp;
		TextView textMessage;
		ImageView icon;
		String jid;
	}


	/**
	 * Set in onDestroy; the loader thread reads it to stop work and to skip dialog calls.
	 */
	private boolean isDestroy = false;
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		isDestroy = true;
		
		// Releases the service binding made in onCreate.
		mXmppBindHelper.unbind();
	}
	
	private void gotoMUCActivity(JMMUChat chat){
		ContentValues c = new ContentValues();
		c.put("BareJID", chat.mucJid);
		c.put("ContactAvatar", chat.uJidList);
		c.put("ContactName", chat.name);
		// Sends the room JID, owner list and name as a ContentValues extra, and waits for a result
		// so onActivityResult can rename or drop the row.
		Intent itt = new Intent(this, MUCActivity.class);
		itt.putExtra("ChatContact", c);
		startActivityForResult(itt,GroupChatsActivity.GROUP_CHAT);
	}
	
}
