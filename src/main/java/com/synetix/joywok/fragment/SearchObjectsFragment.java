/*
 * Lists the server's matches for a search query, grouped by kind, and opens the entry the user
 * taps. search() always stores the query; once the view exists it bumps a request counter and then
 * either clears the list for a blank query or fetches the searchobjs endpoint without the response
 * cache. The callbacks drop any answer whose counter copy is stale or that arrives after the view
 * is gone. setObjects() rebuilds mObjects as users, then groups, then departments. ObjectAdapter
 * reads that same list and draws a kind heading wherever the kind changes from the row before. A
 * query given before onCreateView is run there.
 */
package com.synetix.joywok.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synetix.joywok.GroupDetailActivity3;
import com.synetix.joywok.PersonHomeActivity;
import com.synetix.joywok.R;
import com.synetix.joywok.contact.DepartDetailActivity;
import com.synetix.joywok.data.JMUser;
import com.synetix.joywok.http.HttpUtil;
import com.synetix.joywok.http.JWDataHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The "objects" tab of SearchActivity: asks the server for the people, groups and departments
 * whose name matches the query and lists them by kind. A tap opens the person's page, the group
 * or the department.
 */
public class SearchObjectsFragment extends Fragment {

    /**
     * The process-wide helper. Both the query and the avatar pictures go through it.
     */
    private JWDataHelper helper = JWDataHelper.shareDataHelper();

    private View mRootView;
    private ListView mListView;
    private View mEmptyView;
    private View mProgress;

    /**
     * Rows in display order: users first, then groups, then departments.
     */
    private List<JMUser> mObjects = new ArrayList<JMUser>();

    /**
     * The last query; a query given before the view exists is run once the view is built.
     */
    private String mSearch;
    /**
     * Bumped on each search() that reaches a live view. Every request keeps a copy, and its answer
     * is applied only while the copy still matches. With "a" then "ab", a late answer to "a" (copy
     * 1, counter 2) is dropped.
     */
    private int mRequestNumber = 0;

    public static SearchObjectsFragment newInstance() {
        SearchObjectsFragment fragment = new SearchObjectsFragment();
        return fragment;
    }

    /**
     * Builds the list and its adapter over mObjects, then replays any stored query, so the
     * activity may call search() before this runs.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_search_objects, container, false);
        mListView = (ListView) mRootView.findViewById(R.id.people_search_objects_list);
        mEmptyView = mRootView.findViewById(R.id.people_search_objects_empty);
        mProgress = mRootView.findViewById(R.id.people_search_objects_progress);
        mAdapter = new ObjectAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores a position outside mObjects, such as a tap that lands after the list was
                // cleared.
                if (position >= 0 && position < mObjects.size()) {
                    openObject(mObjects.get(position));
                }
            }
        });
        if (mSearch != null) {
            search(mSearch);
        }
        return mRootView;
    }

    /**
     * Clearing mRootView is the signal that search() and both callbacks test. A query made while
     * the view is gone is only stored, and an answer arriving then is dropped. mSearch survives,
     * so the next onCreateView runs the last query again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mRootView = null;
    }

    /**
     * Runs the query on the server; an empty query clears the list.
     */
    public void search(String search) {
        mSearch = search;
        if (mRootView == null) {
            return;
        }
        // Bumped before the blank check too, so an answer still pending for the previous query is
        // ignored once the box is emptied.
        mRequestNumber++;
        // A null, empty or all-space query shows neither the progress nor the empty message, only
        // a blank list.
        if (search == null || search.trim().equals("")) {
            mObjects.clear();
            mAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.GONE);
            mProgress.setVisibility(View.GONE);
            return;
        }
        String s = "";
        try {
            // If encoding throws, s stays empty and the request goes out with an empty s.
            s = URLEncoder.encode(search.trim(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A relative path. getJWDataWithoutCache adds the host, the current domain_id and the
        // access token, and asks for no caching, so every query reaches the server.
        String url = helper.urlAppendingParam("/api2/users/searchobjs?", "s", s);
        mProgress.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);

        // Only the answer to the latest query is shown.
        final int copyNumber = mRequestNumber;
        helper.getJWDataWithoutCache(url, new HttpUtil.HttpUtilListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccessJson(Hashtable<String, Object> data) {
                super.onSuccessJson(data);
                if (copyNumber != mRequestNumber || mRootView == null) {
                    return;
                }
                mProgress.setVisibility(View.GONE);
                // A missing "JMUsers" entry gives null, which setObjects shows as no matches.
                setObjects((List<JMUser>) data.get("JMUsers"));
            }

            @Override
            public void onFail() {
                super.onFail();
                if (copyNumber != mRequestNumber || mRootView == null) {
                    return;
                }
                mProgress.setVisibility(View.GONE);
                // A failed request looks the same as a query with no matches: the empty view.
                setObjects(null);
            }
        });
    }

