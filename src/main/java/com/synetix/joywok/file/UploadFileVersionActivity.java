package com.synetix.joywok.file;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.http.HttpUtil;

import java.util.Hashtable;
import java.util.List;

/**
 * Uploads one picked photo as a new version of a cloud file (extra "curent_file"). On success the
 * caller gets RESULT_OK and, when the server returns it, the new version in the extra
 * FileVersionsActivity.INTENT_EXTRA_THE_FILE.
 */
public class UploadFileVersionActivity extends UploadFileActivity {

    public static final String INTENT_EXTRA_CURRENT_FILE = "curent_file";

    private JMAttachment mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mFile = (JMAttachment) getIntent().getSerializableExtra(INTENT_EXTRA_CURRENT_FILE);
        // a new version is a single file
        setIsOneFileOnly(true);
        super.onCreate(savedInstanceState);
        if (mFile == null) {
            finish();
            return;
        }

        TextView fileName = (TextView) findViewById(R.id.tv_upload_folder);
        fileName.setText(mFile.ext_name != null ? mFile.name + "." + mFile.ext_name : mFile.name);
    }

    @Override
    protected void doUpload(List<String> urls) {
        FileOperateTool.uploadNewFileVersion(this, mFile.id, urls.get(0), new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                Intent result = new Intent();
                Object newFile = data.get(JMAttachment.class.getSimpleName());
                if (newFile instanceof JMAttachment) {
                    result.putExtra(FileVersionsActivity.INTENT_EXTRA_THE_FILE, (JMAttachment) newFile);
                }
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /** Shows how many photos are picked (none or one), the number in red. */
    @Override
    protected void onSelectCountChanged(int count) {
        UploadFileNormalActivity.showSelectCount(this, count);
    }

    /** The count line and the file's name are part of the upload layout already. */
    @Override
    protected View onHeaderViewCreate() {
        return null;
    }

    @Override
    protected int getTitleRes() {
        return R.string.files_upload_new_version;
    }
}
