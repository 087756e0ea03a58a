/*
 * Works out what the signed-in user may do with one task and runs those actions against the task
 * API. checkPower sets the user's role by comparing user ids: watcher, assignee, creator, or
 * creator and assignee. It then calls getMoreList, which fills three lists of menu string resource
 * ids, and getMList returns the list for that role. Each action method shows a waiting dialog,
 * sometimes after an input dialog, and sends a request through the shared JWDataHelper. The
 * waiting dialog is dismissed on both success and failure; on a zero status code the method toasts
 * and calls the caller's TaskStatusChange. follow and unsubscribe instead change isfollow locally
 * and rerun checkPower.
 */
package com.synetix.joywok.task;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TaskOperating {

    /**
     * Context for resources, dialogs, toasts and requests, kept for the lifetime of this object.
     */
    private Activity mActivity;
    /**
     * The user is read once, when this object is built, so checkPower always compares against that
     * user.
     */
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private JMUser myself = helper.getUser();

    public JMTask mTask;

    /**
     * The three lists hold R.string ids rather than text, in menu order; they stay empty until
     * checkPower runs, and getMoreList rebuilds them.
     */
    public List<Integer> more_list_watchers = new ArrayList<>();//关注者列表
    public List<Integer> more_list_accepts = new ArrayList<>();//被指派者列表
    public List<Integer> more_list_creator = new ArrayList<>();//创建者列表
    /** 用户类型：0关注者 1被指派者 2创建者 3创建者兼被指派者 */
    public int moreType = 0;

    /**
     * Does not call checkPower, so getMList returns an empty list until checkPower has been called
     * once.
     */
    public TaskOperating(Activity mActivity, JMTask mTask){
        this.mActivity = mActivity;
        this.mTask = mTask;
    }

    /**
     * Returns the live list, not a copy. Roles 2 and 3 share the creator list, because getMoreList
     * inserts the assignee items into it for role 3. Any moreType outside 0 to 3 gives null.
     */
    public List<Integer> getMList(){
        if(moreType == 0){        //0关注者
            return more_list_watchers;
        }else if(moreType == 1){        // 1被指派者
            return more_list_accepts;
        }else if(moreType == 2 || moreType == 3){
            return more_list_creator;
        }
        return null;
    }


    /**
     * The creator test must run before the assignee loop so that a creator found in accepts moves
     * from 2 to 3. Example: the user is the creator and the second of three accepts, so 0 becomes
     * 2 and then 3.
     */
    public void checkPower() {

        // Reset first so that a repeated call, for example after follow, does not keep the
        // previous role.
        moreType = 0;

        // myself.id must be non-null, since equals is called on it.
        if(myself.id.equals(mTask.creator.id)){
            moreType = 2;
        }

        // accepts must be non-null, because the enhanced for loop dereferences the array.
        JMUser[] accepts = mTask.accepts;
        for (JMUser user : accepts) {
            if(myself.id.equals(user.id)){
                // Only the values 0 and 2 are upgraded, so a user listed twice in accepts stays at
                // 1 or 3 instead of moving further.
                if(moreType == 0){
                    moreType = 1;
                }else if(moreType == 2){
                    moreType = 3;
                }
            }
        }

      // Runs after the role is settled, because getMoreList branches on moreType.
      getMoreList();

    }

    /**
     * Order matters, because the lists are shown as menus: the follow or unfollow item always
     * comes first, and for creators delete comes last.
     */
    private void getMoreList() {

        // Clearing stops items from piling up when checkPower is called again after follow or
        // unsubscribe.
        more_list_watchers.clear();
        more_list_accepts.clear();
        more_list_creator.clear();

        //等于0代表未关注 ，等于1代表已关注
        int id_more_subscribe = 0;
        // If isfollow is neither 0 nor 1, id_more_subscribe stays 0 and that 0 is still added as
        // the first entry.
        if(mTask.isfollow == 0){
            id_more_subscribe = R.string.task_detail_action_more_follow;
        }else if(mTask.isfollow==1){
            id_more_subscribe = R.string.task_detail_action_more_unsubscribe;
        }
        //不管是谁都可以关注
        more_list_watchers.add(id_more_subscribe);
        more_list_accepts.add(id_more_subscribe);
        more_list_creator.add(id_more_subscribe);

        // 1被指派者
        if(moreType == 1){

            //如果进度达到100且是进行中或者逾期任务，那就可以完成任务了,否则不能
            if( mTask.todos_num == mTask.todos_complete_num && ( "jw_task_ing".equals(mTask.status) ||
                    "jw_task_overdue".equals(mTask.status))){
                more_list_accepts.add(R.string.task_detail_action_complete);
            }

            //任务状态是待验收
            if("jw_task_confirm".equals(mTask.status)){
                more_list_accepts.add(R.string.task_detail_action_cancel_complete);
            }
        }

        //2 or 3  创建者 or 创建者兼被指派者
        else if(moreType == 2 || moreType == 3){

              //待验收：确认完成、未完成点回
               if("jw_task_confirm".equals(mTask.status)){
                   more_list_creator.add(R.string.task_detail_action_more_confirm_completion);
                   more_list_creator.add(R.string.task_detail_action_more_unfinished_home);
               }

            //如果不是已完成状态，则显示暂停或重启任务
                if( !"jw_task_complete".equals(mTask.status) &&
                        !"jw_task_overcom".equals(mTask.status)){
                    if(("jw_task_pause").equals(mTask.status)){
                        more_list_creator.add(R.string.task_detail_action_more_restart_task);
                    }else{
                        more_list_creator.add(R.string.task_detail_action_more_pause_task);
                    }
                 }

            //已完成：取消确认完成
            if("jw_task_complete".equals(mTask.status) ||
                    "jw_task_overcom".equals(mTask.status)) {
                    more_list_creator.add(R.string.task_detail_action_cancel_confirm_complete);
            }

            // Added for every creator, whatever the task status.
            more_list_creator.add(R.string.task_detail_action_more_delete);

            // For role 3, the assignee actions are inserted at index 1, right after the follow
            // item. Their status tests exclude each other, so at most one is inserted. Example
            // with jw_task_confirm: follow, cancel complete, confirm, recall, pause, delete.
            if(moreType == 3){
                if( mTask.todos_num == mTask.todos_complete_num &&
                        ("jw_task_ing".equals(mTask.status) ||
                                "jw_task_overdue".equals(mTask.status))){
                    more_list_creator.add(1, R.string.task_detail_action_complete);
                }

                if("jw_task_confirm".equals(mTask.status)){
                    more_list_creator.add(1, R.string.task_detail_action_cancel_complete);
                }
            }
        }

    }

    //取消关注
    public void unsubscribe(){

        // No JMStatus check is done here: any JSON success counts, and the waiting dialog is
        // dismissed in both callbacks.
        JWDialog.showDialog(mActivity,0,mActivity.getResources().getString(R.string.app_waiting));
        String url = "/api2/task/unfollow?id="+mTask.id;
        helper.getJWData(mActivity, url , new HttpUtil.HttpUtilListener(){
            @Override
            public void onSuccessJson(Hashtable<String, Object> json) {
                super.onSuccessJson(json);
                JWDialog.dismissDialog(null);
                Toast.makeText(mActivity, R.string.unfollow_ok, Toast.LENGTH_SHORT).show();
                // Sets isfollow to 0 so that checkPower makes the first entry the follow item. The
                // new list is only seen by calling getMList again.
                mTask.isfollow = 0;
                checkPower();
            }

            @Override
            public void onFail() {
                super.onFail();
                JWDialog.dismissDialog(null);
                Toast.makeText(mActivity,"ERROR", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //关注
    public void follow(){
        // Same as unsubscribe but in the other direction; success sets isfollow to 1.
        String url = "/api2/task/follow?id="+mTask.id;
        JWDialog.showDialog(mActivity,0,mActivity.getResources().getString(R.string.app_waiting));
        helper.getJWData(mActivity, url , new HttpUtil.HttpUtilListener(){
            @Override
            public void onSuccessJson(Hashtable<String, Object> json) {
                super.onSuccessJson(json);
                JWDialog.dismissDialog(null);

                Toast.makeText(mActivity, R.string.follow_ok, Toast.LENGTH_SHORT).show();
                mTask.isfollow = 1;
                checkPower();
            }

            @Override
            public void onFail() {
                super.onFail();
                JWDialog.dismissDialog(null);
                Toast.makeText(mActivity,"ERROR", Toast.LENGTH_SHORT).show();
            }
        });
    }


    //完成任务
    public void complete(final TaskStatusChange change){

        AlertDialogPro.Builder alert = new AlertDialogPro.Builder(mActivity);
        alert.setTitle(R.string.task_task_complete_success);
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View lv = inflater.inflate(R.layout.chat_group_configure_name, null);

        final EditText edit = (EditText) lv.findViewById(R.id.editTextName);
        edit.setHint(R.string.task_task_complete_hint);
        // Brings up the numeric keyboard. An empty field is still sent, as an empty string.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        alert.setView(lv);

        alert.setCancelable(true);

        alert.setNegativeButton(R.string.cancel, null);
        alert.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String workhours = edit.getText().toString();
                String url = "/api2/task/confirm?";
                JWDialog.showDialog(mActivity,0,mActivity.getResources().getString(R.string.app_waiting));
                // The parameters go to putJWData as a table instead of being added to the URL,
                // which is why the URL ends at the question mark.
                Hashtable<String, String> params = new Hashtable<>();
                params.put("id", mTask.id);
                params.put("workhours", workhours);
                helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
                    @Override
                    public void onSuccessJson(Hashtable<String, Object> json) {
                        super.onSuccessJson(json);
                        JWDialog.dismissDialog(null);
                        JMStatus status = (JMStatus)json.get("JMStatus");
                        // A missing status or a nonzero code gives no toast and no callback; the
                        // waiting dialog has already been dismissed.
                        if(status != null && status.code == 0){
                            Toast.makeText(mActivity, R.string.task_task_complete_success, Toast.LENGTH_SHORT).show();
                            if(change != null){
                                change. callBack();
                            }
                        }
                    }

                    @Override
                    public void onFail() {
                        super.onFail();
                        JWDialog.dismissDialog(null);
                        Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        alert.show();
    }

    /**
     * Passed to every status-changing action and called only after the server reports code 0, so
     * the caller can reload the task.
     */
    public interface TaskStatusChange{
        void callBack();
    }

    //取消确认完成
    public void cancelComplete(final TaskStatusChange change){

        // Sent at once, with no confirmation dialog.
        String url = "/api2/task/unconfirm?id="+mTask.id;
        JWDialog.showDialog(mActivity,0,mActivity.getResources().getString(R.string.app_waiting));
        helper.getJWData(mActivity, url , new HttpUtil.HttpUtilListener(){
            @Override
            public void onSuccessJson(Hashtable<String, Object> json) {
                super.onSuccessJson(json);
                JWDialog.dismissDialog(null);

                JMStatus status = (JMStatus)json.get("JMStatus");
                // Only code 0 counts as success. Any other code closes the waiting dialog and
                // shows nothing.
                if(status.code == 0){
                    Toast.makeText(mActivity, R.string.task_cancel_complete_success, Toast.LENGTH_SHORT).show();
                    if(change != null){
                        change. callBack();
                    }
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                JWDialog.dismissDialog(null);
                Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Views of the completion dialog. They are set only by initCompleteDialog and are replaced
     * each time it runs.
     */
    private View mCompleteDialog;
    private EditText mMemoEdit;
    private TextView mWellDone;
    private TextView mDone;
    private TextView mAlmostDone;
    /**
     * Holds the URL-encoded rating text that confirmCompletion appends to the complete request;
     * both the rating listener and confirmCompletion write it.
     */
    private String mComment = "";

    /**
     * Acts as a single-choice control over the three rating labels: all three are reset to their
     * plain icon, then only the tapped one gets the check drawable on its right.
     */
    View.OnClickListener oneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The reset comes before the switch, so the previous choice loses its check mark.
            mWellDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_well_done_icon, 0, 0, 0);
            mDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_done_icon, 0, 0, 0);
            mAlmostDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_almost_done_icon, 0, 0, 0);

            switch (v.getId()) {
                case R.id.tv_well_done:
                    mComment = mActivity.getResources().getString(R.string.task_complete_comments_well_done);
                    mWellDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_well_done_icon, 0, R.drawable.task_edit_done, 0);
                    break;
                case R.id.tv_done:
                    mComment = mActivity.getResources().getString(R.string.task_complete_comments_done);
                    mDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_done_icon, 0, R.drawable.task_edit_done, 0);
                    break;
                case R.id.tv_almost_done:
                    mComment = mActivity.getResources().getString(R.string.task_complete_comments_almost_done);
                    mAlmostDone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.task_almost_done_icon, 0, R.drawable.task_edit_done, 0);
                    break;
                default:
                    break;
            }

            // 评价进行URL编码
            try {
                // The rating is added to a query string, so it is encoded here. If encoding threw,
                // mComment would keep the plain text set in the switch.
                mComment = URLEncoder.encode(mComment, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //确认完成
    public void confirmCompletion(final TaskStatusChange change, final boolean flag){

        if (flag) {
            // 默认评价为好评
            try {
                // Set before the dialog opens, so pressing OK without tapping a rating sends the
                // well-done comment.
                mComment = URLEncoder.encode(mActivity.getResources().getString(R.string.task_complete_comments_well_done), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Builds a fresh view on each call, so a memo typed earlier does not carry over; it
            // must run before setView.
            initCompleteDialog();
            AlertDialogPro.Builder alert = new AlertDialogPro.Builder(mActivity);
            alert.setTitle(R.string.task_detail_action_more_confirm_completion);
            alert.setView(mCompleteDialog);
            alert.setCancelable(true);
            alert.setNegativeButton(R.string.cancel, null);
            alert.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Trimmed and then encoded; an empty memo is sent as an empty memo parameter.
                    String memo = mMemoEdit.getText().toString().trim();

                    // 备注进行URL编码
                    try {
                        memo = URLEncoder.encode(memo, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // flag becomes the text true through string concatenation. Example: id abc and
                    // an empty memo give /api2/task/complete?id=abc&flag=true&memo=&comment=
                    // followed by the encoded rating.
                    String url = "/api2/task/complete?id=" + mTask.id + "&flag=" + flag + "&memo=" + memo + "&comment=" + mComment;

                    JWDialog.showDialog(mActivity,0,mActivity.getResources().getString(R.string.app_waiting));
                    helper.getJWData(mActivity, url , new HttpUtil.HttpUtilListener(){
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> json) {
                            super.onSuccessJson(json);
                            JWDialog.dismissDialog(null);

                            JMStatus status = (JMStatus)json.get("JMStatus");
                            if(status.code == 0) {
                                Toast.makeText(mActivity, R.string.task_confirm_task_completion, Toast.LENGTH_SHORT).show();
                                if (change != null) {
                                    change.callBack();
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            JWDialog.dismissDialog(null);
                            Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            });
            alert.show();
        }else{
            // The false path sends neither memo nor comment.
            String url = "/api2/task/complete?id=" + mTask.id + "&flag=" + flag;

            JWDialog.showDialog(mActivity,0,mActivity.getResources().getString(R.string.app_waiting));
            helper.getJWData(mActivity, url , new HttpUtil.HttpUtilListener(){
                @Override
                public void onSuccessJson(Hashtable<String, Object> json) {
                    super.onSuccessJson(json);
                    JWDialog.dismissDialog(null);

                    JMStatus status = (JMStatus)json.get("JMStatus");
                    if(status.code == 0){
                        Toast.makeText(mActivity, R.string.task_cancel_confirm_task_completion, Toast.LENGTH_SHORT).show();
                        if(change != null){
                            change.callBack();
                        }
                    }
                }

                @Override
                public void onFail() {
                    super.onFail();
                    JWDialog.dismissDialog(null);
                    Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    /**
     * Inflates the completion layout and attaches the same rating listener to all three labels.
     * Because it is public, calling it again replaces every field the listener uses.
     */
    public void initCompleteDialog(){
        mCompleteDialog = View.inflate(mActivity, R.layout.task_complete_dialog, null);
        mMemoEdit = (EditText) mCompleteDialog.findViewById(R.id.editTextName);
        mWellDone = (TextView) mCompleteDialog.findViewById(R.id.tv_well_done);
        mDone = (TextView) mCompleteDialog.findViewById(R.id.tv_done);
        mAlmostDone = (TextView) mCompleteDialog.findViewById(R.id.tv_almost_done);

        mWellDone.setOnClickListener(oneClickListener);
        mDone.setOnClickListener(oneClickListener);
        mAlmostDone.setOnClickListener(oneClickListener);
    }

    //未完成点回
    public void unfinishedHome(final TaskStatusChange change){

        AlertDialogPro.Builder alert = new AlertDialogPro.Builder(mActivity);
        alert.setTitle(R.string.task_detail_action_more_unfinished_home);
        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View lv = inflater.inflate(R.layout.chat_group_configure_name, null);

        final EditText edit = (EditText) lv.findViewById(R.id.editTextName);
        edit.setHint(R.string.task_detail_action_more_unfinished_home_hint);
        alert.setView(lv);

        alert.setCancelable(true);

        alert.setNegativeButton(R.string.cancel, null);

        alert.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String recallreason = edit.getText().toString().trim();

                // 原因进行URL编码
                try {
                    // URL-encoding turns an empty string into an empty string, so checking
                    // emptiness after encoding has the same result as checking before.
                    recallreason = URLEncoder.encode(recallreason, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(!recallreason.isEmpty()) {
                    // The reason is sent as the memo parameter.
                    String url = "/api2/task/uncomplete?id="+mTask.id+"&memo="+recallreason;
                    JWDialog.showDialog(mActivity,0,mActivity.getResources().getString(R.string.app_waiting));
                    helper.getJWData(mActivity, url , new HttpUtil.HttpUtilListener(){
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> json) {
                            super.onSuccessJson(json);
                            JWDialog.dismissDialog(null);

                            JMStatus status = (JMStatus)json.get("JMStatus");
                            if(status.code == 0){
                                Toast.makeText(mActivity, R.string.task_detail_action_more_unfinished_home_success, Toast.LENGTH_SHORT).show();
                                if(change != null){
                                    change. callBack();
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            JWDialog.dismissDialog(null);
                            Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });

        alert.show();
    }

    //暂停任务
    public void pauseTask(final TaskStatusChange change){

        // Sent at once with no confirmation; the result is reported only through the toast and the
        // callback.
        String url = "/api2/task/pause?id="+mTask.id;
        JWDialog.showDialog(mActivity,0,mActivity.getResources().getString(R.string.app_waiting));

        helper.getJWData(mActivity, url , new HttpUtil.HttpUtilListener(){

            @Override
            public void onSuccessJson(Hashtable<String, Object> json) {
                super.onSuccessJson(json);
                JWDialog.dismissDialog(null);
                JMStatus status = (JMStatus)json.get("JMStatus");
                if(status.code == 0){
                    Toast.makeText(mActivity, R.string.task_detail_action_more_pause_task_success, Toast.LENGTH_SHORT).show();
                    if(change != null){
                        change. callBack();
                    }
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                JWDialog.dismissDialog(null);
                Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    //重启任务
    public void restartTask(final TaskStatusChange change){

        // Same flow as pauseTask, but here the status is also checked for null before the code is
        // read.
        String url = "/api2/task/restart?id="+mTask.id;
        JWDialog.showDialog(mActivity,0,mActivity.getResources().getString(R.string.app_waiting));
        helper.getJWData(mActivity, url , new HttpUtil.HttpUtilListener(){
            @Override
            public void onSuccessJson(Hashtable<String, Object> json) {
                super.onSuccessJson(json);
                JWDialog.dismissDialog(null);
                JMStatus status = (JMStatus)json.get("JMStatus");
                if(status != null && status.code == 0){
                    Toast.makeText(mActivity, R.string.task_detail_action_more_restart_task_success, Toast.LENGTH_SHORT).show();
                    if(change != null){
                        change. callBack();
                    }
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                JWDialog.dismissDialog(null);
                Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
            }
        });
    }


    //删除任务
    public void deleteTask(final TaskStatusChange change) {

        AlertDialogPro.Builder removeAlert = new AlertDialogPro.Builder(mActivity);
        removeAlert.setMessage(R.string.task_remove_desc)
                .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String url = "/api2/task/delete?id="+mTask.id;
                        JWDialog.showDialog(mActivity,0,mActivity.getResources().getString(R.string.app_waiting));
                        helper.getJWData(mActivity, url , new HttpUtil.HttpUtilListener(){
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> json) {
                                super.onSuccessJson(json);
                                JWDialog.dismissDialog(null);
                                JMStatus status = (JMStatus)json.get("JMStatus");
                                // The callback is the caller's only sign that the task was
                                // deleted; this object's lists are not rebuilt.
                                if(status != null && status.code == 0){
                                    Toast.makeText(mActivity, R.string.task_remove_success, Toast.LENGTH_SHORT).show();
                                    if(change != null){
                                        change. callBack();
                                    }
                                }
                            }

                            @Override
                            public void onFail() {
                                super.onFail();
                                JWDialog.dismissDialog(null);
                                Toast.makeText(mActivity, "ERROR!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton(mActivity.getResources().
                        getString(R.string.cancel), null).show();
    }
}
