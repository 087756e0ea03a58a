/*
 * Runs the main screen: a four-page ViewPager (SNS, chat, contacts, me) with a tab strip and a
 * sliding underline, a left drawer, a floating action menu and an action-bar menu. onCreate binds
 * the XMPP helper, registers a connectivity receiver and a local badge receiver, and builds the
 * pager adapter, which creates each page and keeps references to three of them. It also checks the
 * current user's domains to set the static enterprise flag, which picks the action set. Picker
 * screens report back through onActivityResult, keyed by the request-code constants, and these
 * results open one-to-one chats, temporary group rooms or voice calls. The SNS page can carry a
 * "today schedule" header loaded from the server, tracked by mTodayRemindView and
 * isRemoveHeaderView, and onDestroy undoes the receivers and binding set up in onCreate.
 */
package com.synetix.joywok;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.activity.TodayScheduActivity;
import com.synetix.joywok.contact.ContactListFragment;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMTodayschedule;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.events.SnsTodayLayoutEvent;
import com.synetix.joywok.file.UploadFileNormalActivity;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.tools.logcollector.LogCollector;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.xmpp.TempRoomUtil;
import com.synetix.joywok.xmpp.XmppBindHelper;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.ChatFragment;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.MUCActivity;
import com.synetix.joywok.yochat.VideoChatActivity;
import com.synetix.joywok.yochat.VoiceGroupChatActivity;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.XMPPConnection;

/**
 * The page fragment fields stay null until the pager adapter builds those pages, so any code
 * touching them has to allow for a page that does not exist yet.
 */
public class MainActivity extends BaseActionBarActivity {
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    Toolbar mActionBar;

    ViewPager mPager;
    View mMovableUnderline;//标识当前位置的横线
    ViewGroup mLayoutUnderLine;//标识当前位置的横线
    /**
     * Index i here is pager page i; the array length (4) also sets the adapter's page count and
     * the offscreen page limit.
     */
    private TextView[] mTabTvs = new TextView[4];
    TextView mUnreadBadge;

    LeftMenuFragment leftMenuFragment;
    MyBroadcastReceiver mBroadcastReceiver;
    Menu mMainMenu;
    /**
     * Built with this activity at construction; bound in onCreate, unbound in onDestroy, and
     * passed to TempRoomUtil.createRoom when a group room is made from picker results.
     */
    private XmppBindHelper mXmppBindHelper = new XmppBindHelper(this, null);

    /**
     * Set inside the pager adapter's getItem; refreshFragmentOnDomainChanged and the receivers
     * check these for null before use.
     */
    ContactListFragment mContactPageFrag = null;
    MineFragment mMinePageFrag = null;
    private SnsFragment mSnsFrag = null;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    public static final int GET_CHAT_USERS = 0;
    public static final int CREATE_NETWORK = 1;
    public static final int EDIT_NETWOEK = 2;
    public static final int GET_GROUP_VOICE_USERS = 3;

    private RelativeLayout rlMenu;

    //tab和fab显示的图标
    public static boolean isEnterprise = false;

    /**
     * Parallel arrays: entry i of titles, icons and colors describe one FAB action. The enterprise
     * set has 7 entries, with compose email at index 3.
     */
    int[] mActionTitles = {R.string.new_invite, R.string.new_location, R.string.new_file,
            R.string.new_compose_email, R.string.new_group_voice, R.string.new_chat, R.string.new_sns};
    int[] mActionIcons = {R.drawable.fab_invite, R.drawable.fab_location, R.drawable.fab_upload_file_main,
            R.drawable.compose_email, R.drawable.start_group_voice, R.drawable.fab_chat, R.drawable.fab_sns};
    int[] mColors = {-12416779, -10066330, -47574, -11741778, -16724104, -88320, -13264072};

    /**
     * The non-enterprise set: the same actions without compose email, so 6 entries kept in the
     * same order.
     */
    int[] mActionTitles2 = {R.string.new_invite, R.string.new_location, R.string.new_file,
            R.string.new_group_voice, R.string.new_chat, R.string.new_sns};
    int[] mActionIcons2 = {R.drawable.fab_invite, R.drawable.fab_location, R.drawable.fab_upload_file_main,
            R.drawable.start_group_voice, R.drawable.fab_chat, R.drawable.fab_sns};
    int[] mColors2 = {-12416779, -10066330, -47574, -16724104, -88320, -13264072};

