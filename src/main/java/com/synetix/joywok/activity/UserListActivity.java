/*
 * Shows a list of users inside a ContactListFragment, titled from an intent extra. The fragment
 * gets its users either from a URL extra or from a serialized user list extra. The URL is used
 * whenever it is present. After recreation, the fragment already in the container is reused
 * instead of a second one being added.
 */
package com.synetix.joywok.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.synetix.joywok.R;
import com.synetix.joywok.contact.ContactListFragment;
import com.synetix.joywok.data.JMUser;

import java.util.ArrayList;

public class UserListActivity extends BaseActionBarActivity {
    private String mTitle;
    public static final String USER_LIST_TITLE = "UserListTitle";

    private String mURL;
    private ArrayList<JMUser> mUserList;

    private ContactListFragment mFragment;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);


        // If USER_LIST_TITLE is absent the title is set to null.
        mTitle = getIntent().getStringExtra(USER_LIST_TITLE);
        setTitle(mTitle);

        mURL = getIntent().getStringExtra("MListUrl");
        mUserList = (ArrayList<JMUser>) getIntent().getSerializableExtra("JMUserList");
        // The URL takes precedence; the passed user list is only used when no URL extra exists.
        if (mURL != null) {
            mFragment = ContactListFragment.newInstance(2, mURL, null);
        } else {
            mFragment = ContactListFragment.newInstance(2, null, mUserList);
        }

        FragmentManager fm = getSupportFragmentManager();
        // On recreation the fragment manager has already restored the earlier fragment. The
        // instance built above is discarded, and the restored one is kept rather than stacking a
        // duplicate.
        if (savedInstanceState != null && fm.findFragmentById(R.id.layout) != null) {
            mFragment = (ContactListFragment) fm.findFragmentById(R.id.layout);
            return;
        }
        FragmentTransaction transaction = fm.beginTransaction();
        // commitAllowingStateLoss lets the add go through even if the activity's state has already
        // been saved.
        transaction.add(R.id.layout, mFragment).commitAllowingStateLoss();
    }


}
