/*
 * Hosts a file-browsing fragment under a toolbar whose title opens a popup for picking which file
 * root the fragment shows, plus a floating action menu for taking a photo, creating a folder or
 * uploading a file into the current folder. onCreate builds the views, adds the fragment, then
 * reads the launch intent to preset root type 6 with a passed folder (or one fetched by app_id) or
 * root type 5. Folder changes reported by the fragment come back through the event listener into
 * doFolderChanged, which updates the title, the more action and the menu's visibility. A captured
 * photo's URI survives instance-state saves, and the photo is compressed and uploaded before the
 * fragment reloads.
 */
package com.synetix.joywok.file;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.util.Lg;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This activity is for displaying the Joywok File module´s main UI which contains the File´s root view and sub folder´s view
 */
public class FileActivity2 extends BaseActionBarActivity {
    /**
     * Camera request code. onActivityResult handles this and REQ_CODE_FILE_DETAIL itself and
     * passes any other code to the fragment, so the fragment's own request codes must differ from
     * both.
     */
    private static final int REQ_CODE_PHOTOGRAPH_UPLOAD = 90; // take photograph with camera

    /**
     * Toolbar menu items, null until onCreateOptionsMenu runs. setLayoutManager and
     * doFolderChanged check for null, while the root-select listener and cleanRecycleBin use
     * actionClean directly.
     */
    private MenuItem menuItemSwitchLayout;
    private MenuItem actionClean;
    private MenuItem actionMore;

    /**
     * Toggled by switchListType and pushed to the fragment by setLayoutManager; false means grid
     * style, which is the style on first show.
     */
    boolean showAsList = false;                // the status whether the list is shown as list style

    /**
     * Indicator image beside the title, shown or hidden by setTitleBarState; doFolderChanged shows
     * it together with a clickable title at a root level.
     */
    private ImageView mSanJiao;

    FloatingActionMenu fabView;
    View popupSpinnerLayout;
    PopupWindow popupWindow;

    /**
     * Content URI of the MediaStore row created before launching the camera. It is saved in
     * onSaveInstanceState and restored in onCreate, so the capture result can still be read if the
     * activity is recreated while the camera is open.
     */
    private Uri photoUri;
    private String picPath;

    private List<JMAttachment> folderList = new ArrayList<>();

    private TextView fileRootMy;                // the textview for selecting the member´s my file root
    private TextView fileRootShare;      // the textview for selecting the share file root
    private TextView fileRootPublic;   // the textview for selecting the public file root
    private TextView fileRootAll;            // the textview for selecting the all file root

    private TextView fileRootRecycleBin;     // the textview for selecting the recycle bin

    private TextView mTextSpinner;  // the title textview

    /**
     * The three arrays are parallel and read by the same index in initFabView: entry i gives the
     * label, icon and color of the i-th floating button, so they must keep the same length and
     * order. The icon id also becomes the button's tag, which fabItemClickListener switches on.
     */
    private int[] mActionTitles = {R.string.new_photograph, R.string.new_folder, R.string.new_file};
    private int [] mActionIcons = {R.drawable.fab_photograph, R.drawable.fab_create_folder, R.drawable.fab_upload_file};
    private int [] mColors = {-47573, -88319, -13264072};

    private FileFragment mFileFragment = null;

    /**
     * Request code for the detail screen opened from the more action; its result goes to
     * onBackFromFileDetail.
     */
    public static final int REQ_CODE_FILE_DETAIL = 10;

    /**
     * When true, onResume skips its reload. onCreate sets it when the folder must first be fetched
     * by app_id, leaving the load to getFileDetail; onResume sets it after its own first reload,
     * so later resumes do not reload again.
     */
    private boolean delayLoadData = false;

    /**
     * Extra keys read in onCreate: the root type as an int and the folder as a serializable
     * JMAttachment.
     */
    public static final String INTENT_EXTRA_FILE_ROOT = "file_root_type";
    public static final String INTENT_EXTRA_FILE_FOLDER = "current_folder";

    /**
     * Shared data helper used for the network fetch in getFileDetail and for the signed-in user's
     * id in changeFabView.
     */
    public JWDataHelper helper;

