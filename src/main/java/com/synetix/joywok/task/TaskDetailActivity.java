/*
 * Shows one task's details as a header view placed above an SnsFragment timeline of that task's
 * activity. The task arrives either as a serialized JMTask extra or only as an app_id, in which
 * case /api2/task/info is fetched and replaces mTask. Every new mTask runs the chain setData, then
 * checkPower, then changeStatus, which fills the header, recomputes the allowed actions through
 * TaskOperating and sets the status banner and colors. User actions go through TaskOperating,
 * child activities or direct HTTP calls. On success they either replace mTask and rerun setData or
 * reload the timeline, and they set RESULT_OK so the calling screen knows the task changed.
 */
package com.synetix.joywok.task;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMTag;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.GsonHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.sns.SnsFragment;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.yochat.TimePickerActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;

public class TaskDetailActivity extends BaseActionBarActivity {
    /**
     * Intent extra key used both for the task passed in and for the edited task passed back by
     * child activities in onActivityResult.
     */
    public static final String TASK = "JMTask";
    private JMTask mTask;
    private View headView;
    private SnsFragment mSnsList;
    private ImageView mAcceptChahao;
    private View mAcceptLayout;
    private TextView mTextAccept;
    private TextView mTextLine1;
    private TextView mTextLine2;
    private TextView mTextItemNumber;
    private TextView mTextProgress;
    private View mComplete;
    private View mUncomplete;
    private TextView mTaskStatus;
    private View mTaskTodo;
    private ProgressBar pb;
    private ImageView mAddTaskItem;
    private String app_id;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private TaskOperating mTaskOperating;
    private JMUser myself = helper.getUser();
    /**
     * Set in onCreate only when a task was passed in; setData can later turn it true once a
     * fetched task shows the current user as creator, but nothing turns it back to false.
     */
    private boolean isCreator;
    private View completeLayout;
    private View mTvOverdue;
    public static final int TASK_DATA_CHANGED = 999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // May be null when the caller passes only app_id; every later step that reads mTask must
        // then wait for refreshTask.
        mTask = (JMTask) getIntent().getSerializableExtra(TASK);
        app_id = getIntent().getStringExtra("app_id");
        mSnsList = (SnsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment1);
        headView = View.inflate(this, R.layout.task_detail_headview, null);
        completeLayout = headView.findViewById(R.id.task_complete);
        mComplete = headView.findViewById(R.id.tv_complete);
        mUncomplete = headView.findViewById(R.id.tv_uncomplete);
        mComplete.setOnClickListener(completeClickListener);
        mUncomplete.setOnClickListener(completeClickListener);
        mTvOverdue = headView.findViewById(R.id.tv_overdue);
        // The refresh callback refetches the task and the status count each time the timeline list
        // refreshes.
        mSnsList.setFragmentRefresh(refresh);
        mSnsList.addHeaderView(headView);
        mSnsList.isShowEmptyView = false; // a list with an empty view hides its header, the task

        if (mTask != null || app_id != null) {
            // When only app_id is passed, creator status is decided once the task has been
            // fetched.
            if (mTask != null && mTask.creator.id.equals(myself.id)) {
                isCreator = true;
            } else {
                isCreator = false;
            }
            // The task id wins over app_id when both are present; the same choice is repeated in
            // refreshTask and checkPower.
            String id = "";
            if (mTask != null) {
                id = mTask.id;
            } else if (app_id != null) {
                id = app_id;
            }
            mSnsList.setAppURL("/api2/as/apptimeline?count=20&app_type=task&app_id=" + id, 5);
        }
        mTextLine1 = (TextView) headView.findViewById(R.id.line1);
        mTextLine2 = (TextView) headView.findViewById(R.id.line2);
        mTaskTodo = headView.findViewById(R.id.task_todo);
        mTextItemNumber = (TextView) headView.findViewById(R.id.tv_item_number);
        mTextProgress = (TextView) headView.findViewById(R.id.tv_progress);
        pb = (ProgressBar) headView.findViewById(R.id.pb);
        mAddTaskItem = (ImageView) headView.findViewById(R.id.task_add_item);
        mTaskStatus = (TextView) headView.findViewById(R.id.tv_task_status);

