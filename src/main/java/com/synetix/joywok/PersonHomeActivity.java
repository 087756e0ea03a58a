/*
 * Shows a person's home page: a toolbar and one body container holding one of three fragments,
 * starting with the profile fragment. The three fragment instances are created once in onCreate,
 * and replaceFragment swaps them into rl_body after handing top and firstItem to the target. The
 * uid and showNeck extras from the starting intent set whose page it is and which options menu
 * appears. The public helpers place calls, open a call picker, and follow or unfollow a user
 * through JWDataHelper.
 */
package com.synetix.joywok;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.VideoChatActivity;

import java.util.Hashtable;
import java.util.List;

/**
 * 个人主页
 */
public class PersonHomeActivity extends BaseActionBarActivity {
	/**
	 * Intent extra key under which the caller passes the user id that is read into uid.
	 */
	public static String UID = "uid";
	public String uid;
	private PersonalProfileFragment personalProfileFragment;
	private InformationFragment informationFragment;
	private FileFragment fileFragment;
	private FragmentManager manager;
	private JWDataHelper dataHelper;
	private View headView;// head
	private Toolbar mActionBar;
	/**
	 * Read from the showNeck extra and true when the extra is absent; false switches the options
	 * menu to menu_setting.
	 */
	public boolean showNeck = true;
	/**
	 * Holds the last chosen success message; each followWithInterest call overwrites it.
	 */
	String msg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_home);
		Intent intent = this.getIntent();
		showNeck = intent.getBooleanExtra("showNeck", true);
		uid = intent.getStringExtra(UID);
		mActionBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(mActionBar);
		// 获取Action Bar并设置属性为显示导航返回键
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getResources().getString(R.string.personal_home));
		// 在没有点击底部的时候默认显示个人动态
		fileFragment = new FileFragment();
		// Each fragment is created once per activity instance and reused by replaceFragment, so
		// switching tabs swaps views but keeps these objects.
		informationFragment = new InformationFragment();
		personalProfileFragment = new PersonalProfileFragment();
		// 得到Fragment管理者
		manager = getSupportFragmentManager();
		// 开启事物
		FragmentTransaction ft = manager.beginTransaction();
		// 谁代替R.id.rl_body
		ft.replace(R.id.rl_body, personalProfileFragment);
		// 提交事物
		ft.commit();
	}

	/**
	 * 下面跳转fragment 用的方法
	 * 
	 * @param index
	 */
	public void replaceFragment(int index, int top, int firstItem) {
		// Index 0 shows the profile fragment, 1 the information fragment and 2 the file fragment;
		// any other value changes nothing. top and firstItem are set on the target before its
		// transaction is committed.
		System.out.println("2TOP" + top + "#firstItem:" + firstItem);
		switch (index) {
		case 0:
			// 动态
			personalProfileFragment.setTop(top);
			personalProfileFragment.setFirstItem(firstItem);
			// 得到Fragment管理者
			manager = getSupportFragmentManager();
			// 开启事物
			FragmentTransaction ft = manager.beginTransaction();
			// 谁代替R.id.rl_body
			ft.replace(R.id.rl_body, personalProfileFragment);
			// 提交事物
			ft.commit();
			break;
		case 1:
			// 资料
			informationFragment.setTop(top);
			informationFragment.setFirstItem(firstItem);
			// 得到Fragment管理者
			manager = getSupportFragmentManager();
			// 开启事物
			FragmentTransaction ft2 = manager.beginTransaction();
			// 谁代替R.id.rl_body
			ft2.replace(R.id.rl_body, informationFragment);
			// 提交事物
			ft2.commit();
			break;
		case 2:
			// 文件
			fileFragment.setTop(top);
			fileFragment.setFirstItem(firstItem);
			// 得到Fragment管理者
			manager = getSupportFragmentManager();
			// 开启事物
			FragmentTransaction ft3 = manager.beginTransaction();
			// 谁代替R.id.rl_body
			ft3.replace(R.id.rl_body, fileFragment);
			// 提交事物
			ft3.commit();
			break;

		default:
			break;
		}
	}

	public View getHeadView() {
		return headView;
	}

	public void setHeadView(View headView) {
		this.headView = headView;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// When showNeck is false, menu_setting is inflated; its action_app_setting item opens
		// DataEditActivity. Otherwise menu_null is used.
		if (!showNeck) {
			getMenuInflater().inflate(R.menu.menu_setting, menu);
		} else {
			getMenuInflater().inflate(R.menu.menu_null, menu);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Starts as true so the two handled items report the event as consumed; only other items
		// take the superclass result.
		boolean isSuper = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_app_setting:
			Intent intedd = new Intent(this, DataEditActivity.class);
			startActivity(intedd);
			overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			break;
		default:
			isSuper = super.onOptionsItemSelected(item);
			break;
		}
		return isSuper;
	}

	public void callPhone(String username, final String phoneNumber1, final String phoneNumber2) {
		// Hands number selection to SelectPicActivity, marked by picPath set to "callPhone", with
		// both numbers as extras.
		Intent intent = new Intent(PersonHomeActivity.this, SelectPicActivity.class);
		intent.putExtra("picPath", "callPhone");
		intent.putExtra("phoneNumber1", phoneNumber1);
		intent.putExtra("phoneNumber2", phoneNumber2);
		PersonHomeActivity.this.startActivity(intent);
		PersonHomeActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
	}

	public void callPhone(final List<String> list, final boolean iscall) {
		AlertDialogPro.Builder builder = new AlertDialogPro.Builder(PersonHomeActivity.this);
		builder.setTitle(R.string.call_phone);
		// setItems needs an array, and this final array is also read inside the click listener.
		final String[] phones = new String[list.size()];
		for (int i = 0; i < list.size(); i++) {
			phones[i] = list.get(i);
		}
		builder.setItems(phones, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the tapped row index. Row 0 starts a voice chat with the JID derived
				// from this page's uid, whatever text that row shows. Row 1 dials phones[1] only
				// when iscall is true, and row 2 dials phones[2]; further rows do nothing. A
				// three-entry list (voice label, then two numbers) fits this layout.
				switch (which) {
				// 0 为语音通话，1、2 为拨打对应号码
				case 0:
					VideoChatActivity.startVoice(PersonHomeActivity.this, JWChatTool.getJIDFromUID(uid));
					break;
				case 1:
					if (iscall) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phones[1]));
						startActivity(intent);
					}
					break;
				case 2:
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phones[2]));
					startActivity(intent);
					break;
				}

			}
		});
		builder.show();
	}

	/**
	 * 关注或取关
	 * 
	 * @param follow
	 * @param userID
	 */
	public void followWithInterest(boolean follow, String userID) {
		// Picks the follow or unfollow endpoint and its success text from follow, then sends
		// userID as the uid parameter through putJWData.
		dataHelper = JWDataHelper.shareDataHelper();
		dataHelper.getUser();
		String url;
		if (follow) {
			url = "/api2/users/follow?";
			msg = getResources().getString(R.string.follow_ok);
		} else {
			url = "/api2/users/unfollow?";
			msg = getResources().getString(R.string.unfollow_ok);
		}
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("uid", userID);
		Log.i("FOLLOW", "uid:>>" + userID);
		// Copied into a final local so the anonymous listener can read it, and so a later call
		// that overwrites msg cannot change the toast for a request still in flight.
		final String actionMsg = msg;
		dataHelper.putJWData(url, params, null, null, new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				Toast.makeText(getApplicationContext(), actionMsg, Toast.LENGTH_SHORT).show();
				Log.i("FOLLOW", data.toString());

			}

			@Override
			public void onFail() {
				super.onFail();
			}
		});

	}

	public void startActivityTest() {
		Intent intent = new Intent(this, AppSettingActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish() so the closing transition uses these fade animations; every
		// finish path, the home button included, goes through here.
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}
}
