/*
 * Runs a password-recovery screen with two modes, chosen by a boolean intent extra. Email mode
 * requests a recovery mail and then shows a confirmation overlay. Phone mode requests an SMS code,
 * verifies it, and then accepts a new password. Each of these steps is a page inflated over the
 * root layout by a toggle method: the first call adds the page and the next call removes it, so
 * the toolbar back button and the hardware back key share one method. The verify response supplies
 * the token that the reset request sends. A resize listener guesses whether the soft keyboard is
 * up, and the back-key handler reads that guess.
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
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.contact.ResizeLayout;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.tools.PinYinConverter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class ForgotPasswordActivity extends BaseActionBarActivity {

    /**
     * Static hand-off to the login screen. After a successful reset it is told to switch account
     * and this screen finishes. If it is null, the success toast still shows but this activity
     * stays open.
     */
    public static LoginActivity loginActivity;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Set once in onCreate from the intent extra (default false). It must be set before init()
     * runs, because init() hides or shows the phone and email inputs based on it.
     */
    private boolean isEmailForgotPassword = false;

    private ViewGroup cSecurityCodeView;
    private ViewGroup fResetPasswordView;
    private TextView forgotPasswordMsg;
    private TextView registered;
    private View layoutTop;
    private TextView countryTitle;
    private TextView countryName;
    private TextView rightArrow;
    private ResizeLayout rootView;
    private EditText areaCode;
    private EditText phoneNumber;
    private View selectedCountry;

    /**
     * Kept by the resize listener below. The back-key handler closes the reset and code pages only
     * while this is false.
     */
    private boolean isKeyup = false;

    LoginActivity.OnResizeListener listener = new LoginActivity.OnResizeListener() {
        @Override
        public void OnResize(int w, int h, int oldw, int oldh) {
            // Treats the root layout growing by more than 230 px as the keyboard closing, and
            // every other resize as it opening. For example, a height going from 1000 to 1300
            // (+300) restores the coloured header, while a change from 1300 to 1000, or from 1000
            // to 1100 (+100), takes the else branch and whitens it.
            if (h > oldh && (h - oldh) > 230) {
                keyboard(false);
                isKeyup = false;
                if (isEmailForgotPassword) {
                    // In email mode the country row is not clickable, so its background only
                    // follows the keyboard state here.
                    selectedCountry.setBackgroundResource(R.color.colorPrimary);
                }

            } else {
                keyboard(true);
                isKeyup = true;
                if (isEmailForgotPassword) {
                    selectedCountry.setBackgroundColor(0xffffffff);
                }
            }
        }
    };

    /**
     * Countdown for resending the SMS code. It is created and started when the code page opens,
     * and cancelled and set to null when that page closes, so a pending tick or finish never
     * writes into a removed page.
     */
    private CountDownTimer mTimer = null;

    /**
     * Styles only the seconds digits inside the countdown text: no underline, no shadow, and a
     * fixed colour. Its click does nothing.
     */
    ClickableSpan click2 = new ClickableSpan() {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            ds.clearShadowLayer();
            ds.setColor(0xffd94334);
        }

        @Override
        public void onClick(View widget) {
        }
    };

    /**
     * Shared by both password fields on the reset page. The confirm button looks active only while
     * both trimmed fields are non-empty, and this runs on every keystroke in either field.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String p1 = password.getText().toString().trim();
            String p2 = againPassword.getText().toString().trim();
            // Only checks that both fields are non-empty. Whether they match is checked when
            // confirm is clicked.
            if (p1.length() > 0 && p2.length() > 0) {
                confirm.setTextColor(0xff7d0000);
                confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
            } else {
                confirm.setTextColor(0xff999999);
                confirm.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        rootView = (ResizeLayout) findViewById(R.id.root_view);
        rootView.setOnResizeListener(listener);

        // Missing extra means phone mode.
        isEmailForgotPassword = getIntent().getBooleanExtra("isEmailForgotPassword", false);

        // The country list is built before init(), so the picker and the area-code lookup always
        // have a list to use.
        initCountryData();
        init();
    }

    private EditText etEmail;

    public void init() {
        forgotPasswordMsg = (TextView) findViewById(R.id.tv_forgot_password_msg);
        registered = (TextView) findViewById(R.id.tv_login);
        layoutTop = findViewById(R.id.layout_top);
        countryTitle = (TextView) findViewById(R.id.tv_country_title);
        countryName = (TextView) findViewById(R.id.tv_country_name);
        rightArrow = (TextView) findViewById(R.id.tv_right_arrow);
        areaCode = (EditText) findViewById(R.id.et_area_code);
        phoneNumber = (EditText) findViewById(R.id.et_phone_number);
        selectedCountry = findViewById(R.id.selected_country);

        areaCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Looks up the typed area code only when the field loses focus, not on every
                // keystroke.
                if (!hasFocus) {
                    // The area-code lookup runs on a worker thread. The result is handed to the UI
                    // runnable, which writes it to 'country', so this lookup should be the only
                    // writer of 'country'.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            String str = areaCode.getText().toString().trim();
                            JMUser match = null;
                            // Scans the sorted list in order, so when several entries share a
                            // code, the first one in sorted order is chosen.
                            for (JMUser user : users) {
                                if (user.id.equals(str)) {
                                    match = user;
                                    break;
                                }
                            }
                            final JMUser found = match;
                            ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    country = found;
                                    if (country != null) {
                                        countryName.setText(country.name);
                                        // Writes back the matched code, which drops any
                                        // surrounding whitespace the user typed.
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

        registered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bottom action button sends the recovery mail in email mode, or requests the
                // SMS code in phone mode. Passing true lets a successful reply open the next page.
                if (isEmailForgotPassword) {
                    sendForgotPasswordEmail(true);
                } else {
                    String str = phoneNumber.getText().toString().trim();
                    areaCode.getText().toString().trim();
                    // An empty phone number sends nothing and gives no message.
                    if (str.length() > 0) {
                        sendSecurityCode(true);

                    }
                }
            }
        });

        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString().trim();
                if (str.length() > 0) {
                    registered.setTextColor(0xff7d0000);
                    registered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                } else {
                    registered.setTextColor(0xff999999);
                    registered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Opens the picker with the full sorted list as request 0. The result is handled in
        // onActivityResult.
        selectedCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ForgotPasswordActivity.this, ObjectSelectActivity.class);
                intent.putExtra("SelecteMode", 0);
                intent.putExtra("SourceType", 10);
                intent.putExtra("Title", getResources().getString(R.string.registered_selected_country_title));
                intent.putExtra("JMUsers", users);
                startActivityForResult(intent, 0);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // Reconfigures the shared layout for email mode after the phone-mode listeners are
        // attached.
        if (isEmailForgotPassword) {
            ((TextView) findViewById(R.id.my_toobar)).setText(R.string.forgot_password_email_page_title);

            forgotPasswordMsg.setText(R.string.forgot_password_hint_set_your_email);
            phoneNumber.setVisibility(View.GONE);
            areaCode.setVisibility(View.GONE);
            selectedCountry.setBackgroundResource(R.color.colorPrimary);
            // Clears the picker listener set just above, so this must stay after that call for the
            // country row to stop opening the picker.
            selectedCountry.setOnClickListener(null);
            // INVISIBLE keeps the bottom area's space in the layout, while GONE would let the rest
            // move up.
            findViewById(R.id.layout_bottom).setVisibility(View.INVISIBLE);

            // Only looked up in email mode. Phone mode never reads this field.
            etEmail = (EditText) findViewById(R.id.et_email);
            etEmail.setVisibility(View.VISIBLE);
            etEmail.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString().trim();
                    if (str.length() > 0) {
                        registered.setTextColor(0xff7d0000);
                        registered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                    } else {
                        registered.setTextColor(0xff999999);
                        registered.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    ViewGroup emailPage;

    /**
     * Toggles the email confirmation overlay. With none shown it builds and adds one; otherwise it
     * fades out and removes the current one. The back key calls this while the overlay exists.
     */
    public void showEmailPage() {
        if (emailPage == null) {
            // hide input
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            emailPage = (ViewGroup) inflater.inflate(R.layout.activity_email_layout, null);
            // A clickable root consumes touches, so taps on the overlay do not reach the form
            // underneath.
            emailPage.setClickable(true);
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            emailPage.setAnimation(anim);
            rootView.addView(emailPage);
            anim.startNow();

            emailPage.findViewById(R.id.tv_open_email).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Targets one fixed mail app component. If it is not installed, startActivity
                    // throws and the exception is only printed, so the tap does nothing visible.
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
            TextView tv = (TextView) emailPage.findViewById(R.id.email_msg);
            tv.setText(R.string.email_page_forgot_password_msg1);

            tv = (TextView) emailPage.findViewById(R.id.email_msg2);
            tv.setText(R.string.email_page_forgot_password_msg2);

            TextView tvEmail = (TextView) emailPage.findViewById(R.id.tv_email);
            // Shows the address as it was sent, trimmed the same way sendForgotPasswordEmail trims
            // it.
            tvEmail.setText(etEmail.getText().toString().trim());

            emailPage.findViewById(R.id.replay_send).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes false because the overlay is already open. With true, showEmailPage
                    // would toggle it closed.
                    sendForgotPasswordEmail(false);
                }
            });

        } else {
            // Closing path. Setting the field to null lets the next call build a fresh overlay.
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            emailPage.setAnimation(anim);
            anim.startNow();
            rootView.removeView(emailPage);
            emailPage = null;
        }
    }

    /**
     * Requests a recovery mail for the trimmed address. isSwitchPage is true only for the first
     * send from the form, so a success then opens the confirmation overlay.
     */
    public void sendForgotPasswordEmail(final boolean isSwitchPage) {
        String email = etEmail.getText().toString().trim();
        // An empty address makes no request and shows no message.
        if (email.length() > 0) {
            // The address is URL-encoded, so characters such as '+' or '@' reach the server
            // intact.
            String url = "/api2/account/forget?email=" + encodeParam(email);

            helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    // A reply without JMStatus shows errmemo as a toast. The status codes 0,
                    // 80001, 80002, 20302 and 20303 each get their own
                    // message; any other code shows nothing.
                    JMStatus status = (JMStatus) data.get("JMStatus");
                    JWDialog.dismissDialog(null);
                    if (status == null) {
                        String errmemo = (String) data.get("errmemo");
                        if (errmemo != null) {
                            errmemo = errmemo.replaceAll("\"", "");
                        }
                        Toast.makeText(getApplicationContext(), errmemo, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (status.code == 0) {
                        Toast.makeText(getApplicationContext(), R.string.app_email_send_success, Toast.LENGTH_SHORT).show();
                        // A successful resend from the overlay only shows the toast.
                        if (isSwitchPage) showEmailPage();
                    } else if (status.code == 80001) {
                        new AlertDialogPro.Builder(ForgotPasswordActivity.this)
                                .setTitle("OH,NO!!")
                                .setMessage(R.string.email_send_error_80001)
                                .setPositiveButton(R.string.app_iknow, null).show();
                    } else if (status.code == 80002) {
                        new AlertDialogPro.Builder(ForgotPasswordActivity.this)
                                .setTitle(R.string.email_send_error_friend)
                                .setMessage(R.string.email_send_error_80002)
                                .setPositiveButton(R.string.app_iknow, null).show();
                    } else if (status.code == 20302) {
                        new AlertDialogPro.Builder(ForgotPasswordActivity.this)
                                .setTitle(R.string.email_prompt)
                                .setMessage(R.string.email_registered)
                                .setPositiveButton(R.string.app_iknow, null).show();
                    } else if (status.code == 20303) {
                        new AlertDialogPro.Builder(ForgotPasswordActivity.this)
                                .setTitle("OH,NO!!")
                                .setMessage(R.string.email_send_error_20303)
                                .setPositiveButton(R.string.app_iknow, null).show();
                    }
                }

                @Override
                public void onFail() {
                    super.onFail();
                    // A transport failure shows a generic toast. The status dialogs above only
                    // appear when a JSON reply arrives.
                    Toast.makeText(getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Last country matched from a typed area code, written on the UI thread by the lookup in
     * init().
     */
    private JMUser country;
    /**
     * Sorted list of countries. Each entry has the name in name and the dialing code in id. It is
     * shared with the picker and the area-code lookup.
     */
    private ArrayList<JMUser> users;
    private PinYinConverter converter;

    /**
     * Builds the list by pairing the i-th code from the built-in list with the i-th name from a
     * '#'-separated string resource. It drops entries whose code is 500 and sorts the rest by
     * name.
     */
    public void initCountryData() {
        users = new ArrayList<>();
        converter = PinYinConverter.shareConverter(this);
        String countryCodeStr = "93#355#213#684#376#244#672#1869#54#374#61#43#994#226#973#1246#880#375#32#501#229#1441#1242#975#267#591#387#47#55#246#673#359#226#257#855#237#1#238#1345#236#235#56#86#61#61#57#269#242#243#682#506#225#385#53#357#420#45#253#1767#1809#593#20#503#240#291#372#251#500#298#679#358#33#594#689#33#389#241#220#995#49#233#350#44#30#299#1473#590#1671#502#224#245#592#509#61#504#852#36#354#91#62#98#964#353#972#972#39#1876#81#962#7#254#686#850#82#965#996#856#371#961#423#231#218#266#370#352#853#261#265#60#960#223#356#692#596#222#230#262#52#691#377#373#212#976#1664#258#95#264#674#977#31#599#687#64#505#227#234#683#672#1670#47#968#92#680#507#675#595#51#63#872#48#351#1787#974#262#40#7#250#500#1869#1758#1784#685#378#239#966#221#248#232#65#386#421#252#27#34#94#290#508#249#597#47#268#46#41#963#886#992#255#66#228#690#676#1868#216#90#993#1649#688#256#380#971#1#1#598#998#678#379#58#84#1284#1340#681#210#967#260#263";
        String countryNameStr = getResources().getString(R.string.registered_country_list);

        String[] countryCode = countryCodeStr.split("#");
        String[] countryNames = countryNameStr.split("#");
        // The loop runs over the codes, so the name resource must contain at least as many entries
        // as there are codes. Otherwise countryNames[i] throws.
        for (int i = 0; i < countryCode.length; i++) {
            String cname = countryNames[i];
            String ccode = countryCode[i];
            JMUser user = new JMUser();
            user.name = cname;
            user.id = ccode;

            // Entries with code 500 are left out of the list, so neither the picker nor the lookup
            // can find them.
            if (!user.id.equals("500"))
                users.add(user);
        }
        // Compares the uppercased full pinyin of each name, so the order follows the romanised
        // spelling rather than raw character codes.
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
     * Swaps the header between two looks. With the keyboard up it gets a white background, dark
     * text and one arrow drawable; with it down, the primary colour, white text and the other
     * arrow.
     */
    public void keyboard(boolean isUP) {
        if (isUP) {
            layoutTop.setBackgroundColor(0xffffffff);
            countryTitle.setTextColor(0xff494949);
            countryName.setTextColor(0xff494949);
            rightArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jt, 0);
        } else {
            layoutTop.setBackgroundResource(R.color.colorPrimary);
            countryTitle.setTextColor(0xffffffff);
            countryName.setTextColor(0xffffffff);
            rightArrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right_arrow, 0);
        }
    }

    /**
     * Views on the security-code page. They are looked up again each time the page is inflated.
     */
    private TextView cPhoneTitle;
    private TextView cPhoneNumber;
    private TextView cCountdown;
    private EditText cSecurityCode;
    private TextView cNext;

    /**
     * Toggles the security-code page. The first call inflates it, fills in the phone number, wires
     * the verify button and starts the 60 s countdown. The next call removes it and cancels the
     * timer. Opened after a successful code request, and closed by its toolbar back or the back
     * key.
     */
    public void securityCodePage() {
        if (cSecurityCodeView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            cSecurityCodeView = (ViewGroup) inflater.inflate(R.layout.security_code, null);
            cSecurityCodeView.setClickable(true);
            Toolbar configToolbar = (Toolbar) cSecurityCodeView.findViewById(R.id.toolbar_actionbar);
            configToolbar.setTitle(R.string.register_set_security_code);
            configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toolbar back calls the toggle again, which closes this page.
                    securityCodePage();

                }
            });

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            cSecurityCodeView.setAnimation(anim);
            rootView.addView(cSecurityCodeView);
            anim.startNow();

            cPhoneTitle = (TextView) cSecurityCodeView.findViewById(R.id.tv_phone_title);
            cPhoneNumber = (TextView) cSecurityCodeView.findViewById(R.id.tv_phone_number);
            cCountdown = (TextView) cSecurityCodeView.findViewById(R.id.tv_countdown);
            cSecurityCode = (EditText) cSecurityCodeView.findViewById(R.id.tv_security_code);
            cNext = (TextView) cSecurityCodeView.findViewById(R.id.tv_login);

            cPhoneTitle.setTextColor(0xff999999);
            cPhoneNumber.setTextColor(0xff999999);
            // Shows the phone number untrimmed, exactly as typed.
            cPhoneNumber.setText(phoneNumber.getText().toString());

            cSecurityCode.requestFocus();
            cSecurityCode.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String str = s.toString().trim();
                    if (str.length() > 0) {
                        cNext.setTextColor(0xff7d0000);
                        cNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_focus, 0);
                    } else {
                        cNext.setTextColor(0xff999999);
                        cNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.login_unfocus, 0);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            cNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = cSecurityCode.getText().toString().trim();
                    // Verifies only when a code is entered. The phone number is trimmed and both
                    // values are URL-encoded.
                    if (str.length() > 0) {
                        String mobilephone = phoneNumber.getText().toString().trim();
                        String verifycode = cSecurityCode.getText().toString().trim();
                        String url = "/api2/mobile/verifycode?type=1&mobilephone=" + encodeParam(mobilephone) + "&verifycode=" + encodeParam(verifycode);

                        JWDialog.showDialog(ForgotPasswordActivity.this, 0, ForgotPasswordActivity.this.getResources().getString(R.string.app_waiting));

                        helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                            @Override
                            public void onSuccessJson(Hashtable<String, Object> data) {
                                super.onSuccessJson(data);
                                JWDialog.dismissDialog(null);
                                // The token is stored before the status is checked, with quotes
                                // stripped, and resetPassword later sends it.
                                String tok = (String) data.get("JMToken");
                                if (tok != null) {
                                    token = tok.replaceAll("\"", "");
                                }

                                JMStatus status = (JMStatus) data.get("JMStatus");
                                if (status != null) {
                                    // On status 0 the reset page opens on top. This page stays
                                    // underneath, so backing out of the reset page returns here.
                                    if (status.code == 0) {
                                        resetPassword();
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
                }
            });

            // Ticks every 1000 ms for 60000 ms. Each tick rebuilds the message with the remaining
            // whole seconds between two string resources.
            mTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    // Integer division truncates. For example, 59500 ms left shows 59, and 999 ms
                    // shows 0.
                    long x = millisUntilFinished / 1000;
                    String s1 = getResources().getString(R.string.register_receive_sms_msg_left);
                    String s2 = getResources().getString(R.string.register_receive_sms_msg_right);
                    String s3 = "" + x;
                    String ss = "" + s1 + s3 + s2;
                    SpannableStringBuilder builder2 = new SpannableStringBuilder(ss);
                    // The span covers only the digits. With a left text of length 5 and "59", it
                    // spans characters 5 to 7.
                    builder2.setSpan(click2, s1.length(), s1.length() + s3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    cCountdown.setText(builder2);
                    // Needed for a ClickableSpan to receive touches inside a TextView.
                    cCountdown.setMovementMethod(LinkMovementMethod.getInstance());
                }

                @Override
                public void onFinish() {
                    // When the countdown ends, the text becomes a link. Tapping it offers a
                    // one-item menu to request a new code.
                    cCountdown.setClickable(true);
                    cCountdown.setTextColor(0xff157efb);
                    cCountdown.setText(R.string.register_can_not_receive_security_code);

                    cCountdown.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String s = getResources().getString(R.string.register_reacquire_verification_code);
                            final String menuString[] = {s};
                            AlertDialogPro.Builder builder = new AlertDialogPro.Builder(ForgotPasswordActivity.this);
                            builder.setItems(menuString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes false so a successful resend does not toggle this
                                    // page closed. Restarting the timer lets onTick replace the
                                    // link text with a new countdown.
                                    sendSecurityCode(false);
                                    cCountdown.setTextColor(0xff999999);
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
            // Cancelling stops further onTick and onFinish calls on the views of the page just
            // removed.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * Requests an SMS code for the trimmed area code and phone number. Passing true opens the code
     * page on success; the resend path passes false.
     */
    public void sendSecurityCode(final boolean isStartActivity) {
        String countrycode = areaCode.getText().toString().trim();
        String mobilephone = phoneNumber.getText().toString().trim();
        String url = "/api2/mobile/getverifycode?type=1&mobilephone=" + encodeParam(mobilephone) + "&countrycode=" + encodeParam(countrycode);

        JWDialog.showDialog(this, 0, this.getResources().getString(R.string.app_waiting));

        helper.getJWData(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                JWDialog.dismissDialog(null);

                JMStatus status = (JMStatus) data.get("JMStatus");
                // Success needs a status that is present and equal to 0. Any other reply,
                // including a non-zero status, shows errmemo.
                if (status != null && status.code == 0) {
                    if (isStartActivity) {
                        securityCodePage();
                    }
                } else {
                    String errcode = (String) data.get("errcode");
                    String errmemo = (String) data.get("errmemo");
                    // Quotes are stripped only when both errcode and errmemo are present.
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

    private TextView rPhoneNumber;
    private EditText password;
    private EditText againPassword;
    private TextView confirm;
    /**
     * Filled from the verify response and sent with the reset request.
     */
    private String token;

    /**
     * Toggles the reset page. The first call inflates it, shows the phone number and wires the
     * password fields and confirm button. The next call removes it.
     */
    public void resetPassword() {
        if (fResetPasswordView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            fResetPasswordView = (ViewGroup) inflater.inflate(R.layout.reset_password_layout, null);
            fResetPasswordView.setClickable(true);
            Toolbar configToolbar = (Toolbar) fResetPasswordView.findViewById(R.id.toolbar_actionbar);
            configToolbar.setTitle(R.string.forgot_password_title);
            configToolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            configToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetPassword();
                }
            });

            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
            fResetPasswordView.setAnimation(anim);
            rootView.addView(fResetPasswordView);
            anim.startNow();

            rPhoneNumber = (TextView) fResetPasswordView.findViewById(R.id.tv_phone_number);
            password = (EditText) fResetPasswordView.findViewById(R.id.et_line_two);
            againPassword = (EditText) fResetPasswordView.findViewById(R.id.et_line_three);
            confirm = (TextView) fResetPasswordView.findViewById(R.id.tv_confirm);

            rPhoneNumber.setText(phoneNumber.getText().toString());
            // One watcher on both fields, so the confirm look updates when either one changes.
            password.addTextChangedListener(watcher);
            againPassword.addTextChangedListener(watcher);
            confirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String p1 = password.getText().toString().trim();
                    String p2 = againPassword.getText().toString().trim();
                    // If either field is empty, the click does nothing. If both are filled but
                    // differ, a mismatch toast shows and no request is made.
                    if (p1.length() > 0 && p2.length() > 0) {
                        if (p1.equals(p2)) {

                            String cCode = areaCode.getText().toString().trim();
                            // Sends the trimmed phone number, as the verify step does.
                            String mobilephone = phoneNumber.getText().toString().trim();
                            String url = "/api2/mobile/resetpassword?type=1&countrycode=" + encodeParam(cCode) + "&mobilephone=" + encodeParam(mobilephone) + "&passwd=" + encodeParam(p1) + "&confirmpwd=" + encodeParam(p2) + "&token=" + token;

                            JWDialog.showDialog(ForgotPasswordActivity.this, 0, ForgotPasswordActivity.this.getResources().getString(R.string.app_waiting));

                            helper.getJWData(url, new HttpUtil.HttpUtilListener() {
                                @Override
                                public void onSuccessJson(Hashtable<String, Object> data) {
                                    super.onSuccessJson(data);
                                    JWDialog.dismissDialog(null);
                                    JMStatus status = (JMStatus) data.get("JMStatus");
                                    if (status != null) {
                                        // A non-zero status shows nothing. Only status 0 gives
                                        // feedback.
                                        if (status.code == 0) {
                                            Toast.makeText(getApplicationContext(), R.string.forgot_password_sucess_switch_login, Toast.LENGTH_LONG).show();
                                            // The keyboard is hidden before leaving, and the login
                                            // screen is told to switch with argument 0 before this
                                            // activity finishes.
                                            if (loginActivity != null) {
                                                InputMethodManager imm = (InputMethodManager) ForgotPasswordActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                if (imm != null) {
                                                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                                                }
                                                loginActivity.switchAccount(0);
                                                finish();
                                            }
                                        }

                                    } else {
                                        // A reply without a status shows the server's errmemo.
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
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.forgot_password_not_match, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            fResetPasswordView.setAnimation(anim);
            anim.startNow();
            rootView.removeView(fResetPasswordView);
            fResetPasswordView = null;
        }
    }

    /**
     * The back key closes the topmost overlay first: the email overlay, then the reset page, then
     * the code page. While the keyboard is judged up, the two phone pages are left open and the
     * key falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (emailPage != null) {
                showEmailPage();
                return true;
            } else if (fResetPasswordView != null && !isKeyup) {
                resetPassword();
                return true;
            } else if (cSecurityCodeView != null && !isKeyup) {
                securityCodePage();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the country picker started with request 0. A cancelled pick leaves the name and
        // code unchanged.
        if (requestCode == 0 && resultCode == RESULT_OK) {

            JMUser user = (JMUser) data.getSerializableExtra("JMUser");
            countryName.setText(user.name);
            areaCode.setText(user.id);
        }
    }

    /**
     * Encodes a query value as UTF-8 form data. For example, "a b+c@d" becomes "a+b%2Bc%40d". Java
     * always supports UTF-8, so the checked exception is rethrown as unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every way out of this screen uses the same fade transition, including finish() after a
     * successful reset.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);

    }
}
