/*
 * Browses server file listings in a grid or list and lets the user open, download, share, delete,
 * lock, rename and upload files and folders. mAppURL names the current listing; loadNextPage
 * fetches pages of it through JWDataHelper, udpateAdapter merges them into FileAdapter's list, and
 * addSections rebuilds the headers of the SimpleSectionedRecyclerViewAdapter that wraps it.
 * Entering a folder pushes the old URL, title and folder onto folderUrl, folderName and
 * folderList, and the home button, Back and folder deletion pop them together. Detail and
 * create-folder panels are laid over the content root and share detailFile, share_scope and
 * customUsers with onActivityResult.
 */
package com.synetix.joywok.file;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.LocalInviteActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.sns.SnsForwardActivity;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.thirdpart.SimpleSectionedRecyclerViewAdapter;
import com.synetix.joywok.yochat.PlayAudio;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class FileActivity extends BaseActionBarActivity {
    /**
     * Share-scope options and the chosen-user names of the create-folder panel; createFolder
     * rebinds them to each newly inflated panel, and shareFolderListener and onActivityResult
     * restyle them.
     */
    TextView fPublic, fPrivate, fCustom, fCustomNames;

    /**
     * Name field of the create-folder panel; a blank trimmed value keeps the OK button dark red
     * and makes its click do nothing.
     */
    EditText fName;

    /**
     * Toolbar title that opens the listing popup. Its text is pushed onto folderName when a folder
     * is entered, shown as the location in file details, and used as the target name when a folder
     * is created in the public listing.
     */
    private TextView mTextSpinner;

    /**
     * Content of the listing popup, inflated once in onCreate.
     */
    View popupSpinnerLayout;

    /**
     * Drop-down under the toolbar with the four listing choices; a choice dismisses it before
     * loading.
     */
    PopupWindow popupWindow;

    /**
     * The four listing choices. The active one carries a red check drawable on its right, which is
     * cleared from all four before a new one is marked.
     */
    private TextView myFile;

    private TextView shareFile;

    private TextView publicFile;

    private TextView allFile;

    /**
     * Shows FileAdapter's items through mSectionedAdapter, so its positions count section headers
     * as well as items.
     */
    RecyclerView mFileList;

    /**
     * Content root (android.R.id.content) that the detail and create-folder panels are added to
     * and removed from.
     */
    private ViewGroup mRootView;

    /**
     * Folder picked through a folder's long-press upload entry; the next SELECT_PHOTO result
     * builds its UploadFile for this folder and then clears it.
     */
    JMAttachment uploadFileFolder;

    /**
     * Row height measured by animHideShowView before collapsing a row. It is restored after the
     * row's item is removed, because the recycled view would otherwise keep the collapsed height.
     */
    private int itemHeight;

    /**
     * Views of the detail panel, reassigned from each panel showDetail inflates; the edit dialog,
     * share-scope updates and onActivityResult write to them while the panel is open.
     */
    private View llFolder;

    private View llFile;

    private TextView name;

    private TextView description;

    /**
     * Editable name in the detail panel. It is bound to tv_filename2 for folders and tv_filename
     * for files, which lets the edit listener and its response handler tell the two apart.
     */
    private TextView fileName;

    private TextView tag;

    private TextView location;

    private TextView fileSize;

    /**
     * Names of custom-share users in the folder detail; hidden for public and private scope.
     */
    private TextView shareUsers;

    private TextView shareScope;

    /**
     * The switches appear only to the owner; other users see the matching message text instead.
     */
    private SwitchCompat allowDownload;

    private SwitchCompat lockFolder;

    private TextView allowDownloadMsg;

    private TextView lockFolderMsg;

    private TextView userName;

    private Button fileDelete;

    private ImageView photo;

    /**
     * Heading of the create-folder panel, naming where the folder will be created or saying that
     * only the share scope is being edited.
     */
    TextView fTitle;

    FileAdapter mFileAdapter;

    /**
     * Starts as the list handed to FileAdapter. udpateAdapter rebinds it to each response's list,
     * so afterwards it no longer refers to the adapter's data.
     */
    private List<JMAttachment> fileList = new ArrayList<JMAttachment>();

    /**
     * View types returned by getItemViewType. In grid mode folders use the directory layout and
     * every other item the file layout; list mode uses one layout for all rows.
     */
    final int GRID_TYPE_DIR = 1;

    final int GRID_TYPE_FILE = 0;

    final int LIST_TYPE_FILE = 2;

    /**
     * False shows a grid, true a list; switchListType flips it and setLayoutManager swaps the
     * layout manager to match.
     */
    boolean showAsList = false;

    /**
     * True once a page came back shorter than pagesize; while it is false, scrolling to the last
     * item asks for the next page.
     */
    boolean mEndOfList = true;

    /**
     * Relative API path of the listing on screen, used as the base that paging parameters are
     * appended to; an empty value makes loadNextPage do nothing.
     */
    String mAppURL = "";

    /**
     * Toolbar item shown only while inside a folder entered from the list; tapping it opens the
     * detail of the folder on top of folderList.
     */
    MenuItem actionMore;

    /**
     * Navigation stacks: folderUrl and folderName hold the listing URL and title to return to, and
     * folderList holds the folders entered. Opening a folder from the list pushes one entry onto
     * each, and going back pops one from each.
     */
    private List<String> folderUrl = new ArrayList<String>();

    private List<String> folderName = new ArrayList<String>();

    private List<JMAttachment> folderList = new ArrayList<JMAttachment>();

    /**
     * Last page number requested. A refresh resets it to 0 and each next-page request increments
     * it before use, so the first follow-up asks for pageno 1.
     */
    private int pages = 0;

    /**
     * Items per request; onCreate sets it to grid columns times rows, or to 1000 in the
     * fixed-listing mode. A response of exactly this size is taken to mean that more pages follow.
     */
    private int pagesize = 20;

    /**
     * Create-folder panel currently added to the root; closeCreateFolder removes it.
     */
    View mCreateFolderView;

    /**
     * Pull-to-refresh container. Its refreshing state also marks a request in flight, which blocks
     * next-page loads.
     */
    private SwipeRefreshLayout mSwipeLayout;

    public JWDataHelper helper;

    private View noDataLayout;

    private TextView noDataTextView;

    /**
     * Grid rows that fit the screen height and grid columns that fit its width, computed once in
     * onCreate.
     */
    private int numberHeight;

    private int numberWidth;

    /**
     * Grid cell width, spacing and row height in dp; they are converted with dip2px before use.
     */
    private int gridItemWidth = 165;

    private int gridItemSpacing = 5;

    private int gridItemHeight = 50;

    /**
     * Side in px of the square grid cells and their thumbnails.
     */
    private int gridImageWidth;

    /**
     * Confirm button placed in the create-folder toolbar; white text means the form can be sent,
     * dark red means it cannot.
     */
    TextView mButtonOK;

    /**
     * Whether the current user owns the folder last opened or long-pressed; it chooses the
     * long-press menu mapping and the empty-listing message.
     */
    private boolean isMyFolder = false;

    /**
     * True until the first load; the first non-refresh load uses it to schedule one delayed
     * refresh.
     */
    private boolean isFirst = true;

    /**
     * Labels of the three floating action buttons, in the same order as mActionIcons and mColors,
     * which initFabView indexes together.
     */
    private int[] mActionTitles = {
            R.string.new_photograph,
            R.string.new_folder,
            R.string.new_file
    };

    /**
     * Icons of the action buttons. Each icon id is also set as the button's tag, and
     * fabItemClickListener switches on that tag to pick the action.
     */
    private int[] mActionIcons = {
            R.drawable.fab_photograph,
            R.drawable.fab_create_folder,
            R.drawable.fab_upload_file
    };
    /**
     * ARGB colours used for the normal, pressed and ripple states of each action button.
     */
    private int[] mColors = {
            0xFFFF462B,
            0xFFFEA701,
            0xFF359B38
    };


    FloatingActionMenu fabView;

    /**
     * Closes the action menu with animation if it is open and returns true, so Back can be
     * consumed; returns false when there was nothing to close.
     */
    public boolean closeFab() {
        if (fabView != null && fabView.isOpened()) {
            fabView.toggle(true);
            return true;
        }
        return false;
    }

    /**
     * Value of the ACTIVITY_TYPE extra. SINGLE_UPLOAD_FILE hides the browser so that only the
     * upload panel shows, and it changes what Back and folder creation do.
     */
    public int type = 0;

    public static final String ACTIVITY_TYPE = "ActivityType";

    /**
     * Request code for ImagePickerActivity, used both by the upload action button and by a
     * folder's upload entry.
     */
    public static final int SELECT_PHOTO = 1;

    /**
     * Request code for picking a target folder through LocalInviteActivity after a folder is
     * created in single-upload mode.
     */
    public static final int SELECT_FOLDER = 2;

    /**
     * Request code for choosing custom-share users in ObjectSelectActivity.
     */
    public static final int CREATE_FOLDER = 55;

    /**
     * A value for type, not a request code.
     */
    public static final int SINGLE_UPLOAD_FILE = 11;

    /**
     * Images picked for upload, appended on each SELECT_PHOTO result; nothing in this class clears
     * it.
     */
    public ArrayList<ImagePickerActivity.ImageMeta> mSelectedImages = new ArrayList<ImagePickerActivity.ImageMeta>();

    /**
     * Request code for the camera capture started by the photograph action button.
     */
    private static final int PHOTOGRAPH_UPLOAD = 90;

    /**
     * Intent extras that, when both are present, pin the screen to one listing with a fixed title.
     */
    public static final String INTENT_EXTRA_URL = "url";

    public static final String INTENT_EXTRA_TITLE = "title";

    /**
     * Timeline mode: items are sorted newest first and grouped under date headers instead of
     * folder and file headers.
     */
    public boolean addTimeLine = false;

    /**
     * Builds the layout, sizes the grid to the screen and wires the listing popup, adapters and
     * action menu. It then chooses the first listing from the intent extras and starts loading it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the camera output Uri, so a PHOTOGRAPH_UPLOAD result can still be read if the
        // activity was recreated while the camera was open.
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }
        setContentView(R.layout.file_activity);
        mFileList = (RecyclerView) findViewById(R.id.recyclerView1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        NetHelper.checkNetwork(this, true);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSanJiao = (ImageView) findViewById(R.id.iv_sanjiao);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);

        noDataLayout = findViewById(R.id.layout_default);
        noDataTextView = (TextView) findViewById(R.id.tv_msg);
        helper = JWDataHelper.shareDataHelper();
        mFileList.setHasFixedSize(true);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int screenwidth = metric.widthPixels;
        int screenheight = metric.heightPixels;
        // Worked example at density 2 on a 1080×1920 screen: rows = 1920 / 100 = 19, and columns =
        // (1080 − 20) / 350 = 3, where 350 is the 165dp cell plus 5dp of spacing on each side.
        numberHeight = screenheight / dip2px(gridItemHeight);
        numberWidth = (screenwidth - dip2px(gridItemSpacing * 2)) / dip2px(gridItemWidth + gridItemSpacing * 2);

        // A single fitting column is widened to two.
        if (numberWidth == 1) {
            numberWidth = 2;
        }
        // One screenful per page; the example above gives 3 × 19 = 57 items.
        pagesize = numberWidth * numberHeight;

        // Cell side is the width less 20dp of padding, split evenly: (1080 − 40) / 3 = 346 px in
        // the example.
        gridImageWidth = (screenwidth - dip2px(20)) / numberWidth;

        mTextSpinner = (TextView) findViewById(R.id.tv_spinner);
        // Listing switch: empties the folder stacks and lists, moves the check mark, sets the
        // spinner title and mAppURL, closes the popup and reloads from the first page.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View vv) {
                fileList.clear();
                folderUrl.clear();
                folderName.clear();
                folderList.clear();

                myFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                shareFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                publicFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                allFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                // If the clicked id matches no case, mAppURL becomes empty and loadNextPage
                // returns without loading.
                String s = "";
                switch (vv.getId()) {
                    case R.id.tv_myFile:
                        s = "/api2/files/issuefiles?";
                        myFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                        mTextSpinner.setText(R.string.file_myfile);
                        break;
                    case R.id.tv_shareFile:
                        s = "/api2/files/sharefiles?";
                        shareFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                        mTextSpinner.setText(R.string.file_sharefile);
                        break;
                    case R.id.tv_publicFile:
                        s = "/api2/files/pubfiles?";
                        publicFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                        mTextSpinner.setText(R.string.file_publicfile);
                        break;
                    case R.id.tv_allFile:
                        s = "/api2/files/allfiles?";
                        allFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                        mTextSpinner.setText(R.string.file_allfile);
                        break;
                }
                popupWindow.dismiss();
                mAppURL = s;
                loadNextPage(true);
            }
        };
        // Popup content is built after clickListener is assigned, because the four choices are
        // given that listener right away.
        popupSpinnerLayout = View.inflate(this, R.layout.pop_file, null);
        myFile = (TextView) popupSpinnerLayout.findViewById(R.id.tv_myFile);
        shareFile = (TextView) popupSpinnerLayout.findViewById(R.id.tv_shareFile);
        publicFile = (TextView) popupSpinnerLayout.findViewById(R.id.tv_publicFile);
        allFile = (TextView) popupSpinnerLayout.findViewById(R.id.tv_allFile);

        myFile.setOnClickListener(clickListener);
        shareFile.setOnClickListener(clickListener);
        publicFile.setOnClickListener(clickListener);
        allFile.setOnClickListener(clickListener);

        popupWindow = new PopupWindow(popupSpinnerLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The interceptor returns false for every touch, so touches keep their normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // The popup gets a background drawable; on older platform versions a PopupWindow without
        // one does not dismiss on outside touches or Back.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher));

        mTextSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the popup; making it focusable first lets it take key events such as
                // Back while it is shown.
                if (!popupWindow.isShowing()) {
                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(findViewById(R.id.toolbar_actionbar));
                } else {
                    popupWindow.dismiss();
                }
            }
        });


        // FileAdapter is wrapped by the sectioned adapter, which inserts header rows at the
        // positions given by addSections.
        mFileAdapter = new FileAdapter(this, fileList);
        mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(this, R.layout.file_section, R.id.section_text, mFileAdapter);
        mFileList.setAdapter(mSectionedAdapter);

        // Scroll state changes drive paging; see onScrollListener.
        mFileList.setOnScrollListener(onScrollListener);

        // The grid layout is installed before any data arrives, since showAsList starts false.
        setLayoutManager();

        // The default listing is the user's own files.
        mAppURL = "/api2/files/issuefiles?";

        initFabView();
        String title = getIntent().getStringExtra(INTENT_EXTRA_TITLE);
        String url = getIntent().getStringExtra(INTENT_EXTRA_URL);
        // Fixed-listing mode: the given URL and title replace the popup, which is disabled with
        // its arrow hidden. Timeline sorting is turned on, a page size of 1000 fetches most
        // listings in one request, and the action menu is hidden.
        if (title != null && url != null) {
            mAppURL = url;
            mTextSpinner.setText(title);
            mTextSpinner.setClickable(false);
            mSanJiao.setVisibility(View.GONE);
            addTimeLine = true;
            pagesize = 1000;
            fabView.setVisibility(View.GONE);
        }

        String app_id = getIntent().getStringExtra("app_id");
        // An app_id opens that folder directly: its contents load by refresh, and getFileDetail
        // then sets the title and action-menu state. folderList gains the folder there but
        // folderUrl gets no entry, so Back does not navigate up from it.
        if (app_id != null) {
            mAppURL = "/api2/files/folderfiles?folder_id=" + app_id;
            loadNextPage(true);
            mTextSpinner.setClickable(false);
            mTextSpinner.setText("");
            isMyFolder = false;
            mSanJiao.setVisibility(View.GONE);
            getFileDetail(app_id);
        } else {
            // Otherwise the first load is a non-refresh load, which reads a cached first page when
            // one exists and schedules a refresh 500 ms later (see loadNextPage).
            loadNextPage(false);
        }
        type = getIntent().getIntExtra(ACTIVITY_TYPE, 0);
        // Single-upload mode: the browser layout is hidden and only the upload panel for the top
        // level is shown.
        if (type == SINGLE_UPLOAD_FILE) {
            findViewById(R.id.root_layout).setVisibility(View.GONE);
            up = new UploadFile(null, true, this);
            up.showView();
        }

    }

    /**
     * Folder chosen in the folder picker; it becomes the upload panel's target.
     */
    JMAttachment selectFolder;

    /**
     * Builds the three action buttons from the parallel arrays and tags each one with its icon id.
     * The changeFabView call here only has an effect if thisFolder is already set.
     */
    public void initFabView() {
        fabView = (FloatingActionMenu) findViewById(R.id.menu1);
        changeFabView();
        for (int i = 0; i < mActionIcons.length; i++) {
            FloatingActionButton programFab1 = new FloatingActionButton(this);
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
        // The main button only toggles the menu, with animation.
        fabView.setOnMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (fabView.isOpened()) {

                }
                fabView.toggle(true);
            }
        });
        // Touching outside an open menu closes it.
        fabView.setClosedOnTouchOutside(true);
    }

    /**
     * Folder whose contents are on screen, or null in a top-level listing; it drives action-menu
     * visibility.
     */
    public JMAttachment thisFolder = null;

    /**
     * Hides the action menu in locked folders and shows it in unlocked ones. Trace: lock_flag 1
     * gives GONE whether or not the user owns the folder, 0 gives VISIBLE, and any other value
     * leaves it unchanged. With no folder or no menu it does nothing, so the menu keeps its last
     * visibility.
     */
    public void changeFabView() {
        if (fabView != null && thisFolder != null) {
            if (thisFolder != null && thisFolder.user != null &&
                    !thisFolder.user.id.equals(helper.getUser().id) && thisFolder.lock_flag == 1) {
                fabView.setVisibility(View.GONE);
            } else {
                if (thisFolder.lock_flag == 1) {
                    fabView.setVisibility(View.GONE);
                } else if (thisFolder.lock_flag == 0) {
                    fabView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Loads the folder record for an id. On success the folder sets the title, becomes thisFolder,
     * is pushed onto folderList and updates the action menu; a response without an id shows the
     * no-data message.
     */
    public void getFileDetail(String id) {
        String url = "/api2/files/getfile?type=jw_n_folder&id=" + id;

        helper.getJWData(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JMAttachment folder = (JMAttachment) data.get("JMAttachment");
                if (folder != null && folder.id != null) {
                    mTextSpinner.setText(folder.name);
                    thisFolder = folder;
                    folderList.add(folder);
                    changeFabView();
                } else {
                    UIHelper.showDataIsNull(FileActivity.this);
                }
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
    }

    /**
     * Handles the three action buttons, identified by the icon id in their tag; the menu is closed
     * without animation first.
     */
    FloatingActionButton.OnClickListener fabItemClickListener =
            new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    fabView.toggle(false);
                    switch (((Integer) v.getTag())) {
                        case R.drawable.fab_create_folder:
                            // The new folder goes into the folder on top of folderList, or into
                            // the top level of the listing when the stack is empty; the listing is
                            // refreshed after creation.
                            if (folderList.size() == 0) {
                                createFolder(null, true, false);
                            } else {
                                createFolder(folderList.get(folderList.size() - 1), true, false);
                            }
                            break;
                        case R.drawable.fab_upload_file:
                            // Picks images with intent_type 3; the SELECT_PHOTO result opens the
                            // upload panel.
                            Intent intetImage = new Intent(FileActivity.this, ImagePickerActivity.class);
                            intetImage.putExtra("intent_type", 3);
                            startActivityForResult(intetImage, SELECT_PHOTO);
                            break;
                        case R.drawable.fab_photograph:
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // An empty MediaStore row is inserted to get a Uri for the camera to
                            // write into. The Uri is kept in photoUri, which survives recreation
                            // through onSaveInstanceState.
                            ContentValues values = new ContentValues();
                            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                            startActivityForResult(intent, PHOTOGRAPH_UPLOAD);
                            break;
                    }
                }
            };

    /**
     * Camera output Uri, read back in the PHOTOGRAPH_UPLOAD result.
     */
    private Uri photoUri;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can restore it.
        outState.putParcelable("photo_uri", photoUri);
    }

    /**
     * File path of the last captured photo, read from MediaStore.
     */
    private String picPath;

    /**
     * Load sequence number. Each load increments it, and that load's listener ignores a response
     * whose number is no longer the latest.
     */
    int xxnumber = 0;

    /**
     * Loads a page of mAppURL. A refresh clears the adapter, resets paging and always asks the
     * network for the first page, with only pagesize appended. A non-refresh load asks for the
     * first page again when mEndOfList is set, or else for the next pageno; a cached response is
     * used at once, otherwise the network is asked.
     */
    public void loadNextPage(final boolean isRefresh) {
        if (mAppURL.equalsIgnoreCase("")) return;

        if (isRefresh) {
            mFileAdapter.mData.clear();
            mFileAdapter.notifyDataSetChanged();
        }

        if (isRefresh)
            pages = 0;

        // A non-refresh load is skipped while the spinner shows a request in flight, so reaching
        // the list end during a load does not start a second one.
        if (!isRefresh && mSwipeLayout.isRefreshing()) return;

        // Example: loads 3 and 4 overlap; when load 3's response arrives xxnumber is 4, so it is
        // dropped and only load 4 updates the list.
        final int xnumber = ++xxnumber;
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                // Stale success responses are ignored, while failures always stop the spinner.
                if (xnumber != xxnumber) return;
                mSwipeLayout.setRefreshing(false);
                udpateAdapter(isRefresh, data);
            }

            @Override
            public void onFail() {
                Log.w("", "load as list failed!");
                mSwipeLayout.setRefreshing(false);
            }
        };
        String url;
        if (isRefresh) {
            // A refresh marks the first load as done and assumes more pages until udpateAdapter
            // says otherwise.
            isFirst = false;
            mEndOfList = false;
            url = helper.urlAppendingParam(mAppURL, "pagesize", "" + pagesize);
            Hashtable<String, Object> data = helper.getJWDataCache(url);
            xxnumber = xnumber;
            mSwipeLayout.setRefreshing(true);
            helper.getJWData(url, listener);
        } else {
            if (mEndOfList) {
                url = helper.urlAppendingParam(mAppURL, "pagesize", "" + pagesize);
            } else {
                pages++;
                url = helper.urlAppendingParam(mAppURL, "pageno", "" + pages);
                url = helper.urlAppendingParam(url, "pagesize", "" + pagesize);
            }
            // A cached page fills the list synchronously, with no request.
            Hashtable<String, Object> data = helper.getJWDataCache(url);
            if (data == null) {
                mSwipeLayout.setRefreshing(true);
                helper.getJWData(url, listener);
            } else {
                udpateAdapter(isRefresh, data);
            }
            // The first non-refresh load, which onCreate starts from the cache, schedules a
            // refresh 500 ms later through handler so that fresh data replaces it.
            if (isFirst) {
                isFirst = false;
                handler.sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    /**
     * Every message triggers a full refresh; loadNextPage posts the only message it gets.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadNextPage(true);
        }
    };

    /** Sorts files newest first; equal timestamps compare as equal. */
    private static final Comparator<JMAttachment> NEWEST_FIRST = new Comparator<JMAttachment>() {
        @Override
        public int compare(JMAttachment arg0, JMAttachment arg1) {
            // Compares with < rather than by subtracting. Example: with created values 100 and
            // 200, compare(100-item, 200-item) returns 1, so the later item sorts first.
            return arg1.getCreated_at() < arg0.getCreated_at() ? -1 : (arg0.getCreated_at() < arg1.getCreated_at() ? 1 : 0);
        }
    };

    /**
     * Applies a response's JMAttachments list: a refresh replaces the adapter data and a next page
     * appends to it. Timeline mode re-sorts the whole list; headers are then rebuilt and the
     * empty-state message is shown or hidden.
     */
    private void udpateAdapter(boolean isRefresh, Hashtable<String, Object> data) {
        fileList = (List<JMAttachment>) data.get("JMAttachments");
        if (fileList != null && fileList.size() > 0) {
            // A full page means more may follow: with pagesize 57, a page of 57 items keeps paging
            // on, while 30 items end it.
            if (fileList.size() == pagesize) {
                mEndOfList = false;
            } else {
                mEndOfList = true;
            }
            if (isRefresh) {
                mFileAdapter.mData.clear();
                mFileAdapter.mData.addAll(fileList);
                if (addTimeLine) {
                    Collections.sort(mFileAdapter.mData, NEWEST_FIRST);
                }
                addSections();
                mFileAdapter.notifyDataSetChanged();
            } else {
                mFileAdapter.mData.addAll(fileList);
                if (addTimeLine) {
                    Collections.sort(mFileAdapter.mData, NEWEST_FIRST);
                }
                addSections();
            }
        } else {
            // An empty response clears the list on refresh; on a next-page load it leaves the list
            // and mEndOfList as they were.
            if (isRefresh) {
                mFileAdapter.mData.clear();
                mFileAdapter.notifyDataSetChanged();
            }
        }

        // The empty-state text depends on whether the user owns the folder last opened or
        // long-pressed.
        if (mFileAdapter.mData.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
            if (isMyFolder) {
                noDataTextView.setText(R.string.file_default_msg2);
            } else {
                noDataTextView.setText(R.string.file_default_msg1);
            }
        } else {
            noDataLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Header positions built by addSections and handed to mSectionedAdapter.
     */
    List<SimpleSectionedRecyclerViewAdapter.Section> sections = new ArrayList<SimpleSectionedRecyclerViewAdapter.Section>();

    /**
     * Date label of the last timeline header, reset at the start of each rebuild.
     */
    String oldDate = "";

    /**
     * Rebuilds section headers over the adapter data. Timeline mode adds a date header wherever
     * the formatted date changes: dates d1, d1, d2 give headers at 0 and 2. Otherwise folders
     * (type 4) are expected before files: [F, F, f] gives a folder header at 0 and a file header
     * at 2, and the loop stops at the first file.
     */
    public void addSections() {
        sections.clear();
        oldDate = "";
        int index = 0;
        boolean folder = true;
        boolean file = true;
        for (JMAttachment f : mFileAdapter.mData) {
            if (addTimeLine) {
                String date = helper.toTimeAgo(f.getCreated_at(), "yyyy-MM-dd", true);

                if (!date.equals(oldDate)) {
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(index, date));
                    oldDate = date;
                }
            } else {
                int type = f.getFile_type_enum();
                if (type == 4) {
                    if (folder) {
                        sections.add(new SimpleSectionedRecyclerViewAdapter.Section(0, getResources().getString(R.string.file_forder)));
                        folder = false;
                    }
                } else {
                    sections.add(new SimpleSectionedRecyclerViewAdapter.Section(index, getResources().getString(R.string.file_file)));
                    file = false;
                    break;
                }
            }
            index++;
        }
        // Both flags cleared means folders and files were both present; a folder-only or file-only
        // listing falls to the last branch and gets no headers.
        if (!folder && !file) {
            SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
            mSectionedAdapter.setSections(sections.toArray(dummy));
        } else if (addTimeLine) {
            SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections
                    .size()];
            mSectionedAdapter.setSections(sections.toArray(dummy));
        } else {
            sections.clear();
            SimpleSectionedRecyclerViewAdapter.Section[] dummy = new SimpleSectionedRecyclerViewAdapter.Section[sections.size()];
            mSectionedAdapter.setSections(sections.toArray(dummy));
        }

        // List mode adds 10dp of top padding only when there are no headers; grid mode keeps side
        // spacing and top padding either way.
        if (showAsList) {
            if (sections.size() == 0) {
                mFileList.setPadding(0, dip2px(10), 0, 0);
            } else {
                mFileList.setPadding(0, 0, 0, 0);
            }
        } else {
            mFileList.setPadding(dip2px(gridItemSpacing), dip2px(10), dip2px(gridItemSpacing), 0);
        }
    }

    SimpleSectionedRecyclerViewAdapter mSectionedAdapter;

    /**
     * On every scroll state change, loads the next page when the last visible position is at or
     * past the last data index and more pages remain.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

            if (mFileList != null) {
                // The cast also covers GridLayoutManager, which extends LinearLayoutManager.
                LinearLayoutManager manager = (LinearLayoutManager) mFileList.getLayoutManager();
                if (manager != null) {
                    try {
                        // The position counts header rows too. With 57 items and 2 headers,
                        // positions run from 0 to 58, and paging starts once position 56 is
                        // visible, two rows before the end.
                        int pos = manager.findLastVisibleItemPosition();
                        if (mFileAdapter != null && mFileAdapter.mData != null) {
                            if (!mEndOfList && pos >= mFileAdapter.mData.size() - 1) {
                                loadNextPage(false);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    };

    /**
     * Pull to refresh reloads the current listing from its first page.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadNextPage(true);
        }
    };

    /**
     * Long-press on a file row; longClick builds its menu.
     */
    View.OnLongClickListener onItemLongClickListenerFile = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            return longClick(v);
        }
    };

    /**
     * Whether the long-pressed file belongs to the current user; the menu's click handler reads it
     * to map positions back to actions.
     */
    boolean isShowDelete = false;

    /**
     * Long-press menu for a folder. The full list is detail, delete, lock/unlock, upload and
     * create subfolder. Non-owners get detail, upload and create, and a locked folder owned by
     * someone else offers only detail.
     */
    View.OnLongClickListener onItemLongClickListenerFolder = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            JMAttachment folder = (JMAttachment) v.getTag();

            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(FileActivity.this);
            String[] items = {
                    getResources().getString(R.string.file_folder_detail),
                    getResources().getString(R.string.file_delete),
                    getResources().getString(R.string.file_lock),
                    getResources().getString(R.string.file_upload),
                    getResources().getString(R.string.file_created)
            };

            // The third entry is labelled by the folder's current lock state.
            if (folder.lock_flag == 1) {
                items[2] = getResources().getString(R.string.file_onlock);
            } else {
                items[2] = getResources().getString(R.string.file_lock);
            }

            // Also updates the shared isMyFolder flag, which the empty-state message reads.
            if (folder.user.id.equals(helper.getUser().id)) {
                isMyFolder = true;
            } else {
                isMyFolder = false;
            }
            String[] nitems;

            if (!isMyFolder) {
                nitems = new String[]{
                        items[0],
                        items[3],
                        items[4]
                };
            } else {
                nitems = items;
            }
            if (folder != null && folder.user != null) {
                if (!folder.user.id.equals(helper.getUser().id) && folder.lock_flag == 1) {
                    nitems = new String[]{
                            items[0]
                    };
                }
            }

            builder.setItems(nitems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    if (!isMyFolder) {
                        // Maps a shortened menu back to full positions: for non-owners, 1 (upload)
                        // becomes 3 and 2 (create) becomes 4, while detail stays 0.
                        if (which > 0) {
                            which = which + 2;
                        }
                    }
                    switch (which) {
                        case 0:
                            showDetail(folder);
                            break;
                        case 1:
                            removeFolder(folder, v);
                            break;
                        case 2:
                            // Sends the opposite of the current flag. The local flag is flipped
                            // only after success, so a failure leaves it as it was.
                            String url = "/api2/files/update?id=" + folder.id + "&lock_flag=" + (folder.lock_flag == 1 ? 0 : 1);
                            helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                                @Override
                                public void onSuccessJson(Hashtable<String, Object> data) {
                                    folder.lock_flag = folder.lock_flag == 1 ? 0 : 1;
                                    if (folder.lock_flag == 1) {
                                        Toast.makeText(getApplicationContext(), R.string.file_locked, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.file_unlocked, Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFail() {
                                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                                }
                            });
                            break;
                        case 3:
                            // Remembers the folder so that the SELECT_PHOTO result uploads into
                            // it.
                            uploadFileFolder = folder;
                            Intent intetImage = new Intent(FileActivity.this, ImagePickerActivity.class);
                            intetImage.putExtra("intent_type", 3);
                            startActivityForResult(intetImage, SELECT_PHOTO);
                            break;
                        case 4:
                            // Creates a subfolder of the long-pressed folder; isRefresh false
                            // leaves the current listing unrefreshed after creation.
                            createFolder(folder, false, false);
                            break;
                    }
                }
            });
            builder.show();
            return true;
        }
    };


    /**
     * Long-press menu for a file. Owners get detail, delete, download and share; other users lose
     * delete, and also download when allow_download is 0. Returns true so the long-press is
     * consumed.
     */
    public boolean longClick(final View v) {
        final JMAttachment file = (JMAttachment) v.getTag();

        JMUser user = helper.getUser();
        isShowDelete = false;
        if (file.user != null && file.user.id.equals(user.id)) {
            isShowDelete = true;
        }

        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(FileActivity.this);
        String[] items = {
                getResources().getString(R.string.file_detail),
                getResources().getString(R.string.file_delete),
                getResources().getString(R.string.file_donload),
                getResources().getString(R.string.file_share)
        };

        if (!isShowDelete) {
            items = new String[]{
                    getResources().getString(R.string.file_detail),
                    getResources().getString(R.string.file_donload),
                    getResources().getString(R.string.file_share)};
            if (file.allow_download == 0) {
                items = new String[]{
                        getResources().getString(R.string.file_detail),
                        getResources().getString(R.string.file_share)};
            }
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                if (!isShowDelete) {
                    // Maps a shortened menu back to full positions. For a non-owner with download
                    // allowed, 1 becomes 2 (download) and 2 becomes 3 (share). With download not
                    // allowed, 1 becomes 2 and then 3 (share). Detail stays 0.
                    if (which > 0) {
                        which = which + 1;
                    }
                    if (file.allow_download == 0) {
                        if (which > 0) {
                            which = which + 1;
                        }
                    }
                }
                switch (which) {
                    case 0:
                        showDetail(file);
                        break;
                    case 1:
                        removeFile(file, v);
                        break;
                    case 2:
                        donload(file);
                        break;
                    case 3:
                        Intent intent = new Intent(FileActivity.this, SnsForwardActivity.class);
                        // Share forwards the file record to SnsForwardActivity.
                        intent.putExtra("JMAttachment", file);
                        startActivity(intent);
                        break;
                }
            }
        });
        builder.show();
        return true;
    }

    /**
     * Asks for confirmation, then deletes a folder. If it is the folder being viewed, navigation
     * first pops one level back to its parent. v is null when this is called from the detail
     * panel, which skips the row animation.
     */
    public void removeFolder(final JMAttachment file, final View v) {
        new AlertDialogPro.Builder(this)
                .setTitle(R.string.folder_delete)
                .setMessage(R.string.folder_delete_affirm)
                .setPositiveButton(getResources().getString(R.string.chat_delete_item), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Compares with the top of folderList and pops all three stacks together,
                        // as Back does.
                        if (folderList != null && folderList.size() != 0) {
                            JMAttachment fol = folderList.get(folderList.size() - 1);
                            if (file.id.equals(fol.id)) {
                                mAppURL = folderUrl.remove(folderUrl.size() - 1);
                                folderList.remove(folderList.size() - 1);
                                loadNextPage(true);
                                if (folderUrl.size() == 0) {
                                    actionMore.setVisible(false);
                                }
                                String remove = folderName.remove(folderName.size() - 1);
                                mTextSpinner.setText(remove);
                                if (folderName.size() == 0) {
                                    mTextSpinner.setClickable(true);
                                    mSanJiao.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // rmfolder request; the local list changes only on success.
                        String s = "/api2/files/rmfolder?fid=" + file.id;
                        helper.getJWData(s, new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {
                                // In list mode the row first collapses over 200 ms, and the item
                                // is removed when the animation ends. The row's height is then
                                // restored because the view will be reused.
                                if (showAsList && v != null) {
                                    Animation.AnimationListener listener = new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            Toast.makeText(FileActivity.this, R.string.group_delete_success, Toast.LENGTH_SHORT).show();
                                            mFileAdapter.mData.remove(file);
                                            addSections();
                                            v.getLayoutParams().height = itemHeight;
                                            v.setVisibility(View.VISIBLE);
                                            mFileAdapter.notifyDataSetChanged();
                                        }
                                    };
                                    animHideShowView(v, listener, 0, false, 200);
                                } else {
                                    // Without animation: removes the item locally, closes any open
                                    // detail panel and reloads the listing.
                                    Toast.makeText(FileActivity.this, R.string.group_delete_success, Toast.LENGTH_SHORT).show();
                                    mFileAdapter.mData.remove(file);
                                    addSections();
                                    mFileAdapter.notifyDataSetChanged();
                                    //detail close
                                    closeDetail();
                                    loadNextPage(true);
                                }
                            }

                            @Override
                            public void onFail() {
                                Toast.makeText(FileActivity.this, R.string.delete_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();
    }

    /**
     * Downloads with the URL field that matches the type: 0 uses the preview URL, 1 download, 2
     * mp3 and 3 url. Any other type, including folders (4), does nothing.
     */
    public void donload(JMAttachment file) {
        int type = file.getFile_type_enum();

        if (type == 0) {
            helper.getDocument(file.preview.url, file);
        } else if (type == 2) {
            helper.getDocument(file.mp3, file);
        } else if (type == 1) {
            helper.getDocument(file.download, file);
        } else if (type == 3) {
            helper.getDocument(file.url, file);
        }
    }

    /**
     * Asks for confirmation, then deletes a file while a wait dialog shows. Unlike removeFolder,
     * success only removes the item locally and does not reload the listing.
     */
    public void removeFile(final JMAttachment file, final View v) {

        new AlertDialogPro.Builder(this)
                .setTitle(R.string.file_delete_f)
                .setMessage(R.string.file_delete_affirm)
                .setPositiveButton(getResources().getString(R.string.chat_delete_item), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String s = "/api2/files/rmfile?fid=" + file.id;
                        // The wait dialog is dismissed in both response branches.
                        JWDialog.showDialog(FileActivity.this, 0, getResources().getString(R.string.file_delete_wait));
                        helper.getJWData(s, new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {
                                JWDialog.dismissDialog(null);
                                if (showAsList && v != null) {
                                    Animation.AnimationListener listener = new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            Toast.makeText(FileActivity.this, R.string.group_delete_success, Toast.LENGTH_SHORT).show();
                                            mFileAdapter.mData.remove(file);
                                            addSections();
                                            v.getLayoutParams().height = itemHeight;
                                            v.setVisibility(View.VISIBLE);
                                            mFileAdapter.notifyDataSetChanged();
                                        }
                                    };
                                    animHideShowView(v, listener, 0, false, 200);
                                } else {
                                    Toast.makeText(FileActivity.this, R.string.group_delete_success, Toast.LENGTH_SHORT).show();
                                    mFileAdapter.mData.remove(file);
                                    addSections();
                                    mFileAdapter.notifyDataSetChanged();
                                    //detail close
                                    closeDetail();
                                }
                            }

                            @Override
                            public void onFail() {
                                JWDialog.dismissDialog(null);
                                Toast.makeText(FileActivity.this, R.string.delete_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();
    }

    /**
     * Installs the layout manager for the current mode and sets the padding. The switch icon shows
     * the other mode: the grid icon in list mode and the list icon in grid mode.
     */
    void setLayoutManager() {
        if (showAsList) {
            if (menuItemSwitchLayout != null) {
                menuItemSwitchLayout.setIcon(R.drawable.file_grid);
            }
            if (sections.size() == 0) {
                mFileList.setPadding(0, dip2px(10), 0, 0);
            } else {
                mFileList.setPadding(0, 0, 0, 0);
            }
            mFileList.setLayoutManager(new LinearLayoutManager(this));
        } else {
            if (menuItemSwitchLayout != null) {
                menuItemSwitchLayout.setIcon(R.drawable.file_list);
            }
            mFileList.setPadding(dip2px(gridItemSpacing), dip2px(10), dip2px(gridItemSpacing), 0);

            // Grid with numberWidth columns; header rows span the whole row and items take one
            // cell. Example with 3 columns: a header gets span 3 and each file span 1.
            final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, numberWidth);
            mFileList.setLayoutManager(gridLayoutManager);
            GridLayoutManager layoutManager = (GridLayoutManager) gridLayoutManager;
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return mSectionedAdapter.isSectionHeaderPosition(position)
                            ? layoutManager.getSpanCount()
                            : 1;
                }
            });
        }
    }

    /**
     * Converts dp to px, rounding to nearest: at density 2.75, 5dp is 13.75 + 0.5 = 14.25, which
     * gives 14.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Flips between grid and list, swaps the layout manager and rebinds so that getItemViewType
     * returns the new view types.
     */
    void switchListType() {
        showAsList = !showAsList;
        setLayoutManager();
        mFileAdapter.notifyDataSetChanged();
    }

    /**
     * Layout switch item; it is null until onCreateOptionsMenu runs, hence the checks in
     * setLayoutManager.
     */
    private MenuItem menuItemSwitchLayout;

    /**
     * Search is always hidden, and the folder item stays hidden until a folder is entered.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file, menu);
        menuItemSwitchLayout = menu.findItem(R.id.action_listType);
        MenuItem actionSearch = menu.findItem(R.id.action_search);
        actionSearch.setVisible(false);
        actionMore = menu.findItem(R.id.action_more);
        actionMore.setVisible(false);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes up one folder, popping the three stacks together and reloading the
                // parent; with the stack empty it finishes. Back in onKeyDown does the same.
                if (folderUrl.size() > 0) {
                    mAppURL = folderUrl.remove(folderUrl.size() - 1);
                    folderList.remove(folderList.size() - 1);
                    if (folderList.size() > 0) {
                        thisFolder = folderList.get(folderList.size() - 1);
                    } else {
                        thisFolder = null;
                    }
                    changeFabView();
                    loadNextPage(true);
                    if (folderUrl.size() == 0) {
                        actionMore.setVisible(false);
                    }
                    String remove = folderName.remove(folderName.size() - 1);
                    mTextSpinner.setText(remove);
                    // Back at the top level, the popup is enabled again.
                    if (folderName.size() == 0) {
                        mTextSpinner.setClickable(true);
                        mSanJiao.setVisibility(View.VISIBLE);
                    }
                } else {
                    finish();
                }
                return true;
            // Consumed with no action.
            case R.id.action_person:

                return true;
            case R.id.action_listType:
                switchListType();
                return true;
            case R.id.action_more:
                // Shows the folder on top of folderList; after the switch the method returns true.
                if (folderList != null && folderList.size() > 0) {
                    showDetail(folderList.get(folderList.size() - 1));
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Adapter over mData, which the activity also edits directly before notifying. As an inner
     * class it reads the activity's showAsList, helper and navigation stacks.
     */
    public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

        private final Context mContext;

        private List<JMAttachment> mData;

        /**
         * A null list is replaced by an empty one, so mData is never null.
         */
        public FileAdapter(final Context context, List<JMAttachment> data) {
            mContext = context;
            if (data != null)
                mData = data;
            else
                mData = new ArrayList<JMAttachment>();
        }

        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            if (viewType == LIST_TYPE_FILE) {
                view = LayoutInflater.from(mContext).inflate(R.layout.file_list_file, parent, false);
            } else if (viewType == GRID_TYPE_DIR) {
                view = LayoutInflater.from(mContext).inflate(R.layout.file_grid_directory, parent, false);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.file_grid_file, parent, false);
            }

            return new FileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FileViewHolder holder, final int position) {

            // Items with an extension show name.ext and hide the count; items without one show the
            // absolute file_count where the layout has a count view.
            if (mData.get(position).ext_name != null) {
                holder.title.setText(mData.get(position).name + "." + mData.get(position).ext_name);
                if (holder.number != null) {
                    holder.number.setVisibility(View.GONE);
                }
            } else {
                holder.title.setText(mData.get(position).name);
                if (holder.number != null) {
                    int x = Math.abs(mData.get(position).file_count);
                    holder.number.setText(x + " " + getResources().getString(R.string.clear_tow));
                    holder.number.setVisibility(View.VISIBLE);
                }
            }

            if (holder.playVideoIcon != null) {
                holder.playVideoIcon.setVisibility(View.GONE);
            }

            if (holder.gridIcon != null) {
                holder.gridIcon.setImageBitmap(null);
            }

            if (holder.image != null) {
                holder.image.setImageBitmap(null);
            }

            if (holder.icon != null) {
                // Icon sizing where the layout has an icon view: folders and type 1 wrap their
                // image, and other types get a 40dp square.
                holder.icon.setImageResource(R.drawable.default_img);

                if (mData.get(position).getFile_type_enum() == 4) {
                    helper.setImageToView("", holder.icon, R.drawable.folder);
                    ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else if (mData.get(position).getFile_type_enum() == 0) {
                    ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                    layoutParams.height = dip2px(40);
                    layoutParams.width = dip2px(40);
                } else if (mData.get(position).getFile_type_enum() == 1) {
                    ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                    layoutParams.height = dip2px(40);
                    layoutParams.width = dip2px(40);
                }

            }

            // Non-folders: a holder with an icon view shows the preview, the audio background for
            // type 2, or the unknown-file icon. A holder with an image view instead gets a square
            // of gridImageWidth, a preview and a type badge.
            if (mData.get(position).getFile_type_enum() != 4) {
                JWDataHelper helper = JWDataHelper.shareDataHelper();
                if (holder.icon != null) {
                    Point point = new Point(dip2px(40), dip2px(40));
                    if (mData.get(position).preview != null) {
                        helper.setImageToView(mData.get(position).preview.url, holder.icon, R.drawable.default_img);
                    } else if (mData.get(position).getFile_type_enum() == 2) {
                        holder.icon.setImageResource(R.drawable.mp3_bg_3);
                    } else {
                        helper.setImageToView("", holder.icon, R.drawable.file_not_know_icon_r);
                    }
                } else if (holder.image != null) {
                    ViewGroup.LayoutParams layoutParams = holder.view.getLayoutParams();
                    layoutParams.height = gridImageWidth;
                    layoutParams.width = gridImageWidth;
                    ViewGroup.LayoutParams layoutParams2 = holder.image.getLayoutParams();
                    layoutParams2.height = gridImageWidth;
                    layoutParams2.width = gridImageWidth;
                    JMAttachment ff = mData.get(position);
                    if (mData.get(position).preview != null) {
                        helper.setImageToView(mData.get(position).preview.url, holder.image, R.drawable.default_img);
                    } else if (ff.getFile_type_enum() != 2) {
                        helper.setImageToView("", holder.image, R.drawable.file_not_know_icon_r);
                    }

                    switch (ff.getFile_type_enum()) {
                        case 1:
                            // Document badges match by extension: pdf exactly and the rest by
                            // substring, so docx counts as doc and xlsx as xls. Any other
                            // extension leaves the badge empty, as it was cleared above.
                            if ("pdf".equals(ff.ext_name)) {
                                holder.gridIcon.setImageResource(R.drawable.small_pdf);
                            } else if (ff.ext_name.contains("doc")) {
                                holder.gridIcon.setImageResource(R.drawable.small_word);
                            } else if (ff.ext_name.contains("xls")) {
                                holder.gridIcon.setImageResource(R.drawable.small_excel);
                            } else if (ff.ext_name.contains("ppt")) {
                                holder.gridIcon.setImageResource(R.drawable.small_ppt);
                            } else if (ff.ext_name.contains("txt")) {
                                holder.gridIcon.setImageResource(R.drawable.small_txt);
                            } else if (ff.ext_name.contains("zip")) {
                                holder.gridIcon.setImageResource(R.drawable.small_zip);
                            } else if (ff.ext_name.contains("swf")) {
                                holder.gridIcon.setImageResource(R.drawable.small_swf);
                            } else if (ff.ext_name.contains("tif")) {
                                holder.gridIcon.setImageResource(R.drawable.small_tif);
                            }
                            break;
                        case 0:
                            holder.gridIcon.setImageResource(R.drawable.small_jpg);
                            break;
                        case 3:
                            // Type 3 also shows the play overlay where the layout has one.
                            if (holder.playVideoIcon != null) {
                                holder.playVideoIcon.setVisibility(View.VISIBLE);
                            }
                            holder.gridIcon.setImageResource(R.drawable.small_mp4);
                            break;
                        case 2:
                            holder.image.setImageResource(R.drawable.mp3_bg_3);
                            holder.gridIcon.setImageResource(R.drawable.small_mp3);
                            break;

                    }
                }
            }

            // The tag carries the item to the long-press handlers and to the folder click.
            holder.view.setTag(mData.get(position));
            if (mData.get(position).getFile_type_enum() == 4) {
                holder.view.setOnLongClickListener(onItemLongClickListenerFolder);
                // Opening a folder pushes the current title, URL and folder, points mAppURL at the
                // folder's contents, reloads and locks the title; the toolbar folder item becomes
                // visible.
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {

                        JMAttachment jm = (JMAttachment) clickedView.getTag();
                        folderName.add(mTextSpinner.getText().toString());
                        folderUrl.add(mAppURL);
                        mAppURL = "/api2/files/folderfiles?folder_id=" + jm.id;
                        folderList.add(jm);
                        thisFolder = jm;
                        changeFabView();
                        loadNextPage(true);
                        mTextSpinner.setClickable(false);
                        mTextSpinner.setText(jm.name);
                        mSanJiao.setVisibility(View.GONE);

                        if (jm.user.id.equals(helper.getUser().id)) {
                            isMyFolder = true;
                        } else {
                            isMyFolder = false;
                        }
                        actionMore.setVisible(true);
                        actionMore.setIcon(R.drawable.person);
                    }
                });
            } else {
                holder.view.setOnLongClickListener(onItemLongClickListenerFile);
                // Opening a file: type 3 plays as video, type 2 plays inline with this row's image
                // handed to PlayAudio, and other types open the photo browser.
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JMAttachment att = mData.get(position);

                        if (att.getFile_type_enum() == 3) {
                            String url = helper.getFullUrl(att.url);
                            Intent intent = new Intent(FileActivity.this, PlayVideoActivity.class);
                            intent.putExtra("VideoUrl", url);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        } else if (att.getFile_type_enum() == 2) {
                            String path = helper.getFullUrl(att.mp3);
                            mp3Back = (ImageView) view.findViewById(R.id.image);
                            PlayAudio.playAudio.play(path, att.id, mp3Back);
                        } else {
                            Intent intent = new Intent(mContext, PhotoBrowserActivity.class);
                            ArrayList<JMAttachment> fileList = new ArrayList<JMAttachment>();
                            // Builds the browser list from non-folders only and counts those at or
                            // before the tapped position. Example: in [F, F, a, b, c], tapping c
                            // (4) counts a, b and c, giving 3, so ImagePosition is 2, which is c's
                            // index in [a, b, c].
                            int index = 0;
                            for (int i = 0; i < mData.size(); ++i) {
                                JMAttachment file = mData.get(i);
                                if (file.getFile_type_enum() == 4) {
                                    continue;
                                }
                                fileList.add(file);
                                if (i <= position) {
                                    ++index;
                                }
                            }
                            intent.putExtra("AttachmentList", fileList);
                            intent.putExtra("ImagePosition", index - 1);
                            mContext.startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (showAsList) {
                return LIST_TYPE_FILE;
            } else {
                if (position < mData.size()) {
                    JMAttachment file = mData.get(position);
                    if (file.getFile_type_enum() == 4) {
                        return GRID_TYPE_DIR;
                    }
                }
                return GRID_TYPE_FILE;
            }

        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        /**
         * Looks up every child that any of the three layouts may have. Those a layout lacks stay
         * null, which is why onBindViewHolder checks each one before use.
         */
        public class FileViewHolder extends RecyclerView.ViewHolder {

            public final View view;

            public final TextView title;

            public final TextView number;

            public final ImageView icon;

            public final ImageView image;

            public final ImageView playVideoIcon;

            public final ImageView gridIcon;

            public final View leftIcon;

            public FileViewHolder(final View view) {
                super(view);
                this.view = view;
                title = (TextView) view.findViewById(R.id.fileName);
                icon = (ImageView) view.findViewById(R.id.iv_icon);
                gridIcon = (ImageView) view.findViewById(R.id.grid_icon);
                number = (TextView) view.findViewById(R.id.fileNumber);
                image = (ImageView) view.findViewById(R.id.image);
                leftIcon = view.findViewById(R.id.rl_icon);
                playVideoIcon = (ImageView) view.findViewById(R.id.iv_play_video);
            }
        }
    }

    /**
     * Animates a view's height between 0 and measureHeight over ainmTime ms. A measureHeight of 0
     * means the view's measured height is used, and that height is also saved in itemHeight. On
     * the last frame only visibility changes: GONE when hiding, VISIBLE when showing.
     */
    public void animHideShowView(final View v, Animation.AnimationListener al, int measureHeight, final boolean show, int ainmTime) {
        if (v != null) {
            if (measureHeight == 0) {
                measureHeight = v.getMeasuredHeight();
                itemHeight = measureHeight;
            }
            final int heightMeasure = measureHeight;
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    if (interpolatedTime == 1) {
                        v.setVisibility(show ? View.VISIBLE : View.GONE);
                    } else {
                        int height;
                        if (show) {
                            // Example hiding a 120 px row: at time 0.25 the height is 120 − 30 =
                            // 90.
                            height = (int) (heightMeasure * interpolatedTime);
                        } else {
                            height = heightMeasure - (int) (heightMeasure * interpolatedTime);
                        }

                        v.getLayoutParams().height = height;
                        v.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            if (al != null) {
                a.setAnimationListener(al);
            }
            a.setDuration(ainmTime);
            v.startAnimation(a);
        }
    }

    /**
     * Drop-down arrow beside the title; hidden whenever the title is not clickable.
     */
    private ImageView mSanJiao;

    /**
     * Image view of the audio row last tapped, handed to PlayAudio.
     */
    private ImageView mp3Back;

    /**
     * Whether the detail panel is on screen; closeDetail and Back check it.
     */
    private boolean mShowDetail = false;

    /**
     * Item shown in the detail panel. Edit dialogs, switches, share updates and onActivityResult
     * write to it, and closeDetail clears it.
     */
    private JMAttachment detailFile;

    private View.OnClickListener clickListener;

    /**
     * Lays a detail panel for a file or folder over the content. The folder and file sections each
     * have their own views; owners get editing, switches and delete, while other users see
     * read-only text.
     */
    private void showDetail(final JMAttachment file) {
        detailFile = file;
        mShowDetail = true;
        boolean isMyFile = false;
        if (file.user.id.equals(helper.getUser().id)) {
            isMyFile = true;
        }
        String title;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mRootView = (ViewGroup) findViewById(android.R.id.content);
        final ViewGroup mucConfigView = (ViewGroup) inflater.inflate(R.layout.file_detail, null);
        mucConfigView.setClickable(true);
        Toolbar configToolbar = (Toolbar) mucConfigView.findViewById(R.id.toolbar_mucconfig);

        llFolder = mucConfigView.findViewById(R.id.ll_folder);
        llFile = mucConfigView.findViewById(R.id.ll_file);

        photo = (ImageView) mucConfigView.findViewById(R.id.iv_photo);


        name = (TextView) mucConfigView.findViewById(R.id.tv_name);

        userName = (TextView) mucConfigView.findViewById(R.id.tv_user);

        fileDelete = (Button) mucConfigView.findViewById(R.id.bt_delete);

        if (file.getFile_type_enum() == 4) {
            llFolder.setVisibility(View.VISIBLE);
            llFile.setVisibility(View.GONE);
            title = getResources().getString(R.string.file_folder_detail);
            configToolbar.setTitle(title);

            fileName = (TextView) mucConfigView.findViewById(R.id.tv_filename2);
            shareScope = (TextView) mucConfigView.findViewById(R.id.tv_shared_scope);
            lockFolderMsg = (TextView) mucConfigView.findViewById(R.id.lock_folder_msg);
            shareUsers = (TextView) mucConfigView.findViewById(R.id.tv_share_users);
            lockFolder = (SwitchCompat) mucConfigView.findViewById(R.id.lock_folder);

            // The switch state is set before its listener is attached, so showing the panel does
            // not send an update.
            lockFolder.setChecked(detailFile.lock_flag == 1);
            if (detailFile.lock_flag == 1) {
                lockFolderMsg.setText(R.string.folder_lock);
            } else {
                lockFolderMsg.setText(R.string.folder_unlock);
            }

            shareUsers.setVisibility(View.GONE);
            // Custom scope lists the users joined by full-width commas and drops the last comma:
            // users A and B give A，B.
            if ("public".equals(detailFile.share_scope)) {
                shareScope.setText(R.string.folder_public);
            } else if ("private".equals(detailFile.share_scope)) {
                shareScope.setText(R.string.folder_private);
            } else if ("custom".equals(detailFile.share_scope)) {
                shareUsers.setVisibility(View.VISIBLE);
                shareScope.setText(R.string.folder_custom);
                StringBuilder sb = new StringBuilder();
                for (JMUser u : detailFile.share_uids) {
                    sb.append(u.name + "，");
                }
                if (sb.length() != 0) {
                    sb.deleteCharAt(sb.length() - 1);
                    shareUsers.setText(sb.toString());
                }
            }
            if (isMyFile) {
                // Owners can tap the scope row to open the create-folder panel in share-scope-only
                // mode for this folder.
                mucConfigView.findViewById(R.id.ll_shared_scope).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createFolder(null, false, true);
                    }
                });
            }

            lockFolder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Kept so that a failed request can reset the switch through
                    // FileOperateTool.revertSwitch with this listener.
                    final CompoundButton.OnCheckedChangeListener self = this;
                    String url = "/api2/files/update?id=" + detailFile.id + "&lock_flag=" + (isChecked ? 1 : 0);
                    helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();
                            // The local flag changes only after success.
                            detailFile.lock_flag = isChecked ? 1 : 0;
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_SHORT).show();
                            FileOperateTool.revertSwitch(buttonView, isChecked, self);
                        }
                    });
                }
            });

            // Folder names are editable from here only for owners; non-owners also lose the edit
            // icon.
            if (isMyFile) {
                fileName.setOnClickListener(listener);
            }
            // Non-owners also lose the scope row's edit icon and see the lock state as text
            // instead of the switch.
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
            name.setText(file.name);

        } else {
            llFolder.setVisibility(View.GONE);
            llFile.setVisibility(View.VISIBLE);
            title = getResources().getString(R.string.file_detail);
            configToolbar.setTitle(title);

            description = (TextView) mucConfigView.findViewById(R.id.tv_description);
            fileName = (TextView) mucConfigView.findViewById(R.id.tv_filename);
            tag = (TextView) mucConfigView.findViewById(R.id.tv_tag);
            fileSize = (TextView) mucConfigView.findViewById(R.id.tv_size);
            location = (TextView) mucConfigView.findViewById(R.id.tv_location);
            allowDownloadMsg = (TextView) mucConfigView.findViewById(R.id.tv_allow_download);
            allowDownload = (SwitchCompat) mucConfigView.findViewById(R.id.allow_download);

            // Non-owners lose the edit icons and see the download message instead of the switch.
            if (!isMyFile) {
                description.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                fileName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                tag.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                allowDownloadMsg.setVisibility(View.VISIBLE);
                allowDownload.setVisibility(View.GONE);
            }


            // The thumbnail comes from the preview URL, or else from the icon URL; audio files
            // then get the audio background.
            if (file.preview != null) {
                helper.setImageToView(2, file.preview.url, photo, R.drawable.logo, helper.getLayoutSize(photo));
            } else {
                helper.setImageToView(2, file.icon, photo, R.drawable.logo, helper.getLayoutSize(photo));
                if (file.getFile_type_enum() == 2) {
                    photo.setImageResource(R.drawable.mp3_bg_3);
                }
            }

            name.setText(file.name + "." + file.ext_name);
            // A blank description keeps the layout's default text.
            if (!"".equals(file.description.trim())) {
                description.setText(file.description);
            }
            // Tags show as "#a  #b  ", with two spaces after each; the edit listener turns this
            // back into a,b.
            if (file.tag != null && file.tag.length > 0) {
                String str = "";
                for (String s : file.tag) {
                    str += "#" + s + "  ";
                }
                tag.setText(str);
            }
            // Size in whole KB by integer division: 1536 bytes show as 1KB, and anything under
            // 1024 bytes as 0KB.
            fileSize.setText((file.file_size / 1024) + "KB");
            // The location is the current title, which is the listing or folder name.
            location.setText(mTextSpinner.getText().toString());
            // Set before the listener is attached, as with the lock switch.
            allowDownload.setChecked(file.allow_download == 1);
            allowDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    final CompoundButton.OnCheckedChangeListener self = this;
                    String url = "/api2/files/updatefile?id=" + detailFile.id + "&allow_download=" + (isChecked ? 1 : 0);
                    helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();
                            if (detailFile != null) {
                                detailFile.allow_download = isChecked ? 1 : 0;
                            }
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_SHORT).show();
                            FileOperateTool.revertSwitch(buttonView, isChecked, self);
                        }
                    });
                }
            });

            if (isMyFile) {
                description.setOnClickListener(listener);
                fileName.setOnClickListener(listener);
                tag.setOnClickListener(listener);
            }
        }

        userName.setText(file.user.name + "   " + helper.toTimeAgo(file.getCreated_at()));

        // Shows the bare name, without extension, in both sections.
        fileName.setText(file.name);

        // Posted so that the text has a layout: a name wrapping to several lines aligns left, a
        // single line aligns right.
        fileName.post(new Runnable() {
            @Override
            public void run() {
                Layout l = fileName.getLayout();
                if (l != null) {
                    int lines = l.getLineCount();

                    if (lines > 1) {
                        fileName.setGravity(Gravity.LEFT);
                    } else {
                        fileName.setGravity(Gravity.RIGHT);
                    }
                }
            }
        });

        // Delete passes a null view, so the list row is removed without animation.
        if (isMyFile) {
            fileDelete.setVisibility(View.VISIBLE);
            fileDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file.getFile_type_enum() == 4) {
                        removeFolder(file, null);
                    } else {
                        removeFile(file, null);
                    }
                }
            });
        } else {
            fileDelete.setVisibility(View.GONE);
        }

        configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeDetail();
            }
        });

        // Fades the panel in; mDetailView is kept for closeDetail.
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mucConfigView.setAnimation(anim);
        mRootView.addView(mucConfigView);
        anim.startNow();

        mDetailView = mucConfigView;

    }

    private ViewGroup mDetailView;

    /**
     * Fades out and removes the detail panel if it is shown, clears detailFile and rebinds the
     * list so that edited values appear.
     */
    private void closeDetail() {
        if (mShowDetail) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int heightPixels = dm.heightPixels;

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            mDetailView.setAnimation(anim);
            anim.startNow();
            mRootView.removeView(mDetailView);

            mShowDetail = false;
            mDetailView = null;
            detailFile = null;
            mFileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Name row of the create-folder panel; hidden in share-scope-only mode.
     */
    View layoutFolderName;

    /**
     * isCreateFolder marks the panel as shown so that Back closes it; isFolderCreating blocks a
     * second submit until the request fails or a new panel opens.
     */
    boolean isCreateFolder = false;
    boolean isFolderCreating = false;

    /**
     * Scope chosen in the panel (public, private or custom); sent with the create or update
     * request.
     */
    String share_scope = "public";

    /**
     * Lays the create-folder panel over the content. folder is the parent, or null for the current
     * top-level listing; isRefresh reloads the listing after success; onlyShareScope edits
     * detailFile's scope instead of creating a folder.
     */
    private void createFolder(final JMAttachment folder, final boolean isRefresh, final boolean onlyShareScope) {
        isCreateFolder = true;
        isFolderCreating = false;

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        mRootView = (ViewGroup) findViewById(android.R.id.content);
        mCreateFolderView = (ViewGroup) inflater.inflate(R.layout.created_folder, null);
        mCreateFolderView.setClickable(true);
        Toolbar configToolbar = (Toolbar) mCreateFolderView.findViewById(R.id.toolbar_actionbar);

        fTitle = (TextView) mCreateFolderView.findViewById(R.id.tv_title);
        fName = (EditText) mCreateFolderView.findViewById(R.id.et_name);
        fPublic = (TextView) mCreateFolderView.findViewById(R.id.tv_public);
        fPrivate = (TextView) mCreateFolderView.findViewById(R.id.tv_private);
        fCustom = (TextView) mCreateFolderView.findViewById(R.id.tv_custom);
        fCustomNames = (TextView) mCreateFolderView.findViewById(R.id.tv_custom_names);

        layoutFolderName = mCreateFolderView.findViewById(R.id.layout_folder_name);

        fCustomNames.setVisibility(View.GONE);
        String msg1 = getResources().getString(R.string.folder_create_position_msg1);
        String msg2 = getResources().getString(R.string.folder_create_position_msg2);

        if (onlyShareScope) {
            fTitle.setText(R.string.folder_edit_share_scope);
            layoutFolderName.setVisibility(View.GONE);
            // The hidden name field gets non-blank text so that the OK click's blank-name check
            // lets the scope update through.
            fName.setText("123");
            String title = getResources().getString(R.string.folder_edit_share_scope_title);
            configToolbar.setTitle(title);
            // The field share_scope starts from the folder's current scope until the user taps an
            // option.
            share_scope = detailFile.share_scope;
            // All three options start in the unselected style with half-transparent text, and then
            // the current scope is highlighted.
            fPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_public_onfocus, 0, 0, 0);
            fPrivate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_private_onfocus, 0, 0, 0);
            fCustom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_custom_onfocus, 0, R.drawable.chat_arrow_right, 0);

            fPublic.setTextColor(0x88494949);//public private custom 文字颜色
            fPrivate.setTextColor(0x88494949);
            fCustom.setTextColor(0x88494949);

            fCustomNames.setVisibility(View.GONE);
            if ("public".equals(share_scope)) {
                fPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_public_focus, 0, R.drawable.image_picker_select_red, 0);
                fPublic.setTextColor(0xFF494949);
            } else if ("private".equals(share_scope)) {
                fPrivate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_private_focus, 0, R.drawable.image_picker_select_red, 0);
                fPrivate.setTextColor(0xFF494949);
            } else if ("custom".equals(share_scope)) {
                fCustom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_custom_focus, 0, R.drawable.image_picker_select_red, 0);
                fCustom.setTextColor(0xFF494949);
                fCustomNames.setVisibility(View.VISIBLE);
                StringBuilder ssb = new StringBuilder();
                for (JMUser u : detailFile.share_uids) {
                    ssb.append(u.name + "，");
                }
                if (ssb.length() > 0) {
                    ssb.deleteCharAt(ssb.length() - 1);
                }
                fCustomNames.setText(ssb.toString());
            }

        } else {
            // A new folder starts from the public scope the panel shows selected, not from the
            // scope left by an earlier share-scope edit.
            share_scope = "public";
            if (folder != null) {

                // The red span covers only the folder name: with a msg1 of length 5 and the name
                // Docs, it spans 6 to 10, just after msg1 and its space.
                SpannableStringBuilder builder = new SpannableStringBuilder(msg1 + " " + folder.name + " " + msg2);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(redSpan, msg1.length() + 1, msg1.length() + folder.name.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                fTitle.setText(builder);

            } else if (mAppURL.contains("pubfiles")) {

                SpannableStringBuilder builder = new SpannableStringBuilder(msg1 + " " + mTextSpinner.getText().toString() + " " + msg2);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(redSpan, msg1.length() + 1, msg1.length() + mTextSpinner.getText().toString().length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                fTitle.setText(builder);
            } else {
                String file = getResources().getString(R.string.file_myfile);
                SpannableStringBuilder builder = new SpannableStringBuilder(msg1 + " " + file + " " + msg2);
                ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
                builder.setSpan(redSpan, msg1.length() + 1, msg1.length() + file.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                fTitle.setText(builder);
            }

            String title = getResources().getString(R.string.folder_create_new);
            configToolbar.setTitle(title);
        }

        // Recolours OK as the name changes: white for a non-blank name, dark red for a blank one.
        // In custom scope with no users yet, the colour is left as it is.
        fName.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (share_scope.equals("custom") && customUsers.size() == 0) {//可以选择分享人员

                } else {
                    if (!"".equals(s.toString().trim())) {
                        mButtonOK.setTextColor(0xFFFFFFFF);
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
        fPublic.setOnClickListener(shareFolderListener);
        fPrivate.setOnClickListener(shareFolderListener);
        fCustom.setOnClickListener(shareFolderListener);
        fCustomNames.setOnClickListener(shareFolderListener);


        configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closeCreateFolder();
            }
        });


        // The toolbar gets the object_selector menu; its more item holds the OK button view, and
        // search is hidden.
        final Menu menu = configToolbar.getMenu();

        getMenuInflater().inflate(R.menu.object_selector, menu);

        MenuItem item = menu.findItem(R.id.action_more);

        MenuItem actionSearch = menu.findItem(R.id.action_search);
        actionSearch.setVisible(false);

        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        mButtonOK.setTextColor(0xFF7D0000);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends only if custom scope has users, the network is up, the trimmed name is
                // non-blank and no request is running.
                if (!share_scope.equals("custom") || customUsers.size() != 0) {
                    if (!NetHelper.hasNetwork(FileActivity.this)) {
                        Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String name = fName.getText().toString().trim();

                    if ("".equals(name)) {
                        return;
                    }

                    if (!isFolderCreating) {
                        mButtonOK.setTextColor(0xFF7D0000);
                        JWDialog.showDialog(FileActivity.this, getResources().getString(R.string.app_waiting));
                        isFolderCreating = true;
                        String url = "/api2/files/create?";
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(fName.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        // Scope-only edits go to update with a share JSON; creation goes to create
                        // with the name and scope.
                        Hashtable<String, String> params = new Hashtable<String, String>();
                        if (onlyShareScope) {
                            url = "/api2/files/update?";
                            // Public and private send an empty share_objs array. Custom builds one
                            // entry per user: users u1 and u2 give
                            // [{"type":"jw_n_user","id":"u1"},{"type":"jw_n_user","id":"u2"}].
                            String share = "{\"share_scope\":\"" + share_scope + "\",\"share_objs\":[]}";
                            params.put("id", detailFile.id);
                            // detailFile and the detail panel's scope texts are updated before the
                            // response arrives.
                            detailFile.share_scope = share_scope;
                            StringBuilder objs = new StringBuilder("");
                            if ("custom".equals(share_scope)) {
                                objs.append("[");
                                for (JMUser u : customUsers) {
                                    objs.append("{\"type\":\"jw_n_user\",\"id\":\"" + u.id + "\"},");
                                }
                                // The OK check above ensures that custom scope has at least one
                                // user, so there is a trailing comma to remove.
                                objs.deleteCharAt(objs.length() - 1);
                                objs.append("]");
                                params.put("share_objs", objs.toString());
                                shareUsers.setVisibility(View.VISIBLE);
                                shareScope.setText(R.string.folder_custom);
                                share = "{\"share_scope\":\"" + share_scope + "\",\"share_objs\":" + objs.toString() + "}";
                            } else if ("public".equals(share_scope)) {
                                shareUsers.setVisibility(View.GONE);
                                shareScope.setText(R.string.folder_public);
                                customUsers.clear();
                                detailFile.share_uids = null;
                            } else if ("private".equals(share_scope)) {
                                shareUsers.setVisibility(View.GONE);
                                shareScope.setText(R.string.folder_private);
                                customUsers.clear();
                                detailFile.share_uids = null;
                            }
                            params.put("share", share);
                        } else {
                            // A parent id is sent only for a subfolder, and public_folder is set
                            // when creating inside the public listing.
                            if (folder != null) {
                                params.put("folder_id", folder.id);
                            }
                            params.put("name", name);
                            params.put("share_scope", share_scope);
                            if (mAppURL.contains("pubfiles")) {
                                params.put("public_folder", "1");
                            }
                            if ("custom".equals(share_scope)) {
                                StringBuilder objs = new StringBuilder();
                                objs.append("[");
                                for (JMUser u : customUsers) {
                                    objs.append("{\"type\":\"jw_n_user\",\"id\":\"" + u.id + "\"},");
                                }
                                objs.deleteCharAt(objs.length() - 1);
                                objs.append("]");
                                params.put("share_objs", objs.toString());
                            }
                        }
                        helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {

                                // An empty response counts as a failure: the panel closes with an
                                // error message.
                                if (data.size() == 0) {
                                    JWDialog.dismissDialog(null);
                                    closeCreateFolder();
                                    Toast.makeText(getApplicationContext(), R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                                } else {
                                    JWDialog.dismissDialog(null);
                                    // In single-upload mode, creation leads into the folder
                                    // picker, started with the parent folder, to choose the upload
                                    // target.
                                    if (type == SINGLE_UPLOAD_FILE) {
                                        Intent intent = new Intent(FileActivity.this, LocalInviteActivity.class);
                                        intent.putExtra(LocalInviteActivity.TITLE, getResources().getString(R.string.select_folder));
                                        intent.putExtra(LocalInviteActivity.TYPE, 3);
                                        intent.putExtra(LocalInviteActivity.FOLDER, folder);
                                        startActivityForResult(intent, SELECT_FOLDER);
                                        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                                        closeCreateFolder();
                                    } else if (onlyShareScope) {
                                        Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();
                                        closeCreateFolder();
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.folder_create_sccess, Toast.LENGTH_SHORT).show();
                                        // Creation refreshes the listing only when isRefresh was
                                        // passed as true.
                                        if (isRefresh) {
                                            loadNextPage(true);
                                        }
                                        closeCreateFolder();
                                    }

                                }
                            }

                            @Override
                            public void onFail() {
                                // Failure clears the submit guard and turns OK white again so that
                                // the user can retry.
                                JWDialog.dismissDialog(null);
                                isFolderCreating = false;
                                mButtonOK.setTextColor(0xFFFFFFFF);
                                if (onlyShareScope) {
                                    Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.folder_create_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        });

        // The OK button takes the place of the more item in the panel toolbar.
        item.setActionView(v);

        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mCreateFolderView.setAnimation(anim);
        mRootView.addView(mCreateFolderView);
        anim.startNow();


    }

    /**
     * Selecting a scope option: all three are reset to the unselected style and the tapped one is
     * highlighted. Public and private enable OK when the name is non-blank; custom opens the user
     * selector with the current selection.
     */
    View.OnClickListener shareFolderListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_public_onfocus, 0, 0, 0);
            fPrivate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_private_onfocus, 0, 0, 0);
            fCustom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_custom_onfocus, 0, R.drawable.chat_arrow_right, 0);

            fPublic.setTextColor(0x88494949);//public private custom 文字颜色
            fPrivate.setTextColor(0x88494949);
            fCustom.setTextColor(0x88494949);

            switch (v.getId()) {
                case R.id.tv_public:
                    if (!fName.getText().toString().trim().equals("")) {
                        mButtonOK.setTextColor(0xFFFFFFFF);
                    }
                    fCustomNames.setVisibility(View.GONE);
                    share_scope = "public";
                    fPublic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_public_focus, 0, R.drawable.image_picker_select_red, 0);
                    fPublic.setTextColor(0xFF494949);
                    break;
                case R.id.tv_private:
                    if (!fName.getText().toString().trim().equals("")) {
                        mButtonOK.setTextColor(0xFFFFFFFF);
                    }
                    fCustomNames.setVisibility(View.GONE);
                    share_scope = "private";
                    fPrivate.setCompoundDrawablesWithIntrinsicBounds(R.drawable.folder_private_focus, 0, R.drawable.image_picker_select_red, 0);
                    fPrivate.setTextColor(0xFF494949);
                    break;
                case R.id.tv_custom:
                case R.id.tv_custom_names:
                    // OK stays dark red until there is both a name and at least one user.
                    if (fName.getText().toString().trim().equals("") || customUsers.size() == 0) {
                        mButtonOK.setTextColor(0xFF7D0000);
                        fCustomNames.setVisibility(View.VISIBLE);
                    } else {
                        mButtonOK.setTextColor(0xFFFFFFFF);
                    }

                    Intent intent = new Intent(FileActivity.this, ObjectSelectActivity.class);
                    intent.putExtra("SelecteMode", 2);
                    intent.putExtra("SourceType", 1);
                    intent.putExtra("Title", getResources().getString(R.string.folder_share_users));

                    if (customUsers.size() > 0) {
                        if (!fName.getText().toString().trim().equals("")) {
                            mButtonOK.setTextColor(0xFFFFFFFF);
                        }
                        fCustomNames.setVisibility(View.VISIBLE);
                        StringBuilder sb = new StringBuilder();
                        for (JMUser u : customUsers) {
                            sb.append(u.name + "，");
                        }
                        // customUsers is non-empty here, so there is a trailing comma to drop.
                        sb.deleteCharAt(sb.length() - 1);
                        fCustomNames.setText(sb.toString());
                        // While a detail panel is open, it and detailFile get the names at once.
                        if (detailFile != null && shareUsers != null) {
                            shareUsers.setText(sb.toString());
                            detailFile.share_uids = customUsers.toArray(new JMUser[customUsers.size()]);
                        }
                    } else {
                        mButtonOK.setTextColor(0xFF7D0000);
                        fCustomNames.setVisibility(View.VISIBLE);
                        fCustomNames.setText("");
                    }

                    // The selector opens with customUsers, or with the folder's current share
                    // users when none are chosen yet; its result returns as CREATE_FOLDER.
                    if (customUsers.size() != 0) {
                        intent.putExtra("SelectedUsers", customUsers);
                    } else if (detailFile != null && detailFile.share_uids != null) {
                        ArrayList<JMUser> users = new ArrayList<JMUser>();
                        for (JMUser u : detailFile.share_uids) {
                            users.add(u);

                        }
                        intent.putExtra("SelectedUsers", users);
                    }
                    startActivityForResult(intent, CREATE_FOLDER);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    // Custom is marked as selected right away, before the selector returns.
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
     * Fades out and removes the create-folder panel and clears the shown flag.
     */
    private void closeCreateFolder() {
        isCreateFolder = false;
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        mCreateFolderView.setAnimation(anim);
        anim.startNow();
        mRootView.removeView(mCreateFolderView);
    }

    /**
     * Users chosen for custom scope. Each selector result replaces the list, and it is cleared
     * when public or private is sent in a scope edit.
     */
    ArrayList<JMUser> customUsers = new ArrayList<JMUser>();

    /**
     * Server parameter of the field being edited: memo, name or tag.
     */
    String key = "";

    /**
     * Text last submitted by the edit dialog, read by its response handler.
     */
    String value;

    /**
     * Edit dialog for a detail field. The clicked view picks the title and key, the old text is
     * prefilled with the cursor at the end, and confirming sends the change to update for folders
     * or updatefile for files.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String old = ((TextView) v).getText().toString();
            switch (v.getId()) {
                case R.id.tv_description:
                    dialogTitle = getResources().getString(R.string.file_description);
                    key = "memo";
                    break;
                case R.id.tv_filename:
                case R.id.tv_filename2:
                    dialogTitle = getResources().getString(R.string.file_name);
                    key = "name";
                    break;
                case R.id.tv_tag:
                    // Turns the shown tags back into a list: "#a  #b" is trimmed and becomes
                    // ",a,b" after each run of spaces and # is replaced, then "a,b" once the
                    // leading comma goes.
                    old = old.trim().replaceAll("\\s*#", ",").replaceFirst("^,", "");
                    key = "tag";
                    dialogTitle = getResources().getString(R.string.file_tag);
                    break;
            }

            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(FileActivity.this);
            builder.setTitle(dialogTitle);


            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.chat_group_configure_name, null);
            final EditText edit = (EditText) view.findViewById(R.id.editTextName);
            edit.setText(old);

            Selection.setSelection(edit.getText(), edit.getText().length());
            builder.setView(view);

            builder.setCancelable(true);
            builder.setNegativeButton(R.string.cancel, null);

            builder.setPositiveButton(R.string.menu_change, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    value = edit.getText().toString();
                    String url;

                    if (detailFile.getFile_type_enum() == 4) {
                        url = "/api2/files/update?";
                    } else {
                        url = "/api2/files/updatefile?";
                    }

                    Hashtable<String, String> params = new Hashtable<String, String>();

                    params.put("id", detailFile.id);

                    // Tags are sent as a JSON array: a,b becomes [{"name": "a"},{"name": "b"}].
                    if ("tag".equals(key)) {
                        String[] ss = value.split(",");
                        StringBuilder sb = new StringBuilder();
                        sb.append("[");
                        for (String s : ss) {
                            // escape the tag so it stays a JSON string value
                            sb.append("{\"name\": \"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"},");
                        }
                        // This removes the trailing comma after the last tag object, if any tag
                        // object was written.
                        if (ss.length > 0) {
                            sb.deleteCharAt(sb.lastIndexOf(","));
                        }
                        sb.append("]");

                        params.put(key, sb.toString());

                    } else {
                        params.put(key, value);
                    }

                    helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();
                            // On success the file record and the clicked view change together. A
                            // file rename also updates the header as name.ext, and a tag edit
                            // shows a,b as #a #b.
                            switch (v.getId()) {
                                case R.id.tv_description:
                                    detailFile.description = value;
                                    ((TextView) v).setText(value);
                                    break;
                                case R.id.tv_filename:
                                    detailFile.name = value;
                                    name.setText(value + "." + detailFile.ext_name);
                                    ((TextView) v).setText(value);
                                    break;
                                case R.id.tv_tag:
                                    detailFile.tag = value.split(",");
                                    ((TextView) v).setText("#" + value.replaceAll(",", " #"));
                                    break;
                                case R.id.tv_filename2:
                                    detailFile.name = value;
                                    name.setText(value);
                                    ((TextView) v).setText(value);
                                    break;
                            }
                        }

                        @Override
                        public void onFail() {
                            Toast.makeText(getApplicationContext(), "Fail", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            builder.show();

        }
    };

    /**
     * Title of the edit dialog, chosen by the clicked field.
     */
    private String dialogTitle;

    /**
     * Upload panel; it is reused while showing, and otherwise replaced on the next image pick.
     */
    UploadFile up = null;

    /**
     * Routes results by request code; every case requires RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case CREATE_FOLDER:
                if (resultCode == RESULT_OK) {
                    // The selected users replace customUsers. Their names are shown joined by
                    // full-width commas and are copied into the detail panel when one is open.
                    customUsers = (ArrayList<JMUser>) intent.getSerializableExtra("SelectedUsers");
                    if (customUsers.size() > 0) {
                        if (!fName.getText().toString().trim().equals("")) {
                            mButtonOK.setTextColor(0xFFFFFFFF);
                        }
                        fCustomNames.setVisibility(View.VISIBLE);
                        StringBuilder sb = new StringBuilder();
                        for (JMUser u : customUsers) {
                            sb.append(u.name + "，");

                        }
                        sb.deleteCharAt(sb.length() - 1);
                        fCustomNames.setText(sb.toString());
                        if (detailFile != null && shareUsers != null) {
                            shareUsers.setText(sb.toString());
                            detailFile.share_uids = customUsers.toArray(new JMUser[customUsers.size()]);
                        }
                    } else {
                        mButtonOK.setTextColor(0xFF7D0000);
                        fCustomNames.setVisibility(View.VISIBLE);
                        fCustomNames.setText("");
                    }
                }
                break;
            // Request code 0: the selected users are saved right away as the folder's custom
            // share, with names joined by plain commas.
            case 0:
                if (resultCode == RESULT_OK) {
                    ArrayList<JMUser> users = (ArrayList<JMUser>) intent.getSerializableExtra("SelectedUsers");
                    if (users.size() > 0) {
                        detailFile.share_uids = users.toArray(new JMUser[users.size()]);

                        StringBuilder share = new StringBuilder();
                        share.append("{\"share_scope\":\"custom\",\"share_objs\":[");
                        shareUsers.setVisibility(View.VISIBLE);
                        StringBuilder sb = new StringBuilder();
                        for (JMUser u : detailFile.share_uids) {
                            sb.append(u.name + ",");
                            share.append("{\"type\":\"jw_n_user\",\"id\":\"" + u.id + "\"},");
                        }
                        // users is non-empty here, so both builders end in a comma to drop.
                        share.deleteCharAt(share.length() - 1);
                        share.append("]}");
                        sb.deleteCharAt(sb.length() - 1);
                        shareUsers.setText(sb.toString());
                        shareScope.setText(R.string.folder_custom);

                        String url = "/api2/files/update?";
                        Hashtable<String, String> params = new Hashtable<String, String>();
                        params.put("id", detailFile.id);
                        params.put("share", share.toString());
                        helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {
                                super.onSuccessJson(data);
                                Toast.makeText(getApplicationContext(), R.string.change_success_data, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFail() {
                                super.onFail();
                                Toast.makeText(getApplicationContext(), R.string.change_error, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
                break;
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Each picked id is turned into a file path through the MediaStore DATA
                    // column. Ids with no row or no path are skipped, and the cursor is closed in
                    // finally.
                    long[] ids = intent.getExtras().getLongArray("ids");
                    ArrayList<String> fileList = new ArrayList<String>();
                    for (long id : ids) {
                        Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
                        String[] projection = {MediaStore.Images.Media.DATA};
                        Cursor metaCursor = getApplicationContext().getContentResolver().query(imageUri, projection, null, null, null);

                        if (metaCursor != null) {
                            try {
                                if (metaCursor.moveToFirst()) {
                                    String url = metaCursor.getString(0);
                                    if (url != null) {
                                        fileList.add(url);
                                        ImagePickerActivity.ImageMeta meta = new ImagePickerActivity.ImageMeta();
                                        meta.id = id;
                                        meta.url = url;
                                        mSelectedImages.add(meta);
                                    }
                                }
                            } finally {
                                metaCursor.close();
                            }
                        }
                    }
                    // An open upload panel is refreshed with the new images. Otherwise a new panel
                    // targets the long-pressed folder, then the current folder, then the top
                    // level.
                    if (up != null && up.isUploadFile) {
                        up.mMemberAdapter.notifyDataSetChanged();
                        up.changeTitle();
                    } else {
                        if (uploadFileFolder != null) {
                            up = new UploadFile(uploadFileFolder, false, this);
                            uploadFileFolder = null;
                        } else {
                            if (folderList.size() != 0) {
                                up = new UploadFile(folderList.get(folderList.size() - 1), true, this);
                            } else {
                                up = new UploadFile(null, true, this);
                            }
                        }
                        up.showView();
                    }
                }
                break;
            case PHOTOGRAPH_UPLOAD:
                if (resultCode == RESULT_OK) {
                    String[] pojo = {MediaStore.Images.Media.DATA};
                    // Cursors from managedQuery are managed by the activity; this code closes it
                    // itself only below API 14.
                    Cursor cursor = managedQuery(photoUri, pojo, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndexOrThrow(pojo[0]);
                        cursor.moveToFirst();
                        picPath = cursor.getString(columnIndex);
                        if (Build.VERSION.SDK_INT < 14) {
                            cursor.close();
                        }

                        // The photo is compressed and uploaded into the current folder, or into
                        // the top level when no folder is open; a null compressed path uploads
                        // nothing.
                        JMAttachment folder = null;
                        if (folderList.size() != 0) {
                            folder = folderList.get(folderList.size() - 1);
                        }
                        ArrayList<String> urls = new ArrayList<String>();
                        String newPic = SnsPostActivity.compressImage(this, picPath);
                        if (newPic != null) {
                            urls.add(newPic);
                            UploadFile.upload(this, folder, urls, true);
                        }
                    }
                }
                break;
            case SELECT_FOLDER:
                // A returned folder becomes the upload panel's target; RESULT_OK with no data
                // opens the create-folder panel instead.
                if (resultCode == RESULT_OK) {
                    if (intent != null) {
                        selectFolder = (JMAttachment) intent.getSerializableExtra("Folder");
                        up.mUploadFolder.setText(selectFolder.name);
                        up.folder = selectFolder;
                    } else {
                        createFolder(null, true, false);
                    }
                }
        }
    }

    /**
     * Adds a fade transition to every finish.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing Back closes an open action menu and is consumed; onKeyDown swallows the
        // matching press so that nothing else acts on it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeFab()) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in priority order: open action menu, single-upload mode, create-folder
        // panel, detail panel, upload panel, then one folder level up. Only at the top level does
        // the default behaviour finish the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (fabView != null && fabView.isOpened()) {
                return true;
            }
            // In single-upload mode, Back closes the create-folder panel if it is shown and
            // otherwise finishes.
            if (type == SINGLE_UPLOAD_FILE) {
                if (isCreateFolder) {
                    closeCreateFolder();
                } else {
                    this.finish();
                }
                return true;
            }
            if (isCreateFolder) {
                closeCreateFolder();
                return true;
            }
            if (mShowDetail) {
                closeDetail();
                return true;
            }
            if (up != null && up.isUploadFile) {
                up.closeView();
                return true;
            }
            if (folderUrl.size() > 0) {
                mAppURL = folderUrl.remove(folderUrl.size() - 1);
                folderList.remove(folderList.size() - 1);
                if (folderList.size() > 0) {
                    thisFolder = folderList.get(folderList.size() - 1);
                } else {
                    thisFolder = null;
                }
                changeFabView();
                loadNextPage(true);
                if (folderUrl.size() == 0) {
                    actionMore.setVisible(false);
                }
                String remove = folderName.remove(folderName.size() - 1);
                mTextSpinner.setText(remove);
                if (folderName.size() == 0) {
                    mTextSpinner.setClickable(true);
                    mSanJiao.setVisibility(View.VISIBLE);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Stops the shared audio player before teardown.
        PlayAudio.playAudio.onDestroy();
        super.onDestroy();
    }
}
