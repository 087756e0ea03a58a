/*
 * Lets the user search the message history of one chat and return to a chosen message. onCreate
 * reads the chat's JID from the "BareJID" extra and starts LoadCursorTask, which fetches that
 * chat's messages off the main thread into mList. Each text change in the toolbar SearchView runs
 * search, which refills searchList from mList and refreshes the adapter that renders searchList.
 * Tapping a row finishes with RESULT_OK and that message's index in mList as the "position" extra;
 * pressing Up or collapsing the search view finishes without a result.
 */
package com.synetix.joywok;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.yochat.JWChatTool;

import java.util.ArrayList;

public class SearchChatMessage extends BaseActionBarActivity {

    private ListView mListView;
    /**
     * Bare JID of the chat being searched; getView uses it to decide whether incoming senders are
     * resolved per message (group chat) or taken from the single contact record.
     */
    private String mCurrentJID;
    private PinYinConverter converter = PinYinConverter.shareConverter(this);
    private JWDBHelper dbHelper = JWDBHelper.shareDBHelper();
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    private TextView mTextTitle;
    private TextView textview;
    /**
     * Full message list of the chat; it is empty until LoadCursorTask finishes, so queries typed
     * before then match nothing, and finishing the load does not rerun the current query.
     */
    private ArrayList<ContentValues> mList = new ArrayList();
    /**
     * Current matches, kept in mList order and holding the same objects as mList; both the adapter
     * and the click listener index into it.
     */
    private ArrayList<ContentValues> searchList = new ArrayList();
    private SearchView searchView;

    AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }
            // The row position counts within searchList, but the caller needs the position in the
            // full list; indexOf finds the same ContentValues object, so the 2nd match that is the
            // 40th loaded message yields 39.
            ContentValues cv = searchList.get(position);
            int index = mList.indexOf(cv);
            Intent data = new Intent();
            data.putExtra("position", index);
            setResult(RESULT_OK, data);
            finish();

        }
    };

    BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return searchList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read searchList directly in getView and in the click listener, so no item or id
            // is exposed here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        class ViewHolder {
            TextView textName;
            TextView textMessage;
            TextView textTimestamp;
            TextView textBadge;
            ImageView icon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.chat_contact_item, null);
                holder.textName = (TextView) convertView.findViewById(R.id.textViewName);
                holder.textMessage = (TextView) convertView.findViewById(R.id.textViewMessage);
                holder.textBadge = (TextView) convertView.findViewById(R.id.textViewBadge);
                holder.textTimestamp = (TextView) convertView.findViewById(R.id.textViewTime);
                holder.icon = (ImageView) convertView.findViewById(R.id.imageViewAvatar);

                // Search results carry no unread count, so the badge is hidden once when the row
                // is built and stays hidden when the row is recycled.
                holder.textBadge.setVisibility(View.GONE);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            ContentValues c = searchList.get(position);

            // MessageBody
            String msg = c.getAsString("MessageBody");
            holder.textMessage.setText(msg);
            // Timestamp
            long timestamp = c.getAsLong("Timestamp");
            // A non-positive timestamp clears the text so a recycled row does not keep a previous
            // message's time.
            if (timestamp > 0) {
                holder.textTimestamp.setText(JWChatTool.formatDateTime(timestamp));
            } else {
                holder.textTimestamp.setText("");
            }
            // 依据消息记录以及当前联系人， 获得相应的聊天用户名称或昵称
            String name = "";//ContactName
            // Both stay empty when a group sender cannot be resolved, and setImageToView then
            // receives an empty link together with the default avatar resource.
            String avatarLink = "";

            int isOutgoing = c.getAsInteger("IsOutgoing");
            if (isOutgoing == 1) {  //isOutgoing 为 1的时候，说明发送消息是自己的
                JMUser user = JWDataHelper.shareDataHelper().getUser();
                name = user.name;
                if (user.avatar != null) {
                    avatarLink = user.avatar.avatar_l;
                }
            } else {
                // In a group chat each incoming message can come from a different member, so the
                // sender is resolved from the message's own MessageFromJID; in a one-to-one chat
                // every incoming message comes from the contact stored for mCurrentJID.
                if (JWChatTool.isGroupChatJID(mCurrentJID)) {
                    String fromJID = c.getAsString("MessageFromJID");
                    JMUser user = JWChatTool.getChatUserFromJidUser(fromJID);
                    if (user != null) {
                        name = user.name;
                        if (user.avatar != null) {
                            avatarLink = user.avatar.avatar_l;
                        }
                    }
                } else {
                    ContentValues mContact = JWDBHelper.shareDBHelper().getContact(mCurrentJID);
                    name = mContact.getAsString("ContactName");
                    avatarLink = mContact.getAsString("ContactAvatar");
                }
            }

            helper.setImageToView(2, avatarLink, holder.icon, R.drawable.default_avatar, helper.getLayoutSize(holder.icon));
            holder.textName.setText(name);
            return convertView;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_message_search);
        Toolbar mActionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mActionBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        mCurrentJID = getIntent().getStringExtra("BareJID");
        mListView = (ListView) findViewById(R.id.list);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(listener);
        textview = (TextView) findViewById(R.id.textview);
        mTextTitle = (TextView) findViewById(R.id.text_title);

        loadData();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            // The Up arrow closes the search without setting a result, so the caller sees no
            // position.
            case android.R.id.home:
                ret = true;
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.search, menu);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Expand the search view
        MenuItemCompat.expandActionView(menu.findItem(R.id.action_search));

        // Collapsing the expanded search view detaches it from the window, and that closes the
        // whole screen because the search field is its only input.
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                finish();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only shows a toast; results already follow every keystroke through
                // onQueryTextChange.
                Toast.makeText(getApplicationContext(), "Submit", Toast.LENGTH_SHORT).show();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String search) {
                // Trimming means a query of only spaces becomes empty and shows the idle view
                // instead of matching every message that contains spaces.
                search(search.trim());
                return false;
            }
        });

        return true;

    }

    public void loadData() {
        // AsyncTask is declared with String parameters, so the date bound is passed as text and
        // parsed back to a long in doInBackground.
        String[] params = {mCurrentJID, String.valueOf(Long.MAX_VALUE)};
        new LoadCursorTask().execute(params);
    }


    private class LoadCursorTask extends AsyncTask<String, Void, ArrayList<ContentValues>> {

        @Override
        protected ArrayList<ContentValues> doInBackground(String... params) {
            long sinceDate = Long.parseLong(params[1]);
            String jid = params[0];

            ArrayList<ContentValues> ret = dbHelper.getMessages(jid, sinceDate, Integer.MAX_VALUE);
            return ret;
        }

        @Override
        protected void onPostExecute(ArrayList<ContentValues> result) {
            // onPostExecute runs on the main thread, as do the query callbacks that call search,
            // so replacing mList here cannot interleave with a search pass.
            mList = result;
        }

    }

    public void search(String s) {
        searchList.clear();
        // An empty query leaves searchList empty, hides the result title and shows the idle text
        // view instead.
        if (!s.equals("")) {
            for (int i = 0; i < mList.size(); i++) {
                ContentValues c = mList.get(i);
                String msg = c.getAsString("MessageBody");
                if (msg == null) {
                    continue;
                }
                // A message matches if its raw text contains the query, or if
                // converter.getFullPinyin of its lowercased text contains it; the query itself is
                // not lowercased, so "Hi" matches "Hi there" only through the raw check.
                if (msg.contains(s) || converter.getFullPinyin(msg.toLowerCase()).contains(s)) {
                    searchList.add(c);
                }
            }
            mTextTitle.setVisibility(View.VISIBLE);
            textview.setVisibility(View.GONE);
            String str = getResources().getString(R.string.chat_search_result);
            // The format string receives the match count as text and then the query, so 3 matches
            // for "hi" fill it with "3" and "hi".
            str = String.format(str, searchList.size() + "", s);
            mTextTitle.setText(str);
        } else {
            mTextTitle.setVisibility(View.GONE);
            textview.setVisibility(View.VISIBLE);
        }
        // This runs in both branches, so clearing searchList for an empty query also empties the
        // list on screen.
        adapter.notifyDataSetChanged();
    }
}