    private FloatingActionMenu fabView;


    /**
     * Returns true only when the menu existed, was open and has been closed with animation.
     * onBackPressed relies on this so that back closes the menu before anything else.
     */
    public boolean closeFab() {
        boolean boo = false;
        if (fabView != null && fabView.isOpened()) {
            fabView.toggle(true);
            boo = true;
        }

        return boo;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle's drawer indicator matches the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * When an incoming intent carries this flag as true, onNewIntent switches the pager to page 1,
     * the chat page.
     */
    public static final String INTENT_EXTRA_FROM_YOCHAT_PUSH = "from_yochat_push";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding is released in onDestroy.
        mXmppBindHelper.bind();
        setContentView(R.layout.activity_main);

        //register network connection change broadcast receiver
        mBroadcastReceiver = new MyBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // A context-wide receiver, unregistered in onDestroy. On each connectivity change it
        // reloads the contact page if that page is still empty.
        registerReceiver(mBroadcastReceiver, intentFilter);
        LogCollector.upload(false);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        // Must follow the drawerLayout lookup, because initLeftMenuView attaches the drawer
        // listener to it.
        initLeftMenuView();

        AppSettingActivity.checkVersion(this);

        mActionBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mActionBar);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the navigation drawer and the action bar app icon.
        drawerToggle = new ActionBarDrawerToggle(
                this,                                  /* host Activity */
                drawerLayout,                         /* DrawerLayout object */
                R.string.app_name,  /* "open drawer" description for accessibility */
                R.string.app_name  /* "close drawer" description for accessibility */
        ) {
        };

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        mActionBar.setTitle(getResources().getString(R.string.app_title));

        mPager = (ViewPager) this.findViewById(R.id.viewpager);
        mMovableUnderline = this.findViewById(R.id.view_movable);
        mLayoutUnderLine = (ViewGroup) this.findViewById(R.id.layout_underline);

        mTabTvs[0] = (TextView) this.findViewById(R.id.textViewSns);
        mTabTvs[1] = (TextView) this.findViewById(R.id.textViewChat);
        mTabTvs[2] = (TextView) this.findViewById(R.id.textViewContact);
        mTabTvs[3] = (TextView) this.findViewById(R.id.textViewMine);

        mUnreadBadge = (TextView) findViewById(R.id.textViewBadge);

