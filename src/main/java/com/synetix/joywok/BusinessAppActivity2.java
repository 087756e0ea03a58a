/*
 * Loads an app-account listing, first from a cached response and then from the network, and shows
 * a placeholder layout until usable data arrives. The data fills an endless, auto-advancing slide
 * carousel with dot indicators and a grid of app items. Tapping a slide or an item opens its link
 * in WebViewActivity with the current user's id appended as a uid parameter. initData stores the
 * result in mAccount and calls showSecondPage, which rebuilds the dots, refreshes both adapters
 * and starts the handler loop once. init must run before initData because the cache path uses the
 * views it finds.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAppaccount;
import com.synetix.joywok.data.JMAppaccountItem;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.Hashtable;
import java.util.Locale;

public class BusinessAppActivity2 extends BaseActionBarActivity {
    private LinearLayout llPointGroup;

    private ImageView mDefaultImg;
    private TextView mDefaultTv;
    private TextView mDefaultGridView;
    private View mDefaultLayout;

    private ViewPager viewPager;

    private GridView mGridView;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * Builds a fresh view for each virtual page from the slide at position mod the slide count.
     */
    PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return maxNumber;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes every existing page count as stale on notifyDataSetChanged, so pages built
            // before data arrived are rebuilt with slides.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // instantiateItem returns null while there is no slide data, so the object can be null
            // here.
            if (object != null) {
                container.removeView((View) object);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            //容错处理
            View view = null;
            // Returns null when no data has loaded yet. It also returns null when there are no
            // slides, since position % 0 would throw.
            if (mAccount != null && mAccount.slide != null && !mAccount.slide.isEmpty()) {
                // For example, with 3 slides, position 50001 maps to slide 0, since 50001 = 3 ×
                // 16667.
                final int x = position % mAccount.slide.size();
                final JMAppaccount.JMSlide slide = mAccount.slide.get(x);
                view = View.inflate(getApplication(), R.layout.item_business_head, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                // Passes the slide's declared size along with its image to the helper.
                Point point = new Point(slide.width, slide.height);
                helper.setImageToView(4, slide.img, imageView, 0, point);

                container.addView(view);
                // Alternates the two theme colours by slide index as the image background.
                if (x % 2 == 0) {
                    imageView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                } else {
                    imageView.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                }
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Slides without a link still inflate, but clicking them does nothing.
                        if (slide.link != null && !slide.link.isEmpty()) {
                            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                            String url = getUrlAppendedUid(slide.link);
                            intent.putExtra(WebViewActivity.URL, url);
                            intent.putExtra(WebViewActivity.SHARE_URL, false);
                            intent.putExtra(WebViewActivity.ENABLE_JAVA, true);
                            startActivity(intent);
                        }
                    }
                });

            }
            return view;
        }
    };

    /**
     * Same guarded loop as the mwhat counter describes. The first message (what=1) jumps ten pages
     * without animation, and later ones advance one page with animation, each rescheduling after
     * delay.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!isDestroy && msg.what == mwhat) {
                if (msg.what == 1) {//第一次要立即跳轉
                    viewPager.setCurrentItem(mposition + 10, false);
                } else {
                    viewPager.setCurrentItem(mposition + 1);
                }

                ++mwhat;
                sendEmptyMessageDelayed(mwhat, delay);
            }
        }
    };

    /**
     * Last selected virtual page, set by onPageSelected and read by the handler.
     */
    private int mposition;

    /**
     * Generation counter: each auto-advance message uses its value as its id, and touches or later
     * messages increment it so pending ones are ignored. 0 means the loop has not started.
     */
    private int mwhat = 0;

    private int delay = 5000;

    /**
     * Virtual page count for the endless carousel.
     */
    private int maxNumber = 100000;
    private JMAppaccount mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_second2);
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.flags = (0x4000000 | localLayoutParams.flags);

        init();

        initData();
    }

    /**
     * Wires the views, adapters and pager, and sets the placeholder image and message before any
     * data exists.
     */
    public void init() {

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        llPointGroup = (LinearLayout) findViewById(R.id.ll_point_group);

        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setAdapter(gridAdapter);
        mGridView.setOnItemClickListener(gridClick);

        mDefaultGridView = (TextView)findViewById(R.id.default_text_for_gridview);
        mDefaultLayout = findViewById(R.id.default_layout);
        mDefaultImg = (ImageView) findViewById(R.id.default_img);
        mDefaultTv = (TextView) findViewById(R.id.default_text);

        ViewPagerScroller scroller = new ViewPagerScroller(this);
        scroller.initViewPagerScroll(viewPager);

        viewPager.setAdapter(mPagerAdapter);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // Starts mid-range so the user can swipe both ways. The adapter has no slides yet, so
        // these pages are blank until showSecondPage notifies it.
        viewPager.setCurrentItem(maxNumber / 2, false);

        // Returns false so swipes still reach the pager; press pauses the auto-advance and release
        // or cancel restarts it.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mwhat++;
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    handler.sendEmptyMessageDelayed(++mwhat, delay);
                }
                return false;
            }
        });


        // Chooses the Chinese placeholder image when the default locale's language is zh,
        // otherwise the English one.
        String language = Locale.getDefault().getLanguage();
        if ("zh".equals(language)) {
            mDefaultImg.setImageResource(R.drawable.buseness_app_default_ch);
        } else {
            mDefaultImg.setImageResource(R.drawable.buseness_app_default_en);
        }

        // The message shows no-network or loading depending on connectivity when the screen opens.
        if (!NetHelper.checkNetwork(this, true)) {
            mDefaultTv.setText(R.string.business_default_msg_not_network);
        } else {
            mDefaultTv.setText(R.string.business_default_msg_loading);
        }
    }

    /**
     * Shows cached data at once if possible, then always asks the network for a fresh copy. A
     * successful response replaces mAccount and redraws.
     */
    public void initData() {

        final String url = "/api2/appaccount/list?type=1";
        Hashtable<String, Object> cacheData = helper.getJWDataCache(url);
        if (cacheData != null) {
            mAccount = (JMAppaccount) cacheData.get("JMAppaccount");
            // Note that the cached account is not checked for a null list, unlike the
            // network result.
            if (mAccount != null && mAccount.slide != null) {
                showSecondPage();
                mDefaultLayout.setVisibility(View.GONE);
            }
        }else{
            // Without any cached response the placeholder stays visible until the network answers.
            mDefaultLayout.setVisibility(View.VISIBLE);
        }

        helper.getMD5JWData(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JMAppaccount account = (JMAppaccount) data.get("JMAppaccount");
                // A response is used only if both slides and list are present; otherwise the
                // message changes, and anything already shown from cache stays.
                if(account != null && account.list != null && account.slide != null){
                    mAccount = account;
                    showSecondPage();
                    mDefaultLayout.setVisibility(View.GONE);
                }else{
                    mDefaultTv.setText(R.string.business_default_msg_data_is_null);
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                // Updates the message only when a network is available, so offline the text set in
                // init remains.
                if(NetHelper.checkNetwork(getApplication(), false)){
                    mDefaultTv.setText(R.string.business_default_msg_data_is_null);
                }
            }
        });
    }

    /**
     * Opens BusinessAppActivity and closes this one, so back does not return here.
     */
    public void showDemo() {
        Intent intent = new Intent(this, BusinessAppActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Can run twice, once for cache and once for network. Clearing the dots first avoids
     * duplicates, and the mwhat == 0 check starts the loop only once, without delay. Callers set
     * mAccount only when slide is non-null.
     */
    public void showSecondPage() {
        if (mAccount != null) {
            //顶部轮播图
            llPointGroup.removeAllViews();
            // One dot per slide, so the dot count matches the modulo used in instantiateItem and
            // onPageSelected; only the first starts enabled.
            for (int i = 0; i < mAccount.slide.size(); i++) {
                ImageView point = new ImageView(this);//創建點圖
                point.setBackgroundResource(R.drawable.point_bg); //設置圖片
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i == 0) {
                    point.setEnabled(true);
                } else {
                    params.leftMargin = JWDataHelper.shareDataHelper().dip2px(10);//設置點間的距離
                    point.setLayoutParams(params);
                    point.setEnabled(false);
                }
                llPointGroup.addView(point);//將點添加到線性布局中
            }

            //下面的GridView
            if(mAccount.list == null || mAccount.list.size() == 0){
                mDefaultGridView.setVisibility(View.VISIBLE);
            }else{
                mDefaultGridView.setVisibility(View.GONE);
            }
            gridAdapter.notifyDataSetChanged();
            mPagerAdapter.notifyDataSetChanged();
            if (mwhat == 0) {
                handler.sendEmptyMessage(++mwhat);
            }

        }

    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            mposition = position;

            //position是虚拟的位置，需要经过取模获取真实位置索引
            int count = llPointGroup.getChildCount();
            // Skips the update when there are no dots yet, which also avoids a modulo by zero. For
            // example, with 4 dots, position 50002 enables dot 2.
            if (count > 0) {
                int number = position % count;
                for (int i = 0; i < count; i++) {
                    llPointGroup.getChildAt(i).setEnabled(i == number);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Reads items straight from mAccount.list, and the count is 0 until a list exists.
     */
    private BaseAdapter gridAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return (mAccount != null && mAccount.list != null)?mAccount.list.size():0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new item view for every call instead of reusing convertView.
            View view = View.inflate(BusinessAppActivity2.this, R.layout.item_business, null);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView textView = (TextView) view.findViewById(R.id.textview);
            final JMAppaccountItem item = mAccount.list.get(position);
            helper.setImageToView(item.logo, icon, R.drawable.default_business_app_logo);
            textView.setText(item.name);

            if (item.hard_entry != null && item.hard_entry.link != null && item.hard_entry.link.isEmpty()) {
            }
            return view;
        }
    };

    /**
     * Looks up the item by position in mAccount.list, since the grid adapter's getItem and
     * getItemId carry no data.
     */
    AdapterView.OnItemClickListener gridClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final JMAppaccountItem item = mAccount.list.get(position);
            if (item.hard_entry != null && item.hard_entry.link != null && !item.hard_entry.link.isEmpty()) {
                String url = getUrlAppendedUid(item.hard_entry.link);
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.URL, url);
                intent.putExtra(WebViewActivity.SHARE_URL, false);
                intent.putExtra(WebViewActivity.ENABLE_JAVA, true);
                // Passes the item's proxy setting along with its link to the web view.
                intent.putExtra(WebViewActivity.JM_PROXY, item.proxy);
                startActivity(intent);
            }
        }
    };

    /**
     * Set in onDestroy; the handler then neither changes pages nor reschedules, ending the loop.
     */
    boolean isDestroy = false;

    /**
     * Appends the current user's id as a uid query parameter. For example, path?a=1 and path?a=1&
     * both become path?a=1&uid=ID, and path becomes path?uid=ID.
     */
    private String getUrlAppendedUid(String url) {
        StringBuffer urlBuf = new StringBuffer(url);
        JMUser user = JWDataHelper.shareDataHelper().getUser();

        if (url.contains("?")) {
            if (!url.endsWith("&")) {
                urlBuf.append("&");
            }
            urlBuf.append("uid=").append(user.id);
        } else {
            urlBuf.append("?uid=").append(user.id);
        }
        return urlBuf.toString();
    }

    @Override
    protected void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }
}
