/*
 * Collects a folder name and a sharing scope, then sends either a folder-create request or a
 * share-scope update to the server and hands the result back to the calling activity. onCreate
 * reads the mode, the root kind, the group and the current folder from the intent. initViews then
 * builds the toolbar OK button and sets up the create or edit layout. The scope rows and the user
 * picker write share_scope and customUsers, which the OK handler reads when it calls createFolder
 * or modifyShareScope. The network callbacks either finish with RESULT_OK or reset the in-flight
 * flag so the user can retry.
 */
package com.synetix.joywok.file;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

public class CreateFolderActivity extends BaseActionBarActivity {

    /**
     * Intent keys read in onCreate. INTENT_EXTRA_CREATED_FOLDER is the exception: it is written
     * into the result intent after a successful create.
     */
    public static final String INTENT_EXTRA_SHOW_TYPE = "show_type";
    public static final String INTENT_EXTRA_CURR_FOLDER = "current_folder_attachment";
    public static final String INTENT_EXTRA_CREATED_FOLDER = "the_created_folder";
    public static final String INTENT_EXTRA_FILE_ROOT = "create_folder_root";
    public static final String INTENT_EXTRA_FILE_GROUP = "create_folder_group";

    /**
     * Values for INTENT_EXTRA_SHOW_TYPE. A missing extra reads as 0, which matches neither value
     * and closes the screen in onCreate.
     */
    public static final int SHOW_TYPE_CREATE_FOLDER = 1;
    public static final int SHOW_TYPE_EDIT_SHARE_SCOPE = 2;


    boolean isFolderCreating = false;

    /**
     * Sent verbatim to the server as "public", "private" or "custom". It starts as "public", so a
     * create made without tapping a scope row is public.
     */
    String share_scope = "public";
    /**
     * Users chosen for the custom scope. The picker result replaces the whole list, and it is
     * serialized into share_objs only while share_scope is "custom".
     */
    ArrayList<JMUser> customUsers = new ArrayList<>();
    @SuppressWarnings("unused")
    public int type = 0;
    public boolean isRefresh = false;

