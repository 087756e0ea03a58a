/*
 * Lets the signed-in user change their password through three fields: current, new and repeated
 * new. Each field checks itself when it loses focus and reports through showMsg, which resets
 * every highlight before showing one message. The toolbar confirm button, or any menu item other
 * than home, calls changePassword, which re-checks the new password and sends the old and new
 * values through putJWData. On a zero status code the activity stores the new password in
 * Preferences and finishes with RESULT_OK.
 */
package com.synetix.joywok;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.Hashtable;

public class RevisePasswordActivity extends BaseActionBarActivity{
	
	private static final String TAG = "password";
	private EditText et_old_passowrd;
	private EditText et_new_passowrd;
	private EditText et_new_passowrd2;
	private TextView tv_msg;
	private JWDataHelper dataHelper;
	private TextView mButtonOK;
	/**
	 * Kept in a field so changeUI can save exactly the value that was submitted.
	 */
	private String newpwd;
	private Toolbar mActionBar;
	
	/**
	 * Filled from the JMStatus in the response and read by changeUI, whose code 0 means success.
	 */
	private JMStatus status;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.revise_password);
        mActionBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mActionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setTitle(getResources().getString(R.string.set_password));
        dataHelper = JWDataHelper.shareDataHelper();
        initView();
        setListener();
	}
	
	//设置监听器
	private void setListener(){
		
		et_old_passowrd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String str = et_old_passowrd.getText().toString();
					// Length must be 6 to 12 inclusive: 5 or 13 characters show message 1, while 6
					// or 12 show message 6.
					if(str.length() < 6 || str.length()>12){
						//如果旧密码小于6位或者大于12位，提示用户密码应在6至12位之间
						showMsg(1);  
					}else{
						showMsg(6);
					}
				}	
			}
		});
		
		
		
		
		et_new_passowrd.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String str = et_new_passowrd.getText().toString();
					if(str.length() < 6 || str.length()>12){
						//如果新密码小于6位或者大于12位，提示用户密码请在6至12位之间内设置
						showMsg(2);  
						// showMsg resets every background first and type 2 highlights no field
						// itself, so the pink highlight is applied after the call.
						et_new_passowrd.setBackgroundResource(R.drawable.pink_bg);
					}else{
						String str1 = et_old_passowrd.getText().toString();
						//判断新密码是否和旧密码相等，如果是提示用户不能和旧密码相等
						if(str.equals(str1)){
							showMsg(3);
						}else{
							//提示用户密码可用
							showMsg(6);
						}
					}
				}									
			}
		});
		
		
		
		
		et_new_passowrd2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus){
					String str2 = et_new_passowrd2.getText().toString();
					if(str2.length() < 6 || str2.length()>12){
						//如果新密码小于6位或者大于12位，提示用户密码请在6至12位之间内设置
						showMsg(2);  
						// As for the first new-password field, the highlight has to follow showMsg
						// or the reset would clear it.
						et_new_passowrd2.setBackgroundResource(R.drawable.pink_bg);
					}else{
						String str = et_new_passowrd.getText().toString();
						//判断两次新密码是否相同
						if(!str2.equals(str)){
							//提示用户两次密码不相同，不能更改
							showMsg(4);
						}else{
							//两次密码相同，密码可用
							showMsg(6);
						}
					}
				}
			}
		});
	}
	
	
	//修改密码
	public void changePassword(){
		String url = "/api2/users/pwd?";
		String oldpwd = et_old_passowrd.getText().toString();
		newpwd = et_new_passowrd.getText().toString();
		// changePassword requires both fields to be non-empty, and the new password to be 6 to 12
		// characters and to match the repeat; old-versus-new is not checked again here.
		if(!newpwd.isEmpty() && (newpwd.length() < 6 || newpwd.length() > 12)){
			showMsg(2);
			return;
		}
		if(!newpwd.isEmpty() && !newpwd.equals(et_new_passowrd2.getText().toString())){
			showMsg(4);
			return;
		}
		// An empty new password skips both checks above, so it lands here, and an empty old or new
		// value ends in the toast without a request.
		if(null != oldpwd && !oldpwd.isEmpty() && null != newpwd && !newpwd.isEmpty()){
			Hashtable<String,String> data = new Hashtable<String,String>();
			data.put("oldpwd", oldpwd);
			data.put("newpassword", newpwd);
			// Both values are sent as form fields, and changeUI decides the outcome from the
			// returned JMStatus; on failure only the base listener runs, and the form stays as it
			// is.
			dataHelper.putJWData(url, data, null, null, new HttpUtil.HttpUtilListener() {
				
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccessJson(Hashtable<String, Object> data) {
					super.onSuccessJson(data);
					status = (JMStatus) data.get("JMStatus");
					changeUI();
				}
				
				@Override
				public void onFail() {
					super.onFail();
				}
			});
		}else{
			Toast.makeText(getApplicationContext(), R.string.passowrd_not_null, Toast.LENGTH_LONG).show();
		}
		
	}
	
	
	//根据不同type显示密码状态
	private void showMsg(int type){
		// Every call first returns the message to black and all three fields to the default
		// underline, so only the highlight for the current type remains.
		tv_msg.setTextColor(Color.BLACK);
		et_old_passowrd.setBackgroundResource(R.drawable.default_underline);
		et_new_passowrd.setBackgroundResource(R.drawable.default_underline);
		et_new_passowrd2.setBackgroundResource(R.drawable.default_underline);
		switch (type) {
		case 1: //密码小于6位或大于12位
			et_old_passowrd.setBackgroundResource(R.drawable.pink_bg);
			tv_msg.setText(R.string.repassword_short);
			tv_msg.setTextColor(Color.RED);
			break;
		case 2: // 新密码小于6位或者大于12位
			tv_msg.setText(R.string.password_short);
			tv_msg.setTextColor(Color.RED);
			break;
		case 3:  //新密码和旧密码相等
			et_new_passowrd.setBackgroundResource(R.drawable.pink_bg);
			tv_msg.setText(R.string.newpassowrd_equal_oldpassowrd);
			tv_msg.setTextColor(Color.RED);
			break;
		case 4: //两次密码不同
			et_new_passowrd2.setBackgroundResource(R.drawable.pink_bg);
			tv_msg.setText(R.string.towpassowrd_diverse);
			tv_msg.setTextColor(Color.RED);
			break;
		// Type 5 is used only by changeUI after the server returns a nonzero code.
		case 5: //旧密码错误
			et_old_passowrd.setBackgroundResource(R.drawable.pink_bg);
			tv_msg.setText(R.string.oldpassword_error);
			tv_msg.setTextColor(Color.RED);
			break;
		case 6: //密码可用
			tv_msg.setText(R.string.password_present);
			break;
		default:
			break;
		}
	}
	
	
	
	private void initView(){
		 et_old_passowrd = (EditText) findViewById(R.id.et_old_passowrd);
		 et_new_passowrd = (EditText) findViewById(R.id.et_new_password);
		 et_new_passowrd2 = (EditText) findViewById(R.id.et_new_passowrd2);
		 tv_msg = (TextView) findViewById(R.id.tv_msg);
		 
		 // The soft keyboard is kept open for as long as this window is shown.
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}
	
	
	

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	public void changeUI(){
		// On code 0 the password stored in Preferences is replaced with the submitted one before
		// the result is set and the activity closes.
		if(status.code == 0){
			Preferences.saveString(Preferences.KEY.PASSWORD, newpwd);
			setResult(android.app.Activity.RESULT_OK);
			finish();
		}else{
			Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_LONG).show();
			showMsg(5);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// itemOK gets a custom action view whose button calls changePassword directly when tapped.
		getMenuInflater().inflate(R.menu.sns_post_menu,
				menu);
		MenuItem item = menu.findItem(R.id.itemOK);
		LayoutInflater mi = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = mi.inflate(R.layout.contact_confirm_button, null);
		mButtonOK = (TextView)v.findViewById(R.id.buttonOK);
		mButtonOK.setText(R.string.button_ok);
		mButtonOK.setTextColor(Color.WHITE);
		mButtonOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				changePassword();
			}
		});
		item.setActionView(v);
		return true;
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result=true;
		
		switch (item.getItemId()) {
			
			// Home closes the screen without submitting; every other item submits and then also
			// gets the default handling.
			case android.R.id.home:
				finish();
				break;
			default:
				changePassword();
				result=super.onOptionsItemSelected(item);
		}
		
		return result;
		
	}
	
}
