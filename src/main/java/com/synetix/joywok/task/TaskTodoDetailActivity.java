package com.synetix.joywok.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMTodo;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.yochat.JWChatTool;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * 代办项明细数据显示
 */
public class TaskTodoDetailActivity extends BaseActionBarActivity {

    private ImageView mDelete;//删除代办项
    private ImageView mUpdate;//编辑代办项
    private ImageView mComplete;//完成任务
    private ImageView mCancelComplete;//取消完成任务
    private ImageView mUp;//代办项上移
    private ImageView mDown;//代办项下移
    private TextView mTextContent;//代办项目的内容
    private TextView mTextCreator;//代办项目的创建人
    private TextView mTextComplete;//代办项的完成描述

    /**
     * Edited in place by every action; mPosition indexes into it, and setData and the click
     * handlers keep the two in step.
     */
    private ArrayList<JMTodo> mTodos;
    private int mPosition;
    private JMTodo mTodo;//代办项明细数据
    private JMTask mTask;//任务数据

    private JMUser myself;//自己

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_detail);
        // The position defaults to 0 when missing; the list extra must be present, since setData
        // calls mTodos.get without a null check.
        mPosition = getIntent().getIntExtra("TodoPosition", 0);
        mTodos = (ArrayList<JMTodo>) getIntent().getSerializableExtra("TodoList");

        mTask = (JMTask) getIntent().getSerializableExtra("JMTask");
        init();
    }

    /**
     * 初始化界面
     */
    public void init() {
        myself = helper.getUser();

        findViewById(R.id.root_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mDelete = (ImageView) findViewById(R.id.iv_delete);
        mUpdate = (ImageView) findViewById(R.id.iv_update);
        mComplete = (ImageView) findViewById(R.id.iv_complete);
        mCancelComplete = (ImageView) findViewById(R.id.iv_cancel_complete);
        mUp = (ImageView) findViewById(R.id.iv_up);
        mDown = (ImageView) findViewById(R.id.iv_down);
        mTextContent = (TextView) findViewById(R.id.text_content);
        mTextCreator = (TextView) findViewById(R.id.text_todo_creator);
        mTextComplete = (TextView) findViewById(R.id.text_todo_complete);

        // All six buttons share one listener, which tells them apart by view id.
        mDelete.setOnClickListener(clickListener);
        mUpdate.setOnClickListener(clickListener);
        mComplete.setOnClickListener(clickListener);
        mCancelComplete.setOnClickListener(clickListener);
        mUp.setOnClickListener(clickListener);
        mDown.setOnClickListener(clickListener);

        setData();
    }

    /**
     * 显示数据
     */
    public void setData() {
        JMTodo todo = mTodos.get(mPosition);
        if (todo.id == null) {//没有id的代办项从列表中移除
            mTodos.remove(todo);
            if (mPosition < mTodos.size()) {
                todo = mTodos.get(mPosition);
            } else if (mPosition > 0) {
                todo = mTodos.get(--mPosition);
            }
        }
        mTodo = todo;
        todoCancelPower(todo);
        mTextContent.setText(todo.content);

        // The creator line is filled only when the chat contact lookup finds the creator.
        JMUser user = JWChatTool.getChatUserFromJidUser(todo.creator_id);//联系人数据
        if (null != user) {
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar calendar = Calendar.getInstance();
            // created_at is in seconds, and multiplying by 1000L keeps the product in long; for
            // example, 1,700,000,000 s becomes 1,700,000,000,000 ms, which would overflow an int.
            calendar.setTimeInMillis(todo.created_at * 1000L);
            String ymd = formatter.format(calendar.getTime());
            String s = getResources().getString(R.string.task_todo_add_item_msg);
            // The template gets two arguments, the user name and then the formatted time.
            s = String.format(s, user.name, ymd);
            mTextCreator.setText(s);
        }

        // The completion line is shown only for status 1 with a known doer; otherwise it is
        // hidden.
        if (1 == todo.status && null != todo.doer) {
            mTextComplete.setVisibility(View.VISIBLE);
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(todo.complete_at * 1000L);
            String ymd = formatter.format(calendar.getTime());
            String s = getResources().getString(R.string.task_todo_completed_item_msg);
            s = String.format(s, todo.doer.name, ymd);
            mTextComplete.setText(s);
        } else {
            mTextComplete.setVisibility(View.GONE);
        }
    }

    /**
     * 判断操作权限
     *
     * @param todo
     */
    public void todoCancelPower(JMTodo todo) {
        mDelete.setVisibility(View.GONE);
        mUpdate.setVisibility(View.GONE);
        mComplete.setVisibility(View.GONE);
        mCancelComplete.setVisibility(View.GONE);
        //  显示完成按钮条件：任务状态为进行中,且状态为未完成,  任务执行者才可看到
        if ("jw_task_ing".equals(mTask.status) || "jw_task_overdue".equals(mTask.status)) {//进行中的任务
            //需要判断
            //1,如果已经完成了
            //2,还没完成
            if (1 == todo.status) {//已完成
                //这里是显示取消完成的条件
                //创建者或者指派任务 的人,及代办创建者,执行人才有资格进行取消完成操作
                if (myself.id.equals(mTask.creator.id) || myself.id.equals(todo.creator_id) || (null != todo.doer && todo.doer.id.equals(myself.id))) {
                    mCancelComplete.setVisibility(View.VISIBLE);
                }
            } else if (0 == todo.status) {//未完成
                if (myself.id.equals(todo.creator_id)) {//未完成,则创建者可以操作todo的修改删除
                    //执行人不可以修改和删除todo
                    mDelete.setVisibility(View.VISIBLE);//删除代办项
                    mUpdate.setVisibility(View.VISIBLE);//编辑代办项
                }
                //没完成的,判断是不是执行人?
                for (JMUser user : mTask.accepts) {
                    if (myself.id.equals(user.id)) {
                        //这里是显示完成的条件
                        mComplete.setVisibility(View.VISIBLE);//完成任务
                    }
                }
            }
        } else if ("jw_task_unaccept".equals(mTask.status)) {//如果是“待执行”的任务
            if (0 == todo.status) {
                if (myself.id.equals(todo.creator_id)) {
                    mDelete.setVisibility(View.VISIBLE);//删除代办项
                    mUpdate.setVisibility(View.VISIBLE);//编辑代办项
                }
            }
        }
    }

    /**
     * 监听器
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // RESULT_OK is set on any button click, including up/down or a cancelled delete
            // dialog, so the caller treats the list as possibly changed.
            setResult(RESULT_OK);
            switch (v.getId()) {
                case R.id.iv_delete://删除代办项
                    new AlertDialogPro.Builder(TaskTodoDetailActivity.this).setMessage(R.string.task_confirm_deletion_todo_msg).setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String url = "/api2/task/deletetodo?id=" + mTodo.id;
                            JWDialog.showDialog(TaskTodoDetailActivity.this, 0, getResources().getString(R.string.app_waiting));
                            helper.getJWData(TaskTodoDetailActivity.this, url, new HttpUtil.HttpUtilListener() {
                                @Override
                                public void onSuccessJson(Hashtable<String, Object> data) {
                                    super.onSuccessJson(data);
                                    JWDialog.dismissDialog(null);
                                    Toast.makeText(getApplicationContext(), R.string.task_confirm_deletion_todo_msg_success, Toast.LENGTH_SHORT).show();
                                    // The index steps back after removal, so deleting index 2
                                    // shows index 1; deleting index 0 gives -1, and the activity
                                    // finishes even if items remain.
                                    mTodos.remove(mPosition);
                                    mPosition--;
                                    if (mPosition >= 0) {
                                        setData();
                                    } else {
                                        finish();
                                    }
                                }

                                @Override
                                public void onFail() {
                                    super.onFail();
                                    JWDialog.dismissDialog(null);
                                }
                            });
                        }
                    }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                    break;
                case R.id.iv_update://编辑代办项
                    Intent intent = new Intent(TaskTodoDetailActivity.this, AddTaskTodoActivity.class);
                    intent.putExtra("JMTask", mTask);
                    intent.putExtra("JMTodo", mTodo);
                    startActivityForResult(intent, 66);
                    break;
                case R.id.iv_complete:
                    String url = "/api2/task/completetodo?app_id=" + mTask.id + "&id=" + mTodo.id;
                    JWDialog.showDialog(TaskTodoDetailActivity.this, 0, getResources().getString(R.string.app_waiting));
                    helper.getJWData(TaskTodoDetailActivity.this, url, new HttpUtil.HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            JWDialog.dismissDialog(null);
                            JMTodo to = (JMTodo) data.get("JMTodo");
                            if (null != to) {
                                mTodos.remove(mPosition);
                                mTodos.add(mPosition, to);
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
                    break;
                case R.id.iv_cancel_complete:
                    String uncompleteurl = "/api2/task/uncompletetodo?app_id=" + mTask.id + "&id=" + mTodo.id;
                    JWDialog.showDialog(TaskTodoDetailActivity.this, 0, getResources().getString(R.string.app_waiting));
                    helper.getJWData(TaskTodoDetailActivity.this, uncompleteurl, new HttpUtil.HttpUtilListener() {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            JWDialog.dismissDialog(null);
                            mTodo.status = 0;//取消完成该项todo
                            setData();
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            JWDialog.dismissDialog(null);
                            Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                case R.id.iv_up://上一条
                    if (mPosition > 0) {
                        mPosition--;
                    }
                    setData();
                    break;
                case R.id.iv_down://下一条
                    // At the last item the index stays put, so pressing down there only redraws.
                    if (mPosition < mTodos.size() - 1) {
                        mPosition++;
                    }
                    setData();
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 66 && resultCode == RESULT_OK && null != data) {//编辑
            JMTodo todo = (JMTodo) data.getSerializableExtra("JMTodo");
            if (null != todo) {
                mTodos.remove(mPosition);
                mTodos.add(mPosition, todo);
                setData();
                setResult(RESULT_OK);
            }
        }
    }
}
