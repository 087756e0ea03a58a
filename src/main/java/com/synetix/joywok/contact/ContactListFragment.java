/*
 * Shows a scrollable contact list sorted by the uppercase full pinyin of each name. Each change of
 * initial gets a letter section header, and a side letter bar jumps to the first match.
 * onCreateView reads the type, URL and an optional prebuilt user list from the arguments, wires up
 * the list, swipe refresh and indexer, then calls initData. initData either shows the supplied
 * list at once or shows cached data for the URL and then requests fresh data. Both paths end in
 * updateAdapter, which sorts, filters by type, stores the pinyin key into each user's url field
 * and refills mAdapter; section headers and the indexer read that key.
 */
package com.synetix.joywok.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.tools.PinYinConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class ContactListFragment extends Fragment {
	ListView mListViewContact;
	public static final String LIST_TYPE = "UserListType";
	public static final String LIST_URL = "MListUrl";
	public static final String USER_LIST = "JMUserList";
	/**
	 * Selects the list mode: 1 adds a header view and applies mObjectTypeMask, 2 shows every user;
	 * updateAdapter adds nothing for any other value.
	 */
	private int mType;
	private String mURL;
	/**
	 * Prebuilt list from the arguments; when non-null it takes priority over mURL, so no network
	 * request is made.
	 */
	private ArrayList<JMUser> mUserList;

	public ContactAdapter mAdapter;
	ContactAdapter mSearchAdapter;
	// 过滤的选项
	int mObjectTypeMask = 1;

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView textViewName;
		TextView textViewDetail;
		TextView textViewSection;
		ImageView imageViewLineTop;
		CheckBox checkBox1;
		ImageView imageViewAvatar;
		String userID;
	}

	HttpUtil.HttpUtilListener listener;
	PinYinConverter converter;
	JWDataHelper helper;
	private ProgressBar mProgressBar;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * Reloads only when no prebuilt list was supplied; with one, the data cannot change, so the
	 * refresh indicator is just cleared.
	 */
	SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			if (mUserList != null) {
				mSwipeLayout.setRefreshing(false);
			} else {
				initData();
			}

		}
	};
	ContactHeaderView header;

	public class ContactAdapter extends ArrayAdapter<JMUser> {

		public ContactAdapter(Context context, int resource) {
			super(context, resource);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JMUser user = getItem(position);
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.contact_item, null);
				holder.textViewName = (TextView) convertView
						.findViewById(R.id.textViewName);
				holder.textViewDetail = (TextView) convertView
						.findViewById(R.id.textViewDetail);
				holder.textViewSection = (TextView) convertView
						.findViewById(R.id.textViewSection);
				holder.checkBox1 = (CheckBox) convertView
						.findViewById(R.id.checkBox1);
				holder.imageViewAvatar = (ImageView) convertView
						.findViewById(R.id.imageViewAvatar);
				holder.imageViewLineTop = (ImageView) convertView
						.findViewById(R.id.imageViewLineTop);
				holder.userID = user.id;
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled row may still show the previous user's avatar or checkbox, so both are
			// reset before binding.
			holder.imageViewAvatar.setImageBitmap(null);
			holder.checkBox1.setVisibility(View.GONE);
			// Prefers the large avatar image and falls back to the logo, with the default avatar
			// drawable as placeholder.
			if (user.avatar != null) {
				helper.setImageToView(2, user.avatar.avatar_l,
						holder.imageViewAvatar, R.drawable.default_avatar,
						helper.getLayoutSize(holder.imageViewAvatar));
			} else {
				helper.setImageToView(2, user.logo, holder.imageViewAvatar,
						R.drawable.default_avatar,
						helper.getLayoutSize(holder.imageViewAvatar));
			}
			// Underscores in stored names are shown as spaces.
			String name = user.name.replace("_", " ");
			holder.textViewName.setText(name);

			// Detail reads "title，first department", just the department when the title is empty,
			// or just the title when there are no departments.
			if (user.depts != null
					&& user.depts.length > 0) {

				if (user.title == null || user.title.equals("")
						|| user.title.isEmpty()) {
					holder.textViewDetail.setText(user.depts[0].name);
				} else {
					holder.textViewDetail.setText(user.title + "，"
							+ user.depts[0].name);
				}

			} else {
				holder.textViewDetail.setText(user.title);
			}
			holder.textViewDetail.setVisibility(View.VISIBLE);
			// section letter shown only for the first item of each initial
			char initial = 0;
			// The first row always gets a header; an initial outside A–Z, or an empty key, becomes
			// '#'. For example a first key of "3M" shows '#'.
			if (position == 0) {
				if (user.url.length() > 0)
					initial = user.url.charAt(0);
				if (initial < 'A' || initial > 'Z')
					initial = '#';
			} else {
				// Later rows get a header only when their initial differs from the previous row's
				// and is a letter A–Z. For previous "ZHANG" and current "ZHAO" both start with
				// 'Z', so no header; non-letter keys after the first row never get one.
				int preN = position - 1;

				if (user.url.length() > 0)
					initial = user.url.charAt(0);

				char initialPre = 0;
				JMUser userPre = getItem(preN);
				if (userPre.url.length() > 0)
					initialPre = userPre.url.charAt(0);

				if (initial == initialPre) {
					initial = 0;
				} else {
					if (initial < 'A' || initial > 'Z')
						initial = 0;
				}
			}

			// initial is 0 when no header is due, so the section label and its top divider are
			// hidden together.
			if (initial > 0) {
				holder.textViewSection.setText(initial + "");
				holder.textViewSection.setVisibility(View.VISIBLE);
				holder.imageViewLineTop.setVisibility(View.VISIBLE);
			} else {
				holder.textViewSection.setVisibility(View.GONE);
				holder.imageViewLineTop.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * One row layout only, so every position reports type 0 and any row can be recycled for
		 * any position.
		 */
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

	}

	public void setURL(String url) {
		mURL = url;
	}

	/**
	 * Arguments go into a Bundle so they survive fragment re-creation; a null userList makes the
	 * fragment load from url instead.
	 */
	public static ContactListFragment newInstance(int type, String url,
			ArrayList<JMUser> userList) {
		Bundle args = new Bundle();

		args.putSerializable(LIST_TYPE, type);
		args.putSerializable(LIST_URL, url);
		args.putSerializable(USER_LIST, userList);
		ContactListFragment fragment = new ContactListFragment();
		fragment.setArguments(args);
		return fragment;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contact_list_fragment,
				container, false);
		mListViewContact = (ListView) rootView
				.findViewById(R.id.listViewContact);
		// Requires arguments built by newInstance, since LIST_TYPE is unboxed to an int.
		mType = (Integer) getArguments().getSerializable(LIST_TYPE);
		mURL = (String) getArguments().getSerializable(LIST_URL);
		mUserList = (ArrayList<JMUser>) getArguments().getSerializable(
				USER_LIST);

		IndexerBar indexerBar = (IndexerBar) rootView
				.findViewById(R.id.viewIndexer);
		indexerBar.setOnTouchingLetterChangedListener(indexerTouchListener);

		mSwipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container);

		mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
		mProgressBar = (ProgressBar) rootView.findViewById(R.id.pb);
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		// The indexer bar is sized to half the screen height, e.g. 960 px on a 1920 px tall
		// display.
		int height = metric.heightPixels;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indexerBar
				.getLayoutParams();
		params.height = (int) (height / 2);

		mAdapter = (ContactAdapter) mListViewContact.getAdapter();
		if (mAdapter == null) {
			mAdapter = new ContactAdapter(getActivity(),
					android.R.layout.simple_list_item_multiple_choice);
		}
		helper = JWDataHelper.shareDataHelper();
		mSearchAdapter = new ContactAdapter(getActivity(),
				android.R.layout.simple_list_item_multiple_choice);

		mListViewContact.setOnItemClickListener(onItemClickListenerContact);
		mListViewContact.setOnItemLongClickListener(onItemLongClickListener);
		// Only list type 1 gets the header view, which is why header stays null otherwise and
		// initData checks it before each use.
		if (mType == 1) {
			header = new ContactHeaderView(getActivity());
			mListViewContact.addHeaderView(header);
		}

		// The header is added before setAdapter, so the list wraps the adapter; header rows then
		// yield null items, which the click handlers skip.
		mListViewContact.setAdapter(mAdapter);

		// The converter must exist before initData, since sorting and section keys in
		// updateAdapter use it.
		converter = PinYinConverter.shareConverter(getActivity());

		initData();
		return rootView;
	}

	/**
	 * Incremented for each network request; a reply is applied only if its captured number still
	 * matches, so an older reply arriving after a newer request is dropped.
	 */
	private int requestNum = 0;

	public void initData() {
		// Returns early when the fragment is not attached, because the steps below need the
		// activity and resources.
		if(!isAdded()){
			return;
		}
		mProgressBar.setVisibility(View.VISIBLE);
		mSwipeLayout.setRefreshing(true);

		// 获取当前domain
		if ("jw_domain_enterprise".equals(helper.getCurrentDomain().type)) {
			// Enterprise domains show the department and external-contact entries and hide the
			// follower entries; other domains do the opposite.
			if (header != null) {
				header.mDepartmentLayout.setVisibility(View.VISIBLE);
				header.mExternalContactsLayout.setVisibility(View.VISIBLE);
				header.mExternalContactsLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the object selector in mode 0 with source type 2, titled
								// as external contacts.
								Intent intent = new Intent(getActivity(),
										ObjectSelectActivity.class);
								intent.putExtra("SelecteMode", 0);
								intent.putExtra("SourceType",
										2);
								intent.putExtra("Title", getResources()
										.getString(R.string.contact_external));
								getActivity().startActivity(intent);
								getActivity()
										.overridePendingTransition(
												R.anim.fade_in,
												android.R.anim.fade_out);
							}
						});
				header.mFollowedLayout.setVisibility(View.GONE);
				header.mFollowingLayout.setVisibility(View.GONE);
			}

		} else {
			if (header != null) {
				header.mDepartmentLayout.setVisibility(View.GONE);
				header.mExternalContactsLayout.setVisibility(View.GONE);
				header.mFollowedLayout.setVisibility(View.VISIBLE);
				header.mFollowingLayout.setVisibility(View.VISIBLE);
			}
		}
		if (header != null) {
			// The approval entry is hidden for every domain type.
			header.mApproval.setVisibility(View.GONE);
		}
		// 先用缓存数据显示
		if (mUserList != null) {
			// A supplied list is shown at once; passing null makes updateAdapter read mUserList.
			mSwipeLayout.setRefreshing(false);
			updateAdapter(null);

		} else if (mURL != null) {
			// Cached data for the URL, if any, is shown immediately while the fresh request runs.
			Hashtable<String, Object> objs = helper.getJWDataCache(mURL);
			if (objs != null) {
				updateAdapter(objs);
			}
			requestNum++;
			final int mNum = requestNum;

			listener = new HttpUtil.HttpUtilListener() {

				@Override
				public void onSuccessJson(Hashtable<String, Object> data) {
					// Replies arriving after the fragment is detached are ignored.
					if(!isDetached()){
						if (mNum == requestNum) {
							mSwipeLayout.setRefreshing(false);

							updateAdapter(data);

						}
					}
				}

				@Override
				public void onFail() {
					// A failure only hides the indicators; whatever the list already shows stays.
					mProgressBar.setVisibility(View.GONE);
					mSwipeLayout.setRefreshing(false);
					Log.w("", "load user list failed!");

				}
			};
			helper.getMD5JWData(mURL, listener);
		}
	}

	/**
	 * Takes users from the "JMUsers" entry of data, or from mUserList when data is null; a null or
	 * empty result leaves the adapter unchanged.
	 */
	public void updateAdapter(Hashtable<String, Object> data) {
		mProgressBar.setVisibility(View.GONE);
		ArrayList<JMUser> users = null;
		if (data != null) {
			users = (ArrayList<JMUser>) data.get("JMUsers");
		} else if (mUserList != null) {
			users = mUserList;
		}
		if (users != null && users.size() > 0) {
			// Sorting by uppercase full pinyin places names with the same initial next to each
			// other, which the section headers in getView rely on.
			Collections.sort(users, new Comparator<JMUser>() {

				@Override
				public int compare(JMUser lhs, JMUser rhs) {
					String namel = converter.getFullPinyin(lhs.name)
							.toUpperCase();
					String namer = converter.getFullPinyin(rhs.name)
							.toUpperCase();
					return namel.compareTo(namer);
				}
			});
			// Notifications are paused during the bulk clear and adds so the list redraws once, at
			// notifyDataSetChanged.
			mAdapter.setNotifyOnChange(false);

			mAdapter.clear();
			for (JMUser user : users) {
				if (mType == 1) {
					// Type 1 keeps only users whose type value shares a bit with mObjectTypeMask;
					// with the default mask 1, type 3 is kept and type 2 is dropped.
					if ((user.getType_enum() & mObjectTypeMask) != 0) {
						// url is overwritten with the sort key; the adapter's section headers and
						// the indexer read it from there.
						user.url = converter.getFullPinyin(user.name)
								.toUpperCase();
						mAdapter.add(user);
					}
				} else if (mType == 2) {
					// show all users, without the type filter
					user.url = converter.getFullPinyin(user.name).toUpperCase();
					mAdapter.add(user);
				}
			}
			mAdapter.setNotifyOnChange(true);
			mAdapter.notifyDataSetChanged();
		}
	}

	AdapterView.OnItemClickListener onItemClickListenerContact = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list's own adapter is used, not mAdapter, so positions account for the header
			// row, which yields a null item.
			Adapter adapter = parent.getAdapter();
			JMUser user = (JMUser) adapter.getItem(position);
			if (user != null) {
				Intent intent = new Intent(getActivity(),
						PersonHomeActivity.class);
				intent.putExtra(PersonHomeActivity.UID, user.id);
				startActivity(intent);
			}
		}

	};

	/**
	 * Holds the most recently long-pressed user.
	 */
	JMUser clickUser;

	AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			Adapter adapter = parent.getAdapter();
			clickUser = (JMUser) adapter.getItem(position);
			if (clickUser == null)
				return false;
			// The menu and its actions are handled by ContactOperation, whose result tells the
			// list whether the press was consumed.
			return ContactOperation.doLongClickUser(getActivity(), clickUser);
		}
	};

	IndexerBar.OnTouchingLetterChangedListener indexerTouchListener = new IndexerBar.OnTouchingLetterChangedListener() {
		@Override
		public void onTouchingLetterChanged(String s) {
			// "#" scrolls to the very top, header included; any other letter scrolls to the first
			// row whose key starts with it, ignoring case.
			if (!s.equalsIgnoreCase("#")) {
				int i = 0;
				for (; i < mAdapter.getCount(); i++) {
					JMUser user = mAdapter.getItem(i);
					if (user.url != null && user.url.length() > 0
							&& user.url.substring(0, 1).equalsIgnoreCase(s))
						break;
				}
				if (i < mAdapter.getCount()) {
					// Header views count before adapter items in list positions, so their number
					// is added; when no key starts with the letter, the list does not move.
					mListViewContact.setSelection(i + mListViewContact.getHeaderViewsCount());
				}
			} else {
				mListViewContact.setSelection(0);
			}
		}
	};

}
