/*
 * Hosts a LocalInviteFragment picker and returns the user's choice to the caller through setResult
 * before finishing. The TYPE extra from the launching intent selects one of three modes:
 * single-select phone contacts, multi-select email contacts, or folder selection. The fragment
 * hands selected contacts back through the ContactData callback. In folder mode the activity also
 * wires row clicks, a create-folder button and a search menu item to the fragment. Every exit path
 * goes through the overridden finish, which applies a fade transition.
 */
package com.synetix.joywok;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;

public class LocalInviteActivity extends BaseActionBarActivity implements LocalInviteFragment.ContactData {

    /**
     * These mode values are compared with the TYPE extra in onCreate. Any other value, including 0
     * when the extra is absent, matches no branch, so the fragment keeps its defaults and the send
     * button stays visible.
     */
    public static final int LOCAL_INVITE_PHONE = 1;
    public static final int LOCAL_INVITE_EMAIL = 2;
    public static final int SELECT_FOLDER = 3;
    /**
     * Keys for the launch intent extras and the result extra. FOLDER is read as input, while a
     * picked folder is returned under the literal key "Folder".
     */
    public static String TYPE = "type";
    public static String TITLE = "title";
    public static String USERS = "users";
    public static String FOLDER = "folder";


    LocalInviteFragment mContactList;
    TextView mButtonOK;
    public Button send;
    public SearchView searchView;
    public MenuItem searchItem;
    boolean isEnterprise;
    public int type;
    public String title;
    public JMAttachment folder;
    /**
     * Set only in folder mode, and read by onCreateOptionsMenu to decide whether the search menu
     * is built.
     */
    private boolean isSelectFolder;
    public static final String INTENT_EXTRA_SELECT_GROUP = "select_group_id";
    /**
     * Called back by the fragment. It returns the fragment's selected objects under USERS with
     * RESULT_OK, then closes through the overridden finish.
     */
    @Override
    public void contactDataSelected() {
        Intent data = new Intent();
        data.putExtra(USERS, mContactList.getSelecgtedObjects());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_invite);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        isEnterprise = getIntent().getBooleanExtra("isEnterprise", true);
        // Defaults to 0 when the launcher passes no TYPE.
        type = getIntent().getIntExtra(TYPE, 0);
        title = getIntent().getStringExtra(TITLE);
        folder = (JMAttachment) getIntent().getSerializableExtra(FOLDER);
        String selectGroup = getIntent().getStringExtra(INTENT_EXTRA_SELECT_GROUP);
        send = (Button) findViewById(R.id.bt_send);
        // The fragment is declared in the layout, so this lookup only succeeds after
        // setContentView has run.
        mContactList = (LocalInviteFragment)
                getSupportFragmentManager().findFragmentById(R.id.fragment1);
        if (type == LOCAL_INVITE_PHONE) {
            mContactList.setMultiSelect(false);
            mContactList.setContactMode(false);
            mContactList.setUserMode(true);
            mContactList.initDataPhone();
            send.setVisibility(View.GONE);
        } else if (type == LOCAL_INVITE_EMAIL) {
            mContactList.setMultiSelect(true);
            mContactList.setContactMode(false);
            mContactList.setUserMode(true);
            mContactList.initDataEmail();
        } else if (type == SELECT_FOLDER) {
            mContactList.setMultiSelect(false);
            mContactList.setOnItemClickListener(lestener);
            mContactList.setUserMode(true);
            mContactList.goneSearch();
            // The default-folders view is inflated into the fragment's root and set as the list's
            // empty view. It therefore appears only while the folder list has no rows, and it is
            // also passed to initDataFolder.
            View.inflate(this, R.layout.default_folders_list, (ViewGroup) mContactList.rootView);
            View defaultView = mContactList.rootView.findViewById(R.id.default_local_invite);
            mContactList.mListViewContact.setEmptyView(defaultView);
            mContactList.initDataFolder(defaultView,selectGroup);
            mContactList.pb.setVisibility(View.VISIBLE);
            View createFolder = defaultView.findViewById(R.id.create_folder);
            // Returns RESULT_OK with no data intent. A caller can tell this apart from a picked
            // folder by the missing "Folder" extra.
            createFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_OK);
                    finish();

                }
            });
            send.setVisibility(View.GONE);
            isSelectFolder = true;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(title);
    }
    /**
     * Used only in folder mode. Each clicked row must carry a LocalInviteFragment.ViewHolder tag.
     * Its visible name and userID become the JMAttachment that is returned under "Folder".
     */
    AdapterView.OnItemClickListener lestener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            LocalInviteFragment.ViewHolder holder = (LocalInviteFragment.ViewHolder)view.getTag();
            String name =  holder.textViewName.getText().toString();
            String fid = holder.userID;
            JMAttachment att = new JMAttachment();
            att.name = name;
            att.id = fid;
            Intent data = new Intent();
            data.putExtra("Folder", att);
            setResult(RESULT_OK,data);
            finish();
        }
    };
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow simply closes the screen. Any other item is handed to the
        // superclass, and its result is returned.
        boolean rc = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                rc = super.onOptionsItemSelected(item);
                break;
        }
        return rc;
    }

    @Override
    public void finish() {
        super.finish();
        // Placed here so that every path that closes the screen gets the same fade animation,
        // including the result callbacks and the up arrow.
        overridePendingTransition(android.R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Outside folder mode no items are inflated. The method still returns true.
        if (isSelectFolder) {
            getMenuInflater().inflate(R.menu.search, menu);
            searchItem = menu.findItem(R.id.action_search);
            searchView = (SearchView) searchItem.getActionView();
            if (mContactList != null) {
                // The fragment's isEmpty is checked only when the menu is created. Search is
                // hidden if the folder list was empty at that moment.
                if (mContactList != null && mContactList.isEmpty) {
                    searchItem.setVisible(false);
                } else {
                    searchItem.setVisible(true);
                }

            }
            searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {

                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // Returning true consumes the submit, so nothing further happens beyond the
                    // live filtering.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String search) {
                    // Filtering happens on every keystroke. For example, typing "  docs " sends
                    // "docs" to the fragment's search. Returning false leaves SearchView's default
                    // handling in place.
                    String query = search.trim();
                    mContactList.search(query);
                    return false;
                }
            });
        }
        return true;
    }
}
