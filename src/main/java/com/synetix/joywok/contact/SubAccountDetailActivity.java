/*
 * Shows one subscription account, passed in the intent as a serialized JMSubscription, along with
 * a contact JID under "BareJID". When a subscription is present, onCreate binds the views, fills
 * them from its fields and sets the follow buttons and notification switch to match its state. The
 * switch mirrors the contact row's "ContactDisableNoti" column in the local database, where 0
 * means notifications are on. The follow and unfollow buttons send a request to the server, and
 * the history link opens the account's message list in WebViewActivity.
 */
package com.synetix.joywok.contact;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.Hashtable;

public class SubAccountDetailActivity extends BaseActionBarActivity implements View.OnClickListener {
	private TextView name, type, detail, scopeValue, history;
	private Button follow, unfollow;
	private ImageView logo;
	private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
	JMSubscription subscription;
	private String jid;
	boolean message = true;
	private SwitchCompat msgControl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_account_detail_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		msgControl=(SwitchCompat)findViewById(R.id.sw_message_value);
		subscription = (JMSubscription) getIntent().getSerializableExtra(
				"JMSubscription");
		// jid is the key for every read and write of the contact row behind the notification
		// switch.
		jid = getIntent().getStringExtra("BareJID");
		if (subscription != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(subscription.name);
			initView();
			setData();
			initStyle();
			
		}
		// The listener is attached after initStyle has set the switch, so that initial setChecked
		// call does not reach the database toggle.
		setListener();

	}

	private void setData() {
		// Loads the logo from the server path with a placeholder drawable, at the size the logo
		// view is laid out.
		dataHelper.setImageToView(4,"/api2"+subscription.logo, logo,R.drawable.contact_subscription,dataHelper.getLayoutSize(logo));
		name.setText(subscription.name);
		// The type label depends on scope_type and sub_type together; the other combinations leave
		// the layout's default text.
		if (subscription.scope_type == 1) {
			if (subscription.sub_type == 2) {
				type.setText(R.string.company);
			} else {
				type.setText(R.string.personal);
			}

		}else if(subscription.scope_type == 0){
			if(subscription.sub_type == 0){
				type.setText(R.string.appcompany);
			}
		}
		
		detail.setText(subscription.description);
		// subscribe_type 1 means the whole company; subscribe_type 2 lists the subscribed users'
		// names.
		if(subscription.scope_type==1){
			if(subscription.subscribe_type==1){
				scopeValue.setText(R.string.company_all);
			}else if(subscription.subscribe_type==2){
				StringBuilder str=new StringBuilder();
				// Users "Ann" and "Bo" give "Ann、Bo"; an empty list gives an empty label.
				for (JMUser user : subscription.subscribe_scope) {
					str.append(user.name+"、");
				}
				// drop the trailing separator
				if(str.length()>0){
					str.deleteCharAt(str.length()-1);
				}
				String s=str.toString();
				scopeValue.setText(s);
			}
		}else if(subscription.scope_type==2){
			scopeValue.setText(R.string.company_all_public);
		}else if(subscription.scope_type==3){
			// Scope type 3 shows this fixed text rather than data from the subscription.
			scopeValue.setText("scope[] 网络数组");
		}
		if(subscription.scope_type==0){
			int i=subscription.subscribe_type;
			if(subscription.subscribe_type==1){
				scopeValue.setText(R.string.company_all);
			}else if(subscription.subscribe_type==2){
				StringBuilder str=new StringBuilder();
				for (JMUser user : subscription.subscribe_scope) {
					str.append(user.name+"、");
				}
				if(str.length()>0){
					str.deleteCharAt(str.length()-1);
				}
				String s=str.toString();
				scopeValue.setText(s);
			}
		}

	}

	private void setListener() {
		msgControl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				// The toggle runs only when the stored flag disagrees with the new state, e.g.
				// checking the switch while the flag is 1 flips it to 0, so repeated callbacks
				// with the same state write nothing.
				if (isChecked && getDisableNoti()==1) {
					changeDisableNoti();
				}
				if (isChecked==false && getDisableNoti()==0) {
					changeDisableNoti();
				}

			}

		});
	}

	/**
	 * Returns 0, meaning notifications on, when the contact has no stored row.
	 */
	public int getDisableNoti() {
		JWDBHelper helper = JWDBHelper.shareDBHelper();
		ContentValues value = helper.getContact(jid);
		Integer i = 0;
		if (value != null) {
			i = value.getAsInteger("ContactDisableNoti");
		}
		return i;

	}

	public boolean changeDisableNoti() {
		JWDBHelper helper = JWDBHelper.shareDBHelper();
		ContentValues value = helper.getContact(jid);
		Integer i = 0;
		boolean suc = true;

		if (value != null) {
			i = value.getAsInteger("ContactDisableNoti");
			// 0 becomes 1, and any other stored value becomes 0.
			if (i == 0) {
				value.put("ContactDisableNoti", 1);
			} else {
				value.put("ContactDisableNoti", 0);
			}

			helper.updateContactInfo(value, false);
		} else {
			// The switch listener ignores this false result, so the switch stays where the user
			// put it.
			suc = false;
		}
		return suc;
	}

	private void initView() {
		logo = (ImageView) findViewById(R.id.iv_head_photo);
		name = (TextView) findViewById(R.id.tv_name);
		type = (TextView) findViewById(R.id.tv_type);
		detail = (TextView) findViewById(R.id.tv_detail);
		scopeValue = (TextView) findViewById(R.id.tv_scope_value);
		history = (TextView) findViewById(R.id.tv_history);
		follow = (Button) findViewById(R.id.bt_follow);
		unfollow = (Button) findViewById(R.id.bt_unfollow);
		follow.setOnClickListener(this);
		unfollow.setOnClickListener(this);
		history.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String type = "";
				// scope_type 1 uses the subscription message type, 0 the application one; any
				// other value sends an empty type.
				if (subscription.scope_type == 1) {

					type = "jw_n_subscribe";
				} else if (subscription.scope_type == 0) {
					type = "jw_n_application";
				}
				String url = "/api2/appaccount/message?type=" + type + "&id="
						+ subscription.id;
				// The relative path is resolved to a full URL before WebViewActivity loads it,
				// with JavaScript enabled through ENABLE_JAVA.
				url = dataHelper.getFullUrl(url);
				Intent intent = new Intent(SubAccountDetailActivity.this,
						WebViewActivity.class);
				intent.putExtra(WebViewActivity.ENABLE_JAVA,true);
				intent.putExtra(WebViewActivity.URL, url);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
	}

	private void initStyle() {
		int i = getDisableNoti();
		if (i == 0) {
			// A checked switch means the stored flag is 0, i.e. notifications are on.
			msgControl.setChecked(true);
		} else {
			msgControl.setChecked(false);
		}
		// Only the button that changes the account's present follow state shows.
		follow.setVisibility(subscription.isfollow == 0 ? View.VISIBLE : View.GONE);
		unfollow.setVisibility(subscription.isfollow == 0 ? View.GONE : View.VISIBLE);
		// For sub_type 1 accounts that are not followed, the notification row is hidden entirely.
		if(subscription.sub_type==1){
			if(subscription.isfollow==0){
				findViewById(R.id.notification).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean suc = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			suc = super.onOptionsItemSelected(item);
		}
		return suc;
	}

	@Override
	public void onClick(View v) {
		String url = "";
		switch (v.getId()) {
		case R.id.bt_follow:
			url = "/api2/pubaccount/sub?id=" + subscription.id;
			// The request is sent and the buttons are swapped at once, without waiting for the
			// server's answer.
			dataHelper.putJWData(url, null, null, null,
					new HttpUtil.HttpUtilListener() {

						@Override
						public void onSuccessJson(
								Hashtable<String, Object> data) {
							super.onSuccessJson(data);

						}

						@Override
						public void onFail() {
							super.onFail();
						}

					});
			follow.setVisibility(View.GONE);
			unfollow.setVisibility(View.VISIBLE);
			break;
		case R.id.bt_unfollow:
			// Unfollow mirrors follow: the request goes out and the buttons swap before any reply
			// arrives.
			url = "/api2/pubaccount/unsub?id=" + subscription.id;
			dataHelper.putJWData(url, null, null, null,
					new HttpUtil.HttpUtilListener() {
						@Override
						public void onSuccessJson(
								Hashtable<String, Object> data) {
							super.onSuccessJson(data);
							Log.i("FOLLOW", data.toString());

						}

						@Override
						public void onFail() {
							super.onFail();
						}

					});
			follow.setVisibility(View.VISIBLE);
			unfollow.setVisibility(View.GONE);
			break;
		default:
			

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The toolbar shows no menu items from this activity; only the up arrow is handled, in
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu_null, menu);
		return true;
	}

}
