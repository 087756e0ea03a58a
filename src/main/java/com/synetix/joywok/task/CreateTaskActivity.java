/*
 * Collects the fields of a new task (name, assignees, stop date, tags, description and observers)
 * and posts them to the task create endpoint. Rows in the main layout open edit dialogs or picker
 * activities. Picker results come back through onActivityResult, which updates the shown views and
 * the two user lists and calls checkData to recolour the OK button. The OK button exists only
 * after onCreateOptionsMenu inflates it, and its handler sends the request only when checkData
 * passes. On success the new task's detail screen opens and this screen finishes.
 */
package com.synetix.joywok.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.TimePickerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;

public class CreateTaskActivity extends BaseActionBarActivity {
    /**
     * Container whose direct children each get clickListener; onClick tells them apart by view id.
     */
    private LinearLayout mLinearLayout;

    private TextView mTaskName;
    private TextView mTaskStopTime;
    private TextView mTaskTags;
    private TextView mTaskDescription;

    private LinearLayout mAssignedAvatar;
    private GridView mObserversAvatarForCreator;

    /**
     * Shared helper used both for the create request and for loading avatar images.
     */
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Replaced wholesale by each non-empty picker result. It is also sent as the filter list when
     * observers are picked.
     */
    private ArrayList<JMUser> mAssignedList = new ArrayList<JMUser>();
    /**
     * Read directly by MemberAdapter, so reassigning it and calling notifyDataSetChanged is enough
     * to redraw the grid.
     */
    private ArrayList<JMUser> mObserversList = new ArrayList<JMUser>();

    private MemberAdapter mMemberAdapter;
    boolean mRemoveMode = false; // whether tapping an observer removes it from the list
    /**
     * Date text returned by the time picker, later parsed as yyyy-MM-dd at submit; null until a
     * date is picked.
     */
    private String mTaskStopDate;
    /**
     * Created in onCreateOptionsMenu; checkData writes its text colour.
     */
    private TextView mButtonOK;

