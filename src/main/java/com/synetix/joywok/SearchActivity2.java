/*
 * Search screen that pairs a tabbed pager of result fragments with a grid of suggestions shown
 * before anything is typed. Typing non-blank text in the toolbar SearchView stores the trimmed
 * text as searchKey, hides the suggestion layout, shows the body and sends the query to the
 * fragment of the current tab; switching tabs re-runs the search on the new page. The suggestion
 * grid comes from two chained requests (spaces, then topics), after which setData lays out a flat
 * position list whose headers live in mSections and whose item ranges start at mSpacesFirst and
 * mHotTagFirst. Submitted queries are kept as one delimited string in the data helper cache under
 * SEARCH_TAGS and drawn as chips that resubmit themselves when tapped.
 */
package com.synetix.joywok;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMSpace;
import com.synetix.joywok.data.Topics;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.MailListSearchFragment;
import com.synetix.joywok.sns.SnsClassificationActivity;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

public class SearchActivity2 extends BaseActionBarActivity {

    /**
     * Cache key for the search history; the value is UTF-8 text with entries joined by the split
     * delimiter, newest entry first.
     */
    public static final String SEARCH_TAGS = "SearchTags";
    private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private Toolbar mActionBar;
    private View mBodyLayout;

    private com.synetix.joywok.file.FileFragment mFileFrag;
    private SnsFragment mSnsFrag;
    private MailListSearchFragment mMailFragment;
    /**
     * Index of the selected tab; it starts at 0, so typing before any swipe searches the first
     * page.
     */
    private int mPosition;
    private RelativeLayout mLayoutTag;

