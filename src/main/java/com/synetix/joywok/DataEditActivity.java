/*
 * Shows the signed-in user's profile and starts the flows that change avatar, cover and password.
 * onCreate fills name and avatar from the user JWDataHelper already holds, and onResume fetches
 * the full record, so setData overwrites those fields each time the screen comes back to the
 * front. A click starts SelectPicActivity to pick a picture. onActivityResult then starts it again
 * in preview mode under UPLOAD_PICTURE, and the next onResume shows the uploaded result. All views
 * are bound in onCreate, which must happen before setData runs.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMDepartment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMUserDetail;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.io.FileOutputStream;
import java.util.Hashtable;

/**
 * The signed-in user's own account data: avatar, cover picture and password can be changed here,
 * the rest of the profile is shown as the server holds it (/api2/users/userinfo).
 * Avatar and cover go through SelectPicActivity twice: first to pick (and crop) a picture, then in
 * its preview mode, which uploads the picture to /api2/users/picture.
 */
public class DataEditActivity extends BaseActionBarActivity implements View.OnClickListener {

    /** Request codes; 6 and 3 are also the "type" values SelectPicActivity knows for avatar and cover. */
    public static final int PICK_AVATAR = 6;
    public static final int PICK_COVER = 3;
    /**
     * Request code of the second, uploading pass through SelectPicActivity. Its result falls to
     * the default case here, and the reload in onResume picks up the change.
     */
    public static final int UPLOAD_PICTURE = 7;
    public static final int REVISE_PASSWORD = 8;

    private ImageView ivAvatar;
    private ImageView ivCover;
    private TextView tvName;
    private TextView tvTitle;
    private TextView tvDepartment;
    private TextView tvEmail;
    private TextView tvMobile;
    private TextView tvTel;

    /**
     * The shared helper that holds the signed-in user and makes the server calls and image loads.
     */
    private JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_edit);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.account_data_edit_title));

        ivAvatar = (ImageView) findViewById(R.id.account_iv_avatar);
        ivCover = (ImageView) findViewById(R.id.account_iv_cover);
        tvName = (TextView) findViewById(R.id.account_tv_name);
        tvTitle = (TextView) findViewById(R.id.account_tv_title);
        tvDepartment = (TextView) findViewById(R.id.account_tv_department);
        tvEmail = (TextView) findViewById(R.id.account_tv_email);
        tvMobile = (TextView) findViewById(R.id.account_tv_mobile);
        tvTel = (TextView) findViewById(R.id.account_tv_tel);

        findViewById(R.id.account_layout_avatar).setOnClickListener(this);
        findViewById(R.id.account_layout_cover).setOnClickListener(this);
        findViewById(R.id.account_tv_password).setOnClickListener(this);

        // Shows what is known locally at once. With no signed-in user the views keep their layout
        // defaults, and loadData also returns early.
        JMUser user = dataHelper.getUser();
        if (user != null) {
            tvName.setText(user.name);
            if (user.avatar != null) {
                dataHelper.setImageToView(2, user.avatar.avatar_l, ivAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(ivAvatar));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a picture uploaded from SelectPicActivity shows up here.
        loadData();
    }

    private void loadData() {
        JMUser user = dataHelper.getUser();
        if (user == null) {
            return;
        }
        // Asks for the signed-in user's own record by id. The reply is read from the data table
        // under the key JMUserDetail.
        String url = "/api2/users/userinfo?id=" + user.id;
        dataHelper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JMUserDetail detail = (JMUserDetail) data.get("JMUserDetail");
                // A reply without a detail record leaves the fields as they are, and a failed
                // request likewise changes nothing.
                if (detail != null) {
                    setData(detail);
                }
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
    }

    private void setData(JMUserDetail detail) {
        if (detail.avatar != null) {
            dataHelper.setImageToView(2, detail.avatar.avatar_l, ivAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(ivAvatar));
        }
        // A missing or empty cover URL skips the load, so the cover view keeps its current
        // picture.
        if (detail.mobile_cover != null && detail.mobile_cover.length() > 0) {
            dataHelper.setImageToView(4, detail.mobile_cover, ivCover, 0, dataHelper.getLayoutSize(ivCover));
        }
        tvName.setText(detail.name);
        tvTitle.setText(detail.title);
        // Joins department names and skips unnamed ones: Sales, (null), R&D gives "Sales, R&D". No
        // departments give an empty line.
        StringBuilder depts = new StringBuilder();
        if (detail.depts != null) {
            for (JMDepartment dept : detail.depts) {
                if (dept.name == null) {
                    continue;
                }
                if (depts.length() > 0) {
                    depts.append(", ");
                }
                depts.append(dept.name);
            }
        }
        tvDepartment.setText(depts.toString());
        tvEmail.setText(detail.email);
        tvMobile.setText(detail.mobile);
        tvTel.setText(detail.tel);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_layout_avatar: {
                Intent intent = new Intent(this, SelectPicActivity.class);
                // The type extra tells SelectPicActivity which kind of picture is picked. The
                // request code is the same value, so onActivityResult can tell avatar from cover.
                intent.putExtra("type", PICK_AVATAR);
                startActivityForResult(intent, PICK_AVATAR);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            break;
            case R.id.account_layout_cover: {
                Intent intent = new Intent(this, SelectPicActivity.class);
                intent.putExtra("type", PICK_COVER);
                startActivityForResult(intent, PICK_COVER);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            break;
            case R.id.account_tv_password: {
                Intent intent = new Intent(this, RevisePasswordActivity.class);
                startActivityForResult(intent, REVISE_PASSWORD);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results of every request, the upload pass included, are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case PICK_AVATAR: {
                // The cropped avatar waits in ImagePickerActivity.bitmap; the "head" preview of
                // SelectPicActivity shows it and uploads it as the avatar.
                Intent intent = new Intent(this, SelectPicActivity.class);
                intent.putExtra("picPath", "head");
                intent.putExtra("type", PICK_AVATAR);
                // This requestCode is only an extra, not the code of the call. The call itself
                // uses UPLOAD_PICTURE, so its result does not start this pick-and-upload step
                // again.
                intent.putExtra("requestCode", PICK_AVATAR);
                startActivityForResult(intent, UPLOAD_PICTURE);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            break;
            case PICK_COVER: {
                // The cover comes back as a file path. Without data or without that extra, no
                // upload pass starts.
                String path = data == null ? null : data.getStringExtra(SelectPicActivity.KEY_PHOTO_PATH);
                if (path != null) {
                    Intent intent = new Intent(this, SelectPicActivity.class);
                    intent.putExtra("picPath", path);
                    intent.putExtra("type", PICK_COVER);
                    intent.putExtra("requestCode", PICK_COVER);
                    startActivityForResult(intent, UPLOAD_PICTURE);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
            break;
            case REVISE_PASSWORD:
                // The toast shows only when RevisePasswordActivity answers RESULT_OK.
                Toast.makeText(getApplicationContext(), R.string.account_password_changed, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen through finish, so it gets the same fade as any other
        // close.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so the fade applies to this screen's closing, wherever finish is
        // called from.
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Writes the bitmap as a JPEG (quality 90) to the given path; failures are only logged.
     */
    public static void saveBitmapToSDCard(Bitmap bitmap, String imagepath) {
        try {
            FileOutputStream fos = new FileOutputStream(imagepath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
