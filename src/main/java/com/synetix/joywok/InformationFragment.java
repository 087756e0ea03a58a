/*
 * Shows a profile screen tab as a ListView whose header is a profile head view and whose first
 * adapter row is a tab bar, with a duplicate tab bar in the frame that appears once the header
 * scrolls away. onCreateView runs initView, initData, setAdapter, setListener and setStyle in that
 * order, each using views found by the earlier steps. The scroll listener records the first
 * visible row and the header offset in firstItem and top. onClick hands these to the hosting
 * PersonHomeActivity when switching tabs, and setTop and setFirstItem feed such values back so
 * onResume can restore the scroll position. User details load asynchronously and fill the header
 * through setData.
 */
package com.synetix.joywok;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMUserDetail;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.Hashtable;
import java.util.Set;

public class InformationFragment extends Fragment implements View.OnClickListener{
	
	private View view;
	private TextView 	   tv_personal_profile, tv_information, tv_file,//读取视图的文字
					       tv_personal_profile_frame, tv_information_frame, tv_file_frame;
	private LinearLayout navigation;
	private ListView personalList;
	/**
	 * Copy of the value last passed to setFirstItem; setListViewPosition checks it together with
	 * firstItem to tell whether the list was resting on the header.
	 */
	private int firstindex;
	public  int firstItem;
	public  int top;
	/**
	 * Set by setFirstItem when the earlier firstItem was nonzero, and consumed (reset to false) by
	 * the next setListViewPosition that skips repositioning.
	 */
	private boolean boo;
	private PersonHomeActivity factivity;
	private View headView, navigationView;
	private ImageView iv_phone, iv_info, iv_video, iv_follow;
	private ImageView iv_img,iv_head_photo;
	private TextView tv_name = null, tv_job = null, tv_maxim = null;
	private LinearLayout rl_neck;
	private JWDataHelper dataHelper;
	private JMStatus statux;
	private JMUserDetail userDetail;
	/**
	 * Stays true until the list has once been jumped past the header or a tab was clicked while
	 * scrolled, so the first restore always calls setSelection(1).
	 */
	private boolean first=true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.base_personal_fragment, container, false);
		initView();		
		initData();
		// The header is added inside setAdapter before the adapter is set; on older platform
		// versions addHeaderView throws once an adapter is attached.
		setAdapter();
		setListener();
		setStyle();
		return view;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, using the top and firstItem values supplied through setTop and
		// setFirstItem.
		setListViewPosition();
	}
	
	private void initView(){
		factivity = (PersonHomeActivity) getActivity();
		headView = View.inflate(factivity, R.layout.person_home_head, null);
		navigationView = View.inflate(factivity, R.layout.item_navigation, null);
		personalList = (ListView) view.findViewById(R.id.lv_personal_list);
		navigation   = (LinearLayout) view.findViewById(R.id.ll_navigation);
		tv_personal_profile_frame = (TextView) view.findViewById(R.id.tv_personal_profile);
		tv_information_frame = (TextView) view.findViewById(R.id.tv_information);
		tv_file_frame = (TextView) view.findViewById(R.id.tv_file);
		
		tv_personal_profile = (TextView) navigationView.findViewById(R.id.tv_personal_profile);
		tv_information = (TextView) navigationView.findViewById(R.id.tv_information);
		tv_file = (TextView) navigationView.findViewById(R.id.tv_file);
		
		//headview
		iv_img = (ImageView) headView.findViewById(R.id.iv_img);
		iv_head_photo = (ImageView) headView.findViewById(R.id.iv_head_photo);
		tv_name = (TextView) headView.findViewById(R.id.tv_name);
		tv_job = (TextView) headView.findViewById(R.id.tv_job);
	    tv_maxim = (TextView) headView.findViewById(R.id.tv_maxim);
		
		rl_neck = (LinearLayout) headView.findViewById(R.id.rl_neck);
		iv_phone = (ImageView) headView.findViewById(R.id.iv_phone);
		iv_info = (ImageView) headView.findViewById(R.id.iv_info);
		iv_video = (ImageView) headView.findViewById(R.id.iv_video);
		iv_follow = (ImageView) headView.findViewById(R.id.iv_follow);
	}
	
	private void setAdapter(){
		// When the activity returns a head view it becomes the list header; otherwise the one
		// inflated in initView is used.
		if(factivity.getHeadView() != null){
				headView = factivity.getHeadView();
		}
		personalList.addHeaderView(headView);
		personalList.setAdapter(new MyAdapter());
	}
	private void setListener(){
		personalList.setOnScrollListener(new MyOnScrollListener());
		tv_personal_profile_frame.setOnClickListener(this);
		tv_personal_profile.setOnClickListener(this);
		tv_information_frame.setOnClickListener(this);
		tv_information.setOnClickListener(this);
		tv_file_frame.setOnClickListener(this);
		tv_file.setOnClickListener(this);
		
		iv_phone.setOnClickListener(this);
		iv_info.setOnClickListener(this);
		iv_video.setOnClickListener(this);
		iv_follow.setOnClickListener(this);
	}
	private void setStyle(){
		tv_personal_profile_frame.setTextColor(Color.GRAY);
		tv_information_frame.setTextColor(Color.BLACK);
		tv_file_frame.setTextColor(Color.GRAY);
		
		tv_personal_profile.setTextColor(Color.GRAY);
		tv_information.setTextColor(Color.BLACK);
		tv_file.setTextColor(Color.GRAY);
		
		tv_information_frame.setBackgroundResource(R.drawable.blue_underline);
		tv_information.setBackgroundResource(R.drawable.blue_underline);
		
		// Whether the neck row shows follows the activity's showNeck flag.
		if(factivity.showNeck){
			rl_neck.setVisibility(View.VISIBLE);
		}else{
			rl_neck.setVisibility(View.GONE);
		}
	}

	
    private void setListViewPosition(){
    	// Both zero means the header was at the top of the list, so its pixel offset is restored;
    	// e.g. a header scrolled up by 40px gives top = -40 and the same offset again.
    	if(firstindex == 0 && firstItem==0){
    		personalList.setSelectionFromTop(0, top);
    	}else{
    		// Past the header, setSelection(1) puts the tab-bar row at the top, except once after
    		// setFirstItem saw a nonzero value while first is already false.
    		if(!first && boo){
    			boo = false;
    		}else{
    			personalList.setSelection(1);
    		    first=false;
    		}
    	}
    }
	class MyOnScrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// headView.getTop() is relative to the list and becomes negative as the header scrolls
			// up.
			top = headView.getTop();
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			firstItem = firstVisibleItem;
			// Row 0 is the header, so any value above 0 means it has left the screen and the
			// pinned bar stands in for the in-list tab row; INVISIBLE keeps its layout space.
			if(firstItem > 0){
				navigation.setVisibility(View.VISIBLE);
			}else{
				navigation.setVisibility(View.INVISIBLE);
			}
			
		}
	}
	
	class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// A fixed 60 rows: row 0 is navigationView, the rest are generated text rows.
			return 60;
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
			View view = null;
			// Position 0 is the adapter's first row, which follows the header; convertView is not
			// reused, so each other row gets a new TextView.
			if(position==0){
				view = navigationView;
			}else{
				TextView tv = new TextView(getActivity());
				tv.setText("Item>>>"+position);
				view = tv;
			}
			return view;
		}
		
	}

	private void initData() {
		dataHelper = JWDataHelper.shareDataHelper();
		JMUser user = dataHelper.getUser();
		String url = "/api2/users/userinfo?id="+user.id;
		dataHelper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				// Both result objects are looked up by key; setData runs only when both are
				// present, so a response missing either leaves the header unfilled.
				Set<String> keys = data.keySet();
				for (String key : keys) {
					if("JMStatus".equals(key)){
						statux = (JMStatus) data.get(key);
					}
					if("JMUserDetail".equals(key)){
						userDetail = (JMUserDetail) data.get(key);
					}
				}
				if(statux!=null && userDetail!=null){
					setData();
				}
			}
			@Override
			public void onFail() {
				super.onFail();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// A click while scrolled past the header clears first, letting a later restore honour boo.
		if(firstItem!=0){
    		first=false;
    	}
		switch (v.getId()) {
		case R.id.tv_personal_profile:
			// The tab index (0, 1 or 2) goes along with the current top and firstItem so the next
			// tab can start at the same scroll position.
			factivity.replaceFragment(0, top, firstItem);
			break;
		case R.id.tv_information:
			factivity.replaceFragment(1, top, firstItem);
			break;
		case R.id.tv_file:
			factivity.replaceFragment(2, top, firstItem);
			break;
		default:
			break;
		}
	}
	
	public void setData(){
		String url = userDetail.mobile_cover;
		if(dataHelper != null){
			// The cover image gets no placeholder (0); the avatar below falls back to
			// default_avatar; both are sized to their view's layout size.
			dataHelper.setImageToView(4,url, iv_img, 0,dataHelper.getLayoutSize(iv_img));
		}
		String avatarUrl = userDetail.avatar.avatar_l;
		if(dataHelper != null){
			dataHelper.setImageToView(4,avatarUrl, iv_head_photo, R.drawable.default_avatar,dataHelper.getLayoutSize(iv_head_photo));
		}
		if(tv_name!=null){
			// First and last name are joined with no separator.
			tv_name.setText(userDetail.firstname+userDetail.lastname);
		}
		if(tv_job!=null && tv_maxim!=null){
			tv_maxim.setText(userDetail.desc);
		}
	}
	public void setTop(int top){
		this.top = top;
	}
	public void setFirstItem(int firstItem){
		// boo records whether the previous firstItem was nonzero, so this test must come before
		// the field is overwritten.
		if(this.firstItem!=0){
			boo = true;
		}else{
			boo = false;
		}
		this.firstItem = firstItem;
		firstindex = firstItem;
	}
}