        mAcceptLayout = headView.findViewById(R.id.accept_layout);
        mTextAccept = (TextView) headView.findViewById(R.id.text_accept);
        mAcceptChahao = (ImageView) headView.findViewById(R.id.chahao_accept);

        // Only the creator gets the trailing arrow drawable and a click handler on the stop-date
        // line; others see just the clock icon.
        if (isCreator) {
            enableStopDatePicker();
        } else {
            mTextLine2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_time_da, 0, 0, 0);
        }

        mTaskTodo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TaskDetailActivity.this, TaskTodoActivity.class);
                intent.putExtra("JMTask", mTask);
                startActivityForResult(intent, TASK_DATA_CHANGED);
            }
        });

        mAddTaskItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mTaskOperating exists only after setData has run with a task, and moreType 0
                // means the user has no operations on it, so the tap is ignored in both cases.
                if (mTaskOperating != null && mTaskOperating.moreType != 0) {
                    Intent intent = new Intent(TaskDetailActivity.this, AddTaskTodoActivity.class);
                    intent.putExtra("JMTask", mTask);
                    startActivityForResult(intent, TASK_DATA_CHANGED);
                }
            }
        });

        mTaskStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TaskDetailActivity.this, SnsPostActivity.class);
                intent.putExtra("OpenType", 12);
                intent.putExtra("app_id", mTask.id);
                startActivity(intent);
            }
        });
        // With a null mTask setData does nothing, so a screen opened only with app_id stays blank
        // until refreshTask returns.
        setData();
        // The task is refetched only when app_id was given, even if a JMTask extra was also
        // passed.
        if (app_id != null) {
            refreshTask();
        }
    }

    /**
     * Fetches the current task and, when the response carries a JMTask, swaps it in and redraws;
     * on failure the old task and header stay as they were.
     */
    public void refreshTask() {
        String id = "";
        if (mTask != null) {
            id = mTask.id;
        } else if (app_id != null) {
            id = app_id;
        }
        String url = "/api2/task/info?id=" + id;
        helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JMTask task = (JMTask) data.get("JMTask");
                if (task != null) {
                    mTask = task;
                    setData();
                }
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });

    }

    /**
     * Turns the stop-date line into a button that opens TimePickerActivity; its result comes back
     * with request code 96 and is sent to the server by updateTaskStopDate.
     */
    private void enableStopDatePicker() {
        mTextLine2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_time_da, 0, R.drawable.jt, 0);
        mTextLine2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent timeintent = new Intent(TaskDetailActivity.this, TimePickerActivity.class);
                timeintent.putExtra("DatePickerType", 3);
                startActivityForResult(timeintent, 96);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    /**
     * Fills every header text from mTask and then runs checkPower, which in turn runs
     * changeStatus, so one call refreshes the whole header.
     */
    public void setData() {
        if (mTask != null) {
            setTitle(mTask.name);
            // Covers the app_id path, where creator status is unknown in onCreate; once true it is
            // not rechecked, so enableStopDatePicker runs at most once from here.
            if (!isCreator && mTask.creator.id.equals(myself.id)) {
                isCreator = true;
                enableStopDatePicker();
            }
            // Builds a line such as creator Ann, accepters Bob and Cy giving "Ann <msg> Bob、Cy".
            StringBuilder sb = new StringBuilder(mTask.creator.name);
            String s = getResources().getString(R.string.task_creator_assigned_to_msg);
            sb.append(" " + s + " ");
            for (JMUser u : mTask.accepts) {
                sb.append(u.name + "、");
            }
            // Drops the trailing 、 after the last accepter; with no accepters it drops the
            // trailing space after the message instead.
            sb = sb.deleteCharAt(sb.length() - 1);
            mTextLine1.setText(sb.toString());
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            // plan_complete_at is in seconds; the long literal keeps the product in long range,
            // since 1,700,000,000 seconds times 1000 is 1.7 trillion milliseconds, far beyond the
            // int limit.
            calendar.setTimeInMillis(mTask.plan_complete_at * 1000L);
            // Formats in the device's default time zone, so the shown day can differ from the
            // server's day near midnight.
            String ymd = formatter.format(calendar.getTime());
            String str = getResources().getString(R.string.task_stop_time_msg);
            str = String.format(str, ymd);
            mTextLine2.setText(str);
            String ss = getResources().getString(R.string.task_todo_msg);
            ss = String.format(ss, mTask.todos_complete_num + "/" + mTask.todos_num);
            mTextItemNumber.setText(ss);
            String pp = getResources().getString(R.string.task_toto_progress_msg);
            // progress is a string; the percent sign is appended after formatting rather than
            // being part of the resource text.
            pp = String.format(pp, mTask.progress) + "%";
            mTextProgress.setText(pp);


            // Integer.parseInt throws NumberFormatException if progress is not a plain integer
            // string, which would stop setData before checkPower runs.
            int progress = Integer.parseInt(mTask.progress);
            pb.setProgress(progress);
            checkPower();
        }
    }

    /**
     * The status checks run in order, and later blocks can override the banner set by earlier
     * ones. For example, the confirm block hides or shows mAcceptLayout regardless of what the
     * unaccept block did.
     */
    public void changeStatus() {
        if ("jw_task_unaccept".equals(mTask.status)) {
            mAcceptLayout.setVisibility(View.VISIBLE);
            boolean isExecutor = false;
            // The user counts as an executor when their id appears among the accepters; only
            // executors get the clickable accept text.
            for (JMUser user : mTask.accepts) {
                if (user.id.equals(myself.id)) {
                    isExecutor = true;
                }
            }
            if (isExecutor) {
                String accept = getString(R.string.task_accept);
                mTextAccept.setTextColor(0xff494949);
                mTextAccept.setBackgroundColor(0xffbcdffe);
                SpannableString result = new SpannableString(accept);
                // Span type 0 makes a tap on the text send the task start request in
                // MyURLSpan.onClick.
                result.setSpan(new MyURLSpan(0), 0, accept.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mTextAccept.setText(result);
                // Without LinkMovementMethod a ClickableSpan inside a TextView receives no taps.
                mTextAccept.setMovementMethod(LinkMovementMethod.getInstance());
                mAcceptChahao.setVisibility(View.GONE);
            } else {
                mTextAccept.setText(R.string.task_wait_accept);
                mTextAccept.setTextColor(0xffffffff);
                mTextAccept.setBackgroundColor(0xffff9a38);
                mAcceptChahao.setVisibility(View.VISIBLE);
                // The close icon only hides the banner locally; the next changeStatus call shows
                // it again if the status still calls for it.
                mAcceptChahao.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAcceptLayout.setVisibility(View.GONE);
                    }
                });


            }
        } else {
            mAcceptLayout.setVisibility(View.GONE);
        }
        // Both branches set every color and the progress drawable, so a task that leaves the
        // overdue state returns to the normal look on the next redraw.
        if ("jw_task_overdue".equals(mTask.status)) {
            mTvOverdue.setVisibility(View.VISIBLE);
            mTextLine2.setTextColor(0xffc63928);
            mTextItemNumber.setTextColor(0xffc63928);
            mTextProgress.setTextColor(0xffc63928);
            Drawable draw = getResources().getDrawable(R.drawable.task_progress_bar_red);
            pb.setProgressDrawable(draw);
        } else {
            mTvOverdue.setVisibility(View.GONE);
            mTextLine2.setTextColor(0xff494949);
            mTextItemNumber.setTextColor(0xff494949);
            mTextProgress.setTextColor(0xff494949);
            Drawable draw = getResources().getDrawable(R.drawable.task_progress_bar_states);
            pb.setProgressDrawable(draw);
        }

        // In the confirm state the creator gets the complete and uncomplete buttons, while
        // everyone else sees a notice naming the creator.
        if ("jw_task_confirm".equals(mTask.status)) {
            if (mTask.creator.id.equals(myself.id)) {
                completeLayout.setVisibility(View.VISIBLE);
                mAcceptLayout.setVisibility(View.GONE);
            } else {
                completeLayout.setVisibility(View.GONE);
                mAcceptLayout.setVisibility(View.VISIBLE);
                String str = getResources().getString(R.string.task_detail_status_complete_msg);
                str = String.format(str, mTask.creator.name);
                mTextAccept.setText(str);
                mTextAccept.setTextColor(0xffffffff);
                mTextAccept.setBackgroundColor(0xffff9a38);
                mAcceptChahao.setVisibility(View.VISIBLE);
                mAcceptChahao.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mAcceptLayout.setVisibility(View.GONE);
                    }
                });
            }
        } else {
            completeLayout.setVisibility(View.GONE);
        }
        if ("jw_task_pause".equals(mTask.status)) {
            mAcceptLayout.setVisibility(View.VISIBLE);
            // pause_at is in seconds and is converted to milliseconds before being turned into
            // relative time text.
            String create = helper.toTimeAgo(mTask.pause_at * 1000L);
            String str = getResources().getString(R.string.task_detail_status_pause_msg);
            str = String.format(str, create);
            mTextAccept.setText(str);
            mTextAccept.setTextColor(0xffffffff);
            mTextAccept.setBackgroundColor(0xffff9a38);
            mAcceptChahao.setVisibility(View.VISIBLE);
            mAcceptChahao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAcceptLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Reuses one TaskOperating for the activity and only swaps in the new task, then asks it to
     * recompute moreType and its menu list before the header controls are adjusted.
     */
    public void checkPower() {
        if (mTaskOperating == null) {
            mTaskOperating = new TaskOperating(this, mTask);
        } else {
            mTaskOperating.mTask = mTask;
        }
        mTaskOperating.checkPower();
        String id = "";
        if (mTask != null) {
            id = mTask.id;
        } else if (app_id != null) {
            id = app_id;
        }
        if (mTaskOperating.moreType == 0) {
            mAddTaskItem.setVisibility(View.GONE);
            mSnsList.setSticky(false, id, 2);
        } else {
            // In progress and overdue tasks show the add button. An unaccepted task shows it only
            // for moreType 2 or 3, and for other values the button keeps its previous visibility.
            if ("jw_task_ing".equals(mTask.status) || "jw_task_overdue".equals(mTask.status)) {
                mAddTaskItem.setVisibility(View.VISIBLE);
            } else if ("jw_task_unaccept".equals(mTask.status)) {
                if (mTaskOperating.moreType == 2 || mTaskOperating.moreType == 3) {
                    mAddTaskItem.setVisibility(View.VISIBLE);
                }
            } else {
                mAddTaskItem.setVisibility(View.GONE);
            }
            mSnsList.setSticky(true, id, 2);
        }
        changeStatus();
    }

    /**
     * Requests a single timeline item only to read total_num from the returned JMStatus and show
     * it on the status button; without a task it does nothing.
     */
    public void getTotalNumber() {
        if (mTask != null) {
            String url = "/api2/as/apptimeline?count=1&app_type=task&app_id=" + mTask.id;
            helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    JMStatus status = (JMStatus) data.get("JMStatus");
                    if (status != null) {
                        String s = getResources().getString(R.string.task_detail_status_statusnumber_msg);
                        s = String.format(s, status.total_num);
                        mTaskStatus.setText(s);
                    }
                }

                @Override
                public void onFail() {
                    super.onFail();
                }
            });
        }
    }

    /**
     * Handles the two buttons of the confirm state. The result is set to RESULT_OK before the
     * request, so the caller refreshes even if the operation later fails.
     */
    View.OnClickListener completeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            switch (v.getId()) {
                case R.id.tv_complete:
                    mTaskOperating.confirmCompletion(mChangeRefresh, true);
                    break;
                case R.id.tv_uncomplete:
                    mTaskOperating.unfinishedHome(mChangeRefresh);
                    break;
            }
        }
    };


    /**
     * Passed to operations that keep the task open; on completion it reloads the timeline from the
     * first page.
     */
    TaskOperating.TaskStatusChange mChangeRefresh = new TaskOperating.TaskStatusChange() {
        @Override
        public void callBack() {
            mSnsList.loadNextPage(true);
        }
    };

    /**
     * Used only for deletion, where the task no longer exists, so the screen closes instead of
     * reloading.
     */
    TaskOperating.TaskStatusChange mChangeFinish = new TaskOperating.TaskStatusChange() {
        @Override
        public void callBack() {
            finish();
        }
    };

    SnsFragment.OnFragmentRefresh refresh = new SnsFragment.OnFragmentRefresh() {
        @Override
        public void refresh() {
            // Refetches the task and the status count together whenever the timeline list
            // refreshes.
            refreshTask();
            getTotalNumber();
        }

        @Override
        public void refresh(JMStatus status) {

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_more:
                // The popup is anchored to the toolbar's more-item view, and its entries come from
                // TaskOperating's list; before the first setData with a task no menu is shown.
                View v = findViewById(R.id.action_more);
                TaskActionMenu am = new TaskActionMenu(TaskDetailActivity.this);
                am.setListener(actionListener);
                if (mTaskOperating != null) {
                    am.showMoreMenu(v, mTaskOperating.getMList());
                }
                break;
            case R.id.action_edit:
                // The edited task returns through onActivityResult under TASK_DATA_CHANGED and
                // replaces mTask there.
                Intent intent = new Intent(getApplicationContext(), EditTaskActivity.class);
                intent.putExtra(TASK, mTask);
                startActivityForResult(intent, TASK_DATA_CHANGED);
                TaskDetailActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Maps the string resource id of the chosen menu entry to a TaskOperating call; RESULT_OK is
     * set first whatever the outcome.
     */
    TaskActionMenu.ActionListener actionListener = new TaskActionMenu.ActionListener() {

        @Override
        public void onClick(int resId) {
            setResult(RESULT_OK);
            switch (resId) {
                case R.string.task_detail_action_cancel_complete:
                    mTaskOperating.cancelComplete(mChangeRefresh);
                    break;
                case R.string.task_detail_action_cancel_confirm_complete:
                    mTaskOperating.confirmCompletion(mChangeRefresh, false);
                    break;
                case R.string.task_detail_action_complete:
                    mTaskOperating.complete(mChangeRefresh);
                    break;
                case R.string.task_detail_action_more_confirm_completion:
                    mTaskOperating.confirmCompletion(mChangeRefresh, true);
                    break;
                case R.string.task_detail_action_more_delete:
                    // Delete gets mChangeFinish so the activity closes afterwards; follow and
                    // unsubscribe take no callback and leave the screen as it is.
                    mTaskOperating.deleteTask(mChangeFinish);
                    break;
                case R.string.task_detail_action_more_follow:
                    mTaskOperating.follow();
                    break;
                case R.string.task_detail_action_more_pause_task:
                    mTaskOperating.pauseTask(mChangeRefresh);
                    break;
                case R.string.task_detail_action_more_restart_task:
                    mTaskOperating.restartTask(mChangeRefresh);
                    break;
                case R.string.task_detail_action_more_unfinished_home:
                    mTaskOperating.unfinishedHome(mChangeRefresh);
                    break;
                case R.string.task_detail_action_more_unsubscribe:
                    mTaskOperating.unsubscribe();
                    break;
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.task_menu, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child that returns a JMTask replaces mTask and redraws the header, and one that
        // returns no Intent only reloads the timeline. An Intent without a task changes nothing.
        if (requestCode == TASK_DATA_CHANGED && resultCode == RESULT_OK) {
            if (data != null) {
                JMTask cTask = (JMTask) data.getSerializableExtra(TASK);
                if (cTask != null) {
                    mTask = cTask;
                    setData();
                    TaskDetailActivity.this.setResult(RESULT_OK);
                }
            } else {
                mSnsList.loadNextPage(true);
                TaskDetailActivity.this.setResult(RESULT_OK);
            }
        }
        if (requestCode == 96 && resultCode == RESULT_OK) {
            // The picked date string is written to the line at once, before the server confirms,
            // and updateTaskStopDate then parses it as yyyy-MM-dd.
            String mTaskStopDate = data.getStringExtra("MailPostponedTimeMillis");
            String s = getResources().getString(R.string.task_stop_time_msg);
            s = String.format(s, mTaskStopDate);
            mTextLine2.setText(s);
            updateTaskStopDate(mTaskStopDate);
        }
    }

    /**
     * Sends a full task update built by getParams_2 with the new stop date. The waiting dialog is
     * shown before the request and dismissed in both callbacks.
     */
    public void updateTaskStopDate(String date) {
        Hashtable<String, String> params = getParams_2();
        String taskStop = "";
        try {
            // Parses as local midnight and converts milliseconds to whole seconds by integer
            // division; if parsing fails, taskStop stays empty and is sent as an empty string.
            taskStop = "" + new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime() / 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        params.put("plan_complete_at", taskStop);
        String url = "/api2/task/update?";
        JWDialog.showDialog(TaskDetailActivity.this, 0, getResources().getString(R.string.app_waiting));
        helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JWDialog.dismissDialog(null);
                Toast.makeText(getApplicationContext(), R.string.task_update_stop_time, Toast.LENGTH_SHORT).show();
                // The server's updated task is returned to the caller through setResult under the
                // JMTask key and also redraws this header.
                JMTask task = (JMTask) data.get("JMTask");
                if (task != null) {
                    Intent intent = new Intent();
                    intent.putExtra("JMTask", task);
                    setResult(RESULT_OK, intent);
                    mTask = task;
                    setData();
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                JWDialog.dismissDialog(null);
                Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rebuilds every editable task field as form parameters. Lists are sent as JSON array text,
     * for example accepter ids 7 and 9 give
     * [{"type":"jw_n_user","id":"7"},{"type":"jw_n_user","id":"9"}].
     */
    public Hashtable<String, String> getParams_2() {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("name", mTask.name);
        StringBuilder sb = new StringBuilder("[");
        for (JMUser user : mTask.accepts) {
            sb.append("{\"type\":\"jw_n_user\",\"id\":\"" + user.id + "\"},");
        }
        // Removes the trailing comma after the last accepter object; with no accepters nothing is
        // removed so the value becomes "[]".
        if (sb.length() > 1) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append("]");
        String accepts = sb.toString();
        params.put("accepts", accepts);
        params.put("level", mTask.level);
        params.put("category", mTask.category);
        if (mTask.space != null) {
            params.put("space", mTask.space);
        }
        // Tags and watchers are added only when present and non-empty, so the guard guarantees a
        // trailing comma exists for deleteCharAt to remove.
        if (mTask.tags != null && mTask.tags.length > 0) {
            StringBuilder tagsb = new StringBuilder("[");
            for (JMTag tag : mTask.tags) {
                // Tag names go through Gson, which quotes and escapes them, while user ids are
                // inserted between literal quotes as they are.
                tagsb.append("{\"name\":" + GsonHelper.gsonInstance().toJson(tag.name) + ",\"type\":\"jw_n_tag\"},");
            }
            tagsb.deleteCharAt(tagsb.length() - 1);
            tagsb.append("]");
            String jtags = tagsb.toString();
            params.put("tags", jtags);
        }
        if (mTask.desc != null) {
            params.put("desc", mTask.desc);
        }
        if (mTask.watchers != null && mTask.watchers.length > 0) {
            StringBuilder wsb = new StringBuilder("[");
            for (JMUser user : mTask.watchers) {
                wsb.append("{\"type\":\"jw_n_user\",\"id\":\"" + user.id + "\"},");
            }
            wsb.deleteCharAt(wsb.length() - 1);
            wsb.append("]");
            String watcher = wsb.toString();
            // The list is sent under the key watcher, although the task field is named watchers.
            params.put("watcher", watcher);
        }
        params.put("id", mTask.id);
        return params;
    }

    /**
     * Makes the accept text look and act like a link; only type 0 has an action.
     */
    public class MyURLSpan extends ClickableSpan {
        private int mType;

        public MyURLSpan(int type) {
            this.mType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(0xff4174d9);
            // Keeps the link color but removes the underline the default ClickableSpan draws.
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (mType == 0) {
                JWDialog.showDialog(TaskDetailActivity.this, 0, getResources().getString(R.string.app_waiting));
                // Accepting is done by requesting the task start endpoint for the current task id.
                String url = "/api2/task/start?id=" + mTask.id;
                helper.getJWData(TaskDetailActivity.this, url, new HttpUtil.HttpUtilListener() {
                    @Override
                    public void onSuccessJson(Hashtable<String, Object> data) {
                        super.onSuccessJson(data);
                        JWDialog.dismissDialog(null);
                        JMStatus status = (JMStatus) data.get("JMStatus");
                        // Only status code 0 counts as accepted. Other codes just close the dialog
                        // and leave the header and timeline as they were.
                        if (status.code == 0) {
                            Toast.makeText(getApplicationContext(), R.string.task_detail_status_accept_success, Toast.LENGTH_SHORT).show();

                            // Reloading the timeline triggers no header redraw by itself here; the
                            // caller is told through RESULT_OK that the task changed.
                            mSnsList.loadNextPage(true);
                            TaskDetailActivity.this.setResult(RESULT_OK);
                        }
                    }

                    @Override
                    public void onFail() {
                        super.onFail();
                        JWDialog.dismissDialog(null);
                        Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

}
