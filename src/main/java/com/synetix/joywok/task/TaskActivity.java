/*
 * Hosts a task list screen with three swipeable pages of TaskFragment, a search overlay fragment,
 * and a drop-down filter popup. Picking a filter builds a list URL with a flag value and gives
 * each page its own status, then asks every page to reload with clearAddRefresh. Typing in the
 * toolbar SearchView shows the overlay and points the search fragment at a keyword URL. The page
 * fields are filled by the pager adapter and may be null until it creates them. onCreate must find
 * mTextSpinner before handleFilterList, which wires the popup and its listeners.
 */
package com.synetix.joywok.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.util.Lg;

import java.net.URLEncoder;
import java.util.Date;

public class TaskActivity extends BaseActionBarActivity {
    private ViewPager mViewPager;
    private FragmentManager fm;

    /**
     * Pages for pager positions 0, 1 and 2, stored by getItem and instantiateItem; each stays null
     * until the pager has created that page.
     */
    private TaskFragment fragment1;
    private TaskFragment fragment2;
    private TaskFragment fragment3;
    /**
     * Overlay fragment in body_layout used for keyword search. It is looked up in onCreate after
     * recreation and created in onResume only if it is still missing.
     */
    TaskFragment searchFragment;

    private ViewGroup mLayoutUnderLine;
    private View mMovableUnderline;
    private TextView mTabMine;
    private TextView mTabContact;
    private TextView mTabChat;
    private TextView mTextSpinner;
    private TextView myFile;
    private TextView shareFile;
    private TextView publicFile;
    private TextView allFile;
    private TextView deleted;
    private Menu menu;
    private View bodyMask;
    private View searchLayout;
    private SearchView searchView;


    /**
     * Clears the check mark from all five popup options, then marks the tapped one, sets the
     * spinner label and builds the flag URL. For example, tapping tv_publicFile gives flag=2, so
     * the pages get flag=2&status=1, flag=2&status=2 and flag=2&status=3.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            myFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            shareFile.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            publicFile.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            allFile.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            deleted.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            // If the id matches none of the five cases, baseUrl stays empty and the pages get only
            // the "&status=N" suffix.
            String baseUrl = "";
            switch (v.getId()) {
                case R.id.tv_myFile:
                    baseUrl = "/api2/task/lists?pagesize=20&flag=0";
                    myFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.task_main_all_tasklist);
                    break;
                case R.id.tv_shareFile:
                    baseUrl = "/api2/task/lists?pagesize=20&flag=1";
                    shareFile.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.image_picker_select_red, 0);
                    mTextSpinner.setText(R.string.task_main_your_tasklist);
                    break;
                case R.id.tv_publicFile:
                    baseUrl = "/api2/task/lists?pagesize=20&flag=2";
                    publicFile.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.image_picker_select_red,0);
                    mTextSpinner.setText(R.string.task_main_your_assigned_tasklist);
                    break;
                case R.id.tv_allFile:
                    baseUrl = "/api2/task/lists?pagesize=20&flag=3";
                    allFile.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.image_picker_select_red,0);
                    mTextSpinner.setText(R.string.task_main_your_attention_tasklist);
                    break;
                case R.id.tv_deleted:
                    baseUrl = "/api2/task/lists?pagesize=20&flag=4";
                    deleted.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.image_picker_select_red,0);
                    mTextSpinner.setText(R.string.task_main_task_deleted);
                    break;
            }
            // A null fragment1 means the pager has not built its pages yet, so there is nothing to
            // reload and only the popup is closed.
            if (fragment1 != null){
                fragment1.mAppURL = baseUrl + "&status=1";
                fragment2.mAppURL = baseUrl + "&status=2";
                fragment3.mAppURL = baseUrl + "&status=3";
                fragment1.clearAddRefresh();
                fragment2.clearAddRefresh();
                fragment3.clearAddRefresh();
             }

            // popupWindow already exists here because handleFilterList builds it in onCreate,
            // before any option can be tapped.
            popupWindow.dismiss();
        }
    };
    /**
     * 当前选中的标签页位置.
     */
    private int mPosition = 0;

