/*
 * Shows the current version of one file in a list header and its older versions as rows below it.
 * The file arrives as a serializable extra; the version list is loaded from the server, the first
 * entry is dropped as the current version, and the rest fill the list. The owner can upload a new
 * version of a type 0 file, or long-press an older version to make it current or delete it. On
 * success the list and header are updated locally without reloading. Leaving by back or up returns
 * the current file, which may have changed, under the same extra key with RESULT_OK.
 */
package com.synetix.joywok.file;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.helper.PreviewHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.util.TimeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class FileVersionsActivity extends BaseActionBarActivity {

    /**
     * This request code identifies the upload result in onActivityResult.
     */
    private static final int REQ_CODE_UPLOAD_NEW_VERSION = 1;

    /**
     * The same key is used for the incoming file and for the file returned in doBack, so the
     * caller reads the updated current version with it.
     */
    public static final String INTENT_EXTRA_THE_FILE = "the_file";

    private ListView mListView = null;

    private ImageView mImageView = null;
    private TextView mTvName = null;
    private TextView mTvInfo = null;
    private TextView mTvNoData = null;

    /**
     * This is the version shown in the header. It is replaced when another version is set as
     * current or a new one is uploaded.
     */
    private JMAttachment mFile = null;
    /**
     * Only older versions are kept here, because the current one lives in mFile.
     */
    private List<JMAttachment> mFileVersionList = new ArrayList<>();

    private JWDataHelper mDataHelper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_versions);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.file_version);

        mFile = (JMAttachment) getIntent().getSerializableExtra(INTENT_EXTRA_THE_FILE);
        // Finishing and returning before initViews lets all later code assume mFile is non-null.
        if (mFile == null) {
            finish();
            return;
        }

        mDataHelper = JWDataHelper.shareDataHelper();
        initViews();
        initDatas();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The upload action appears only for type 0 files whose owner id equals the logged-in
        // user's id. This assumes getUser() and the owner's id are non-null.
        if (mFile.user != null
                && mFile.getFile_type_enum() == 0
                && mFile.user.id.equals(JWDataHelper.shareDataHelper().getUser().id)) { //显示上传新版本按钮
            getMenuInflater().inflate(R.menu.file_versions, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // doBack sets the result before finish, so the up button returns the current file
                // just as the back key does.
                doBack();
                finish();
                break;
            case R.id.action_upload:
                gotoUploadNewVersion();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void initViews() {
        mListView = (ListView) findViewById(R.id.list_view);
        View headerView = View.inflate(this, R.layout.header_file_versions, null);
        mImageView = (ImageView) headerView.findViewById(R.id.iv_image);
        mTvName = (TextView) headerView.findViewById(R.id.tv_name);
        mTvInfo = (TextView) headerView.findViewById(R.id.tv_info);
        mTvNoData = (TextView) headerView.findViewById(R.id.tv_no_data);

        updateHeaderView();

        // The header is added before setAdapter, and it takes ListView position 0. Row positions
        // are therefore one higher than list indexes: position 3 is mFileVersionList index 2.
        mListView.addHeaderView(headerView);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {    //排除Header处点击
                    clickVersionItem(position - 1);
                }
            }
        });

        mListView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean retValue = true;
                if (position == 0) {    //排除Header处点击
                    // Returning false for the header leaves its long-press unconsumed.
                    retValue = false;
                } else {
                    longClickVersionItem(position - 1);
                }

                return retValue;
            }
        });
    }

    private void updateHeaderView() {
        updateFileVersionView(mImageView, mTvName, mTvInfo, mFile);
    }

    //点击文件
    private void clickVersionItem(int position) {
        final JMAttachment clickVersion = mFileVersionList.get(position);
        // Type 0 opens in the photo browser as a one-item list with "preview_no_operation" set.
        // Every other type goes to PreviewHelper.
        if (clickVersion.getFile_type_enum() == 0) { //类型为0时使用PhotoBrowserActivity预览
            Intent intent = new Intent(FileVersionsActivity.this, PhotoBrowserActivity.class);
            ArrayList<JMAttachment> fileList = new ArrayList<>();
            fileList.add(clickVersion);

            intent.putExtra("preview_no_operation", true);
            intent.putExtra("AttachmentList", fileList);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        } else {
            PreviewHelper.toPreviewFile(this, clickVersion);
        }
    }

    //长点击文件
    private void longClickVersionItem(int position) {
        // For non-owners the long-press does nothing, although the listener still reports it as
        // consumed.
        if (mFile.user != null && mFile.user.id.equals(JWDataHelper.shareDataHelper().getUser().id)) { //仅文件所有者可操作版本
            final JMAttachment clickVersion = mFileVersionList.get(position);
            // The dialog item order must match the which values below: index 0 sets the version as
            // current, and index 1 deletes it.
            String[] items = new String[] {getString(R.string.file_set_new_version), getString(R.string.file_delete)};
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == 0) {
                        doVersionOperation(clickVersion, "set");
                    } else if (which == 1) {
                        doVersionOperation(clickVersion, "del");
                    }
                }
            });
            builder.show();
        }
    }

    //文件版本操作，type=set：将指定版本文件设置为当前版本 type=del：删除指定版本
    private void doVersionOperation(final JMAttachment attach, final String type) {
        // Any other type string is ignored without a request or a message.
        if ("set".equals(type) || "del".equals(type)) {
            final JWDataHelper mJWDataHelper = JWDataHelper.shareDataHelper();
            HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    Toast.makeText(FileVersionsActivity.this, R.string.common_operation_success, Toast.LENGTH_LONG).show();
                    // Setting a version swaps it with the current file. For example, with current
                    // C and list [B, A], setting A gives list [C, B] and header A. attach is the
                    // object taken from the list, so remove finds it.
                    if (type.equals("set")) {
                        mFileVersionList.remove(attach);
                        mFileVersionList.add(0, mFile);
                        mFile = attach;
                        mAdapter.notifyDataSetChanged();
                        updateHeaderView();
                    } else {
                        // Deletion removes the version from the local list only; the header is
                        // unchanged.
                        mFileVersionList.remove(attach);
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFail() {
                    Toast.makeText(FileVersionsActivity.this, R.string.common_operation_fail, Toast.LENGTH_LONG).show();
                    Lg.w("load file version data failed!");
                }
            };

            String url = "/api2/files/version?";
            url = mJWDataHelper.urlAppendingParam(url, "id", attach.id);
            url = mJWDataHelper.urlAppendingParam(url, "type", type);
            // Skipping the cache makes the result reflect the server's state at the time of the
            // request.
            mJWDataHelper.getJWDataWithoutCache(url, listener);
        }
    }

    private void updateFileVersionView(ImageView imageView, TextView nameTv, TextView infoTv, JMAttachment file) {
        if (file.preview != null) {
            // A preview image is preferred. Otherwise the icon is loaded, and type 2 files then
            // get a fixed audio cover instead.
            mDataHelper.setImageToView(2, file.preview.url, imageView, R.drawable.logo, mDataHelper.getLayoutSize(imageView));
        } else {
            mDataHelper.setImageToView(2, file.icon, imageView, R.drawable.logo, mDataHelper.getLayoutSize(imageView));
            //mp3封面处理
            if (file.getFile_type_enum() == 2) {
                imageView.setImageResource(R.drawable.mp3_bg_3);
            }
        }

        nameTv.setText(file.name + "." + file.ext_name);

        // The info line is the uploader's name (empty if there is no user), the creation date as
        // yyyy-MM-dd and the formatted size, joined by three spaces.
        StringBuffer infoBuffer = new StringBuffer(file.user != null ? file.user.name : "");
        infoBuffer.append("   ").append(TimeUtil.fromatMillisecond("yyyy-MM-dd", file.getCreated_at()));
        infoBuffer.append("   ").append(getFormFileSize(file.file_size));
        infoTv.setText(infoBuffer.toString());
    }

    private String getFormFileSize(long sizeB) {
        // 1024*1024*1024 is evaluated as an int, 1073741824, which fits before it is widened to
        // double.
        double GB = 1024 * 1024 * 1024;          //定义GB的计算常量
        float MB = 1024 * 1024f;  //定义MB的计算常量
        float KB = 1024f;        //定义KB的计算常量

        StringBuffer sb = new StringBuffer();
        // The largest unit the size reaches is used, with two decimals and left padding. For
        // example, 1536 gives 1.5 KB, formatted by "%7.2f" as "   1.50KB". Anything under 1024 is
        // shown as whole bytes, such as "500B".
        if (sizeB >= GB) {              //如果文件大小大于GB
            sb.append(String.format("%9.2f", sizeB / GB)).append("GB");          //将文件大小的单位转换为GB
        } else if (sizeB >= MB) {       //如果文件大小大于MB
            sb.append(String.format("%7.2f", sizeB / MB)).append("MB");     //将文件大小的单位转换为MB
        } else if (sizeB >= KB) {       //如果文件大小大于KB
            sb.append(String.format("%7.2f", sizeB / KB)).append("KB");  //将文件大小的单位转换为KB
        } else {
            sb.append(String.valueOf(sizeB)).append("B");
        }
        return sb.toString();
    }

    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            // Each adapter refresh also toggles the header's no-data hint. This relies on
            // initViews having set mTvNoData before setAdapter.
            int count = mFileVersionList.size();
            mTvNoData.setVisibility(count == 0 ? View.VISIBLE : View.GONE);

            return count;
        }

        @Override
        public Object getItem(int position) {
            return mFileVersionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ItemViewHolder itemViewHolder;
            // A new row is inflated with its holder stored as the tag. Recycled rows get their
            // holder back from the tag instead of looking up views again.
            if (convertView == null) {
                view = View.inflate(FileVersionsActivity.this, R.layout.item_list_file_versions, null);
                itemViewHolder = new ItemViewHolder(view);
                view.setTag(itemViewHolder);
            } else {
                view = convertView;
                itemViewHolder = (ItemViewHolder) view.getTag();
            }

            JMAttachment attachment = mFileVersionList.get(position);
            itemViewHolder.update(attachment);

            return view;
        }
    };

    /**
     * This caches a row's views, and update draws them with the same routine as the header.
     */
    class ItemViewHolder {
        ImageView imageView = null;
        TextView nameTv = null;
        TextView infoTv = null;

        ItemViewHolder(View rootView) {
            imageView = (ImageView) rootView.findViewById(R.id.iv_image);
            nameTv = (TextView) rootView.findViewById(R.id.tv_name);
            infoTv = (TextView) rootView.findViewById(R.id.tv_info);
        }

        public void update(JMAttachment file) {
            updateFileVersionView(imageView, nameTv, infoTv, file);
        }
    }

    private void initDatas() {
        JWDataHelper mJWDataHelper = JWDataHelper.shareDataHelper();
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                parseHttpData(data);
            }

            @Override
            public void onFail() {
                Lg.w("load file version data failed!");
            }
        };

        // The version list is always fetched fresh, bypassing the cache.
        String url = "/api2/files/versions?";
        url = mJWDataHelper.urlAppendingParam(url, "id", mFile.id);
        mJWDataHelper.getJWDataWithoutCache(url, listener);
    }

    private void parseHttpData(Hashtable<String, Object> data) {
        if (data != null) {
            // The list is stored under the JMAttachment simple class name plus "s". A missing or
            // empty list leaves the rows unchanged, so the no-data hint stays visible.
            List<JMAttachment> newFiles = (List<JMAttachment>) data.get(JMAttachment.class.getSimpleName() + "s");
            if (newFiles != null && newFiles.size() > 0) {
                newFiles.remove(0); //移除第一个：当前版本文件
                mFileVersionList.addAll(newFiles);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    //跳转上传新版本
    private void gotoUploadNewVersion() {
        Intent intent = new Intent(this, UploadFileVersionActivity.class);
        // The file goes out under "curent_file", but the new version comes back under
        // INTENT_EXTRA_THE_FILE.
        intent.putExtra("curent_file", mFile);
        startActivityForResult(intent, REQ_CODE_UPLOAD_NEW_VERSION);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result carrying a file moves the old current version to the top of the
        // list and makes the new one current. A cancel or a missing file leaves everything as it
        // was.
        if (requestCode == REQ_CODE_UPLOAD_NEW_VERSION && resultCode == Activity.RESULT_OK) {
            JMAttachment newFile = (JMAttachment) data.getSerializableExtra(INTENT_EXTRA_THE_FILE);
            if (newFile != null) {
                mFileVersionList.add(0, mFile);
                mFile = newFile;

                mAdapter.notifyDataSetChanged();
                updateHeaderView();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives it.
        doBack();
        super.onBackPressed();
    }

    /**
     * RESULT_OK with the current file is returned even when nothing changed.
     */
    private void doBack() {
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_THE_FILE, mFile);
        setResult(Activity.RESULT_OK, intent);
    }
}
