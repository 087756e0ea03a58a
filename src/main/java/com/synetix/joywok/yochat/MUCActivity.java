/*
 * Runs the group chat screen for one XMPP multi-user chat room, on top of the base ChatActivity.
 * onCreate reads the space-separated member JIDs kept in the contact's "ContactAvatar" value, sets
 * the title and builds a hidden settings panel. When the XMPP service connects, initRoom joins the
 * room on a worker thread, reloads the owners as the member list and reads the room name and
 * creator id from the configuration form. Rename, add, remove and quit each send a room message
 * carrying a StatusExtension, store it locally, then update mMemberList on the UI thread, and
 * memberListToContact writes the list back into mContact. onDestroy saves mContact to the
 * database.
 */
package com.synetix.joywok.yochat;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDBHelper;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchChatMessage;
import com.synetix.joywok.Toast;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.XmppBindHelper;
import com.synetix.joywok.xmpp.XmppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * Group chat variant of ChatActivity; mMemberList, mContact, hasGroupName and isMyGroup are shared
 * between the UI thread and the worker threads started by initRoom, changeGroupName, removeUser
 * and addUsers.
 */
public class MUCActivity extends ChatActivity {
    /**
     * Result extra set to true when the user has left the group and the screen finishes.
     */
    public static final String QUIT_MUC = "QuidMUC";
    /**
     * Result extra carrying the new group name after a successful rename.
     */
    public static final String MUC_NAME = "MUCName";
    /**
     * Set by initRoom once the service is connected; every room operation below goes through it.
     */
    private MultiUserChat mRoom;

    /**
     * Room configuration form loaded in initRoom; changeGroupName builds its answer form from it.
     */
    private Form mForm;
    /**
     * Member JIDs in grid order; adapter positions below its size index straight into it, and the
     * add and remove cells come right after its end.
     */
    private ArrayList<String> mMemberList;

    private GridView mAvatarList;
    private TextView mGroupName;
    private SwitchCompat mReceiveNotify;

    /**
     * When false, memberListToContact replaces ContactName with the first member names; when true,
     * that name is kept and shown in the settings panel.
     */
    private boolean hasGroupName = false;
    /**
     * True when the room description equals the current user's id; it adds the remove cell to the
     * grid, makes the name text clickable for renaming and hides the quit button.
     */
    private boolean isMyGroup = false;

    /**
     * Set in onDestroy so a late room load does not post a title update.
     */
    private boolean isDestroy = false;

    /**
     * initRoom runs on each connect callback, so the room is joined and reloaded whenever the
     * service connects.
     */
    XmppBindHelper.ServiceConnectListener mServiceConnectListener = new XmppBindHelper.ServiceConnectListener() {

        @Override
        public void onConnected() {
            initRoom();
        }

        @Override
        public void onDisconnected() {
        }

    };

    /**
     * Both flags are read and written only inside synchronized(handler): isInitRoom marks that the
     * room load has finished, isOpenConfig marks a settings request made before that.
     */
    private boolean isInitRoom = false;
    private boolean isOpenConfig = false;
    /**
     * Created on the UI thread, so handleMessage runs there; message 10 is the one initRoom sends
     * when settings were requested while the room was still loading.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10) {
                JWDialog.dismissDialog(null);
                showConfigure();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Group chat offers neither video nor voice input in the editor.
        mChatEditor.enableVideo(false);
        mChatEditor.enableVoice(false);

        // The stored value is a single-space-separated JID list, e.g. "j1 j2 j3" gives three
        // members and a title formatted with 3; an empty value splits to one empty entry, so the
        // plain group title is used.
        String memberList = mContact.getAsString("ContactAvatar");
        mMemberList = new ArrayList<String>(Arrays.asList(memberList.split(" ")));
        if (mMemberList.size() > 1) {
            String s = getResources().getString(R.string.chat_group_chat_title);
            s = String.format(s, mMemberList.size());
            setTitle(s);
        } else {
            setTitle(R.string.chat_group_chat);
        }

        // Until the room form supplies a real name, the contact is shown under mDefaultName.
        hasGroupName = true;
        mContact.put("ContactName", mDefaultName);
        mShowUserName = true;
        // Builds the settings panel before any room data exists; it stays invisible until
        // showConfigure.
        initConfigure();

        // Room work waits for the XMPP service; initRoom is triggered from the connect callback.
        mXmppBindHelper.setConnectListener(mServiceConnectListener);
    }

    /**
     * Toggled by the remove cell; while on, tapping a member removes them instead of opening their
     * profile and remove icons are drawn; the back key turns it off.
     */
    boolean mRemoveMode = false;

