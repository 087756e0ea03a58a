/*
 * Runs a search screen. As the query in the toolbar SearchView changes, searchData matches
 * in-memory contacts, subscriptions, app accounts, stored chats and groups into one ContactAdapter
 * list, and indexList runs parallel to that list for match highlighting. Submitting the query,
 * tapping mSearchSns or tapping a history tag stores the query in a cached history string, shows
 * the four-tab pager and runs search for the current tab. Changing tabs reruns search with the
 * last query held in str. Before any query, a two-column RecyclerView shows sections that setData
 * builds from that history and from the spaces and topics fetched by initData.
 */
package com.synetix.joywok;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMSpace;
import com.synetix.joywok.data.JMSubscription;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.Topics;
import com.synetix.joywok.fragment.SearchObjectsFragment;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.MailListSearchFragment;
import com.synetix.joywok.sns.SnsClassificationActivity;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.PubsubActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class SearchActivity extends BaseActionBarActivity {

	public static final String SEARCH_SNS = "Search_sns";
	
	/**
	 * Cache key for the history of submitted queries, kept as one UTF-8 string with the newest
	 * entry first and every entry followed by split.
	 */
	public static final String	SEARCH_TAGS = "SearchTags";
	
	private Toolbar mActionBar;
	private View mDefault;
	private View mBodyLayout;
	private ViewPager mViewPager;
	private TabLayout mTabLayout;
	private String[] mTabs;
	private SnsFragment mSnsFrag;
	private com.synetix.joywok.file.FileFragment mFileFrag;
	private MailListSearchFragment mMailFragment;
	private SearchObjectsFragment mObjectsFragment;
	
	private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
	
	/**
	 * Per-kind result lists that searchData fills in the order users, pubs, apps, chats, groups.
	 * Their sizes mark where each kind starts in mSearchAdapter, and getView and the click
	 * listener rely on that to choose headings and destinations.
	 */
	private List<JMUser> userList = new ArrayList<JMUser>();
	private List<JMSubscription> pubList = new ArrayList<JMSubscription>();
	private List<JMSubscription> appList = new ArrayList<JMSubscription>();

	private List<ChatMessage> chatList = new ArrayList<ChatMessage>();
	private List<JMGroup> groupList = new ArrayList<JMGroup>();
	
	private SearchView searchView;
	private TextView mSearchSns;
	private TextView mTextDefault;
	private RelativeLayout mLayoutTag;
	private ListView mListViewContact;
	
	/**
	 * Holds one entry per adapter item, in adapter order: the offset of the match in the displayed
	 * name, or -1 when no highlight is drawn.
	 */
	private List<Integer> indexList = new ArrayList<Integer>();
	
	/**
	 * Length of the lowercased query, used by getView as the length of the highlight span.
	 */
	int searchSize = 1;
	/**
	 * Separator placed after each history entry in the cached SEARCH_TAGS string.
	 */
	private String split = "<##joywok##>";
	
	private ContactAdapter mSearchAdapter;
	
	private TextView searchNumber;
	private RelativeLayout snsLayout;
	/**
	 * Holds the last non-empty trimmed query from onQueryTextChange, which search and searchSns
	 * read. It stays null until the user types and is not cleared when the field is emptied.
	 */
	private String str;

	private ArrayList<JMSpace> mSpaces;
	private Topics mTopics;

	private RecyclerView mRecyclerView;
	private HorizontalFlowLayout layoutText;
	private HorizontalFlowLayout flYourTags;

	/**
	 * Maps the adapter positions of section header rows to their Section. A position with no entry
	 * is a content row, which gets view type 10.
	 */
	private SparseArray<Section> mSections = new SparseArray<>();
	
	private HomeAdapter mHadapter = new HomeAdapter();
	/**
	 * Item count for HomeAdapter, rebuilt from zero by each setData call.
	 */
	private int totalNumber = 0;
	/**
	 * Adapter positions of the first space row and the first hot-topic row. bindData treats 0 as
	 * unset, and a real value is never 0 because a header row always comes before it.
	 */
	private int mSpacesFirst;
	private int mHotTagFirst;
	/**
	 * Index of the selected tab, kept so that searchSns searches the page on screen.
	 */
	private int mPosition;
	
	/**
	 * Four pages, one per result kind. getItem returns the same instances that onCreate already
	 * created through the init methods.
	 */
	private PagerAdapter mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
		@Override
		public int getCount() {
			return 4;
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? initSnsFragment() : position ==1 ? initFileFragment() : position ==2 ? initMailListFragment() : initObjectsFragment();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// super.instantiateItem returns the fragment already attached under this position when
			// there is one, for example after the activity is recreated. The field is then pointed
			// at that fragment and its setup is repeated, so search drives the fragment that is
			// actually shown.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			if (position == 0 && f != mSnsFrag) {
				mSnsFrag = (SnsFragment) f;
				mSnsFrag.addSearchHeaderView(searchNumber);
			} else if (position == 1 && f != mFileFrag) {
				mFileFrag = (com.synetix.joywok.file.FileFragment) f;
				setUpFileFragment();
			} else if (position == 2 && f != mMailFragment) {
				mMailFragment = (MailListSearchFragment) f;
				addMailHeader();
			} else if (position == 3 && f != mObjectsFragment) {
				mObjectsFragment = (SearchObjectsFragment) f;
			}
			return f;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			// Falls back to the literal "AAA" if the title array is missing or shorter than the
			// page count.
			return (mTabs != null && position < mTabs.length) ? mTabs[position] : "AAA";
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_search);
		
		// The layout id is only passed to ArrayAdapter. getView inflates contact_item_search
		// itself.
		mSearchAdapter = new ContactAdapter(this, android.R.layout.simple_list_item_multiple_choice);

		mActionBar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mActionBar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		snsLayout = (RelativeLayout) findViewById(R.id.rl_sns);
		
		mDefault = findViewById(R.id.tv_default_msg2);
		mTabs = getResources().getStringArray(R.array.app_search_tab);
		mBodyLayout = findViewById(R.id.body_layout);
		mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		// With four pages, a limit of 3 keeps every page alive once it is created, so the fragment
		// fields stay attached while tabs switch.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setAdapter(mPageAdapter);
		mTabLayout.setupWithViewPager(mViewPager);
		// Each tab change reruns the last query against the newly selected result kind.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mPosition = position;
				search(position);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		// Creating all four fragments here means search never finds a null field, because the
		// pager's getItem hands out these same instances.
		initSnsFragment();
		initFileFragment();
		initMailListFragment();
		initObjectsFragment();
		
		// Built after mSnsFrag exists. instantiateItem adds it again if the pager substitutes a
		// restored fragment.
		searchNumber = countHeader(3);
		mSnsFrag.addSearchHeaderView(searchNumber);
		
		mTextDefault = (TextView) findViewById(R.id.tv_default_msg);
		mListViewContact = (ListView) findViewById(R.id.listViewContact);
		mSearchSns = (TextView) findViewById(R.id.search_sns);
		mLayoutTag = (RelativeLayout) findViewById(R.id.layoutTag);
		// Must come after the findViewById calls above. setData touches mDefault, and the header
		// row's holder calls addTag, which touches mLayoutTag and mTextDefault.
		initRecyclerView();
		
		mListViewContact.setOnItemClickListener(new MyOnItemClickListener());
		mSearchSns.setOnClickListener(searchSmsListener);
	}
	
	// Tab positions: 0 sns, 1 files, 2 mail, 3 objects
	private void search(int position){
		switch (position) {
		case 0:
				// Hands the raw, unencoded query to the sns fragment together with its search
				// endpoint.
				mSnsFrag.setAppURL("/api2/as/search?pagesize=20", 5, str);
			break;
		case 1:
			// The file tab gets a URL-encoded query. If encoding throws, the empty string is
			// passed instead.
			String search = "";
			try {
				search = URLEncoder.encode(str, "UTF-8");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
				mFileFrag.setSearch(search);
				mFileFrag.reloadAllData();
			break;
		case 2:
			mMailFragment.searchMail(str);
			break;
		case 3:
			// This case falls through into default, which only breaks.
			mObjectsFragment.search(str);
		default:
			break;
		}
	}
	
	/**
	 * Creates the fragment lazily and returns the same instance on every later call.
	 * initFileFragment, initMailListFragment and initObjectsFragment follow the same pattern.
	 */
	private SnsFragment initSnsFragment() {
		if(mSnsFrag == null){
			mSnsFrag = new SnsFragment();
		}
		return mSnsFrag;
	}
	
	private com.synetix.joywok.file.FileFragment initFileFragment(){
		if(mFileFrag == null){
			mFileFrag = new com.synetix.joywok.file.FileFragment();
			setUpFileFragment();
		}
		return mFileFrag;
	}

	/** Makes mFileFrag show sectioned search results, whether new or restored by the pager. */
	private void setUpFileFragment(){
		mFileFrag.setSectionedMethod(1);
		mFileFrag.setFileRootType(9);
		mFileFrag.isSearch = true;
	}
	
	private MailListSearchFragment initMailListFragment(){
		if(mMailFragment ==null){
			mMailFragment = MailListSearchFragment.newInstance();
			addMailHeader();
		}
		return mMailFragment;
	}

	/** Gives mMailFragment, whether new or restored by the pager, its count header. */
	private void addMailHeader(){
		mMailFragment.addHeadView(countHeader(12));
	}

	/** A result-count header, grey text with the given bottom padding in dp; it starts at zero size. */
	private TextView countHeader(int bottomPadding){
		TextView header = new TextView(this);
		header.setPadding(dip2px(15), dip2px(12), dip2px(15), dip2px(bottomPadding));
		header.setTextColor(0xff999999);
		header.setTextSize(16);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setHeight(0);
		header.setWidth(0);
		return header;
	}
	 
	private SearchObjectsFragment initObjectsFragment(){
		if(mObjectsFragment ==null){
			mObjectsFragment = SearchObjectsFragment.newInstance();
		}
		return mObjectsFragment;
	}

	public void initRecyclerView() {

		initData();
		mRecyclerView = (RecyclerView)findViewById(R.id.recyclerView);
		// Two columns. The span lookup below makes header rows fill a whole row while spaces and
		// hot topics take one cell each.
		GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
		mRecyclerView.setLayoutManager(gridLayoutManager);
		mRecyclerView.setAdapter(mHadapter);
		
		final GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {


				// Positions found in mSections span all columns. For example, with a history row
				// and three spaces, positions 0 and 1 take full rows and positions 2 to 4 sit two
				// per row.
				return mSections.get(position)!=null?layoutManager.getSpanCount():1;
			}
		});

	}
	
	public void initData() {

		// Draws the cached history at once, before any network reply arrives.
		setData();

		String url = "/api2/as/spaces?";
		// Fetches spaces first and topics after them. setData redraws after the topics request
		// succeeds or fails, but a failed spaces request triggers no redraw.
		dataHelper.getJWData(url, new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);

				// The helper returns parsed objects keyed by type name, so this unchecked cast
				// relies on the helper storing an ArrayList of JMSpace under this key.
				mSpaces = (ArrayList<JMSpace>) data.get("JMSpaces");
				String url = "/api2/topic/list?";
				dataHelper.getJWData(url, new HttpUtil.HttpUtilListener() {
					@Override
					public void onSuccessJson(Hashtable<String, Object> data) {
						super.onSuccessJson(data);

						mTopics = (Topics) data.get("Topics");
						setData();
					}

					@Override
					public void onFail() {
						super.onFail();
						setData();
					}
				});
			}

			@Override
			public void onFail() {
				super.onFail();
			}
		});
	}
	
	/**
	 * Field filled by addTag. setData declares its own local of the same name and never writes
	 * this field.
	 */
	private String tags;
	public void setData() {
		totalNumber = 0;
		mSections.clear();

		// Starts null, so a missing cache entry or a decoding failure leaves out the history
		// section.
		String tags = null;
		byte[] bs = dataHelper.getCacheItem(SEARCH_TAGS);
		if(bs!=null){
			try {
				tags = new String(bs, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Builds the sections in a fixed order. For example, with history, 3 spaces, 2 hot topics
		// and participated topics present, position 0 is type 0, 1 is type 1, mSpacesFirst is 2
		// with spaces at 2 to 4, 5 is type 2, mHotTagFirst is 6 with topics at 6 and 7, 8 is type
		// 3, and totalNumber ends at 9.
		if(tags!=null&&!tags.equals("")){
			mSections.put(totalNumber, new Section(0));
			totalNumber++;
		}
		if(mSpaces!=null&&mSpaces.size()>0){
			mSections.put(totalNumber, new Section(1));
			totalNumber++;
			mSpacesFirst = totalNumber;
			totalNumber+=mSpaces.size();
		}
		if(mTopics!=null&&mTopics.hot!=null&&mTopics.hot.length>0){
			mSections.put(totalNumber, new Section(2));
			totalNumber++;
			mHotTagFirst = totalNumber;
			totalNumber+=mTopics.hot.length;
		}
		// Participated topics get a single row, because bindData puts all of them into one flow
		// layout.
		if(mTopics!=null&&mTopics.participate!=null&&mTopics.participate.length>0){
			mSections.put(totalNumber, new Section(3));
			totalNumber++;
		}

		// The default message shows only when none of the four sections has anything to show.
		if(totalNumber==0) {
			mDefault.setVisibility(View.VISIBLE);
		} else {
			mDefault.setVisibility(View.GONE);
		}
		mHadapter.notifyDataSetChanged();
	}

	/**
	 * Refills the history flow layout from the cache. layoutText exists only after the header
	 * row's holder has been created, so until then this falls back to setData, which adds that row
	 * once history exists.
	 */
	public void addTag() {
		// Removing the old views first keeps repeated calls from adding each tag twice.
		if(layoutText!=null) {
			layoutText.removeAllViews();
			//需要标签搜索 调这个
		    byte[] bs = dataHelper.getCacheItem(SEARCH_TAGS);
		    // If the cache entry is absent, the field keeps its value from an earlier call.
		    if(bs!=null){
		    	try {
					tags = new String(bs, "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
			if(tags!=null&&!tags.equals("")){
				
				// Segments that are blank or only whitespace are skipped below. String.split
				// already drops the trailing empty segment left by the final separator.
				String[] sss = tags.split(split);
				if( sss  != null && sss.length > 0 ){
					
					for ( String ss : sss) {
						if(ss.trim().equals("")){
							continue;
						}
						if (!ss.isEmpty()) {
							View vv = View.inflate(getApplicationContext(), R.layout.item_tag, null);
							final TextView tv = (TextView) vv.findViewById(R.id.text);
							tv.setText(ss);
							layoutText.addView(vv);
							vv.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Passing true submits the query, which reaches
									// onQueryTextSubmit and so runs searchSns as if the user had
									// typed the tag.
									searchView.setQuery(tv.getText().toString(), true);
								}
							});
						}

					}
				}
				// Both branches show the tag area. Only a non-empty history also hides
				// mTextDefault.
				mLayoutTag.setVisibility(View.VISIBLE);
				mTextDefault.setVisibility(View.GONE);
			}else{
				mLayoutTag.setVisibility(View.VISIBLE);
		}
	}else {
			setData();
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// The toolbar's up arrow closes the screen.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
	
	/**
	 * Caches the subviews of a contact_item_search row so that recycled rows skip findViewById.
	 */
	static class ViewHolder
	{
		
		ImageView imageViewAvatar;
		TextView  textViewName;
        TextView  textViewDetail;
        TextView  textViewSection;
	}
	/**
	 * Appends matches to mSearchAdapter in five groups and adds exactly one indexList entry per
	 * item added. Callers must clear the adapter and all the lists first, as onQueryTextChange
	 * does, or positions and group sizes drift apart.
	 */
	private void searchData(String search) {
		
		// Lowercases only the query. Each group below decides for itself whether to lowercase the
		// names it compares.
		String s = search.toLowerCase();
		searchSize = s.length();
		if(JWChatTool.mGlobalContact != null){
			Set<String> keySet1 = JWChatTool.mGlobalContact.keySet();
			for (String st : keySet1) {
				JMUser jmUser = JWChatTool.mGlobalContact.get(st);
				PinYinConverter converter = PinYinConverter.shareConverter(this);
				// A name matches if it contains the query directly, in the converter's
				// first-character form or in its full pinyin form.
				if(jmUser.name.toLowerCase().indexOf(s) > -1 || converter.getFirstCharacters(jmUser.name.toLowerCase()).indexOf(s) > -1 ||  converter.getFullPinyin(jmUser.name.toLowerCase()).indexOf(s) > -1){
					userList.add(jmUser);
					mSearchAdapter.add(jmUser);
					
					// The offset is taken from the first form that matched. For example, the name
					// "Alice" with the query "li" stores 1, and getView then turns characters 1 to
					// 3 red.
					if (jmUser.name.toLowerCase().indexOf(s) > -1) {
						indexList.add(jmUser.name.toLowerCase().indexOf(s));
					}else if (converter.getFirstCharacters(jmUser.name.toLowerCase()).indexOf(s) > -1) {
						indexList.add(converter.getFirstCharacters(jmUser.name.toLowerCase()).indexOf(s));
					}else if(converter.getFullPinyin(jmUser.name.toLowerCase()).indexOf(s) > -1){
						// A match found only in full pinyin gets -1, so that row is shown without
						// a highlight.
						indexList.add(-1);
					}
				}
			}
		}
		if(JWChatTool.mPubSubList != null){
			Set<String> keySet2 = JWChatTool.mPubSubList.keySet();
			for (String st : keySet2) {
				JMSubscription jms= JWChatTool.mPubSubList.get(st);
				PinYinConverter converter = PinYinConverter.shareConverter(this);
				if(jms.name.toLowerCase().indexOf(s) > -1  || converter.getFirstCharacters(jms.name.toLowerCase()).indexOf(s) > -1 || converter.getFullPinyin(jms.name.toLowerCase()).indexOf(s) > -1){
					pubList.add(jms);
					mSearchAdapter.add(jms);
					if (jms.name.toLowerCase().indexOf(s) > -1) {
						indexList.add(jms.name.toLowerCase().indexOf(s));
					}else if (converter.getFirstCharacters(jms.name.toLowerCase()).indexOf(s) > -1) {
						indexList.add(converter.getFirstCharacters(jms.name.toLowerCase()).indexOf(s));
					}else if(converter.getFullPinyin(jms.name.toLowerCase()).indexOf(s) > -1){
						indexList.add(-1);
					}
				}
			}
		}
		if(JWChatTool.mAppList != null){
			Set<String> keySet3 = JWChatTool.mAppList.keySet();
			for (String st : keySet3) {
				JMSubscription jms = JWChatTool.mAppList.get(st);
				PinYinConverter converter = PinYinConverter.shareConverter(this);
				if(jms.name.toLowerCase().indexOf(s) > -1 || converter.getFirstCharacters(jms.name.toLowerCase()).indexOf(s) > -1 || converter.getFullPinyin(jms.name.toLowerCase()).indexOf(s) > -1){
					appList.add(jms);
					mSearchAdapter.add(jms);
					
					if (jms.name.toLowerCase().indexOf(s) > -1) {
						indexList.add(jms.name.toLowerCase().indexOf(s));
					}else if (converter.getFirstCharacters(jms.name.toLowerCase()).indexOf(s) > -1) {
						indexList.add(converter.getFirstCharacters(jms.name.toLowerCase()).indexOf(s));
					}else if(converter.getFullPinyin(jms.name.toLowerCase()).indexOf(s) > -1){
						indexList.add(-1);
					}
				}
		}

		}
		
		// Stored chats are read from the local database and matched on the contact name or the
		// message body. Here the name and body are compared as stored, without lowercasing.
		JWDBHelper helper = JWDBHelper.shareDBHelper();
		
		List<ContentValues> list = helper.getContactList();
		for ( ContentValues values : list) {
			String name = (String) values.get("ContactName");
			String msgBody = (String) values.get("MessageBody");
			PinYinConverter converter = PinYinConverter.shareConverter(this);
			if(msgBody.indexOf(s) > -1 || name.indexOf(s) > -1 || converter.getFirstCharacters(name).indexOf(s) > -1 || converter.getFullPinyin(name).indexOf(s) > -1){
				ChatMessage chat = new ChatMessage();
				chat.avatar = values.getAsString("ContactAvatar");
				chat.name = name;
				chat.msg = values.getAsString("MessageBody");
				chat.bareJID = values.getAsString("BareJID");
				// Chats whose JID equals Config.IM_SYSTEM are left out and get no indexList entry,
				// so the alignment with the adapter holds.
				if(!Config.IM_SYSTEM.equals(chat.bareJID)){
					chatList.add(chat);
					mSearchAdapter.add(chat);
					if (name.indexOf(s) > -1) {
						indexList.add(name.indexOf(s));
					}else if (converter.getFirstCharacters(name).indexOf(s) > -1) {
						indexList.add(converter.getFirstCharacters(name).indexOf(s));
					}else if(converter.getFullPinyin(name).indexOf(s) > -1){
						indexList.add(-1);
					}else{
						// matched only by the message body: keep indexList aligned with the adapter
						indexList.add(-1);
					}
				}
			}
		}

		// Groups whose name is null are skipped before any comparison is made.
		if(JWChatTool.mGroups!=null){
			List<JMGroup> groups = JWChatTool.mGroups;
			if(groups!=null){
				PinYinConverter converter = PinYinConverter.shareConverter(this);
				for( JMGroup gro : groups){
					String name = gro.name;
					if(name!=null&&(gro.name.toLowerCase().indexOf(s) > -1|| converter.getFirstCharacters(name).indexOf(s) > -1 || converter.getFullPinyin(name).indexOf(s) > -1)){
						groupList.add(gro);
						mSearchAdapter.add(gro);
						if (name.toLowerCase().indexOf(s) > -1) {
							indexList.add(gro.name.toLowerCase().indexOf(s));
						}else if (converter.getFirstCharacters(gro.name.toLowerCase()).indexOf(s) > -1) {
							indexList.add(converter.getFirstCharacters(gro.name.toLowerCase()).indexOf(s));
						}else if(converter.getFullPinyin(gro.name.toLowerCase()).indexOf(s) > -1){
							indexList.add(-1);
						}
					}
				}
			}
		}
		
		
	}
	
	
	View.OnClickListener searchSmsListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			searchSns();
		}
	};
	/**
	 * Closes the keyboard, stores the query in the history, reveals the results pager, searches
	 * the current tab and refreshes the history row.
	 */
	private void searchSns() {
		InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    if(imm != null){
	        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	    }
	    
	    // Starts as "" so that split below works even when nothing is cached yet.
	    String tags = "";
	    byte[] bs = dataHelper.getCacheItem(SEARCH_TAGS);
	    if(bs!=null){
	    	try {
	    		tags = new String(bs, "UTF-8");
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    }
	    
	    // Rebuilds the history with the current query first. Entries after it are capped at 19
	    // non-blank ones, so at most 20 are kept.
	    boolean isContens = false;
	    String[] ss = tags.split(split);
	    int i=0;
	    String newString = "";
	    if(ss!=null&&ss.length>0){
	    	for(String s : ss){
	    		if(str.equals(s)){
	    			isContens = true;
	    		}
	    		if(s.trim().equals("")){
	    			continue;
	    		}
	    		i++;
	    		// Entries past the 19th are dropped, but the loop keeps running so that isContens
	    		// still sees every entry.
	    		if(i>19){
	    			continue;
	    		}
	    		newString += s+split;
	    	}
	    }
	    // Example: history "a" then "b" with query "c" becomes "c", "a", "b". If the query is
	    // already present, the stored string stays unchanged and its order is kept.
	    if(!isContens){
	    	tags = str+split+newString;
	    }
	    // History is written back as bytes. Every reader decodes it as UTF-8.
	    dataHelper.addCacheItem(SEARCH_TAGS, tags.getBytes());
		snsLayout.setVisibility(View.VISIBLE);


		search(mPosition);
		addTag();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);
		
		// Expanding the action view opens the search field as soon as the menu is built.
		searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));
		// The activity finishes when the SearchView is detached from its window.
		searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				finish();
			}

		});
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String arg0) {
				// Returning true tells the SearchView the submit was handled.
				searchSns();
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String search) {
				// A non-blank query rebuilds the local result list and hides the sns pager until
				// the query is submitted. A blank query hides both and shows the tag area instead.
				String s = search.trim();
				if(!s.equals("") && !s.isEmpty()){
					mListViewContact.setVisibility(View.VISIBLE);
					mTextDefault.setVisibility(View.GONE);
					mLayoutTag.setVisibility(View.GONE);
					// Clears the adapter, all five group lists and indexList together, because
					// getView and the click listener take positions from the list sizes and index
					// entries.
					mSearchAdapter.clear();

					userList.clear();
					pubList.clear();
					appList.clear();
					chatList.clear();
					groupList.clear();
					indexList.clear();
					
					searchData(s);
					mListViewContact.setAdapter(mSearchAdapter);
					
					mSearchSns.setVisibility(View.VISIBLE);
					mSearchSns.setText(getResources().getString(R.string.app_search_msg)+" “"+s+"”");
					// Saved only for non-blank queries, so a later submit or tab change uses the
					// last real query.
					str = s;
					
					
					snsLayout.setVisibility(View.GONE);
				}else{
					mListViewContact.setVisibility(View.GONE);
					mSearchSns.setVisibility(View.GONE);
					mTextDefault.setVisibility(View.GONE);
					mLayoutTag.setVisibility(View.VISIBLE);
					snsLayout.setVisibility(View.GONE);
				}
				
				// Returning false lets the SearchView apply its default handling as well.
				return false;
			}
		});
		
		
		return true;
	}
	
	/**
	 * Row data for a matched stored chat: avatar, contact name, message body, and the bare JID
	 * that the click listener uses to open the conversation.
	 */
	static class ChatMessage{
		String avatar;
		String name;
		String msg;
		String bareJID;
	}
	
	/**
	 * Single-type adapter for mixed result objects. A group's heading is drawn inline on the row
	 * whose position equals the total size of the earlier groups. For example, with 2 users, 1 pub
	 * and 3 apps, headings appear at positions 0, 2 and 3, and chats start at 6.
	 */
	public class ContactAdapter extends ArrayAdapter<Object>{
		
		public ContactAdapter(Context context, int resource) {
			super(context,resource);
		}


		/**
		 * Every row uses the same layout, with section headings toggled inside it, so one view
		 * type is enough.
		 */
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder= null;
			
			if(convertView == null) {
				
				convertView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.contact_item_search, null);
				holder = new ViewHolder();
				holder.textViewSection = (TextView)convertView.findViewById(R.id.textViewSection);
				holder.imageViewAvatar = (ImageView)convertView.findViewById(R.id.imageViewAvatar);
				holder.textViewName    = (TextView)convertView.findViewById(R.id.textViewName);
				holder.textViewDetail  = (TextView)convertView.findViewById(R.id.textViewDetail);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder)convertView.getTag();
				
			}
			// Recycled rows may carry a heading or detail from an earlier item, so both are hidden
			// before each bind.
			holder.textViewSection.setVisibility(View.GONE);
			holder.textViewDetail.setVisibility(View.GONE);
			Object obj = getItem(position);

			JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
			
			if (obj instanceof JMUser) {
				JMUser jmUser = (JMUser) obj;
				if (position == 0 ) {
					holder.textViewSection.setVisibility(View.VISIBLE);
					holder.textViewSection.setText(R.string.contacts);
				}
				dataHelper.setImageToView(2, jmUser.avatar.avatar_l,holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
				holder.textViewName.setText(jmUser.name);
				
			} else if(obj instanceof JMSubscription){
				JMSubscription jms = (JMSubscription) obj;
				// Pubs and app accounts are both JMSubscription, so the position decides which
				// heading appears.
				if( position == userList.size()) {
					holder.textViewSection.setVisibility(View.VISIBLE);
					holder.textViewSection.setText(R.string.contact_sub_account);
				}
				if ( position == pubList.size()+ userList.size()) {
					holder.textViewSection.setVisibility(View.VISIBLE);
					holder.textViewSection.setText(R.string.contact_app_account);
				}
				dataHelper.setImageToView(2, "/api2"+jms.logo,holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
				// The name is shown lowercased, matching the lowercased name that the highlight
				// offset came from.
				holder.textViewName.setText(jms.name.toLowerCase());
				
			} else if(obj instanceof ChatMessage){
				ChatMessage chat = (ChatMessage) obj;
				if ( position == pubList.size()+userList.size()+appList.size()) {
					holder.textViewSection.setVisibility(View.VISIBLE);
					holder.textViewSection.setText(R.string.chat_list);
				}
				dataHelper.setImageToView(2, chat.avatar,holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
				holder.textViewName.setText(chat.name);
				holder.textViewDetail.setText(chat.msg);
				holder.textViewDetail.setVisibility(View.VISIBLE);
			}else if(obj instanceof JMGroup){
				JMGroup group = (JMGroup) obj;
				if ( position == pubList.size()+userList.size()+appList.size() + chatList.size()) {
					holder.textViewSection.setVisibility(View.VISIBLE);
					holder.textViewSection.setText(R.string.app_group);
				}
				dataHelper.setImageToView(2, group.logo,holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
				holder.textViewName.setText(group.name);
				holder.textViewDetail.setText(group.tagline);
				holder.textViewDetail.setVisibility(View.VISIBLE);
			}
			// Rows without an index entry, with -1, or with an offset at or beyond the text length
			// keep plain text.
			if(position < indexList.size()){
				int index = indexList.get(position);
				String s = holder.textViewName.getText().toString();
				if (index != -1) {
					if (index < s.length()) {
						Log.d("Name", s);
						SpannableStringBuilder builder = new SpannableStringBuilder(s);
						ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
						// The span runs from the match offset for searchSize characters.
						builder.setSpan(redSpan, index, index+searchSize, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						holder.textViewName.setText(builder);
					}
					
				}
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Opens the screen that fits the tapped item's type and then closes the search screen.
	 */
	class MyOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
			Object obj = mSearchAdapter.getItem(position);
			
			if (obj instanceof JMUser) {
				JMUser user = (JMUser) mSearchAdapter.getItem(position);
				
				Intent intent = new Intent(SearchActivity.this, PersonHomeActivity.class);
				intent.putExtra(PersonHomeActivity.UID, user.id);
				startActivity(intent);
				
			} else if(obj instanceof JMSubscription) {
				// The two subscription groups are told apart by position range, using the group
				// sizes that searchData filled.
				if(position >= userList.size() && position < pubList.size()+userList.size()){
					JMSubscription sub = (JMSubscription) mSearchAdapter.getItem(position);
					PubsubActivity.pubsubWithItem(SearchActivity.this, sub, Config.IM_PUBSUB);
					
				} else if(position >= pubList.size()+userList.size() &&  position < pubList.size()+userList.size() + appList.size()){
					
					JMSubscription sub = (JMSubscription) mSearchAdapter.getItem(position);
					
					PubsubActivity.pubsubWithItem(SearchActivity.this, sub, Config.IM_APP_ACCOUNT);
				}
			} else if(obj instanceof ChatMessage){
				ChatMessage msg = (ChatMessage) mSearchAdapter.getItem(position);

				// JIDs containing the pubsub marker or the app-account marker open PubsubActivity.
				// Any other JID opens a chat.
				if(msg.bareJID.contains(Config.IM_PUBSUB)){
					Intent intent = new Intent(getApplicationContext(), PubsubActivity.class);
					intent.putExtra("BareJID", msg.bareJID);
					startActivity(intent);
				}else if(msg.bareJID.contains(Config.IM_APP_ACCOUNT)){
					Intent intent = new Intent(getApplicationContext(), PubsubActivity.class);
					intent.putExtra("BareJID", msg.bareJID);
					startActivity(intent);
				}else{
					Intent intent = new Intent(SearchActivity.this, ChatActivity.class);
					intent.putExtra("BareJID", msg.bareJID);
					startActivity(intent);
				}
				
			}else if(obj instanceof JMGroup){
				JMGroup group = (JMGroup) mSearchAdapter.getItem(position);
				Intent intent = new Intent(SearchActivity.this, GroupDetailActivity3.class);
				intent.putExtra("group", group);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}
			// Runs after every tap, even when no branch matched.
			SearchActivity.this.finish();
		}
	}
	
	/**
	 * Rounds half up to whole pixels. For example, 15dp at density 1.5 gives 22.5 + 0.5 = 23.0, so
	 * 23.
	 */
	public int dip2px(float dpValue) {  
        final float scale = this.getResources().getDisplayMetrics().density;  
        return (int) (dpValue * scale + 0.5f);  
    }
	
	/**
	 * Backs the pre-search grid. Header rows take their view type from Section.mType, and content
	 * rows use type 10 with the item_text layout.
	 */
	class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.MyViewHolder> {

		@Override
		public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				MyViewHolder holder;
				if(viewType ==  0){
					holder = new MyViewHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_search_head, parent, false),viewType);
				}else if(viewType ==  1){
					holder = new MyViewHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_section_image, parent, false),viewType);
				}else if(viewType ==  2){
					holder = new MyViewHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_section_image, parent, false),viewType);
				}else if(viewType ==  3){
					holder = new MyViewHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_search_bottom, parent, false),viewType);
				}else{
					holder = new MyViewHolder(LayoutInflater.from(SearchActivity.this).inflate(R.layout.item_text, parent, false),viewType);
				}
				
			
			return holder;
		}

		@Override
		public void onBindViewHolder(MyViewHolder holder, int position) {
			holder.bindData(position);

		}

		@Override
		public int getItemCount() {
			return totalNumber;
		}


		@Override
		public int getItemViewType(int position) {
			Section s = mSections.get(position);
			return s!=null?s.mType:10;
		}


		/**
		 * Binds one grid row by type. The constructor also publishes the flow layouts of header
		 * types 0 and 3 into activity fields, so only the newest such row is reachable.
		 */
		class MyViewHolder extends RecyclerView.ViewHolder {

			private View mView;
			private TextView mTextView;
			private TextView mTextNumber;
			private ImageView mSectionImage;
			private TextView mImageTextView;
			private View mBackLayout;
			int mType;
			
			public MyViewHolder(View itemView, int viewType) {
				super(itemView);
				mView = itemView;
				mType = viewType;
				// The history row is filled at creation through addTag, which is why bindData does
				// nothing for type 0.
				if(viewType ==  0){
					layoutText =  (HorizontalFlowLayout) itemView.findViewById(R.id.layoutText);
					addTag();
				}else if(viewType ==  1|| viewType ==  2){
					mSectionImage = (ImageView) itemView.findViewById(R.id.image);
					mBackLayout = itemView.findViewById(R.id.back_layout);
					mImageTextView = (TextView) itemView.findViewById(R.id.textview);
				}else if(viewType ==  3){
					flYourTags = (HorizontalFlowLayout)itemView.findViewById(R.id.layoutText);
				}else{
					mTextView = (TextView) itemView.findViewById(R.id.text);
					mTextNumber = (TextView) itemView.findViewById(R.id.text_number);
				}
			}
			/**
			 * Header rows bind fixed content by type. Content rows are placed in spaces or hot
			 * topics by their distance from mSpacesFirst or mHotTagFirst.
			 */
			public void bindData(int position){

				if(mType ==  0){

				}else if(mType ==  1){
					mBackLayout.setBackgroundColor(0xff00a6d9);
					mSectionImage.setImageResource(R.drawable.sns_tags_icon);
					mImageTextView.setText(R.string.app_search_sns_tags);
				}else if(mType ==  2){
					mBackLayout.setBackgroundColor(0xfff3bb47);
					mSectionImage.setImageResource(R.drawable.hot_tags_icon);
					mImageTextView.setText(R.string.app_search_hot_tags);
				}else if(mType ==  3){
					if(mTopics!=null&&mTopics.participate!=null&&mTopics.participate.length>0){
						// Filling only an empty layout keeps rebinding from adding the
						// participated topics twice.
						if(flYourTags.getChildCount() == 0) {
							for (String l : mTopics.participate) {
								TextView tv = new TextView(SearchActivity.this);
								int p1 = dip2px(7);
								int p2 = dip2px(10);
								tv.setPadding(p2, p1, p2, p1);
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
								params.leftMargin = dip2px(10);
								params.bottomMargin = dip2px(6);
								tv.setLayoutParams(params);
								tv.setText(l);
								tv.setTextColor(0xff494949);
								tv.setTextSize(13);
								tv.setBackgroundResource(R.drawable.mail_shape);
								flYourTags.addView(tv);
								tv.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(SearchActivity.this, SnsClassificationActivity.class);
										intent.putExtra("JMTopic", l);
										startActivity(intent);
									}
								});
							}
						}
					}
				}else if(mSpacesFirst>0&&position-mSpacesFirst>=0&&(position-mSpacesFirst)<mSpaces.size()){
					final JMSpace space = mSpaces.get(position-mSpacesFirst);
					mTextView.setText(space.space);
					mTextNumber.setText(space.as_num+"");
					mTextNumber.setVisibility(View.VISIBLE);
					mView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SearchActivity.this,SnsClassificationActivity.class);
							intent.putExtra("JMSpace",space);
							startActivity(intent);
						}
					});
				}else if(mHotTagFirst>0&&(position-mHotTagFirst)>=0&&(position-mHotTagFirst)<mTopics.hot.length){
					final String topic = mTopics.hot[position-mHotTagFirst];
					String str = "#"+topic+"#";
					mTextView.setText(str);
					mTextNumber.setVisibility(View.GONE);
					mView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SearchActivity.this,SnsClassificationActivity.class);
							intent.putExtra("JMTopic",topic);
							startActivity(intent);
						}
					});
				}
			
			}
		}
	}
	/**
	 * Marks a header row of the grid: 0 history, 1 spaces, 2 hot topics, 3 participated topics.
	 */
	static public class Section {
		public int mType;

		public Section(int type) {

			this.mType = type;
		}
	}
}
