/*
 * Shows photo attachments passed in the starting Intent, first as a swipeable slider and, on
 * request, as a list grouped by day. onCreate reads the extras, creates a FrameLayout with a
 * generated id and adds PhotoBrowserSlider to it. switchFragment then flips between that slider
 * and a PhotoBrowserList built on first use, detaching one and attaching the other. After each
 * flip mBackAgain is false, so the next Back or Up press returns to the other view instead of
 * leaving, and a further press closes the activity.
 */
package com.synetix.joywok.image;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.synetix.joywok.activity.BaseActionBarActivity;
import com.synetix.joywok.data.JMAttachment;
import com.synetix.joywok.yochat.JWChatTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PhotoBrowserActivity extends BaseActionBarActivity {

    public static final int EMAIL_FILES_PREVIEW = 33;

    /**
     * Intent extra keys; onCreate expects ATTACHMENT_LIST as a serializable ArrayList of
     * JMAttachment and falls back to position 0, preview type 0 and operations enabled when the
     * other extras are absent.
     */
    public static final String IMAGE_POSITION = "ImagePosition";

    public static final String ATTACHMENT_LIST= "AttachmentList";

    public static final String PHOTO_LIST_TITLE = "PhotoListTitle";

    public static final String PHOTO_PREVIEW_TYPE = "PhotoPreviewType";

    public static final String INTENT_EXTRA_NO_POERATION =  "preview_no_operation";

    /**
     * Attachments in the order given by the caller; makeImageGroup relies on that order and
     * switchFragment maps items to positions in it.
     */
    ArrayList<JMAttachment> mDataSource;

    /**
     * Day groups and their date labels, index-aligned: mImageDatas[i] holds the images for
     * mImageSections[i].
     */
    ArrayList<ArrayList<JMAttachment>> mImageDatas ;
    ArrayList<String> mImageSections;



    /**
     * Id of the root FrameLayout, the container that both fragments are placed in.
     */
    int mRootID;

    /**
     * True while the slider is shown; starts true because onCreate adds only the slider.
     */
    boolean mSlideMode = true;

    public int mCurrentPosition = -1;

    String title;
    public int previewType;

    /**
     * Created on the first switch to list mode and kept afterwards.
     */
    PhotoBrowserList mListFragment = null;
    PhotoBrowserSlider mSliderFragment = null;

    /**
     * 控制返回一次就退出页面.
     */
    boolean mBackAgain = true;

    /**
     * 判断是否是转发微信
     */
    public boolean isShareWeiChat = false;

    /**
     * Position of the last item passed to switchFragment, -1 until one is given; it is kept when a
     * later call passes null.
     */
    public int index = -1;
    /**
     * Last item passed to switchFragment; doBack passes it back so returning restores the same
     * image.
     */
    public JMAttachment oldAtt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved fragments are not restored; the slider is built again from the intent.
        super.onCreate(null);
        Intent intent = getIntent();
        mDataSource = (ArrayList<JMAttachment>)intent.getSerializableExtra(ATTACHMENT_LIST);
        mCurrentPosition = intent.getIntExtra(IMAGE_POSITION,0);
        previewType = intent.getIntExtra(PHOTO_PREVIEW_TYPE, 0);
        mImageSections = new ArrayList<>();
        mImageDatas = new ArrayList<>();
        title = intent.getStringExtra(PHOTO_LIST_TITLE);
        boolean noOperation = intent.getBooleanExtra(INTENT_EXTRA_NO_POERATION, false);

        FrameLayout layout = new FrameLayout(this);
        // A generated id lets fragment transactions address the layout built in code.
        mRootID = JWChatTool.generateViewId();
        layout.setId(mRootID);

        setContentView(layout);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        mSliderFragment = new PhotoBrowserSlider();
        // The no-operation extra turns off the slider's operations.
        mSliderFragment.setHasOperation(!noOperation);
        mSliderFragment.mDataSourceImages = mDataSource;
        mSliderFragment.setPosition(mCurrentPosition);
        t.add(layout.getId(), mSliderFragment,"mSliderFragment");

        t.commit();

    }

    private void makeImageGroup(){

        mImageSections.clear();
        mImageDatas.clear();

        // A new section starts whenever an image's day differs from the previous image's, so
        // grouping follows list order: days A, A, B, A give three sections of 2, 1 and 1 images.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate ="";
        ArrayList<JMAttachment> images = new ArrayList<>();
        for (JMAttachment image : mDataSource) {
            String theday;
            // getCreated_at is used as milliseconds since the epoch; a value of 0 falls back to
            // today's date.
            if (image.getCreated_at() != 0){
                theday = dateFormatter.format(new Date(image.getCreated_at()));
            } else {
                theday = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            }
            if (!theday.equalsIgnoreCase(currentDate)) {
                images = new ArrayList<>();
                mImageSections.add(theday);
                mImageDatas.add(images);
            }
            images.add(image);
            currentDate = theday;
        }
    }

    void switchFragment (JMAttachment item) {
        // The mode is flipped first, so the branches below handle the mode being entered.
        mSlideMode = !mSlideMode;
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        oldAtt = item;
        if (item != null) {
            index = mDataSource.indexOf(item);
        }
        if (mSlideMode) {
            if (index >= 0) {
                mSliderFragment.setPosition(index);
            }
            // Reached only after a list switch has created mListFragment, since the activity
            // starts in slide mode.
            t.detach(mListFragment);
            t.attach(mSliderFragment);
        } else {
            if (mListFragment == null) {
                // Groups are built only once; later switches reuse the same list fragment and
                // groups.
                makeImageGroup();
                mListFragment = new PhotoBrowserList();
                mListFragment.mImageDatas = mImageDatas;
                mListFragment.mImageSections = mImageSections;

                if (index >= 0) {
                    mListFragment.setPosition(index);
                }
                t.detach(mSliderFragment);
                t.add(mRootID, mListFragment, "mSliderFragment");

            } else {
                if (index >= 0) {
                    mListFragment.setPosition(index);
                }
                t.detach(mSliderFragment);
                t.attach(mListFragment);
            }
        }

        t.commit();
        // Arms the back handling so the next Back or Up press undoes this switch.
        mBackAgain = false;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like Back: the activity finishes only when no switch is pending, and
                // the event is consumed either way.
                if (doBack()){
                    finish();
                }
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // An open detail view in the slider is closed first and consumes the press.
        if (mSliderFragment != null && mSliderFragment.mShowDetail){
            mSliderFragment.closeDetail();
        }else{
            if (doBack()){
                super.onBackPressed();
            }
        }
    }

    /**
     * Returns true when the caller should leave; otherwise it undoes the last switch with oldAtt
     * and re-arms, so a second press leaves.
     */
    private boolean doBack() {
        boolean flag = true;
        if (!mBackAgain) {
            switchFragment(oldAtt);
            mBackAgain = true;
            flag = false;
        }
        return flag;
    }

    /**
     * 用户点击回退
     */
    public void back() {
        // Same rule as the Up button.
        if (doBack()) {
            finish();
        }
    }
}
