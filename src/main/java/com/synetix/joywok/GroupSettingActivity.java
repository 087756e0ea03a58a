/*
 * Shows and edits one chat group's settings, and also serves as the form for creating a new group,
 * depending on an intent flag. onCreate reads the group and the create flag, builds the toolbar
 * and views, then copies the group's members into mUserList. MemberAdapter draws a grid from
 * mUserList, and click listeners on the grid and fields change that list and the shared mJmGroup.
 * Each change is sent to the /api2/groups endpoints through JWDataHelper. The edited group, its
 * member array and any new logo bitmap go back to the caller as the activity result when the user
 * navigates back. Group deletion, leaving and creation also update the static lists in
 * GroupActivity.
 */
package com.synetix.joywok;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GroupSettingActivity extends BaseActionBarActivity {
    TextView groupName;
    TextView groupSlogan;
    ImageView groupAvatar;
    SwitchCompat groupNotification;
    TextView groupNature;
    Button groupQuit;
    TextView creatGroup;

    /**
     * Which of the four privacy/join choices is current: 1 is public with add_member 2, 2 is
     * public with 0, 3 is private with 1, 4 is private with 0. It stays 0 when the group matches
     * none of these. Set by initViews and attributeListener, and read to place the check mark in
     * the attribute dialog.
     */
    int attributeIndex;
    /**
     * Kept as a field so that attributeListener can dismiss the dialog after the user picks an
     * option.
     */
    AlertDialogPro create;
    TextView attribute1;
    TextView attribute2;
    TextView attribute3;
    TextView attribute4;

    AlertDialogPro.Builder attributeBuilder;
    MemberAdapter mMemberAdapter;
    /**
     * Toggled by the last grid cell. While true, tapping a member removes them instead of opening
     * their profile, and MemberAdapter shows remove badges.
     */
    boolean mRemoveMode = false;
    View rlAvatar;
    View llInformation;
    private JMGroup mJmGroup = null;           //保存群组资料
    private boolean isCreateGroup = false;     //判断是否是创建群组
    public static final String INTENT_EXTRA_SHOW_GROUP = "show_group";
    public static final String INTENT_EXTRA_IS_CREATE_GROUP = "is_create_group";
    public static final String INTENT_EXTRA_GROUP_HEADER = "group_header";
    public static final String INTENT_EXTRA_MESSAGE = "group_setting_message";
    public static final String MESSAGE_REMOVED = "removed";
    private ArrayList<JMUser> mUserList = new ArrayList<JMUser>();
    private Bitmap mNewHeader = null;          //新的头像bmp
    private GridView mAvatarList;
    private TextView mGroupName;
    /**
     * Both the delete and leave handlers skip removing from GroupActivity.myGroups while this is
     * -1.
     */
    private int position = -1; // the group's index in GroupActivity.myGroups; -1: unknown
    /**
     * Routes grid taps by position against mUserList. With 3 members and the two extra cells,
     * positions 0–2 are members, 3 is the add cell and 4 is the remove-mode toggle.
     */
    private AdapterView.OnItemClickListener mAvatarListItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position < mUserList.size()) {
                String jid = mUserList.get(position).id;
                // The current user is never removed, so in remove mode a tap on your own avatar
                // does nothing.
                if (mRemoveMode && !JWDataHelper.shareDataHelper().getUser().id.equals(jid))
                    removeUser(jid);
                //如果不是删除模式，在群中点击头像进入用户资料详细
                if (!mRemoveMode) {
                    Intent intent = new Intent(GroupSettingActivity.this, PersonHomeActivity.class);
                    intent.putExtra(PersonHomeActivity.UID, jid);
                    startActivity(intent);
                }
            } else if (position == mUserList.size()) {
                // The add cell opens the contact picker with the current members pre-selected. Its
                // result comes back as request code 0 in onActivityResult.
                Intent intent = new Intent(GroupSettingActivity.this, ObjectSelectActivity.class);
                intent.putExtra("SelecteMode", 2);
                intent.putExtra("SourceType", 1);
                intent.putExtra("AllowRemove", false);

                intent.putExtra("SelectedUsers", mUserList);
                intent.putExtra("Title", getResources().getString(R.string.group_add_user));
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            } else {
                // Any position past the add cell is the remove cell. The list is refreshed below
                // so the badges appear or disappear.
                mRemoveMode = mRemoveMode ? false : true;
            }
            // Runs for every branch, so a removal or a mode switch redraws the grid at once.
            mMemberAdapter.notifyDataSetChanged();
        }

    };
    /**
     * Sends the do-not-disturb flag (1 or 0) to the server and mirrors it in mJmGroup, so the
     * group returned by setResultBeforeFinish carries the new value.
     */
    private CompoundButton.OnCheckedChangeListener mGroupNotifyChangedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                String url = "/api2/groups/notice?notice_flag=1&id=" + mJmGroup.id;
                JWDataHelper.shareDataHelper().putJWData(url, null, null, null);
                mJmGroup.notice_flag = 1;
            } else {
                String url = "/api2/groups/notice?notice_flag=0&id=" + mJmGroup.id;
                JWDataHelper.shareDataHelper().putJWData(url, null, null, null);
                mJmGroup.notice_flag = 0;
            }
        }
    };

    /**
     * The logo picked while on this screen. When it is non-null during creation, the create
     * request uploads the file at imagepath with it.
     */
    private Bitmap newbit;
    /**
     * One fixed file on external storage, overwritten by every logo pick and read back as the
     * upload file.
     */
    private String imagepath = android.os.Environment.getExternalStorageDirectory() + "/interim.jpg";

    //创建群组
    private View.OnClickListener mCreateGroupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = groupName.getText().toString();
            name = name.trim();
            String tagline = groupSlogan.getText().toString();
            tagline = tagline.trim();
            // A blank name, or one equal to the "no name" placeholder, only shows a toast and
            // sends nothing.
            if (name.equals("") || name.equals(getResources().getString(R.string.chat_group_name_none))) {
                Toast.makeText(getApplicationContext(), R.string.group_name_msg, Toast.LENGTH_SHORT).show();
                return;
            } else {
                JWDialog.showDialog(GroupSettingActivity.this, getResources().getString(R.string.group_create_waiting));
                // Builds a quoted id array. For members a and b the loop yields ["a","b", and
                // deleting the last comma gives ["a","b"]. This needs at least one member, because
                // with none lastIndexOf returns -1 and deleteCharAt throws.
                StringBuilder ss = new StringBuilder();
                ss.append("[");
                for (JMUser user : mUserList) {
                    ss.append("\"" + user.id + "\",");
                }
                ss.deleteCharAt(ss.lastIndexOf(","));
                ss.append("]");
                String url = "/api2/groups/create?member_uids=" + ss.toString();
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("name", name);
                // A tagline still equal to the default placeholder text is not sent, so the group
                // is created without one.
                if (!getResources().getString(R.string.group_slogan_default).equals(tagline))
                    params.put("tagline", tagline);
                params.put("privacy", mJmGroup.privacy);
                params.put("add_member", mJmGroup.add_member + "");
                params.put("member_uids", ss.toString());

                // Both branches send the same request and handle the result the same way. The only
                // difference is that when a logo exists, the saved file is attached under the
                // "jwfile" field.
                if (newbit != null) {
                    List<String> list = new ArrayList<String>();
                    list.add(imagepath);
                    JWDataHelper.shareDataHelper().putJWData(url, params, "jwfile", list, new HttpUtil.HttpUtilListener() {

                        @Override
                        public void onProgress(int fileCount) {
                            super.onProgress(fileCount);
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            JWDialog.dismissDialog(null);
                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onProgress(double bytePercent) {
                            super.onProgress(bytePercent);
                        }

                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            JWDialog.dismissDialog(null);
                            JMGroup gro;
                            gro = (JMGroup) data.get("JMGroup");
                            Intent intent = new Intent(GroupSettingActivity.this, GroupDetailActivity3.class);
                            intent.putExtra("group", gro);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                            // The new group goes to the front of GroupActivity's list only when
                            // that screen's adapter exists. Otherwise only the detail screen
                            // opened above shows it.
                            if (GroupActivity.adapter != null) {
                                // 群组列表显示新创建的
                                GroupActivity.myGroups.add(0, gro);
                                GroupActivity.adapter.notifyDataSetChanged();
                            }
                            Toast.makeText(getApplicationContext(), R.string.group_create_success, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    JWDataHelper.shareDataHelper().putJWData(url, params, null, null, new HttpUtil.HttpUtilListener() {

                        @Override
                        public void onProgress(int fileCount) {
                            super.onProgress(fileCount);
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            JWDialog.dismissDialog(null);
                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onProgress(double bytePercent) {
                            super.onProgress(bytePercent);
                        }

                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            JWDialog.dismissDialog(null);
                            JMGroup gro;
                            gro = (JMGroup) data.get("JMGroup");
                            Intent intent = new Intent(GroupSettingActivity.this, GroupDetailActivity3.class);
                            intent.putExtra("group", gro);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                            // Same list update as in the upload branch: prepend the returned group
                            // and refresh, but only if GroupActivity has an adapter.
                            if (GroupActivity.adapter != null) {
                                // 群组列表显示新创建的
                                GroupActivity.myGroups.add(0, gro);
                                GroupActivity.adapter.notifyDataSetChanged();
                            }
                            Toast.makeText(getApplicationContext(), R.string.group_create_success, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        }
    };
    /**
     * Opens a new attribute dialog on each tap. It marks the current attributeIndex with a red
     * check, and attributeListener handles the choice.
     */
    private View.OnClickListener changeMemberListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            attributeBuilder = new AlertDialogPro.Builder(GroupSettingActivity.this);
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

            // All four drawables are cleared before one is set, so at most one option shows the
            // check.
            attribute1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            attribute2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            attribute3.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            attribute4.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if (attributeIndex == 1) {
                attribute1.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
            } else if (attributeIndex == 2) {
                attribute2.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
            } else if (attributeIndex == 3) {
                attribute3.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
            } else if (attributeIndex == 4) {
                attribute4.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
            }
            attribute1.setOnClickListener(attributeListener);
            attribute2.setOnClickListener(attributeListener);
            attribute3.setOnClickListener(attributeListener);
            attribute4.setOnClickListener(attributeListener);
        }
    };
    /**
     * One listener serves both the name and slogan fields. It records in isChangeName which field
     * was tapped, for the OK callback that runs later.
     */
    private View.OnClickListener changeNameListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String content = "";
            String title = "";
            switch (v.getId()) {
                case R.id.groupName:
                    content = mJmGroup.name;
                    title = getResources().getString(R.string.chat_group_name);
                    isChangeName = true;
                    break;
                case R.id.groupSlogan:
                    content = groupSlogan.getText().toString().trim();
                    String s = getResources().getString(R.string.group_slogan_default);
                    // A slogan still showing the default placeholder opens the editor empty
                    // instead of pre-filled with the placeholder.
                    if (content.equals(s)) {
                        content = "";
                    }
                    title = getResources().getString(R.string.group_slogan_change);
                    isChangeName = false;
                    break;
            }
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(GroupSettingActivity.this);
            builder.setTitle(title);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.chat_group_configure_name, null);
            final EditText edit = (EditText) view.findViewById(R.id.editTextName);
            edit.setText(content);
            builder.setView(view);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.menu_ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // An empty or placeholder entry changes nothing. For a name it turns the
                    // create button dark red (0xFF7D0000). A valid name sets it back to white, and
                    // an empty slogan is simply ignored.
                    if (edit.getText().toString().trim().length() <= 0 || edit.getText().toString().equals(getResources().getString(R.string.chat_group_name_none))) {
                        if (isChangeName)
                            creatGroup.setTextColor(0xFF7D0000);
                    } else {
                        String str = edit.getText().toString();
                        if (isChangeName) {
                            changeGroupName(str);
                            groupName.setText(str);
                            mJmGroup.name = str;
                            creatGroup.setTextColor(0xFFFFFFFF);
                        } else
                            changeSlogan(str);
                    }
                }
            });
            builder.show();
        }
    };
    /**
     * Shared between changeNameListener and its dialog callback. The value set when the dialog
     * opened decides which field the OK button updates.
     */
    private boolean isChangeName;
    /**
     * Maps the tapped option to privacy and add_member using the same table that initViews reads,
     * so the two must stay in step. An unknown view id keeps the group's current values.
     */
    private View.OnClickListener attributeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int item = mJmGroup.add_member;
            String att = mJmGroup.privacy;
            switch (v.getId()) {
                case R.id.attribute1:
                    attributeIndex = 1;
                    att = "public";
                    item = 2;
                    break;
                case R.id.attribute2:
                    attributeIndex = 2;
                    att = "public";
                    item = 0;
                    break;
                case R.id.attribute3:
                    attributeIndex = 3;
                    att = "private";
                    item = 1;
                    break;
                case R.id.attribute4:
                    attributeIndex = 4;
                    att = "private";
                    item = 0;
                    break;
            }
            mJmGroup.privacy = att;
            mJmGroup.add_member = item;
            // The create field must already hold the dialog opened by changeMemberListener. That
            // listener is the only place that attaches this one.
            create.dismiss();
            // The label copies the option's own text, so it matches what initViews would show for
            // the same attributeIndex.
            groupNature.setText(((TextView) v).getText().toString());
            String url = "/api2/groups/update?id=" + mJmGroup.id + "&add_member=" + item + "&privacy=" + att;
            JWDataHelper.shareDataHelper().putJWData(url, null, null, null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_configure);

        Intent intent = getIntent();
        // Both extras are read before initToolBar and initViews, because those use isCreateGroup
        // and mJmGroup.
        isCreateGroup = intent.getBooleanExtra(INTENT_EXTRA_IS_CREATE_GROUP, false);
        mJmGroup = (JMGroup) intent.getSerializableExtra(INTENT_EXTRA_SHOW_GROUP);
        initToolBar();
        initViews();

        // MemberAdapter counts and reads mUserList itself rather than ArrayAdapter's internal
        // list. Filling the list after the adapter is attached is enough before the grid's first
        // layout.
        setData();
    }


    /**
     * Copies the current mUserList into mJmGroup.members. It returns that group and the new header
     * bitmap, which may be null, with RESULT_OK. Both back paths call it before finishing.
     */
    private void setResultBeforeFinish() {
        Intent intent = new Intent();
        JMUser[] users = new JMUser[mUserList.size()];
        for (int i = 0; i < mUserList.size(); i++) {
            users[i] = mUserList.get(i);
        }
        mJmGroup.members = users;//用当前成员列表更新群信息中的成员数组
        intent.putExtra(INTENT_EXTRA_SHOW_GROUP, mJmGroup);//此处传递的是在GroupSettingActivity跟新的群组信息
        intent.putExtra(INTENT_EXTRA_GROUP_HEADER, mNewHeader);
        setResult(RESULT_OK, intent);
    }

    @Override
    public void onBackPressed() {
        setResultBeforeFinish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }

    /**
     * 判断是否作为群管理员
     */
    public boolean isAdmin() {
        //判断自己是否在id列表中
        if (mJmGroup != null && mJmGroup.admin != null && mJmGroup.admin.length > 0) {
            // With a non-empty admin array, only a listed id counts as admin. An empty array
            // always gives false.
            for (JMUser u : mJmGroup.admin) {
                if (JWDataHelper.shareDataHelper().getUser().id.equals(u.id))//判断id和当前用户是否匹配
                    return true;
            }
        } else if (mJmGroup.admin == null) {
            // With no admin array at all, the creator is treated as the admin.
            if (JWDataHelper.shareDataHelper().getUser().id.equals(mJmGroup.creator.id))
                return true;
        }
        return false;
    }

    /**
     * True only when the current user's id equals the creator's id. A missing group or creator
     * gives false.
     */
    private boolean isCreator() {
        if (mJmGroup != null && mJmGroup.creator != null) {
            if (JWDataHelper.shareDataHelper().getUser().id.equals(mJmGroup.creator.id))
                return true;
        }
        return false;
    }

    private void setData() {
        // The list is cleared first, so calling this again does not duplicate members. A group
        // without members leaves it empty.
        mUserList.clear();
        if (mJmGroup != null && mJmGroup.members != null) {
            for (JMUser u : mJmGroup.members)
                mUserList.add(u);
        }
    }

    private void initToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_mucconfig);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // 左边添加返回键
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // The title depends on isCreateGroup, which is why onCreate reads the extras before this
        // runs.
        if (isCreateGroup)
            toolbar.setTitle(getResources().getString(R.string.new_group));
        else
            toolbar.setTitle(getResources().getString(R.string.group_detail_msg));
        // The toolbar's up arrow sets the same result as the hardware back key before finishing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResultBeforeFinish();
                finish();
            }
        });
    }

    private void initViews() {
        groupName = (TextView) findViewById(R.id.groupName);
        groupSlogan = (TextView) findViewById(R.id.groupSlogan);
        rlAvatar = findViewById(R.id.rl_avatar);
        groupAvatar = (ImageView) findViewById(R.id.groupAvatar);
        groupNotification = (SwitchCompat) findViewById(R.id.switchNotification);
        groupNature = (TextView) findViewById(R.id.groupNature);
        groupQuit = (Button) findViewById(R.id.buttonQuit);
        llInformation = findViewById(R.id.ll_information);

        // For a group with type 1, the quit button and the slogan row are hidden.
        if (mJmGroup.type == 1) {
            groupQuit.setVisibility(View.GONE);
            findViewById(R.id.layout_slogan).setVisibility(View.GONE);
        }

        creatGroup = (TextView) findViewById(R.id.create_group);

        // Creation mode hides the information block and shows the create button. It then falls
        // into the editing branch below, because isCreateGroup also passes that test.
        if (isCreateGroup) {//创建新群时
            initForType1_createGroup();
        }

        // Creators, admins and the create form get editable fields and a delete button. Everyone
        // else gets only the leave button.
        if (isCreateGroup || isAdmin() || isCreator()) {
            initForType1_createGroup_or_iAmCreator();
        } else {
            initForTypeNot1_and_notCreator();
        }
        //设置消息免打扰
        if (mJmGroup.notice_flag == 1) {
            groupNotification.setChecked(true);
        } else {
            groupNotification.setChecked(false);
        }
        groupNotification.setOnCheckedChangeListener(mGroupNotifyChangedListener);

        // An empty or missing name or tagline leaves the layout's own default text in place.
        if (mJmGroup.name != null && !"".equals(mJmGroup.name)) {
            groupName.setText(mJmGroup.name);
        }
        if (mJmGroup.tagline != null && !"".equals(mJmGroup.tagline)) {
            groupSlogan.setText(mJmGroup.tagline);
        }

        // A logo picked on this screen takes priority over loading the group's stored logo.
        if (newbit == null) {
            JWDataHelper.shareDataHelper().setImageToView(2, mJmGroup.logo, groupAvatar, R.drawable.default_avatar);
        } else {
            groupAvatar.setImageBitmap(newbit);
        }
        String s = "";
        // Sets the label and attributeIndex from privacy and add_member, using the same four pairs
        // as attributeListener. Any other pair leaves the label empty and the index at 0.
        if ("public".equals(mJmGroup.privacy)) {
            if (mJmGroup.add_member == 2) {
                s = getResources().getString(R.string.group_public_msg1);
                attributeIndex = 1;
            } else if (mJmGroup.add_member == 0) {
                s = getResources().getString(R.string.group_public_msg2);
                attributeIndex = 2;
            }
        } else {
            if (mJmGroup.add_member == 1) {
                s = getResources().getString(R.string.group_private_msg1);
                attributeIndex = 3;
            } else if (mJmGroup.add_member == 0) {
                s = getResources().getString(R.string.group_private_msg2);
                attributeIndex = 4;
            }
        }
        groupNature.setText(s);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        mAvatarList = (GridView) findViewById(R.id.avatarList);
        //每个图标的宽度为 80dp, 要换成 px
        int columnWidth = (int) (dm.density * 80);
        int columnCount = dm.widthPixels / columnWidth;
        mAvatarList.setColumnWidth(columnWidth);
        mAvatarList.setNumColumns(columnCount);
        // The layout id passed here does not affect drawing, because getView inflates
        // chat_group_configure_avatar itself.
        mMemberAdapter = new MemberAdapter(this, android.R.layout.simple_list_item_multiple_choice);
        mAvatarList.setAdapter(mMemberAdapter);

        mGroupName = (TextView) findViewById(R.id.groupName);
        mAvatarList.setOnItemClickListener(mAvatarListItemListener);
    }

    /**
     * Used only for the create form: it shows the create button and its row and hides the
     * information section.
     */
    private void initForType1_createGroup() {
        llInformation.setVisibility(View.GONE);
        creatGroup.setVisibility(View.VISIBLE);
        creatGroup.setOnClickListener(mCreateGroupListener);
        findViewById(R.id.rl_creat_group).setVisibility(View.VISIBLE);
    }

    private void initForType1_createGroup_or_iAmCreator() {
        if (isCreateGroup) {
            // While creating, there is no group to delete yet, so the button is hidden. For
            // creators and admins, it becomes a delete button.
            groupQuit.setVisibility(View.GONE);
        }
        groupQuit.setText(R.string.group_delete);//groupQuit这里可删除群组
        groupQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialogPro.Builder(GroupSettingActivity.this).setTitle(R.string.group_delete)
                        .setMessage(R.string.group_delete_msg).setPositiveButton(R.string.chat_delete_item, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(getApplicationContext(), R.string.group_delete_waiting, Toast.LENGTH_SHORT).show();
                        // The group is removed from GroupActivity.myGroups straight after the
                        // request is sent, without waiting for its result. The result callbacks
                        // only show a toast and, on success, close this screen.
                        String url = "/api2/groups/remove?id=" + mJmGroup.id;
                        JWDataHelper.shareDataHelper().getJWData(GroupSettingActivity.this, url, new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {
                                Toast.makeText(getApplicationContext(), R.string.group_delete_success, Toast.LENGTH_SHORT).show();
                                super.onSuccessJson(data);
                                backToGroupActivityAndRefresh();
                            }

                            @Override
                            public void onFail() {
                                Toast.makeText(getApplicationContext(), R.string.group_delete_error, Toast.LENGTH_SHORT).show();
                                super.onFail();
                            }
                        });
                        if (GroupActivity.adapter != null) {
                            if (position != -1) {
                                GroupActivity.myGroups.remove(position);
                            }
                            GroupActivity.adapter.notifyDataSetChanged();
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });

        // Name, slogan, avatar and privacy become editable only through this setup path.
        groupName.setOnClickListener(changeNameListener);
        groupSlogan.setOnClickListener(changeNameListener);

        rlAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picked picture comes back as request code 6 in onActivityResult.
                Intent intent = new Intent(GroupSettingActivity.this, SelectPicActivity.class);
                intent.putExtra("type", 6);
                startActivityForResult(intent, 6);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        groupNature.setOnClickListener(changeMemberListener);
    }

    /**
     * Signals the caller with MESSAGE_REMOVED instead of the edited group, then finishes. It is
     * used after both delete and leave succeed.
     */
    private void backToGroupActivityAndRefresh() {
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_MESSAGE, MESSAGE_REMOVED);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The update URL repeats the current add_member and privacy values along with the new name in
     * the body. Callers update groupName and mJmGroup.name themselves.
     */
    public void changeGroupName(String name) {
        String url = "/api2/groups/update?id=" + mJmGroup.id + "&add_member=" + mJmGroup.add_member + "&privacy=" + mJmGroup.privacy;
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("name", name);
        JWDataHelper.shareDataHelper().putJWData(url, params, null, null);
    }

    /**
     * Unlike changeGroupName, this also updates the slogan field and mJmGroup.tagline itself,
     * without waiting for the server.
     */
    public void changeSlogan(String str) {
        String url = "/api2/groups/update?id=" + mJmGroup.id + "&add_member=" + mJmGroup.add_member + "&privacy=" + mJmGroup.privacy;
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("tagline", str);
        JWDataHelper.shareDataHelper().putJWData(url, params, null, null);
        groupSlogan.setText(str);
        mJmGroup.tagline = str;
    }

    /**
     * The local state changes as soon as the request is sent. The group is marked not joined, its
     * member count drops by one, and it moves to otherGroups.
     */
    private void initForTypeNot1_and_notCreator() {
        groupQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "/api2/groups/leave?id=" + mJmGroup.id;
                JWDataHelper.shareDataHelper().getJWData(GroupSettingActivity.this, url, new HttpUtil.HttpUtilListener() {
                    @Override
                    public void onSuccessJson(Hashtable<String, Object> data) {
                        super.onSuccessJson(data);
                        Toast.makeText(getApplicationContext(), R.string.group_quit_success, Toast.LENGTH_SHORT).show();
                        backToGroupActivityAndRefresh();
                    }

                    @Override
                    public void onFail() {
                        Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
                        super.onFail();
                    }
                });
                mJmGroup.join_flag = 0;
                mJmGroup.members_num--;
                GroupActivity.otherGroups.add(mJmGroup);
                if (position != -1) {
                    GroupActivity.myGroups.remove(position);
                }
                if (GroupActivity.adapter != null) {
                    GroupActivity.adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Builds a new list without every entry that has this id, and swaps it into mUserList, which
     * the adapter reads directly. The server is only called for an existing group, because during
     * creation the list is just the pending member set.
     */
    private void removeUser(String jid) {
        ArrayList<JMUser> list = new ArrayList<JMUser>();
        for (JMUser user : mUserList) {
            if (!user.id.equals(jid))
                list.add(user);//保留除被移除成员以外的其他成员
        }
        mUserList = list;
        mMemberAdapter.notifyDataSetChanged();

        String url = "/api2/groups/removemember?";
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (!isCreateGroup) {
            params.put("id", mJmGroup.id);
            params.put("uid", jid);
            JWDataHelper.shareDataHelper().putJWData(url, params, null, null, new HttpUtil.HttpUtilListener() {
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
     * Appends the picked users without checking for ids already in mUserList. It builds the same
     * quoted id array as the create request. The caller passes at least one user, so the comma
     * deletion has one to remove.
     */
    public void addUsers(List<JMUser> users) {
        String url = "/api2/groups/addmember?";
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (!isCreateGroup)
            params.put("id", mJmGroup.id);
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        for (JMUser u : users) {
            builder.append("\"" + u.id + "\",");
            mUserList.add(u);
        }
        mMemberAdapter.notifyDataSetChanged();
        builder.deleteCharAt(builder.lastIndexOf(","));
        builder.append("]");
        params.put("uids", builder.toString());
        // During creation, the added users only go into mUserList and are sent later with the
        // create request.
        if (!isCreateGroup) {
            JWDataHelper.shareDataHelper().putJWData(url, params, null, null, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    JWDialog.dismissDialog(null);
                    Toast.makeText(getApplicationContext(), R.string.group_add_success, Toast.LENGTH_SHORT).show();
                    // On success, type becomes 0 and GroupActivity.loadDada is set.
                    mJmGroup.type = 0;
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

    private void initStyle() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the member picker from the grid's add cell, and request 6 is the logo
        // picker from the avatar row.
        switch (requestCode) {
            case 0: {
                if (resultCode == RESULT_OK) {
                    ArrayList<JMUser> users = (ArrayList<JMUser>) data.getSerializableExtra("SelectedUsers");
                    // The size check keeps addUsers from being called with an empty list.
                    if (users.size() > 0) {
                        addUsers(users);
                    }
                }
            }
            break;
            case 6:
                if (resultCode == RESULT_OK) {
                    final String picPath = data.getStringExtra("photo_path");//获取选择到的群组头像路径
                    // Decodes the picked file for mNewHeader, which setResultBeforeFinish returns
                    // to the caller.
                    mNewHeader = BitmapFactory.decodeFile(picPath);
                    uploadImage(picPath);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Takes the bitmap from ImagePickerActivity.bitmap and saves it to imagepath. While creating,
     * it only shows it as a preview, and the create request uploads the file. Otherwise it uploads
     * the file right away under "jwfile".
     */
    public void uploadImage(String path) {
        String url = "/api2/groups/updatelogo?id=" + mJmGroup.id;
        newbit = ImagePickerActivity.bitmap;
        DataEditActivity.saveBitmapToSDCard(newbit, imagepath);
        if (isCreateGroup) {
            groupAvatar.setImageBitmap(newbit);
        } else {
            JWDialog.showDialog(GroupSettingActivity.this, 0 , getResources().getString(R.string.group_logo_seting));
            List<String> list = new ArrayList<String>();
            list.add(imagepath);
            JWDataHelper.shareDataHelper().putJWData(url, null, "jwfile", list, new HttpUtil.HttpUtilListener() {

                @Override
                public void onProgress(int fileCount) {
                    super.onProgress(fileCount);
                }

                @Override
                public void onFail() {
                    super.onFail();
                    JWDialog.dismissDialog(null);
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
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
                    // The avatar view changes only after the upload succeeds. After that, an
                    // update request is sent with the group's current add_member and privacy
                    // values.
                    groupAvatar.setImageBitmap(newbit);
                    String url = "/api2/groups/update?id=" + mJmGroup.id + "&add_member=" + mJmGroup.add_member + "&privacy=" + mJmGroup.privacy;
                    JWDataHelper.shareDataHelper().putJWData(url, null, null, null);
                }
            });
        }


    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Shows the members plus, for creators and admins, two extra cells for add and remove mode.
     * Counts and items come from mUserList rather than ArrayAdapter's own storage.
     */
    public class MemberAdapter extends ArrayAdapter<JMUser> {

        public MemberAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JMUser user = getItem(position);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.chat_group_configure_avatar, null);
            }

            ImageView iv = (ImageView) convertView.findViewById(R.id.avatarImage);
            TextView tv = (TextView) convertView.findViewById(R.id.textviewName);
            ImageView rv = (ImageView) convertView.findViewById(R.id.removeImage);
            rv.setVisibility(View.GONE);
            if (user != null) {
                tv.setText(user.name);
                // Type 0 marks the add and remove cells, which use a local drawable. Type 1 marks
                // real members, whose avatar is loaded by URL.
                if (user.getType_enum() == 0) {
                    iv.setImageResource(user.local_drawable);
                } else {
                    // In remove mode, a badge appears on every member except the current user,
                    // matching the rule in the grid click listener.
                    if (mRemoveMode && !user.id.equalsIgnoreCase(JWDataHelper.shareDataHelper().getUser().id)) {
                        rv.setVisibility(View.VISIBLE);
                    }
                    JWDataHelper.shareDataHelper().setImageToView(2, user.avatar.avatar_l, iv, R.drawable.default_avatar);
                }
            } else {
                tv.setText("");
                iv.setImageResource(R.drawable.default_avatar);
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // The two extra cells exist only while creating or when the current user is an admin
            // and the group has a creator. Other users see members only, so no add or remove cell
            // can be tapped.
            if (isCreateGroup || (mJmGroup.creator != null && isAdmin()) ) {//是创建群时或者为管理员时
                return  mUserList.size() + 2;//添加最后面的领人和踢人按钮
            }
            return mUserList.size();
        }

        @Override
        public JMUser getItem(int position) {
            // A member position returns the shared JMUser from mUserList after setting its type to
            // 1. A position equal to the size returns a new add cell, and any position after that
            // returns a remove cell.
            JMUser user = new JMUser();
            user.setType_enum(0);
            if (position < mUserList.size()) {
                user = mUserList.get(position);
                user.setType_enum(1);
            } else if (position == mUserList.size()) {
                user.setType_enum(0);
                user.name = getResources().getString(R.string.add_user);
                user.local_drawable = R.drawable.member_add;
            } else {
                user.name = getResources().getString(R.string.remove_user);
                user.local_drawable = R.drawable.member_remove;
            }
            return user;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }


}
