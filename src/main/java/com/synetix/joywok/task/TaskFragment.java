/*
 * Shows one paged list of tasks in a pull-to-refresh ListView, picking which list of the server
 * response to show from the integer type passed to newInstance. onCreate adds a status filter to
 * the request path for that type, and onCreateView wires up the list, its tap and long-press
 * menus, and starts loadData(0), which shows cached JSON first and then asks the server for fresh
 * data. Responses are parsed into mTasks by udpateAdapter or udpateAdapterForNextPage, the adapter
 * reads the current list through getAbc, and reaching the last row in getView loads the next page.
 * Every load shares the mLoading flag and the requestNumber counter, which hold back overlapping
 * requests and drop superseded responses; task actions from the long-press menu call back into
 * loadData(1) to refresh.
 */
package com.synetix.joywok.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.data.JMRec;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMTasks;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMabc;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.AsyncHttpUtil;
import com.synetix.joywok.http.HttpCache;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.http.MyJsonHttpResponseHandler;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.RoundProgressBar;

import cz.msebera.android.httpclient.Header;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the list type; onCreate reads it back, so both
     * sides must use this same key.
     */
    public static final String APPROVAL_TYPE = "ApprovalFragmentType";

    /**
     * List type read from the arguments: 0, 1 and 2 add status filters 1, 2 and 3 to the request
     * and select lists a, b and c; 5 adds no filter and merges all three lists into a.
     */
    private int arvType;
     /**
      * Relative request path. onCreate appends the status filter once, and the result also serves
      * as the cache key after getDomainUrl; for example, type 1 gives "...&flag=0&status=2". Page
      * numbers go only on the local url in loadData, never on this field.
      */
     public String mAppURL = "/api2/task/lists?pagesize=20&flag=0";

    private View rootView;
    private SwipeRefreshLayout mSwipeLayout;
    private ListView listView;
    /**
     * True from the start of loadData until one of the request's success or failure callbacks
     * runs; it blocks duplicate loads and tells handler whether to show the spinner.
     */
    private boolean mLoading = false;
    private boolean mEndOfList = false;

    /**
     * Parsed response; null until the first cached or network response is parsed, so the adapter
     * and onCreate-time code check it before calling getAbc.
     */
    private JMTasks mTasks;
    /**
     * One shared helper for long-press actions; its mTask is reassigned on every long press before
     * the menu is built.
     */
    private TaskOperating mTaskOperating;
    private AsyncHttpUtil mAhUtil = new AsyncHttpUtil(30);
    private JWDataHelper helper = JWDataHelper.shareDataHelper();


    /**
     * 待办item点击操作回调
     */
    TaskOperating.TaskStatusChange mChangeRefresh = new TaskOperating.TaskStatusChange() {
        @Override
        public void callBack() {
            loadData(1);
        }
    };



    /**
     * The type goes into the arguments Bundle, so it survives the fragment being recreated by the
     * system.
     */
    public static TaskFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putSerializable(APPROVAL_TYPE, type);
        TaskFragment fragment = new TaskFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast back to int works because putSerializable autoboxed the int to an Integer. A
        // fragment built without newInstance has no arguments, and this line then throws.
        arvType = (int) getArguments().getSerializable(APPROVAL_TYPE);

        // Type 5 keeps the unfiltered path. Any other unlisted type also keeps it, and getAbc
        // returns null for such a type.
        if(arvType == 0){
            mAppURL += "&status=1";
        }else if(arvType == 1){
            mAppURL += "&status=2";
        }else if(arvType == 2){
            mAppURL += "&status=3";
        }else if(arvType == 5){
        }
        mTaskOperating = new TaskOperating(getActivity(),null);

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_approval, container, false);
        // init has an empty body and runs before any views are looked up.
        init();

        mSwipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        listView = (ListView) rootView.findViewById(R.id.listView);
        // The adapter is attached before any data exists; getCount returns 0 while mTasks is null,
        // so the list starts empty.
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list that getCount measures, so taps line up with
                // the rows shown.
                JMTask task = getAbc().objects.get(position);
                if(task.del_flag != 1){//未被删除的任务
                    Intent intent = new Intent(getActivity(), TaskDetailActivity.class);
                    intent.putExtra("JMTask", task);
                    // The result is delivered to the activity's onActivityResult, not to this
                    // fragment's.
                    getActivity().startActivityForResult(intent,999);
                    getActivity().overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final JMTask task = getAbc().objects.get(position);
                if(task.del_flag != 1) {//未被删除的任务
                    // Each long press points the shared helper at this task, then asks it for the
                    // allowed actions. The entries are string resource ids, used both as menu
                    // labels and as switch keys.
                    mTaskOperating.mTask = task;
                    mTaskOperating.checkPower();
                    final List<Integer> list = mTaskOperating.getMList();
                    // The labels array runs parallel to list, so the which index passed to onClick
                    // maps back to the same resource id.
                    String[] mMoreItem = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        mMoreItem[i] = getResources().getString(list.get(i));
                    }
                    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(getActivity());
                    builder.setItems(mMoreItem, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            int id = list.get(which);

                            // An id not listed here falls to default and does nothing.
                            switch (id){
                                case R.string.task_detail_action_more_unfinished_home:
                                    mTaskOperating.unfinishedHome(mChangeRefresh);
                                    break;
                                case R.string.task_detail_action_more_follow:
                                    mTaskOperating.follow();
                                    break;
                                case R.string.task_detail_action_more_unsubscribe:
                                    mTaskOperating.unsubscribe();
                                    break;
                                case R.string.task_detail_action_more_delete:
                                    mTaskOperating.deleteTask(mChangeRefresh);
                                    break;
                                case R.string.task_detail_action_cancel_confirm_complete:
                                    mTaskOperating.confirmCompletion(mChangeRefresh,false);
                                    break;
                                case R.string.task_detail_action_complete:
                                    mTaskOperating.complete(mChangeRefresh);
                                    break;
                                case R.string.task_detail_action_more_confirm_completion:
                                    mTaskOperating.confirmCompletion(mChangeRefresh,true);
                                    break;
                                case R.string.task_detail_action_cancel_complete:
                                    mTaskOperating.cancelComplete(mChangeRefresh);
                                    break;
                                case R.string.task_detail_action_more_restart_task:
                                    mTaskOperating.restartTask(mChangeRefresh);
                                    break;
                                case R.string.task_detail_action_more_pause_task:
                                    mTaskOperating.pauseTask(mChangeRefresh);
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
                // Returning true consumes the long press even for a deleted task, so no tap event
                // follows it.
                return true;
            }
        });

        // With no network, neither the cache read nor the request runs. The delayed message shows
        // the spinner after 500 ms only if loading is still in progress, so quick loads do not
        // flash it.
        if (NetHelper.checkNetwork(getActivity(),true)){
            handler.sendEmptyMessageDelayed(0, 500);
            loadData(0);
        }
        return rootView;
    }


    /**
     * 通过类型获取相应的列表
     * @return JMabc
     */
    public JMabc getAbc(){
        // Returns null before the first parse or for a type other than 0, 1, 2 or 5. For type 5 it
        // returns a, which udpateAdapter has already filled with the objects of b and c as well.
        JMabc mabc = null;

        if(mTasks != null){
            if(arvType == 0){
                mabc = mTasks.a;
            }else if(arvType == 1){
                mabc = mTasks.b;
            }else if(arvType == 2){
                mabc = mTasks.c;
            }else if(arvType == 5){
                mabc = mTasks.a;//所有任务相抄送我的
            }
        }

        return mabc;
    }

    /**
     * 判断是否加载下一页
     * @return
     */
    public boolean isLoadNextPage(){

        // (pageno+1)*pagesize >= num marks the last page. Example: pageno 1, pagesize 20 and num
        // 45 give 40 < 45, so another page exists; with num 40 there is none. For type 5, loading
        // goes on while any of the three lists has more.
        boolean flag = true;
        if(arvType == 5){
            // Called only from getView, which runs only when getCount is positive, so mTasks is
            // set here.
            if ((mTasks.a.rec.pageno + 1) * mTasks.a.rec.pagesize >= mTasks.a.rec.num &&
                    (mTasks.b.rec.pageno + 1) * mTasks.b.rec.pagesize >= mTasks.b.rec.num &&
                    (mTasks.c.rec.pageno + 1) * mTasks.c.rec.pagesize >= mTasks.c.rec.num) {
                flag = false;
            }
        }else if (getAbc() != null) {
            JMRec rec = getAbc().rec;
            if ((rec.pageno + 1) * rec.pagesize >= rec.num) {
                flag = false;
            }
        } else {
            // With no current list there is nothing to page through.
            flag = false;
        }

        return flag;
    }

    /**
     * 加载数据
     * loadType：loadtype 0 加载缓存后下载最新数据   1 加载最新数据 第一页  2 加载下一个分页数据
     * 加载下一页，在Adapter 的getView里面。
     */

    public void loadData(final int type) {
        // For type 5 the mLoading guard is skipped except for next-page loads, so overlapping
        // refresh requests can be issued; only the ticket check in onSuccess keeps the newest result.
        if(arvType != 5 || type == 2){
            // An empty path or an in-flight load ends the call without touching state.
            if (mAppURL.equalsIgnoreCase("") || mLoading) {
                return;
            }
        }
        // Set before the cache read and the request, so a nested call from the adapter during the
        // cache update is blocked by the guard.
        mLoading = true;

        switch (type) {
            // Type 0 clears the shown rows, switches to the second empty view and shows cached
            // data, then goes on to the network request below like the other types.
            case 0://加载本地数据
                if(mTasks !=null){
                    listView.setEmptyView(rootView.findViewById(R.id.emptyview2));
                    // Clearing the current list makes the adapter show zero rows until cache or
                    // network data replaces mTasks.
                    getAbc().objects.clear();
                    mAdapter.notifyDataSetChanged();//刚进入时不显示无数据,也是显示的缓存数据
                }

                //check cache when only the first page.
                String domainURL = helper.getDomainUrl(mAppURL);
                // The cache key comes from mAppURL, which has no pageno, so only first-page
                // responses are stored or read. Type 5 responses are never written, though they
                // are still looked up here.
                byte[] data = HttpCache.shareHttpCache(null).getDataFromCache(domainURL);
                if ( data != null) {
                    String json =  new String(data);
                    // The String overload marks the data as cached, so getView sets progress rings
                    // directly and plays no animation.
                    udpateAdapter(json);
                }
                break;
            case 2://加载下一页
                // Only next-page loads show the spinner at once; first loads rely on the delayed
                // handler message.
                mSwipeLayout.setRefreshing(true);
                break;
            default:
                //nothing
                break;
        }
        // Types 0 and 1 request the path without a page number, which fetches the first page.
        String url = helper.getFullUrl(mAppURL);
        if (type == 2) {
            JMabc abc = getAbc();
            // The page after the stored rec's page number is requested; the stored rec is replaced
            // only when that page arrives, so the next page asked for is the one after the last page received.
            url += "&pageno="+ (abc.rec.pageno + 1);
        }
        Lg.i(url);

        // Each call takes a new ticket, and its callback keeps the result only if no later call
        // has taken another.
        requestNumber++;
        final int copyNumber = requestNumber;
        mAhUtil.get(getContext(), url,new MyJsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Loading is cleared and the spinner stopped before the ticket check, so a stale
                // response also ends the loading state.
                mLoading =  false;
                mSwipeLayout.setRefreshing(false);

                if(copyNumber != requestNumber){//丢弃此请求结果
                    return;
                }

                try {
                    // A next page is appended to the current list; any other type replaces mTasks
                    // entirely.
                    if (type == 2) {
                        udpateAdapterForNextPage(response);
                    }else{//首次加载或刷新
                        if(arvType != 5){
                            String domainURL = helper.getDomainUrl(mAppURL);
                            // The whole response body is cached, and udpateAdapter(String) parses
                            // it again on the next type 0 load.
                            HttpCache.shareHttpCache(null).addDataToCache(domainURL,response.toString().getBytes());
                        }
                        udpateAdapter(response, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // After a successful response the regular empty view replaces the one set during
                // the type 0 reload.
                listView.setEmptyView(rootView.findViewById(R.id.emptyview));

            }


            // Each onFailure overload only resets the loading flag and the spinner; the list keeps
            // its current rows and no retry is made.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                mLoading = false;
                mSwipeLayout.setRefreshing(false);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mLoading = false;
                mSwipeLayout.setRefreshing(false);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                mLoading = false;
                mSwipeLayout.setRefreshing(false);
            }
        });


    }

    /**
     * Reloads from cache, then from the network, and shows the spinner at once instead of waiting
     * for the handler delay.
     */
    public void clearAddRefresh(){
        loadData(0);
        mSwipeLayout.setRefreshing(true);
    }


    /**
     * Rows come straight from getAbc().objects by position; the click listeners index that list
     * themselves rather than using getItem.
     */
    BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            if (mTasks == null) return 0;
            // The count is stored so that getView can recognise the last row and start the next
            // page.
            dataCount = getAbc().objects.size();
            return dataCount;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // New rows are inflated once and their child views kept in a ViewHolder tag; recycled
            // rows reuse that holder.
            if (convertView == null) {
                convertView = View.inflate(getActivity(), R.layout.item_task, null);

                holder = new ViewHolder();
                holder.mRoundProgressBar1 = (RoundProgressBar) convertView.findViewById(R.id.roundProgressBar1);
                // Default ring colours; the status checks below override the progress colour, and
                // a status matching none of them keeps the colour last set on this recycled view.
                holder.mRoundProgressBar1.setCricleColor(0xffd1d1d1);
                holder.mRoundProgressBar1.setCricleProgressColor(0xffff0000);
                holder.mTaskName = (TextView) convertView.findViewById(R.id.task_name);
                holder.mTaskDescription = (TextView) convertView.findViewById(R.id.description);
                holder.mTaskItems = (TextView) convertView.findViewById(R.id.task_items);
                holder.mTaskStopTime = (TextView) convertView.findViewById(R.id.task_stop_time);
                holder.mTime = (TextView) convertView.findViewById(R.id.time);

                holder.mHeadOne_1 = (ImageView) convertView.findViewById(R.id.iv_head_one_1);
                holder.mHeadTwo_1 = (ImageView) convertView.findViewById(R.id.iv_head_two_1);
                holder.mHeadTwo_2 = (ImageView) convertView.findViewById(R.id.iv_head_two_2);

                holder.mHeadThree_1 = (ImageView) convertView.findViewById(R.id.iv_head_three_1);
                holder.mHeadThree_2 = (ImageView) convertView.findViewById(R.id.iv_head_three_2);
                holder.mHeadThree_3 = (ImageView) convertView.findViewById(R.id.iv_head_three_3);

                holder.mHeadFour_1 = (ImageView) convertView.findViewById(R.id.iv_head_four_1);
                holder.mHeadFour_2 = (ImageView) convertView.findViewById(R.id.iv_head_four_2);
                holder.mHeadFour_3 = (ImageView) convertView.findViewById(R.id.iv_head_four_3);
                holder.mHeadFour_4 = (ImageView) convertView.findViewById(R.id.iv_head_four_4);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The row position is tagged on the ring so the animation thread can stop once the
            // view is recycled for another row.
            holder.mRoundProgressBar1.setTag(position);
            if(mTasks != null){
                final JMTask task = getAbc().objects.get(position);

                /**
                 * 根据任务状态设置进度条颜色
                 */
                if (    "jw_task_ing".equals(task.status)||
                        "jw_task_confirm".equals(task.status)) {//进行中 待验收
                    holder.mRoundProgressBar1.setCricleProgressColor(0xff269220);
                } else if ("jw_task_overdue".equals(task.status)||
                        "jw_task_overcom".equals(task.status)) {//逾期 逾期完成
                    holder.mRoundProgressBar1.setCricleProgressColor(0xffeb3b00);
                } else if("jw_task_complete".equals(task.status)){//完成
                    holder.mRoundProgressBar1.setCricleProgressColor(0xff3e71dc);
                }else if("jw_task_unaccept".equals(task.status)||
                        "jw_task_pause".equals(task.status)){//未接受 暂停
                    holder.mRoundProgressBar1.setCricleProgressColor(0xff999999);
                }

                /**
                 * 先全部隐藏头像，根据接受人数展示不同头像
                 */
                holder.mHeadOne_1.setVisibility(View.GONE);

                holder.mHeadTwo_1.setVisibility(View.GONE);
                holder.mHeadTwo_2.setVisibility(View.GONE);

                holder.mHeadThree_1.setVisibility(View.GONE);
                holder.mHeadThree_2.setVisibility(View.GONE);
                holder.mHeadThree_3.setVisibility(View.GONE);

                holder.mHeadFour_1.setVisibility(View.GONE);
                holder.mHeadFour_2.setVisibility(View.GONE);
                holder.mHeadFour_3.setVisibility(View.GONE);
                holder.mHeadFour_4.setVisibility(View.GONE);

                // A task without accepters keeps every avatar hidden; its other fields are still
                // filled in below.
                if(task == null){
                    return convertView;
                }
                // The number of accepters picks which avatar group appears: one, two or three show
                // that many, and four or more show only the first four.
                if (task.accepts == null) {
                    // no avatars to show
                } else if (task.accepts.length == 1) {
                    holder.mHeadOne_1.setVisibility(View.VISIBLE);
                    String logo = task.accepts[0].avatar.avatar_l;
                    helper.setImageToView(4, logo, holder.mHeadOne_1, R.drawable.default_avatar);

                } else if (task.accepts.length == 2) {
                    holder.mHeadTwo_1.setVisibility(View.VISIBLE);
                    holder.mHeadTwo_2.setVisibility(View.VISIBLE);

                    String logo0 = task.accepts[0].avatar.avatar_l;
                    helper.setImageToView(4, logo0, holder.mHeadTwo_1, R.drawable.default_avatar);
                    String logo1 = task.accepts[1].avatar.avatar_l;
                    helper.setImageToView(4,logo1, holder.mHeadTwo_2, R.drawable.default_avatar);
                } else if (task.accepts.length == 3) {
                    holder.mHeadThree_1.setVisibility(View.VISIBLE);
                    holder.mHeadThree_2.setVisibility(View.VISIBLE);
                    holder.mHeadThree_3.setVisibility(View.VISIBLE);
                    String logo0 = task.accepts[0].avatar.avatar_l;
                    helper.setImageToView(4, logo0, holder.mHeadThree_1, R.drawable.default_avatar);
                    String logo1 = task.accepts[1].avatar.avatar_l;
                    helper.setImageToView(4,logo1, holder.mHeadThree_2, R.drawable.default_avatar);
                    String logo2 = task.accepts[2].avatar.avatar_l;
                    helper.setImageToView(4,logo2, holder.mHeadThree_3, R.drawable.default_avatar);
                } else if (task.accepts.length >= 4) {
                    holder.mHeadFour_1.setVisibility(View.VISIBLE);
                    holder.mHeadFour_2.setVisibility(View.VISIBLE);
                    holder.mHeadFour_3.setVisibility(View.VISIBLE);
                    holder.mHeadFour_4.setVisibility(View.VISIBLE);
                    String logo0 = task.accepts[0].avatar.avatar_l;
                    helper.setImageToView(4, logo0, holder.mHeadFour_1, R.drawable.default_avatar);
                    String logo1 = task.accepts[1].avatar.avatar_l;
                    helper.setImageToView(4,logo1, holder.mHeadFour_2, R.drawable.default_avatar);
                    String logo2 = task.accepts[2].avatar.avatar_l;
                    helper.setImageToView(4,logo2, holder.mHeadFour_3, R.drawable.default_avatar);
                    String logo3 = task.accepts[3].avatar.avatar_l;
                    helper.setImageToView(4, logo3, holder.mHeadFour_4, R.drawable.default_avatar);
                }

                holder.mTaskName.setText(task.name);

                // Builds the creator name, the localised phrase, then each accepter name followed
                // by "、"; deleteCharAt removes the last character. Example: two accepters give
                // "Ann <phrase> Bob、Cy". With none, it removes the space after the phrase.
                StringBuilder sb = new StringBuilder(task.creator.name);
                String ss = getResources().getString(R.string.task_creator_assigned_to_msg);
                sb.append(" "+ss+" ");
                for(JMUser u : task.accepts != null ? task.accepts : new JMUser[0]){
                    sb.append(u.name+"、");
                }
                sb = sb.deleteCharAt(sb.length()-1);
                holder.mTaskDescription.setText(sb.toString());

                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar   =   Calendar.getInstance();
                // The timestamps are in seconds; multiplying by the long 1000L avoids int
                // overflow, since 1,000,000,000 s is 10^12 ms, well past the int limit.
                calendar.setTimeInMillis(task.plan_complete_at*1000L);
                String ymd = formatter.format(calendar.getTime());
                holder.mTaskStopTime.setText(ymd);

                // created_at is also in seconds and is turned into a relative time, with the
                // pattern passed for the date form.
                String a1 = helper.toTimeAgo(task.created_at*1000L,"yyyy-MM-dd");

                holder.mTime.setText(a1);

                // Shows completed over total to-dos, for example "3/5".
                holder.mTaskItems.setText(task.todos_complete_num+"/"+task.todos_num);

                // Progress is a string parsed to an int and used only for types 0 and 1. Type 2
                // rows always show 100, and type 5 rows set no progress here.
                if((task.progress != null && (arvType == 0 ||arvType == 1))){
                    final int progress = Integer.parseInt(task.progress);
                    // The animation plays once per task object, only for network data and non-zero
                    // progress; isShowAnim is set on the task, so rebinding the same task sets the
                    // value directly.
                    if(!task.isShowAnim && progress != 0 && !getAbc().isCache){//非缓存数据首次显示时播放进度动画，否则直接设置进度
                        task.isShowAnim = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                int i = 0;
                                // Steps the ring from 1 up to progress, one step every 20 ms, so
                                // 60 takes about 1.2 s. It stops early if the ring's tag no longer
                                // matches this position.
                                while (i < progress ) {
                                    i++;
                                    int x = (int) holder.mRoundProgressBar1.getTag();
                                    if(x != position){
                                        return;
                                    }
                                    holder.mRoundProgressBar1.setProgress(i);
                                    try {
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }).start();
                    }else{
                        holder.mRoundProgressBar1.setProgress(progress);
                    }

                }
                else if(arvType == 2){//我完成的任务，为100%
                    holder.mRoundProgressBar1.setProgress(100);
                }


            }
            // Binding the last row while more pages exist requests the next page; loadData's
            // mLoading guard applies to type 2 for every list type, so repeated binds send only
            // one request at a time.
            if (position == dataCount - 1 && isLoadNextPage()) {
                loadData(2);
            }
            return convertView;

        }
    };
    /**
     * Receives the delayed message sent from onCreateView and turns the spinner on only if the
     * load is still running.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mLoading) {
                mSwipeLayout.setRefreshing(true);
            }
        }
    };


    /**
     * Ticket counter for loadData; only a response whose copied ticket still equals this value is
     * applied.
     */
    private int requestNumber = 0;
    /**
     * Parses cached JSON and applies it with isCache true; malformed JSON is printed and leaves
     * mTasks as it was.
     */
    public void udpateAdapter(String json) {
        try {
            JSONObject _j = new JSONObject(json);
            udpateAdapter(_j,true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void udpateAdapter(JSONObject response, boolean isCache) {
        String taskJson = "";
        try {
            // A response without a JMTasks object returns early and leaves mTasks unchanged.
            taskJson = response.getJSONObject("JMTasks").toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Replacing mTasks drops any pages appended earlier and resets the paging record to the
        // response's first page.
        this.mTasks = GsonHelper.gsonInstance().fromJson(taskJson, JMTasks.class);
        // The cache flag is set on the selected list only; for type 5 that is a, the list the
        // adapter reads.
        getAbc().isCache = isCache;


        // Type 5 merges the objects of b and c after those of a, so the adapter reads one combined
        // list, while each list keeps its own paging record.
        if(arvType == 5){
            mTasks.a.objects.addAll(mTasks.b.objects);
            mTasks.a.objects.addAll(mTasks.c.objects);
        }

        mAdapter.notifyDataSetChanged();
    }


    /**
     * 加载第二页及其以后页码数据
     * @param response
     */
    public void udpateAdapterForNextPage(JSONObject response){
        String taskJson = "";
        try {
            taskJson = response.getJSONObject("JMTasks").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parses the next page into a separate object so its records and objects can be merged
        // into mTasks.
        JMTasks jmTasks = GsonHelper.gsonInstance().fromJson(taskJson, JMTasks.class);

        if (mTasks != null) {
            //增加Tasks data.
            if(arvType == 0) {
                // Taking the new page's record moves pageno forward, so the next call to
                // loadData(2) asks for the page after this one.
                mTasks.a.rec = jmTasks.a.rec;
                mTasks.a.objects.addAll(jmTasks.a.objects);
            } else if(arvType == 1){
                mTasks.b.rec = jmTasks.b.rec;
                mTasks.b.objects.addAll(jmTasks.b.objects);
            } else if(arvType == 2){
                mTasks.c.rec = jmTasks.c.rec;
                mTasks.c.objects.addAll(jmTasks.c.objects);
            }

            // Type 5 builds the new combined list from the old merged list followed by the new a,
            // b and c objects, and takes on all three new paging records by replacing mTasks.
            if(arvType == 5){
                jmTasks.a.objects.addAll(0,mTasks.a.objects);
                jmTasks.a.objects.addAll(jmTasks.b.objects);
                jmTasks.a.objects.addAll(jmTasks.c.objects);
                this.mTasks = jmTasks;
            }
        }
        mAdapter.notifyDataSetChanged();
    }


    /**
     * 下拉刷新 下拉执行的任务
     */
    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadData(1);
        }
    };

    /**
     * Row count stored by getCount and compared with the position in getView.
     */
    private int dataCount = 0;



    /**
     * Holds one row's views; the four avatar groups match accepter counts of one, two, three and
     * four or more.
     */
    class ViewHolder {
        RoundProgressBar mRoundProgressBar1;
        TextView mTaskName;
        TextView mTaskDescription;
        TextView mTaskItems;
        TextView mTaskStopTime;
        TextView mTime;

        ImageView mHeadOne_1;
        ImageView mHeadTwo_1,mHeadTwo_2;
        ImageView mHeadThree_1,mHeadThree_2,mHeadThree_3;
        ImageView mHeadFour_1,mHeadFour_2,mHeadFour_3,mHeadFour_4;

    }


    /**
     * Empty body, called from onCreateView after inflation and before the views are looked up.
     */
    public void init(){

    }
}