    public int mShowType = SHOW_TYPE_CREATE_FOLDER;
    private JMAttachment mCurrentFolder = null;
    /**
     * Kept at 1 when the extra is absent. 3 and 7 select public-folder and group handling; any
     * other value is titled as the user's own files.
     */
    private int mFileRoot = 1;
    private JMGroup mGroup = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.created_folder);

        Intent intent = getIntent();
        mShowType = intent.getIntExtra(INTENT_EXTRA_SHOW_TYPE, 0);
        mFileRoot = intent.getIntExtra(INTENT_EXTRA_FILE_ROOT, mFileRoot);
        mGroup = (JMGroup) intent.getSerializableExtra(INTENT_EXTRA_FILE_GROUP);
        // the folder in the File Listview, it is the object load data last time
        Serializable folderSeria = intent.getSerializableExtra(INTENT_EXTRA_CURR_FOLDER);
        if (folderSeria != null) {
            mCurrentFolder = (JMAttachment) folderSeria;
        }

        // Mode 0 closes the screen before any view is looked up, so initViews only runs for a real
        // mode.
        if (mShowType == 0) {
            finish();
        } else {
            initViews();
        }
    }

    TextView fTitle;
    EditText fName;
    TextView fPublic;
    TextView fPrivate;
    TextView fCustom;
    TextView fCustomNames;


    View layoutFolderName;

    /**
     * Must run after setContentView. initToolbarMenu runs first so that mButtonOK exists before
     * the text watcher or the scope listeners try to recolor it.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        initToolbarMenu(toolbar.getMenu());

        fTitle = (TextView) findViewById(R.id.tv_title);
        fName = (EditText) findViewById(R.id.et_name);
        fPublic = (TextView) findViewById(R.id.tv_public);
        fPrivate = (TextView) findViewById(R.id.tv_private);
        fCustom = (TextView) findViewById(R.id.tv_custom);
        fCustomNames = (TextView) findViewById(R.id.tv_custom_names);
        layoutFolderName = (View) findViewById(R.id.layout_folder_name);
        // Hidden by default; only the custom scope shows the selected names.
        fCustomNames.setVisibility(View.GONE);

        if (mShowType == SHOW_TYPE_CREATE_FOLDER) {
            toolbar.setTitle(getResources().getString(R.string.folder_create_new));
            initViewForCreateFolder();
        } else if (mShowType == SHOW_TYPE_EDIT_SHARE_SCOPE) {
            toolbar.setTitle(getResources().getString(R.string.folder_edit_share_scope_title));
            initViewForEditShareScope();
        } else {
            finish();
        }

        // Recolors the OK button as the name changes. While the scope is custom with no users, the
        // watcher leaves the color alone, so the button keeps its inactive color.
        fName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (share_scope.equals("custom") && customUsers.size() == 0) {
                    // 自定义 但是为0时按钮一直为灰色
                } else {
                    // Whitespace-only names count as empty, using the same trim as the OK handler.
                    if (!"".equals(s.toString().trim())) {
                        mButtonOK.setTextColor(Color.WHITE);
                    } else {
                        mButtonOK.setTextColor(0xFF7D0000);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // group folder
        if (mFileRoot == 7) {
            // Group folders get no scope-row listeners, so share_scope stays "public" for them.
            // Without a group the screen closes.
            if (mGroup == null) {
                Lg.w("CreateFolderActivity/error/the group is null;");
                finish();
            }
        } else {
            fPublic.setOnClickListener(shareFolderListener);
            fPrivate.setOnClickListener(shareFolderListener);
            fCustom.setOnClickListener(shareFolderListener);
            fCustomNames.setOnClickListener(shareFolderListener);
        }

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Builds the text "s1 place s2" and colors the place name red. The place is chosen in order:
     * the current folder, then the public root, the group root, and finally the user's own files.
     * For example, with s1 six characters long and a folder named "Docs", the span runs from 7 to
     * 11, which covers exactly "Docs" after the separating space.
     */
    private void initViewForCreateFolder() {
        String s1 = getResources().getString(R.string.folder_create_position_msg1);
        String s2 = getResources().getString(R.string.folder_create_position_msg2);

        if (mCurrentFolder != null) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(s1 + " " + mCurrentFolder.name + " " + s2);
            ForegroundColorSpan redColor = new ForegroundColorSpan(Color.RED);
            ssb.setSpan(redColor, s1.length() + 1, s1.length() + mCurrentFolder.name.length() + 1, 33); // 设置指定位置文字的颜色
            fTitle.setText(ssb);
        } else if (mFileRoot == 3) {
            // public folder
            String s = getResources().getString(R.string.file_publicfile);
            SpannableStringBuilder ssb = new SpannableStringBuilder(s1 + " " + s + " " + s2);
            ForegroundColorSpan redColor = new ForegroundColorSpan(Color.RED);
            ssb.setSpan(redColor, s1.length() + 1, s1.length() + s.length() + 1, 33); // 设置指定位置文字的颜色
            fTitle.setText(ssb);
        } else if (mFileRoot == 7) {
            // group folder
            SpannableStringBuilder ssb = new SpannableStringBuilder(s1 + " " + mGroup.name + " " + s2);
            ForegroundColorSpan redColor = new ForegroundColorSpan(Color.RED);
            ssb.setSpan(redColor, s1.length() + 1, s1.length() + mGroup.name.length() + 1, 33); // 设置指定位置文字的颜色
            fTitle.setText(ssb);
            // In a group folder the scope choice is hidden entirely, matching the missing
            // listeners in initViews.
            fPublic.setVisibility(View.GONE);
            fPrivate.setVisibility(View.GONE);
            fCustom.setVisibility(View.GONE);
            fCustomNames.setVisibility(View.GONE);
        } else {
            String s = getResources().getString(R.string.file_myfile);
            SpannableStringBuilder ssb = new SpannableStringBuilder(s1 + " " + s + " " + s2);
            ForegroundColorSpan redColor = new ForegroundColorSpan(Color.RED);
            ssb.setSpan(redColor, s1.length() + 1, s1.length() + s.length() + 1, 33); // 设置指定位置文字的颜色
            fTitle.setText(ssb);
        }
    }

    /**
     * Dereferences mCurrentFolder, so edit mode requires INTENT_EXTRA_CURR_FOLDER. The name row is
     * hidden, and filling the field with non-empty text lets both the watcher and the OK handler's
     * empty-name check pass.
     */
    private void initViewForEditShareScope() {
        fTitle.setText(R.string.folder_edit_share_scope);
        layoutFolderName.setVisibility(View.GONE);
        fName.setText("123");

        String tmp_share_scope = mCurrentFolder.share_scope;
        // Resets all three rows to their unselected look before highlighting the stored scope, the
        // same reset that shareFolderListener performs.
        fPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_public_onfocus, 0, 0, 0);
        fPrivate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_private_onfocus, 0, 0, 0);
        fCustom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_custom_onfocus, 0, R.drawable.chat_arrow_right, 0);
        fPublic.setTextColor(0x88494949);
        fPrivate.setTextColor(0x88494949);
        fCustom.setTextColor(0x88494949);
        fCustomNames.setVisibility(View.GONE);
        // These branches highlight the stored scope and load it into share_scope, so confirming
        // without a tap keeps the folder's current scope.
        if ("public".equals(tmp_share_scope)) {
            fPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_public_focus, 0, R.drawable.image_picker_select_red, 0);
            fPublic.setTextColor(0xFF494949);
        } else if ("private".equals(tmp_share_scope)) {
            share_scope = "private";
            fPrivate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_private_focus, 0, R.drawable.image_picker_select_red, 0);
            fPrivate.setTextColor(0xFF494949);
        } else if ("custom".equals(tmp_share_scope)) {
            share_scope = "custom";
            fCustom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_custom_focus, 0, R.drawable.image_picker_select_red, 0);
            fCustom.setTextColor(0xFF494949);
            fCustomNames.setVisibility(View.VISIBLE);
            StringBuilder ssb = new StringBuilder();
            // Copies the stored share users into customUsers, so confirming without reopening the
            // picker resends the same users. Names are joined with a full-width comma and the
            // trailing one is dropped; the length check covers an empty array.
            for (JMUser u : mCurrentFolder.share_uids) {
                ssb.append(u.name + "，");
                customUsers.add(u);
            }
            if (ssb.length() > 0) {
                ssb.deleteCharAt(ssb.length() - 1);
            }
            fCustomNames.setText(ssb.toString());
        }
    }

    /**
     * Runs its checks in a fixed order: custom scope without users, then network, then empty name,
     * then a request already in flight. Only the network check shows a message; the others return
     * silently.
     */
    private View.OnClickListener onButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (share_scope.equals("custom") && customUsers.size() == 0) {
                // 当share_scope为custom 时，users.length>0
                return;
            }
            if (!NetHelper.hasNetwork(CreateFolderActivity.this)) {
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                return;
            }
            final String folderName = fName.getText().toString().trim();
            if ("".equals(folderName)) {
                return;
            }
            // isFolderCreating blocks a second request while one is in flight. It is cleared on
            // failure or an empty response. On success the activity finishes instead, so the flag
            // is never reset there.
            if (isFolderCreating) {
                return;
            } else {
                // The button is dimmed and a waiting dialog is shown before the request starts.
                // Each network callback dismisses the dialog.
                mButtonOK.setTextColor(0xFF7D0000);
                JWDialog.showDialog(CreateFolderActivity.this, getResources().getString(R.string.app_waiting));
                isFolderCreating = true;
            }
            // Hides the keyboard so it does not stay over the screen after the request returns.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(fName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            if (mShowType == SHOW_TYPE_CREATE_FOLDER) {
                createFolder(folderName);
            } else if (mShowType == SHOW_TYPE_EDIT_SHARE_SCOPE) {
                modifyShareScope();
            }
        }
    };
    TextView mButtonOK;

    /**
     * Resets all three rows, then highlights the tapped one and stores its scope. Public and
     * private hide the names row and turn the button white only when a name has been typed.
     */
    View.OnClickListener shareFolderListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            fPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_public_onfocus, 0, 0, 0);
            fPrivate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_private_onfocus, 0, 0, 0);
            fCustom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_custom_onfocus, 0, R.drawable.chat_arrow_right, 0);
            fPublic.setTextColor(0x88494949);
            fPrivate.setTextColor(0x88494949);
            fCustom.setTextColor(0x88494949);
            switch (v.getId()) {
                case R.id.tv_public:
                    if (!(fName.getText().toString().trim().equals(""))) {
                        mButtonOK.setTextColor(Color.WHITE);
                    }
                    fCustomNames.setVisibility(View.GONE);
                    share_scope = "public";
                    fPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_public_focus, 0, R.drawable.image_picker_select_red, 0);
                    fPublic.setTextColor(0xFF494949);
                    break;
                case R.id.tv_private:
                    if (!(fName.getText().toString().trim().equals(""))) {
                        mButtonOK.setTextColor(Color.WHITE);
                    }
                    fCustomNames.setVisibility(View.GONE);
                    share_scope = "private";
                    fPrivate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_private_focus, 0, R.drawable.image_picker_select_red, 0);
                    fPrivate.setTextColor(0xFF494949);
                    break;
                // Both the names row and the custom row open the picker, so tapping the listed
                // names edits the selection.
                case R.id.tv_custom_names:
                case R.id.tv_custom:
                    if ((fName.getText().toString().trim().equals("")) || (customUsers.size() == 0)) {
                        mButtonOK.setTextColor(0xFF7D0000);
                        fCustomNames.setVisibility(View.VISIBLE);
                    } else {
                        mButtonOK.setTextColor(Color.WHITE);
                    }

                    Intent intent = new Intent(CreateFolderActivity.this, ObjectSelectActivity.class);
                    intent.putExtra("SelecteMode", 2);
                    intent.putExtra("SourceType", 1);
                    intent.putExtra("Title", getResources().getString(R.string.folder_share_users));
                    // With users already chosen, the names row shows them. When a folder is
                    // loaded, the folder's share_uids are also synced to the current selection.
                    if (customUsers.size() > 0) {
                        if (!(fName.getText().toString().trim().equals(""))) {
                            mButtonOK.setTextColor(Color.WHITE);
                        }
                        fCustomNames.setVisibility(View.VISIBLE);
                        StringBuilder ssb = new StringBuilder();
                        for (JMUser u : customUsers) {
                            ssb.append(u.name + "，");
                        }
                        ssb.deleteCharAt(ssb.length() - 1);
                        fCustomNames.setText(ssb.toString());
                        if (mCurrentFolder != null) {
                            mCurrentFolder.share_uids = customUsers.toArray(new JMUser[customUsers.size()]);
                        }
                    } else {
                        mButtonOK.setTextColor(0xFF7D0000);
                        fCustomNames.setVisibility(View.VISIBLE);
                        fCustomNames.setText("");
                    }
                    // Picker preselection: the current customUsers if there are any, otherwise the
                    // folder's stored share_uids, otherwise none.
                    if (customUsers.size() != 0) {
                        intent.putExtra("SelectedUsers", customUsers);
                    } else if (mCurrentFolder != null && mCurrentFolder.share_uids != null) {
                        ArrayList<JMUser> users = new ArrayList<>();
                        for (JMUser u : mCurrentFolder.share_uids) {
                            users.add(u);
                        }
                        intent.putExtra("SelectedUsers", users);
                    }
                    startActivityForResult(intent, REQ_CODE_SECLECT_USERS);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

                    // share_scope becomes "custom" as soon as the picker opens, before any result
                    // arrives. If the picker returns no users, the OK guard keeps blocking the
                    // request.
                    share_scope = "custom";
                    fCustom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_custom_focus, 0, R.drawable.image_picker_select_red, 0);
                    fCustom.setTextColor(0xFF494949);
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Uses a custom action view instead of a plain menu title so the button's text color can
     * change. It starts in the inactive color until a valid name and scope exist.
     */
    private void initToolbarMenu(Menu menu) {
        MenuItem menuItem1 = menu.add(R.string.button_ok);
        View actionView = View.inflate(this, R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) actionView.findViewById(R.id.buttonOK);
        // for init color
        mButtonOK.setText(R.string.button_ok);
        mButtonOK.setTextColor(0xFF7D0000);
        mButtonOK.setOnClickListener(onButtonOnClickListener);
        menuItem1.setActionView(actionView);
        menuItem1.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Matched in onActivityResult to route the picker's result to onSelectUsersBack.
     */
    private static final int REQ_CODE_SECLECT_USERS = 10;

    @SuppressWarnings("unchecked")
    private void modifyShareScope() {
        String url = "/api2/files/update?";
        Hashtable<String, String> parms = new Hashtable<String, String>();
        String share = "{\"share_scope\":\"" + share_scope + "\",\"share_objs\":[]}";
        mCurrentFolder.share_scope = share_scope;
        final StringBuilder objs = new StringBuilder("");
        if ("custom".equals(share_scope)) {
            objs.append("[");
            int size = customUsers.size();
            JMUser[] userArr = new JMUser[size];
            for (int i = 0; i < size; i++) {
                JMUser user = customUsers.get(i);
                objs.append("{\"type\":\"jw_n_user\",\"id\":\"" + user.id + "\"},");
                userArr[i] = user;
            }
            mCurrentFolder.share_uids = userArr;
            objs.deleteCharAt(objs.length() - 1);
            objs.append("]");
            parms.put("share_objs", objs.toString());
            share = "{\"share_scope\":\"" + share_scope + "\",\"share_objs\":" + objs.toString() + "}";
        } else if ("public".equals(share_scope)) {
            // Public and private scopes drop the selected users, so no earlier selection stays on
            // the returned folder.
            customUsers.clear();
            mCurrentFolder.share_uids = null;
        } else if ("private".equals(share_scope)) {
            customUsers.clear();
            mCurrentFolder.share_uids = null;
        }
        parms.put("id", mCurrentFolder.id);
        parms.put("share", share);

        JWDataHelper.shareDataHelper().putJWData(url, parms, null, new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                JWDialog.dismissDialog(null);
                // An empty response map is treated as a failure. This path resets
                // isFolderCreating and recolors the button, so the user can retry.
                if (data.size() == 0) {
                    isFolderCreating = false;
                    mButtonOK.setTextColor(Color.WHITE);
                    Toast.makeText(getApplicationContext(), R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    // The updated folder is returned under "current_file", not under
                    // INTENT_EXTRA_CREATED_FOLDER.
                    intent.putExtra("current_file", mCurrentFolder);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onFail() {
                JWDialog.dismissDialog(null);
                isFolderCreating = false;
                mButtonOK.setTextColor(Color.WHITE);
                Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void createFolder(final String folderName) {
        Hashtable<String, String> parms = new Hashtable<String, String>();
        if (mCurrentFolder != null) {
            parms.put("folder_id", mCurrentFolder.id);
        }
        parms.put("name", folderName);
        parms.put("share_scope", share_scope);

        if (mFileRoot == 3) {
            parms.put("public_folder", "1");
        } else if (mFileRoot == 7) {
            parms.put("app_id", mGroup.id);
            parms.put("app_type", "jw_app_group");
        }

        StringBuilder objs = null;
        if ("custom".equals(share_scope)) {
            objs = new StringBuilder();
            objs.append("[");
            for (JMUser u : customUsers) {
                objs.append("{\"type\":\"jw_n_user\",\"id\":\"" + u.id + "\"},");
            }
            objs.deleteCharAt(objs.length() - 1);
            objs.append("]");
            parms.put("share_objs", objs.toString());
        }
        String url = "/api2/files/create?";

        JWDataHelper.shareDataHelper().putJWData(url, parms, null, new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                JWDialog.dismissDialog(null);
                // Same handling as in modifyShareScope: an empty map counts as a failure and
                // re-enables retry.
                if (data.size() == 0) {
                    isFolderCreating = false;
                    mButtonOK.setTextColor(Color.WHITE);
                    Toast.makeText(getApplicationContext(), R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.folder_create_sccess, Toast.LENGTH_SHORT).show();
                    // The created folder is read from the response map under "JMAttachment" and
                    // passed back to the caller.
                    JMAttachment folder = (JMAttachment) data.get("JMAttachment");
                    Intent intent = new Intent();
                    intent.putExtra(INTENT_EXTRA_CREATED_FOLDER, folder);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onFail() {
                JWDialog.dismissDialog(null);
                isFolderCreating = false;
                mButtonOK.setTextColor(Color.WHITE);
                Toast.makeText(getApplicationContext(), R.string.folder_create_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled. A cancelled picker leaves customUsers as it was, while
        // share_scope has already been set to "custom".
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == REQ_CODE_SECLECT_USERS) {
                    onSelectUsersBack(data);
                }
                break;
        }
    }

    @SuppressWarnings("unchecked")
    private void onSelectUsersBack(Intent data) {
        customUsers = (ArrayList<JMUser>) data.getSerializableExtra("SelectedUsers");
        if (customUsers.size() > 0) {
            if (!(fName.getText().toString().trim().equals(""))) {
                mButtonOK.setTextColor(Color.WHITE);
            }
            fCustomNames.setVisibility(View.VISIBLE);
            StringBuilder ssb = new StringBuilder();
            for (JMUser u : customUsers) {
                ssb.append(u.name + "，");
            }
            ssb.deleteCharAt(ssb.length() - 1);
            fCustomNames.setText(ssb.toString());

        } else {
            mButtonOK.setTextColor(0xFF7D0000);
            fCustomNames.setVisibility(View.VISIBLE);
            fCustomNames.setText("");
        }
    }

}
