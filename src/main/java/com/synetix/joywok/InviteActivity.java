/*
 * Lets the user invite someone by email address or phone number. In enterprise domains (domain
 * type 0) it loads allowed email suffixes into a static list shown in a spinner, and the typed
 * name is joined with the chosen suffix. Other domains accept a full address or a number and show
 * extra entries that open contact pickers. sendInvite validates the input and confirms in a
 * dialog, then either PUTs an invite request or fetches an SMS text and hands it to the messaging
 * app. Users chosen in ObjectSelectActivity come back through onActivityResult and are invited in
 * one request.
 */
package com.synetix.joywok;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class InviteActivity extends BaseActionBarActivity{	
	private TextView textTitle = null,localInvite,personInvite,smsInvite,weixinInvite;
	private Button send;
	private EditText editText;
	private Spinner mySpinner;
	private ArrayAdapter<String> adapter;
	/**
	 * Static and shared by all instances: filled by the suffix request, indexed by spinner
	 * position in sendInvite, and cleared in onDestroy.
	 */
	public static List<String> list=new ArrayList<String>();
	private JMStatus statux;
	private JMUser user; 
	private JWDataHelper dataHelper;
	private TextView tv_msg;
	private boolean isEnterprise;
	/**
	 * Characters isNumeric accepts besides a leading '+'.
	 */
	public static String PHONE_NUM_STR="1234567890-";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite);
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		initView();
		setListener();
		
		// isEnterprise is already set here because initView computes it from the current domain.
		if(!isEnterprise){
		  initStyle();
		  setTitle(R.string.invite_person);
		}else{
		  // Enterprise input is right-aligned, since the spinner supplies the address suffix.
		  editText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		  setTitle(R.string.invite_workmate);
		}
	}
	private void initStyle() {
		mySpinner.setVisibility(View.GONE);
		textTitle.setText(R.string.invite_title_);
		editText.setHint(R.string.invite_edit_hint);
		tv_msg.setVisibility(View.GONE);
		localInvite.setText(R.string.invite_local_email);
		personInvite.setVisibility(View.VISIBLE);
		smsInvite.setVisibility(View.VISIBLE);	
	}
	private void initView() {
		textTitle = (TextView)findViewById(R.id.tv_title);	
		editText = (EditText)findViewById(R.id.edit_text);
		mySpinner = (Spinner)findViewById(R.id.spinner);
		send = (Button)findViewById(R.id.bt_send);
		localInvite = (TextView)findViewById(R.id.local_invite);
		tv_msg = (TextView)findViewById(R.id.tv_msg);
		personInvite = (TextView)findViewById(R.id.tv_person);
		smsInvite = (TextView)findViewById(R.id.tv_sms);
		weixinInvite = (TextView)findViewById(R.id.tv_weixin);
		user = JWDataHelper.shareDataHelper().getUser();
		dataHelper = JWDataHelper.shareDataHelper();
		JMDomain d=dataHelper.getCurrentDomain();
		isEnterprise = (d.getType_enum()==0);
		if(isEnterprise){
			String url = "/api2/users/emailsuffix/?";
			dataHelper.getJWData(InviteActivity.this, url, new HttpUtil.HttpUtilListener() {
				@Override
				public void onSuccessJson( Hashtable<String, Object> data) {
					super.onSuccessJson( data);
					 try {
				        	// JMEmails is read as a JSON array string of suffixes, each prefixed
				        	// with '@', e.g. "example.com" becomes "@example.com"; any failure is
				        	// caught and the spinner stays empty.
				        	String json=(String) data.get("JMEmails");
				        	JSONArray dataArray = new JSONArray(json);
				        	for (int i = 0; i < dataArray.length(); i++) {
				        		String s =(String) dataArray.get(i);
				        		s="@"+s;
				        		list.add(s);
							}			        	
					    	// The adapter is built only after the list is filled, inside the
					    	// asynchronous callback.
					    	adapter = new ArrayAdapter<String>(InviteActivity.this,R.layout.simple_spinner_item , list);
				        	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					    	mySpinner.setAdapter(adapter); 
				       } catch (Exception e) {	e.printStackTrace(); }	    
				}
				@Override
				public void onFail() {
					super.onFail();
				}
				
			});	
		}
	}
	public void setSpinner(){
		String url = "/api2/users/emailsuffix/?";
		JWDataHelper helper = JWDataHelper.shareDataHelper();
		helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
			}
			@Override
			public void onFail() {
				super.onFail();
			}
		});
	}
	private void setListener() {
		send.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				sendInvite();
			}
		});
		localInvite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent =new Intent(InviteActivity.this,LocalInviteActivity.class);
				intent.putExtra("isEnterprise", isEnterprise);
				intent.putExtra(LocalInviteActivity.TITLE, InviteActivity.this.getResources().getString(R.string.email_invite));
				// TYPE 2 is sent together with the email-invite title; the SMS entry below sends
				// TYPE 1.
				intent.putExtra(LocalInviteActivity.TYPE, 2);
				startActivity(intent);
				InviteActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}	
		});
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the button colour reacts to empty text: a fixed value when empty, white
				// otherwise. The button stays clickable and sendInvite does its own empty check.
				if(s.length() == 0){
					send.setTextColor(0x67ffffff);
				}else{
					send.setTextColor(Color.WHITE);
				}
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		personInvite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(InviteActivity.this,ObjectSelectActivity.class);
				// Request code 0 matches the case handled in onActivityResult.
				intent.putExtra("SelecteMode", 2);
				intent.putExtra("SourceType", 1);
				intent.putExtra("Title", InviteActivity.this.getResources().getString(R.string.invite_person_system));
				startActivityForResult(intent,0);
				InviteActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}	
		});
		smsInvite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(InviteActivity.this,LocalInviteActivity.class);
				// The SMS entry passes isEnterprise as true whatever the domain type.
				intent.putExtra("isEnterprise", true);
				intent.putExtra(LocalInviteActivity.TITLE, InviteActivity.this.getResources().getString(R.string.sms_invite_local));
				intent.putExtra(LocalInviteActivity.TYPE, 1);
				startActivity(intent);
				InviteActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}	
		});
		weixinInvite.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Toast.makeText(getApplicationContext(), "weixin！", Toast.LENGTH_SHORT).show();	
			}	
		});
	}
	
	/**
	 * Collects name and email pairs from device contacts into listEmail and listName in step, one
	 * entry per email, so a contact with two emails appears twice; reading contacts needs the
	 * platform's contacts permission.
	 */
	public void local() {
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(Contacts.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext()) {
			int nameFieldColumnIndex = cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
			String contact = cursor.getString(nameFieldColumnIndex);// 得到联系人名称
			String ContactId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
			Cursor phone = cr.query(Email.CONTENT_URI,null,Email.CONTACT_ID +" = " + ContactId, null, null); 
			while(phone.moveToNext()) {
				String strEmail = phone.getString(phone.getColumnIndex(Email.DATA1)); 
				listEmail.add(strEmail);
				listName.add(contact);
			}
			phone.close(); 
		} 
		cursor.close();
	}
	
	List<String> listName=new ArrayList<String>();
	List<String> listEmail=new ArrayList<String>();
	String email="";
	@Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        switch (requestCode) {  
        case 0:  
            if (resultCode == Activity.RESULT_OK) { 
                // The picker returns the chosen users as a serializable list under SelectedUsers.
                ArrayList<JMUser> users = (ArrayList<JMUser>) data.getSerializableExtra("SelectedUsers");
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
                imm.hideSoftInputFromWindow(editText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                StringBuilder url=new StringBuilder("/api2/users/invite/?emails=[");               
		        for (JMUser user : users){  
		        	url.append("\""+Uri.encode(user.email)+"\"").append(",");
		        }
		        url.deleteCharAt(url.lastIndexOf(","));
		        url.append("]");
		        dataHelper.putJWData(url.toString(), null, null, null, new HttpUtil.HttpUtilListener() {
		        	@Override
		        	public void onSuccessJson(Hashtable<String, Object> data) {
		        		super.onSuccessJson(data);
		        		editText.setText("");
		        		Toast.makeText(getApplicationContext(), R.string.invite_sucess, Toast.LENGTH_LONG).show();  
		        	}
		        	@Override
		        	public void onFail() {
		        		super.onFail();
		        		Toast.makeText(getApplicationContext(), R.string.invite_error, Toast.LENGTH_SHORT).show(); 
		        	}
		        });
            }  
            break;  
        default:  
            break;  
        }    
    }
	public void sendInvite(){
		String input = editText.getText().toString();
    	// This check runs before spaces are removed, so input of only spaces gets through, becomes
    	// empty, and then ends at the error toast.
    	if(input==null || input.equals("") || input.isEmpty()){
    		Toast.makeText(getApplicationContext(), R.string.please_email, Toast.LENGTH_SHORT).show(); 
    		return;
    	}
    	// All spaces are removed, not just leading and trailing ones.
    	input=input.replaceAll(" ", "");
    	if(isEnterprise){
    		// Enterprise addresses are the typed name plus the selected suffix, e.g. "alice" +
    		// "@example.com".
    		int pos=mySpinner.getSelectedItemPosition();
    		if(pos<0||pos>=list.size()){
    			Toast.makeText(getApplicationContext(), R.string.invite_email_error, Toast.LENGTH_SHORT).show(); 
    			return;
    		}
    		email=input+list.get(pos);
    	}else{
    		email=input;
    	}
    	
    	if(isEmail(email)){	
    		new AlertDialogPro.Builder(InviteActivity.this).setTitle(R.string.invite_email)
			.setMessage(email)
			.setPositiveButton(getResources().getString(R.string.map_send_location), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
	                imm.hideSoftInputFromWindow(editText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);	
	                // A single address is sent as a one-element JSON array in the query.
	                String url = "/api2/users/invite/?emails=[" +"\""+ email+ "\"]";
					dataHelper.putJWData(url, null, null, null, new HttpUtil.HttpUtilListener() {
						@Override
						public void onSuccessJson(Hashtable<String, Object> data) {
								super.onSuccessJson(data);
								editText.setText("");
								Toast.makeText(getApplicationContext(), R.string.invite_sucess, Toast.LENGTH_LONG).show();  	
						}
						@Override
						public void onFail() {
							super.onFail();
							Toast.makeText(getApplicationContext(), R.string.invite_error, Toast.LENGTH_SHORT).show(); 
						}	
					});	
				}
				
			})
			.setNegativeButton(getResources().getString(R.string.cancel), null)
			.show();
    	}else{
    		// Not an email: accepted as a phone number if it holds only digits, '-' and a leading
    		// '+', with at least 7 characters; e.g. "+86-1234567" has 11 and passes.
    		if(isNumeric(email)&&email.trim().length()>=7){
    			new AlertDialogPro.Builder(InviteActivity.this).setTitle(R.string.invite_phone)
    			.setMessage(email)
    			.setPositiveButton(getResources().getString(R.string.map_send_location), new DialogInterface.OnClickListener(){
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					// The waiting dialog is dismissed in the success callback once the SMS
    					// intent has been started.
    					JWDialog.showDialog(InviteActivity.this, 0, getResources().getString(R.string.invite_sms_wait));
    					JWDataHelper helper = JWDataHelper.shareDataHelper();
			    		String ss = "/api2/users/mobile?mobile="+Uri.encode(email);
			    		helper.getJWData(InviteActivity.this, ss,new HttpUtil.HttpUtilListener(){
			    			@Override
			    			public void onSuccessJson(Hashtable<String, Object> data){
			    				editText.setText("");
			    				// The server supplies the invitation text in JMContent; quotes are
			    				// stripped before it prefills sms_body of a smsto: intent.
			    				String s = (String) data.get("JMContent");
			    					Intent sendIntent = new Intent( Intent.ACTION_SENDTO,Uri.parse("smsto:"+email));
			    					sendIntent.putExtra("sms_body", s.replaceAll("\"", ""));
			    					startActivity(sendIntent);
			    					InviteActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
									JWDialog.dismissDialog(null);
			    		}
			    		@Override
			    		public void onFail(){
			    			JWDialog.dismissDialog(null);
			    			Toast.makeText(getApplicationContext(), R.string.invite_error, Toast.LENGTH_SHORT).show(); 
			    		}
			    		});
    				}	
    			})
    			.setNegativeButton(getResources().getString(R.string.cancel), null)
    			.show();
    		}else{
    			Toast.makeText(getApplicationContext(), R.string.invite_email_error, Toast.LENGTH_SHORT).show(); 
    		}
    		
    	}

	}
	@Override
	public void finish() {
		super.finish();
		// Applies a fade transition whenever the activity closes, including through the home
		// button.
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 int id = item.getItemId();
	        if (id == android.R.id.home) {
	            finish();
	            return true;
	        } 
	        return super.onOptionsItemSelected(item);
	}
	public static boolean isEmail(String email) 
    { 
        String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$"; 

        Pattern p = Pattern.compile(regex); 

        Matcher m = p.matcher(email); 

        return m.matches(); 

    }
	public static boolean isNumeric(String phone){
		boolean result=false;
		Pattern p = Pattern.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		// Spaces are dropped, then each character must be in PHONE_NUM_STR or be '+' in first
		// position (x counts the position); an empty string returns true.
		char[] chars=phone.replaceAll(" ", "").toCharArray();
		int x=0;
	    for (char c : chars) {
	        x++;
	        // a leading '+' is allowed, otherwise only digits and '-'
	    	if (!PHONE_NUM_STR.contains((c + ""))&&!(x==1&&c=='+')) {
	            return result;
	        }
	    }
		return true;  
	}

	@Override
	protected void onDestroy() {
		// Clearing the static list keeps a later instance from appending the suffixes a second
		// time.
		list.clear();
		super.onDestroy();
	}
}
