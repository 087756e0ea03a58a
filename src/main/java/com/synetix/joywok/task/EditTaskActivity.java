/*
 * Shows a task passed in through the intent and, when the logged-in user created it, lets them
 * edit its name, assignees, deadline, priority, category, tags, description and watchers before
 * sending an update to the server. onCreate compares the creator id with the current user and
 * picks one of two layouts; init binds the views, setData fills them from the task, and loadData
 * fetches the category list. Edits live only in the views and in the working lists mAssignedList
 * and mUsers until the OK button runs checkData to detect any difference and then posts the full
 * set built by getParams_2. The follow button works separately and reports the changed task as the
 * result at once. Results from the user and date pickers come back through onActivityResult under
 * request codes 0, 7 and 96.
 */
package com.synetix.joywok.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMTag;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.MMAlert;
import com.synetix.joywok.yochat.TimePickerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class EditTaskActivity extends BaseActionBarActivity {

	/**
	 * Holds the editable rows; for the creator each direct child gets clickListener in init.
	 */
	private LinearLayout mLinearLayout;
    private TextView mTaskName;
    private TextView mTaskSpace;
    private Button mIsFollow;
    private TextView mTaskStopTime;
    private TextView mTaskPriority;
    private TextView mTaskType;
    private TextView mTaskTags;
    private TextView mTaskDescription;
    private TextView mButtonOK;
    
    /**
     * Row of assignee avatars; for the creator it is also a click target that opens the assignee
     * picker.
     */
    private LinearLayout mAssignedAvatar;
    private LinearLayout mObserversAvatar;
    /**
     * Set only for the creator; for other users mObserversAvatar is set instead, so only one of
     * the two is non-null.
     */
    private GridView mObserversAvatarForCreator;
    
    /**
     * Category names from the cache or the server; while null, alertTaskType shows nothing.
     */
    private String[] categorys;
    private String[] spaces;
    
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    
    private MemberAdapter mMemberAdapter;
    private JMTask task;
    /**
     * Working list of watchers: filled from task.watchers in setData, replaced by picker result 7
     * and shrunk in remove mode. MemberAdapter and both parameter builders read this field
     * directly.
     */
    private ArrayList<JMUser> mUsers = new ArrayList<JMUser>();
    /**
     * Working list of assignees, compared by checkData against task.accepts.
     */
    private ArrayList<JMUser> mAssignedList = new ArrayList<JMUser>();
    /**
     * Stays true in the shown code, so getCount reserves two extra grid cells, one to add and one
     * to remove.
     */
    private boolean isMyGroup = true;
    
	/**
	 * Last date text returned by the date picker.
	 */
	private String mTaskStopDate;
	
    /**
     * Toggled by the last grid cell; while true, tapping a watcher removes it instead of opening
     * its profile.
     */
    boolean mRemoveMode = false;
    private boolean isCreator = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The task must arrive in the "JMTask" extra with a creator set, since the next line reads
		// its id.
		task = (JMTask)(getIntent()).getSerializableExtra("JMTask");
		// Only the creator gets the editable layout, the OK button and the watcher grid.
		if(task.creator.id.equals(helper.getUser().id)){
			isCreator = true;
		}else{
			isCreator = false;
		}
		if(isCreator){
			setContentView(R.layout.activity_edit_task_for_creator);
		}else{
			setContentView(R.layout.activity_edit_task);
		}
		
    	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
    	setSupportActionBar(toolbar);
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	setTitle(R.string.task_edit_task_msg);
    	
    	View view = findViewById(R.id.edit_name); //使其获得焦点
    	view.setFocusable(true);
    	view.setFocusableInTouchMode(true);
    	view.requestFocus();
    	
		// Must run after setContentView, because init looks up views of the chosen layout.
		init ();
	}
	
	public void init () {
		mLinearLayout = (LinearLayout)findViewById(R.id.linearLayout);
		mTaskName = (TextView)findViewById(R.id.task_name);
		mTaskStopTime = (TextView)findViewById(R.id.task_stop_time);
		mTaskPriority = (TextView)findViewById(R.id.priority);
		mTaskType = (TextView)findViewById(R.id.task_type);
		mTaskTags = (TextView)findViewById(R.id.task_tags);
		mTaskDescription = (TextView)findViewById(R.id.task_description);
		mIsFollow = (Button)findViewById(R.id.bt_follow);
		mAssignedAvatar = (LinearLayout)findViewById(R.id.layoutAvatar);
		// Non-creators get a read-only watcher row and no assignee click handler.
		if(isCreator){
			mAssignedAvatar.setOnClickListener(clickListener);
			mObserversAvatarForCreator = (GridView)findViewById(R.id.avatarList);
		}else{
			mObserversAvatar = (LinearLayout)findViewById(R.id.observersAvatar);
		}
		
		mIsFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The waiting dialog is dismissed in both the success and the failure callback.
				JWDialog.showDialog(EditTaskActivity.this, 0, getResources().getString(R.string.app_waiting));
				
				// isfollow 0 means not followed, so the tap calls follow; any other value calls
				// unfollow.
				if (task.isfollow == 0) {
					String url = "/api2/task/follow?id=" + task.id;
					helper.getJWData(EditTaskActivity.this, url, new HttpUtil.HttpUtilListener() {

						@Override
						public void onSuccessJson(
								Hashtable<String, Object> data) {
							super.onSuccessJson(data);
							JWDialog.dismissDialog(null);
							Toast.makeText(getApplicationContext(), R.string.follow_ok, Toast.LENGTH_SHORT).show();
							// The flag is updated locally only after the server succeeds, so the
							// label that follows shows the unsubscribe text.
							task.isfollow = 1;
							if (task.isfollow == 0) {
								mIsFollow.setText(R.string.task_detail_action_more_follow);
							} else {
								mIsFollow.setText(R.string.task_detail_action_more_unsubscribe);
							}
							// The result carries the updated task even if the user leaves without
							// saving, so the caller sees the new follow state.
							Intent intent = new Intent();
							intent.putExtra("JMTask", task);
							setResult(Activity.RESULT_OK, intent);
						}

						@Override
						public void onFail() {
							super.onFail();
							JWDialog.dismissDialog(null);
							Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					String url = "/api2/task/unfollow?id=" + task.id;
					helper.getJWData(EditTaskActivity.this, url, new HttpUtil.HttpUtilListener() {

						@Override
						public void onSuccessJson(
								Hashtable<String, Object> data) {
							super.onSuccessJson(data);
							JWDialog.dismissDialog(null);
							Toast.makeText(getApplicationContext(), R.string.unfollow_ok, Toast.LENGTH_SHORT).show();
							task.isfollow = 0;
							if (task.isfollow == 0) {
								mIsFollow.setText(R.string.task_detail_action_more_follow);
							} else {
								mIsFollow.setText(R.string.task_detail_action_more_unsubscribe);
							}
							Intent intent = new Intent();
							intent.putExtra("JMTask", task);
							setResult(Activity.RESULT_OK, intent);
						}

						@Override
						public void onFail() {
							super.onFail();
							JWDialog.dismissDialog(null);
							Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		
		// setData fills the views before the row listeners are attached below; loadData starts the
		// category fetch.
		setData();
        loadData();
		
		// The switch in clickListener acts on view ids, so only children with a matching id do
		// anything; a failure on one child is logged and the loop goes on.
		if(mLinearLayout != null && isCreator) {
			for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
				try {
					mLinearLayout.getChildAt(i).setOnClickListener(clickListener);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
    }
	
	public void loadData(){
		String url = "/api2/task/categorys?";
		// The cached list is used first so the type dialog can open before the network reply; a
		// successful reply overwrites it.
		Hashtable<String, Object> cacheData = helper.getJWDataCache(url);
		if (cacheData != null) {
			String json = (String) cacheData.get("JMCategorys");
			categorys = GsonHelper.gsonInstance().fromJson(json, String[].class);
		}
		
		helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {

			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				String json = (String) data.get("JMCategorys");
				categorys = GsonHelper.gsonInstance().fromJson(json, String[].class);
			}

			@Override
			public void onFail() {
				super.onFail();
			}
		});
	}
	
	public void setData(){
		mTaskName.setText(task.name);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
		Calendar calendar = Calendar.getInstance();
		// plan_complete_at is in seconds, so it is scaled to milliseconds; for example 1700000000
		// becomes 1700000000000. The text uses the device time zone.
		calendar.setTimeInMillis(task.plan_complete_at * 1000L);
		String ymd = formatter.format(calendar.getTime()); 
		mTaskStopTime.setText(ymd);
		mTaskPriority.setText(task.level);
		mTaskType.setText(task.category);
		// A blank description leaves the field as the layout set it.
		if(task.desc != null && !task.desc.trim().isEmpty()){
			mTaskDescription.setText(task.desc);
		}
		// Tag names are joined with commas and the trailing comma is dropped, so tags a and b give
		// "a,b,", then "a,b". checkData rebuilds the same string to compare.
		if(task.tags != null && task.tags.length > 0){
			StringBuilder sb = new StringBuilder();
			for(JMTag tag : task.tags){
				sb.append(tag.name + ",");
			}
			sb = sb.deleteCharAt(sb.length() - 1);
			mTaskTags.setText(sb.toString());
		}
		
		// Rebuilding mAssignedList from task.accepts makes it start equal to the task, so
		// checkData sees no assignee change until the picker returns.
		mAssignedAvatar.removeAllViews();
		mAssignedList.clear();
		for(JMUser u : task.accepts){
			View v = View.inflate(this, R.layout.task_assigned_avatar, null);
			ImageView avatar = (ImageView)v.findViewById(R.id.avatarImage);
			TextView name = (TextView)v.findViewById(R.id.textviewName);
			name.setText(u.name);
			helper.setImageToView(4, u.avatar.avatar_l, avatar, R.drawable.default_avatar);
			mAssignedAvatar.addView(v);
			mAssignedList.add(u);
		}

		if(isCreator){
			mUsers.clear();
			if(task.watchers != null){
				for(JMUser u : task.watchers){
					mUsers.add(u);
				}
			}
			// Columns are 80dp wide and as many as fit the screen width: density 2 and 1080 px
			// give a column width of 160 and 6 columns.
			DisplayMetrics dm = getResources().getDisplayMetrics();
			int columnWidth = (int) (80 * dm.density);
			int columnCount = dm.widthPixels / columnWidth;
			mObserversAvatarForCreator.setColumnWidth(columnWidth);
			mObserversAvatarForCreator.setNumColumns(columnCount);
			
			// The adapter holds no items of its own; its getCount and getItem read mUsers, so
			// notifyDataSetChanged is enough after mUsers changes.
			mMemberAdapter = new MemberAdapter(EditTaskActivity.this, android.R.layout.simple_list_item_multiple_choice);
			mObserversAvatarForCreator.setAdapter(mMemberAdapter);
			
	        mObserversAvatarForCreator.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// With 3 watchers, positions 0 to 2 are watchers, 3 is the add cell and 4 is
					// the remove cell.
					if(position < mUsers.size()) {
						String jid = mUsers.get(position).id;
						if(mRemoveMode) {
							mUsers.remove(position);
						}
						if(!mRemoveMode) {
							Intent intent = new Intent(EditTaskActivity.this, PersonHomeActivity.class);
							intent.putExtra(PersonHomeActivity.UID, jid);
							startActivity(intent);
						}
					} else if(position == mUsers.size()) {
						// add
						mRemoveMode = false;
						// Opens the picker with current watchers preselected and current assignees
						// filtered out; the result returns under request code 7.
						Intent intent = new Intent(EditTaskActivity.this, ObjectSelectActivity.class);
						intent.putExtra("SelecteMode", 2);
						intent.putExtra("SourceType", 1);
						intent.putExtra("AllowRemove", true);
						intent.putExtra("ShowMySelf", true);
						intent.putExtra("SelectedUsers",mUsers);
						intent.putExtra("should_filter_out_users", mAssignedList);
						intent.putExtra("Title", R.string.task_creator_observers_msg);
						startActivityForResult(intent, 7);
						overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

					} else {
						// remove
						mRemoveMode = !mRemoveMode;
					}
	
					// Redraws the grid so removed users and remove badges show.
					mMemberAdapter.notifyDataSetChanged();
				}
	        });
	        

		}else{
			// For non-creators the watchers are shown read-only, with no click handlers.
			mObserversAvatar.removeAllViews();
			if(task.watchers != null){
				for(JMUser u : task.watchers){
					View v = View.inflate(this, R.layout.task_observers_avatar, null);
					ImageView avatar = (ImageView)v.findViewById(R.id.avatarImage);
					TextView name = (TextView)v.findViewById(R.id.textviewName);
					name.setText(u.name);
					helper.setImageToView(4, u.avatar.avatar_l, avatar, R.drawable.default_avatar);
					mObserversAvatar.addView(v);
				}
			}
		}
		// Sets the follow button label from the task's current flag.
		if (task.isfollow == 0) {
			mIsFollow.setText(R.string.task_detail_action_more_follow);
		} else {
			mIsFollow.setText(R.string.task_detail_action_more_unsubscribe);
		}
	}
	
	
	View.OnClickListener clickListener = new View.OnClickListener() { //点击事件

		@Override
		public void onClick(View v) {
			// Name, tags and description each open the same single-field dialog prefilled with the
			// current text. OK only writes the new text into the TextView, and checkData reads it
			// from there later.
			switch (v.getId()) {
			case R.id.edit_name:
			{
				final AlertDialogPro.Builder builder = new AlertDialogPro.Builder(EditTaskActivity.this);
				builder.setTitle(R.string.task_creator_name_msg);
				LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.chat_group_configure_name, null);
				final EditText edit = (EditText) view.findViewById(R.id.editTextName);
				edit.setText(mTaskName.getText().toString());
				builder.setView(view);
				builder.setCancelable(true);
				
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
			        {
						String name = edit.getText().toString();
						mTaskName.setText(name);
			        }
				});
				builder.show();
			}
				break;
			case R.id.edit_assign:
			// Opens the picker with assignees preselected and watchers filtered out; the result
			// returns under request code 0.
			case R.id.layoutAvatar:
				Intent intent = new Intent(EditTaskActivity.this, ObjectSelectActivity.class);
				intent.putExtra("SelecteMode", 2);
				intent.putExtra("SourceType", 1);
				intent.putExtra("AllowRemove", true);
				intent.putExtra("ShowMySelf", true);
				intent.putExtra("SelectedUsers",mAssignedList);
				intent.putExtra("should_filter_out_users", mUsers);
				intent.putExtra("Title", getResources().getString(R.string.task_creator_assigned_to_msg));

				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
				break;
			case R.id.edit_stop_time: {
				// The picked date comes back under request code 96 and is later parsed as
				// yyyy-MM-dd by checkData and getParams_2.
				Intent timeintent = new Intent(EditTaskActivity.this, TimePickerActivity.class);
				timeintent.putExtra("DatePickerType", 3);
				startActivityForResult(timeintent, 96);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}
				break;
			case R.id.edit_tag:
			{
				final AlertDialogPro.Builder builder = new AlertDialogPro.Builder(EditTaskActivity.this);
				builder.setTitle(R.string.task_creator_add_tags_hint);
				LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.chat_group_configure_name, null);
				final EditText edit = (EditText) view.findViewById(R.id.editTextName);
				// Tags are edited as one comma-separated string, which checkData and getParams_2
				// split on commas.
				edit.setText(mTaskTags.getText().toString());
				builder.setView(view);
				builder.setCancelable(true);
				
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
			        {
						String name = edit.getText().toString();
						mTaskTags.setText(name);
			        }
				});
				builder.show();
			}
			    break;
			case R.id.edit_description:
			{
				final AlertDialogPro.Builder builder = new AlertDialogPro.Builder(EditTaskActivity.this);
				builder.setTitle(R.string.task_creator_description);
				LayoutInflater inflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.chat_group_configure_name, null);
				final EditText edit = (EditText) view.findViewById(R.id.editTextName);
				edit.setText(mTaskDescription.getText().toString());
				builder.setView(view);
				builder.setCancelable(true);
				
				builder.setNegativeButton(R.string.cancel, null);
				builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
			        {
						String name = edit.getText().toString();
						mTaskDescription.setText(name);
			        }
				});
				builder.show();
			}
				break;
			case R.id.edit_priority:
				alertPriority();
				break;
			case R.id.edit_type:
				alertTaskType();
				break;
			case R.id.edit_space:
				// alertTaskSpace has an empty body, so this row does nothing.
				alertTaskSpace();
				break;
			default:
				break;
			}
			
		}
    };
    
    public void alertPriority() {
    	final String[] priority = getResources().getStringArray(R.array.task_priority_list);
        MMAlert.showAlert(this, getResources().getString(R.string.task_creator_priority_msg), priority, new MMAlert.OnAlertSelectId() {
			public void onClick(int whichButton) {
				// An index at or past the array length leaves the field as it was; the index is
				// logged either way.
				if(whichButton < priority.length) {
					String s = priority[whichButton];
					mTaskPriority.setText(s);
				}
				Lg.i("Position--->" + whichButton);
			}
		});	
	}
    
    public void alertTaskType() {
    	// While categorys is null no dialog appears, so the type row does nothing until loadData
    	// fills it.
    	if(categorys != null){
	        MMAlert.showAlert(this, getResources().getString(R.string.task_creator_tasktype_msg), categorys, new MMAlert.OnAlertSelectId() {
				public void onClick(int whichButton) {
					if(whichButton < categorys.length) {
						String s = categorys[whichButton];
						mTaskType.setText(s);
					}
					Lg.i("Position--->" + whichButton);
				}
			});
    	}
	}
    
    public void alertTaskSpace() {
	}
    
    /**
     * Builds a map of only the fields that differ from the loaded task; the OK handler uses just
     * its size, and an empty map means nothing changed.
     */
    public Hashtable<String, String> checkData() {
    	String name = mTaskName.getText().toString().trim();
    	String date = mTaskStopTime.getText().toString().trim();
    	
    	String priority = mTaskPriority.getText().toString().trim();
    	String type = mTaskType.getText().toString().trim();
    	String tags = mTaskTags.getText().toString().trim();
    	String description = mTaskDescription.getText().toString().trim();
    	
    	Hashtable<String, String> params = new Hashtable<String, String>();
    	if(!task.name.equals(name)){
    		params.put("name", name);
    	}
    	boolean isChange = false;
    	// Assignees are compared by id regardless of order: same count and each original id found.
    	// [A,B] against [B,A] is unchanged; against [A,C], B is missing, so it counts as a change.
    	if(task.accepts.length == mAssignedList.size()){
    		for(JMUser user : task.accepts){
    			boolean isUser = false;
    			for(JMUser u : mAssignedList){
    				if(user.id.equals(u.id)){
    					isUser = true;
    				}
    			}
    			if(!isUser){
    				isChange = true;
    				break;
    			}
    		}
    	}else{
    		isChange = true;
    	}
    	if(isChange){
			// Each user becomes a JSON object and the last comma is removed; ids 1 and 2 give
			// [{"type":"jw_n_user","id":"1"},{"type":"jw_n_user","id":"2"}].
			StringBuilder sb = new StringBuilder("[");
			for(JMUser user : mAssignedList){
				sb.append("{\"type\":\"jw_n_user\",\"id\":\""+ user.id + "\"},");
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]");
			String accepts = sb.toString();
			params.put("accepts", accepts);
		}
    	
    	// The stored deadline is formatted exactly as in setData, so an untouched field compares
    	// equal. A changed date is parsed to seconds at local midnight; if parsing fails the value
    	// is the empty string, but the key is still added.
    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(task.plan_complete_at * 1000L);
		String ymd = formatter.format(calendar.getTime());
		if(!ymd.equals(date)){
			String taskStop = "";
			try {
				taskStop = new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime()/1000 + "";
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			params.put("plan_complete_at", taskStop);
		}
		
		if(!priority.equals(task.level)){
			params.put("level", priority);
		}
		
		if(!type.equals(task.category)){
			params.put("category", type);
		}
		
		// Rebuilds the original tag string the same way setData does, so unedited tags compare
		// equal.
		String taskTag = "";
		if(task.tags != null && task.tags.length > 0){
			StringBuilder sb = new StringBuilder();
			for(JMTag tag : task.tags){
				sb.append(tag.name + ",");
			}
			taskTag = sb.deleteCharAt(sb.length() - 1).toString();
		}
		if(!tags.equals(taskTag)){
			// Each comma-separated piece becomes one tag object in a JSON array.
			String[] strs = tags.split(",");
			StringBuilder tagsb = new StringBuilder("[");
			for(String s : strs){
				tagsb.append( "{\"name\":\"" + s + "\",\"type\":\"jw_n_tag\"},");
			}
			tagsb.deleteCharAt(tagsb.length() - 1);
			tagsb.append("]");
			String jtags = tagsb.toString();
			params.put("tags", jtags);
		}
	
		// desc is compared with the raw task value. A null task.desc is compared as an empty
		// string.
		if(!description.equals(task.desc == null ? "" : task.desc)){
			params.put("desc", description);
		}
    	
		// isChange is reused for the watchers, compared by id as for assignees; when the task has
		// no watchers, only a non-empty mUsers counts as a change.
		isChange = false;
		if(task.watchers != null){ 
	    	if(task.watchers.length == mUsers.size()){
	    		for(JMUser user : task.watchers){
	    			boolean isUser = false;
	    			for(JMUser u : mUsers){
	    				if(user.id.equals(u.id)){
	    					isUser = true;
	    				}
	    			}
	    			if(!isUser){
	    				isChange = true;
	    				break;
	    			}
	    		}
	    	}else{
	    		isChange = true;
	    	}
		}else{
			if(mUsers.size() != 0){
				isChange = true;
			}else{
				isChange = false;
			}
		}
    	if(isChange){
    		StringBuilder wsb = new StringBuilder("[");
			for(JMUser user : mUsers){
				wsb.append("{\"type\":\"jw_n_user\",\"id\":\""+ user.id + "\"},");
			}
			wsb.deleteCharAt(wsb.length() - 1);
			wsb.append("]");
			String watcher = wsb.toString();
			// Watchers are sent under the key "watcher".
			params.put("watcher", watcher);
    	}
		return  params;
}
    
    /**
     * Builds the full update payload sent to the server. Name, deadline, level, category,
     * description and id are always present; accepts, tags and watcher appear only when their list
     * or text is non-empty.
     */
    public Hashtable<String, String> getParams_2() {
    	String name = mTaskName.getText().toString().trim();
    	String date = mTaskStopTime.getText().toString().trim();
    	
    	String priority = mTaskPriority.getText().toString().trim();
    	String type = mTaskType.getText().toString().trim();
    	String tags = mTaskTags.getText().toString().trim();
    	String description = mTaskDescription.getText().toString().trim();
    	
    	
    	Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("name", name);
		
		
		if(mAssignedList != null && mAssignedList.size()>0){
			StringBuilder sb = new StringBuilder("[");
			for(JMUser user : mAssignedList){
				sb.append("{\"type\":\"jw_n_user\",\"id\":\""+ user.id + "\"},");
			}
			sb.deleteCharAt(sb.length() - 1);
			sb.append("]");
			String accepts = sb.toString();
			params.put("accepts", accepts);
		}
		

		String taskStop = "";
		try {
			// An unparsable date leaves plan_complete_at as the empty string.
			taskStop = new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime()/1000 + "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		params.put("plan_complete_at", taskStop);
		

		params.put("level", priority);
		params.put("category", type);
		
		if(!tags.trim().isEmpty()){
			String[] strs = tags.split(",");
			StringBuilder tagsb = new StringBuilder("[");
			for(String s : strs){
				// Gson turns each tag name into a quoted JSON string, escaping quotes and
				// backslashes inside it.
				tagsb.append( "{\"name\":" + GsonHelper.gsonInstance().toJson(s) + ",\"type\":\"jw_n_tag\"},");
			}
			tagsb.deleteCharAt(tagsb.length() - 1);
			tagsb.append("]");
			String jtags = tagsb.toString();
			params.put("tags", jtags);
		}
		
		
		params.put("desc", description);

		
		if(mUsers != null && mUsers.size()>0){
			StringBuilder wsb = new StringBuilder("[");
			for(JMUser user : mUsers){
				wsb.append("{\"type\":\"jw_n_user\",\"id\":\""+ user.id + "\"},");
			}
			wsb.deleteCharAt(wsb.length() - 1);
			wsb.append("]");
			String watcher = wsb.toString();
			params.put("watcher", watcher);
		}
		// The task id identifies which task the server updates.
		params.put("id", task.id);
		return  params;
	}
    
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The menu item's action view is replaced by a custom text button so it can be styled and
		// hidden.
		getMenuInflater().inflate(R.menu.sns_post_menu, menu);
		MenuItem item = menu.findItem(R.id.itemOK);
	
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.contact_confirm_button, null);
		mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
		mButtonOK.setText(R.string.ok);
		mButtonOK.setTextColor(Color.WHITE);
		mButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// checkData only decides whether anything changed; the request itself always
				// carries the full set from getParams_2.
				Hashtable<String, String> params = checkData();
				if(params.size()>0){
					params = getParams_2();
					String url = "/api2/task/update?";
					JWDialog.showDialog(EditTaskActivity.this, 0, getResources().getString(R.string.app_waiting));
					helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {

						@Override
						public void onSuccessJson(
								Hashtable<String, Object> data) {
							super.onSuccessJson(data);
							JWDialog.dismissDialog(null);
							Toast.makeText(getApplicationContext(), R.string.task_edit_success_msg, Toast.LENGTH_SHORT).show();
							// The activity returns the server's task and closes only when the
							// reply contains one; otherwise it stays open after the toast.
							JMTask task = (JMTask)data.get("JMTask");
							if(task != null){
								Intent intent = new Intent();
								intent.putExtra("JMTask",task);
								setResult(Activity.RESULT_OK, intent);
								finish();
							}
						}

						@Override
						public void onFail() {
							super.onFail();
							JWDialog.dismissDialog(null);
							Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
						}
					});
								
				}else{
					Toast.makeText(getApplicationContext(), R.string.task_edit_nodata_change, Toast.LENGTH_SHORT).show();
				}
			}
		});
		item.setActionView(v);
		// Non-creators cannot submit edits, so the button is hidden.
		if(!isCreator){
			mButtonOK.setVisibility(View.GONE);
		}
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				// An empty selection is ignored, so the assignee list keeps its previous users.
				ArrayList<JMUser> users = (ArrayList<JMUser>) intent.getSerializableExtra("SelectedUsers");
				if(users.size() > 0){
					mAssignedList = users;
					mAssignedAvatar.removeAllViews();
					for(JMUser u : mAssignedList){
						View v = View.inflate(this, R.layout.task_assigned_avatar, null);
						ImageView avatar = (ImageView)v.findViewById(R.id.avatarImage);
						TextView name = (TextView)v.findViewById(R.id.textviewName);
						name.setText(u.name);
						helper.setImageToView(4, u.avatar.avatar_l, avatar, R.drawable.default_avatar);
						mAssignedAvatar.addView(v);
					}
				}
			}
			break;
		case 96:
			if (resultCode == RESULT_OK) {
				// The picker's string is shown as is; it must be in yyyy-MM-dd form for the later
				// parsing to succeed.
				mTaskStopDate = intent.getStringExtra("MailPostponedTimeMillis");
				mTaskStopTime.setText(mTaskStopDate);
			}
			break;
		case 7:
			if (resultCode == RESULT_OK) {
				ArrayList<JMUser> users = (ArrayList<JMUser>) intent.getSerializableExtra("SelectedUsers");
				// mUsers is replaced by the new list; since the adapter reads the field directly,
				// notifyDataSetChanged shows it. An empty selection is ignored.
				if (users.size() > 0) {
					mUsers = users;
					mMemberAdapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Grid adapter over mUsers plus the trailing add and remove cells built by getItem.
	 */
	public class MemberAdapter extends ArrayAdapter<JMUser> {
	    public MemberAdapter(Context context, int resource) {
	        super(context, resource);
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A new view is inflated on each call and convertView is not reused.
	        JMUser user = getItem(position);
	        LayoutInflater layoutInflater =  (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = layoutInflater.inflate(R.layout.chat_group_configure_avatar, null);
	        ImageView iv = (ImageView) view.findViewById(R.id.avatarImage);
	        TextView tv = (TextView) view.findViewById(R.id.textviewName);
	        ImageView rv = (ImageView) view.findViewById(R.id.removeImage);
	        rv.setVisibility(View.GONE);
	        if(user != null) {
	        	tv.setText(user.name);
	        	// The add and remove cells have no id and type 0, and show their local drawable.
	        	if(user.id == null && user.getType_enum() == 0) {
	        		// + - image
	        		iv.setImageResource(user.local_drawable);
	        	} else {
		            if (mRemoveMode){
		                // In remove mode every watcher except the current user shows the remove
		                // badge.
		                if (!user.id.equalsIgnoreCase(JWDataHelper.shareDataHelper().getUser().id)){
		                    rv.setVisibility(View.VISIBLE);
		                }
		            }
		     
		            JWDataHelper.shareDataHelper().setImageToView(2, user.avatar.avatar_l, iv, R.drawable.default_avatar);
	        	}
	        }
	        else {
	        	tv.setText("");
	        	iv.setImageResource(R.drawable.default_avatar);
	        }
	        return view;
	    }
	    
	    /**
	     * Returns the activity's live list itself, not a copy.
	     */
	    public ArrayList<JMUser> getUsers() {
	        return mUsers;
	    }
	    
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
	    	// One extra cell for add, and one more for remove while isMyGroup is true.
	    	return isMyGroup?mUsers.size() + 2:mUsers.size() + 1;
	    }

	    @Override
	    public JMUser getItem(int position) {
	    	// A placeholder user is made first; for a watcher position it is replaced by the real
	    	// entry.
	    	JMUser user = new JMUser();
	    	user.setType_enum(0);
	        if(position < mUsers.size()) {
	        	user = mUsers.get(position);
	        } else if(position == mUsers.size()){
	    		// +
	        	user.setType_enum(0);
	        	user.name = getResources().getString(R.string.add_user);
	        	user.local_drawable = R.drawable.member_add;
	    	} else {
	    		// -
	    		user.name = getResources().getString(R.string.remove_user);
	        	user.local_drawable = R.drawable.member_remove;
	    	}
	        return user;
	    }
	}
    
}