    /**
     * Four pages: 0 is the shared SNS fragment, 1 a file fragment built anew on each getItem call,
     * 2 the mail search fragment, and 3 a plain SnsFragment that search() never addresses.
     */
    private PagerAdapter mPageAdapter  = new FragmentPagerAdapter(getSupportFragmentManager()) {
        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? initSnsFragment() :
                    position == 1 ? initFileFragment() :
                    position == 2 ? initMailListFragment() : new SnsFragment();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may hand back a fragment the FragmentManager already holds
            // instead of calling getItem, so the fields are re-pointed to the instance actually
            // shown; search() then talks to the fragments on screen.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                mSnsFrag = (SnsFragment) item;
            } else if (position == 1) {
                mFileFrag = (com.synetix.joywok.file.FileFragment) item;
            } else if (position == 2) {
                mMailFragment = (MailListSearchFragment) item;
            }
            return item;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "AAA"+position;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_search2);
        Toast.makeText(this,"123456",Toast.LENGTH_SHORT).show();

        mActionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        mBodyLayout = findViewById(R.id.body_layout);
        mTabLayout = (TabLayout)findViewById(R.id.tab_layout);
        mViewPager = (ViewPager)findViewById(R.id.view_pager);
        mViewPager.setAdapter(mPageAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // Selecting a tab records it and immediately searches that page with the current
        // searchKey.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mPosition = position;
                search(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Header view for the SNS result list, created with zero width and height so it takes no
        // room until something resizes it.
        TextView  searchNumber = new TextView(this);
        searchNumber.setPadding(dip2px(15),dip2px(12),dip2px(15),dip2px(3));
        searchNumber.setTextColor(0xFF999999);
        searchNumber.setTextSize(16);
        searchNumber. setGravity(android.view.Gravity.CENTER_VERTICAL);
        searchNumber.setHeight(0);
        searchNumber.setWidth(0);

        // Creating both fragments here makes mSnsFrag non-null for the next line; the adapter
        // later gets these same instances because both init methods reuse an existing field.
        initSnsFragment();
        initMailListFragment();
        mSnsFrag.addSearchHeaderView(searchNumber);

        mLayoutTag = (RelativeLayout) findViewById(R.id.layoutTag);
        initRecyclerView();
    }

    /**
     * Sends the current searchKey to the fragment for the given page; positions outside 0 to 2 do
     * nothing.
     */
    private void search(int position) {
        Toast.makeText(getApplicationContext(),"Search--->"+position,Toast.LENGTH_SHORT).show();
        switch (position){
            case 0:
                mSnsFrag.setAppURL("/api2/as/search?pagesize=20",5,searchKey);
                break;
            case 1:
                // Only the file page receives a URL-encoded query; if encoding throws, the empty
                // string is passed on instead.
                String search = "";
                try {
                    search = URLEncoder.encode(searchKey,"UTF-8");
                }catch (Exception e){
                    e.printStackTrace();
                }
                mFileFrag.setSearch(search);
                // The file fragment is told to reload after its search text changes, so the new
                // query takes effect.
                mFileFrag.reloadAllData();

                break;
            case 2:
                mMailFragment.searchMail(searchKey);
                 break;
        }
    }

    /**
     * Lazily creates the SNS fragment and caches it so onCreate and the adapter share one
     * instance.
     */
    private SnsFragment initSnsFragment() {
        if (mSnsFrag == null ) {
            mSnsFrag = new SnsFragment();
        }
       return mSnsFrag;
    }

    /**
     * Unlike the other init methods this builds a new fragment each time and overwrites mFileFrag.
     */
    private com.synetix.joywok.file.FileFragment initFileFragment() {
        mFileFrag = new com.synetix.joywok.file.FileFragment();
        mFileFrag.setSectionedMethod(1);
        mFileFrag.setFileRootType(9);

        // The list style is set from a runnable posted to the pager, so it runs on a later turn of
        // the UI thread, after this fragment has been returned to the adapter.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {

                mFileFrag.setLayoutListStyle(false);

            }
        });

        return mFileFrag;
    }

    private MailListSearchFragment initMailListFragment() {
        if (mMailFragment == null) {
            mMailFragment = MailListSearchFragment.newInstance();
        }

        return mMailFragment;
    }

    private RecyclerView mRecyclerView;



    /**
     * Starts the asynchronous load of suggestion data, then attaches a two-column grid; the
     * adapter reports zero items until setData sets totalNumber.
     */
    public void initRecyclerView() {
        initData();
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
       final GridLayoutManager gridLayoutManager =  new GridLayoutManager(this,2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mRecyclerView.setAdapter(mHadapter);

        final GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        // Header positions span both columns and data rows take one. Example: history header at 0,
        // spaces header at 1 and spaces at 2 to 4 give two full-width rows, then items 2 and 3
        // side by side, then 4 alone.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(mSections.get(position) != null) {
                    return layoutManager.getSpanCount();
                }else{
                    return 1;
                }
            }
        });




    }

    private HorizontalFlowLayout layoutText;
    private HorizontalFlowLayout flYourTags;

    /**
     * Renders the flat suggestion list. The Section at a position picks the view type: 0 history
     * chips, 1 spaces header, 2 hot-topics header, 3 your-topics chips; a position with no Section
     * gets type 10 and an item_text row.
     */
    class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.bindData(position);

        }

        @Override
        public HomeAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder holder ;
            if(viewType == 0) {
                holder = new MyViewHolder(LayoutInflater.from(SearchActivity2.this).inflate(R.layout.item_search_head,
                        parent, false),viewType);
            } else if(viewType == 1) {
                holder = new MyViewHolder(LayoutInflater.from(SearchActivity2.this).inflate(R.layout.item_section_image,
                        parent, false),viewType);
            } else if(viewType == 2) {
                holder = new MyViewHolder(LayoutInflater.from(SearchActivity2.this).inflate(R.layout.item_section_image,
                        parent, false),viewType);
            } else if(viewType == 3) {
                holder = new MyViewHolder(LayoutInflater.from(SearchActivity2.this).inflate(R.layout.item_search_bottom,
                        parent, false),viewType);
            } else {
                holder = new MyViewHolder(LayoutInflater.from(SearchActivity2.this).inflate(R.layout.item_text,
                        parent, false),viewType);
            }

            return holder;
        }

        @Override
        public int getItemCount() {
            return totalNumber;
        }

        @Override
        public int getItemViewType(int position) {
            Section secton = mSections.get(position);

            return secton != null ? secton.mType : 10; //默认为一个比较高的值
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            /**
             * Besides its own views, the holder stores layoutText (type 0) and flYourTags (type 3)
             * on the activity, so the activity can refresh those chip layouts later.
             */
            public MyViewHolder(View view,int type) {
                super(view);
                mView = view;
                mType = type;
                if (type == 0) {
                    layoutText = (HorizontalFlowLayout) view.findViewById(R.id.layoutText);
                    // History chips are filled once when the holder is made; bindData does nothing
                    // for type 0, so later refreshes go through addTag.
                    addTag();
                } else if(type == 1 || type == 2) {
                    mSectionImage = (ImageView) view.findViewById(R.id.image);
                    mBackLayout = view.findViewById(R.id.back_layout);
                    mImageTextView = (TextView) view.findViewById(R.id.textview);
                } else if(type == 3) {
                    flYourTags = (HorizontalFlowLayout) view.findViewById(R.id.layoutText);

                } else {
                    mTextView = (TextView) view.findViewById(R.id.text);
                    mTextNumber = (TextView) view.findViewById(R.id.text_number);
                }
            }

            View mView;
            TextView mTextView;
            TextView mTextNumber;
            int mType;

            ImageView mSectionImage;
            View mBackLayout;
            TextView mImageTextView;

            public void bindData(int position) {

                if (mType == 0) {

                } else if(mType == 1) {
                    mBackLayout.setBackgroundColor(0xFF00A6D9);
                    mSectionImage.setImageResource(R.drawable.sns_tags_icon);
                    mImageTextView.setText(R.string.app_search_sns_tags);

                } else if(mType == 2) {
                    mBackLayout.setBackgroundColor(0xFFF3BB47);
                    mSectionImage.setImageResource(R.drawable.hot_tags_icon);
                    mImageTextView.setText(R.string.app_search_hot_tags);

                } else if(mType == 3) {
                    // Chips are added only while the layout is empty, so binding the same holder
                    // again does not add the topics twice.
                    if (mTopics.participate != null && mTopics.participate.length > 0) {
                        if (flYourTags.getChildCount() == 0) {

                            for (final String tag : mTopics.participate) {
                                TextView tv = new TextView(SearchActivity2.this);
                                final int paddingV = dip2px(7);
                                final int paddingH = dip2px(10);
                                tv.setPadding(paddingH, paddingV, paddingH, paddingV);
                                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                lp.leftMargin = dip2px(10);
                                lp.bottomMargin = dip2px(6);
                                tv.setLayoutParams(lp);

                                tv.setText(tag);
                                tv.setTextColor(0xFF494949);
                                tv.setTextSize(13);
                                tv.setBackgroundResource(R.drawable.mail_shape);
                                flYourTags.addView(tv);
                                tv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent(SearchActivity2.this, SnsClassificationActivity.class);
                                        // Tapping a chip opens SnsClassificationActivity with that
                                        // topic name as the JMTopic extra.
                                        intent.putExtra("JMTopic", tag);
                                        startActivity(intent);
                                    }
                                });

                            }
                        }
                    }

                } else {
                    // Rows are mapped back to data by subtracting the start of a range. Example:
                    // mSpacesFirst 2 and three spaces put spaces 0 to 2 at positions 2 to 4;
                    // position 6 gives spacesPos 4, out of range, so the hot-topic branch handles
                    // it.
                    int spacesPos = position - mSpacesFirst;
                    if (mSpacesFirst > 0 && spacesPos >= 0 && spacesPos < mSpaces.size()) {
                        final JMSpace space = mSpaces.get(spacesPos);
                        mTextView.setText(space.space);
                        mTextNumber.setText(space.as_num + "");
                        mTextNumber.setVisibility(View.VISIBLE);
                        mView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(SearchActivity2.this, SnsClassificationActivity.class);
                                // The whole JMSpace object goes in the intent extra, not just its
                                // name.
                                intent.putExtra("JMSpace", space);
                                startActivity(intent);
                            }
                        });


                    } else if (mHotTagFirst > 0 ) {
                        // Example: a hot header at 5 makes mHotTagFirst 6, so position 7 shows
                        // hot[1] wrapped in # marks with the count hidden.
                        int hotTagsPos = position - mHotTagFirst;

                        if (hotTagsPos >= 0 && hotTagsPos < mTopics.hot.length) {
                            final String  tags = mTopics.hot[hotTagsPos];
                            String hot = "#" + tags + "#";
                            mTextView.setText(hot);
                            mTextNumber.setVisibility(View.GONE);

                            mView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    Intent intent = new Intent(SearchActivity2.this, SnsClassificationActivity.class);
                                    intent.putExtra("JMTopic", tags);
                                    startActivity(intent);
                                }
                            });

                        }
                    }
                }

            }
        }
    }


    private  ArrayList<JMSpace> mSpaces;
    private Topics mTopics;
    /**
     * First adapter positions of the space rows and hot-topic rows, set by setData and read by
     * bindData.
     */
    private int mSpacesFirst;
    private int mHotTagFirst;

    /**
     * Requests spaces, and only after that succeeds requests topics, then builds the list; a
     * failure at either step returns before setData, leaving the grid as it was.
     */
    public  void initData() {
        String url = "/api2/as/spaces?";
         HttpUtil.HttpUtilListener httpUtilListener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);

                mSpaces = (ArrayList<JMSpace>) data.get("JMSpaces");
                String url = "/api2/topic/list?";
                 HttpUtil.HttpUtilListener httpUtilListener = new HttpUtil.HttpUtilListener() {
                    @Override
                    public void onSuccessJson(Hashtable<String, Object> data) {
                        super.onSuccessJson(data);

                        mTopics = (Topics) data.get("Topics");
                        setData();
                    }

                    @Override
                    public void onFail() {
                        super.onFail();

                    }
                };

                dataHelper.getJWData(url,httpUtilListener);
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        };

        dataHelper.getJWData(url,httpUtilListener);

    }

    /**
     * Rebuilds the layout from scratch: optional history header, spaces header plus one row per
     * space, hot header plus one row per topic, then one your-topics row. Example: non-empty
     * history, 3 spaces, 2 hot topics and no participated ones give headers at 0, 1 and 5,
     * mSpacesFirst 2, mHotTagFirst 6 and totalNumber 8.
     */
    public void setData() {
        totalNumber = 0;
        mSections.clear();
        String tags = null;
        byte[] bytes = dataHelper.getCacheItem(SEARCH_TAGS);
        if (bytes != null) {
            try {
                tags =  new String(bytes, "UTF-8");
            }catch (Exception e) {

                e.printStackTrace();
            }
        }

        // The history header is added only when the cached string is present and non-empty.
        if (tags != null && !tags.equals("")) {
            mSections.put(totalNumber, new Section(0));
            totalNumber +=1;
        }

        if(mSpaces != null) {
            if(mSpaces != null && mSpaces.size() > 0) {
                mSections.put(totalNumber, new Section(1));
                totalNumber +=1;
                mSpacesFirst = totalNumber;
                totalNumber += mSpaces.size();
            }
        }

        if (mTopics != null) {
            if (mTopics.hot != null && mTopics.hot.length > 0) {
                mSections.put(totalNumber, new Section(2));
                totalNumber +=1;
                mHotTagFirst = totalNumber;
                totalNumber += mTopics.hot.length;
            }

            if (mTopics.participate != null && mTopics.participate.length > 0) {
                mSections.put(totalNumber, new Section(3));
                totalNumber +=1;
            }

        }

        // Tells the grid the whole list changed, since positions and view types may all have
        // shifted.
        mHadapter.notifyDataSetChanged();
    }


    private int totalNumber = 0;

    /**
     * Maps an adapter position to its header; positions with no entry are data rows.
     */
    private SparseArray<Section> mSections = new SparseArray<>();

    private HomeAdapter mHadapter = new HomeAdapter();

    public static class Section {
        public int mType;

        public Section(int type) {
            mType = type;
        }
    }


    /**
     * Delimiter between entries in the cached history string.
     */
    private String split = "<##joywok##>";
    private String tags;

    /**
     * Redraws the history chips from the cache into layoutText; it does nothing until the type-0
     * holder has set layoutText.
     */
    public void addTag() {
        if (layoutText != null) {
            layoutText.removeAllViews();
            byte[] bytes = dataHelper.getCacheItem(SEARCH_TAGS);
            if (bytes != null) {
                try {
                    tags = new String(bytes, "UTF-8");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tags != null && !tags.equals("")) {
                // String.split drops trailing empty pieces, and whitespace-only pieces are skipped
                // below, so no empty chips are drawn.
                String[] ss = tags.split(split);
                for (String s : ss) {
                    if (!s.trim().equals("")) {
                        if (!s.isEmpty()) {

                            View view = View.inflate(getApplicationContext(), R.layout.item_tag, null);
                            final TextView tv = (TextView) view.findViewById(R.id.text);


                            tv.setText(s);
                            layoutText.addView(view);

                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // Setting the query with submit true goes through
                                    // onQueryTextChange and onQueryTextSubmit, so the chip text is
                                    // searched and passed to searchSns, which leaves an entry
                                    // already in history where it is.
                                    searchView.setQuery(tv.getText().toString(), true);
                                }
                            });
                        }
                    }
                }

                mLayoutTag.setVisibility(View.VISIBLE);
            } else {
                mLayoutTag.setVisibility(View.VISIBLE);
            }
        }
    }


    private SearchView searchView;
    /**
     * Runs on submit: hides the soft keyboard, puts searchKey at the front of the stored history
     * and refreshes the chips.
     */
    private void searchSns() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView()
                    .getWindowToken(), 0);
        }

        String tags = "";
        byte[] bytes = dataHelper.getCacheItem(SEARCH_TAGS);
        if (bytes != null) {
            try {
                tags = new String(bytes, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // i counts non-blank entries and only the first 19 are kept, so with the new key the
        // history holds at most 20. Example: 25 stored entries plus a new key store the key
        // followed by the 19 newest old ones.
        int i = 0 ;
        boolean isContens = false;
        // With nothing cached, tags is empty and splits into one empty piece, which the blank
        // check skips.
        String[] ss = tags.split(split);
        String newString = "";
        if (ss != null && ss.length > 0) {
            for (String s : ss) {
                if (searchKey.equals(s)) {
                    isContens = true;
                }
                if (!s.trim().equals("")) {
                    if (++i <= 19) {
                        newString += s + split;
                    }
                }
            }

        }

        // When the key is already stored anywhere, tags keeps the cached string as read, with its
        // order unchanged.
        if (!isContens) {
            tags = searchKey + split + newString;
        }

        dataHelper.addCacheItem(SEARCH_TAGS, tags.getBytes());

        // If the history holder was never created, the whole list is rebuilt so setData can add
        // the history header; otherwise only the chips are redrawn.
        if (layoutText == null) {
            setData();
        } else {
            addTag();
        }
    }

    /**
     * Inflates the search menu, expands the SearchView right away and wires its listeners; the
     * menu must exist before any typing reaches search().
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search, menu);

        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));


        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {


            }

            // When the search action view leaves the window, the activity finishes, so closing the
            // search box leaves the screen.
            @Override
            public void onViewDetachedFromWindow(View v) {
                finish();
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String arg0) {
                searchSns();
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String search) {
                // Blank text shows the suggestion layout and hides results; other text runs a live
                // search of the current tab on each change. Returning false lets the SearchView
                // keep its default handling.
                String s = search.trim();
                if (s.equals("") || s.isEmpty()) {
                    mLayoutTag.setVisibility(View.VISIBLE);
                    mBodyLayout.setVisibility(View.GONE);

                } else {
                    mLayoutTag.setVisibility(View.GONE);
                    searchKey = s;
                    mBodyLayout.setVisibility(View.VISIBLE);
                    search(mPosition);
                }


                return false;
            }
        });

        return true;
    }

    /**
     * Converts dp to pixels, rounding to nearest. Example: at density 1.5, 15dp gives 22.5 plus
     * 0.5, truncated to 23.
     */
    public int dip2px(float dpValue) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Last non-blank query, trimmed; it is set only in onQueryTextChange.
     */
    private String searchKey;


}
