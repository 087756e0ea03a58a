/*
 * Lets the user view and edit their mail account settings and save them to the server. onCreate
 * builds the form and requests the stored settings. When they arrive, setData fills the fields and
 * only then attaches the switch listeners. The OK action view made in onCreateOptionsMenu reads
 * every field back and sends them in a PUT request. On success it stores MailIsSetting as 1 in
 * Preferences, may open the inbox list and closes the screen; every failure stores 0. The two
 * phases share only the form widgets and mailset.
 */
package com.synetix.joywok.joymail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.dao.Preferences;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmailset;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.util.Hashtable;

public class MailAllocation extends BaseActionBarActivity {
    /**
     * Form fields whose text is sent back as request parameters when OK is tapped, so the ports
     * travel as strings and are not checked here.
     */
    private EditText textName, passowrd, postServer, postSport, pop3, pop3Port;

    /**
     * status becomes the status parameter and sslMode becomes ssl_mode, each sent as 1 when
     * checked and 0 otherwise.
     */
    private SwitchCompat status, sslMode;

    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    TextView mButtonOK;

    /**
     * Settings returned by the getsetting request. It is null until that request succeeds, and
     * setData reads it, so setData can only run from the success callback.
     */
    JMmailset mailset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_allocation);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.email_setup);

        initView();

        NetHelper.checkNetwork(this, true);
        String url = "/api2/mail/getsetting?";
        // The request is sent even without a network; the toast below is only a notice. onFail
        // adds nothing to the base listener, so a failed load leaves the fields empty but still
        // submittable.
        helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {

            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                mailset = (JMmailset) data.get("JMmailset");
                setData();
            }

            @Override
            public void onFail() {
                super.onFail();
            }

        });
        if (!NetHelper.hasNetwork(this)) {
            Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void initView() {
        textName = (EditText) findViewById(R.id.text_name);
        passowrd = (EditText) findViewById(R.id.et_password);
        postServer = (EditText) findViewById(R.id.et_post_server);
        postSport = (EditText) findViewById(R.id.et_post_sport);
        pop3 = (EditText) findViewById(R.id.et_pop3);
        pop3Port = (EditText) findViewById(R.id.et_pop3_port);
        status = (SwitchCompat) findViewById(R.id.switch_status);
        sslMode = (SwitchCompat) findViewById(R.id.switch_ssl_mode);
        // Focus starts on the password field because the account name field is disabled once data
        // arrives.
        passowrd.requestFocus();
    }

    private void setData() {

        JMUser jmUser = helper.getUser();
        // The account name comes from the signed-in user's email, not from mailset. The field is
        // locked, so this value is always what gets sent as user.
        String name = jmUser.email;
        textName.setEnabled(false);
        textName.setText(name);
        passowrd.setText(mailset.password);
        postServer.setText(mailset.smtp);
        postSport.setText(mailset.sport + "");
        pop3.setText(mailset.pop3);
        pop3Port.setText(mailset.port + "");
        // When issetting is 0 the switch defaults to on whatever status says; otherwise it follows
        // the stored status, where only 1 counts as on.
        if(mailset.issetting == 0) {
            status.setChecked(true);
        } else {
            status.setChecked(mailset.status == 1 ? true : false);
        }
        sslMode.setChecked(mailset.ssl_mode == 1);
        // Both listeners are attached only after the initial setChecked calls. Otherwise filling
        // the form would overwrite the stored ports and raise the disable prompt.
        sslMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling SSL replaces both port fields with the well-known defaults, discarding
                // anything typed there: 465 and 995 for SMTP and POP3 over SSL, 25 and 110 without
                // it.
                if (isChecked) {
                    postSport.setText("465");
                    pop3Port.setText("995");
                } else {
                    postSport.setText("25");
                    pop3Port.setText("110");
                }
            }
        });

        status.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off asks for confirmation. OK leaves it off. Cancel sets it
                // back on, which re-enters this listener with true and so shows no second dialog.
                if (isChecked == false) {
                    AlertDialogPro.Builder alert = new AlertDialogPro.Builder(MailAllocation.this);
                    alert.setTitle(R.string.email_prompt);
                    alert.setMessage(R.string.email_status_false);
                    alert.setPositiveButton(R.string.login_ok, null);
                    alert.setNegativeButton(MailAllocation.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            status.setChecked(true);
                        }
                    });
                    alert.show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ok, menu);
        MenuItem item = menu.findItem(R.id.action_app_setting);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The OK button is a custom action view, not a plain menu item, so the click handler below
        // performs the save rather than onOptionsItemSelected.
        final View view = inflater.inflate(R.layout.contact_confirm_button, null);
        mButtonOK = (TextView) view.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.menu_ok);
        mButtonOK.setTextColor(Color.WHITE);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!NetHelper.hasNetwork(MailAllocation.this)) {
                    Toast.makeText(getApplicationContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
                } else {
                    // The progress dialog stays up until one of the request callbacks dismisses
                    // it.
                    JWDialog.showDialog(MailAllocation.this, 0, getResources().getString(R.string.email_checking));
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    params.put("status", (status.isChecked() == true ? 1 : 0) + "");
                    params.put("user", textName.getText().toString());
                    params.put("password", passowrd.getText().toString());
                    params.put("pop3", pop3.getText().toString());
                    params.put("port", pop3Port.getText().toString());
                    params.put("ssl_mode", (sslMode.isChecked() == true ? 1 : 0) + "");
                    params.put("smtp", postServer.getText().toString());
                    params.put("sport", postSport.getText().toString());
                    String url = "/api2/mail/setting?";
                    helper.putJWData(url, params, null, new HttpUtil.HttpUtilListener() {

                        @Override
                        public void onSuccessJson(Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            // Callbacks that arrive while the screen is finishing change nothing.
                            // If data itself is null, the dialog is dismissed and nothing else
                            // happens.
                            if (!isFinishing()) {
                                JWDialog.dismissDialog(null);
                                if (null != data) {
                                    JMStatus status = (JMStatus) data.get("JMStatus");
                                    // A missing JMStatus counts as failure, just like a nonzero
                                    // code. errmemo is shown only when a status object exists.
                                    if (status == null || status.code != 0) {
                                        Preferences.saveInteger("MailIsSetting", 0);
                                        if (status != null) {
                                            Toast.makeText(getApplicationContext(), status.errmemo, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        // openMailList is a static flag on JoyMailActivity. It is
                                        // cleared before the inbox list opens, with type 1 and the
                                        // inbox title, so each setting of the flag opens the list
                                        // once.
                                        if(JoyMailActivity.openMailList) {
                                            JoyMailActivity.openMailList = false;
                                            String title=getResources().getString(R.string.mail_inbox_count);
                                            Intent intent=new Intent(getApplicationContext(), MailListActivity.class);
                                            intent.putExtra("type", 1);
                                            intent.putExtra("title", title);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                                        }
                                        // MailIsSetting becomes 1 only after a successful save;
                                        // the error branch above and onFail both write 0.
                                        Preferences.saveInteger("MailIsSetting", 1);
                                        Toast.makeText(getApplicationContext(), R.string.email_allocation_success, Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            if (!isFinishing()) {
                                JWDialog.dismissDialog(null);
                                AlertDialogPro.Builder alert = new AlertDialogPro.Builder(MailAllocation.this);
                                alert.setTitle(R.string.email_prompt);
                                alert.setMessage(R.string.email_allocation_error);
                                alert.setPositiveButton(R.string.login_ok, null);
                                alert.show();
                                Preferences.saveInteger("MailIsSetting", 0);
                            }
                        }
                    });
                }
            }
        });
        item.setActionView(view);
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        this.overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