    /**
     * Request code for the observer picker. The assignee picker uses 0 and the time picker 96, and
     * onActivityResult switches on these three values.
     */
    public static final int OBSERVERS_SELECT_USER=7;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_task);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.task_creator_msg);

        init();
    }

    public void init(){
        mLinearLayout=(LinearLayout)findViewById(R.id.linearLayout);

        mTaskName=(TextView)findViewById(R.id.task_name);
        mTaskStopTime=(TextView) findViewById(R.id.task_stop_time);
        mTaskTags=(TextView)findViewById(R.id.task_tags);
        mTaskDescription=(TextView)findViewById(R.id.task_description);

        mAssignedAvatar=(LinearLayout)findViewById(R.id.layoutAvatar);
        mObserversAvatarForCreator=(GridView)findViewById(R.id.avatarList);

        mAssignedAvatar.setOnClickListener(clickListener);

        // Every direct child gets the same listener, and ids not handled in onClick fall to the
        // default branch. The try/catch is per child, so one failing child does not stop the rest
        // from being wired.
        if(mLinearLayout!=null) {
            for (int index = 0; index < mLinearLayout.getChildCount(); index++) {
                try {
                    mLinearLayout.getChildAt(index).setOnClickListener(clickListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // setting avatar list view
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // Each cell is 80dp wide. For example, at density 2 on a 1080px screen, the item is 160px
        // and 1080/160 truncates to 6 columns.
        int itemWidth = (int) (80 * dm.density);
        int SCREEN_WIDTH = dm.widthPixels;

        int nColumn = SCREEN_WIDTH / itemWidth;
        mObserversAvatarForCreator.setColumnWidth(itemWidth);
        mObserversAvatarForCreator.setNumColumns(nColumn);

        // The adapter is built with no items of its own. getCount and getView read mObserversList,
        // so the layout resource passed here is not used for the cells.
        mMemberAdapter = new MemberAdapter(this, android.R.layout.simple_list_item_multiple_choice);
        mObserversAvatarForCreator.setAdapter(mMemberAdapter);
        // handle the event when user click grid view items: remove from list or start buddy activity
        mObserversAvatarForCreator.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below the list size are users, the next one is the add cell, and the
                // one after it is the remove-mode toggle. With 3 observers, 0 to 2 are users, 3
                // adds and 4 toggles.
                if (position < mObserversList.size()) {
                    String jid = mObserversList.get(position).id;
                    // The id is read before any removal. In remove mode a tap drops the user;
                    // otherwise it opens that user's home page.
                    if (mRemoveMode) {
                        mObserversList.remove(position);
                    }
                    if (!mRemoveMode) {
                        Intent intent = new Intent(CreateTaskActivity.this, PersonHomeActivity.class);
                        intent.putExtra(PersonHomeActivity.UID, jid);
                        startActivity(intent);
                    }
                } else if (position == mObserversList.size()) { // add user to user list

                    // Opening the picker leaves remove mode, so the grid comes back in normal
                    // mode.
                    mRemoveMode = false;
                    Intent intent = new Intent(CreateTaskActivity.this, ObjectSelectActivity.class);
                    intent.putExtra("SelecteMode", 2);
                    intent.putExtra("SourceType", 1);
                    intent.putExtra("AllowRemove", true);
                    intent.putExtra("ShowMySelf", true);
                    // Current observers are preselected and the assignees are passed under
                    // should_filter_out_users.
                    intent.putExtra("SelectedUsers", mObserversList);
                    intent.putExtra("Title", getResources().getString(R.string.task_creator_selecte_observers));
                    intent.putExtra("should_filter_out_users", mAssignedList);
                    startActivityForResult(intent, OBSERVERS_SELECT_USER);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    // The last cell flips remove mode; the notifyDataSetChanged below redraws the
                    // remove icons.
                    mRemoveMode = !mRemoveMode;
                }
                mMemberAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Shared by the rows of mLinearLayout and the assignee avatar strip.
     */
    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                // Name dialog, prefilled with the current name. Confirming calls checkData because
                // the name is one of the required fields; the tag and description dialogs skip it
                // since neither is checked.
                case R.id.edit_name:
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(CreateTaskActivity.this);
                    builder.setTitle(R.string.task_creator_name_msg);
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View dialogView = inflater.inflate(R.layout.chat_group_configure_name, null);
                    final EditText edit = (EditText) dialogView.findViewById(R.id.editTextName);
                    edit.setText(mTaskName.getText().toString());
                    builder.setView(dialogView);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String name = edit.getText().toString();
                            mTaskName.setText(name);
                            checkData();
                        }
                    });
                    builder.show();
                    break;
                // The assign row and the avatar strip both open the assignee picker, with request
                // code 0.
                case R.id.edit_assign:
                case R.id.layoutAvatar:
                    Intent intent = new Intent(CreateTaskActivity.this, ObjectSelectActivity.class);
                    intent.putExtra("SelecteMode", 2);
                    intent.putExtra("SourceType", 1);
                    intent.putExtra("AllowRemove", true);
                    intent.putExtra("ShowMySelf", true);
                    intent.putExtra("SelectedUsers", mAssignedList);
                    intent.putExtra("Title", getResources().getString(R.string.task_creator_assigned_to_msg));
                    intent.putExtra("should_filter_out_users", mObserversList);
                    startActivityForResult(intent, 0);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    break;

                // Opens the date picker with type 3; its result arrives under request code 96.
                case R.id.edit_stop_time:
                    Intent timeintent = new Intent(CreateTaskActivity.this, TimePickerActivity.class);
                    timeintent.putExtra("DatePickerType", 3);
                    startActivityForResult(timeintent, 96);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    break;
                case R.id.edit_tag:
                    builder = new AlertDialogPro.Builder(CreateTaskActivity.this);
                    builder.setTitle(R.string.task_creator_add_tags_hint);
                    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    dialogView = inflater.inflate(R.layout.chat_group_configure_name, null);
                    final EditText edit2 = (EditText) dialogView.findViewById(R.id.editTextName);
                    edit2.setText(mTaskTags.getText().toString());
                    builder.setView(dialogView);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String name = edit2.getText().toString();
                            mTaskTags.setText(name);
                        }
                    });
                    builder.show();
                    break;
                case R.id.edit_description:
                    builder = new AlertDialogPro.Builder(CreateTaskActivity.this);
                    builder.setTitle(R.string.task_creator_description);
                    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    dialogView = inflater.inflate(R.layout.chat_group_configure_name, null);
                    final EditText edit3 = (EditText) dialogView.findViewById(R.id.editTextName);
                    edit3.setText(mTaskDescription.getText().toString());
                    builder.setView(dialogView);
                    builder.setCancelable(true);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String name = edit3.getText().toString();
                            mTaskDescription.setText(name);
                        }
                    });
                    builder.show();
                    break;

                default:
                    break;
            }
        }
    };

    // enables the OK button once name, assignees and stop date are set
    public boolean checkData(){
        // Trimming makes a name of only spaces count as empty. For example, "  " becomes "" with
        // length 0, so the button stays in the not-ready colour.
        String taskName=mTaskName.getText().toString().trim();
        String taskStopTime=mTaskStopTime.getText().toString().trim();
        boolean flag=false;
        // All three of name, at least one assignee and a stop date are required. -1 is the colour
        // value for white, used for the ready state, and the other value matches the one set at
        // menu creation.
        if (taskName.length() <1 || mAssignedList.size()<1||taskStopTime.length()<1) {
            mButtonOK.setTextColor(-8250100);
        }else{
            flag=true;
            mButtonOK.setTextColor(-1);
        }
        return flag;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu item's action view is replaced by a custom text button, which starts in the
        // not-ready colour until checkData runs.
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        MenuItem ok = menu.findItem(R.id.itemOK);
        LayoutInflater infalter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = infalter.inflate(R.layout.contact_confirm_button, null);
        mButtonOK= (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.ok);
        mButtonOK.setTextColor(-8250100);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless checkData reports all required fields set.
                if(checkData()){
                    String url="/api2/task/create?";
                    String name=mTaskName.getText().toString().trim();

                    StringBuilder sb=new StringBuilder("[");

                    for(JMUser mJMUser:mAssignedList){
                        // Builds a JSON array by hand. Users with ids a and b give
                        // [{"type":"jw_n_user","id":"a"},{"type":"jw_n_user","id":"b"}] after the
                        // trailing comma is dropped.
                        sb.append("{\"type\":\"jw_n_user\",\"id\":\""+mJMUser.id+"\"},");
                    }

                    // checkData guarantees at least one assignee here, so the last character is
                    // always the trailing comma.
                    sb.deleteCharAt(sb.length()-1);
                    sb.append("]");
                    String accepts=sb.toString();

                    String stopTime="";
                    try {
                        // The date is parsed in the default time zone to milliseconds and sent as
                        // seconds. For example, 1500000000000 ms becomes "1500000000". If parsing
                        // throws, stopTime stays "".
                        long l= new SimpleDateFormat("yyyy-MM-dd").parse(mTaskStopDate).getTime();
                        stopTime=""+l/1000;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String desc=mTaskDescription.getText().toString().trim();
                    // Tags are comma separated; blank entries are skipped, so the array may be
                    // empty and the trailing comma is only removed when a tag was added.
                    String[] strs=mTaskTags.getText().toString().trim().split(",");
                    StringBuilder tagsb=new StringBuilder("[");
                    for(String s:strs){
                        if(s.trim().length()==0){
                            continue;
                        }
                        // Backslashes are doubled before quotes are escaped, so the backslashes
                        // added for quotes are not doubled again. A tag a"b becomes a\"b. Tags are
                        // not trimmed, so in "x, y" the second tag keeps its leading space.
                        String escaped=s.replace("\\","\\\\").replace("\"","\\\"");
                        tagsb.append("{\"name\":\""+escaped+"\",\"type\":\"jw_n_tag\"},");
                    }
                    if(tagsb.length()>1){
                        tagsb.deleteCharAt(tagsb.length()-1);
                    }
                    tagsb.append("]");
                    String tags=tagsb.toString();

                    // With no observers the loop adds nothing and the result is "[]".
                    sb=new StringBuilder("[");
                    for(JMUser mJMUser:mObserversList){
                        sb.append("{\"type\":\"jw_n_user\",\"id\":\""+mJMUser.id+"\"},");
                    }
                    // drop the trailing comma, if any observer was added
                    if(sb.length()>1){
                        sb.deleteCharAt(sb.length()-1);
                    }
                    sb.append("]");
                    String watcher=sb.toString();

                    // Hashtable rejects null values. Every value put here is a String built from
                    // text or a builder, and stopTime defaults to "".
                    Hashtable<String,String> params=new Hashtable<String,String>();
                    params.put("name",name);
                    params.put("accepts",accepts);
                    params.put("plan_complete_at",stopTime);
                    params.put("desc",desc);
                    params.put("tags",tags);
                    params.put("watcher",watcher);
                    // The waiting dialog is shown before the request and dismissed in both the
                    // success and the failure callback.
                    JWDialog.showDialog(CreateTaskActivity.this, 0, getResources().getString(R.string.app_waiting));
                    helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            JWDialog.dismissDialog(null);
                            Toast.makeText(getApplicationContext(), R.string.task_creator_success, Toast.LENGTH_SHORT).show();
                            // The created task's id is passed as app_id to the detail screen.
                            // finish then removes this form from the back stack.
                            JMTask task = (JMTask) data.get("JMTask");
                            Intent intent = new Intent(CreateTaskActivity.this, TaskDetailActivity.class);
                            intent.putExtra("app_id", task.id);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            JWDialog.dismissDialog(null);
                            Toast.makeText(getApplicationContext(), "REEOE", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
        ok.setActionView(v);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    // An empty result keeps the previous assignees, so the strip and the list are
                    // only changed by a non-empty selection.
                    ArrayList<JMUser> list = (ArrayList<JMUser>) data.getSerializableExtra("SelectedUsers");
                    if (list.size()>0){
                        mAssignedList = list;
                        // The avatar strip is rebuilt from scratch, one inflated view per
                        // assignee, and then the button state is rechecked.
                        mAssignedAvatar.removeAllViews();
                        for(JMUser user:mAssignedList){
                            View v=View.inflate(CreateTaskActivity.this,R.layout.task_assigned_avatar,null);
                            ImageView avatar=(ImageView)v.findViewById(R.id.avatarImage);
                            TextView name =(TextView) v.findViewById(R.id.textviewName);
                            name.setText(user.name);
                            helper.setImageToView(4, user.avatar.avatar_l, avatar, R.drawable.default_avatar);
                            mAssignedAvatar.addView(v);
                        }
                        checkData();
                    }
                }
                break;
            case OBSERVERS_SELECT_USER:
                if (resultCode == RESULT_OK) {
                    ArrayList<JMUser> list = (ArrayList<JMUser>) data.getSerializableExtra("SelectedUsers");
                    // As with assignees, an empty selection leaves the existing observers in
                    // place.
                    if(list.size()>0){
                        mObserversList=list;
                        mMemberAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 96:
                if (resultCode == RESULT_OK) {
                    // The picked value is both shown and kept for the yyyy-MM-dd parse at submit.
                    mTaskStopDate = data.getStringExtra("MailPostponedTimeMillis");
                    mTaskStopTime.setText(mTaskStopDate);
                    checkData();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Grid adapter for the observers plus two control cells; it reads the activity's
     * mObserversList and mRemoveMode directly.
     */
    public class MemberAdapter extends ArrayAdapter<JMUser> {
        public MemberAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * A fresh view is inflated for each call, and the position is stored as its tag.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater infalter = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = infalter.inflate(R.layout.chat_group_configure_avatar, null);
            ImageView iv = (ImageView) v.findViewById(R.id.avatarImage);
            TextView tv = (TextView) v.findViewById(R.id.textviewName);
            ImageView rv = (ImageView) v.findViewById(R.id.removeImage);
            v.setTag(position);

            if (position < mObserversList.size()) { //存在的用户
                JMUser user = mObserversList.get(position);
                tv.setText(user.name);
                // The remove badge shows on user cells only while remove mode is on.
                rv.setVisibility(mRemoveMode ? View.VISIBLE : View.GONE);
                JWDataHelper.shareDataHelper().setImageToView(2, user.avatar.avatar_l, iv, R.drawable.default_avatar);
            } else { //程序方加的
                if (position == mObserversList.size()) {//添加按钮
                    tv.setText(R.string.add_user);
                    iv.setImageResource(R.drawable.member_add);
                } else {  //删除按钮
                    tv.setText(R.string.remove_user);
                    iv.setImageResource(R.drawable.member_remove);
                }
                rv.setVisibility(View.GONE);
            }

            return v;
        }

        public ArrayList<JMUser> getUsers() {
            return mObserversList;
        }

        /**
         * The two extra cells are the add button and the remove-mode toggle.
         */
        public int getCount() {
            return mObserversList.size() + 2;
        }

        /**
         * Returns null for the two control cells, since they have no user behind them.
         */
        public JMUser getItem(int position) {
            return position < mObserversList.size() ? mObserversList.get(position) : null;
        }

        /**
         * All cells share one layout, so there is a single view type.
         */
        public int getViewTypeCount() {
            return 1;
        }

        public int getItemViewType(int position) {
            return 0;
        }
    }
}
