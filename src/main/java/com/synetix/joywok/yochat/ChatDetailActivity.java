/*
 * Shows details for a one-to-one chat: the contact from the "user" and "BareJID" extras, a switch
 * for that contact's notifications, and actions to clear history, search messages or start a group
 * chat. onCreate binds the XMPP helper, which onDestroy unbinds, then sets up views, data, the
 * switch listener and the initial switch state in that order. Notification state lives in the
 * contact row's ContactDisableNoti column, where 0 means notifications are on. The group picker
 * returns through request 0 and creates a temporary room. Message search returns through request
 * 50, and its chosen position is passed back to this activity's caller.
 */
package com.synetix.joywok.yochat;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchChatMessage;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.xmpp.TempRoomUtil;
import com.synetix.joywok.xmpp.XmppBindHelper;

import java.util.ArrayList;

public class ChatDetailActivity extends BaseActionBarActivity implements View.OnClickListener {
	private ImageView iv_head_photo;
	private TextView tv_name;
	private TextView tv_news;
	private String jid;
	private JMUser user;
	private SwitchCompat msgControl;
	private JWDataHelper dataHelper;
	/**
	 * Created with this activity at construction; bind happens in onCreate and unbind in
	 * onDestroy.
	 */
	private XmppBindHelper mXmppBindHelper = new XmppBindHelper(this, null);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_detail_activity);
		mXmppBindHelper.bind();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		setTitle(getResources().getString(R.string.chat_detail));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		dataHelper = JWDataHelper.shareDataHelper();
		
		Intent intent = getIntent();
		// setData reads this user's fields, so the "user" extra must be present.
		user = (JMUser)intent.getSerializableExtra("user");
		jid = intent.getStringExtra("BareJID");
		initView();
		setData();
		setListener();
		// initStyle runs after setListener, so setChecked can fire the listener. The listener only
		// toggles when the stored value disagrees with the switch, so syncing from the database
		// writes nothing.
		initStyle();
		
		findViewById(R.id.create_group_chat).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The current contact is preselected, and AllowRemove false is passed with them.
				ArrayList<JMUser> users = new ArrayList<JMUser>();
				users.add(user);
				
				Intent intent = new Intent(ChatDetailActivity.this, ObjectSelectActivity.class);
				intent.putExtra("SelecteMode", 2);
				intent.putExtra("SourceType", 1);
				intent.putExtra("AllowRemove", false);
				intent.putExtra("SelectedUsers", users);
				intent.putExtra("Title", getResources().getString(R.string.group_add_user));

				// The result is handled in onActivityResult under request code 0.
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		findViewById(R.id.search_chat_message).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatDetailActivity.this,SearchChatMessage.class);
				intent.putExtra("BareJID", jid);
				// The result is handled in onActivityResult under request code 50.
				startActivityForResult(intent, 50);
			}
		});
	}

	private void initView() {
		iv_head_photo = (ImageView) findViewById(R.id.iv_head_photo);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_news = (TextView) findViewById(R.id.tv_news);
		View clear = findViewById(R.id.textViewClear);
		clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Deletes the stored messages for this jid, then confirms with a toast.
				JWDBHelper.shareDBHelper().clearMessage(jid);
				Toast.makeText(ChatDetailActivity.this, R.string.chat_clear_message,Toast.LENGTH_LONG).show();
			}
		});
		msgControl = (SwitchCompat) findViewById(R.id.sw_news);
		
		tv_news.setOnClickListener(this);
	}

	private void setListener() {
		this.msgControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Example: the switch is turned on while the stored value is 1 (disabled), so it
				// flips to 0. If the values already agree, nothing is written.
				if (isChecked && getDisableNoti() == 1) {
					changeDisableNoti();
				}
				if (!isChecked && getDisableNoti() == 0) {
					changeDisableNoti();
				}
			}

		});
	}

	private void initStyle() {
		int type = getDisableNoti();
		if (type == 0) {
			msgControl.setChecked(true);
		} else {
			msgControl.setChecked(false);
		}
	}

	/**
	 * Returns 0, meaning notifications are on, when no contact row exists for jid.
	 */
	public int getDisableNoti() {
		JWDBHelper dbHelper = JWDBHelper.shareDBHelper();
		ContentValues c = dbHelper.getContact(jid);
		Integer rc = 0;
		if (c != null) {
			rc = c.getAsInteger("ContactDisableNoti");
		}
		return rc;
	}

	/**
	 * Stored 0 becomes 1 and any other value becomes 0, then the row is saved. Returns false
	 * without writing when there is no contact row.
	 */
	public boolean changeDisableNoti() {
		boolean success = false;
		JWDBHelper dbHelper = JWDBHelper.shareDBHelper();
		ContentValues c = dbHelper.getContact(jid);
		Integer rc = 0;
		if (c != null) {
			rc = c.getAsInteger("ContactDisableNoti");
			if (rc == 0) {
				c.put("ContactDisableNoti", 1);
			} else {
				c.put("ContactDisableNoti", 0);
			}
			dbHelper.updateContactInfo(c, false);
			success = true;
		}
		return success;
	}

	private void setData(){
		String url = user.avatar.avatar_l;
		// The avatar is loaded at the measured size of the header image, with default_avatar as
		// the fallback.
		if(dataHelper != null){
			dataHelper.setImageToView(4, url, iv_head_photo,R.drawable.default_avatar,dataHelper.getLayoutSize(iv_head_photo));
		}
		tv_name.setText(user.name);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		switch (item.getItemId()) {
		// The toolbar up arrow simply closes this screen.
		case android.R.id.home:
			finish();
			rc = true;
			break;

		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}
		return rc;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_null, menu);
		return true;
	}
	/**
	 * Tracks only which drawable tv_news shows; it is separate from the ContactDisableNoti value.
	 */
	private boolean isOpen = true;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_news:
			if(isOpen){
				tv_news.setBackgroundResource(R.drawable.switch_close);
			}else {
				tv_news.setBackgroundResource(R.drawable.switch_open);
			}
			isOpen = !isOpen;
			break;
		default:
			break;
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        mXmppBindHelper.unbind();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:
			// A cancelled picker leaves without creating a room.
			if (resultCode != RESULT_OK) {
				break;
			}
			@SuppressWarnings("unchecked")
			ArrayList<JMUser> users = (ArrayList<JMUser>) (intent.getSerializableExtra("SelectedUsers"));
			
			if (users != null) {
				// The current contact is put first. Example: the picker returns [B], giving [A, B]
				// of size 2, so a room is created. If only A comes back, the size is 1 and nothing
				// happens.
				users.add(0, user);
			} 
			
			if (users != null && users.size() > 1) {
				ContentValues c = TempRoomUtil.createRoom(this, users,mXmppBindHelper,true);
				// MUCActivity opens only when createRoom returns the new room's contact values.
				if (c != null) {
					Intent itt = new Intent(this, MUCActivity.class);
					itt.putExtra("ChatContact", c);
					startActivity(itt);
					overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
				}
			}
			break;
		case 50:
			if(resultCode == RESULT_OK){
				// The search screen's position, or -1 if absent, is forwarded to this activity's
				// caller, and the screen closes.
				int position = intent.getIntExtra("position", -1);
				Intent data = new Intent();
				data.putExtra("position", position);
				setResult(RESULT_OK, data);
				finish();
			}
		default:
			break;
		}
	}
}
