/*
 * Shows one mail conversation (the message list for a single im_id) under a header that holds the
 * subject and the avatars of the people it is shared with. Data enters through initData, which
 * shows any cached response and then fetches fresh data; both pass through udpateAdapter, which
 * uses the response md5 to skip a repeat, rebuilds the rows, refreshes the share avatars and
 * adjusts the menu. Menu actions (snooze, mark processed, star, delete, move, share) call server
 * endpoints keyed by mmail.im_id. Several of them also change static state held by
 * MailListActivity, such as touchItem, resumeRefresh, type and week, so the parent list stays in
 * step. Results from the picker screens come back through onActivityResult by request code.
 */
package com.synetix.joywok.joymail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alertdialogpro.AlertDialogPro;
import com.synetix.joywok.JWDialog;
import com.synetix.joywok.R;
import com.synetix.joywok.SelectPicActivity;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.http.AsyncHttpUtil;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.image.CircleImageView;
import com.synetix.joywok.yochat.TimePickerActivity;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Reads and writes static members of MailListActivity (touchItem, type, week, today, oneDay,
 * resumeRefresh), so this screen relies on that activity having set them before it opens.
 */
public class MailListSecondaryActivity extends BaseActionBarActivity {

    private ListView listView;
    private MailListAdapter adapter;

    /**
     * The conversation being shown. It starts from the intent and is replaced by the server's
     * object once a response has a non-empty list, and its im_id is the key for every API call
     * made here.
     */
    private JMmail mmail;
    private TextView mTvTitle;
    /**
     * Mail category. It comes from the intent first and is then overwritten by each server
     * response; changeOptionsMenu uses it to hide menu items, and more() uses it to decide whether
     * to offer move-to.
     */
    private int type;
    private ProgressBar pb;
    private View headView;
    private ImageView mAddShardUser;
    private LinearLayout mLayoutAvatar;

    /**
     * These stay null until onCreateOptionsMenu runs, which is why changeOptionsMenu returns early
     * while putoff is unset.
     */
    private MenuItem putoff;
    private MenuItem proce;
    private MenuItem more;


    private AsyncHttpUtil mAhUtil = new AsyncHttpUtil(30);
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * The two formatters share one pattern: formatter renders row times in getView, and mFormatter
     * parses the snooze targets in leaterEmailListener.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm");
    private SimpleDateFormat mFormatter = new SimpleDateFormat("yy-MM-dd HH:mm");


    private String app_id;

    private View lToday;
    private View lTomorrow;
    private View lNextWeek;
    private TextView tomorrowTime;

    private AlertDialogPro diglog;
    /**
     * Weekday names from a resource array, indexed by MailListActivity.week after leater wraps 7
     * to 0.
     */
    private String[] WEEKS;
    private AlertDialogPro.Builder builder;