        // A limit of 3 keeps all four pages alive, so the fragment fields set in getItem keep
        // pointing at attached pages.
        mPager.setOffscreenPageLimit(mTabTvs.length - 1);
        ViewPager.SimpleOnPageChangeListener ViewPagerListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int pos) {
            }

            @Override
            public void onPageScrolled(int pos,
                                       float a,
                                       int b) {
                // The underline is one tab wide (screen width / 4, set in onResume), so its left
                // margin is width × (page + offset). With width 270, page 1 and offset 0.5, the
                // margin is round(405) = 405 px, halfway between tabs 1 and 2.
                int underlineWidth = mMovableUnderline.getMeasuredWidth();
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mMovableUnderline.getLayoutParams();
                int realLeftMargin = Math.round(underlineWidth * (pos + a));
                params.setMargins(realLeftMargin, 0, 0, 0);
                mLayoutUnderLine.requestLayout();
            }

            @Override
            public void onPageSelected(int pos) {
                // Dims every tab label to half-transparent white, then makes only the selected one
                // opaque.
                for (TextView tv : mTabTvs) {
                    tv.setTextColor(0x80ffffff);
                }

                mTabTvs[pos].setTextColor(0xffffffff);

                // Each time the SNS page is selected, the today-schedule header is fetched again.
                if (pos == 0) {
                    loadTodaySchedusData();
                }
            }
        };

        FragmentManager fm = getSupportFragmentManager();

        // remove fragments left over from a previous instance
        List<Fragment> frags = fm.getFragments();
        if (frags != null && frags.size() > 0) {
            FragmentTransaction trans = fm.beginTransaction();
            for (Fragment f : frags) {
                trans.remove(f);
            }
            trans.commit();
        }

        // The adapter calls getItem for a position only when it has no fragment for that position,
        // and this is the only place the page fields are assigned.
        FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(fm) {
            @Override
            public Fragment getItem(int i) {
                Fragment f = null;
                switch (i) {
                    case 0: {
                        // SNS
                        mSnsFrag = new SnsFragment();
                        mSnsFrag.setHasFilterHeader(true);
                        mSnsFrag.isShowEmptyView = false;

                        // loadSnsData reads mSnsFrag, so it has to run after the assignment above.
                        loadSnsData();
                        loadTodaySchedusData();
                        f = mSnsFrag;
                    }
                    break;
                    case 1: {
                        // CHAT
                        f = new ChatFragment();
                    }
                    break;
                    case 2: {
                        // CONTACT
                        mContactPageFrag = ContactListFragment.newInstance(
                                1,
                                "/api2/users/objlist?", null);
                        f = mContactPageFrag;
                    }
                    break;
                    case 3: {
                        // Me
                        mMinePageFrag = new MineFragment();
                        f = mMinePageFrag;
                    }
                    break;
                }

                return f;
            }

            @Override
            public int getCount() {
                return mTabTvs.length;
            }
        };

        // The listener is set before the adapter, so selection changes from the first adapter pass
        // are already handled.
        mPager.setOnPageChangeListener(ViewPagerListener);
        mPager.setAdapter(pagerAdapter);

        //for update contact badge
        IntentFilter filter = new IntentFilter();
        // Local broadcast sent when contacts change; it refreshes the unread badge. Unregistered
        // in onDestroy.
        filter.addAction(JWDBHelper.BROADCAST_UPDATE_CONTACT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        //注册保存通讯录信息
        JWChatTool.loadContactData();

        //是否显示纸飞机
        isEnterprise = false;
        // Any domain whose type is "jw_domain_enterprise" turns the flag on. Without a logged-in
        // user the flag stays false.
        JMUser user = JWDataHelper.shareDataHelper().getUser();
        if (user != null) {
            JMDomain[] domain = user.domain;
            for (JMDomain domain1 : domain) {
                if ("jw_domain_enterprise".equals(domain1.type)) {
                    isEnterprise = true;
                }
            }
        }

        // Called only after isEnterprise is final, because it picks the arrays from it.
        initFabView();
    }

    /**
     * Picks the enterprise or plain array triple and hands it to UIHelper.initFabMenu, together
     * with the shared click listener. The colors array is passed for two arguments.
     */
    public void initFabView() {
        fabView = (FloatingActionMenu) findViewById(R.id.menu1);
        int[] icons;
        int[] titles;
        int[] colors;
        if (isEnterprise) {
            icons = mActionIcons;
            titles = mActionTitles;
            colors = mColors;
        } else {
            icons = mActionIcons2;
            titles = mActionTitles2;
            colors = mColors2;
        }

        UIHelper.initFabMenu(this, fabView, titles, icons, colors, colors, fabItemClickListener);
    }

    /**
     * Closes the menu without animation, then dispatches on the clicked item's tag. The tag is
     * read as an Integer and compared against the icon drawable IDs, so every icon in an array set
     * must be distinct.
     */
    View.OnClickListener fabItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            fabView.toggle(false);
            switch ((Integer) view.getTag()) {
                case R.drawable.fab_invite: {//invite
                    gotoInviteActivity();
                }
                break;
                case R.drawable.fab_location: {
                    Intent intent = new Intent(MainActivity.this, SnsPostActivity.class);
                    intent.putExtra("OpenType", 8);
                    startActivity(intent);
                }
                break;
                case R.drawable.fab_chat: {
                    Intent intent = new Intent(MainActivity.this, ObjectSelectActivity.class);
                    // Opens the user picker; the selection comes back to onActivityResult under
                    // GET_CHAT_USERS.
                    intent.putExtra("SelecteMode", 2);
                    intent.putExtra("SourceType", 1);
                    intent.putExtra("Title", getResources().getString(R.string.chat_select_user));
                    startActivityForResult(intent, GET_CHAT_USERS);
                    MainActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
                case R.drawable.fab_upload_file_main: {
                    UploadFileNormalActivity.open(MainActivity.this, 0, 0, null, null);
                }
                break;
                case R.drawable.fab_sns: {
                    Intent intent = new Intent(MainActivity.this, SnsPostActivity.class);
                    startActivity(intent);
                }
                break;
                case R.drawable.compose_email: {
                    // The compose screen opens only when checkMail invokes the callback.
                    JoyMailActivity.checkMail(MainActivity.this, new JoyMailActivity.CallBack() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(MainActivity.this, SendEmailActivity.class);
                            startActivity(intent);
                        }
                    });
                }
                break;
                case R.drawable.start_group_voice: {
                    Intent intent = new Intent(MainActivity.this, ObjectSelectActivity.class);
                    intent.putExtra("SelecteMode", 2);
                    intent.putExtra("SourceType", 1);
                    // Same picker as chat, capped at 12 people; the result arrives under
                    // GET_GROUP_VOICE_USERS.
                    intent.putExtra("MaxPerson", 12);
                    intent.putExtra("Title", getResources().getString(R.string.new_group_voice));
                    startActivityForResult(intent, GET_GROUP_VOICE_USERS);
                    MainActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        //set msg count after read
        JWDBHelper.shareDBHelper().setBadgeText(mUnreadBadge);
        // Makes the underline one tab wide: a 1080 px screen gives 270 px. onPageScrolled reads
        // this measured width to place it.
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        ViewGroup.LayoutParams params = mMovableUnderline.getLayoutParams();
        params.width = width / 4;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A non-null SwitchingDomain extra carries the domain id the left menu should switch to.
        final String newDomainId = intent.getStringExtra(SWITCHING_DOMAIN);
        if (null != newDomainId) {
            // switch to new domain
            leftMenuFragment.refreshDomainList(newDomainId);
        }

        // mPager is checked because this runs only when a new intent reaches an existing instance.
        if (intent.getBooleanExtra(INTENT_EXTRA_FROM_YOCHAT_PUSH, false) && mPager != null) {
            mPager.setCurrentItem(1);
        }
    }

    public static final String SWITCHING_DOMAIN = "SwitchingDomain";

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void gotoInviteActivity() {
        Intent intent = new Intent(this, InviteActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    private void gotoTodayScheduActivity(List<JMTodayschedule> schedus) {
        Intent intent = new Intent(this, TodayScheduActivity.class);
        // The list is copied into an ArrayList so it can travel as a Serializable extra, which
        // requires the JMTodayschedule elements to be serializable too.
        ArrayList<JMTodayschedule> seriaDatas = new ArrayList<JMTodayschedule>(schedus);
        intent.putExtra("today_schedu_datas", seriaDatas);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Called when the active domain changes. Each page is refreshed only if the adapter has
     * already created it. The mail row is visible only in enterprise mode. The today header is
     * dropped and fetched again, so the old domain's schedule does not remain.
     */
    public void refreshFragmentOnDomainChanged() {
        if (isEnterprise) {
            if (mMinePageFrag != null && mMinePageFrag.mail != null) {
                mMinePageFrag.mail.setVisibility(View.VISIBLE);
            }
        } else {
            if (mMinePageFrag != null && mMinePageFrag.mail != null) {
                mMinePageFrag.mail.setVisibility(View.GONE);
            }
        }
        //SNS
        if (mSnsFrag != null) {
            loadSnsData();
        }

        //Contact
        if (mContactPageFrag != null) {
            mContactPageFrag.initData();
        }

        //MINE
        if (mMinePageFrag != null) {
            mMinePageFrag.refresh();
        }

        //Today Schedu remind
        {
            if (mTodayRemindView != null) {
                removeTodayRemindView();
            }
            loadTodaySchedusData();
        }
    }

    /**
     * Requires mSnsFrag to be non-null; both callers set or check it first.
     */
    private void loadSnsData() {
        mSnsFrag.setAppURL("/api2/as/timeline?", 5);
    }

    private void initLeftMenuView() {
        //撑满物理分辨率
        //不根据逻辑密度来设置大小  不然强行撑满的话 还是会按照逻辑密度来计算大小
        int outerwidth = getResources().getDisplayMetrics().widthPixels;
        rlMenu = (RelativeLayout) findViewById(R.id.rlDrawer);
        ViewGroup.LayoutParams layoutlp = rlMenu.getLayoutParams();
        // Sizes the drawer at four fifths of the physical pixel width. The division happens first,
        // so 1080 gives 216 × 4 = 864, and 1081 also gives 864.
        layoutlp.width = (outerwidth / 5) * 4;
        rlMenu.setLayoutParams(layoutlp);
        leftMenuFragment = new LeftMenuFragment();
        FragmentManager frg = getSupportFragmentManager();
        FragmentTransaction tran = frg.beginTransaction();
        tran.replace(R.id.rlDrawer, leftMenuFragment);
        // commitAllowingStateLoss lets the transaction go through even if state has already been
        // saved.
        tran.commitAllowingStateLoss();

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int due) {

            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {

            }

            @Override
            public void onDrawerOpened(View arg0) {
                Log.i("SD", "111222");
                // The left menu reloads its content every time the drawer opens.
                leftMenuFragment.refresh();
            }

            @Override
            public void onDrawerClosed(View arg0) {

            }
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_search: {
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
            ;
            return true;
            case R.id.action_app_setting: {
                // log out and restart at the login screen
                Preferences.saveString(Preferences.KEY.PASSWORD, "");

                JWDataHelper.shareDataHelper().getJWData("/api2/account/logout?", null);
                mXmppBindHelper.disconnectXMPP();
                Intent intent = new Intent(this, LoginActivity.class);
                ComponentName cn = intent.getComponent();
                Intent mainIntent = Intent.makeRestartActivityTask(cn);
                mainIntent.putExtra("showCover", false);

                startActivity(mainIntent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
            ;
            return true;
            case R.id.action_more: {

                // The More popup is anchored to the action-bar item's view.
                View v = findViewById(R.id.action_more);
                ActionMenu am = new ActionMenu(this);
                am.setListener(actionListener);

                am.showMoreMenu(v);
            }
            ;
            return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    ActionMenu.ActionListener actionListener = new ActionMenu.ActionListener() {
        @Override
        public void onClick(int actionId) {
            switch (actionId) {
                // Action IDs are string resource IDs of the menu labels, except -1, which opens
                // the person home screen.
                case -1: {
                    // person home
                    Intent inte2 = new Intent(MainActivity.this, PersonHomeActivity.class);
                    startActivity(inte2);
                    MainActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
                case R.string.action_search: {
                    Intent intent = new Intent(MainActivity.this, SearchActivity.class);
                    startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
                break;

                case R.string.app_setting: {
                    Intent intent = new Intent(MainActivity.this, AppSettingActivity.class);
                    startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
            }

        }
    };


    /**
     * Runs on the main thread. It does nothing unless both a today header and the SNS page exist.
     * Type 0 re-adds the header only if an earlier event removed it; any other type removes it and
     * records that fact in isRemoveHeaderView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserEvent(SnsTodayLayoutEvent e) {
        if (mTodayRemindView == null || mSnsFrag == null) {
            return;
        }
        if (e.type == 0) {
            if (isRemoveHeaderView) {
                mSnsFrag.addHeaderView(mTodayRemindView);
                isRemoveHeaderView = false;
            }
        } else {
            isRemoveHeaderView = true;
            mSnsFrag.removeHeaderView(mTodayRemindView);
        }

    }

    /**
     * Maps the tapped label to its page by scanning mTabTvs. currentTab is read before switching,
     * so tapping the SNS tab while already on it scrolls the feed to the top instead.
     */
    public void onAppTabClicked(View view) {
        view.setFocusable(true);

        int tab = -1;

        int currentTab = mPager.getCurrentItem();
        for (int i = 0; i < mTabTvs.length; i++) {
            if (mTabTvs[i].equals(view)) {
                tab = i;

                mPager.setCurrentItem(i);
                break;
            }
        }

        if (tab == 0 && currentTab == 0) {
            //doing when scroll to top
            mSnsFrag.scrollToTop();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        mMainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key opens the More popup through the options menu saved in
        // onCreateOptionsMenu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {//监听按键
            mMainMenu.performIdentifierAction(R.id.action_more, 0);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open FAB menu. Otherwise it sends the task to the background
        // instead of finishing the activity, and uses the default back handling only if the move
        // fails.
        if (!closeFab()) {
            boolean boo = moveTaskToBack(false);
            if (!boo) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case GET_CHAT_USERS:
                if (resultCode == Activity.RESULT_OK) {
                    // More than one selected user creates a temporary group room and opens it.
                    // Exactly one opens a direct chat. An empty list does nothing.
                    ArrayList<JMUser> users = (ArrayList<JMUser>) intent.getSerializableExtra(
                            "SelectedUsers");

                    if (users.size() > 1) {
                        // start chat with multiple users
                        ContentValues c = TempRoomUtil.createRoom(this, users, mXmppBindHelper, true);
                        if (null != c) {
                            Intent itt = new Intent(this, MUCActivity.class);
                            itt.putExtra("ChatContact", c);
                            startActivity(itt);
                            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        } else {
                            Toast.makeText(this, R.string.chat_group_create_error, Toast.LENGTH_SHORT).show();
                        }
                    } else if (users.size() > 0) {
                        // start chat with ONE to ONE
                        JMUser user = users.get(0);

                        ChatActivity.chatWithUser(this, user);
                    }
                }
                break;
            case CREATE_NETWORK: {
                if (resultCode == Activity.RESULT_OK) {
                    // A newly created domain is passed to the left menu, and then the invite
                    // overlay is shown.
                    JMDomain de = (JMDomain) intent.getSerializableExtra("JMDomain");
                    leftMenuFragment.createDomainResult(de);
                    showDialog(this);
                }
            }
            break;
            case EDIT_NETWOEK: {
                if (resultCode == Activity.RESULT_OK) {
                    JMDomain de = (JMDomain) intent.getSerializableExtra("JMDomain");
                    // The edited domain updates both the left menu and the Me page.
                    leftMenuFragment.refreshDomain(de);
                    mMinePageFrag.refresh(de);
                }
            }
            break;
            case GET_GROUP_VOICE_USERS:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<JMUser> users = (ArrayList<JMUser>) intent.getSerializableExtra(
                            "SelectedUsers");

                    if (users.size() > 1) {
                        // start voice chat with multiple users
                        ContentValues c = TempRoomUtil.createRoom(this, users, mXmppBindHelper, false);
                        if (null != c) {
                            // The room's BareJID becomes the voice room name, and the selected
                            // users go along as invitees. If createRoom returns null, nothing is
                            // started.
                            String roomid = c.getAsString("BareJID");
                            final Intent mintent = new Intent(getApplicationContext(), VoiceGroupChatActivity.class);
                            mintent.putExtra("org.appspot.apprtc.ROOMNAME", roomid);
                            mintent.putExtra("InviteUsers", users);
                            startActivity(mintent);
                            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

                        }
                    } else if (users.size() > 0) {
                        // start voice with ONE to ONE
                        JMUser user = users.get(0);
                        // A one-to-one voice call addresses the user by the JID derived from the
                        // user's id.
                        VideoChatActivity.startVoice(this, JWChatTool.getJIDFromUID(user.id));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kept as fields so the overlay's button handlers can remove the same view they added.
     */
    public ViewGroup dialogView;
    public ViewGroup mRootView;

    /**
     * Inflates the invite overlay into the activity's content root and slides it in. The
     * background image is the zh variant when the default locale's language is "zh" and the en
     * variant otherwise. Both buttons remove the overlay; "nowset" also opens InviteActivity.
     */
    public void showDialog(Activity activity) {

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
        dialogView = (ViewGroup) inflater.inflate(R.layout.joymail_dialog, null);
        dialogView.setClickable(true);

        Animation amainDialog = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                R.anim.in_translate_top);
        ImageView bgView = (ImageView) dialogView.findViewById(R.id.image);
        View layout_anim = dialogView.findViewById(R.id.layout_anim);
        layout_anim.setAnimation(amainDialog);

        activity.getResources().getConfiguration().locale.toString();
        Locale.getDefault().getDisplayLanguage();
        String currentLanguage = Locale.getDefault().getLanguage();
        if ("zh".equals(currentLanguage)) {
            bgView.setImageResource(R.drawable.create_network_after_invite_zh);
        } else {
            bgView.setImageResource(R.drawable.create_network_after_invite_en);
        }
        mRootView.addView(dialogView);
        amainDialog.startNow();

        View img_icon = dialogView.findViewById(R.id.laterset);
        View tv_setup = dialogView.findViewById(R.id.nowset);

        img_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRootView.removeView(dialogView);
            }
        });

        tv_setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRootView.removeView(dialogView);
                Intent intent = new Intent(MainActivity.this, InviteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    /**
     * 是否移除“今日日程提醒”headView标志位
     */
    private boolean isRemoveHeaderView = false;

    /**
     * Fetches the schedule asynchronously. Only a non-empty list updates the header; a null, empty
     * or failed response leaves the current header unchanged and is only logged.
     */
    private void loadTodaySchedusData() {
        JWDataHelper mJWDataHelper = JWDataHelper.shareDataHelper();
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                if (data != null) {
                    List<JMTodayschedule> schedus = (List<JMTodayschedule>) data.get("JMTodayschedules");
                    if (schedus != null && schedus.size() > 0) {
                        updateTodayScheduRemind(schedus);
                    }
                } else {
                    Lg.d("MainActivity/loadTodaySchedusData/no datas");
                }

            }

            @Override
            public void onFail() {
                Lg.w("load data failed!");
            }
        };
        String url = "/api2/todayschedule?";
        mJWDataHelper.getMD5JWData(url, listener);
    }

    /**
     * Null means no today header exists. A non-null value is the header view, whether or not it is
     * currently attached.
     */
    private View mTodayRemindView = null;

    /**
     * Reuses the existing header or adds a new one, then rebuilds its rows. At most 3 are shown,
     * and the last row gets false for the separator flag. With 5 schedules it shows 3 and a "more"
     * link that opens all 5; with 2 it shows both and hides the link.
     */
    private void updateTodayScheduRemind(final List<JMTodayschedule> schedus) {
        final int num = schedus.size();
        if (num == 0) {
            return;
        }
        if (mTodayRemindView == null) {
            mTodayRemindView = View.inflate(this, R.layout.header_sns_today_schedu, null);
            mSnsFrag.addHeaderView(mTodayRemindView);
        }

        final View cancelView = (View) mTodayRemindView.findViewById(R.id.cancel_today_remind);
        final View moreView = (View) mTodayRemindView.findViewById(R.id.layout_more);
        final LinearLayout container = (LinearLayout) mTodayRemindView.findViewById(R.id.linear_container);
        container.removeAllViews();

        TodayScheduActivity.ScheduAdapter scheduAdapter = new TodayScheduActivity.ScheduAdapter(this);
        final int maxShowNum = 3;
        int showNum = (num < maxShowNum ? num : maxShowNum);

        for (int i = 0; i < showNum; i++) {
            JMTodayschedule item = schedus.get(i);
            container.addView(scheduAdapter.bindData(
                    item, null, (i == (showNum - 1) ? false : true)).itemView);
        }
        if (num <= maxShowNum) {
            moreView.setVisibility(View.GONE);
        } else {
            moreView.setVisibility(View.VISIBLE);
            moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoTodayScheduActivity(schedus);
                }
            });
        }
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeTodayRemindView();
            }
        });
    }

    /**
     * Detaches the header and forgets it. The flag is reset so the next header starts out
     * attached.
     */
    private void removeTodayRemindView() {
        mSnsFrag.removeHeaderView(mTodayRemindView);
        mTodayRemindView = null;
        isRemoveHeaderView = false;
    }

    /**
     * Handles connectivity changes. Once a network is present, the contact page reloads only if
     * its adapter exists and holds no items, which retries a load that found nothing while
     * offline.
     */
    class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (NetHelper.hasNetwork(context)) {
                // contacts view in viewpager
                if (mContactPageFrag != null && mContactPageFrag.mAdapter != null
                        && mContactPageFrag.mAdapter.getCount() == 0) {
                    mContactPageFrag.initData();
                }
            }
        }
    }

    /**
     * Undoes onCreate's setup: both receivers are unregistered and the XMPP binding is released
     * before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        unregisterReceiver(mBroadcastReceiver);
        mXmppBindHelper.unbind();
        super.onDestroy();
    }

    /**
     * Triggered by the local contact-update broadcast; it repaints the unread badge.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JWDBHelper.shareDBHelper().setBadgeText(mUnreadBadge);
        }
    };

    /**
     * Exposes the bound helper's XMPP connection to other code that holds this activity.
     */
    public XMPPConnection getXmppConnection() {
        return mXmppBindHelper.getXmppConnection();
    }
}