    /**
     * Keeps users, groups and departments in that order, each kind in the server's order, and
     * drops objects of any other type. For [group A, user B, dept C, user D] the list becomes [B,
     * D, A, C].
     */
    private void setObjects(List<JMUser> objects) {
        mObjects.clear();
        if (objects != null) {
            int[] order = {JMUser.JMObjectTypeUser, JMUser.JMObjectTypeGroup, JMUser.JMObjectTypeDept};
            for (int type : order) {
                for (JMUser o : objects) {
                    if (o.getType_enum() == type) {
                        mObjects.add(o);
                    }
                }
            }
        }
        // The empty message shows only after an answer or failure left nothing to list, never for
        // a blank query.
        mEmptyView.setVisibility(mObjects.size() == 0 ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * An object of any other type opens nothing.
     */
    private void openObject(JMUser object) {
        Intent intent = null;
        int type = object.getType_enum();
        if (type == JMUser.JMObjectTypeUser) {
            intent = new Intent(getActivity(), PersonHomeActivity.class);
            intent.putExtra(PersonHomeActivity.UID, object.id);
        } else if (type == JMUser.JMObjectTypeGroup) {
            intent = new Intent(getActivity(), GroupDetailActivity3.class);
            intent.putExtra("app_id", object.id);
        } else if (type == JMUser.JMObjectTypeDept) {
            intent = new Intent(getActivity(), DepartDetailActivity.class);
            intent.putExtra(DepartDetailActivity.INTENT_EXTRA_DEPART_ID, object.id);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Only users reach the last return, since setObjects keeps just the three kinds.
     */
    private int sectionTitle(int type) {
        if (type == JMUser.JMObjectTypeGroup) {
            return R.string.app_group;
        } else if (type == JMUser.JMObjectTypeDept) {
            return R.string.contact_department;
        }
        return R.string.contacts;
    }

    private ArrayAdapter<JMUser> mAdapter;

    /** The rows of mObjects; an ArrayAdapter over the list itself, so it counts and hands out its items. */
    private class ObjectAdapter extends ArrayAdapter<JMUser> {
        ObjectAdapter() {
            // Layout id 0, because getView inflates its own rows. Handing mObjects to the
            // ArrayAdapter lets setObjects change the list in place, so notifyDataSetChanged alone
            // refreshes it.
            super(getActivity(), 0, mObjects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.contact_item_search, null);
                holder = new ViewHolder();
                holder.section = (TextView) convertView.findViewById(R.id.textViewSection);
                holder.avatar = (ImageView) convertView.findViewById(R.id.imageViewAvatar);
                holder.name = (TextView) convertView.findViewById(R.id.textViewName);
                holder.detail = (TextView) convertView.findViewById(R.id.textViewDetail);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JMUser object = mObjects.get(position);
            int type = object.getType_enum();
            // A kind's title shows above its first row.
            if (position == 0 || mObjects.get(position - 1).getType_enum() != type) {
                // Visibility is set in both branches because a recycled row may still show the
                // heading of the row it drew before.
                holder.section.setVisibility(View.VISIBLE);
                holder.section.setText(sectionTitle(type));
            } else {
                holder.section.setVisibility(View.GONE);
            }
            holder.name.setText(object.name);
            String detail = object.title;
            // A user shows the title plus the first department: "Engineer" and "Sales" give
            // "Engineer, Sales", while an empty or null title gives just "Sales". A user with no
            // departments keeps the title alone. Groups and departments show desc instead.
            if (type == JMUser.JMObjectTypeUser && object.depts != null && object.depts.length > 0) {
                detail = (detail == null || detail.equals("")) ? object.depts[0].name : detail + ", " + object.depts[0].name;
            } else if (type != JMUser.JMObjectTypeUser) {
                detail = object.desc;
            }
            holder.detail.setText(detail);
            // Hidden when empty, so a name-only row has no blank second line.
            holder.detail.setVisibility(detail == null || detail.equals("") ? View.GONE : View.VISIBLE);

            // Objects with an avatar record use its avatar_l; the rest fall back to logo.
            String avatar = object.avatar != null ? object.avatar.avatar_l : object.logo;
            // Groups get the group placeholder; users and departments get the person placeholder.
            int defaultImage = type == JMUser.JMObjectTypeGroup ? R.drawable.group_default_avatar : R.drawable.default_avatar;
            helper.setImageToView(2, avatar, holder.avatar, defaultImage, helper.getLayoutSize(holder.avatar));
            return convertView;
        }
    }

    static class ViewHolder {
        TextView section;
        ImageView avatar;
        TextView name;
        TextView detail;
    }
}
