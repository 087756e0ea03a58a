/*
 * Shows the details of one attachment passed in the launching intent, which is either a file or a
 * folder, and lets its owner edit it or delete it. The owner can change the name, description,
 * tags, download permission, lock state and share scope. onCreate reads the attachment and
 * inflates one of two view stubs by file type. It marks ownership by comparing the attachment's
 * user id with the logged-in user, then initViews and uploadViews fill the common views and either
 * the file or the folder section. Text edits go through a dialog and putJWData, and the local
 * model and views change only after the server reports success. Switch toggles send a request at
 * once and are reverted through FileOperateTool on failure, while results from the share-scope and
 * versions screens replace mCurrentFile and redraw.
 */
package com.synetix.joywok.file;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.Hashtable;

public class FileDetailActivity extends BaseActionBarActivity {

    private Toolbar mToolbar = null;
    private ImageView photo;
    private TextView name;
    private TextView userName;
    private View mFileVersionsView = null;

    /**
     * The attachment being shown; successful edits change it in place, and results from child
     * screens can replace it with a returned copy.
     */
    private JMAttachment mCurrentFile = null;
    /**
     * Set once in onCreate from file type enum 4; it picks the stub, the section setup method and
     * the update endpoint.
     */
    private boolean isFolder = false;
    private JWDataHelper mDataHelper = null;

    /**
     * True only when the attachment has a user whose id equals the logged-in user's id; it
     * controls the delete button, the edit listeners and which of each switch or message pair is
     * visible.
     */
    private boolean isMyFile = false;

    /**
     * Extra keys shared with callers; INTENT_EXTRA_CURR_ATTACH is also used in the result of
     * removeFolder and read back from the share-scope screen's result.
     */
    public static final String INTENT_EXTRA_CURR_ATTACH = "current_file";
    public static final String INTENT_EXTRA_CURR_ATTACH_LOCATION = "current_file_location";
    public static final String INTENT_EXTRA_FILE_ROOT = "file_root_type";
    //file detail 页面删除了文件，通知到父级页面刷新
    public static final String INTENT_EXTRA_ATTACH_DELETED = "attach_deleted";
    //文件详情页面，设置-文件，文件夹信息
    private Button fileDelete;
    private TextView fileName;
    private TextView tag;
    private TextView location;

    private TextView fileSize;
    private SwitchCompat allowDownload;
    private TextView allowDownloadMsg;
    private TextView description;

