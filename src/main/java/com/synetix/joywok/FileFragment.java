/*
 * Shows the file tab of a person's home page. A ListView carries a profile header, then a row
 * holding a copy of the tab bar, then placeholder rows. A second tab bar, fixed in the layout,
 * appears once the header scrolls out of view. On creation the code finds its views, starts
 * fetching the signed-in user's details, attaches header and adapter, wires clicks and highlights
 * the file tab. The scroll state it records (top, firstItem), plus values pushed back through
 * setTop and setFirstItem, is handed to PersonHomeActivity.replaceFragment so tab switches keep
 * the scroll position, which onResume reapplies.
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

public class FileFragment extends Fragment implements View.OnClickListener{
    private PersonHomeActivity factivity;
    private View view;
    //ListView
    private ListView personalList;
    //Navigation条目
    private LinearLayout navigation;
    private TextView tv_personal_profile_frame;//navigation底部的个人简介按钮
    private TextView tv_information_frame;//navigation底部的消息按钮
    private TextView tv_file_frame;//navigation底部的文件按钮
    private View navigationView;
    private TextView tv_personal_profile;//普通navigation期的个人简介按钮
    private TextView tv_information;//普通navigation期的消息按钮
    private TextView tv_file;//普通navigation期的文件按钮
    /**
     * Stays true until setListViewPosition has jumped to row 1 once; onClick also clears it when
     * leaving with the header scrolled away.
     */
    private boolean first = true;
    //headView
    private View headView;

    private TextView tv_name;

    private TextView tv_job;

    private TextView tv_maxim;

    private LinearLayout rl_neck;

    private ImageView iv_phone;

    private ImageView iv_info;
    private ImageView iv_video;

    private ImageView iv_follow;
    //判断headView所处的位置
    public int top;
    /**
     * Index of the first visible list row, where 0 is the header; the scroll listener and
     * setFirstItem both overwrite it.
     */
    public int firstItem;
    /**
     * Copy of the last value given to setFirstItem; the scroll listener does not touch it.
     */
    private int firstindex;
    /**
     * True when setFirstItem found a non-zero firstItem already in place; setListViewPosition uses
     * it to skip one jump to row 1.
     */
    private boolean boo;

    private ImageView iv_img;
    private ImageView iv_head_photo;
    private JWDataHelper dataHelper;
    private JMStatus statux;
    private JMUserDetail userDetail;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.base_personal_fragment, container,false);
        // initView must run first, because every later step uses the fields it fills and
        // factivity.
        initView();
        initData();
        setAdapter();
        setListener();
        setStyle();
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        setListViewPosition();
        // Runs after setListViewPosition; a non-zero firstItem means the header was scrolled away,
        // so row 1 (the in-list tab bar) is put at the top again.
        if (firstItem != 0){
            personalList.setSelection(1);
        }
    }

    private void initView(){
        factivity = (PersonHomeActivity)getActivity();
        // Local header; setAdapter swaps in the activity's header instead when it holds one.
        headView = View.inflate(factivity, R.layout.person_home_head, null);
        navigationView = View.inflate(factivity, R.layout.item_navigation, null);
        personalList = (ListView)view.findViewById(R.id.lv_personal_list);
        //Navigation条目
        navigation = (LinearLayout)view.findViewById(R.id.ll_navigation);
        // The fixed bar and the in-list bar use the same view ids, so a single switch in onClick
        // serves both copies.
        tv_personal_profile_frame = (TextView)view.findViewById(R.id.tv_personal_profile);
        tv_information_frame = (TextView)view.findViewById(R.id.tv_information);
        tv_file_frame = (TextView)view.findViewById(R.id.tv_file);
        tv_personal_profile = (TextView)navigationView.findViewById(R.id.tv_personal_profile);
        tv_information = (TextView)navigationView.findViewById(R.id.tv_information);
        tv_file = (TextView)navigationView.findViewById(R.id.tv_file);
        //headView页面
        iv_img = (ImageView)headView.findViewById(R.id.iv_img);
        iv_head_photo = (ImageView)headView.findViewById(R.id.iv_head_photo);
        tv_name = (TextView)headView.findViewById(R.id.tv_name);
        tv_job = (TextView)headView.findViewById(R.id.tv_job);
        tv_maxim = (TextView)headView.findViewById(R.id.tv_maxim);
        rl_neck = (LinearLayout)headView.findViewById(R.id.rl_neck);
        iv_phone = (ImageView)headView.findViewById(R.id.iv_phone);
        iv_info = (ImageView)headView.findViewById(R.id.iv_info);
        iv_video = (ImageView)headView.findViewById(R.id.iv_video);
        iv_follow = (ImageView)headView.findViewById(R.id.iv_follow);

    }

    private void setAdapter(){
        //控制列表头显示
        if (factivity.getHeadView()!= null){
            headView = factivity.getHeadView();
        }
        // The header is added before setAdapter, an order that older platform versions require.
        personalList.addHeaderView(headView);
        personalList.setAdapter(new MyAdapter());
    }

    private void setListener(){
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

    private void setStyle(){
        tv_personal_profile_frame.setTextColor(Color.GRAY);
        tv_information_frame.setTextColor(Color.GRAY);
        tv_file_frame.setTextColor(Color.BLACK);
        tv_personal_profile.setTextColor(Color.GRAY);
        tv_information.setTextColor(Color.GRAY);
        tv_file.setTextColor(Color.BLACK);
        tv_file_frame.setBackgroundResource(R.drawable.blue_underline);
        tv_file.setBackgroundResource(R.drawable.blue_underline);
        // The activity's showNeck flag decides whether the row with the phone, info, video and
        // follow icons is shown.
        if(factivity.showNeck){
            rl_neck.setVisibility(View.VISIBLE);
        }else {
            rl_neck.setVisibility(View.GONE);
        }
    }
    private void setListViewPosition(){
        // Both zero means the list was last at the header, so the saved pixel offset is restored.
        // Otherwise the list jumps to row 1 on the first call, or when boo is false. When boo is
        // true, that one jump is skipped and boo is cleared.
        if (firstindex == 0 && firstItem == 0){
            personalList.setSelectionFromTop(0, top);
        }else if (first || !boo){
            personalList.setSelection(1);
            first = false;
        }else {
            boo = false;
        }
    }
    /**
     * 初始化用户数据
     */
    private void initData() {
        dataHelper = JWDataHelper.shareDataHelper();
        JMUser user = dataHelper.getUser();
        // The request is keyed by the id of the user the data helper holds.
        String url = "/api2/users/userinfo?id="+user.id;
        dataHelper.getJWData(getActivity(), url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                Set<String> keys = data.keySet();
                // Each response key is checked; the status and the user detail arrive as separate
                // entries.
                for (String key : keys) {
                    if("JMStatus".equals(key)){
                        statux = (JMStatus) data.get(key);
                    }
                    if("JMUserDetail".equals(key)){
                        userDetail = (JMUserDetail) data.get(key);
                    }
                }
                // Views are filled only after both objects have arrived, because setData reads
                // userDetail.
                if (statux != null && userDetail != null){
                    setData();
                }

            }

            @Override
            public void onFail() {
                super.onFail();
                System.out.println("失败了！");
            }
        });
    }
    @Override
    public void onClick(View v) {
        // Leaving while scrolled past the header clears first, so a later setListViewPosition on
        // this instance goes by boo.
        if (firstItem != 0){
            first = false;
        }
        switch (v.getId()) {
            case R.id.tv_personal_profile:
                // Tab index 0, 1 or 2 is sent together with the current offset and first row, so
                // the replacing fragment can restore the same scroll position.
                factivity.replaceFragment(0,top,firstItem);
                break;
            case R.id.tv_information:
                factivity.replaceFragment(1,top, firstItem);
                break;
            case R.id.tv_file:
                factivity.replaceFragment(2,top, firstItem);
                break;
            default:
                break;
        }

    }
    public void setData(){
        String  url = userDetail.mobile_cover;
        if(dataHelper != null){
            // Cover image with placeholder 0 and a target size measured from the view; the avatar
            // below uses default_avatar as its placeholder.
            dataHelper.setImageToView(4,
                    url, iv_img,0,
                    dataHelper.getLayoutSize(iv_img));
        }
        String  url1 = userDetail.avatar.avatar_l;
        if(dataHelper != null){
            dataHelper.setImageToView(4,
                    url1, iv_head_photo,R.drawable.default_avatar,
                    dataHelper.getLayoutSize(iv_head_photo));
        }
        if(tv_name != null){
            // First and last name are joined with no separator.
            tv_name.setText(userDetail.firstname + userDetail.lastname);
        }
        if (tv_job != null){
            tv_job.setText("软件工程师");
        }
        if (tv_maxim != null){
            tv_maxim.setText(userDetail.desc);
        }
    }
    //获取位于屏幕Y坐标headView的位置
    public void setTop(int top){
        this.top = top;
    }
    //获取lisView最顶端条目的位置
    public void setFirstItem(int firstItem){
        // boo records whether a non-zero first row was already set. Example: on a fresh fragment,
        // setFirstItem(3) leaves boo false and sets both fields to 3. On resume, first is still
        // true, so the list selects row 1.
        if (this.firstItem != 0){
            boo = true;
        }else {
            boo = false;
        }
        this.firstItem = firstItem;
        this.firstindex = firstItem;
    }
    class MyAdapter extends BaseAdapter{
        @Override
        public int getCount(){
            // Fixed row count: adapter row 0 is the in-list tab bar and rows 1 to 89 are
            // placeholder text.
            return 90;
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
            View view;
            // Adapter position 0 is the row just below the header, because ListView offsets
            // adapter rows by the header. The same navigationView instance is always returned and
            // convertView is never used.
            if (position == 0){
                view = navigationView;
            }else {
                view = new TextView(getActivity());
                ((TextView)view).setText("Item>>>" + position);
            }
            return view;
        }

    }
    class MyOnScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // The header's offset is read only when scrolling starts or stops, so top holds its
            // value at the last state change.
            top = headView.getTop();
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            firstItem = firstVisibleItem;
            // Row 0 is the header, so the fixed bar shows once the header leaves the top;
            // INVISIBLE keeps its layout space while hidden.
            if (firstItem > 0){
                navigation.setVisibility(View.VISIBLE);
            }else {
                navigation.setVisibility(View.INVISIBLE);
            }
        }
    }
}
