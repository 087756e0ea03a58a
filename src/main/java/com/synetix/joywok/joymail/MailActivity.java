/*
 * Displays one mail thread entry and its actions. The mail arrives either as a serialized JMmail
 * in the Intent or is fetched by "app_id". A server call then replaces the `mail` field with the
 * thread entry at `index`, and setWebViewData renders its HTML body in the WebView along with
 * recipients, CC names, shared users, attachments and the snooze banner. The body is written to
 * files under the app's external "html" directory and loaded through `handler`, because a worker
 * thread builds the final page. A JavaScript bridge named "java" returns the page text into
 * `textContent`. The inline reply box and SendEmailActivity both use the shared `replyList` and
 * `ccList`.
 */
package com.synetix.joywok.joymail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.LoginActivity;
import com.synetix.joywok.MyApp;
import com.synetix.joywok.R;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.contact.ResizeLayout;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.CircleImageView;
import com.synetix.joywok.image.PhotoBrowserActivity;
import com.synetix.joywok.sns.PlayVideoActivity;
import com.synetix.joywok.thirdpart.HorizontalFlowLayout;
import com.synetix.joywok.yochat.PlayAudio;
import com.synetix.joywok.yochat.TimePickerActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MailActivity extends BaseActionBarActivity
{
    /**
     * Intent extra keys. newWebView sets URL and ENABLE_JAVA when it opens a link in a new
     * MailActivity.
     */
    public static String URL = "WebViewURL";
    public static String ENABLE_JAVA = "WebViewEnableJava";
    public static String JOYWOK_MOBILE_APP = "JoywokMobileApp";
    public static final String WEBVIEW_TITLE = "title";
    /**
     * Shared formatter for the snoozed banner. setWebViewData multiplies snoozed_at (seconds) by
     * 1000 and formats the result in the device's default time zone.
     */
    public static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    // script regular expression
    private static final String regEx_script = "<script[^>]*?>[\\s\\S]*?<\\/script>";
    // style regular expression
    private static final String regEx_style = "<style[^>]*?>[\\s\\S]*?<\\/style>";
    // HTML tag regular expression
    private static final String regEx_html = "<[^>]*>";
    // space regular expression
    private static final String regEx_space = "\\s*|\t|\r|\n";

    /**
     * Null until onCreateOptionsMenu inflates the non-second menu. changeOptionsMenu checks all
     * three before hiding any of them, because the data fetch can finish before the menu exists.
     */
    private MenuItem putoff, proce, more;

    /**
     * Process-wide helper used for every API call, image load, relative-time string and the
     * current-user lookup in this activity.
     */
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private ImageView mImgHead;
    private ImageView mAddShardUser;
    private TextView mTvName;
    private TextView mTvMsg;
    private TextView mTvTime;
    private TextView mTvTitle;
    private RelativeLayout layoutcc;
    private ImageView linecc;
    private HorizontalFlowLayout ccFlowNames;

    /**
     * `data` holds the most recent HTML written by showMail, first the stripped body and then the
     * wrapped page. `reply` holds the localized title of the current reply mode, which the switch
     * button forwards as the "Reply" extra.
     */
    String data;
    String reply;
    private ImageView ivReply, ivForword, ivReplyAll, ivComment, closeReply, ivClose;
    private EditText replyEditText;
    private ImageView sendEmail;
    private TextView replyTitle, replyTo, replyTotalMsg;
    private TextView upName, upTime;
    private RelativeLayout replyLayout;
    private RelativeLayout replyBox;
    WebView webview;
    View defaultView;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, which
     * is the main thread. Message 100 makes replyBox visible and slides it from its own height to
     * zero over 500 ms. Every other code loads `uu`, which lets showMail's worker thread hand a
     * file URL to the WebView. getString's message 110 also falls into that branch, so each text
     * callback from the page reloads the current file.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if (msg.what == 100)
            {
                replyBox.setVisibility(View.VISIBLE);
                Animation an = new TranslateAnimation(0, 0, replyBox.getHeight(), 0);
                an.setDuration(500);
                an.setFillAfter(true);
                replyBox.startAnimation(an);
            }
            else
            {
                webview.loadUrl(uu);
            }
        }
    };
    String uu;
    private ImageView ivBack;
    private HorizontalFlowLayout upFlowNames;
    /**
     * Mail type code taken from the JMmail. changeOptionsMenu uses it to hide toolbar actions, and
     * more() uses it to choose the entries in the options list.
     */
    private int type;
    private TextView tvText;
    private RelativeLayout snoozedMsg;
    private TextView commentNum;
    private ImageView commentBlue;
    private LinearLayout imgList;
    private LinearLayout llLayout;
    private View scrollView;
    /**
     * Read from the "isSecond" extra. When true, onCreateOptionsMenu inflates the empty menu and
     * none of the mail actions are shown.
     */
    private boolean isSecond;
    private TextView tomorrowTime;
    private String stitle;
    private AlertDialogPro diglog;
    private AlertDialogPro.Builder builder;
    private String scheme;
    private String host;
    private String to;
    /**
     * Position in the thread list (mm.list) that this screen shows. The fetch callbacks use it to
     * pick which entry becomes `mail`. Defaults to 0.
     */
    private int index = 0;
    /**
     * `mail` is replaced by the selected thread entry once a fetch returns. `copyMail` keeps the
     * object that came in the Intent.
     */
    private JMmail mail, copyMail;
    private View lToday, lTomorrow, lNextWeek;
    FloatingActionMenu fabView;
    private ProgressBar pb_l;
    private LinearLayout mLayoutAvatar;
    private View layoutDown;
    private View layoutUp;
    private ImageView ivDown;
    private ImageView ivUp;
    // comment, forword, reply all
    int[] mActionTitles = {R.string.email_comment, R.string.email_forword_fab, R.string.email_reply_all};
    /**
     * Parallel to mActionTitles: index i gives the label, icon and ARGB colour of one floating
     * button. The icon id doubles as the button's tag, which fabItemClickListener switches on.
     */
    int[] mActionIcons = {R.drawable.email_comment_icon, R.drawable.email_forword_icon, R.drawable.email_replyall_icon};
    int[] mColors = {0xFF666666, 0xFFFF462A, 0xFF359B38};
    private String app_id;
    private ResizeLayout rootView;
    private ImageView replySwitch;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Window features must be requested before any content view is set, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_activity);
        webview = (WebView) findViewById(R.id.webview);
        defaultView = findViewById(R.id.default_page);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        scrollView = findViewById(R.id.scroll_view);
        imgList = (LinearLayout) findViewById(R.id.img_list);
        llLayout = (LinearLayout) findViewById(R.id.ll_layout);
        snoozedMsg = (RelativeLayout) findViewById(R.id.rl_snoozed_msg);
        ivClose = (ImageView) findViewById(R.id.iv_close);
        tvText = (TextView) findViewById(R.id.tv_text);
        ivClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                snoozedMsg.setVisibility(View.GONE);
            }
        });
        pb_l = (ProgressBar) findViewById(R.id.pb_l);

        rootView = (ResizeLayout) findViewById(R.id.root_view);
        // A height gain of more than 230 px hides the reply layout, and any other resize shows it
        // again. For example, 1000 to 1300 (+300) makes it INVISIBLE, while 1000 to 1100 (+100) or
        // 1000 to 700 makes it VISIBLE. The null checks cover resizes that happen before initView
        // has bound replyLayout.
        LoginActivity.OnResizeListener listener = new LoginActivity.OnResizeListener()
        {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh)
            {
                if (h > oldh && (h - oldh) > 230)
                {
                    if (replyLayout != null)
                    {
                        replyLayout.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    if (replyLayout != null)
                    {
                        replyLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        rootView.setOnResizeListener(listener);
        // With no network only a toast is shown. Extras are not read and initView never runs, so
        // replyLayout and the other reply views stay null.
        if (!NetHelper.hasNetwork(this))
        {
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        }
        else
        {
            isSecond = getIntent().getBooleanExtra("isSecond", false);
            index = getIntent().getIntExtra("index", 0);
            mail = (JMmail) getIntent().getSerializableExtra("JMmail");
            // Keeps the Intent's object reference before the fetch callbacks reassign `mail`.
            copyMail = mail;
            app_id = getIntent().getStringExtra("app_id");
            // On the app_id path there is no mail yet, so initView waits for initDataForAppId's
            // callback. Otherwise the passed mail fills the header at once, and initData then
            // loads the full thread.
            if (app_id != null)
            {
                initDataForAppId();
            }
            else
            {
                if (mail != null)
                {
                    type = mail.type;
                    initView();
                    initData();
                }
            }

            // Connectivity is checked again, and the WebView settings, bridge and floating menu
            // are only set up while a network is present.
            if (!NetHelper.hasNetwork(this))
            {
                this.setTitle("");
                defaultView.setVisibility(View.VISIBLE);
                Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
            }
            else
            {
                WebSettings webSettings = webview.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setDefaultTextEncodingName("UTF-8");
                // Appends the app version and current network type to the WebView's default
                // user-agent string, so the server can tell requests from this client apart.
                StringBuffer ua = new StringBuffer(webSettings.getUserAgentString());
                ua.append(" ").append("Joywok/").append(MyApp.getAppVerson(this)).append(" ").append("NetType/").append(NetHelper.getNetworkType(this));
                webSettings.setUserAgentString(ua.toString());
                webview.setWebViewClient(new myWebViewClient());
                webSettings.setUseWideViewPort(true);
                // Exposes this activity's @JavascriptInterface methods to page scripts as
                // window.java. The triggerDblClick function that editHtml injects calls getString
                // through it.
                webview.addJavascriptInterface(this, "java");
                initFabView();
            }
        }
    }

    /**
     * Builds one mini button per entry of mActionIcons, using the same index into the title and
     * colour arrays. Each button is tagged with its icon id for dispatch.
     */
    public void initFabView()
    {
        fabView = (FloatingActionMenu) findViewById(R.id.menu1);
        for (int i = 0; i < mActionIcons.length; i++)
        {
            FloatingActionButton programFab1 = new FloatingActionButton(this);
            programFab1.setButtonSize(FloatingActionButton.SIZE_MINI);
            programFab1.setLabelText(getResources().getString(mActionTitles[i]));
            programFab1.setColorRipple(mColors[i]);
            programFab1.setColorNormal(mColors[i]);
            programFab1.setColorPressed(mColors[i]);
            programFab1.setImageResource(mActionIcons[i]);
            fabView.addMenuButton(programFab1);
            programFab1.setOnClickListener(fabItemClickListener);
            programFab1.setTag(mActionIcons[i]);
        }
        fabView.setOnMenuButtonClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // When the menu is already open, tapping the main button first starts a plain
                // reply through `back`, and the toggle then closes the menu. When the menu is
                // closed, the toggle only opens it.
                if (fabView.isOpened())
                {
                    back.run();
                }
                fabView.toggle(true);
            }
        });
        fabView.setIconAnimated(false);
        fabView.setClosedOnTouchOutside(true);
    }

    /**
     * Closes the menu without animation and then acts on the tapped button's icon-id tag. Nothing
     * happens while `mail` is null.
     */
    View.OnClickListener fabItemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            fabView.toggle(false);
            if (mail != null)
            {
                switch ((Integer) view.getTag())
                {
                    case R.drawable.email_comment_icon:
                        // This comment path passes the whole mail under "mail". The bottom-bar
                        // comment button passes only the first thread entry's id.
                        Intent comment = new Intent(MailActivity.this, CommentEmail.class);
                        comment.putExtra("mail", mail);
                        startActivity(comment);
                        break;
                    case R.drawable.email_forword_icon:
                        Intent intent = new Intent(MailActivity.this, SendEmailActivity.class);
                        intent.putExtra("EmailForword", mail);
                        startActivity(intent);
                        break;
                    case R.drawable.email_replyall_icon:
                        JMUser us = helper.getUser();
                        // Asks the loaded page to send its body text back through getString, which
                        // fills `textContent` for a later switch to the full composer.
                        webview.loadUrl("javascript:triggerDblClick()");
                        SendEmailActivity.getEmailQm();
                        replyList.clear();
                        ccList.clear();
                        replyLayout.setVisibility(View.VISIBLE);
                        replyEditText.requestFocus();
                        openKeybord(replyEditText, getApplicationContext());
                        reply = getResources().getString(R.string.email_reply_all);
                        replyTitle.setText(R.string.email_reply_all);
                        StringBuilder sb = new StringBuilder();
                        // The reply-all list is built as follows. The sender is kept unless it is
                        // the current user (compared by id). Recipients and CC entries are kept
                        // unless their email equals the user's. For example, sender A, recipients
                        // {me, B} and cc {C} give replyList [A, B], ccList [C] and the text
                        // "A、B、C".
                        if (!us.id.equals(mail.sender[0].id))
                        {
                            replyList.add(mail.sender[0]);
                            sb.append(mail.sender[0].name + "、");
                        }
                        int i;
                        for (i = 0; i < mail.recipient.length; i++)
                        {
                            if (!mail.recipient[i].email.equals(us.email))
                            {
                                sb.append(mail.recipient[i].name + "、");
                                replyList.add(mail.recipient[i]);
                            }
                        }
                        if (mail.cc == null)
                        {
                            // A mail without its own CC takes the first thread entry's CC and
                            // stores it back on `mail`, so later reply-all taps skip this lookup.
                            // This relies on `mail.list` being set.
                            mail.cc = mail.list[0].cc;
                        }
                        for (i = 0; mail.cc != null && i < mail.cc.length; i++)
                        {
                            if (!mail.cc[i].email.equals(us.email))
                            {
                                sb.append(mail.cc[i].name + "、");
                                ccList.add(mail.cc[i]);
                            }
                        }
                        // Removes the separator left after the last name. An empty builder is left
                        // unchanged.
                        if (sb.length() > 1)
                        {
                            sb.deleteCharAt(sb.length() - 1);
                        }
                        replyTo.setText(to + sb.toString());
                        replyEditText.setText("");
                        // The total-person note appears only with more than two addressees, and
                        // its format argument is the count minus one. For the A, B, C example
                        // above, 3 > 2, so 2 is passed.
                        if (ccList.size() + replyList.size() > 2)
                        {
                            String s = getResources().getString(R.string.email_reply_total_person);
                            s = String.format(s, ccList.size() + replyList.size() - 1);
                            replyTotalMsg.setText(s);
                        }
                        else
                        {
                            replyTotalMsg.setText("");
                        }
                        break;
                }

            }
        }
    };

    /**
     * Returns true only when it closed an open menu, so onKeyUp can consume the back press.
     * Returns false when there is no menu or it is already closed.
     */
    public boolean closeFab()
    {
        boolean is = true;
        if (fabView != null && fabView.isOpened())
        {
            fabView.toggle(true);
        }
        else
        {
            is = false;
        }
        return is;
    }


    /**
     * Plain reply. The header always names the sender, but the sender is added to replyList only
     * when it is not the current user, so replying to your own mail leaves the list empty. The CC
     * list is cleared and left empty.
     */
    JoyMailActivity.CallBack back = new JoyMailActivity.CallBack()
    {
        @Override
        public void run()
        {
            if (mail != null)
            {
                webview.loadUrl("javascript:triggerDblClick()");
                replyList.clear();
                ccList.clear();
                replyLayout.setVisibility(View.VISIBLE);
                replyEditText.requestFocus();
                openKeybord(replyEditText, getApplicationContext());
                reply = getResources().getString(R.string.email_reply);
                replyTitle.setText(R.string.email_reply);
                replyTo.setText(to + mail.sender[0].name);
                JMUser user = helper.getUser();
                if (!user.id.equals(mail.sender[0].id))
                {
                    replyList.add(mail.sender[0]);
                }
                replyEditText.setText("");
                replyTotalMsg.setText("");
            }
        }
    };

    /**
     * Binds the header and reply views and attaches their listeners. It reads mail.cc, sender[0]
     * and recipient, so `mail` must be set first. onCreate calls it on the Intent path, and
     * initDataForAppId calls it after its fetch. Until it runs, the reply fields and comment views
     * are null.
     */
    private void initView()
    {
        this.setTitle(R.string.email_detail);
        mAddShardUser = (ImageView) findViewById(R.id.iv_add_share_user);
        ivDown = (ImageView) findViewById(R.id.iv_down);
        ivUp = (ImageView) findViewById(R.id.iv_up);
        layoutDown = findViewById(R.id.layout_down);
        layoutUp = findViewById(R.id.layout_up);
        mLayoutAvatar = (LinearLayout) findViewById(R.id.layoutAvatar);
        mAddShardUser.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(MailActivity.this, ObjectSelectActivity.class);
                intent.putExtra("SelecteMode", 2);
                intent.putExtra("SourceType", 0);
                intent.putExtra("Title", getResources().getString(R.string.email_share_user));
                startActivityForResult(intent, 0);
                MailActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });
        // The down and up arrows swap the collapsed and expanded header layouts. Exactly one of
        // the two is visible after either tap.
        ivDown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                layoutDown.setVisibility(View.GONE);
                layoutUp.setVisibility(View.VISIBLE);
            }
        });
        ivUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                layoutDown.setVisibility(View.VISIBLE);
                layoutUp.setVisibility(View.GONE);
            }
        });
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mImgHead = (ImageView) findViewById(R.id.iv_head);
        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvMsg = (TextView) findViewById(R.id.tv_msg);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        upName = (TextView) findViewById(R.id.tv_post_person_name);
        upTime = (TextView) findViewById(R.id.tv_uptime);
        upFlowNames = (HorizontalFlowLayout) findViewById(R.id.layoutText);
        layoutcc = (RelativeLayout) findViewById(R.id.layout_cc);
        ccFlowNames = (HorizontalFlowLayout) findViewById(R.id.layoutTextcc);
        linecc = (ImageView) findViewById(R.id.line_cc);
        // Localized "to" label plus a space. It prefixes the recipient line and the reply header
        // text.
        to = getResources().getString(R.string.email_reply_to) + " ";

        // CC names are appended without clearing ccFlowNames. setWebViewData clears that layout
        // before it adds the names again.
        if (mail.cc != null && mail.cc.length > 0)
        {
            layoutcc.setVisibility(View.VISIBLE);
            linecc.setVisibility(View.VISIBLE);
            String s = getResources().getString(R.string.email_cc);
            setRecipient(s, ccFlowNames, mail.cc);
        }
        mTvTitle.setText(mail.subject);
        JMUser user = mail.sender[0];
        if (user.avatar != null)
        {
            helper.setImageToView(2, user.avatar.avatar_l, mImgHead, R.drawable.default_avatar, helper.getLayoutSize(mImgHead));
        }
        mTvName.setText(user.name);
        if (mail.recipient != null)
        {
            // Joins recipient names with "," and removes the trailing comma. For names {B, C} the
            // text is the label, then "B,C".
            StringBuilder ss = new StringBuilder();
            ss.append(to);
            for (JMUser u : mail.recipient)
            {
                ss.append(u.name + ",");
            }
            ss = ss.deleteCharAt(ss.length() - 1);
            mTvMsg.setText(ss.toString());
        }
        upName.setText(user.name);
        String str = "";
        // created_at is in seconds. The 1000L literal makes the multiplication long, so large
        // timestamps do not overflow int before toTimeAgo receives milliseconds.
        str += helper.toTimeAgo(mail.created_at * 1000L);
        mTvTime.setText(str);
        upTime.setText(str);
        setRecipient(mail.recipient);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivReplyAll = (ImageView) findViewById(R.id.iv_reply_all);
        ivForword = (ImageView) findViewById(R.id.iv_forword);
        ivReply = (ImageView) findViewById(R.id.iv_reply);
        ivComment = (ImageView) findViewById(R.id.iv_comment);
        replyLayout = (RelativeLayout) this.findViewById(R.id.reply_layout);
        replyBox = (RelativeLayout) this.findViewById(R.id.reply_box);
        replyEditText = (EditText) findViewById(R.id.edit);
        sendEmail = (ImageView) findViewById(R.id.send_email);
        closeReply = (ImageView) findViewById(R.id.iv_reply_close);
        replyTitle = (TextView) findViewById(R.id.tv_reply_title);
        replyTo = (TextView) findViewById(R.id.tv_reply_to_smg);
        replyTotalMsg = (TextView) findViewById(R.id.tv_total_person);
        replySwitch = (ImageView) findViewById(R.id.iv_switch);
        commentNum = (TextView) findViewById(R.id.tv_comment_num);
        commentBlue = (ImageView) findViewById(R.id.iv_comment_blue);

        // A single listener serves every bottom-bar and reply-box control and dispatches on the
        // view id.
        ivBack.setOnClickListener(bottomClick);
        ivReplyAll.setOnClickListener(bottomClick);
        ivForword.setOnClickListener(bottomClick);
        ivReply.setOnClickListener(bottomClick);
        ivComment.setOnClickListener(bottomClick);
        commentBlue.setOnClickListener(bottomClick);
        replyLayout.setOnClickListener(bottomClick);
        sendEmail.setOnClickListener(bottomClick);
        closeReply.setOnClickListener(bottomClick);
        replySwitch.setOnClickListener(bottomClick);
    }

    /**
     * The back key closes one layer per press, in this order: the list screen's tag view, the
     * visible reply layout, the open floating menu, and finally the normal back handling. Other
     * keys go straight to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean z = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (MailListActivity.isShowTagView)
            {
                MailListActivity.closeView();
            }
            else if (replyLayout != null && replyLayout.getVisibility() == View.VISIBLE)
            {
                replyLayout.setVisibility(View.GONE);
            }
            else if (closeFab())
            {

            }
            else
            {
                z = super.onKeyUp(keyCode, event);
            }
        }
        else
        {
            z = super.onKeyUp(keyCode, event);
        }
        return z;
    }

    View.OnClickListener bottomClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The current user is fetched on every click, because reply and reply-all exclude that
            // user's id and email from the addressees.
            JMUser us = helper.getUser();
            switch (view.getId())
            {
                case R.id.iv_back:
                    finish();
                    break;
                // Same recipient construction as the floating reply-all path: sender by id,
                // recipients and CC by email, "、"-joined names and a count note above two
                // addressees.
                case R.id.iv_reply_all:
                    webview.loadUrl("javascript:triggerDblClick()");
                    SendEmailActivity.getEmailQm();
                    replyList.clear();
                    ccList.clear();
                    openKeybord(replyEditText, getApplicationContext());
                    replyLayout.setVisibility(View.VISIBLE);
                    replyEditText.requestFocus();
                    reply = getResources().getString(R.string.email_reply_all);
                    replyTitle.setText(R.string.email_reply_all);
                    StringBuilder sb = new StringBuilder();
                    if (!us.id.equals(mail.sender[0].id))
                    {
                        replyList.add(mail.sender[0]);
                        sb.append(mail.sender[0].name + "、");
                    }
                    int i;
                    for (i = 0; i < mail.recipient.length; i++)
                    {
                        if (!mail.recipient[i].email.equals(us.email))
                        {
                            sb.append(mail.recipient[i].name + "、");
                            replyList.add(mail.recipient[i]);
                        }
                    }
                    if (mail.cc == null)
                    {
                        mail.cc = mail.list[0].cc;
                    }
                    for (i = 0; mail.cc != null && i < mail.cc.length; i++)
                    {
                        if (!mail.cc[i].email.equals(us.email))
                        {
                            sb.append(mail.cc[i].name + "、");
                            ccList.add(mail.cc[i]);
                        }
                    }
                    if (sb.length() > 1)
                    {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                    replyTo.setText(to + sb.toString());
                    replyEditText.setText("");
                    if (ccList.size() + replyList.size() > 2)
                    {
                        String s = getResources().getString(R.string.email_reply_total_person);
                        s = String.format(s, ccList.size() + replyList.size() - 1);
                        replyTotalMsg.setText(s);
                    }
                    else
                    {
                        replyTotalMsg.setText("");
                    }
                    break;
                case R.id.iv_forword:
                    Intent intent = new Intent(MailActivity.this, SendEmailActivity.class);
                    intent.putExtra("EmailForword", mail);
                    startActivity(intent);
                    break;
                case R.id.iv_reply:
                    webview.loadUrl("javascript:triggerDblClick()");
                    replyList.clear();
                    ccList.clear();
                    openKeybord(replyEditText, getApplicationContext());
                    replyLayout.setVisibility(View.VISIBLE);
                    replyEditText.requestFocus();
                    reply = getResources().getString(R.string.email_reply);
                    replyTitle.setText(R.string.email_reply);
                    replyTo.setText(to + mail.sender[0].name);
                    if (!us.id.equals(mail.sender[0].id))
                    {
                        replyList.add(mail.sender[0]);
                    }
                    replyEditText.setText("");
                    replyTotalMsg.setText("");
                    break;
                // Both the grey comment icon and the blue counter open the comment screen with the
                // first thread entry's id. That entry exists only after a fetch has set mail.list.
                case R.id.iv_comment:
                case R.id.iv_comment_blue:
                    Intent comment = new Intent(MailActivity.this, CommentEmail.class);
                    comment.putExtra("app_id", mail.list[0].id);
                    startActivity(comment);
                    break;
                // Tapping the dimmed reply background closes the box and hides the keyboard, like
                // the close icon.
                case R.id.reply_layout:
                    replyLayout.setVisibility(View.GONE);
                    closeKeybord(replyEditText, getApplicationContext());
                    break;
                case R.id.iv_reply_close:
                    replyLayout.setVisibility(View.GONE);
                    closeKeybord(replyEditText, getApplicationContext());
                    break;
                // Blank or whitespace-only text is refused with a toast. Otherwise the reply is
                // sent with the current lists, no attachments, and a subject formed from the
                // localized reply prefix plus the original subject.
                case R.id.send_email:
                    String content = replyEditText.getText().toString();
                    if (content.trim().equals(""))
                    {
                        Toast.makeText(getApplicationContext(), R.string.email_reply_isnull, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String s = getResources().getString(R.string.mail_send_reply);
                    ArrayList<JMAttachment> replyFiles = new ArrayList<JMAttachment>();
                    SendEmailActivity.reply(MailActivity.this, replyList, ccList, replyFiles, s + mail.subject, content, mail);
                    replyLayout.setVisibility(View.GONE);
                    closeKeybord(replyEditText, getApplicationContext());
                    break;
                // Hands the draft to the full composer. mail.content is replaced with
                // `textContent`, the page text returned by getString, and stays null if the page
                // has not answered yet.
                case R.id.iv_switch:
                    String cont = replyEditText.getText().toString();
                    mail.content = textContent;
                    Intent sintent = new Intent(MailActivity.this, SendEmailActivity.class);
                    sintent.putExtra("Reply", reply);
                    sintent.putExtra("ReplyList", replyList);
                    sintent.putExtra("CcList", ccList);
                    sintent.putExtra("ReplyMail", mail);
                    sintent.putExtra("Content", cont);
                    startActivity(sintent);
                    replyLayout.setVisibility(View.GONE);
                    closeKeybord(replyEditText, getApplicationContext());
                    break;
            }
        }
    };

    /**
     * Addressee lists rebuilt on every reply or reply-all tap. They are passed to
     * SendEmailActivity.reply or sent as extras when switching to the full composer.
     */
    ArrayList<JMUser> replyList = new ArrayList<JMUser>();
    ArrayList<JMUser> ccList = new ArrayList<JMUser>();

    /**
     * Rebuilds upFlowNames with one rounded chip per user. Padding is 6 dp horizontal and 2 dp
     * vertical, with 10 dp left and 6 dp bottom margins. A null array leaves the layout untouched.
     */
    public void setRecipient(JMUser[] users)
    {
        if (users != null)
        {
            upFlowNames.removeAllViews();
            for (JMUser u : users)
            {
                TextView tv = new TextView(this);
                int p1 = dip2px(2);
                int p2 = dip2px(6);
                tv.setPadding(p2, p1, p2, p1);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = dip2px(10);
                params.bottomMargin = dip2px(6);
                tv.setLayoutParams(params);
                tv.setText(u.name);
                tv.setTextColor(0xFF494949);
                tv.setTextSize(13);
                tv.setBackgroundResource(R.drawable.mail_shape);
                upFlowNames.addView(tv);
            }
        }

    }

    /**
     * Same chip style, but it appends to the given layout without clearing it. Callers that
     * refresh the list remove old views first. The flow-layout parameter shadows the field of the
     * same name.
     */
    public void setRecipient(String name, HorizontalFlowLayout upFlowNames, JMUser[] users)
    {
        if (users != null)
        {
            for (JMUser u : users)
            {
                TextView tv = new TextView(this);
                int p1 = dip2px(2);
                int p2 = dip2px(6);
                tv.setPadding(p2, p1, p2, p1);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.leftMargin = dip2px(10);
                params.bottomMargin = dip2px(6);
                tv.setLayoutParams(params);
                tv.setText(u.name);
                tv.setTextColor(0xFF494949);
                tv.setTextSize(13);
                tv.setBackgroundResource(R.drawable.mail_shape);
                upFlowNames.addView(tv);
            }
        }

    }

    /**
     * Shows one 45 dp round avatar per shared user, then decides where the add button goes. For a
     * 1080 px wide screen at density 3, dip2px(55) = 165, and (1080 - 165) / 165 = 5. With five or
     * more users the fixed add icon is shown; with fewer, an inline add avatar is appended after
     * them.
     */
    public void setShareObjs(JMUser[] users)
    {
        if (users != null)
        {
            mLayoutAvatar.removeAllViews();
            for (JMUser user : users)
            {
                CircleImageView imageAvatar = new CircleImageView(this);
                int avatarWidth = dip2px(45);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(avatarWidth, avatarWidth);
                layoutParams.leftMargin = dip2px(10);
                imageAvatar.setLayoutParams(layoutParams);
                Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this,
                        R.anim.shade);
                imageAvatar.startAnimation(hyperspaceJumpAnimation);
                mLayoutAvatar.addView(imageAvatar);
                helper.setImageToView(2, user.avatar.avatar_l, imageAvatar, R.drawable.default_avatar, helper.getLayoutSize(imageAvatar));
            }
            DisplayMetrics metric = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metric);
            int width = metric.widthPixels;
            width -= dip2px(55);
            // Number of 55 dp slots (45 dp avatar plus 10 dp margin) that fit once one slot is
            // reserved.
            int x = width / dip2px(55);
            if (users.length >= x)
            {
                mAddShardUser.setVisibility(View.VISIBLE);
            }
            else
            {
                mAddShardUser.setVisibility(View.GONE);
                CircleImageView imageAdd = new CircleImageView(this);
                int avatarWidth = dip2px(45);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(avatarWidth, avatarWidth);
                layoutParams.leftMargin = dip2px(10);
                imageAdd.setLayoutParams(layoutParams);
                imageAdd.setImageResource(R.drawable.add_shared_user);
                mLayoutAvatar.addView(imageAdd);
                // The inline add avatar opens the same user picker as mAddShardUser, with request
                // code 0, so onActivityResult handles both the same way.
                imageAdd.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(MailActivity.this, ObjectSelectActivity.class);
                        intent.putExtra("SelecteMode", 2);
                        intent.putExtra("SourceType", 0);
                        intent.putExtra("Title", getResources().getString(R.string.email_share_user));
                        startActivityForResult(intent, 0);
                        MailActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
            }
        }
    }

    /**
     * Loads a mail by id. The wrapper's share_objs, comments_num, snoozed_at and star are copied
     * onto the thread entry at `index`, and that entry becomes `mail`. The views are then built
     * and filled. A null result or a failed call shows the empty-data page.
     */
    private void initDataForAppId()
    {
        String url = "/api2/mail/info?id=" + app_id;
        helper.getJWData(this, url, new HttpUtil.HttpUtilListener()
        {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data)
            {
                super.onSuccessJson(data);
                JMmail mm = (JMmail) data.get("JMmail");
                if (mm == null)
                {
                    UIHelper.showDataIsNull(MailActivity.this);
                }
                else
                {
                    type = mm.type;
                    changeOptionsMenu();
                    pb_l.setVisibility(View.GONE);
                    if (mail != null && mm.list != null && mm.list.length > 0)
                    {
                        mm.list[0].star = mail.star;
                    }
                    if (mm.list != null && mm.list.length > 0)
                    {
                        mm.list[index].share_objs = mm.share_objs;
                        mm.list[index].comments_num = mm.comments_num;
                        mm.list[index].snoozed_at = mm.snoozed_at;
                        mm.list[index].star = mm.star;
                        mail = mm.list[index];
                    }
                    if (mail.attaches_list != null)
                    {
                        // attaches_num is recomputed from the attachment array so it matches the
                        // entries actually received.
                        mail.attaches_num = mail.attaches_list.length;
                    }

                    // initView can run only here on this path, because `mail` did not exist until
                    // now.
                    initView();
                    setWebViewData(mail);
                    setShareObjs(mm.share_objs);
                    if (mm.list != null && mm.list.length > 0)
                    {
                        // The entry keeps the whole thread, so the comment buttons and the
                        // reply-all CC fallback can reach list[0].
                        mail.list = mm.list;
                    }
                    // When the first entry has comments, the plain comment icon is swapped for the
                    // blue icon and a count. For example, 3 comments show "3".
                    if (mm.list != null && mm.list.length > 0 && mm.list[0].comments != null && mm.list[0].comments.length > 0)
                    {
                        ivComment.setVisibility(View.GONE);
                        commentNum.setText("" + mm.list[0].comments.length);
                        commentNum.setVisibility(View.VISIBLE);
                        commentBlue.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        ivComment.setVisibility(View.VISIBLE);
                        commentNum.setVisibility(View.GONE);
                        commentBlue.setVisibility(View.GONE);
                    }
                }
            }

            public void onFail()
            {
                pb_l.setVisibility(View.GONE);
                UIHelper.showDataIsNull(MailActivity.this);
                super.onFail();
            }
        });
    }

    /**
     * Refreshes the thread for the mail's im_id. The id is URL-encoded, and an encoding failure
     * leaves it empty. On success the entry at `index` gets the shared users (keeping any already
     * on the passed mail), the comment count, the snooze time and the passed mail's star. It then
     * becomes `mail`, is rendered and is marked read.
     */
    private void initData()
    {
        String im_id = "";
        try
        {
            im_id = URLEncoder.encode(mail.im_id, "UTF-8");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        String url = "/api2/mail/list?im_id=" + im_id;
        helper.getJWData(this, url, new HttpUtil.HttpUtilListener()
        {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data)
            {
                super.onSuccessJson(data);
                JMmail mm = (JMmail) data.get("JMmail");
                pb_l.setVisibility(View.GONE);
                if (mm != null)
                {
                    setShareObjs(mm.share_objs);
                    if (mm.list != null && mm.list.length > 0)
                    {
                        if (mail.share_objs == null)
                        {
                            mail.share_objs = mm.share_objs;
                        }
                        mm.list[index].share_objs = mail.share_objs;
                        mm.list[index].comments_num = mm.comments_num;
                        mm.list[index].snoozed_at = mm.snoozed_at;
                        mm.list[index].star = mail.star;
                        mail = mm.list[index];
                        mail.list = mm.list;
                        setWebViewData(mail);
                        // Runs after rendering, so the server is told the entry was opened only
                        // after `mail` points at the fetched entry.
                        mailRead(mail);
                    }
                }
            }
            public void onFail()
            {
                pb_l.setVisibility(View.GONE);
                super.onFail();
            }
        });
    }

    /**
     * Sends the read call only for unread entries (read_flag 0). The flag is set to 1 locally
     * right after the request is queued, whatever the response, and both callbacks ignore the
     * result.
     */
    public void mailRead(JMmail mm)
    {
        if (mm.read_flag == 0)
        {
            String url = "/api2/mail/read?type=1&im_id=" + mm.im_id + "&id=" + mm.id;
            helper.getJWData(this, url, new HttpUtil.HttpUtilListener()
            {

                @Override
                public void onSuccessJson(Hashtable<String, Object> data)
                {

                }

                @Override
                public void onFail()
                {

                }
            });
            mm.read_flag = 1;
        }
    }

    /**
     * Case-insensitive, so upper-case script tags are removed too.
     */
    static String stripScripts(String html)
    {
        return Pattern.compile(regEx_script, Pattern.CASE_INSENSITIVE).matcher(html).replaceAll("");
    }

    /**
     * Renders in two passes. First, the body with scripts stripped is written to mindex.html and
     * loaded through the handler. Then a worker thread wraps it with editHtml, writes index.html
     * and loads that. Both passes overwrite their file each time, and both load through the
     * handler because only the main thread may call the WebView.
     */
    public void showMail(String s)
    {
        String str = stripScripts(s);
        data = str;
        File cacheDir = this.getExternalFilesDir("html");
        String cachePath = cacheDir.getPath();
        String fi = cachePath + "/mindex.html";
        File webPage = new File(fi);
        if (!webPage.exists())
        {
            try
            {
                webPage.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            FileWriter writer = null;
            writer = new FileWriter(webPage);
            writer.write(str);
            writer.flush();
            writer.close();
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        uu = "file://" + fi;
        handler.sendEmptyMessage(0);
        new Thread()
        {

            @Override
            public void run()
            {
                // Scripts are stripped before wrapping, so the only script on the final page is
                // the triggerDblClick helper that editHtml adds.
                String str = editHtml(stripScripts(s), getApplicationContext(), null);
                data = str;
                File cacheDir = MailActivity.this.getExternalFilesDir("html");
                String cachePath = cacheDir.getPath();
                String fi = cachePath + "/index.html";
                File webPage = new File(fi);
                if (!webPage.exists())
                {
                    try
                    {
                        webPage.createNewFile();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                try
                {
                    FileWriter writer = null;
                    writer = new FileWriter(webPage);
                    writer.write(str);
                    writer.flush();
                    writer.close();
                }
                catch (IOException e1)
                {
                    e1.printStackTrace();
                }
                uu = "file://" + fi;
                handler.sendEmptyMessage(0);
            }

        }.start();
    }

    /**
     * Renders the body and refreshes the CC chips, the snoozed banner (only when snoozed_at > 0)
     * and the attachment strip. Callers pass `mail` itself, so the CC chips read from the same
     * object.
     */
    public void setWebViewData(JMmail maill)
    {
        showMail(maill.content);

        if (maill.cc != null && maill.cc.length > 0)
        {
            layoutcc.setVisibility(View.VISIBLE);
            linecc.setVisibility(View.VISIBLE);
            ccFlowNames.removeAllViews();
            setRecipient(getResources().getString(R.string.email_cc), ccFlowNames, mail.cc);
        }
        if (maill.snoozed_at > 0)
        {
            long ttt = maill.snoozed_at * 1000L;
            String time = formatter.format(new Date(ttt));
            String s = getResources().getString(R.string.mail_snoozed_msg);
            tvText.setText(s + " " + time);
            snoozedMsg.setVisibility(View.VISIBLE);
        }
        if (maill.attaches_list != null && maill.attaches_list.length > 0)
        {
            // The strip and fileList are cleared first, so rendering the same mail again does not
            // duplicate attachments.
            imgList.removeAllViews();
            // if has file or image .. show it...
            fileList.clear();
            for (JMAttachment att : maill.attaches_list)
            {
                View view = View.inflate(getApplicationContext(), R.layout.item_mail_file, null);
                ImageView imageView = (ImageView) view.findViewById(R.id.img);
                TextView tvName = (TextView) view.findViewById(R.id.text_name);
                // A preview image is preferred. Without one, the file icon is loaded unless the
                // item is audio; audio always gets a fixed picture, and video gets a play overlay.
                // Enum 2 is handled together with "jw_n_audio" and enum 3 together with
                // "jw_n_video".
                if (att.preview != null)
                {
                    helper.setImageToView(4, att.preview.url, imageView, 0, helper.getLayoutSize(imageView));
                }
                else
                {
                    if (!"jw_n_audio".equals(att.file_type) && att.getFile_type_enum() != 2)
                    {
                        helper.setImageToView(4, att.icon, imageView, 0, helper.getLayoutSize(imageView));
                    }
                }
                if ("jw_n_audio".equals(att.file_type) || att.getFile_type_enum() == 2)
                {
                    imageView.setImageResource(R.drawable.mp3_bg_3);
                }
                else if ("jw_n_video".equals(att.file_type) || att.getFile_type_enum() == 3)
                {
                    view.findViewById(R.id.iv_video_play).setVisibility(View.VISIBLE);
                }

                // The tag carries the attachment, so fileClickListener can find it again and look
                // up its position in fileList.
                view.setTag(att);
                imgList.addView(view);
                tvName.setText(att.name + "." + att.ext_name);
                scrollView.setVisibility(View.VISIBLE);
                att.allow_download = 1;// 邮件附件有权限下载
                fileList.add(att);
                view.setOnClickListener(this.fileClickListener);
            }
        }
    }

    /**
     * Normalizes mail HTML and wraps it in a fixed page. It removes html/body tags, turns
     * blockquote into div, strips font attributes, and removes font-size declarations from
     * div/span/p opening tags. For example, <p style="font-size:18px;color:red"> becomes <p
     * style=";color:red">. Since "." does not match newlines here, tags that span lines are left
     * as they are.
     */
    public static String editHtml(String s, Context context, String forword)
    {
        Pattern pattern1 = Pattern.compile("(<body(.*?)>|<html(.*?)>|</body>|</html>)");
        Matcher tt1 = pattern1.matcher(s);
        String s1 = tt1.replaceAll("");

        Pattern pattern2 = Pattern.compile("<blockquote(.*?)>");
        Matcher tt2 = pattern2.matcher(s1);
        String s2 = tt2.replaceAll("<div>");

        Pattern pattern3 = Pattern.compile("</blockquote>");
        Matcher tt3 = pattern3.matcher(s2);
        String s3 = tt3.replaceAll("</div>");

        Pattern pattern4 = Pattern.compile("<font(.*?)>");
        Matcher tt4 = pattern4.matcher(s3);
        String s4 = tt4.replaceAll("<font>");

        Pattern pattern5 = Pattern.compile("<(div|span|p)(.*?)(font-size(.*?)px)(.*?)>");
        Matcher tt5 = pattern5.matcher(s4);
        String s5 = tt5.replaceAll("<$1$2$5>");

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE HTML>");
        sb.append("<html lang=\"en-US\">");
        sb.append("<head>");
        sb.append("<meta http-equiv=\"content-type\" content=\"text/html;charset=utf-8\">");
        sb.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'>");
        sb.append("<style>body{margin:15px; padding:0; white-space:normal; word-break:break-all;}</style>");
        sb.append("<script>");
        // Defines the function that the native side calls with loadUrl. It passes the body's
        // visible text to the "java" bridge's getString.
        sb.append("function triggerDblClick(){ window.java.getString(document.body.innerText); }");
        sb.append("</script>");
        sb.append("</head>");
        sb.append("<body>");
        // Non-blank forward text is placed before the mail body inside the page body.
        if (forword != null && !forword.trim().equals(""))
        {
            sb.append(forword);
        }
        sb.append(s5);
        sb.append("</body>");
        sb.append("</html>");
        return sb.toString();
    }

    /**
     * Applies the same five replacements as editHtml and returns the fragment without wrapping it
     * in a page.
     */
    public static String removeTag(String s)
    {
        Pattern pattern1 = Pattern.compile("(<body(.*?)>|<html(.*?)>|</body>|</html>)");
        Matcher tt1 = pattern1.matcher(s);
        String s1 = tt1.replaceAll("");

        Pattern pattern2 = Pattern.compile("<blockquote(.*?)>");
        Matcher tt2 = pattern2.matcher(s1);
        String s2 = tt2.replaceAll("<div>");

        Pattern pattern3 = Pattern.compile("</blockquote>");
        Matcher tt3 = pattern3.matcher(s2);
        String s3 = tt3.replaceAll("</div>");

        Pattern pattern4 = Pattern.compile("<font(.*?)>");
        Matcher tt4 = pattern4.matcher(s3);
        String s4 = tt4.replaceAll("<font>");

        Pattern pattern5 = Pattern.compile("<(div|span|p)(.*?)(font-size(.*?)px)(.*?)>");
        Matcher tt5 = pattern5.matcher(s4);
        String s5 = tt5.replaceAll("<$1$2$5>");
        return s5;
    }

    /**
     * Reads 4096-byte chunks until read returns -1, decoding each chunk separately with the
     * platform default charset.
     */
    public static String inputStream2String(InputStream in) throws IOException
    {
        StringBuffer out = new StringBuffer();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; )
        {
            out.append(new String(b, 0, n));
        }
        return out.toString();
    }

    /**
     * Fits the finished page to the screen width. For 1080 px at density 3, (1080 - 30) / 3 = 350
     * CSS px. A body scrollWidth of 700 then gives zoom 0.5 and font size 700 / 320 * 14 ≈ 30.6
     * px, which renders near 15 px after the zoom.
     */
    public class myWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            WindowManager manager = (WindowManager) MailActivity.this.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            manager.getDefaultDisplay().getMetrics(metrics);
            metrics.widthPixels -= 30;
            metrics.widthPixels /= metrics.density;
            view.loadUrl("javascript:var scale = " + metrics.widthPixels + " / " + "document.body.scrollWidth;"
                    + "document.body.style.fontSize=document.body.scrollWidth/320*14+\"px\"; " + "document.body.style.zoom = scale;");
        }

        /**
         * Every link the user follows is sent to the system as an ACTION_VIEW intent. Returning
         * true stops the WebView from navigating itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            MailActivity.this.startActivity(intent);
            return true;
        }
    }

    /**
     * Bridge-style methods. newWebView resolves a host-less link against the `host` and `scheme`
     * fields and opens it in a new MailActivity; a malformed link is passed on unchanged.
     */
    class WebAppInterface
    {
        @JavascriptInterface
        public void closeWebView()
        {
            // Closes the webview.
            finish();
        }

        @JavascriptInterface
        public void scrollBy(int y)
        {
            Toast.makeText(getApplicationContext(), "Y=" + y, Toast.LENGTH_SHORT);
        }

        @JavascriptInterface
        public void newWebView(String link)
        {
            try
            {
                URI uriObj = new URI(link);
                if (uriObj.getHost() == null || uriObj.getHost().equalsIgnoreCase(""))
                {
                    link = host + link;
                    link = scheme + "://" + link;
                }
            }
            catch (URISyntaxException e)
            {
                e.printStackTrace();
            }

            Intent intent = new Intent(MailActivity.this, MailActivity.class);
            intent.putExtra(URL, link);
            intent.putExtra(ENABLE_JAVA, true);
            MailActivity.this.startActivity(intent);
        }

        /**
         * Bridge calls arrive off the main thread, so the title change is posted to the main
         * looper.
         */
        @JavascriptInterface
        public void setTitle(final String title)
        {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable()
            {
                public void run()
                {
                    MailActivity.this.setTitle(title);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Converts dp to pixels, rounding to nearest. For example, 10 dp at density 2.75 gives 27.5 +
     * 0.5 = 28.
     */
    public int dip2px(float dpValue)
    {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Builds and shows the snooze dialog with today, tomorrow, next week and custom options. The
     * "tomorrow" label takes its weekday name from MailListActivity.week, with 7 mapped to index
     * 0. The custom option closes the dialog and opens the time picker with request 96.
     */
    public void leater()
    {
        builder = new AlertDialogPro.Builder(this);
        builder.setTitle(R.string.mail_snooze_until);
        View v = View.inflate(this, R.layout.mail_later_view, null);
        tomorrowTime = (TextView) v.findViewById(R.id.tv_tomorrow_time);
        lToday = v.findViewById(R.id.ll_today);
        lTomorrow = v.findViewById(R.id.ll_tomorrow);
        lNextWeek = v.findViewById(R.id.ll_nextweek);
        lToday.setOnClickListener(leaterEmailListener);
        lTomorrow.setOnClickListener(leaterEmailListener);
        lNextWeek.setOnClickListener(leaterEmailListener);
        String str = getResources().getString(R.string.mail_moveto_tomorrow);
        int tom = MailListActivity.week;
        if (tom == 7)
        {
            tom = 0;
        }
        WEEKS = getResources().getStringArray(R.array.mail_week);
        str = String.format(str, WEEKS[tom]);
        tomorrowTime.setText(str);
        v.findViewById(R.id.tv_custom_time).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                diglog.dismiss();
                try
                {
                    Intent intent = new Intent(MailActivity.this, TimePickerActivity.class);
                    intent.putExtra("DatePickerType", 1);
                    startActivityForResult(intent, 96);
                    MailActivity.this.overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        });
        builder.setView(v);
        diglog = builder.show();
    }

    /**
     * Filled from resources each time the snooze dialog is built, because leater indexes it.
     */
    private String[] WEEKS = {};
    private SimpleDateFormat mFormatter = new SimpleDateFormat("yy-MM-dd HH:mm");
    /**
     * Turns the tapped option into a time by appending a clock time to MailListActivity.today and
     * parsing it with mFormatter. Tomorrow adds one day, and next week adds (7 - week + 1) days;
     * for week 3 that is 5 days. The result is sent in seconds with type code 1, 2 or 3. A parse
     * failure leaves the time at 0.
     */
    View.OnClickListener leaterEmailListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            long longTod = 0;
            String tod = MailListActivity.today;
            int type = 1;
            switch (v.getId())
            {
                case R.id.ll_today:
                    type = 1;
                    tod += " 21:00";
                    try
                    {
                        Date date = mFormatter.parse(tod);
                        longTod = date.getTime();
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case R.id.ll_tomorrow:
                    type = 2;
                    tod += " 9:00";
                    try
                    {
                        Date date = mFormatter.parse(tod);
                        longTod = date.getTime();
                        longTod += MailListActivity.oneDay;
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    break;

                case R.id.ll_nextweek:
                    type = 3;
                    tod += " 9:00";
                    try
                    {
                        Date date = mFormatter.parse(tod);
                        longTod = date.getTime();
                        longTod += MailListActivity.oneDay * (7 - MailListActivity.week + 1);
                    }
                    catch (ParseException e)
                    {
                        e.printStackTrace();
                    }
                    break;
            }
            // When the list shows type 7, the screen waits with a progress dialog and closes only
            // after the server answers. For any other type it removes the list item and closes at
            // once, before the response.
            if (MailListActivity.type == 7)
            {
                MailListActivity.resumeRefresh = true;
                JWDialog.showDialog(MailActivity.this, 0, getResources().getString(R.string.app_waiting));
            }
            longTod = longTod / 1000;

            try
            {
                String url = "/api2/mail/snooze?type=" + type + "&im_id=" + mail.im_id + "&time=" + longTod;
                helper.getJWData(MailActivity.this, url, new HttpUtil.HttpUtilListener()
                {

                    @Override
                    public void onSuccessJson(Hashtable<String, Object> data)
                    {
                        Toast.makeText(MailActivity.this, R.string.mail_snooze_success, Toast.LENGTH_SHORT).show();
                        if (MailListActivity.type == 7)
                        {
                            JWDialog.dismissDialog(null);
                            finish();
                        }
                    }

                    @Override
                    public void onFail()
                    {
                        if (MailListActivity.type == 7)
                        {
                            JWDialog.dismissDialog(null);
                        }
                        Toast.makeText(MailActivity.this, "Error!", Toast.LENGTH_SHORT).show();
                    }
                });
                diglog.dismiss();
                if (MailListActivity.type != 7)
                {
                    MailListActivity.removeTouchItem();
                    finish();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the options sheet. Remove is always offered; star or clear-star unless type is 2;
     * move-to unless type is 7 or 2. Each icon id comes back as the result code of request 66, so
     * the string and icon lists must stay in step.
     */
    public void more()
    {
        String title = getResources().getString(R.string.mail_more_setup);
        ArrayList<String> strList = new ArrayList<String>();
        ArrayList<Integer> imgIds = new ArrayList<Integer>();
        String str = getResources().getString(R.string.mail_star);
        int icon = R.drawable.star_icon;
        // A starred mail (star == 1) gets the clear-star text and icon instead of the star pair.
        if (mail.star == 1)
        {
            str = getResources().getString(R.string.mail_clear_star);
            icon = R.drawable.clear_star_icon;
        }
        strList.add(getResources().getString(R.string.app_remove));
        imgIds.add(R.drawable.delete_red);
        if (type != 2)
        {
            strList.add(str);
            imgIds.add(icon);
        }
        if (type != 7 && type != 2)
        {
            strList.add(getResources().getString(R.string.mail_move_to));
            imgIds.add(R.drawable.move_to_icon);
        }
        Intent intent = new Intent(this, SelectPicActivity.class);
        intent.putExtra("requestCode", 99);
        intent.putExtra("title", title);
        intent.putExtra("strList", strList);
        intent.putExtra("imgIds", imgIds);
        startActivityForResult(intent, 66);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Handles toolbar actions. Any exception from a handler is caught and still reported as
     * handled.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean is = true;
        try
        {
            switch (item.getItemId())
            {
                case android.R.id.home:
                    finish();
                    break;
                case R.id.action_put_off:// snooze
                    leater();
                    break;
                case R.id.action_more:
                    more();
                    break;
                // Marks the mail processed. The list item is removed and the screen closed right
                // after the request is queued, so the success or error toast appears after the
                // screen is gone.
                case R.id.action_processed:
                    String url = "/api2/mail/complete?type=" + "0" + "&im_id=" + mail.im_id;
                    helper.getJWData(this, url, new HttpUtil.HttpUtilListener()
                    {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data)
                        {
                            super.onSuccessJson(data);
                            Toast.makeText(getApplicationContext(), R.string.mail_count_success, Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void onFail()
                        {
                            super.onFail();
                            Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
                        }
                    });
                    MailListActivity.removeTouchItem();
                    finish();
                    break;
                default:
                    is = super.onOptionsItemSelected(item);
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * The item references are kept so changeOptionsMenu can hide them now, when `type` came from
     * the Intent, or later, when initDataForAppId sets it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (!isSecond)
        {
            getMenuInflater().inflate(R.menu.mail_list_seconde_menu, menu);
            putoff = menu.findItem(R.id.action_put_off);
            proce = menu.findItem(R.id.action_processed);
            more = menu.findItem(R.id.action_more);
            changeOptionsMenu();
        }
        else
        {
            getMenuInflater().inflate(R.menu.menu_null, menu);
        }
        return true;
    }

    /**
     * Hides actions by mail type. Type 2 hides snooze and processed, type 8 hides processed, and
     * type 5 hides all three. Other types keep every action.
     */
    private void changeOptionsMenu()
    {
        if (proce != null && putoff != null && more != null)
        {
            switch (type)
            {
                case 2:
                    putoff.setVisible(false);
                    proce.setVisible(false);
                    break;
                case 8:
                    proce.setVisible(false);
                    break;
                case 5:
                    putoff.setVisible(false);
                    proce.setVisible(false);
                    more.setVisible(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Every exit path, including the callbacks that call finish, gets the fade transition.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Attachments in display order. The photo browser receives the whole list and the tapped
     * item's index.
     */
    private ArrayList<JMAttachment> fileList = new ArrayList<JMAttachment>();

    /**
     * Request 0 returns users picked for sharing, 66 returns the options-sheet choice as an icon
     * id, and 96 returns a custom snooze time.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 右上角更多
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode)
        {
            case 0:// share user
                if (resultCode == RESULT_OK)
                {
                    ArrayList<JMUser> users = (ArrayList<JMUser>) intent.getSerializableExtra("SelectedUsers");
                    JWDialog.showDialog(this, 0, getResources().getString(R.string.mail_share_mail_waiting));
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (JMUser user : users)
                    {
                        sb.append("{\"type\":\"" + user.type + "\",\"name\":\"" + gbEncoding(user.name) + "\",\"id\":\"" + user.id + "\",\"email\":\"" + user.email + "\"},");
                    }
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append("]");
                    String url = "/api2/mail/share?im_id=" + mail.im_id + "&share_objs=" + sb.toString();
                    helper.getJWData(MailActivity.this, url, new HttpUtil.HttpUtilListener()
                    {
                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data)
                        {
                            super.onSuccessJson(data);
                            JWDialog.dismissDialog(null);
                            Toast.makeText(getApplicationContext(), R.string.mail_share_mail_success, Toast.LENGTH_SHORT).show();
                            // Reloads the thread after sharing, so the avatar row shows the new
                            // shared users.
                            initData();
                        }
                        public void onFail()
                        {
                            super.onFail();
                            JWDialog.dismissDialog(null);
                        }
                    });

                }
            case 66:
                switch (resultCode)
                {
                    case R.drawable.delete_red:// 删除
                        if (mail != null)
                        {
                            MailListActivity.removeMail(this, mail.im_id, true);
                            finish();
                        }
                        break;
                    case R.drawable.star_icon:// 星标
                        MailListActivity.star(this, mail, true);
                        break;
                    case R.drawable.move_to_icon:// 移动至
                        MailListActivity.showTagView(this, true);
                        break;
                    case R.drawable.clear_star_icon:// 清除星标
                        MailListActivity.star(this, mail, false);
                        break;
                }

                break;
            case 96:
                if (resultCode == RESULT_OK)
                {
                    // A missing extra yields 0, which customTime treats as a time that is not in
                    // the future.
                    long l = intent.getLongExtra("MailPostponedTimeMillis", 0);
                    customTime(l);
                }
                break;
        }
    }

    /**
     * Accepts only times later than now and sends them in seconds with type code 4. Waiting and
     * closing follow the same type-7 rule as the preset snooze options. Past times show an error
     * toast and keep the screen open.
     */
    public void customTime(long longTod)
    {
        Date date = new Date();
        long ttime = date.getTime();
        if (longTod > ttime)
        {
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            long l = longTod / 1000;
            if (MailListActivity.type == 7)
            {
                MailListActivity.resumeRefresh = true;
                JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
            }
            String url = "/api2/mail/snooze?type=" + 4 + "&im_id=" + mail.im_id + "&time=" + l;
            helper.getJWData(this, url, new HttpUtil.HttpUtilListener()
            {

                @Override
                public void onSuccessJson(Hashtable<String, Object> data)
                {
                    Toast.makeText(MailActivity.this, R.string.mail_snooze_success, Toast.LENGTH_SHORT).show();
                    if (MailListActivity.type == 7)
                    {
                        JWDialog.dismissDialog(null);
                        finish();
                    }
                }

                @Override
                public void onFail()
                {
                    if (MailListActivity.type == 7)
                    {
                        JWDialog.dismissDialog(null);
                    }
                    Toast.makeText(MailActivity.this, "Error!", Toast.LENGTH_SHORT).show();
                }
            });
            diglog.dismiss();
            if (MailListActivity.type != 7)
            {
                MailListActivity.removeTouchItem();
                finish();
            }
        }
        else
        {
            android.widget.Toast.makeText(this, R.string.mail_snooze_error, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Bridge target called by the page's triggerDblClick on a non-main thread. It stores the text
     * and posts message 110; the handler's default branch then reloads `uu`.
     */
    @JavascriptInterface
    public void getString(String s)
    {
        textContent = s;
        handler.sendEmptyMessage(110);
    }

    String textContent;

    public static String gbEncoding(final String gbString)
    {
        char[] utfBytes = gbString.toCharArray();
        String unicodeBytes = "";
        for (int byteIndex = 0; byteIndex < utfBytes.length; byteIndex++)
        {
            String hexB = Integer.toHexString(utfBytes[byteIndex]);
            if (hexB.length() < 4)
            {
                hexB = "0000".substring(hexB.length()) + hexB;
            }
            unicodeBytes = unicodeBytes + "\\u" + hexB;
        }
        return unicodeBytes;
    }

    /**
     * Requests the soft keyboard for the field and then force-toggles input, so the keyboard shows
     * even if the field's request alone does not open it.
     */
    public static void openKeybord(EditText mEditText, Context mContext)
    {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void closeKeybord(EditText mEditText, Context mContext)
    {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * Removes everything from "<" to the next ">" (case-insensitive) and trims the result.
     * Entities such as &amp; are left as they are.
     */
    public static String delHTMLTag(String htmlStr)
    {
        Pattern p_html = Pattern.compile(regEx_html, Pattern.CASE_INSENSITIVE);
        Matcher m_html = p_html.matcher(htmlStr);
        htmlStr = m_html.replaceAll("");
        return htmlStr.trim();
    }

    public static String getTextFromHtml(String htmlStr)
    {
        htmlStr = delHTMLTag(htmlStr);
        return htmlStr;
    }

    /**
     * Opens attachments by kind: videos in the video player with a full URL, audio through the
     * shared player (which updates the item's image), and anything else in the photo browser.
     * indexOf finds the tapped item because the tag is the same object that was added to fileList.
     */
    View.OnClickListener fileClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // video, audio or image
            JMAttachment att = (JMAttachment) v.getTag();
            if ("jw_n_video".equals(att.file_type) || att.getFile_type_enum() == 3)
            {
                String url = helper.getFullUrl(att.url);
                Intent intent = new Intent(MailActivity.this, PlayVideoActivity.class);
                intent.putExtra("VideoUrl", url);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
            else if ("jw_n_audio".equals(att.file_type) || att.getFile_type_enum() == 2)
            {
                String path = helper.getFullUrl(att.mp3);
                ImageView mp3Back = (ImageView) v.findViewById(R.id.img);
                PlayAudio.playAudio.play(path, att.id, mp3Back);
            }
            else
            {
                Intent intent = new Intent(getApplicationContext(), PhotoBrowserActivity.class);
                intent.putExtra("AttachmentList", fileList);
                int index = fileList.indexOf(v.getTag());
                intent.putExtra("ImagePosition", index);
                String s = getResources().getString(R.string.chat_photo_list_title);
                intent.putExtra("PhotoListTitle", s);
                startActivity(intent);
            }
        }
    };

}
