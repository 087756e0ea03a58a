/*
 * Composes a repost of either an activity stream item or a file attachment, both received through
 * the intent, together with a typed message and a list of share targets. The target list starts
 * with a synthetic public object. The title row opens a multi-target selector whose result
 * replaces that list. Typing '@' opens a single-person selector: the chosen name is inserted at
 * the cursor and the person is merged into the list. The publish button is built in
 * onCreateOptionsMenu and recoloured by the text watcher. publish assembles a new stream item from
 * the message, the targets and the forwarded content, hands it to SnsPostActivity.postItem, and
 * closes.
 */
package com.synetix.joywok.sns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.contact.ObjectSelectActivity;
import com.synetix.joywok.data.JMActiveStream;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.joymail.MailActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SnsForwardActivity extends BaseActionBarActivity {
    public static final String ATTACHMENT = "JMAttachment";
    public static final String ACTIVE = "JMActiveStream";
    /**
     * Request code for the target selector. The '@' selector uses request code 7, and
     * onActivityResult tells the two apart by these values.
     */
    public final int SELECT_OBJECT = 100;
    public JMActiveStream mItem;//转发的内容
    public JMAttachment mAttachment;//转发的附件
    private JWDataHelper dataHelper;
    private TextView title, text, mButtonOK;//目标分享人，转发的内容，发布按钮
    private ImageView head;//头像
    private EditText mEdit;

    //目标分享对象
    private ArrayList<JMUser> mObjectList = new ArrayList<JMUser>();
    //公开对象
    private JMUser mPublicObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sns_forward);
        Toolbar mToolBar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mItem = (JMActiveStream) getIntent().getSerializableExtra(ACTIVE);
        mAttachment = (JMAttachment) getIntent().getSerializableExtra(ATTACHMENT);

        title = (TextView) findViewById(R.id.tv_head);
        head = (ImageView) findViewById(R.id.iv_head);
        text = (TextView) findViewById(R.id.text);
        //编辑评论，@单独人
        mEdit = (EditText) findViewById(R.id.edit_text);
        //消息的公开性，默认是public
        mPublicObject = new JMUser();
        // onActivityResult and addUser2ObjectList compare against this id to recognise the public
        // target and move it to the front of the label.
        mPublicObject.id = "joywok_post_public_object";
        mPublicObject.setType_enum(0);
        mPublicObject.name = getResources().getString(R.string.share_public);
        mObjectList.add(mPublicObject);
        //选择分享对象

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SnsForwardActivity.this, ObjectSelectActivity.class);
                intent.putExtra("Title", getResources().getString(R.string.select_target));
                intent.putExtra("ObjectType", 268435455);
                intent.putExtra("SelecteMode", 3);
                // The current targets go to the selector. Whatever comes back replaces mObjectList
                // in onActivityResult.
                intent.putExtra("SelectedUsers", mObjectList);
                intent.putExtra("FavoriteObjects", true);
                intent.putExtra("ShowPublicObject", true);
                startActivityForResult(intent, SELECT_OBJECT);
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        dataHelper = JWDataHelper.shareDataHelper();
        if (mItem != null) {
            setTitle(R.string.sns_forward);
            // mItem.user and its avatar must be non-null here, otherwise onCreate throws.
            dataHelper.setImageToView(2, mItem.user.avatar.avatar_l, head, R.drawable.default_avatar);
            String str = getResources().getString(R.string.forward_sns);
            // The placeholder's index in the raw template becomes the span start, because the
            // formatted name begins at that same position. For example, "Forward %s" gives first
            // 8, and the span covers name.length() characters from index 8. This holds only while
            // nothing before the placeholder changes length when formatted.
            int first = str.indexOf("%s");
            text.setText(String.format(str, mItem.user.name));
            SpannableStringBuilder style = new SpannableStringBuilder(text.getText().toString());
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xff157efd);
            style.setSpan(colorSpan, first, first +
                    mItem.user.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(style);
        }
        // If both extras are present, setData runs last, so its title and text replace the stream
        // ones.
        if (mAttachment != null) {
            setData();
        }


        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This depends on mButtonOK already having been created in onCreateOptionsMenu.
                // Empty or whitespace-only text restores the initial colour; any other text turns
                // the button white.
                if (s.length() == 0 || s.toString().isEmpty() || s.toString().trim().equals("")) {
                    mButtonOK.setTextColor(0xff821d0c);
                } else {
                    mButtonOK.setTextColor(0xffffffff);
                }
                // For a plain insertion, before is 0, so start + before indexes the first inserted
                // character. For example, typing '@' after "hi " gives start 3 and charAt(3) ==
                // '@'. The count > before check skips deletions, which add no new character.
                if (count > before && s.length() > (start + before) && s.charAt(start + before) == '@') {
                    //跳转到选人页面，选择一个人
                    Intent intent = new Intent(SnsForwardActivity.this, ObjectSelectActivity.class);
                    intent.putExtra("Title", getResources().getString(R.string.select_contacts_aite));
                    intent.putExtra("ObjectType", 268435455);
                    intent.putExtra("SelecteMode", 0);
                    intent.putExtra("FavoriteObjects", true);
                    startActivityForResult(intent, 7);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * Re-fetches the attachment by id and passes the response straight to setData, which redraws
     * the header from it.
     */
    private void initData(String app_id) {
        String url = "/api2/files/getfile" + "?id=" + app_id;
        dataHelper.getJWDataWithoutCache(url, new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                // Any exception setData hits because this entry is missing is caught inside
                // setData and only printed.
                mAttachment = (JMAttachment) data.get(JMAttachment.class.getSimpleName());
                setData();
            }

            @Override
            public void onFail() {
                super.onFail();
            }
        });
    }

    private void setData() {
        try {
            setTitle(R.string.sns_file_share);
            if (mAttachment.preview != null) {
                dataHelper.setImageToView(0, mAttachment.preview.url, head, R.drawable.default_avatar);
            }
            String str = getResources().getString(R.string.forward_file_msg);
            // first comes from the unformatted template, while second is searched for in the
            // formatted string. For example, with "%1$s shared by %2$s", "a.pdf" and "Ann", the
            // text is "a.pdf shared by Ann": the spans are 0..5 and 16..19.
            int first = str.indexOf("%1$s");
            // With no uploader, only the bare file name is shown, without highlighting.
            if (mAttachment.user == null) {
                text.setText(mAttachment.name);
            } else {
                str = String.format(str, mAttachment.name, mAttachment.user.name);
                int second = str.indexOf(mAttachment.user.name, first + mAttachment.name.length());
                if (mAttachment.user != null) {
                    SpannableStringBuilder style = new SpannableStringBuilder(str);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xff157efd);
                    style.setSpan(colorSpan, first, first + mAttachment.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(0xff157efd);
                    style.setSpan(colorSpan2, second, second + mAttachment.user.name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    text.setText(style);
                } else {
                    initData(mAttachment.id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The itemOK menu entry is replaced by a custom button view. Its starting colour matches
        // the empty-text state used by the text watcher.
        getMenuInflater().inflate(R.menu.sns_post_menu, menu);
        MenuItem item = menu.findItem(R.id.itemOK);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.contact_confirm_button, null);

        mButtonOK = (TextView) v.findViewById(R.id.buttonOK);
        mButtonOK.setText(R.string.publish);
        mButtonOK.setTextColor(0xff821d0c);
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Whitespace-only text is ignored, so nothing is posted until real content is
                // typed.
                if (!mEdit.getText().toString().isEmpty() && !mEdit.getText().toString().trim().equals("")) {
                    publish();
                }
            }
        });
        item.setActionView(v);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == SELECT_OBJECT) {
            //允许输入
            getWindow().setSoftInputMode(69);
            // The returned list fully replaces the previous targets. An empty result falls back to
            // the public object alone.
            mObjectList = (ArrayList<JMUser>) data.getSerializableExtra("SelectedUsers");
            //如果没有选择用户，默认公开
            StringBuilder str = new StringBuilder();
            if (mObjectList.size() == 0) {
                mObjectList.add(mPublicObject);
            }
            boolean isPublic = false;
            // Each name gets a trailing full-width comma, and the public name is moved to the
            // front. For [A, public]: "A，" becomes "Public，A，", then the last comma is dropped to
            // give "Public，A".
            for (JMUser obj : mObjectList) {
                if (obj.id.equals("joywok_post_public_object")) {
                    isPublic = true;
                    //公开放在最前面
                    str.insert(0, obj.name + "，");
                } else {
                    str.append(obj.name + "，");
                }
            }
            if (str.length() > 0) {
                str.deleteCharAt(str.length() - 1);
                title.setText(str);
            } else if (isPublic) {
                title.setText(R.string.share_public);
            }
            if (isPublic) {
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sns_public, 0, R.drawable.down_arrow_, 0);
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sns_custom, 0, R.drawable.down_arrow_, 0);
            }

        } else if (requestCode == 7 && resultCode == RESULT_OK) {
            // Only the first selected user is used. The '@' already typed stays in place, and the
            // name plus a space goes in at the cursor. For example, "hi @" with the cursor at 4
            // and name "Ann" gives "hi @Ann " with the cursor at 8.
            List<JMUser> user = (List<JMUser>) data.getSerializableExtra("SelectedUsers");
            JMUser jmUser = user.get(0);
            String oldStr = mEdit.getText().toString();
            int selection = mEdit.getSelectionStart();
            String head = oldStr.substring(0, selection);
            head += jmUser.name + " ";
            int newoff = head.length();
            String tail = oldStr.substring(selection);
            head = head + tail;
            mEdit.setText(head);
            mEdit.setSelection(newoff);

            // A mentioned person also becomes a share target.
            addUser2ObjectList(user);
            MailActivity.openKeybord(mEdit, SnsForwardActivity.this);
        }
    }

    /**
     * Users already in the list, by equals, are not added again. Any added object whose type is
     * set to something other than "jw_n_user" removes the public target. Unlike onActivityResult,
     * an empty list here leaves the title text unchanged.
     */
    public void addUser2ObjectList(List<JMUser> users) {
        for (JMUser each : users) {
            if (mObjectList != null && !mObjectList.contains(each)) {
                mObjectList.add(each);
            }
            //除去公开对象
            if (each.type != null && !each.type.equals("jw_n_user")) {
                mObjectList.remove(mPublicObject);
            }
        }
        //设置分享对象的名称
        StringBuilder str = new StringBuilder();
        boolean isPublic = false;
        for (JMUser obj : mObjectList) {
            if (obj.id.equals("joywok_post_public_object")) {
                isPublic = true;
                //公开放在最前面
                str.insert(0, obj.name + "，");
            } else {
                str.append(obj.name + "，");
            }
        }
        if (str.length() > 0) {
            str.deleteCharAt(str.length() - 1);
            title.setText(str);
        }
        if (isPublic) {
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sns_public, 0, R.drawable.down_arrow_, 0);
        } else {
            title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.sns_custom, 0, R.drawable.down_arrow_, 0);
        }
    }

    public void publish() {
        JMActiveStream asItem = new JMActiveStream();
        asItem.content = mEdit.getText().toString();
        if (mItem != null) {
            // Type 2 marks a stream forward and type 3 a file share. When both are present, the
            // attachment check runs last and wins.
            asItem.post_type = 2;
        }
        if (mAttachment != null) {
            asItem.post_type = 3;
        }
        // The targets are copied into an array at this moment, so later edits to mObjectList do
        // not reach the posted item.
        asItem.share_objs = mObjectList.toArray(new JMUser[mObjectList.size()]);
        if (mItem != null) {
            asItem.forward_as = mItem;
        }
        if (mAttachment != null) {
            JMAttachment[] files = {mAttachment};
            asItem.files = files;
        }
        // finish runs as soon as postItem returns; the toast only announces that the post is on
        // its way.
        SnsPostActivity.postItem(asItem, 5, null, this);
        Toast.makeText(getApplicationContext(), R.string.sns_post_waiting, Toast.LENGTH_SHORT).show();
        finish();
    }

}
