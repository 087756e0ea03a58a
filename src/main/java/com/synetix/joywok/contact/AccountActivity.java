/*
 * Lists accounts of one of two kinds, chosen by the ACCOUNT_TYPE intent extra: public accounts
 * (PUB_ACCOUNT) or application accounts (APP_ACCOUNT). onCreate picks the list endpoint by type.
 * initData then shows any cached "JMSubscriptions" list and also requests a fresh one, and each
 * result goes through setData. For public accounts setData calls update, which sorts the shared
 * subscriptions list by descending priority and inserts the marker entry nss before the first
 * not-followed entry. MyAdapter renders that marker as a section title and every other entry as an
 * account row with a follow toggle. For application accounts an empty result opens a web page and
 * closes this screen, and tapping a row opens a chat for that account.
 */
package com.synetix.joywok.contact;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.PubsubActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * 订阅账号的列表
 */
public class AccountActivity extends BaseActionBarActivity {
    /**
     * Intent extra key holding PUB_ACCOUNT or APP_ACCOUNT. Any other value, including the default
     * 0, chooses no endpoint and attaches no item click listener.
     */
    public final static String ACCOUNT_TYPE = "account_type";
    public final static int PUB_ACCOUNT = 2;
    public final static int APP_ACCOUNT = 1;
    private int type;
    private ListView list;
    private ProgressBar pb;
    private String url;
    private JWDataHelper dataHelper;
    private List<JMUser> users;
    /**
     * Shared list that MyAdapter reads by row position. Each load replaces the whole list, and
     * update reorders it in place, so positions stored as tags refer to the list as it was when
     * the row was bound.
     */
    private ArrayList<JMSubscription> subscriptions = new ArrayList<>();
    /**
     * Marker entry whose id is null. update inserts it into subscriptions, and both getView and
     * update treat any null-id entry as a section divider rather than an account.
     */
    private JMSubscription nss = new JMSubscription();
    MyAdapter adapter;
    private JMStatus status;
    //目前需求就是一个添加关注和我的已关注 不一定都有
    private boolean isContainFollow = false;
    /**
     * Both flags are reset and recomputed by each update call, and they only decide the header
     * title text.
     */
    private boolean isContainUnfollow = false;
    /**
     * The header row exists only for public accounts and stays hidden until update first runs.
     * mTitle is its text view and stays null for application accounts.
     */
    private View pubHeadView;
    private TextView mTitle;
    /**
     * type must be read before initView and setStyle, which branch on it, and url must be set
     * before initData, which fetches from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_base_listview_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        type = getIntent().getIntExtra(ACCOUNT_TYPE, 0);
        initView();

        setStyle();
        if (type == APP_ACCOUNT) {
            url = "/api2/appaccount/list?";
        } else if (type == PUB_ACCOUNT) {
            url = "/api2/pubaccount/list?";
        }
        initData();
    }

    /**
     * For public accounts the header shifts ListView positions by one relative to subscriptions,
     * so PubOnItemClickListener reads the row's ViewHolder tag instead of using the position.
     */
    private void initView() {

        list = (ListView) findViewById(R.id.lv_personal_list);
        pb = (ProgressBar) findViewById(R.id.pb);
        if (type == PUB_ACCOUNT) {

            list.setOnItemClickListener(new PubOnItemClickListener());

            pubHeadView = View.inflate(this, R.layout.item_title, null);
            mTitle = (TextView) pubHeadView.findViewById(R.id.tv_title);
            list.addHeaderView(pubHeadView);
            pubHeadView.setVisibility(View.GONE);
        } else if (type == APP_ACCOUNT) {
            list.setOnItemClickListener(new AppOnItemClickListener());
        }

        adapter = new MyAdapter();
        list.setAdapter(adapter);

    }

    /**
     * Shows cached data at once if present, then always requests fresh data; setData therefore can
     * run twice, unless the first run closed the screen.
     */
    private void initData() {
        dataHelper = JWDataHelper.shareDataHelper();
        // The cache is keyed by the same relative url that the request below uses, so a cached
        // list appears before the network answers.
        Hashtable<String, Object> data = dataHelper.getJWDataCache(url);
        if (data != null) {

            Set<String> keys = data.keySet();
            for (String key : keys) {
                // Only the "JMSubscriptions" entry is used, and every other key in the result is
                // ignored.
                if ("JMSubscriptions".equals(key)) {
                    subscriptions = (ArrayList<JMSubscription>) data.get(key);
                }
            }

            setData();
        }

        dataHelper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                // Rendering is skipped once the screen is closing, for example after the cached
                // pass has already redirected to the web page.
                if (isFinishing()) {
                    return;
                }

                Set<String> keys = data.keySet();
                for (String key : keys) {
                    if ("JMSubscriptions".equals(key)) {
                        subscriptions = (ArrayList<JMSubscription>) data.get(key);
                        break;
                    }
                }
                setData();
            }

