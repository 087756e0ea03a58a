/*
 * Hosts the social feed screen: a toolbar whose dropdown title switches the SnsFragment between
 * feed endpoints, a button to compose a post, and an overflow menu. The feed is first loaded from
 * a delayed message posted in onResume, and a flag makes only the first resume trigger it. Later
 * switches come from the popup list, where strs supplies each label and urls the endpoint at the
 * same position, while lastView tracks the checked row. Menu actions open search, settings or the
 * person home screen, and finish and onDestroy add a fade transition and shut down the shared
 * audio player.
 */
package com.synetix.joywok.sns;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synetix.joywok.ActionMenu;
import com.synetix.joywok.AppSettingActivity;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.SearchActivity;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.yochat.PlayAudio;

public class SnsActivity extends BaseActionBarActivity {
    public static String TITLE = "title";
    public static String USERS = "users";
    public ViewGroup group;
    TextView mButtonOK;
    SnsFragment mSnsList;
    private TextView mTextSpinner;
    private String[] strs;
    private ListView lv_list;
    private ImageView mInformation;
    private PopupWindow popupWindow;
    /**
     * Position of the checked row in the dropdown. It starts at 0, which matches the timeline
     * endpoint loaded first.
     */
    private int lastView;
    private SnsAdapter snsAdapter;
    /**
     * Indexed by the dropdown position chosen in onItemClick, so entry n pairs with strs[n].
     */
    private String[] urls = {"/api2/as/timeline?",
            "/api2/as/timeline?feature=3",
            "/api2/as/attimeline?",
            "/api2/as/pm?",
            "/api2/as/favorites?"};

    /**
     * Guards the initial load so later resumes do not reset the feed to the timeline after another
     * endpoint was picked.
     */
    private boolean mDataLoaded = false;
    /**
     * Loads the plain timeline once, using the same endpoint as urls[0].
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!mDataLoaded) {
                mSnsList.setAppURL("/api2/as/timeline?", 5);
                mDataLoaded = true;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        group = (ViewGroup) findViewById(R.id.group);

        NetHelper.checkNetwork(this, true);

        mSnsList = (SnsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // setEmptyView returns the inflated empty layout. Its post button opens SnsPostActivity
        // with a fade and without the refresh extra.
        mSnsList.setEmptyView(R.layout.default_sns).findViewById(R.id.tv_post_sns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent information = new Intent(SnsActivity.this, SnsPostActivity.class);
                startActivity(information);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        mTextSpinner = (TextView) findViewById(R.id.tv_spinner);
        mInformation = (ImageView) findViewById(R.id.iv_information);
        strs = getResources().getStringArray(R.array.sns_list);
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first load is deferred 100 ms after resume and handled by the guarded handler above.
        handler.sendEmptyMessageDelayed(0, 100);

    }

    /**
     * Builds the endpoint dropdown popup and wires the title, list and compose button.
     */
    private void setListener() {
        View layout = View.inflate(this, R.layout.pop_sns, null);
        lv_list = (ListView) layout.findViewById(R.id.lv_list);
        // 实例化popupwindow
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Returning false lets every touch reach the popup's normal handling.
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // 控制popupwindow的显示和隐藏
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        mTextSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title acts as a toggle: it shows the popup under the toolbar, made focusable
                // so it can take key and outside-touch events, or dismisses it if it is already
                // open.
                if (!popupWindow.isShowing()) {
                    popupWindow.setFocusable(true);
                    popupWindow.showAsDropDown(findViewById(R.id.toolbar_actionbar));
                } else {
                    popupWindow.dismiss();
                }
            }
        });
        snsAdapter = new SnsAdapter();
        lv_list.setAdapter(snsAdapter);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Clears the check mark on the previously selected child, shows it on the tapped
                // row, then reloads the fragment from the matching endpoint.
                lv_list.getChildAt(lastView).findViewById(R.id.iv_selected).setVisibility(View.GONE);
                view.findViewById(R.id.iv_selected).setVisibility(View.VISIBLE);
                lastView = position;
                popupWindow.dismiss();
                mTextSpinner.setText(strs[position]);
                mSnsList.setAppURL(urls[position], 5);
            }
        });
        mInformation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent information = new Intent(SnsActivity.this, SnsPostActivity.class);
                // The compose screen is opened with SnsRefresh set to true, and this activity is
                // stored on the application object as snsActivity.
                information.putExtra("SnsRefresh", true);
                startActivity(information);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                MyApp app = (MyApp) getApplication(); app.snsActivity  = SnsActivity.this;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; anything else falls through to the superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_search:
                Intent intent = new Intent(this, SearchActivity.class);
                startActivity(intent);
                break;
            case R.id.action_more: {
                // The popup menu is anchored to the overflow action's own view.
                View v = findViewById(R.id.action_more);
                ActionMenu am = new ActionMenu(this);
                am.setListener(actionListener);
                am.showMoreMenu(v);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Every close, including the home button, uses the reversed fade pair.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Receives ids from the overflow popup: -1 opens the person home screen, and the two
     * string-resource ids open search or settings. Other ids are ignored.
     */
    ActionMenu.ActionListener actionListener = new ActionMenu.ActionListener() {
        @Override
        public void onClick(int id) {
            switch (id) {
                case -1:
                    Intent inte2 = new Intent(SnsActivity.this, PersonHomeActivity.class);
                    startActivity(inte2);
                    break;
                case R.string.action_search: {
                    Intent intent = new Intent(SnsActivity.this, SearchActivity.class);
                    startActivity(intent);
                }
                break;

                case R.string.app_setting: {
                    Intent appSetting = new Intent(SnsActivity.this, AppSettingActivity.class);
                    startActivity(appSetting);
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * Feeds the dropdown with one row per strs entry. getItem returns null and getItemId 0, so
     * rows are told apart only by position.
     */
    class SnsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return strs.length;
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

            // A fresh row is inflated on every call, so the check mark is set only for the
            // lastView position and stays hidden elsewhere.
            View view = View.inflate(getApplicationContext(), R.layout.sns_pop_item, null);
            TextView tv = (TextView) view.findViewById(R.id.text);
            tv.setText(strs[position]);
            ImageView img = (ImageView) view.findViewById(R.id.iv_selected);
            if (lastView == position) {
                img.setVisibility(View.VISIBLE);
                lastView = position;
            }
            return view;
        }

    }

    @Override
    protected void onDestroy() {
        // The shared PlayAudio instance is shut down before the activity's own teardown.
        PlayAudio.playAudio.onDestroy();
        super.onDestroy();
    }

}
