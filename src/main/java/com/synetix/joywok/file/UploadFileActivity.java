/*
 * Base activity for screens that let the user pick gallery images, preview them in a grid and hand
 * their compressed paths to a subclass. onCreate builds the toolbar and grid, and subclasses
 * supply the title, an optional header view, a reaction to the selection count and the doUpload
 * step. Images come back from the picker as MediaStore ids and are resolved to file paths. They
 * are kept in mSelectedImages, the list that the adapter, the delete listener and the OK button
 * share. In one-file mode, the picker gets a different request type, the selection holds at most
 * one image and the grid shows a single cell.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class UploadFileActivity extends BaseActionBarActivity {

    /**
     * 图片请求码
     */
    public static final int REQUEST_CODE_SELECT_PHOTO = 1;

    /**
     * Controls the picker type, the selection limit and the grid cell count; set it before the
     * user opens the picker.
     */
    private boolean isOneFileOnly = false;

    //已经选择的图片
    private ArrayList<ImagePickerActivity.ImageMeta> mSelectedImages = new ArrayList<>();
    private GridView mAvatarList;

    /**
     * Side of the square thumbnails in pixels, computed once in initViews.
     */
    private int imgWidth;

    private MemberAdapter mMemberAdapter;

    private TextView mButtonOK;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_file);
        // Because initViews runs inside a subclass's super.onCreate, onHeaderViewCreate,
        // getTitleRes and onSelectCountChanged are called before the rest of that subclass's
        // onCreate body.
        initViews();
    }

    private void initViews() {
        final Toolbar configToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        mAvatarList = (GridView) findViewById(R.id.avatarList);


        // The header is added only when the subclass returns a non-null view.
        View headerView = onHeaderViewCreate();
        if (headerView != null) {
            ViewGroup headerLayout = (ViewGroup) findViewById(R.id.headerLayout);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            headerLayout.addView(headerView, lp);
        }
        // Calls onSelectCountChanged(0) before the OK button exists; changeTitle's null check
        // covers that.
        changeTitle();
        int[] whPix = DeviceUtil.getScreenWH(this);
        // As many 106dp cells as fit in the width less 30dp, with imgWidth being that width
        // divided by num. Example: width 720 with dip2px returning 60 and 212 gives num = 660 /
        // 212 = 3 and imgWidth = 220.
        int num = (whPix[0] - DeviceUtil.dip2px(this, 30)) / DeviceUtil.dip2px(this, 106);

        imgWidth = (whPix[0] - DeviceUtil.dip2px(this, 30)) / num;
        mAvatarList.setNumColumns(num);
        mMemberAdapter = new MemberAdapter(this, android.R.layout.simple_list_item_multiple_choice);
        mAvatarList.setAdapter(mMemberAdapter);

        configToolbar.setTitle(getTitleRes());
        configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    finish();
            }
        });
        initToolBarMenu(configToolbar.getMenu());
    }

    /**
     * getCount and the picker read this flag each time they run, so a change takes effect in the
     * grid after notifyDataSetChanged.
     */
    protected void setIsOneFileOnly(boolean isOneFileOnly) {
        this.isOneFileOnly = isOneFileOnly;
    }

    /**
     * Creates mButtonOK, which changeTitle and deleteImgListener recolor as the selection changes.
     */
    public void initToolBarMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.object_selector, menu);
        MenuItem item = menu.findItem(R.id.action_more);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false);
        View v = View.inflate(this, R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        if (mSelectedImages.size() == 0) {
            mButtonOK.setTextColor(0xff7d0000);
        } else {
            mButtonOK.setTextColor(0xffffffff);
        }
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection is ignored. Without a network, an error is shown and the
                // selection is kept.
                if (mSelectedImages.size() == 0) return;

                if (!NetHelper.hasNetwork(UploadFileActivity.this)) {
                    com.synetix.joywok.Toast.makeText(UploadFileActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<String> urls = new ArrayList<String>();
                String newPic = null;
                // Images whose compression returns null are skipped. doUpload gets the remaining
                // paths in selection order, and only if there is at least one.
                for (ImagePickerActivity.ImageMeta m : mSelectedImages) {

                    newPic = SnsPostActivity.compressImage(UploadFileActivity.this, m.url);
                    if (newPic != null) {
                        urls.add(newPic);
                    }
                }
                if (urls.size() > 0) {
                    doUpload(urls);
                }
            }
        });
        item.setActionView(v);
    }

    private void goToImagePickerActivity() {
        Intent intetImage = new Intent(this, ImagePickerActivity.class);
        // Sends intent_type 4 in one-file mode and 3 otherwise.
        intetImage.putExtra("intent_type", isOneFileOnly ? 4 : 3);
        startActivityForResult(intetImage, REQUEST_CODE_SELECT_PHOTO);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled, so a cancelled picker leaves the selection
        // unchanged.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case REQUEST_CODE_SELECT_PHOTO: {//上传文件
                    onSelectPhotoBack(data);

                }
                break;

            }
        }
    }

    protected abstract void doUpload(final List<String> urls);

    /**
     * Reports the current count to the subclass, then colors the OK button: white with a
     * selection, the empty-state color without.
     */
    public void changeTitle() {
        onSelectCountChanged(mSelectedImages.size());
        if (mButtonOK != null) {
            if (mSelectedImages.size() == 0) {
                mButtonOK.setTextColor(0xff7d0000);
            } else {
                mButtonOK.setTextColor(0xffffffff);
            }
        }
    }

    protected abstract void onSelectCountChanged(int count);

    protected abstract View onHeaderViewCreate();

    protected abstract int getTitleRes();

    private void onSelectPhotoBack(Intent data) {
        // Image choose done
        long[] ids = data.getExtras().getLongArray("ids");
        // The picker returns MediaStore image ids under "ids". Each id is queried for its DATA
        // column, the file path. Ids with no row or a null path are skipped.
        for (long id : ids) {
            Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
            String[] projection = new String[]{MediaStore.Images.Media.DATA};
            Cursor metaCursor = getApplicationContext().getContentResolver().query(imageUri,
                    projection, null, null, null);

            if (metaCursor != null) {
                try {
                    if (metaCursor.moveToFirst()) {
                        String url = metaCursor.getString(0);

                        if (url != null) {
                            ImagePickerActivity.ImageMeta meta = new ImagePickerActivity.ImageMeta();
                            meta.id = id;
                            meta.url = url;
                            // In one-file mode, the list is emptied before each add, so only the
                            // last resolvable id remains. For example, ids [5, 8] leave just 8.
                            if (isOneFileOnly && mSelectedImages.size() > 0) {
                                mSelectedImages.clear();
                            }
                            mSelectedImages.add(meta);
                        }
                    }
                } finally {
                    // Closed in finally, so the cursor is released even if reading throws.
                    metaCursor.close();
                }
            }
        }
        // The grid and count are refreshed once, after all ids are processed.
        mMemberAdapter.notifyDataSetChanged();
        changeTitle();
    }

    //删除图片
    View.OnClickListener deleteImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds an index, and unboxing it to int makes remove drop by position rather
            // than by object.
            int position = (Integer) v.getTag();
            mSelectedImages.remove(position);
            mMemberAdapter.notifyDataSetChanged();
            changeTitle();
            if (mSelectedImages.size() == 0) {
                mButtonOK.setTextColor(0xff7d0000);
            } else {
                mButtonOK.setTextColor(0xffffffff);
            }
        }
    };

    //增加图片
    View.OnClickListener addImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            goToImagePickerActivity();
        }
    };


    //gridview用来显示选择的上传文件的列
    public class MemberAdapter extends ArrayAdapter<JMUser> {

        public MemberAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            // One-file mode always shows one cell; otherwise there is the add tile plus one cell
            // per selection.
            return isOneFileOnly ? 1 : mSelectedImages.size() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.upload_img, null);
            }
            // In one-file mode, the single cell is the add tile while nothing is chosen and the
            // chosen image afterwards; removing that image brings the add tile back.
            if (isOneFileOnly) {
                if (mSelectedImages.isEmpty()) {
                    updateAddImageItem(convertView);
                } else {
                    updateFileItem(convertView, 0);
                }
            } else {
                if (position == 0) {
                    updateAddImageItem(convertView);
                } else {
                    updateFileItem(convertView, position - 1);
                }
            }
            return convertView;
        }

        private void updateAddImageItem(View convertView) {
            ImageView iv = (ImageView) convertView.findViewById(R.id.avatarImage);

            ImageView rv = (ImageView) convertView.findViewById(R.id.removeImage);
            rv.setVisibility(View.GONE);
            iv.setImageResource(R.drawable.upload_img_add);
            iv.setOnClickListener(addImgListener);
        }

        /**
         * filePosition indexes mSelectedImages. It becomes the remove button's tag and selects
         * whose thumbnail is loaded into the imgWidth square.
         */
        private void updateFileItem(View convertView, int filePosition) {
            ImageView iv = (ImageView) convertView.findViewById(R.id.avatarImage);

            ImageView rv = (ImageView) convertView.findViewById(R.id.removeImage);
            rv.setTag(filePosition);
            rv.setVisibility(View.VISIBLE);
            rv.setOnClickListener(deleteImgListener);

            ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
            layoutParams.width = imgWidth;
            layoutParams.height = imgWidth;
            JWDataHelper.shareDataHelper().setThumbnailToView(getContentResolver(), mSelectedImages.get(filePosition).id, iv);
        }
    }


}