            @Override
            public void onFail() {
                super.onFail();
                Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                pb.setVisibility(View.GONE);
            }
        });
    }

    private void setStyle() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The activity title is set to the public-account string first, and the action bar title
        // is then overridden by type.
        setTitle(R.string.contact_sub_account);
        if (type == PUB_ACCOUNT) {
            getSupportActionBar().setTitle(R.string.contact_sub_account);
        } else if (type == APP_ACCOUNT) {
            getSupportActionBar().setTitle(R.string.contact_app_account);
        }
    }

    /**
     * Public accounts always render, and the rl_default_pubaccount view shows when the adapter has
     * no rows. Application accounts render only when the list is non-empty. Otherwise the screen
     * is replaced by the init web page.
     */
    private void setData() {


        pb.setVisibility(View.GONE);
        if (type == PUB_ACCOUNT) {
            list.setEmptyView(findViewById(R.id.rl_default_pubaccount));
            update();
        } else if (type == APP_ACCOUNT && (subscriptions == null || subscriptions.size() == 0)) {
            //看到网页
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            // This local url shadows the field and is built from a fixed init path, not from the
            // list endpoint.
            String url = dataHelper.getFullUrl("/api2/init/application?");
            intent.putExtra(WebViewActivity.URL, url);
            intent.putExtra("title", getResources().getString(R.string.contact_app_account));
            intent.putExtra(WebViewActivity.SHARE_URL, false);
            startActivity(intent);
            //关闭此详情页面
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            // Returning here skips notifyDataSetChanged because the screen is already finishing.
            return;

        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }



    /**
     * Reads subscriptions directly. getItem and getItemId return placeholders, so click handling
     * reads the row's ViewHolder tag instead of asking the adapter.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The row count equals the list size, which includes the inserted marker entry when
            // there is one.
            return subscriptions.size() != 0 ? subscriptions.size() : 0;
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
            JMSubscription sub = null;
            int logo = R.drawable.pubaccount;

            View view = convertView;
            if (type == PUB_ACCOUNT) {

                sub = subscriptions.get(position);
                // A null id marks the divider that update inserted. It gets a freshly inflated
                // title view with no ViewHolder tag, so the click listener ignores it.
                if (sub.id == null) {
                    //说明是固定的分割界面
                    view = View.inflate(AccountActivity.this, R.layout.item_title, null);
                    TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
                    tv_title.setText(R.string.your_add_follow);
                    return view;
                }
            } else if (type == APP_ACCOUNT) {
                sub = subscriptions.get(position);
                logo = R.drawable.appaccount;
            }


            ViewHolder holder;
            // A recycled view without a tag, such as a divider row, cannot serve as an account
            // row, so a new row is inflated.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = View.inflate(AccountActivity.this,
                        R.layout.item_pubaccount, null);
                holder.name = (TextView) convertView.findViewById(R.id.tv_name);
                holder.description = (TextView) convertView.findViewById(R.id.tv_description);
                holder.logo = (ImageView) convertView.findViewById(R.id.iv_head_photo);

                holder.subscription = (TextView) convertView.findViewById(R.id.subscription);
                if (type == PUB_ACCOUNT) {
                    // The toggle listener is attached only for public accounts, and it finds its
                    // entry through the position tag set on each bind.
                    holder.subscription.setOnClickListener(onClick);
                }

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder is re-tagged and re-pointed on every bind, so a recycled row's listeners
            // always see the entry it currently shows.
            holder.sub = sub;
            convertView.setTag(holder);
            //显示是否已经被关注 先把订阅按钮显示出来 在判断是否已经关注过 只有公开性账号可以订阅 其他应用账号直接进行的是跳转
            if (type == PUB_ACCOUNT) {
                // This is the adapter position, which excludes the ListView header and therefore
                // indexes subscriptions directly.
                holder.subscription.setTag(position);

                // Only sub_type 1 entries show the toggle. A not-followed entry shows the follow
                // text on green, and a followed entry shows the unfollow text on red.
                if (sub.sub_type == 1) {

                    holder.subscription.setVisibility(View.VISIBLE);
                    int color;
                    if (sub.isfollow == 0) {
                        holder.subscription.setText(R.string.contact_follow);
                        color = 0xFF009900;

                    } else {
                        holder.subscription.setText(R.string.contact_unfollow);
                        color = 0xFFBB0000;
                    }

                    // The button background must be a GradientDrawable, and its fill color is
                    // changed in place on every bind.
                    GradientDrawable myGrad = (GradientDrawable) holder.subscription.getBackground();
                    myGrad.setColor(color);

                } else {
                    holder.subscription.setVisibility(View.GONE);

                }
            }
            //加载logo
            dataHelper.setImageToView(4, "/api2" + sub.logo,
                    holder.logo, logo, dataHelper.getLayoutSize(holder.logo));
            holder.name.setText(sub.name);
            holder.description.setText(sub.description);

            return convertView;
        }

    }

    /**
     * Stored as the row view's tag. sub links the row back to its entry for the click listeners.
     */
    class ViewHolder {
        TextView name;
        TextView description;
        ImageView logo;
        TextView subscription;
        ImageView image;
        TextView job;
        JMSubscription sub;
    }

    /**
     * Rows without a ViewHolder tag, such as dividers, are ignored. A not-followed open account
     * (sub_type 1, isfollow 0) opens the detail screen, and every other account opens the pubsub
     * chat.
     */
    class PubOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (view.getTag() != null) {
                JMSubscription sub = ((ViewHolder) view.getTag()).sub;
                if (sub != null) {
                    if (sub.sub_type == 1
                            && sub.isfollow == 0) {
                        Intent intent = new Intent(getApplicationContext(), SubAccountDetailActivity.class);
                        intent.putExtra("JMSubscription", sub);
                        startActivity(intent);
                    } else {
                        //聊天开始
                        PubsubActivity.pubsubWithItem(AccountActivity.this, sub, Config.IM_PUBSUB);
                    }
                }
            }

        }
    }

    /**
     * Opens the chat for the tapped row's entry in application-account mode.
     */
    class AppOnItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            JMSubscription sub = ((ViewHolder) view.getTag()).sub;
            PubsubActivity.pubsubWithItem(AccountActivity.this, sub, Config.IM_APP_ACCOUNT);
        }
    }

    /**
     * Removes any earlier marker, sorts, reinserts the marker, picks the header title and shows
     * the header. Removing the marker first keeps repeated calls from stacking markers.
     */
    public void update() {
        subscriptions.remove(nss);
        if (subscriptions != null) {
            //加入更新的逻辑
            Collections.sort(subscriptions, new Comparator<JMSubscription>() {
                @Override
                public int compare(JMSubscription s1, JMSubscription s2) {
                    int x = s1.getPriority() - s2.getPriority();
                    return -x;
                }
            });

            isContainFollow = false;//是否包含已关注的开始的时候
            isContainUnfollow = false;//是否包含未关注的
            int index = -1;//默认为-1
            // Null-id entries are skipped. A sub_type 1 entry counts as followed or not followed
            // according to isfollow, and any other type counts as followed. index keeps the first
            // not-followed position.
            for (int i = 0; i < subscriptions.size(); i++) {
                JMSubscription sub = subscriptions.get(i);
                if (sub.id != null) {

                    if (sub.sub_type == 1) {
                        if (sub.isfollow == 0) {
                            isContainUnfollow = true;
                            if (index == -1)
                                index = i;
                        } else {
                            isContainFollow = true;
                        }
                    } else {
                        isContainFollow = true;
                    }

                }
            }

            //开始加入
            if (index != -1 && index != 0) {
                // The marker is inserted only when followed entries come before the first
                // not-followed one. At index 0 the header title already labels the list. Example:
                // sorted [A followed, B not, C not] gives index 1, so the list becomes [A, marker,
                // B, C] and the header shows the followed title.
                subscriptions.add(index, nss);
            }
            //判断是哪一个类型
            if (isContainFollow && mTitle != null)
                mTitle.setText(R.string.your_follow);
            else if (isContainUnfollow && mTitle != null) {
                mTitle.setText(R.string.your_add_follow);
            }


        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        pubHeadView.setVisibility(View.VISIBLE);
    }

    /**
     * Flips isfollow locally and calls update at once, so the row moves to its new section without
     * waiting for the request. The request's result only produces a toast.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the adapter position set in getView when the row was bound.
            int position = (Integer) v.getTag();
            final JMSubscription sub = subscriptions.get(position);
            //判断是否是开放性账号
            if (sub.sub_type == 1) {

                if (sub.isfollow == 0) {
                    //说明没有关注过
                    sub.isfollow = 1;
                    String url = "/api2/pubaccount/subscribe?id=" + sub.id;
                    dataHelper.getJWData(AccountActivity.this, url, new HttpUtil.HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            Toast.makeText(getApplicationContext(),
                                    R.string.follow_ok, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    sub.isfollow = 0;
                    String url = "/api2/pubaccount/unsubscribe?id=" + sub.id;
                    dataHelper.getJWData(AccountActivity.this, url, new HttpUtil.HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            Toast.makeText(getApplicationContext(),
                                    R.string.unfollow_ok, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                update();
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_null, menu);
        return true;
    }

    /**
     * The home (up) button closes the screen, and every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
            break;
            default: {
                ret = super.onOptionsItemSelected(item);
            }
        }

        return ret;
    }
}