    /**
     * Sets up the toolbar, pager, adapter and tab views, then the popup. The Date pairs log how
     * many milliseconds each phase took through Lg.i.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Date dt = new Date();
        Long time = dt.getTime();
        setContentView(R.layout.activity_task);
        Date d = new Date();
        Long t = d.getTime();
        // For example, if setContentView took 35 ms, this logs "TIME--1-->35".
        String s = "" + (t - time);
        Lg.i("TIME--1-->" + s);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.task_main_title);
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the overlay fragment. Finding it here
        // keeps onResume from adding a second copy.
        searchFragment = (TaskFragment) fm.findFragmentById(R.id.body_layout);
        // With three pages, a limit of 2 keeps all of them alive once created, so the fragment
        // fields keep pointing at live pages while the user swipes.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(ViewPagerListener);

        mViewPager.setAdapter(new FragmentStatePagerAdapter(fm) {


            // Creates a new page with index i and stores it in the matching field. The fragment3
            // default is never reached for the indices 0 to 2 that getCount allows.
            @Override
            public Fragment getItem(int i) {
                Fragment fragment = fragment3;
                if (i == 0) {
                    fragment1 = TaskFragment.newInstance(i);
                    fragment = fragment1;
                } else if (i == 1) {
                    fragment2 = TaskFragment.newInstance(i);
                    fragment = fragment2;
                } else if (i == 2) {
                    fragment3 = TaskFragment.newInstance(i);
                    fragment = fragment3;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 3;
            }

            // When state is restored, FragmentStatePagerAdapter can reuse saved fragments without
            // calling getItem. Capturing the returned item here keeps the fields pointing at the
            // pages actually shown.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object item = super.instantiateItem(container, position);
                if (position == 0) {
                    fragment1 = (TaskFragment) item;
                } else if (position == 1) {
                    fragment2 = (TaskFragment) item;
                } else if (position == 2) {
                    fragment3 = (TaskFragment) item;
                }
                return item;
            }
        });


        Date x = new Date();
        Long u = x.getTime();
        String z = "" + (u - t);
        Lg.i("TIME--1-->" + z);

        // These views must be found before handleFilterList runs, because it sets a click listener
        // on mTextSpinner.
        mLayoutUnderLine = (ViewGroup) findViewById(R.id.layout_underline);
        mMovableUnderline = findViewById(R.id.view_movable);
        mTabMine = (TextView) findViewById(R.id.textViewMine);
        mTabContact = (TextView) findViewById(R.id.textViewContact);
        mTabChat = (TextView) findViewById(R.id.textViewChat);
        mTextSpinner = (TextView) findViewById(R.id.tv_spinner);


        handleFilterList();
        Date b = new Date();
        Long m = b.getTime();
        String n = "" + (m - u);
        Lg.i("TIME---->" + n);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 根据屏幕宽度设置分隔线的长度.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The underline is one third of the screen, one tab wide. For example, a 1080 px screen
        // gives a 360 px underline.
        int screenWith = dm.widthPixels;

        ViewGroup.LayoutParams lp = mMovableUnderline.getLayoutParams();
        lp.width = screenWith / 3;

        // Runs only when onCreate found no restored overlay, so later resumes reuse the same
        // fragment.
        if (searchFragment == null) {
            searchFragment = TaskFragment.newInstance(5);
            // Passes 5 to newInstance, which is outside the page indices 0 to 2.
            fm.beginTransaction().add(R.id.body_layout, searchFragment).commit();
        }


    }

    /**
     * Content view and window of the filter popup, both built once in handleFilterList.
     */
    View layout;
    PopupWindow popupWindow;

