/*
 * Shows a three-column grid of attachment thumbnails grouped under date section headers, inside a
 * PhotoBrowserActivity. onCreateView connects the grid to mGridAdapter, which reads two lists kept
 * in step: mImageSections holds one header string per group, and mImageDatas holds the attachments
 * for the group at the same index. Tapping a thumbnail sends the attachment stored in the cell's
 * tag to the activity's switchFragment, and the back image calls the activity's back. onResume
 * checks the activity's isShareWeiChat flag and clears it, so the activity returns to its oldAtt
 * attachment only once.
 */
package com.synetix.joywok.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.thirdpart.ExpandableGridView;

import java.util.ArrayList;

public class PhotoBrowserList extends Fragment {
    private Toolbar mToolbar;
    private ImageView mImgBack;
    ExpandableGridView mImageGrid;
    Spinner mSpinnerBucket;
    /**
     * Section header strings. getGroupCount takes the group count from this list, so index i here
     * must match index i in mImageDatas.
     */
    ArrayList<String> mImageSections;
    /**
     * Attachments for each section. A null entry counts as zero children in getChildrenCount, so
     * no child of it is ever requested.
     */
    ArrayList<ArrayList<JMAttachment>> mImageDatas;
    View rootView;
    private PhotoBrowserActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.photo_browser_list,
                container, false);
        // The host must be a PhotoBrowserActivity; the title, the back button and onResume all
        // read or call this reference.
        activity = (PhotoBrowserActivity) getActivity();
        mImageGrid = (ExpandableGridView) rootView.findViewById(R.id.gridView);
        mImageGrid.setNumColumns(3);
        mImageGrid.setSquareMode(true);
        // Returning true consumes header clicks, so tapping a header cannot collapse its group.
        // Together with the expand call in getGroupView, every group stays open.
        mImageGrid.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }

        });
        TextView tv = (TextView) rootView.findViewById(R.id.textViewTitle);
        // The title is replaced only when the activity supplies a non-empty one; otherwise the
        // layout's own text is kept.
        if (activity.title != null && !activity.title.equals("")) {
            tv.setText(activity.title);
        }

        this.mToolbar = (Toolbar) rootView.findViewById(R.id.toolbar_actionbar);
        // Brings the toolbar to the front of its parent so it is drawn above the grid.
        this.mToolbar.bringToFront();
        mImageGrid.setAdapter(mGridAdapter);
        mImageGrid.setFastScrollEnabled(true);
        mImageGrid.setScrollingCacheEnabled(true);
        this.mImgBack = (ImageView) rootView.findViewById(R.id.img_back);
        setOnClickListener();
        return rootView;
    }

    /**
     * 适配器
     */
    BaseExpandableListAdapter mGridAdapter = new BaseExpandableListAdapter() {

        @Override
        public int getGroupCount() {
            return mImageSections.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            ArrayList<JMAttachment> images = mImageDatas.get(groupPosition);
            return images != null ? images.size() : 0;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mImageSections.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            JMAttachment images = mImageDatas.get(groupPosition).get(childPosition);
            return images;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        // The id is the attachment's id string parsed as a long, or 0 when the list or the
        // attachment is null. Because hasStableIds returns true, the list treats these ids as
        // identifying items across data changes.
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            ArrayList<JMAttachment> images = mImageDatas.get(groupPosition);
            if (images != null) {
                JMAttachment image = (JMAttachment) images.get(childPosition);
                if (image != null) {
                    return Long.parseLong(image.id);
                }
            }
            return 0L;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Any group drawn while collapsed is expanded here, so all thumbnails show without
            // user action.
            if (!isExpanded) {
                mImageGrid.expandGroup(groupPosition);
            }
            if (convertView == null) {
                convertView = View
                        .inflate(getActivity(), R.layout.item_time_photo_browser, null);
            }
            String str = mImageSections.get(groupPosition);
            // Turns a "a-b-c" section key into a readable label. The first dash becomes the year
            // string, the second becomes the month string, and the day string is appended, giving
            // a+year+b+month+c+day.
            String newStr = str.replaceFirst("-", getResources().getString(R.string.year)).replaceFirst("-", getResources().getString(R.string.month));
            newStr += getResources().getString(R.string.day);
            ((TextView) convertView).setText(newStr);
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View
                        .inflate(getActivity(), R.layout.photo_browser_item, null);
                // The listener is attached only once, when the view is inflated. It reads the
                // view's tag at click time, which is why the tag is reset on every bind.
                convertView.setOnClickListener(clickListener);
            }
            // 复用的视图也要更新为当前项
            convertView.setTag(getChild(groupPosition, childPosition));
            ImageView iv = (ImageView) convertView.findViewById(R.id.imageViewImage);
            JMAttachment file = mImageDatas.get(groupPosition).get(childPosition);
            JWDataHelper dataHelper = JWDataHelper.shareDataHelper();
            // This file type shows the missing-file drawable. Otherwise the icon is loaded when
            // there is no preview, and the preview URL is used when there is one.
            if (file.getFile_type_enum() == 42) {
                iv.setImageResource(R.drawable.sns_missing_file);
            } else if (file.preview == null) {
                dataHelper.setImageToView(2, file.icon, iv, 0);
            } else {
                String path = file.preview.url;
                if (path.indexOf("file://") == 0) {
                    Bitmap bitmap = BitmapFactory.decodeFile(path.substring("file://".length()));
                    iv.setImageBitmap(bitmap);
                } else {
                    dataHelper.setImageToView(file.preview.url, iv);
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable; taps are handled by the view-level clickListener
            // instead.
            return false;
        }
    };


    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the attachment bound in getChildView, so recycled cells open the item
            // they currently show.
            JMAttachment item = (JMAttachment) v.getTag();
            PhotoBrowserActivity activity = (PhotoBrowserActivity) getActivity();
            activity.switchFragment(item);
        }
    };

    public void setPosition(int index) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the activity raised the share flag, this returns to its remembered attachment and
        // marks that back must be pressed again. Clearing the flag keeps the switch from repeating
        // on later resumes.
        if (activity.isShareWeiChat) {
            activity.switchFragment(activity.oldAtt);
            activity.mBackAgain = true;
            activity.isShareWeiChat = false;
        }
    }

    private void setOnClickListener() {
        mImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back();
            }
        });
    }
}
