/*
 * Shows one mail and its comment thread: a header view summarising the mail sits above a
 * CommentFragment that lists the comments. The mail either arrives as a serialized "mail" extra
 * and is shown at once, or is fetched from the mail info endpoint using an "app_id" extra. Both
 * paths end in setData, which builds the header and adds the fragment. The header click and the
 * toolbar home button finish the activity.
 */
package com.synetix.joywok.joymail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.data.JMmail;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.sns.CommentFragment;

import java.util.Hashtable;
import java.util.regex.Pattern;

public class CommentEmail extends BaseActionBarActivity {
    private CommentFragment mCommentList;
    private JMmail mmail;
    private boolean isFocusable;

    private ImageView avatar;
    private TextView title;
    private TextView person;
    private TextView content;
    private TextView time;
    private TextView defaultMsg;
    private View headView;
    private String app_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sns_detail_activity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.email_comment);

        defaultMsg = (TextView) findViewById(R.id.default_msg);

        mmail = (JMmail) getIntent().getSerializableExtra("mail");
        app_id = getIntent().getStringExtra("app_id");
        NetHelper.checkNetwork(this, true);
        if (mmail != null)
            setData(mmail);

        if (app_id != null) {
            String url = "/api2/mail/info?id=" + app_id;
            helper.getJWData(this, url, new HttpUtil.HttpUtilListener() {
                @Override
                public void onSuccessJson(Hashtable<String, Object> data) {
                    try {
                        JMmail mail = (JMmail) data.get("JMmail");
                        // A missing mail or a mail without an id, and any exception while handling
                        // the response, show the default_msg placeholder instead of content.
                        if (mail == null || mail.id == null) {
                            defaultMsg.setVisibility(View.VISIBLE);
                        } else {
                            // When the response carries a list, its first entry is shown. The
                            // outer mail's sharer list is copied onto it because setData reads
                            // share_objs for the avatar and the names.
                            if (mail.list != null && mail.list.length > 0) {
                                mail.list[0].share_objs = mail.share_objs;
                                setData(mail.list[0]);
                            } else {
                                setData(mail);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        defaultMsg.setVisibility(View.VISIBLE);
                    }
                    super.onSuccessJson(data);
                }

                @Override
                public void onFail() {
                    super.onFail();
                }
            });
        }
    }

    JWDataHelper helper = JWDataHelper.shareDataHelper();
    JWDataHelper dataHelper = JWDataHelper.shareDataHelper();

    /**
     * Builds a fresh header on each call and adds a new CommentFragment under the "mCommentList"
     * tag.
     */
    private void setData(JMmail mail) {
        headView = View.inflate(getApplicationContext(), R.layout.email_item_comment, null);
        avatar = (ImageView) headView.findViewById(R.id.imageViewAvatar);
        title = (TextView) headView.findViewById(R.id.tv_title);
        person = (TextView) headView.findViewById(R.id.tv_person);
        content = (TextView) headView.findViewById(R.id.tv_content);
        time = (TextView) headView.findViewById(R.id.tv_time);
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mmail is null only when the mail was loaded through app_id. In that case the
                // full mail opens in MailActivity before this screen finishes; otherwise the
                // header click only finishes.
                if (mmail == null) {
                    Intent intent = new Intent(CommentEmail.this.getApplicationContext(), MailActivity.class);
                    intent.putExtra("JMmail", mail);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                }
                finish();
            }
        });
         // Expects at least one sharer; the avatar shown is the first sharer's large avatar.
         helper.setImageToView(4,mail.share_objs[0].avatar.avatar_l, avatar, R.drawable.default_avatar);
        title.setText(mail.subject);
        StringBuilder sb = new StringBuilder();
        JMUser user = null;
        // Joins the sharer names, each followed by "、", and remembers the first sharer in user.
        // Sharers A and B give "A、B、", and the deleteCharAt below removes the trailing separator,
        // giving "A、B".
        for (JMUser u : mail.share_objs) {
            JMUser me = helper.getUser();
            if (me.email.equals(u.email)){
            }
            sb.append(u.name + "、");
            if (user == null) {
                user = u;
            }
        }
        sb.deleteCharAt(sb.length() - 1);

        // 正则匹配,剔除邮件中的HTML标签和&nbsp;
        Pattern p = Pattern.compile("<.*?>");
        // The non-greedy pattern removes each tag on its own rather than everything between the
        // first "<" and the last ">". "<p>Hi</p>" becomes "Hi". "&nbsp;" is then deleted without
        // leaving a space, so "a&nbsp;b" becomes "ab".
        String cont = p.matcher(mail.content).replaceAll("");
        Pattern p2 = Pattern.compile("\\&nbsp;");
        cont = p2.matcher(cont).replaceAll("");
        content.setText(cont);
        // created_at is in seconds and toTimeAgo takes milliseconds, so 90 becomes 90000.
        time.setText(helper.toTimeAgo(mail.created_at * 1000L));
        SpannableStringBuilder  builder = new SpannableStringBuilder(sb.toString());
        ForegroundColorSpan redSpan = new ForegroundColorSpan(0xff494949);
        // The span covers exactly the first sharer's name, which begins the joined string. In
        // "A、B" only "A" is coloured.
        builder.setSpan(redSpan, 0, user.name.length(), 33);
        person.setText(builder);

        mCommentList = new CommentFragment();
        mCommentList.isFocusable = isFocusable;
        mCommentList.setHeader(headView);
        mCommentList.setAppURL("/api2/mail/info?id=" + mail.id, 5, mail.id);
        // The fragment's comment count comes from the length of the mail's comments array.
        mCommentList.setCommentInfo(-1, mail.comments.length, -1);
        mCommentList.commentEmail(mail);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The fragment goes into layoutFragment under the "mCommentList" tag, with the header view
        // set on it beforehand.
        transaction.add(R.id.layoutFragment, mCommentList, "mCommentList");
        transaction.commit();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                return true;

            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_null; returning true still shows the toolbar menu, so the home button
        // remains handled by onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_null, menu);

        return true;
    }
}
