/*
 * Lets the user browse server file listings, step into folders, mark files and hand the marked set
 * back to the caller as an activity result. A category popup or a folder tap sets mAppURL, and
 * loadNextPage fetches that endpoint page by page. It shows cached data first when the helper has
 * it, and udpateAdapter merges each response into the FileAdapter list. addSections then splits
 * that list into folder and file headers in the wrapping sectioned adapter, which is what the
 * RecyclerView actually shows. Tapping a file toggles it in selectFileList, which the bottom bar,
 * the preview screen and setResult all read. Folder navigation keeps three parallel stacks (URL,
 * title, folder) that the home button and Back pop together.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.thirdpart.SimpleSectionedRecyclerViewAdapter;
import com.synetix.joywok.thirdpart.SimpleSectionedRecyclerViewAdapter.Section;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class SelectFileActivity extends BaseActionBarActivity {

    /**
     * Intent extra key: when the caller passes true, the finish button shows the OK label instead
     * of its layout text.
     */
    public static final String DONE = "Done";
    /**
     * Key of the result extra that carries the chosen attachment list back to the caller.
     */
    public static final String SELECT_FILES = "SelectFiles";
    RecyclerView mFileList;
    ListView lv_list;
    private MenuItem fList;
    /**
     * true shows a single-column list, false a grid; read by getItemViewType, setLayoutManager and
     * addSections.
     */
    boolean mListType;
    FileAdapter mFileAdapter;
    SimpleSectionedRecyclerViewAdapter mSectionedAdapter;
    /**
     * true means the last response held fewer than pagesize items, so scrolling loads nothing
     * more; it starts true so the first load asks for the first page with no page number.
     */
    boolean mEndOfList = true;
    int mPageNumber = 0;
    /**
     * Relative endpoint of the listing being shown; an empty string makes loadNextPage return
     * without loading.
     */
    String mAppURL = "";
    final int PAGE_SIZE = 20;
    /**
     * These three values must stay equal to the literals 1, 0 and 2 that onCreateViewHolder tests
     * to pick a layout.
     */
    final int GRID_TYPE_DIR = 1;
    final int GRID_TYPE_FILE = 0;
    final int LIST_TYPE_FILE = 2;
    /**
     * Current preview screen, kept so Back can close it before leaving the folder or the activity.
     */
    PreviewFile previewFile;
    public static final int SELECT_FILE_PREVIEW = 10;
    public JWDataHelper helper = JWDataHelper.shareDataHelper();
    //我的文件 共享文件 公共文件 全部文件 popupWindow相关
    private TextView mTextSpinner, myFile, shareFile, publicFile, allFile;
    private ImageView mSanJiao;
    /**
     * folderUrl, folderName and folderList act as parallel stacks: opening a folder pushes one
     * entry onto each, and Back or home pops one from each, so their sizes stay equal.
     */
    private List<String> folderUrl = new ArrayList<>();
    private List<String> folderName = new ArrayList<>();
    private List<JMAttachment> folderList = new ArrayList<>();
    /**
     * Starts as the same list object the adapter uses as its data, but udpateAdapter later points
     * it at each response's attachment list.
     */
    private ArrayList<JMAttachment> fileList = new ArrayList<>();
    /**
     * Page counter for scroll loading; reset to 0 on refresh and raised before each pageno
     * request.
     */
    private int pages = 0;
    /**
     * Replaced in onCreate by the number of grid cells that fit on screen, so one page roughly
     * fills the display.
     */
    private int pagesize = 20;
    PopupWindow popupWindow;// 创建popupWindow
    View layout;
    /**
     * Grid cell sizes in dp, converted with dip2px when the column count and page size are
     * computed.
     */
    private int gridItemWidth = 165;
    private int numberWidth;
    private int gridItemSpacing = 5;
    private int gridItemHeight = 50;
    private int numberHeight;
    public int width, height;
    private int gridImageWidth;
    /**
     * true when the opened folder belongs to the current user; picks which empty-list message is
     * shown.
     */
    private boolean isMyFolder = false;
    private View layoutDefault;
    private TextView msg;

    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Only the first non-refresh load schedules the delayed refresh.
     */
    private boolean isFirst = true;
    public boolean isDone = false;
    private TextView finish;
    private TextView blue;
    private TextView preview;
    /**
     * The user's current selection, matched by id in isContains; returned by setResult and handed
     * to PreviewFile as the live selection.
     */
    public ArrayList<JMAttachment> selectFileList = new ArrayList<>();

    /**
     * Any message triggers a full refresh; it is sent once, 500 ms after the first load, so fresh
     * server data replaces what that first call showed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            loadNextPage(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_file_activity);
        mFileList = (RecyclerView) findViewById(R.id.recyclerView1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Read before the finish button is set up, since it decides the button's label.
        isDone = this.getIntent().getBooleanExtra(DONE, false);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSanJiao = (ImageView) findViewById(R.id.iv_sanjiao);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        layoutDefault = findViewById(R.id.layout_default);
        msg = (TextView) findViewById(R.id.tv_msg);
        mFileList.setHasFixedSize(true);
        finish = (TextView) findViewById(R.id.textViewFinish);
        blue = (TextView) findViewById(R.id.textViewBlue);
        preview = (TextView) findViewById(R.id.textViewPreview);
        if (isDone) {
            finish.setText(R.string.button_ok);
        }
        // Preview gets a copy of the selection as the files to page through, plus the live
        // selection list, and starts at the first entry; nothing happens when nothing is selected.
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectFileList.size() > 0) {
                    ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) selectFileList.clone();
                    previewFile = new PreviewFile(SelectFileActivity.this, files, selectFileList, 0);
                    previewFile.showView();
                }
            }
        });
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network the selection is kept and only a toast appears; otherwise the
                // selection is returned and the activity closes.
                if (!NetHelper.hasNetwork(SelectFileActivity.this))
                    Toast.makeText(
                            getApplicationContext(),
                            R.string.network_error, android.widget.Toast.LENGTH_SHORT).show();
                else {
                    setResult();
                }
            }
        });

        // Worked example at 1080x1920 px and density 3: numberHeight = 1920/150 = 12, numberWidth
        // = (1080-30)/525 = 2, pagesize = 24, gridImageWidth = (1080-60)/2 = 510 px. At least one
        // column must fit, since gridImageWidth divides by numberWidth.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        width = metric.widthPixels;
        height = metric.heightPixels;
        numberHeight = height / dip2px(gridItemHeight);
        numberWidth = ((width - dip2px(gridItemSpacing * 2)) / (dip2px(gridItemWidth + gridItemSpacing * 2)));
        pagesize = numberWidth * numberHeight;
        gridImageWidth = (width - dip2px(20)) / numberWidth;
        mTextSpinner = (TextView) findViewById(R.id.tv_spinner);
        layout = View.inflate(this, R.layout.pop_file, null);
        myFile = (TextView) layout.findViewById(R.id.tv_myFile);
        shareFile = (TextView) layout.findViewById(R.id.tv_shareFile);
        publicFile = (TextView) layout.findViewById(R.id.tv_publicFile);
        allFile = (TextView) layout.findViewById(R.id.tv_allFile);
        TextView recycle_bin = (TextView) layout.findViewById(R.id.tv_recycle_bin);
        // The recycle bin entry of the popup layout is hidden, leaving four category entries that
        // all use clickListener.
        recycle_bin.setVisibility(View.GONE);
        myFile.setOnClickListener(clickListener);
        shareFile.setOnClickListener(clickListener);
        publicFile.setOnClickListener(clickListener);
        allFile.setOnClickListener(clickListener);
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Returning false lets touches pass on to the popup's own views.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ic_launcher));

        // The spinner title toggles the category popup under the toolbar; folder navigation makes
        // it unclickable until the folder stacks are empty again.
        mTextSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!popupWindow.isShowing()) {
                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(findViewById(R.id.toolbar_actionbar));
                } else {
                    popupWindow.dismiss();
                }
            }
        });
        // The adapter takes fileList itself as its data list, not a copy. mSectionedAdapter wraps
        // it and is what the RecyclerView shows, so positions seen by the layout manager include
        // section headers.
        mFileAdapter = new FileAdapter(this, fileList);

        mSectionedAdapter = new SimpleSectionedRecyclerViewAdapter(this, R.layout.file_section, R.id.section_text, mFileAdapter);
        mFileList.setAdapter(mSectionedAdapter);

        mFileList.setOnScrollListener(onScrollListener);
        // Must run after the sectioned adapter is set, since the grid span lookup queries it.
        setLayoutManager();
        // Starts on the same endpoint as the my-files popup entry; the false argument takes the
        // first-page path and arms the delayed refresh.
        mAppURL = "/api2/files/issuefiles?";
        loadNextPage(false);
    }


    /**
     * Returns RESULT_OK with the whole selection under SELECT_FILES and closes the activity.
     */
    public void setResult() {
        Intent data = new Intent();
        data.putExtra(SELECT_FILES, selectFileList);
        setResult(RESULT_OK, data);
        finish();
    }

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
     * GridLayoutManager extends LinearLayoutManager, so the cast holds in both modes. A next page
     * is requested only when scrolling stops, more pages may exist, the spinner is not running and
     * the last visible position reaches the end of the data.
     */
    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mFileList.getLayoutManager();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            if (!mEndOfList && newState == RecyclerView.SCROLL_STATE_IDLE && !mSwipeLayout.isRefreshing()) {
                if (lastVisibleItem >= mFileAdapter.mData.size() - 1) {
                    loadNextPage(false);
                }
            }
        }
    };

    /**
     * With isRefresh the list is cleared, paging restarts and the first page (pagesize only, no
     * pageno) is requested; cached data for that URL is shown at once and the network reply then
     * replaces it. Without it, the next pageno is requested, and a cache hit skips the network
     * entirely. Example with pagesize 24: after a refresh returns 24 items, the first scroll load
     * asks for pageno 1.
     */
    public void loadNextPage(final boolean isRefresh) {
        if (mAppURL.equalsIgnoreCase(""))
            return;
        if (isRefresh) {
            // Clearing before the request keeps the old listing from showing while the new one
            // loads.
            mFileAdapter.mData.clear();
            mFileAdapter.notifyDataSetChanged();
        }
        if (isRefresh) {
            pages = 0;
        }

        // 只处理最近一次请求的返回结果
        final int xnumber = ++xxnumber;
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                if (xnumber == xxnumber) {
                    udpateAdapter(isRefresh, data);
                    mSwipeLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFail() {
                Log.w("", "load as list failed!");
                mSwipeLayout.setRefreshing(false);
                Toast.makeText(getApplicationContext(), R.string.network_error, android.widget.Toast.LENGTH_SHORT).show();
            }
        };

        if (isRefresh == true) {
            // Reset before the cached data is applied, so udpateAdapter can set it again from the
            // cached page's size.
            mEndOfList = false;
            String url = helper.urlAppendingParam(mAppURL, "pagesize", "" + pagesize);
            final Hashtable<String, Object> data = helper.getJWDataCache(url);
            if (data != null) {
                udpateAdapter(isRefresh, data);
            }
            // The spinner runs during the network fetch even when the cache already filled the
            // list.
            mSwipeLayout.setRefreshing(true);
            helper.getJWData(this, url, listener);
        } else {

            String url;
            // Of the callers, only the onCreate call arrives here with mEndOfList set, because the
            // scroll listener requires it clear; that call gets the first page without a pageno.
            if (mEndOfList) {
                url = helper.urlAppendingParam(mAppURL, "pagesize", "" + pagesize);
            } else {
                pages++;
                url = helper.urlAppendingParam(mAppURL, "pageno", "" + pages);
                url = helper.urlAppendingParam(url, "pagesize", "" + pagesize);
            }

            Hashtable<String, Object> data = helper.getJWDataCache(url);
            if (data == null) {
                mSwipeLayout.setRefreshing(true);
                helper.getJWData(this, url, listener);
            } else {
                udpateAdapter(isRefresh, data);
            }
            // The first load arms the 500 ms handler refresh.
            if (isFirst) {
                isFirst = false;
                handler.sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    /**
     * Reads the JMAttachments list from a response: a refresh replaces the adapter data and a page
     * load appends to it. A page holding exactly pagesize items means more may follow; with
     * pagesize 24, 24 items keep scrolling open and 10 items end it. An empty or missing list
     * clears the data only on refresh, and an empty result shows the default message chosen by
     * isMyFolder.
     */
    private void udpateAdapter(boolean isRefresh, Hashtable<String, Object> data) {
        fileList = (ArrayList<JMAttachment>) data.get("JMAttachments");
        if (fileList != null && fileList.size() > 0) {
            if (fileList.size() == pagesize) {
                mEndOfList = false;
            } else {
                mEndOfList = true;
            }
            if (isRefresh) {
                mFileAdapter.mData.clear();
                mFileAdapter.mData.addAll(fileList);
                // Sections are rebuilt after every merge because header positions depend on where
                // the first file sits in the whole list.
                addSections();
                mFileAdapter.notifyDataSetChanged();
            } else {
                mFileAdapter.mData.addAll(fileList);
                addSections();
            }

        } else if (isRefresh) {
            mFileAdapter.mData.clear();
            mFileAdapter.notifyDataSetChanged();
        }

        if (mFileAdapter.mData.size() == 0) {
            layoutDefault.setVisibility(View.VISIBLE);
            if (isMyFolder) {
                msg.setText(R.string.file_default_msg2);
            } else {
                msg.setText(R.string.file_default_msg1);
            }
        } else {
            layoutDefault.setVisibility(View.GONE);
        }
    }

    /**
     * 过滤掉他人加锁的文件夹
     */
    public void filtrationFolder(ArrayList<JMAttachment> data) {
        // Iterates over a copy so removing from data inside the loop does not disturb the
        // iteration. Entries that are null or have no user are kept; an entry is removed only when
        // its owner id differs from the current user's and lock_flag is 1.
        ArrayList<JMAttachment> folders = new ArrayList<>();
        folders.addAll(data);
        for (JMAttachment folder : folders) {
            if (folder == null) {
                continue;
            }
            if (folder.user == null) {
                continue;
            }
            if (!folder.user.id.equals(helper.getUser().id)) {
                //锁文件,“其他人”文件夹中不显示
                if (folder.lock_flag == 1) {
                    data.remove(folder);
                }
            }
        }
    }

    /**
     * Ticket counter for loadNextPage; it only grows, and each success reply compares its own
     * ticket against it.
     */
    int xxnumber = 0;

    /**
     * Headers appear only when the data holds both kinds. A folder header goes at 0 once a type-4
     * item is seen, and a file header goes at the index of the first other item, where the scan
     * stops. Example: [dir, dir, file, file] gives headers at 0 and 2, while [file, dir] or all
     * folders gives none. The rule assumes folders come first in the list.
     */
    public void addSections() {
        sections.clear();
        int index = 0;
        boolean folder = true;
        boolean file = true;
        for (JMAttachment f : mFileAdapter.mData) {
            if (f.getFile_type_enum() == 4) {
                if (folder) {
                    sections.add(new Section(0, getResources().getString(R.string.file_forder)));
                    folder = false;
                }
            } else {
                sections.add(new Section(index, getResources().getString(R.string.file_file)));
                file = false;
                break;
            }
            index++;
        }
        // When either kind is missing the list is emptied before it is passed on, which removes
        // all headers.
        if (folder == true || file == true) {
            sections.clear();
            Section[] dummy = new Section[sections.size()];
            mSectionedAdapter.setSections(sections.toArray(dummy));
        } else {
            Section[] dummy = new Section[sections.size()];
            mSectionedAdapter.setSections(sections.toArray(dummy));
        }
        // List mode with no headers gets a top gap, and grid mode always keeps side and top
        // padding; these match setLayoutManager so they still hold after each data change.
        if (mListType) {
            if (sections.size() == 0) {
                mFileList.setPadding(0, dip2px(10), 0, 0);
            } else {
                mFileList.setPadding(0, 0, 0, 0);
            }
        } else {
            mFileList.setPadding(dip2px(gridItemSpacing), dip2px(10), dip2px(gridItemSpacing), 0);
        }
    }


    /**
     * Shared by addSections and setLayoutManager, which reads its size to choose the list padding.
     */
    List<Section> sections = new ArrayList<>();

    /**
     * Binds JMAttachment items to one of three layouts chosen by view type; holder fields whose
     * ids are missing from the inflated layout are null, which is why bind checks them.
     */
    public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

        /**
         * When built from a List, this is the caller's list itself, so changes made to it
         * elsewhere show up here.
         */
        private List<JMAttachment> mData;
        private final Context mContext;

        public class FileViewHolder extends RecyclerView.ViewHolder {
            public final View view;
            public final TextView title;
            public final ImageView icon;
            public final ImageView gridIcon;
            public final TextView number;
            public final ImageView image;
            public final View leftIcon;
            public final ImageView playVideoIcon;
            public final ImageView preview;
            public final View check;


            public FileViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                title = (TextView) itemView.findViewById(R.id.fileName);
                icon = (ImageView) itemView.findViewById(R.id.iv_icon);
                gridIcon = (ImageView) itemView.findViewById(R.id.grid_icon);
                number = (TextView) itemView.findViewById(R.id.fileNumber);
                image = (ImageView) itemView.findViewById(R.id.image);
                leftIcon = itemView.findViewById(R.id.rl_icon);
                preview = (ImageView) itemView.findViewById(R.id.imageViewPreview);
                check = itemView.findViewById(R.id.imageViewCheck);
                playVideoIcon = (ImageView) itemView.findViewById(R.id.iv_play_video);
            }
        }

        /**
         * A null array or list gives an empty data list.
         */
        public FileAdapter(Context context, JMAttachment[] data) {
            mContext = context;
            if (data != null) {
                mData = new ArrayList<>(Arrays.asList(data));
            } else {
                mData = new ArrayList<>();
            }
        }

        public FileAdapter(Context context, List<JMAttachment> data) {
            mContext = context;
            if (data != null) {
                mData = data;
            } else {
                mData = new ArrayList<>();
            }
        }


        @Override
        public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // The literals match LIST_TYPE_FILE, GRID_TYPE_DIR and GRID_TYPE_FILE.
            if (viewType == 2) {
                view = LayoutInflater.from(mContext).inflate(R.layout.file_list_file, parent, false);
            } else if (viewType == 1) {
                view = LayoutInflater.from(mContext).inflate(R.layout.file_grid_directory, parent, false);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.file_grid_file, parent, false);
            }
            return new FileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final FileViewHolder holder, final int position) {
            // A non-null extension is appended to the name and hides the count; a null extension
            // shows the bare name with a forward_num count.
            if (mData.get(position).ext_name != null) {
                holder.title.setText(mData.get(position).name + "." + mData.get(position).ext_name);
                if (holder.number != null) {
                    holder.number.setVisibility(View.GONE);
                }
            } else {
                holder.title.setText(mData.get(position).name);
                if (holder.number != null) {
                    holder.number.setText(mData.get(position).forward_num + getResources().getString(R.string.clear_tow));
                    holder.number.setVisibility(View.VISIBLE);
                }
            }
            // Recycled holders may still carry an earlier item's badge, image or video icon, so
            // these are reset before binding.
            if (holder.playVideoIcon != null) {
                holder.playVideoIcon.setVisibility(View.GONE);
            }
            if (holder.gridIcon != null) {
                holder.gridIcon.setImageBitmap(null);
            }
            if (holder.image != null) {
                holder.image.setImageBitmap(null);
            }

            // Type 4 items are handled as folders: they keep the folder drawable and get no remote
            // image. Types 0 and 1 get a 40 dp or wrap-sized icon before their image loads below.
            if (holder.icon != null) {
                holder.icon.setImageResource(R.drawable.folder);
                if (mData.get(position).getFile_type_enum() == 4) {
                    ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ViewGroup.LayoutParams layoutParams2 = holder.leftIcon.getLayoutParams();
                    layoutParams2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    if (mData.get(position).getFile_type_enum() == 0) {
                        ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                        layoutParams.height = dip2px(40);
                        layoutParams.width = dip2px(40);
                    } else if (mData.get(position).getFile_type_enum() == 1) {
                        ViewGroup.LayoutParams layoutParams = holder.icon.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                }
            }
            // A preview URL takes priority over the plain icon URL. List rows load into a 40 dp
            // square; grid cells are first made gridImageWidth square and then load at the image
            // view's layout size.
            if (mData.get(position).getFile_type_enum() != 4) {
                JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
                if (holder.icon != null) {
                    Point size = new Point(dip2px(40), dip2px(40));
                    if (!(mData.get(position).preview == null)) {
                        dataHelper.setImageToView(2, mData.get(position).preview.url, holder.icon, R.drawable.default_img, size);
                    } else {
                        dataHelper.setImageToView(2, mData.get(position).icon, holder.icon, R.drawable.default_img, size);
                    }
                } else if (holder.image != null) {
                    ViewGroup.LayoutParams layoutParams = holder.view.getLayoutParams();
                    layoutParams.height = gridImageWidth;
                    layoutParams.width = gridImageWidth;
                    ViewGroup.LayoutParams layoutParams2 = holder.image.getLayoutParams();
                    layoutParams2.height = gridImageWidth;
                    layoutParams2.width = gridImageWidth;
                    if (!(mData.get(position).preview == null)) {
                        dataHelper.setImageToView(2, mData.get(position).preview.url, holder.image, R.drawable.default_img, dataHelper.getLayoutSize(holder.image));
                    } else {
                        dataHelper.setImageToView(2, mData.get(position).icon, holder.image, R.drawable.default_img, dataHelper.getLayoutSize(holder.image));
                    }
                    JMAttachment attachment = mData.get(position);
                    // Picks the small type badge shown in the grid cell. For type 1 the extension
                    // is tested in order, so the first match wins and an unlisted extension leaves
                    // the badge blank after the earlier reset.
                    switch (attachment.getFile_type_enum()) {
                        case 0:
                            holder.gridIcon.setImageResource(R.drawable.small_jpg);
                            break;
                        case 1:
                            if ("pdf".equals(attachment.ext_name)) {
                                holder.gridIcon.setImageResource(R.drawable.small_pdf);
                            } else if (attachment.ext_name.contains("doc")) {
                                holder.gridIcon.setImageResource(R.drawable.small_word);
                            } else if (attachment.ext_name.contains("xls")) {
                                holder.gridIcon.setImageResource(R.drawable.small_excel);
                            } else if (attachment.ext_name.contains("ppt")) {
                                holder.gridIcon.setImageResource(R.drawable.small_ppt);
                            } else if (attachment.ext_name.contains("txt")) {
                                holder.gridIcon.setImageResource(R.drawable.small_txt);
                            } else if (attachment.ext_name.contains("zip")) {
                                holder.gridIcon.setImageResource(R.drawable.small_zip);
                            } else if (attachment.ext_name.contains("swf")) {
                                holder.gridIcon.setImageResource(R.drawable.small_swf);
                            } else if (attachment.ext_name.contains("tif")) {
                                holder.gridIcon.setImageResource(R.drawable.small_tif);
                            }
                            break;
                        case 2:
                            holder.image.setImageResource(R.drawable.mp3_bg_3);
                            holder.gridIcon.setImageResource(R.drawable.small_mp3);
                            break;
                        case 3:
                            if (holder.playVideoIcon != null) {
                                holder.playVideoIcon.setVisibility(View.VISIBLE);
                            }
                            holder.gridIcon.setImageResource(R.drawable.small_mp4);
                            break;
                        case 4:
                        case 41:
                        case 42:
                            break;
                        default:
                            holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.small_ppt, 0, 0, 0);
                            break;
                    }
                }
            }

            // The tag carries the item to the click listeners, which read it back from the view.
            holder.view.setTag(mData.get(position));
            if (mData.get(position).getFile_type_enum() == 4) {
                // Opening a folder saves the current title and URL on the stacks before switching
                // mAppURL, so Back can restore them; the category spinner stays locked while
                // inside a folder.
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final JMAttachment jm = (JMAttachment) v.getTag();
                        folderName.add(mTextSpinner.getText().toString());
                        folderUrl.add(mAppURL);
                        mAppURL = "/api2/files/folderfiles?folder_id=" + jm.id;
                        folderList.add(jm);
                        loadNextPage(true);
                        mTextSpinner.setClickable(false);
                        mTextSpinner.setText(jm.name);
                        mSanJiao.setVisibility(View.GONE);
                        if (jm.user.id.equals(helper.getUser().id))
                            isMyFolder = true;
                        else
                            isMyFolder = false;
                    }
                });
            } else {
                // index counts the non-folder items at or before this position, so index - 1 is
                // this file's place in the folder-free list; for example [dir, A, B] at position 2
                // gives the list [A, B] and start index 1.
                holder.preview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ArrayList<JMAttachment> fileList = new ArrayList<>();

                        int index = 0;
                        for (int i = 0; i < mData.size(); i++) {
                            JMAttachment file = mData.get(i);
                            if (file.getFile_type_enum() != 4) {
                                fileList.add(file);
                                if (i <= position) {
                                    index += 1;
                                }
                            }
                        }
                        previewFile = new PreviewFile(SelectFileActivity.this, fileList, selectFileList, index - 1);
                        previewFile.showView();
                    }
                });

                // Toggles selection by id: a new pick records the current spinner title as its
                // folder_name, and a repeat removes the stored instance.
                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JMAttachment file = (JMAttachment) v.getTag();
                        JMAttachment contains = isContains(file);
                        if (contains == null) {
                            file.folder_name = mTextSpinner.getText().toString();
                            selectFileList.add(file);
                            holder.check.setVisibility(View.VISIBLE);
                        } else {
                            selectFileList.remove(contains);
                            holder.check.setVisibility(View.GONE);

                        }
                        changeBottom();
                    }
                });
                holder.preview.setVisibility(View.VISIBLE);
                // Check marks are set again on every bind because holders are recycled between
                // items.
                if (isContains(mData.get(position)) == null) {
                    holder.check.setVisibility(View.GONE);
                } else {
                    holder.check.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // In list mode every item shares one view type; positions past the data fall back to
            // the grid file type.
            if (mListType) {
                return LIST_TYPE_FILE;
            } else if (position < mData.size()) {
                JMAttachment file = mData.get(position);
                if (file.getFile_type_enum() == 4) {
                    return GRID_TYPE_DIR;
                }
            }
            return GRID_TYPE_FILE;
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        public void add(JMAttachment file, int position) {
            // A position of -1 appends at the end.
            if (position == -1) position = getItemCount();
            mData.add(position, file);
            notifyItemInserted(position);
        }

        public void remove(int position) {
            // Positions at or past the end are ignored; callers must pass a non-negative position.
            if (position >= getItemCount()) return;
            mData.remove(position);
            notifyItemRemoved(position);

        }
    }

    /**
     * Compares by id rather than by reference, so a fresh object for an already selected file
     * still matches; returns the stored instance, or null.
     */
    public JMAttachment isContains(JMAttachment file) {
        Iterator<JMAttachment> iterator = selectFileList.iterator();
        while (iterator.hasNext()) {
            JMAttachment attachment = iterator.next();
            if (attachment.id.equals(file.id)) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * Shows the selection count badge and turns the bottom buttons opaque white, or hides the
     * badge and greys them when nothing is selected.
     */
    public void changeBottom() {
        if (selectFileList.size() > 0) {
            blue.setText(selectFileList.size() + "");
            blue.setVisibility(View.VISIBLE);
            finish.setTextColor(0xffffffff);
            preview.setTextColor(0xffffffff);
        } else {
            blue.setVisibility(View.GONE);
            finish.setTextColor(0xffb0b0b0);
            preview.setTextColor(0xffb0b0b0);
        }
    }

    /**
     * Rebuilds the layout manager for the current mode; grid mode uses numberWidth columns and a
     * span lookup that gives section headers a whole row. fList may be null, so its icon changes
     * are guarded.
     */
    void setLayoutManager() {
        if (mListType) {
            if (fList != null) {
                fList.setIcon(R.drawable.file_grid);
            }
            if (sections.size() == 0) {
                mFileList.setPadding(0, dip2px(10), 0, 0);
            } else {
                mFileList.setPadding(0, 0, 0, 0);
            }
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mFileList.setLayoutManager(layoutManager);
        } else {
            if (fList != null) {
                fList.setIcon(R.drawable.file_list);
            }
            mFileList.setPadding(dip2px(gridItemSpacing), dip2px(10), dip2px(gridItemSpacing), 0);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, numberWidth);
            mFileList.setLayoutManager(gridLayoutManager);
            final GridLayoutManager layoutManager = (GridLayoutManager) mFileList.getLayoutManager();
            // 分组标题占满整行
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return mSectionedAdapter.isSectionHeaderPosition(position) ? layoutManager.getSpanCount() : 1;
                }
            });

        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example 13 dp at density
     * 1.5 is 19.5 + 0.5 = 20.
     */
    public int dip2px(float dpValue) {
        final float scale = this.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Choosing a category leaves any open folder by clearing all three stacks, and moves the check
     * mark to the chosen entry. An unmatched id leaves sub empty, so loadNextPage returns without
     * loading.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            folderUrl.clear();
            folderName.clear();
            folderList.clear();
            fileList.clear();
            myFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            shareFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            publicFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            allFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            String sub = "";
            switch (v.getId()) {
                case R.id.tv_myFile:
                    sub = "/api2/files/issuefiles?";
                    myFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.file_myfile);
                    break;
                case R.id.tv_shareFile:
                    sub = "/api2/files/sharefiles?";
                    shareFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.file_sharefile);
                    break;
                case R.id.tv_publicFile:
                    sub = "/api2/files/pubfiles?";
                    publicFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.file_publicfile);
                    break;
                case R.id.tv_allFile:
                    sub = "/api2/files/allfiles?";
                    allFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.file_allfile);
                    break;
                default:
                    break;
            }
            popupWindow.dismiss();
            mAppURL = sub;
            loadNextPage(true);
        }
    };

    /**
     * Every row's view type depends on the mode, so all items are rebound after the layout manager
     * is swapped.
     */
    void switchListType() {
        mListType = !mListType;
        setLayoutManager();
        mFileAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_listType:
                switchListType();
                return true;

            case R.id.action_person:
                return true;
            case android.R.id.home:
                // Home steps up one folder by popping all three stacks; at the top level it closes
                // the activity. Once the title stack is empty the category spinner becomes usable
                // again.
                if (folderUrl.size() > 0) {
                    mAppURL = folderUrl.remove(folderUrl.size() - 1);
                    loadNextPage(true);
                    folderList.remove(folderList.size() - 1);
                    String remove = folderName.remove(folderName.size() - 1);
                    mTextSpinner.setText(remove);
                    if (folderName.size() == 0) {
                        mTextSpinner.setClickable(true);
                        mSanJiao.setVisibility(View.VISIBLE);
                    }
                } else {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the preview's detail view, then the preview itself, then steps up one
        // folder; only at the top level with no preview open does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (previewFile != null && previewFile.isShowPreview) {
                // 预览界面
                if (previewFile.mShowDetail) {
                    previewFile.closeDetail();
                } else {
                    previewFile.closeView();
                }
                return true;
            }
            if (folderUrl.size() > 0) {
                mAppURL = folderUrl.remove(folderUrl.size() - 1);
                folderList.remove(folderList.size() - 1);
                loadNextPage(true);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
