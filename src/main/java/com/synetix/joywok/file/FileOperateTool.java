/*
 * Static helpers that send file and folder requests through the shared JWDataHelper and report
 * results through HttpUtil.HttpUtilListener callbacks. Deleting an attachment and clearing the
 * recycle bin first ask for confirmation in a dialog. After confirmation they show a progress
 * dialog, then dismiss it before passing success or failure on to the caller's listener. Uploads
 * send at most ten local paths per request and call themselves again from the success callback
 * until the caller's list is empty, so that list is consumed along the way. A file type value of 4
 * selects the folder endpoints, and every other value selects the file endpoints.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGroup;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 文件、文件夹相关操作
 *
 */
public class FileOperateTool {

    /**
     * 删除文件
     *
     * @param context
     * @param attachment
     * @param inBin 是否在回收站中，在回收站中时提示永久删除
     * @param httpListener
     */
    public static void
    reqDeleteAttachment(final Context context, final JMAttachment attachment, boolean inBin,
                        final HttpUtil.HttpUtilListener httpListener) {
        // The title, message and endpoint are chosen here; the confirmed request below only
        // appends the id. Inside the recycle bin, files and folders share the permanent-delete
        // warning.
        int titleRes;
        int mesRes;
        String urlPath;
        if (attachment.getFile_type_enum() == 4) {
            titleRes = R.string.folder_delete;
            if (inBin) {
                mesRes = R.string.file_delete_premanent_alert;
            } else {
                mesRes = R.string.folder_delete_affirm;
            }
            urlPath = "/api2/files/rmfolder?";      //删除文件夹
        } else {
            titleRes = R.string.file_delete_f;
            if (inBin) {
                mesRes = R.string.file_delete_premanent_alert;
            } else {
                mesRes = R.string.file_delete_affirm;
            }
            urlPath = "/api2/files/rmfile?";        //删除文件
        }
        // urlPath is assigned in both branches, so a final copy is needed for the anonymous click
        // listener to capture it.
        final String reqUrlPath = urlPath;

        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(context);
        builder.setTitle(titleRes)
                .setMessage(mesRes)
                .setPositiveButton(context.getResources().getString(R.string.chat_delete_item), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog appears only after the user confirms, and both
                        // callbacks dismiss it before forwarding, so it stays up until the request
                        // ends either way.
                        JWDialog.showDialog(context, 0, context.getString(R.string.file_delete_wait));
                        // For example, a folder with id "42" produces
                        // "/api2/files/rmfolder?fid=42".
                        final String url = reqUrlPath + "fid=" + attachment.id;
                        JWDataHelper.shareDataHelper().getJWData(url, new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {
                                JWDialog.dismissDialog(null);
                                // httpListener is called without a null check, so callers of
                                // reqDeleteAttachment must pass one.
                                httpListener.onSuccessJson(data);
                            }

                            @Override
                            public void onFail() {
                                JWDialog.dismissDialog(null);
                                httpListener.onFail();
                            }
                        });
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), null).show();
    }

    /**
     * Puts a switch back to the state before a change the server refused, with its listener
     * detached so that the revert sends no request.
     */
    public static void revertSwitch(CompoundButton button, boolean isChecked,
                                    CompoundButton.OnCheckedChangeListener listener) {
        // The listener is detached before setChecked so that the programmatic change does not
        // reach it, and it is reattached afterwards. isChecked is the value the refused change
        // tried to set, so the switch goes back to its negation.
        button.setOnCheckedChangeListener(null);
        button.setChecked(!isChecked);
        button.setOnCheckedChangeListener(listener);
    }

    /**
     * 设置文件夹加锁/解锁
     *
     * @param attachment
     * @param lockFlag
     * @param httpListener
     */
    public static void reqSwitchFolderLockState(JMAttachment attachment, int lockFlag, HttpUtil.HttpUtilListener httpListener) {
        // lockFlag is sent as given, with no confirmation or progress dialog, and httpListener
        // receives the raw result.
        final String url = "/api2/files/update?id=" + attachment.id + "&lock_flag=" + lockFlag;
        JWDataHelper.shareDataHelper().getJWData(url, httpListener);
    }

    /**
     * 从回收站恢复文件
     *
     * @param attachment
     * @param httpListener
     */
    public static void reqRestoreAttachment(JMAttachment attachment, final HttpUtil.HttpUtilListener httpListener) {
        String url;
        // This uses the same rule as deletion, where type 4 means folder. No dialog is shown, and
        // the listener is handed straight to the request.
        if (attachment.getFile_type_enum() == 4) {
            url = "/api2/files/restorefolder?";     //恢复文件夹
        } else {
            url = "/api2/files/restorefile?";       //恢复文件
        }
        url += ("fid=" + attachment.id);
        JWDataHelper.shareDataHelper().getJWData(url, httpListener);
    }

    /**
     * 删除回收站全部
     *
     * @param context
     * @param httpListener
     */
    public static void reqClearRecycleBin(final Context context, final HttpUtil.HttpUtilListener httpListener) {
        // Emptying the whole bin always goes through this confirmation first; Cancel closes the
        // dialog without a request.
        new AlertDialogPro.Builder(context)
                .setTitle(R.string.common_attention)
                .setMessage(R.string.file_recycle_clear_attention)
                .setPositiveButton(context.getResources().getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        JWDialog.showDialog(context, 0, context.getString(R.string.file_delete_wait));

                        // The request carries no id, so it applies to the entire recycle bin.
                        final String url = "/api2/files/cleanrecyclebin?";
                        JWDataHelper.shareDataHelper().getJWData(url, new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {
                                JWDialog.dismissDialog(null);
                                httpListener.onSuccessJson(data);
                            }

                            @Override
                            public void onFail() {
                                JWDialog.dismissDialog(null);
                                httpListener.onFail();
                            }
                        });
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.cancel), null)
                .show();
    }

    /**
     * 上传文件
     *
     * @param context
     * @param fileRootType
     * @param folder
     * @param group
     * @param urls
     * @param successTask 成功时执行的任务
     */
    public static void uploadFiles(final Context context, final int fileRootType, final JMAttachment folder, final JMGroup group, final List<String> urls, final Runnable successTask) {
        // Any root type other than 3, or 7 with a group, adds no scope parameter. folder_id is
        // added independently of the root type.
        Hashtable<String, String> params = new Hashtable<>();
        //fileRootType为3时发参数“public_folder=1”，为7且有群组时发参数“app_type=jw_app_group”和“app_id=群组ID”
        if (fileRootType == 3) {
            params.put("public_folder", "1");
        } else if (fileRootType == 7 && group != null) {
            params.put("app_type", "jw_app_group");
            params.put("app_id", group.id);
        }

        //folder!=null时发参数“folder_id=当前文件夹ID”
        if (folder != null) {
            params.put("folder_id", folder.id);
        }

        // Paths are taken from the front of the caller's list, which must therefore be mutable.
        // For example, 23 paths go out as batches of 10, 10 and 3 over three requests, and the
        // list is empty once the third batch has been taken.
        List<String> nurls = new ArrayList<>();
        //每次最多上传10个，剩余的在成功后继续分段上传
        if (urls.size() > 10) {
            for (int i = 0; i < 10; i++) {
                nurls.add(urls.remove(0));
            }
        } else {
            nurls.addAll(urls);
            urls.clear();
        }

        // Every path in the batch is sent under the single multipart field "pic[]".
        Hashtable<String, List<String>> files = new Hashtable<>();
        files.put("pic[]", nurls);
        Toast.makeText(context, R.string.file_upload_waiting, Toast.LENGTH_SHORT).show();
        JWDataHelper.shareDataHelper().putJWData("/api2/files/upload?", params, files, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                // The status is looked up under the JMStatus simple class name. Only code 20122
                // counts as failure, so a missing status is treated as success.
                JMStatus sx = (JMStatus) data.get(JMStatus.class.getSimpleName());
                if (sx != null && sx.code == 20122) {
                    //弹出错误提示
                    Toast.makeText(context, R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                } else {
                    // urls is the same list that the batching above drains. Empty means the last
                    // batch has gone, so the success toast and successTask run once. Otherwise the
                    // next batch is sent with the same scope and folder parameters.
                    if (urls == null || urls.size() == 0) {
                        Toast.makeText(context, R.string.file_upload_success, Toast.LENGTH_LONG).show();
                        if (successTask != null) {
                            successTask.run();      //执行成功时任务
                        }
                    } else {
                        uploadFiles(context, fileRootType, folder, group, urls, successTask);
                    }
                }
            }

            @Override
            public void onFail() {
                // A failed batch only shows a toast. successTask does not run, and the remaining
                // paths in urls are not sent.
                Toast.makeText(context, R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * 上传新文件版本
     *
     * @param context
     * @param currFileId 当前文件ID
     * @param newFileUrl 新文件的URL，本地地址
     * @param listener
     */
    public static void uploadNewFileVersion(final Context context, String currFileId, String newFileUrl, final HttpUtil.HttpUtilListener listener) {
        // fid names the existing file that the uploaded local file becomes a new version of.
        Hashtable<String, String> params = new Hashtable<>();
        params.put("fid", currFileId);

        final List<String> nurls = new ArrayList<>();
        nurls.add(newFileUrl);

        Hashtable<String, List<String>> files = new Hashtable<>();
        files.put("pic[]", nurls);

        Toast.makeText(context, R.string.file_upload_waiting, Toast.LENGTH_SHORT).show();

        JWDataHelper.shareDataHelper().putJWData("/api2/files/uploadver?", params, files, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                // The whole response is logged as JSON before it is inspected.
                Lg.d("FileOperateTool/uploadNewFileVersion/" + new Gson().toJson(data));
                JMStatus status = (JMStatus) data.get(JMStatus.class.getSimpleName());
                // This uses the same rule as uploadFiles: status code 20122 is failure, and any
                // other status or none is success. listener may be null and is called only on
                // success.
                if (status != null && status.code == 20122) { //上传失败处理
                    Toast.makeText(context, R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(context, R.string.file_upload_success, Toast.LENGTH_LONG).show();
                    if (listener != null) {
                        listener.onSuccessJson(data);
                    }
                }
            }

            @Override
            public void onFail() {
                // On a network failure only a toast is shown, and listener gets no callback.
                Toast.makeText(context, R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