    /**
     * The fragment starts at root type 1 with sectioned method 1 before the intent is read, and
     * the intent may then switch it to 6 or 5. initViews runs before any setTitleBarState call,
     * since that method uses the title and indicator views it looks up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file);

        // Restores the camera output URI so a capture started before recreation can still be read
        // in onTakePhotoBackUpload.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NetHelper.checkNetwork(this, true);

        helper = JWDataHelper.shareDataHelper();

        initViews();

        // The fragment is configured with its listener and root type before the transaction adds
        // it, so its first load already uses these settings.
        mFileFragment = new FileFragment();
        mFileFragment.setSectionedMethod(1);
        mFileFragment.setFileEventListener(mFileEventListener);
        mFileFragment.setFileRootType(1);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.add(R.id.fragmentContainer, mFileFragment);
        ft.commit();

        // initFabView runs after the fragment exists, because changeFabView reads the fragment's
        // root type, and before the intent branch, because root type 5 hides fabView, which must
        // already be found.
        initFabView();

        Intent intent = getIntent();
        // -1 when the extra is absent, which matches neither branch and keeps root type 1.
        int fileRootType = intent.getIntExtra(INTENT_EXTRA_FILE_ROOT, -1);
        if (fileRootType == 6) {
            mFileFragment.setFileRootType(6);

            JMAttachment currentFolder = (JMAttachment)intent.getSerializableExtra(INTENT_EXTRA_FILE_FOLDER);
            // A passed folder is used only when its file_type_enum is 4; then its name becomes a
            // non-clickable title with the indicator hidden. Otherwise the folder is looked up
            // through the app_id extra.
            if (currentFolder != null && currentFolder.getFile_type_enum() == 4) {
                mFileFragment.setCurrentFolder(currentFolder);
                setTitleBarState(currentFolder.name, false, false);
            } else {
                String id = intent.getStringExtra("app_id");

                if (id != null) {
                    // The title stays blank until getFileDetail returns and doFolderChanged sets
                    // the name; delayLoadData stops onResume from loading before the folder is
                    // known.
                    setTitleBarState("", false, false);
                    delayLoadData = true;
                    getFileDetail(id);
                } else {
                    Lg.w("the app_id is null !!!");
                }
            }

        } else if (fileRootType == 5) {  // Joymail files activity
            mFileFragment.setFileRootType(5);

            setTitleBarState(getString(R.string.mail_joymail_files), false, false);
            // Root type 5 uses sectioned method 2 and hides the floating menu, so none of the
            // create or upload actions are offered there.
            mFileFragment.setSectionedMethod(2);

            fabView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }

    /**
     * The layout style is reapplied on every resume; the data reload happens at most once here,
     * and not at all when onCreate already set delayLoadData.
     */
    @Override
    protected void onResume() {
        super.onResume();

        setLayoutManager();

        if (!delayLoadData) {
            delayLoadData = true;
            mFileFragment.reloadAllData();
        }
    }

