/*
 * Builds the contacts screen header from the contact_header_view layout and turns each entry into
 * a launcher for another screen. The constructor looks up each entry, makes it clickable and
 * routes its clicks to the single onClick, which switches on the view id. Approval, subscribed
 * accounts, application accounts, group chats and departments each start their own activity. The
 * followed and following entries share FollowActivity and pass it a "type" extra of 1 or 2. The
 * two account entries open AccountActivity with ACCOUNT_TYPE set to PUB_ACCOUNT or APP_ACCOUNT.
 */
package com.synetix.joywok.contact;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.ApprovalActivity;
import com.synetix.joywok.yochat.JWChatTool;

/**
 * 通讯录顶能显示的内容
 */
public class ContactHeaderView extends LinearLayout implements View.OnClickListener {
    /**
     * Entry rows found in the inflated layout. Each one's view id is matched in onClick.
     */
    View mApproval;
    View mSubLayout;
    View mAppLayout;
    View mGroupChatLayout;
    View mDepartmentLayout;
    View mFollowedLayout;
    View mFollowingLayout;
    View mExternalContactsLayout;

    public ContactHeaderView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attachToRoot set, so the rows become children of this view and the
        // findViewById calls below can find them.
        inflater.inflate(R.layout.contact_header_view, this, true);

        mApproval = findViewById(R.id.layoutApproval);
        mSubLayout = findViewById(R.id.layoutSubAccount);
        mAppLayout = findViewById(R.id.layoutAppAccount);
        mGroupChatLayout = findViewById(R.id.layoutGroupChat);
        mDepartmentLayout = findViewById(R.id.layoutDepartment);
        mFollowedLayout = findViewById(R.id.layoutFollowed);
        mFollowingLayout = findViewById(R.id.layoutFollowing);
        mExternalContactsLayout = findViewById(R.id.layout_external_contacts);

        // 审批功能
        mApproval.setClickable(true);
        mApproval.setOnClickListener(this);

        // 订阅号
        if (JWChatTool.getPubList().size() == 0) {
            mSubLayout.setClickable(true);
            mSubLayout.setOnClickListener(this);
        } else {
            mSubLayout.setClickable(true);
            mSubLayout.setOnClickListener(this);
        }

        // 应用账号
        if (JWChatTool.getAppList().size() == 0) {
            mAppLayout.setClickable(true);
            mAppLayout.setOnClickListener(this);

        } else {
            mAppLayout.setClickable(true);
            mAppLayout.setOnClickListener(this);
        }

        // 群聊
        mGroupChatLayout.setClickable(true);
        mGroupChatLayout.setOnClickListener(this);
        // Runs after every entry is looked up and reads their visibility as the layout set it,
        // since nothing here changes it.
        disaEnableDivLine();

        // 我的关注
        mFollowedLayout.setClickable(true);
        mFollowedLayout.setOnClickListener(this);

        // 关注我的
        mFollowingLayout.setClickable(true);
        mFollowingLayout.setOnClickListener(this);

        // 部门
        mDepartmentLayout.setClickable(true);
        mDepartmentLayout.setOnClickListener(this);

        // 外部联系人
        mExternalContactsLayout.setClickable(true);

    }

    /**
     * 隐藏下面每个分行
     */
    private void disaEnableDivLine() {
        // Hides the divider under the first visible entry only, checking in the order group chat,
        // app account, subscribed account. If none of them is visible, no divider changes.
        if (mGroupChatLayout.getVisibility() == View.VISIBLE) {
            View line = findViewById(R.id.imageViewLineGroupChat);
            line.setVisibility(View.GONE);
        } else if (mAppLayout.getVisibility() == View.VISIBLE) {
            View line = findViewById(R.id.imageViewLineAppAccount);
            line.setVisibility(View.GONE);
        } else if (mSubLayout.getVisibility() == View.VISIBLE) {
            View line = findViewById(R.id.imageViewLineSubAccount);
            line.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Created up front for the two follow entries, which break out to the shared startActivity
        // at the end, while every other case returns early.
        Intent intent = new Intent(getContext(), FollowActivity.class);
        switch (v.getId()) {
            case R.id.layoutApproval:
                Intent approval = new Intent(getContext(), ApprovalActivity.class);
                getContext().startActivity(approval);

                return;
            case R.id.layoutSubAccount:
                Intent pubintent = new Intent(getContext(), AccountActivity.class);
                pubintent.putExtra(AccountActivity.ACCOUNT_TYPE, AccountActivity.PUB_ACCOUNT);
                getContext().startActivity(pubintent);
                return;
            case R.id.layoutAppAccount:
                Intent appintent = new Intent(getContext(), AccountActivity.class);
                appintent.putExtra(AccountActivity.ACCOUNT_TYPE, AccountActivity.APP_ACCOUNT);
                getContext().startActivity(appintent);
                return;
            case R.id.layoutGroupChat:
                Intent groupChats = new Intent(getContext(), GroupChatsActivity.class);
                getContext().startActivity(groupChats);
                return;
            case R.id.layoutDepartment:
                Intent department = new Intent(getContext(), DepartmentActivity2.class);
                getContext().startActivity(department);
                return;
            case R.id.layoutFollowed:
                // FollowActivity receives type 1 from the followed entry and type 2 from the
                // following entry.
                intent.putExtra("type", 1);
                break;
            case R.id.layoutFollowing:
                intent.putExtra("type", 2);
                break;
            case R.id.layout_external_contacts:
                return;
        }
        getContext().startActivity(intent);
    }
}