    /**
     * Loads the room state off the UI thread; after it finishes, whether or not it failed, it
     * marks the room as loaded and opens the settings panel if the user asked for it meanwhile.
     */
    public void initRoom() {
        // The room handle is created synchronously so later operations can use it even before the
        // join below completes.
        mRoom = getXmppBindHelper().getMultiUserChat(mCurrentJID);
        Lg.i("Room--->" + mCurrentJID);
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // Joins under the current user's id as nickname; this is a blocking network
                    // call, which is why the whole load runs on a worker thread.
                    mRoom.join(JWDataHelper.shareDataHelper().getUser().id);

                    // Members are taken from the owner list; addUsers grants ownership to everyone
                    // it adds, so this list covers all members added through this screen. The
                    // member grid reads mMemberList, so it changes on the UI thread only.
                    final List<Affiliate> userList = mRoom.getOwners();
                    // Runnables posted from this thread run on the UI thread in posting order, so
                    // the title and memberListToContact below already see the refreshed list.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMemberList.clear();
                            for (Affiliate af : userList) {
                                mMemberList.add(af.getJid());
                            }
                        }
                    });

                    // The room name is the first value of the roomname field; an empty or missing
                    // value falls back to a title built from the owners, and hasGroupName is set
                    // only when some non-empty name is found.
                    mForm = mRoom.getConfigurationForm();
                    FormField field = mForm.getField("muc#roomconfig_roomname");
                    List<String> values = field.getValues();
                    String name = "";
                    if (values.size() > 0) {
                        name = values.get(0);
                    }
                    if (!name.equalsIgnoreCase("")) {
                        hasGroupName = true;
                        mContact.put("ContactName", name);
                    } else {
                        String title = JWChatTool.ownersTitle(userList);
                        if (title.length() > 0) {
                            hasGroupName = true;
                            mContact.put("ContactName", title);
                        }
                    }

                    // Skipped once the activity is destroying, since the title would belong to a
                    // finished screen.
                    if (!isDestroy) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String s = getResources().getString(R.string.chat_group_chat_title);
                                s = String.format(s, mMemberList.size());
                                setTitle(s);
                            }
                        });
                    }


                    // Rewrites ContactAvatar from the reloaded list so the stored contact matches
                    // the room.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            memberListToContact();
                        }
                    });

                    // The room description holds the creator's user id; only an exact match with
                    // the current user makes this user the group owner for this screen.
                    field = mForm.getField("muc#roomconfig_roomdesc");
                    values = field.getValues();
                    if (values.size() > 0) {
                        String ownerUID = values.get(0);
                        if (ownerUID.equals(JWDataHelper.shareDataHelper().getUser().id)) {
                            isMyGroup = true;
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the load is only logged; the flag below is still set so the
                    // settings panel can open with whatever was loaded.
                    e.printStackTrace();
                }

                // Shares the lock with onOptionsItemSelected: either the menu sees isInitRoom true
                // and opens the panel itself, or this block sees isOpenConfig and posts message
                // 10, so a request made during loading is not lost.
                synchronized (handler) {
                    isInitRoom = true;
                    if (isOpenConfig) {
                        isOpenConfig = false;
                        handler.sendEmptyMessage(10);

                    }
                }
            }
        };
        t.start();
    }


    ViewGroup mConfigureView;

    /**
     * Opens a name dialog prefilled with the current name when one exists; an input that is blank
     * after trimming is ignored, otherwise the untrimmed text goes to changeGroupName.
     */
    private View.OnClickListener changeNameListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(MUCActivity.this);
            builder.setTitle(R.string.chat_group_name);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.chat_group_configure_name, null);
            final EditText edit = (EditText) view.findViewById(R.id.editTextName);
            if (hasGroupName) {
                edit.setText(mContact.getAsString("ContactName"));
            }
            builder.setView(view);
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (edit.getText().toString().trim().length() > 0) {
                        changeGroupName(edit.getText().toString());
                    }
                }
            });
            builder.show();

        }
    };
    RelativeLayout mRootView;
    Button button;

    /**
     * GridView that can expand to its full content height when its layout height is wrap_content.
     */
    public static class WrapContentGridView extends GridView {
        public WrapContentGridView(Context context) {
            super(context);
        }

        public WrapContentGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public WrapContentGridView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        // With wrap_content, measure all rows so the grid shows at full height
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int expandSpec = heightMeasureSpec;
            if (this.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, because its
                // top two bits store the mode; AT_MOST with it lets the grid measure every row.
                expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                        MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, expandSpec);
        }
    }


    /**
     * The ArrayAdapter's own item list is not used; count and items come from mMemberList and
     * isMyGroup, so notifyDataSetChanged is enough after the list changes.
     */
    public class MemberAdapter extends ArrayAdapter<JMUser> {

        /**
         * A single layout serves members and the add and remove cells, so one view type lets
         * convertView be reused for any position.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public MemberAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getItem never returns null for the add and remove cells, but a member lookup can
            // give null, which the else branch below draws as a blank cell.
            JMUser user = getItem(position);

            if (null == convertView) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.chat_group_configure_avatar, null);
            }

            ImageView iv = (ImageView) convertView.findViewById(R.id.avatarImage);
            TextView tv = (TextView) convertView.findViewById(R.id.textviewName);
            ImageView rv = (ImageView) convertView.findViewById(R.id.removeImage);
            // Reset on every bind because recycled views may still show the icon from an earlier
            // member.
            rv.setVisibility(View.GONE);

            if (null != user) {
                tv.setText(user.name);
                // The add and remove cells are the only items built with a null id and type 0, so
                // they show a local drawable; members show their avatar, with a remove icon in
                // remove mode except on the current user's own entry.
                if (null == user.id && user.getType_enum() == 0) {
                    iv.setImageResource(user.local_drawable);
                } else {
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

        /**
         * Turns each member JID into a user object; the list is passed to the selector as the
         * already selected users.
         */
        public ArrayList<JMUser> getUsers() {
            ArrayList<JMUser> users = new ArrayList<JMUser>();
            for (String jid : mMemberList) {
                JMUser user = JWChatTool.getChatUser(jid);
                users.add(user);
            }
            return users;
        }

        // Members plus an "add" cell, and a "remove" cell for the group owner
        @Override
        public int getCount() {
            // Example: three members in an owned group give five cells, positions 0 to 2 are
            // members, 3 is add and 4 is remove; a non-owner sees four cells with no remove cell.
            if (isMyGroup) {
                return mMemberList.size() + 2;
            } else {
                return mMemberList.size() + 1;
            }

        }

        @Override
        public JMUser getItem(int position) {
            // The default object has type 0 and no id, which getView uses to recognise the add and
            // remove cells.
            JMUser user = new JMUser();
            user.setType_enum(0);
            if (position < mMemberList.size()) {
                String jid = mMemberList.get(position);
                user = JWChatTool.getChatUser(jid);
            } else if (position == mMemberList.size()) {
                user.setType_enum(0);
                user.name = getResources().getString(R.string.add_user);
                user.local_drawable = R.drawable.member_add;
            } else {
                user.name = getResources().getString(R.string.remove_user);
                user.local_drawable = R.drawable.member_remove;
            }
            return user;
        }
    }

    ;

    MemberAdapter mMemberAdapter;

    /**
     * Wires the settings panel once; it starts invisible and showConfigure fills the parts that
     * depend on loaded room data.
     */
    public void initConfigure() {
        mRootView = (RelativeLayout) findViewById(R.id.root_layout);
        mConfigureView = (ViewGroup) findViewById(R.id.layout_configure);
        mConfigureView.setVisibility(View.INVISIBLE);

        mAvatarList = (GridView) mConfigureView.findViewById(R.id.avatarList);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Columns are 80dp wide and as many as fit the screen width, e.g. density 2 and 720 pixels
        // give 160-pixel columns and 4 per row.
        int w = (int) (80 * dm.density);
        int n = dm.widthPixels / w;
        mAvatarList.setColumnWidth(w);
        mAvatarList.setNumColumns(n);
        // The layout resource is not used, since getView inflates its own cell layout.
        mMemberAdapter = new MemberAdapter(this, android.R.layout.simple_list_item_multiple_choice);
        mAvatarList.setAdapter(mMemberAdapter);
        mAvatarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow getCount: a member opens a profile or, in remove mode, removes
                // that member, but never the current user (compared on the user part of the JID);
                // the add cell opens the selector, and the remove cell toggles remove mode.
                if (position < mMemberList.size()) {
                    String jid = mMemberList.get(position);
                    if (mRemoveMode) {
                        if (!JWDataHelper.shareDataHelper().getUser().id.equalsIgnoreCase(JWChatTool.getUserFromJID(jid))) {
                            removeUser(jid, false);
                        }
                    } else {
                        Intent intent = new Intent(MUCActivity.this, PersonHomeActivity.class);
                        // Profiles take a user id, so anything from "@" on is cut, e.g. "u1@host"
                        // becomes "u1".
                        String uid = jid;
                        if (uid.contains("@")) {
                            int index = uid.indexOf("@");
                            uid = uid.substring(0, index);
                        }
                        intent.putExtra(PersonHomeActivity.UID, uid);

                        startActivity(intent);
                    }
                } else if (position == mMemberList.size()) {
                    // Opens the user picker with the current members preselected; its result comes
                    // back to onActivityResult under ADD_USERS.
                    Intent intent = new Intent(MUCActivity.this, ObjectSelectActivity.class);

                    intent.putExtra("SelecteMode", 2);
                    intent.putExtra("SourceType", 1);
                    intent.putExtra("AllowRemove", false);
                    intent.putExtra("SelectedUsers", mMemberAdapter.getUsers());
                    intent.putExtra("Title", getResources().getString(R.string.group_add_user));
                    startActivityForResult(intent, ADD_USERS);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    mRemoveMode = mRemoveMode ? false : true;
                }
                // Runs for every click so the remove icons follow mRemoveMode right away.
                mMemberAdapter.notifyDataSetChanged();
            }
        });

        Toolbar configToolbar = (Toolbar) mConfigureView.findViewById(R.id.toolbar_actionbar);
        configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        configToolbar.setTitle(getResources().getString(R.string.chat_detail_group));
        configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeConfigure();
            }
        });

        mGroupName = (TextView) mConfigureView.findViewById(R.id.groupName);

        View clearView = mConfigureView.findViewById(R.id.textViewClear);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes the stored messages of this room only; the room and its members are
                // untouched.
                JWDBHelper.shareDBHelper().clearMessage(mCurrentJID);
                Toast.makeText(MUCActivity.this, R.string.chat_clear_message, Toast.LENGTH_LONG).show();
            }
        });

        // Leaving the group; showConfigure hides this button for the owner.
        button = (Button) mConfigureView.findViewById(R.id.buttonQuit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSelf();
            }
        });

        SwitchCompat mSwitchShowName = (SwitchCompat) mConfigureView.findViewById(R.id.switchShowName);
        // The show-names choice is stored per room under the JID plus "showName", default true,
        // and overrides the true set in onCreate; changing it redraws the chat list from the base
        // class.
        final String key = mCurrentJID + "showName";
        mShowUserName = Preferences.getBoolean(key, true);
        mSwitchShowName.setChecked(mShowUserName);
        mSwitchShowName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.saveBoolean(key, isChecked);
                mShowUserName = isChecked;
                mAdapter.notifyDataSetChanged();
            }
        });

        // A successful search result closes the settings panel in onActivityResult.
        mConfigureView.findViewById(R.id.search_chat_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MUCActivity.this, SearchChatMessage.class);
                intent.putExtra("BareJID", mCurrentJID);
                startActivityForResult(intent, SEARCH_MESSAGE);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Set before anything else so a room load still running skips its title update.
        this.isDestroy = true;


        // Saves the JID, member list and name, which initRoom, memberListToContact, addUsers,
        // removeUser and changeGroupName may have changed in mContact.
        ContentValues c = new ContentValues();
        c.put("BareJID", mContact.getAsString("BareJID"));
        c.put("ContactAvatar", mContact.getAsString("ContactAvatar"));
        c.put("ContactName", mContact.getAsString("ContactName"));
        JWDBHelper.shareDBHelper().updateContactInfo(c, false);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chat_muc, menu);
        return true;
    }

    /**
     * The settings item opens the panel at once when the room is loaded; otherwise it records the
     * request and shows a waiting dialog that the handler dismisses when loading ends.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_person: {
                synchronized (handler) {
                    if (isInitRoom) {
                        showConfigure();
                    } else {
                        isOpenConfig = true;
                        JWDialog.showDialog(MUCActivity.this, 0, getResources().getString(R.string.app_waiting));
                    }
                }
                break;
            }
            // After confirmation it starts the group voice call screen, passing the room JID as
            // the call's room name.
            case R.id.action_callphone:
                new AlertDialogPro.Builder(MUCActivity.this)
                        .setMessage(R.string.group_voice_start)
                        .setPositiveButton(R.string.login_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        Intent intent = new Intent(getApplicationContext(), VoiceGroupChatActivity.class);
                                        intent.putExtra("org.appspot.apprtc.ROOMNAME", mCurrentJID);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                                    }
                                }
                        )
                        .setNegativeButton(getResources().getString(R.string.cancel), null)
                        .show();


                break;
            case android.R.id.home:
                finish();
                break;
            default:

                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Back first leaves remove mode, then closes the settings panel, and only then falls through
     * to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            if (mShowConfigure && mRemoveMode) {
                mRemoveMode = false;
                mMemberAdapter.notifyDataSetChanged();
                return true;
            } else if (mShowConfigure) {
                closeConfigure();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * True while the settings panel is on screen; onKeyUp uses it to decide what back does.
     */
    boolean mShowConfigure = false;

    /**
     * Hides the keyboard, fades the panel in and fills it from the state initRoom loaded, so it
     * should run only after isInitRoom is set, as the menu and handler arrange.
     */
    private void showConfigure() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

        mShowConfigure = true;

        mConfigureView.setVisibility(View.VISIBLE);
        Animation anim = null;
        anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mConfigureView.setAnimation(anim);
        anim.startNow();

        // The group name line shows ContactName only when a real name is known, otherwise a "no
        // name" text.
        if (hasGroupName) {
            mGroupName.setText(mContact.getAsString("ContactName"));
        } else {
            mGroupName.setText(R.string.chat_group_name_none);
        }

        View vl = mConfigureView.findViewById(R.id.groupNameLabel);
        // The label is always made clickable to rename, whether or not the user owns the group.
        vl.setOnClickListener(changeNameListener);

        // ContactDisableNoti 0 means notifications are on, so the switch shows the inverted value
        // and writes back 0 when checked and 1 when unchecked, e.g. stored 1 shows the switch off.
        final JWDBHelper helper = JWDBHelper.shareDBHelper();
        final ContentValues contact = helper.getContact(mCurrentJID);
        final SwitchCompat sc = (SwitchCompat) mConfigureView.findViewById(R.id.switchNotification);
        // A regular contact row is used when one exists for this JID; otherwise the room contact
        // row below is used.
        if (null != contact) {
            try {
                int type = contact.getAsInteger("ContactDisableNoti");

                // The state is set before the new listener is attached; each opening replaces the
                // listener set by the previous one.
                sc.setChecked(type == 0 ? true : false);
                sc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        contact.put("ContactDisableNoti", isChecked ? 0 : 1);
                        helper.updateContactInfo(contact, false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // For room contacts the switch updates the room contact values and saves them.
            final ContentValues mucContact = helper.getMUCContact(mCurrentJID);
            if (null != mucContact) {
                int type = mucContact.getAsInteger("ContactDisableNoti");
                sc.setChecked(type == 0 ? true : false);
                sc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mucContact.put("ContactDisableNoti", isChecked ? 0 : 1);
                        helper.updateContactInfo(mucContact, false);
                    }
                });
            }
        }

        // Only the owner can also rename by tapping the name text, and the owner gets no quit
        // button.
        if (isMyGroup) {
            mGroupName.setOnClickListener(changeNameListener);
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }

        mMemberAdapter.notifyDataSetChanged();
    }

    /**
     * Fades the panel out and marks it closed; GONE here, whereas initConfigure used INVISIBLE for
     * the first hidden state.
     */
    private void closeConfigure() {
        try {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            mConfigureView.setAnimation(anim);
            anim.startNow();

            mConfigureView.setVisibility(View.GONE);
            mShowConfigure = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Request codes keeping the user picker and message search results apart in onActivityResult.
     */
    private static final int ADD_USERS = 71;
    public static final int SEARCH_MESSAGE = 50;

    /**
     * Only successful results act: a search closes the panel, and a non-empty picked user list is
     * added to the room.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode) {
            case SEARCH_MESSAGE:
                if (resultCode == RESULT_OK) {
                    closeConfigure();
                }
                break;
            case ADD_USERS:
                if (resultCode == RESULT_OK) {
                    ArrayList<JMUser> users =
                            (ArrayList<JMUser>) intent.getSerializableExtra("SelectedUsers");
                    if (users.size() > 0) {
                        addUsers(users);
                    }
                }
                break;
        }
    }

    /**
     * Shows a waiting dialog, then on a worker thread submits the new room name through the
     * configuration form and posts a rename notice carrying a StatusExtension with code 113 and
     * the new name.
     */
    private void changeGroupName(final String name) {
        JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
        Thread t = new Thread() {
            @Override
            public void run() {
                boolean renamed = false;
                try {
                    JMUser self = JWDataHelper.shareDataHelper().getUser();
                    Form form = mForm.createAnswerForm();
                    FormField field = form.getField("muc#roomconfig_roomname");

                    field.addValue(name);
                    mRoom.sendConfigurationForm(form);
                    mContact.put("ContactName", name);
                    // Set right after the server accepts the form, so the name label and the
                    // returned result update even if sending the notice fails.
                    renamed = true;

                    org.jivesoftware.smack.packet.Message message = mRoom.createMessage();
                    StatusExtension ext = new StatusExtension(name, 113, null);
                    message.setBody(String.format(getResources().getString(R.string.chat_group_chat_name), self.name, name));
                    message.addExtension(ext);
                    mRoom.sendMessage(message);
                    // The notice is also stored as an outgoing message so it appears in the local
                    // history.
                    saveOutgoingMessageToDb(0, message);

                    hasGroupName = true;

                    Roster roster = getXmppBindHelper().getRoster();
                    roster.getEntry(mCurrentJID);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                final boolean success = renamed;
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            mGroupName.setText(name);
                            Intent data = new Intent();
                            data.putExtra(MUC_NAME, name);
                            setResult(RESULT_OK, data);
                        }
                    }
                };
                // The UI update and the caller's result are handed over with the dialog dismissal,
                // so they run after the wait ends; on failure only the dialog closes.
                JWDialog.dismissDialog(myRunnable);

            }
        };
        t.start();
    }

    /**
     * Only non-owners can leave; the user's own JID is built from their id and removed as a self
     * removal.
     */
    private void removeSelf() {
        if (!isMyGroup) {
            removeUser(XmppUtil.getJIDFromUid(JWDataHelper.shareDataHelper().getUser().id), true);
        }
    }

    /**
     * Sends a room notice, stores it, revokes the JID's membership, then drops it from mMemberList
     * on the UI thread; self removal uses code 112 and also deletes the room's roster entry, while
     * removing another member uses code 116 and names that member in the text.
     */
    private void removeUser(final String jid, final boolean isSelf) {
        JWDialog.showDialog(this, 0, getResources().getString(R.string.remove_user));
        Thread t = new Thread() {
            @Override
            public void run() {
                JMUser self = JWDataHelper.shareDataHelper().getUser();
                boolean removed = false;
                try {
                    org.jivesoftware.smack.packet.Message message = mRoom.createMessage();
                    StatusExtension ext;
                    if (isSelf) {
                        ext = new StatusExtension(jid, 112, null);
                        message.setBody(String.format(
                                getResources().getString(R.string.chat_group_chat_quit),
                                self.name));
                        Roster roster = getXmppBindHelper().getRoster();
                        RosterEntry entry = roster
                                .getEntry(mCurrentJID);
                        if (entry != null) {
                            roster.removeEntry(entry);
                        }
                    } else {
                        ext = new StatusExtension(jid, 116, null);
                        message.setBody(String.format(
                                getResources().getString(R.string.chat_group_chat_remove),
                                self.name,
                                JWChatTool.getChatUser(jid).name));
                    }
                    message.addExtension(ext);
                    mRoom.sendMessage(message);
                    saveOutgoingMessageToDb(0, message);
                    mRoom.revokeMembership(jid);
                    // Set only when every step above succeeded, which decides between leaving the
                    // screen and refreshing the grid.
                    removed = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMemberList.remove(jid);
                            memberListToContact();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Runnable refreshList = new Runnable() {
                    @Override
                    public void run() {
                        mMemberAdapter.notifyDataSetInvalidated();
                    }
                };
                // After a successful self removal the local contact is deleted, QUIT_MUC is
                // returned and the screen closes; in every other case the grid is just refreshed.
                Runnable clearGroup = new Runnable() {
                    @Override
                    public void run() {
                        JWDBHelper.shareDBHelper().deleteContact(mCurrentJID);
                        Intent data = new Intent();
                        data.putExtra(QUIT_MUC, true);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                };
                if (isSelf && removed) {
                    JWDialog.dismissDialog(clearGroup);
                } else {
                    JWDialog.dismissDialog(refreshList);
                }
            }
        };
        t.start();
    }

    /**
     * Grants room ownership to all picked users, invites each one, posts a notice with code 111
     * carrying their space-joined JIDs, then appends them to mMemberList on the UI thread.
     */
    public void addUsers(final ArrayList<JMUser> users) {

        JWDialog.showDialog(this, 0, getResources().getString(R.string.add_user));
        Lg.i("1234");
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    final ArrayList<String> listJID = new ArrayList<String>();
                    String jidList = "";
                    String nameList = "";
                    // Builds the JID list joined with spaces and the name list joined with "、",
                    // e.g. two users give jid1 + " " + jid2 and name1 + "、" + name2.
                    for (JMUser user : users) {
                        String jid = XmppUtil.getJIDFromUid(user.id);
                        if (jidList.equalsIgnoreCase("")) {
                            jidList = jid;
                            nameList = user.name;
                        } else {
                            jidList += " " + jid;
                            nameList = nameList + "、" + user.name;
                        }
                        listJID.add(jid);
                    }
                    // Granting ownership is what makes the new users appear in the owner list that
                    // initRoom reads back as the member list.
                    mRoom.grantOwnership(listJID);
                    for (String jid : listJID) {
                        mRoom.invite(jid, null);
                    }

                    org.jivesoftware.smack.packet.Message message = mRoom.createMessage();
                    StatusExtension ext = new StatusExtension(jidList, 111, null);
                    message.setBody(String.format(
                            getResources().getString(R.string.chat_group_chat_add),
                            JWDataHelper.shareDataHelper().getUser().name,
                            nameList));
                    message.addExtension(ext);
                    mRoom.sendMessage(message);
                    saveOutgoingMessageToDb(0, message);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mMemberList.addAll(listJID);
                            memberListToContact();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mMemberAdapter.notifyDataSetInvalidated();
                    }
                };
                JWDialog.dismissDialog(myRunnable);
            }
        };
        t.start();
    }

    /**
     * Rebuilds ContactAvatar from mMemberList and a fallback name from the first three members
     * whose user lookup succeeds.
     */
    private void memberListToContact() {
        String memberList = "";
        String name = "";
        int i = 0;
        for (String jid : mMemberList) {
            if (memberList.equalsIgnoreCase("")) {
                memberList = jid;
            } else {
                memberList += " " + jid;
            }
            // A null lookup skips the counter increment, so the next member gets the slot, e.g.
            // [a, b, c, d] with b unknown gives the names of a, c and d, while all four JIDs still
            // go into the stored list.
            if (i < 3) {
                JMUser u = JWChatTool.getChatUser(jid);
                if (null == u) continue;

                if (name.equalsIgnoreCase("")) {
                    name = u.name;
                } else {
                    name += "、" + u.name;
                }
            }

            i++;
        }

        mContact.put("ContactAvatar", memberList);
        // Only without a real group name are the member names used as ContactName and copied to
        // the roster entry's name; a failure there is only logged.
        if (!hasGroupName) {
            mContact.put("ContactName", name);
            Roster roster = getXmppBindHelper().getRoster();
            RosterEntry entry = roster.getEntry(mCurrentJID);
            if (entry != null) {
                try {
                    entry.setName(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
