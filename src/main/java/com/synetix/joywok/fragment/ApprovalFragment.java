/*
 * Lists one kind of approval request in pages of 20 and opens the chosen one in the web view.
 * onCreateView shows the cached first page, then loadData(0) asks the server. Each answer goes
 * through updateList, which replaces or extends mList and the status that hasNextPage reads.
 * Showing the last row makes the adapter ask for the next page, and the mLoading flag keeps at
 * most one request in flight. Callbacks that arrive after the view is destroyed only clear
 * mLoading.
 */
package com.synetix.joywok.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.WebViewActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAppMessage;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * One page of ApprovalActivity: the approval requests of one kind, as app messages (name,
 * description, creator, time and the link of the approval form). Type 0 lists the requests
 * waiting for the current user, 1 the requests the user sent, 2 the requests already handled.
 * A tap opens the approval form in the web view.
 */
public class ApprovalFragment extends Fragment {

    public static final String APPROVAL_TYPE = "ApprovalFragmentType";

    /**
     * Rows per request. It is also the least the list must hold before hasNextPage allows another
     * page.
     */
    private static final int PAGE_SIZE = 20;

    private int mType;
    private String mURL;

    private View mRootView;
    private SwipeRefreshLayout mSwipeLayout;
    private ListView mListView;
    private View mEmptyView;

