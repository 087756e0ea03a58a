/*
 * Runs the sign-up flow in one of two modes, chosen by an intent extra. In email mode it sends the
 * typed address to the server and then shows an overlay that can open a mail app or resend. In
 * phone mode it sends an SMS code, then stacks overlay views on the root ResizeLayout: the
 * code-entry page, then a team view that steps through domain, team details and personal details
 * or an existing user's card, and finally posts a create request. The steps share state through
 * fields: token and mUser from code verification, the saved team and personal strings,
 * teamPageType for the current step, and the static domain and loginActivity used after success. A
 * resize listener tracks whether the soft keyboard is showing, which changes the header look and
 * how the back key behaves.
 */
package com.synetix.joywok;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.contact.ResizeLayout;
import com.synetix.joywok.data.JMDomain;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.tools.PinYinConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Each overlay page is a toggle: calling its show method while the page is open closes it instead.
 * Back handling therefore calls the same methods to go back one level.
 */
public class RegisterActivity extends BaseActionBarActivity {

    private Toolbar dToolbar;// 设置团队信息Toolbar
    private TextView toolbar;//一级界面的Toolbar，类似布局视图
    private View layoutTop;//一级界面的Toolbar顶部布局 类似highlelayout
    private TextView createEnterprise; // 创建您的企业团队
    private TextView registered;//注册按钮
    private EditText phoneNumber;//输入手机号码
    private EditText cSecurityCode;//验证码
    private TextView cNext;// 验证码获取信息Fragment的下一步
    private TextView tNext; //  设置团队地址界面的下一步
    private TextView cPhoneNumber;//验证码获取界面的接收短信号码的手机号
    private TextView cCountdown;//验证码获取界面的倒计时
    private CountDownTimer mTimer = null;//倒计时
    private Button btNext;//最后下一步
    /**
     * Step shown inside the team view. setYourTeamDomain sets it to 1 and switchPage sets it to 1,
     * 2 or 3; type 5 submits without being stored. The shared watcher, the tNext click, the
     * toolbar back arrow and the back key all branch on this value.
     */
    private int teamPageType = 0; // 当前页面类型
    private EditText teamDomain; //团队域名输入框
    private TextView domainJoywok; //   .joywok.com
    /**
     * Set from outside this class. click3 acts only when it is non-null, and a successful create
     * request calls switchAccount or login on it.
     */
    public static LoginActivity loginActivity = null;
    /**
     * Static, so it outlives this activity. init resets it to null, the step-one click stores the
     * typed domain in it, and it is read again after a successful create before logging in.
     */
    public static String domain = null;
    private View layoutSetInfo; //   设置信息区域布局-----第二步
    private EditText firstLineOne; //  第二步设置团队信息-公司名称-------第三步-----名字
    private EditText lineTwo; //    第二步设置团队信息-1职位-------第三步-----密码
    private EditText lineThree; //  第二步设置团队信息-电话-------第三步-----再次输入密码
    private EditText lastName;   //  第三步------姓
    private View layoutShowInfo; //  设置信息区域布局-----第四步
    private TextView uname;      //  用户信息名  第四步
    private TextView uphone;     //  用户信息故电话  第四步
    private ImageView headPhoto; //  头像信息 第四步
    /**
     * Values from the personal-details step (step 3) for a new user. Going back to step 2 and then
     * forward again refills the fields from them, and closing the team view resets them to empty.
     */
    private String sFirstName = "";//  名字
    private String sLastName = "";//姓
    private String sPassword = "";//密码
    private String sAgainPassword = "";//再次输入密码
    private JMUser mUser; //用户信息如转过跳转来的
    /**
     * Quotes are stripped from the JMToken reply of the code check before it is stored. It is then
     * sent with the domain check and with the create request.
     */
    private String token;//请求接口需要的信息
    private ResizeLayout rootView;
    private TextView switch2Email;
    ViewGroup emailPage;
    public static String EMAIL_REGISTER = "EmailRegister";
    /**
     * Read once in onCreate. It picks both the layout and which header method the resize listener
     * calls.
     */
    private boolean isEmailRegister;
    /**
     * Country entries as JMUser objects: name holds the localized country name and id holds the
     * code string. Built and sorted by initCountryData, looked up by the area-code field, and
     * passed whole to the picker screen.
     */
    private ArrayList<JMUser> users;
    private PinYinConverter converter;
    private TextView countryTitle;
    private TextView rightArrow;
    private TextView countryName;
    private EditText areaCode;
    private TextView tvEloginSignup;
    private TextView tvEregistered;
    /**
     * Written by the lookup thread started when the area-code field loses focus, then read in the
     * Runnable that thread posts back to the UI thread.
     */
    private JMUser country;
    private TextView loginSignup;
    private TextView tvEtitle;
    private TextView tvEtext;
    private EditText editTextEmail;
    private TextView tvEswitchPhone;
    private String eemail;
    /**
     * Codes separated by '#'. The entry at index i goes with the name at the same index in the
     * registered_country_list string resource, so the two lists must stay in the same order.
     */
    public static final String countryCode = "93#355#213#684#376#244#672#1869#54#374#61#43#994#226#973#1246#880#375#32#501#229"
            + "#1441#1242#975#267#591#387#47#55#246#673#359#226#257#855#237#1#238#1345#236#235#56#86#61#61#57#269#242#243#682#506#225"
            + "#385#53#357#420#45#253#1767#1809#593#20#503#240#291#372#251#500#298#679#358#33#594#689#33#389#241#220#995#49#233#350#44"
            + "#30#299#1473#590#1671#502#224#245#592#509#61#504#852#36#354#91#62#98#964#353#972#972#39#1876#81#962#7#254#686#850#82#965"
            + "#996#856#371#961#423#231#218#266#370#352#853#261#265#60#960#223#356#692#596#222#230#262#52#691#377#373#212#976#1664#258"
            + "#95#264#674#977#31#599#687#64#505#227#234#683#672#1670#47#968#92#680#507#675#595#51#63#872#48#351#1787#974#262#40#7#250"
            + "#500#1869#1758#1784#685#378#239#966#221#248#232#65#386#421#252#27#34#94#290#508#249#597#47#268#46#41#963#886#992#255#66#228"
            + "#690#676#1868#216#90#993#1649#688#256#380#971#1#1#598#998#678#379#58#84#1284#1340#681#210#967#260#263";

    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * The trimmed phone number at the moment the code was requested. It is the login name passed
     * to loginActivity.login after a new user's team is created.
     */
    private String account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default is true, so an intent without this extra opens the email layout. Only an
        // explicit false gives the phone flow.
        isEmailRegister = getIntent().getBooleanExtra(EMAIL_REGISTER, true);
        if (isEmailRegister) {
            setContentView(R.layout.register_for_email);
            initForEmailRegister();
        } else {
            setContentView(R.layout.activity_register);
            initCountryData();
            init();
        }
        // Both layouts must contain a ResizeLayout with id root_view. The overlay pages are added
        // to it and its size changes drive the keyboard state.
        rootView = (ResizeLayout) findViewById(R.id.root_view);
        rootView.setOnResizeListener(listener);
    }

    /**
     * 初始化邮箱注册页面
     */
    public void initForEmailRegister() {
        tvEtitle = (TextView) findViewById(R.id.my_toobar);
        tvEtext = (TextView) findViewById(R.id.tv_create_enterprise);
        editTextEmail = (EditText) findViewById(R.id.et_email);
        tvEswitchPhone = (TextView) findViewById(R.id.tv_switch_to_phone);
        tvEloginSignup = (TextView) findViewById(R.id.tv_login_signup);
        tvEregistered = (TextView) findViewById(R.id.tv_login);
        tvEswitchPhone.setVisibility(View.GONE); // 切换为手机注册页面去掉
        editTextEmail.addTextChangedListener(ewatcher);
        tvEswitchPhone.setOnClickListener(eclickListener);
        // Makes the second half of the sign-up/login sentence a link that returns to the login
        // screen through click3.
        textLogin(tvEloginSignup);
        tvEregistered.setOnClickListener(eclickListener);
    }

    /**
     * Only changes how the register button looks. It turns red with the focus drawable while the
     * trimmed text passes InviteActivity.isEmail, and grey otherwise. The click handler checks the
     * address again on its own.
     */
    TextWatcher ewatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String str = s.toString().trim();
            if (str.length() > 0 && InviteActivity.isEmail(str)) {
                tvEregistered.setTextColor(0xFF7D0000);
                tvEregistered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
            } else {
                tvEregistered.setTextColor(0xFF999999);
                tvEregistered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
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
     * Handles the hidden phone-switch link and the register button on the email page.
     */
    View.OnClickListener eclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.tv_switch_to_phone) {
                //转手机注册页面
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
            if (v.getId() == R.id.tv_login) {
                //要去注册邮箱了
                eemail = editTextEmail.getText().toString();
                if (InviteActivity.isEmail(eemail)) {
                    new AlertDialogPro.Builder(RegisterActivity.this).setTitle(R.string.email_confirm)
                            .setMessage(getResources().getString(R.string.email_post_msg) + "\n\n" + eemail)
                            .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The keyboard is hidden before sending, so the resize
                                    // listener sees the layout grow and restores the large header
                                    // text before the overlay appears.
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(editTextEmail.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                    sendEmail(true);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), null)
                            .show();
                }
            }
        }
    };

    /**
     * 邮箱注册页面键盘弹出或者收起时的布局变化
     *
     * @param isup
     */
    public void keyUpDown(boolean isup) {
        if (isup) {
            tvEtitle.setVisibility(View.VISIBLE);
            tvEtext.setVisibility(View.GONE);
        } else {
            tvEtitle.setVisibility(View.GONE);
            tvEtext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 发送邮箱
     */
    public void sendEmail(final boolean openView) {
        JWDialog.showDialog(this, 0, getResources().getString(
                R.string.email_sending));
        String s = "/api2/account/register/";
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("email", eemail);
        // The address is sent as the only form parameter in a PUT to the register endpoint. The
        // reply arrives parsed into a Hashtable whose JMStatus entry carries the result code.
        helper.putJWData(s, params, null, new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                // A reply without JMStatus only closes the progress dialog.
                JMStatus status = (JMStatus) data.get("JMStatus");
                JWDialog.dismissDialog(null);
                if (status == null) {
                    return;
                }
                // Code 0 shows a success toast and, for a first send, the overlay. Four other
                // codes each pick their own dialog. Any other code only closes the progress
                // dialog.
                if (status.code == 0) {
                    Toast.makeText(getApplicationContext(), R.string.app_email_send_success, Toast.LENGTH_SHORT).show();
                    if (openView) {
                        showEmailPage();
                    }
                } else if (status.code == 80001) {
                    new AlertDialogPro.Builder(RegisterActivity.this).setTitle("OH,NO!!")
                            .setMessage(R.string.email_send_error_80001)
                            .setPositiveButton(R.string.app_iknow, null)
                            .show();
                } else if (status.code == 80002) {
                    new AlertDialogPro.Builder(RegisterActivity.this).setTitle(R.string.email_send_error_friend)
                            .setMessage(R.string.email_send_error_80002)
                            .setPositiveButton(R.string.app_iknow, null)
                            .show();
                } else if (status.code == 20302) {
                    new AlertDialogPro.Builder(RegisterActivity.this).setTitle(R.string.email_prompt)
                            .setMessage(R.string.email_registered)
                            .setPositiveButton(R.string.app_iknow, null)
                            .show();
                } else if (status.code == 20303) {
                    new AlertDialogPro.Builder(RegisterActivity.this).setTitle("OH,NO!!")
                            .setMessage(R.string.email_send_error_20303)
                            .setPositiveButton(R.string.app_iknow, null)
                            .show();
                }
            }

            // On a network failure only the progress dialog is closed. No message is shown.
            @Override
            public void onFail() {
                super.onFail();
                JWDialog.dismissDialog(null);
            }
        });
    }

    /**
     * 点击之后打开邮箱页面
     */
    public void showEmailPage() {
        if (emailPage == null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
            emailPage = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_email_layout, null);
            // A clickable root consumes touches, so taps on the overlay do not reach the
            // registration form underneath.
            emailPage.setClickable(true);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            emailPage.setAnimation(anim);
            rootView.addView(emailPage);
            anim.startNow();
            emailPage.findViewById(R.id.tv_open_email).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts a fixed component of a mail app. If no such activity exists,
                    // startActivity throws, the exception is only printed, and the user stays on
                    // the page.
                    try {
                        Intent mIntent = new Intent();
                        ComponentName comp = new ComponentName("com.android.email", "com.android.email.activity.Welcome");
                        mIntent.setComponent(comp);
                        mIntent.setAction("android.intent.action.MAIN");
                        startActivity(mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            TextView tvEmail = (TextView) emailPage.findViewById(R.id.tv_email);
            tvEmail.setText(eemail);
            // Resend passes false, so sendEmail leaves this open overlay in place.
            emailPage.findViewById(R.id.replay_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmail(false);
                }
            });
        } else {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            emailPage.setAnimation(anim);
            anim.startNow();
            rootView.removeView(emailPage);
            emailPage = null;
        }
    }

    /**
     * 初始化数据
     */
    public void initCountryData() {
        users = new ArrayList<JMUser>();
        converter = PinYinConverter.shareConverter(this);
        String[] countryCodels = countryCode.split("#");
        String[] countryNames = getResources().getString(R.string.registered_country_list).split("#");
        for (int i = 0; i < countryCodels.length; i++) {
            String cname = countryNames[i];
            String ccode = countryCodels[i];
            JMUser user = new JMUser();
            user.name = cname;
            user.id = ccode;
            // Entries whose code is "500" are left out of the list, so that code is never offered
            // or matched.
            if (!user.id.equals("500")) {
                users.add(user);
            }
        }
        // Sorts by the uppercase full pinyin of each name, so the picker is ordered by the spoken
        // form rather than by raw character values. The comparator calls the converter on every
        // comparison.
        Collections.sort(users, new Comparator<JMUser>() {
            @Override
            public int compare(JMUser lhs, JMUser rhs) {
                String namel = converter.getFullPinyin(lhs.name).toUpperCase();
                String namer = converter.getFullPinyin(rhs.name).toUpperCase();
                return namel.compareTo(namer);
            }
        });
    }

    /**
     * 注册界面
     */
    public void init() {
        // The static domain is cleared on each phone-flow start so that a value from an earlier
        // instance is not reused.
        domain = null;
        toolbar = (TextView) findViewById(R.id.my_toobar);
        // The toolbar stays blank until the keyboard opens and keyboard(true) writes the title
        // into it.
        toolbar.setText("");
        layoutTop = findViewById(R.id.layout_top);
        createEnterprise = (TextView) findViewById(R.id.tv_create_enterprise);
        countryTitle = (TextView) findViewById(R.id.tv_country_title);
        countryName = (TextView) findViewById(R.id.tv_country_name);
        rightArrow = (TextView) findViewById(R.id.tv_right_arrow);
        areaCode = (EditText) findViewById(R.id.et_area_code);
        phoneNumber = (EditText) findViewById(R.id.et_phone_number);
        switch2Email = (TextView) findViewById(R.id.tv_switch_to_email);
        loginSignup = (TextView) findViewById(R.id.tv_login_signup);
        registered = (TextView) findViewById(R.id.tv_login);
        textLogin(loginSignup);
        // When the area-code field loses focus, the trimmed text is matched against the ids in
        // users on a background thread, and the result is shown on the UI thread. The first match
        // in pinyin order wins, so when several countries share a code, the name shown is the
        // earliest one alphabetically.
        areaCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String str = areaCode.getText().toString().trim();
                            country = null;
                            for (JMUser user : users) {
                                if (user.id.equals(str)) {
                                    country = user;
                                    break;
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (country != null) {
                                        countryName.setText(country.name);
                                        // Rewriting the field with the matched id replaces the
                                        // typed text with its trimmed form. When nothing matches,
                                        // a toast appears and the field keeps what was typed.
                                        areaCode.setText(country.id);
                                    } else {
                                        Toast.makeText(getApplicationContext(), R.string.register_no_area, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }
        });
        // Only changes the look of the register button: red while the trimmed phone number is
        // non-empty, grey otherwise. The click handler repeats the empty check.
        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String str = s.toString().trim();
                if (str.length() > 0) {
                    registered.setTextColor(0xFF7D0000);
                    registered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    registered.setTextColor(0xFF999999);
                    registered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Switching to email restarts this activity with EMAIL_REGISTER true and finishes the
        // current one, so the two modes never share an instance.
        switch2Email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), RegisterActivity.class);
                intent.putExtra(EMAIL_REGISTER, true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
        // Opens the picker with the whole country list. The chosen entry comes back in
        // onActivityResult under request code 0.
        findViewById(R.id.selected_country).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterActivity.this, ObjectSelectActivity.class);
                intent.putExtra("SelecteMode", 0);
                intent.putExtra("SourceType", 10);
                intent.putExtra("Title", getResources().getString(R.string.registered_selected_country_title));
                intent.putExtra("JMUsers", users);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Asks the user to confirm the number before any request. The message shows "+ code
        // number", for example "+ 86 13800000000" appended to the tip text. An empty phone number
        // makes the click do nothing.
        registered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //确认手机号
                final String countrycode = areaCode.getText().toString().trim();
                final String mobilephone = phoneNumber.getText().toString().trim();
                if (mobilephone.length() > 0) {
                    String s = getResources().getString(R.string.register_security_code_tip);
                    new AlertDialogPro.Builder(RegisterActivity.this)
                            .setTitle(R.string.register_confirm_phonenumber)
                            .setMessage(s + "+ " + countrycode + " " + mobilephone)
                            .setPositiveButton(R.string.login_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendSecurityCode(true);
                                }
                            })
                            .setNegativeButton(getResources().getString(R.string.cancel), null)
                            .show();
                }
            }
        });
    }

    // 发送验证码
    public void sendSecurityCode(final boolean isStartActivity) {
        final String countrycode = areaCode.getText().toString().trim();
        final String mobilephone = phoneNumber.getText().toString().trim();
        String url = "/api2/mobile/getverifycode?mobilephone=" + mobilephone + "&countrycode=" + countrycode;
        account = mobilephone;
        JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
        helper.getJWData(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JWDialog.dismissDialog(null);
                JMStatus status = (JMStatus) data.get("JMStatus");
                // Only a JMStatus with code 0 counts as success. Otherwise the server's errmemo is
                // shown as a toast, with its quotes removed only when both errcode and errmemo are
                // present.
                if (status != null && status.code == 0) {
                    if (isStartActivity) {
                        securityCodePage();
                    }
                } else {
                    String errcode = (String) data.get("errcode");
                    String errmemo = (String) data.get("errmemo");
                    if (errcode != null && errmemo != null) {
                        errcode = errcode.replaceAll("\"", "");
                        errmemo = errmemo.replaceAll("\"", "");
                    }
                    Toast.makeText(getApplicationContext(), errmemo, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFail() {
                super.onFail();
                JWDialog.dismissDialog(null);
            }
        });
    }

    // 键盘的弹出或者收回时，布局的变化。
    public void keyboard(boolean isUP) {
        if (isUP) {
            layoutTop.setBackgroundColor(0xFFFFFFFF);
            toolbar.setText(R.string.register_create_enterprise);
            createEnterprise.setVisibility(View.GONE);
            countryTitle.setTextColor(0xFF494949);
            countryName.setTextColor(0xFF494949);
            rightArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jt, 0);
        } else {
            layoutTop.setBackgroundResource(R.color.colorPrimary);
            toolbar.setText("");
            createEnterprise.setVisibility(View.VISIBLE);
            countryTitle.setTextColor(0xFFFFFFFF);
            countryName.setTextColor(0xFFFFFFFF);
            rightArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);
        }
    }

    /**
     * Builds "msg1 msg2" and makes only msg2 clickable. For example, if msg1 has 16 characters,
     * the span runs from index 17 to the end, skipping the joining space.
     */
    public void textLogin(TextView tv) {
        String ss1 = getResources().getString(R.string.app_signup_login_msg1);
        String ss2 = getResources().getString(R.string.app_signup_login_msg2);
        String ss3 = ss1 + " " + ss2;
        SpannableStringBuilder builder2 = new SpannableStringBuilder(ss3);
        builder2.setSpan(click3, ss1.length() + 1, ss3.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(builder2);
        // LinkMovementMethod is what sends taps on the text to the ClickableSpan. Without it the
        // link would draw but never fire.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns to the login screen: it hides the keyboard, asks loginActivity to switch accounts
     * and finishes this activity. When loginActivity is null, the tap does nothing.
     */
    ClickableSpan click3 = new ClickableSpan() {

        @Override
        public void onClick(View widget) {
            if (loginActivity != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                }
                loginActivity.switchAccount(0);
                finish();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
            ds.setColor(0xFF157EFB);
        }

    };
    /**
     * 判断当前输入框内容是不是有效信息。
     */
    TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            String s1 = firstLineOne.getText().toString().trim();// 名字  或  公司名称
            String s2 = lastName.getText().toString().trim();// 姓
            String s3 = lineTwo.getText().toString().trim();// 密码   或 job
            String s4 = lineThree.getText().toString().trim();// 再次输入密码  或  电话号
            if (teamPageType == 2) {// 这是设置企业信息界面  ---第二步 判断确定设置信息下一步Button是否可用
                if (s1.length() > 0 && s3.length() > 0 && s4.length() > 0) {
                    tNext.setTextColor(0xFF7D0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xFF999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            } else if (teamPageType == 3) {// 这是注册界面    ---第三步 判断确定设置信息界面是否可用
                if (s1.length() > 0 && s2.length() > 0 && s3.length() > 0
                        && s4.length() > 0) {
                    tNext.setTextColor(0xFF7D0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xFF999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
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
     * 验证码获取界面加载
     */
    public void securityCodePage() {
        if (cSecurityCodeView == null) {
            cSecurityCodeView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.security_code, null);
            cSecurityCodeView.setClickable(true);
            Toolbar configToolbar = (Toolbar) cSecurityCodeView.findViewById(R.id.toolbar_actionbar);
            configToolbar.setTitle(R.string.register_set_security_code);
            // The back arrow goes through backTip, which asks for confirmation before closing this
            // page.
            configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backTip();
                }
            });
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            cSecurityCodeView.setAnimation(anim);
            rootView.addView(cSecurityCodeView);
            anim.startNow();
            cPhoneNumber = (TextView) cSecurityCodeView.findViewById(R.id.tv_phone_number);
            cCountdown = (TextView) cSecurityCodeView.findViewById(R.id.tv_countdown);
            cSecurityCode = (EditText) cSecurityCodeView.findViewById(R.id.tv_security_code);
            cNext = (TextView) cSecurityCodeView.findViewById(R.id.tv_login);
            // Shows the number as it stands in the phone field, untrimmed, so it matches what the
            // user typed.
            cPhoneNumber.setText(phoneNumber.getText().toString());
            cSecurityCode.requestFocus();
            cSecurityCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    String str = s.toString().trim();
                    if (str.length() > 0) {
                        cNext.setTextColor(0xFF7D0000);
                        cNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                    } else {
                        cNext.setTextColor(0xFF999999);
                        cNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            // Verifies the typed code. An empty code makes the click do nothing. The phone number
            // is read again from the original field, so it is the number the code was sent to,
            // unless that field was edited in between.
            cNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = cSecurityCode.getText().toString().trim();
                    if (str.length() > 0) {
                        String mobilephone = phoneNumber.getText().toString().trim();
                        String verifycode = cSecurityCode.getText().toString().trim();
                        String url = "/api2/mobile/verifycode?type=0&mobilephone=" + mobilephone + "&verifycode=" + verifycode;
                        JWDialog.showDialog(RegisterActivity.this, 0, getResources().getString(R.string.app_waiting));
                        helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {
                                super.onSuccessJson(data);
                                JWDialog.dismissDialog(null);
                                // The token is kept with its quotes removed, because later
                                // requests append it to URLs and parameters.
                                String tok = (String) data.get("JMToken");
                                if (tok != null) {
                                    token = tok.replaceAll("\"", "");
                                }
                                // A returned user means the number already belongs to an account.
                                // Step 3 then shows that user's card instead of asking for a name
                                // and password, and the create request leaves those fields out.
                                JMUser user = (JMUser) data.get("JMUser");
                                if (user != null) {
                                    mUser = user;
                                    int num = 0;
                                    for (JMDomain o : user.domain) {
                                        if ("jw_domain_enterprise".equals(o.type)) {
                                            num++;
                                        }
                                    }
                                }
                                // The error branch runs only when the reply has no JMStatus. A
                                // JMStatus with code 0 opens the team view.
                                JMStatus status = (JMStatus) data.get("JMStatus");
                                if (status != null) {
                                    if (status.code == 0) {
                                        setYourTeamDomain();
                                    }
                                } else {
                                    String errcode = (String) data.get("errcode");
                                    String errmemo = (String) data.get("errmemo");
                                    if (errcode != null && errmemo != null) {
                                        errcode = errcode.replaceAll("\"", "");
                                        errmemo = errmemo.replaceAll("\"", "");
                                    }
                                    if ("30111".equals(errcode)) { // 已经注册团队上限
                                        View iknow = View.inflate(getApplicationContext(), R.layout.layout_dialog_iknow, null);
                                        TextView text = (TextView) iknow.findViewById(R.id.tv_text);
                                        TextView tvIknow = (TextView) iknow.findViewById(R.id.tv_iknow);
                                        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(RegisterActivity.this);
                                        builder.setTitle(R.string.email_prompt);
                                        builder.setView(iknow);
                                        final AlertDialogPro dialog = builder.show();
                                        tvIknow.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        text.setText(R.string.register_upper_limit_msg);
                                    } else {
                                        Toast.makeText(getApplicationContext(), errmemo, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onFail() {
                                super.onFail();
                                JWDialog.dismissDialog(null);
                            }
                        });

                    }
                }
            });
            // Counts down 60000 ms in 1000 ms ticks. Each tick shows millisUntilFinished / 1000
            // between the left and right message parts. For example, 59400 ms left gives "59".
            // click2 colors just those digits red.
            mTimer = new CountDownTimer(60000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    long x = millisUntilFinished / 1000;
                    String s1 = getResources().getString(R.string.register_receive_sms_msg_left);
                    String s2 = getResources().getString(R.string.register_receive_sms_msg_right);
                    String s3 = "" + x;
                    String ss = s1 + s3 + s2;
                    SpannableStringBuilder builder2 = new SpannableStringBuilder(ss);
                    builder2.setSpan(click2, s1.length(), s1.length() + s3.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                    cCountdown.setText(builder2);
                    cCountdown.setMovementMethod(LinkMovementMethod.getInstance());
                }

                // When the countdown ends, the line becomes a blue clickable prompt. Choosing the
                // single menu item resends without reopening the page, turns the text grey,
                // removes this listener so it cannot fire twice, and restarts the same timer. The
                // first tick then replaces the prompt text.
                @Override
                public void onFinish() {
                    cCountdown.setClickable(true);
                    cCountdown.setTextColor(0xFF157EFB);
                    cCountdown.setText(R.string.register_can_not_receive_security_code);
                    cCountdown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String s = getResources().getString(R.string.register_reacquire_verification_code);
                            String[] menuString = new String[]{s,};
                            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(RegisterActivity.this);
                            builder.setItems(menuString, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    sendSecurityCode(false);
                                    cCountdown.setTextColor(0xFF999999);
                                    cCountdown.setOnClickListener(null);
                                    mTimer.start();
                                }

                            });
                            builder.show();
                        }
                    });
                }
            };
            mTimer.start();
        } else {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            cSecurityCodeView.setAnimation(anim);
            anim.startNow();
            rootView.removeView(cSecurityCodeView);
            cSecurityCodeView = null;
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;

            }
        }
    }

    /**
     * Used only to style the remaining-seconds digits red without an underline. Tapping them does
     * nothing.
     */
    ClickableSpan click2 = new ClickableSpan() {

        @Override
        public void onClick(View widget) {

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
            ds.setColor(0xFFD94334);
        }

    };

    // 设置团队域名布局显示和隐藏
    public void setYourTeamDomain() {
        if (teamDomainView == null) {
            teamPageType = 1;
            teamDomainView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.team_domain, null);
            teamDomainView.setClickable(true);
            dToolbar = (Toolbar) teamDomainView.findViewById(R.id.toolbar_actionbar);
            dToolbar.setTitle(R.string.register_set_team_domain);
            dToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            dToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                // The toolbar arrow goes back one step, the same as the back key: step 1 closes
                // the whole view, step 2 goes to 1, and step 3 goes to 2.
                @Override
                public void onClick(View v) {
                    if (teamDomainView != null) {
                        if (teamPageType == 1) {
                            setYourTeamDomain();
                        } else if (teamPageType == 2) {
                            switchPage(1);
                        } else if (teamPageType == 3) {
                            switchPage(2);
                        }
                    }
                }
            });
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            teamDomainView.setAnimation(anim);
            rootView.addView(teamDomainView);
            anim.startNow();
            initTeamDomain();
        } else {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            teamDomainView.setAnimation(anim);
            anim.startNow();
            rootView.removeView(teamDomainView);
            teamDomainView = null;
            teamName = "";
            teamJob = "";
            teamPhone = "";
            sFirstName = "";
            sLastName = "";
            sPassword = "";
            sAgainPassword = "";
        }
    }

    /**
     * The open code page, or null when it is closed. securityCodePage and onKeyDown check for null
     * to decide whether the page is showing.
     */
    private ViewGroup cSecurityCodeView;// 验证码发送 View
    /**
     * The open team view, or null when it is closed. The same null check decides whether the back
     * key walks the team steps.
     */
    private ViewGroup teamDomainView;// 团队domain View

    // 初始化  团队domainView的界面
    public void initTeamDomain() {
        tNext = (TextView) teamDomainView.findViewById(R.id.tv_next);
        teamDomain = (EditText) teamDomainView.findViewById(R.id.tv_team_domain_right);
        domainJoywok = (TextView) teamDomainView.findViewById(R.id.tv_domain_joywok);
        layoutSetInfo = teamDomainView.findViewById(R.id.layout_set_info);
        firstLineOne = (EditText) teamDomainView.findViewById(R.id.first_name);
        lastName = (EditText) teamDomainView.findViewById(R.id.last_name);
        lineTwo = (EditText) teamDomainView.findViewById(R.id.et_line_two);
        lineThree = (EditText) teamDomainView.findViewById(R.id.et_line_three);
        layoutShowInfo = teamDomainView.findViewById(R.id.layout_show_info);
        headPhoto = (ImageView) teamDomainView.findViewById(R.id.iv_head_photo);
        uname = (TextView) teamDomainView.findViewById(R.id.tv_uname);
        uphone = (TextView) teamDomainView.findViewById(R.id.tv_uphone);
        btNext = (Button) teamDomainView.findViewById(R.id.bt_next);
        firstLineOne.addTextChangedListener(watcher);
        lastName.addTextChangedListener(watcher);
        lineTwo.addTextChangedListener(watcher);
        lineThree.addTextChangedListener(watcher);
        TextView tLoginSignup = (TextView) teamDomainView.findViewById(R.id.tv_login_signup);
        textLogin(tLoginSignup);
        // 这里是让光标从后面开始  并且光标不可以移动
        domainJoywok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                teamDomain.onTouchEvent(event);
                return true;
            }
        });
        teamDomain.requestFocus();
        tNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //这是团队域名界面  --- 第一步 点击下一步 进入判断域名是否可用，可用进入 设置团队信息界面
                if (teamPageType == 1) {
                    // The static domain is set before the server check, so it holds the typed
                    // value even if the check fails. Nothing is sent when the trimmed domain is
                    // empty, and no progress dialog is shown for this request.
                    domain = teamDomain.getText().toString().trim();
                    if (domain.length() > 0) {//域名不为空 进行网络连接判断
                        String url = "/api2/mobile/checkdomain?domain=" + domain + "&token=" + token;
                        helper.getJWData(url,
                                new HttpUtil.HttpUtilListener() {
                                    @Override
                                    public void onSuccessJson(Hashtable<String, Object> data) {
                                        super.onSuccessJson(data);
                                        JMStatus status = (JMStatus) data.get("JMStatus");
                                        // Only code 0 moves on to step 2. Any other result shows
                                        // errmemo in a long toast, and step 1 stays in place.
                                        if (status != null && status.code == 0) {
                                            switchPage(2);
                                        } else {
                                            String errcode = (String) data.get("errcode");
                                            String errmemo = (String) data
                                                    .get("errmemo");
                                            if (errcode != null && errmemo != null) {
                                                errcode = errcode.replaceAll("\"", "");
                                                errmemo = errmemo.replaceAll("\"", "");
                                            }
                                            Toast.makeText(getApplicationContext(),
                                                    errmemo, Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFail() {
                                        super.onFail();
                                    }
                                });
                    }
                } else if (teamPageType == 2) {//这是设置企业信息界面  ---第二步 点击下一步 进入注册界面
                    // Steps 2 and 3 move forward without checking the fields. Step 3's next
                    // submits through switchPage(5).
                    switchPage(3);
                } else if (teamPageType == 3) {//这是注册界面    ---第三步 点击下一步 进入最后界面
                    switchPage(5);
                }
            }
        });

        // 判断团队域名
        teamDomain.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String str = s.toString().trim();
                if (str.length() > 0) {
                    tNext.setTextColor(0xFF7D0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xFF999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // On the existing-user card, next submits directly. No personal fields are involved.
        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {//这是用户信息展示界面  ---第四步 直接点击下一步 进入最后界面
                switchPage(5);
            }
        });
        // Fills the existing user's card. This relies on mUser.avatar being present whenever a
        // user is returned.
        if (mUser != null) {
            helper.setImageToView(2, mUser.avatar.avatar_l, headPhoto,
                    R.drawable.default_avatar, helper.getLayoutSize(headPhoto));
            uname.setText(mUser.name);
            uphone.setText(mUser.mobile);
        }
    }

    /**
     * Type 5 sends the create request. Types 1 to 3 set up the shared fields for that step inside
     * the same layout, reusing the same four inputs with different hints, input types and saved
     * values.
     */
    public void switchPage(final int type) {
        if (type == 5) {
            Hashtable<String, String> params = new Hashtable<String, String>();
            // Only a new user sends a name and passwords, taken fresh from the step-3 fields. For
            // an existing user these keys are left out and sPassword stays empty.
            if (mUser == null) {
                sFirstName = firstLineOne.getText().toString().trim();
                sLastName = lastName.getText().toString().trim();
                sPassword = lineTwo.getText().toString().trim();
                sAgainPassword = lineThree.getText().toString().trim();
                params.put("firstname", sFirstName);
                params.put("lastname", sLastName);
                params.put("passwd", sPassword);
                params.put("confirmpwd", sAgainPassword);
            }
            // The team values come from the strings saved when step 2 was left for step 3, not
            // from the fields, which hold personal data at this point.
            params.put("company", teamName);
            params.put("title", teamJob);
            params.put("tel", teamPhone);
            params.put("token", token);
            params.put("domain", domain);
            String url = "/api2/mobile/createdomain";
            JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
            helper.putJWData(url, params, null, null, new HttpUtil.HttpUtilListener() {

                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    JWDialog.dismissDialog(null);
                    JMStatus status = (JMStatus) data.get("JMStatus");
                    if (status != null) {
                        if (status.code == 0) {
                            //这是需要填写密码的时候，这是登陆成功界面
                            if (sPassword.equals("")) {
                                loginActivity.switchAccount(0);
                                Toast.makeText(getApplicationContext(), R.string.register_sucess_to_login, Toast.LENGTH_LONG).show();
                            } else {
                                // The domain is re-read from its field before login so the static
                                // value matches what was created.
                                domain = teamDomain.getText().toString().trim();
                                loginActivity.login(account, sPassword);
                            }
                            finish();

                        } else {
                            // Any non-zero code, or a reply without JMStatus, shows the same
                            // generic error. The user stays on the current step.
                            Toast.makeText(getApplicationContext(), R.string.register_error_msg, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.register_error_msg, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFail() {
                    super.onFail();
                    JWDialog.dismissDialog(null);
                }
            });
        } else {
            // The step being left is remembered before teamPageType changes, so step 2 can tell
            // whether it was reached from step 3 and save the personal input first.
            final int previousType = teamPageType;
            // teamPageType changes before any field is rewritten. The shared watcher, fired by
            // each setText below, then applies the new step's rule.
            teamPageType = type;
            // Step 1 hides the info area and recomputes the button state from the domain field,
            // since the domain field's watcher does not fire here.
            if (type == 1) {
                layoutSetInfo.setVisibility(View.GONE);
                dToolbar.setTitle(R.string.register_set_team_domain);
                String str = teamDomain.getText().toString().trim();
                if (str.length() > 0) {
                    tNext.setTextColor(0xFF7D0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xFF999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            } else if (type == 2) {// 设置团队信息界面
                // Coming back from a new user's step 3, the name and password fields are saved
                // before they are overwritten with the team values. This keeps step 3's input.
                firstLineOne.requestFocus();
                if (previousType == 3 && mUser == null) {
                    sFirstName = firstLineOne.getText().toString().trim();
                    sLastName = lastName.getText().toString().trim();
                    sPassword = lineTwo.getText().toString().trim();
                    sAgainPassword = lineThree.getText().toString().trim();
                }
                // Hides the existing user's card so the team-detail fields are visible again.
                if (mUser != null) {
                    layoutShowInfo.setVisibility(View.GONE);
                }
                // The team step uses plain text for the job and a phone keyboard for the phone
                // number. This undoes the password masking that step 3 applies to the same two
                // fields.
                lineTwo.setInputType(InputType.TYPE_CLASS_TEXT);
                lineThree.setInputType(InputType.TYPE_CLASS_PHONE);
                layoutSetInfo.setVisibility(View.VISIBLE);
                lastName.setVisibility(View.GONE);
                dToolbar.setTitle(R.string.register_set_team_data);
                firstLineOne.setText(teamName);
                lineTwo.setText(teamJob);
                lineThree.setText(teamPhone);
                firstLineOne.setHint(R.string.register_team_name_hint);
                lineTwo.setHint(R.string.register_team_you_job_hint);
                lineThree.setHint(R.string.register_team_you_phone_hint);
                // The button state is computed from the saved team strings as well, matching what
                // the watcher shows once the fields hold those values.
                if (teamName.length() > 0 && teamJob.length() > 0 && teamPhone.length() > 0) {
                    tNext.setTextColor(0xFF7D0000);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    tNext.setTextColor(0xFF999999);
                    tNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            } else if (type == 3) {// 注册界面
                // The team details are saved as step 2 is left. This is what the create request
                // sends and what step 2 refills on return.
                teamName = firstLineOne.getText().toString().trim();
                teamJob = lineTwo.getText().toString().trim();
                teamPhone = lineThree.getText().toString().trim();
                // An existing user gets the card laid over the fields and the keyboard hidden,
                // since there is nothing to type on this step.
                if (mUser != null) {//已经注册有用户信息时候
                    layoutShowInfo.setVisibility(View.VISIBLE);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                    }
                } else {//新注册
                    firstLineOne.requestFocus();
                    // Adding the class and the variation builds the flag value, since their bits
                    // do not overlap. This makes the field a masked password.
                    lineTwo.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    lineThree.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    layoutSetInfo.setVisibility(View.VISIBLE);
                    lastName.setVisibility(View.VISIBLE);
                    dToolbar.setTitle(R.string.register_person_setdata_title);
                    // The personal fields are refilled from the saved strings, so going from 3
                    // back to 2 and forward again keeps what was typed.
                    firstLineOne.setText(sFirstName);
                    lastName.setText(sLastName);
                    lineTwo.setText(sPassword);
                    lineThree.setText(sAgainPassword);
                    firstLineOne.setHint(R.string.surname);
                    lineTwo.setHint(R.string.register_person_setpassword);
                    lineThree.setHint(R.string.register_person_confirm_password);
                    if (sFirstName.length() > 0 && sLastName.length() > 0
                            && sPassword.length() > 0
                            && sAgainPassword.length() > 0) {
                        tNext.setTextColor(0xFF7D0000);
                        tNext.setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.login_focus, 0);
                    } else {
                        tNext.setTextColor(0xFF999999);
                        tNext.setCompoundDrawablesWithIntrinsicBounds(
                                0, 0, R.drawable.login_unfocus, 0);
                    }
                }
            }
        }
    }

    /**
     * Handles the country picker started with request code 0. With RESULT_OK, data must carry a
     * JMUser extra, whose name and code replace the country label and the area code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            JMUser user = (JMUser) data.getSerializableExtra("JMUser");
            countryName.setText(user.name);
            areaCode.setText(user.id);
        }
    }

    /**
     * Asks before leaving the code page. The positive button calls securityCodePage, which closes
     * the open page and cancels its timer. The negative button just closes the dialog.
     */
    public void backTip() {
        new AlertDialogPro.Builder(RegisterActivity.this).setMessage(R.string.register_back_tip_msg).setNegativeButton(R.string.register_waiting_msg, null).setPositiveButton(R.string.register_back_msg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                securityCodePage();
            }
        }).show();
    }

    /**
     * Team details saved from step 2. Kept across steps and cleared when the team view closes.
     */
    private String teamName = "";// 团队名称
    private String teamJob = "";//团队中你的职务
    private String teamPhone = "";//你的手机

    /**
     * The back key acts on the top layer: it first walks back through the team steps, then closes
     * the code page (only while the keyboard is down), then closes the email overlay. In every
     * other case the default back handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (teamDomainView != null) {
                if (teamPageType == 1) {
                    setYourTeamDomain();
                } else if (teamPageType == 2) {
                    switchPage(1);
                } else if (teamPageType == 3) {
                    switchPage(2);
                }
                return true;
            } else if (cSecurityCodeView != null && !isKeyup) {
                backTip();
                return true;
            } else if (emailPage != null) {
                showEmailPage();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Written only by the resize listener. It starts false, so before the first resize the
     * keyboard counts as hidden.
     */
    private boolean isKeyup = false;//  判断键盘  true 键盘弹出  false 键盘收起
    /**
     * Any growth of more than 230 in height counts as the keyboard closing. Every other resize,
     * shrinking or smaller growth, counts as it opening. For example, oldh 800 to h 1200 grows by
     * 400 and counts as hidden. A change from 1200 to 800 counts as shown.
     */
    LoginActivity.OnResizeListener listener = new LoginActivity.OnResizeListener() {

        @Override
        public void OnResize(int w, int h, int oldw, int oldh) {
            if (isEmailRegister) {
                if ((h > oldh) && (h - oldh) > 230) { // 键盘收起
                    keyUpDown(false);
                    isKeyup = false;
                } else {//键盘弹出
                    keyUpDown(true);
                    isKeyup = true;
                }
            } else {
                if ((h > oldh) && (h - oldh) > 230) { // 键盘收起
                    keyboard(false);
                    isKeyup = false;
                } else {//键盘弹出
                    keyboard(true);
                    isKeyup = true;
                }
            }
        }
    };

    /**
     * Every finish of this activity uses the fade transition, including the ones after a mode
     * switch, the login link and a successful registration.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }
}
