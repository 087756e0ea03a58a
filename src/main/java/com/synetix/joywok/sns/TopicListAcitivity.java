/*
 * Shows a sectioned, scrollable list of topics fetched from the server, and returns the one the
 * user taps to the calling activity. onCreate wires up the views first and then starts the
 * request. The success callback groups the topics into "yours", "hot", a "#" bucket and A–Z
 * sections keyed by the first pinyin letter. Sections are held as a header list plus a map keyed
 * by header. One adapter reads either these full structures or a filtered copy built by doSearch,
 * switched by isSearching, which flips when the search view attaches or detaches. The letter
 * indexer bar jumps to a section by finding its letter in the full header list.
 */
package com.synetix.joywok.sns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.IndexerBar;
import com.synetix.joywok.data.Topics;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.DeviceUtil;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.SectionedRecyclerViewAdapter_jw;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopicListAcitivity extends BaseActionBarActivity {
    /**
     * Extra key under which the chosen topic, already wrapped as "#topic#", is put into the result
     * Intent.
     */
    public static final String INTENT_EXTRA_SELECTED_TOPIC = "selected_topic";
    private RecyclerView mRecyclerView = null;
    private IndexerBar mIndexerBar = null;
    private ProgressBar mProgressBar = null;
    /**
     * Chooses which pair of structures the adapter reads. It is set true when the search view
     * attaches and false when it detaches.
     */
    boolean isSearching = false;

    private Topics mTopics = null;
    /**
     * Maps a section header to its topics. Every header in mHeaderList needs an entry here,
     * because getItemCountForSection calls size() on the looked-up list.
     */
    private Map<String, List<String>> mSectionedData = new Hashtable<String, List<String>>();
    /**
     * Section display order: yours, hot, "#", then letters in ascending order.
     */
    private List<String> mHeaderList = new ArrayList<String>();

    /**
     * Filtered counterparts filled by doSearch; headers keep the same relative order as in
     * mHeaderList.
     */
    private Map<String, List<String>> mSearchSectionedData = new Hashtable<String, List<String>>();
    private List<String> mSearchHeaderList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_select_topic);

        // initViews must run first, since initDatas shows mProgressBar, which initViews looks up.
        initViews();
        initDatas();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        MenuItem mSearchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                doSearch(newText);
                return true;
            }
        });

        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // The adapter switches at once to the search structures, which stay empty until a
                // non-empty query is typed, so the list shows nothing at first.
                isSearching = true; // 进入搜索状态
                mRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                isSearching = false; // 取消搜索状态
                // Clearing the results on detach keeps the next search session from showing stale
                // matches.
                mSearchHeaderList.clear();
                mSearchSectionedData.clear();
                mRecyclerAdapter.notifyDataSetChanged();
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up button is handled here; any other item falls through to the base class.
        boolean isConsume = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                isConsume = false;
        }

        if (!isConsume) {
            isConsume = super.onOptionsItemSelected(item);
        }

        return isConsume;
    }

    private void initViews() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mIndexerBar = (IndexerBar) findViewById(R.id.viewIndexer);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mRecyclerAdapter);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mIndexerBar.getLayoutParams();
        // The indexer bar gets two thirds of the second value from getScreenWH. Multiplying before
        // dividing keeps the integer result close, e.g. 1000 * 2 / 3 = 666.
        params.height = DeviceUtil.getScreenWH(this)[1] * 2 / 3;
        mIndexerBar.setOnTouchingLetterChangedListener(mIndexerListener);
    }

    /**
     * Rebuilds the search results by prefix-matching the query against every topic in the full
     * sections, in section order. A topic listed in both "yours" and "hot" can match in both.
     * Empty text leaves the results empty.
     */
    private void doSearch(String text) {
        mSearchHeaderList.clear();
        mSearchSectionedData.clear();
        if (!TextUtils.isEmpty(text)) {
            PinYinConverter pinYinConverter = PinYinConverter.shareConverter(this);
            char sC = text.toLowerCase().charAt(0);
            // Only the query's first character decides whether it counts as latin, e.g. "java"
            // gives sPY true.
            boolean sPY = (sC >= 'a' && sC <= 'z');
            String searStr = text.toLowerCase();
            for (String hk : mHeaderList) {
                List<String> oriTops = mSectionedData.get(hk);
                if (oriTops != null) {
                    List<String> searTops = new ArrayList<String>();
                    for (String sTop : oriTops) {
                        char tC = sTop.toLowerCase().charAt(0);
                        boolean tPY = (tC >= 'a' && tC <= 'z');
                        // With a latin query, a latin topic is compared by its lowercase text
                        // ("Abc" becomes "abc"), and a non-latin one by its lowercased full
                        // pinyin.
                        String targetString = sTop.toLowerCase();
                        // A latin query matches non-latin topics by their pinyin
                        if (sPY && !tPY) {
                            targetString = pinYinConverter.getFullPinyin(sTop).toLowerCase();
                        }
                        if (targetString.startsWith(searStr)) {
                            searTops.add(sTop);
                        }
                    }

                    // Sections with no hits are left out, so the adapter never sees an empty
                    // section.
                    if (searTops.size() > 0) {
                        mSearchHeaderList.add(hk);
                        mSearchSectionedData.put(hk, searTops);
                    }

                }
            }
        }
        // Notifies even for empty text, so the cleared results are shown.
        mRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Asynchronous request: both callbacks hide the progress bar, and only success fills the data.
     * Failure just logs, and the list stays empty.
     */
    private void initDatas() {
        JWDataHelper mJWDataHelper = JWDataHelper.shareDataHelper();
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                mProgressBar.setVisibility(View.GONE);
                parseHttpData(data);
            }

            @Override
            public void onFail() {
                mProgressBar.setVisibility(View.GONE);
                Lg.w("load topic data failed!");
            }
        };
        mProgressBar.setVisibility(View.VISIBLE); // 请求数据时显示加载圈
        String url = "/api2/topic/list?";
        mJWDataHelper.getJWDataWithoutCache(url, listener);
    }

    /**
     * Each non-empty array becomes one section, appended to mHeaderList without clearing it first.
     */
    private void parseHttpData(Hashtable<String, Object> data) {
        mTopics = (Topics) data.get("Topics");
        if (mTopics != null) {
            if (mTopics.participate != null && mTopics.participate.length > 0) {
                // Your topics
                List<String> parts = arrayToList(mTopics.participate);
                String key = getString(R.string.topic_yours);
                mSectionedData.put(key, parts);
                mHeaderList.add(key);
            }

            if (mTopics.hot != null && mTopics.hot.length > 0) {
                // Popular topics
                List<String> hots = arrayToList(mTopics.hot);
                String key = getString(R.string.topic_hot);
                mSectionedData.put(key, hots);
                mHeaderList.add(key);
            }

            if (mTopics.all != null && mTopics.all.length > 0) {
                // All
                List<String> allTopics = arrayToList(mTopics.all);

                final PinYinConverter pinYinConverter = PinYinConverter.shareConverter(this);

                // Sorting by full pinyin, ignoring case, makes topics with the same first letter
                // contiguous. The grouping loop below relies on this, because it starts a new
                // group only when the letter changes.
                Collections.sort(allTopics, new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        String lpy = pinYinConverter.getFullPinyin(lhs);
                        String rpy = pinYinConverter.getFullPinyin(rhs);
                        return lpy.compareToIgnoreCase(rpy);
                    }
                });

                List<String> jingTopics = new ArrayList<String>();
                Map<String, List<String>> azTopics = new HashMap<String, List<String>>();
                // '\0' never equals an A–Z letter, so the first letter topic always opens a new
                // group.
                char tarKey = '\0';
                List<String> tarTopics = null;

                // Group the sorted topics by the first letter of their pinyin; others go under "#"
                for (String topic : allTopics) {
                    String pyTopic = pinYinConverter.getFullPinyin(topic);
                    // The first pinyin character is uppercased. Anything outside A–Z goes to "#",
                    // e.g. "3D" gives '3'.
                    char fLet = pyTopic.toUpperCase().charAt(0);
                    if (fLet >= 'A' && fLet <= 'Z') {
                        if (fLet == tarKey) {
                            tarTopics.add(topic);
                        } else {
                            // The previous group is saved before a new one starts for the new
                            // letter.
                            if (tarTopics != null && tarTopics.size() > 0) {
                                azTopics.put(String.valueOf(tarKey), tarTopics);
                            }

                            tarKey = fLet;
                            tarTopics = new ArrayList<String>();
                            tarTopics.add(topic);
                        }
                    } else {
                        jingTopics.add(topic);
                    }
                }

                // The last group is saved here, because no letter change follows it inside the
                // loop.
                if (tarTopics != null && tarTopics.size() > 0) {
                    azTopics.put(String.valueOf(tarKey), tarTopics);
                }

                if (jingTopics.size() > 0) {
                    mSectionedData.put("#", jingTopics);
                    mHeaderList.add("#");
                }

                // HashMap key order is unspecified, so the letters are sorted to get A..Z. "#" was
                // already added ahead of them.
                Set<String> keySet = azTopics.keySet();
                List<String> keyList = new ArrayList<String>(keySet);
                Collections.sort(keyList);
                mHeaderList.addAll(keyList);
                mSectionedData.putAll(azTopics);

                mRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Copies into a new resizable list, so sorting allTopics does not reorder mTopics.all.
     */
    private <T> List<T> arrayToList(T[] array) {
        List<T> result = new ArrayList<T>();
        for (T t : array) {
            result.add(t);
        }
        return result;
    }

    /**
     * Together with getShowTopics, switches on the same flag, so the two always return a matching
     * pair.
     */
    private List<String> getShowHeads() {
        return isSearching ? mSearchHeaderList : mHeaderList;
    }

    private Map<String, List<String>> getShowTopics() {
        return isSearching ? mSearchSectionedData : mSectionedData;
    }

    /**
     * Every section has a header and none has a footer.
     */
    private SectionedRecyclerViewAdapter_jw<MyViewHolder, MyViewHolder, MyViewHolder> mRecyclerAdapter = new SectionedRecyclerViewAdapter_jw<MyViewHolder, MyViewHolder, MyViewHolder>() {
        @Override
        protected int getSectionCount() {
            return getShowHeads().size();
        }

        @Override
        protected int getItemCountForSection(int section) {
            String key = getShowHeads().get(section);
            // Relies on every shown header having an entry in the shown map.
            return getShowTopics().get(key).size();
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            return true;
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected MyViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View header = View.inflate(TopicListAcitivity.this, R.layout.file_section, null);
            TextView textView = (TextView) header.findViewById(R.id.section_text);
            MyViewHolder vh = new MyViewHolder(header, textView);
            return vh;
        }

        @Override
        protected MyViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            // No section declares a footer.
            return null;
        }

        @Override
        protected MyViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View header = View.inflate(TopicListAcitivity.this, R.layout.item_recyc_topic, null);
            TextView textView = (TextView) header.findViewById(R.id.textView);
            MyViewHolder vh = new MyViewHolder(header, textView);
            return vh;
        }

        @Override
        protected void onBindSectionHeaderViewHolder(MyViewHolder holder, int section) {
            holder.textView.setText(getShowHeads().get(section));
        }

        @Override
        protected void onBindSectionFooterViewHolder(MyViewHolder holder, int section) {
        }

        @Override
        protected void onBindItemViewHolder(MyViewHolder holder, int section, int position) {
            // Wraps the topic in '#' on both sides, e.g. "news" becomes "#news#". The wrapped
            // string is also stored as the tag and returned to the caller.
            String topic = "#" + getShowTopics().get(getShowHeads().get(section)).get(position) + "#";
            holder.textView.setText(topic);
            holder.textView.setBackgroundColor(0xFFFFFFFF);
            holder.itemView.setTag(topic);
            holder.itemView.setOnClickListener(mItemClickListener);
        }
    };

    IndexerBar.OnTouchingLetterChangedListener mIndexerListener = new IndexerBar.OnTouchingLetterChangedListener() {

        @Override
        public void onTouchingLetterChanged(String s) {
            // Uses mHeaderList rather than getShowHeads(). A letter with no section gives index -1
            // and is ignored.
            int index = mHeaderList.indexOf(s);
            if (index >= 0) {
                // Position is checked too, so only non-negative positions are scrolled to.
                int position = mRecyclerAdapter.getSectionPositionInAll(index);
                if (position >= 0) {
                    ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                }
            }
        }
    };

    private View.OnClickListener mItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // This is the "#topic#" string set as the tag in onBindItemViewHolder.
            String topic = (String) view.getTag();
            Intent data = new Intent();
            data.putExtra(INTENT_EXTRA_SELECTED_TOPIC, topic);
            // Returns RESULT_OK with the topic extra, then finish hands control back to the
            // caller.
            setResult(RESULT_OK, data);
            finish();
        }
    };

    /**
     * Holds the single TextView that both the header and item layouts need, so one holder type
     * serves all rows.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView textView = null;

        public MyViewHolder(View itemView, TextView textView) {
            super(itemView);
            this.textView = textView;
        }
    }
}