    private List<JMAppMessage> mList = new ArrayList<JMAppMessage>();
    /**
     * Last status the server sent, with total_num and the pageno of the latest page. A reply
     * without a status keeps the old value.
     */
    private JMStatus mStatus;
    /**
     * True while a request is out. A refresh or page request made meanwhile is dropped, not
     * queued.
     */
    private boolean mLoading = false;
    /**
     * Set once the view is gone, so late replies do not touch the old views.
     */
    private boolean mDestroyed = false;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    public static ApprovalFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt(APPROVAL_TYPE, type);
        ApprovalFragment fragment = new ApprovalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mType = getArguments().getInt(APPROVAL_TYPE);
        // Built once per fragment. Page 0 is requested with this exact URL, which is also the key
        // the cache is read with.
        mURL = "/api2/approval/list?pagesize=" + PAGE_SIZE + "&type=" + mType;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_approval_list, container, false);
        mSwipeLayout = (SwipeRefreshLayout) mRootView.findViewById(R.id.swipe_container);
        mListView = (ListView) mRootView.findViewById(R.id.listView);
        mEmptyView = mRootView.findViewById(R.id.people_approval_empty);

        mAdapter = new ApprovalAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against mList before use, so a tap opens only an
                // existing row.
                if (position >= 0 && position < mList.size()) {
                    openApproval(mList.get(position));
                }
            }
        });
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(0);
            }
        });

        // The cached first page shows at once; the network answer replaces it.
        Hashtable<String, Object> cache = helper.getJWDataCache(mURL);
        if (cache != null) {
            updateList(cache, 0);
        }
        // The spinner runs until the first reply or failure, even when the cache already filled
        // the list.
        mSwipeLayout.setRefreshing(true);
        loadData(0);
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDestroyed = true;
    }

    /**
     * Loads page pageNo; page 0 replaces the list, later pages are appended.
     */
    private void loadData(final int pageNo) {
        if (mLoading) {
            return;
        }
        mLoading = true;
        mDestroyed = false;
        // Later pages add a pageno parameter. Page 0 keeps the bare URL so it matches the cached
        // entry.
        String url = helper.urlAppendingParam(mURL, "pageno", String.valueOf(pageNo));
        helper.getJWData(pageNo == 0 ? mURL : url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                mLoading = false;
                // mLoading is cleared before this check, so even a reply that arrives after the
                // view is gone leaves loading possible again.
                if (mDestroyed) {
                    return;
                }
                mSwipeLayout.setRefreshing(false);
                updateList(data, pageNo);
            }

            @Override
            public void onFail() {
                super.onFail();
                mLoading = false;
                if (mDestroyed) {
                    return;
                }
                mSwipeLayout.setRefreshing(false);
                // On failure the list keeps what it had, and the empty view shows only if nothing
                // at all is listed.
                mEmptyView.setVisibility(mList.size() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void updateList(Hashtable<String, Object> data, int pageNo) {
        JMStatus status = (JMStatus) data.get("JMStatus");
        List<JMAppMessage> items = (List<JMAppMessage>) data.get("JMAppMessages");
        if (status != null) {
            mStatus = status;
        }
        // Page 0, from cache or network, replaces the list. Even a reply with no items clears it
        // and shows the empty view.
        if (pageNo == 0) {
            mList.clear();
        }
        if (items != null) {
            mList.addAll(items);
        }
        mEmptyView.setVisibility(mList.size() == 0 ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * More pages exist while fewer rows are shown than the total the server reported.
     */
    private boolean hasNextPage() {
        // Example with total_num 45: after 20 rows this is true, after 40 true, after 45 false. A
        // first page shorter than PAGE_SIZE, such as 15 of 45, stops paging at once.
        return mStatus != null && mList.size() < mStatus.total_num && mList.size() >= PAGE_SIZE;
    }

    private void openApproval(JMAppMessage item) {
        if (item.url == null || item.url.trim().equals("")) {
            return;
        }
        String link = item.url;
        // Relative links are made absolute on the backend before the hosts are compared.
        if (link.startsWith("/")) {
            link = helper.getFullUrl(link);
        }
        String host = Uri.parse(link).getHost();
        // The access token is added only when the link's host equals the backend's host. So
        // /form/9 becomes a backend URL with access_token, while a link to another host gets no
        // token.
        if (host != null && host.equalsIgnoreCase(Uri.parse(helper.getFullUrl("/")).getHost())) {
            link = helper.urlAppendingParam(link, "access_token", Preferences.getString(Preferences.KEY.TOKEN, ""));
        }
        JMDomain domain = helper.getCurrentDomain();
        // The current domain id goes onto the link whether or not it is on the backend host, as
        // long as the helper knows a domain.
        if (domain != null) {
            link = helper.urlAppendingParam(link, "domain_id", domain.id);
        }
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra(WebViewActivity.ENABLE_JAVA, true);
        intent.putExtra(WebViewActivity.WEBVIEW_TITLE, item.name);
        intent.putExtra(WebViewActivity.URL, link);
        startActivity(intent);
    }

    /**
     * Created in onCreateView over mList itself, so changes to mList show after
     * notifyDataSetChanged.
     */
    private ArrayAdapter<JMAppMessage> mAdapter;

    /** The rows of mList; an ArrayAdapter over the list itself, so it counts and hands out its items. */
    private class ApprovalAdapter extends ArrayAdapter<JMAppMessage> {
        ApprovalAdapter() {
            super(getActivity(), 0, mList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new row looks up its views once and stores them in a ViewHolder
            // tag, and a reused row takes them from the tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_approval, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.people_approval_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.people_approval_name);
                holder.time = (TextView) convertView.findViewById(R.id.people_approval_time);
                holder.desc = (TextView) convertView.findViewById(R.id.people_approval_desc);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JMAppMessage item = mList.get(position);
            holder.name.setText(item.name);
            holder.desc.setText(item.description);
            holder.time.setText(helper.toTimeAgo(item.getCreated_at(), "yyyy-MM-dd"));
            JMUser creator = item.getCreator();
            // A missing creator or avatar passes a null URL, together with the default avatar
            // resource.
            String avatar = (creator != null && creator.avatar != null) ? creator.avatar.avatar_l : null;
            helper.setImageToView(2, avatar, holder.avatar, R.drawable.default_avatar, helper.getLayoutSize(holder.avatar));

            // Showing the last row asks for the next page.
            if (position == mList.size() - 1 && hasNextPage()) {
                // getView can run many times for the same last row. The mLoading check in loadData
                // keeps this from sending duplicate requests, and pageno + 1 follows the page the
                // server last reported.
                loadData(mStatus.pageno + 1);
            }
            return convertView;
        }
    }

    static class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        TextView desc;
    }
}
