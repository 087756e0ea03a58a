/*
 * Shows one mail folder as a swipeable list grouped by date, and lets the user select, delete,
 * star, snooze, mark done or move mails, sending each action to an /api2/mail endpoint through
 * JWDataHelper. Fetched JMmail objects go into the static mails list. listAddTag sorts them into
 * today, last three days, this week, this month and earlier, then rebuilds newMailsList with a
 * header item before each non-empty group, and SlideAdapter renders that list. The folder type and
 * optional category come from the launching Intent and steer URLs, menus and row icons. Lists,
 * selection, adapter, menu items and touchItem are static so that the static helpers, ViewHolder
 * and CallBack can reach them, and onDestroy empties the lists.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMMailbox;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.data.JMmailcategory;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil.HttpUtilListener;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.yochat.TimePickerActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

/**
 * The implemented onItemClick and onClick are empty; clicks on rows are handled by the listeners
 * that initView installs, and onSlide is the callback that lets only one SlideView row stay swiped
 * open at a time.
 */
public class MailListActivity extends BaseActionBarActivity implements OnItemClickListener, View.OnClickListener, SlideView.OnSlideListener {

    private static final String TAG = "MainActivity";
    private ListViewCompat mListView;
    /**
     * The single adapter, created in initView and read by the static helpers; after any change to
     * mails they must call listAddTag before notifyDataSetChanged, or the visible rows will not
     * match.
     */
    public static SlideAdapter adapter;
    private SlideView mLastSlideViewWithStatusOn;
    /**
     * The current instance, set in onCreate. Static methods such as listAddTag and changeToolBar
     * use it for resources and titles, and listAddTag does nothing while it is null.
     */
    private static MailListActivity activity;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * When this is true at onResume, a page-0 reload runs once and the flag goes back to false.
     */
    public static boolean resumeRefresh = false;
    /**
     * Filled by the boxinfo response in showTagView; its mailtags array supplies the rows of the
     * move-to list and the names in the move confirmation.
     */
    public static JMMailbox box;

    /**
     * Flat list of the mail rows of the folder in server order. It is the source that listAddTag
     * regroups, and every delete, move or snooze removes items here first.
     */
    public static ArrayList<MessageItem> mails = new ArrayList<MailListActivity.MessageItem>();
    /**
     * Rows the user has ticked by flipping the avatar. While it is not empty, the toolbar switches
     * to selection mode, row taps do not open mails, and the menu actions apply to all items in
     * it.
     */
    public static ArrayList<MessageItem> selectMails = new ArrayList<MailListActivity.MessageItem>();
    private static JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * Badge colours for senders without an avatar. There are 27 entries: indexes 0 to 25 are
     * picked by the first letter A to Z of the sender name, and index 26 by any other first
     * character.
     */
    public static int[] colors = {0xff3ab9f0, 0xfffea700, 0xffff502b, 0xffff1f5e, 0xff9a59b5, 0xff27ae61, 0xff3598db, 0xffff462a, 0xff70d4d4,
            0xfff1c40f, 0xff00cf78, 0xfff16c97, 0xffd7b0e5, 0xffb6b936, 0xfffa836b, 0xfffdc79b, 0xff5d96b1, 0xffb8d97e, 0xff6c5630,
            0xffad474f, 0xff40764f, 0xff5f7890, 0xffa16c2e, 0xffaab2bd, 0xffed5566, 0xff5d9cec, 0xff4c8ce4
    };  //用于分配背景色

    private TextView nviewMsg;
    /**
     * The icon of the action_one menu item as inflated. changeToolBar puts it back when selection
     * mode ends.
     */
    public static Drawable icon;// 初始 icon
    /**
     * Toolbar items captured in onCreateOptionsMenu. oneMenu, left and right exist only for menus
     * other than types 2, 3 and 4, and deleteMenu exists only for those three types.
     */
    public static MenuItem oneMenu, left, right, deleteMenu;

    public int mScrollState;
    /**
     * Day-precision format. Comparing formatted strings gives the same-day and same-month tests in
     * listAddTag, and getView also uses it for the row date.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * today is this format applied to the current date, and tMonth is its first seven characters
     * (yyyy-MM), compared with each mail's month in listAddTag.
     */
    public static String today;
    /**
     * Milliseconds in one day: 1000 × 60 × 60 × 24 = 86,400,000.
     */
    public static long oneDay = 1000 * 60 * 60 * 24;
    private static String tMonth;
    public static Toolbar toolbar;
    private static int parseColor = 0;
    public static SearchView searchView;
    /**
     * Per-group buckets refilled by listAddTag. titleClickListener reads them to act on a whole
     * group, choosing the bucket by the header id 1 to 5.
     */
    private static ArrayList<MessageItem> todayList = new ArrayList<MessageItem>();
    private static ArrayList<MessageItem> threeList = new ArrayList<MessageItem>();
    private static ArrayList<MessageItem> weekList = new ArrayList<MessageItem>();
    private static ArrayList<MessageItem> monthList = new ArrayList<MessageItem>();
    private static ArrayList<MessageItem> atherList = new ArrayList<MessageItem>();
    /**
     * The list the adapter actually shows: group header items, whose mail is null, each followed
     * by that group's mails. Row positions from the ListView index into this list, not into mails.
     */
    private static ArrayList<MessageItem> newMailsList = new ArrayList<MessageItem>();

    public static ViewGroup previewLayout;  //邮件标签 选择层
    public static ViewGroup mRootView;  //邮件标签 设置移动标签的布局
    public static boolean isShowTagView = false;  // 用于判断是否显示  邮件标签 选择页面
    private static String activityTitle;  //标题
    /**
     * The folder shown. The in-code notes mark 2 sent, 3 drafts, 4 starred, 5 trash, 7 later and 8
     * done, and 1 is treated as the inbox in showTagView. The empty-view lookup in onCreate needs
     * it to be within 1 to 8.
     */
    public static int type; // activit 页面显示类型
    private static String category;  //分类id ，（用户邮箱设计部分 传递分类id）

