/*
 * Runs a mail compose screen with three address rows, a subject, a body and an attachment strip,
 * and sends the result to the server. onCreate reads intent extras, then initStyle picks a mode:
 * forward (the original mail is shown as HTML in a WebView), reply (addresses and quote are
 * prefilled and the reply endpoint is used), new mail, plus draft and clicked-attachment data
 * applied on top. The shared field focus (1–3 for the address rows, 4 subject, 5 body) decides
 * which row addUser, removeUser, the suggestion popup and the cursor handling act on. Sending
 * builds JSON-like strings into params, uploads local images in batches through upload, and
 * postData posts everything to sendEmailUrl. Back and home go through saveDraft, whose chooser
 * result comes back in onActivityResult.
 */
package com.synetix.joywok.joymail;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.InviteActivity;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.R;
import com.synetix.joywok.SecurityEditText;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.file.SelectFileActivity;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.ImagePickerActivity;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.sns.SnsPostActivity;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.yochat.JWChatTool;
import com.synetix.joywok.yochat.PlayAudio;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Each address row is kept as three parallel pieces indexed by the same suffix: a chip list in a
 * HorizontalFlowLayout, a SecurityEditText as the row's last child, and a List<JMUser> of the
 * chosen users.
 */
public class SendEmailActivity extends BaseActionBarActivity {

    /**
     * Static so the static helpers getEmailQm and reply, which run without an activity instance,
     * can reach the same data helper.
     */
    private static JWDataHelper helper = JWDataHelper.shareDataHelper();

    /**
     * Assigned only in forward mode by initStyle; the handler's message 110 hides it together with
     * the WebView.
     */
    View editHtml;
    private TextView addressee, tTheme, addressee22, addressee33;//收件人  ，抄送人
    private SecurityEditText edit, edit22, edit33;
    private ImageView addUser, addUser22, addUser33, ivDown;  //添加联系人
    private View layout, clickView, scrollView, downView;
    private PopupWindow popupWindow;
    private HorizontalFlowLayout flowLayout, flowLayout22, flowLayout33;
    private ListView popList;
    private EditText eTheme;
    private ScrollView scroll;
    /**
     * HTML of the forwarded mail built in initForwordData; send appends it to the body only while
     * the WebView is still visible.
     */
    String html;

    private WebView webView;

    private LinearLayout imgList;

    /**
     * Backing list of the suggestion popup adapter; replaced by server suggestions in the watcher
     * or by the picker result in onActivityResult, and filtered by checkUser before it is shown.
     */
    private List<JMUser> sUsers = new ArrayList<JMUser>();
    /**
     * Users chosen for the first address row; addUser and removeUser keep it in step with the
     * chips in flowLayout, and send turns it into the recipient field, which must not be empty.
     */
    private List<JMUser> selectUsers = new ArrayList<JMUser>();
    private List<JMUser> selectUsers22 = new ArrayList<JMUser>();
    private List<JMUser> selectUsers33 = new ArrayList<JMUser>();

    private EditText eContents;

    private JMmail forwordMail;  //转发邮件
    private JMAttachment clickAttachment;

    private String reply;        //回复邮件
    private ArrayList<JMUser> replyList;
    private ArrayList<JMUser> ccList;
    private JMmail replyMail;
    private ArrayList<JMAttachment> fileList;

    private JMmail draftMail;   //草稿邮件

    private String cont;         //回复时带入的邮件内容

    /**
     * 1, 2 and 3 select the three address rows, 4 the subject, 5 the body; with 4 or 5, the
     * row-routed methods (addUser, removeUser, checkUser, showPopWindow) do nothing.
     */
    private int focus;
    private String mMailAddress;
    public final static String SEND_MAIL_ADDRESS = "MailAddress";
    public  static final String EMAIL_FORWORD = "EmailForword";

    /**
     * Static cache of the signature shared by every instance; getEmailQm fetches it only while it
     * is still null, and send and reply append it to outgoing bodies.
     */
    public static String jmSign;

    /**
     * Request codes for startActivityForResult; DRAFT receives the save/delete choice from
     * saveDraft, TO_SELECT_FILE the attachment choosers, ADD_CLOUD_FILES the cloud file picker.
     */
    public static final int DRAFT = 45;
    public static final int TO_SELECT_FILE = 11;
    public static final int ADD_CLOUD_FILES = 22;

    /**
     * Runs on the main thread: message 110 comes from the JavaScript bridge getString with the
     * page text, and any other message is the delayed single-tap check posted by the forward
     * overlay.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 110) {

                // Appends five blank lines and the page text to the body, then hides the HTML
                // view; once the WebView is gone, send no longer appends the forwarded HTML, so
                // the text copy replaces it.
                eContents.setText(eContents.getText().toString() + "\n" + "\n" + "\n" + "\n" + "\n" + textContent);
                editHtml.setVisibility(View.GONE);
                webView.setVisibility(View.GONE);

            } else if (!doubleClick)
                Toast.makeText(SendEmailActivity.this, R.string.email_double_click, Toast.LENGTH_SHORT).show();
        }

        ;
    };
    /**
     * Two-slot history of tap times used for double-tap detection. Example: taps at t and t+300 ms
     * leave mHits = [t, t+300], and since t >= (t+300)-1000 the second tap counts as a double tap.
     */
    long[] mHits = new long[2];
    boolean doubleClick = false;

