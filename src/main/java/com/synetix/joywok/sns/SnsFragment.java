/*
 * Shows a pull-to-refresh, paged list of activity-stream posts (JMActiveStream) fetched through
 * JWDataHelper, with optional header views, a filter popup and a search mode. A host sets the
 * endpoint with setAppURL, which runs resetData; loadNextPage then fetches either a fresh first
 * page (refresh) or the next page, using the last JMStatus.next_cursor as max_id or, in search
 * mode, a pageno counter. udpateAdapter puts each response into SnsAdapter, records whether more
 * pages exist and switches the default and empty views. Refreshes start from pull-to-refresh,
 * reaching the top while the shared app.isRefreshSns flag is set, a PostSnsEvent on the EventBus,
 * a row's refresh callback or a filter change. Opening a post starts SnsDetailActivity with
 * SNS_DETAIL, and a RESULT_OK reply collapses and removes that row.
 */
package com.synetix.joywok.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.MyApp;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.events.PostSnsEvent;
import com.synetix.joywok.events.SnsTodayLayoutEvent;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;
import java.util.Hashtable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Several setters may run before onCreateView; their values (mHeadView, hasFilterHeader, mAppURL)
 * are held in fields and applied when the view is built or when the delayed reset runs.
 */
public class SnsFragment extends Fragment {
    private View rootView;
    private View mHeadView;

    private boolean isSearch;  // 是否搜索（固定搜索动态类型）
    private String search;  //搜索内容s
    private View detailView;
    /**
     * Row opened last in the detail screen, set by both the list's item click and a row's own
     * click; onActivityResult removes detailItem and collapses detailView.
     */
    private JMActiveStream detailItem;
    private int detailIndex;
    public SwipeRefreshLayout mSwipeLayout;
    private OnFragmentRefresh fRefresh;
    private Context activity;
    /**
     * Set in onAttach; onScroll reads and clears its shared isRefreshSns flag.
     */
    MyApp app;

    /**
     * Passed to every row's setSnsItem; setAppURL replaces it, and filter choices always pass 5.
     */
    private int mAppType = 5;
    /**
     * While this is empty, loadNextPage returns at once, so no request goes out before setAppURL.
     */
    private String mAppURL = "";
    /**
     * Read only by onUserEvent, so a host can turn off the reload on a new post.
     */
    public boolean postSnsRefresh = true;
    private ListView mList;
    /**
     * True while a request is out; onScroll starts no page load while it is set.
     */
    private boolean mLoading = false;
    /**
     * Set by udpateAdapter when no next cursor is returned; loadNextPage then ignores page loads,
     * and only a refresh clears it.
     */
    private boolean mEndOfList = false;
    private boolean isSticky = false;           //是否置顶
    private String app_id;                      //置顶的 appid
    private int sticky_to_type;                 //置顶的类型
    public boolean isShowEmptyView = true;      //是否显示空 view
    /**
     * resetData does the first page load and wires the adapter and listeners only on its first
     * call.
     */
    private boolean isFirst = true;             //是否是第一次创建页面
    public boolean isGroup = false;

    //过滤
    private boolean hasFilterHeader = false;
    /**
     * Loaded from R.array.sns_list the first time the popup is built; a position here matches the
     * same position in mFilterUrls.
     */
    private String[] filters;
    /**
     * Index into filters and mFilterUrls; 0 is the first entry, and udpateAdapter picks the
     * default views by whether it is 0.
     */
    private int selectFilterIndex = 0;
    private ListView filtList;
    private TextView filterTitle;                  //标题
    /**
     * Search-count header; udpateAdapter writes the result text into it and shows it, and
     * setAppURL with a search term hides it.
     */
    private TextView searchNumber;

    /**
     * First visible position, including header rows, written on every scroll event.
     */
    public int firstItemIndex;
    //默认界面
    private View mDefaultLayout;
    private View mDefaultText, mDefaultPostSns;

    /**
     * Empties the adapter with the scroll listener detached, so onScroll cannot start a load while
     * the list is being reset; the handler reloads 50 ms later and attaches the listener again. On
     * the first call a non-search list also starts a page load at once, and the delayed refresh
     * still runs after it; a search waits for the delayed refresh, which sends the search term.
     */
    private void resetData() {
        mList.setOnScrollListener(null);
        mAdapter.clear();
        if (isFirst) {
            if (!isSearch) {
                loadNextPage(false);
            }
            isFirst = false;
            mList.setAdapter(mAdapter);
            mList.setOnScrollListener(onScrollListener);
            mList.setOnItemClickListener(onItemClickListener);
        }
        // Any message reaches handleMessage, so the what value of 0 carries no meaning.
        handler.sendEmptyMessageDelayed(0, 50);
        mAdapter.notifyDataSetChanged();
    }

