/*
 * Shows a searchable, alphabetically sectioned list of users (or, in one source mode, countries)
 * and hands the chosen entries back to the caller as the activity result. onCreate reads the
 * intent extras to pick the list endpoint, the selection mode, and the preselected and
 * filtered-out users. It then fills mAdapter from the cache and again from the network reply; the
 * favorites loader and the group-member path rebuild the same adapter. Every listed user's url
 * field is overwritten with the uppercase full pinyin of its name, and the row sections, indexer
 * jumps and search all read that field. In multi modes, addUser and removeUser keep
 * mSelectedObjects in step with the avatar strip or text chips, the list checkboxes and the OK
 * button color.
 */
package com.synetix.joywok.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.JWChatTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class ObjectSelectActivity extends BaseActionBarActivity {
	public static final String TITLE = "Title";
	public static final String SHOW_MY_SELF = "ShowMySelf";
	public static final String SELECT_MODE = "SelecteMode";
	public static final String USERS = "SelectedUsers";
	public static final String ALLOW_REMOVE = "AllowRemove";
	public static final String GROUP_CHAT_USERID = "GroupChatUserID";
	public static final String INTENT_EXTRA_FILTER_OUT_USERS = "should_filter_out_users";

	public static final String SHOW_FAVORITE_OBJ = "FavoriteObjects";
	public static final String SHOW_PUBLIC_OBJECT = "ShowPublicObject";
	public static final String MAX_PERSON = "MaxPerson";

    public static final String SOURCE_TYPE = "SourceType";
    public static final String OBJECT_TYPE = "ObjectType";
	public static final int SOURCE_TYPE_CURRENT = 0x00000000;
	public static final int SOURCE_TYPE_GLOBAL  = 0x00000001;
	public static final int SOURCE_TYPE_EXTERNAL= 0x00000002;

	/**
	 * Read from the SOURCE_TYPE extra like the values above. When mSourceType equals it, the list
	 * is built locally instead of being requested, row avatars are hidden, and a tap returns the
	 * one picked entry under the "JMUser" extra.
	 */
	public static final int SELECTED_COUNTRY= 10;
	/**
	 * Single mode returns on the first tap. Every other mode shows checkboxes and toggles
	 * membership in mSelectedObjects; AVATAR also adds images to a horizontal strip, and TEXT adds
	 * chips to the flow layout and pads the search header.
	 */
	public static final int SELECT_MODE_SINGLE = 0x00000000;
	public static final int SELECT_MODE_MULTI_NORMAL = 0x00000001;
	public static final int SELECT_MODE_MULTI_AVATAR = 0x00000002;
	public static final int SELECT_MODE_MULTI_TEXT = 0x00000003;
	
	HorizontalScrollView mScrollViewAvatar;
	LinearLayout mLayoutAvatar;

	HorizontalFlowLayout mLayoutText;

	TextView mButtonOK;
	String mURL;
	int mObjectType;
	int mSourceType = SOURCE_TYPE_CURRENT;
	/**
	 * Decides where the USERS extra lands: in mSelectedObjects (removable and returned) when true,
	 * otherwise in mInputObjects (shown as checked but fixed).
	 */
	boolean mAllowRemove = true;

	int mSelectMode = SELECT_MODE_SINGLE;

	RelativeLayout mLayoutSearch;

	ListView mListViewContact;
	ContactAdapter mSearchAdapter;
	ContactAdapter mAdapter;
    
	/**
	 * Read once when the activity object is built; used to append the current user or to skip rows
	 * with the same id.
	 */
	private JMUser myself = JWDataHelper.shareDataHelper().getUser();// 当前用户信息
	private boolean isShowMySelf = false; // 是否显示当前用户
	private boolean isShowPublicObject = false; // 是否显示无指定对象
	PinYinConverter converter;
	
	/**
	 * Preselected users that cannot be deselected. Rows for them are checked, they get chips or
	 * avatars without a click handler, and returnObjects never includes them.
	 */
	private ArrayList<JMUser> mInputObjects;
    /**
     * The working selection, returned under USERS. It is never null after onCreate.
     */
    private ArrayList<JMUser> mSelectedObjects;
    /**
     * Group chat member ids. When present, mURL is cleared so no list is requested, and
     * showGroupUsers builds the list from chat users instead.
     */
    private ArrayList<String> mMemberList;

	/**
	 * Users to hide from every list, matched by exact id in isUserInFilterList.
	 */
	private ArrayList<JMUser> mFilterOutUsers = null;
	private EditText editTextSearch;
	private ArrayList<JMUser> mFavoriteObjects = new ArrayList<JMUser>();
	/**
	 * The non-favorite users currently listed. It is kept apart so a late favorites reply can
	 * rebuild the adapter with favorites first and these appended after.
	 */
	private ArrayList<JMUser> mObjects = new ArrayList<JMUser>();
	private JMUser mPublicObject;
	private boolean showFavoriteObjects = false;
	/**
	 * Marker stored in the url field of favorites and of the public entry. The adapter compares
	 * against it to draw the favorites header and the '#' header that follows the favorites.
	 */
	private final String COMMON_OBJECT = "00000Joywok@Doge8888";
	/**
	 * Zero, the default when the extra is missing, means no limit.
	 */
	private int maxPerson; // 最大可选择人员
	/**
	 * Raw pixels, not dp, used as the left margin of each avatar.
	 */
	final int mAvatarMargin = 10;
	
	Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Scrolls far past the end; HorizontalScrollView clamps the offset to its maximum, so
        	// this shows the rightmost avatar. It is posted with a short delay so the new image is
        	// laid out first.
        	mScrollViewAvatar.scrollTo(10000000, 0);
        }
	};
	
	/**
	 * Stored as the row view's tag so recycled rows skip the child lookups. onItemClick reads
	 * checkBox1 from it to choose between adding and removing.
	 */
	public static class ViewHolder{
		public TextView textViewName;
		public TextView textViewDetail;
		public TextView textViewSection;
		public ImageView imageViewAvatar;
		public ImageView imageViewLineTop;
		
		public CheckBox checkBox1;

		public String userID;
		public int position;
	}
	
	public class ContactAdapter extends ArrayAdapter<JMUser>{

		public ContactAdapter(Context context, int resource){
			super(context, resource);
		}
		
		@Override 
        public View getView(int position, View convertView, ViewGroup parent){
		    
		    JMUser user = getItem(position);
		    
            ViewHolder holder = null;
            if (convertView == null){
                holder = new ViewHolder();
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.contact_item, null);
                
                holder.textViewName = (TextView)convertView.findViewById(R.id.textViewName);
                holder.textViewDetail = (TextView)convertView.findViewById(R.id.textViewDetail);
                holder.textViewSection = (TextView)convertView.findViewById(R.id.textViewSection);
                holder.checkBox1 = (CheckBox)convertView.findViewById(R.id.checkBox1);
                holder.imageViewAvatar = (ImageView)convertView.findViewById(R.id.imageViewAvatar);
                holder.imageViewLineTop = (ImageView)convertView.findViewById(R.id.imageViewLineTop);
                holder.userID = user.id;
                convertView.setTag(holder);

				// Set only when the row is first inflated; that is enough because mSourceType does
				// not change while the activity lives.
				if(mSourceType == SELECTED_COUNTRY) {
					holder.imageViewAvatar.setVisibility(View.GONE);
				}
            }else{
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Clears a recycled row's old picture before the new one loads, so a previous user's
            // face is not shown.
            holder.imageViewAvatar.setImageBitmap(null);
            if (mSelectMode != SELECT_MODE_SINGLE){
            	holder.checkBox1.setVisibility(View.VISIBLE);
            	// Relies on JMUser equality, so a fixed input user and a selected user both show
            	// as checked.
            	if ((mSelectedObjects.contains(user)) || (mInputObjects.contains(user))){
            		holder.checkBox1.setChecked(true);
            	}else{
                	holder.checkBox1.setChecked(false);
            	}
            }
            
			JWDataHelper dataHelper;
            // The detail line is shown only for entries with an avatar. Entries with only a logo
            // lose the line even though its text is still set below.
            if (user.avatar != null){
            	dataHelper = JWDataHelper.shareDataHelper();
				dataHelper.setImageToView(2, user.avatar.avatar_l, holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
            	holder.textViewDetail.setVisibility(TextView.VISIBLE);
            }else{
            	dataHelper = JWDataHelper.shareDataHelper();
				dataHelper.setImageToView(2, user.logo, holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));

            	holder.textViewDetail.setVisibility(TextView.GONE);
            }
			String name = user.name.replace("_", " ");
			holder.textViewName.setText(name);
            
            // Detail reads "title，dept" when both exist, the first department alone when the title
            // is empty, or the title alone when there are no departments.
            if ((user.depts != null) && (user.depts.length > 0))
            {
            	if ((user.title != null) && (!user.title.equals("")) && (!user.title.isEmpty()))
            		holder.textViewDetail.setText(user.title + "，" + user.depts[0].name);
            	else
            		holder.textViewDetail.setText(user.depts[0].name);
            }
            else if (user.depts == null || user.depts.length == 0) {
            	holder.textViewDetail.setText(user.title);
			}
            
            Lg.i("JMUser--->" + user.url + " ### " + user.url);
        	// Section header letter. Row 0 shows the first char of url when it is A–Z and '#'
        	// otherwise (nothing if url is empty). A later row shows its letter only when it is
        	// A–Z and differs from the previous row's first char. For example, urls "ANNA", "AMY",
        	// "BOB" give A, none, B. This works because the lists are sorted by the same uppercase
        	// pinyin that url is set to.
        	char c = 0;
        	if (position == 0){
        		if (user.url != null && user.url.length() > 0){
        			c = user.url.charAt(0);
        			if (c >= 'A' && c <= 'Z'){
        				
        			}else{
        				c = '#';
        			}
        		}
        	}else{
        		int p = position -1;
        		if (user.url != null && user.url.length() > 0){
            		c = user.url.charAt(0);
            		JMUser userPre = getItem(p);
            		char cPre = 0;
            		if (userPre.url != null && userPre.url.length() > 0){
            			cPre = userPre.url.charAt(0);
            		}else{
            			Lg.i("JMUser--->" + userPre.url);
            		}
            		
            		if (c == cPre){
            			c = 0;
            		}else{
                		if (c >= 'A' && c <= 'Z'){
                			
                		}else{
                			c = 0;
                		}
            		}
            	}
        	}

        	// A zero char means no header, so both the section text and its top rule are hidden.
        	if (c > 0){
        		holder.textViewSection.setText(c + "");
        		holder.textViewSection.setVisibility(View.VISIBLE);
        		holder.imageViewLineTop.setVisibility(View.VISIBLE);
        	}else{
        		holder.textViewSection.setVisibility(View.GONE);
        		holder.imageViewLineTop.setVisibility(View.GONE);
        	}

			// With favorites shown, row 0 holding the marker gets the favorites header. The first
			// non-favorite row after them gets a '#' header when no letter header was chosen for
			// it.
			if(showFavoriteObjects){
				if(position == 0 && user.url.equals(COMMON_OBJECT)){
					holder.textViewSection.setText(R.string.favorite);
					holder.textViewSection.setVisibility(View.VISIBLE);
					holder.imageViewLineTop.setVisibility(View.VISIBLE);
				}else if(c == 0){
					int p=position-1;
					JMUser userPre = getItem(p);
					if(userPre.url.equals(COMMON_OBJECT) && !user.url.equals(COMMON_OBJECT)){
						holder.textViewSection.setText("#");
						holder.textViewSection.setVisibility(View.VISIBLE);
						holder.imageViewLineTop.setVisibility(View.VISIBLE);
					}

				}

				// The synthetic public entry gets a fixed folder icon, no detail line and its name
				// unchanged.
				if(user.id.equals("joywok_post_public_object")){
					dataHelper = JWDataHelper.shareDataHelper();
					dataHelper.setImageToView(2, "", holder.imageViewAvatar, R.drawable.folder_public_focus, dataHelper.getLayoutSize(holder.imageViewAvatar));
					holder.textViewDetail.setVisibility(View.GONE);
					holder.textViewName.setText(user.name);
				}
			}
            
            return convertView;
        }


		@Override
		public int getItemViewType(int position) {
			// Every row uses the same contact_item layout, so all rows are one recyclable type.
			return 0;
		}
		
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
	}
	
	TextWatcher watcher = new TextWatcher() {

		/**
		 * This method is called to notify you that, somewhere within
		 * <code>s</code>, the text has been replaced with a new piece of
		 * text
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		/**
		 * This method is called to notify you that, somewhere within
		 * <code>s</code>, the text is about to be replaced with a new piece
		 * of text.
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		/**
		 * This method is called to notify you that, somewhere within
		 * <code>s</code>, the text has been replaced with a new piece of
		 * text
		 */
		@Override
		public void afterTextChanged(Editable s) {
			// Each edit reruns the search on the whole field text, so deleting back to empty
			// restores the full list.
			String keyword = s.toString();
			search(keyword);
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.object_selector);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent inputIntent = getIntent();
		String name = inputIntent.getStringExtra(TITLE);
		setTitle(name);

		editTextSearch = (EditText) findViewById(R.id.editTextSearch);
		editTextSearch.addTextChangedListener(watcher);

		// Missing extras fall back to no limit, no favorites and no public entry.
		this.maxPerson = inputIntent.getIntExtra(MAX_PERSON, 0);
		this.showFavoriteObjects = inputIntent.getBooleanExtra(SHOW_FAVORITE_OBJ, false);
		this.isShowPublicObject = inputIntent.getBooleanExtra(SHOW_PUBLIC_OBJECT, false);
		// Builds the synthetic public entry: the public-object id, the url marker and type 0. Type
		// 0 would fail the type checks applied to other users, so it is only ever inserted
		// directly at the head of the favorites.
		if(this.isShowPublicObject){
			this.mPublicObject = new JMUser();
			mPublicObject.id="joywok_post_public_object";
			mPublicObject.url = this.COMMON_OBJECT;
			mPublicObject.setType_enum(0);
			mPublicObject.name = getResources().getString(R.string.share_public);
		}
		// 是否显示当前用户
		this.isShowMySelf = inputIntent.getBooleanExtra(SHOW_MY_SELF, false);
		mSourceType = inputIntent.getIntExtra(SOURCE_TYPE, SOURCE_TYPE_CURRENT);
		// Chooses the list endpoint. An empty mURL (country mode, or later a member list) means no
		// cache read and no request. Unknown source types fall back to the all-objects endpoint.
		if (mSourceType == SOURCE_TYPE_CURRENT){
			mURL = "/api2/users/objlist?";
		}else if (mSourceType == SOURCE_TYPE_EXTERNAL){
			mURL = "/api2/users/allobjlist?ext=2";
		}else if (mSourceType == SOURCE_TYPE_GLOBAL){
			mURL = "/api2/users/allobjlist?";
		} else if (mSourceType == SELECTED_COUNTRY){
			//手动输入国家数据
			mURL = "";
		}else{
			mURL = "/api2/users/allobjlist?";
		}
		
		this.mMemberList = (ArrayList<String>) inputIntent.getSerializableExtra(GROUP_CHAT_USERID);
		if (this.mMemberList != null){
			mURL = "";
		}
		// A bit mask ANDed with each user's type enum. With the default 1, a user of type 2 is
		// dropped (1 & 2 = 0) and one of type 3 is kept.
		mObjectType = inputIntent.getIntExtra(OBJECT_TYPE, 1);
		mAllowRemove  = inputIntent.getBooleanExtra(ALLOW_REMOVE, true);
		// The same USERS extra feeds one list or the other, never both; the null checks below
		// leave both lists non-null.
		if (mAllowRemove){
            mSelectedObjects = (ArrayList<JMUser>) inputIntent.getSerializableExtra(USERS);
		}else{
			mInputObjects = (ArrayList<JMUser>) inputIntent.getSerializableExtra(USERS);
		}

		mFilterOutUsers = (ArrayList<JMUser>) inputIntent.getSerializableExtra(INTENT_EXTRA_FILTER_OUT_USERS);

		if (mInputObjects == null){
			mInputObjects = new ArrayList<JMUser>();
		}
		
		if (mSelectedObjects == null){
			mSelectedObjects = new ArrayList<JMUser>();
		}
		
		
		mSelectMode = inputIntent.getIntExtra(SELECT_MODE, SELECT_MODE_SINGLE);
		
		mListViewContact = (ListView)findViewById(R.id.listViewContact);   

		final IndexerBar indexerBar = (IndexerBar)this.findViewById(R.id.viewIndexer);
        indexerBar.setOnTouchingLetterChangedListener(indexerTouch);
        
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int height = metric.heightPixels;   // 屏幕高度（像素）
        // The indexer bar is made half the screen height; for example, a 1920 px tall screen gives
        // 960 px.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)indexerBar.getLayoutParams();
        params.height = height / 2;
        
        mLayoutSearch = (RelativeLayout)findViewById(R.id.layoutSearch);
        // The search bar is detached from its layout parent before being added as a list header,
        // because a view can have only one parent. It needs AbsListView params to live inside the
        // ListView.
        ViewGroup v = (ViewGroup)mLayoutSearch.getParent();
        v.removeView(mLayoutSearch);
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        mLayoutSearch.setLayoutParams(headerParams);
        if (mSelectMode == SELECT_MODE_MULTI_TEXT){
        	mLayoutSearch.setPadding(30, 0, 30, 30);
        }

        mLayoutSearch.setBackgroundColor(Color.WHITE);
        mListViewContact.addHeaderView(mLayoutSearch);

        mLayoutAvatar = (LinearLayout)findViewById(R.id.layoutAvatar);
        mLayoutText = (HorizontalFlowLayout)findViewById(R.id.layoutText);
		mScrollViewAvatar = (HorizontalScrollView)findViewById(R.id.horizontalScrollViewAvatar);
		// Two adapters: search() swaps mSearchAdapter in for a non-empty query and swaps mAdapter
		// back for an empty one.
		mSearchAdapter = new ContactAdapter(this, android.R.layout.simple_list_item_multiple_choice);
		mAdapter = new ContactAdapter(this, android.R.layout.simple_list_item_multiple_choice);
		
		mListViewContact.setAdapter(mAdapter);

		mListViewContact.setOnItemClickListener(onItemClickListenerObjectSelector);
		
		// 取得字符转化工具
		converter = PinYinConverter.shareConverter(this);

		// Runs before the user list is loaded, so cached favorites enter the adapter ahead of the
		// cached users appended below.
		if(showFavoriteObjects){
			initFavoriteObjects();
		}
		
		// When the network check fails, neither the cache nor the server is consulted; only the
		// country path below still fills the list.
		if (NetHelper.checkNetwork(this, true)){
			JWDataHelper helper = JWDataHelper.shareDataHelper();
			if (!"".equals(mURL)) {
                Hashtable<String, Object> objs = helper.getJWDataCache(mURL);
                // Cached users are shown at once. Without a cache, a waiting dialog stays up until
                // the listener dismisses it.
                if (objs != null) {
                    List<JMUser> users = (ArrayList<JMUser>) objs.get("JMUsers");
                    if (users != null) {
                    	if (isShowMySelf)
                    	{
                    		users.add(myself);
                    	}

						// 是否增加过滤功能
						users = getUsersNotInFilterList(users);

                        Collections.sort(users, new Comparator<JMUser>() {
							@Override
                            public int compare(JMUser lhs, JMUser rhs) {
                            	String namel = converter.getFullPinyin(((JMUser)lhs).name).toUpperCase();
                            	String namer = converter.getFullPinyin(((JMUser)rhs).name).toUpperCase();

                                return namel.compareTo(namer);
                            }
                        });
                        
                        
                        // The current user is skipped unless shown, and users whose type shares no
                        // bit with mObjectType are dropped.
                        for (JMUser user : users) {
                        	if (!isShowMySelf &&user.id.equals(myself.id)) {
                        		continue;
                            }

							// 通过Type过滤
							if ((user.getType_enum() & mObjectType) == 0) {
								continue;
                            }

                        	// Overwrites url with the sort key, so the section headers, indexer
                        	// and search all see the pinyin.
                        	user.url = converter.getFullPinyin(user.name).toUpperCase();
                            mAdapter.add(user);
                            mObjects.add(user);
						}

                    }
                }else{
                	JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
                }
			}

			HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
				@Override 
                public void onSuccessJson(Hashtable<String, Object> data){
					JWDialog.dismissDialog(null);

					ArrayList<JMUser> retUsers = (ArrayList<JMUser>)data.get("JMUsers");
					
					if (retUsers != null){
						// The current user is appended only to a non-empty reply, so an empty
						// reply leaves the cached list untouched.
						if (isShowMySelf && retUsers.size() != 0)
	                	{
							retUsers.add(myself);
	                	}
	                    
	                    Collections.sort(retUsers, new Comparator<JMUser>() {
							@Override
	                        public int compare(JMUser lhs, JMUser rhs) {
	                        	String namel = converter.getFullPinyin(((JMUser)lhs).name).toUpperCase();
	                        	String namer = converter.getFullPinyin(((JMUser)rhs).name).toUpperCase();
	                            return namel.compareTo(namer);
	                        }
	                    });
						
						// Rebuilds with change notifications off, favorites first and then the
						// filtered users, followed by a single notifyDataSetChanged.
						if ((retUsers != null) && (retUsers.size() > 0)){
							mAdapter.setNotifyOnChange(false);
							mAdapter.clear();

							mObjects.clear();
							
							if(showFavoriteObjects){
								List<JMUser> notInFilterList = getUsersNotInFilterList(mFavoriteObjects);
								for (JMUser user : notInFilterList) {
									mAdapter.add(user);
								}
							}

							List<JMUser> notInFilterList = getUsersNotInFilterList(retUsers);
							for (JMUser user : notInFilterList) {
								if (!isShowMySelf &&user.id.equals(myself.id)) {
									continue;
								}

								// 通过Type过滤
								if ((user.getType_enum() & mObjectType) == 0) {
									continue;
								}

								user.url = converter.getFullPinyin(user.name).toUpperCase();
								mAdapter.add(user);
								mObjects.add(user);
							}
							mAdapter.setNotifyOnChange(true);
							mAdapter.notifyDataSetChanged();
						}
					}
				}
				
				@Override
				public void onFail() {
					// A failed request only closes the dialog; any cached rows already shown stay.
					JWDialog.dismissDialog(null);
					Log.w("", "load user list failed!");
				}
			};
			// Global lists use the request variant without the domain id; every other source uses
			// the plain variant.
			if (mSourceType == SOURCE_TYPE_GLOBAL){
				if (!"".equals(mURL)) {
					helper.getMD5JWDataAddNotDomainId(mURL, listener);
				}
			}else{
				if (!"".equals(mURL)) {
					helper.getMD5JWData(mURL, listener);
				}
			}
		}

			// Runs whether or not the network check passed. It uses a "JMUsers" extra when given,
			// unsorted; otherwise it builds entries from two '#'-separated lists paired by index.
			// The names resource must have at least as many entries as the code list.
			if (mSourceType == SELECTED_COUNTRY){
				ArrayList<JMUser> users = (ArrayList<JMUser>)getIntent().getSerializableExtra("JMUsers");

				if(users == null){
					users = new ArrayList<JMUser>();
					String[] countryCode = "93#355#213#684#376#244#672#1869#54#374#61#43#994#226#973#1246#880#375#32#501#229#1441#1242#975#267#591#387#47#55#246#673#359#226#257#855#237#1#238#1345#236#235#56#86#61#61#57#269#242#243#682#506#225#385#53#357#420#45#253#1767#1809#593#20#503#240#291#372#251#500#298#679#358#33#594#689#33#389#241#220#995#49#233#350#44#30#299#1473#590#1671#502#224#245#592#509#61#504#852#36#354#91#62#98#964#353#972#972#39#1876#81#962#7#254#686#850#82#965#996#856#371#961#423#231#218#266#370#352#853#261#265#60#960#223#356#692#596#222#230#262#52#691#377#373#212#976#1664#258#95#264#674#977#31#599#687#64#505#227#234#683#672#1670#47#968#92#680#507#675#595#51#63#872#48#351#1787#974#262#40#7#250#500#1869#1758#1784#685#378#239#966#221#248#232#65#386#421#252#27#34#94#290#508#249#597#47#268#46#41#963#886#992#255#66#228#690#676#1868#216#90#993#1649#688#256#380#971#1#1#598#998#678#379#58#84#1284#1340#681#210#967#260#263".split("#");
					String[] countryNames = getResources().getString(R.string.registered_country_list).split("#");

					for (int i = 0; i < countryCode.length; i++){
						String cname = countryNames[i];
						String ccode = countryCode[i];

						JMUser user = new JMUser();
						user.name = cname;
						user.id = ccode;

						if(!user.id.equals("500"))
							users.add(user);

					}

					Collections.sort(users, new Comparator<JMUser>() {
						@Override
						public int compare(JMUser lhs, JMUser rhs) {
							String namel = converter.getFullPinyin(((JMUser)lhs).name).toUpperCase();
							String namer = converter.getFullPinyin(((JMUser)rhs).name).toUpperCase();
							return namel.compareTo(namer);
						}
					});
				}

					// Country entries skip the current-user and type checks and only go through
					// the id filter.
					List<JMUser> notInFilterList = getUsersNotInFilterList(users);
					for (JMUser user : notInFilterList) {

						user.url = converter.getFullPinyin(user.name).toUpperCase();
						mAdapter.add(user);
						mObjects.add(user);

					}

					mAdapter.notifyDataSetChanged();

			}

            // Chips or avatars for preselected users are built whether or not the network check passed.
            loadSelectedUser();

			if (null != this.mMemberList) {
				showGroupUsers();
			}
	}

	// 群聊列表
	public void showGroupUsers(){
		// Resolves each member id to a chat user; ids that resolve to null are skipped.
		ArrayList<JMUser> retUsers = new ArrayList<>();
		for (String id : this.mMemberList) {
			JMUser user = JWChatTool.getChatUser(id);
			if (user != null) {
				retUsers.add(user);
			}
		}

		Collections.sort(retUsers, new Comparator<JMUser>() {
			@Override
			public int compare(JMUser lhs, JMUser rhs) {
				String namel = converter.getFullPinyin(((JMUser) lhs).name).toUpperCase();
				String namer = converter.getFullPinyin(((JMUser) rhs).name).toUpperCase();

				return namel.compareTo(namer);
			}
		});


		// The adapter is replaced only when at least one member resolved. Unlike the other
		// loaders, this path does not drop the current user.
		if ((retUsers != null) && (retUsers.size() > 0)) {
			mAdapter.setNotifyOnChange(false);
			mAdapter.clear();
			mObjects.clear();

			if (showFavoriteObjects) {
				List<JMUser> notInFilterList = getUsersNotInFilterList(mFavoriteObjects);
				for (JMUser user : notInFilterList) {
					mAdapter.add(user);
				}
			}

			List<JMUser> notInFilterList = getUsersNotInFilterList(retUsers);
			for (JMUser user : notInFilterList) {
				// 通过Type过滤
				if ((user.getType_enum() & mObjectType) != 0) {
					user.url = converter.getFullPinyin(user.name).toUpperCase();
					mAdapter.add(user);
					mObjects.add(user);
				}

			}

			mAdapter.setNotifyOnChange(true);
			mAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * Loads favorites from the cache and then from the server; the reply replaces the whole
	 * adapter content.
	 */
	private void initFavoriteObjects(){
		JWDataHelper helper = JWDataHelper.shareDataHelper();

		//引入缓存
        Hashtable<String, Object> objs = helper.getJWDataCache("/api2/users/favoriteobjs?");
        if (objs != null) {
            List<JMUser> users = (ArrayList<JMUser>) objs.get("JMUsers");
            if(users != null){
                List<JMUser> notInFilterList = getUsersNotInFilterList(users);
                for (JMUser user : notInFilterList){
                    // Favorites of type 0 are skipped. The rest get the url marker so the adapter
                    // treats them as the favorites section.
                    if(user.getType_enum() != 0){
                        user.url = this.COMMON_OBJECT;
                        mAdapter.add(user);
                        mFavoriteObjects.add(user);
                    }
                }
                // The public entry is put at index 0 of both the favorites list and the adapter,
                // so it always heads the list.
                if(this.isShowPublicObject){
                    this.mFavoriteObjects.add(0, mPublicObject);
					this.mAdapter.insert(mPublicObject, 0);
                }
            }
        }

		HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> data){
				ArrayList<JMUser> retUsers = (ArrayList<JMUser>)data.get("JMUsers");

				// An empty reply leaves the cached favorites in place.
				if ((retUsers != null) && (retUsers.size() > 0)){

					mAdapter.setNotifyOnChange(false);
					mAdapter.clear();

					mFavoriteObjects.clear();

					List<JMUser> notInFilterList = getUsersNotInFilterList(retUsers);

					for (JMUser user : notInFilterList) {
						if(user.getType_enum() != 0){
							user.url = COMMON_OBJECT;
							mFavoriteObjects.add(user);
							mAdapter.add(user);
						}
					}

					if (isShowPublicObject) {
						mFavoriteObjects.add(0, mPublicObject);
						mAdapter.insert(mPublicObject, 0);
					}

					// The favorites reply may arrive after the user list, so the non-favorite
					// users kept in mObjects are re-appended after the favorites.
					List<JMUser> notInFilterList2 = getUsersNotInFilterList(mObjects);
					for (JMUser user : notInFilterList2) {
						mAdapter.add(user);
					}
					mAdapter.setNotifyOnChange(true);
					mAdapter.notifyDataSetChanged();

				}
			}
		};

		helper.getMD5JWData("/api2/users/favoriteobjs?", listener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Single mode gets a menu without a confirm button. Multi modes attach a custom OK view,
		// and mButtonOK is created only here.
		if(mSelectMode == SELECT_MODE_SINGLE){
			getMenuInflater().inflate(R.menu.object_selector_sigle, menu);
		}else{
			getMenuInflater().inflate(R.menu.object_selector, menu);
			MenuItem item = menu.findItem(R.id.action_more);

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.contact_confirm_button, null);

			mButtonOK = (TextView)v.findViewById(R.id.buttonOK);
			mButtonOK.setText(R.string.menu_ok);
			// White when something is already selected; addUser and removeUser change this color
			// as the selection changes.
			if (mSelectedObjects != null && mSelectedObjects.size() > 0) {
				mButtonOK.setTextColor(Color.WHITE);
			} else {
				mButtonOK.setTextColor(0xFF7D0000);
			}
			mButtonOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// isRuning blocks a second tap from returning twice, and an empty selection
					// never returns.
					if(mSelectedObjects.size() > 0 && !isRuning){
						mButtonOK.setTextColor(0xFF7D0000);
						isRuning = true;
						returnObjects();
					}
				}
			});
			item.setActionView(v);
		}

		// The toolbar search item is hidden, but its listener still feeds the same search() as the
		// list header field.
		menu.findItem(R.id.action_search).setVisible(false);

		SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String arg0) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String search) {
				search(search);
				return false;
			}
		});

		return true;
	}
	
	/**
	 * Matches case-insensitively against every row in mAdapter, favorites included. A row matches
	 * when the query is a substring of its url, its name, the full pinyin of its name, or the
	 * string from getFirstCharacters. For example, "ab" matches a row whose url is "XABY".
	 */
	public void search(String search){
		String s = search.toLowerCase();
		mSearchAdapter.clear();
		final PinYinConverter converter = PinYinConverter.shareConverter(this);

		if (s.length() > 0)
		{
			for (int i = 0; i < mAdapter.getCount(); i++){
				JMUser user = mAdapter.getItem(i);
				if (user.url.toLowerCase().indexOf(s) > -1){
					mSearchAdapter.add(user);
				}else if((user.name.toLowerCase().indexOf(s) > -1) || converter.getFullPinyin(user.name.toLowerCase()).indexOf(s) > -1){
					mSearchAdapter.add(user);
				}
				else if(converter.getFirstCharacters(user.name.toLowerCase()).indexOf(s) > -1)
				{
					mSearchAdapter.add(user);
				}

			}
			
			mListViewContact.setAdapter(mSearchAdapter);
		}else{

			mListViewContact.setAdapter(mAdapter);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		
		switch (item.getItemId()) {
		// The toolbar up arrow closes the picker without setting a result.
		case android.R.id.home:
			finish();
			res = true;
			break;
	
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
	
		return res;
	}
	
	@Override
	public void finish(){
		super.finish();
		
		// Applies a fade on every close, including after results are returned.
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}
	
	AdapterView.OnItemClickListener onItemClickListenerObjectSelector = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mSourceType == SELECTED_COUNTRY) {
				// Because the list has a header view, the ListView hands clicks through a wrapping
				// adapter whose getItem returns null for the header row; the null checks skip that
				// tap.
				JMUser user = (JMUser) parent.getAdapter().getItem(position);
				if (user == null) return;

				Intent data = new Intent();
                data.putExtra("JMUser", user);
                setResult(RESULT_OK, data);
                finish();

			} else if (mSourceType == SOURCE_TYPE_EXTERNAL) {
				JMUser user = (JMUser) parent.getAdapter().getItem(position);
				if (user == null) return;
				Intent intent = new Intent(ObjectSelectActivity.this, PersonHomeActivity.class);
				intent.putExtra(PersonHomeActivity.UID, user.id);
				startActivity(intent);
			} else {
				JMUser user = (JMUser) parent.getAdapter().getItem(position);
				if (user != null) {
					ViewHolder holder = (ViewHolder) view.getTag();

					if (mSelectMode == SELECT_MODE_SINGLE) {
						mSelectedObjects.add(user);
						returnObjects();
					} else {
						// The checkbox shows membership in either list. Tapping a fixed input user
						// therefore calls removeUser, which does nothing because that user is not
						// in mSelectedObjects.
						if (holder.checkBox1.isChecked()) {
							removeUser(user);
						} else {
							// The limit counts only mSelectedObjects. With maxPerson 3 and three
							// picked, a fourth tap shows the message formatted with 3 and adds
							// nothing.
							if (maxPerson != 0 && mSelectedObjects != null && mSelectedObjects.size() >= maxPerson) {
								String s = getResources().getString(R.string.group_voice_max_selected);
								s = String.format(s, maxPerson);
								Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
							} else {
								addUser(user);
							}
						}
					}
				}
			}
		}
	};

    private void returnObjects(){
        Intent resultData = new Intent();
        // Only removable selections are returned; mInputObjects is left out.
        resultData.putExtra(USERS, mSelectedObjects);
        setResult(RESULT_OK, resultData);
        finish();
	}
	
	private void addUser(JMUser user){
		// Ignores a user already in either list, so duplicates never reach the selection or the
		// chip and avatar views.
		if (!(mSelectedObjects.contains(user)) && (!(mInputObjects.contains(user)))){
        	mSelectedObjects.add(user);

        	if (mSelectMode == SELECT_MODE_MULTI_AVATAR){
        		addUserToAvatarList(user, true);
        	}

        	if (mSelectMode == SELECT_MODE_MULTI_TEXT){
        		addUserToTextList(user, true);

				// In text mode, picking a user whose type is set and is not "jw_n_user" drops the
				// public entry from the selection.
				if(this.isShowPublicObject && user.type!=null && !user.type.equals("jw_n_user")){
                    if (mPublicObject!=null) {
						removeUser(mPublicObject);
                    }
				}
        	}

        	mAdapter.notifyDataSetChanged();
			mSearchAdapter.notifyDataSetChanged();
        	mButtonOK.setTextColor(Color.WHITE);
    	}
	}
	
	private void removeUser(JMUser user){
		// The chips, avatars and list refresh only when the user really was selected.
		if (mSelectedObjects.remove(user)){
        	if (mSelectMode == SELECT_MODE_MULTI_AVATAR){
        		removeUserFromAvatarList(user);
        	}
        	if (mSelectMode == SELECT_MODE_MULTI_TEXT){
        		removeUserFromTextList(user);
        	}
        	
        	if (mSelectedObjects.size() == 0){
        		mButtonOK.setTextColor(0xFF7D0000);
        	}
        	mAdapter.notifyDataSetChanged();
			mSearchAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Fixed users get chips or avatars without a remove handler; selected users get removable
	 * ones. Both are built after the lists load, because they come from intent data, not the list.
	 */
	private void loadSelectedUser(){
		for (JMUser user : mInputObjects){
        	if (mSelectMode == SELECT_MODE_MULTI_AVATAR){
        		addUserToAvatarList(user, false);
        	}
        	if (mSelectMode == SELECT_MODE_MULTI_TEXT){
        		addUserToTextList(user, false);
        	}
		}
		
		List<JMUser> ulist = new ArrayList<JMUser>();
		ulist.addAll(mSelectedObjects);
		for (JMUser user : ulist){
        	if (mSelectMode == SELECT_MODE_MULTI_AVATAR){
        		addUserToAvatarList(user, true);
        	}
        	if (mSelectMode == SELECT_MODE_MULTI_TEXT){
        		addUserToTextList(user, true);
        	}
		}
	}

	private void addUserToTextList(JMUser user, boolean allowRemove){
		DisplayMetrics dm = getResources().getDisplayMetrics();
    	LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	TextView v = (TextView) vi.inflate(R.layout.object_selector_item, null);
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// Margins are given in dp; at density 2 they become a 20 px top margin and a 4 px right
    	// margin.
    	params.topMargin = (int)(10 * dm.density);
    	params.rightMargin = (int)(2 * dm.density);
    	
    	v.setLayoutParams(params);
		// The tag holds the user so the click handler and removeUserFromTextList can find it.
		v.setTag(user);
		v.setText(user.name);

		if(user.id.equals("joywok_post_public_object")){
			v.setBackgroundResource(R.drawable.background_round_corner_green);
		}

		mLayoutText.addView(v);

		if (allowRemove){
	        v.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					JMUser user = (JMUser)v.getTag();
					removeUser(user);
				}
	        });
		}
	}
	
	/**
	 * Removes only the first chip whose user id matches, ignoring case.
	 */
	private void removeUserFromTextList(JMUser user){
        for (int i = 0; i < mLayoutText.getChildCount(); i++){
        	View v = mLayoutText.getChildAt(i);
        	JMUser u = (JMUser)v.getTag();
        	if (user.id.equalsIgnoreCase(u.id)){
        		mLayoutText.removeViewAt(i);
        		
        		break;
        	}
        }
	}
	
	private void addUserToAvatarList(JMUser user, boolean allowRemove){
		mScrollViewAvatar.setVisibility(View.VISIBLE);
		int iconSize = 45;
		// 45 dp rounded by dip2px; at density 3 this is 135.5, which truncates to 135 px.
		int avatarWidth = dip2px(iconSize);
        ImageView imageAvatar = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(avatarWidth, avatarWidth);
        layoutParams.leftMargin = mAvatarMargin;
        imageAvatar.setLayoutParams(layoutParams);
        imageAvatar.setTag(user);
		Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.shade);
		imageAvatar.startAnimation(hyperspaceJumpAnimation);

        mLayoutAvatar.addView(imageAvatar);
        
        JWDataHelper helper = JWDataHelper.shareDataHelper();
        // Users without an avatar field show the default picture instead of a logo.
        if (user.avatar != null){
			helper.setImageToView(2, user.avatar.avatar_l, imageAvatar, R.drawable.default_avatar, helper.getLayoutSize(imageAvatar));
        }else{
        	imageAvatar.setImageResource(R.drawable.default_avatar);
        }

		if (allowRemove) {
			imageAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					JMUser user = (JMUser) v.getTag();
					removeUser(user);
				}
			});
		}
		// The scroll waits 20 ms so the strip has measured the new avatar before jumping to the
		// end.
		handler.sendEmptyMessageDelayed(0, 20);
	}
	
	private void removeUserFromAvatarList(JMUser user){
		for (int i = 0; i < mLayoutAvatar.getChildCount(); i++){
        	View v = mLayoutAvatar.getChildAt(i);
        	JMUser u = (JMUser)v.getTag();
        	if (u.id.equalsIgnoreCase(user.id)){
				mLayoutAvatar.removeViewAt(i);
				// The strip is hidden once its last avatar is removed and shown again by the next
				// addUserToAvatarList.
				if (mLayoutAvatar.getChildCount() == 0){
					mScrollViewAvatar.setVisibility(View.GONE);
        		}
        	}
        }
	}

	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating so the value rounds to nearest; 10 dp at density 1.5 gives
		// 15.5, which becomes 15.
		return (int) (dpValue * scale + 0.5f);
	}

	private List<JMUser> getUsersNotInFilterList(List<JMUser> srcUserList)
	{
		// With no filter set, the same list object is returned, not a copy; otherwise a new list
		// holding the unfiltered users is built.
		List<JMUser> resultList = srcUserList;
		if ((mFilterOutUsers != null) && (mFilterOutUsers.size() != 0)) {
			resultList = new ArrayList<>();
			for (JMUser user : srcUserList) {
				if (!isUserInFilterList(user)) {
					resultList.add(user);
				}
			}
		}

		return resultList;
	}

	/**
	 * Compares ids exactly, so filtering is case-sensitive, unlike the case-insensitive lookups
	 * used to remove chips and avatars.
	 */
	private boolean isUserInFilterList(JMUser user)
	{
		boolean inFilter = false;
		if (mFilterOutUsers != null) {
			for (JMUser fUser : mFilterOutUsers) {
				if (user.id.equals(fUser.id)) {
					inFilter = true;
					break;
				}
			}
		}

		return inFilter;
	}
	
	IndexerBar.OnTouchingLetterChangedListener indexerTouch = new IndexerBar.OnTouchingLetterChangedListener() {
		
		@Override
		public void onTouchingLetterChanged(String s) {
			// A letter jumps to the first row in mAdapter whose url starts with it, ignoring case,
			// shifted by the header count; with no match the list does not move. "#" jumps to
			// position 0, the search header.
			if (!s.equalsIgnoreCase("#")){
				int i = 0;
				for (; i<mAdapter.getCount(); i++){
					JMUser user = mAdapter.getItem(i);
					if (user.url.substring(0, 1).equalsIgnoreCase(s)){
						break;
					}
				}
				
				if (i < mAdapter.getCount()){
					mListViewContact.setSelection(i + mListViewContact.getHeaderViewsCount());
				}
			}else{
				mListViewContact.setSelection(0);
			}
		}
	};

	/**
	 * Set when OK starts returning; it stays true because the activity finishes.
	 */
	boolean isRuning = false;
	InputFilter filter = new InputFilter() {

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// Any chunk containing a newline is replaced by an empty string; returning null keeps
			// the input as typed.
			for (int i = start; i < end; i++) {
				if (source.charAt(i) == '\n') {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					return "";//当遇到换行符时，不让输入
				}
			}
			return null;
		}
	};
}
