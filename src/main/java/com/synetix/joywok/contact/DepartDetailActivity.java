/*
 * Shows one department's details on a screen opened with a department id extra. onCreate binds the
 * views, hides the enter button and sends the request, and the success callback hands the response
 * to parseHttpData, which turns its "JMDep" JSON string into a DepartDetail with Gson and passes
 * it to updateViews. The enter button becomes visible only when the current user's id matches a
 * member id, and tapping it opens GroupDetailActivity3 for the same department. initViews must run
 * before requestData, because the response handler writes into the view fields it sets.
 */
package com.synetix.joywok.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.DepartDetail;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.util.Lg;
import com.google.gson.Gson;

import java.util.Hashtable;
import java.util.List;

public class DepartDetailActivity extends BaseActionBarActivity {
    /**
     * Intent extra key the caller sets; without it mDepartId stays null and the request goes out
     * with an empty id.
     */
    public static final String INTENT_EXTRA_DEPART_ID = "department_id";
    private ImageView mHeaderIV = null;
    private TextView mDepartNameTV = null;
    private TextView mDepartDescTV = null;
    private TextView mTypeTV = null;
    private TextView mLeaderTV = null;
    private TextView mViceHeadTV = null;
    private TextView mSuperiorTV = null;
    private TextView mSupLeaderTV = null;
    private Button mEnterBt = null;
    /**
     * Read once in onCreate, then used both for the request and for the team page intent.
     */
    private String mDepartId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_depart_detail);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.group_detail_msg);
        mDepartId = getIntent().getStringExtra(INTENT_EXTRA_DEPART_ID);
        initViews();
        requestData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only the up arrow is consumed here, and any other item falls through
        // to the superclass result.
        boolean res = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                res = false;
                break;
        }
        if (!res) {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    private void initViews() {
        mHeaderIV = (ImageView) findViewById(R.id.iv_header);
        mDepartNameTV = (TextView) findViewById(R.id.tv_name);
        mDepartDescTV = (TextView) findViewById(R.id.tv_desc);
        mTypeTV = (TextView) findViewById(R.id.tv_type);
        mLeaderTV = (TextView) findViewById(R.id.tv_leader);
        mViceHeadTV = (TextView) findViewById(R.id.tv_vice_head);
        mSuperiorTV = (TextView) findViewById(R.id.tv_superior);
        mSupLeaderTV = (TextView) findViewById(R.id.tv_sup_leader);
        mEnterBt = (Button) findViewById(R.id.enter_button);
        // Stays hidden until updateViews finds the current user among the members.
        mEnterBt.setVisibility(View.GONE);
    }

    private void gotoTeamPage() {
        Intent intent = new Intent(this, GroupDetailActivity3.class);
        // The department id travels under the key "app_id", not under INTENT_EXTRA_DEPART_ID.
        intent.putExtra("app_id", mDepartId);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    private void requestData() {
        final JWDataHelper mJWDataHelper = JWDataHelper.shareDataHelper();
        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> paramHashtable) {
                parseHttpData(paramHashtable);
            }

            @Override
            public void onFail() {
                Lg.w("load department data failed!");
            }
        };
        String url = "/api2/department?";
        final String KEY_ID = "id";
        // A null id is replaced by an empty value so urlAppendingParam always receives a string
        // for the "id" parameter.
        String value = (mDepartId != null) ? mDepartId : "";
        url = mJWDataHelper.urlAppendingParam(url, KEY_ID, value);
        // Uncached fetch, so every opening asks the server again; on failure only a warning is
        // logged and the views keep their layout defaults.
        mJWDataHelper.getJWDataWithoutCache(url, listener);
    }

    private void parseHttpData(Hashtable<String, Object> paramHashtable) {
        final String JMDep = "JMDep";
        // The department comes as a JSON string under "JMDep"; a missing or empty string, or a
        // null Gson result, leaves the screen unchanged.
        String departInfo = (String) paramHashtable.get(JMDep);
        if (!TextUtils.isEmpty(departInfo)) {
            Gson gson = new Gson();
            DepartDetail departDetail = gson.fromJson(departInfo, DepartDetail.class);
            if (departDetail != null) {
                updateViews(departDetail);
            }
        }
    }

    private void updateViews(DepartDetail departDetail) {
        final JWDataHelper mJWDataHelper = JWDataHelper.shareDataHelper();
        // The logo is requested only when the response names one, with icon_depart_info as the
        // placeholder image.
        if (!TextUtils.isEmpty(departDetail.logo)) {
            mJWDataHelper.setImageToView(2, departDetail.logo, mHeaderIV,
                    R.drawable.icon_depart_info, mJWDataHelper.getLayoutSize(mHeaderIV));
        }

        mDepartNameTV.setText(departDetail.name);
        // The description is built from the group_team_type format string with the member count
        // and the type name as its arguments.
        mDepartDescTV.setText(getString(R.string.group_team_type, departDetail.members_num, departDetail.type.name));
        mDepartDescTV.setVisibility(View.VISIBLE);

        mTypeTV.setText(departDetail.type.name);
        // Each optional row is hidden first and shown again only when data exists, so only the
        // first leader or deputy in each list is displayed.
        mLeaderTV.setVisibility(View.GONE);
        if (departDetail.leader != null && departDetail.leader.size() > 0) {
            mLeaderTV.setText(departDetail.leader.get(0).name);
            mLeaderTV.setVisibility(View.VISIBLE);
        }
        mViceHeadTV.setVisibility(View.GONE);
        if (departDetail.deputy != null && departDetail.deputy.size() > 0) {
            mViceHeadTV.setText(departDetail.deputy.get(0).name);
            mViceHeadTV.setVisibility(View.VISIBLE);
        }

        mSuperiorTV.setVisibility(View.GONE);
        // Both superior rows start hidden; the superior leader row can appear only when a parent
        // exists and has at least one leader.
        mSupLeaderTV.setVisibility(View.GONE);
        if (departDetail.parent != null) {
            mSuperiorTV.setText(departDetail.parent.name);
            mSuperiorTV.setVisibility(View.VISIBLE);
            if (departDetail.parent.leader != null && departDetail.parent.leader.size() > 0) {
                mSupLeaderTV.setText(departDetail.parent.leader.get(0).name);
                mSupLeaderTV.setVisibility(View.VISIBLE);
            }
        }

        // The membership check is skipped for a null or empty member list, so the button stays
        // hidden in that case.
        if ((departDetail.members != null) && (departDetail.members.size() > 0)) {
            if (isMember(departDetail.members)) {
                showEnterButton();
            }
        }
    }

    private boolean isMember(List<JMUser> members) {
        // An empty current user id counts as not a member; otherwise the first member whose id
        // matches ends the loop.
        String myId = JWDataHelper.shareDataHelper().getUser().id;
        if (!TextUtils.isEmpty(myId)) {
            for (JMUser user : members) {
                if (myId.equals(user.id)) {
                    showEnterButton();
                    return true;
                }
            }
        }
        return false;
    }

    private void showEnterButton() {
        mEnterBt.setVisibility(View.VISIBLE);
        // The listener is attached here rather than in initViews, so a hidden button never gets a
        // click handler.
        mEnterBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTeamPage();
            }
        });
    }
}
