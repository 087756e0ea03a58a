/*
 * Shows one group's header and post timeline, and also serves as the screen for creating a group
 * or changing its settings. onCreate takes the group from the intent or fetches it by app_id, and
 * setData then fills the header and the join controls. showConfigure lays a settings layer over
 * the content root, and closeConfigure later removes it. Edits to name, tagline, logo, privacy,
 * members and notifications go to the server through JWDataHelper and are copied into the group
 * field and userList, which MemberAdapter reads. Several actions also change GroupActivity's
 * static lists and adapter directly, before any server reply arrives.
 */
package com.synetix.joywok;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil.HttpUtilListener;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.sns.SnsPostActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GroupDetailActivity extends BaseActionBarActivity {

	/**
	 * Intent extra key for the open mode; a value equal to CREATE_GROUP (1) opens the screen in
	 * create mode.
	 */
	public static final String TYPE = "OpenType";
	public static final int CREATE_GROUP = 1;
	
	private ImageView information;
	private Button addGroup;
	private MenuItem actionGroup;
	private View groupView;
	ImageView image;
	TextView title;
	TextView content1;
	TextView content2;
	TextView name;
	TextView time;
	private SnsFragment mSnsList;
	private JMGroup group;
	private String app_id;
	private int position;
	/**
	 * Members shown in the settings grid. setData copies them from group.members, addUsers appends
	 * to the list and removeUser replaces it with a filtered copy. MemberAdapter indexes into this
	 * list directly.
	 */
	private ArrayList<JMUser> userList = new ArrayList<JMUser>();
	private JWDataHelper helper = JWDataHelper.shareDataHelper();
	/**
	 * Flipped by tapping the last grid cell. While true, tapping a member other than the current
	 * user removes that member, and the adapter shows remove badges.
	 */
	boolean mRemoveMode = false;
	/**
	 * True while the settings layer is attached; onKeyDown uses it to close the layer instead of
	 * leaving the screen.
	 */
	boolean mShowConfigure = false;
	public static final String GROUP = "group";
	ViewGroup mRootView;
	ViewGroup mConfigureView;
	private GridView mAvatarList;
	ImageView groupAvatar;
	TextView groupName;
	TextView groupSlogan;
	TextView groupNature;
	TextView creatGroup;
	Button groupQuit;
	View rlAvatar;
	SwitchCompat groupNotification;
	MemberAdapter mMemberAdapter;
	private TextView mGroupName;
	/** 模式(1:新建群)*/
	private int type;
	/**
	 * The picked logo is saved to this path, and both the logo update and the create request
	 * upload the file from here.
	 */
	String imagepath = "/sdcard/interim.jpg";
	/**
	 * Most recently picked logo. When set, setGroup and showConfigure show it instead of loading
	 * group.logo.
	 */
	private Bitmap newbit;
	/**
	 * Set by changeNameListener so the dialog's OK handler knows whether the text is the group
	 * name (true) or the tagline (false).
	 */
	private boolean isChangeName;
	View llInformation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_detail);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// "app_id" is a group id to fetch, and "Position" is the group's index in GroupActivity's
		// list (-1 when absent), used later to remove that entry by index. A full group in the
		// intent takes priority over app_id; if neither is given, nothing is loaded.
		app_id = getIntent().getStringExtra("app_id");
		position = getIntent().getIntExtra("Position",-1);
		group = (JMGroup)getIntent().getSerializableExtra(GROUP);
		if(group != null){
			setData();
		}else if(app_id != null){
			initData();
		}
	}

	/**
	 * Shows a waiting dialog and fetches the group without cache. A reply with a group that has an
	 * id goes to setData; an empty reply or a failure shows the no-data notice instead. The dialog
	 * is dismissed on both paths.
	 */
	private void initData() {
		JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
		String url = "/api2/groups/group?id=" + app_id;
		helper.getJWDataWithoutCache(url,new HttpUtilListener(){
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				JWDialog.dismissDialog(null);
				group = (JMGroup) data.get("JMGroup");
				if(group == null || group.id == null){
					UIHelper.showDataIsNull(GroupDetailActivity.this);
				}else{
					setData();
				}
			}
			
			@Override
			public void onFail() {
				super.onFail();
				JWDialog.dismissDialog(null);
				UIHelper.showDataIsNull(GroupDetailActivity.this);
			}
		});
	}
	
	 /**
	  * Runs on first load and again after joining, so it must be repeatable. TYPE is read from the
	  * intent each time, and a value of 1 opens the settings layer at once. The header view and
	  * the timeline are built only while groupView is null, so later calls refresh the listeners
	  * and join state but not the header.
	  */
	 public void setData() {
		//获取新建群时传过来的值type,来确定此页面的功能(1为新建)
		type = getIntent().getIntExtra(TYPE, -1);
		if(type == 1){
			showConfigure();
		}
		// Clearing before copying keeps repeated calls from doubling the members; a null members
		// list leaves the grid empty.
		userList.clear();
		if (group.members != null) {
			for (JMUser user : group.members) {
				userList.add(user);
			}
		}
		setTitle(group.name);
		helper = JWDataHelper.shareDataHelper();
		information = (ImageView) findViewById(R.id.iv_information);
		addGroup = (Button) findViewById(R.id.button);
		//加入群聊
		addGroup.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JWDialog.showDialog(GroupDetailActivity.this, 0, getResources().getString(R.string.group_add_waiting));
				//调用群接口
				String url = "/api2/groups/join?id=" + group.id;
				helper.getJWData(GroupDetailActivity.this, url,
						new HttpUtilListener(){
							@Override
							public void onSuccessJson(Hashtable<String, Object> data) {
								super.onSuccessJson(data);
								JWDialog.dismissDialog(null);
								Toast.makeText(
										getApplicationContext(),
										R.string.group_add_success,
										Toast.LENGTH_SHORT)
										.show();
								// This local group holds the server's reply and hides the field.
								// The field is only replaced when the reply holds a group with an id.
								JMGroup group = (JMGroup) data.get("JMGroup");
								if(group == null || group.id == null){
									
								}else{
									// Only a reply group with an id replaces the field. initStyle
									// below runs in both branches, so the buttons follow whichever
									// group the field now holds.
									GroupDetailActivity.this.group = group;
								    //刷新界面数据
									setData();
									// setData no longer rebuilds the header once groupView exists,
									// so the header is refreshed explicitly here.
									setGroup(GroupDetailActivity.this.group, null, null);
								}
								initStyle();
							}
							@Override
							public void onFail() {
								JWDialog.dismissDialog(null);
								// Undoes the list change made below when the request was sent: the
								// group is moved back to otherGroups with join_flag 0. Here group
								// is the field, since the reply's local variable is not in scope.
								if(GroupActivity.adapter!=null){
									group.join_flag = 0;
									GroupActivity.otherGroups.add(group);
									GroupActivity.myGroups.remove(group);
									GroupActivity.adapter.notifyDataSetChanged();
								}
								Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
								super.onFail();
							}
						});
				// Runs right after the request is sent, without waiting for the reply. The group
				// is removed from otherGroups by index when Position was given, marked joined and
				// added to myGroups, so the list screen updates at once.
				if(GroupActivity.adapter!=null){
					if(position!=-1){
						GroupActivity.otherGroups.remove(position);
					}
					group.join_flag = 1;
					GroupActivity.myGroups.add(group);
					GroupActivity.adapter.notifyDataSetChanged();
				}
			}
		});
		//发送sns
		information.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupDetailActivity.this,SnsPostActivity.class);
				// Opens the post screen with OpenType 10 and this group's id as app_id, so the new
				// post goes into this group.
				intent.putExtra("OpenType", 10);
				intent.putExtra("app_id", GroupDetailActivity.this.group.id);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
		// Shows the join button or the post icon and menu item from the group's current join_flag.
		initStyle();

		/********************** group实体数据布局初始化 **********************/
		if(groupView == null){
		// Built once: the header becomes the timeline fragment's header row, and the fragment is
		// marked as a group list and pointed at this group's app timeline, 20 items per request.
		groupView = View.inflate(this, R.layout.item_group, null);
		image = (ImageView) groupView.findViewById(R.id.image);
		title = (TextView) groupView.findViewById(R.id.tv_title);
		content1 = (TextView) groupView.findViewById(R.id.tv_content1);
		content2 = (TextView) groupView.findViewById(R.id.tv_content2);
		name = (TextView) groupView.findViewById(R.id.tv_name);
		time = (TextView) groupView.findViewById(R.id.tv_time);
		mSnsList = (SnsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
		mSnsList.isGroup = true;
		mSnsList.addHeaderView(groupView);
		setGroup(group, null, null);
		String app_url = "/api2/as/apptimeline?count=20&app_type=group&app_id="+ group.id;
		mSnsList.setAppURL(app_url,5);
		}
	}

	/**
	 * Fills the header row. A non-null newbit is shown directly instead of loading group.logo. A
	 * non-null users list counts members from its size instead of members_num, which lets
	 * closeConfigure show counts after local adds and removes. The format string receives the
	 * count first and then the privacy label.
	 */
	public void setGroup(JMGroup group, List<JMUser> users, Bitmap newbit) {
		JWDataHelper helper = JWDataHelper.shareDataHelper();
		if (newbit == null) {
			 helper.setImageToView(2,group.logo, image,R.drawable.default_avatar,helper.getLayoutSize(image));
		} else {
			image.setImageBitmap(newbit);
		}
		String privacy;
		// Only the exact value "public" gets the public label; any other value, null included, is
		// shown as private.
		if ("public".equals(group.privacy)) {
			privacy = getResources().getString(R.string.group_public);
		} else {
			privacy = getResources().getString(R.string.group_private);
		}
		String msg;
		// Type 0 uses the plain group format and any other type uses the team format.
		if (group.type == 0) {
			msg = getResources().getString(R.string.group_type);
		} else {
			msg = getResources().getString(R.string.group_team_type);
		}
		title.setText(group.name);
		if (users == null) {
			content1.setText(String.format(msg, group.members_num, privacy));
		} else {
			content1.setText(String.format(msg, users.size(), privacy));
		}

		content2.setText(group.tagline);
		time.setVisibility(View.GONE);
		// The time is hidden and the creator name gets a 10dp left margin; the margin is set on
		// the view's existing layout params object.
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) name.getLayoutParams();
		params.leftMargin = dip2px(10f);
		if(group.creator != null){
			name.setText(group.creator.name);
		}
	}
	
	/**
	 * Multiplies by screen density and adds 0.5 so that truncation rounds to the nearest pixel.
	 * For example, 10dp at density 2.75 gives 27.5 + 0.5 = 28, and at density 1.5 gives 15.5,
	 * which truncates to 15.
	 */
	public int dip2px(float dpValue) {
	    final float scale = getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 初始化界面
	 */
	private void initStyle() {
		// 未加入该群
		if (group.join_flag == 0) {
			// The join button appears only for type 0 groups; for other types it keeps whatever
			// visibility it already had. A group not yet joined hides the post icon and the
			// settings menu item.
			if(group.type == 0){
				addGroup.setVisibility(View.VISIBLE);
			}
			information.setVisibility(View.GONE);
			// actionGroup is null until the menu is created, and onCreateOptionsMenu applies the
			// same rule once the menu exists.
			if(actionGroup!=null){
				actionGroup.setVisible(false);
			}
		} else
		// 已加入该群
		{
			addGroup.setVisibility(View.GONE);
			information.setVisibility(View.VISIBLE);
			if(actionGroup!=null){
				actionGroup.setVisible(true);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_detail_menu, menu);
		actionGroup = menu.findItem(R.id.action_group);
		// While the group is still loading (null), the item is shown; onOptionsItemSelected then
		// ignores taps until the group has an id.
		if(group != null && group.join_flag == 0){
			actionGroup.setVisible(false);
		}else{
			actionGroup.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_group:
			if(group != null && group.id != null){
				showConfigure();
			}
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Sets GroupActivity.loadDada so the list screen reloads after a possible change. Each call
	 * inflates a fresh settings layout and adds it on top of android.R.id.content, and
	 * closeConfigure removes it again.
	 */
	private void showConfigure() {
		//如果有群的属性更改，加载新数据。
		GroupActivity.loadDada = true;
		mShowConfigure = true;
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mRootView = (ViewGroup) findViewById(android.R.id.content);
		mConfigureView = (ViewGroup) inflater.inflate(R.layout.group_configure, null);
		Toolbar configToolbar = (Toolbar) mConfigureView.findViewById(R.id.toolbar_mucconfig);
		groupName = (TextView)mConfigureView.findViewById(R.id.groupName);
		groupSlogan = (TextView)mConfigureView.findViewById(R.id.groupSlogan);
		rlAvatar = (View) mConfigureView.findViewById(R.id.rl_avatar);
		groupAvatar = (ImageView)mConfigureView.findViewById(R.id.groupAvatar);
		groupNotification = (SwitchCompat)mConfigureView.findViewById(R.id.switchNotification);
		groupNature = (TextView)mConfigureView.findViewById(R.id.groupNature);
		groupQuit =(Button)mConfigureView.findViewById(R.id.buttonQuit);
		llInformation = mConfigureView.findViewById(R.id.ll_information);
		
		//如果是去聊群成员，则直接隐藏退群按钮
		if(group.type == 1){
			// Type 1 groups hide the quit button and the tagline row.
			groupQuit.setVisibility(View.GONE);
			mConfigureView.findViewById(R.id.layout_slogan).setVisibility(View.GONE);
		}
		creatGroup = (TextView)mConfigureView.findViewById(R.id.create_group);
		if(type == CREATE_GROUP){
			llInformation.setVisibility(View.GONE);
			creatGroup.setVisibility(View.VISIBLE);
			//创建新群
			creatGroup.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String name = groupName.getText().toString();
					name = name.trim();
					String msg = groupSlogan.getText().toString();
					msg = msg.trim();
					// The name must be non-empty after trimming and must differ from the
					// placeholder text, or a toast is shown and nothing is sent.
					if(name.equals("") || name.equals(getResources().getString(R.string.chat_group_name_none))){
						Toast.makeText(getApplicationContext(), R.string.group_name_msg, Toast.LENGTH_SHORT).show();
						return;
					}
					JWDialog.showDialog(GroupDetailActivity.this,getResources().getString(R.string.group_create_waiting));
					// Builds a quoted id array; members "a" and "b" give ["a","b"]. The loop
					// leaves a trailing comma that deleteCharAt removes, so userList needs at
					// least one member here.
					StringBuilder ss = new StringBuilder();
					ss.append("[");
					for (JMUser user : userList) {
						ss.append("\"" + user.id + "\"" + ",");
					}
					ss.deleteCharAt(ss.lastIndexOf(","));
					ss.append("]");
					String url = "/api2/groups/create?member_uids=" + ss.toString();
					Hashtable<String, String> params = new Hashtable<String, String>();
					params.put("name", name);
					// The tagline is left out when the field still shows the default slogan text.
					String slogan = getResources().getString(R.string.group_slogan_default);
					if(!slogan.equals(msg)){
						params.put("tagline", msg);
					}
					// Privacy and add_member come from the group passed in the intent, or from a
					// later choice made in the privacy dialog.
					params.put("privacy", group.privacy);
					params.put("add_member", group.add_member+"");
					params.put("member_uids", ss.toString());
					// With a picked logo, the saved file at imagepath goes up as the "jwfile"
					// part; otherwise the request has no file. Both success handlers open a new
					// detail screen for the returned group, insert it at the front of myGroups and
					// finish this screen.
					if(newbit!=null){
						List<String> list = new ArrayList<String>();
						list.add(imagepath);
						helper.putJWData(url, params, "jwfile", list, new HttpUtilListener(){
							@Override
							public void onProgress(int fileCount) {
								super.onProgress(fileCount);
							}
							
							@Override
							public void onFail() {
								super.onFail();
							}
							@Override
							public void onProgress(double bytePercent) {
								super.onProgress(bytePercent);
							}
							@Override
							public void onSuccessJson(
									Hashtable<String, Object> data) {
								super.onSuccessJson(data);
								JWDialog.dismissDialog(null);
								JMGroup gro = (JMGroup) data.get("JMGroup");
								//新建群后跳转至群详情界面
								Intent intent = new Intent(
										GroupDetailActivity.this,
										GroupDetailActivity.class);
								intent.putExtra(GroupDetailActivity.GROUP, gro);
								startActivity(intent);
								overridePendingTransition(R.anim.fade_in,
										android.R.anim.fade_out);
								if (GroupActivity.adapter != null) {
									GroupActivity.myGroups.add(0, gro);
									GroupActivity.adapter
											.notifyDataSetChanged();
								}
								Toast.makeText(
										getApplicationContext(),
										R.string.group_create_success,
										Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					}else{
						helper.putJWData(url, params, null, null, new HttpUtilListener(){
							@Override
							public void onProgress(int fileCount) {
								super.onProgress(fileCount);
							}
							
							@Override
							public void onFail() {
								super.onFail();
							}
							@Override
							public void onProgress(double bytePercent) {
								super.onProgress(bytePercent);
							}
							@Override
							public void onSuccessJson(Hashtable<String, Object> data) {
								super.onSuccessJson(data);
								JWDialog.dismissDialog(null);
								JMGroup gro = (JMGroup) data.get("JMGroup");
								//新建群后跳转至群详情界面
								Intent intent = new Intent(GroupDetailActivity.this,GroupDetailActivity.class);
								intent.putExtra(GroupDetailActivity.GROUP, gro);
								startActivity(intent);
								overridePendingTransition(R.anim.fade_in,android.R.anim.fade_out);
								if(GroupActivity.adapter!=null){
									GroupActivity.adapter.notifyDataSetChanged();
									GroupActivity.myGroups.add(0, gro);
								}
								Toast.makeText(getApplicationContext(), R.string.group_create_success, Toast.LENGTH_SHORT).show();
								finish();
							}
						});
					}
				}
			});
			mConfigureView.findViewById(R.id.rl_creat_group).setVisibility(View.VISIBLE);
		}
		//判断用户是否为该群管理员,筛选出不同的退群或者删除群
		if(type == CREATE_GROUP || (group.creator != null && JWDataHelper.shareDataHelper().getUser().id.equals(group.creator.id))){
			if (type == CREATE_GROUP) {
				// In create mode the button is hidden, but the editing handlers below are still
				// attached.
				groupQuit.setVisibility(View.GONE);
			}
			groupQuit.setText(R.string.group_delete);
			groupQuit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialogPro.Builder(GroupDetailActivity.this).setTitle(R.string.group_delete)
					.setMessage(R.string.group_delete_msg)
					.setPositiveButton(R.string.chat_delete_item, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Toast.makeText(getApplicationContext(), R.string.group_delete_waiting, Toast.LENGTH_SHORT).show();
							// The removal request is sent, and this screen finishes right away
							// without waiting; the reply only shows a toast.
							String url = "/api2/groups/remove?id="+group.id;
							helper.getJWData(GroupDetailActivity.this, url, new HttpUtilListener(){
								@Override
								public void onSuccessJson(Hashtable<String, Object> data) {
									Toast.makeText(getApplicationContext(), R.string.group_delete_success, Toast.LENGTH_SHORT).show();
									super.onSuccessJson(data);
								}
								@Override
								public void onFail() {
									Toast.makeText(getApplicationContext(), R.string.group_delete_error, Toast.LENGTH_SHORT).show();
									super.onFail();
								}
							});
							finish();
							//从群列表中删除该群
							if(GroupActivity.adapter!=null){
								if(position!=-1){
									GroupActivity.myGroups.remove(position);
								}
								GroupActivity.adapter.notifyDataSetChanged();
							}
						}
					}).setNegativeButton(R.string.cancel, null).show();
				}
			});
			//群管理员更改群信息
			groupName.setOnClickListener(changeNameListener);
			groupSlogan.setOnClickListener(changeNameListener);
			rlAvatar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					//跳转到选择图库
					Intent intent = new Intent(GroupDetailActivity.this, SelectPicActivity.class);
					intent.putExtra("type", 6);
					// Request code 6 returns to onActivityResult, which passes the result to
					// uploadImage.
					startActivityForResult(intent, 6);
					overridePendingTransition(
							android.R.anim.fade_in,
							android.R.anim.fade_out);
				}
			});
			groupNature.setOnClickListener(changeMemberListener);
		}else{
			//群普通成员退群
			groupQuit.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sends the leave request; the reply only shows a toast and sets loadDada.
					String url = "/api2/groups/leave?id="+group.id;
					helper.getJWData(GroupDetailActivity.this, url, new HttpUtilListener(){
						@Override
						public void onSuccessJson(Hashtable<String, Object> data) {
							super.onSuccessJson(data);
							//退群后更新群列表
							GroupActivity.loadDada = true;
							Toast.makeText(getApplicationContext(), R.string.group_quit_success, Toast.LENGTH_SHORT).show();
						}
						@Override
						public void onFail() {
							Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
							super.onFail();
						}
					});
					//退群后刷新数据,将群移到other列表里
					group.join_flag = 0;
					group.members_num = group.members_num-1;
					GroupActivity.otherGroups.add(group);
					if(position!=-1){
						GroupActivity.myGroups.remove(position);
					}
					//刷新groupActivity
					if(GroupActivity.adapter!=null){
						GroupActivity.adapter.notifyDataSetChanged();
					}
					finish();
				}
			});
		}
		//推送设置
		if( group.notice_flag== 1){
			groupNotification.setChecked(true);
		}else{
			groupNotification.setChecked(false);
		}
		groupNotification.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		         @Override
		         public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
		             // Each toggle sends the notice request with the new flag and updates the
		             // local group; no callback is given.
		             if (b) {
		            	 String url = "/api2/groups/notice?notice_flag=1&id="+group.id;
		            	 helper.putJWData(url, null, null, null);
		            	 group.notice_flag = 1;
		             } else {
		            	 String url = "/api2/groups/notice?notice_flag=0&id="+group.id;
		            	 helper.putJWData(url, null, null, null);
		            	 group.notice_flag = 0;
		             }
		         }
		     });
		
		//初始化群配置界面的显示数据
		if(group.name!=null && !"".equals(group.name)){
			groupName.setText(group.name);
		}
		if(group.tagline!=null && !"".equals(group.tagline)){
			groupSlogan.setText(group.tagline);
		}
		//设置群头像
		if(newbit == null){
			JWDataHelper.shareDataHelper().setImageToView(2, group.logo, groupAvatar, R.drawable.default_avatar);
		}else{
			groupAvatar.setImageBitmap(newbit);
		}
		// x and privacy start from the group's values, so later update requests send the current
		// setting until the user picks another option.
		privacy = group.privacy;
		x = group.add_member;
		String msg = "";
		//群属性
		if("public".equals(group.privacy)){
			if(group.add_member==2){
				attributeIndex = 1;
				msg = getResources().getString(R.string.group_public_msg1);
			}else if (group.add_member==0) {
				attributeIndex = 2;
				msg = getResources().getString(R.string.group_public_msg2);
			}
		}else {
			if(group.add_member==1){
				attributeIndex = 3;
				msg = getResources().getString(R.string.group_private_msg1);
			}else if(group.add_member==0){
				attributeIndex = 4;
				msg = getResources().getString(R.string.group_private_msg2);
			}
		}
		groupNature.setText(msg);
		//设置toolbar
		 DisplayMetrics curMetrics = getResources().getDisplayMetrics();
		 int yheight = curMetrics.heightPixels;
		 configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		 if(type == CREATE_GROUP){
			 configToolbar.setTitle(getResources().getString(R.string.new_group));
		 }else{
			 configToolbar.setTitle(getResources().getString(R.string.group_detail_msg));
		 }
		 // In create mode the back arrow ends the screen; otherwise it only removes the settings
		 // layer.
		 configToolbar.setNavigationOnClickListener(new OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 if( type == CREATE_GROUP){
					 finish();
				 }else{
					 closeConfigure();
				 }
			 }
		 });
		 // The fade-in is attached before the view is added and started after it is added.
		 Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		 mConfigureView.setAnimation(animation);
		 mRootView.addView(mConfigureView);
		 animation.startNow();
		 
		//设置成员列表的区域
		// 成员列表
		 mAvatarList = (GridView) mConfigureView.findViewById(R.id.avatarList);
		 // Cells are 80dp wide, and the column count is the screen width divided by that width,
		 // truncated. For example, 1080px at density 3.0 gives 240px cells and 1080 / 240 = 4.5,
		 // so 4 columns.
		 int avatarWidthPixels = (int) (80*curMetrics.density);
		 int num = curMetrics.widthPixels / avatarWidthPixels;
		 mAvatarList.setColumnWidth(avatarWidthPixels);
		 mAvatarList.setNumColumns(num);
	     // The adapter holds no items of its own; its getCount and getItem read userList directly.
	     mMemberAdapter = new MemberAdapter(this, android.R.layout.simple_list_item_multiple_choice);
	     mAvatarList.setAdapter(mMemberAdapter);
	     mGroupName = (TextView) mConfigureView.findViewById(R.id.groupName);
	     View groupNameLabel = (View) mConfigureView.findViewById(R.id.groupNameLabel);
	     mAvatarList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id)
				{
					// 1:群成员 2：List底部的"+"按钮 3：移出成员按钮
					if (position < userList.size())
					{
						String jid = userList.get(position).id;
						// In remove mode, tapping yourself does nothing; outside remove mode, any
						// member tap opens that person's profile.
						if (mRemoveMode
								&& !JWDataHelper.shareDataHelper().getUser().id.equals(jid))
						{
							removeUser(jid);
						}
						if (!mRemoveMode)
						{
							Intent intent = new Intent(
									GroupDetailActivity.this,
									PersonHomeActivity.class);
							intent.putExtra(PersonHomeActivity.UID, jid);
							startActivity(intent);
						}
					}
					else if (position == userList.size())
					{
						// 2.添加新成员
						Intent intent = new Intent(
								GroupDetailActivity.this,
								ObjectSelectActivity.class);
						intent.putExtra("SelecteMode", 2);
						intent.putExtra("SourceType", 1);
						intent.putExtra("AllowRemove", false);
						// The picker receives the current members as preselected users; its result
						// comes back with request code 0.
						intent.putExtra("SelectedUsers", userList);
						
						intent.putExtra("Title", getResources().getString(R.string.group_add_user));
						startActivityForResult(intent, 0);
						overridePendingTransition(R.anim.fade_in,
								android.R.anim.fade_out);
					}
					else
					{
						// 3.切换移除成员模式
						mRemoveMode = !mRemoveMode;
					}
					// Runs after every tap so that remove badges follow mRemoveMode and removed
					// members disappear.
					mMemberAdapter.notifyDataSetChanged();
				}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 is the member picker and 6 is the photo picker. Case 6 falls through to
		// default, which only breaks.
		switch (requestCode) {
		case 0:
			if(resultCode == RESULT_OK){
				ArrayList<JMUser> newUser = (ArrayList<JMUser>)data.getSerializableExtra("SelectedUsers");
				// A RESULT_OK reply is expected to carry the list; only a non-empty selection is
				// added.
				if(newUser.size()>0){
					addUsers(newUser);
				}
			}
			break;
		case 6:
			if(resultCode == RESULT_OK){
				String path = data.getStringExtra("photo_path");
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				// uploadImage reads the bitmap from ImagePickerActivity.bitmap rather than from
				// this path.
				uploadImage(path);
			}
		default:
			break;
		}
	}
	
	/**
	 * Saves the picker's bitmap to imagepath. In create mode it only updates the preview, and the
	 * file is uploaded later by the create request. Otherwise it uploads the file to updatelogo;
	 * on success it shows the new avatar and sends an update with the current x and privacy.
	 */
	public void uploadImage(String path){
		String url = "/api2/groups/updatelogo?id=" + group.id;
		newbit = ImagePickerActivity.bitmap;
		DataEditActivity.saveBitmapToSDCard(newbit, imagepath);
		if(type == CREATE_GROUP){
			groupAvatar.setImageBitmap(newbit);
		}else{
			JWDialog.showDialog(this,0,getResources().getString(R.string.group_logo_seting));
			List<String> list = new ArrayList<String>();
			list.add(imagepath);
			 helper.putJWData(url, null, "jwfile", list,new HttpUtilListener() {
				@Override
				public void onProgress(int fileCount) {
					super.onProgress(fileCount);
				}
				
				@Override
				public void onFail() {
					super.onFail();
				}
				@Override
				public void onProgress(double bytePercent) {
					super.onProgress(bytePercent);
				}
				@Override
				public void onSuccessJson(Hashtable<String, Object> data) {
					super.onSuccessJson(data);
					JWDialog.dismissDialog(null);
					Toast.makeText(getApplicationContext(), R.string.group_logo_success, Toast.LENGTH_SHORT).show();
					groupAvatar.setImageBitmap(newbit);
					String url = "/api2/groups/update?id=" + group.id+"&add_member="+x+"&privacy="+privacy;
					helper.putJWData(url, null, null, null);
				}
			});
		}
	}
	
	/**
	 * Appends the users to userList and refreshes the grid before any request. In create mode
	 * nothing is sent, because the members go out with the create request. Otherwise addmember
	 * receives the group id and the quoted id array, built the same way as in the create handler.
	 * On success group.type is set to 0, the join controls are refreshed and a list reload is
	 * flagged.
	 */
	public void addUsers(final List<JMUser> users) {
		String url = "/api2/groups/addmember?";
		Hashtable<String, String> params = new Hashtable<String, String>();
		if (type != CREATE_GROUP) {
			params.put("id", group.id);
		}
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		for (JMUser user : users) {
			builder.append("\"" + user.id + "\"" + ",");
			userList.add(user);
		}
		mMemberAdapter.notifyDataSetChanged();
		builder.deleteCharAt(builder.lastIndexOf(","));
		builder.append("]");
		params.put("uids", builder.toString());
		if (type != CREATE_GROUP) {
			helper.putJWData(url, params, null, null, new HttpUtilListener(){
				@Override
				public void onSuccessJson(Hashtable<String, Object> data) {
					super.onSuccessJson(data);
					JWDialog.dismissDialog(null);
					Toast.makeText(getApplicationContext(), R.string.group_add_success, Toast.LENGTH_SHORT).show();
					group.type = 0;
					initStyle();
					GroupActivity.loadDada = true;
				}
				@Override
				public void onFail() {
					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
					super.onFail();
				}
			});
		}
	}

	/**
	 * Grid adapter for the settings member list. Its count and items come from userList and the
	 * owner check, not from ArrayAdapter's own storage.
	 */
	public class MemberAdapter extends ArrayAdapter<JMUser> {

		public MemberAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);

		}

		/**
		 * Views are reused, so the remove badge is hidden first and shown again only when needed.
		 * Type 0 marks the add and remove cells, drawn from local_drawable; type 1 marks real
		 * members, who get a badge in remove mode unless they are the current user.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JMUser user = getItem(position);
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_group_configure_avatar, null);
			}
			ImageView avatarImage = (ImageView) convertView.findViewById(R.id.avatarImage);
			TextView textviewName = (TextView) convertView.findViewById(R.id.textviewName);
			ImageView removeImage = (ImageView) convertView.findViewById(R.id.removeImage);
			removeImage.setVisibility(View.GONE);
			if (user != null) {
				textviewName.setText(user.name);
				if (user.getType_enum() == 0) {
					avatarImage.setImageResource(user.local_drawable);
				} else {
					if (mRemoveMode
							&& !user.id
									.equalsIgnoreCase(JWDataHelper.shareDataHelper().getUser().id)) {
						removeImage.setVisibility(View.VISIBLE);
					}
					JWDataHelper.shareDataHelper().setImageToView(
							2, user.avatar.avatar_l,
							avatarImage, R.drawable.default_avatar);
				}
			}
			else
			{
				textviewName.setText("");
				avatarImage.setImageResource(R.drawable.default_avatar);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			
			// Same owner test as in showConfigure; the creator gets two extra cells. With 3
			// members that makes 5 cells: 0 to 2 are members, 3 is add and 4 is remove.
			if(type == CREATE_GROUP || (group.creator != null && JWDataHelper.shareDataHelper().getUser().id.equals(group.creator.id))){
				return userList.size() + 2;
			}else{
				return userList.size();
			}
		}

		@Override
		public JMUser getItem(int position) {
			JMUser user = new JMUser();
			user.setType_enum(0);
			if (position < userList.size()) {
				user = userList.get(position);
				user.setType_enum(1);
			} else if (position == userList.size()) {
				user.setType_enum(0);
				user.name = getResources().getString(R.string.add_user);
				user.local_drawable = R.drawable.member_add;
			} else {
				user.name = getResources().getString(R.string.remove_user);
				user.local_drawable = R.drawable.member_remove;
			}
			return user;
		}

		/**
		 * All cells share one layout, so a single view type is enough.
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}
	}
	
	/**
	 * Fades the layer out, detaches it and clears the flag and the reference. It then refreshes
	 * the header with userList and newbit, so the member count and logo reflect the edits, and the
	 * title uses a possibly renamed group.
	 */
	private void closeConfigure(){
		DisplayMetrics curMetrics =getResources().getDisplayMetrics();
		int yheight = curMetrics.heightPixels;
		Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
		mConfigureView.setAnimation(animation);
		animation.startNow();
		mRootView.removeView(mConfigureView);
		mShowConfigure = false;
		mConfigureView = null;
		setGroup(group, userList, newbit);
		setTitle(group.name);
	}
	
	/**
	 * Builds a new list that leaves out every entry with this id and assigns it to the field; the
	 * adapter reads the field, so a notify is enough. In create mode the change stays local. On
	 * server failure only a toast is shown and the local list is not restored.
	 */
	private void removeUser(String uid) {
		ArrayList<JMUser> newUsers = new ArrayList<JMUser>();
		for (JMUser user : userList) {
			if (!user.id.equals(uid)) {
				newUsers.add(user);
			}
		}
		userList = newUsers;
		mMemberAdapter.notifyDataSetChanged();

		String url = "/api2/groups/removemember?";
		Hashtable<String, String> params = new Hashtable<String, String>();
		if (type != CREATE_GROUP) {
			params.put("id", group.id);
			params.put("uid", uid);
			helper.putJWData(url, params, null, null, new HttpUtilListener(){
				@Override
				public void onSuccessJson(Hashtable<String, Object> data) {
					super.onSuccessJson(data);
				}
				@Override
				public void onFail() {
					Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
					super.onFail();
				}
			});
		}
	}
	
	/**
	 * Sends the new name together with the current x and privacy; the caller updates the views and
	 * the group.
	 */
	public void changeGroupName(String name){
		String url = "/api2/groups/update?id=" + group.id+"&add_member="+x+"&privacy="+privacy;
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("name", name);
		helper.putJWData(url, params, null, null);
	}
	
	/**
	 * Sends the new tagline with the current x and privacy, then updates the field and the group.
	 */
	public void changeSlogan(String str){
		String url = "/api2/groups/update?id=" + group.id+"&add_member="+x+"&privacy="+privacy;
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("tagline", str);
		helper.putJWData(url, params, null, null);
		groupSlogan.setText(str);
		group.tagline = str;
	}
	
	/**
	 * The four options of the privacy dialog, shown by changeMemberListener and handled by
	 * attributeListener.
	 */
	TextView attribute1;
	TextView attribute2;
	TextView attribute3;
	TextView attribute4;
	/**
	 * Selected privacy option, from 1 to 4; it decides which option changeMemberListener marks.
	 */
	int attributeIndex;
	AlertDialogPro.Builder attributeBuilder;
	AlertDialogPro create;
	/**
	 * Shared by the name and tagline views and branches on the clicked view's id. The dialog
	 * starts with the current value, and the default slogan text is shown as empty.
	 */
	private OnClickListener changeNameListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String str = "";
			String title = "";
			switch (v.getId()) {
			case R.id.groupName:
				str = group.name;
				title = getResources().getString(R.string.chat_group_name);
				isChangeName = true;
				break;
			case R.id.groupSlogan:
				str = groupSlogan.getText().toString().trim();
				String slogan = getResources().getString(R.string.group_slogan_default);
				if(str.equals(slogan)){
					str = "";
				}
				title = getResources().getString(R.string.group_slogan_change);
				isChangeName = false;
				break;
				
			}
			AlertDialogPro.Builder builder = new AlertDialogPro.Builder(GroupDetailActivity.this);
			builder.setTitle(title);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.chat_group_configure_name, null);
			final EditText edit = (EditText) view.findViewById(R.id.editTextName);
			edit.setText(str);
			builder.setView(view);
			builder.setCancelable(true);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Accepts text that is not blank after trimming and is not the placeholder,
					// and saves it untrimmed. For the name, the create text turns white on success
					// and 0xFF7D0000 when the input is rejected.
					if(edit.getText().toString().trim().length()>0 && !edit.getText().toString().equals(getResources().getString(R.string.chat_group_name_none))){
						String str = edit.getText().toString();
						if(isChangeName){
							changeGroupName(str);
							groupName.setText(str);
							group.name = str;
							creatGroup.setTextColor(Color.WHITE);
						}else{
							changeSlogan(str);
						}						
					}else{
						if(isChangeName){
						creatGroup.setTextColor(0xFF7D0000);
						}
					}
				}
			});
			builder.show();
		}
	};
	/**
	 * Creates the privacy dialog, clears the right-side marker from all four options, marks the
	 * one matching attributeIndex and routes each option to attributeListener.
	 */
	private OnClickListener changeMemberListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			attributeBuilder = new AlertDialogPro.Builder(GroupDetailActivity.this);
			attributeBuilder.setTitle(R.string.group_nature);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.group_attribute, null);
			attributeBuilder.setView(view);
			attributeBuilder.setCancelable(true);
			attributeBuilder.setNegativeButton(R.string.cancel, null);
			create = attributeBuilder.create();
			create.show();
			attribute1 = (TextView) view.findViewById(R.id.attribute1);
			attribute2 = (TextView) view.findViewById(R.id.attribute2);
			attribute3 = (TextView) view.findViewById(R.id.attribute3);
			attribute4 = (TextView) view.findViewById(R.id.attribute4);
			
			attribute1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			attribute2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			attribute3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			attribute4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			if(attributeIndex==1){
			attribute1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red,
					0);
			}else if (attributeIndex==2) {
			attribute2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red,
						0);
			}else if (attributeIndex==3) {
			attribute3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red,
				0);
			}else if (attributeIndex==4) {
			attribute4.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red,
				0);
			}
			attribute1.setOnClickListener(attributeListener);
			attribute2.setOnClickListener(attributeListener);
			attribute3.setOnClickListener(attributeListener);
			attribute4.setOnClickListener(attributeListener);
		}
	};
	/**
	 * x is the add_member value and privacy the privacy value; both are sent with every update
	 * request.
	 */
	int x = 0;
	String privacy = "";
	/**
	 * Reverse of the mapping in showConfigure: option 1 is public with 2, option 2 public with 0,
	 * option 3 private with 1, and option 4 private with 0. It updates the group, closes the
	 * dialog, copies the option's text into the label and sends the update right away.
	 */
	private OnClickListener attributeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.attribute1:
				attributeIndex = 1;
				x = 2;
				privacy = "public";
				break;
			case R.id.attribute2:
				attributeIndex = 2;
				x = 0;
				privacy = "public";
				break;
			case R.id.attribute3:
				attributeIndex = 3;
				x = 1;
				privacy = "private";
				break;
			case R.id.attribute4:
				attributeIndex = 4;
				x = 0;
				privacy = "private";
				break;
			default:
				break;
			}
			group.privacy = privacy;
			group.add_member = x;
			create.dismiss();
			TextView textView = (TextView)v;
			groupNature.setText(textView.getText().toString());
			String str = "/api2/groups/update?id=" + group.id+"&add_member="+x+"&privacy="+privacy;
			helper.putJWData(str, null, null, null);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open settings layer, except in create mode, where it falls through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && type != CREATE_GROUP
				&& mShowConfigure) {
			closeConfigure();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// Every finish, including those from callbacks, ends with a fade transition.
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}
}
