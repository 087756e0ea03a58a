package com.synetix.joywok.task;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMTodo;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.RoundProgressBar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class TaskTodoActivity extends BaseActionBarActivity {

    public final static int TODOS_CHANGED = 66;

    public final static String TODO_LIST = "TodoList";
    /**
     * Intent extra key for the index of the tapped row within that list, divider row included.
     */
    public final static String TODO_POSITION = "TodoPosition";

    private SwipeRefreshLayout mSwipeLayout;
    private View mAddTodo;
    private ListView mListView;
    private View mHeadView;
    private View mDefaultLayout;
    private TaskOperating mTaskOperating;
    private ArrayList<JMTodo> mTodos;
    private JMTask mTask;
    private JMUser myself;
    /**
     * Set only after a successful complete request, so addSection can tell that a user action, not
     * a plain reload, changed the list.
     */
    private boolean isDone = false;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    // 0-不具备操作权限 1-完成与取消完成待办 2-取消完成待办 3-仅添加待办
    private int powerType = 0;
    private HeadHolder headHolder = new HeadHolder();
    /**
     * Generation counter for the progress animation; each setHeadData call bumps it so any older
     * animation thread stops.
     */
    private int mNumber = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // checkType must run before init, because init and the adapter read powerType when they
        // hide the add button and set checkbox clickability.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_todo);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.task_todo_activity_title);

        myself = helper.getUser();
        // The caller must pass the task under the "JMTask" extra; the code dereferences it with no
        // null check.
        mTask = (JMTask) getIntent().getSerializableExtra("JMTask");
        mTask.isShowAnim = false;
        mTaskOperating = new TaskOperating(this, mTask);
        checkType();
        init();
    }

    /**
     * Works out powerType from the user's role and the task status. An acceptor gets 1 and the
     * creator gets 2, and that value is used only while the status is "jw_task_ing" or
     * "jw_task_overdue". For "jw_task_unaccept" the creator gets 3, even if also an acceptor, and
     * everyone else gets 0. Any other status gives 0.
     */
    public void checkType() {
        int type = 0;

        for (JMUser user : mTask.accepts) {
            if (myself.id.equals(user.id)) {
                type = 1;
            }
        }
        if (type == 0 && myself.id.equals(mTask.creator.id)) {
            type = 2;
        }

        if ("jw_task_ing".equals(mTask.status)
                || "jw_task_overdue".equals(mTask.status)) {
            powerType = type;
        } else if ("jw_task_unaccept".equals(mTask.status)) {
            // Forces creator to 2 even when the loop already found them among the acceptors, so a
            // creator who accepted still lands on 3 here.
            if (myself.id.equals(mTask.creator.id)) {
                type = 2;
            }
            // 等待认领
            if (type == 2) {
                powerType = 3;
            } else {
                powerType = 0;
            }
        } else {
            powerType = 0;
        }
    }

    public void init() {
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(onRefreshLIstener);
        mAddTodo = findViewById(R.id.fabView);
        mDefaultLayout = findViewById(R.id.default_layout);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setAdapter(mAdapter);
        mHeadView = View.inflate(this, R.layout.task_todo_headview, null);
        initHeadView(mHeadView);
        mListView.addHeaderView(mHeadView);
        loadData(0);
        // The spinner is shown only if loading is still under way after 500 ms, so a fast load
        // never flashes it.
        handler.sendEmptyMessageDelayed(0, 500);

        if (powerType == 0) {
            mAddTodo.setVisibility(View.GONE);
        }

        mAddTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TaskTodoActivity.this, AddTaskTodoActivity.class);
                intent.putExtra("JMTask", mTask);
                startActivityForResult(intent, TODOS_CHANGED);
            }
        });
    }

    /**
     * Starts true and is only ever cleared by the first load's success or failure, so the delayed
     * spinner affects only the initial load.
     */
    private boolean isLoading = true;
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isLoading) {
                mSwipeLayout.setRefreshing(true);
            }
        }
    };

    SwipeRefreshLayout.OnRefreshListener onRefreshLIstener =
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-to-refresh skips the cache and goes straight to the network.
                    loadData(1);
                }
            };

    /**
     * Binds the header views once. It picks the progress ring colour from the task status; a
     * status not listed keeps the ring's default colour. It then shows one avatar layout matching
     * the acceptor count.
     */
    public void initHeadView(View convertView) {
        headHolder.mRoundProgressBar1 =
                (RoundProgressBar) convertView.findViewById(R.id.roundProgressBar1);
        headHolder.mRoundProgressBar1.setCricleColor(0xFFD1D1D1);

        if ("jw_task_ing".equals(mTask.status)
                || "jw_task_confirm".equals(mTask.status)) {
            headHolder.mRoundProgressBar1.setCricleProgressColor(0xFF269220);
        } else if ("jw_task_overdue".equals(mTask.status)
                || "jw_task_overcom".equals(mTask.status)) {
            headHolder.mRoundProgressBar1.setCricleProgressColor(0xFFEB3B00);
        } else if ("jw_task_complete".equals(mTask.status)) {
            headHolder.mRoundProgressBar1.setCricleProgressColor(0xFF3E71DC);
        } else if ("jw_task_unaccept".equals(mTask.status)
                || "jw_task_pause".equals(mTask.status)) {
            headHolder.mRoundProgressBar1.setCricleProgressColor(0xFF999999);
        }

        headHolder.mTaskName = (TextView) convertView.findViewById(R.id.task_name);
        headHolder.mTaskDescription = (TextView) convertView.findViewById(R.id.description);

        headHolder.mHeadOne_1 = (ImageView) convertView.findViewById(R.id.iv_head_one_1);

        headHolder.mHeadTwo_1 = (ImageView) convertView.findViewById(R.id.iv_head_two_1);
        headHolder.mHeadTwo_2 = (ImageView) convertView.findViewById(R.id.iv_head_two_2);

        headHolder.mHeadThree_1 = (ImageView) convertView.findViewById(R.id.iv_head_three_1);
        headHolder.mHeadThree_2 = (ImageView) convertView.findViewById(R.id.iv_head_three_2);
        headHolder.mHeadThree_3 = (ImageView) convertView.findViewById(R.id.iv_head_three_3);

        headHolder.mHeadFour_1 = (ImageView) convertView.findViewById(R.id.iv_head_four_1);
        headHolder.mHeadFour_2 = (ImageView) convertView.findViewById(R.id.iv_head_four_2);
        headHolder.mHeadFour_3 = (ImageView) convertView.findViewById(R.id.iv_head_four_3);
        headHolder.mHeadFour_4 = (ImageView) convertView.findViewById(R.id.iv_head_four_4);

        headHolder.mHeadOne_1.setVisibility(View.GONE);
        headHolder.mHeadTwo_1.setVisibility(View.GONE);
        headHolder.mHeadTwo_2.setVisibility(View.GONE);
        headHolder.mHeadThree_1.setVisibility(View.GONE);
        headHolder.mHeadThree_2.setVisibility(View.GONE);
        headHolder.mHeadThree_3.setVisibility(View.GONE);
        headHolder.mHeadFour_1.setVisibility(View.GONE);
        headHolder.mHeadFour_2.setVisibility(View.GONE);
        headHolder.mHeadFour_3.setVisibility(View.GONE);
        headHolder.mHeadFour_4.setVisibility(View.GONE);

        // Four layouts cover 1, 2, 3 and 4 or more acceptors; with 4 or more only the first four
        // avatars are shown, and with none every slot stays hidden.
        if (mTask.accepts.length == 1) {
            headHolder.mHeadOne_1.setVisibility(View.VISIBLE);

            String logo = mTask.accepts[0].avatar.avatar_l;
            helper.setImageToView(4, logo, headHolder.mHeadOne_1, R.drawable.default_avatar);

        } else if (mTask.accepts.length == 2) {
            headHolder.mHeadTwo_1.setVisibility(View.VISIBLE);
            headHolder.mHeadTwo_2.setVisibility(View.VISIBLE);

            String logo1 = mTask.accepts[0].avatar.avatar_l;
            helper.setImageToView(4, logo1, headHolder.mHeadTwo_1, R.drawable.default_avatar);
            String logo2 = mTask.accepts[1].avatar.avatar_l;
            helper.setImageToView(4, logo2, headHolder.mHeadTwo_2, R.drawable.default_avatar);

        } else if (mTask.accepts.length == 3) {
            headHolder.mHeadThree_1.setVisibility(View.VISIBLE);
            headHolder.mHeadThree_2.setVisibility(View.VISIBLE);
            headHolder.mHeadThree_3.setVisibility(View.VISIBLE);

            String logo1 = mTask.accepts[0].avatar.avatar_l;
            helper.setImageToView(4, logo1, headHolder.mHeadThree_1, R.drawable.default_avatar);
            String logo2 = mTask.accepts[1].avatar.avatar_l;
            helper.setImageToView(4, logo2, headHolder.mHeadThree_2, R.drawable.default_avatar);
            String logo3 = mTask.accepts[2].avatar.avatar_l;
            helper.setImageToView(4, logo3, headHolder.mHeadThree_3, R.drawable.default_avatar);

        } else if (mTask.accepts.length >= 4) {
            headHolder.mHeadFour_1.setVisibility(View.VISIBLE);
            headHolder.mHeadFour_2.setVisibility(View.VISIBLE);
            headHolder.mHeadFour_3.setVisibility(View.VISIBLE);
            headHolder.mHeadFour_4.setVisibility(View.VISIBLE);

            String logo1 = mTask.accepts[0].avatar.avatar_l;
            helper.setImageToView(4, logo1, headHolder.mHeadFour_1, R.drawable.default_avatar);
            String logo2 = mTask.accepts[1].avatar.avatar_l;
            helper.setImageToView(4, logo2, headHolder.mHeadFour_2, R.drawable.default_avatar);
            String logo3 = mTask.accepts[2].avatar.avatar_l;
            helper.setImageToView(4, logo3, headHolder.mHeadFour_3, R.drawable.default_avatar);
            String logo4 = mTask.accepts[3].avatar.avatar_l;
            helper.setImageToView(4, logo4, headHolder.mHeadFour_4, R.drawable.default_avatar);
        }
    }

    /**
     * Refreshes header text and animates the ring from 1 up to the task's progress. mTask.progress
     * must hold an integer string, or parseInt throws.
     */
    public void setHeadData() {
        int num = ++mNumber;
        final int progress = Integer.parseInt(mTask.progress);
        mTask.isShowAnim = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < progress; i++) {
                    // Stops this animation once a newer setHeadData call has bumped mNumber, so
                    // two threads never fight over the ring.
                    if (num != mNumber) {
                        break;
                    }
                    // Steps one percent every 20 ms, so a progress of 40 takes about 800 ms.
                    headHolder.mRoundProgressBar1.setProgress(i + 1);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        headHolder.mTaskName.setText(mTask.name);

        String s = getResources().getString(R.string.task_todo_msg);
        // Fills the message with "done/total", e.g. "2/5", then appends a full-width comma and the
        // progress as a percentage.
        s = String.format(s, (mTask.todos_complete_num + "/" + mTask.todos_num));
        s += "， ";
        String ss = getResources().getString(R.string.task_toto_progress_msg);
        ss = String.format(ss, mTask.progress) + "%";
        s += ss;

        headHolder.mTaskDescription.setText(s);
    }

    public void addSection() {
        if (mTodos != null && mTodos.size() > 0) {
            // Removing first keeps exactly one divider even when the same list is processed again
            // after a checkbox change.
            mTodos.remove(sectionTodo);
            int position = -1;
            for (int i = 0; i < mTodos.size(); i++) {
                if (mTodos.get(i).status == 1) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                mTodos.add(position, sectionTodo);
                if (isDone) {
                    isDone = false;
                    if (position == 0) {
                        mTaskOperating.complete(null);
                    }
                }
            }
            if (position != -1) {
                mTask.todos_num = mTodos.size() - 1;
                mTask.todos_complete_num = mTask.todos_num - position;
                float f = (float) mTask.todos_complete_num / (float) mTask.todos_num;
                mTask.progress = "" + (int) (f * 100 + 0.5);
            } else {
                mTask.todos_num = mTodos.size();
                mTask.todos_complete_num = 0;
                mTask.progress = "0";

            }
        }
        setHeadData();
    }


    public boolean todoCancelPower(JMTodo todo) {
        if (powerType == 0 || powerType == 3) {
            return false;
        }

        if (myself.id.equals(mTask.creator.id)) {
            return true;
        }

        if (myself.id.equals(todo.creator_id)) {
            return true;
        }
        if (todo.doer != null && myself.id.equals(todo.doer.id)) {
            return true;
        }
        return false;

    }

    public void loadData(int type) {

        // The same URL keys both the cache lookup and the network request.
        String url = "/api2/task/todolists?id=" + mTask.id;

        if (type == 0) {
            Hashtable<String, Object> cacheData = helper.getJWDataCache(url);
            if (cacheData != null) {
                mTodos = (ArrayList<JMTodo>) cacheData.get("JMTodos");
                todosDataSetChanged();
            }
        }

        helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                isLoading = false;
                mSwipeLayout.setRefreshing(false);
                // The server list replaces the cached one entirely; addSection then adds a fresh
                // divider.
                mTodos = (ArrayList<JMTodo>) data.get("JMTodos");
                todosDataSetChanged();
            }

            @Override
            public void onFail() {
                super.onFail();
                isLoading = false;
                mSwipeLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Re-sorts by status and rebuilds the divider and header, then redraws the list. An empty or
     * null list shows the default layout, and addSection still refreshes the header.
     */
    public void todosDataSetChanged() {
        if (mTodos != null && mTodos.size() > 0) {
            Collections.sort(mTodos, new Comparator<JMTodo>() {
                @Override
                public int compare(JMTodo arg0, JMTodo arg1) {
                    return arg0.status - arg1.status;
                }
            });
            addSection();
            mDefaultLayout.setVisibility(View.GONE);
        } else {
            mDefaultLayout.setVisibility(View.VISIBLE);
            addSection();
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Rows come straight from mTodos, including the divider; getItem and getItemId are unused
     * placeholders.
     */
    BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mTodos != null ? mTodos.size() : 0;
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
            ViewHolder holder = null;

            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = View.inflate(TaskTodoActivity.this, R.layout.item_task_todo, null);
                holder.mLayoutUndone = convertView.findViewById(R.id.layout_undone);
                holder.mLayoutComplete = convertView.findViewById(R.id.layout_complete);
                holder.mCheckBox1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.mCheckBox2 = (CheckBox) convertView.findViewById(R.id.checkBox2);
                holder.mTextTodo1 = (TextView) convertView.findViewById(R.id.text_todo1);
                holder.mTextTodo2 = (TextView) convertView.findViewById(R.id.text_todo2);
                holder.mCompleteDate = (TextView) convertView.findViewById(R.id.complete_date);

                holder.mTextTodo2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                holder.mTextTodo2.getPaint().setAntiAlias(true);

                convertView.setTag(holder);

                holder.mCheckBox1.setOnCheckedChangeListener(checkedCompleteListener);
                holder.mCheckBox2.setOnCheckedChangeListener(checkedUncompleteListener);

                // Levels 1 and 2 match checkType: 1 may complete and uncomplete, 2 may only
                // uncomplete. For done rows, the clickability set later in this method for
                // mCheckBox2 overrides this default.
                if (powerType == 0) {
                    holder.mCheckBox1.setClickable(false);
                    holder.mCheckBox2.setClickable(false);
                } else if (powerType == 1) {
                    holder.mCheckBox1.setClickable(true);
                    holder.mCheckBox2.setClickable(true);
                } else if (powerType == 2) {
                    holder.mCheckBox1.setClickable(false);
                    holder.mCheckBox2.setClickable(true);
                } else if (powerType == 3) {
                    holder.mCheckBox1.setClickable(false);
                    holder.mCheckBox2.setClickable(false);
                }

                // The click reads the row's current position from the holder tag, because a
                // recycled view's position changes.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder hol = (ViewHolder) v.getTag();
                        if (hol != null) {
                            Intent intent =
                                    new Intent(TaskTodoActivity.this, TaskTodoDetailActivity.class);
                            intent.putExtra(TODO_POSITION, hol.position);
                            intent.putExtra(TODO_LIST, mTodos);
                            intent.putExtra("JMTask", mTask);
                            startActivityForResult(intent, TODOS_CHANGED);
                        }
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Positions are refreshed on every bind, since the checkbox listeners and the click
            // handler read them from tags.
            holder.position = position;
            holder.mCheckBox1.setTag(position);
            holder.mCheckBox2.setTag(position);
            JMTodo todo = mTodos.get(position);

            if (todo.id == null) {
                View view = View.inflate(TaskTodoActivity.this, R.layout.task_todo_section, null);
                TextView tv = (TextView) view.findViewById(R.id.text);
                String s = getResources().getString(R.string.task_todo_completed_msg);
                s = String.format(s, (mTodos.size() - position - 1));
                tv.setText(s);
                return view;
            }

            if (todo.status == 0) {
                holder.mCheckBox1.setChecked(false);
                holder.mLayoutUndone.setVisibility(View.VISIBLE);
                holder.mLayoutComplete.setVisibility(View.GONE);
                holder.mTextTodo1.setText(todo.content);
            } else if (todo.status == 1) {

                // Without undo permission, the completed checkbox is drawn unchecked and made
                // unclickable.
                if (!todoCancelPower(todo)) {
                    holder.mCheckBox2.setChecked(false);
                    holder.mCheckBox2.setClickable(false);
                } else {
                    holder.mCheckBox2.setChecked(true);
                    holder.mCheckBox2.setClickable(true);
                }
                holder.mLayoutUndone.setVisibility(View.GONE);
                holder.mLayoutComplete.setVisibility(View.VISIBLE);
                holder.mTextTodo2.setText(todo.content);

                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                Calendar calendar = Calendar.getInstance();
                // complete_at is in seconds, so it is scaled to milliseconds and shown in the
                // device's default time zone.
                calendar.setTimeInMillis(((long) todo.complete_at) * 1000);
                String ymd = formatter.format(calendar.getTime());

                if (todo.doer != null)
                    holder.mCompleteDate.setText(todo.doer.name + " " + ymd);
            }

            return convertView;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads from the network and passes RESULT_OK on so the calling screen also refreshes.
        if (requestCode == TODOS_CHANGED && resultCode == RESULT_OK) {
            loadData(1);
            setResult(RESULT_OK);
        }
    }

    /**
     * Header views bound once in initHeadView and updated by setHeadData.
     */
    class HeadHolder {
        RoundProgressBar mRoundProgressBar1;
        TextView mTaskName;
        TextView mTaskDescription;

        ImageView mHeadOne_1;
        ImageView mHeadTwo_1;
        ImageView mHeadTwo_2;
        ImageView mHeadThree_1;
        ImageView mHeadThree_2;
        ImageView mHeadThree_3;
        ImageView mHeadFour_1;
        ImageView mHeadFour_2;
        ImageView mHeadFour_3;
        ImageView mHeadFour_4;
    }

    CompoundButton.OnCheckedChangeListener checkedCompleteListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        final int position = (Integer) buttonView.getTag();
                        final JMTodo doto = mTodos.get(position);
                        Lg.i("Pisition-->" + position + "##" + doto.id + " ## " + mTask.id
                                + " ## " + doto.content);

                        String url =
                                "/api2/task/completetodo?app_id=" + mTask.id + "&id=" + doto.id;

                        JWDialog.showDialog(TaskTodoActivity.this, 0,
                                getResources().getString(R.string.app_waiting));
                        helper.getJWData(TaskTodoActivity.this, url,
                                new HttpUtil.HttpUtilListener() {
                                    @Override
                                    public void onSuccessJson(Hashtable<String, Object> data) {
                                        super.onSuccessJson(data);
                                        JWDialog.dismissDialog(null);
                                        JMTodo to = (JMTodo) data.get("JMTodo");
                                        if (to != null) {
                                            isDone = true;
                                            mTodos.remove(position);
                                            mTodos.add(position, to);

                                            todosDataSetChanged();
                                        }
                                    }

                                    @Override
                                    public void onFail() {
                                        super.onFail();
                                        JWDialog.dismissDialog(null);
                                        Toast.makeText(getApplicationContext(), "ERROR",
                                                Toast.LENGTH_SHORT).show();
                                        mAdapter.notifyDataSetChanged();
                                    }
                                });
                        // Runs right after the request is sent, before any reply, so the caller
                        // reloads whatever the outcome.
                        setResult(RESULT_OK);
                    }
                }
            };

    /**
     * Fires when a done row's box is unchecked. It updates the list optimistically: status is set
     * to 0 and the list re-sorted before the request goes out, and a failure puts status back to 1
     * and re-sorts again.
     */
    CompoundButton.OnCheckedChangeListener checkedUncompleteListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        final int position = (Integer) buttonView.getTag();
                        final JMTodo todo = mTodos.get(position);

                        // Checked again here because the listener is attached to every recycled
                        // checkbox, not only ones drawn clickable.
                        if (!todoCancelPower(todo)) {
                            return;
                        }

                        Lg.i("Pisition-->" + position + "##" + todo.id + " ## " + mTask.id
                                + " ## " + todo.content);

                        String url = "/api2/task/uncompletetodo?app_id=" + mTask.id + "&id="
                                + todo.id;
                        todo.status = 0;

                        todosDataSetChanged();

                        JWDialog.showDialog(TaskTodoActivity.this, 0,
                                getResources().getString(R.string.app_waiting));
                        helper.getJWData(TaskTodoActivity.this, url,
                                new HttpUtil.HttpUtilListener() {
                                    @Override
                                    public void onSuccessJson(Hashtable<String, Object> data) {
                                        super.onSuccessJson(data);
                                        JWDialog.dismissDialog(null);
                                    }

                                    @Override
                                    public void onFail() {
                                        super.onFail();
                                        JWDialog.dismissDialog(null);
                                        Toast.makeText(getApplicationContext(), "ERROR",
                                                Toast.LENGTH_SHORT).show();
                                        todo.status = 1;
                                        todosDataSetChanged();
                                    }
                                });
                        setResult(RESULT_OK);
                    }
                }
            };


    class ViewHolder {
        View mLayoutUndone;
        View mLayoutComplete;
        CheckBox mCheckBox1;
        CheckBox mCheckBox2;
        TextView mTextTodo1;
        TextView mTextTodo2;
        TextView mCompleteDate;
        int position;
    }

    /**
     * Single shared divider instance; addSection removes it by identity before reinserting it.
     */
    private JMTodo sectionTodo = new JMTodo();

}
