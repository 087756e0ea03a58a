/*
 * Shows one mailbox view, chosen by the type and optional category arguments, as a swipeable
 * date-grouped list, and runs its actions against /api2/mail endpoints. Pages are requested 200 at
 * a time and pass through udpateAdapter into the static mails list. listAddTag then sorts them
 * into date buckets and rebuilds newMailsList, with a header row before each non-empty bucket, and
 * SlideAdapter draws that list. State is mostly static so ViewHolder, CallBack and the static
 * helpers share it: selectMails drives selection mode and changeToolBar, and touchItem marks the
 * row a single action targets. Most actions change the local lists first, then send the request
 * and toast the result.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.data.JMMailbox;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.data.JMmailcategory;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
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
 * Fragment for one list. It implements three listener interfaces, but only onSlide does work;
 * onClick and onItemClick are empty, and row taps go to the anonymous listener set in initView.
 */
public class MailListFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, SlideView.OnSlideListener {
    private static final String TAG = "MainActivity";
    /**
     * Menu items captured in onCreateOptionsMenu: deleteMenu only for types 2, 3 and 4, the other
     * three only for the remaining types. changeToolBar reads whichever set belongs to the current
     * type, so it must not run before the menu has been built.
     */
    public static MenuItem oneMenu;
    public static MenuItem left;
    public static MenuItem right;
    public static MenuItem deleteMenu;

    /**
     * Original icon of oneMenu, saved when the menu is built so that changeToolBar can put it back
     * after selection mode swaps in the delete icon.
     */
    public static Drawable icon;
    /**
     * Host activity, set in onCreateView and kept statically so the static methods can show
     * toasts, set titles and read resources; listAddTag does nothing while it is null.
     */
    private static Activity activity;
    /**
     * All loaded mails in server order, one MessageItem per mail. Code that changes it calls
     * listAddTag and then adapter.notifyDataSetChanged, because the adapter reads newMailsList,
     * not this list.
     */
    public static ArrayList<MailListActivity.MessageItem> mails = new ArrayList<MailListActivity.MessageItem>();
    /**
     * Rows picked through the avatar flip. While this list is non-empty, row taps are ignored and
     * the toolbar shows the selection menu. The menu, snooze and move actions then work on every
     * selected mail instead of touchItem.
     */
    public static ArrayList<MailListActivity.MessageItem> selectMails = new ArrayList<>();
    /**
     * Row that last reported the open slide status through onSlide; it is kept so it can be closed
     * when another row slides.
     */
    private SlideView mLastSlideViewWithStatusOn;
    private static JWDataHelper helper = JWDataHelper.shareDataHelper();
    public static SearchView searchView;
    public static ViewGroup mRootView;
    public static ViewGroup previewLayout;
    /**
     * True while the move-to-tag overlay is attached; closeView checks it, so the overlay is
     * removed at most once per showTagView.
     */
    public static boolean isShowTagView;
    /**
     * Mailbox info from /api2/mail/boxinfo, loaded each time showTagView runs. Its mailtags array
     * backs the tag list, which reports no rows until the reply arrives.
     */
    public static JMMailbox box;
    /**
     * Request code for the options sheet in SelectPicActivity. Its result codes are compared with
     * drawable ids in onActivityResult, so the ids put in imgIds must match those cases.
     */
    public static final int PIC_RESULT = 66;
    /**
     * Request code for the custom snooze time picker; the chosen time comes back in the
     * MailPostponedTimeMillis extra.
     */
    public static final int DATE_TIME_PICKER = 96;
    /**
     * List type from the arguments. Because it is static, each onCreate overwrites it, and with
     * several instances alive the one created last decides for all static code. Only 1 to 8 work,
     * since onCreateView indexes an eight-entry drawable array with type - 1.
     */
    public static int type;
    /**
     * Category id from the arguments, or null. When it is set, the URL gains a category parameter,
     * the toolbar takes parseColor, the right menu item is hidden and the tag overlay leaves this
     * category out.
     */
    private static String category;
    public static Toolbar toolbar;
    public static SlideAdapter adapter;
    /**
     * Date of onCreateView in yyyy-MM-dd form. The grouping and the snooze times measure from it,
     * so they keep that day until the view is created again.
     */
    public static String today;
    /**
     * Midnight of today in milliseconds, local time.
     */
    private static long longToday;
    /**
     * Year and month of today, the first seven characters yyyy-MM, compared with each mail's date
     * for the month bucket.
     */
    private static String tMonth;
    /**
     * Day of week with Monday as 1 and Sunday as 7, derived in onCreateView from
     * Calendar.DAY_OF_WEEK.
     */
    public static int week;

    private View rootView;
    private static String activityTitle;
    /**
     * Tile colors for senders of type unreg_user. There are 27 entries: indexes 0 to 25 serve
     * first letters A to Z, and index 26 serves any other first character.
     */
    public static int[] colors = new int[]{-12928528, -88320, -45013, -57506, -6661707, -14176671, -13264677, -47574, -9382700, -932849,
            -16724104, -955241, -2641691, -4802250, -359573, -145509, -10643791, -4662914, -9677264, -5421233,
            -12552625, -10520432, -6198226, -5590339, -1223322, -10642196, -11760412};
    /**
     * Day-precision format in the default time zone, used both to compare dates as strings and to
     * derive today's midnight.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Milliseconds in a day, 24 x 60 x 60 x 1000; all day arithmetic here uses fixed 24-hour
     * steps.
     */
    public static long oneDay = 86400000;

    /**
     * Toolbar color parsed from tagColor; it stays 0 when no color argument was given.
     */
    private static int parseColor = 0;

    /**
     * Date buckets filled by listAddTag; titleClickListener maps a header id from 0x1 to 0x5 back
     * to one of these five.
     */
    private static ArrayList<MailListActivity.MessageItem> todayList = new ArrayList<>();
    private static ArrayList<MailListActivity.MessageItem> threeList = new ArrayList<>();
    private static ArrayList<MailListActivity.MessageItem> weekList = new ArrayList<>();
    private static ArrayList<MailListActivity.MessageItem> monthList = new ArrayList<>();
    private static ArrayList<MailListActivity.MessageItem> atherList = new ArrayList<>();
    /**
     * Display list of header items (mail null) and mail items in bucket order. The adapter counts
     * it, and row positions index it.
     */
    private static ArrayList<MailListActivity.MessageItem> newMailsList = new ArrayList<>();
    /**
     * CallBack that opened the custom time picker; onActivityResult hands the picked time to it.
     */
    private static CallBack clickBack;
    public static boolean resumeRefresh = false;
    /**
     * Empty-state view. It is set as the list's empty view only after the first successful load,
     * and its top drawable depends on type.
     */
    private TextView nviewMsg;
    /**
     * Hex color without the leading #, or null.
     */
    private String tagColor;

    /**
     * Packs the four values into the arguments as Serializable. onCreate casts them back, so
     * title, category and color may be null, but type is unboxed there and must be present.
     */
    public static MailListFragment newInstance(String title, int type, String category, String color) {
        Bundle args = new Bundle();
        args.putSerializable("title", title);
        args.putSerializable("type", type);
        args.putSerializable("category", category);
        args.putSerializable("color", color);
        MailListFragment fragment = new MailListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments go into static fields, which the static helpers and the inner classes
        // share.
        activityTitle = (String) getArguments().getSerializable("title");
        type = (Integer) getArguments().getSerializable("type");
        category = (String) getArguments().getSerializable("category");
        tagColor = (String) getArguments().getSerializable("color");
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mail_list, container, false);
        SendEmailActivity.getEmailQm();
        NetHelper.checkNetwork(getActivity(), true);
        rootView.findViewById(R.id.iv_postemail).setVisibility(View.GONE);
        activity = getActivity();
        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        // Returning false leaves the touch unconsumed, so the refresh layout's own touch handling
        // still runs.
        mSwipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        initView();

