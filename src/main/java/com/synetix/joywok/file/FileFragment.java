/*
 * Shows one file listing in a RecyclerView, as a list or a grid, loads it page by page from the
 * server, and lets the user open folders, preview, download, share, delete, lock, restore or
 * upload items. The root type mFileRootType and the open folder mCurrentFolder pick the endpoint
 * in getFileUrlPath. loadPageData adds pagesize and pageno to that endpoint, and each response
 * passes through addNewData into mAttachmentDatas, which notifyDataChanged regroups into
 * FileSection lists for the adapter. Pull-to-refresh, upload results and folder changes all go
 * through reloadAllData, which clears state before loading page 0; scrolling to the last item
 * calls loadNextPage instead. Opened folders push their parent onto mFolderHistoryStack so
 * doBackHistory can step back, and when isSearch is set before onCreate the fragment also uses the
 * default EventBus to keep the layout toggle in sync.
 */
package com.synetix.joywok.file;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.events.ChangeFileLayoutManagerEvent;
import com.synetix.joywok.events.ChangeFileSectionIconEvent;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.sns.SnsForwardActivity;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.SectionedRecyclerViewAdapter_jw;
import com.synetix.joywok.yochat.PlayAudio;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.Hashtable;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileFragment extends Fragment {

    /**
     * Grid geometry in dp; calculateSize converts these to pixels to work out how many columns and
     * rows fit on the screen.
     */
    private static final int GRID_ITEM_SPACING = 5;//dp
    private static final int GRID_ITEM_HEIGHT = 50;//dp
    private static final int GRID_ITEM_WIDTH = 165;//dp
    /**
     * Grid column count from calculateSize, never below 2; it is also the span count of the
     * GridLayoutManager.
     */
    private int numberWidth;
    /**
     * Number of GRID_ITEM_HEIGHT rows that fit in the screen height; used only to size pagesize.
     */
    private int numberHeight;
    private int mCurrentPage = 0;//页码，从0开始
    /**
     * Starting value only; calculateSize replaces it with columns times rows, and every page
     * request and page count uses the replaced value.
     */
    private int pagesize = 10;//每页数据

    private Context mContext = null;
    private View mView = null;
    private RecyclerView mRecyclerView = null;
    private SectionedFileRecyclerAdapter mRecyclerAdapter = null;
    /**
     * One of the SECTIONED_METHOD_* constants; notifyDataChanged uses it to choose how items are
     * split into sections.
     */
    private int mSectionedMethod = SECTIONED_METHOD_WHETHER_DIR;
    /**
     * Requested style, changed only through setLayoutListStyle; isShowAsList holds the style last
     * applied, which search-mode events can flip on their own.
     */
    private boolean showAsListStyle = true;
    private boolean isShowAsList;
    private JWDataHelper jwDataHelper = null;
    /**
     * Selects the server endpoint in getFileUrlPath; 8 also routes item taps to the
     * restore/permanent-delete dialog, and 1 counts as the user's own root in isCurrentFolderMine.
     */
    private int mFileRootType = 1;

    /**
     * Every item loaded so far across all pages, in server order until date sectioning sorts it;
     * page counts, preview windows and the empty view are all derived from it.
     */
    private List<JMAttachment> mAttachmentDatas = new ArrayList<JMAttachment>();

    private FileEventListener mFileEventListener = null;
    /**
     * Folders the user came from, most recent on top; clickFolder pushes the folder being left and
     * doBackHistory pops it.
     */
    private Deque<JMAttachment> mFolderHistoryStack = new ArrayDeque<>();

    /**
     * null means the root listing of mFileRootType; otherwise the folder whose contents are loaded
     * through folderfiles.
     */
    private JMAttachment mCurrentFolder = null;
    /**
     * Starts true, so loadPageData does nothing until clearAllData resets it through
     * setFileRootType or reloadAllData; afterwards addNewData sets it from the size of each page.
     */
    boolean mEndOfList = true;

    private String mGroupId = null;
    private String mGroupFolderId = null;

    private SwipeRefreshLayout mSwipeLayout = null;
    // 暂无数据布局对象
    private View mNoDataLayout = null;
    private TextView mNoDataTextView = null;

    /**
     * Request code for the upload screen; onActivityResult reloads the list when that screen
     * returns RESULT_OK.
     */
    private static final int REQ_CODE_UPLOAD_FILE = 20;
    public static final String IS_SEARCH = "isSearch";
    private String mSearch;
    /**
     * Must be set before onCreate runs, because both EventBus registration and the bus field
     * depend on it; changeLayoutStyle and onDestroy use bus only when this is true.
     */
    public boolean isSearch = false;

    /**
     * Sectioning modes: one unnamed section, folders and files split apart, or grouping by
     * creation day.
     */
    public static final int SECTIONED_METHOD_ONE = 0;
    public static final int SECTIONED_METHOD_WHETHER_DIR = 1;
    public static final int SECTIONED_METHOD_DATE = 2;

    private SwipeRefreshLayout.OnRefreshListener mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            // A pull-down refresh discards all pages and starts again from page 0.
            reloadAllData();
        }
    };

    // Load the next page when the last item becomes visible
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // GridLayoutManager extends LinearLayoutManager, so this cast holds in both the list
            // and the grid style.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int position = layoutManager.findLastVisibleItemPosition();

            int itemCount = mRecyclerAdapter.getItemCount();
            // The adapter count includes section headers, so this fires when the very last adapter
            // row is visible, whether it is an item or a header.
            if (itemCount == position + 1) {
                loadNextPage();
            }
        }
    };

    /**
     * Routes adapter taps; in root type 8 every tap except a plain file tap opens the
     * restore/delete dialog instead of navigating or showing the normal menu.
     */
    private SectionedFileRecyclerAdapter.FileFolderClickListener mFileFolderClickListener = new SectionedFileRecyclerAdapter.FileFolderClickListener() {

        @Override
        public void onClickFolder(View view, JMAttachment folder) {
            if (mFileRootType == 8) {
                clickRecycleBinFile(view, folder);
            } else {
                clickFolder(view, folder);
            }
        }

        @Override
        public void onLongClickFolder(View view, JMAttachment folder) {
            if (mFileRootType == 8) {
                clickRecycleBinFile(view, folder);
            } else {
                longClickFolder(view, folder);
            }
        }

        @Override
        public void onClickFile(View view, JMAttachment file) {
            // Plain file taps preview in every root type; previewFile itself limits type 8 to the
            // single tapped file.
            previewFile(view, file);
        }

        @Override
        public void onLongClickFile(View view, JMAttachment file) {
            if (mFileRootType == 8) {
                clickRecycleBinFile(view, file);
            } else {
                longClickFile(view, file);
            }
        }
    };

    /**
     * Lets the host follow loading progress and folder changes, for example to show the current
     * location or a spinner.
     */
    public interface FileEventListener {

        public void onLoadDataBegin();
        public void onLoadDataFinish();

        /**
         * Called after a folder change has started reloading, with the new folder, or null when
         * back at the root.
         */
        public void onFolderChanged(int mFileRootType, JMAttachment currentFolder);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jwDataHelper = JWDataHelper.shareDataHelper();
        if (isSearch) {
            // The bus field is assigned only here, so in non-search mode it stays null and must
            // not be used.
            bus = EventBus.getDefault();
            bus.register(this);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the returned view becomes the fragment's root, and
        // changeLayoutStyle later sets padding on it.
        mView = inflater.inflate(R.layout.frag_file, null);
        mSwipeLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_layout);
        mSwipeLayout.setOnRefreshListener(mRefreshListener);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);
        // Added once here and kept when changeLayoutStyle swaps layout managers, because it reads
        // the current manager on every scroll state change.
        mRecyclerView.addOnScrollListener(onScrollListener);

        mNoDataLayout = mView.findViewById(R.id.layout_no_data);
        mNoDataTextView = (TextView) mView.findViewById(R.id.tv_no_data);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mContext = getActivity();
        // Must run before the adapter is built and before changeLayoutStyle, since both depend on
        // gridImageWidth and numberWidth.
        calculateSize();
        mRecyclerAdapter = new SectionedFileRecyclerAdapter(mContext);
        mRecyclerAdapter.isSearch = isSearch;
        mRecyclerAdapter.setGridItemWidth(gridImageWidth);
        mRecyclerAdapter.setFileFolderClickListener(mFileFolderClickListener);
        // Applies the initial list or grid style and attaches the adapter to the RecyclerView.
        changeLayoutStyle(showAsListStyle);
    }

    /**
     * Only replaces the field; the adapter took its listener in onActivityCreated, so a call made
     * after that does not reach the adapter.
     */
    public void setFileFolderClickListener(SectionedFileRecyclerAdapter.FileFolderClickListener ffListener) {
        mFileFolderClickListener = ffListener;
    }

    private int gridImageWidth;
    private void calculateSize() {
        DisplayMetrics metric = mContext.getResources().getDisplayMetrics();
        int screenwidth = metric.widthPixels;
        int screenheight = metric.heightPixels;
        // Example with a dp-to-pixel factor of 3 on a 1080x1920 screen: 50 dp is 150 px, so
        // numberHeight = 1920 / 150 = 12.
        numberHeight = screenheight / DeviceUtil.dip2px(mContext, GRID_ITEM_HEIGHT);
        // Same example: (1080 - 30) / 525 = 2 columns, where 525 px is 165 dp of item plus 5 dp of
        // spacing on each side; a result of 0 is kept as 0.
        numberWidth = (screenwidth - DeviceUtil.dip2px(mContext, 10)) / DeviceUtil.dip2px(mContext, GRID_ITEM_WIDTH + GRID_ITEM_SPACING * 2);
        if (numberWidth == 1) {
            numberWidth = 2;
        }
        // Same example: 2 columns times 12 rows gives pagesize 24, roughly one screen of grid
        // cells per request in either style.
        pagesize = (numberWidth) * numberHeight;

        //控制图片宽高
        gridImageWidth = (screenwidth - DeviceUtil.dip2px(mContext, GRID_ITEM_SPACING * 4)) / numberWidth;
    }

    public void setFileEventListener(FileEventListener listener) {
        mFileEventListener = listener;
    }

    public void setGroupInfo(String groupId, String groupFolderId) {
        mGroupId = groupId;
        mGroupFolderId = groupFolderId;
    }

    public JMAttachment getCurrentFolder() {
        return mCurrentFolder;
    }

    public void setCurrentFolder(JMAttachment curFolder) {
        mCurrentFolder = curFolder;
    }

    public void setSectionedMethod(int sectionedMethod) {
        mSectionedMethod = sectionedMethod;
    }

    /**
     * Switching root resets the open folder, the history and all loaded data, but loads nothing;
     * the caller must follow with reloadAllData.
     */
    public void setFileRootType(int fileRoot) {
        mFileRootType = fileRoot;
        mCurrentFolder = null;
        mFolderHistoryStack.clear();
        clearAllData();
    }

    /**
     * Used in the endpoint for root type 9 and also handed to the adapter once it exists; before
     * onActivityCreated only the field is set.
     */
    public void setSearch(String search) {
        mSearch = search;
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.mSearch = mSearch;
        }
    }

    /**
     * true hides the search-empty layout; false shows it with the no-matching-file text.
     */
    public void notSearchData(boolean isData) {
        if (isData) {
            mView.findViewById(R.id.default_search_layout).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.default_search_layout).setVisibility(View.VISIBLE);
            ((TextView) mView.findViewById(R.id.tv_not_search_data)).setText(R.string.app_search_null_file);
        }
    }

    /**
     * Resetting mEndOfList to false is what lets the next loadPageData send a request; page 0 is
     * then the next page fetched.
     */
    private void clearAllData() {
        mEndOfList = false;
        mCurrentPage = 0;
        mAttachmentDatas.clear();
        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.clearData();
        }
    }

    /**
     * Does nothing when the style is unchanged; otherwise the RecyclerView fades out, the style is
     * applied once the fade-out finishes, and then it fades back in.
     */
    public void setLayoutListStyle(boolean showAsList) {
        if (showAsListStyle != showAsList) {
            showAsListStyle = showAsList;
            Runnable animEndTask = new Runnable() {
                public void run() {
                    changeLayoutStyle(showAsListStyle);
                    UIHelper.animationFadeIn(getContext(), mRecyclerView, null);
                }
            };

            UIHelper.animationFadeOut(getContext(), mRecyclerView, animEndTask);
        }
    }


    private void changeLayoutStyle(boolean showAsList) {

        // In search mode the new style is announced so the section icon elsewhere can follow it.
        if (isSearch) {
            ChangeFileSectionIconEvent event = new ChangeFileSectionIconEvent();
            event.isList = showAsList;
            bus.post(event);
        }
        // Records the applied style so onUserEvent can toggle from it.
        isShowAsList = showAsList;
        if (showAsList) {
            LinearLayoutManager layManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(layManager);
            mRecyclerView.setHasFixedSize(true);
        } else {
            // The grid uses numberWidth spans; the lookup lets section headers take a full row.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), numberWidth);
            SectionedRecyclerViewAdapter_jw.SectionedSpanSizeLookup lookup = new SectionedRecyclerViewAdapter_jw
                    .SectionedSpanSizeLookup(mRecyclerAdapter, layoutManager);
            layoutManager.setSpanSizeLookup(lookup);
            mRecyclerView.setLayoutManager(layoutManager);

        }
        // The adapter is set again after every layout manager swap so it binds with the new
        // manager.
        mRecyclerView.setAdapter(mRecyclerAdapter);

        mRecyclerAdapter.setLayoutStyle(showAsList);
        // In the list style the top padding is 10 dp only while the adapter has no sections; the
        // grid always gets 5 dp side and 10 dp top padding.
        if (showAsList) {
            if (mRecyclerAdapter.getSectionCount() == 0) {
                mView.setPadding(0, DeviceUtil.dip2px(mContext, 10), 0, 0);
            } else {
                mView.setPadding(0, 0, 0, 0);
            }
        } else {
            int leftPadding = DeviceUtil.dip2px(mContext, (GRID_ITEM_SPACING));
            int topPadding = DeviceUtil.dip2px(mContext, 10);
            mView.setPadding(leftPadding, topPadding, leftPadding, 0);
        }
    }

    public int getAttachmentCount() {
        return mAttachmentDatas.size();
    }

    /**
     * Appends the new items and rebuilds every section from the whole list, not only from the new
     * items.
     */
    public void addAttachmentData(List<JMAttachment> jmAttachments) {
        mAttachmentDatas.addAll(jmAttachments);
        notifyDataChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_UPLOAD_FILE && resultCode == Activity.RESULT_OK) {
            reloadAllData();
        }
    }

    /**
     * Clearing first resets mEndOfList and the page counter, so a reload always requests page 0.
     */
    public void reloadAllData() {
        clearAllData();
        loadPageData();
    }

    public void loadNextPage() {
        if (!mEndOfList) {//如果已经全部加载，就不往下走了
            // While a requested page has not arrived, hasPageCount still equals the current page,
            // so this stops duplicate requests. Example with pagesize 10: after page 0 returns 10
            // items, hasPageCount is 1 and mCurrentPage 0 becomes 1; further scrolls then return
            // here until page 1 adds its items.
            if (mCurrentPage == hasPageCount()) { //最后一页
                return;
            } else {
                mCurrentPage++;
                loadPageData();
            }
        }
    }

    /**
     * Ceiling of item count over pagesize; for example 25 items at pagesize 10 give 3 pages, and
     * an empty list gives 0.
     */
    private int hasPageCount() {//已有数据的总页数
        int hasCount = mAttachmentDatas.size();
        int hasPage = hasCount / pagesize;
        if (hasCount % pagesize > 0) {
            hasPage += 1;
        }
        return hasPage;
    }

    public void uploadFileToCurrentFolder() {
        uploadToFolder(mCurrentFolder);
    }

    public void createFolderInCurrentFolder() {
        createFolder(mCurrentFolder);
    }

    public int getFileRootType() {
        return mFileRootType;
    }

    /**
     * Skipped until onActivityCreated has set mContext, which is also when the adapter is created.
     */
    private void notifyDataChanged() {
        if (mContext != null) {
            if (mSectionedMethod == SECTIONED_METHOD_ONE) {
                List<FileSection> fileSections = new ArrayList<>();
                // SECTIONED_METHOD_ONE puts all items into a single section with an empty title.
                fileSections.add(new FileSection("", mAttachmentDatas));
                mRecyclerAdapter.setData(fileSections);
            } else if (mSectionedMethod == SECTIONED_METHOD_WHETHER_DIR) {
                setFileDataWhetherDir(mAttachmentDatas);
            } else if (mSectionedMethod == SECTIONED_METHOD_DATE) {
                setFileDataByDate(mAttachmentDatas);
            }
        }
    }

    /**
     * 删除文件项
     */
    public void removeAttachment(JMAttachment attach) {
        mAttachmentDatas.remove(attach);
        mRecyclerAdapter.removeAttachment(attach);
    }

    /**
     * @return true - 有可回退的历史可以查看，false - 没有
     */
    public boolean doBackHistory() {
        boolean canLoad = false;
        if (mCurrentFolder == null) { //根目录，不需要再回了
            canLoad = false;
        } else if (!mFolderHistoryStack.isEmpty()) {
            mCurrentFolder = mFolderHistoryStack.pop();
            canLoad = true;
        } else if (mFileRootType == 1//退回到列表的根目录
                || mFileRootType == 2
                || mFileRootType == 3
                || mFileRootType == 4
                || mFileRootType == 7
                || mFileRootType == 5) {
            mCurrentFolder = null;
            canLoad = true;
        }
        if (canLoad) {
            Runnable animEndTask = new Runnable() {
                public void run() {
                    reloadAllData();
                    if (mFileEventListener != null) {
                        mFileEventListener.onFolderChanged(mFileRootType, mCurrentFolder);
                    }
                    UIHelper.animationFadeIn(getActivity(), mRecyclerView, null);
                }
            };

            UIHelper.animationFadeOut(getActivity(), mRecyclerView, animEndTask);
        }

        return canLoad;
    }

    /**
     * Type 4 marks a folder; folders form the first section and files the second, and an empty
     * group gets no section at all.
     */
    private void setFileDataWhetherDir(List<JMAttachment> jmAttachments) {
        if (!isDetached()) {
            List<FileSection> fileSections = new ArrayList<>();
            List<JMAttachment> folders = new ArrayList<>();
            List<JMAttachment> files = new ArrayList<>();
            for (JMAttachment attachment : jmAttachments) {
                if (attachment.getFile_type_enum() == 4) {
                    folders.add(attachment);
                } else {
                    files.add(attachment);
                }
            }
            if (folders.size() > 0) {
                fileSections.add(new FileSection(getResources().getString(R.string.file_forder), folders));
            }
            if (files.size() > 0) {
                fileSections.add(new FileSection(getResources().getString(R.string.file_file), files));
            }
            mRecyclerAdapter.setData(fileSections);
        }
    }

    private void setFileDataByDate(List<JMAttachment> jmAttachments) {
        List<FileSection> fileSections = new ArrayList<>();
        // Sorts mAttachmentDatas in place, newest first, so the loaded order also changes for
        // previewFile and for any page appended later.
        Collections.sort(jmAttachments, new Comparator<JMAttachment>() {

            @Override
            public int compare(JMAttachment lhs, JMAttachment rhs) {
                return (int) (rhs.getCreated_at() - lhs.getCreated_at());
            }
        });
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        String dateStr = null;
        List<JMAttachment> attas = null;
        // Builds a new section each time the day label changes; grouping relies on the sort above
        // placing items of the same day next to each other.
        for (JMAttachment attach : jmAttachments) {
            String date = helper.toTimeAgo(attach.getCreated_at(), "yyyy-MM-dd", true);
            if (!date.equals(dateStr)) {
                dateStr = date;
                attas = new ArrayList<>();
                attas.add(attach);
                fileSections.add(new FileSection(date, attas));
            } else {
                attas.add(attach);
            }
        }
        mRecyclerAdapter.setData(fileSections);
    }

    private void loadPageData() {
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                // A response that arrives after the fragment left its activity is dropped, because
                // the views and resources used below may no longer be usable.
                if (isAdded() && !isDetached()) {//fragment还保持关联的时候，才处理数据，否则就抛弃数据
                    addNewData(data);
                    mSwipeLayout.setRefreshing(false);
                    if (mFileEventListener != null) {
                        mFileEventListener.onLoadDataFinish();
                    }
                } else {
                    Lg.w("FileFragment/onSuccessJson/data returned but the fragment is not atached ! do nothing..");
                }
            }

            @Override
            public void onFail() {
                Lg.w("load as list failed!");
                // After a failed request the page counter falls back to the last page
                // actually held, so the next scroll can request the same page again.
                mCurrentPage = hasPageCount() - 1;
                mSwipeLayout.setRefreshing(false);
                if (mFileEventListener != null) {
                    mFileEventListener.onLoadDataFinish();
                }
                if (isSearch)
                    notSearchData(false);
            }
        };

        String mAppURL = getFileUrlPath();
        // mEndOfList is true after a short page, so reaching the end shows a notice instead of
        // sending another request.
        if (mEndOfList) {//如果已经全部加载，就不往下走了
            Toast.makeText(mContext, R.string.no_more_data, Toast.LENGTH_LONG).show();
            return;
        } else {
            // pageno is zero-based and uses the same pagesize that hasPageCount divides by, so the
            // two stay consistent.
            String url = jwDataHelper.urlAppendingParam(mAppURL, "pagesize", "" + pagesize);
            url = jwDataHelper.urlAppendingParam(url, "pageno", "" + mCurrentPage);

            if (isSearch) {
                notSearchData(true);
            }
            jwDataHelper.getJWData(getActivity(), url, listener);
            // The refresh spinner is shown for every page load, not only pull-to-refresh, and both
            // success and failure hide it again.
            mSwipeLayout.setRefreshing(true);
            if (mFileEventListener != null) {
                mFileEventListener.onLoadDataBegin();
            }
        }
    }

    /**
     * Chooses the empty text by context: root type 8 has its own message, and elsewhere it depends
     * on whether the current location belongs to the user.
     */
    public void updateNoDataView() {
        if (getAttachmentCount() > 0) {
            mNoDataLayout.setVisibility(View.GONE);
        } else {
            mNoDataLayout.setVisibility(View.VISIBLE);
            if (mFileRootType == 8) {
                mNoDataTextView.setText(R.string.file_default_msg3);
            } else {
                if (isCurrentFolderMine()) {
                    mNoDataTextView.setText(R.string.file_default_msg2);
                } else {
                    mNoDataTextView.setText(R.string.file_default_msg1);
                }
            }
        }
    }

    private void addNewData(Hashtable<String, Object> data) {
        List<JMAttachment> fileList = (List<JMAttachment>) data.get("JMAttachments");
        // A missing list or a page shorter than pagesize means no further pages; a full page
        // clears the flag below, because more items may follow.
        if (fileList == null || fileList.size() < pagesize) {
            mEndOfList = true;
        }
        if (fileList != null && fileList.size() > 0) {
            if (fileList.size() == pagesize) {
                mEndOfList = false;
            }
            addAttachmentData(fileList);
        }
        // In search mode the server status carries the total hit count, which is passed to the
        // adapter and decides whether the no-result layout shows.
        if (isSearch) {
            JMStatus status = (JMStatus) data.get("JMStatus");
            mRecyclerAdapter.total_num = status.total_num;
            if (status.total_num == 0)
                notSearchData(false);
            else
                notSearchData(true);

        }

        // Runs after the new items are added, so the empty view reflects the merged list.
        updateNoDataView();
    }

    /**
     * 当前位置是否是我的文件目录
     */
    public boolean isCurrentFolderMine() {
        boolean isMine;
        if (mCurrentFolder != null) {
            // Inside a folder, ownership compares the folder owner's id with the signed-in user's
            // id; at the root only type 1 counts as the user's own.
            isMine = mCurrentFolder.user.id.equals(jwDataHelper.getUser().id);
        } else {
            if (mFileRootType == 1) {
                isMine = true;
            } else {
                isMine = false;
            }
        }
        return isMine;
    }

    /**
     * 返回当前位置
     */
    public String getCurrentLocation() {
        String location = null;
        if (mCurrentFolder != null) {
            location = mCurrentFolder.name;
        } else {
            // Root types without a case here (6 to 9) return null when no folder is open.
            switch (mFileRootType) {
                case 1:
                    location = getResources().getString(R.string.file_myfile);
                    break;
                case 2:
                    location = getResources().getString(R.string.file_sharefile);
                    break;
                case 3:
                    location = getResources().getString(R.string.file_publicfile);
                    break;
                case 4:
                    location = getResources().getString(R.string.file_allfile);
                    break;
                case 5:
                    location = getResources().getString(R.string.mail_joymail_files);
                    break;
            }
        }
        return location;
    }

    private String getFileUrlPath() {
        String fileUrl = null;
        // An open folder always uses folderfiles with its id, whatever the root type.
        if (mCurrentFolder != null) {
            fileUrl = "/api2/files/folderfiles?folder_id=" + mCurrentFolder.id;
        } else {
            switch (mFileRootType) {
                case 1:
                    fileUrl = "/api2/files/issuefiles?";
                    break;
                case 2:
                    fileUrl = "/api2/files/sharefiles?";
                    break;
                case 3:
                    fileUrl = "/api2/files/pubfiles?";
                    break;
                case 4:
                    fileUrl = "/api2/files/allfiles?";
                    break;
                case 5:
                    fileUrl = "/api2/files/joymailfiles?";
                    break;
                case 6:
                    fileUrl = "/api2/files/folderfiles?";
                    break;
                // Type 7 adds the group id, a fixed app type and category, and the group folder
                // id, sending an empty value when setGroupInfo gave null.
                case 7:
                    fileUrl = "/api2/files/groupfiles?";
                    fileUrl = jwDataHelper.urlAppendingParam(fileUrl, "app_id", mGroupId);
                    fileUrl = jwDataHelper.urlAppendingParam(fileUrl, "app_type", "jw_app_group");
                    fileUrl = jwDataHelper.urlAppendingParam(fileUrl, "category", "group");
                    fileUrl = jwDataHelper.urlAppendingParam(fileUrl, "folder_id", (mGroupFolderId != null) ? mGroupFolderId : "");

                    break;
                case 8:
                    fileUrl = "/api2/files/deletedfiles?";
                    break;
                case 9:
                    // Type 9 sends the search text from setSearch as the s parameter.
                    fileUrl = "/api2/files/searchfiles?";
                    fileUrl = jwDataHelper.urlAppendingParam(fileUrl, "s", mSearch);
                    break;
                // Unknown root types leave the path null.
                default:
                    break;
            }

        }
        return fileUrl;
    }


    private void clickFolder(View view, final JMAttachment folder) {
        // Only a real folder goes on the history; leaving the root pushes nothing, so going back
        // from the first folder falls into the root case of doBackHistory.
        if (mCurrentFolder != null) {
            mFolderHistoryStack.push(mCurrentFolder);
        }
        mCurrentFolder = folder;

        Runnable animEndTask = new Runnable() {
            public void run() {
                reloadAllData();
                if (mFileEventListener != null) {
                    mFileEventListener.onFolderChanged(mFileRootType, mCurrentFolder);
                }
                UIHelper.animationFadeIn(getActivity(), mRecyclerView, null);
            }
        };

        UIHelper.animationFadeOut(getActivity(), mRecyclerView, animEndTask);
    }

    private void longClickFolder(View view, final JMAttachment folder) {
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
        // Owner menu order is detail, delete, lock toggle, upload, create; the onClick below maps
        // the shorter menus back to these positions.
        String[] items = {
                getResources().getString(R.string.file_folder_detail),
                getResources().getString(R.string.file_delete),
                null, //lock flag，要根据状态判断
                getResources().getString(R.string.file_upload),
                getResources().getString(R.string.file_created),
        };

        // lock_flag 1 means locked, so the third entry is labelled to undo the current state.
        if (folder.lock_flag == 1) {
            items[2] = getResources().getString(R.string.file_onlock);
        } else {
            items[2] = getResources().getString(R.string.file_lock);
        }

        String[] nitems;
        if (folder.user.id.equals(jwDataHelper.getUser().id)) { //自己的
            nitems = items;
        } else {
            // Other users' folders get only detail, upload and create.
            nitems = new String[]{items[0], items[3], items[4]};
        }

        // A locked folder owned by someone else offers only the detail entry.
        if (folder != null && folder.user != null && !folder.user.id.equals(jwDataHelper.getUser().id)) {
            if (folder.lock_flag == 1) {
                nitems = new String[]{items[0]};
            }
        }

        builder.setItems(nitems, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For the three-entry menu, positions 1 and 2 move by 2 to reach upload (3) and
                // create (4); the one-entry menu only ever yields 0.
                int fix = which;
                if (!(folder.user.id.equals(jwDataHelper.getUser().id))) {
                    if (which > 0) {
                        fix = which + 2;
                    }
                }
                switch (fix) {
                    case 0:
                        toFileDetail(folder);
                        break;
                    case 1:
                        removeFolder(folder);
                        break;
                    case 2:
                        lockFolder(folder);
                        break;
                    case 3:
                        uploadToFolder(folder);
                        break;
                    case 4:
                        createFolder(folder);
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * 预览文件
     */
    public void previewFile(View view, final JMAttachment file) {
        // File type 3 plays in the video screen and type 2 plays in place through PlayAudio,
        // animating the row's image; every other non-folder type opens the photo browser.
        if (file.getFile_type_enum() == 3) {

            String url = jwDataHelper.getFullUrl(file.url);
            Intent intent = new Intent(mContext, PlayVideoActivity.class);
            intent.putExtra("VideoUrl", url);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

        } else if (file.getFile_type_enum() == 2) {
            String path = jwDataHelper.getFullUrl(file.mp3);
            ImageView mp3Back = (ImageView) view.findViewById(R.id.image);
            PlayAudio.playAudio.play(path, file.id, mp3Back);
        } else {
            Intent intent = new Intent(mContext, PhotoBrowserActivity.class);
            ArrayList<JMAttachment> fileList = new ArrayList<>();
            int index = 0; //有可能大图预览可以看宫格预览看不到的图片

            if (mFileRootType == 8) {
                fileList.add(file);
                intent.putExtra("preview_no_operation", true);
            } else {
                // Sends a window of up to 20 neighbours: from 10 before to 9 after the tapped
                // item, skipping folders. Example: at position 3 in 50 items the loop covers
                // positions 0 to 12. If the file is not in the list, x is -1, the window is
                // positions 0 to 8, and the index stays 0.
                int x = mAttachmentDatas.indexOf(file);
                //在当前图片向前查10张，向后查10张，每次可滑动20张
                int s = x - 10;
                if (s < 0) {
                    s = 0;
                }
                int n = x + 10;
                if (n > mAttachmentDatas.size()) {
                    n = mAttachmentDatas.size();
                }

                for (int i = s; i < n; i++) {
                    JMAttachment file2 = mAttachmentDatas.get(i);
                    if (file2.getFile_type_enum() != 4) {
                        fileList.add(file2);
                        // The index is counted after folders are skipped, so it points at the
                        // tapped file within the filtered list.
                        if (file.id.equals(file2.id)) {
                            index = fileList.size() - 1;
                        }
                    }
                }
            }
            intent.putExtra("AttachmentList", fileList);
            intent.putExtra("ImagePosition", index);
            mContext.startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Offers restore and permanent delete; each action removes the item locally only after the
     * server confirms.
     */
    private void clickRecycleBinFile(final View view, final JMAttachment file) {
        String[] items = new String[]{getString(R.string.file_restore), getString(R.string.file_permanent_delete)};
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    restoreFileFromRecycleBin(file);
                } else if (which == 1) {
                    premanentDeleteFileFromRecycleBin(file);
                }
            }
        });
        builder.show();
    }

    public void cleanRecycleBin() {
        // Runs only for root type 8 and only when something is loaded.
        if (mAttachmentDatas.size() == 0 || mFileRootType != 8) {
            return;
        }
        HttpUtil.HttpUtilListener httpUtilListener = new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                Toast.makeText(mContext, R.string.file_bin_clear_success, Toast.LENGTH_SHORT).show();

                if (mFileRootType == 8) {
                    // After the bin is emptied the local list is cleared without reloading.
                    clearAllData();
                }
            }

            @Override
            public void onFail() {
                Toast.makeText(mContext, R.string.file_bin_clear_failed, Toast.LENGTH_SHORT).show();
            }
        };
        FileOperateTool.reqClearRecycleBin(mContext, httpUtilListener);
    }

    private void longClickFile(final View view, final JMAttachment file) {
        boolean isShowDelete;
        JMUser user = jwDataHelper.getUser();

        // Only the owner sees delete; a file with no user is treated as not owned.
        if (file.user != null && (file.user.id.equals(user.id))) {
            isShowDelete = true;
        } else {
            isShowDelete = false;
        }

        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);

        // Owner menu order is detail, delete, download, share; the onClick below maps the shorter
        // menus back to these positions.
        String[] items = new String[]{getResources().getString(R.string.file_detail),
                getResources().getString(R.string.file_delete),
                getResources().getString(R.string.file_donload), getResources().getString(R.string.file_share)};

        if (!isShowDelete) {
            items = new String[]{getResources().getString(R.string.file_detail),
                    getResources().getString(R.string.file_donload), getResources().getString(R.string.file_share)};
            if (file.allow_download == 0) {//不允许下载，则不显示下载选项
                items = new String[]{getResources().getString(R.string.file_detail),
                        getResources().getString(R.string.file_share)};
            }
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Example without delete and without download: the menu is detail, share, so
                // tapping share (1) becomes 2 after skipping delete and then 3 after skipping
                // download.
                if (!isShowDelete) {
                    if (which > 0) {
                        which = which + 1;
                    }
                    if (file.allow_download == 0 && which > 0) {//不允许下载，则不显示下载选项
                        which = which + 1;
                    }
                }
                switch (which) {
                    case 0:
                        toFileDetail(file);
                        break;
                    case 1:
                        removeFile(file);
                        break;
                    case 2:
                        downloadFile(file);
                        break;
                    case 3: {
                        Intent intent = new Intent(mContext, SnsForwardActivity.class);
                        // The share screen receives the whole attachment rather than only its id.
                        intent.putExtra("JMAttachment", file);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    }
                    break;
                }
            }
        });
        builder.show();
    }

    public void restoreFileFromRecycleBin(final JMAttachment attachment) {
        HttpUtil.HttpUtilListener httpUtilListener = new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                Toast.makeText(mContext, R.string.file_restore_success, Toast.LENGTH_SHORT).show();
                removeAttachment(attachment);
            }

            @Override
            public void onFail() {
                Toast.makeText(mContext, R.string.file_restore_fail, Toast.LENGTH_SHORT).show();
            }
        };
        FileOperateTool.reqRestoreAttachment(attachment, httpUtilListener);
    }

    public void premanentDeleteFileFromRecycleBin(final JMAttachment attachment) {
        HttpUtil.HttpUtilListener httpUtilListener = new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                Toast.makeText(mContext, R.string.file_permanent_delete_success, Toast.LENGTH_SHORT).show();
                removeAttachment(attachment);
            }

            @Override
            public void onFail() {
                Toast.makeText(mContext, R.string.file_permanent_delete_fail, Toast.LENGTH_SHORT).show();
            }
        };
        FileOperateTool.reqDeleteAttachment(mContext, attachment, true, httpUtilListener);
    }

    /**
     * 进入文件详情
     */
    public void toFileDetail(JMAttachment attachment) {
        Intent intent = new Intent(mContext, FileDetailActivity.class);
        intent.putExtra("current_file", attachment);
        intent.putExtra("current_file_location", getCurrentLocation());
        mContext.startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * 删除文件夹
     */
    public void removeFolder(final JMAttachment file) {
        HttpUtil.HttpUtilListener httpUtilListener = new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                Toast.makeText(mContext, R.string.group_delete_success, Toast.LENGTH_SHORT).show();
                // Deleting the folder that is currently open steps back through history instead of
                // removing a row from its own listing.
                if (mCurrentFolder != null && mCurrentFolder.id.equals(file.id)) {
                    doBackHistory();
                } else {
                    removeAttachment(file);
                }
            }

            @Override
            public void onFail() {
                Toast.makeText(mContext, R.string.delete_error, Toast.LENGTH_SHORT).show();
            }
        };
        FileOperateTool.reqDeleteAttachment(mContext, file, false, httpUtilListener);
    }


    /**
     * 删除文件
     */
    public void removeFile(final JMAttachment file) {
        HttpUtil.HttpUtilListener httpUtilListener = new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                Toast.makeText(mContext, R.string.group_delete_success, Toast.LENGTH_SHORT).show();
                removeAttachment(file);
            }

            @Override
            public void onFail() {
                Toast.makeText(mContext, R.string.delete_error, Toast.LENGTH_SHORT).show();
            }
        };
        FileOperateTool.reqDeleteAttachment(mContext, file, false, httpUtilListener);
    }


    private void lockFolder(final JMAttachment attachment) {
        // The requested state is the opposite of the current lock_flag; the local flag changes
        // only after the server accepts it.
        int newLockFrag = 1;
        if (attachment.lock_flag == 1) {
            newLockFrag = 0;
        }
        final int i = newLockFrag;
        HttpUtil.HttpUtilListener httpUtilListener = new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                attachment.lock_flag = i;
                if (attachment.lock_flag == 1) {
                    Toast.makeText(mContext.getApplicationContext(), R.string.file_locked,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext.getApplicationContext(), R.string.file_unlocked,
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                Toast.makeText(mContext.getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
            }
        };

        FileOperateTool.reqSwitchFolderLockState(attachment, newLockFrag, httpUtilListener);
    }

    /**
     * Opens the upload screen for this result code, so a successful upload triggers reloadAllData
     * through onActivityResult.
     */
    private void uploadToFolder(JMAttachment folder) {
        UploadFileNormalActivity.open(getActivity(), REQ_CODE_UPLOAD_FILE, mFileRootType, folder, null);
    }

    private void createFolder(JMAttachment folder) {
        Intent intent = new Intent(mContext, CreateFolderActivity.class);
        // Unlike upload, this screen is not started for a result, so the list does not reload here
        // after a folder is created.
        intent.putExtra("show_type", 1);
        intent.putExtra("current_folder_attachment", folder);
        intent.putExtra("create_folder_root", mFileRootType);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    public void downloadFile(JMAttachment file) {
        // 只支持（普通文件，声音文件 ，视频文件）
        int fileType = file.getFile_type_enum();
        // Each type downloads from its own field: type 0 uses the preview url, 2 the mp3, 1 the
        // download link and 3 the url; other types, folders included, do nothing.
        if (fileType == 0) {
            jwDataHelper.getDocument(file.preview.url, file);
        } else if (fileType == 2) {
            jwDataHelper.getDocument(file.mp3, file);
        } else if (fileType == 1) {
            jwDataHelper.getDocument(file.download, file);
        } else if (fileType == 3) {
            jwDataHelper.getDocument(file.url, file);
        }
    }

    private EventBus bus;

    /**
     * Delivered on the main thread because it changes views; it acts only in search mode, flipping
     * the style last applied.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(ChangeFileLayoutManagerEvent event) {
        if (isSearch) {
            changeLayoutStyle(!isShowAsList);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops shared audio playback and releases adapter resources; unregistering is limited to
        // search mode because only then was the fragment registered.
        PlayAudio.playAudio.onDestroy();
        mRecyclerAdapter.onDestroy();
        if (isSearch) {
            bus.unregister(this);
        }
    }
}
