/*
 * Builds the app settings screen: notification and vibration switches stored through Preferences,
 * entries that open account, mail, about and cache-clearing actions, a logout button, and a
 * version check that can download and launch an updated APK. The check asks JWDataHelper for the
 * latest version and compares it with the installed version name segment by segment. If the server
 * version is newer, a dialog's upgrade button queues a DownloadManager request. Static fields
 * carry the release notes, link, download id and file path from the check to the download and on
 * to DownloadCompleteReceiver, which opens the installer and unregisters itself.
 */
package com.synetix.joywok;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.dao.Preferences.KEY;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.MailAllocation;
import com.synetix.joywok.xmpp.XmppBindHelper;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.File;

public class AppSettingActivity extends BaseActionBarActivity implements View.OnClickListener {

	private TextView account_info,notice,shake,lookup,spanner,about,emailSetup;
	private CompoundButton sw_notice,sw_shake;
	private boolean noticeIsOpen = true;
	private boolean shakeIsOpen = true;
	/**
	 * Set to true only by the check-for-updates entry; when the fetched version is not newer, the
	 * latest-edition toast appears only while this is true, and the flag is then cleared.
	 */
	private static boolean isAPPCheck = false;
	/**
	 * Release notes from the last version check, used as the update dialog's message; keeps its
	 * earlier value when the server sends none.
	 */
	private static String msg = "";
	private Button logout;
	/**
	 * The manager, receiver, download id, APK path and link are static so the static download code
	 * and the receiver can share them: apkDownloadId ties the completion broadcast to this
	 * download, and str is the path handed to the installer.
	 */
	static DownloadManager manager;
	static DownloadCompleteReceiver receiver;
	private static long apkDownloadId;
	static String str;
	private static String url;
	private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
    /**
     * Bound in onCreate and unbound in onDestroy; logout also uses it to drop the XMPP connection.
     */
    private XmppBindHelper mXmppBindHelper = new XmppBindHelper(this,null);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mXmppBindHelper.bind();
		this.setContentView(R.layout.app_setting);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar_actionbar);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Views must be looked up before listeners are attached; initData runs last, so its
		// setChecked calls reach the change listeners, which only write back the value just read.
		initView();
		setListener();
		initData();
	}

	private void initView(){
	    account_info = (TextView) this.findViewById(R.id.tv_account_info);
	    notice = (TextView) this.findViewById(R.id.tv_notice);
	    shake = (TextView) this.findViewById(R.id.tv_shake);
	    sw_notice = (CompoundButton)this.findViewById(R.id.sw_notice);
	    sw_shake = (CompoundButton)this.findViewById(R.id.sw_shake);
	    lookup = (TextView) this.findViewById(R.id.tv_lookup);
	    spanner = (TextView) this.findViewById(R.id.tv_spanner);
	    about = (TextView) this.findViewById(R.id.tv_about);
	    logout = (Button) this.findViewById(R.id.bt_logout);
	    emailSetup = (TextView) this.findViewById(R.id.tv_email_setup);
	    // The mail setup entry is shown only when MainActivity.isEnterprise is set.
	    if(!MainActivity.isEnterprise){
	        emailSetup.setVisibility(View.GONE);
	    }
	}
	private void setListener(){
	    account_info.setOnClickListener(this);
	    notice.setOnClickListener(this);
	    shake.setOnClickListener(this);
	    lookup.setOnClickListener(this);
	    sw_notice.setOnCheckedChangeListener(new MyNoticeOnCheckedChangeListener());
        sw_shake.setOnCheckedChangeListener(new MyShakeOnCheckedChangeListener());
	    spanner.setOnClickListener(this);
	    about.setOnClickListener(this);
        logout.setOnClickListener(this);
        emailSetup.setOnClickListener(this);
	}
	private void initData(){
	    this.setTitle(this.getResources().getString(R.string.app_setting));

	    // Both settings default to on when never saved, and each background drawable and switch is
	    // set from the same stored value.
	    if(Preferences.getBoolean(KEY.NOTIFY, true)){
	        notice.setBackgroundResource(R.drawable.switch_open);
	        sw_notice.setChecked(true);
	    }else{
	        notice.setBackgroundResource(R.drawable.switch_close);
            sw_notice.setChecked(false);
	    }
	    if(Preferences.getBoolean(KEY.VIBRATE, true)){
            shake.setBackgroundResource(R.drawable.switch_open);
            sw_shake.setChecked(true);
        }else{
            shake.setBackgroundResource(R.drawable.switch_close);
            sw_shake.setChecked(false);
        }

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_account_info:
			Intent intedd = new Intent(this,DataEditActivity.class);
			this.startActivity(intedd);
			break;
		case R.id.tv_notice:
		    // Flips the stored value rather than the field, so repeated taps alternate what is
		    // persisted; for example, stored true becomes false and the closed drawable is shown.
		    noticeIsOpen = Preferences.getBoolean(KEY.NOTIFY, true);
			noticeIsOpen = noticeIsOpen ? false : true;
			if(noticeIsOpen){
				notice.setBackgroundResource(R.drawable.switch_open);
			}else{
				notice.setBackgroundResource(R.drawable.switch_close);
			}
			Preferences.saveBoolean(KEY.NOTIFY, noticeIsOpen);
			break;
		case R.id.tv_shake:
			shakeIsOpen = Preferences.getBoolean(KEY.VIBRATE, true);
			shakeIsOpen = shakeIsOpen ? false : true;
			if(shakeIsOpen){
				shake.setBackgroundResource(R.drawable.switch_open);
			}else{
				shake.setBackgroundResource(R.drawable.switch_close);
			}
			Preferences.saveBoolean(KEY.VIBRATE, shakeIsOpen);
			break;
		case R.id.tv_lookup:
			// Marks this check as user-started so that a result with no newer version still gives
			// feedback.
			isAPPCheck = true;
			checkVersion(this);
			break;
		case R.id.tv_email_setup:
			Intent emailset = new Intent(this,MailAllocation.class);
			this.startActivity(emailset);
		    break;
		case R.id.tv_spanner:
			// The cache is cleared only after the user confirms; cancel just dismisses the dialog.
			new AlertDialogPro.Builder(this).setMessage(R.string.clear_cache_msg)
			.setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					JWDataHelper.shareDataHelper().clearCache();
					Toast.makeText(AppSettingActivity.this, AppSettingActivity.this.getResources().getString(R.string.setting_cleared_cache), Toast.LENGTH_SHORT).show();
				}
			}).setNegativeButton(this.getResources().getString(R.string.cancel), null).show();
			break;
		case R.id.tv_about:
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			break;
		case R.id.bt_logout:
		    // Drops the XMPP connection before the data helper ends the session.
		    mXmppBindHelper.disconnectXMPP();
            dataHelper.sessionExpired();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 退出登录
	 */
	public static void logout(Context context){
		// Makes a task-restarting intent for LoginActivity carrying type 2, so the login screen
		// replaces the current task. Before the intent starts, the saved password is blanked, the
		// last login is marked unsuccessful, and the MiPush user account for the stored user id is
		// unset.
		Intent loginIntent = new Intent(context, LoginActivity.class);
		ComponentName cn = loginIntent.getComponent();
		Intent startloginIntent = Intent.makeRestartActivityTask(cn);
		startloginIntent.putExtra("type", 2);
		Preferences.saveString(Preferences.KEY.PASSWORD, ""); // 清除密码
		Preferences.saveBoolean(Preferences.KEY.LAST_LOGIN_SUCCESS, false);
		String userId = Preferences.getString(Preferences.KEY.USER_ID, null);
		MiPushClient.unsetUserAccount(context, userId, null);
		context.startActivity(startloginIntent);
	}
	
	 /**
	  * Calls loginAction with null first arguments and an empty last argument; the listener's
	  * onVersion receives the server's latest version, link and description. Nothing happens if
	  * the shared helper is null.
	  */
	 public static void checkVersion(final Context context) {
	        
	    	JWDataHelper helper = JWDataHelper.shareDataHelper();
	    	if(helper != null){
	    		helper.loginAction(null, null, new JWDataHelper.LoginListener() {
					
					@Override
					public void onVersion(String version, String lastVersionLink, String lastVersionDescription) {
						// Only non-null values overwrite the static notes and link, so a missing
						// field keeps the earlier one.
						if(lastVersionDescription != null){
							msg = lastVersionDescription;
						}
						if(lastVersionLink != null){
							url = lastVersionLink;	
						}
						try {
							// The installed versionName is the other side of the comparison; a
							// strictly newer server version opens the update dialog.
							PackageInfo packInfo =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
							// compare the version names segment by segment
							
							if (compareVersions(version, packInfo.versionName) > 0) {
								showUpdateDialog(context,version);
							}else if (isAPPCheck) {
								isAPPCheck = false;
								Toast.makeText(context.getApplicationContext(), R.string.latest_edition, Toast.LENGTH_LONG).show();
							}
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
					}
				},"");
	    	}
	    }

	/**
	 * Splits both names on dots and compares each segment by its leading digits with leading zeros
	 * stripped; a missing segment counts as empty and so ranks lowest. Example: "1.10" against
	 * "1.9" has equal first segments, then "10" is longer than "9", so 1 is returned. "1.0"
	 * against "1" gives 0 because "0" strips to an empty string.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String na = i < pa.length ? leadingDigits(pa[i]) : "";
			String nb = i < pb.length ? leadingDigits(pb[i]) : "";
			// Comparing digit counts first and then text gives numeric order without parsing, so
			// segments of any length cannot overflow an int.
			if (na.length() != nb.length()) {
				return na.length() > nb.length() ? 1 : -1;
			}
			int c = na.compareTo(nb);
			if (c != 0) {
				return c > 0 ? 1 : -1;
			}
		}
		return 0;
	}

	/**
	 * Returns the digit prefix without its leading zeros; for example, "007beta" gives "7", while
	 * "rc1" and "000" both give an empty string.
	 */
	private static String leadingDigits(String s) {
		int end = 0;
		while (end < s.length() && s.charAt(end) >= '0' && s.charAt(end) <= '9') {
			end++;
		}
		int start = 0;
		while (start < end && s.charAt(start) == '0') {
			start++;
		}
		return s.substring(start, end);
	}

private static void showUpdateDialog(final Context context,String version) {
	AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
	// The title joins the find_news string and the server version; the body is the stored release
	// notes.
	String s = context.getResources().getString(R.string.find_news)+"  "+version;
	builder.setTitle(s);
	builder.setMessage(msg);
	builder.setPositiveButton(context.getResources().getString(R.string.upgrade), new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The download starts only when external storage is mounted; otherwise a toast says it
			// is unavailable.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String apkPath = "xxx.apk";
				File file = new File(Environment.getExternalStorageDirectory(), apkPath);
				apkPath = file.getAbsolutePath();
				downloadAPK(context);
				return;
			}else{
				Toast.makeText(context.getApplicationContext(), R.string.sd_not_available, Toast.LENGTH_SHORT).show();
			}
		}
	});
	builder.setNegativeButton(R.string.later, null);
	// Not cancelable, so the dialog closes only through one of its two buttons.
	builder.setCancelable(false);
	builder.show();
}
    public static void downloadAPK(Context context){
        // Any earlier joywok.apk at the public path is deleted first, so the new download can be
        // written under that name.
        File file = Environment.getExternalStoragePublicDirectory("com.synetix.joywok/joywok.apk");
        if(file !=null){
            file.delete();
        }
        // Without a link from a version check, only an error toast is shown.
        if (url == null) {
            Toast.makeText(context.getApplicationContext(), R.string.dowloadurl_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Registered on the application context at most once while a download is pending; the
        // receiver or onDestroy clears it again.
        if (receiver == null) {
            receiver= new DownloadCompleteReceiver();
            context.getApplicationContext().registerReceiver(receiver,new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        DownloadManager.Request down = new DownloadManager.Request(Uri.parse(url));
        // The download may use mobile data or Wi-Fi and is saved as joywok.apk in the public
        // com.synetix.joywok directory, the same file whose path goes into str.
        down.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE|DownloadManager.Request.NETWORK_WIFI);
        down.setDestinationInExternalPublicDir("com.synetix.joywok", "joywok.apk"); 
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);   
        // The id returned by enqueue is kept so the receiver can ignore other completed downloads.
        apkDownloadId = manager.enqueue(down);
        str = file.getAbsolutePath();
    }
	
	/**
	 * Reacts to DownloadManager completion broadcasts; only the one whose id equals apkDownloadId
	 * launches the installer for the file at str.
	 */
	public static class DownloadCompleteReceiver extends BroadcastReceiver{  
		@Override  
        public void onReceive(Context context, Intent intent) { 
            //判断接收到的是否为下载完成的广播  
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == apkDownloadId){  
            	// Opens the APK with the package-archive MIME type. FLAG_ACTIVITY_NEW_TASK is
            	// needed because the start comes from a receiver context rather than an activity.
            	// The shared receiver is then unregistered and nulled so a later download
            	// registers a fresh one.
            	Intent it = new Intent(); 
                it.setAction(Intent.ACTION_VIEW); 
                it.addCategory(Intent.CATEGORY_DEFAULT); 
                it.setDataAndType(Uri.fromFile(new File(str)), "application/vnd.android.package-archive"); 
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                context.startActivity(it); 
                if(receiver !=null){
                context.getApplicationContext().unregisterReceiver(receiver);
                receiver = null;
                }
            }
        }  
    }

	 @Override
     protected void onDestroy() {
	    	// Also releases the static receiver here, so a pending download no longer triggers the
	    	// installer after this screen is destroyed.
	    	if(receiver != null){
	    		getApplicationContext().unregisterReceiver(receiver);
	    		receiver = null;
	    	}
        mXmppBindHelper.unbind();
	    	super.onDestroy();
	    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_null,menu);
		return true;
	}
	@Override
	public void finish() {
	    super.finish();
	    // The fade transition is applied after finish, so it covers both back and the up button.
	    overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()){
            // The toolbar's up arrow closes the screen in the same way as back.
            case android.R.id.home:
                finish();
                return true;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    
    /**
     * Writes the notification switch state straight to KEY.NOTIFY on every change, keeping the
     * stored value in step with the switch.
     */
    class MyNoticeOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        SharedPreferences.Editor editor;
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            Preferences.saveBoolean(KEY.NOTIFY, isChecked);         
        }
    } 
    /**
     * Writes the vibration switch state straight to KEY.VIBRATE on every change.
     */
    class MyShakeOnCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
        SharedPreferences.Editor editor;
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            Preferences.saveBoolean(KEY.VIBRATE, isChecked);         
         }    
    } 
	
}