        // Builds a color string such as #3399FF from the tagColor 3399FF. Color.parseColor throws
        // IllegalArgumentException if the text is not a valid color.
        if (tagColor != null) {
            String ss = ('#') + tagColor;
            parseColor = Color.parseColor(ss);
        }
        // mAppURL keeps a trailing & so paging parameters can be appended. Type 1 with category c
        // gives /api2/mail/all?type=1&category=c& before pagesize and sort are added.
        mAppURL += "type=" + type + "&";
        if (category != null) {
            mAppURL += "category=" + category + "&";
        }
        nviewMsg = (TextView) rootView.findViewById(R.id.tv_null_msg);
        // The array is indexed by type - 1, with one drawable per list type from 1 to 8; types 5
        // and 6 share one.
        nviewMsg.setCompoundDrawablesWithIntrinsicBounds(0, new int[]{R.drawable.null_inbox, R.drawable.null_sent, R.drawable.null_drafts, R.drawable.null_starred, R.drawable.null_trash,
                R.drawable.null_trash, R.drawable.null_snoozed, R.drawable.null_done}[type - 1], 0, 0);
        // Formats now as yyyy-MM-dd and parses it back, which yields today's local midnight in
        // longToday. If parsing failed, longToday would keep the value it had.
        today = formatter.format(new Date());
        tMonth = today.substring(0, 7);
        try {
            Date date = formatter.parse(today);
            longToday = date.getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar rightNow = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7. Subtracting one gives Monday 1 through
        // Saturday 6 and Sunday 0, and the Sunday 0 is then moved to 7.
        week = rightNow.get(Calendar.DAY_OF_WEEK) - 1;

        if (week == 0) {
            week = 7;
        }
        return rootView;

    }

