/*
 * Shows a page with back and enter buttons; tapping enter lays a second screen over the activity's
 * content with a fade-in. That screen has an auto-advancing ViewPager that cycles four
 * pre-inflated views across a large virtual page count, two indicator dots, and a row of views
 * that each open WebViewActivity. The auto-advance is a Handler loop tied to the counter mwhat.
 * Touching the pager bumps the counter so any pending message is ignored, and releasing schedules
 * a new one. The back key closes the overlay before it leaves the activity, and onDestroy sets
 * isDestroy so the loop stops.
 */
package com.synetix.joywok;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.http.JWDataHelper;

public class BusinessAppActivity extends BaseActionBarActivity {
    private LinearLayout llPointGroup, llLine;

    private View one, one2;
    private View two, two2;

    private ViewPager viewPager;

    private ViewGroup mRootView, mDemonstrateView;

    /**
     * Runs only if the message carries the current mwhat, so superseded messages do nothing. For
     * example, the loop starts with what=1; at 1 == 1 it advances one page, sets mwhat to 2 and
     * schedules 2. A touch-down then raises mwhat to 3, so the pending 2 is dropped and nothing
     * reschedules until touch-up posts 4.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (!isDestroy && msg.what == mwhat) {
                viewPager.setCurrentItem(mposition + 1);
                ++mwhat;
                sendEmptyMessageDelayed(mwhat, delay);
            }
        }
    };

    /**
     * Last selected virtual page, written by onPageSelected and read by the handler to move one
     * page on.
     */
    private int mposition;

    /**
     * Generation counter: each scheduled auto-advance message uses its value as the message id,
     * and any increment invalidates pending ones.
     */
    private int mwhat = 0;

    /**
     * Milliseconds between automatic page advances.
     */
    private int delay = 5000;

    /**
     * Virtual page count, large enough that the pager seems endless in both directions.
     */
    private int maxNumber = 100000;

    private boolean isShowSecond = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSecondPage();
            }
        });
    }

    /**
     * The overlay is added on top of android.R.id.content so it covers the activity's own layout;
     * isShowSecond tells onKeyUp to close it on back.
     */
    public void showSecondPage() {
        isShowSecond = true;
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup) findViewById(android.R.id.content);
        mDemonstrateView = (ViewGroup) inflater.inflate(
                R.layout.activity_business_second, null);
        // Clickable so taps on empty areas of the overlay are consumed and do not reach the views
        // underneath.
        mDemonstrateView.setClickable(true);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        mDemonstrateView.setAnimation(anim);
        mRootView.addView(mDemonstrateView);
        anim.startNow();

        mDemonstrateView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSecondPage();
            }
        });
        one = View.inflate(this, R.layout.business_item_one, null);
        two = View.inflate(this, R.layout.business_item_two, null);
        one2 = View.inflate(this, R.layout.business_item_one, null);
        two2 = View.inflate(this, R.layout.business_item_two, null);
        llLine = (LinearLayout) mDemonstrateView.findViewById(R.id.ll_line1);
        viewPager = (ViewPager) mDemonstrateView.findViewById(R.id.viewpager);
        // Looked up through mRootView, which now contains the overlay that holds the dot group.
        llPointGroup = (LinearLayout) mRootView.findViewById(R.id.ll_point_group);

        ViewPagerScroller scroller = new ViewPagerScroller(this);
        scroller.initViewPagerScroll(viewPager);

        // Two dots, one per alternating layout. Only the first starts enabled, and each later dot
        // gets a 10 dp left margin converted to pixels.
        for (int i = 0; i < 2; i++) {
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

        // Every direct child of ll_line1 shares onClickListener, which picks its target by view
        // id.
        int number = llLine.getChildCount();
        for (int i = 0; i < number; i++) {
            llLine.getChildAt(i).setOnClickListener(onClickListener);
        }

        // A view can have only one parent, so each page attached at once must be a distinct view.
        // With the pager's default of one page on each side, three are live at a time; cycling
        // four views by position mod 4 keeps them distinct.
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
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the view that instantiateItem added for the same position mod 4.
                int x = position % 4;
                if (x == 0) {
                    container.removeView(one);
                } else if (x == 1) {
                    container.removeView(two);
                } else if (x == 2) {
                    container.removeView(one2);
                } else if (x == 3) {
                    container.removeView(two2);
                }
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                int x = position % 4;
                View view = null;
                if (x == 0) {
                    container.addView(one);
                    view = one;
                } else if (x == 1) {
                    container.addView(two);
                    view = two;
                } else if (x == 2) {
                    container.addView(one2);
                    view = one2;
                } else if (x == 3) {
                    container.addView(two2);
                    view = two2;
                }
                return view;
            }
        };
        viewPager.setAdapter(mPagerAdapter);
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

        // Starts at 50000 without animation so the user can swipe far either way; 50000 mod 4 is
        // 0, so view one shows first.
        viewPager.setCurrentItem(maxNumber / 2, false);

        // Returns false so the pager still handles the swipe; this listener only pauses the
        // auto-advance on press and restarts it on release or cancel.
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

        // Starts the auto-advance loop with a fresh id after the first delay.
        handler.sendEmptyMessageDelayed(++mwhat, delay);
    }

    /**
     * Clears isShowSecond so later back presses reach the default handling, and drops the overlay
     * reference.
     */
    public void closeSecondPage() {
        isShowSecond = false;
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        mDemonstrateView.setAnimation(anim);
        anim.startNow();
        mRootView.removeView(mDemonstrateView);
        mDemonstrateView = null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back while the overlay is showing closes only the overlay and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowSecond) {
            closeSecondPage();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Enables the dot for position mod 2 and disables the other. For example, position 50001
         * gives number 1 and grayid 0.
         */
        @Override
        public void onPageSelected(int position) {
            mposition = position;
            int number = position % 2;
            int grayid = (number + 1) % 2;
            llPointGroup.getChildAt(number).setEnabled(true);
            llPointGroup.getChildAt(grayid).setEnabled(false);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Set in onDestroy; the handler checks it and then skips both the page change and the
     * reschedule, which ends the loop.
     */
    boolean isDestroy = false;

    @Override
    protected void onDestroy() {
        isDestroy = true;
        super.onDestroy();
    }

    /**
     * Chooses a link by the clicked view's id, then opens it in WebViewActivity without sharing
     * and with JavaScript enabled.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = "";
            switch (v.getId()) {
                case R.id.tv_one:
                    url = "http://shortlinks.example/url/v9OKKKu";
                    break;
                case R.id.tv_two:
                    url = "http://shortlinks.example/url/K0SSuPG";
                    break;
                case R.id.tv_three:
                    url = "http://shortlinks.example/url/zfPuvLz";
                    break;
                // Any other child of the line layout keeps the initial value and still launches
                // the web view.
                default:
                    break;
            }
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra(WebViewActivity.URL, url);
            intent.putExtra(WebViewActivity.SHARE_URL, false);
            intent.putExtra(WebViewActivity.ENABLE_JAVA, true);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Applies the exit fade after super.finish, which also covers the back button in onCreate.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }
}