    /**
     * Restores photoUri before anything else so a camera result delivered after the activity was
     * recreated can still be resolved in doPhoto; intent extras are read before initStyle because
     * it branches on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            photoUri = savedInstanceState.getParcelable("photo_uri");
        }
        setContentView(R.layout.send_email_activity);

        Intent intent = getIntent();
        forwordMail = (JMmail) intent.getSerializableExtra(EMAIL_FORWORD);
        clickAttachment = (JMAttachment) intent.getSerializableExtra("JMAttachment");
        reply = intent.getStringExtra("Reply");
        cont = intent.getStringExtra("Content");
        replyList = (ArrayList<JMUser>) intent.getSerializableExtra("ReplyList");
        ccList = (ArrayList<JMUser>) intent.getSerializableExtra("CcList");
        replyMail = (JMmail) intent.getSerializableExtra("ReplyMail");
        fileList = (ArrayList<JMAttachment>) intent.getSerializableExtra("FileList");
        draftMail = (JMmail) intent.getSerializableExtra("DraftMail");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        flowLayout = (HorizontalFlowLayout) findViewById(R.id.layoutText);
        edit = (SecurityEditText) findViewById(R.id.edit);
        addUser = (ImageView) findViewById(R.id.iv_add);
        addressee = (TextView) findViewById(R.id.tv_addressee);
        ivDown = (ImageView) findViewById(R.id.iv_down);
        downView = findViewById(R.id.ll_down_view);

        flowLayout22 = (HorizontalFlowLayout) findViewById(R.id.layoutText22);
        edit22 = (SecurityEditText) findViewById(R.id.edit22);
        addUser22 = (ImageView) findViewById(R.id.iv_add22);
        addressee22 = (TextView) findViewById(R.id.tv_addressee22);

        flowLayout33 = (HorizontalFlowLayout) findViewById(R.id.layoutText33);
        edit33 = (SecurityEditText) findViewById(R.id.edit33);
        addUser33 = (ImageView) findViewById(R.id.iv_add33);
        addressee33 = (TextView) findViewById(R.id.tv_addressee33);

        eTheme = (EditText) findViewById(R.id.edit_theme);
        eContents = (EditText) findViewById(R.id.edit_contents);

        tTheme = (TextView) findViewById(R.id.text_theme);
        clickView = findViewById(R.id.click_view);
        scrollView = findViewById(R.id.scroll_view);

        imgList = (LinearLayout) findViewById(R.id.img_list);
        scroll = (ScrollView) findViewById(R.id.scroll);
        webView = (WebView) findViewById(R.id.webview);
        // JavaScript is enabled so the loaded mail page can run its own scripts and reach the
        // bridge registered below; on API 16 and later, file URLs are blocked from reading other
        // file or cross-origin content.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Extends the default user agent with the app version and the current network type, so
        // requests made by the WebView carry both.
        StringBuffer ua = new StringBuffer(settings.getUserAgentString());
        ua.append(" ").append("Joywok/").append(MyApp.getAppVerson(this))
                .append(" ").append("NetType/").append(NetHelper.getNetworkType(this));
        settings.setUserAgentString(ua.toString());

        webView.setWebViewClient(new myWebViewClient());
        settings.setUseWideViewPort(true);
        // Only for new mail (no forward, reply list or reply mail): tapping the blank area below
        // the fields moves focus to the body and opens the keyboard.
        if (forwordMail == null && replyList == null && replyMail == null) {
            clickView.setVisibility(View.VISIBLE);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    eContents.requestFocus();
                    MailActivity.openKeybord(eContents, getApplicationContext());
                }
            });
        }

        // Exposes this activity to page script as the object named java; on API 17 and later only
        // methods annotated @JavascriptInterface are reachable, which in this class is getString.
        webView.addJavascriptInterface(this, "java");


        // Returning false leaves touch handling to the WebView; in forward mode initStyle replaces
        // this listener with one that also feeds the touch to the overlay.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Must run before initStyle, because initStyle sets the subject text and the subject
        // watcher registered here is what makes the subject label visible.
        setListener();

        // The popup shows address suggestions below the focused address row at full screen width;
        // its list is driven by adapter over sUsers.
        layout = View.inflate(SendEmailActivity.this, R.layout.pop_mail, null);
        popupWindow = new PopupWindow(layout,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
        // 设置背景，否则popWindow无法点击外部关闭
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_launcher));
        popList = (ListView) layout.findViewById(R.id.lv_list);

        popList.setAdapter(adapter);

        // The screen width and half the height are kept in fields, and popupYOffset starts at 90
        // dp and becomes 180 dp while the cc/bcc area is expanded.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        width = metric.widthPixels;
        height = (metric.heightPixels) / 2;
        popupYOffset = dip2px(90);
        initStyle();
        if (!NetHelper.hasNetwork(this))
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        // Prefetches the signature into the static jmSign so it is ready when send appends it.
        getEmailQm();

        // An address handed in by the caller becomes a recipient chip; focus is set to 1 first
        // because addUser routes the chip by focus.
        mMailAddress = getIntent().getStringExtra(SEND_MAIL_ADDRESS);
        if (mMailAddress != null) {
            focus = 1;
            addEmailAddress(mMailAddress);
        }

    }


    /**
     * Mode precedence is forward, then reply (which needs the reply title, reply list and reply
     * mail all present), then new mail; draft data and a clicked attachment are applied afterwards
     * in every mode.
     */
    private void initStyle() {
        String title;
        if (forwordMail != null) {
            title = getResources().getString(R.string.email_forword);
            String s = getResources().getString(R.string.sns_forward);
            // The subject gets the forward prefix and a full-width colon in front of the original
            // subject.
            eTheme.setText(s + "：" + forwordMail.subject);
            eContents.setHint("");
            initForwordData();
            // The overlay is shown, then made invisible; it still receives the WebView touches
            // forwarded by the listener below, and its click listener implements the double-tap
            // check.
            editHtml = (View) findViewById(R.id.tv_edit);
            editHtml.setVisibility(View.VISIBLE);

            webView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    editHtml.onTouchEvent(event);
                    return false;
                }
            });
            editHtml.setVisibility(View.INVISIBLE);
            editHtml.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Shifts the older tap into slot 0 and stores this tap; two taps within 1000
                    // ms count as a double tap and open the edit dialog.
                    System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                    mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                    if (mHits[0] >= (SystemClock.uptimeMillis() - 1000)) {
                        doubleClick = true;
                        new AlertDialogPro.Builder(SendEmailActivity.this)
                                .setTitle(R.string.email_edit_email)
                                .setMessage(R.string.email_edit_email_msg)
                                .setPositiveButton(R.string.email_edit_email_edit, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs the page's triggerDblClick function inside the
                                        // WebView.
                                        webView.loadUrl("javascript:triggerDblClick()");
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.cancel), null).show();
                    } else {
                        doubleClick = false;
                        // For a single tap, the check is posted 800 ms later; if no second tap has
                        // set doubleClick by then, the handler shows the double-click hint. A
                        // second tap within that time sets doubleClick to true and suppresses it.
                        handler.sendEmptyMessageDelayed(0, 800);
                    }
                }
            });


            // When the forwarded mail has no attachments of its own, those of the first mail in
            // its list are used instead.
            if (forwordMail.attaches_list == null || forwordMail.attaches_list.length == 0) {
                if (forwordMail.list != null && forwordMail.list.length > 0) {
                    forwordMail.attaches_list = forwordMail.list[0].attaches_list;
                }
            }
            if (forwordMail.attaches_list != null && forwordMail.attaches_list.length > 0) {
                for (JMAttachment att1 : forwordMail.attaches_list) {
                    picList.add(att1);
                }
                addImg();
            }
        } else if (reply != null && replyList != null && replyMail != null) {
            //回复
            title = reply;

            View vv;
            TextView tv1;
            String s;
            // Cc users are added first with focus 2, then recipients with focus 1, because addUser
            // picks the row from focus; the loop leaves focus at 1 for the recipient row.
            focus = 2;
            for (JMUser u : ccList) {
                vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
                tv1 = (TextView) vv.findViewById(R.id.text);
                tv1.setText(u.name);

                vv.setTag(u);
                addUser(vv, u);
                vv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Tapping a chip clears any earlier selection, marks this chip, and hides
                        // the row cursor, so a following delete key press removes the chip through
                        // delListener.
                        delOnFocus();
                        del = v;
                        delFocus();
                    }
                });

            }
            focus = 1;
            for (JMUser u : replyList) {
                vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
                tv1 = (TextView) vv.findViewById(R.id.text);
                tv1.setText(u.name);

                vv.setTag(u);
                addUser(vv, u);
                vv.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        delOnFocus();
                        del = v;
                        delFocus();
                    }
                });

            }

            // Attachments passed in for the reply join picList and the strip is rebuilt.
            if (fileList != null) {
                picList.addAll(fileList);
                addImg();
            }
            s = getResources().getString(R.string.email_reply_email_subject);
            eTheme.setText(s + replyMail.subject);

            // The reply target ids go into the shared params, and sendEmailUrl now points to the
            // reply endpoint, so postData sends there later.
            params.put("id", replyMail.id);
            params.put("im_id", replyMail.im_id);
            sendEmailUrl = "/api2/mail/reply?";
            if (cont == null) cont = "";
            // The quoted content handed in is placed first with blank lines after it; a missing
            // content becomes an empty string.
            String content = cont + "\n\n\n";
            eContents.setText(content);
        } else {
            title = getResources().getString(R.string.email_setmail);
            // New mail gets its body page from the signature request in initSendData.
            initSendData();
        }
        setTitle(title);

        //草稿
        if (draftMail != null) {
            // The draft body is HTML, so it is converted to plain text before it goes into the
            // editable body.
            eTheme.setText(draftMail.subject);

            String s = MailActivity.getTextFromHtml(draftMail.content);
            eContents.setText(s);
            if (draftMail.attaches_list != null && draftMail.attaches_list.length > 0) {
                for (JMAttachment att : draftMail.attaches_list) {
                    picList.add(att);
                }
                addImg();
            }
            // Draft recipients are added with focus 1 and then cc users with focus 2; when the
            // draft has cc users, focus is left at 2.
            if (draftMail.recipient != null) {
                focus = 1;
                //收件人
                View vv;
                TextView tv1;
                for (JMUser u : draftMail.recipient) {
                    vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
                    tv1 = (TextView) vv.findViewById(R.id.text);
                    tv1.setText(u.name);

                    vv.setTag(u);
                    addUser(vv, u);
                    vv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            delOnFocus();
                            del = v;
                            delFocus();
                        }
                    });
                }
            }
            if (draftMail.cc != null) {
                focus = 2;
                //抄送
                View vv;
                TextView tv1;
                for (JMUser u : draftMail.cc) {
                    vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
                    tv1 = (TextView) vv.findViewById(R.id.text);
                    tv1.setText(u.name);

                    vv.setTag(u);
                    addUser(vv, u);
                    vv.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            delOnFocus();
                            del = v;
                            delFocus();
                        }
                    });
                }


            }
        }
        // An attachment handed in through the intent is appended last, after any forward, reply or
        // draft attachments.
        if (clickAttachment != null) {
            picList.add(clickAttachment);
            addImg();
        }
    }

    /**
     * Fetches the signature, wraps it in the edit page through MailActivity.editHtml, writes that
     * page to editemail.html in the cache directory, and loads the same HTML string into the
     * WebView with loadData.
     */
    private void initSendData() {
        String url = "/api2/mail/signature?";
        helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                // This local jmSign shadows the static field, which this callback leaves
                // unchanged; the static value is set only by getEmailQm.
                String jmSign = (String) data.get("JMSign");
                if (jmSign == null || ("null".equals(jmSign)))
                    jmSign = "";
                String html = MailActivity.editHtml(new StringBuilder().append(jmSign).toString(), SendEmailActivity.this, null);
                File cacheDir = SendEmailActivity.this.getCacheDir();
                String cachePath = cacheDir.getPath();
                String editFilePath = cachePath + "/editemail.html";
                File webPage = new File(editFilePath);
                if (!webPage.exists()) {
                    try {
                        webPage.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                FileWriter writer;
                try {
                    writer = new FileWriter(webPage);
                    writer.write(html);
                    writer.flush();
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String fileUrl = "file://" + editFilePath;
                webView.loadData(html, "text/html", "utf-8");

            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
    }

    String forwordHeader;//转发头部信息
    String textContent;//转发文本内容
    String editFilePath;

    /**
     * Builds the forward header from a format string with five %s slots filled in order with
     * sender name, sender email, time, recipient list and subject, then combines it with the
     * script-stripped original body and loads the result from a cache file.
     */
    private void initForwordData() {
        forwordHeader = "<span style=\"color:#999999;font-size:17px;font-family:arial\">以下是转发的邮件:</span><br><br>----- 原始邮件 -----<br> 发件人：%s&lt;%s&gt;<br> 日期：%s<br> 收件人：%s<br> 主题：%s<br><br><br>";
        StringBuilder sb = new StringBuilder();

        // Each recipient becomes name&lt;email&gt; followed by a full-width comma, using HTML
        // entities so the angle brackets show as text.
        for (JMUser user : forwordMail.recipient) {
            sb.append(user.name + "&lt;" + user.email + "&gt;，");
        }
        // Drops the trailing comma. Example: two recipients give "A&lt;a&gt;，B&lt;b&gt;，", which
        // becomes "A&lt;a&gt;，B&lt;b&gt;".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // Only the first sender is used; created_at is multiplied by 1000L, which turns seconds
        // into milliseconds and makes the product a long so it cannot overflow an int.
        forwordHeader = String.format(forwordHeader, forwordMail.sender[0].name
                , forwordMail.sender[0].email
                , helper.toTimeAgo(forwordMail.created_at * 1000L)
                , sb.toString()
                , forwordMail.subject);
        html = MailActivity.editHtml(MailActivity.stripScripts(forwordMail.content), this, forwordHeader);

        File cacheDir = getCacheDir();
        String cachePath = cacheDir.getPath();
        editFilePath = cachePath + "/editemail.html";
        File webPage = new File(editFilePath);
        if (!webPage.exists()) {
            try {
                webPage.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(webPage);
            writer.write(html);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String fileUrl = "file://" + editFilePath;
        webView.loadUrl(fileUrl);
        webView.setVisibility(View.VISIBLE);

    }

    /**
     * Called from page script as java.getString; WebView runs bridge calls on a background thread,
     * so the text is stored and message 110 moves the view changes onto the main thread.
     */
    @JavascriptInterface
    public void getString(String value) {
        textContent = value;
        handler.sendEmptyMessage(110);
    }


    /**
     * All three address rows share the same listeners; these tell the rows apart by view id or by
     * the focus field that editFocusListener sets.
     */
    public void setListener() {
        edit.addTextChangedListener(watcher);
        edit22.addTextChangedListener(watcher);
        edit33.addTextChangedListener(watcher);
        edit.setOnClickListener(editOnClickListener);
        edit22.setOnClickListener(editOnClickListener);
        edit33.setOnClickListener(editOnClickListener);
        edit.setDelKeyEventListener(delListener);
        edit22.setDelKeyEventListener(delListener);
        edit33.setDelKeyEventListener(delListener);
        edit.setOnFocusChangeListener(editFocusListener);
        edit22.setOnFocusChangeListener(editFocusListener);
        edit33.setOnFocusChangeListener(editFocusListener);
        eTheme.setOnFocusChangeListener(editFocusListener);
        eContents.setOnFocusChangeListener(editFocusListener);
        edit.setOnEditorActionListener(editorListener);
        edit22.setOnEditorActionListener(editorListener);
        edit33.setOnEditorActionListener(editorListener);

        flowLayout.setClickable(true);
        flowLayout22.setClickable(true);
        flowLayout33.setClickable(true);
        scroll.setClickable(true);
        flowLayout.setOnTouchListener(layoutOnTouchListener);
        flowLayout22.setOnTouchListener(layoutOnTouchListener);
        flowLayout33.setOnTouchListener(layoutOnTouchListener);
        addUser.setOnClickListener(addUserListener);
        addUser22.setOnClickListener(addUserListener);
        addUser33.setOnClickListener(addUserListener);

        // Toggles the cc/bcc area; opening it moves focus to the cc row and raises popupYOffset
        // from 90 dp to 180 dp, and closing it restores 90 dp.
        ivDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downView.getVisibility() == View.GONE) {
                    downView.setVisibility(View.VISIBLE);
                    ivDown.setImageResource(R.drawable.up_arrow_);
                    edit22.requestFocus();
                    popupYOffset = dip2px(180);
                } else {
                    downView.setVisibility(View.GONE);
                    ivDown.setImageResource(R.drawable.down_arrow_);
                    popupYOffset = dip2px(90);
                }

            }
        });


        // The small subject label is shown only while the subject field has text.
        eTheme.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (s.toString().equals("")) {
                    tTheme.setVisibility(View.GONE);
                } else
                    tTheme.setVisibility(View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * On every change in an address row: blank text closes the popup; other text clears any chip
     * selection, asks the server for suggestions, and commits the text as a chip when the last
     * character is a comma, semicolon or space.
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if ("".equals(s.toString().trim())) {
                closePopWindow();
            } else {

                delOnFocus();  //键入时清空现有的选中的地址
                String ss = s.toString();

                String url = "/api2/mail/suggest?";
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("s", ss);
                helper.putJWData(url, params, null,
                        new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {
                                super.onSuccessJson(data);
                                // The response can arrive after the activity has finished, for
                                // example after send called finish, so the popup is not touched
                                // then.
                                if (!isFinishing()) {
                                    List<JMUser> JMUsers = (List<JMUser>) data.get("JMUsers");
                                    if (JMUsers != null) {
                                        sUsers = JMUsers;
                                        // Suggestions already chosen in the focused row are
                                        // removed before the list is shown; an empty result closes
                                        // the popup.
                                        checkUser();
                                        if (sUsers != null && sUsers.size() > 0) {
                                            adapter.notifyDataSetChanged();

                                            showPopWindow();
                                        } else {
                                            closePopWindow();
                                        }

                                    }
                                }
                            }

                            @Override
                            public void onFail() {
                                super.onFail();
                            }
                        });

                char c = s.charAt(s.length() - 1);
                if (c == ',' || c == ';' || c == ' ') {

                    TextView v = null;
                    if (focus == 1) {
                        v = edit;
                    } else if (focus == 2) {
                        v = edit22;
                    } else if (focus == 3) {
                        v = edit33;
                    }
                    emailDone(s.subSequence(0, s.length() - 1).toString(), v);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Filters sUsers against the row chosen by focus, comparing ids. Matches are gathered first
     * and removed afterwards, because removing inside the for-each over sUsers would throw
     * ConcurrentModificationException; with focus 4 or 5 nothing is removed.
     */
    public void checkUser() {
        List<JMUser> list = new ArrayList<JMUser>();
        for (JMUser u : sUsers) {
            if (focus == 1) {
                for (JMUser uu : selectUsers) {
                    if (u.id.equals(uu.id)) {
                        list.add(u);
                    }
                }
            } else if (focus == 2) {
                for (JMUser uu : selectUsers22) {
                    if (u.id.equals(uu.id)) {
                        list.add(u);
                    }
                }
            } else if (focus == 3) {
                for (JMUser uu : selectUsers33) {
                    if (u.id.equals(uu.id)) {
                        list.add(u);
                    }
                }
            }
        }
        // remove(Object) finds each entry because list holds the very instances taken from sUsers.
        for (JMUser u : list) {
            sUsers.remove(u);
        }
    }

    /**
     * Turns the text into a chip only if InviteActivity.isEmail accepts it and a row view is
     * given; otherwise the text stays in the box untouched. Name, email and id are all set to the
     * address, so a typed address later matches itself in checkUser by id.
     */
    public void emailDone(String email, TextView v) {
        if (InviteActivity.isEmail(email) && v != null) {
            View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
            TextView tv1 = (TextView) vv.findViewById(R.id.text);
            tv1.setText(email);

            JMUser user = new JMUser();
            user.email = email;
            user.name = email;
            user.id = email;
            vv.setTag(user);
            addUser(vv, user);
            vv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    delOnFocus();
                    del = v;
                    delFocus();
                }
            });
            // Clearing the box also fires the watcher, which closes the suggestion popup because
            // the text is now empty.
            v.setText("");
        }
    }

    /**
     * Same chip building as emailDone but without a text box to clear; used for the address passed
     * in through SEND_MAIL_ADDRESS.
     */
    public void addEmailAddress(String email) {
        if (InviteActivity.isEmail(email)) {
            View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
            TextView tv1 = (TextView) vv.findViewById(R.id.text);
            tv1.setText(email);

            JMUser user = new JMUser();
            user.email = email;
            user.name = email;
            user.id = email;
            vv.setTag(user);
            addUser(vv, user);
            vv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    delOnFocus();
                    del = v;
                    delFocus();
                }
            });

        }
    }


    /**
     * Collapses a row when focus moves elsewhere: pending typed text is committed first, the chip
     * at index 1 is restyled flat and made unclickable, and for two or more chips a summary item
     * with the count of the others is inserted at index 2 and the rest are hidden.
     */
    public void editOnFocus(List<JMUser> selectU, HorizontalFlowLayout flowL, EditText edit) {

        String e = edit.getText().toString();
        emailDone(e, edit);
        if (selectU.size() > 0) {
            View childAt = flowL.getChildAt(1);

            ((TextView) childAt.findViewById(R.id.text)).setBackgroundColor(Color.WHITE);
            childAt.setClickable(false);
            if (selectU.size() > 1) {
                View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);

                TextView tv2 = (TextView) vv.findViewById(R.id.text);
                tv2.setBackgroundColor(Color.WHITE);
                String s = getResources().getString(R.string.email_add_persons);
                s = String.format(s, selectU.size() - 1);
                tv2.setText(s);

                flowL.addView(vv, 2);
                int count = flowL.getChildCount();
                // The loop stops before the last child, the text box, so it stays visible.
                // Example: chips c1..c4 give [x, c1, summary, c2, c3, c4, edit]; count is 7,
                // indices 3 to 5 (c2, c3, c4) are hidden.
                for (int i = 0; i < count - 1; i++) {
                    View v = flowL.getChildAt(i);
                    if (i > 2) {
                        v.setVisibility(View.GONE);
                    }
                }
            }

        }
    }

    /**
     * Undoes editOnFocus: the first chip gets its outlined style and click back, the summary at
     * index 2 is removed, and every child is shown again.
     */
    public void editFocus(List<JMUser> selectU, HorizontalFlowLayout flowL) {
        if (selectU.size() > 0) {
            View childAt = flowL.getChildAt(1);
            ((TextView) childAt.findViewById(R.id.text)).setBackgroundResource(R.drawable.mail_shape_line);
            childAt.setClickable(true);
            if (selectU.size() > 1) {
                // count is read before the summary is removed, so the loop runs one index past the
                // end; the null check covers that last index.
                int count = flowL.getChildCount();
                flowL.removeViewAt(2);

                for (int i = 0; i < count; i++) {
                    View v = flowL.getChildAt(i);
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);

                    }
                }
            }

        }
    }


    //展示pop
    public void showPopWindow() {
        // Anchors the popup below the text box of the row chosen by focus; for focus 4 or 5, or
        // once the activity is finishing, nothing is shown.
        if (this.isFinishing()) {
            Lg.w("SendEmailActivity/showPopWindow/the activity has finished !");
        } else if (focus == 1) {
            popupWindow.showAsDropDown(edit);
        } else if (focus == 2) {
            popupWindow.showAsDropDown(edit22);
        } else if (focus == 3) {

            popupWindow.showAsDropDown(edit33);
        }
    }

    public void closePopWindow() {
        popupWindow.dismiss();
    }

    int width, height;

    int popupYOffset;

    /**
     * Home leads to the draft prompt; the attachment item hides the keyboard and opens a chooser
     * whose result code is the drawable id of the chosen option, handled under TO_SELECT_FILE;
     * send first checks for a network.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                saveDraft();
                return true;
            case R.id.action_accessory:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                String title = getResources().getString(R.string.email_xzfj);
                ArrayList<String> strList = new ArrayList<String>();
                ArrayList<Integer> imgIds = new ArrayList<Integer>();
                strList.add(getResources().getString(R.string.take_picture));
                strList.add(getResources().getString(R.string.photo_album));
                strList.add(getResources().getString(R.string.email_add_cloudfile));
                imgIds.add(R.drawable.picture_blue_);
                imgIds.add(R.drawable.img_red_);
                imgIds.add(R.drawable.jw_cloud_file);
                Intent intent = new Intent(this,
                        SelectPicActivity.class);
                intent.putExtra("requestCode", 99);
                intent.putExtra("title", title);
                intent.putExtra("strList", strList);
                intent.putExtra("imgIds", imgIds);
                startActivityForResult(intent, TO_SELECT_FILE);
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
                return true;
            case R.id.action_mail_send:
                if (!NetHelper.hasNetwork(this)) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else
                    send();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.send_email, menu);
        return true;
    }

    /**
     * Adds a fade transition to every close of this screen, including the ones from send and
     * postData.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in,
                R.anim.fade_out);
    }

    //选中待删除的地址，蓝底白字
    public void delFocus() {
        // Also hides the cursor of the focused row, so the selected chip, not the text, is what
        // the delete key acts on.
        if (del != null) {

            TextView tv = (TextView) del.findViewById(R.id.text);
            tv.setBackgroundResource(R.drawable.mail_shape_blue);
            tv.setTextColor(Color.WHITE);
            if (focus == 1) {
                edit.setCursorVisible(false);
            } else if (focus == 2) {
                edit22.setCursorVisible(false);
            } else if (focus == 3) {
                edit33.setCursorVisible(false);
            }
        }

    }

    //清除选中状态
    public void delOnFocus() {
        // Restores the outlined style and grey text of the selected chip, drops the selection, and
        // shows the cursor of the focused row again.
        if (del != null) {
            TextView tv = (TextView) del.findViewById(R.id.text);
            tv.setBackgroundResource(R.drawable.mail_shape_line);
            tv.setTextColor(0xff494949);
            del = null;
        }

        if (focus == 1) {
            edit.setCursorVisible(true);
        } else if (focus == 2) {
            edit22.setCursorVisible(true);
        } else if (focus == 3) {
            edit33.setCursorVisible(true);
        }
    }


    /**
     * The chooser activity returns the drawable id of the picked option as resultCode, so one
     * request code serves both the add-attachment chooser and the preview/delete chooser, told
     * apart by the icons each one offered.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 0:
                if (resultCode == RESULT_OK) {
                    ArrayList<JMUser> users = (ArrayList<JMUser>) data.getSerializableExtra("SelectedUsers");

                    // Picked users are filtered against the focused row, each becomes a chip in
                    // that row, and then sUsers is cleared so the suggestion list no longer holds
                    // them.
                    if (users.size() > 0) {
                        sUsers = users;
                        checkUser();
                        View vv;
                        TextView tv1;
                        for (JMUser jmUser : sUsers) {
                            vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
                            tv1 = (TextView) vv.findViewById(R.id.text);
                            tv1.setText(jmUser.name);
                            vv.setTag(jmUser);
                            addUser(vv, jmUser);
                            vv.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    delOnFocus();
                                    del = v;
                                    delFocus();
                                }
                            });


                        }
                        sUsers.clear();
                    }
                }
                break;
            case TO_SELECT_FILE://选择文件
                switch (resultCode) {
                    case R.drawable.img_red_:
                        pickPhoto();
                        break;
                    case R.drawable.picture_blue_:
                        takePhoto();
                        break;
                    case R.drawable.jw_cloud_file:
                        Intent file = new Intent(this, SelectFileActivity.class);
                        file.putExtra("Done", true);
                        startActivityForResult(file, ADD_CLOUD_FILES);
                        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                        break;
                    // Opens the photo browser on the whole attachment list at index, the position
                    // fileClickListener took from the tapped attachment.
                    case R.drawable.mail_file_preview:
                        Intent pintent = new Intent(this,
                                PhotoBrowserActivity.class);
                        pintent.putExtra("AttachmentList", picList);
                        pintent.putExtra("ImagePosition", index);
                        pintent.putExtra("PhotoPreviewType", 33);
                        String s = getResources().getString(R.string.chat_photo_list_title);
                        pintent.putExtra("PhotoListTitle", s);
                        startActivity(pintent);
                        break;
                    // Removes the attachment chosen in fileClickListener and rebuilds the strip,
                    // which also renumbers the rest.
                    case R.drawable.delete_red:
                        if (clickAtt != null) {
                            picList.remove(clickAtt);
                            addImg();
                        }
                        break;
                }
                break;
            // Gallery and camera results both go to doPhoto, which branches on the request code.
            case SELECT_PHOTO://相册上传图片预览
                if (resultCode == RESULT_OK) {
                    doPhoto(requestCode, resultCode, data);
                }
                break;
            case TO_TAKE_PHOTO://拍照上传 图片预览
                if (resultCode == RESULT_OK) {
                    doPhoto(requestCode, resultCode, data);
                }
                break;
            case ADD_CLOUD_FILES:
                if (resultCode == RESULT_OK) {

                    ArrayList<JMAttachment> files = (ArrayList<JMAttachment>) data.getSerializableExtra("SelectFiles");
                    picList.addAll(files);

                    addImg();
                }
                break;
            case DRAFT:
                switch (resultCode) {
                    // Saving retargets sendEmailUrl to the draft endpoint and runs the same send
                    // path in draft mode; the list screen is asked to refresh when it resumes.
                    case R.drawable.save_draft:
                        MailListActivity.resumeRefresh = true;
                        sendEmailUrl = "/api2/mail/drafe?";
                        send(true);
                        break;
                    // Deleting removes an edited draft on the server and closes only when that
                    // succeeds; a new mail that was never a draft just closes.
                    case R.drawable.delete_red:
                        //删除草稿
                        if (draftMail != null) {
                            JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
                            // The draft id is sent as a one-element JSON array in the query
                            // string, for example id=["42"].
                            String url = "/api2/mail/removedraft?id=[\"" + draftMail.id + "\"]";
                            helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
                                @Override
                                public void onSuccessJson(Hashtable<String, Object> data) {
                                    super.onSuccessJson(data);
                                    finish();
                                    JWDialog.dismissDialog(null);
                                }

                                @Override
                                public void onFail() {
                                    super.onFail();
                                    JWDialog.dismissDialog(null);
                                    Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
                                }
                            });
                            MailListActivity.resumeRefresh = true;
                        } else
                            finish();
                        break;
                }
                break;
        }
    }

    /**
     * SELECT_PHOTO and TO_TAKE_PHOTO are request codes for the gallery picker and the camera;
     * photoUri is written into the saved state so the camera output can still be found if the
     * activity is recreated while the camera runs.
     */
    private final int SELECT_PHOTO = 33;
    private static final int TO_TAKE_PHOTO = 1;
    private Uri photoUri;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("photo_uri", photoUri);
    }
    /**
     * All attachments in strip order; local images carry type -10 and a file path as url, others
     * are server files; addImg rebuilds the strip from this list, and index is the position picked
     * for preview.
     */
    ArrayList<JMAttachment> picList = new ArrayList<JMAttachment>();
    private String picPath = "";
    int index = 0;

    /**
     * Inserts an empty MediaStore image row to get a content Uri and hands it to the camera as the
     * output target; without mounted external storage only a toast is shown.
     */
    private void takePhoto() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            photoUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(intent, TO_TAKE_PHOTO);
        } else {
            Toast.makeText(this,
                    R.string.sdcard_non_existent, Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void pickPhoto() {
        Intent intetImage = new Intent(this, ImagePickerActivity.class);
        startActivityForResult(intetImage, SELECT_PHOTO);
    }

    /**
     * Turns picked images into local attachments of type -10 whose url is the file path from the
     * MediaStore DATA column and whose name is the part after the last slash, e.g.
     * "/sdcard/DCIM/a.jpg" gives "a.jpg"; ids come from JWChatTool.generateViewId.
     */
    private void doPhoto(int requestCode, int resultCode, Intent data) {

        if (requestCode == TO_TAKE_PHOTO) {
            String[] columns = {MediaStore.Images.Media.DATA};
            // Resolves the Uri that takePhoto created, so this step depends on photoUri surviving
            // a recreation.
            Cursor cursor = managedQuery(photoUri, columns, null, null,
                    null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(columns[0]);
                cursor.moveToFirst();
                picPath = cursor.getString(columnIndex); // 获取照片路径
                JMAttachment file = new JMAttachment();
                file.id = Integer.toString(JWChatTool.generateViewId());
                file.name = picPath.substring(picPath.lastIndexOf("/") + 1);
                file.url = picPath;
                // 本地图片的类型设为 -10
                file.setFile_type_enum(-10);
                picList.add(file);
                scrollView.setVisibility(View.VISIBLE);
            }
        } else if (requestCode == SELECT_PHOTO) {
            // The gallery picker returns MediaStore row ids; each one is resolved to a file path,
            // rows without a path are skipped, and the cursor is closed in finally even if reading
            // fails.
            long[] ids = data.getExtras().getLongArray("ids");
            for (long id : ids) {
                Uri imageUri = Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        Long.toString(id));
                String[] projection = {MediaStore.Images.Media.DATA};

                Cursor metaCursor = this.getApplicationContext()
                        .getContentResolver().query(
                                imageUri, projection, null, null, null);

                if (metaCursor != null) {
                    try {
                        if (metaCursor.moveToFirst()) {
                            String url = metaCursor.getString(0);
                            if (url != null) {
                                JMAttachment file = new JMAttachment();
                                file.id = Integer.toString(JWChatTool.generateViewId());
                                file.name = url.substring(url.lastIndexOf("/") + 1);
                                file.url = url;
                                // 本地图片的类型设为 -10
                                file.setFile_type_enum(-10);
                                file.ysh_local_img_id = id;
                                picList.add(file);
                            }
                        }
                    } finally {
                        metaCursor.close();
                    }
                }
            }
        }
        // Rebuilds the strip for both sources, which also shows it when it was hidden.
        addImg();
    }

    JMAttachment clickAtt;
    View del;
    /**
     * A delete key press in an address row removes the selected chip only when one is selected;
     * otherwise the box handles the key itself.
     */
    SecurityEditText.OnDelKeyEventListener delListener = new SecurityEditText.OnDelKeyEventListener() {
        @Override
        public void onDeleteClick() {
            if (del != null) removeUser();
        }
    };
    /**
     * The keyboard action button commits the typed text as a chip in the row given by the view,
     * and returning true keeps the action from going further.
     */
    TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            emailDone(v.getText().toString(), v);
            return true;
        }
    };
    /**
     * Video attachments (type name or enum 3) play from their full URL and audio ones (type name
     * or enum 2) play their mp3 inside the tapped item; anything else opens a preview/delete
     * chooser whose answer returns under TO_SELECT_FILE.
     */
    View.OnClickListener fileClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            JMAttachment att = (JMAttachment) v.getTag();

            if ("jw_n_video".equals(att.file_type)
                    || att.getFile_type_enum() == 3) {  // 预览视频

                String url = helper.getFullUrl(att.url);
                Intent intent = new Intent(SendEmailActivity.this,
                        PlayVideoActivity.class);
                intent.putExtra("VideoUrl", url);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

            } else if ("jw_n_audio".equals(att.file_type) //播放音频
                    || att.getFile_type_enum() == 2) {

                String path = helper.getFullUrl(att.mp3);
                ImageView mp3Back = (ImageView) v.findViewById(R.id.img);
                PlayAudio.playAudio.play(path, att.id, mp3Back);

            } else { //点击删除预览文件
                clickAtt = (JMAttachment) v.getTag();
                // error_code carries the position addImg wrote into the attachment, which the
                // preview case uses as the start image.
                index = clickAtt.error_code;
                String title = getResources().getString(R.string.email_fjcz);
                ArrayList<String> strList = new ArrayList<>();
                ArrayList<Integer> imgIds = new ArrayList<>();
                strList.add(getResources().getString(R.string.preview));
                strList.add(getResources().getString(R.string.file_delete));
                imgIds.add(R.drawable.mail_file_preview);
                imgIds.add(R.drawable.delete_red);
                Intent intent = new Intent(SendEmailActivity.this,
                        SelectPicActivity.class);
                intent.putExtra("requestCode", 99);
                intent.putExtra("title", title);
                intent.putExtra("strList", strList);
                intent.putExtra("imgIds", imgIds);
                startActivityForResult(intent, TO_SELECT_FILE);
                overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        }
    };

    /**
     * Clears and rebuilds the whole strip from picList; an empty list hides the strip container.
     * Thumbnails come from the preview URL, the local file for type -10, a fixed audio image, or
     * the icon URL.
     */
    public void addImg() {
        imgList.removeAllViews();
        if (picList.size() == 0) {
            scrollView.setVisibility(View.GONE);
        } else {
            for (int i = 0; i < picList.size(); i++) {
                JMAttachment att = picList.get(i);
                View view = View.inflate(getApplicationContext(), R.layout.item_mail_file, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                TextView tvName = (TextView) view.findViewById(R.id.text_name);

                if (att.preview != null) {
                    helper.setImageToView(4, att.preview.url, imageView, 0, helper.getLayoutSize(imageView));
                } else if (att.getFile_type_enum() == -10) {
                    helper.setLocalImageToView(4, att.url, imageView, helper.getLayoutSize(imageView));
                } else if ("jw_n_audio".equals(att.file_type)
                        || att.getFile_type_enum() == 2) {
                    // 音频使用固定图标，见下
                } else
                    helper.setImageToView(4, att.icon, imageView, 0, helper.getLayoutSize(imageView));

                if ("jw_n_audio".equals(att.file_type) || att.getFile_type_enum() == 2)
                    imageView.setImageResource(R.drawable.mp3_bg_3);
                else if ("jw_n_video".equals(att.file_type)
                        || att.getFile_type_enum() == 3) {
                    view.findViewById(R.id.iv_video_play).setVisibility(View.VISIBLE);
                }
                // Writes the current position into error_code on every rebuild, so positions stay
                // right after removals. Example: removing the second of three leaves the old third
                // item at position 1.
                att.error_code = i;
                view.setTag(att);
                imgList.addView(view);
                tvName.setText(att.name);
                scrollView.setVisibility(View.VISIBLE);
                view.setOnClickListener(fileClickListener);
            }
        }
    }

    class WebAppInterface {
        @JavascriptInterface
        public void scrollBy(int y) {
            Toast.makeText((getApplicationContext()), "Y=" + y, Toast.LENGTH_SHORT);
        }

        @JavascriptInterface
        public void newWebView(String link) {

        }

        @JavascriptInterface
        public void setTitle(String title) {

        }
    }

    /**
     * Adds the chip and its user to the row chosen by focus, inserting before the last child so
     * the text box stays at the end of the row; the hint is cleared and the row label shown. With
     * focus 4 or 5 neither the list nor any row changes.
     */
    public void addUser(View vv, JMUser jmUser) {
        if (focus == 1) {
            selectUsers.add(jmUser);
            flowLayout.addView(vv, flowLayout.getChildCount() - 1);
            edit.setHint("");

            addressee.setVisibility(View.VISIBLE);
        } else if (focus == 2) {
            selectUsers22.add(jmUser);
            flowLayout22.addView(vv, flowLayout22.getChildCount() - 1);
            edit22.setHint("");

            addressee22.setVisibility(View.VISIBLE);
        } else if (focus == 3) {
            selectUsers33.add(jmUser);
            flowLayout33.addView(vv, flowLayout33.getChildCount() - 1);
            edit33.setHint("");

            addressee33.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expects del to be set, as delListener checks; removes the selected chip and its user from
     * the focused row, and restores the hint and hides the label once that row is empty.
     */
    public void removeUser() {


        if (focus == 1) {
            JMUser user = (JMUser) del.getTag();
            // remove(Object) finds the user because the chip tag is the same instance addUser put
            // into the list.
            selectUsers.remove(user);
            flowLayout.removeView(del);
            edit.setCursorVisible(true);
            del = null;
            if (selectUsers.size() == 0) {
                edit.setHint(getResources().getString(R.string.email_addressee));
                addressee.setVisibility(View.GONE);
            }
        } else if (focus == 2) {
            JMUser user = (JMUser) del.getTag();
            selectUsers22.remove(user);
            flowLayout22.removeView(del);
            edit22.setCursorVisible(true);
            del = null;
            if (selectUsers22.size() == 0) {
                edit22.setHint(R.string.email_cc);
                addressee22.setVisibility(View.GONE);
            }
        } else if (focus == 3) {
            JMUser user = (JMUser) del.getTag();
            selectUsers33.remove(user);
            flowLayout33.removeView(del);
            edit33.setCursorVisible(true);
            del = null;
            if (selectUsers33.size() == 0) {
                edit33.setHint(R.string.email_bcc);
                addressee33.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Maps a tap on a row layout to focusing that row's text box.
     */
    View.OnClickListener layoutClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layoutText:
                    edit.requestFocus();
                    break;
                case R.id.layoutText22:
                    edit22.requestFocus();
                    break;
                case R.id.layoutText33:
                    edit33.requestFocus();
                    break;
            }
        }
    };
    View.OnClickListener editOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            delOnFocus();
        }
    };
    /**
     * Touches anywhere on a row are passed to the row's text box and focus it; returning true
     * consumes them, so the layout's own click handling never runs.
     */
    View.OnTouchListener layoutOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.layoutText:
                    edit.onTouchEvent(event);
                    edit.requestFocus();
                    break;
                case R.id.layoutText22:
                    edit22.onTouchEvent(event);
                    edit22.requestFocus();
                    break;
                case R.id.layoutText33:
                    edit33.onTouchEvent(event);
                    edit33.requestFocus();
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    /**
     * Opens the contact picker with request code 0; the result becomes chips in the focused row in
     * onActivityResult.
     */
    View.OnClickListener addUserListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Intent intent = new Intent(SendEmailActivity.this, ObjectSelectActivity.class);
            intent.putExtra("SelecteMode", 2);
            intent.putExtra("SourceType", 1);
            intent.putExtra("Title", SendEmailActivity.this.getResources().getString(R.string.chat_select_user_send_email));

            startActivityForResult(intent, 0);
            SendEmailActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

        }
    };
    /**
     * When any field gains focus, all add buttons are hidden and every expanded row is collapsed;
     * for an address row that row is then expanded again, focus is set and its add button shown.
     * The subject and body only set focus to 4 or 5.
     */
    View.OnFocusChangeListener editFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                addUser.setVisibility(View.GONE);
                addUser22.setVisibility(View.GONE);
                addUser33.setVisibility(View.GONE);
                // focus still holds the previous field here, so text committed by editOnFocus
                // lands in the row that was being edited.
                if (!isOnFocus) {
                    editOnFocus(selectUsers, flowLayout, edit);
                    isOnFocus = true;
                }
                if (!isOnFocus22) {
                    editOnFocus(selectUsers22, flowLayout22, edit22);
                    isOnFocus22 = true;
                }
                if (!isOnFocus33) {
                    editOnFocus(selectUsers33, flowLayout33, edit33);
                    isOnFocus33 = true;
                }
                switch (v.getId()) {
                    case R.id.edit:
                        focus = 1;
                        addUser.setVisibility(View.VISIBLE);
                        if (isOnFocus) {
                            editFocus(selectUsers, flowLayout);
                            isOnFocus = false;
                        }
                        break;
                    case R.id.edit22:
                        if (isOnFocus22) {
                            editFocus(selectUsers22, flowLayout22);
                            isOnFocus22 = false;
                        }
                        focus = 2;
                        addUser22.setVisibility(View.VISIBLE);
                        break;
                    case R.id.edit33:
                        if (isOnFocus33) {
                            editFocus(selectUsers33, flowLayout33);
                            isOnFocus33 = false;
                        }
                        focus = 3;
                        addUser33.setVisibility(View.VISIBLE);
                        break;
                    case R.id.edit_theme:
                        focus = 4;

                        break;
                    case R.id.edit_contents:
                        focus = 5;

                        break;
                }
            }
            // Runs on both focus gain and loss, so moving between fields always drops any chip
            // selection.
            delOnFocus();
        }
    };
    /**
     * true means the row is collapsed; editFocusListener flips each flag when it collapses or
     * expands that row, so a row is never collapsed twice.
     */
    boolean isOnFocus = false;
    boolean isOnFocus22 = false;
    boolean isOnFocus33 = false;
    /**
     * Lists sUsers in the popup and reuses row views through their ViewHolder; position is
     * rewritten on each bind so a click reads the user currently shown in that row.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            JMUser user = sUsers.get(position);

            ObjectSelectActivity.ViewHolder holder;
            if (convertView == null) {

                // The ViewHolder wasn't valid so inflate a new view.
                holder = new ObjectSelectActivity.ViewHolder();

                LayoutInflater inflater = (LayoutInflater) SendEmailActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.contact_item, null);
                holder.textViewName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textViewDetail = (TextView) convertView.findViewById(R.id.textViewDetail);
                holder.textViewSection = (TextView) convertView.findViewById(R.id.textViewSection);
                holder.checkBox1 = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.imageViewAvatar = (ImageView) convertView
                        .findViewById(R.id.imageViewAvatar);
                holder.imageViewLineTop = (ImageView) convertView.findViewById(R.id.imageViewLineTop);
                holder.userID = user.id;
                convertView.setTag(holder);
            } else {
                // ViewHolder was valid so get the saved state.
                holder = (ObjectSelectActivity.ViewHolder) convertView.getTag();
            }
            holder.position = position;

            holder.imageViewAvatar.setImageBitmap(null);
            if (user.avatar != null) {
                JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
                dataHelper.setImageToView(2, user.avatar.avatar_l, holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));
                holder.textViewDetail.setVisibility(View.VISIBLE);
            } else {
                JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
                dataHelper.setImageToView(2, user.logo, holder.imageViewAvatar, R.drawable.default_avatar, dataHelper.getLayoutSize(holder.imageViewAvatar));

            }


            // Underscores in the name are shown as spaces; the email is shown as detail.
            String name = user.name.replace("_", " ");
            holder.textViewName.setText(name);
            holder.textViewDetail.setText(user.email);
            holder.textViewSection.setVisibility(View.GONE);
            holder.imageViewLineTop.setVisibility(View.GONE);

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Clearing the three boxes fires the watcher, which closes the popup for the
                    // empty text without starting a new search, so sUsers still holds the tapped
                    // user when it is read below.
                    edit.setText("");
                    edit22.setText("");
                    edit33.setText("");
                    ObjectSelectActivity.ViewHolder holder = (ObjectSelectActivity.ViewHolder) v.getTag();
                    if (sUsers != null) {
                        JMUser jmUser = sUsers.get(holder.position);
                        View vv = View.inflate(getApplicationContext(), R.layout.item_mail_persion, null);
                        TextView tv1 = (TextView) vv.findViewById(R.id.text);
                        tv1.setText(jmUser.name);
                        vv.setTag(jmUser);
                        addUser(vv, jmUser);
                        vv.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                delOnFocus();
                                del = v;
                                delFocus();
                            }
                        });

                    }
                    closePopWindow();
                }
            });
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {

            return sUsers.size();
        }
    };
    //发送邮件
    ArrayList<JMAttachment> uploadFiles = new ArrayList<>();
    /**
     * Shared request fields: reply mode puts id and im_id into params early, send fills the
     * message fields, and postData adds attaches_list; sendEmailUrl is changed by reply mode and
     * by the draft save.
     */
    Hashtable<String, String> params = new Hashtable<>();
    String sendEmailUrl = "/api2/mail/send?";


    public void send() {
        send(false);
    }

    /**
     * Commits any typed recipient, then requires at least one recipient; an empty subject opens a
     * dialog that can fill in a placeholder subject and call send again. A real send closes the
     * screen at once and reports its outcome later through app toasts.
     */
    public void send(final boolean isDraft) {

        emailDone(edit.getText().toString(), edit);
        if (selectUsers.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.mail_recipient_isnull, Toast.LENGTH_SHORT).show();
        } else if (eTheme.getText().toString().trim().equals("")) {
            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(this);
            builder.setTitle(R.string.mail_subject_isnull)
                    .setMessage(R.string.mail_subject_null_msg)
                    .setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            eTheme.setText(R.string.mail_nosubject);
                            send(isDraft);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();

        } else {
            if (!isDraft) {
                Toast.makeText(getApplicationContext(), R.string.email_send_ing, Toast.LENGTH_SHORT).show();
                // Sending an edited draft also asks the server to remove that draft, without
                // waiting for the answer.
                if (draftMail != null) {
                    String url = "/api2/mail/removedraft?id=[\"" + draftMail.id + "\"]";
                    helper.getJWData(this, url, null);
                    MailListActivity.resumeRefresh = true;
                }
                finish();
            }

            // Address fields are built as JSON array text. Example: recipients a@x and b@x give
            // [{"email":"a@x"},{"email":"b@x"}], and an empty cc list gives [].
            StringBuilder sender = new StringBuilder();
            sender.append("[");
            JMUser us = helper.getUser();
            sender.append("{\"email\":\"" + us.email + "\",\"name\":\"" + us.name + "\"}");
            sender.append("]");

            StringBuilder recipient = new StringBuilder();
            recipient.append("[");
            for (JMUser user : selectUsers) {
                recipient.append("{\"email\":\"" + user.email + "\"},");
            }
            if (selectUsers.size() > 0)
                recipient.deleteCharAt(recipient.length() - 1);
            recipient.append("]");

            StringBuilder cc = new StringBuilder();
            cc.append("[");
            for (JMUser user : selectUsers22) {
                cc.append("{\"email\":\"" + user.email + "\"},");
            }
            if (selectUsers22.size() > 0)
                cc.deleteCharAt(cc.length() - 1);
            cc.append("]");

            StringBuilder bcc = new StringBuilder();
            bcc.append("[");
            for (JMUser user : selectUsers33) {
                bcc.append("{\"email\":\"" + user.email + "\"},");
            }
            if (selectUsers33.size() > 0)
                bcc.deleteCharAt(bcc.length() - 1);
            bcc.append("]");


            // 图片
            uploadFiles.clear();
            ArrayList<String> urls = new ArrayList<>();
            // Local images are compressed into new files that must be uploaded, and a null
            // compression result is skipped; server files go straight into uploadFiles.
            for (JMAttachment att : picList) {

                if (att.getFile_type_enum() == -10) {
                    String newPic = SnsPostActivity.compressImage(this, att.url);
                    if (newPic != null)
                        urls.add(newPic);
                } else { //云端文件
                    uploadFiles.add(att);
                }
            }

            String subject = eTheme.getText().toString();

            String content = eContents.getText().toString();

            params.put("sender", sender.toString());
            params.put("recipient", recipient.toString());
            params.put("cc", cc.toString());
            params.put("bcc", bcc.toString());
            params.put("subject", subject);
            // The forwarded HTML is added only while the WebView is still shown, that is, when the
            // page was not converted to text through the double tap.
            if (forwordMail != null && webView.getVisibility() == View.VISIBLE) {
                content += "<br><br><br><br><br>";
                content += html;

            }
            // New mail gets the signature only when really sent; a reply always gets the signature
            // plus a quote header with time and first sender, followed by the original content.
            if (replyMail == null) {
                if (!isDraft)
                    content += "<br><br>" + jmSign;
            } else {
                content += "<br><br>" + jmSign + "<br><br>";
                content += "在" + helper.toTimeAgo(replyMail.created_at * 1000L) + " " + replyMail.sender[0].name + "写到：\n";
                content += replyMail.content;
            }
            // Drafts keep plain newlines while sent mail uses HTML breaks. Example: "Hi\nBob" is
            // sent as "Hi<br>Bob", and a draft containing "<br>" is saved with "\n".
            if (isDraft)
                content = content.replaceAll("<br>", "\n");
            else
                content = content.replaceAll("\n", "<br>");
            params.put("content", content);


            // Local images are uploaded first and upload calls postData when the last batch is
            // done; without them the mail is posted at once.
            if (urls.size() > 0) {
                upload(urls, isDraft);
            } else {
                postData(isDraft);
            }
        }
    }

    /**
     * Fetches the signature once per process: after jmSign is set, later calls do nothing. A
     * missing or "null" value becomes empty, and double quotes are removed.
     */
    public static void getEmailQm() {
        if (jmSign == null) {
            String url = "/api2/mail/signature?";
            helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    jmSign = (String) data.get("JMSign");
                    if (jmSign == null || ("null".equals(jmSign)))
                        jmSign = "";
                    jmSign = jmSign.replace("\"", "");
                }
            });
        }
    }


    //回复邮件
    public static void reply(final Context context, List<JMUser> selectUsers, List<JMUser> cc,
                             List<JMAttachment> fileList,
                             String subject, String content, JMmail mail) {
        // Static reply used without this screen: it needs at least one recipient, builds the same
        // address fields plus an attachment id array from fileList, appends signature and quote,
        // and posts to the reply endpoint, reporting through toasts on the given context.
        if (selectUsers.size() == 0) {
            Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.email_send_ing, Toast.LENGTH_SHORT).show();


            StringBuilder sender = new StringBuilder();
            sender.append("[");
            JMUser us = helper.getUser();
            sender.append("{\"email\":\"" + us.email + "\",\"name\":\"" + us.name + "\"}");
            sender.append("]");

            StringBuilder recipient = new StringBuilder();
            recipient.append("[");
            for (JMUser user : selectUsers) {
                recipient.append("{\"email\":\"" + user.email + "\"},");
            }
            if (selectUsers.size() > 0)
                recipient.deleteCharAt(recipient.length() - 1);
            recipient.append("]");

            StringBuilder ccSb = new StringBuilder();
            ccSb.append("[");
            for (JMUser user : cc) {
                ccSb.append("{\"email\":\"" + user.email + "\"},");
            }
            if (cc.size() > 0)
                ccSb.deleteCharAt(ccSb.length() - 1);
            ccSb.append("]");


            StringBuilder attaches_list = new StringBuilder();
            attaches_list.append("[");
            for (JMAttachment att : fileList) {
                attaches_list.append("{\"id\":\"" + att.id + "\"},");
            }
            if (fileList.size() > 0)
                attaches_list.deleteCharAt(attaches_list.length() - 1);
            attaches_list.append("]");

            Hashtable<String, String> params = new Hashtable<String, String>();
            params.put("id", mail.id);
            params.put("im_id", mail.im_id);
            params.put("sender", sender.toString());
            params.put("recipient", recipient.toString());
            params.put("cc", ccSb.toString());            //抄送
            params.put("attaches_list", attaches_list.toString());
            params.put("subject", subject);
            content += "<br><br>" + jmSign + "<br><br>";
            content += "在" + helper.toTimeAgo(mail.created_at * 1000L) + " " + mail.sender[0].name + "写到：<br>";
            content += mail.content;
            // Newlines turn into HTML breaks across the whole body, including the quoted original.
            content = content.replaceAll("\n", "<br>");
            params.put("content", content);


            String url = "/api2/mail/reply?";
            helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    JMStatus status = (JMStatus) data
                            .get("JMStatus");
                    if (status != null) {
                        JWChatTool.notifyMessage(R.drawable.logo, "Success!!");
                        Toast.makeText(context, R.string.app_email_send_success, Toast.LENGTH_SHORT).show();


                    } else
                        Toast.makeText(context, R.string.app_email_send_fail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFail() {
                    super.onFail();
                    Toast.makeText(context, R.string.app_email_send_fail, Toast.LENGTH_SHORT).show();
                }
            });

        }
    }

    public void upload(ArrayList<String> urls) {
        upload(urls, false);
    }

    /**
     * Uploads up to ten paths per request, taking them from the front of urls, which is changed in
     * place. Example: 23 paths go up as 10, 10 and 3; each answer adds the returned attachments to
     * uploadFiles, and postData runs after the last one.
     */
    public void upload(final ArrayList<String> urls, final boolean isDraft) {
        String url = "/api2/files/upload?";
        final Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("app_type", "jw_app_joymail");

        Hashtable<String, List<String>> files = new Hashtable<String, List<String>>();

        ArrayList<String> nurls = new ArrayList<String>();
        for (int i = 0; i < 10; i++) {
            if (urls.size() > 0)
                nurls.add(urls.remove(0));
        }


        files.put("pic[]", nurls);

        helper.putJWData(url, params, files,
                new HttpUtil.HttpUtilListener() {
                    @Override
                    public void onSuccessJson(Hashtable<String, Object> data) {
                        ArrayList<JMAttachment> JMAttachments = (ArrayList<JMAttachment>) data
                                .get("JMAttachments");
                        uploadFiles.addAll(JMAttachments);

                        if (urls.size() == 0) {
                            postData(isDraft);
                        } else {
                            upload(urls, isDraft);
                        }
                    }

                    @Override
                    public void onFail() {
                        // A failed batch only shows a toast; the remaining paths are not uploaded
                        // and postData is not called.
                        Toast.makeText(SendEmailActivity.this, R.string.file_folder_failed_error, Toast.LENGTH_SHORT).show();
                    }

                });
    }

    public void postData() {
        postData(false);
    }

    /**
     * Adds the ids of every uploaded or server attachment as attaches_list and posts params to
     * sendEmailUrl; a draft save shows a waiting dialog until the answer comes.
     */
    public void postData(final boolean isDraft) {
        if (isDraft) {
            JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
        }

        StringBuilder attaches_list = new StringBuilder();
        attaches_list.append("[");
        for (JMAttachment att : uploadFiles) {
            attaches_list.append("{\"id\":\"" + att.id + "\"},");
        }
        if (uploadFiles.size() > 0)
            attaches_list.deleteCharAt(attaches_list.length() - 1);
        attaches_list.append("]");

        params.put("attaches_list", attaches_list.toString());

        helper.putJWData(sendEmailUrl, params, null,
                new HttpUtil.HttpUtilListener() {
                    @Override
                    public void onSuccessJson(Hashtable<String, Object> data) {
                        super.onSuccessJson(data);

                        JMStatus status = (JMStatus) data
                                .get("JMStatus");

                        // A draft save is reported as success on any answer: the old draft is
                        // removed on the server and the screen closes. A real send is judged by
                        // whether the answer holds a JMStatus.
                        if (isDraft) {
                            JWDialog.dismissDialog(null);
                            //删除草稿
                            if (draftMail != null) {
                                String url = "/api2/mail/removedraft?id=[\"" + draftMail.id + "\"]";
                                helper.getJWData(SendEmailActivity.this, url, null);
                            }

                            JWChatTool.notifyMessage(R.drawable.logo, "Success!!");
                            Toast.makeText(getApplicationContext(), R.string.mail_draft_save_success, Toast.LENGTH_SHORT).show();
                            finish();
                        } else if (status != null) {
                            JWChatTool.notifyMessage(R.drawable.logo, "Success!!");
                            Toast.makeText(getApplicationContext(), R.string.app_email_send_success, Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(getApplicationContext(), R.string.app_email_send_fail, Toast.LENGTH_SHORT).show();
                        }


                    }

                    @Override
                    public void onFail() {
                        super.onFail();
                        if (isDraft) {
                            JWDialog.dismissDialog(null);
                            Toast.makeText(getApplicationContext(), R.string.mail_draft_save_error, Toast.LENGTH_SHORT).show();
                        } else
                            Toast.makeText(getApplicationContext(), R.string.app_email_send_fail, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccessFile(byte[] data) {
                        super.onSuccessFile(data);
                    }
                });
    }

    //webview
    public class myWebViewClient extends WebViewClient {
        /**
         * After load, the page is zoomed to the screen width minus 30 px in dp and given a font
         * size scaled to its width. Example: 1080 px at density 3 gives (1080-30)/3 = 350, so
         * scale = 350 / scrollWidth.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            WindowManager manager = (WindowManager) SendEmailActivity.this.getBaseContext().getSystemService(SendEmailActivity.this.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            metrics.widthPixels -= 30;
            metrics.widthPixels = (int) (metrics.widthPixels / metrics.density);
            view.loadUrl("javascript:var scale = " + metrics.widthPixels + " / document.body.scrollWidth;"
                    + "document.body.style.fontSize=document.body.scrollWidth/320*14+\"px\"; document.body.style.zoom = scale;");
        }

        /**
         * Links are handed to an external viewer and true keeps the WebView on the compose page;
         * if no app can open the link it is only logged.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;

        }

    }

    /**
     * Converts dp to pixels with rounding. Example: 90 dp at density 2.75 gives 247.5 + 0.5,
     * truncated to 248.
     */
    public int dip2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The back key goes through the same draft prompt as the home button instead of closing
     * directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveDraft();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only a non-empty body or at least one attachment triggers the prompt; subject or addresses
     * alone let the screen close. The chooser returns the drawable id of delete or save under
     * DRAFT.
     */
    public void saveDraft() {
        if (!eContents.getText().toString().equals("") || picList.size() > 0) {
            Resources re = getResources();
            String title = re.getString(R.string.email_draft_issaved);
            ArrayList<String> strList = new ArrayList<>();
            ArrayList<Integer> imgIds = new ArrayList<>();
            strList.add(re.getString(R.string.email_delete_draft));
            strList.add(re.getString(R.string.email_save_as_draft));
            imgIds.add(R.drawable.delete_red);
            imgIds.add(R.drawable.save_draft);
            Intent intent = new Intent(SendEmailActivity.this,
                    SelectPicActivity.class);
            intent.putExtra("requestCode", 99);
            intent.putExtra("title", title);
            intent.putExtra("strList", strList);
            intent.putExtra("imgIds", imgIds);
            startActivityForResult(intent, DRAFT);
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        } else {
            finish();
        }
    }
}
