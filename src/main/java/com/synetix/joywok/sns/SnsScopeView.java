/*
 * Shows who can see one activity-stream post. onCreate reads the serialized JMActiveStream extra
 * and calls initData, which fetches /api2/as/sharescope for its id and parses the reply's three
 * JSON strings into users and objMap. When users ends up non-null, the callback calls setData.
 * setData writes the name line, attaches the avatar grid adapter and, if objMap has entries, shows
 * a task, department or group line; the adapter reads users directly. Tapping the root view
 * finishes the activity with a fade.
 */
package com.synetix.joywok.sns;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActivity;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SnsScopeView extends BaseActivity {
	public static final String ACTIVE_STREAM = "JMActiveStream";
	private List<JMUser> users;
	private JMActiveStream mItem;
	private ArrayList<JMUser> objMap;
	View rootView;
	private TextView group; // 任务、小组和部门可见
	private TextView text; //用户可见
	public GridView gridView;
	private Gson gson = GsonHelper.gsonInstance();
	JWDataHelper helper = JWDataHelper.shareDataHelper();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sns_scope_view);
		// The extra must be present, because initData builds its request URL from mItem.id.
		mItem = (JMActiveStream) getIntent().getSerializableExtra(ACTIVE_STREAM);
		rootView = this.findViewById(R.id.root_view);
		group = (TextView) findViewById(R.id.tv_group);
		text =(TextView) findViewById(R.id.text);
		gridView = (GridView) findViewById(R.id.gridview);
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				SnsScopeView.this.finish();
			}
		});
		initData();
	}

	private void initData() {
		// The waiting dialog is dismissed in each listener callback, including the failure
		// callback.
		JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
		String url = "/api2/as/sharescope?id=" + mItem.id;
		helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				JWDialog.dismissDialog(null);
				String share_users = (String) data.get("share_users");
				String share_objs_users = (String) data.get("share_objs_users");
				String share_objs = (String) data.get("share_objs");
				try {
					Type type = new TypeToken<ArrayList<JMUser>>() {}.getType();
					List<JMUser> userList = (List<JMUser>) gson.fromJson(share_users, type);
					// A non-empty share_objs_users list replaces the share_users list rather than
					// merging with it. Null or empty results leave users unchanged, so users is
					// only ever set to a non-empty list.
					if (userList != null && userList.size() > 0) {
						users = userList;
					}
					userList = (List<JMUser>) gson.fromJson(share_objs_users, type);
					if (userList != null && userList.size() > 0) {
						users = userList;
					}
					objMap = (ArrayList<JMUser>) gson.fromJson(share_objs, type);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Nothing is displayed when neither user list had entries.
				if (users != null) {
						setData();
				}
			}

			@Override
			public void onSuccessFile(byte[] data) {
				JWDialog.dismissDialog(null);
				super.onSuccessFile(data);
			}

			@Override
			public void onFail() {
				JWDialog.dismissDialog(null);
				super.onFail();
				Toast.makeText(getApplicationContext(), "ERROR!", Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void  setData() {
		StringBuilder sb = new StringBuilder();
		sb.append(getResources().getString(R.string.user));
		for (JMUser u : users) {
			sb.append(u.name +"，");
		}
		// users is never empty here, so this drops the comma after the last name: names A and B
		// give "A，B，", which is trimmed to "A，B" before the visible suffix is added.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(getResources().getString(R.string.visible));
		text.setText(sb.toString());
		gridView.setAdapter(new GridViewAdapter());
		if (objMap != null && objMap.size() > 0) {
			group.setVisibility(View.VISIBLE);
			String s = getResources().getString(R.string.group_visible);
			// Only the first object chooses the template and supplies its name; an unrecognised
			// type keeps the group template.
			if ("jw_n_task".equals(objMap.get(0).type)) {
				s = getResources().getString(R.string.task_visible);
			} else if ("jw_n_dept".equals(objMap.get(0).type)) {
				s = getResources().getString(R.string.dept_visible);
			} else if ("jw_n_group".equals(objMap.get(0).type)) {
				s = getResources().getString(R.string.group_visible);
			}
			
			group.setText(String.format(s, objMap.get(0).name));
		}
	}
	
	public int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel: 10dp at density 1.5 gives 15.5, which is
		// truncated to 15.
		return (int) (dpValue * scale + 0.5f);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Shows one cell per entry in users; getItem and getItemId return fixed values, so cells are
	 * identified by position alone.
	 */
	class GridViewAdapter extends BaseAdapter {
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
			View view = View.inflate(getApplicationContext(), R.layout.item_img_head, null);
			ImageView iv = (ImageView) view.findViewById(R.id.imageViewAvatar);
			String s = users.get(position).avatar.avatar_l;
			helper.setImageToView(2, s, iv, R.drawable.default_avatar);
			return view;
		}
	}

}
