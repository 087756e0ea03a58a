/*
 * Runs the app's about screen. It fills in the version line, opens the protocol and privacy pages
 * in WebViewActivity, offers a dialog that dials the support number, and lets the user share a
 * link by email or WeChat. Sharing takes two steps: a tap starts SelectPicActivity with request
 * code 66 and three labels and icons, then onActivityResult matches the returned result code
 * against those icon drawable ids to choose email, a WeChat chat or the WeChat timeline. Two
 * hidden seven-tap gestures copy the app's data folder on debuggable builds or switch Config log
 * flags.
 */
package com.synetix.joywok;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.cfg.Config;
import com.synetix.joywok.util.FileUtil;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.io.File;
import java.util.ArrayList;

public class AboutActivity extends BaseActionBarActivity implements View.OnClickListener {

    private TextView version;
    private TextView protocol;
    private TextView policy;
    private TextView share2friends;
    SharedPreferences prefs;
    /**
     * Labels and icon ids are added in the same order, so index i in one list matches index i in
     * the other. Both lists are passed whole to the picker.
     */
    private ArrayList<String> strList = new ArrayList<>();
    private ArrayList<Integer> imgIds = new ArrayList<>();
    /**
     * Created and registered in onCreate; send2weixin uses it, so a share cannot run before
     * onCreate.
     */
    private IWXAPI api;
    /**
     * Title, description and page URL are set once in onCreate and used by both the email share
     * and the WeChat share.
     */
    private String stitle;
    private String description;
    private String url;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_about);

        version = (TextView) findViewById(R.id.tv_verson);
        String versionS = getResources().getString(R.string.verson);
        // The version resource is a format pattern, and the value from MyApp.getAppVerson fills
        // its placeholder.
        versionS = String.format(versionS, MyApp.getAppVerson(this));
        version.setText(versionS);
        protocol = (TextView) findViewById(R.id.tv_protocol);
        policy = (TextView) findViewById(R.id.tv_policy);
        share2friends = (TextView) findViewById(R.id.tv_share2friends);

        protocol.setOnClickListener(this);
        policy.setOnClickListener(this);
        share2friends.setOnClickListener(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.about));


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // 添加要显示的内容

        final Resources res = getResources();
        strList.add(res.getString(R.string.webview_link_send_email));
        strList.add(res.getString(R.string.webview_link_send_wx_hy));
        strList.add(res.getString(R.string.webview_link_send_wx_pyq));
        imgIds.add(R.drawable.webview_link_send_email);
        imgIds.add(R.drawable.webview_link_send_wx_hy);
        imgIds.add(R.drawable.webview_link_send_wx_pyq);


        // The same app id is used both to create the API object and to register the app with
        // WeChat.
        final String appId = getString(R.string.wx_app_id);
        // IWXAPI 是第三方app和微信通信的openapi接口
        api = WXAPIFactory.createWXAPI(getApplicationContext(), appId, true);
        // 将该app注册到微信
        api.registerApp(appId);

        url = "http://www.share-home.example";
        stitle = getResources().getString(R.string.share_friends_title);
        description = getResources().getString(R.string.share_friends_description);

        findViewById(R.id.tv_call_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String phoneNumber = getResources().getString(R.string.phone_number_value);
                // Spaces in the configured number become dashes, and that dashed form is both
                // shown and dialed; "12 34" appears and is called as "12-34".
                final String phoneNumberToShow = phoneNumber.replaceAll(" ", "-");
                AlertDialogPro.Builder builder = new AlertDialogPro.Builder(AboutActivity.this);
                builder.setMessage(phoneNumberToShow)
                        .setPositiveButton(R.string.contact_call_phone, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                              Intent  intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumberToShow));
                                // The call starts only if CALL_PHONE is already granted. The
                                // permission is not requested here, so without it, pressing the
                                // button places no call.
                                if (ActivityCompat.checkSelfPermission(AboutActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                    startActivity(intent);
                                }

                            }
                        }).setNegativeButton(getResources().getString(R.string.cancel), null).show();

            }
        });

        View logo = findViewById(R.id.logo);
        // Seven taps, each within three seconds of the one before, run the debug copy; the
        // counting is done in TimesClickListener.
        logo.setOnClickListener(new TimesClickListener(7) {
            @Override
            public void onTimesClick(View view) {
                copyFileForDebug();
            }
        });

        View debug_view01 = findViewById(R.id.debug_view01);
        debug_view01.setOnClickListener(new TimesClickListener(7) {
            @Override
            public void onTimesClick(View view) {

                // Normal debug logging is forced on while the other two flags flip on each
                // trigger. A second run of seven taps therefore turns smack and net logging off
                // again but leaves normal logging on.
                Config.PRINT_NORMAL_DEBUG_LOG = true;
                Config.PRINT_SMACK_DEBUG_LOG = !Config.PRINT_SMACK_DEBUG_LOG;
                Config.PRINT_NET_LOG = !Config.PRINT_NET_LOG;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow closes this screen; any other item goes to the base class, whose
        // answer is returned.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_protocol: {
                gotoProtocol();
                break;
            }
            case R.id.tv_policy: {
                gotoPrivacy();
                break;
            }
            case R.id.tv_share2friends: {
                Intent intent = new Intent(AboutActivity.this, SelectPicActivity.class);
                // The extras carry 35 and the two parallel lists, while the result comes back
                // under request code 66, which is the value onActivityResult checks.
                intent.putExtra("requestCode", 35);
                intent.putExtra("title", getResources().getString(R.string.share_friends));
                intent.putExtra("strList", strList);
                intent.putExtra("imgIds", imgIds);
                startActivityForResult(intent, 66);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            default: {
            }
            break;
        }
    }

    /**
     * Builds Config.HOST_NAME followed by "/protocol?type=ios" and opens it in the web view;
     * gotoPrivacy does the same with "/privacy?type=ios".
     */
    private void gotoProtocol() {
        StringBuffer url = new StringBuffer(getProtocolPrivacyHost());
        url.append("/protocol?type=ios");
        gotoWebActivity(url.toString());
    }

    private void gotoPrivacy() {
        StringBuffer url = new StringBuffer(getProtocolPrivacyHost());
        url.append("/privacy?type=ios");
        gotoWebActivity(url.toString());
    }

    /**
     * Returns Config.HOST_NAME as a string; the buffer adds nothing else.
     */
    private String getProtocolPrivacyHost() {
        StringBuffer sbf = new StringBuffer();
        sbf.append(Config.HOST_NAME);
        return sbf.toString();
    }

    private void gotoWebActivity(String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.URL, url);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_null; returning true lets the menu be displayed.
        getMenuInflater().inflate(R.menu.menu_null, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 66:
                // The result code is taken as the drawable id of the entry picked in
                // SelectPicActivity, so these cases must use the same ids that were put into
                // imgIds. Any other code, a cancel for instance, matches no case and nothing
                // happens.
                switch (resultCode) {
                    case R.drawable.webview_link_send_email: {
                        // SENDTO with a bare "mailto:" leaves the recipient for the user to fill
                        // in. The body is the description followed directly by the URL, with no
                        // separator.
                        Intent intentEmail = new Intent(Intent.ACTION_SENDTO);
                        intentEmail.setData(Uri.parse("mailto:"));
                        intentEmail.putExtra(Intent.EXTRA_SUBJECT, stitle);
                        intentEmail.putExtra(Intent.EXTRA_TEXT, description + url);
                        startActivity(intentEmail);
                        break;
                    }
                    case R.drawable.webview_link_send_wx_hy:
                        send2weixin(false);

                        break;
                    case R.drawable.webview_link_send_wx_pyq:
                        send2weixin(true);

                        break;
                }
                break;

        }
    }

    /**
     * Builds a webpage share carrying url, stitle, description and a thumbnail from
     * joywok_share_friends, then sends it through api. True targets the WeChat timeline scene and
     * false targets a one-to-one chat.
     */
    public void send2weixin(final boolean isTimelineCb) {
        // 初始化一个WXWebpageObject对象
        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;

        // 用WXWebpageObject对象初始化一个WXMediaMessage对象
        final WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = stitle;
        msg.description = description;
        Bitmap thumb = BitmapFactory.decodeResource(getResources(),
                R.drawable.joywok_share_friends);
        msg.thumbData = Util.bmpToByteArray(thumb, true);

        // 构造一个Req
        final SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline
                : SendMessageToWX.Req.WXSceneSession;

        // 调用api接口发送数据到微信
        api.sendReq(req);
    }

    /**
     * Appends the current time in milliseconds to type, giving "webpage" followed by the
     * millisecond count. Each request gets a distinct tag unless two are built in the same
     * millisecond; a null type yields just the number.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }


    private void copyFileForDebug() {
        // Returns at once unless the app is built debuggable, so non-debuggable builds copy
        // nothing.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        File dataDir = getCacheDir();
        // The parent of the cache directory is the app's private data folder, so the whole folder,
        // not just the cache, is copied into App_datas on external storage. The toast appears once
        // copyDir returns.
        File parentFile = dataDir.getParentFile();

        File extStorage = Environment.getExternalStorageDirectory();
        File  targetDir = new File(extStorage, "App_datas");
        FileUtil.copyDir(parentFile, targetDir);
        Toast.makeText(this, "Cache files copy finished...", Toast.LENGTH_LONG).show();
    }



    /**
     * Calls onTimesClick after clickMaxCount taps on a view, where each tap must land within 3000
     * ms of the one before; a longer pause lets clearCountTask reset the count to 0. The count
     * lives in each listener instance, so the logo and the debug view count separately.
     */
    abstract class TimesClickListener implements View.OnClickListener {

        private int clickCount = 0;
        private int clickMaxCount = 0;
        private Runnable clearCountTask = new Runnable() {
            @Override
            public void run() {
                clickCount = 0;
            }
        };

        public TimesClickListener(int clickMaxCount) {
            this.clickMaxCount = clickMaxCount;
        }

        @Override
        public void onClick(View v) {

            // Cancels the pending reset so that the three-second window restarts from this tap.
            v.removeCallbacks(clearCountTask);
            clickCount++;
            // With 7, taps one to six each schedule a reset and the seventh fires, zeroes the
            // count and shows a toast. A four-second gap after the fifth tap drops the count to 0,
            // so seven more taps are then needed.
            if(clickCount >= clickMaxCount){
                clickCount = 0;
                onTimesClick(v);
                Toast.makeText(AboutActivity.this, "clicked " + clickMaxCount+" times", Toast.LENGTH_LONG).show();
            }else{
                v.postDelayed(clearCountTask, 3000);
            }
        }


        public abstract void onTimesClick(View v);
    }
}
