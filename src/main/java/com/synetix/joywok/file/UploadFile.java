/*
 * Shows an image-upload overlay on top of a FileActivity's content view, lets the user build a
 * list of pictures in a grid, and sends them to the files upload endpoint. showView inflates the
 * overlay, wires the folder label, toolbar and OK button, and installs MemberAdapter. The adapter,
 * the add and delete listeners and changeTitle all read and write the activity's mSelectedImages
 * list, which is the shared selection state. Pressing OK compresses the selected images and hands
 * their paths to the instance upload. That method closes the overlay and posts the paths in
 * batches of ten, starting the next batch from each success callback. The static upload sends a
 * whole list in one request and does not touch the overlay.
 */
package com.synetix.joywok.file;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.LocalInviteActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UploadFile {
    public JMAttachment folder;
    public boolean isRefresh;
    public FileActivity activity;

    /**
     * True between showView and closeView; closeView checks it, so calling closeView a second time
     * does nothing.
     */
    public boolean isUploadFile = false;
    ViewGroup uploadFileView;
    ViewGroup mRootView;
    GridView mAvatarList;
    MemberAdapter mMemberAdapter;
    TextView mButtonOK;
    public TextView mTitle, mUploadFolder;
    private int imgWidth;
    int x = 0;

    //删除图片
    View.OnClickListener deleteImgListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag set in getView is an index into mSelectedImages. Unboxing it into an int
            // makes remove use the index overload rather than remove-by-object. After the removal,
            // the grid and title are refreshed and the OK button turns white if images remain, or
            // the empty-state color otherwise.
            int position = (Integer) v.getTag();
            activity.mSelectedImages.remove(position);
            mMemberAdapter.notifyDataSetChanged();
            changeTitle();
            if (activity.mSelectedImages.size() == 0) {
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

            // Opens the image picker with intent_type 3 under request code 1, the same code
            // UploadFileActivity uses for its photo requests.
            Intent intetImage = new Intent(activity, ImagePickerActivity.class);
            intetImage.putExtra("intent_type", 3);
            activity.startActivityForResult(intetImage, 1);
        }
    };

    /**
     * Binds the overlay to the FileActivity; the other methods read its mSelectedImages, mAppURL,
     * type and helper.
     */
    public UploadFile(JMAttachment folder, boolean isRefresh, FileActivity activity) {
        this.folder = folder;
        this.isRefresh = isRefresh;
        this.activity = activity;
    }

    public UploadFile(JMAttachment folder, boolean isRefresh, FileActivity2 activity) {
        this.folder = folder;
        this.isRefresh = isRefresh;
    }

    /**
     * Must run before changeTitle, closeView or either listener is used, because it creates
     * mTitle, mButtonOK, mMemberAdapter and uploadFileView, which those dereference.
     */
    public void showView() {
        isUploadFile = true;
        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRootView = (ViewGroup) activity.findViewById(android.R.id.content);
        uploadFileView = (ViewGroup) inflater.inflate(R.layout.upload_file, null);
        // A clickable overlay consumes touches, so taps do not fall through to the views beneath
        // it.
        uploadFileView.setClickable(true);
        final Toolbar configToolbar = (Toolbar) uploadFileView.findViewById(R.id.toolbar_actionbar);
        mAvatarList = (GridView) uploadFileView.findViewById(R.id.avatarList);
        mTitle = (TextView) uploadFileView.findViewById(R.id.tv_title);
        mUploadFolder = (TextView) uploadFileView.findViewById(R.id.tv_upload_folder);
        // With no folder and an app URL containing "pubfiles", the label shows the public-files
        // title. With no folder otherwise, it shows my-files. With a chosen folder, it shows the
        // folder's name.
        if (folder == null && activity.mAppURL.contains("pubfiles"))
            mUploadFolder.setText(R.string.file_publicfile);
        else if (folder == null)
            mUploadFolder.setText(R.string.file_myfile);
        else
            mUploadFolder.setText(folder.name);
        mUploadFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the folder chooser with the current folder, type 3 and request code 2,
                // which keeps this request apart from the picker's code 1.
                Intent intent = new Intent(activity,
                        LocalInviteActivity.class);
                intent.putExtra(LocalInviteActivity.TITLE,
                        activity.getResources().getString(R.string.select_folder));
                intent.putExtra(LocalInviteActivity.TYPE, 3);
                intent.putExtra(LocalInviteActivity.FOLDER, folder);
                activity.startActivityForResult(intent, 2);
                activity.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        changeTitle();
        int[] whPix = DeviceUtil.getScreenWH(activity);
        // The column count is how many 106dp cells fit in the screen width less 30dp, and imgWidth
        // divides that same width evenly among them. Example: width 1080 with dip2px returning 90
        // and 318 gives num = 990 / 318 = 3 and imgWidth = 990 / 3 = 330.
        int num = (whPix[0] - activity.dip2px(30)) / activity.dip2px(106);

        imgWidth = (whPix[0] - activity.dip2px(30)) / num;
        mAvatarList.setNumColumns(num);
        mMemberAdapter = new MemberAdapter(activity, android.R.layout.simple_list_item_multiple_choice);
        mAvatarList.setAdapter(mMemberAdapter);
        configToolbar.setTitle(R.string.new_file);
        configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For type 11 the overlay is the whole screen, so back finishes the activity
                // instead of only removing the overlay.
                if (activity.type == 11)
                    activity.finish();
                else
                    closeView();
            }
        });
        Menu menu = configToolbar.getMenu();
        activity.getMenuInflater().inflate(R.menu.object_selector, menu);
        MenuItem item = menu.findItem(R.id.action_more);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The shared selector menu is reused: its search item is hidden, and action_more gets the
        // OK button as its action view.
        searchItem.setVisible(false);
        View v = inflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.button_ok);
        if (activity.mSelectedImages.size() == 0) {
            mButtonOK.setTextColor(0xff7d0000);
        } else {
            mButtonOK.setTextColor(0xffffffff);
        }
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection does nothing. Without a network, an error is shown and the
                // method returns before closeView, so the selection survives for a retry.
                if (activity.mSelectedImages.size() == 0) return;

                if (!NetHelper.hasNetwork(activity)) {
                    com.synetix.joywok.Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                ArrayList<String> urls = new ArrayList<String>();
                String newPic = null;
                // Each image is compressed to a new path, and images whose compression returns
                // null are dropped. The upload starts only if at least one path remains.
                for (ImagePickerActivity.ImageMeta m : activity.mSelectedImages) {

                    newPic = SnsPostActivity.compressImage(activity, m.url);
                    if (newPic != null) {
                        urls.add(newPic);
                    }
                }
                if (urls.size() > 0) {
                    Toast.makeText(activity.getApplicationContext(), R.string.file_upload_waiting, Toast.LENGTH_SHORT).show();
                    // Uses the overlay's own folder and isRefresh; upload consumes urls as it
                    // sends batches.
                    upload(folder, urls, isRefresh);
                }
            }
        });
        item.setActionView(v);

        // Type 11 adds the overlay at once; every other type fades it in.
        if (activity.type == 11) {
            mRootView.addView(uploadFileView);
        } else {
            Animation anim = AnimationUtils.loadAnimation(activity, R.anim.fade_in);

            uploadFileView.setAnimation(anim);
            mRootView.addView(uploadFileView);
            anim.startNow();
        }
    }

    /**
     * Removes the overlay and empties activity.mSelectedImages, so the next showView starts with
     * no selection. upload calls this before sending, so the request works only from its own urls
     * list.
     */
    public void closeView() {
        if (isUploadFile) {
            isUploadFile = false;
            Animation anim = AnimationUtils.loadAnimation(activity.getApplicationContext(),
                    R.anim.fade_out);
            uploadFileView.setAnimation(anim);
            anim.startNow();
            mRootView.removeView(uploadFileView);
            activity.mSelectedImages.clear();
        }
    }

    //修改标题，加入选中的文件数
    public void changeTitle() {

        // The red span starts where "%d" sits in the unformatted resource and covers as many
        // characters as the count has digits; for example, 12 selected gives a two-character span.
        // This holds only while nothing before "%d" changes length when formatted. On the first
        // call from showView, mButtonOK is still null, so the color step is skipped.
        String s = activity.getResources().getString(R.string.file_upload_msg);
        int start = s.indexOf("%d");
        s = String.format(s, activity.mSelectedImages.size());
        SpannableStringBuilder style = new SpannableStringBuilder(s);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        style.setSpan(redSpan, start, start + ("" + activity.mSelectedImages.size()).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTitle.setText(style);
        if (mButtonOK != null) {
            if (activity.mSelectedImages.size() == 0) {
                mButtonOK.setTextColor(0xff7d0000);
            } else {
                mButtonOK.setTextColor(0xffffffff);
            }
        }
    }


    //先把10张发送，如果成功了再发下10张
    public void upload(final JMAttachment folder, final ArrayList<String> urls, final boolean isRefresh) {

        // folder_id is sent only when a folder is chosen, and public_folder=1 only when the app
        // URL contains "pubfiles".
        String url = "/api2/files/upload?";
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (folder != null) {
            params.put("folder_id", folder.id);
        }

        if (activity.mAppURL.contains("pubfiles")) {
            params.put("public_folder", "1");
        }

        ArrayList<String> nurls = new ArrayList<String>();

        // At most ten paths go per request, taken from the front of urls, so the caller's list
        // always holds what is still to send. For example, 25 paths go as 10, then 10, then 5 over
        // three chained calls.
        if (urls.size() > 10) {
            for (int i = 0; i < 10; i++) {
                nurls.add(urls.remove(0));
            }
        } else {
            nurls.addAll(urls);
            urls.clear();
        }
        Hashtable<String, List<String>> files = new Hashtable<String, List<String>>();
        // All paths of the batch travel under the single key pic[].
        files.put("pic[]", nurls);


        // The overlay is closed, or the activity finished for type 11, before each request in the
        // chain; closeView's flag turns the later calls into no-ops.
        if (activity.type == 11)
            activity.finish();
        else
            closeView();


        activity.helper.putJWData(url, params, files, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> jsonTable) {
                JMStatus mStatus = (JMStatus) jsonTable.get("JMStatus");
                // Status code 20122 is reported as a failure and ends the chain, leaving any
                // remaining paths in urls unsent; onFail ends it the same way.
                if (mStatus != null && mStatus.code == 20122) {
                    Toast.makeText(activity.getApplicationContext(), R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                    return;
                }
                // An empty urls means the last batch succeeded: show success, close the overlay
                // and call loadNextPage(true) if isRefresh. Otherwise, recurse to send the next
                // ten.
                if (urls == null || urls.size() == 0) {
                    Toast.makeText(activity.getApplicationContext(), R.string.file_upload_success, Toast.LENGTH_LONG).show();
                    closeView();
                    if (isRefresh)
                        activity.loadNextPage(true);
                } else {
                    upload(folder, urls, isRefresh);
                }
            }

            @Override
            public void onFail() {
                Toast.makeText(activity.getApplicationContext(), R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    //一次性上传所有文件
    public static void upload(final FileActivity activity, final JMAttachment folder, final ArrayList<String> urls, final boolean isRefresh) {

        // Sends every path in one request, using the same folder_id and public_folder rules and
        // the pic[] key. It shows its own waiting toast and never touches an overlay, so it needs
        // only a FileActivity.
        String url = "/api2/files/upload?";
        Hashtable<String, String> params = new Hashtable<String, String>();
        if (folder != null) {
            params.put("folder_id", folder.id);
        }

        if (activity.mAppURL.contains("pubfiles")) {
            params.put("public_folder", "1");
        }


        Hashtable<String, List<String>> files = new Hashtable<String, List<String>>();
        files.put("pic[]", urls);

        Toast.makeText(activity.getApplicationContext(), R.string.file_upload_waiting, Toast.LENGTH_SHORT).show();

        activity.helper.putJWData(url, params, files, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> jsonTable) {
                JMStatus mStatus = (JMStatus) jsonTable.get("JMStatus");
                if (mStatus != null && mStatus.code == 20122) {
                    Toast.makeText(activity.getApplicationContext(), R.string.file_folder_failed_error, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(activity.getApplicationContext(), R.string.file_upload_success, Toast.LENGTH_SHORT).show();
                if (isRefresh)
                    activity.loadNextPage(true);
            }

            @Override
            public void onFail() {
                Toast.makeText(activity.getApplicationContext(), R.string.file_folder_failed_error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    //gridview用来显示选择的上传文件的列
    public class MemberAdapter extends ArrayAdapter<JMUser> {

        /**
         * Nothing is ever added to the ArrayAdapter's own data. getCount and getView read
         * activity.mSelectedImages directly, so notifyDataSetChanged must follow every change to
         * that list.
         */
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
            // One extra cell for the add tile at position 0; cell n shows selection n - 1.
            return activity.mSelectedImages.size() + 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep the listeners and visibility of their previous role, so both
            // branches below reset them.
            if (convertView == null) {
                final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.upload_img, null);
            }

            if (position == 0) {
                ImageView iv = (ImageView) convertView.findViewById(R.id.avatarImage);

                ImageView rv = (ImageView) convertView.findViewById(R.id.removeImage);
                rv.setVisibility(View.GONE);
                iv.setImageResource(R.drawable.upload_img_add);
                iv.setOnClickListener(addImgListener);
            } else {
                int i = position - 1;
                ImageView iv = (ImageView) convertView.findViewById(R.id.avatarImage);

                // Clearing the listener stops a recycled add tile from still opening the picker.
                iv.setOnClickListener(null);
                ImageView rv = (ImageView) convertView.findViewById(R.id.removeImage);
                // The tag carries the selection index that deleteImgListener removes.
                rv.setTag(i);
                rv.setVisibility(View.VISIBLE);
                rv.setOnClickListener(deleteImgListener);

                // The layout params are edited in place to make the thumbnail an imgWidth square.
                ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
                layoutParams.width = imgWidth;
                layoutParams.height = imgWidth;
                JWDataHelper.shareDataHelper().setThumbnailToView(activity.getContentResolver(), activity.mSelectedImages.get(i).id, iv);
            }

            return convertView;
        }
    }
}