    /**
     * initFileRootSelectWindow must run before the title can be clicked, because the click
     * listener reads popupWindow. A click shows the popup below the toolbar, or dismisses it if
     * already showing.
     */
    private void initViews() {
        mTextSpinner = (TextView) findViewById(R.id.tv_spinner);
        mSanJiao = (ImageView) findViewById(R.id.iv_sanjiao);

        initFileRootSelectWindow();

        mTextSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!popupWindow.isShowing()){
                    // Making the popup focusable before showing it lets it take key events, such
                    // as back, while it is open.
                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(findViewById(R.id.toolbar_actionbar));
                } else {
                    popupWindow.dismiss();
                }
            }
        });
    }

    /**
     * A null title is shown as empty text. titleClickable decides whether tapping the title opens
     * the root popup.
     */
    private void setTitleBarState(String title, boolean titleClickable, boolean sanjiaoVisible) {
        mTextSpinner.setText(title != null ? title : "");
        mTextSpinner.setClickable(titleClickable);
        mSanJiao.setVisibility(sanjiaoVisible  ? View.VISIBLE : View.GONE);
    }

    // just initialize the file root select window
    private void initFileRootSelectWindow() {
        // All five root entries share fileRootSelectListener, which tells them apart by view id.
        popupSpinnerLayout = View.inflate(this, R.layout.pop_file, null);

        fileRootMy = (TextView)popupSpinnerLayout.findViewById(R.id.tv_myFile);
        fileRootShare = (TextView)popupSpinnerLayout.findViewById(R.id.tv_shareFile);
        fileRootPublic = (TextView)popupSpinnerLayout.findViewById(R.id.tv_publicFile);
        fileRootAll = (TextView)popupSpinnerLayout.findViewById(R.id.tv_allFile);

        fileRootRecycleBin = (TextView)popupSpinnerLayout.findViewById(R.id.tv_recycle_bin);

        fileRootMy.setOnClickListener(fileRootSelectListener);
        fileRootShare.setOnClickListener(fileRootSelectListener);
        fileRootPublic.setOnClickListener(fileRootSelectListener);
        fileRootAll.setOnClickListener(fileRootSelectListener);
        fileRootRecycleBin.setOnClickListener(fileRootSelectListener);

        // The popup spans the full width and wraps its content height.
        popupWindow = new PopupWindow(popupSpinnerLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // A background drawable is set on the popup; PopupWindow relies on a non-null background
        // for dismissing on outside touches on older platform levels.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher));
    }

    /**
     * Returns true only when the menu was open and has now been closed with animation, which lets
     * onKeyUp consume the back key in that case.
     */
    public boolean closeFab(){
        boolean res = false;
        if(fabView != null && fabView.isOpened()){
            fabView.toggle(true);
            res = true;
        }
        return res;
    }


    // reload the file root type when switch the file root selection
    View.OnClickListener fileRootSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each entry's check mark and the clean action are cleared first, then the tapped
            // entry's case sets its root type, reloads, marks itself and sets the title, so
            // exactly one entry carries the mark afterwards.
            folderList.clear();

            fileRootMy.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            fileRootShare.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            fileRootPublic.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            fileRootAll.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            fileRootRecycleBin.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            actionClean.setVisible(false);

            // Root types by entry: my files 1, shared 2, public 3, all 4, recycle bin 8. Only the
            // recycle bin shows the clean action.
            switch (v.getId()) {
                case R.id.tv_myFile:
                    mFileFragment.setFileRootType(1);

                    mFileFragment.reloadAllData();

                    fileRootMy.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);

                    mTextSpinner.setText(R.string.file_myfile);
                    break;
                case R.id.tv_shareFile:
                    mFileFragment.setFileRootType(2);

                    mFileFragment.reloadAllData();

                    fileRootShare.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);

                    mTextSpinner.setText(R.string.file_sharefile);
                    break;
                case R.id.tv_publicFile:
                    mFileFragment.setFileRootType(3);

                    mFileFragment.reloadAllData();

                    fileRootPublic.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);

                    mTextSpinner.setText(R.string.file_publicfile);
                    break;
                case R.id.tv_allFile:
                    mFileFragment.setFileRootType(4);

                    mFileFragment.reloadAllData();

                    fileRootAll.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);

                    mTextSpinner.setText(R.string.file_allfile);
                    break;

                case R.id.tv_recycle_bin:
                    mFileFragment.setFileRootType(8);

                    mFileFragment.reloadAllData();

                    fileRootRecycleBin.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);

                    mTextSpinner.setText(R.string.file_recycle_bin);

                    actionClean.setVisible(true);
                    break;
            }

            // Runs after the new root type is set, so choosing the recycle bin (type 8) hides the
            // floating menu and any other root shows it again.
            changeFabView();

            popupWindow.dismiss();
        }
    };

    /**
     * Type 8 always hides the menu. Otherwise it is shown, then hidden again if the current folder
     * has an owner other than the signed-in user and lock_flag is 1; lock_flag 0 shows it.
     * Example: a folder owned by another user with lock_flag 1 hides it, the same folder with
     * lock_flag 0 shows it, and an own folder with lock_flag 1 keeps it visible from the earlier
     * step. At a root level, with no current folder, it stays visible.
     */
    public void changeFabView(){
        if (mFileFragment.getFileRootType() == 8) {
            fabView.setVisibility(View.GONE);
        } else {
            fabView.setVisibility(View.VISIBLE);

            JMAttachment currentFolder = mFileFragment.getCurrentFolder();

            if (fabView != null && currentFolder != null) {
                if (currentFolder.user != null && !currentFolder.user.id.equals(helper.getUser().id) && currentFolder.lock_flag == 1) { // not my files can not operate
                    fabView.setVisibility(View.GONE);
                } else if (currentFolder.lock_flag == 0) {  // lock_flag is 0 to operate
                    fabView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Finds the menu, applies the visibility rules, then adds one mini button per entry of the
     * action arrays.
     */
    public void initFabView() {
        fabView = (FloatingActionMenu) findViewById(R.id.menu1);

        changeFabView();

        FloatingActionButton programFab1;

        for (int i=0; i<mActionIcons.length; i++) {
            programFab1 = new FloatingActionButton(this);
            programFab1.setButtonSize(FloatingActionButton.SIZE_MINI);
            programFab1.setLabelText(getResources().getString(mActionTitles[i]));
            programFab1.setColorRipple(mColors[i]);
            programFab1.setColorNormal(mColors[i]);
            programFab1.setColorPressed(mColors[i]);
            programFab1.setImageResource(mActionIcons[i]);
            fabView.addMenuButton(programFab1);

            programFab1.setOnClickListener(fabItemClickListener);
            programFab1.setTag(mActionIcons[i]);
        }

        // Tapping the main button toggles the menu with animation; a touch outside it closes it.
        fabView.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fabView.toggle(true);
            }

        });
        fabView.setClosedOnTouchOutside(true);
    }

    /**
     * When click on the fab to take a photograph, to new folder or to upload file, this listener will be called
     */
    private View.OnClickListener fabItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu closes without animation before the chosen action starts.
            fabView.toggle(false);

            switch ((int)(v.getTag())) {
                case R.drawable.fab_photograph:
                    // The camera writes into a new, empty MediaStore image row whose URI is passed
                    // as EXTRA_OUTPUT; photoUri keeps that URI so onTakePhotoBackUpload can look
                    // up the saved file's path.
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    ContentValues values = new ContentValues();
                    photoUri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    startActivityForResult(intent, REQ_CODE_PHOTOGRAPH_UPLOAD);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    break;

                case R.drawable.fab_create_folder:
                    // Folder creation and file upload are left to the fragment, which knows the
                    // current folder.
                    mFileFragment.createFolderInCurrentFolder();
                    break;

                case R.drawable.fab_upload_file:

                    mFileFragment.uploadFileToCurrentFolder();
                    break;
            }
        }
    };

    /**
     * Pull-to-refresh reloads the fragment's data.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mFileFragment.reloadAllData();
        }
    };

    /**
     * Pushes showAsList to the fragment and sets the menu icon to the style a tap switches to:
     * list style shows file_grid, grid style shows file_list. The icon step is skipped until the
     * menu exists.
     */
    void setLayoutManager() {
        mFileFragment.setLayoutListStyle(showAsList);

        if (menuItemSwitchLayout != null) {
            int icon = showAsList ? R.drawable.file_grid : R.drawable.file_list;
            menuItemSwitchLayout.setIcon(icon);
        }
    }

    void switchListType() {
        showAsList = !showAsList;
        setLayoutManager();
    }

    /**
     * Empties the recycle bin only while root type 8 is shown; from any other root it just hides
     * the clean action.
     */
    private void cleanRecycleBin() {
        if (mFileFragment.getFileRootType() == 8) {
            mFileFragment.cleanRecycleBin();
        } else {
            actionClean.setVisible(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.file, menu);

        // Clean and more start hidden; the root listener shows clean for the recycle bin and
        // doFolderChanged shows more inside a folder.
        menuItemSwitchLayout = menu.findItem(R.id.action_listType);

        actionClean = menu.findItem(R.id.action_clean);
        actionClean.setVisible(false);

        actionMore = menu.findItem(R.id.action_more);
        actionMore.setVisible(false);

        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up first steps back through the fragment's folder history; the activity finishes
                // only when doBackHistory returns false.
                if (!mFileFragment.doBackHistory()) {
                    finish();
                }
                break;
            }
            case R.id.action_listType:
                switchListType();
                break;

            case R.id.action_more: { // go to the current FileDetailActivity
                // Opens the detail screen for the current folder, passing the title text as its
                // location; the result returns under REQ_CODE_FILE_DETAIL.
                JMAttachment currentFolder = mFileFragment.getCurrentFolder();
                if (currentFolder != null) {
                    Intent intent = new Intent(this, FileDetailActivity.class);
                    intent.putExtra("current_file", currentFolder);
                    intent.putExtra("current_file_location", mTextSpinner.getText().toString());
                    startActivityForResult(intent, REQ_CODE_FILE_DETAIL);

                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    Lg.w("the current folder gotten from FileFragment is null !");
                }
                break;
            }

            case R.id.action_clean:
                cleanRecycleBin();
                break;

            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }

        return consumed;
    }

    /**
     * On back key release an open floating menu is closed and the key consumed; otherwise the key
     * goes to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && closeFab()) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key press first steps back in the fragment's history and consumes the key if
        // that worked. If the history is empty, super.onKeyDown lets the platform track the key,
        // and on release the activity is closed unless onKeyUp closed the floating menu instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFileFragment.doBackHistory()) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Activity-level codes are handled here; all others belong to requests the fragment started
     * through this activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_CODE_PHOTOGRAPH_UPLOAD: // set photograph upload
                onTakePhotoBackUpload(resultCode, data);
                break;

            case REQ_CODE_FILE_DETAIL:
                onBackFromFileDetail(resultCode, data);
                break;

            default: // the fragment's own requests, started on this activity
                mFileFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After taking a photograph back ,then upload it
     */
    private void onTakePhotoBackUpload(int resultCode, Intent data) {
        // Only a successful capture is handled. The DATA column of the photoUri row gives the file
        // path; that path is compressed, and the compressed copy is uploaded into the current
        // folder under the current root type, with the fragment reloaded on success. If
        // compression returns null, nothing is uploaded.
        if (resultCode == RESULT_OK) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(photoUri, projection, null, null, null);
            if (cursor != null) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                picPath = cursor.getString(column_index);

                // The managed cursor is closed by hand only below API level 14; from 14 on it is
                // left to the activity's handling of cursors from managedQuery.
                if(Build.VERSION.SDK_INT<14) {
                    cursor.close();
                }

                JMAttachment currentFolder = mFileFragment.getCurrentFolder();

                ArrayList<String> files = new ArrayList<>();
                final String fileCompressed = SnsPostActivity.compressImage(this, picPath);
                if (fileCompressed != null) {
                    files.add(fileCompressed);

                    Runnable successTask = new Runnable() {
                        @Override
                        public void run() {
                            mFileFragment.reloadAllData();
                        }
                    };
                    FileOperateTool.uploadFiles(this, mFileFragment.getFileRootType(), currentFolder, null, files, successTask);
                }
            }
        }
    }

    // if come back from the FileDetailActivity and the attachment had been deleted, back to the parent folder
    private void onBackFromFileDetail(int resultCode, Intent data) {
        // If the detail screen reports the attachment deleted and its id matches the folder
        // currently open, the fragment steps back one level so the deleted folder is no longer
        // shown. Deleting any other item changes nothing here.
        if (resultCode == RESULT_OK) {
            boolean attachDeleted = data.getBooleanExtra("attach_deleted", false);
            if (attachDeleted) {
                JMAttachment deletedAttach = (JMAttachment)data.getSerializableExtra("current_file");
                if (deletedAttach != null) {
                    JMAttachment currentFolder = mFileFragment.getCurrentFolder();
                    if (currentFolder != null && currentFolder.id.equals(deletedAttach.id)) {
                        mFileFragment.doBackHistory();
                    }
                }
            }
        }
    }

    /**
     * Bridges fragment events to the activity: a folder change updates the title and menus, and a
     * finished load refreshes the fragment's no-data view. Load start needs no action.
     */
    private FileFragment.FileEventListener mFileEventListener = new FileFragment.FileEventListener() {
        @Override
        public void onFolderChanged(int fileRootType, JMAttachment newFolder) {
            doFolderChanged(newFolder);
        }

        @Override
        public void onLoadDataBegin() {

        }

        @Override
        public void onLoadDataFinish() {
            mFileFragment.updateNoDataView();
        }
    };

    /**
     * changeFabView always runs first. Inside a folder, the title shows its name, not clickable
     * and without the indicator, and the more action appears with the person icon. At a root level
     * (null folder) the fragment's current location becomes a clickable title with the indicator
     * and more is hidden; a null location leaves the title as it was. The title and more updates
     * are skipped while actionMore is null, before the options menu exists.
     */
    public void doFolderChanged(JMAttachment currentFolder) {
        changeFabView();

        if (actionMore != null) {
            if (currentFolder != null) {
                setTitleBarState(currentFolder.name, false, false);

                actionMore.setVisible(true);
                actionMore.setIcon(R.drawable.person);
            } else {
                String spinnerText = mFileFragment.getCurrentLocation();

                if (spinnerText != null) {
                    setTitleBarState(spinnerText, true, true);
                    actionMore.setVisible(false);
                }
            }
        }
    }

    /**
     * Fetches the folder with this id as type jw_n_folder. A result with a non-null id becomes the
     * current folder, the data is reloaded and the title and menus are updated, which is the only
     * load when onCreate set delayLoadData. A null or id-less result shows the no-data message; a
     * failure only runs the base handler.
     */
    public void getFileDetail(String id) {
        String jwc = "/api2/files/getfile?type=jw_n_folder&id=" + id;

        helper.getJWData(this, jwc, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JMAttachment attach = (JMAttachment)data.get("JMAttachment");
                if (attach != null && attach.id != null) {
                    mFileFragment.setCurrentFolder(attach);
                    mFileFragment.reloadAllData();

                    doFolderChanged(attach);
                } else {
                    UIHelper.showDataIsNull(FileActivity2.this);
                }
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
    }

    /**
     * The fade transition is applied right after finish so it replaces the default exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }
}