    private TextView shareScope;
    private TextView lockFolderMsg;
    private TextView shareUsers;
    private SwitchCompat lockFolder;
    /**
     * Request codes that onActivityResult uses to route each child screen's result to its handler.
     */
    private static final int REQ_CODE_MODIFY_SHARE_SCOPE = 11;
    private static final int REQ_CODE_FILE_VERSIONS = 12;
    private String mFileLocation = null;
    /**
     * Defaults to 1 when the launching intent has no root-type extra; it is only forwarded to
     * CreateFolderActivity.
     */
    private int mFileRootType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_detail);
        // The launching intent must carry the attachment, since the type check below reads it
        // directly.
        this.mCurrentFile = (JMAttachment) getIntent().getSerializableExtra(
                INTENT_EXTRA_CURR_ATTACH);
        this.mFileLocation = getIntent().getStringExtra(INTENT_EXTRA_CURR_ATTACH_LOCATION);
        this.mFileRootType = getIntent().getIntExtra(INTENT_EXTRA_FILE_ROOT, mFileRootType);
        // file type 4 is a folder
        if (mCurrentFile.getFile_type_enum() != 4) {
            isFolder = false;
            // Only the matching stub is inflated, so only that layout's view ids exist;
            // initFileViews and initFolderViews each look up ids from their own stub and must run
            // only for the matching type.
            ViewStub viewStub = (ViewStub) findViewById(R.id.view_stub_file);
            viewStub.inflate();
        } else {
            isFolder = true;
            ViewStub viewStub = (ViewStub) findViewById(R.id.view_stub_folder);
            viewStub.inflate();
        }

        mDataHelper = JWDataHelper.shareDataHelper();
        // Ownership is decided once here and is not recomputed when mCurrentFile is later
        // replaced.
        if (mCurrentFile != null && mCurrentFile.user != null && mCurrentFile.user.id.equals(mDataHelper.getUser().id)) {
            isMyFile = true;
        } else {
            isMyFile = false;
        }
        initViews();
    }

    private void initViews() {
        mToolbar = (Toolbar)findViewById(R.id.toolbar_mucconfig);
        photo = (ImageView) findViewById(R.id.iv_photo);
        name = (TextView) findViewById(R.id.tv_name);
        userName = (TextView) findViewById(R.id.tv_user);
        fileDelete = (Button) findViewById(R.id.bt_delete);
        // uploadViews also runs again from doFileVersionsBack to redraw everything after the
        // attachment changes.
        uploadViews();
    }

    private void uploadViews() {
        if (isFolder) {
            initFolderViews();
        } else {
            initFileViews();
        }

        mToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (mCurrentFile.user != null) {
            // Shows the owner's name, three spaces, then the creation time passed through
            // toTimeAgo.
            userName.setText(mCurrentFile.user.name + "   " +mDataHelper.toTimeAgo( mCurrentFile.getCreated_at()));
        }
        if(mCurrentFile.name!=null){
            fileName.setText(mCurrentFile.name);
        }

            // Posting defers the check until the view has been laid out, when getLayout can report
            // a line count. One line is right-aligned and two or more lines are left-aligned; if
            // the layout is still null, the gravity stays as it is.
            fileName.post(new Runnable() {
                @Override
                public void run() {
                    Layout layout = fileName.getLayout();
                    if(layout != null){
                        int lines = layout.getLineCount();
                        if(lines > 1) {
                            fileName.setGravity(android.view.Gravity.LEFT);
                        }else {
                            fileName.setGravity(android.view.Gravity.RIGHT);
                        }
                    }
              }
            });

        // Non-owners get no delete button at all, and the click picks the folder or file delete
        // path from isFolder.
        if (isMyFile) {
            fileDelete.setVisibility(View.VISIBLE);
            fileDelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (isFolder) {
                        removeFolder(mCurrentFile);
                    } else {
                        removeFile(mCurrentFile);
                    }
                }
            });
        } else {
            fileDelete.setVisibility(View.GONE);
        }
    }

    private void initFileViews() {
        mToolbar.setTitle(getResources().getString(R.string.file_detail));
        description = (TextView) findViewById(R.id.tv_description);
        mFileVersionsView = (View) findViewById(R.id.ll_file_versions);

        fileName = (TextView) findViewById(R.id.tv_filename);
        tag = (TextView) findViewById(R.id.tv_tag);

        fileSize = (TextView) findViewById(R.id.tv_size);
        location = (TextView) findViewById(R.id.tv_location);
        allowDownloadMsg = (TextView) findViewById(R.id.tv_allow_download);

        allowDownload = (SwitchCompat) findViewById(R.id.allow_download);

        // For non-owners the edit icons are removed by clearing the compound drawables, and the
        // download switch is swapped for a read-only message.
        if (!isMyFile) {
            description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            fileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            allowDownloadMsg.setVisibility(View.VISIBLE);
            allowDownload.setVisibility(View.GONE);
        }

        // A preview image is preferred; otherwise the type icon is loaded, and for file type 2 a
        // local sound background is then set over it.
        if (mCurrentFile.preview != null) {
                mDataHelper.setImageToView(2,mCurrentFile.preview.url,photo,R.drawable.logo,mDataHelper.getLayoutSize(photo));

        } else {
           mDataHelper.setImageToView(2,mCurrentFile.icon,photo,R.drawable.logo,mDataHelper.getLayoutSize(photo));
            // file type 2 is a sound file
            if (mCurrentFile.getFile_type_enum() == 2) {
                photo.setImageResource(R.drawable.mp3_bg_3);
            }
        }

        name.setText(mCurrentFile.name + "." + mCurrentFile.ext_name);
        // A null, empty or whitespace-only description all show as an empty field.
        if (mCurrentFile.description != null && !"".equals(mCurrentFile.description.trim())) {
            description.setText(mCurrentFile.description);
        } else {
            description.setText("");
        }

        // Each tag becomes "#" plus the tag plus two spaces, so the tags {"a","b"} display as "#a
        // #b  ".
        if (mCurrentFile.tag != null && mCurrentFile.tag.length > 0) {
            String str = "";
            for (String string : mCurrentFile.tag) {
                str += "#" + string + "  ";
            }
            tag.setText(str);
        } else {
            tag.setText("");
        }

        // Integer division truncates, so 1500 bytes shows "1KB" and anything under 1024 bytes
        // shows "0KB".
        fileSize.setText((mCurrentFile.file_size / 1024) + "KB");
        location.setText(mFileLocation);
        // Clearing the listener before setChecked keeps the initial state from sending an update
        // request. This matters again when uploadViews reruns after the versions screen.
        allowDownload.setOnCheckedChangeListener(null);
        allowDownload.setChecked(mCurrentFile.allow_download == 1 ? true : false);
        allowDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // The listener keeps a reference to itself so that the failure path can hand it to
                // FileOperateTool.revertSwitch together with the switch and the requested state.
                final CompoundButton.OnCheckedChangeListener self = this;
                String url = "/api2/files/updatefile?id=" + mCurrentFile.id + "&allow_download="
                        + (isChecked ? 1 : 0);
                // The new permission is sent as query parameter 1 or 0, and the model is updated
                // only in the success callback.
                mDataHelper.getJWData(FileDetailActivity.this, url, new HttpUtil.HttpUtilListener() {

                    @Override
                    public void onSuccessJson(Hashtable<String, Object> json) {
                        super.onSuccessJson(json);
                        Toast.makeText(getApplicationContext(), R.string.change_success_data,
                                Toast.LENGTH_SHORT).show();
                        if (mCurrentFile != null) {
                            mCurrentFile.allow_download = isChecked ? 1 : 0;
                        }
                    }

                    @Override
                    public void onFail() {
                        super.onFail();
                        Toast.makeText(getApplicationContext(), R.string.change_error,
                                Toast.LENGTH_SHORT).show();
                        FileOperateTool.revertSwitch(buttonView, isChecked, self);
                    }
                });
            }
        });
        // Only owners can open the edit dialog, and one shared listener serves all three fields.
        if (isMyFile) {
            description.setOnClickListener(modifyTextClickListener);
            fileName.setOnClickListener(modifyTextClickListener);
            tag.setOnClickListener(modifyTextClickListener);
        }
        // The versions row stays clickable for both owners and non-owners.
        mFileVersionsView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoFileVersions();
            }
        });
    }

    /**
     * In the folder layout the name view is tv_filename2, which the edit and success switches
     * handle separately from the file name.
     */
    private void initFolderViews() {
        mToolbar.setTitle(getResources().getString(R.string.file_folder_detail));
        fileName = (TextView) findViewById(R.id.tv_filename2);
        shareScope = (TextView) findViewById(R.id.tv_shared_scope);
        lockFolderMsg = (TextView) findViewById(R.id.lock_folder_msg);
        shareUsers = (TextView) findViewById(R.id.tv_share_users);
        lockFolder = (SwitchCompat) findViewById(R.id.lock_folder);
        // The listener is cleared before setChecked because doModifyShareScopeBack calls this
        // method again on an already bound switch.
        lockFolder.setOnCheckedChangeListener(null);
        lockFolder.setChecked(mCurrentFile.lock_flag == 1 ? true : false);
        if (mCurrentFile.lock_flag == 1) {
            lockFolderMsg.setText(R.string.folder_lock);
        } else {
            lockFolderMsg.setText(R.string.folder_unlock);
        }
        shareUsers.setVisibility(View.GONE);
        // A share scope other than the three known strings leaves the scope text and the user list
        // unchanged.
        if ("public".equals(mCurrentFile.share_scope)) {
            shareScope.setText(R.string.folder_public);
        } else if ("private".equals(mCurrentFile.share_scope)) {
            shareScope.setText(R.string.folder_private);
        } else if ("custom".equals(mCurrentFile.share_scope)) {
            shareUsers.setVisibility(View.VISIBLE);
            shareScope.setText(R.string.folder_custom);
            StringBuilder sb = new StringBuilder();
            // The names are joined with a full-width comma, and the trailing one is removed, so
            // users "A" and "B" give "A，B". An empty list leaves the text untouched.
            for (JMUser u : mCurrentFile.share_uids) {
                sb.append(u.name + "，");
            }
            if (sb.length() != 0) {
                sb.deleteCharAt(sb.length() - 1);
                shareUsers.setText(sb.toString());
            }
        }
        findViewById(R.id.ll_shared_scope).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Non-owners may tap the row, but nothing happens.
                if (!isMyFile) {
                    return;
                }
                // Opens CreateFolderActivity in show type 2 with this folder and the root type;
                // the edited folder comes back under REQ_CODE_MODIFY_SHARE_SCOPE.
                Intent intent = new Intent(FileDetailActivity.this, CreateFolderActivity.class);
                intent.putExtra("show_type", 2);
                intent.putExtra("current_folder_attachment", mCurrentFile);
                intent.putExtra("create_folder_root", mFileRootType);
                startActivityForResult(intent, REQ_CODE_MODIFY_SHARE_SCOPE);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        lockFolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                final CompoundButton.OnCheckedChangeListener self = this;
                HttpUtil.HttpUtilListener ls = new HttpUtil.HttpUtilListener() {

                    @Override
                    public void onSuccessJson(Hashtable<String, Object> json) {
                        super.onSuccessJson(json);
                        Toast.makeText(getApplicationContext(), R.string.change_success_data,
                                Toast.LENGTH_SHORT).show();
                        mCurrentFile.lock_flag = isChecked ? 1 : 0;
                    }

                    @Override
                    public void onFail() {
                        super.onFail();
                        Toast.makeText(getApplicationContext(), R.string.change_error,
                                Toast.LENGTH_SHORT).show();
                        FileOperateTool.revertSwitch(buttonView, isChecked, self);
                    }
                };
                // FileOperateTool sends the lock request with 1 or 0, and ls updates lock_flag on
                // success or reverts the switch on failure.
                FileOperateTool.reqSwitchFolderLockState(mCurrentFile, isChecked ? 1 : 0, ls);
            }
        });
        // In the folder layout the name is clickable only for owners, and the edit icon is
        // removed for non-owners.
        if (isMyFile) {
            fileName.setOnClickListener(modifyTextClickListener);
        }
        if (!isMyFile) {
            fileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            shareScope.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            lockFolderMsg.setVisibility(View.VISIBLE);
            lockFolder.setVisibility(View.GONE);
        } else {
            lockFolderMsg.setVisibility(View.GONE);
            lockFolder.setVisibility(View.VISIBLE);
        }

        photo.setImageResource(R.drawable.yuan_folder);
        name.setText(mCurrentFile.name);
    }

    /**
     * The versions screen gets the current file, and its result comes back under
     * REQ_CODE_FILE_VERSIONS.
     */
    private void gotoFileVersions() {
        Intent reareIntent = new Intent(this, FileVersionsActivity.class);
        reareIntent.putExtra("the_file", mCurrentFile);
        startActivityForResult(reareIntent, REQ_CODE_FILE_VERSIONS);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * One listener serves every editable text view; showModifyTextDialog and requestModifyText
     * tell the fields apart by view id.
     */
    private View.OnClickListener modifyTextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showModifyTextDialog((TextView) v);
        }
    };

    private void showModifyTextDialog(final TextView textView) {
        // The text currently displayed becomes the dialog's starting value, so it reflects the
        // last successful edit.
        String old = textView.getText().toString();
        String dialogTitle = null;
        // A view id other than the four handled ones leaves the dialog title null.
        switch (textView.getId()) {
        case R.id.tv_description:
            dialogTitle = getResources().getString(R.string.file_description);
            break;
        case R.id.tv_filename:
        case R.id.tv_filename2:
            dialogTitle = getResources().getString(R.string.file_name);
            break;
        case R.id.tv_tag:
            // Tags are displayed as "#a  #b  ". Dropping the first '#' and turning the rest into
            // ',' gives "a  ,b  ", which is the editable comma-separated form that
            // requestModifyText splits on ','.
            old = old.replaceFirst("^#", "").replaceAll("#", ",");
            dialogTitle = getResources().getString(R.string.file_tag);
            break;
        }
        UIHelper.OnEditTextDialogClickListener listener = new UIHelper.OnEditTextDialogClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, String text) {

                requestModifyText(textView, text);
            }
        };
        UIHelper.showEditTextDialog(this, dialogTitle, old, R.string.menu_change, listener);
    }

    /**
     * Folders are updated through /api2/files/update and files through /api2/files/updatefile, and
     * only the field being edited is sent along with the id.
     */
    private void requestModifyText(final TextView textView, final String value) {
        String url = "";
        if (isFolder) {
            url = "/api2/files/update?";
        } else {
            url = "/api2/files/updatefile?";
        }
        Hashtable<String, String> params = new Hashtable<>();
        String key = null;
        // value2 is the form sent to the server, while the raw value is kept for modifyTextSuccess
        // so the display and model use the text the user typed.
        String value2 = value;
        switch (textView.getId()) {
        case R.id.tv_description:
            key = "memo";
            break;
        case R.id.tv_filename:
        case R.id.tv_filename2:
            key = "name";
            break;
        case R.id.tv_tag:
            key = "tag";
            // Splitting keeps the surrounding spaces, so the edited text "a  ,b  " sends the tag
            // names "a  " and "b  ".
            String[] ss = value.split(",");
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for (String string : ss) {
                // escape for the JSON string literal
                String escaped = string.replace("\\", "\\\\").replace("\"", "\\\"");
                sb.append("{\"name\": \"" + escaped + "\"},");
            }
            // This removes the trailing comma after the last tag object, if any tag object was
            // written. For example, "a,b" becomes [{"name": "a"},{"name": "b"}].
            if (ss.length > 0) {
                sb.deleteCharAt(sb.lastIndexOf(","));
            }
            sb.append("]");

            value2 = sb.toString();
            break;
        }
        params.put("id", mCurrentFile.id);
        params.put(key, value2);

        // On success the toast is shown and modifyTextSuccess applies the raw value; on failure
        // nothing local changes.
        mDataHelper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> json) {
                Toast.makeText(getApplicationContext(),R.string.change_success_data, Toast.LENGTH_SHORT).show();
                modifyTextSuccess(textView, value);
            }

            @Override
            public void onFail() {
                Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirrors a confirmed edit into both mCurrentFile and the views, choosing the field by view
     * id.
     */
    private void modifyTextSuccess(TextView textView, String value) {
        switch (textView.getId()) {
        case R.id.tv_description:
            mCurrentFile.description = value;
            textView.setText(value);
            break;
        case R.id.tv_filename:
            mCurrentFile.name = value;
            // For files, the header shows the name with its extension appended.
            name.setText(value + "." + mCurrentFile.ext_name);
            textView.setText(value);
            break;
        case R.id.tv_tag:
            mCurrentFile.tag = value.split(",");
            // The edited text "a,b" is stored as tags {"a","b"} and displayed as "#a #b", with one
            // space between tags here rather than the two used by initFileViews.
            textView.setText("#" + value.replaceAll(",", " #"));
            break;
        case R.id.tv_filename2:
            mCurrentFile.name = value;
            // For folders, the header shows the bare name.
            name.setText(value);
            textView.setText(value);
            break;
        }
    }

    /**
     * Sends the delete request; on success it shows a toast and closes without setting a result.
     */
    public void removeFile(JMAttachment att) {

        HttpUtil.HttpUtilListener delLs = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> json) {
                Toast.makeText(FileDetailActivity.this, R.string.group_delete_success, 0)
                     .show();
                FileDetailActivity.this.finish();
            }

            @Override
            public void onFail() {
                Toast.makeText(FileDetailActivity.this, R.string.delete_error, Toast.LENGTH_SHORT).show();
            }
        };
        // The boolean argument is passed through to FileOperateTool as false, the same as in
        // removeFolder.
        FileOperateTool.reqDeleteAttachment(this, att, false, delLs);
    }

    /**
     * Sends the delete request for a folder; on success it returns RESULT_OK with the deleted flag
     * and the attachment so the parent screen can refresh.
     */
    public void removeFolder(JMAttachment att) {

        HttpUtil.HttpUtilListener delLs = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> json) {
                Toast.makeText(FileDetailActivity.this, R.string.group_delete_success, 0)
                        .show();

                Intent data = new Intent();
                data.putExtra(INTENT_EXTRA_ATTACH_DELETED, true);
                data.putExtra(INTENT_EXTRA_CURR_ATTACH, mCurrentFile);
                setResult(RESULT_OK, data);
                FileDetailActivity.this.finish();
            }

            @Override
            public void onFail() {
                Toast.makeText(FileDetailActivity.this, R.string.delete_error, Toast.LENGTH_SHORT).show();
            }
        };
        FileOperateTool.reqDeleteAttachment(this, att, false, delLs);
    }

    /**
     * Results other than RESULT_OK are ignored; the others are sent to a handler by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
        case REQ_CODE_MODIFY_SHARE_SCOPE:
            doModifyShareScopeBack(data);
            break;
        case REQ_CODE_FILE_VERSIONS:
            doFileVersionsBack(data);
        }
    }

    /**
     * Replaces the attachment with the edited copy from the share-scope screen and reruns only the
     * folder setup; a missing copy changes nothing.
     */
    private void doModifyShareScopeBack(Intent data) {
        JMAttachment ma = (JMAttachment) data
                .getSerializableExtra(INTENT_EXTRA_CURR_ATTACH);
        if (ma != null) {
            this.mCurrentFile = ma;
            initFolderViews();
        }
    }

    /**
     * Redraws only when the returned file's id differs from the current one; a copy with the same
     * id is ignored.
     */
    private void doFileVersionsBack(Intent data) {
        JMAttachment ma = (JMAttachment) data
                .getSerializableExtra("the_file");
        if (ma != null && !mCurrentFile.id.equals(ma.id)) {
            this.mCurrentFile = ma;
            uploadViews();
        }
    }
}