    /**
     * Inflates the filter popup, wires its five options to clickListener, and sets the mask,
     * spinner toggle and floating button handlers.
     */
    private void handleFilterList() {


        layout = View.inflate(this, R.layout.pop_file_for_task, null);
        myFile = (TextView) layout.findViewById(R.id.tv_myFile);
        shareFile = (TextView) layout.findViewById(R.id.tv_shareFile);
        publicFile = (TextView) layout.findViewById(R.id.tv_publicFile);
        allFile = (TextView) layout.findViewById(R.id.tv_allFile);
        deleted = (TextView) layout.findViewById(R.id.tv_deleted);
        bodyMask = findViewById(R.id.body_mask);
        searchLayout = findViewById(R.id.body_layout);

        // The mask is shown only while the search view is attached, and that happens after
        // onCreateOptionsMenu has stored menu, so menu is set by the time the mask can be tapped.
        bodyMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MenuItemCompat.collapseActionView(menu.findItem(R.id.action_search));
                bodyMask.setVisibility(View.GONE);
            }
        });

        myFile.setOnClickListener(clickListener);
        shareFile.setOnClickListener(clickListener);
        publicFile.setOnClickListener(clickListener);
        allFile.setOnClickListener(clickListener);
        deleted.setOnClickListener(clickListener);
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Returning false lets every touch go on to the popup's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.ic_launcher));
        mTextSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the spinner toggles the popup below the toolbar. Making it focusable
                // first lets it take focus while it is shown.
                if (!popupWindow.isShowing()) {
                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(findViewById(R.id.toolbar_actionbar));
                } else {
                    popupWindow.dismiss();
                }
            }
        });
        findViewById(R.id.fabView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TaskActivity.this,CreateTaskActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 当点击Tabs时切换到对应的页.
     *
     * @param v
     */
    public void onAppTabClicked(View v) {

        // Maps tabs to pages: layoutYoChat opens page 0, textViewMine page 1 and textViewContact
        // page 2. The page change listener then updates the highlight.
        int id = v.getId();
        v.setFocusable(true);

        if (id == R.id.layoutYoChat) {
            // layoutYoChat为fragment1.
            mViewPager.setCurrentItem(0);
        }
        if (id == R.id.textViewMine) {
            // textViewMine为fragment2.
            mViewPager.setCurrentItem(1);
        }
        if (id == R.id.textViewContact) {
            // textViewContact为fragment3.
            mViewPager.setCurrentItem(2);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        // Kept so the mask's click handler can collapse the search action.
        this.menu = menu;

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The search view is attached while the search action is expanded, so the mask covers the
        // body only during search.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewDetachedFromWindow(View view) {
                bodyMask.setVisibility(View.GONE);
            }

            @Override
            public void onViewAttachedToWindow(View view) {
                bodyMask.setVisibility(View.VISIBLE);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Results already load as the user types, so a submit is reported as handled and
                // nothing more is done.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // A query that is blank after trimming hides the overlay and leaves the search
                // fragment's URL as it was.
                String query = s.trim();
                if (query.equals("") || query.isEmpty()) {
                    searchLayout.setVisibility(View.GONE);

                } else {
                    searchLayout.setVisibility(View.VISIBLE);
                    String encodeQuery = query;

                    try {
                        // The keyword is URL-encoded before going into the query string. For
                        // example, "my task" becomes "my+task". If encoding throws, the raw query
                        // is used.
                        encodeQuery = URLEncoder.encode(query, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String baseUrl = "/api2/task/lists?pagesize=20&flag=0&filterType=keyword&sk=" + encodeQuery;

                    // Every non-blank text change sets a new URL and reloads the search fragment.
                    searchFragment.mAppURL = baseUrl;
                    searchFragment.clearAddRefresh();

                    Lg.i("Search--->" + query + " ### " + encodeQuery);
                }

                // Returning false leaves the SearchView's default handling, such as showing
                // suggestions, in place.
                return false;
            }
        });
        return true;
    }

    /**
     * Fragment Tab标签切换事件.
     */
    ViewPager.SimpleOnPageChangeListener ViewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Records the page so onActivityResult knows which page to reload.
            mPosition = position;
            // 设置标签文字颜色.
            mTabMine.setTextColor(0x80ffffff);
            mTabContact.setTextColor(0x80ffffff);
            mTabChat.setTextColor(0x80ffffff);
            if (position == 0) {
                mTabChat.setTextColor(0xffffffff);
            }
            if (position == 1) {
                mTabMine.setTextColor(0xffffffff);
            }
            if (position == 2) {
                mTabContact.setTextColor(0xffffffff);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            // Moves the underline by its own width for each page. For example, with width 360,
            // position 0 and offset 0.5, the left margin becomes 180 px.
            int width = mMovableUnderline.getMeasuredWidth();
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mMovableUnderline
                    .getLayoutParams();
            int left = Math.round(width * (position + positionOffset));
            lp.setMargins(left, 0, 0, 0);
            // The margin change takes effect only after the parent is laid out again.
            mLayoutUnderLine.requestLayout();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a result with request code 999 and RESULT_OK reloads anything, and then only the
        // current page, when it exists.
        if (requestCode == 999 && resultCode == Activity.RESULT_OK) {
            if (mPosition == 0 && fragment1 != null) {
                fragment1.clearAddRefresh();
            }

            if (mPosition == 1 && fragment2 != null) {
                fragment2.clearAddRefresh();

            }
            if (mPosition == 2 && fragment3 != null) {
                fragment3.clearAddRefresh();

            }
        }
    }
}
