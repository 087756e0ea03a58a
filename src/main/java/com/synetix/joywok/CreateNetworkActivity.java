/*
 * Lets a user create an external network, or view and edit the current one, then sends it to the
 * server. In create mode, init wires the name and domain watchers, the attribute picker and the
 * logo picker right away. In edit mode, init first fetches the network info, fills the form, and
 * enables editing only when the current user's id matches the network's uid. The OK button is
 * built in onCreateOptionsMenu and posts the fields, the privacy and add_member pair, and any
 * picked logo paths to the create or update URL. On success the returned JMDomain becomes the
 * current domain and is handed back as the activity result.
 */
package com.synetix.joywok;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class CreateNetworkActivity extends BaseActionBarActivity{
	/**
	 * Intent extra key; when true the screen edits the current domain instead of creating one.
	 */
	public static final String EDIT_NETWORK_DATA="EditNetworkData";
	private boolean isEditNetwork=false;
	
	private EditText etNetworkName;
	private EditText etNetworkUrl;
	private EditText etDescription;
	private EditText etApplicationMsg;
	private View rlSetdomain;
	private View lSetLogo;
	private ImageView ivLogo;
	private TextView tvAttributes;
	
	private JMDomain mDomain;
	private TextView mButtonOK;
	private JWDataHelper helper=JWDataHelper.shareDataHelper();
	/**
	 * Starts as the create endpoint; init swaps it for the update endpoint in edit mode, and the
	 * OK handler posts to whichever is set.
	 */
	private String url = "/api2/extnetwork/create/?";
	
	private JMUser user;
	private String allowedChars="-0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLIMNOPQRSTUVWXYZ";
	
	/**
	 * The defaults "public" with 2 are the same pair that attribute choice 0 produces.
	 */
	private String privacy="public";
	private int add_member=2;
	
	private String items[];
	/**
	 * Local image paths from the logo picker, sent as "logo" files; a non-empty list also counts
	 * as a change in the edit no-op check.
	 */
	private List<String> list=new ArrayList<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_network);
		
		// Read before the title and init, because both branch on this flag.
		isEditNetwork=getIntent().getBooleanExtra(EDIT_NETWORK_DATA, false);
		 
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (isEditNetwork) {
			setTitle(getResources().getString(R.string.network_detail_data));
		}else {
			setTitle(getResources().getString(R.string.create_network_title));
		}
		
		init();
	}
	
	public void init(){
		etNetworkName=(EditText) findViewById(R.id.et_network_name);
		etNetworkUrl=(EditText) findViewById(R.id.et_network_url);
		etDescription=(EditText) findViewById(R.id.et_description);
		etApplicationMsg=(EditText) findViewById(R.id.et_application_msg);
		rlSetdomain=(View)findViewById(R.id.rl_setdomain);
		lSetLogo=(View) findViewById(R.id.rl_setnetwork_logo);
		ivLogo=(ImageView) findViewById(R.id.iv_network_logo);
		tvAttributes=(TextView) findViewById(R.id.tv_attributes);
		
		lSetLogo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Request code 6 must match the check in onActivityResult, which reads the picked
				// bitmap.
				Intent intent = new Intent(CreateNetworkActivity.this, SelectPicActivity.class);
				intent.putExtra("type", 6);
				startActivityForResult(intent, 6);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		// The order of these four labels is the index order that attributeClickListener's switch
		// maps to privacy and add_member values.
		items = new String[4];
		items[0] = getResources().getString(R.string.group_public_msg1);
		items[1] = getResources().getString(R.string.group_public_msg2);
		items[2] = getResources().getString(R.string.group_private_msg1);
		items[3] = getResources().getString(R.string.group_private_msg2);
		
	// Strips the scheme so the label shows only the host followed by a slash, in front of the
	// domain field.
	String host = Config.HOST_NAME.replace("http://", "").replace("https://", "");
   String ent = host + "/";
   		TextView entdomain=(TextView)findViewById(R.id.tv_entdomain); 
		entdomain.setText(ent);	
		if (isEditNetwork) {
			findViewById(R.id.tv_name_tip).setVisibility(View.GONE);
			findViewById(R.id.tv_domain_tip).setVisibility(View.GONE);
			
			// Edit mode works on the helper's current domain; its id keys both the info request
			// and the later update's "id" parameter.
			mDomain=helper.getCurrentDomain();
			url = "/api2/extnetwork/update/?";
			
			String netDataUrl="/api2/extnetwork/info?id="+mDomain.id;
			JWDialog.showDialog(CreateNetworkActivity.this, 0,getResources().getString(R.string.app_waiting));
			helper.getJWData(CreateNetworkActivity.this, netDataUrl, new HttpUtil.HttpUtilListener(){
				@Override
				public void onSuccessJson(Hashtable<String, Object> data) {
					super.onSuccessJson(data);
					JMDomain domain=(JMDomain) data.get("JMDomain");
					setData(domain);
					
					// user is assigned inside setData, so this check must come after setData.
					if (!user.id.equals(domain.uid)) {
						// mButtonOK is created in onCreateOptionsMenu; if the menu is not inflated
						// yet, the button is hidden there instead.
						setEditable2false();
					}else {
						
						etNetworkName.addTextChangedListener(watcher);
						etNetworkUrl.addTextChangedListener(watcher);
						
						tvAttributes.setOnClickListener(attributeClickListener);
						// Forwards every touch on the domain row to the URL field and consumes it,
						// so tapping anywhere on the row acts on that field.
						rlSetdomain.setOnTouchListener(new View.OnTouchListener() {
							
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								etNetworkUrl.onTouchEvent(event);
								return true;
							}
						});
						
					}
					JWDialog.dismissDialog(null);
				}
				
				@Override
				public void onFail() {
					super.onFail();
					 JWDialog.dismissDialog(null);
				}
				
			});
		}else {
			
			etNetworkName.addTextChangedListener(watcher);
			etNetworkUrl.addTextChangedListener(watcher);
			tvAttributes.setOnClickListener(attributeClickListener);
			rlSetdomain.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					etNetworkUrl.onTouchEvent(event);
					return true;
				}
			});
			
		}
	}
	
	/**
	 * Fills the form from the server copy and loads privacy and add_member into the fields that
	 * the OK handler sends. The label is the reverse of the picker's mapping: public with 2 or 0,
	 * private with 1 or 0. Any other pair leaves the label empty.
	 */
	private void setData(JMDomain domain) {
		user = helper.getUser();
		etNetworkName.setText(domain.name);
		etNetworkUrl.setText(domain.domain);
		etDescription.setText(domain.descr);
		etApplicationMsg.setText("");
		
		helper.setImageToView(2,domain.logo, ivLogo, R.drawable.default_avatar, helper.getLayoutSize(ivLogo));
		privacy=domain.privacy;
		add_member=domain.add_member;
		
		String attributeText="";
		if ("public".equals(domain.privacy)) {
			if (domain.add_member == 2) {
				attributeText=getResources().getString(R.string.group_public_msg1);
			}else if (domain.add_member == 0) {
				attributeText=getResources().getString(R.string.group_public_msg2);
			}
		}else {
			if (domain.add_member == 1) {
				attributeText=getResources().getString(R.string.group_private_msg1);
			}else if (domain.add_member == 0) {
				attributeText=getResources().getString(R.string.group_private_msg2);
			}
		}
		tvAttributes.setText(attributeText);
	}
	
	/**
	 * Makes the form read-only for a viewer who is not the owner. The OK button may not exist yet;
	 * onCreateOptionsMenu detects this state through the name field's focusability.
	 */
	public void setEditable2false(){
		
		rlSetdomain.setClickable(false);
		tvAttributes.setClickable(false);
		lSetLogo.setClickable(false);
		
		etNetworkName.setFocusable(false);
		etNetworkUrl.setFocusable(false);
		etDescription.setFocusable(false);
		etApplicationMsg.setFocusable(false);
		
		if (mButtonOK != null) {
			mButtonOK.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Puts a custom text button into the itemOK action view; its click validates, builds params
	 * and sends them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sns_post_menu, menu);
		MenuItem item=menu.findItem(R.id.itemOK);
		
		View v = ( (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_confirm_button,null);
		mButtonOK=(TextView) v.findViewById(R.id.buttonOK);
		mButtonOK.setText(R.string.button_ok);
		mButtonOK.setTextColor(0xFF821D0C);
		mButtonOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				String name=etNetworkName.getText().toString();
				String domain=etNetworkUrl.getText().toString();
				String description=etDescription.getText().toString();
				etApplicationMsg.getText().toString();
				
				// Both name and domain must be non-blank, otherwise the tap does nothing. In edit
				// mode the handler returns without a request when no logo was picked and every
				// field equals mDomain's.
				if (!"".equals(name.trim()) && !"".equals(domain.trim())) {
					Hashtable<String, String> params=new Hashtable<String, String>();
					if (isEditNetwork) {
						params.put("id", mDomain.id);
						
						// nothing changed, no request needed
						if (list.size() == 0 
								&& name.equals(mDomain.name) 
								&& domain.equals(mDomain.domain) 
								&& description.equals(mDomain.descr)
								&& privacy.equals(mDomain.privacy)
								&& add_member == mDomain.add_member
								 ) {
							return;
						}
						JWDialog.showDialog(CreateNetworkActivity.this, getResources().getString(R.string.change_network_data_waitting));
					}else {
						JWDialog.showDialog(CreateNetworkActivity.this, getResources().getString(R.string.create_network_waitting));
					}
					
					params.put("name", name);
					params.put("domain", domain);
					params.put("description", description);
					params.put("privacy", privacy);
					params.put("add_member", ""+add_member);
					
					// "add_member" goes as a string, for example 2 becomes "2"; the picked logo
					// paths go as file uploads under "logo".
					helper.putJWData(url,params,"logo",list,new HttpUtil.HttpUtilListener(){

						@Override
						public void onSuccessJson(Hashtable<String, Object> data) {
							super.onSuccessJson(data);
							JWDialog.dismissDialog(null);
							JMDomain domain = (JMDomain) data.get("JMDomain");
							// The dialog is dismissed either way, but the screen only closes with
							// RESULT_OK when the response carries a JMDomain.
							if (domain!=null) {
								helper.setCurrentDomain(domain);
								Intent intent=new Intent();
								intent.putExtra("JMDomain", domain);
								setResult(RESULT_OK, intent);
								CreateNetworkActivity.this.finish();
							}
						}

						@Override
						public void onFail() {
							super.onFail();
							JWDialog.dismissDialog(null);
							Toast.makeText(getApplicationContext(), "ERROR!", Toast.LENGTH_SHORT).show();
						}
					});
					
				}
			}
		});
		item.setActionView(v);
		// A non-focusable name field here means setEditable2false already ran before the menu
		// existed, so the new button is hidden too.
		if (isEditNetwork && !etNetworkName.isFocusable()) {
			mButtonOK.setVisibility(View.GONE);
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret=true;
		switch (item.getItemId()) {
		 // The toolbar's up arrow simply closes the screen.
		 case android.R.id.home:
			 finish();
	            break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	 @Override  
	    public void finish() {  
		 // The transition is set after super.finish so that it applies to this closing.
		 super.finish();
		 overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	    }  
	 
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Saves the picked bitmap to a fixed file, reads only its bounds, and then decodes it
		// again with a sample size that scales the longer side toward about 100 pixels.
		if (resultCode == RESULT_OK && requestCode == 6) {
			Bitmap newbit = ImagePickerActivity.bitmap;
			String imagepath = android.os.Environment.getExternalStorageDirectory() + "/interim.jpg";
			DataEditActivity.saveBitmapToSDCard(newbit, imagepath);
			BitmapFactory.Options newOpts = new BitmapFactory.Options();
			//开始读入图片，此时把options.inJustDecodeBounds 设回true了
			newOpts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(imagepath,newOpts);//此时返回bm为空
			if (newOpts != null) {
				// Divides by 100: a 1920x1080 image gives 19.2 and 10.8, so size is 19.2.
				float sizeWidth = newOpts.outWidth / 100.0F;
				float sizeHeight = newOpts.outHeight / 100.0F;
				
				float size = (sizeWidth > sizeHeight)? sizeWidth : sizeHeight;
				// Rounds half down: 19.2 becomes 19 and 2.5 (a 250-wide image) becomes 2, while
				// 0.8 becomes 1.
				if (size - (int)size > 0.5)
				{
					int s = (int)size + 1;
					size = s;

				}
				else 
					size = (int)size;
				
				// Images under 50 pixels on their longer side round to 0 and are clamped to 1,
				// meaning no downsampling.
				if (size < 1)
					size = 1;	
				
				BitmapFactory.Options newOpts2 = new BitmapFactory.Options();
				newOpts2.inSampleSize =(int)size;//设置缩放比例
				//重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
				newbit = BitmapFactory.decodeFile(imagepath, newOpts2);
			}
			ivLogo.setImageBitmap(newbit);
		 	DataEditActivity.saveBitmapToSDCard(newbit, imagepath);
			// The shrunk image overwrites the same file, and each successful pick appends that
			// path to list.
			list.add(imagepath);
		 	ImagePickerActivity.bitmap = null;
			}
	}
	
    /**
     * Opens a list of the four attribute labels and sets the label plus the privacy and add_member
     * pair for the chosen row.
     */
    View.OnClickListener attributeClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			
			AlertDialogPro.Builder builder = new AlertDialogPro.Builder(CreateNetworkActivity.this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					tvAttributes.setText(items[which]);
					switch (which) {
					case 0:
						privacy="public";
						add_member=2;
						break;
					case 1:
						privacy="public";
						add_member=0;
						break;
					case 2:
						privacy="private";
						add_member=1;
						break;
					case 3:
						privacy="private";
						add_member=0;
						break;

					default:
						break;
					}
				}
			});
			builder.show();
		}
	};
	
	/*a-z,A-Z,0-9,-*/
	TextWatcher watcher=new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			// Filters the domain field to allowedChars after any edit, whether it came from the
			// name field or the domain field.
			String domain=etNetworkUrl.getText().toString();
			StringBuilder builder=new StringBuilder(); 
			boolean isChanged=false;
			if (domain.length() > 0) {
				char[] c=domain.toCharArray();
				for (char cc : c) {
					String d=""+cc;
					if(allowedChars.contains(d)){
						builder.append(d);
					}else{
						isChanged=true;
					}
				}
				
				// Calling setText here fires this watcher again, but on that pass every character
				// is allowed, so isChanged stays false and nothing loops.
				if (builder.length() > 0 && isChanged) {
					int sel = etNetworkUrl.getSelectionEnd();
					etNetworkUrl.setText(builder.toString());
					// Moves the cursor back by the number of removed characters: "ab_c" with the
					// cursor at 4 becomes "abc" with the cursor at 3, clamped to the range 0 to
					// the new length.
					etNetworkUrl.setSelection(Math.min(Math.max(sel - (domain.length() - builder.length()), 0), builder.length()));
				}else if (isChanged) {
					etNetworkUrl.setText("");
				}
			}
			
			String name=etNetworkName.getText().toString();
			domain=etNetworkUrl.getText().toString();
			// The button turns white when both fields are non-blank and reverts to the dark red
			// otherwise, matching the rule the OK handler enforces.
			if (!"".equals(name.trim()) && !"".equals(domain.trim())) {
				mButtonOK.setTextColor(Color.WHITE);
			}else {
				mButtonOK.setTextColor(0xFF821D0C);
			}
		}
	};
}
