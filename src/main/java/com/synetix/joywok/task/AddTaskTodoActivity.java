/*
 * Lets the user type a to-do item for a task and either create it or change an existing one
 * through a server call. onCreate reads a JMTask and an optional JMTodo from the launching Intent,
 * and init wires the views. A shared click listener handles the two buttons: cancel asks for
 * confirmation when text would be lost, and done sends an add or update request. On success the
 * screen sets RESULT_OK and finishes; on failure it shows an error toast and stays open.
 */
package com.synetix.joywok.task;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMTask;
import com.synetix.joywok.data.JMTodo;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.Hashtable;

public class AddTaskTodoActivity extends BaseActionBarActivity {

    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private ImageView mCancel,mDone;
    private JMTask mTask;
    private JMTodo mTodo;
    private EditText mEditText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_task_todo);
        mTask = (JMTask)getIntent().getSerializableExtra("JMTask");
        // A null mTodo puts the screen in add mode. A non-null mTodo puts it in edit mode, where
        // its id and content are used.
        mTodo = (JMTodo)getIntent().getSerializableExtra("JMTodo");
        init();
    }

    public void init(){
        // Tapping the background closes the screen only when the trimmed text is empty; otherwise
        // it just hides the keyboard. mEditText is assigned below, but it is only read when a
        // click happens, after init has finished.
        findViewById(R.id.root_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String string = mEditText.getText().toString().trim();
                if (string.isEmpty()){
                    finish();
                }else{
                    InputMethodManager imm = (InputMethodManager)AddTaskTodoActivity.this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        mEditText = (EditText) findViewById(R.id.edit_text);
        mCancel = (ImageView) findViewById(R.id.iv_cancel);
        mDone = (ImageView)findViewById(R.id.iv_done);

        mCancel.setOnClickListener(this.clickListener);
        mDone.setOnClickListener(this.clickListener);
        // In edit mode the field starts with the existing content and shows the edit hint instead
        // of the layout's default.
        if(mTodo!=null){
            mEditText.setText(mTodo.content);
            mEditText.setHint(R.string.task_edit_todo_item);
        }

    }
    /**
     * This is a field initializer, so it already exists when init attaches it to both buttons.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_cancel:
                    // Trimming means text such as "   " counts as empty, so the screen closes
                    // without asking.
                    String string = mEditText.getText().toString().trim();
                    if (string.isEmpty()) {
                        finish();
                    } else {
                        // Confirming closes the screen without sending anything. The negative
                        // button has a null listener, so it only dismisses the dialog.
                        new AlertDialogPro.Builder(AddTaskTodoActivity.this).setMessage(R.string.task_discard_edits)
                                .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).setNegativeButton(getResources().getString(R.string.cancel), null).show();
                    }
                    break;
                case R.id.iv_done:
                     // This reuses the local declared in the cancel case, because all switch cases
                     // share one scope.
                     string = mEditText.getText().toString().trim();
                    // add todo item
                    if(mTodo==null && !string.isEmpty()){
                        String url = "/api2/task/addtodo?";
                        Hashtable<String,String> params = new Hashtable<String, String>();
                        params.put("app_id",mTask.id);
                        params.put("content",string);
                        // The wait dialog opens before the request and is dismissed in both
                        // callbacks.
                        JWDialog.showDialog(AddTaskTodoActivity.this,0,getResources().getString(R.string.app_waiting));
                        helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {
                                super.onSuccessJson(data);
                                Toast.makeText(getApplicationContext(), R.string.task_add_todo_item_success,Toast.LENGTH_SHORT).show();
                                JWDialog.dismissDialog(null);
                                // No Intent is returned, so the caller gets only the result code
                                // for an added item.
                                setResult(RESULT_OK);
                                finish();
                            }

                            @Override
                            public void onFail() {
                                super.onFail();
                                JWDialog.dismissDialog(null);
                                Toast.makeText(getApplicationContext(), "ERROR!",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    // edit todo item
                    else  if(mTodo!=null && !string.isEmpty() && !string.equals(mTodo.content)){
                        // The update is sent only when the trimmed text differs from the current
                        // content. For example, an item whose content is "Buy milk" and is left
                        // unchanged sends no request, and the screen stays open.
                        String url = "/api2/task/updatetodo?";
                        Hashtable<String,String> params = new Hashtable<String, String>();
                        params.put("id",mTodo.id);
                        params.put("content",string);
                        JWDialog.showDialog(AddTaskTodoActivity.this,0,getResources().getString(R.string.app_waiting));
                        helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
                                    @Override
                                    public void onSuccessJson(Hashtable<String, Object> data) {
                                        super.onSuccessJson(data);
                                        JWDialog.dismissDialog(null);
                                        // This local shadows the field. If the response carries no
                                        // JMTodo, the dialog is dismissed but no toast appears and
                                        // the screen stays open.
                                        JMTodo mTodo = (JMTodo) data.get("JMTodo");
                                        if(mTodo!=null){
                                            Toast.makeText(getApplicationContext(), R.string.task_edit_todo_item_success,Toast.LENGTH_SHORT).show();
                                            Intent intent = new Intent();
                                            // The updated JMTodo is returned under the same
                                            // "JMTodo" key the screen was launched with.
                                            intent.putExtra("JMTodo",mTodo);
                                            setResult(RESULT_OK,intent);
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void onFail() {
                                        super.onFail();
                                        JWDialog.dismissDialog(null);
                                        Toast.makeText(getApplicationContext(), "ERROR!",Toast.LENGTH_SHORT).show();
                                    }
                                });

                    }
                    break;
                // Clicks from any other view are ignored.
                default:
                    break;
            }
        }
    };
}
