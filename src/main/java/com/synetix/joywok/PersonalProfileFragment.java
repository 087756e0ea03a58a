/*
 * Shows a person's profile page inside PersonHomeActivity: a list whose header is a shared head
 * view (cover, avatar, name, action icons) and whose single row holds profile fields. On resume it
 * restores the scroll position given by the activity, requests user info for the activity's uid or
 * the signed-in user, and fills the views once both a status and a detail object have arrived.
 * Scrolling past the header reveals the fragment's own tab bar, and tab taps hand the current
 * header offset and first visible item back to the activity through replaceFragment. When there is
 * no network at creation, a connectivity receiver retries the request when the network returns and
 * no detail has loaded yet.
 */
package com.synetix.joywok;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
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

import com.synetix.joywok.data.JMContact;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMUserDetail;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.ChatActivity;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.VideoChatActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class PersonalProfileFragment extends Fragment implements View.OnClickListener{

	private View view;
	private ListView personalList;

	private View headView;
	private View navigationView;
	private View personal_profile_body_item1;
	private View person_home_body_simple;
	private LinearLayout navigation;
	private TextView tv_personal_profile_frame, tv_information_frame, tv_file_frame;
	private TextView tv_personal_profile, tv_information, tv_file;
	
	private ImageView iv_img,iv_head_photo, iv_phone, iv_info, iv_video, iv_follow;
	private TextView tv_name, tv_job, tv_maxim;
	private TextView tv_workpoints, tv_rank, tv_ranking;
	private TextView tv_sex_value, tv_birthday_value, tv_phone_value, tv_studio_camera_value;
	
	private LinearLayout ll_neck;
	
	/**
	 * Copy of the value given through setFirstItem; unlike firstItem it is not overwritten by
	 * scrolling, so setListViewPosition can tell whether the activity asked for the top of the
	 * list.
	 */
	private int firstindex;
	/**
	 * Set by setFirstItem when firstItem was already nonzero before the new value arrived;
	 * setListViewPosition consumes it once, leaving the list where it is.
	 */
	private boolean boo;
	
	/**
	 * First visible list position, written by the scroll listener; 0 means the header is at least
	 * partly on screen, 1 or more means it has scrolled off.
	 */
	public int firstItem;
	/**
	 * Top edge of the header inside the list, captured on scroll state changes; it goes negative
	 * as the header scrolls up, and it is passed to replaceFragment along with firstItem.
	 */
	public int top;
	
	private PersonHomeActivity factivity;
	private JWDataHelper dataHelper;
	private JMUserDetail userDetail;
	private JMStatus statux;
	private MyBroadcastReceiver mBroadcastReceiver;
	
	
	/**
	 * Whether the viewed user is followed; set when the response has relation.following == 1 and
	 * flipped on each follow tap.
	 */
	private boolean isFollow = false;
	private boolean follow;
	/**
	 * Stays true until the list has been jumped to the body row once or a tab or icon is tapped
	 * while scrolled; setListViewPosition honours boo only after it turns false.
	 */
	private boolean first = true;
	
	/**
	 * Set in onDestroy so that a response landing after the fragment is gone is dropped without
	 * touching its views.
	 */
	private boolean isDestroy = false;
	/**
	 * "-1" marks a missing number; setData replaces it with a non-empty mobile value
	 * (phoneNumber1) or extension value (phoneNumber2), and the phone tap builds its list from
	 * whichever of the two are set.
	 */
	private String phoneNumber1 = "-1";
	private String phoneNumber2 = "-1";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.base_personal_fragment, container, false);
		// With no network at creation, a receiver is registered for connectivity changes so the
		// request can be retried; onDestroy unregisters it.
		if(!NetHelper.checkNetwork(getActivity(), true)){
			 mBroadcastReceiver = new MyBroadcastReceiver();
	         IntentFilter	intentFilter = new IntentFilter();
	         intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	         getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		}
		initView();
		setAdapter();
		// Handing the head view back to the activity lets a later fragment reuse the same header,
		// which initView and setAdapter check for before inflating a new one.
		factivity.setHeadView(headView);
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The position is restored first, and setSelection(1) below keeps the header scrolled off
		// whenever it was off. initData must run before setStyle, because it may clear
		// factivity.showNeck, which setStyle reads to show or hide the neck.
		setListViewPosition();
		if(firstItem != 0){
			personalList.setSelection(1);
		}
		initData();
		setStyle();
	}

	//初始化控件
	private void initView(){
		factivity = (PersonHomeActivity)getActivity();
		
		headView = factivity.getHeadView() != null ? factivity.getHeadView() : View.inflate(factivity, R.layout.person_home_head, null);
		navigationView = View.inflate(factivity, R.layout.item_navigation, null);
		personal_profile_body_item1 = View.inflate(factivity, R.layout.personal_profile_body_item1, null);
		
		personalList = (ListView)view.findViewById(R.id.lv_personal_list);
		navigation = (LinearLayout)view.findViewById(R.id.ll_navigation);
		tv_personal_profile_frame = (TextView)view.findViewById(R.id.tv_personal_profile);
		tv_information_frame = (TextView)view.findViewById(R.id.tv_information);
		tv_file_frame = (TextView)view.findViewById(R.id.tv_file);
		
		// The tab labels exist twice, once in the fragment's own bar (the *_frame fields) and once
		// in a separately inflated navigation item; both sets are styled and wired the same way.
		tv_personal_profile = (TextView)navigationView.findViewById(R.id.tv_personal_profile);
		tv_information = (TextView)navigationView.findViewById(R.id.tv_information);
		tv_file = (TextView)navigationView.findViewById(R.id.tv_file);
		
		iv_img = (ImageView)headView.findViewById(R.id.iv_img);
		iv_head_photo = (ImageView)headView.findViewById(R.id.iv_head_photo);
		tv_name = (TextView)headView.findViewById(R.id.tv_name);
		
		tv_job = (TextView)headView.findViewById(R.id.tv_job);
		tv_maxim = (TextView)headView.findViewById(R.id.tv_maxim);
		
		ll_neck = (LinearLayout)headView.findViewById(R.id.rl_neck);
		iv_phone = (ImageView)headView.findViewById(R.id.iv_phone);
		iv_info = (ImageView)headView.findViewById(R.id.iv_info);
		iv_video = (ImageView)headView.findViewById(R.id.iv_video);
		iv_follow = (ImageView)headView.findViewById(R.id.iv_follow);
		
		
		person_home_body_simple = View.inflate(factivity, R.layout.person_home_body_simple, null);
		//个人资料下面数据
		tv_sex_value = (TextView)person_home_body_simple.findViewById(R.id.tv_sex_value);
		tv_birthday_value = (TextView)person_home_body_simple.findViewById(R.id.tv_birthday_value);
		tv_phone_value = (TextView)person_home_body_simple.findViewById(R.id.tv_phone_value);
		tv_studio_camera_value = (TextView)person_home_body_simple.findViewById(R.id.tv_studio_camera_value);
		//三个积分
		tv_workpoints = (TextView)personal_profile_body_item1.findViewById(R.id.tv_workpoints);
		tv_rank = (TextView)personal_profile_body_item1.findViewById(R.id.tv_rank);
		tv_ranking = (TextView)personal_profile_body_item1.findViewById(R.id.tv_ranking);
	}
	
	//设置listview适配器
	private void setAdapter(){
			// The activity's head view, when one exists, is used instead of a new one, so it
			// keeps the data bound to it earlier; the field references from initView point into
			// that same view.
			if(factivity.getHeadView() != null){
				headView = factivity.getHeadView();
			}
			// The header is added before the adapter is set, so list position 0 is the header and
			// position 1 is the single body row; setSelection(1) elsewhere relies on this layout.
			personalList.addHeaderView(headView);
			personalList.setAdapter(new MyAdapter());			
	}
	
	//设置监听器
	private void setListener(){
		// Runs only from setData, after a response has arrived, and only if the network check
		// passes; otherwise the tabs, icons and scroll listener stay unwired.
		if(NetHelper.checkNetwork(getActivity(), false)){
			personalList.setOnScrollListener(new MyOnScrollListener());
			tv_personal_profile_frame.setOnClickListener(this);
			tv_information_frame.setOnClickListener(this);
			tv_file_frame.setOnClickListener(this);
			
			tv_personal_profile.setOnClickListener(this);
			tv_information.setOnClickListener(this);
			tv_file.setOnClickListener(this);
			iv_phone.setOnClickListener(this);
			iv_info.setOnClickListener(this);
			iv_video.setOnClickListener(this);
			iv_follow.setOnClickListener(this);
		}
	}

	//设置样式
	private void setStyle(){
		tv_personal_profile_frame.setTextColor(Color.BLACK);
		tv_information_frame.setTextColor(Color.GRAY);
		tv_file_frame.setTextColor(Color.GRAY);
		
		tv_personal_profile.setTextColor(Color.BLACK);
		tv_information.setTextColor(Color.GRAY);
		tv_file.setTextColor(Color.GRAY);
		
		// This fragment is the profile tab, so only its labels are black and underlined while the
		// other two stay gray.
		tv_personal_profile_frame.setBackgroundResource(R.drawable.blue_underline);
		tv_personal_profile.setBackgroundResource(R.drawable.blue_underline);
		
		if(factivity.showNeck){  //有子控件脖子  true--有脖子
			ll_neck.setVisibility(View.VISIBLE);
		}else{
			ll_neck.setVisibility(View.GONE); //没有脖子
		}
	}
	

	//个人资料列表的适配器
	class MyAdapter extends BaseAdapter {
		
		@Override
		public int getCount() {
			// Exactly one row, the profile body view, which is returned again on every call, so
			// convertView is ignored; header views are not counted here.
			return 1;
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
			if(position == 0){
				view = person_home_body_simple;
			}else{
				TextView textView = new TextView(getActivity());
				view = textView;
				textView.setText("Item>>>"+position);
			}
			return view;
		}
	}

	
	class MyOnScrollListener implements AbsListView.OnScrollListener{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// The header offset is recorded whenever scrolling starts or stops;
			// setListViewPosition later feeds it to setSelectionFromTop, and tab taps pass it to
			// replaceFragment.
			top = headView.getTop();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			firstItem = firstVisibleItem;
			
			// Position 0 is the header, so any later first item means it has scrolled away and the
			// fragment's tab bar is shown; while the header is visible the bar is INVISIBLE and
			// keeps its space.
			if(firstItem > 0){
				navigation.setVisibility(View.VISIBLE);
			}else{
				navigation.setVisibility(View.INVISIBLE);
			}
			
		}
		
	}

	
	/**
	 * Example: a fresh fragment given setFirstItem(0) with top = -40 takes the first branch and
	 * places the header 40 pixels above the list top; given setFirstItem(1) it takes the last
	 * branch, selects the body row and clears first. The middle branch applies only once first is
	 * false and boo is set, and it leaves the list alone a single time.
	 */
	private void setListViewPosition() {
			
			if(firstindex == 0 && firstItem == 0){
				personalList.setSelectionFromTop(0, top);
			}else if(!first && boo){
				boo = false;
			}else{
				personalList.setSelection(1);
				first = false;
			}
		
	}
	
	//获取数据
	private void initData(){
		dataHelper = JWDataHelper.shareDataHelper();
	
		JMUser user = dataHelper.getUser();
		String url;
		// A non-empty uid from the activity selects that user; when it equals the signed-in user's
		// id, or when no uid is given, the signed-in user's own info is requested and the neck is
		// hidden.
		if(null != factivity.uid && !factivity.uid.equals("") ){
			if(factivity.uid.equals(user.id)){
				factivity.showNeck = false;
			}
			url = "/api2/users/userinfo?id="+factivity.uid;
		}else{
			url = "/api2/users/userinfo?id="+user.id;
			factivity.showNeck = false;
		}
		
		dataHelper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccessJson(Hashtable<String, Object> data) {
				super.onSuccessJson(data);
				if(isDestroy){
					return;
				}
				
				// The response carries typed objects under class-name keys; both are kept in
				// fields, and setData runs only when both are non-null, so a response missing
				// either one leaves the views unfilled.
				Set<String> keys=data.keySet();
				for(String key:keys){
					if("JMStatus".equals(key)){
						statux = (JMStatus) data.get(key);
					}
					
					if("JMUserDetail".equals(key)){
						userDetail = (JMUserDetail)data.get(key);
						if(userDetail != null 
								&& userDetail.relation != null 
								&& userDetail.relation.following == 1){
							isFollow = true;
							iv_follow.setImageResource(R.drawable.unfollow);
						}
					}
				}
				if(statux!=null && userDetail != null){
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
		// Tapping while the header is scrolled off clears first, so setListViewPosition can honour
		// boo on a later resume.
		if(firstItem != 0){
			first = false;
		}
		switch (v.getId()) {
		case R.id.tv_personal_profile:  //个人资料
			// The tab index (0 profile, 1 information, 2 file) goes to the activity's
			// replaceFragment together with the current header offset and first visible item.
			factivity.replaceFragment(0,top,firstItem);
			break;
		case R.id.tv_information:	//信息
			factivity.replaceFragment(1,top,firstItem);
			break;
		case R.id.tv_file:  //文件
			factivity.replaceFragment(2,top,firstItem);
			break;
		case R.id.iv_phone:  //电话
			if(userDetail != null){
			    
			    boolean iscall = true;
				// The free-call entry always comes first. Example: mobile set and extension "-1"
				// gives [free call, mobile] with iscall true; both "-1" gives [free call, no-phone
				// text] with iscall false.
				List<String> list = new ArrayList<String>();
				String str = getResources().getString(R.string.contact_voice_freecall);
                list.add(str);
			    if(!phoneNumber1.equals("-1") && !phoneNumber2.equals("-1")){
			        list.add(phoneNumber1);
                    list.add(phoneNumber2);
			    } else if(!phoneNumber1.equals("-1") && phoneNumber2.equals("-1")){
			        list.add(phoneNumber1);
			    } else if(phoneNumber1.equals("-1") && !phoneNumber2.equals("-1")){
                    list.add(phoneNumber2);
			    } else if(phoneNumber1.equals("-1") && phoneNumber2.equals("-1")){
                    list.add(getResources().getString(R.string.no_phone));
                    iscall = false;
			    }
                factivity.callPhone(list, iscall);
			}
			break;
			
		case R.id.iv_info: //信息
			if(userDetail != null){
				ChatActivity.chatWithUser(getActivity(), userDetail);
			}
			break;
		case R.id.iv_video: // 视频
		    if(NetHelper.checkNetwork(getActivity(), true)){
                Intent videoIntent = new Intent(getActivity(), VideoChatActivity.class);
                // The room name is the chat JID that JWChatTool derives from the viewed user's id.
                videoIntent.putExtra("org.appspot.apprtc.ROOMNAME", JWChatTool.getJIDFromUID(userDetail.id));
                videoIntent.putExtra("org.appspot.apprtc.CALLIN", false);
                startActivity(videoIntent);
		    }
			break;
		case R.id.iv_follow:  //加关注
		    if(NetHelper.checkNetwork(getActivity(), true)){
                if(userDetail != null){
                    // The state flips before the request is sent, and the icon follows the new
                    // state: unfollow when now following, bbfollow otherwise.
                    isFollow = (isFollow)?false:true;
                    if(isFollow){
                        iv_follow.setImageResource(R.drawable.unfollow);
                    }else{
                        iv_follow.setImageResource(R.drawable.bbfollow);
                    }
                    factivity.followWithInterest(isFollow, factivity.uid);
                }
		    }
			break;
			
		default:
			break;
		}
	}
	
	public void setData(){
		// Listeners are wired here rather than in onCreateView, so taps reach onClick only after
		// userDetail is set.
		setListener();
		
		String url = userDetail.mobile_cover;
		if(dataHelper != null){
			// The cover is loaded with type 4 and no placeholder (0), and the avatar with type 2
			// and the default avatar; both are sized to the view's layout size.
			dataHelper.setImageToView(4, url, iv_img, 0, dataHelper.getLayoutSize(iv_img));
		}
		
		String url1 = userDetail.avatar.avatar_l;
		if(dataHelper != null){
			dataHelper.setImageToView(2, url1, iv_head_photo, R.drawable.default_avatar, dataHelper.getLayoutSize(iv_head_photo));
		}
		
		if(tv_name != null){
			tv_name.setText(userDetail.name);		
		}
		
		
		// The motto is written from desc only when the job view also exists; tv_job itself is not
		// set here.
		if(tv_job != null && tv_maxim != null){  
			tv_maxim.setText(userDetail.desc);
		}
		
		tv_workpoints.setText("99999");
		tv_rank.setText("资深丐");
		tv_ranking.setText("111位");
		
		tv_sex_value = (TextView)person_home_body_simple.findViewById(R.id.tv_sex_value);
		tv_birthday_value = (TextView)person_home_body_simple.findViewById(R.id.tv_birthday_value);
		tv_phone_value = (TextView)person_home_body_simple.findViewById(R.id.tv_phone_value);
		tv_studio_camera_value = (TextView)person_home_body_simple.findViewById(R.id.tv_studio_camera_value);

		// Gender and birthday overwrite the layout's placeholder text and turn black only when
		// non-empty; otherwise the placeholder and its colour stay as they are.
		if(userDetail.gender != null && ! userDetail.gender.isEmpty()){
			tv_sex_value.setText(userDetail.gender);
			tv_sex_value.setTextColor(Color.BLACK);
		}
		
		if(userDetail.birth != null && ! userDetail.birth.isEmpty()){
			tv_birthday_value.setText(userDetail.birth);
			tv_birthday_value.setTextColor(Color.BLACK);
		}
		
		tv_name.setText(userDetail.name);

		
		JMContact[] contact = userDetail.contact;
		if(null != contact){
			// Entries titled mobile fill the phone row and phoneNumber1, and entries titled ext
			// fill the extension row and phoneNumber2. An empty value changes neither, and when a
			// title repeats, the last non-empty value wins.
			for(int i=0;i<contact.length;i++){
				if("mobile".equals(contact[i].tit)){
				    if(tv_phone_value != null){
	                    if(contact[i].val != null && !contact[i].val.isEmpty()){
	                        tv_phone_value.setText(contact[i].val);
	                        tv_phone_value.setTextColor(Color.BLACK);
	                    }
	                }
				    if(contact[i].val != null && !contact[i].val.isEmpty()){
				        phoneNumber1 = contact[i].val;
				    }
		        }
				if("ext".equals(contact[i].tit)){
				    if(tv_studio_camera_value != null){
	                    if(contact[i].val != null && !contact[i].val.isEmpty()){  
	                        tv_studio_camera_value.setText(contact[i].val);
	                        tv_studio_camera_value.setTextColor(Color.BLACK);
	                    }
	                }
				    if(contact[i].val != null && !contact[i].val.isEmpty()){
				        phoneNumber2 = contact[i].val;
				    }
				}
			}			
		}
	}
	
	
	class MyBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A retry happens only when the network is back and no detail has loaded; each such
			// broadcast while detail is still null starts another request.
			if(NetHelper.hasNetwork(context)){
				if(userDetail == null){
					
					initData();
					
				}
			}
			
		}
		
	}
	
	public void setTop(int top){
		this.top = top;
	}
	/**
	 * boo records whether firstItem was already nonzero before this call, and firstindex keeps the
	 * new value for setListViewPosition.
	 */
	public void setFirstItem(int firstItem){
		if(this.firstItem != 0){
			boo = true;
		}else{
			boo = false;
		}
		this.firstItem = firstItem;
		this.firstindex = firstItem;
	}
	/**
	 * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 3dp at density
	 * 1.5 gives 4.5 + 0.5 = 5.0, so 5.
	 */
	public  int dip2px(float dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	@Override
	public void onDestroy() {
		
		// The receiver is unregistered only if onCreateView registered it; isDestroy then makes
		// any pending response a no-op.
		if(mBroadcastReceiver != null){
			getActivity().unregisterReceiver(mBroadcastReceiver);
		}
		isDestroy = true;
		super.onDestroy();
	}
}