    // 延迟刷新并重新挂上滚动监听
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages come here; runnables posted to this handler, as in setAppURL, run on
            // their own and skip this method.
            loadNextPage(true);
            mList.setOnScrollListener(onScrollListener);
        }
    };

    public void scrollToTop() {
        mList.setSelection(0);
    }

    /**
     * Before onCreateView the list is null, so the view is kept in mHeadView and added there; only
     * one view is kept, and a later call replaces it, even with null.
     */
    public void addHeaderView(View view) {
        if (view != null && mList != null) {
            mList.addHeaderView(view);
        } else {
            mHeadView = view;
        }
    }

    /**
     * Does nothing before the list exists; a view waiting in mHeadView is left there.
     */
    public void removeHeaderView(View view) {
        if (view != null && mList != null) {
            mList.removeHeaderView(view);
        }
    }

    //增加搜索栏
    public void addSearchHeaderView(TextView view) {
        searchNumber = view;
        addHeaderView(view);
    }

    /**
     * Search mode: isSearch is set here and nowhere cleared, so the fragment stays in search mode.
     * The count header stays hidden until a result arrives.
     */
    public void setAppURL(String appURL, int appType, String search) {
        this.search = search;
        if (searchNumber != null) {
            searchNumber.setVisibility(View.GONE);
        }
        isSearch = true;
        setAppURL(appURL, appType);

    }

    /**
     * Inflates the layout into rootView, so it must contain default_sns and tv_post_sns. Setting
     * defaultView here is what lets udpateAdapter inflate it only once. The ListView shows it
     * whenever the adapter is empty.
     */
    public View setEmptyView(int layout) {
        View.inflate(getActivity(), layout, (ViewGroup) rootView);
        defaultView = rootView.findViewById(R.id.default_sns);
        mList.setEmptyView(defaultView);
        rootView.findViewById(R.id.tv_post_sns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent information = new Intent(getActivity(), SnsPostActivity.class);
                getActivity().startActivity(information);
            }
        });

        //默认界面是否显示发表状态
        if (isGroup) {
            rootView.findViewById(R.id.tv_post_sns).setVisibility(View.GONE);
        }

        return defaultView;
    }

    /**
     * Adding 0.5 before the int cast rounds to nearest: 50 dp at density 2.0 gives 100.5, which
     * becomes 100 px; at density 1.5 it gives 75.5, which becomes 75.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    View defaultView;

    /**
     * refresh() is called at the start of each refresh load, and refresh(status) after each
     * response that carries a JMStatus.
     */
    public interface OnFragmentRefresh {
        void refresh();

        void refresh(JMStatus status);
    }

    public void setFragmentRefresh(OnFragmentRefresh fRefresh) {
        this.fRefresh = fRefresh;
    }

    public SnsAdapter mAdapter;

    //item 点击监听
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position counts header rows, and parent.getAdapter() is the header-wrapping adapter,
            // so getItem maps it to the right post; a header added with no data gives null and is
            // skipped below.
            Adapter adapter = parent.getAdapter();
            JMActiveStream item = (JMActiveStream) adapter.getItem(position);
            detailItem = item;
            detailView = view;
            detailIndex = position;
            if (item != null) {
                Intent intent = new Intent(getActivity(), SnsDetailActivity.class);
                intent.putExtra("SnsItem", item);
                // The reply comes back to onActivityResult with this request code.
                startActivityForResult(intent, SNS_DETAIL);
            }
        }
    };

    //滚动到顶部的时候刷新数据
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            firstItemIndex = firstVisibleItem;
            // The flag is shared through the application object: the first scroll event at
            // position 0 while it is set triggers one refresh and clears it.
            if (firstVisibleItem == 0 && app.isRefreshSns) {
                loadNextPage(true);
                app.isRefreshSns = false;
            }
            // Loads the next page when the last row is visible: first 8 + visible 5 == total 13
            // starts a load. totalItemCount includes header rows, so a list of two rows or fewer
            // never pages from here.
            if ((firstVisibleItem + visibleItemCount == totalItemCount) && !mLoading
                    && !mEndOfList && totalItemCount > 2) {
                loadNextPage(false);
            }
        }
    };

    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadNextPage(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sns_fragment, container, false);
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mList = (ListView) rootView.findViewById(R.id.listView);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        bus = EventBus.getDefault();
        // A view made again for the same fragment keeps the one registration.
        if (!bus.isRegistered(this)) {
            bus.register(this);
        }


        //默认布局
        mDefaultLayout = rootView.findViewById(R.id.default_layout);
        // filtList and filterTitle exist only after the filter popup has been built once, so
        // before that this does nothing; it selects the first filter and reloads only if another
        // filter is active.
        rootView.findViewById(R.id.tv_all_sns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filtList != null && filterTitle != null && mFilterUrls != null) {
                    int position = 0;
                    filtList.setSelection(position);
                    if (position != selectFilterIndex) {
                        selectFilterIndex = position;
                        filterTitle.setText(filters[position]);
                        setAppURL(mFilterUrls[position], 5);
                    }
                }
            }
        });
        mDefaultText = rootView.findViewById(R.id.tv_sns_no_posts);//无动态界面提示

        mDefaultPostSns = rootView.findViewById(R.id.tv_sns_post);
        mDefaultPostSns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent information = new Intent(getActivity(), SnsPostActivity.class);
                getActivity().startActivity(information);
            }
        });

        //添加头布局
        if (mHeadView != null) mList.addHeaderView(mHeadView);

        // Added after mHeadView, so the filter header sits below it.
        if (hasFilterHeader) initFilterHeaderView();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        activity = getActivity();
        app = (MyApp) activity.getApplicationContext();
        mAdapter = new SnsAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice);
    }

    private EventBus bus;

    /**
     * Refreshes on a new post only when the list is empty or its first row is visible; otherwise
     * the new post is not fetched here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(PostSnsEvent e) {
        if (mAdapter.isEmpty() || (mList.getFirstVisiblePosition() == 0)) {
            if (postSnsRefresh) loadNextPage(true);
        }
    }


    /**
     * true hides the no-results layout; false shows it with the app_search_null text.
     */
    public void notSearchData(boolean isData) {
        if (isData) {
            rootView.findViewById(R.id.default_search_layout).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.default_search_layout).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.tv_not_search_data)).setText(R.string.app_search_null);
        }
    }


    public void setHasFilterHeader(boolean hasFilterHeader) {
        this.hasFilterHeader = hasFilterHeader;
    }

    /**
     * Needs mList, so it runs from onCreateView; the popup itself is built on the first tap of the
     * filter control.
     */
    private void initFilterHeaderView() {
        View header = View.inflate(getActivity(), R.layout.header_sns_filter, null);
        filterTitle = (TextView) header.findViewById(R.id.sns_filter_title);
        View filterView = header.findViewById(R.id.sns_filter);

        /**
         * 动态过滤
         */
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mFilterWindow == null) initFilterWindow(filterTitle);

                if (!mFilterWindow.isShowing()) {
                    mFilterWindow.setFocusable(true);
                    mFilterWindow.showAsDropDown(view);
                } else {
                    mFilterWindow.dismiss();
                }
            }
        });
        mList.addHeaderView(header);
    }

    private PopupWindow mFilterWindow = null;
    /**
     * The popup has one row per filters entry and a row's position indexes this array, so it needs
     * at least as many entries as R.array.sns_list, in the same order.
     */
    private String[] mFilterUrls = new String[]{
            "/api2/as/timeline?", // 所有动态
            "/api2/as/timeline?feature=3", // 精选动态
            "/api2/as/attimeline?", //提到我的动态
            "/api2/as/pm?", // 我发布的动态
            "/api2/as/favorites?" // 我喜欢的动态
    };


    /**
     * 初始化过滤的popwindow
     */
    private void initFilterWindow(TextView filterResultTitle) {
        filters = getResources().getStringArray(R.array.sns_list);
        View popupList = View.inflate(getActivity(), R.layout.pop_sns, null);
        filtList = (ListView) popupList.findViewById(R.id.lv_list);
        // Integer math multiplies first, so a 1080 px wide screen gives 1080 * 3 / 5 = 648 px.
        mFilterWindow = new PopupWindow(popupList, DeviceUtil.getScreenWH(getActivity())[0] * 3 / 5, ViewGroup.LayoutParams.WRAP_CONTENT);

        // 需要设置一下此参数，点击外边可消失
        mFilterWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });
        // 设置点击窗口外边窗口消失
        mFilterWindow.setOutsideTouchable(true);

        mFilterWindow.setBackgroundDrawable(new BitmapDrawable());
        final BaseAdapter filterAdapter = new BaseAdapter() {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                View view = View.inflate(getActivity(), R.layout.sns_pop_item, null);
                TextView tv = (TextView) view.findViewById(R.id.text);
                tv.setText(filters[position]);

                ImageView img = (ImageView) view.findViewById(R.id.iv_selected);
                // The check mark shows only on the row of the active filter.
                img.setVisibility(selectFilterIndex == position ? View.VISIBLE : View.INVISIBLE);
                return view;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return filters.length;
            }
        };
        filtList.setAdapter(filterAdapter);
        filtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only a change of filter reloads, through setAppURL with type 5. The popup closes
                // and a SnsTodayLayoutEvent with the position is posted on every tap, even when
                // the filter is unchanged.
                filtList.setSelection(position);
                if (position != selectFilterIndex) {
                    selectFilterIndex = position;
                    filterResultTitle.setText(filters[position]);
                    setAppURL(mFilterUrls[position], 5);
                }
                mFilterWindow.dismiss();

                SnsTodayLayoutEvent e = new SnsTodayLayoutEvent();
                e.type = position;
                bus.post(e);
            }
        });

    }


    /**
     * resetData needs mList, so before onCreateView the reset is posted one second later on the
     * handler instead of running now.
     */
    public void setAppURL(String appURL, int appType) {
        this.mAppURL = appURL;
        this.mAppType = appType;
        if (mList == null) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    resetData();
                }
            }, 1000);

        } else {
            resetData();
        }
    }

    /**
     * app_id and sticky_to_type are always stored, but rows are redrawn only when the sticky flag
     * actually flips.
     */
    public void setSticky(boolean isSticky, String app_id,
                          int sticky_to_type) {
        this.app_id = app_id;
        this.sticky_to_type = sticky_to_type;
        if (isSticky && !this.isSticky) {
            this.isSticky = isSticky;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        } else if (!isSticky && this.isSticky) {
            this.isSticky = isSticky;
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

    }

    private JMStatus mDataStatus;
    private int requestNum = 0;

    /**
     * Refresh reloads the first page and replaces the list; otherwise the next page is appended.
     * Only refreshes bump requestNum, so a response to a request started before a newer refresh is
     * ignored, while page loads take the current number.
     */
    public void loadNextPage(final boolean isRefresh) {
        if (mAppURL.equalsIgnoreCase("") || (mEndOfList && (!isRefresh))) {
            return;
        }
        if (isRefresh && fRefresh != null) {
            fRefresh.refresh();
        }
        mLoading = true;
        if (isRefresh) {
            requestNum++;
        }
        // Captured per call and compared in onSuccessJson to tell a stale response from the
        // current one.
        final int mNum = requestNum;
        JWDataHelper jw = JWDataHelper.shareDataHelper();
        HttpUtil.HttpUtilListener helperListener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> obj) {
                // Stale responses are dropped without clearing mLoading or the spinner; the newer
                // request that won is expected to reset both. A fragment no longer attached to
                // its screen takes none.
                if (mNum == requestNum && isAdded()) {
                    udpateAdapter(isRefresh, obj);
                    // 刷新完成
                    mSwipeLayout.setRefreshing(false);
                    mLoading = false;
                }
            }

            @Override
            public void onFail() {
                Lg.e("SnsFragment/loadNextPage/onFail/load as list failed!");
                mSwipeLayout.setRefreshing(false);
                mLoading = false;
                if (defaultView != null && mAdapter.isEmpty()) {
                }
            }
        };
        // A refresh clears the end flag and restarts the search page count; a search refresh sends
        // only the "s" term, with no page fields.
        if (isRefresh) {
            mEndOfList = false;
            mSwipeLayout.setRefreshing(true);
            if (search != null) {
                notSearchData(true);
                searchPageon = 0;
                Hashtable<String, String> map = new Hashtable<>();
                map.put("s", search);
                jw.putJWData(mAppURL, map, null, helperListener);
            } else {
                jw.getJWData(getActivity(), mAppURL, helperListener);
            }

        } else {
            // Page loads add max_id from the last status's next_cursor; search pages use pageno
            // instead, so they keep the bare URL.
            String suffix_url = mAppURL;    // url
            if (mDataStatus != null && search == null) {
                suffix_url = jw.urlAppendingParam(mAppURL, "max_id", mDataStatus.next_cursor);
            }

            // The cache is keyed by the full URL with its cursor; a hit updates the list at once,
            // with no request and no spinner.
            Hashtable<String, Object> cache = jw.getJWDataCache(suffix_url);

            if (cache == null) {
                // With no network mLoading is left true, so onScroll starts no further page loads
                // until a later load succeeds or fails.
                if (!NetHelper.hasNetwork(getActivity())) {
                    mLoading = true;
                } else {
                    mSwipeLayout.setRefreshing(true);
                    if (search != null) {
                        Hashtable<String, String> map = new Hashtable<>();
                        map.put("s", search);
                        // The search page number is pre-incremented: the first page-load sends
                        // pageno=1, the next 2, and so on. Each refresh, and so each new search,
                        // starts it again.
                        map.put("pageno", "" + ++searchPageon);
                        map.put("pagesize", "20");
                        jw.putJWData(suffix_url, map, null, helperListener);
                    } else {
                        jw.getJWData(getActivity(), suffix_url, helperListener);
                    }
                }
            } else {
                udpateAdapter(isRefresh, cache);
                mLoading = false;
            }
        }
    }

    /**
     * Search page counter; reset to 0 by each refresh and pre-incremented for each search page
     * load.
     */
    private int searchPageon = 0;

    /**
     * The response carries its posts under "JMActiveStreams" and its paging status under
     * "JMStatus". mDataStatus is replaced on every page and supplies the cursor for the next one.
     */
    private void udpateAdapter(boolean isRefresh, Hashtable<String, Object> obj) {
        ArrayList<JMActiveStream> sns = (ArrayList<JMActiveStream>) obj
                .get("JMActiveStreams");
        mDataStatus = (JMStatus) obj.get("JMStatus");
        if (fRefresh != null && mDataStatus != null) {
            fRefresh.refresh(mDataStatus);
        }
        if (isSearch) {
            String s1 = getResources().getString(R.string.app_search_sns1);
            String s2 = getResources().getString(R.string.app_search_sns2);
            String s3 = getResources().getString(R.string.app_search_sns3);
            // Builds s1 + " " + total + " " + s2 + search + s3; the span colors just the number:
            // with a 3-char s1 and total 42 it covers characters 4 to 6.
            SpannableString msp = new SpannableString(s1 + " "
                    + mDataStatus.total_num + " " + s2 + search + s3);
            msp.setSpan(new ForegroundColorSpan(Color.RED), s1.length() + 1,
                    s1.length() + 1 + ("" + mDataStatus.total_num).length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (searchNumber != null) {
                searchNumber.setHeight(dip2px(50));
                searchNumber.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                searchNumber.setText(msp);
                searchNumber.setVisibility(View.VISIBLE);
            }
            if (mDataStatus.total_num == 0) {
                notSearchData(false);
            } else {
                notSearchData(true);
            }

        }
        // A refresh replaces the list; a page load appends to it.
        if (isRefresh) {
            mAdapter.clear();
        }
        if (sns != null && sns.size() > 0) {
            mAdapter.addAll(sns);
            mAdapter.notifyDataSetChanged();
        } else {
            // The empty view is inflated into rootView once, at the first empty non-search result.
            if (!isSearch && isShowEmptyView && defaultView == null)
                setEmptyView(R.layout.default_sns);
            mAdapter.notifyDataSetChanged();
        }
        // No status, or a null or empty next_cursor, marks the end, and page loads stop until the
        // next refresh.
        if (mDataStatus == null) {
            mEndOfList = true;
        } else {
            if (mDataStatus.next_cursor == null
                    || mDataStatus.next_cursor
                    .equalsIgnoreCase("")) {
                mEndOfList = true;
            }
        }
        // Default views change only on a refresh with the filter header. Under the first filter an
        // empty result shows the no-posts text and the post button; under any other filter it
        // shows default_layout, whose tv_all_sns button returns to the first filter. Every other
        // case hides all three.
        if (mDataStatus != null && hasFilterHeader && isRefresh) {
            if (selectFilterIndex == 0) {
                mDefaultLayout.setVisibility(View.GONE);
                if (mDataStatus.total_num == 0) {
                    mDefaultText.setVisibility(View.VISIBLE);
                    mDefaultPostSns.setVisibility(View.VISIBLE);
                } else {
                    mDefaultText.setVisibility(View.GONE);
                    mDefaultPostSns.setVisibility(View.GONE);
                }
            } else {
                mDefaultText.setVisibility(View.GONE);
                mDefaultPostSns.setVisibility(View.GONE);
                if (mDataStatus.total_num == 0) {
                    mDefaultLayout.setVisibility(View.VISIBLE);
                } else {
                    mDefaultLayout.setVisibility(View.GONE);
                }
            }
        } else {
            mDefaultText.setVisibility(View.GONE);
            mDefaultPostSns.setVisibility(View.GONE);
            mDefaultLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Every row is an SNSItemView of one view type.
     */
    public class SnsAdapter extends ArrayAdapter<JMActiveStream> {

        public SnsAdapter(Context context, int resource) {
            super(context, resource);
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            JMActiveStream item = getItem(position);
            SNSItemView view = null;
            // Rows collapsed by the delete animation are GONE or nearly zero in height, so they
            // are not reused and a new SNSItemView is built in their place.
            if (convertView != null && convertView.getHeight() >= 10 && convertView.getVisibility() != View.GONE) {
                view = (SNSItemView) convertView;
            } else {
                final SNSItemView itemView = new SNSItemView(getActivity(), false);
                view = itemView;
                // The listener is bound once to the row built here; a reused row keeps the
                // listener from when it was built.
                view.setItemListener(new SNSItemView.SnsItemListener() {
                    @Override
                    public void onDelete(JMActiveStream item) {
                        // Collapses the row over 200 ms, then removes the deleted item from the
                        // adapter and keeps the row GONE.
                        animHideShowView(itemView, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                                mAdapter.remove(item);
                                mAdapter.notifyDataSetChanged();
                                itemView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        }, 0, false, 200);
                    }

                    @Override
                    public void onClick(JMActiveStream item) {
                        // As the list's item click does, so a post deleted there leaves the list.
                        detailItem = item;
                        detailView = itemView;
                        Intent intent = new Intent(getActivity(), SnsDetailActivity.class);
                        intent.putExtra("SnsItem", item);
                        startActivityForResult(intent, SNS_DETAIL);
                        getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
            }
            // Bound again on every call, so a reused row shows the current item and sticky
            // settings.
            view.setSnsItem(item, mAppType, isSticky,
                    app_id, sticky_to_type);
            view.setRefreshCallBack(callBack);

            if (isGroup) {
                view.goneView();
            }

            return view;
        }
    }

    /**
     * Rows use this callback to ask for a full refresh of the list.
     */
    SNSItemView.RefreshCallBack callBack = new SNSItemView.RefreshCallBack() {
        @Override
        public void refresh() {
            loadNextPage(true);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On a RESULT_OK reply from the detail screen, the opened row collapses over 1300 ms and
        // then detailItem is removed.
        if (requestCode == SNS_DETAIL && resultCode == Activity.RESULT_OK) {
            animHideShowView(detailView, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mAdapter.remove(detailItem);
                    mAdapter.notifyDataSetChanged();
                    detailView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            }, 0, false, 1300);
        }
    }

    /**
     * Animates a view's layout height between 0 and its height: measureHeight 0 means the current
     * measured height. Hiding a 200 px view, at interpolated time 0.25 the height is 200 - 50 =
     * 150. At time 1 only the visibility is set, so the view keeps the last height set in an
     * earlier frame. Does nothing for a null view.
     */
    public static void animHideShowView(final View v, Animation.AnimationListener al, int measureHeight, final boolean show, int ainmTime) {
        if (v == null) return;
        final int heightMeasure = measureHeight == 0 ? v.getMeasuredHeight() : measureHeight;
        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(show ? View.VISIBLE : View.GONE);
                } else {
                    int height = 0;
                    if (show) {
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
            anim.setAnimationListener(al);
        }
        anim.setDuration(ainmTime); // in ms
        v.startAnimation(anim);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This pairs with the registration in onCreateView, made once however often the view is
        // created again.
        bus.unregister(this);
    }

    /**
     * Request code shared by both ways of opening a post and checked in onActivityResult.
     */
    public static final int SNS_DETAIL = 2;
}
