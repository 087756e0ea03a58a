/*
 * Browses a department tree as a sectioned list of the current department's child departments and
 * users, loaded from the server page by page, with drill-down, back navigation and a local text or
 * pinyin filter. Each level's state sits in a DataScene: mDataScene is the level shown,
 * mDepartSceneStack keeps the parent levels, and mDataSceneForSearch holds the filtered copy while
 * the search view is open. The adapter always reads the scene chosen by getShowDataScene.
 * requestPageData builds the URL from mDataScene, and its callbacks write the response into the
 * scene that sent the request, even if the user has since moved to another level.
 */
package com.synetix.joywok.contact;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.Department;
import com.synetix.joywok.data.JMStatus;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.helper.UIHelper;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.tools.PinYinConverter;
import com.synetix.joywok.util.Lg;
import com.synetix.joywok.view.SectionedRecyclerViewAdapter_jw;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentActivity2 extends BaseActionBarActivity {

    /**
     * Items requested per page; hasPageCount also uses it to turn the number of held items into a
     * page count.
     */
    private static final int PAGE_SIZE = 20;


    private RecyclerView mRecyclerView = null;
    private ProgressBar mProgressBar = null;
    private MenuItem mSearchMenuItem = null;
    private MenuItem mDetailMenuItem = null;

    /**
     * The level being browsed; doClickDepartment replaces it with a new scene, and doBack restores
     * the parent from the stack.
     */
    private DataScene mDataScene = new DataScene();

    /**
     * Filled from mDataScene when the search view attaches and rebuilt by doSearch on each text
     * change; it is never paged.
     */
    private DataScene mDataSceneForSearch = new DataScene(); //for searching

    /**
     * True while the search view is attached; it makes the adapter show mDataSceneForSearch and
     * turns off scroll paging.
     */
    private boolean isSearching = false;

    private JWDataHelper mJWDataHelper = null;

    /**
     * Parent scenes with the most recent on top; each keeps its loaded lists and page counters, so
     * going back needs no new request.
     */
    private Deque<DataScene> mDepartSceneStack = new ArrayDeque<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_department);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initViews();
        // The first request goes out with pageno 0 and an empty dept_id, because mDataScene starts
        // with no department.
        requestPageData();
    }


    @Override
    protected void onResume() {
        super.onResume();

        changeTitle();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up first leaves a child department and closes the activity only at the root
                // level.
                if (!doBack()) {
                    finish();
                }
                break;

            case R.id.action_detail:
                gotoDetail();
                break;

            default:
                // Unhandled items are passed on to the base class below.
                result = false;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_departdetail, menu);

        mSearchMenuItem = menu.findItem(R.id.action_search);
        mDetailMenuItem = menu.findItem(R.id.action_detail);

        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        // Filtering runs on every text change, so a submit needs no handling of its own and
        // returns false.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                doSearch(newText);
                return true;
            }
        });

        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // An empty query must show everything, so the search scene starts as a copy of all
                // loaded items.
                isSearching = true;
                mDataSceneForSearch.mDepartmentList.addAll(mDataScene.mDepartmentList);
                mDataSceneForSearch.mUserList.addAll(mDataScene.mUserList);
                mRecyclerAdapter.notifyDataSetChanged();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Closing the search drops the filtered copies and shows mDataScene again.
                isSearching = false;
                mDataSceneForSearch.mDepartmentList.clear();
                mDataSceneForSearch.mUserList.clear();
                mRecyclerAdapter.notifyDataSetChanged();
            }
        });

        return true;
    }


    @Override
    public void onBackPressed() {
        // Back behaves like Up: it pops a department level first and leaves the activity only at
        // the root.
        if (!doBack()) {
            super.onBackPressed();
        }
    }


    private void initViews() {
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The search scene is not paged, so reaching its end must not load another page.
                if (isSearching) {
                    return;
                }

                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) mRecyclerView.getLayoutManager();
                int lastShowPosition = layoutManager.findLastVisibleItemPosition();
                int count = mRecyclerView.getAdapter().getItemCount();
                // The last item is visible when scrolling changes state, so the next page is
                // requested; loadNextPage ignores calls while a request is outstanding.
                if (lastShowPosition == count - 1) {
                    loadNextPage();
                }
            }
        });
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    }


    private void doSearch(String newText) {
        // The result is rebuilt on each keystroke, and only from items already loaded into
        // mDataScene; the server is not queried.
        mDataSceneForSearch.mDepartmentList.clear();
        mDataSceneForSearch.mUserList.clear();

        if (TextUtils.isEmpty(newText)) {
            mDataSceneForSearch.mDepartmentList.addAll(mDataScene.mDepartmentList);
            mDataSceneForSearch.mUserList.addAll(mDataScene.mUserList);

        } else {
            // A Latin letter at the start of the query switches on pinyin matching, and only then
            // is the query lowercased.
            char firstSC = newText.toLowerCase().charAt(0);
            boolean sPY = (firstSC >= 'a' && firstSC <= 'z') ? true : false;
            String searStr = sPY ? newText.toLowerCase() : newText;

            PinYinConverter pinYinConverter = PinYinConverter.shareConverter(this);
            for (Department depart : mDataScene.mDepartmentList) {
                char firstTC = depart.name.toLowerCase().charAt(0);
                boolean tPY = (firstTC >= 'a' && firstTC <= 'z') ? true : false;

                // A Latin query against a name that does not start with a Latin letter is matched
                // against the name's full pinyin; any other pair compares lowercased text. For
                // example, "Sales" becomes "sales", and "Global Sales" starts with 'g', so it is
                // compared as "global sales" and matches.
                String tarStr =
                        (sPY && !tPY) ? (pinYinConverter.getFullPinyin(depart.name).toLowerCase())
                                : depart.name.toLowerCase();

                if (tarStr.contains(searStr)) {
                    mDataSceneForSearch.mDepartmentList.add(depart);
                }
            }

            for (JMUser user : mDataScene.mUserList) {
                char firstTC = user.name.toLowerCase().charAt(0);
                boolean tPY = (firstTC >= 'a' && firstTC <= 'z') ? true : false;
                String tarStr =
                        (sPY && !tPY) ? (pinYinConverter.getFullPinyin(user.name).toLowerCase())
                                : user.name.toLowerCase();

                if (tarStr.contains(searStr)) {
                    mDataSceneForSearch.mUserList.add(user);
                }
            }
        }

        // One refresh after both lists are rebuilt.
        mRecyclerAdapter.notifyDataSetChanged();
    }


    private void gotoDetail() {
        Intent intent = new Intent(this, DepartDetailActivity.class);
        // At the root, or when the gid is empty, no department_id extra is added.
        if (mDataScene.mDepartment != null && !TextUtils.isEmpty(mDataScene.mDepartment.gid)) {
            intent.putExtra("department_id", mDataScene.mDepartment.gid);
        }
        startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    private void changeTitle() {
        if (mDataScene.mDepartment != null) {
            setTitle(mDataScene.mDepartment.name);
        } else {
            setTitle(R.string.contact_department);
        }
    }

    private void requestPageData() {
        mJWDataHelper = JWDataHelper.shareDataHelper();
        // Captured now because mDataScene may change before the response arrives.
        final DataScene requestScene = mDataScene;

        HttpUtil.HttpUtilListener listener = new HttpUtil.HttpUtilListener() {
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                mProgressBar.setVisibility(View.GONE);
                // The response belongs to the scene that made the request, which may no longer
                // be the one showing.
                DataScene shownScene = mDataScene;
                // parseHttpData writes to mDataScene, so the requesting scene is swapped in for
                // the call and the shown scene is put back afterwards.
                mDataScene = requestScene;
                parseHttpData(data);
                mDataScene = shownScene;
            }

            @Override
            public void onFail() {
                mProgressBar.setVisibility(View.GONE);
                // The page number is reset to the last page actually held, so loadNextPage
                // requests the failed page again.
                DataScene shownScene = mDataScene;
                mDataScene = requestScene;
                // For example, with 20 items held, a failed request for page 1 resets mCurrentPage
                // to 0, and the next scroll to the end asks for page 1 again.
                mDataScene.mCurrentPage = hasPageCount() - 1;
                mDataScene = shownScene;
                Lg.w("load department data failed!");
            }
        };

        // Shown for every request and hidden in both callbacks.
        mProgressBar.setVisibility(View.VISIBLE);

        String url = "/api2/groups/deptusers?";
        url = mJWDataHelper.urlAppendingParam(url, "pagesize", String.valueOf(PAGE_SIZE));
        url = mJWDataHelper.urlAppendingParam(url, "pageno",
                String.valueOf(mDataScene.mCurrentPage));
        // The root level sends an empty dept_id.
        url = mJWDataHelper.urlAppendingParam(url, "dept_id",
                mDataScene.mDepartment != null ? mDataScene.mDepartment.gid : "");

        mJWDataHelper.getJWDataWithoutCache(url, listener);
    }

    private void parseHttpData(Hashtable<String, Object> data) {
        // The response carries JSON text under "JMDepts" and a status object under "JMStatus";
        // without JMDepts nothing changes.
        String JMDepts = (String) data.get("JMDepts");
        if (JMDepts != null) {
            try {
                JSONObject deptObj = new JSONObject(JMDepts);
                Gson gson = new Gson();
                boolean needRefresh = false;

                // optJSONArray returns null when the key is missing or is not an array, so either
                // list may be absent on its own.
                JSONArray deptsArr = deptObj.optJSONArray("depts");
                if (deptsArr != null) {
                    Type deptListType = new TypeToken<List<Department>>() {
                    }.getType();
                    List<Department> depts = gson.fromJson(deptsArr.toString(), deptListType);
                    if (depts != null) {
                        // Each page is appended to what is already held; nothing is deduplicated.
                        mDataScene.mDepartmentList.addAll(depts);
                        needRefresh = true;
                    }
                }

                JSONArray usersArr = deptObj.optJSONArray("users");
                if (usersArr != null) {
                    Type userListType = new TypeToken<List<JMUser>>() {
                    }.getType();
                    List<JMUser> users = gson.fromJson(usersArr.toString(), userListType);
                    if (users != null) {
                        mDataScene.mUserList.addAll(users);
                        needRefresh = true;
                    }
                }

                // The total and the list are refreshed only when at least one list arrived.
                if (needRefresh) {
                    JMStatus jmStatus = (JMStatus) data.get("JMStatus");
                    if (jmStatus != null) {
                        // The total is never below the held count. For example, a server total of
                        // 50 with 53 held gives 53, which stops loadNextPage because 53 is not
                        // greater than 53.
                        mDataScene.mTotalNum =
                                Math.max(jmStatus.total_num,
                                        mDataScene.mDepartmentList.size() + mDataScene.mUserList
                                                .size());
                    }


                    // The adapter reads the shown scene, so for a response that went to a hidden
                    // scene this only redraws the current one.
                    mRecyclerAdapter.notifyDataSetChanged();
                }

            } catch (JSONException e) {
                // A JMDepts string that is not a JSON object leaves the scene unchanged.
                e.printStackTrace();
            }
        }
    }

    private void loadNextPage() {
        int hasTotal = mDataScene.mDepartmentList.size() + mDataScene.mUserList.size();
        // Paging goes on while the total is unknown (0) or above the held count, e.g. total 45
        // with 40 held.
        if (mDataScene.mTotalNum == 0 || mDataScene.mTotalNum > hasTotal) {
            // This blocks duplicate requests. After page 0 brings 20 items, hasPageCount is 1 and
            // mCurrentPage is 0, so the page is raised to 1 and requested; until page 1 arrives,
            // mCurrentPage 1 equals hasPageCount 1 and further calls return.
            if (mDataScene.mCurrentPage == hasPageCount())
                return;

            mDataScene.mCurrentPage++;
            requestPageData();
        }
    }

    private int hasPageCount() {
        int hasTotal = mDataScene.mDepartmentList.size() + mDataScene.mUserList.size();
        // Ceiling division: for example, 45 held items give 2 full pages plus a remainder, so 3.
        int hasPage = hasTotal / PAGE_SIZE;
        if ((hasTotal % PAGE_SIZE) > 0) {
            hasPage++;
        }

        return hasPage;
    }


    /**
     * Returns false at the root so the caller can close the activity. Otherwise the parent scene
     * is restored, and the title and list update once the fade-out ends.
     */
    private boolean doBack() {
        boolean handled = false;

        if (!mDepartSceneStack.isEmpty()) {
            handled = true;

            // The parent scene keeps its loaded lists and page counters, so nothing is requested
            // again.
            mDataScene = mDepartSceneStack.pop();

            UIHelper.animationFadeOut(this, mRecyclerView, new Runnable() {
                @Override
                public void run() {
                    changeTitle();
                    mRecyclerAdapter.notifyDataSetChanged();

                    UIHelper.animationFadeIn(DepartmentActivity2.this, mRecyclerView, null);
                }
            });
        }

        return handled;
    }


    private void doClickUser(JMUser user) {
        Intent intent = new Intent(this, PersonHomeActivity.class);
        intent.putExtra(PersonHomeActivity.UID, user.id);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
    }

    private boolean doLongClickUser(JMUser user) {
        return ContactOperation.doLongClickUser(this, user);
    }

    private void doClickDepartment(Department depart) {
        // Search mode is ended and the search action view collapsed before navigating, so the new
        // level is not shown through the search scene.
        if (isSearching) {
            isSearching = false;
            MenuItemCompat.collapseActionView(mSearchMenuItem);
        }

        // The current scene is kept with its data so doBack can restore it.
        mDepartSceneStack.push(mDataScene);

        mDataScene = new DataScene();
        mDataScene.mDepartment = depart;

        Runnable animEndTask = new Runnable() {
            @Override
            public void run() {
                // The list, title and first request for the new department all wait until the
                // fade-out ends, so the old items fade out before the empty scene is shown.
                mRecyclerAdapter.notifyDataSetChanged();
                changeTitle();
                requestPageData();

                UIHelper.animationFadeIn(DepartmentActivity2.this, mRecyclerView, null);
            }
        };
        UIHelper.animationFadeOut(this, mRecyclerView, animEndTask);
    }

    /**
     * Every adapter method reads through here, so search mode switches the whole list at once.
     */
    private DataScene getShowDataScene() {
        return isSearching ? mDataSceneForSearch : mDataScene;
    }


    /**
     * Builds up to two sections: child departments first, then users. Empty lists get no section,
     * and headers appear only when both lists have items.
     */
    private RecyclerView.Adapter mRecyclerAdapter = new SectionedRecyclerViewAdapter_jw<HeaderViewHolder, ItemViewHolder, RecyclerView.ViewHolder>() {
        @Override
        protected int getSectionCount() {
            int count = 0;
            DataScene dataScene = getShowDataScene();

            if (dataScene.mDepartmentList.size() > 0) {
                count++;
            }
            if (dataScene.mUserList.size() > 0) {
                count++;
            }

            return count;
        }

        @Override
        protected int getItemCountForSection(int section) {
            DataScene dataScene = getShowDataScene();

            // Section 0 holds departments unless there are none, in which case it holds users. For
            // example, 0 departments and 5 users give one section of 5 users.
            return section == 0 ? (dataScene.mDepartmentList.isEmpty() ? dataScene.mUserList
                    .size() : dataScene.mDepartmentList.size()) : dataScene.mUserList.size();
        }

        @Override
        protected boolean hasHeaderInSection(int section) {
            DataScene dataScene = getShowDataScene();

            // Headers appear on both sections or on neither; a single list shows no header.
            return dataScene.mDepartmentList.size() > 0 && dataScene.mUserList.size() > 0;
        }

        @Override
        protected boolean hasFooterInSection(int section) {
            return false;
        }

        @Override
        protected HeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
            View header = View.inflate(DepartmentActivity2.this, R.layout.file_section, null);
            return new HeaderViewHolder(header);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view =
                    View.inflate(DepartmentActivity2.this, R.layout.item_recyc_department, null);
            ItemViewHolder holder = new ItemViewHolder(view);

            return holder;
        }

        @Override
        protected void onBindSectionHeaderViewHolder(HeaderViewHolder holder, int section) {
            // Headers exist only when both lists have items, so section 0 here is always the
            // departments.
            if (section == 0) {
                holder.textView.setText(R.string.depart_child_units);
            } else {
                holder.textView.setText(R.string.depart_users);
            }
        }

        @Override
        protected void onBindSectionFooterViewHolder(RecyclerView.ViewHolder holder, int section) {

        }

        @Override
        protected void onBindItemViewHolder(ItemViewHolder holder, int section, int position) {

            // Uses the same choice as getItemCountForSection, so a position always indexes the
            // list that was counted for its section.
            if (section == 0) {
                DataScene dataScene = getShowDataScene();
                if (dataScene.mDepartmentList.isEmpty()) {
                    bindUserItem(holder, position);
                } else {
                    bindDepartmentItem(holder, position);
                }

            } else {
                bindUserItem(holder, position);
            }
        }

        private void bindUserItem(ItemViewHolder holder, int position) {
            DataScene dataScene = getShowDataScene();

            JMUser user = dataScene.mUserList.get(position);
            // Users take their image from the avatar's avatar_l value; a null value falls back to
            // the default image in bindItemView.
            String img = user.avatar.avatar_l;
            String name = user.name;
            String desc = user.desc;

            MyItemListener itemListener = new MyItemListener(user);
            // Only users get a long-click action; holders are reused, so department rows clear it
            // explicitly.
            holder.itemView.setOnLongClickListener(itemListener);

            bindItemView(holder, img, name, desc, itemListener);
        }

        private void bindDepartmentItem(ItemViewHolder holder, int position) {
            DataScene dataScene = getShowDataScene();

            Department department = dataScene.mDepartmentList.get(position);
            String img = department.logo;
            String name = department.name;
            String desc = department.description;

            // A fresh listener for each bind ties the click to the item now in this reused holder.
            MyItemListener itemListener = new MyItemListener(department);
            holder.itemView.setOnLongClickListener(null); //do not set long listener

            bindItemView(holder, img, name, desc, itemListener);
        }

        private void bindItemView(ItemViewHolder holder, String img, String name, String desc, MyItemListener itemListener) {
            // The image is requested only when an address is present; a null address shows the
            // default image.
            if (img != null) {
                mJWDataHelper.setImageToView(2,
                        img,
                        holder.imageView,
                        R.drawable.default_avatar,
                        mJWDataHelper.getLayoutSize(holder.imageView));
            } else {
                holder.imageView.setImageResource(R.drawable.default_avatar);
            }

            holder.textView.setText(name);

            if (TextUtils.isEmpty(desc)) {
                holder.textView2.setVisibility(View.GONE);
            } else {
                holder.textView2.setVisibility(View.VISIBLE);
                holder.textView2.setText(desc);
            }

            // Set on every bind so a reused holder never keeps the previous item's click target.
            holder.itemView.setOnClickListener(itemListener);
        }
    };

    /**
     * Paging state for one department level. mCurrentPage is the last pageno requested, starting
     * at 0; mTotalNum is the item total, 0 while unknown; mDepartment is null at the root.
     */
    class DataScene {
        int mCurrentPage = 0;
        int mTotalNum = 0;
        Department mDepartment = null;
        List<Department> mDepartmentList = new ArrayList<>();

        List<JMUser> mUserList = new ArrayList<>();
    }

    /**
     * Holds the section title view.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textView = null;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            textView = (TextView) itemView.findViewById(R.id.section_text);
        }
    }

    /**
     * Holds the icon, name and description views of one row; bindItemView hides the description
     * view when the text is empty.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView = null;
        TextView textView = null;
        TextView textView2 = null;

        public ItemViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            textView = (TextView) itemView.findViewById(R.id.textView);
            textView2 = (TextView) itemView.findViewById(R.id.textView2);
        }
    }

    /**
     * Tied to one department or one user, chosen by the constructor used. A click opens the
     * department level or the user's page; a long click acts only for users.
     */
    class MyItemListener implements View.OnClickListener, View.OnLongClickListener {
        Department mDepart = null;
        JMUser mUser = null;

        MyItemListener(Department depart) {
            mDepart = depart; //If item is a department. Else user is null.
            if (mUser != null) {
                throw new IllegalStateException(
                        "mDepart and mUser can't have a object at the same time.");
            }
        }

        MyItemListener(JMUser user) {
            mUser = user; //If item is a user. Else department is null.
            if (mDepart != null) {
                throw new IllegalStateException(
                        "mDepart and mUser can't have a object at the same time.");
            }
        }

        @Override
        public void onClick(View v) {
            if (mDepart != null) {
                doClickDepartment(mDepart);

            } else {
                doClickUser(mUser);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false for departments, so the long click is not consumed.
            boolean handled = false;

            if (mUser != null) { //long click user.
                handled = true;
                doLongClickUser(mUser);
            }

            return handled;
        }
    }
}