    /**
     * Pull-to-refresh only stops the spinner; loading is started by loadNextPage and synchronize,
     * not by this gesture.
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            mSwipeLayout.setRefreshing(false);
        }
    };

    /**
     * Syncs new mail step by step. With x = 0 it regroups and redraws. With x = -1 it asks
     * /syncmailnums for a count and uses it only to stop the spinner when it is 0 or less. With x
     * > 0 it fetches one mail from /sync, puts it at the head of mails and calls itself with x -
     * 1. For example, synchronize(2) makes at most two /sync requests, then the x = 0 step
     * regroups; a reply without JMmail ends the chain early with the same regroup.
     */
    public void synchronize(final int x) {

        if (x == 0) {
            listAddTag();
            adapter.notifyDataSetChanged();
            if (mSwipeLayout != null)
                mSwipeLayout.setRefreshing(false);
        } else {
            if (x == -1 && mSwipeLayout != null) {
                mSwipeLayout.setRefreshing(true);
            }
            String url = "/api2/mail/syncmailnums?";
            if (x > 0) {
                url = "/api2/mail/sync?";
            }
            helper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    // Replies that arrive after onDestroy are dropped.
                    if (!destroy) {
                        if (x == -1) {
                            // The count arrives as a String; a non-numeric value is caught and
                            // leaves the spinner as it was.
                            String s = (String) data.get("JMMailsyncnums");
                            try {
                                int cnums = Integer.parseInt(s);
                                if (cnums <= 0 && mSwipeLayout != null)
                                    mSwipeLayout.setRefreshing(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (x > 0) {
                            JMmail mail = (JMmail) data.get("JMmail");
                            if (mail != null) {
                                MailListActivity.MessageItem item = new MailListActivity.MessageItem();
                                item.mail = mail;
                                mails.add(0, item);
                                synchronize(x - 1);
                            } else {
                                listAddTag();
                                adapter.notifyDataSetChanged();
                                if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);
                            }
                        }
                    }
                }

                @Override
                public void onFail() {
                    super.onFail();
                    if (mSwipeLayout != null)
                        mSwipeLayout.setRefreshing(false);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeRefresh) {
            resumeRefresh = false;
        }
        // Redraws on every resume, so changes made to the shared lists or their mails while the
        // fragment was hidden show up.
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * These overloads default to no search and no cache.
     */
    public void loadNextPage(boolean isRefresh) {
        loadNextPage(isRefresh, null, false);
    }

    public void loadNextPage(boolean isRefresh, String search) {
        loadNextPage(isRefresh, search, false);
    }

    /**
     * Loads page 0 when isRefresh is true, otherwise the page after mDataStatus.pageno. Either way
     * the reply goes through the same listener, which stops the spinner and calls udpateAdapter.
     * isLoading stays true until udpateAdapter or onFail clears it, and while it is true the
     * adapter will not ask for another page.
     */
    public void loadNextPage(final boolean isRefresh, final String search, boolean loadCache) {

        isLoading = true;
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                if (mListView == null || destroy) return;
                if (mSwipeLayout != null)
                    mSwipeLayout.setRefreshing(false);
                udpateAdapter(isRefresh, data);

                // The empty view is attached only after the first reply, so the empty message does
                // not appear while the first load is running.
                if (mListView.getEmptyView() == null) {
                    mListView.setEmptyView(nviewMsg);
                }
            }

            @Override
            public void onFail() {
                if (mSwipeLayout != null)
                    mSwipeLayout.setRefreshing(false);
                isLoading = false;
            }
        };
        // A refresh shows the spinner and builds the page-0 URL, then either hands a search to the
        // server or loads the plain list.
        if (isRefresh) {
            if (mSwipeLayout != null)
                mSwipeLayout.setRefreshing(true);
            String url = mAppURL + "pagesize=200&sort=updated_at&pageno=0";

            // A search is sent through putJWData with searchstr as a parameter and returns early.
            // Because of that, paging stays off until the next plain refresh and the cache is not
            // consulted for searches.
            if (search != null && !search.equals("")) {
                try {
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    if (search != null) {
                        params.put("searchstr", search);
                    }
                    helper.putJWData(mAppURL, params, null, listener);
                    isListEnd = true;
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // With loadCache, the cached page 0 is drawn at once and the network call follows, so
            // udpateAdapter runs twice. The md5 check there lets an unchanged second reply that
            // carries no mails leave the list alone.
            if (loadCache) {
                Hashtable<String, Object> data = helper.getJWDataCache(url);
                if (data != null) {
                    udpateAdapter(isRefresh, data);
                }
                helper.getJWData(getActivity(), url, listener);
            } else {
                helper.getJWData(getActivity(), url, listener);
            }
            // Any refresh that is not a search re-enables paging.
            isListEnd = false;
        } else {
            String url = mAppURL;
            // Without a status from an earlier page, the URL carries no paging parameters at all.
            if (mDataStatus == null) {
            } else {
                // Asks for the page after the last one received: if pageno 0 was loaded, pageno=1
                // is requested.
                int i = mDataStatus.pageno + 1;
                url += "pagesize=200&sort=updated_at&pageno=" + i;
            }
            if (NetHelper.checkNetwork(getActivity(), true)) {
                if (mSwipeLayout != null)
                    mSwipeLayout.setRefreshing(true);
                helper.getMD5JWData(url, listener);
            } else {
                // Offline, no request is made, so isLoading is cleared here to allow a later
                // attempt.
                isLoading = false;
            }
        }
    }


    /**
     * Rebuilds the date buckets and newMailsList from mails, and sets each mail's text to at most
     * the first 50 characters of its content as plain text. The checks run in this order: same
     * date string as today; later than midnight two days ago; from Thursday (week 4) on, later
     * than this Monday's midnight; same yyyy-MM; otherwise earlier. Monday to Wednesday skip the
     * week check, because this Monday's midnight is then no earlier than the two-days-ago cutoff,
     * so the last-days bucket already covers this week.
     */
    public static void listAddTag() {
        if (activity == null) return;
        todayList.clear();
        threeList.clear();
        weekList.clear();
        monthList.clear();
        atherList.clear();
        newMailsList.clear();

        for (MailListActivity.MessageItem item : mails) {
            JMmail mail = item.mail;
            // updated_at is in seconds; the L suffix keeps the multiplication in long.
            long cTime = mail.updated_at * 1000L;
            String time = formatter.format(new Date(cTime));

            String s = mail.content;
            s = MailActivity.getTextFromHtml(s);
            if (s.length() > 50) {
                mail.text = s.substring(0, 50);
            } else {
                mail.text = s;
            }
            if (time.equals(today)) {
                todayList.add(item);
            } else if (cTime > (longToday - oneDay * 2)) {
                threeList.add(item);
            } else if (week > 3) {
                // Midnight of this Monday. On a Friday (week 5) it is longToday minus 4 days, so a
                // mail from Tuesday goes to weekList, and one from last Sunday falls through to
                // the month or earlier bucket.
                long start = longToday - oneDay * (week - 1);
                if (cTime > start) {
                    weekList.add(item);
                } else if (tMonth.equals(time.substring(0, 7))) {
                    monthList.add(item);
                } else {
                    atherList.add(item);
                }
            } else {
                if (tMonth.equals(time.substring(0, 7))) {
                    monthList.add(item);
                } else {
                    atherList.add(item);
                }
            }
        }
        // Header ids 0x1 to 0x5 follow the bucket order and are read back by titleClickListener;
        // empty buckets get no header.
        Resources re = activity.getResources();
        addTag(todayList, re.getString(R.string.mail_group_today), 0x1);
        addTag(threeList, re.getString(R.string.mail_group_last3days), 0x2);
        addTag(weekList, re.getString(R.string.mail_group_thisweek), 0x3);
        addTag(monthList, re.getString(R.string.mail_group_thismonth), 0x4);
        addTag(atherList, re.getString(R.string.mail_group_earlier), 0x5);
    }

    /**
     * Appends a header item (no mail, a title and an id) followed by the bucket's mails; a null or
     * empty list adds nothing. SlideAdapter tells headers from mails by the null mail.
     */
    public static void addTag(List<MailListActivity.MessageItem> list, String title, int id) {
        if (list != null && list.size() > 0) {
            MailListActivity.MessageItem item = new MailListActivity.MessageItem();
            item.title = title;
            item.id = id;
            newMailsList.add(item);
            newMailsList.addAll(list);
        }
    }

    public int mScrollState;
    private boolean isLoading = false;
    /**
     * Set when a page comes back with no mails or when a search is sent; while it is true, the
     * last row does not trigger loadNextPage.
     */
    private boolean isListEnd = false;
    /**
     * Base list URL; onCreateView appends type and category, each ending with &.
     */
    private String mAppURL = "/api2/mail/all?";

    private ListViewCompat mListView;
    /**
     * Status of the last reply. It gives the page number for paging and the md5 compared on
     * refresh.
     */
    private JMStatus mDataStatus;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * md5 of the last refresh applied; it is an empty string until the first one.
     */
    public String md5 = "";

    /**
     * Applies one reply. A refresh whose md5 matches the stored one and that has no mails returns
     * with the list untouched; any other empty refresh drops the cached page 0. A refresh then
     * empties mails and redraws before refilling from the reply and storing the new md5, so an
     * empty refresh leaves an empty list. A next-page reply appends. No mails sets isListEnd,
     * which stops paging; a reply without JMStatus only clears isLoading.
     */
    public void udpateAdapter(boolean isRefresh, Hashtable<String, Object> data) {
        if (destroy || activity == null) return;

        isLoading = false;
        mDataStatus = (JMStatus) data.get("JMStatus");
        if (mDataStatus == null) return;
        ArrayList<JMmail> mailList = (ArrayList<JMmail>) data.get("JMmails");
        if (isRefresh) {
            if (md5.equals(mDataStatus.md5)) {
                if (mailList == null || mailList.size() == 0)
                    return;
            }
            if (mailList == null || mailList.size() == 0) {
                String url = mAppURL + "pagesize=200&sort=updated_at&pageno=0";
                helper.removeCacheItem(url);
            }
            mails.clear();
            listAddTag();
            adapter.notifyDataSetChanged();
            md5 = mDataStatus.md5;
        }
        if (mailList != null && mailList.size() > 0) {
            for (int i = 0; i < mailList.size(); i++) {
                // Content is passed through removeTag once on arrival; listAddTag later derives
                // the plain-text preview from the result.
                mailList.get(i).content = MailActivity.removeTag(mailList.get(i).content);
            }
            if (isRefresh) {
                mails.clear();
                for (JMmail m : mailList) {
                    MailListActivity.MessageItem item = new MailListActivity.MessageItem();
                    item.mail = m;
                    mails.add(item);
                }
            } else {
                for (JMmail m : mailList) {
                    MailListActivity.MessageItem item = new MailListActivity.MessageItem();
                    item.mail = m;
                    mails.add(item);
                }
            }
            listAddTag();
            adapter.notifyDataSetChanged();

        } else {
            isListEnd = true;
        }
    }

    /**
     * Only records the scroll state; paging is driven from getView, not from scrolling.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            mScrollState = scrollState;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    /**
     * Creates the adapter and wires row taps. Taps are ignored during a slide gesture, on header
     * rows and while anything is selected. A thread (emails_num > 1) opens
     * MailListSecondaryActivity, and in type 3 a single mail opens SendEmailActivity as a draft.
     * Any other mail opens MailActivity and is marked read both on the server, without a toast,
     * and locally.
     */
    public void initView() {
        mListView = (ListViewCompat) rootView.findViewById(R.id.list);
        adapter = new SlideAdapter();
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (SlideView.isScroll) return;
                // position indexes newMailsList, header rows included, which is the list the
                // adapter serves.
                MailListActivity.MessageItem messageItem = newMailsList.get(position);
                if (messageItem.mail != null && selectMails.size() == 0) {
                    if (messageItem.mail.emails_num > 1) {
                        // touchItem is set before the screen opens, so later static calls such as
                        // removeTouchItem or star act on this row.
                        touchItem = messageItem;
                        Intent intent = new Intent(getActivity(), MailListSecondaryActivity.class);
                        intent.putExtra("JMmail", messageItem.mail);
                        intent.putExtra("isSecond", true);
                        startActivity(intent);
                    } else if (type == 3) {
                        Intent inten = new Intent(getActivity(), SendEmailActivity.class);
                        inten.putExtra("DraftMail", messageItem.mail);
                        startActivity(inten);
                    } else {
                        touchItem = messageItem;
                        Intent intent = new Intent(getActivity(), MailActivity.class);
                        intent.putExtra("JMmail", messageItem.mail);
                        startActivity(intent);
                        readAll(touchItem.mail, false);
                        messageItem.mail.unread_num = 0;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        mListView.setOnScrollListener(onScrollListener);
        if (type != 5) {
        }
    }

    public void setListener() {

    }


    @Override
    public void onClick(View v) {

    }

    public void readAll(JMmail mail) {
        readAll(mail, true);
    }

    /**
     * Acts only when the mail has unread items. The request sends im_id as a one-element JSON
     * array, e.g. im_id=["42"], and its callbacks do nothing extra. The unread count is zeroed and
     * the list redrawn right away, without waiting for the reply.
     */
    public void readAll(JMmail mail, boolean showToast) {

        if (mail.unread_num > 0) {
            String url = "/api2/mail/readall?im_id=[\"" + mail.im_id + "\"]";
            helper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                }

                @Override
                public void onFail() {
                    super.onFail();
                }
            });
            mail.unread_num = 0;
            adapter.notifyDataSetChanged();
            if (showToast)
                Toast.makeText(getActivity(), R.string.mail_asread_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Switches the toolbar between normal and selection mode by the size of selectMails; type 5 is
     * left alone. Types 2, 3 and 4 only toggle deleteMenu and show Selected(n). The other types
     * retitle and re-icon left, right and oneMenu, hide left in selection mode for type 8, and use
     * parseColor as the toolbar color when a category is set. It uses the static menu items, so it
     * must run after onCreateOptionsMenu has filled them.
     */
    public static void changeToolBar() {
        if (type == 5) return;
        if (type == 2 || type == 3 || type == 4) {
            if (selectMails.size() == 0) {
                activity.setTitle(activityTitle);
                if (toolbar != null) {
                    toolbar.setTitleTextColor(Color.WHITE);
                    toolbar.setBackgroundColor(0xFFD94334);
                }
                deleteMenu.setVisible(false);
            } else {
                if (activity != null)
                    activity.setTitle("Selected(" + selectMails.size() + ")");
                if (toolbar != null) {
                    toolbar.setBackgroundColor(0xFFF7F7F7);
                    toolbar.setTitleTextColor(0xFF494949);
                }
                deleteMenu.setVisible(true);
            }
        } else {
            if (selectMails.size() == 0) {
                if (left != null && right != null) {
                    left.setTitle(R.string.action_search);
                    right.setTitle(R.string.mail_joymail_files);
                }

                activity.setTitle(activityTitle);
                if (left != null && right != null && left != null && right != null) {
                    oneMenu.setVisible(false);
                    oneMenu.setIcon(icon);
                    left.setIcon(R.drawable.abc_ic_search_api_mtrl_alpha);
                    right.setIcon(R.drawable.mail_file_icon);
                    if (type == 8) {
                        left.setVisible(true);
                    }
                }
                if (toolbar != null) {
                    toolbar.setBackgroundColor(0xFFD94334);
                    toolbar.setTitleTextColor(Color.WHITE);
                    activity.setTitle(activityTitle);
                    toolbar.setBackgroundColor(0xFFD94334);
                    if (category != null) {
                        toolbar.setBackgroundColor(parseColor);
                        right.setVisible(false);
                    }
                }
                // Collapses the search view, if it was expanded, when selection ends.
                MenuItemCompat.collapseActionView(left);
            } else {
                left.setTitle(R.string.mail_done_count);
                right.setTitle(R.string.chat_more);
                MenuItemCompat.collapseActionView(left);
                // mail_selected is a format string that receives the count.
                String s = activity.getResources().getString(R.string.mail_selected);
                s = String.format(s, selectMails.size());
                if (activity != null)
                    activity.setTitle(s);
                // Removing the action view turns left into a plain button for the done action; the
                // else branch of action_tow puts the SearchView back when nothing is selected.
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
                    toolbar.setBackgroundColor(0xFFF7F7F7);
                    toolbar.setTitleTextColor(0xFF494949);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
    }

    /**
     * Keeps at most one row open: a slide on any other row shrinks the remembered one, and status
     * 2 records the sliding row as the open one.
     */
    @Override
    public void onSlide(View view, int status) {
        if (mLastSlideViewWithStatusOn != null && mLastSlideViewWithStatusOn != view) {
            mLastSlideViewWithStatusOn.shrink();
        }

        if (status == 2) {
            mLastSlideViewWithStatusOn = (SlideView) view;
        }
    }

    /**
     * Handles the menu: delete (or the one action); the left item as done or search; and the right
     * item as more options, empty trash or files, depending on selection and type. Items leave the
     * local lists before the request is sent, so the list changes even if the request later fails.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                return true;

            case R.id.action_delete:
            case R.id.action_one:
                // Builds a JSON array of ids, using id for type 3 and im_id otherwise: two mails
                // give ["a","b"] once the trailing comma is cut. The items leave mails and the
                // selection is cleared before removeMail sends the request, with removeTouch false
                // because the items are already gone.
                if (selectMails.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (MailListActivity.MessageItem message : selectMails) {
                        JMmail mm = message.mail;
                        if (type == 3) {
                            sb.append("\"" + mm.id + "\",");
                        } else {
                            sb.append("\"" + mm.im_id + "\",");

                        }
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

                // Marks the selected mails done through /complete with type=0 and drops them from
                // the list; with nothing selected, the item opens the search view instead.
                if (selectMails.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (MailListActivity.MessageItem message : selectMails) {
                        JMmail mm = message.mail;
                        sb.append("\"" + mm.im_id + "\",");
                        mails.remove(message);
                    }
                    sb = sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");
                    selectMails.clear();
                    changeToolBar();
                    listAddTag();
                    adapter.notifyDataSetChanged();
                    String url = "/api2/mail/complete?type=" + 0 + "&im_id=" + sb.toString();
                    helper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {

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
                } else {
                    //打开搜索框
                    left.setActionView(searchView);
                    MenuItemCompat.expandActionView(left);
                }
                break;
            case R.id.action_create_email:
                // With a selection, this opens the options sheet of snooze, star and move; the
                // break inside the if keeps it from reaching the trash and files branch.
                if (selectMails.size() > 0 ) {
                    String title = getResources().getString(R.string.mail_more_setup);
                    ArrayList<String> strList = new ArrayList<>();
                    ArrayList<Integer> imgIds = new ArrayList<>();
                    strList.add(getResources().getString(R.string.mail_snoozed_more));
                    strList.add(getResources().getString(R.string.mail_star));
                    strList.add(getResources().getString(R.string.mail_move_to));

                    imgIds.add(R.drawable.mail_leater_icon);
                    imgIds.add(R.drawable.star_icon);
                    imgIds.add(R.drawable.move_to_icon);

                    Intent intent = new Intent(getActivity(), SelectPicActivity.class);
                    intent.putExtra("requestCode", 99);
                    intent.putExtra("title", title);
                    intent.putExtra("strList", strList);
                    intent.putExtra("imgIds", imgIds);
                    startActivityForResult(intent, PIC_RESULT);
                    break;
                }
                // Without a selection, type 5 asks for confirmation before emptying the trash on
                // the server and clears the local list at once; other types open the file browser.
                if (type == 5) {
                    //清空废件箱
                    if (mails.size() > 0) {
                        new AlertDialogPro.Builder(getActivity())
                                .setTitle(R.string.mail_clear_trash_tip_title)
                                .setMessage(R.string.mail_clear_trash_tip_msg)
                                .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String url = "/api2/mail/setempty?";
                                        helper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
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
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                }else {
                    Intent intent = new Intent(getActivity(), FileActivity2.class);
                    intent.putExtra("file_root_type", 5);
                    startActivity(intent);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * Sends a remove request. im_id is the already formatted id value, such as the JSON array
     * built by the batch delete, and type 3 uses the draft endpoint with id=. With removeTouch,
     * the current touchItem is also taken out of mails and the list redrawn, without waiting for
     * the reply.
     */
    public static void removeMail(final Activity activity, String im_id, boolean removeTouch) {
        String url = "/api2/mail/remove?type=1&im_id=" + im_id;
        if (type == 3) {
            url = "/api2/mail/removedraft?id=" + im_id;
        }

        helper.getJWData(activity, url, new HttpUtil.HttpUtilListener() {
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
        if (removeTouch && mails != null && adapter != null) {
            mails.remove(touchItem);
            listAddTag();
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Sets or clears the star on one mail, locally and on the server, and gives touchItem's mail
     * the same value. In type 4, un-starring removes touchItem and saves its index in
     * touchPosition, and starring puts it back at that index. A row at index 3 that is un-starred
     * and then starred again returns to index 3.
     */
    public static void star(final Activity activity, JMmail mail, final boolean isStar) {
        int x = isStar ? 1 : 0;
        mail.star = x;
        if (type == 4 && touchItem != null) {
            if (isStar) {
                mails.add(touchPosition, touchItem);
            } else {
                touchPosition = mails.indexOf(touchItem);
                mails.remove(touchItem);
            }
            listAddTag();
            adapter.notifyDataSetChanged();
        }
        if (touchItem != null)
            touchItem.mail.star = x;
        String url = "/api2/mail/star?im_id=" + mail.im_id + "&star=" + x;
        helper.getJWData(activity, url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                if (isStar) {
                    Toast.makeText(activity, R.string.mail_star_succeed, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.mail_clear_star_succeed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });

    }

    /**
     * Index that touchItem had in mails when star removed it, used to put it back.
     */
    public static int touchPosition = 0;

    /**
     * Batch star for the selected rows: sets star to 1 on each mail, builds a JSON array of im_id
     * values and sends one request. The parameter hides the static mails field, so the clear below
     * empties the list passed in. When called from onActivityResult that list is selectMails,
     * which ends selection mode before changeToolBar runs.
     */
    public void star(List<MailListActivity.MessageItem> mails) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (MailListActivity.MessageItem message : mails) {
            JMmail mm = message.mail;
            sb.append("\"" + mm.im_id + "\",");
            int x = 1;
            mm.star = x;
        }
        sb = sb.deleteCharAt(sb.length() - 1);
        sb.append("]");

        mails.clear();
        changeToolBar();
        adapter.notifyDataSetChanged();
        String url = "/api2/mail/star?im_id=" + sb.toString() + "&star=1";
        helper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                Toast.makeText(getActivity(), R.string.mail_star_succeed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
    }

    /**
     * Builds the menu and stores its items in the static fields used by changeToolBar and
     * onOptionsItemSelected. Its signature differs from Fragment's onCreateOptionsMenu(Menu,
     * MenuInflater), so it is not that callback and runs only when called directly. Types 2, 3 and
     * 4 get only a hidden delete item. The others get oneMenu, left with a SearchView, and right,
     * which becomes empty trash in type 5 and is hidden when a category is set.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (type == 2 || type == 3 || type == 4) {
            getActivity().getMenuInflater().inflate(R.menu.only_delete_menu, menu);
            deleteMenu = menu.findItem(R.id.action_delete);
            deleteMenu.setVisible(false);
        } else {
            getActivity().getMenuInflater().inflate(R.menu.mail_create, menu);
            oneMenu = menu.findItem(R.id.action_one);
            left = menu.findItem(R.id.action_tow);
            right = menu.findItem(R.id.action_create_email);
            if (type == 5) {
                right.setIcon(R.drawable.total_elimination);
                right.setTitle(R.string.mail_clear_trash);
            }
            if (category != null) {
                right.setVisible(false);
            }
            oneMenu.setVisible(false);
            icon = oneMenu.getIcon();

            searchView = (SearchView) menu.findItem(R.id.action_tow).getActionView();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String arg0) {
                    return true;
                }

                // Each change in the query triggers a request: text searches on the server, while
                // an empty or blank query reloads page 0 with the cached copy first.
                @Override
                public boolean onQueryTextChange(String search) {
                    search = search.trim();
                    if (search.equals("") || search.isEmpty()) {
                        loadNextPage(true, null, true);
                    } else {
                        loadNextPage(true, search);
                    }
                    return false;
                }
            });
        }
        return true;
    }

    /**
     * Handles the options sheet, whose result code is the drawable id of the picked row, and the
     * time picker. Single-mail actions use touchItem, which CallBack.more set before opening the
     * sheet; star switches to the batch form when rows are selected.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case PIC_RESULT:
                switch (resultCode) {
                    case R.drawable.yidu_icon:
                        readAll(touchItem.mail);
                        break;
                    case R.drawable.star_icon:
                        //标星
                        if (selectMails.size() > 0) {
                            star(selectMails);
                        } else
                            star(activity, touchItem.mail, true);
                        break;
                    case R.drawable.move_to_icon:
                        //移动到标签
                        showTagView(activity, false);
                        break;
                    case R.drawable.clear_star_icon:
                        //清除星标
                        star(activity, touchItem.mail, false);
                        break;
                    // Snooze from the sheet reuses the later() dialog reached through the first
                    // selected row's slide view.
                    case R.drawable.mail_leater_icon:
                        if (selectMails.size() > 0) {
                            MailListActivity.MessageItem messageItem = selectMails.get(0);
                            messageItem.slideView.back.later();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case DATE_TIME_PICKER:
                Activity activity = getActivity();
                if (resultCode == Activity.RESULT_OK) {
                    // The picked time in milliseconds, or 0 if the extra is absent; customTime
                    // converts it to seconds.
                    long l = intent.getLongExtra("MailPostponedTimeMillis", 0);
                    clickBack.customTime(l);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Adapter over newMailsList; positions double as item ids. The inflater is taken when the
     * adapter is built, so it must be created while the fragment is attached, as initView does.
     */
    public class SlideAdapter extends BaseAdapter {

        private LayoutInflater mInflater = getActivity().getLayoutInflater();

        SlideAdapter() {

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
            MailListActivity.MessageItem item = newMailsList.get(position);

            SlideView slideView = (SlideView) convertView;
            ViewHolder holder;
            // A recycled row is reused unless CallBack.remove marked it isDelete. Reused rows get
            // their height and visibility reset in case a previous use changed them.
            if (slideView == null || slideView.isDelete) {
                View itemView = mInflater.inflate(R.layout.item_mail, null);

                slideView = new SlideView(getActivity());
                slideView.setContentView(itemView);

                // ViewHolder ignores the boolean argument.
                holder = new ViewHolder(slideView, type != 5);
                slideView.setTag(holder);
                slideView.banSlide = true;
            } else {
                slideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                slideView.setVisibility(View.VISIBLE);
                holder = (ViewHolder) slideView.getTag();
            }

            // Header row: shows the bucket title, and its edit button carries the bucket id for
            // titleClickListener. The button is hidden unless type is 1 or a category is set.
            if (item.mail == null) {
                holder.layoutCount.setVisibility(View.GONE);
                holder.layoutTitle.setVisibility(View.VISIBLE);
                holder.tv.setText(item.title);

                if (type != 1 && category == null) {
                    holder.edit.setVisibility(View.GONE);
                } else {
                    holder.edit.setTag(item.id);
                }
            } else {

                holder.layoutCount.setVisibility(View.VISIBLE);
                holder.layoutTitle.setVisibility(View.GONE);
                JMmail mail = item.mail;
                holder.message = item;

                // Thread rows show comment and mail counts and up to three avatars. All three are
                // hidden first because the view may be recycled. The first slot gets the sender's
                // avatar, which the first shared object then overwrites if there is one.
                if (mail.emails_num > 1) {
                    holder.layoutBottom.setVisibility(View.VISIBLE);
                    holder.tvComment.setText(mail.comments_num + "");
                    holder.tvEmailsNum.setText(mail.emails_num + "");
                    holder.ivHead3.setVisibility(View.GONE);
                    holder.ivHead2.setVisibility(View.GONE);
                    holder.ivHead1.setVisibility(View.GONE);


                    if (mail.sender[0].avatar != null) {
                        holder.ivHead1.setVisibility(View.VISIBLE);
                        helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.ivHead1,
                                R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead1));
                    }

                    if (mail.share_objs != null && mail.share_objs.length > 0) {
                        holder.ivHead1.setVisibility(View.VISIBLE);
                        if (mail.share_objs[0].avatar != null) {
                            helper.setImageToView(2, mail.share_objs[0].avatar.avatar_l, holder.ivHead1,
                                    R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead1));
                        }

                        if (mail.share_objs.length > 1) {
                            holder.ivHead2.setVisibility(View.VISIBLE);
                            if (mail.share_objs[1].avatar != null) {
                                helper.setImageToView(2, mail.share_objs[1].avatar.avatar_l, holder.ivHead2,
                                        R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead2));
                            }
                        }

                        if (mail.share_objs.length > 2) {
                            holder.ivHead3.setVisibility(View.VISIBLE);
                            if (mail.share_objs[2].avatar != null) {
                                helper.setImageToView(2, mail.share_objs[2].avatar.avatar_l, holder.ivHead3,
                                        R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead3));
                            }
                        }
                    }
                } else {
                    holder.layoutBottom.setVisibility(View.GONE);
                }

                //增加头像
                holder.head.setImageResource(R.drawable.default_avatar);

                // Registered senders get an avatar in the 45 dp container, and unreg_user senders
                // a letter tile in the 35 dp one. Which face shows, and mIndex, follow membership
                // in selectMails, so a recycled row shows the right selection state and the next
                // flip goes the right way.
                if (!mail.sender[0].type.equals("unreg_user")) {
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
                    if (mail.sender[0].avatar != null) {
                        helper.setImageToView(2, mail.sender[0].avatar.avatar_l, holder.head,
                                R.drawable.default_avatar, helper.getLayoutSize(holder.head));
                    }
                } else {
                    holder.setWidth(35);
                    holder.mContainer = holder.container2;
                    holder.container.setVisibility(View.GONE);
                    holder.container2.setVisibility(View.VISIBLE);
                    holder.mImageView1 = holder.key;
                    holder.mImageView2 = holder.key2;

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

                    // The tile letter and color come from the first character of the uppercased
                    // name. "bob" gives B and colors[1], while a digit or a non-Latin letter gives
                    // colors[26]. The name must not be empty.
                    char[] chars = mail.sender[0].name.toUpperCase().toCharArray();
                    String k = "" + chars[0];
                    // letters A-Z pick their own color, anything else uses the last one
                    int x = 26;
                    if (chars[0] >= 'A' && chars[0] <= 'Z')
                        x = chars[0] - 'A';
                    holder.key.setBackgroundColor(colors[x]);
                    holder.key.setText(k);
                }

                // A missing subject is replaced in the mail object itself, so the placeholder
                // stays on it after this row is drawn.
                if (mail.subject == null || mail.subject.equals("")) {
                    mail.subject = getResources().getString(R.string.mail_nosubject);
                }

                // An unread mail gets the email_shape drawable at the start of its title.
                int leftIcon = 0;
                if (mail.unread_num > 0) {
                    leftIcon = R.drawable.email_shape;
                }

                // If attaches_num is 0 but attaches_list exists, the count is taken from the list
                // length and stored.
                if (mail.attaches_num == 0) {
                    if (mail.attaches_list != null)
                        mail.attaches_num = mail.attaches_list.length;
                }
                if (mail.attaches_num > 0) {
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, R.drawable.email_accessory, 0);
                } else {
                    holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, 0, 0);
                }


                holder.title.setText(mail.subject);

                helper.toTimeAgo(longToday);

                long cTime = mail.updated_at * 1000L;
                String time = formatter.format(new Date(cTime));

                // yyyy-MM-dd becomes MM/dd: substring(5) drops the year and its dash, then the
                // remaining dash turns into a slash.
                time = time.substring(5);
                time = time.replace("-", "/");
                holder.time.setText(time);
                // Sender name, two spaces, then each recipient followed by a space; only the
                // sender's name gets the colored span.
                if (mail.recipient != null) {
                    StringBuilder sb = new StringBuilder();
                    String name = mail.sender[0].name;
                    sb.append(name + "  ");
                    for (JMUser u : mail.recipient) {
                        sb.append(u.name + " ");
                    }

                    SpannableStringBuilder builder2 = new SpannableStringBuilder(sb.toString());
                    ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFF494949);
                    builder2.setSpan(redSpan, 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.recipient.setText(builder2);
                }

                // The mail is kept on the time view so the type 7 click listener can read its
                // snoozed_at.
                holder.time.setTag(mail);

                holder.content.setText(mail.text);
                // Links the item to its row view for the slide actions, and closes any slide state
                // left from the view's previous use.
                item.slideView = slideView;
                item.slideView.shrink();
                item.slideView.activity = getActivity();

                //auto loading next page
                if (position == newMailsList.size() - 1 && !isListEnd && !isLoading) {
                    // Only mail rows reach this check; because addTag always puts a header before
                    // its mails, the last row of newMailsList is always a mail.
                    loadNextPage(false);
                }
                // Some types replace the date with a small icon; type 7 also shows the snooze time
                // in a dialog when the icon is tapped.
                switch (type) {
                    case 3:
                        holder.time.setText("");
                        holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_draft_small_icon, 0, 0, 0);
                        break;
                    case 4:
                        holder.time.setText("");
                        holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_marked_small_icon, 0, 0, 0);
                        break;
                    case 7:
                        holder.time.setText("");
                        holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.later_smal_icon, 0, 0, 0);
                        holder.time.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JMmail mail = (JMmail) v.getTag();
                                if (mail != null) {
                                    // snoozed_at is in seconds.
                                    long ttt = mail.snoozed_at * 1000L;
                                    String time = MailActivity.formatter.format(new Date(ttt));
                                    String s = getResources().getString(R.string.mail_snoozed_msg);

                                    new AlertDialogPro.Builder(activity)
                                            .setTitle(R.string.email_prompt)
                                            .setMessage(s + " " + time)
                                            .setPositiveButton(R.string.app_iknow, null)
                                            .show();
                                }
                            }
                        });
                        break;
                    case 8:
                        holder.time.setText("");
                        holder.time.setCompoundDrawablesWithIntrinsicBounds(R.drawable.email_done_small_icon, 0, 0, 0);
                        break;
                    default:
                        break;
                }

                // Logs how long this row took to bind, in microseconds.
                long val = (System.nanoTime() - startTime) / 1000;
                Log.e("Test", "Position:----------->" + position + ":" + val);
            }

            return slideView;
        }

    }

    /**
     * Row the latest single-mail action targets. Row taps and CallBack.more set it; star,
     * removeMail, removeTouchItem, the sheet's read and star choices, and the move dialog read it.
     */
    public static MailListActivity.MessageItem touchItem;

    /**
     * Drops touchItem from mails and regroups; it does nothing while mails is empty or the adapter
     * does not exist.
     */
    public static void removeTouchItem() {
        if (mails.size() > 0 && adapter != null) {
            mails.remove(touchItem);
            listAddTag();
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Adds a full-screen move-to-tag overlay over the given activity's content and loads the tag
     * list for it. With rows selected, picking a tag moves all of them at once. Otherwise a dialog
     * offers to move only touchItem, to move it and add a rule for its sender, or to cancel. The
     * inbox entry is a header without a tag, so its null tag sends the mail to /toinbox instead of
     * /move. finishActivity closes the activity after a move.
     */
    public static void showTagView(final Activity activity, final boolean finishActivity) {
        isShowTagView = true;
        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);

        previewLayout = (ViewGroup) inflater.inflate(R.layout.mail_tag_layout, null);
        previewLayout.setClickable(true);

        Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        previewLayout.setAnimation(anim);
        mRootView.addView(previewLayout);
        anim.startNow();


        Toolbar configToolbar = (Toolbar) previewLayout
                .findViewById(R.id.toolbar_actionbar);
        configToolbar.setTitle(R.string.mail_move_to);
        configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

        configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeView();
            }
        });


        final ListView list = (ListView) previewLayout
                .findViewById(R.id.list);

        // The inbox header is added only for a category or a type other than 1, and it shifts the
        // tag positions by one.
        if (category != null || type != 1) {
            View view = View.inflate(activity, R.layout.item_mail_tag, null);
            TextView color = (TextView) view.findViewById(R.id.tv_key);
            TextView text = (TextView) view.findViewById(R.id.tv_text);
            color.setCompoundDrawablesWithIntrinsicBounds(R.drawable.mail_inbox, 0, 0, 0);
            text.setText(R.string.mail_inbox_count);
            list.addHeaderView(view);
        }


        final BaseAdapter bAdapter = new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = View.inflate(activity, R.layout.item_mail_tag, null);
                CircleView color = (CircleView) view.findViewById(R.id.tv_key);
                TextView text = (TextView) view.findViewById(R.id.tv_text);
                // Tag colors are stored without the #, like tagColor.
                String ss = ('#') + box.mailtags[position].color;
                int parseColor = Color.parseColor(ss);
                color.setBackgroundColor(parseColor);
                text.setText(box.mailtags[position].name);
                // The tag id on the row view is what the click handler sends as category_id.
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
                // No rows until boxinfo has answered and set box.
                return box == null ? 0 : box.mailtags.length;
            }
        };
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (selectMails.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (MailListActivity.MessageItem message : selectMails) {
                        JMmail mm = message.mail;
                        sb.append("\"" + mm.im_id + "\",");
                        mails.remove(message);
                    }
                    sb = sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");
                    selectMails.clear();
                    changeToolBar();
                    listAddTag();
                    adapter.notifyDataSetChanged();
                    // Null for the inbox header, which carries no tag.
                    String tid = (String) view.getTag();
                    String url;
                    if (tid != null)
                        url = "/api2/mail/move?category_id=" + tid + "&im_id=" + sb.toString();
                    else
                        url = "/api2/mail/toinbox?im_id=" + sb.toString();
                    helper.getJWData(activity, url, new HttpUtil.HttpUtilListener() {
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
                    closeView();
                    if (finishActivity)
                        activity.finish();
                } else {
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(activity);
                    builder.setTitle(R.string.mail_ismove_confirm);

                    String s = activity.getResources().getString(R.string.mail_ismove_confirm_msg);
                    // With the header present, position 0 is the inbox and position n is
                    // mailtags[n - 1]; for example, position 2 names mailtags[1].
                    if (list.getHeaderViewsCount() > 0) {
                        if (position == 0) {
                            s = String.format(s, activity.getResources().getString(R.string.mail_inbox_count));
                        } else {
                            s = String.format(s, box.mailtags[position - 1].name);
                        }
                    } else {
                        s = String.format(s, box.mailtags[position].name);
                    }

                    builder.setMessage(s);

                    View v = View.inflate(activity, R.layout.mail_move_dialog, null);
                    builder.setView(v);
                    final AlertDialogPro show = builder.show();
                    TextView onlyone = (TextView) v.findViewById(R.id.tv_onlyone);
                    TextView allmove = (TextView) v.findViewById(R.id.tv_allmove);
                    TextView cancel = (TextView) v.findViewById(R.id.tv_cancel);


                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            show.dismiss();
                            String tid = (String) view.getTag();
                            StringBuilder sb = new StringBuilder();
                            String url = "";
                            String url2 = "";
                            // tv_cancel only closes the dialog. tv_allmove also prepares a rule
                            // request for the sender's email when a tag was picked, then falls
                            // into the single move.
                            switch (v.getId()) {
                                case R.id.tv_cancel:
                                    break;
                                case R.id.tv_allmove:
                                    mails.remove(touchItem);
                                    if (tid != null) {
                                        url2 = "/api2/mail/rule?email=" + touchItem.mail.sender[0].email + "&category_id=" + tid;
                                    }
                                    // falls through: the touched mail is moved as well
                                case R.id.tv_onlyone:
                                    mails.remove(touchItem);
                                    sb.append("[\"" + touchItem.mail.im_id + "\"]");
                                    if (tid != null) {
                                        url = "/api2/mail/move?category_id=" + tid + "&im_id=" + sb.toString();
                                    } else {
                                        url = "/api2/mail/toinbox?im_id=" + sb.toString();
                                    }
                                    // falls through
                                default:
                                    // The rule request has no listener and is sent before the
                                    // move.
                                    if (!url2.equals("")) {
                                        helper.getJWData(url2, null);
                                    }

                                    helper.getJWData(activity, url, new HttpUtil.HttpUtilListener() {
                                        @Override
                                        public void onSuccessJson(Hashtable<String, Object> data) {
                                            super.onSuccessJson(data);
                                            Toast.makeText(activity, R.string.mail_move_success, Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onFail() {
                                            super.onFail();
                                            Toast.makeText(activity, "Error！", Toast.LENGTH_SHORT).show();
                                        }
                                    });

                                    // The overlay closes and the list regroups without waiting for
                                    // the reply.
                                    closeView();
                                    listAddTag();
                                    adapter.notifyDataSetChanged();
                                    if (finishActivity)
                                        activity.finish();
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

        // The tag list is fetched each time the overlay opens.
        String mailNumber = "/api2/mail/boxinfo?";
        helper.getJWData(activity, mailNumber, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                box = (JMMailbox) data.get("JMMailbox");
                if (category != null) {
                    // Drops the current category from the tags. The new array is sized one
                    // smaller, so five tags become four, which expects the current category to be
                    // one of them.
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
        list.setAdapter(bAdapter);
    }


    /**
     * Starts the fade-out and removes the overlay in the same call, so the view leaves without
     * waiting for the animation; the flag makes a second call do nothing.
     */
    public static void closeView() {
        if (isShowTagView) {
            isShowTagView = false;
            Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(), R.anim.fade_out);
            previewLayout.setAnimation(anim);
            anim.startNow();

            mRootView.removeView(previewLayout);
        }
    }


    /**
     * Holds a row's views and the state of its avatar flip. The parity of mIndex picks the face:
     * even shows mImageView1 (avatar or letter) and odd shows mImageView2 (the selected face).
     * headImageClick turns the current face from 0 to 90 degrees, and when that ends SwapViews
     * advances mIndex, shows the other face and turns it from -90 to 0.
     */
    public static class ViewHolder {
        public ImageView head;
        View mImageView1 = null;
        View mImageView2 = null;
        View mStartAnimView = null;
        View mContainer = null;
        public View head2;
        public TextView title;
        public TextView time;
        public TextView recipient;
        public TextView content;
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
        public MailListActivity.MessageItem message;

        int mDuration = 500;//动画的持续时间
        float mCenterX = 0;//中心点X
        float mCenterY = 0;
        float mDepthZ = 0;//深度Z
        /**
         * Even means the front face and odd the selected face; getView resets it from selectMails
         * whenever the view is rebound.
         */
        int mIndex = 0;

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                headImageClick();
            }
        };

        /**
         * Looks up every row view; edit may be absent, so its listener is set only when it is
         * found.
         */
        ViewHolder(View view) {
            head = (ImageView) view.findViewById(R.id.iv_head);
            head2 = (View) view.findViewById(R.id.imageView2);
            title = (TextView) view.findViewById(R.id.tv_title);
            time = (TextView) view.findViewById(R.id.tv_time);
            recipient = (TextView) view.findViewById(R.id.tv_recipient);
            content = (TextView) view.findViewById(R.id.tv_content);

            layoutBottom = (View) view.findViewById(R.id.layout_bottom);
            tvComment = (TextView) view.findViewById(R.id.tv_comment);
            tvEmailsNum = (TextView) view.findViewById(R.id.tv_emails_num);
            ivHead1 = (ImageView) view.findViewById(R.id.iv_head1);
            ivHead2 = (ImageView) view.findViewById(R.id.iv_head2);
            ivHead3 = (ImageView) view.findViewById(R.id.iv_head3);


            key = (CircleView) view.findViewById(R.id.tv_key);
            key2 = (View) view.findViewById(R.id.tv_key2);
            container = (View) view.findViewById(R.id.container);
            container2 = (View) view.findViewById(R.id.container2);

            layoutTitle = view.findViewById(R.id.layout_title);
            layoutCount = view.findViewById(R.id.layout_count);
            tv = (TextView) view.findViewById(R.id.title);
            edit = (ImageView) view.findViewById(R.id.group_edit);
            if (edit != null) {
                edit.setOnClickListener(titleClickListener);
            }

            // Defaults to the avatar faces; getView switches them to the letter tiles for
            // unreg_user senders.
            mImageView1 = head;
            mImageView2 = head2;
            mContainer = container;
            mStartAnimView = mImageView1;
        }

        /**
         * The flag is not used; this delegates to the one-argument constructor.
         */
        ViewHolder(View view, boolean boo) {
            this(view);
        }

        /**
         * Starts the first half of the flip on animView around mCenterX and mCenterY, with
         * DisplayNextView chained to run the second half.
         */
        private void applyRotation(View animView, float start, float end) {
            final float centerX = mCenterX;
            final float centerY = mCenterY;

            final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, mDepthZ, true);
            //动画的持续时间，毫秒
            rotation.setDuration(mDuration);
            rotation.setInterpolator(new AccelerateInterpolator());
            rotation.setAnimationListener(new DisplayNextView());
            animView.startAnimation(rotation);
        }

        /**
         * Centers the flip on a square of the given width in dp; setWidth(45) puts the center at
         * half of 45 dp in pixels on both axes.
         */
        public void setWidth(int width) {
            mCenterX = (helper.dip2px(width)) / 2;
            mCenterY = (helper.dip2px(width)) / 2;
        }

        /**
         * Second half of the flip, posted after the first half ends.
         */
        private final class SwapViews implements Runnable {

            public SwapViews() {
            }

            @Override
            public void run() {


                mImageView1.setVisibility(View.GONE);
                mImageView2.setVisibility(View.GONE);
                // Advancing mIndex alternates the faces: from 0 it becomes 1 and the selected face
                // is shown, and from 1 it becomes 2 and the front face returns.
                mIndex++;
                //判断从哪里过渡到那里
                if ((mIndex % 2) == 0) {
                    mStartAnimView = mImageView1;
                } else {
                    mStartAnimView = mImageView2;
                }
                mStartAnimView.setVisibility(View.VISIBLE);
                mStartAnimView.requestFocus();
                final Rotate3dAnimation rotation = new Rotate3dAnimation(-90, 0, mCenterX, mCenterY, mDepthZ, false);
                //动画的持续时间，毫秒
                rotation.setDuration(mDuration);
                //改变减速动画效果
                rotation.setInterpolator(new DecelerateInterpolator());
                mStartAnimView.startAnimation(rotation);
            }
        }


        /**
         * Starts the flip and updates the selection at once. The parity is read before SwapViews
         * changes it: even means the row is being selected and is added once, and odd means it is
         * deselected and removed. Either way changeToolBar refreshes the title and menu.
         */
        public void headImageClick() {
            applyRotation(mStartAnimView, 0, 90);


            if ((mIndex % 2) == 0) {
                if (!selectMails.contains(message)) {
                    selectMails.add(message);
                    changeToolBar();
                }
            } else {
                selectMails.remove(message);
                if (activity != null) {
                    activity.setTitle("Selected(" + selectMails.size() + ")");
                    changeToolBar();
                }

            }
        }

        /**
         * Posting to mContainer runs SwapViews from the UI queue rather than inside the animation
         * callback.
         */
        private final class DisplayNextView implements Animation.AnimationListener {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mContainer.post(new SwapViews());
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        }

        /**
         * Header edit button: after confirmation, marks the whole bucket done on the server. The
         * bucket is copied first because listAddTag rebuilds the buckets, and the mails leave the
         * list before the request is sent. An unknown id or empty bucket still sends the request,
         * with an empty im_id.
         */
        View.OnClickListener titleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int id = (Integer) v.getTag();
                new AlertDialogPro.Builder(activity)
                        .setTitle(R.string.mail_all_count_title)
                        .setMessage(R.string.mail_all_count_msg)
                        .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayList<MailListActivity.MessageItem> list = new ArrayList<MailListActivity.MessageItem>();

                                switch (id) {
                                    case 0x1:
                                        list.addAll(todayList);
                                        break;
                                    case 0x2:
                                        list.addAll(threeList);
                                        break;
                                    case 0x3:
                                        list.addAll(weekList);
                                        break;
                                    case 0x4:
                                        list.addAll(monthList);
                                        break;
                                    case 0x5:
                                        list.addAll(atherList);
                                        break;
                                    default:
                                        break;
                                }
                                StringBuilder sb = new StringBuilder();
                                if (list.size() > 0) {
                                    sb.append("[");
                                    for (MailListActivity.MessageItem message : list) {
                                        JMmail mm = message.mail;
                                        sb.append("\"" + mm.im_id + "\",");
                                        mails.remove(message);
                                    }
                                    sb = sb.deleteCharAt(sb.length() - 1);
                                    sb.append("]");
                                    listAddTag();
                                    adapter.notifyDataSetChanged();
                                }
                                String url = "/api2/mail/complete?type=" + 0 + "&im_id=" + sb.toString();
                                helper.getJWData(activity, url, new HttpUtil.HttpUtilListener() {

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
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        };


    }


    /**
     * Set in onDestroy; network callbacks check it so late replies leave the list alone.
     */
    private boolean destroy = false;

    /**
     * The lists are static and outlive this instance, so they are emptied here; the next instance
     * starts with no mails and no selection.
     */
    @Override
    public void onDestroy() {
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
     * Actions for one row: delete, done, snooze and more. It keeps the row's position in
     * newMailsList, its item and the activity; snooze applies to selectMails when rows are
     * selected and to the item otherwise.
     */
    public static class CallBack {
        private int position;
        private MailListActivity.MessageItem messageItem;
        private Activity activity;
        /**
         * Parses today's yyyy-MM-dd string plus a time of day. SimpleDateFormat reads the
         * four-digit year literally even under the yy pattern, because it has more than two
         * digits.
         */
        public static SimpleDateFormat mFormatter = new SimpleDateFormat("yy-MM-dd HH:mm");

        /**
         * position is the row's index at the moment this object is built.
         */
        public CallBack(int position, MailListActivity.MessageItem messageItem, Activity activity) {
            this.position = position;
            CallBack.this.messageItem = messageItem;
            this.activity = activity;
        }

        /**
         * Animates the row away, then removes the item found at the stored position in
         * newMailsList, so that position must still point at this row when the animation ends.
         * isDelete keeps the adapter from recycling the hidden view. With isDelete the server
         * delete follows, by im_id or, in type 3, by draft id as a JSON array; remove(false) only
         * hides the row and is used by snooze.
         */
        public void remove(final boolean isDelete) {
            SnsFragment.animHideShowView(messageItem.slideView, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    final MailListActivity.MessageItem item = newMailsList.get(position);
                    item.slideView.isDelete = true;
                    mails.remove(item);
                    listAddTag();
                    adapter.notifyDataSetChanged();
                    if (isDelete) {
                        String url = "/api2/mail/remove?type=1&im_id=" + item.mail.im_id;
                        if (type == 3) {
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

        /**
         * Animates the row away and marks it done through /complete with type=0, or in type 8
         * undoes done with type=1. The toast matches the action, and the request result is not
         * checked.
         */
        public void processed() {
            SnsFragment.animHideShowView(messageItem.slideView, new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    final MailListActivity.MessageItem item = newMailsList.get(position);
                    mails.remove(item);
                    listAddTag();
                    adapter.notifyDataSetChanged();

                    String url = "/api2/mail/complete?type=" + (type == 8 ? 1 : 0) + "&im_id=" + item.mail.im_id;
                    helper.getJWData(url, null);
                    int msg = R.string.mail_count_success;
                    if (type == 8) {
                        msg = R.string.mail_cancel_count_success;
                    }
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            }, 0, false, 200);
        }

        /**
         * Shows the snooze dialog. The tomorrow label takes WEEKS[week], with Sunday's 7 mapped to
         * 0: a Saturday (6) uses WEEKS[6] and a Sunday uses WEEKS[0]. The custom entry stores this
         * CallBack in clickBack before starting the time picker, so the picked time can reach
         * customTime.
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
            int tom = week;
            if (week == 7) {
                tom = 0;
            }
            WEEKS = activity.getResources().getStringArray(R.array.mail_week);
            str = String.format(str, WEEKS[tom % 7]);
            tomorrowTime.setText(str);
            v.findViewById(R.id.tv_custom_time).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    diglog.dismiss();
                    clickBack = CallBack.this;
                    Intent intent = new Intent(activity, TimePickerActivity.class);
                    intent.putExtra("DatePickerType", 1);
                    activity.startActivityForResult(intent, MailListFragment.DATE_TIME_PICKER);
                    activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            builder.setView(v);

            diglog = builder.show();
        }

        /**
         * Builds the options sheet for this row: mark as read only when the mail is unread, star
         * or clear star by its current state, and move only in type 1 or a category. The drawable
         * ids sent match the cases in onActivityResult, and touchItem is set so the result applies
         * to this row.
         */
        public void more() {
            String title = activity.getResources().getString(R.string.mail_more_setup);
            ArrayList<String> strList = new ArrayList<>();
            ArrayList<Integer> imgIds = new ArrayList<>();
            JMmail mmail = messageItem.mail;
            if (mmail.unread_num > 0) {
                strList.add(activity.getResources().getString(R.string.mail_mark_as_read));
                imgIds.add(R.drawable.yidu_icon);
            }
            String str = activity.getResources().getString(R.string.mail_star);
            int icon = R.drawable.star_icon;
            if (mmail.star == 1) {
                str = activity.getResources().getString(R.string.mail_clear_star);
                icon = R.drawable.clear_star_icon;
            }
            strList.add(str);
            imgIds.add(icon);
            if (type == 1 || category != null) {
                strList.add(activity.getResources().getString(R.string.mail_move_to));
                imgIds.add(R.drawable.move_to_icon);
            }

            touchItem = messageItem;
            Intent intent = new Intent(activity, SelectPicActivity.class);
            intent.putExtra("requestCode", 99);
            intent.putExtra("title", title);
            intent.putExtra("strList", strList);
            intent.putExtra("imgIds", imgIds);
            activity.startActivityForResult(intent, PIC_RESULT);
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        private AlertDialogPro.Builder builder;
        private AlertDialogPro diglog;
        private String[] WEEKS = new String[0];
        private View lToday;
        private View lTomorrow;
        private View lNextWeek;
        private TextView tomorrowTime;


        /**
         * Computes the snooze time from today. ll_today is 21:00 today, ll_tomorrow is 9:00 plus
         * one day, and ll_nextweek is 9:00 plus 8 - week days, which lands on next Monday; on a
         * Friday (week 5) that adds 3 days, on a Monday 7. A parse failure leaves the time at 0.
         */
        View.OnClickListener leaterEmailListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // today is the date saved in onCreateView.
                String tod = today;
                long longTod = 0;
                int lateType = 1;
                switch (v.getId()) {
                    case R.id.ll_today:
                        lateType = 1;
                        tod += " 21:00";
                        try {
                            Date date = mFormatter.parse(tod);
                            longTod = date.getTime();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.ll_tomorrow:
                        lateType = 2;
                        tod += " 9:00";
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
                        tod += " 9:00";
                        try {
                            Date date = mFormatter.parse(tod);
                            longTod = date.getTime();
                            longTod += oneDay * (7 - week + 1);

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;

                }
                // Selected rows go out as a JSON array of im_id values, while a single row is sent
                // as a bare im_id. Outside type 7 the mails leave the list: selected ones at once,
                // and a single one through remove(false) for its animation.
                StringBuilder sb = new StringBuilder();
                if (selectMails.size() > 0) {
                    sb.append("[");
                    for (MailListActivity.MessageItem message : selectMails) {
                        JMmail mm = message.mail;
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
                        remove(false);
                    }

                }
                // The server takes seconds, so the milliseconds are divided by 1000.
                longTod = longTod / 1000;
                String url = "/api2/mail/snooze?type=" + lateType + "&im_id=" + sb.toString() + "&time=" + longTod;
                helper.getJWData(activity, url, new HttpUtil.HttpUtilListener() {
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
         * Works like a dialog choice but with type 4 and the time from the picker;
         * onActivityResult calls it through clickBack.
         */
        public void customTime(long longTod) {
            StringBuilder sb = new StringBuilder();
            if (selectMails.size() > 0) {
                sb.append("[");
                for (MailListActivity.MessageItem message : selectMails) {
                    JMmail mm = message.mail;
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
                    remove(false);
                }

            }
            longTod = longTod / 1000;
            String url = "/api2/mail/snooze?type=" + 4 + "&im_id=" + sb.toString() + "&time=" + longTod;
            helper.getJWData(url, new HttpUtil.HttpUtilListener() {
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

}
