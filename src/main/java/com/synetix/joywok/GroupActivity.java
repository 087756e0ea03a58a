/*
 * Lists groups in two sections: joined groups first, then a divider row, then other public groups,
 * each section sorted by type. The two lists and the adapter are static, so they are shared until
 * onDestroy clears them. onCreate loads data on a background thread, first from the helper's cache
 * and then from an MD5-checked network request. The request's md5 is compared with oMd5, and the
 * lists are rebuilt only when it differs. The floating button opens a user picker; the chosen
 * users go to GroupSettingActivity to create a public group.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class GroupActivity extends BaseActionBarActivity {
	/**
	 * Created once by setData and reused after that; onDestroy sets it to null so the next
	 * instance builds one bound to its own ListView.
	 */
	public static BaseAdapter adapter;
	public static List<JMGroup> myGroups = new ArrayList<>();
	public static List<JMGroup> otherGroups = new ArrayList<>();


	private ListView listView;
	private JWDataHelper helper = JWDataHelper.shareDataHelper();
	private TextView title;
	private JMStatus mDataStatus;
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * The same url keys both the cache lookup and the network request.
	 */
	String url2 = "/api2/groups?type=all&groupcat=all";
	private ProgressBar pb;
	/**
	 * Checked in onResume; when true it is reset and a refresh request runs.
	 */
	public static boolean loadDada = false;
	/**
	 * Set in onDestroy; the network success handler and setData return early once it is true.
	 */
	private boolean isDestroy = false;
	SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			initData(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These timestamps log, in milliseconds, how long setContentView takes.
		Date dt = new Date();
		Long time = dt.getTime();
		setContentView(R.layout.group_activity);
		Date dt0 = new Date();
		Long time0 = dt0.getTime();
		String str0 = "" + (time0 - time);
		Lg.i("TIME--1-->" + str0);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.app_group);
		initView();
		mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(onRefreshLIstener);

		// The first load runs off the UI thread so the cache read does not block it; view updates
		// inside initData(false) are posted through runOnUiThread.
		Thread t = new Thread() {
			public void run() {
				//获取网络数据
				initData(false);
			}
		};
		t.start();
		// Measures the rest of onCreate only; the background thread's work runs on its own and is
		// not included.
		Date dt1 = new Date();
		Long time1 = dt1.getTime();
		String str1 = "" + (time1 - time0);
		Lg.i("TIME--1-->" + str1);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (loadDada) {
			// The flag is cleared before the request, so each setting triggers one refresh.
			loadDada = false;
			initData(true);
		}
	}


	private void initData(final boolean refresh) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSwipeLayout.setRefreshing(true);
			}
		});
		// Only the first load reads the cache; pull-to-refresh and resume refreshes go straight to
		// the network.
		if (!refresh) {
			Hashtable<String, Object> data2 = helper.getJWDataCache(url2);
			if (data2 != null) {
				mDataStatus = (JMStatus) data2.get("JMStatus");
				// Remembers the cached md5 so that a network result with the same md5 leaves the
				// displayed lists alone.
				oMd5 = mDataStatus.md5;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						title.setVisibility(View.VISIBLE);
					}
				});
				List<JMGroup> v = (ArrayList<JMGroup>) data2.get("JMGroups");
				v = filterPublicGroupOrJoined(v);
				for (JMGroup jmGroup : v) {
					// Joined groups go to myGroups. Of the rest, only type 0 groups go to
					// otherGroups, so non-joined groups of any other type are dropped.
					if (jmGroup.join_flag == 1) {
						GroupActivity.myGroups.add(jmGroup);
					} else if (jmGroup.type == 0){
						GroupActivity.otherGroups.add(jmGroup);
					}
				}

			}
			// Both lists are created at declaration and never reassigned, so this holds and
			// setData runs even when the cache was empty.
			if (GroupActivity.myGroups != null && GroupActivity.otherGroups != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						//无网络加载本地数据
						setData();
					}
				});
			}
		}
		helper.getMD5JWData(url2, new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				if (isDestroy) {
					return;
				}
				title.setVisibility(View.VISIBLE);
				pb.setVisibility(View.GONE);
				mSwipeLayout.setRefreshing(false);

				// The empty-state view is attached only after the first network result, so it does
				// not flash while data is still loading.
				if (listView.getEmptyView() == null) {
					listView.setEmptyView(findViewById(R.id.default_group));
				}

				mDataStatus = (JMStatus) data.get("JMStatus");
				// A matching md5 means the data is unchanged, and the lists and list rows stay as
				// they are.
				if (!oMd5.equals(mDataStatus.md5)) {
					List<JMGroup> v = (ArrayList<JMGroup>) data.get("JMGroups");
					v = filterPublicGroupOrJoined(v);
					// An empty filtered result leaves the previous lists in place instead of
					// clearing them.
					if (null != v && v.size() > 0) {
						GroupActivity.myGroups.clear();
						GroupActivity.otherGroups.clear();
						for (JMGroup jmGroup : v) {
							if (jmGroup.join_flag == 1) {
								GroupActivity.myGroups.add(jmGroup);
							} else if (jmGroup.type == 0){
								GroupActivity.otherGroups.add(jmGroup);
							}
						}
						oMd5 = mDataStatus.md5;
						setData();
					}
				}
			}

			@Override
			public void onFail() {
				Toast.makeText(GroupActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				mSwipeLayout.setRefreshing(false);
				super.onFail();
			}
		});
	}


	public void sequence(List<JMGroup> source) {
		// Sorts in ascending type order, so type 0 groups come first. Collections.sort is stable,
		// so groups of equal type keep their received order.
		Collections.sort(source, new Comparator<JMGroup>() {
			@Override
			public int compare(JMGroup s1, JMGroup s2) {
				return s1.type - s2.type;
			}
		});
	}

	private String oMd5 = "";

	private void setData() {
		if (isDestroy) {
			return;
		}
		if (null != otherGroups) {
			sequence(otherGroups);
		}
		if (null != myGroups) {
			sequence(myGroups);
		}
		// The first call builds the adapter and attaches it, together with the scroll listener;
		// later calls only notify it of changes.
		if (null == adapter) {
			adapter = new BaseAdapter() {
				@Override
				public int getCount() {
					// When both lists have items, one extra row holds the divider. Example: 2
					// joined and 3 other groups give 6 rows: rows 0 and 1 joined, row 2 divider,
					// rows 3 to 5 others. When only one list has items there is no divider, and
					// the title text is set here.
					int temp = 0;
					if (myGroups.size() == 0 && otherGroups.size() != 0) {
						title.setText(getResources().getString(R.string.group_other));
						temp = otherGroups.size();
					} else if (myGroups.size() != 0 && otherGroups.size() == 0) {
						title.setText(getResources().getString(R.string.group_title_msg));
						temp = myGroups.size();
					} else if (myGroups.size() == 0 && otherGroups.size() == 0) {
						temp = 0;
					} else {
						temp = myGroups.size() + otherGroups.size() + 1;
					}
					return temp;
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
					JMGroup group = null;
					// Maps a row to a group. With 2 joined groups, row 4 becomes 4 - 2 - 1 = 1, so
					// otherGroups.get(1). With no joined groups, the row indexes otherGroups
					// directly.
					if (position < myGroups.size()) {
						group = myGroups.get(position);
					} else if (position == myGroups.size() && myGroups.size() != 0) {
						// The divider is inflated fresh with no tag, so the recycling check below
						// never reuses it and the click handler ignores it.
						return View.inflate(getApplicationContext(), R.layout.item_group_dividing, null);
					} else if (position > myGroups.size() || myGroups.size() == 0) {
						if (myGroups.size() > 0) {
							position = position - myGroups.size() - 1;
						}
						group = otherGroups.get(position);
					}
					ViewHolder holder;
					// Only views carrying a holder tag are reused; divider views fall through and
					// get a new group row.
					if (null != convertView && convertView.getTag() != null) {
						holder = (ViewHolder) convertView.getTag();
					} else {
						holder = new ViewHolder();
						convertView = View.inflate(getApplicationContext(), R.layout.item_group, null);
						holder.image = (ImageView) convertView.findViewById(R.id.image);
						holder.title = (TextView) convertView.findViewById(R.id.tv_title);
						holder.content1 = (TextView) convertView.findViewById(R.id.tv_content1);
						holder.content2 = (TextView) convertView.findViewById(R.id.tv_content2);
						holder.name = (TextView) convertView.findViewById(R.id.tv_name);
						holder.time = (TextView) convertView.findViewById(R.id.tv_time);
						convertView.setTag(holder);
					}
					holder.group = group;
					// Stores the index within the group's own list after the shift, not the list
					// row; it is sent as "Position" on click.
					holder.position = position;

					//图片 先定
					JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
					dataHelper.setImageToView(2, group.logo, holder.image, R.drawable.group_default_avatar, dataHelper.getLayoutSize(holder.image));
					String org = null;
					String type = null;
					if ("public".equals(group.privacy)) {
						org = getResources().getString(R.string.group_public);
					} else {
						org = getResources().getString(R.string.group_private);
					}
					if (group.type == 0) {
						type = getResources().getString(R.string.group_type);
					} else {
						type = getResources().getString(R.string.group_team_type);
					}
					holder.title.setText(group.name);
					// The type string is a format that takes the member count and the public or
					// private label.
					holder.content1.setText(String.format(type, group.members_num, org));
					holder.content2.setText(group.tagline);
					if (null != group.creator) {
						holder.name.setText(group.creator.name);
					}
					// Creation time is shown as relative text, parsed with the given date pattern.
					String timeAgo = helper.toTimeAgo(group.getCreated_at(), "yyyy-MM-dd");
					holder.time.setText(timeAgo);
					return convertView;
				}
			};
			listView.setOnScrollListener(new MyOnScrollListener());
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}


	class ViewHolder {
		ImageView image;
		TextView title;
		TextView content1;
		TextView content2;
		TextView name;
		TextView time;
		JMGroup group;
		int position;
	}


	private void initView() {
		pb = (ProgressBar) findViewById(R.id.pb);
		title = (TextView) findViewById(R.id.tv_msg);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Opens the group detail screen with the group and its index within its section.
				ViewHolder holder = (ViewHolder) view.getTag();
				// the dividing row carries no holder
				if (holder == null) {
					return;
				}
				Intent i = new Intent(GroupActivity.this, GroupDetailActivity3.class);
				i.putExtra("group", holder.group);
				i.putExtra("Position", holder.position);
				startActivity(i);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		View fabView = findViewById(R.id.fabView);
		fabView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GroupActivity.this, ObjectSelectActivity.class);
				// Picker settings: mode 2, source 0, removal not allowed. Request code 0 is
				// matched in onActivityResult.
				intent.putExtra("SelecteMode", 2);
				intent.putExtra("SourceType", 0);
				intent.putExtra("AllowRemove", false);
				intent.putExtra("Title", getResources().getString(R.string.new_group));
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK) {
					ArrayList<JMUser> users = (ArrayList<JMUser>) data.getSerializableExtra("SelectedUsers");
					// The selected users are copied into an array because JMGroup.members is an
					// array.
					JMUser[] members = new JMUser[users.size()];
					int i = 0;
					for (JMUser user : users) {
						members[i++] = user;
					}
					JMGroup group = new JMGroup();
					group.members = members;
					// The new group is preset to public, with add_member 2; is_create_group tells
					// the settings screen that it is creating a new group.
					group.add_member = 2;
					group.privacy = "public";

					Intent intent = new Intent(GroupActivity.this, GroupSettingActivity.class);
					group.privacy = "public";
					intent.putExtra("show_group", group);
					intent.putExtra("is_create_group", true);
					startActivity(intent);
					overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
				}
				break;
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_null, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	class MyOnScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// The title follows scrolling. While the first visible row is a joined group or the
			// divider (index up to myGroups.size()), the joined title shows; otherwise the
			// other-groups title shows.
			if (firstVisibleItem <= GroupActivity.myGroups.size() && GroupActivity.myGroups.size() != 0) {
				title.setText(getResources().getString(R.string.group_title_msg));
			} else {
				title.setText(getResources().getString(R.string.group_other));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Marks the instance as destroyed so pending callbacks stop touching its views. The shared
		// lists and adapter are also reset, so the next instance starts empty.
		isDestroy = true;
		GroupActivity.myGroups.clear();
		GroupActivity.otherGroups.clear();
		adapter = null;
	}


	//只保留公开的或者已加入的群组
	private List<JMGroup> filterPublicGroupOrJoined(List<JMGroup> srcGroups) {
		List<JMGroup> ret = new ArrayList<>();
		// Keeps groups that are public or joined (join_flag 1) in their original order and returns
		// a new list; the input is not changed.
		for (JMGroup group : srcGroups) {
			if (!"public".equals(group.privacy) && group.join_flag != 1) {//不需要的过滤掉
				continue;
			}
			ret.add(group);
		}
		return ret;
	}

	@Override
	public void finish() {
		super.finish();
		// Every exit, including the up button, which calls finish, uses the fade transition.
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}
}
