/*
 * Shows one file attachment as a header above a comment list and loads that file's comments. The
 * attachment comes from the launching intent. If it already names its uploader, it is shown at
 * once. Otherwise its id, or an explicit "app_id" extra, is used to fetch the full record, and
 * showFile runs when the response arrives. showFile builds the header, adds a CommentFragment
 * pointed at the file's comment endpoint, and wires the preview tap to either open a photo browser
 * or close the screen.
 */
package com.synetix.joywok.sns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class SnsFileComment extends BaseActionBarActivity {
    public static final String ATTACHMENT = "JMAttachment";
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private JMAttachment itemFile;
    private String app_id;
    private boolean isOpenFile = false;
    private boolean isActivityDestroyed = false;

    private View headView;
    private ImageView image;
    private TextView fileName, userName;
    private CommentFragment mCommentList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_detail_activity);
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.file_status));

        itemFile = (JMAttachment) getIntent().getSerializableExtra(ATTACHMENT);
        app_id = getIntent().getStringExtra("app_id");
        // Only an explicit "app_id" extra enables opening the photo browser. An id copied from the
        // attachment further down does not set isOpenFile.
        if (app_id != null) {
            isOpenFile = true;
        }
        // An attachment with a user is complete enough to show now. Without one, only its id is
        // kept for the fetch. With neither an attachment nor an app_id, nothing is shown or
        // requested.
        if (itemFile != null && itemFile.user != null) {
            showFile();
        } else if (itemFile != null && itemFile.user == null) {
            app_id = itemFile.id;
        }
        // This fetch runs when an id is known and showFile has not already run from the intent
        // data above.
        if (app_id != null && mCommentList == null) {
            initData();
        }
    }

    //请求数据
    private void initData() {
        String url = "/api2/files/getfile" + "?id=" + app_id;
        helper.getJWDataWithoutCache(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                // The response table holds the parsed attachment under the class's simple name. A
                // missing entry leaves the screen without header or comments.
                itemFile = (JMAttachment) data.get(JMAttachment.class.getSimpleName());
                if (itemFile != null && !isActivityDestroyed) {
                    showFile();
                }
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Every exit, including the back arrow and the image tap, goes through this fade.
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        isActivityDestroyed = true;
        super.onDestroy();
    }

    public void showFile() {
        headView = View.inflate(SnsFileComment.this, R.layout.sns_file_comment_head, null);
        image = (ImageView) headView.findViewById(R.id.image);
        fileName = (TextView) headView.findViewById(R.id.tv_file_name);
        userName = (TextView) headView.findViewById(R.id.tv_user_ago);

        mCommentList = new CommentFragment();
        mCommentList.isFocusable = false;
        // The header is given to the fragment before the fragment is added, so the list is built
        // with it.
        mCommentList.setHeader(headView);

        FragmentManager mFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(R.id.layoutFragment, mCommentList, "mCommentList");
        transaction.commitAllowingStateLoss();

        // Type 4 is the default. Only an app_type of exactly "jw_app_joychat" switches it to 6.
        int type = 4;
        if ("jw_app_joychat".equals(itemFile.app_type)) {
            type = 6;
        }
        // For example, id "abc" and app_type "x" give
        // "/api2/comments/filecomments?app_id=abc&app_type=x".
        mCommentList.setAppURL("/api2/comments/filecomments" + "?app_id=" + itemFile.id + "&app_type=" + itemFile.app_type, type, itemFile.id);

        // The preview image takes priority over the icon. With neither, the image view keeps what
        // the layout gives it.
        if (itemFile.preview != null) {
            helper.setImageToView(2, itemFile.preview.url, image, R.drawable.default_img);
        } else if (itemFile.icon != null) {
            helper.setImageToView(2, itemFile.icon, image, R.drawable.default_img);
        }
        fileName.setText(itemFile.name);
        // A record with no user leaves the second text line as the layout sets it.
        if (itemFile.user != null) {
            String str = itemFile.user.name + " ";
            str += helper.toTimeAgo(itemFile.getCreated_at());
            userName.setText(str);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without an "app_id" extra, tapping the image simply closes this screen.
                if (isOpenFile) {
                    ArrayList<JMAttachment> files = new ArrayList<JMAttachment>();
                    files.add(itemFile);
                    Intent intent = new Intent(getApplicationContext(), PhotoBrowserActivity.class);
                    intent.putExtra("AttachmentList", files);
                    intent.putExtra("ImagePosition", 0);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


}
