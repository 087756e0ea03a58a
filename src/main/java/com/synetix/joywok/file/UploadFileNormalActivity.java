package com.synetix.joywok.file;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMGroup;

import java.util.List;

/**
 * Uploads the photos the user picks into a place of the cloud files: a folder, the public files,
 * a group's files, or else the user's own files. The caller gets RESULT_OK once every photo is
 * uploaded.
 */
public class UploadFileNormalActivity extends UploadFileActivity {

    private static final String EXTRA_FILE_ROOT_TYPE = "file_root_type";
    private static final String EXTRA_FOLDER = "upload_folder";
    private static final String EXTRA_GROUP = "upload_group";

    /** File root type as in FileFragment: 3 public files, 7 group files, others the user's own. */
    private int mFileRootType;
    private JMAttachment mFolder;
    private JMGroup mGroup;

    /**
     * Opens the upload screen for the given place.
     *
     * @param fileRootType file root type (see FileFragment)
     * @param folder the folder to upload into, or null for the root of the place
     * @param group the group whose files get the upload (root type 7), or null
     */
    public static void open(Activity activity, int requestCode, int fileRootType, JMAttachment folder, JMGroup group) {
        Intent intent = new Intent(activity, UploadFileNormalActivity.class);
        intent.putExtra(EXTRA_FILE_ROOT_TYPE, fileRootType);
        if (folder != null) {
            intent.putExtra(EXTRA_FOLDER, folder);
        }
        if (group != null) {
            intent.putExtra(EXTRA_GROUP, group);
        }
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mFileRootType = intent.getIntExtra(EXTRA_FILE_ROOT_TYPE, 0);
        mFolder = (JMAttachment) intent.getSerializableExtra(EXTRA_FOLDER);
        mGroup = (JMGroup) intent.getSerializableExtra(EXTRA_GROUP);
        super.onCreate(savedInstanceState);

        TextView place = (TextView) findViewById(R.id.tv_upload_folder);
        if (mFolder != null) {
            place.setText(mFolder.name);
        } else if (mFileRootType == 3) {
            place.setText(R.string.file_publicfile);
        } else if (mFileRootType == 7 && mGroup != null) {
            place.setText(mGroup.name);
        } else {
            place.setText(R.string.file_myfile);
        }
    }

    @Override
    protected void doUpload(List<String> urls) {
        FileOperateTool.uploadFiles(this, mFileRootType, mFolder, mGroup, urls, new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onSelectCountChanged(int count) {
        showSelectCount(this, count);
    }

    /** Shows how many photos are picked in the count line of an upload screen, the number in red. */
    static void showSelectCount(Activity activity, int count) {
        String s = activity.getString(R.string.file_upload_msg, count);
        String number = String.valueOf(count);
        SpannableStringBuilder style = new SpannableStringBuilder(s);
        int start = s.indexOf(number);
        if (start >= 0) {
            style.setSpan(new ForegroundColorSpan(Color.RED), start, start + number.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        ((TextView) activity.findViewById(R.id.tv_title)).setText(style);
    }

    /** The place and count lines are part of the upload layout already. */
    @Override
    protected View onHeaderViewCreate() {
        return null;
    }

    @Override
    protected int getTitleRes() {
        return R.string.file_upload;
    }
}