    /**
     * Holds the md5 of the last response that was applied, so a network reply that matches the
     * cached one does not rebuild the list.
     */
    String md5 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mail_list_secondary);

        pb = (ProgressBar) findViewById(R.id.pb);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.app_joymail);

        // The adapter must exist before initData runs below, because initData clears it and a
        // cache hit fills it right away.
        adapter = new MailListAdapter(this, android.R.layout.simple_list_item_multiple_choice);

        headView = View.inflate(this, R.layout.item_mail_head, null);
        listView = (ListView) findViewById(R.id.lv_list);
        // The header is added before setAdapter, which older platform versions require. It also
        // shifts every list position up by one, as the click handler accounts for.
        listView.addHeaderView(headView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the header view
                if (SlideView.isScroll || position < 1) return;
                // Subtracting 1 maps the list position, which counts the header, to the adapter
                // index; position 3 is adapter item 2.
                MailListActivity.MessageItem messageItem = (MailListActivity.MessageItem) adapter.getItem(position - 1);

                if (messageItem.mail != null) {
                    Intent intent = new Intent(getApplicationContext(), MailActivity.class);
                    // The single mail gets the conversation's share list and comment count,
                    // because the per-message objects do not carry their own when shown in
                    // MailActivity.
                    messageItem.mail.share_objs = mmail.share_objs;
                    messageItem.mail.comments_num = mmail.comments_num;
                    intent.putExtra("JMmail", messageItem.mail);
                    intent.putExtra("isSecond", true);
                    intent.putExtra("index", position - 1);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    // The row is marked read locally and the parent item's unread count is zeroed.
                    // A redraw then lets getView recompute that count from any rows still unread.
                    if (messageItem.mail.read_flag == 0) {
                        messageItem.mail.read_flag = 1;
                        if (MailListActivity.touchItem != null)
                            MailListActivity.touchItem.mail.unread_num = 0;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        headView.findViewById(R.id.layout_down).setVisibility(View.GONE);
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        mAddShardUser = (ImageView) headView.findViewById(R.id.iv_add_share_user);
        mLayoutAvatar = (LinearLayout) headView.findViewById(R.id.layoutAvatar);

        // A serialized JMmail supplies both the mail and its type. If an app_id extra is also
        // present, it replaces mmail with a bare JMmail holding only im_id, and initData runs a
        // second time.
        mmail = (JMmail) getIntent().getSerializableExtra("JMmail");
        if(mmail != null){
            type = mmail.type;
            initData();
        }

        app_id = getIntent().getStringExtra("app_id");
        if(app_id != null){
            mmail = new JMmail();
            mmail.im_id = app_id;
            initData();
        }

        // Opens the contact picker with request code 0, whose result onActivityResult turns into a
        // share request.
        mAddShardUser.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MailListSecondaryActivity.this, ObjectSelectActivity.class);
                intent.putExtra("SelecteMode", 2);
                intent.putExtra("SourceType", 0);
                intent.putExtra("Title", getResources().getString(R.string.email_share_user));
                startActivityForResult(intent, 0);

                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);

            }
        });
        // dip2px converts 10 dp to pixels, giving equal padding on all four sides of the title.
        int x = helper.dip2px(10.0F);

        mTvTitle.setPadding(x,x,x,x);
        mTvTitle.setText(mmail.subject);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from MailActivity zeroes the parent's unread count. notifyDataSetChanged then
        // makes getView recount it from rows still marked unread.
        if(adapter != null){
            if (MailListActivity.touchItem != null)
                MailListActivity.touchItem.mail.unread_num = 0;
            adapter.notifyDataSetChanged();
        }
    }

    private void initData(){
        try {
            // md5 is cleared with the list so that the next response, cached or remote, is always
            // applied.
            adapter.clear();
            md5 = "";
            String im_id = "";
            // The im_id is URL-encoded for the query string; if encoding throws, im_id stays empty
            // and the request goes out without an id.
            try{
                im_id = URLEncoder.encode(mmail.im_id,"UTF-8");
            }catch (Exception e){
                e.printStackTrace();
            }

            String url = "/api2/mail/list?im_id=" + im_id;
            // A cached response is shown at once, before the network call; the network reply then
            // passes through the same md5 check.
            Hashtable<String, Object> cacheData = helper.getJWDataCache(url);
            if (cacheData != null) {
                udpateAdapter(cacheData);
            }
            helper.getJWData(MailListSecondaryActivity.this, url, new HttpUtil.HttpUtilListener() {

                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                    // The progress bar is hidden on success and on failure alike, so it never
                    // stays visible after the request ends.
                    pb.setVisibility(View.GONE);

                    udpateAdapter(data);

                }

                @Override
                public void onFail() {
                    pb.setVisibility(View.GONE);
                    super.onFail();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void udpateAdapter(Hashtable<String, Object>  data) {
        // The response is read as a table holding a JMmail and a JMStatus. When the status md5
        // equals the one already applied, the method returns before touching the list.
        JMmail xiangMail = (JMmail) data.get("JMmail");

        try {
            JMStatus mDataStatus = (JMStatus) data.get("JMStatus");
            if (md5 != null && md5.equals(mDataStatus.md5)) return;

            adapter.clear();
            adapter.notifyDataSetChanged();
            md5 = mDataStatus.md5;
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (xiangMail != null) {
            type = xiangMail.type;
            // The menu is refreshed here because the server's type can differ from the intent's
            // type.
            changeOptionsMenu();
            setShareObjs(xiangMail.share_objs);
            // mmail is replaced only when the list has messages, so an empty reply keeps the
            // previous subject and im_id.
            if (xiangMail.list != null && xiangMail.list.length > 0) {
                mmail = xiangMail;
                boolean allRead = true;
                // Each message inherits the conversation's share objects and comment count, and
                // its text is turned into a plain preview before it is added.
                for (JMmail email : mmail.list) {
                    MailListActivity.MessageItem item = new MailListActivity.MessageItem();
                    email.share_objs = mmail.share_objs;
                    email.comments_num = mmail.comments_num;
                    item.mail = email;
                    // plain-text preview, cut to 50 characters
                    email.text = MailActivity.getTextFromHtml(email.text);
                    if(email.text.length() > 50){
                        email.text = email.text.substring(0,50);
                    }
                    adapter.add(item);

                    if (email.read_flag == 0) allRead = false;

                }
                adapter.notifyDataSetChanged();

                // Only when every message is already read is the server told to clear the unread
                // count; readAll also checks unread_num first.
                if (allRead) readAll(mmail);

                if (mmail.list[0].attaches_list != null && mmail.list[0].attaches_list.length > 0) {

                    for (JMAttachment att : mmail.list[0].attaches_list) {
                        View view = View.inflate(getApplicationContext(), R.layout.item_mail_file, null);

                        ImageView imageView = (ImageView) view.findViewById(R.id.img);
                        TextView tvName = (TextView) view.findViewById(R.id.text_name);
                        if (att.preview != null) {
                            helper.setImageToView(4,
                                    att.preview.url, imageView, 0, helper.getLayoutSize(imageView));
                        } else {
                            helper.setImageToView(4,
                                    att.icon, imageView, 0, helper.getLayoutSize(imageView));
                        }
                        view.setTag(att);
                        tvName.setText(att.name + "." + att.ext_name);
                        att.allow_download = 1;

                    }
                }

            }
        }

    }

    public void readAll(JMmail mail) {
        // Nothing is sent unless the conversation still reports unread messages.
        if (mail.unread_num > 0) {
            // The im_id is wrapped as a one-element JSON array of strings, so an id abc becomes
            // ["abc"] in the query.
            String url = "/api2/mail/readall?im_id=" + "[\"" + mail.im_id + "\"]";
            helper.getJWData(MailListSecondaryActivity.this, url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    super.onSuccessJson(data);
                }

                @Override
                public void onFail() {
                    super.onFail();
                }
            });
            // The count is zeroed locally right away, without waiting for the server reply; the
            // callbacks do nothing beyond the defaults.
            mail.unread_num = 0;
            adapter.notifyDataSetChanged();
        }

    }

    //share object
    public void setShareObjs(JMUser[] users) {

        // A null array leaves the current avatars in place. A non-null one, even if empty, clears
        // the row and rebuilds it.
        if (users != null) {
            mLayoutAvatar.removeAllViews();
            for (JMUser u : users) {

                CircleImageView imageAvatar = new CircleImageView(this);
                // Each avatar is 45 dp square with a 10 dp left margin, about 55 dp per slot,
                // which matches the divisor used below.
                int avatarWidth = helper.dip2px(45.0F);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(avatarWidth, avatarWidth);
                params.leftMargin = helper.dip2px(10.0F);
                imageAvatar.setLayoutParams(params);

                Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.shade);
                imageAvatar.startAnimation(hyperspaceJumpAnimation);
                mLayoutAvatar.addView(imageAvatar);
                if (u.avatar != null) {
                    helper.setImageToView(2, u.avatar.avatar_l, imageAvatar,
                            R.drawable.default_avatar, helper.getLayoutSize(imageAvatar));
                }
            }

            // The row holds as many 55 dp slots as fit in the screen width minus one slot. If
            // dip2px(55) returned 165 on a 1080 px screen, width is 915 and x is 5, so 5 or more
            // users show the header's add button. Fewer users get an add avatar appended to the
            // row instead.
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels - helper.dip2px(55.0F);
            int x = width/helper.dip2px(55.0F);
            if (users.length >= x) {
                mAddShardUser.setVisibility(View.VISIBLE);
            } else {

                mAddShardUser.setVisibility(View.GONE);

                // The trailing add avatar opens the same picker with request code 0 as the header
                // button.
                CircleImageView imageAdd = new CircleImageView(this);
                int avatarWidth = helper.dip2px(45.0F);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(avatarWidth, avatarWidth);
                params.leftMargin = helper.dip2px(10.0F);
                imageAdd.setLayoutParams(params);
                imageAdd.setImageResource(R.drawable.add_shared_user);
                mLayoutAvatar.addView(imageAdd);

                imageAdd.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), ObjectSelectActivity.class);
                        intent.putExtra("SelecteMode", 2);
                        intent.putExtra("SourceType", 0);
                        intent.putExtra("Title", getResources().getString(R.string.email_share_user));
                        startActivityForResult(intent, 0);
                        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
            }
        }
    }

    public void leater() {
        // Builds and shows the snooze dialog, keeping it in diglog so the option listener and
        // customTime can dismiss it.
        WEEKS = getResources().getStringArray(R.array.mail_week);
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

        // A week value of 7 wraps to index 0 of WEEKS, which names the day shown on the tomorrow
        // option.
        int tom = MailListActivity.week;
        if (tom == 7) tom = 0;
        str = String.format(str, WEEKS[tom]);

        tomorrowTime.setText(str);

        SimpleDateFormat formm = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5 HH:mm");

        formm.format(new Date());

        View viewById = v.findViewById(R.id.tv_custom_time);
        // The custom option closes the dialog and opens TimePickerActivity with request code 0x60;
        // the chosen time reaches customTime through onActivityResult.
        viewById.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                diglog.dismiss();

                Intent intent = new Intent(MailListSecondaryActivity.this, TimePickerActivity.class);
                intent.putExtra("DatePickerType", 1);
                startActivityForResult(intent, 0x60);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        builder.setView(v);
        diglog = builder.show();
    }


    /**
     * Handles the three fixed snooze choices. It turns MailListActivity.today into a target time,
     * sends it in seconds to the snooze endpoint, and then closes this screen.
     */
    View.OnClickListener leaterEmailListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            String tod = MailListActivity.today;
            long longTod = 0;
            // Snooze type codes sent to the server: 1 for today, 2 for tomorrow, 3 for next week;
            // customTime uses 4.
            int type = 1;
            switch (id) {
                case R.id.ll_today:
                    type = 1;
                    tod = tod + " 21:00";
                    try {
                        // MailListActivity.today must match the yy-MM-dd pattern. If parsing
                        // fails, the exception is caught and longTod stays 0, so a time of 0 is
                        // sent.
                        Date date = mFormatter.parse(tod);
                        longTod = date.getTime();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.ll_tomorrow:
                    type = 2;
                    tod = tod + " 9:00";

                    try {
                        Date date = mFormatter.parse(tod);
                        longTod = date.getTime();
                        // Tomorrow is today's date at 9:00 plus one MailListActivity.oneDay.
                        longTod += MailListActivity.oneDay;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.ll_nextweek:
                    type = 3;
                    tod = tod + " 9:00";
                    try {
                        Date date = mFormatter.parse(tod);
                        longTod = date.getTime();
                        int nextweek = MailListActivity.week;
                        // Next week adds (8 - week) days to today at 9:00; with week 3 that is 5
                        // days, and with week 7 it is 1 day.
                        longTod += (MailListActivity.oneDay) * (7 - nextweek + 1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // In category 7 the screen waits for the reply behind a progress dialog and finishes
            // only on success. It also flags the parent list to refresh when resumed.
            if (MailListActivity.type == 7) {
                MailListActivity.resumeRefresh = true;
                JWDialog.showDialog(MailListSecondaryActivity.this, 0, getResources().getString(R.string.app_waiting));
            }

            // Milliseconds become seconds before they go into the query.
            longTod = longTod / 1000;
            String url = "/api2/mail/snooze?type=" + type + "&im_id=" + mmail.im_id + "&time=" + (longTod);
            helper.getJWData(MailListSecondaryActivity.this, url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    Toast.makeText(MailListSecondaryActivity.this, R.string.mail_snooze_success, Toast.LENGTH_SHORT).show();
                    if (MailListActivity.type == 7) {
                        JWDialog.dismissDialog(null);
                        finish();
                    }
                }

                @Override
                public void onFail() {
                    Toast.makeText(MailListSecondaryActivity.this, "Error!", Toast.LENGTH_SHORT)
                            .show();
                    if (MailListActivity.type == 7) {
                        JWDialog.dismissDialog(null);
                    }
                }
            });
            diglog.dismiss();

            // Outside category 7 the parent row is removed and the screen closes right away,
            // without waiting for the server result.
            if (MailListActivity.type != 7) {
                MailListActivity.removeTouchItem();
                finish();
            }

        }
    };

    /**
     * Opens SelectPicActivity as an action sheet with request code 66. The drawable ids passed in
     * imgIds are what come back as result codes.
     */
    public void more() {
        String title = getResources().getString(R.string.mail_more_setup);
        ArrayList<String> strList = new ArrayList<>();
        ArrayList<Integer> imgIds = new ArrayList<>();
        int resId = R.drawable.star_icon;
        String str = getResources().getString(R.string.mail_star);
        // A starred mail (star == 1) offers clear-star with its own icon, so the result code tells
        // which action was picked.
        if (mmail.star == 1) {
            str = getResources().getString(R.string.mail_clear_star);
            resId = R.drawable.clear_star_icon;
        }
        strList.add(getResources().getString(R.string.mail_delete));
        strList.add(str);
        imgIds.add(R.drawable.delete_red);
        imgIds.add(resId);

        // Move-to is offered only when this mail's type is not 7.
        if (type != 7) {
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes: 0 is the share picker, 66 is the more() action sheet, and 0x60 is the
        // custom snooze time picker.
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<JMUser> users = (ArrayList<JMUser>) intent.getSerializableExtra("SelectedUsers");

                    JWDialog.showDialog(this, 0, getResources().getString(R.string.mail_share_mail_waiting));

                    // Builds a JSON array of the selected users, with each name passed through
                    // MailActivity.gbEncoding. Two users give [{...},{...}] once the trailing
                    // comma is dropped.
                    StringBuilder sb = new StringBuilder();
                    sb.append("[");
                    for (JMUser u : users) {
                        sb.append("{\"type\":\"" + u.type
                                + "\",\"name\":\"" + MailActivity.gbEncoding(u.name)
                                + "\",\"id\":\"" + u.id
                                + "\",\"email\":\"" + u.email + "\"},");
                    }
                    sb.deleteCharAt(sb.length() - 1);

                    sb.append("]");
                    // The array goes into the query unencoded as share_objs.
                    String url = "/api2/mail/share?im_id=" + mmail.im_id + "&share_objs=" + sb.toString();
                    helper.getJWData(MailListSecondaryActivity.this, url, new HttpUtil.HttpUtilListener() {

                        @Override
                        public void onSuccessJson(
                                Hashtable<String, Object> data) {
                            super.onSuccessJson(data);
                            JWDialog.dismissDialog(null);
                            Toast.makeText(getApplicationContext(), R.string.mail_share_mail_success, Toast.LENGTH_SHORT).show();
                            // After a successful share the conversation is reloaded, so the header
                            // avatars show the new recipients.
                            initData();
                        }

                        @Override
                        public void onFail() {
                            super.onFail();
                            JWDialog.dismissDialog(null);
                            Toast.makeText(getApplicationContext(), "Error!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            case 66:
                // The result code is one of the drawable ids that more() put in imgIds, so each
                // case matches one menu entry.
                switch (resultCode) {
                    case R.drawable.star_icon:
                        MailListActivity.star(this, mmail, true);
                        break;
                    case R.drawable.clear_star_icon:
                        MailListActivity.star(this, mmail, false);
                        break;
                    case R.drawable.move_to_icon:
                        MailListActivity.showTagView(this, true);
                        break;
                    case R.drawable.delete_red:
                        // Removal is handed to MailListActivity and this screen closes straight
                        // away.
                        MailListActivity.removeMail(this, mmail.im_id, true);
                        finish();
                        break;
                }
                break;
            case 0x60:
                if (resultCode == Activity.RESULT_OK) {
                    // A missing extra defaults to 0, which customTime rejects as not in the
                    // future.
                    long l = intent.getLongExtra("MailPostponedTimeMillis", 0L);
                    customTime(l);
                }
                break;
        }
    }

    /**
     * Snoozes to a user-chosen time in milliseconds. It follows the same category-7 wait-or-close
     * rules as leaterEmailListener, using type 4.
     */
    public void customTime(long longTod) {
        Date date = new Date();
        long ttime = date.getTime();
        // Only a time after the current clock is accepted; anything else shows an error toast and
        // sends nothing.
        if (longTod > ttime) {
            JWDataHelper helper = JWDataHelper.shareDataHelper();
            // Converted to seconds, the unit the snooze endpoint receives from every snooze path
            // here.
            longTod = longTod / 1000;
            if (MailListActivity.type == 7) {
                MailListActivity.resumeRefresh = true;
                JWDialog.showDialog(this, 0, getResources().getString(R.string.app_waiting));
            }


            String url = "/api2/mail/snooze?type=4&im_id=" + mmail.im_id + "&time=" + (longTod);
            helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    Toast.makeText(MailListSecondaryActivity.this, R.string.mail_snooze_success, Toast.LENGTH_SHORT).show();
                    if (MailListActivity.type == 7) {
                        JWDialog.dismissDialog(null);
                        finish();
                    }
                }

                @Override
                public void onFail() {
                    Toast.makeText(MailListSecondaryActivity.this, "Error!", Toast.LENGTH_SHORT).show();
                    if (MailListActivity.type == 7) {
                        JWDialog.dismissDialog(null);
                    }
                }
            });
            diglog.dismiss();
            // As with the fixed options, outside category 7 the screen closes without waiting for
            // the reply.
            if (MailListActivity.type != 7) {
                MailListActivity.removeTouchItem();
                finish();
            }
        } else {
            android.widget.Toast.makeText(this, R.string.mail_snooze_error, android.widget.Toast.LENGTH_LONG).show();
        }

    }

    //BACK
    @Override
    public boolean onKeyUp(int keyCode,  KeyEvent event) {
        boolean b = false;
        // When MailListActivity's tag view is open, Back closes that view and consumes the key
        // instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && MailListActivity.isShowTagView) {
            MailListActivity.closeView();
            b = true;
        } else {
            b = super.onKeyUp(keyCode, event);
        }
        return b;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_put_off:
                leater();
                break;
            case R.id.action_processed:
                // Marks the conversation processed (type=0). The toast uses the application
                // context because the screen finishes before the reply arrives.
                String url = "/api2/mail/complete?type=0&im_id=" + mmail.im_id;
                helper.getJWData(MailListSecondaryActivity.this, url,
                        new HttpUtil.HttpUtilListener() {

                            @Override
                            public void onSuccessJson(
                                    Hashtable<String, Object> data) {
                                super.onSuccessJson(data);
                                Toast.makeText(getApplicationContext(), R.string.mail_count_success, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onFail() {
                                super.onFail();
                                Toast.makeText(getApplicationContext(), "Error\uff01", Toast.LENGTH_SHORT).show();
                            }
                        });
                // The parent row is removed and the screen closes at once, whatever the request's
                // outcome.
                MailListActivity.removeTouchItem();
                finish();
                break;
            case R.id.action_more:
                more();
                break;
            default:
                b = super.onOptionsItemSelected(item);
                break;
        }

        return b;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mail_list_seconde_menu, menu);
        putoff = menu.findItem(R.id.action_put_off);
        proce = menu.findItem(R.id.action_processed);
        more = menu.findItem(R.id.action_more);
        changeOptionsMenu();
        return true;
    }

    private void changeOptionsMenu() {
        // This can run before the menu exists, since cached data may arrive during onCreate, so it
        // waits for the menu items. Type 5 hides all three items, 8 hides processed, 2 hides
        // put-off and processed, and any other type changes nothing.
        if (putoff == null) return;
        switch (type) {
            case 5:
                putoff.setVisible(false);
                proce.setVisible(false);
                more.setVisible(false);
                break;
            case 8:
                proce.setVisible(false);
                break;
            case 2:
                putoff.setVisible(false);
                proce.setVisible(false);
                break;
        }
    }

    /**
     * Every exit, including the ones after actions, uses the same fade transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Counts adapter rows whose mail has read_flag 0; getView uses it to update the parent's
     * unread count.
     */
    private int countUnread() {
        int n = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).mail.read_flag == 0) n++;
        }
        return n;
    }

    /**
     * Builds each row as a SlideView wrapping the shared item_mail layout, using
     * MailListActivity's ViewHolder with its second argument false.
     */
    public class MailListAdapter extends ArrayAdapter<MailListActivity.MessageItem> {


        private LayoutInflater mInflater;

        public MailListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            mInflater = getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MailListActivity.MessageItem item = getItem(position);
            JMmail mail = item.mail;
            SlideView slideView = null;
            if (convertView instanceof SlideView) {
                slideView = (SlideView) convertView;
            }
            MailListActivity.ViewHolder holder = null;
            // A recycled view is reused only if it is a SlideView that has a holder and is not
            // flagged isDelete; otherwise a new SlideView and holder are made.
            if (slideView == null || slideView.getTag() == null || slideView.isDelete) {
                View itemView = mInflater.inflate(R.layout.item_mail, null);
                slideView = new SlideView(MailListSecondaryActivity.this);
                slideView.setContentView(itemView);
                holder = new MailListActivity.ViewHolder(slideView, false);
                slideView.setTag(holder);
                slideView.isSecond = true;
            } else {
                // A reused row gets wrap-content height and visibility restored before it is
                // filled.
                slideView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                slideView.setVisibility(View.VISIBLE);
                holder = (MailListActivity.ViewHolder) slideView.getTag();
            }

            // The holder gets a fresh MessageItem pointing at this row's mail rather than the
            // adapter's item.
            MailListActivity.MessageItem messItem = new MailListActivity.MessageItem();
            messItem.mail = mail;
            holder.message = messItem;

            // The bottom bar with comment count, mail count and up to three share avatars appears
            // only when the conversation holds more than one mail.
            if (mail.emails_num > 1) {
                holder.layoutBottom.setVisibility(View.VISIBLE);
                holder.tvComment.setText(mail.comments_num + "");
                holder.tvEmailsNum.setText(mail.emails_num + "");
                holder.ivHead3.setVisibility(View.GONE);
                holder.ivHead2.setVisibility(View.GONE);
                holder.ivHead1.setVisibility(View.GONE);
                if (mail.share_objs != null && mail.share_objs.length > 0) {
                    holder.ivHead1.setVisibility(View.VISIBLE);
                    if (mail.share_objs[0].avatar != null)
                        helper.setImageToView(2,
                                mail.share_objs[0].avatar.avatar_l, holder.ivHead1,
                                R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead1));
                    if (mail.share_objs.length > 1) {
                        holder.ivHead2.setVisibility(View.VISIBLE);
                        if (mail.share_objs[1].avatar != null)
                            helper.setImageToView(2,
                                    mail.share_objs[1].avatar.avatar_l, holder.ivHead2,
                                    R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead2));
                    }
                    if (mail.share_objs.length > 2) {
                        holder.ivHead3.setVisibility(View.VISIBLE);
                        if (mail.share_objs[2].avatar != null)
                            helper.setImageToView(2,
                                    mail.share_objs[2].avatar.avatar_l, holder.ivHead3,
                                    R.drawable.default_avatar, helper.getLayoutSize(holder.ivHead3));
                    }
                }
            } else {
                holder.layoutBottom.setVisibility(View.GONE);
            }

            holder.head.setImageResource(R.drawable.default_avatar);
            // A null or empty subject is replaced in the mail object itself with the no-subject
            // string.
            if (mail.subject == null || mail.subject.equals("")) {
                mail.subject = getResources().getString(R.string.mail_nosubject);
            }

            int leftIcon = 0;
            // Each time an unread row is drawn, the parent item's unread_num is set to the number
            // of unread rows in the list.
            if (mail.read_flag == 0) {
                if (MailListActivity.touchItem != null)
                    MailListActivity.touchItem.mail.unread_num = countUnread();
                leftIcon = R.drawable.email_shape;
            }
            // An unread mail gets the left dot icon; mails with attachments also get the
            // attachment icon on the right.
            if (mail.attaches_num > 0) {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, R.drawable.email_accessory, 0);
            } else {
                holder.title.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, 0, 0);
            }
            holder.title.setText(mail.subject);

            // updated_at is in seconds. It is cast to long before multiplying by 1000, so the
            // millisecond value cannot overflow an int.
            long cTime = (long) mail.updated_at * 1000;
            String time = formatter.format(new Date(cTime));
            // The formatted string is yy-MM-dd HH:mm, and its first nine characters are the date
            // plus the space, so substring(9) leaves only HH:mm, such as 14:30.
            time = time.substring(9);
            holder.time.setText(time);
            holder.head.setImageResource(R.drawable.default_avatar);
            // Unregistered senders get a 35 dp letter badge instead of an avatar; everyone else
            // gets a 45 dp avatar image.
            if (mail.sender[0].type.equals("unreg_user")) {

                holder.setWidth(35);

                holder.mContainer = holder.container2;

                holder.container.setVisibility(View.GONE);
                holder.container2.setVisibility(View.VISIBLE);
                holder.mImageView1 = holder.key;
                holder.mImageView2 = holder.key2;
                holder.mIndex = 0;
                holder.mStartAnimView = holder.mImageView1;

                holder.key.setVisibility(View.VISIBLE);
                holder.key2.setVisibility(View.GONE);
                char[] chars = mail.sender[0].name.toUpperCase().toCharArray();
                String k = chars[0] + "";
                // The badge colour is indexed by the sender's upper-cased first letter: A gives 0,
                // B gives 1, Z gives 25, and any non-letter gives 26.
                int x = 26;
                if (chars[0] >= 'A' && chars[0] <= 'Z') {
                    x = chars[0] - 'A';
                }

                holder.key.setBackgroundColor(MailListActivity.colors[x]);
                holder.key.setText(k);
            } else {
                holder.setWidth(45);

                holder.mContainer = holder.container;

                holder.container.setVisibility(View.VISIBLE);
                holder.container2.setVisibility(View.GONE);
                holder.mImageView1 = holder.head;
                holder.mImageView2 = holder.head2;
                holder.mIndex = 0;
                holder.mStartAnimView = holder.mImageView1;

                holder.head.setVisibility(View.VISIBLE);
                holder.head2.setVisibility(View.GONE);
                holder.head.setImageResource(R.drawable.default_avatar);
                if (mail.sender[0].avatar != null) {
                    helper.setImageToView(2,
                            mail.sender[0].avatar.avatar_l, holder.head,
                            R.drawable.default_avatar, helper.getLayoutSize(holder.head));
                }
            }

            // The line reads sender name, two spaces, then every recipient name joined with no
            // separator. Only the sender's name is coloured by the span.
            if (mail.recipient != null) {
                StringBuilder sb = new StringBuilder();
                String name = mail.sender[0].name;
                sb.append(name + "  ");
                for (JMUser u : mail.recipient) {
                    sb.append(u.name);
                }
                SpannableStringBuilder builder1 = new SpannableStringBuilder(sb.toString());
                ForegroundColorSpan redSpan = new ForegroundColorSpan(0xFF494949);
                builder1.setSpan(redSpan, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.recipient.setText(builder1);
            }
            holder.content.setText(mail.text);

            // The row's SlideView is stored on the adapter item and collapsed. It also gets the
            // mail and this activity, so swipe actions on the row know what they act on.
            item.slideView = slideView;
            item.slideView.shrink();
            item.slideView.mail = mail;
            item.slideView.activity = MailListSecondaryActivity.this;
            return slideView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

    }


}
