/*
 * Shows one group's detail screen: a header with logo, name, privacy and member count, plus two
 * tabs holding the group's activity timeline and its files. The group comes from the launching
 * intent, or is fetched by id when only "app_id" is passed; either way setData binds the header,
 * the join button and the admin sticky option, and initStyle shows or hides the join button, the
 * floating action menu and the settings menu item. The floating menu starts post, upload and
 * folder screens, and onActivityResult refreshes the file tab or header from their results.
 * Joining updates GroupActivity's shared static lists before the server replies, and rolls this
 * back if the request fails.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.file.CreateFolderActivity;
import com.synetix.joywok.file.FileActivity2;
import com.synetix.joywok.file.SectionedFileRecyclerAdapter;
import com.synetix.joywok.file.UploadFileNormalActivity;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.sns.SnsPostActivity;
import com.github.clans.fab.FloatingActionMenu;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class GroupDetailActivity3 extends BaseActionBarActivity {
	public static final String INTENT_EXTRA_SHOW_GROUP = "group";

	private Button addGroup;
	ImageView image;
	TextView title;
	TextView content1;
	TextView content2;
	TextView name;
	TextView time;

	private JMGroup mGroup = null;

	private ArrayList<JMUser> userList = new ArrayList<>();
	private JWDataHelper helper = JWDataHelper.shareDataHelper();
	private String app_id;

	private TabLayout mTabLayout = null;
	private ViewPager mViewPager = null;
	private FloatingActionMenu mFabMenu = null;

	private SnsFragment mSnsFrag = null;
	private com.synetix.joywok.file.FileFragment mFileFrag = null;

	/**
	 * Request codes used to tell apart the results of the create-folder, upload and settings
	 * screens in onActivityResult.
	 */
	private static final int REQ_CODE_CREARE_FOLDER = 11, REQ_CODE_UPLOAD_FILE = 12, REQ_CODE_GO_SETTING = 13;

	/**
	 * Index of this group in GroupActivity.otherGroups as passed by the caller, or -1 when none
	 * was given; the join handler removes the entry at this index.
	 */
	private int position;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.group_detail_3);

        Toolbar actionbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(actionbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		app_id = getIntent().getStringExtra("app_id");
		// The index defaults to -1 when the extra is missing, so no entry is removed from
		// otherGroups on join.
		position = getIntent().getIntExtra("Position", -1);
		mGroup = (JMGroup) getIntent().getSerializableExtra(INTENT_EXTRA_SHOW_GROUP);
		initView();

		// A passed group is shown at once; otherwise the group is fetched by app_id, and with
		// neither the header stays empty.
		if (mGroup != null) {
			setData();
		} else if (app_id != null) {
			initData();
		}
	}

	private void initData() {
		JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
		String url = "/api2/groups/group?id=" + app_id;
		helper.getJWDataWithoutCache(url, new HttpUtil.HttpUtilListener() {

			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);

				JWDialog.dismissDialog(null);
				mGroup = (JMGroup) data.get("JMGroup");
				// A response without a group or id is treated like a failure and shows the
				// empty-data notice.
				if (mGroup != null && mGroup.id != null) {
					setData();
					// Fragments created before the group was known got no timeline URL or group
					// id, so they are filled in and reloaded here.
					if (mSnsFrag != null) {
						mSnsFrag.setAppURL("/api2/as/apptimeline?count=20&app_type=group&app_id="+mGroup.id, 5);
					}

					if (mFileFrag != null) {
						mFileFrag.setGroupInfo(mGroup.id,null);
						mFileFrag.reloadAllData();
					}

				} else {
					UIHelper.showDataIsNull(GroupDetailActivity3.this);
				}
			}

			@Override
			public void onFail() {
				super.onFail();
				JWDialog.dismissDialog(null);
				UIHelper.showDataIsNull(GroupDetailActivity3.this);
			}
		});
	}

	public void setData() {
		// Creates the timeline fragment early so the admin check below can call setSticky on it
		// even before the pager asks for it.
		if (mSnsFrag == null) {
			initSnsFragment();
		}

		if (mGroup.admin != null && mGroup.admin.length > 0) {
			for (JMUser u : mGroup.admin) {
				// Compares the current user's id with each admin id; a match enables the sticky
				// option for this group.
				if (helper.getUser().id.equals(u.id)) {
					mSnsFrag.setSticky(true, mGroup.id, mGroup.type);
				}
			}
		}

		// Cleared first because setData runs again after a successful join, so members are not
		// added twice.
		userList.clear();
		if (mGroup.members != null) {
			for (JMUser user : mGroup.members) {
				userList.add(user);
			}
		}
		setTitle(mGroup.name);
		helper = JWDataHelper.shareDataHelper();
		addGroup = (Button) findViewById(R.id.button);

		// 收藏公开群
		addGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JWDialog.showDialog(GroupDetailActivity3.this, 0,
						getResources().getString(R.string.group_add_waiting));
				String url = "/api2/groups/join?id=" + mGroup.id;
				helper.getJWData(GroupDetailActivity3.this, url, new HttpUtil.HttpUtilListener() {
					@Override
					public void onSuccessJson(Hashtable<String, Object> data) {
						super.onSuccessJson(data);
						JWDialog.dismissDialog(null);
						Toast.makeText(getApplicationContext(), R.string.group_add_success,Toast.LENGTH_SHORT).show();

						// Only a returned group with an id replaces mGroup and rebinds the screen;
						// initStyle still runs either way.
						JMGroup grp = (JMGroup) data.get("JMGroup");
						if (grp != null && grp.id != null) {
							mGroup = grp;
							setData();
							setGroup(mGroup, null, null);
						}
						initStyle();
					}

					@Override
					public void onFail() {
						JWDialog.dismissDialog(null);
						// Reverses the early move: the group goes back to otherGroups at its end,
						// and position is set to that new last index so a later retry removes the
						// right entry.
						if (GroupActivity.adapter != null) {
							mGroup.join_flag = 0;
							GroupActivity.otherGroups.add(mGroup);
							position = GroupActivity.otherGroups.size() - 1;
							GroupActivity.myGroups.remove(mGroup);
							GroupActivity.adapter.notifyDataSetChanged();
						}
						Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT)
								.show();
						super.onFail();
					}
				});
				// Runs right after the request is sent, before any reply, so the group list screen
				// shows the group as joined at once.
				if (GroupActivity.adapter != null) {
					if (position != -1) {
						GroupActivity.otherGroups.remove(position);
					}
					mGroup.join_flag = 1;
					GroupActivity.myGroups.add(mGroup);
					GroupActivity.adapter.notifyDataSetChanged();
				}

			}
		});

		setGroup(mGroup, null, null);
		initStyle();
	}

	/**
	 * 初始化view：取id，OnClick等
	 */
	private void initView() {
		image = (ImageView) findViewById(R.id.image);
		title = (TextView) findViewById(R.id.tv_title);
		content1 = (TextView) findViewById(R.id.tv_content1);
		content2 = (TextView) findViewById(R.id.tv_content2);
		name = (TextView) findViewById(R.id.tv_name);
		time = (TextView) findViewById(R.id.tv_time);

		mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		// The adapter must be set before setupWithViewPager so the tabs get their titles from
		// getPageTitle.
		mViewPager.setAdapter(mPageAdapter);
		mTabLayout.setupWithViewPager(mViewPager);

		initFabMenu();
	}

	@Override
	public void onBackPressed() {
		// A back press first closes an open floating menu and only leaves the screen when the menu
		// is already closed.
		if (mFabMenu != null && mFabMenu.isOpened()) {
			mFabMenu.close(true);
		} else {
			super.onBackPressed();
		}
	}

	private void initFabMenu() {
		mFabMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
		int[] titles = { R.string.new_sns, R.string.new_file, R.string.new_folder };
		int[] icons = { R.drawable.fab_sns, R.drawable.fab_upload_file, R.drawable.fab_create_folder };
		int[] normalColors = { 0xFF359B38, 0xFFFF462A, 0xFFFEA701 };
		// Both arrays point to the same colors, so pressed items look the same as normal ones.
		int[] pressColors = normalColors;

		UIHelper.initFabMenu(this, mFabMenu, titles, icons, normalColors, pressColors, fabItemClickListener);
	}

	View.OnClickListener fabItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The menu is closed before the chosen screen opens; the clicked item's id is then
			// matched against the icon resource ids given for each item.
			mFabMenu.close(true);
			switch (v.getId()) {
			case R.drawable.fab_sns: // , R.string.new_sns
				gotoSnsPostActivity();
				break;

			case R.drawable.fab_upload_file: // , R.string.new_file
				gotoUploadFile();
				break;

			case R.drawable.fab_create_folder: // , R.string.new_folder
				gotoCreateFolder();
				break;

			default:
				break;
			}
		}
	};

	private void gotoUploadFile() {
		// The 7 passed here matches the file root type set on the file fragment.
		UploadFileNormalActivity.open(this, REQ_CODE_UPLOAD_FILE, 7, null, mGroup);
	}

	private void gotoCreateFolder() {
		Intent intent = new Intent(this, CreateFolderActivity.class);
		intent.putExtra("show_type", 1);
		intent.putExtra("create_folder_root", 7);
		intent.putExtra("create_folder_group", mGroup);
		startActivityForResult(intent, REQ_CODE_CREARE_FOLDER);
		overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
	}

	private void initView_old() {
		setGroup(mGroup, null, null);
	}

	private void gotoSnsPostActivity() {
		Intent intent = new Intent(this, SnsPostActivity.class);
		intent.putExtra("OpenType", 10);
		intent.putExtra("app_id", mGroup.id);
		startActivity(intent);
		overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
	}

	// Helper Method to set data for the activity
	public void setGroup(JMGroup group, List<JMUser> list, Bitmap newbit) {
		// A non-null newbit, such as a new header image from settings, is shown directly;
		// otherwise the logo is loaded into the view at its layout size.
		JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
		if (newbit == null) {
			dataHelper.setImageToView(2, group.logo, image, R.drawable.default_avatar,
					dataHelper.getLayoutSize(image));
		} else {
			image.setImageBitmap(newbit);
		}
		String s;
		if ("public".equals(group.privacy)) {
			s = getResources().getString(R.string.group_public);
		} else {
			s = getResources().getString(R.string.group_private);
		}

		String str;
		// type 0 picks the group format string and any other value the team format; both receive
		// the member count and the privacy label.
		if (group.type == 0)
			str = getResources().getString(R.string.group_type);
		else
			str = getResources().getString(R.string.group_team_type);
		title.setText(group.name);
		// With no list the stored members_num is used; e.g. 12 members in a public group formats
		// as (12, public label).
		if (list == null) {
			content1.setText(String.format(str, group.members_num, s));
		} else {
			content1.setText(String.format(str, list.size(), s));
		}
		content2.setText(group.tagline);

		time.setVisibility(View.GONE);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) name.getLayoutParams();
		// The name is shifted 10dp from its left neighbour, turned into pixels for the current
		// screen.
		layoutParams.leftMargin = dip2px(10);
		// The creator name is left as is when the group has no creator.
		if (group.creator != null){
			name.setText(group.creator.name);
        }
	}

	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	 */
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	private void initStyle() {
		// join_flag 0 is what the failed-join path sets; the join button is shown only for type 0,
		// and the floating menu and settings item are hidden.
		if (mGroup.join_flag == 0) {
			if (mGroup.type == 0) {
				addGroup.setVisibility(View.VISIBLE);
			}
			mFabMenu.setVisibility(View.GONE);
			// The menu may not be inflated yet, so onCreateOptionsMenu applies the same rule when
			// it runs.
			if (actionGroup != null) {
				actionGroup.setVisible(false);
			}
		} else {
			addGroup.setVisibility(View.GONE);
			mFabMenu.setVisibility(View.VISIBLE);
			if (actionGroup != null) {
				actionGroup.setVisible(true);
			}
		}

	}

	private MenuItem actionGroup;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.group_detail_menu, menu);
		actionGroup = menu.findItem(R.id.action_group);
		// With no group loaded yet the settings item stays visible until initStyle runs.
		if (mGroup != null && mGroup.join_flag == 0) {
			actionGroup.setVisible(false);
		} else {
			actionGroup.setVisible(true);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_group:
			// Settings open only once a group with an id is loaded.
			if (mGroup != null && mGroup.id != null) {
				gotoIntroduceActivity();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void gotoIntroduceActivity() {
		Intent intent = new Intent(GroupDetailActivity3.this, GroupSettingActivity.class);
		intent.putExtra("show_group", mGroup);
		startActivityForResult(intent, REQ_CODE_GO_SETTING);
		overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQ_CODE_CREARE_FOLDER:
				// Creating a folder or uploading a file both reload the whole file list.
				mFileFrag.reloadAllData();
				break;
			case REQ_CODE_UPLOAD_FILE:
				mFileFrag.reloadAllData();
				break;
			case REQ_CODE_GO_SETTING:
				if (data != null) {
					JMGroup group = (JMGroup) data.getSerializableExtra("show_group");
					if (group != null) {
						mGroup = group;
						List<JMUser> list = null;
						// The member count is taken from the returned members list, when present,
						// instead of members_num.
						if (mGroup.members != null) {
							list = new ArrayList<JMUser>();
							for (JMUser user : mGroup.members) {
								list.add(user);
							}
						}
						// The settings screen may return a new header bitmap; null falls back to
						// loading the logo.
						Bitmap newBit = (Bitmap) data.getParcelableExtra("group_header");
						setGroup(mGroup, list, newBit);
						setTitle(mGroup.name);
					} else {
						// With no group returned, the screen closes only when settings reports the
						// group as "removed".
						if ("removed".equals(data.getStringExtra("group_setting_message"))) {
							finish();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 懒加载模式. 当页面到对应的tab 时才加载 分页的数据。
	 */
	private PagerAdapter mPageAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
		@Override
		public int getCount() {
			return 2; // 2个页面
		}

		@Override
		public Fragment getItem(int position) {
			// Tab 0 reuses the timeline fragment that may already exist from setData; tab 1 always
			// builds a new file fragment.
			Fragment fragment = (position == 0) ? initSnsFragment() : initFileFragment();
			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int resId = (position == 0) ? R.string.tab_group_activity : R.string.tab_group_file;
			return getString(resId);
		}
	};

	/**
	 * 初始化动态的Fragment
	 */
	private SnsFragment initSnsFragment() {
		if (mSnsFrag == null) {
			mSnsFrag = new SnsFragment();
			// The timeline URL asks for 20 items of this group's app timeline; without a group it
			// is set later in initData.
			mSnsFrag.isGroup = true;
			// 传入url
			if (mGroup != null) {
				mSnsFrag.setAppURL("/api2/as/apptimeline?count=20&app_type=group&app_id="+mGroup.id, 5);
			}
		}
		return mSnsFrag;
	}

	/**
	 * 初始化文件的Fragment
	 */
	private com.synetix.joywok.file.FileFragment initFileFragment() {
		// Replaces mFileFrag each time the pager asks for the file tab, so the listeners and
		// onActivityResult act on the newest one.
		mFileFrag = new com.synetix.joywok.file.FileFragment();
		mFileFrag.setSectionedMethod(1);
		mFileFrag.setFileRootType(7);
		if (mGroup != null){
			mFileFrag.setGroupInfo(mGroup.id,null);
        }
		// Posting defers the list style and first load until after the pager has finished adding
		// the fragment.
		mViewPager.post(new Runnable() {

			@Override
			public void run() {
				mFileFrag.setLayoutListStyle(true);
				mFileFrag.reloadAllData();
			}
		});
		mFileFrag.setFileEventListener(mFileEventListener);

		mFileFrag.setFileFolderClickListener(mFileFolderClickListener);

		return mFileFrag;
	}

	/**
	 * Only the end of a load has work to do: it refreshes the fragment's empty-data view.
	 */
	private com.synetix.joywok.file.FileFragment.FileEventListener mFileEventListener = new com.synetix.joywok.file.FileFragment.FileEventListener() {

		@Override
		public void onFolderChanged(int root_type, JMAttachment folder) {

		}

		@Override
		public void onLoadDataBegin() {

		}

		@Override
		public void onLoadDataFinish() {
			mFileFrag.updateNoDataView();
		}

	};

	private SectionedFileRecyclerAdapter.FileFolderClickListener mFileFolderClickListener = new SectionedFileRecyclerAdapter.FileFolderClickListener() {

		@Override
		public void onClickFolder(View v, JMAttachment folder) {
			Intent i = new Intent(GroupDetailActivity3.this, FileActivity2.class);
			// Opening a folder starts the file browser with root type 6 and the clicked folder,
			// not the 7 used by this screen's file tab.
			i.putExtra("file_root_type", 6);
			i.putExtra("current_folder", folder);
			startActivity(i);
			overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
		}

		@Override
		public void onLongClickFolder(View v, JMAttachment folder) {
			// Long presses on a folder or a file both open that item's details; a plain tap on a
			// file previews it.
			mFileFrag.toFileDetail(folder);
		}

		@Override
		public void onClickFile(View v, JMAttachment file) {
			mFileFrag.previewFile(v, file);
		}

		@Override
		public void onLongClickFile(View v, JMAttachment file) {
			mFileFrag.toFileDetail(file);
		}

	};

	@Override
	public void finish() {
		super.finish();
		// Every way of leaving, including the home button, ends with the same fade animation.
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}

}
