/*
 * Shows either the users the signed-in user follows or the users who follow them, chosen by the
 * "type" intent extra, and lets each row follow or unfollow its user. On each resume the list is
 * first filled from the data helper's cache for the chosen endpoint, then the same endpoint is
 * requested from the server and the list is rebuilt on success. Rows are drawn from the shared
 * users field by the inner adapter. Tapping a row opens that user's home page. Tapping a row's
 * button flips the row's relation flag at once and sends the matching request through
 * followWithInterest.
 */
package com.synetix.joywok.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class FollowActivity extends BaseActionBarActivity {

	private ListView list;
	/**
	 * Replaced as a whole by the cached or fetched list; the adapter and the click listener read
	 * it by position when they draw or handle a tap.
	 */
	private List<JMUser> users = new ArrayList<JMUser>();
	private JMStatus status;
	/**
	 * Holds YOU_FOLLOW or FOLLOW_YOU from the intent; it is 0 when the extra is missing, and then
	 * initData sets no url and setStyle sets no title.
	 */
	private int type;
	private String url;
	private JWDataHelper dataHelper;
	public static final int YOU_FOLLOW = 1;
	public static final int FOLLOW_YOU = 2;
	/**
	 * Keeps the last toast text chosen by followWithInterest.
	 */
	String msg = "";
	@Override



	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_base_listview_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
		setSupportActionBar(toolbar);

		// Read before setStyle runs, because the title is picked from it.
		type = getIntent().getIntExtra("type", 0);
		initView();

		setListener();
		setStyle();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, not only at creation, so coming back from a user's home page
		// reloads the list from the cache and then from the server.
		initData();
		super.onResume();
	}
	private void initView() {
		list = (ListView) findViewById(R.id.lv_personal_list);
	}

	private void initData() {

		if (type == YOU_FOLLOW) {
			url = "/api2/users/myfollowing?";
		} else if (type == FOLLOW_YOU) {
			url = "/api2/users/myfans?";
		}
		dataHelper = JWDataHelper.shareDataHelper();
		dataHelper = JWDataHelper.shareDataHelper();
		// The cache is keyed by the endpoint url; a hit shows the list before the network answers.
		// Only the keys "JMUsers" and "JMStatus" are read and other keys are ignored.
		Hashtable<String, Object> data = dataHelper.getJWDataCache(url);
		if (data != null) {
			Set<String> keys = data.keySet();
			for (String key : keys) {
				if ("JMUsers".equals(key)) {
					users = (List<JMUser>) data.get(key);
				} else if ("JMStatus".equals(key)) {
					status = (JMStatus) data.get(key);
				}
			}
			setData();
		}

		// A successful response overwrites whatever the cache put into users and status, and the
		// adapter is then rebuilt again.
		dataHelper.getJWData(this, url, new HttpUtil.HttpUtilListener() {

			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				Set<String> keys = data.keySet();
				for (String key : keys) {
					if ("JMUsers".equals(key)) {
						users = (List<JMUser>) data.get(key);
					} else if ("JMStatus".equals(key)) {
						status = (JMStatus) data.get(key);
					}
				}
				
				setData();
			}

			@Override
			public void onFail() {
				super.onFail();
				// On failure only the progress bar is hidden, so any list shown from the cache
				// stays on screen.
				findViewById(R.id.pb).setVisibility(View.GONE);
			}
		});
	}

	private void setListener() {
		
	}

	private void setStyle() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (type == YOU_FOLLOW) {
			setTitle(R.string.contact_followed);

		} else if (type == FOLLOW_YOU) {
			setTitle(R.string.contact_following);
		}
	}

	/**
	 * Builds a new adapter on each call instead of notifying the old one; the adapter keeps no
	 * data and reads users directly, so replacing it is enough to show a new list.
	 */
	private void setData() {
		findViewById(R.id.pb).setVisibility(View.GONE);
		MyAdapter myAdapter = new MyAdapter();
		list.setAdapter(myAdapter);
		list.setOnItemClickListener(new MyOnItemClickListener());
	}

	// 关注 (follow == true) 或取消关注 (follow == false) 指定用户
	public void followWithInterest(boolean follow,String userID) {
		JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
		dataHelper.getUser();
		
		String url;
		if (follow) {
			url = "/api2/users/follow?";
			// The toast text goes into the field msg. The success callback reads a copy taken when
			// the request is sent, so it shows the text set by this call.
			msg = FollowActivity.this.getResources().getString(R.string.follow_ok);
		} else {
			url = "/api2/users/unfollow?";
			msg = FollowActivity.this.getResources().getString(R.string.unfollow_ok);
		}
		
		Hashtable<String, String> params = new Hashtable<String, String>();
		// The target user goes to the server as the "uid" parameter.
		params.put("uid", userID);
		final String toastMsg = msg;
		dataHelper.putJWData(url, params, null, null,
				new HttpUtil.HttpUtilListener() {
					@Override
					public void onSuccessJson(Hashtable<String, Object> data) {
						super.onSuccessJson(data);
						
						Toast.makeText(getApplicationContext(), toastMsg, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFail() {
						super.onFail();
						Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	/**
	 * Holds the child views of one row and is stored as the row's tag, so a recycled row skips the
	 * findViewById lookups; getView fills only image, name, job, unfollow and follow.
	 */
	class ViewHolder {
		ImageView image;
		TextView name;
		TextView job;
		TextView unfollow;
		TextView follow;
		TextView description;
		public ImageView logo;
		public int type;
		public String id;
		public int sub_type;
	}

	class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent = new Intent(getApplicationContext(),
					PersonHomeActivity.class);
			// Passes the tapped user's id to the home page as the "uid" extra.
			intent.putExtra("uid", users.get(position).id);
			startActivity(intent);
		}
	}

	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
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
			final ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(),
						R.layout.item_user, null);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView
						.findViewById(R.id.iv_head_photo);
				holder.name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.job = (TextView) convertView.findViewById(R.id.tv_job);
				holder.unfollow = (TextView) convertView
						.findViewById(R.id.unfollow);
				holder.follow = (TextView) convertView
						.findViewById(R.id.follow);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Loads the user's large avatar into the row's image view at that view's layout size,
			// with default_avatar as the placeholder drawable.
			dataHelper.setImageToView(4, users.get(position).avatar.avatar_l,
					holder.image, R.drawable.default_avatar,
					dataHelper.getLayoutSize(holder.image));

			holder.name.setText(users.get(position).name);
			// Job starts as the user's type and is overwritten below when depts is non-null. With
			// title "Engineer" and first dept "Sales" it shows "Engineer，Sales"; an empty title
			// gives "Sales"; an empty depts array gives the title alone; null depts keeps the
			// type.
			holder.job.setText(users.get(position).type);

			// The position goes on the unfollow view's tag before the two listeners are built, and
			// each listener copies it into its index field. Both listeners are replaced on every
			// getView call, so a recycled row acts on the position it now shows.
			holder.unfollow.setTag(position);

			JMUser user = users.get(position);
			if (user.depts != null && user.depts.length > 0) {
				if (user.title == null || user.title.equals("")
						|| user.title.isEmpty()) {
					holder.job.setText(user.depts[0].name);
				} else {
					holder.job.setText(user.title + "，" + user.depts[0].name);
				}
			} else if (user.depts != null && user.depts.length == 0) {
				holder.job.setText(user.title);
			}
			// 设置唯一显示 关注 or取消关注
			holder.unfollow.setOnClickListener(new View.OnClickListener() {
				int index = (Integer) holder.unfollow.getTag();

				@Override
				public void onClick(View v) {
					// The buttons and the relation flag change before the request is sent, so the
					// row updates at once; a failed request only shows a network-error toast.
					holder.unfollow.setVisibility(View.GONE);
					holder.follow.setVisibility(View.VISIBLE);
					users.get(index).relation.following = 0;
					followWithInterest(false,users.get(index).id);
				}

			});
			holder.follow.setOnClickListener(new View.OnClickListener() {
				int index = (Integer) holder.unfollow.getTag();

				@Override
				public void onClick(View v) {
					holder.unfollow.setVisibility(View.VISIBLE);
					holder.follow.setVisibility(View.GONE);
					users.get(index).relation.following = 1;
					followWithInterest(true,users.get(index).id);
				}

			});
			// Which button shows depends only on relation.following == 1, which the clicks above
			// keep in step.
			if (users.get(position).relation.following == 1) {
				holder.unfollow.setVisibility(View.VISIBLE);
				holder.follow.setVisibility(View.GONE);
			}else{
				holder.unfollow.setVisibility(View.GONE);
				holder.follow.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_null, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow closes this screen.
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
