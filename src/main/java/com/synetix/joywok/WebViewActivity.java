/*
 * Shows a web page whose URL arrives in the starting Intent, signs the page's host in by setting
 * the stored session token as a cookie, and lets the user share the page's link to chat, posts,
 * WX, email or an external browser. onCreate reads the Intent extras, configures the view and its
 * two clients, then loads the page; with no network it only shows the default page and configures
 * nothing. The clients track the scheme and host of the current page, and the optional JavaScript
 * bridge uses them to turn relative links into new instances of this activity. Menu actions open a
 * picker whose result code is the drawable id of the chosen entry, and onActivityResult dispatches
 * on that id. A page can take over the menu through the bridge by choosing which item shows and
 * which script it runs.
 */
package com.synetix.joywok;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMAppaccountItem;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMLink;
import com.synetix.joywok.data.JMUrl;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.PhotoBrowserSlider;
import com.synetix.joywok.joymail.JoyMailActivity;
import com.synetix.joywok.joymail.SendEmailActivity;
import com.synetix.joywok.sns.SnsForwardActivity;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.ChatActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.platformtools.Util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class WebViewActivity extends BaseActionBarActivity {

    public static final String WEBVIEW_TITLE = "title";
    public final static String CHANGE_USER_AGENT = "ChangeUserAgent";

    /**
     * Intent extra keys read in onCreate; JOYWOK_MOBILE_APP is instead the name under which the
     * bridge object is exposed to page scripts.
     */
    public static String URL = "WebViewURL";
    public static String ENABLE_JAVA = "WebViewEnableJava";
    public static String JOYWOK_MOBILE_APP = "JoywokMobileApp";
    public static String SHARE_URL = "ShareUrl";
    public static String JM_PROXY = "JMProxy";
    public static String GO_BACK = "GoBack";

    View defaultView;
    WebView webview;

    private ProgressBar pb;

    /**
     * Both default to true and are overwritten from the SHARE_URL and GO_BACK extras; isGoBack
     * lets the home button and the back key walk the page history before the activity closes.
     */
    private boolean isShareUrl = true;
    private boolean isGoBack = true;

    private String stitle;
    private String url;
    /**
     * Scheme and host of the page being shown, first set from the starting URL and then updated as
     * links are followed in the view; openLink builds absolute links from them and the cookie is
     * set for host.
     */
    private String scheme;
    private String host;
    private boolean enableJava;
    /**
     * Script URL stored by setRightItem as "javascript:" plus the page's script; when set, the
     * more and filter items run it instead of their own action.
     */
    private String js;

    private IWXAPI api;
    private MenuItem more;
    private MenuItem filter;
    /**
     * Link shared by the share actions; taken from the "JMLink" extra, or built from the first
     * received page title when that extra is absent.
     */
    private JMLink link;
    private JMAppaccountItem.JMProxy mProxy;

    private boolean cUserAgent = false;//是否需要改变UserAgentString

    /**
     * Fixed browser user-agent string put in place of the WebView default when the
     * CHANGE_USER_AGENT extra is true, before the app suffix is appended.
     */
    String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_0) AppleWebKit/535.11 (KHTML, like Gecko) "
            + "Chrome/17.0.963.56 Safari/535.11";

    /**
     * Labels and icons for the share picker, kept at the same index in both lists; the picker
     * reports the chosen icon's drawable id as its result code.
     */
    private ArrayList<String> strList = new ArrayList<String>();
    private ArrayList<Integer> imgIds = new ArrayList<Integer>();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The WX API object is created and registered before any share, since send2weixin sends
        // through it.
        api = WXAPIFactory.createWXAPI(this.getApplicationContext(), getString(R.string.wx_app_id), true);
        api.registerApp(getString(R.string.wx_app_id));
        // A window feature must be requested before content is set, so this comes ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        webview = (WebView) findViewById(R.id.webview);
        defaultView = (View) findViewById(R.id.default_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);

        setSupportActionBar(toolbar); // 使用Toolbar作为ActionBar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Resources res = getResources();
        strList.add(res.getString(R.string.webview_link_send_chat));
        strList.add(res.getString(R.string.webview_link_send_sns));
        strList.add(res.getString(R.string.webview_link_send_wx_hy));
        strList.add(res.getString(R.string.webview_link_send_wx_pyq));
        strList.add(res.getString(R.string.webview_link_send_email));
        strList.add(res.getString(R.string.webview_link_send_safari));
        imgIds.add(R.drawable.webview_link_send_chat);
        imgIds.add(R.drawable.webview_link_send_sns);
        imgIds.add(R.drawable.webview_link_send_wx_hy);
        imgIds.add(R.drawable.webview_link_send_wx_pyq);
        imgIds.add(R.drawable.webview_link_send_email);
        imgIds.add(R.drawable.webview_link_send_safari);

        pb = (ProgressBar) findViewById(R.id.pb);
        // Without a network the default page is shown and the WebView is left unconfigured and
        // empty, so url stays null for the menu actions.
        if (!NetHelper.hasNetwork(this)) {
            setTitle("");
            defaultView.setVisibility(View.VISIBLE);
            Toast.makeText(this.getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        } else {
            cUserAgent = getIntent().getBooleanExtra(CHANGE_USER_AGENT, false);
            WebSettings settings = webview.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            // The custom user agent is set first so that the app suffix below is appended to it
            // rather than to the default.
            if (cUserAgent) {
                settings.setUserAgentString(userAgent);
            }
            // 解决屏幕宽度与页面适应问题
            settings.setSupportZoom(true);// 设置支持缩放
            settings.setBuiltInZoomControls(true);// 设置内置缩放控件
            settings.setDisplayZoomControls(false);
            settings.setUseWideViewPort(true);// 扩大比例的缩放
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 自适应屏幕
            settings.setLoadWithOverviewMode(true);

            // 在user-agent的后面加一段信息；
            StringBuffer ua = new StringBuffer(settings.getUserAgentString());
            // Result looks like "<base agent> Joywok/<app version> NetType/<network type>",
            // letting the server recognise requests from this app.
            ua.append(" ").append("Joywok/")
                    .append(MyApp.getAppVerson(this)).append(" ")
                    .append("NetType/")
                    .append(NetHelper.getNetworkType(this));
            settings.setUserAgentString(ua.toString());

            isShareUrl = getIntent().getBooleanExtra(SHARE_URL, true);
            enableJava = getIntent().getBooleanExtra(ENABLE_JAVA, false);
            isGoBack = getIntent().getBooleanExtra(GO_BACK, true);
            mProxy = (JMAppaccountItem.JMProxy) getIntent().getSerializableExtra(JM_PROXY);
            if (mProxy != null) {
            }
            // The bridge is added only when the ENABLE_JAVA extra is true; pages opened through
            // openLink always set that extra, so their children keep the bridge.
            if (enableJava)
                webview.addJavascriptInterface(new WebAppInterface(), JOYWOK_MOBILE_APP);
            stitle = getIntent().getStringExtra(WEBVIEW_TITLE);
            if (stitle != null)
                setTitle(stitle);
            link = (JMLink) getIntent().getSerializableExtra("JMLink");
            WebChromeClient wvcc = new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // The link is built from the url field, which holds the starting URL, not the
                    // URL of the page the view later navigated to.
                    if (link == null) {
                        link = new JMLink();
                        link.subject = title;
                        link.url = new JMUrl();
                        link.url.url = url;
                    }
                    // An explicit title extra always wins; a page title is used only when longer
                    // than two characters, so "ab" leaves the title unchanged.
                    if (stitle == null && title != null && title.length() > 2) {
                        stitle = title;
                        setTitle(stitle);
                    }
                }

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    pb.setProgress(progress);
                    // The bar is hidden at 100 and shown again when a link is loaded or the page
                    // is refreshed.
                    if (progress == 100) {
                        pb.setVisibility(View.GONE);
                    }
                }
            };
            webview.setWebChromeClient(wvcc);
            WebViewClient wvc = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // With the bridge on, a URL starting with "tel:" opens the dialer; "x tel:"
                    // has index 2 and is loaded as a page instead.
                    if (enableJava) {
                        int x = url.indexOf("tel:");
                        if (x == 0) {
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                    }
                    try {
                        URI uriObj = new URI(url);
                        if (enableJava && uriObj.getHost() != null && !uriObj.getHost().equalsIgnoreCase(host)) {
                            openOutside(url);
                            return true;
                        }
                        scheme = uriObj.getScheme();
                        // A link without a scheme is recorded as http so that openLink still
                        // builds a valid absolute URL from scheme and host.
                        if (scheme == null || scheme.equalsIgnoreCase("")) {
                            scheme = "http";
                        }
                        host = uriObj.getHost();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                    Lg.i("WebView--->" + url);
                    // The view loads every non-dial, same-host URL itself and returns true, so
                    // navigation never leaves this view through the default handling.
                    webview.loadUrl(url);
                    pb.setVisibility(View.VISIBLE);
                    return true;
                }

                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    Lg.d("WebViewActivity/onLoadResource/" + url);
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError e) {
                    // 证书无效时取消加载
                    handler.cancel();
                }
            };
            webview.setWebViewClient(wvc);

            url = getIntent().getStringExtra(URL);
            try {
                URI uriObj = new URI(url);
                scheme = uriObj.getScheme();
                if (scheme == null || scheme.equalsIgnoreCase("")) {
                    url = "http://" + url;
                    uriObj = new URI(url);
                }
                host = uriObj.getHost();
                scheme = uriObj.getScheme();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(getApplicationContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            JWDataHelper.shareDataHelper();
            // The token is set as PHPSESSID for the page's host, so the site receives the app's
            // session; when the URL has no host no cookie is set.
            if (host != null) {
                String token=Preferences.getString(Preferences.KEY.TOKEN, "");
                cookieManager.setCookie(host, "PHPSESSID=" + token + " ; domain=" + host + ";path=/");
            }
            // Sync is called before loadUrl so the cookie is in place for the first request.
            cookieSyncManager.sync();
            Lg.i(url);
            webview.loadUrl(url);
            // The attachment is forwarded later by the request 520 results and the email callback.
            clickAttachment = (JMAttachment) getIntent().getSerializableExtra("JMAttachment");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up first walks back through the page history, like the back key, and closes only
            // when there is nothing to go back to or going back is disabled.
            if (isGoBack && webview.canGoBack()) {
                webview.goBack();
            } else {
                finish();
            }
            break;
        case R.id.action_more:
            // A script given by the page replaces the share picker; otherwise the picker opens
            // with request code 66 and its answer arrives in onActivityResult.
            if (js != null) {
                webview.loadUrl(js);
                return true;
            }
            Intent intent = new Intent(this, SelectPicActivity.class);
            intent.putExtra("requestCode", 34);
            intent.putExtra("title", url);
            intent.putExtra("strList", strList);
            intent.putExtra("imgIds", imgIds);
            startActivityForResult(intent, 66);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            break;
        case R.id.action_share:
            PhotoBrowserSlider.shareFile(this);
            break;
        case R.id.action_filter:
            if (js != null) {
                webview.loadUrl(js);
                return true;
            }
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview, menu);
        more = menu.findItem(R.id.action_more);
        filter = menu.findItem(R.id.action_filter);
        // The filter item starts hidden and more is hidden when sharing is off or the bridge is
        // on; a page can change both later through setRightItem, which checks for null because
        // these fields are unset until the menu is created.
        filter.setVisible(false);
        if (!isShareUrl || enableJava) {
            more.setVisible(false);
        }
        return true;
    }

    private JMAttachment clickAttachment;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 66 and 520 carry the chosen entry's drawable id as the result code, while code 0
        // carries the users picked for a chat.
        switch (requestCode) {
        case 66:
            switch (resultCode) {
            case R.drawable.webview_link_copy:
                // 得到剪贴板管理器
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copy, refresh, email and browser use the url field, which is the starting URL,
                // not the current page.
                cmb.setPrimaryClip(ClipData.newPlainText("data", url));
                break;
            case R.drawable.webview_link_refresh:
                webview.loadUrl(url);
                pb.setVisibility(View.VISIBLE);
                break;
            case R.drawable.webview_link_send_chat:
                Intent intent = new Intent(this, ObjectSelectActivity.class);
                // The picker returns with request code 0, where the chat is opened with the link.
                intent.putExtra("SelecteMode", 0);
                intent.putExtra("SourceType", 0);
                intent.putExtra("Title", getResources().getString(R.string.chat_select_user_send_file));
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.drawable.webview_link_send_sns:
                Intent postIntent = new Intent(this, SnsPostActivity.class);
                postIntent.putExtra("OpenType", 11);
                postIntent.putExtra("JMLink", link);
                startActivity(postIntent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.drawable.webview_link_send_wx_hy:
                send2weixin(false);
                break;
            case R.drawable.webview_link_send_wx_pyq:
                send2weixin(true);
                break;
            case R.drawable.webview_link_send_email:
                // The mailto data with no address restricts the chooser to mail apps, and the link
                // goes in as the body text.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"));
                emailIntent.putExtra(Intent.EXTRA_TEXT, url);
                startActivity(emailIntent);
                break;
            case R.drawable.webview_link_send_safari:
                Intent intent1 = new Intent();
                intent1.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent1.setData(content_url);
                startActivity(intent1);
                break;
            default:
                break;
            }
            break;
        case 520:
            switch (resultCode) {
            case R.drawable.icon_email:
                // checkMail is handed the back callback, which opens the mail composer with the
                // clicked attachment.
                JoyMailActivity.checkMail(this, back);
                break;
            case R.drawable.mine_sns:
                Intent snsIntent = new Intent(this, SnsForwardActivity.class);
                snsIntent.putExtra("JMAttachment", clickAttachment);
                startActivity(snsIntent);
                break;
            case R.drawable.icon_yuexin:
                Intent intent2 = new Intent(this, ObjectSelectActivity.class);
                intent2.putExtra("SelecteMode", 0);
                // Same picker as the chat share but with SourceType 1; the result also lands in
                // case 0, which sends the link.
                intent2.putExtra("SourceType", 1);
                intent2.putExtra("Title", getResources().getString(R.string.chat_select_user_send_file));
                startActivityForResult(intent2, 0);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                break;
            default:
                break;
            }
            break;
        case 0:
            // Only the first selected user is used; an empty list opens nothing, and isShare2Chat
            // is set only once a chat has been started.
            if (resultCode == RESULT_OK) {
                @SuppressWarnings("unchecked")
                ArrayList<JMUser> users = (ArrayList<JMUser>) data.getSerializableExtra("SelectedUsers");
                if (users.size() > 0) {
                    JMUser user = users.get(0);
                    ChatActivity.chatWithUser(this, user, link);
                    isShare2Chat = true;
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Runs after JoyMailActivity.checkMail and opens the composer carrying the attachment from the
     * "JMAttachment" extra.
     */
    JoyMailActivity.CallBack back = new JoyMailActivity.CallBack() {

        @Override
        public void run() {
            Intent intent = new Intent(WebViewActivity.this, SendEmailActivity.class);
            intent.putExtra("JMAttachment", clickAttachment);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        }
    };

    /**
     * Static, so it is shared by every instance and outlives this activity; it is only set to true
     * here.
     */
    public static boolean isShare2Chat = false;

    /**
     * Sends the link as a web page to a WX chat, or to the timeline when isTimelineCb is true. The
     * description falls back from link.desc to link.url.url when empty, and is the page URL when
     * no link exists; the thumbnail comes from the link logo when one can be loaded, otherwise
     * from the default link icon.
     */
    public void send2weixin(boolean isTimelineCb) {
        String description = url;
        Bitmap thumb = null;
        if (link != null) {
            description = link.desc;
            if (description == null || description.equals("")) {
                description = link.url.url;
            }
            if (link.logo != null) {
                JWDataHelper jwdh = JWDataHelper.shareDataHelper();
                // getImageBitmap may return null, in which case the default icon is used below.
                thumb = jwdh.getImageBitmap(0, link.logo);
            }
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = stitle;
        msg.description = description;
        if (thumb == null)
            thumb = BitmapFactory.decodeResource(getResources(), R.drawable.default_link_icon);
        msg.thumbData = Util.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction id is "webpage" followed by the current time in milliseconds, for
        // example "webpage123456", which tells requests apart.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first, like the home button; when nothing is left or
        // isGoBack is false the normal back handling closes the activity.
        if (isGoBack && (keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
            webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private String buildTransaction(String type) {
        // A null type gives just the millisecond count; otherwise the count is appended to the
        // type.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    @Override
    public void finish() {
        super.finish();
        // The fade transition is applied after every finish, including those requested by the page
        // through closeWebView.
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    /** Hands a link to the app that opens it outside this view; nothing happens when none does. */
    private void openOutside(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    class WebAppInterface {
        /**
         * A link without a host is made absolute on the page's host and opens in a new web view,
         * sliding in when pushed. A link to another host is handed to the app that opens it.
         */
        private void openLink(String link, boolean push) {
            try {

                URI uriObj = null;
                try {
                    uriObj = new URI(link);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                if (uriObj == null || uriObj.getHost() == null || uriObj.getHost().equalsIgnoreCase("")) {
                    link = host + (link.startsWith("/") ? "" : "/") + link;
                    link = scheme + "://" + link;
                } else if (!uriObj.getHost().equalsIgnoreCase(host)) {
                    openOutside(link);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The new instance always gets the bridge, so pages opened this way can call back into
            // the app too.
            Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
            intent.putExtra(URL, link);
            intent.putExtra(ENABLE_JAVA, true);
            startActivity(intent);
            if (push) {
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        }

        @JavascriptInterface
        public void closeWebView() {
            finish();
        }

        @JavascriptInterface
        public void newWebView(String link) {
            openLink(link, false);
        }

        @JavascriptInterface
        public void pushWebView(String link) {
            openLink(link, true);
        }

        @JavascriptInterface
        public void setTitle(final String title) {
            // The title is posted to the main looper because this call arrives on the bridge
            // thread and the action bar must be changed on the UI thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    WebViewActivity.this.setTitle(title);
                }
            };
            mainHandler.post(myRunnable);
        }

        /*
         * type : 0 不显示右上角菜单 type : 1 显示右上更多 type : 2 显示右上角过滤
         */
        @JavascriptInterface
        public void setRightItem(final int type, String script) {
            // Any type other than 0, 1 or 2 leaves both items unchanged, but the script is still
            // stored.
            if (type == 0) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (more != null) {
                            more.setVisible(false);
                        }
                        if (filter != null) {
                            filter.setVisible(false);
                        }
                    }
                });
            } else if (type == 1) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (filter != null) {
                            filter.setVisible(false);
                        }
                        if (more != null) {
                            more.setVisible(true);
                        }
                    }
                });
            } else if (type == 2) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (more != null) {
                            more.setVisible(false);
                        }
                        if (filter != null) {
                            filter.setVisible(true);
                        }
                    }
                });
            }
            // A null script keeps the previously stored script, so the visible item runs the last
            // script the page set.
            if (script != null) {
                js = "javascript:" + script;
            }
            Lg.d(type + "##" + js);
        }

        @JavascriptInterface
        public void joymailTo(String mailAddress) {
            // Opens the app's own mail composer with the page's address as the recipient.
            Intent intent = new Intent(WebViewActivity.this, SendEmailActivity.class);
            intent.putExtra("MailAddress", mailAddress);
            startActivity(intent);
        }
    }
}