    /**
     * Midnight at the start of today, in epoch milliseconds. It is the anchor for the three-day
     * and week windows.
     */
    private static long longToday;
    /**
     * Day of the week with Monday = 1 through Sunday = 7, converted from Calendar's Sunday = 1
     * numbering in onCreate.
     */
    public static int week;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_listview_delete_main);
        // The new-mail button opens the compose screen with the same fade used by the other
        // transitions in this class.
        SendEmailActivity.getEmailQm();
        NetHelper.checkNetwork(this, true);
        findViewById(R.id.iv_postemail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MailListActivity.this, SendEmailActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

            }
        });

        // Must be set before initView and loadCache, because the static helpers they reach test or
        // use this reference.
        activity = this;

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        // Touches on the swipe container are also fed to the list, so its own gesture tracking
        // sees them. Returning false leaves the SwipeRefreshLayout handling the same event as
        // usual.
        mSwipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mListView.onTouchEvent(event);
                return false;
            }
        });

        activityTitle = getIntent().getStringExtra("title");
        // A missing "type" extra means 1. category stays null for plain folders, and a non-null
        // category turns on the tag colour, the hidden files item and the move option.
        type = getIntent().getIntExtra("type", 1);
        category = getIntent().getStringExtra("category");
        String tagColor = getIntent().getStringExtra("color");

        initView();
        // The colour extra is a hex string without the leading #, so one is prefixed before
        // Color.parseColor. For example "ff502b" becomes "#ff502b".
        if (tagColor != null) {
            String ss = "#" + tagColor;
            parseColor = Color.parseColor(ss);
        }

        // Each segment ends with "&" so that paging parameters can be appended directly. For
        // example, type 1 with no category gives "/api2/mail/all?type=1&", and a first page is
        // then "/api2/mail/all?type=1&pagesize=200&sort=updated_at&pageno=0".
        mAppURL += "type=" + type + "&";
        if (category != null) {
            mAppURL += "category=" + category + "&";
        }
        nviewMsg = (TextView) findViewById(R.id.tv_null_msg);
        // The empty-state image is picked from an eight-entry array by type - 1, so type 1 uses
        // the first entry; types 5 and 6 share the trash image.
        nviewMsg.setCompoundDrawablesWithIntrinsicBounds(0, new int[]{R.drawable.null_inbox, R.drawable.null_sent, R.drawable.null_drafts,
                R.drawable.null_starred, R.drawable.null_trash, R.drawable.null_trash, R.drawable.null_snoozed, R.drawable.null_done}[type - 1], 0, 0);

        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        // The tag colour replaces the toolbar colour only inside a category view; parseColor stays
        // 0 when no colour extra was given.
        if (parseColor != 0 && category != null) {
            toolbar.setBackgroundColor(parseColor);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(activityTitle);

        // Date anchors are computed once per onCreate, so a screen left open past midnight keeps
        // grouping against the day it was opened.
        today = formatter.format(new Date());
        tMonth = today.substring(0, 7);

        try {
            // Parsing the formatted day back drops the time of day, so longToday is today's
            // midnight rather than the current instant.
            Date date = formatter.parse(today);
            longToday = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Calendar rightNow = Calendar.getInstance();
        // Calendar gives Sunday = 1 through Saturday = 7. Subtracting 1 gives Monday = 1 through
        // Saturday = 6 and Sunday = 0, which the next line turns into 7.
        week = rightNow.get(Calendar.DAY_OF_WEEK) - 1;
        if (week == 0) week = 7;

        // The cached page 0 is shown first, off the UI thread. Message 1 then runs at once and
        // message 0 after 30 ms; both reload page 0 from the network, and only message 1 also
        // starts the inbox sync.
        loadCache();
        handler.sendEmptyMessageDelayed(0, 30);
        handler.sendEmptyMessage(1);
    }

    /**
     * 同步收件箱 邮件
     * 根据 数量，同步多封
     *
     * @param x
     */
    public void synchronize(final int x) {
        // x == 0 is where the recursive sync ends: the mails prepended so far are regrouped and
        // the spinner stops.
        if (x == 0) {
            listAddTag();
            adapter.notifyDataSetChanged();
            if (mSwipeLayout != null) {
                mSwipeLayout.setRefreshing(false);
            }
        } else {
            // -1 asks only how many mails are waiting, and only this entry shows the spinner.
            // Positive x fetches one synced mail per call.
            if (x == -1 && mSwipeLayout != null) {
                mSwipeLayout.setRefreshing(true);
            }
            String url = "/api2/mail/syncmailnums?";
            if (x > 0) {
                url = "/api2/mail/sync?";
            }

            helper.getJWData(this, url, new HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    if (!destroy) {
                        // The count arrives as a string under "JMMailsyncnums". An empty or
                        // missing value is ignored, and a count of zero or less stops the spinner;
                        // a positive count is not acted on in this callback.
                        if (x == -1) {
                            String s = (String) data.get("JMMailsyncnums");
                            if (s != null && !s.trim().isEmpty()) {
                                try {
                                    int cnums = Integer.parseInt(s);
                                    if (cnums <= 0 && mSwipeLayout != null) {
                                        mSwipeLayout.setRefreshing(false);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // A count that is not a number is treated as a failed sync,
                                    // and the dialog offers to open MailAllocation.
                                    new AlertDialogPro.Builder(MailListActivity.this)
                                            .setTitle(R.string.mail_failed_sync)
                                            .setMessage(R.string.mail_sailed_sync_message)
                                            .setPositiveButton(R.string.email_configure, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(MailListActivity.this, MailAllocation.class);
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                                                }
                                            }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                                }
                            }
                        } else if (x > 0) {
                            // Each synced mail is inserted at index 0, then the next call asks for
                            // one more. For example, synchronize(3) makes up to three requests and
                            // ends in synchronize(0), which regroups; the mail fetched last ends
                            // up first in mails.
                            JMmail mail = (JMmail) data.get("JMmail");
                            if (mail != null) {
                                MessageItem item = new MessageItem();
                                item.mail = mail;
                                mails.add(0, item);
                                synchronize(x - 1);
                            } else {
                                listAddTag();
                                adapter.notifyDataSetChanged();
                                if (mSwipeLayout != null) {
                                    mSwipeLayout.setRefreshing(false);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFail() {
                    super.onFail();
                    if (mSwipeLayout != null) {
                        mSwipeLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh flag is consumed here, and the adapter is redrawn on every resume so that
        // changes made on other screens to shared JMmail objects, such as the unread or star
        // state, show up.
        if (resumeRefresh) {
            resumeRefresh = false;
            loadNextPage(true);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Pull-to-refresh reloads page 0 and drops any selection, so the toolbar returns to its normal
     * state.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadNextPage(true);
            selectMails.clear();
            changeToolBar();
        }
    };

    OnScrollListener onScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only the scroll state is recorded; onScroll does nothing, and paging is started from
            // getView instead.
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };


    /**
     * isLoading blocks a second page request while one is in flight, and isListEnd stops paging
     * after an empty page or a search. getView checks both before calling loadNextPage(false).
     */
    private boolean isLoading = false;
    private boolean isListEnd = false;
    /**
     * Base query for the folder; onCreate appends type and category once, and every page URL is
     * built from it.
     */
    private String mAppURL = "/api2/mail/all?";
    /**
     * Status of the last response. Its pageno decides the next page, and its md5 is compared to
     * skip redraws when page 0 is unchanged.
     */
    private JMStatus mDataStatus;

    public void loadNextPage(boolean isRefresh) {
        loadNextPage(isRefresh, null, false);
    }

    public void loadNextPage(boolean isRefresh, String search) {
        loadNextPage(isRefresh, search, false);
    }

    /**
     * isRefresh reloads page 0 and resets the end-of-list flag. Otherwise, the page after the last
     * received JMStatus is requested. A non-empty search replaces the listing with a search
     * request and returns, marking the list as ended so that no plain page follows the results.
     */
    public void loadNextPage(final boolean isRefresh, String search, boolean loadCache) {
        // The flag is cleared in udpateAdapter or onFail; on a search with no network it may stay
        // set until a later response arrives.
        isLoading = true;
        final JWDataHelper helper = JWDataHelper.shareDataHelper();
        HttpUtilListener listener = new HttpUtilListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                // Results that arrive after onDestroy are dropped. The empty view is attached only
                // after the first response, so the empty image does not flash before anything has
                // loaded.
                if (!destroy) {
                    if (mSwipeLayout != null) {
                        mSwipeLayout.setRefreshing(false);
                    }
                    udpateAdapter(isRefresh, data);
                    if (mListView.getEmptyView() == null) {
                        mListView.setEmptyView(nviewMsg);
                    }
                }
            }

            @Override
            public void onFail() {
                // Unlike onSuccessJson, this runs without the destroy check and always clears
                // isLoading so that paging can be retried.
                mSwipeLayout.setRefreshing(false);
                isLoading = false;
            }
        };
        String url = null;
        if (isRefresh) {
            if (mSwipeLayout != null) {
                mSwipeLayout.setRefreshing(true);
            }
            // Refresh always asks for page 0 with 200 items sorted by updated_at, for example
            // "...type=1&pagesize=200&sort=updated_at&pageno=0".
            url = mAppURL;
            url += "pagesize=200&sort=updated_at&pageno=0";

            if (search != null && !search.equals("")) {
                try {
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    if (search != null) params.put("searchstr", search);
                    // The search is sent to the plain base URL with searchstr as a parameter, and
                    // the response goes through the same listener, so the results replace the list
                    // like a page-0 refresh.
                    helper.putJWData(mAppURL, params, null, listener);
                    isListEnd = true;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // With loadCache, the cached page 0 is drawn at once and then replaced by the network
            // response. The search box uses this when its text is cleared.
            if (loadCache) {
                Hashtable<String, Object> data = helper.getJWDataCache(url);
                if (data != null) {
                    udpateAdapter(isRefresh, data);
                }
                helper.getJWData(this, url, listener);
            } else {
                helper.getJWData(this, url, listener);
            }
            // A new page 0 means the list can grow again, so paging is re-enabled.
            isListEnd = false;
        } else {
            // Without an earlier status the request goes to the base URL with no paging
            // parameters. Otherwise it asks for the page after the last one, for example pageno 2
            // becomes pageno=3.
            if (mDataStatus == null) {
                url = mAppURL;
            } else {
                url = mAppURL;
                url += "pagesize=200&sort=updated_at&pageno=" + (mDataStatus.pageno + 1);
            }
            // Paging only runs with a network connection.
            if (NetHelper.checkNetwork(this, true)) {
                if (mSwipeLayout != null) {
                    mSwipeLayout.setRefreshing(true);
                }
                // Paging uses getMD5JWData instead of getJWData, and unlike the refresh path it
                // first checks the network, releasing isLoading when offline.
                helper.getMD5JWData(url, listener);
            } else {
                isLoading = false;
            }
        }
    }

    /**
     * 加载缓存数据
     */
    public void loadCache() {
        // The cache read runs on a worker thread and only the adapter update is posted back,
        // because udpateAdapter and listAddTag touch views and the shared lists.
        new Thread() {
            public void run() {
                super.run();
                String url = mAppURL + "pagesize=200&sort=updated_at&pageno=0";
                final Hashtable<String, Object> data = helper.getJWDataCache(url);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            udpateAdapter(true, data);
                        }
                    };
                });
            };
        }.start();
    }

    /**
     * 邮件分类 添加 标签
     */
    public static void listAddTag() {
        // Nothing happens while no activity instance is set, for example before the first
        // onCreate.
        if (activity != null) {
            // The loop runs over a snapshot of mails; the group lists and newMailsList are cleared
            // here and refilled by addTag, so no header from an earlier run remains.
            List<MailListActivity.MessageItem> mlist = new ArrayList<MessageItem>();
            mlist.addAll(mails);
            todayList.clear();
            threeList.clear();
            weekList.clear();
            monthList.clear();
            atherList.clear();
            newMailsList.clear();

            for (MailListActivity.MessageItem item : mlist) {
                final JMmail mail = item.mail;
                // updated_at is in seconds; multiplying by 1000L gives milliseconds as a long,
                // which keeps the product from overflowing int.
                long cTime = mail.updated_at * 1000L;
                String time = formatter.format(new Date(cTime));
                String s = mail.content;
                // The row preview in mail.text is rebuilt each time: the HTML is turned into text
                // and cut to at most 50 characters.
                s = MailActivity.getTextFromHtml(s);
                if (s.length() > 50) {
                    mail.text = s.substring(0, 50);
                } else {
                    mail.text = s;
                }

                // Same calendar day as today, compared as formatted strings.
                if (time.equals(today)) {
                    todayList.add(item);
                    continue;
                }

                // Anything after midnight two days ago, which means yesterday and the day before.
                // With today's midnight T, a mail at T − 1.5 days lands here, while one at T − 2.5
                // days falls through.
                if (cTime > longToday - (oneDay * 2)) {    // 最近3天
                    threeList.add(item);
                    continue;
                }

                // The week group is only used from Thursday (4) on. From Monday to Wednesday the
                // three-day window already reaches back to Monday midnight, so a separate week
                // group would always be empty.
                if (week > 3) {
                    // start is this Monday's midnight. For example, on Friday (week = 5) start = T
                    // − 4 days, so a mail from Monday afternoon goes to weekList.
                    long start = longToday - (oneDay * (week - 1));
                    if(cTime > start){
                        weekList.add(item);
                        continue;
                    }else{
                        if (tMonth.equals(time.substring(0, 7))) {
                            monthList.add(item);
                            continue;
                        } else {
                            atherList.add(item);
                            continue;
                        }
                    }
                }
                //本月
                if (tMonth.equals(time.substring(0, 7))) {
                    // Older mails fall into this month when their yyyy-MM prefix matches tMonth,
                    // and into the earlier group otherwise.
                    monthList.add(item);
                    continue;
                } else {
                    atherList.add(item);
                    continue;
                }
            }

            // Headers are added in fixed order with ids 1 to 5; those ids are what
            // titleClickListener switches on to pick the group to act on.
            Resources re = activity.getResources();
            addTag(todayList, re.getString(R.string.mail_group_today), 1);
            addTag(threeList, re.getString(R.string.mail_group_last3days), 2);
            addTag(weekList, re.getString(R.string.mail_group_thisweek), 3);
            addTag(monthList, re.getString(R.string.mail_group_thismonth), 4);
            addTag(atherList, re.getString(R.string.mail_group_earlier), 5);
        }
    }

    /**
     * 添加邮件分类标签
     *
     * @param list  分类 集合
     * @param title 标签标题
     */
    public static void addTag(List<MessageItem> list, String title, int id) {
        // Empty groups get no header. A header is a MessageItem with a null mail, which is how the
        // adapter and the click listeners tell it apart from a mail row.
        if (list != null && list.size() > 0) {
            MessageItem item = new MessageItem();
            item.title = title;
            item.id = id;
            newMailsList.add(item);
            newMailsList.addAll(list);
        }
    }

    /**
     * Digest of the last page-0 status applied; it starts empty, so the first page-0 response is
     * never skipped.
     */
    public String md5 = "";
    @SuppressWarnings("unchecked")
    public void udpateAdapter(final boolean isRefresh, Hashtable<String, Object> data) {
        // isLoading is cleared whether or not a status came back. A response without JMStatus
        // changes nothing else.
        if (!destroy && activity != null) {
            isLoading = false;
            mDataStatus = (JMStatus) data.get("JMStatus");
            if (mDataStatus != null) {
                final ArrayList<JMmail> mailList = (ArrayList<JMmail>) data.get("JMmails");
                if (isRefresh) {
                    // A page 0 with the same digest and no mails means nothing changed, so the
                    // list is left as it is.
                    if (md5.equals(mDataStatus.md5) && (mailList == null || mailList.size() == 0)) {
                        return;
                    }
                    // An empty page 0 removes the cached copy, so loadCache will not show stale
                    // mails next time.
                    if (mailList == null || mailList.size() == 0) {
                        String url = mAppURL + "pagesize=200&sort=updated_at&pageno=0";
                        helper.removeCacheItem(url);
                    }
                    // The list is cleared and regrouped at once. The new mails are filled in
                    // afterwards, once the worker thread has stripped their tags.
                    mails.clear();

                    // The mails were just cleared, so this regroup empties the visible list; the
                    // new rows are filled in when the worker thread posts back.
                    listAddTag();
                    adapter.notifyDataSetChanged();

                    md5 = mDataStatus.md5;
                }
                // Each JMmail's content is rewritten on the worker thread, and the lists are
                // changed only inside runOnUiThread.
                if (mailList != null && mailList.size() > 0) {
                    // Tag stripping runs off the UI thread. The list and its groups change on it.
                    new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            for (int i = 0; i < mailList.size(); i++) {
                                mailList.get(i).content = MailActivity.removeTag(mailList.get(i).content);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                            // A refresh clears mails again on the UI thread before filling it,
                            // because other updates may have added rows since the first clear. A
                            // later page is appended after the existing rows.
                            if (isRefresh) {
                                mails.clear();
                                for (JMmail m : mailList) {
                                    MessageItem item = new MessageItem();
                                    item.mail = m;
                                    mails.add(item);
                                }
                            } else {
                                for (JMmail m : mailList) {
                                    MessageItem item = new MessageItem();
                                    item.mail = m;
                                    mails.add(item);
                                }
                            }
                            listAddTag();
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }.start();
                } else {
                    // A page with no mails marks the end of the list, so getView stops asking for
                    // more.
                    isListEnd = true;
                }
            }
        }
    }

    public void initView() {
        // Installs the row listeners on the list. Positions they receive index newMailsList
        // directly, because this list has no header views.
        mListView = (ListViewCompat) findViewById(R.id.list);
        adapter = new SlideAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while a row is being swiped. Header rows (null mail) and taps
                // during selection mode do nothing.
                if (!SlideView.isScroll) {
                    MessageItem messageItem = newMailsList.get(position);
                    if (messageItem.mail != null && selectMails.size() == 0) {
                        // A thread of more than one mail opens the secondary list and remembers
                        // touchItem, so that later actions from that screen can refer back to this
                        // row.
                        if (messageItem.mail.emails_num > 1) {
                            touchItem = messageItem;
                            Intent intent = new Intent(getApplicationContext(), MailListSecondaryActivity.class);
                            intent.putExtra("JMmail", messageItem.mail);
                            intent.putExtra("isSecond", true);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        } else if (type == 3) {
                            Intent inten = new Intent(getApplicationContext(), SendEmailActivity.class);
                            inten.putExtra("DraftMail", messageItem.mail);
                            startActivity(inten);
                        } else {
                            touchItem = messageItem;
                            Intent intent = new Intent(getApplicationContext(), MailActivity.class);
                            intent.putExtra("JMmail", messageItem.mail);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

                            // Read state is sent without a toast, and unread_num is zeroed locally
                            // at once so the unread dot disappears before the server replies.
                            readAll(touchItem.mail, false);
                            messageItem.mail.unread_num = 0;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
        mListView.setOnScrollListener(onScrollListener);
        // In trash there is no long-press selection; elsewhere a long press on a mail row acts
        // like tapping its avatar, toggling it in selectMails with the flip animation.
        if (type != 5) {
            mListView.setOnItemLongClickListener(new OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    MessageItem item = newMailsList.get(position);
                    if (item.mail != null && !SlideView.isScroll) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        if (holder != null)
                            holder.headImageClick();
                    }
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void setListener() {
    }

    public void readAll(JMmail mail) {
        readAll(mail, true);
    }

    /**
     * 标记邮件为已读
     *
     * @param mail
     */
    public void readAll(JMmail mail, boolean showToast) {
        // Only unread mails are sent. The id is wrapped as a one-element JSON array, for example
        // im_id=["42"].
        if (mail.unread_num > 0) {
            String url = "/api2/mail/readall?im_id=[\"" + mail.im_id + "\"]";
            helper.getJWData(this, url, new HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                }

                @Override
                public void onFail() {
                    super.onFail();
                }
            });
            // Local state is updated without waiting for the response, so a failed request still
            // shows the mail as read.
            mail.unread_num = 0;
            adapter.notifyDataSetChanged();

            if (showToast) Toast.makeText(getApplicationContext(), R.string.mail_asread_success, Toast.LENGTH_SHORT).show();
        }
    }

    public static void changeToolBar() {
        // The trash folder keeps its toolbar unchanged. Types 2, 3 and 4 only toggle deleteMenu,
        // so this must not run before onCreateOptionsMenu has set it.
        if (type != 5) {
            if (type == 2 || type == 3 || type == 4) { //已发送、草稿箱、收藏
                if (selectMails.size() == 0) {
                    activity.setTitle(activityTitle);
                    if (toolbar != null) {
                        toolbar.setTitleTextColor(0xffffffff);
                        toolbar.setBackgroundColor(0xffd94334);
                    }
                    deleteMenu.setVisible(false);
                } else {
                    // Title shows the count, for example two ticked rows give "Selected(2)"; the
                    // grey toolbar marks selection mode.
                    if (activity != null) activity.setTitle("Selected(" + selectMails.size() + ")");
                    if (toolbar != null) {
                        toolbar.setBackgroundColor(0xfff7f7f7);
                        toolbar.setTitleTextColor(0xff494949);
                    }
                    deleteMenu.setVisible(true);
                }
            } else {
                // With no selection, left and right go back to search and files and oneMenu is
                // hidden with its original icon; the done folder (8) shows left again after
                // selection mode hid it.
                if (selectMails.size() == 0) {
                    if (left != null && right != null) {
                        left.setTitle(R.string.action_search);
                        right.setTitle(R.string.mail_joymail_files);
                    }

                    activity.setTitle(activityTitle);
                    if (left != null && right != null) {
                        if (left != null && right != null) {
                            oneMenu.setVisible(false);
                            oneMenu.setIcon(icon);
                            left.setIcon(R.drawable.abc_ic_search_api_mtrl_alpha);
                            right.setIcon(R.drawable.mail_file_icon);
                            if (type == 8) {   //已处理页面
                                left.setVisible(true);
                            }
                        }
                    }

                    if (toolbar != null) {
                        toolbar.setBackgroundColor(0xffd94334);
                        toolbar.setTitleTextColor(0xffffffff);
                        activity.setTitle(activityTitle);
                        toolbar.setBackgroundColor(0xffd94334);
                        // In a category view the tag colour wins over the default red, and the
                        // files action stays hidden as in onCreateOptionsMenu.
                        if (category != null) {
                            toolbar.setBackgroundColor(parseColor);
                            right.setVisible(false);
                        }
                    }
                    MenuItemCompat.collapseActionView(left);
                } else {
                    // In selection mode the same three items act on the selection: left marks
                    // done, oneMenu deletes and right opens the more menu. Removing left's action
                    // view keeps the search field from showing.
                    left.setTitle(R.string.mail_done_count);
                    right.setTitle(R.string.chat_more);
                    MenuItemCompat.collapseActionView(left);

                    String s = activity.getResources().getString(R.string.mail_selected);
                    s = String.format(s, selectMails.size());
                    if (activity != null) activity.setTitle(s);
                    left.setActionView(null);
                    if (left != null && right != null) {
                        oneMenu.setVisible(true);
                        left.setIcon(R.drawable.maillist_processed_gray);
                        oneMenu.setIcon(R.drawable.mail_delete_icon);
                        right.setIcon(R.drawable.mail_more_icon);
                        if (type == 8) {
                            left.setVisible(false);
                        }
                    }
                    if (toolbar != null) {
                        toolbar.setBackgroundColor(0xfff7f7f7);
                        toolbar.setTitleTextColor(0xff494949);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    public static MessageItem touchItem;
    public static int touchPosition = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret = true;
        // action_delete (types 2 to 4) and action_one (other types) share the delete path.
        switch (item.getItemId()) {
            case R.id.action_delete:
            case R.id.action_one:
                if (selectMails.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (MessageItem message : selectMails) {
                        final JMmail mm = message.mail;
                        // Drafts are identified by id and other mails by im_id. The loop appends
                        // each id as "id", and the trailing comma is then removed, so two selected
                        // mails give ["1","2"].
                        if (type == 3) {//草稿箱
                            sb.append("\"" + mm.id + "\",");
                        } else {
                            sb.append("\"" + mm.im_id + "\",");
                        }
                        // Rows are removed locally and the toolbar reset before the request is
                        // sent, so the list updates at once whatever the server answers.
                        mails.remove(message);
                    }
                    sb = sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");
                    selectMails.clear();
                    changeToolBar();
                    listAddTag();
                    adapter.notifyDataSetChanged();
                    removeMail(activity, sb.toString(), false);
                }
                break;
            case R.id.action_tow:
                // With a selection, left marks the selected mails done (complete with type=0).
                // Without one, the same item opens the search view.
                if (selectMails.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (MessageItem message : selectMails) {
                        final JMmail mm = message.mail;
                        sb.append("\"" + mm.im_id + "\",");
                        mails.remove(message);
                    }
                    sb = sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");
                    selectMails.clear();
                    changeToolBar();
                    listAddTag();
                    adapter.notifyDataSetChanged();

                    String url = "/api2/mail/complete?type=0&im_id=" + sb.toString();
                    helper.getJWData(this, url, new HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            Toast.makeText(MailListActivity.activity, R.string.mail_count_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            Toast.makeText(MailListActivity.activity, "Error！", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    // The SearchView is put back as left's action view, because selection mode set
                    // it to null.
                    left.setActionView(searchView);
                    MenuItemCompat.expandActionView(left);
                }
                break;
            case R.id.action_create_email:
                // The three options travel as parallel string and drawable lists; the chosen
                // drawable id comes back as the result code handled under PIC_RESULT in
                // onActivityResult.
                if (selectMails.size() > 0) {
                    String title = getResources().getString(R.string.mail_more_setup);
                    ArrayList<String> strList = new ArrayList<String>();
                    ArrayList<Integer> imgIds = new ArrayList<Integer>();
                    strList.add(getResources().getString(R.string.mail_snoozed_more));
                    strList.add(getResources().getString(R.string.mail_star));
                    strList.add(getResources().getString(R.string.mail_move_to));
                    imgIds.add(R.drawable.mail_leater_icon);
                    imgIds.add(R.drawable.star_icon);
                    imgIds.add(R.drawable.move_to_icon);
                    Intent intent = new Intent(getApplicationContext(), SelectPicActivity.class);
                    intent.putExtra("requestCode", 99);
                    intent.putExtra("title", title);
                    intent.putExtra("strList", strList);
                    intent.putExtra("imgIds", imgIds);
                    startActivityForResult(intent, PIC_RESULT);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    // In trash, with no selection, right empties the whole trash after
                    // confirmation, and the local list is cleared without waiting for the server
                    // reply.
                    if (type == 5) {   //垃圾箱
                        if (mails.size() > 0) {
                            new AlertDialogPro.Builder(this)
                                    .setTitle(R.string.mail_clear_trash_tip_title)
                                    .setMessage(R.string.mail_clear_trash_tip_msg)
                                    .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String url = "/api2/mail/setempty?";
                                            helper.getJWData(MailListActivity.this, url, new HttpUtilListener() {
                                                @Override
                                                public void onSuccessJson(Hashtable<String, Object> data) {
                                                    super.onSuccessJson(data);
                                                    Toast.makeText(activity, R.string.mail_clear_trash_success, Toast.LENGTH_SHORT).show();
                                                }

                                                @Override
                                                public void onFail() {
                                                    super.onFail();
                                                    Toast.makeText(activity, "Error!", Toast.LENGTH_SHORT).show();
                                                }
                                            });

                                            mails.clear();
                                            listAddTag();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }).setNegativeButton(R.string.cancel, null).show();
                        }
                    } else {
                        // Outside trash, right opens the mail files screen.
                        Intent intent = new Intent(this, FileActivity2.class);
                        intent.putExtra("file_root_type", 5);   // 5:joymail files
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * 删除接口
     *
     * @param im_id
     */
    public static void removeMail(final Activity activity, String im_id, boolean removeTouch) {
        // im_id is expected to be an already formatted JSON array such as ["1","2"]. Drafts use
        // removedraft with the same array as id.
        String url = "/api2/mail/remove?type=1&im_id=" + im_id;
        if (type == 3)//草稿箱
            url = "/api2/mail/removedraft?id=" + im_id;
        helper.getJWData(activity, url, new HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                Toast.makeText(activity, R.string.mail_isdeleted, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail() {
                super.onFail();
                Toast.makeText(activity, "Error！", Toast.LENGTH_SHORT).show();
            }
        });
        // With removeTouch, touchItem is removed from the list too; callers passing false have
        // already removed their rows.
        if (removeTouch && mails != null && adapter != null) {
            mails.remove(touchItem);
            listAddTag();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 收藏邮件  星标邮件
     *
     * @param activity
     * @param mail
     * @param isStar
     */
    public static void star(final Activity activity, final JMmail mail, final boolean isStar) {
        // star is 1 or 0. Both the passed mail and touchItem's mail are updated locally before the
        // request.
        int x = isStar ? 1 : 0;
        mail.star = x;
        // In the starred folder, unstarring takes touchItem out and remembers its index, and
        // starring again puts it back at that index. For example, unstarring the row at index 3
        // stores touchPosition 3, and starring it again reinserts it at 3.
        if (type == 4 && touchItem != null) {//有收藏筛选
            if (isStar) {
                mails.add(touchPosition, touchItem);
            } else {
                touchPosition = mails.indexOf(touchItem);
                mails.remove(touchItem);
            }
            listAddTag();
            adapter.notifyDataSetChanged();
        }
        if (touchItem != null) {
            touchItem.mail.star = x;
        }

        String url = "/api2/mail/star?im_id=" + mail.im_id + "&star=" + x;
        helper.getJWData(activity, url, new HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                if (isStar)
                    Toast.makeText(activity, R.string.mail_star_succeed, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(activity, R.string.mail_clear_star_succeed, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
    }

    public void star(List<MessageItem> mails) {
        // Stars all given mails with one request whose im_id is a JSON array, such as ["5","9"].
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (MessageItem message : mails) {
            final JMmail mm = message.mail;
            sb.append("\"" + mm.im_id + "\",");
            mm.star = 1;
        }
        sb = sb.deleteCharAt(sb.length() - 1);
        sb.append("]");
        // The parameter hides the static mails field, so this clears the list passed in; at the
        // call in onActivityResult that is selectMails, which ends selection mode.
        mails.clear();
        changeToolBar();
        adapter.notifyDataSetChanged();
        String url = "/api2/mail/star?im_id=" + sb.toString() + "&star=1";
        helper.getJWData(this, url, new HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                Toast.makeText(getApplicationContext(), R.string.mail_star_succeed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Types 2, 3 and 4 get only a delete item. The other types get the three-item menu whose
        // items changeToolBar and onOptionsItemSelected depend on.
        if (type != 2 && type != 3 && type != 4) {
            getMenuInflater().inflate(R.menu.mail_create, menu);
            oneMenu = menu.findItem(R.id.action_one);
            left = menu.findItem(R.id.action_tow);
            right = menu.findItem(R.id.action_create_email);

            if (type == 5) { //垃圾箱
                right.setIcon(R.drawable.total_elimination);
                right.setTitle(R.string.mail_clear_trash);
            }
            if (category != null) {
                right.setVisible(false);
            }
            oneMenu.setVisible(false);
            // The original icon of oneMenu is kept so changeToolBar can restore it after selection
            // mode changes it to the delete icon.
            icon = oneMenu.getIcon();
            searchView = (SearchView) menu.findItem(R.id.action_tow).getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String arg0) {
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String search) {
                    // Every text change starts a request: cleared text reloads page 0 from the
                    // cache and then the network, and any other text runs a search.
                    search = search.trim();
                    if (search.equals("") || search.isEmpty()) {
                        loadNextPage(true, null, true);
                    } else {
                        loadNextPage(true, search);
                    }
                    // Submit is consumed and does nothing extra, because the search already ran on
                    // each change.
                    return false;
                }
            });
        } else {
            getMenuInflater().inflate(R.menu.only_delete_menu, menu);
            deleteMenu = menu.findItem(R.id.action_delete);
            deleteMenu.setVisible(false);
        }
        return true;
    }

    /**
     * Request codes: PIC_RESULT for the more-options sheet, DATE_TIME_PICKER for the custom snooze
     * time.
     */
    public static final int PIC_RESULT = 66;
    public static final int DATE_TIME_PICKER = 96;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case PIC_RESULT:    //更多
                // The result code is one of the drawable ids that was passed in imgIds, naming the
                // option that was picked.
                switch (resultCode) {
                    case R.drawable.mail_leater_icon:
                        if (selectMails.size() > 0) {
                            // Snooze from the toolbar goes through the CallBack of the first
                            // selected row; its dialog then acts on all of selectMails.
                            MessageItem messageItem = selectMails.get(0);
                            messageItem.slideView.back.later();
                        }
                        break;
                    case R.drawable.star_icon:
                        if (selectMails.size() > 0) {
                            star(selectMails);
                        } else {
                            // With no selection, the sheet was opened from a row's more action,
                            // which set touchItem.
                            star(activity, touchItem.mail, true);
                        }
                        break;
                    case R.drawable.move_to_icon:
                        showTagView(activity, false);
                        break;
                    case R.drawable.clear_star_icon:
                        star(activity, touchItem.mail, false);
                        break;
                    case R.drawable.yidu_icon:
                        readAll(touchItem.mail);
                        break;
                }
                break;
            case DATE_TIME_PICKER :
                if (resultCode == Activity.RESULT_OK) {
                    // The picked time is in milliseconds (0 if missing) and goes to the CallBack
                    // saved in clickBack when the custom-time option was chosen.
                    long l = intent.getLongExtra("MailPostponedTimeMillis", 0);
                    clickBack.customTime(l);
                }
                break;
        }
    }

    /**
     * 移除touchItem
     */
    public static void removeTouchItem() {
        // Does nothing on an empty list or before the adapter exists.
        if (mails.size() > 0 && adapter != null) {
            mails.remove(touchItem);
            listAddTag();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 添加标签
     *
     * @param activity
     * @param finishActivity 是否结束当前的activity
     */
    public static void showTagView(final Activity activity, final boolean finishActivity) {
        // The tag picker is a layout added on top of the activity's content view rather than a new
        // screen. The flag lets the back key and closeView remove it.
        isShowTagView = true;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
        previewLayout = (ViewGroup) inflater.inflate(R.layout.mail_tag_layout, null);
        previewLayout.setClickable(true);
        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        previewLayout.setAnimation(anim);
        mRootView.addView(previewLayout);
        anim.startNow();
        Toolbar configToolbar = (Toolbar) previewLayout.findViewById(R.id.toolbar_actionbar);
        configToolbar.setTitle(R.string.mail_move_to);
        configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        configToolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView();
            }
        });

        final ListView list = (ListView) previewLayout.findViewById(R.id.list);
        // Outside the plain inbox an extra first row offers moving back to the inbox. That row has
        // no tag, which is what sends later clicks on it to toinbox.
        if (category != null || type != 1) { //非收件箱
            View view = View.inflate(activity, R.layout.item_mail_tag, null);
            TextView color = ((TextView) view.findViewById(R.id.tv_key));
            TextView text = ((TextView) view.findViewById(R.id.tv_text));
            color.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_inbox, 0, 0, 0);
            text.setText(R.string.mail_inbox_count);
            list.addHeaderView(view);
        }

        // The adapter starts empty and is redrawn when the boxinfo response arrives; box may still
        // hold tags from an earlier call until then.
        BaseAdapter bAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = View.inflate(activity, R.layout.item_mail_tag, null);
                CircleView color = (CircleView) view.findViewById(R.id.tv_key);
                TextView text = ((TextView) view.findViewById(R.id.tv_text));
                // Tag colours are hex without #, as in onCreate.
                String ss = "#" + box.mailtags[position].color;
                int parseColor = Color.parseColor(ss);

                color.setBackgroundColor(parseColor);
                text.setText(box.mailtags[position].name);
                // The tag id is stored on the row view and read back on click to build the move
                // URL.
                view.setTag(box.mailtags[position].id);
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
                return box == null ? 0 : box.mailtags.length;
            }
        };
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // With a selection, every selected mail is moved at once without a confirmation
                // dialog, and the rows leave the list before the request.
                if (selectMails.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (MessageItem message : selectMails) {
                        final JMmail mm = message.mail;
                        sb.append("\"" + mm.im_id + "\",");
                        mails.remove(message);
                    }
                    sb = sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");
                    selectMails.clear();
                    changeToolBar();
                    listAddTag();
                    adapter.notifyDataSetChanged();

                    // A null tag means the inbox header row was tapped.
                    String tid = (String) view.getTag();
                    String url;
                    if (tid != null) {
                        url = "/api2/mail/move?category_id=" + tid + "&im_id=" + sb.toString();  //移动的分类id
                    } else {
                        url = "/api2/mail/toinbox?im_id=" + sb.toString();
                    }
                    helper.getJWData(activity, url, new HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            Toast.makeText(activity, R.string.mail_move_success, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            Toast.makeText(activity, "Error!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The picker closes first; when finishActivity is set, the calling activity is
                    // finished as well.
                    closeView();
                    if (finishActivity) activity.finish();
                } else {

                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(activity);
                    builder.setTitle(R.string.mail_ismove_confirm);

                    // With a single mail (touchItem) a confirmation names the target. The header
                    // row shifts tag positions by one, so position 1 maps to mailtags[0].
                    String s = activity.getResources().getString(R.string.mail_ismove_confirm_msg);
                    //  当前有加 收件箱那一项
                    if (list.getHeaderViewsCount() > 0) {
                        if (position == 0)
                            s = String.format(s, activity.getResources().getString(R.string.mail_inbox_count));
                        else
                            s = String.format(s, MailListActivity.box.mailtags[position - 1].name);
                    } else {
                        s = String.format(s, MailListActivity.box.mailtags[position].name);
                    }
                    builder.setMessage(s);
                    View v = View.inflate(activity, R.layout.mail_move_dialog, null);
                    builder.setView(v);
                    final AlertDialogPro show = builder.show();
                    TextView onlyone = (TextView) v.findViewById(R.id.tv_onlyone);
                    TextView allmove = (TextView) v.findViewById(R.id.tv_allmove);
                    TextView cancel = (TextView) v.findViewById(R.id.tv_cancel);
                    OnClickListener listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show.dismiss();
                            // The clicked row's tag id is read when a button is pressed; a null id
                            // (inbox row) skips the rule and uses toinbox.
                            String tid = (String) view.getTag();
                            StringBuilder sb = new StringBuilder();
                            String url = "", url2="";
                            switch (v.getId()) {
                                case R.id.tv_cancel:
                                    break;
                                // "Move all" first sets a rule for the sender's address and the
                                // chosen category, then falls through to move this one mail as
                                // well; cancel breaks out before any request.
                                case R.id.tv_allmove:
                                    mails.remove(touchItem);
                                    if (tid != null) {
                                        url2 = "/api2/mail/rule?email=" + touchItem.mail.sender[0].email + "&category_id=" + tid;
                                    }
                                    // 继续执行移动本封邮件
                                case R.id.tv_onlyone:
                                    mails.remove(touchItem);
                                    sb.append("[\"" + touchItem.mail.im_id + "\"]");
                                    if (tid != null) {
                                        url = "/api2/mail/move?category_id=" + tid + "&im_id=" + sb.toString();  //移动的分类id*
                                    } else {
                                        url = "/api2/mail/toinbox?im_id=" + sb.toString();
                                    }
                                default:
                                    // The rule request goes only when tv_allmove set url2 to a
                                    // category rule; its result is not handled.
                                    if (!url2.equals("")) {
                                        helper.getJWData(url2, null);
                                    }
                                    helper.getJWData(activity, url, new HttpUtilListener() {
                                        @Override
                                        public void onSuccessJson(Hashtable<String, Object> data) {
                                            super.onSuccessJson(data);
                                            Toast.makeText(activity, R.string.mail_move_success, Toast.LENGTH_SHORT).show();                    }

                                        @Override
                                        public void onFail() {
                                            super.onFail();
                                            Toast.makeText(activity, "Error！", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    closeView();
                                    listAddTag();
                                    adapter.notifyDataSetChanged();
                                    if (finishActivity) activity.finish();
                                    break;
                            }
                        }
                    };
                    onlyone.setOnClickListener(listener);
                    allmove.setOnClickListener(listener);
                    cancel.setOnClickListener(listener);
                }
            }
        });
        // Tag list is fetched each time the picker opens.
        String mailNumber = "/api2/mail/boxinfo?";
        helper.getJWData(activity, mailNumber, new HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                box = (JMMailbox) data.get("JMMailbox");

                if (category != null) {
                    // In a category view the current category is dropped from the targets. The new
                    // array is one shorter than the old, which matches when exactly one tag has
                    // the current category id.
                    int x = box.mailtags.length - 1;
                    JMmailcategory[] tags = new JMmailcategory[x];
                    int i = 0;
                    for (JMmailcategory tag : box.mailtags) {
                        if (!category.equals(tag.id)) {
                            tags[i] = tag;
                            i++;
                        }
                    }
                    box.mailtags = tags;
                }
                bAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
        // Set after the request is started; the callback only needs notifyDataSetChanged because
        // getCount reads box directly.
        list.setAdapter(bAdapter);
    }

    /**
     * 关闭选择邮件标签页面
     */
    public static void closeView() {
        // The flag makes repeated calls after the first do nothing.
        if (isShowTagView) {
            isShowTagView = false;
            Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_out);
            previewLayout.setAnimation(anim);
            anim.startNow();
            mRootView.removeView(previewLayout);
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        // While the tag picker is showing, back closes it instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowTagView) {
            closeView();
        } else {
            ret = super.onKeyUp(keyCode, event);
        }
        return ret;
    }

    @Override
    public void onSlide(View view, int status) {
        // Swiping another row closes the previously opened one, so at most one row shows its
        // actions; a status of 2 records the view in mLastSlideViewWithStatusOn.
        if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }

        if (status == 2) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
    }

    private boolean destroy = false;
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // What both messages do is described at the end of onCreate; after onDestroy a late
            // message does nothing.
            if (!destroy) {
                loadNextPage(true, null, false);
                if (msg.what == 1 && type == 1) {
                    synchronize(-1);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // The lists are static and would outlive this instance; clearing them keeps the next open
        // from showing this folder's rows, and the flag makes pending callbacks ignore their
        // results.
        destroy = true;
        mails.clear();
        todayList.clear();
        threeList.clear();
        weekList.clear();
        monthList.clear();
        atherList.clear();
        newMailsList.clear();
        selectMails.clear();
        super.onDestroy();
    }

    /**
     * Renders newMailsList. Each row is a SlideView wrapping item_mail, with a ViewHolder as its
     * tag and a fresh CallBack for its swipe actions.
     */
    public class SlideAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        SlideAdapter() {
            super();
            mInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return newMailsList.size();
        }

        @Override
        public Object getItem(int position) {
            return newMailsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            long startTime = System.nanoTime();

            SlideView slideView = null;
            final MailListActivity.MessageItem item = newMailsList.get(position);
            ViewHolder holder = null;
            // A row hidden by CallBack.remove is marked isDelete and is never recycled; a new view
            // is inflated in its place.
            if (convertView == null || ((SlideView) convertView).isDelete) {
                convertView = mInflater.inflate(R.layout.item_mail, null);
                slideView = new SlideView(MailListActivity.this);
                slideView.setContentView(convertView);
                holder = new ViewHolder(slideView, type != 5);
                slideView.setTag(holder);
            } else {
                // Recycled rows get their height and visibility back, in case a hide animation
                // left them changed.
                slideView = (SlideView) convertView;
                slideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                slideView.setVisibility(View.VISIBLE);
                holder = (ViewHolder) slideView.getTag();
            }
            // Header row: only the title layout shows. The edit button carries the group id for
            // titleClickListener in the inbox or a category, and is hidden elsewhere.
            if (item.mail == null) {
                holder.layoutCount.setVisibility(View.GONE);
                holder.layoutTitle.setVisibility(View.VISIBLE);
                holder.tv.setText(item.title);
                if (type == 1 || category != null) {
                    holder.edit.setTag(item.id);
                } else {
                    holder.edit.setVisibility(View.GONE);
                }
            } else {
                holder.layoutCount.setVisibility(View.VISIBLE);
                holder.layoutTitle.setVisibility(View.GONE);
                final JMmail mail = item.mail;
                holder.message = item;
                // Threads with more than one mail show counts and up to three avatars. The first
                // avatar starts as the sender and is replaced by the first shared object when one
                // exists.
                if (mail.emails_num > 1) {   //有多封
                    holder.layoutBottom.setVisibility(View.VISIBLE);
                    holder.tvComment.setText("" + mail.comments_num);
                    holder.tvEmailsNum.setText("" + mail.emails_num);
                    holder.ivHead3.setVisibility(View.GONE);
                    holder.ivHead2.setVisibility(View.GONE);
                    holder.ivHead1.setVisibility(View.GONE);
                    if (mail.sender[0].avatar != null) {
                        holder.ivHead1.setVisibility(View.VISIBLE);
                        helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.ivHead1, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead1));
                    }
                    if (mail.share_objs != null && mail.share_objs.length > 0) {
                        holder.ivHead1.setVisibility(View.VISIBLE);
                        if (mail.share_objs[0].avatar != null)
                            helper.setImageToView(2, mail.share_objs[0].avatar.avatar_l, holder.ivHead1, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead1));
                        if (mail.share_objs.length > 1) {
                            holder.ivHead2.setVisibility(View.VISIBLE);
                            if (mail.share_objs[1].avatar != null)
                                helper.setImageToView(2, mail.share_objs[1].avatar.avatar_l, holder.ivHead2, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead2));
                        }
                        if (mail.share_objs.length > 2) {
                            holder.ivHead3.setVisibility(View.VISIBLE);
                            if (mail.share_objs[2].avatar != null)
                                helper.setImageToView(2, mail.share_objs[2].avatar.avatar_l, holder.ivHead3, R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead3));
                        }
                    }
                } else {
                    holder.layoutBottom.setVisibility(View.GONE);
                }
                holder.head.setImageResource(R.drawable.default_avatar);
                // Unregistered senders get a coloured letter badge in the 35 dp container, others
                // their avatar in the 45 dp one. setWidth gives the flip its centre for that size.
                if (mail.sender[0].type.equals("unreg_user")) {
                    holder.setWidth(35);
                    holder.mContainer = holder.container2;
                    holder.container.setVisibility(View.GONE);
                    holder.container2.setVisibility(View.VISIBLE);
                    holder.mImageView1 = holder.key;
                    holder.mImageView2 = holder.key2;
                    // The flip state is restored from selectMails: mIndex 1 shows the second
                    // (ticked) view, mIndex 0 the first.
                    if (selectMails.contains(item)) {
                        holder.mIndex = 1;
                        holder.mStartAnimView = holder.mImageView2;
                        holder.key.setVisibility(View.GONE);
                        holder.key2.setVisibility(View.VISIBLE);
                    } else {
                        holder.mIndex = 0;
                        holder.mStartAnimView = holder.mImageView1;
                        holder.key.setVisibility(View.VISIBLE);
                        holder.key2.setVisibility(View.GONE);
                    }
                    char[] chars = mail.sender[0].name.toUpperCase().toCharArray();
                    String k = chars[0] + "";
                    // Upper-cased first letter maps to colour index letter − 65, so "bob" gives
                    // 'B' = 66 and index 1. Any non A to Z character keeps index 26, the last
                    // colour.
                    int x = 26;
                    if (chars[0] >= 65 && chars[0] <= 90) {
                        x = chars[0] - 65;
                    }
                    holder.key.setBackgroundColor(colors[x]);
                    holder.key.setText(k);
                } else {
                    holder.setWidth(45);
                    holder.mContainer = holder.container;
                    holder.container.setVisibility(View.VISIBLE);
                    holder.container2.setVisibility(View.GONE);
                    holder.mImageView1 = holder.head;
                    holder.mImageView2 = holder.head2;
                    if (selectMails.contains(item)) {
                        holder.mIndex = 1;
                        holder.mStartAnimView = holder.mImageView2;
                        holder.head.setVisibility(View.GONE);
                        holder.head2.setVisibility(View.VISIBLE);
                    } else {
                        holder.mIndex = 0;
                        holder.mStartAnimView = holder.mImageView1;
                        holder.head.setVisibility(View.VISIBLE);
                        holder.head2.setVisibility(View.GONE);
                    }
                    holder.head.setImageResource(R.drawable.default_avatar);
                    if (mail.sender[0].avatar != null)
                        helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.head, R.drawable.default_avatar, helper.getLayoutSize(holder.head));
                }

                // Empty subjects are filled in on the JMmail itself, so later screens see the
                // placeholder too.
                if (mail.subject == null || mail.subject.equals("")) {
                    mail.subject = getResources().getString(R.string.mail_nosubject);
                }
                int leftIcon = mail.unread_num > 0 ? R.drawable.email_shape : 0;
                // Attachment count falls back to the attachment list length when the server sent
                // 0. A paper-clip icon is shown when it is positive, next to the unread dot when
                // unread_num > 0.
                if (mail.attaches_num == 0 && mail.attaches_list != null) {
                    mail.attaches_num = mail.attaches_list.length;
                }
                if (mail.attaches_num > 0) {
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, R.drawable.email_accessory, 0);
                } else {
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, 0, 0);
                }
                holder.title.setText(mail.subject);
                helper.toTimeAgo(longToday);

                // Row date is the yyyy-MM-dd day with the year cut off and dashes turned into
                // slashes, so yyyy-MM-dd becomes MM/dd.
                long cTime = mail.updated_at * 1000L;
                String time = formatter.format(new Date(cTime));
                time = time.substring(5);
                time = time.replace("-", "/");
                holder.time.setText(time);

                // Recipient line is the sender name, two spaces, then each recipient name followed
                // by a space; only the sender part gets the dark span.
                if (mail.recipient != null) {
                    StringBuilder sb = new StringBuilder();
                    String name = mail.sender[0].name;
                    sb.append(name + "  ");
                    for (JMUser u : mail.recipient) {
                        sb.append(u.name + " ");
                    }
                    SpannableStringBuilder builder = new SpannableStringBuilder(sb.toString());
                    ForegroundColorSpan redSpan = new ForegroundColorSpan(0xff494949);
                    builder.setSpan(redSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.recipient.setText(builder);
                }
                holder.time.setTag(mail);
                holder.content.setText(mail.text);
                // The row's item, slide view and callback are rebound on every bind, so the
                // actions of a recycled view always act on the item now shown.
                item.slideView = slideView;
                item.slideView.shrink();
                item.slideView.activity = MailListActivity.this;
                CallBack back = new CallBack(position, item, MailListActivity.this);
                item.slideView.back = back;
                // Binding the last row starts the next page, unless the list has ended or a load
                // is running.
                if (position == newMailsList.size() - 1 && !isListEnd && !isLoading) {
                    loadNextPage(false);
                }
                // Drafts, starred, later and done rows replace the date with a folder icon; in
                // later, tapping it shows when the mail was snoozed until.
                switch (type) {
                case 3://草稿箱
                    holder.time.setText("");
                    holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_draft_small_icon, 0, 0, 0);
                    break;
                case 4://收藏
                    holder.time.setText("");
                    holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_marked_small_icon, 0, 0, 0);
                    break;
                case 7://稍后
                    holder.time.setText("");
                    holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.later_smal_icon, 0, 0, 0);
                    holder.time.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final JMmail mail = (JMmail) v.getTag();
                            if (mail != null) {
                                // snoozed_at is in seconds and is turned into milliseconds before
                                // formatting with MailActivity's formatter.
                                long ttt = mail.snoozed_at * 1000L;
                                String time = MailActivity.formatter.format(new Date(ttt));
                                String s = MailListActivity.this.getResources().getString(R.string.mail_snoozed_msg);
                                new AlertDialogPro.Builder(activity)
                                        .setTitle(R.string.email_prompt)
                                        .setMessage(s + " " + time)
                                        .setPositiveButton(R.string.app_iknow, null).show();
                            }
                        }
                    });
                    break;
                case 8://已处理
                    holder.time.setText("");
                    holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_done_small_icon, 0, 0, 0);
                    break;
                }
                long endTime = System.nanoTime();
                // Bind time for mail rows, in microseconds (nanoseconds / 1000).
                long testDuration = (endTime - startTime) / 1000;
                Log.e("Test", "Position:----------->" + position + ":" + testDuration);
            }
            return slideView;
        }
    }

    /**
     * Holds the row widgets plus the flip state used to tick a row: which two views swap, which
     * one animates next and how many half-turns have run.
     */
    public static class ViewHolder {
        public ImageView head;
        public View head2;
        public TextView title;
        public TextView time;
        public TextView recipient;
        public TextView content;
        public MessageItem message;

        public View layoutBottom;
        public TextView tvComment;
        public TextView tvEmailsNum;
        public ImageView ivHead1;
        public ImageView ivHead2;
        public ImageView ivHead3;
        public CircleView key;
        public View key2;
        public View container;
        public View container2;
        View layoutTitle;
        View layoutCount;
        TextView tv;
        ImageView edit;

        /**
         * Wires all four avatar and badge views to toggle selection.
         */
        ViewHolder(View view) {
            head = (ImageView) view.findViewById(R.id.iv_head);
            head2 = view.findViewById(R.id.imageView2);
            title = (TextView) view.findViewById(R.id.tv_title);
            time = (TextView) view.findViewById(R.id.tv_time);
            recipient = (TextView) view.findViewById(R.id.tv_recipient);
            content = (TextView) view.findViewById(R.id.tv_content);

            layoutBottom = view.findViewById(R.id.layout_bottom);
            tvComment = (TextView) view.findViewById(R.id.tv_comment);
            tvEmailsNum = (TextView) view.findViewById(R.id.tv_emails_num);
            ivHead1 = (ImageView) view.findViewById(R.id.iv_head1);
            ivHead2 = (ImageView) view.findViewById(R.id.iv_head2);
            ivHead3 = (ImageView) view.findViewById(R.id.iv_head3);
            key = (CircleView) view.findViewById(R.id.tv_key);
            key2 = view.findViewById(R.id.tv_key2);
            container = view.findViewById(R.id.container);
            container2 = view.findViewById(R.id.container2);

            layoutTitle = view.findViewById(R.id.layout_title);
            layoutCount = view.findViewById(R.id.layout_count);
            tv = (TextView) view.findViewById(R.id.title);
            edit = (ImageView) view.findViewById(R.id.group_edit);
            if (edit != null) edit.setOnClickListener(titleClickListener);
            head.setOnClickListener(clickListener);
            head2.setOnClickListener(clickListener);
            key.setOnClickListener(clickListener);
            key2.setOnClickListener(clickListener);

            mImageView1 = head;
            mImageView2 = head2;
            mContainer = container;
            mStartAnimView = mImageView1;

        }

        /**
         * Same as the other constructor, but with boo false the avatar and badge views get no
         * click listener; getView passes false in trash.
         */
        ViewHolder(View view, boolean boo) {
            head = (ImageView) view.findViewById(R.id.iv_head);
            head2 = view.findViewById(R.id.imageView2);
            title = (TextView) view.findViewById(R.id.tv_title);
            time = (TextView) view.findViewById(R.id.tv_time);
            recipient = (TextView) view.findViewById(R.id.tv_recipient);
            content = (TextView) view.findViewById(R.id.tv_content);

            layoutBottom = view.findViewById(R.id.layout_bottom);
            tvComment = (TextView) view.findViewById(R.id.tv_comment);
            tvEmailsNum = (TextView) view.findViewById(R.id.tv_emails_num);
            ivHead1 = (ImageView) view.findViewById(R.id.iv_head1);
            ivHead2 = (ImageView) view.findViewById(R.id.iv_head2);
            ivHead3 = (ImageView) view.findViewById(R.id.iv_head3);
            key = (CircleView) view.findViewById(R.id.tv_key);
            key2 = view.findViewById(R.id.tv_key2);
            container = view.findViewById(R.id.container);
            container2 = view.findViewById(R.id.container2);

            layoutTitle = view.findViewById(R.id.layout_title);
            layoutCount = view.findViewById(R.id.layout_count);
            tv = (TextView) view.findViewById(R.id.title);
            edit = (ImageView) view.findViewById(R.id.group_edit);
            if (edit != null) edit.setOnClickListener(titleClickListener);
            if (boo) {
                head.setOnClickListener(clickListener);
                head2.setOnClickListener(clickListener);
                key.setOnClickListener(clickListener);
                key2.setOnClickListener(clickListener);
            }

            mImageView1 = head;
            mImageView2 = head2;
            mContainer = container;
            mStartAnimView = mImageView1;

        }

        /**
         * Header edit button: after confirmation, marks every mail of that group done with one
         * complete request.
         */
        OnClickListener titleClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = (Integer) v.getTag();
                new AlertDialogPro.Builder(activity)
                        .setTitle(R.string.mail_all_count_title)
                        .setMessage(R.string.mail_all_count_msg)
                        .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<MessageItem> list = new ArrayList<MessageItem>();
                                // Header ids 1 to 5 match the order used in listAddTag; any other
                                // id leaves the list empty.
                                switch (id) {
                                    case 1:
                                        list.addAll(todayList);
                                        break;
                                    case 2:
                                        list.addAll(threeList);
                                        break;
                                    case 3:
                                        list.addAll(weekList);
                                        break;
                                    case 4:
                                        list.addAll(monthList);
                                        break;
                                    case 5:
                                        list.addAll(atherList);
                                        break;
                                }
                                StringBuilder sb = new StringBuilder();
                                // The group's rows are removed and regrouped before the request,
                                // and the ids are sent as a JSON array, as in the toolbar actions.
                                if (list.size() > 0) {
                                    sb.append("[");
                                    for (MessageItem message : list) {
                                        final JMmail mm = message.mail;
                                        sb.append("\"" + mm.im_id + "\",");
                                        mails.remove(message);
                                    }
                                    sb = sb.deleteCharAt(sb.length() - 1);
                                    sb.append("]");
                                    listAddTag();
                                    adapter.notifyDataSetChanged();
                                }

                                String url = "/api2/mail/complete?type=0&im_id=" + sb.toString();
                                helper.getJWData(activity, url, new HttpUtilListener() {
                                    @Override
                                    public void onSuccessJson(Hashtable<String, Object> data) {
                                        super.onSuccessJson(data);
                                        Toast.makeText(activity, R.string.mail_count_success, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    public void onFail() {
                                        super.onFail();
                                        Toast.makeText(activity, "Error！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
            }
        };

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                headImageClick();
            }
        };

        /**
         * mIndex is still even for an unticked row when this runs, because SwapViews increments it
         * only after the first half-turn. So even means add to the selection and odd means remove.
         */
        public void headImageClick() {
            applyRotation(mStartAnimView, 0, 90);
            if (mIndex % 2 == 0) {
                // The contains check keeps a fast double tap from adding the same row twice.
                if (!selectMails.contains(message)) {
                    selectMails.add(message);
                    changeToolBar();
                }
            } else {
                selectMails.remove(message);
                if (activity != null) {
                    activity.setTitle("Selected(" + selectMails.size() + ")");
                    MailListActivity.changeToolBar();
                }
            }
        }

        /**
         * mIndex counts completed flips; its parity tells whether the first or the second view is
         * showing, and mStartAnimView is the one that turns next.
         */
        View mImageView1 = null;
        View mImageView2 = null;
        View mStartAnimView = null;
        View mContainer = null;
        int mDuration = 500;
        float mCenterX = 0;
        float mCenterY = 0;
        float mDepthZ = 0;
        int mIndex = 0;

        /**
         * The flip turns around the centre of a square of x dp, so the 35 dp badge and the 45 dp
         * avatar both turn in place.
         */
        public void setWidth(int x) {
            mCenterX = helper.dip2px(x) / 2;
            mCenterY = helper.dip2px(x) / 2;
        }

        /**
         * First half-turn, from 0 to 90 degrees, ends edge-on; DisplayNextView then swaps views
         * and runs the second half.
         */
        private void applyRotation(View animView, float start, float end) {
            // Find the center of image
            final float centerX = mCenterX;
            final float centerY = mCenterY;
            // Create a new 3D rotation with the supplied parameter
            // The animation listener is used to trigger the next animation
            final Rotate3dAnimation rotation =
                    new Rotate3dAnimation(start, end, centerX, centerY, mDepthZ, true);
            rotation.setDuration(mDuration);
            rotation.setInterpolator(new AccelerateInterpolator());
            rotation.setAnimationListener(new DisplayNextView());
            animView.startAnimation(rotation);
        }

        /**
         * Second half: both faces are hidden, mIndex advances, the other face becomes visible and
         * turns from −90 back to 0, completing the flip.
         */
        private final class SwapViews implements Runnable {
            @Override
            public void run() {
                mImageView1.setVisibility(View.GONE);
                mImageView2.setVisibility(View.GONE);
                mIndex++;
                if (mIndex % 2 == 0) {
                    mStartAnimView = mImageView1;
                } else {
                    mStartAnimView = mImageView2;
                }
                mStartAnimView.setVisibility(View.VISIBLE);
                mStartAnimView.requestFocus();
                final Rotate3dAnimation rotation =
                        new Rotate3dAnimation(-90, 0, mCenterX, mCenterY, mDepthZ, false);
                rotation.setDuration(mDuration);
                rotation.setInterpolator(new DecelerateInterpolator());
                mStartAnimView.startAnimation(rotation);
            }
        }

        private final class DisplayNextView implements AnimationListener {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The swap is posted to the container instead of run inside the animation
                // callback, so the view changes happen after the current animation pass.
                mContainer.post(new SwapViews());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }

    }

    /**
     * The CallBack that opened the date picker, kept statically so onActivityResult can hand it
     * the chosen time.
     */
    private static CallBack clickBack;

    /**
     * Swipe and menu actions for one row, created in getView with the row's position and item.
     * Most methods animate the row away, update mails and then send one request.
     */
    public static class CallBack {
        private Activity activity;
        private AlertDialogPro diglog;
        private int position;
        private AlertDialogPro.Builder builder;
        private TextView tomorrowTime;
        public static SimpleDateFormat mFormatter = new SimpleDateFormat("yy-MM-dd HH:mm");
        private String[] WEEKS = new String[0];

        public CallBack(int position, MailListActivity.MessageItem messageItem, Activity activity) {
            super();
            this.position = position;
            this.messageItem = messageItem;
            this.activity = activity;
        }

        private MailListActivity.MessageItem messageItem;

        /**
         * Hides the row, then removes the item found again at the bound position. With isDelete,
         * the delete request is sent without a listener and the toast shows at once; snooze passes
         * false to only drop the row.
         */
        public void remove(boolean isDelete) {
            SnsFragment.animHideShowView(messageItem.slideView, new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    MailListActivity.MessageItem item = newMailsList.get(position);
                    item.slideView.isDelete = true;
                    mails.remove(item);
                    listAddTag();
                    adapter.notifyDataSetChanged();
                    if (isDelete) {
                        String url = "/api2/mail/remove?type=1&im_id=" + item.mail.im_id;

                        // Drafts are removed by id as a one-element array, for example id=["7"];
                        // other mails by bare im_id.
                        if (type == 3) {//草稿箱
                            url = "/api2/mail/removedraft?id=[\"" + item.mail.id + "\"]";
                        }
                        helper.getJWData(activity, url, null);
                        Toast.makeText(activity, R.string.mail_isdeleted, Toast.LENGTH_SHORT).show();
                    }
                }
            }, 0, false, 200);
        }

        public void remove() {
            remove(true);
        }

        public void processed() {
            SnsFragment.animHideShowView(messageItem.slideView, new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    MailListActivity.MessageItem item = newMailsList.get(position);
                    mails.remove(item);
                    listAddTag();
                    adapter.notifyDataSetChanged();
                    // In the done folder (8) the row action undoes done (type=1); elsewhere it
                    // marks done (type=0). The toast text follows the same choice.
                    String url = "/api2/mail/complete?type=" + (type == 8 ? 1 : 0) + "&im_id=" + item.mail.im_id;
                    helper.getJWData(url, null);
                    int msg = R.string.mail_count_success;
                    if (type == 8)
                        msg = R.string.mail_cancel_count_success;
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            }, 0, false, 200);
        }

        /**
         * Snooze dialog with today, tomorrow, next week and custom time. The dialog is kept in
         * diglog so both the options and the custom button can dismiss it.
         */
        public void later() {
            builder = new AlertDialogPro.Builder(activity);
            builder.setTitle(R.string.mail_snooze_until);
            View v = View.inflate(activity, R.layout.mail_later_view, null);
            tomorrowTime = (TextView) v.findViewById(R.id.tv_tomorrow_time);
            lToday = v.findViewById(R.id.ll_today);
            lTomorrow = v.findViewById(R.id.ll_tomorrow);
            lNextWeek = v.findViewById(R.id.ll_nextweek);
            lToday.setOnClickListener(leaterEmailListener);
            lTomorrow.setOnClickListener(leaterEmailListener);
            lNextWeek.setOnClickListener(leaterEmailListener);

            String str = activity.getResources().getString(R.string.mail_moveto_tomorrow);
            // The label for tomorrow uses index week into the mail_week array, with Sunday (7)
            // wrapping to 0.
            int tom = week;
            if(week == 7) tom = 0;
            WEEKS =  activity.getResources().getStringArray(R.array.mail_week);
            str = String.format(str, WEEKS[tom]);
            tomorrowTime.setText(str);
            v.findViewById(R.id.tv_custom_time).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    diglog.dismiss();

                    // Before leaving for the picker, this callback is stored so the result reaches
                    // this row, or the current selection, in customTime.
                    clickBack = CallBack.this;
                    Intent intent = new Intent(activity, TimePickerActivity.class);
                    intent.putExtra("DatePickerType", 1);
                    activity.startActivityForResult(intent, DATE_TIME_PICKER);
                    activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            builder.setView(v);
            diglog = builder.show();
        }

        private View lToday, lTomorrow, lNextWeek;
        OnClickListener leaterEmailListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option parses today's date with a fixed time. The yy pattern takes the
                // four-digit year in today literally when parsing, so the date stays right.
                long longTod = 0;
                String tod = today;
                int lateType = 1;
                switch (v.getId()) {      //稍后处理: type=1今天 2,明天 3,下周 4:自定义时间
                    case R.id.ll_today:
                        lateType = 1;
                        tod += " 21:00";    //今天晚上21点
                        try {
                            Date date = mFormatter.parse(tod);
                            longTod = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.ll_tomorrow:
                        lateType = 2;
                        // Tomorrow is today at 9:00 plus one day.
                        tod += " 9:00";    //明天早上9点
                        try {
                            Date date = mFormatter.parse(tod);
                            longTod = date.getTime();
                            longTod += oneDay;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.ll_nextweek:
                        lateType = 3;
                        tod += " 9:00";    //下周早上9点
                        try {
                            Date date = mFormatter.parse(tod);
                            longTod = date.getTime();
                            // Next Monday 9:00 is today 9:00 plus 8 − week days. For example,
                            // Wednesday (3) adds 5 days and Sunday (7) adds 1.
                            longTod += (oneDay*(7 - week + 1));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                }

                StringBuilder sb = new StringBuilder();
                // With a selection, all ticked mails are snoozed as one JSON array; otherwise only
                // this row's im_id is sent, without brackets.
                if (selectMails.size() > 0) {
                    sb.append("[");
                    for (MessageItem message : selectMails) {
                        final JMmail mm = message.mail;
                        sb.append("\"" + mm.im_id + "\",");
                        // In the later folder (7) snoozing only reschedules, so the rows stay;
                        // elsewhere they leave the list.
                        if (type != 7) {
                            mails.remove(message);
                        }
                    }
                    sb = sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");
                    if (type != 7) {
                        listAddTag();
                        adapter.notifyDataSetChanged();
                        selectMails.clear();
                        changeToolBar();
                    }
                } else {
                    sb.append(messageItem.mail.im_id);
                    if (type != 7) {
                        mails.remove(messageItem);
                        remove(false);
                    }
                }

                // The server takes the time in seconds.
                longTod /= 1000;            //转换成 秒
                String url = "/api2/mail/snooze?type=" + lateType + "&im_id=" + sb.toString() + "&time=" + longTod;
                helper.getJWData(activity, url, new HttpUtilListener() {

                    @Override
                    public void onSuccessJson(Hashtable<String, Object> data) {
                        Toast.makeText(activity, R.string.mail_snooze_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFail() {
                        Toast.makeText(activity, "Error!", Toast.LENGTH_SHORT).show();
                    }
                });
                diglog.dismiss();
            }
        };

        /**
         * More sheet: mark-read only when the mail is unread, star or unstar depending on the
         * current state, and move only in the inbox or a category. Each option's drawable id is
         * what comes back as the result code.
         */
        public void more() {
            String title = activity.getResources().getString(R.string.mail_more_setup);
            ArrayList<String> strList = new ArrayList<String>();
            ArrayList<Integer> imgIds = new ArrayList<Integer>();
            if (messageItem.mail.unread_num > 0) {
                strList.add(activity.getResources().getString(R.string.mail_mark_as_read));
                imgIds.add(R.drawable.yidu_icon);
            }
            String str = activity.getResources().getString(R.string.mail_star);
            int icon = R.drawable.star_icon;
            if (messageItem.mail.star == 1) {
                str = activity.getResources().getString(R.string.mail_clear_star);
                icon = R.drawable.clear_star_icon;
            }
            strList.add(str);
            imgIds.add(icon);
            if (type == 1 || category != null) {
                strList.add(activity.getResources().getString(R.string.mail_move_to));
                imgIds.add(R.drawable.move_to_icon);
            }
            // touchItem is set so onActivityResult knows which mail the picked option applies to.
            touchItem = messageItem;
            Intent intent = new Intent(activity, SelectPicActivity.class);
            intent.putExtra("requestCode", 99);
            intent.putExtra("title", title);
            intent.putExtra("strList", strList);
            intent.putExtra("imgIds", imgIds);
            activity.startActivityForResult(intent, PIC_RESULT);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        /**
         * Same flow as the snooze options with type=4 and a caller-supplied time in milliseconds,
         * converted to seconds.
         */
        public void customTime(long longTod) {
            StringBuilder sb = new StringBuilder();
            if (selectMails.size() > 0) {
                sb.append("[");
                for (MessageItem message : selectMails) {
                    final JMmail mm = message.mail;
                    sb.append("\"" + mm.im_id + "\",");
                    if (type != 7) {
                        mails.remove(message);
                    }
                }
                sb = sb.deleteCharAt(sb.length() - 1);
                sb.append("]");
                if (type != 7) {
                    listAddTag();
                    adapter.notifyDataSetChanged();
                    selectMails.clear();
                    changeToolBar();
                }
            } else {
                sb.append(messageItem.mail.im_id);
                if (type != 7) {
                    mails.remove(messageItem);
                    this.remove(false);
                }
            }

            long l = longTod / 1000;            //转换成 秒
            String url = "/api2/mail/snooze?type=4&im_id=" + sb.toString() + "&time=" + l;
            helper.getJWData(url, new HttpUtilListener() {

                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    Toast.makeText(activity, R.string.mail_snooze_success, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFail() {
                    Toast.makeText(activity, "Error!", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * One list entry: a mail row when mail is set, otherwise a group header with title and group
     * id 1 to 5. slideView is set by getView when the entry is bound.
     */
    public static class MessageItem {
        public JMmail mail;
        public int id;

        public int iconRes;
        public String title;
        public String msg;
        public String time;

        public SlideView slideView;
    }

}
