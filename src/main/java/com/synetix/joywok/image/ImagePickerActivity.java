/*
 * Lets the user pick images from the device's MediaStore, or crop a photo given by path, and
 * returns the result to the caller. onCreate reads the intent through init, queries every image
 * newest first, and builds per-bucket summaries led by an all-images entry. It then hands these
 * list instances to an ImagePickerList fragment. If a photo path was given, it instead decodes
 * that photo into the static bitmap and shows ImagePickerClip. Fragments call back into the show,
 * close and finish methods, which share mSelectedImages and the static bitmap; imageFinish returns
 * either JPEG bytes or the selected ids.
 */
package com.synetix.joywok.image;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.synetix.joywok.R;
import com.synetix.joywok.activity.BaseActionBarActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

public class ImagePickerActivity extends BaseActionBarActivity {
    //IMAGE TYPE
    public final static int DEFAULT_TYPE = 0;//显示多图拍照
    public final static int IMAGE_TYPE_HEAD_SCULPTURE = 1;//显示拍照和图库（单图选取）
    public final static int IMAGE_TYPE_BACKGROUND = 2; //工牌 背景 （单图选取）
    public final static int IMAGE_TYPE_UPLOAD = 3; //显示多图选取 (上传附近等)
    public final static int IMAGE_TYPE_NEW_VERSION = 4; //单图选取
    public final static int CHAT_TYPE = 5; // 聊天类型 多图选取

    /**
     * Intent extra key read by init to choose one of the types above; when it is absent,
     * DEFAULT_TYPE is used.
     */
    public final static  String INTENT_TYPE = "intent_type";

    /**
     * Set only by init and static, so the fragments can read it; the head sculpture branch leaves
     * it unchanged, so it keeps the value from an earlier launch in this process, or 0.
     */
    public static  int MAX_SELECTED_IMAGE;

    /** 标记选取的是头像,给ActivityResult回调使用*/
    public static boolean isHead = false;

    /**
     * One image row; this class fills only id, bucketID and takenDate.
     */
    public static class ImageMeta {
        public long id;
        public long bucketID;
        public long takenDate;
        public String name;
        public String url;
    }

    /**
     * Summary of one album; firstImage is the id of the bucket's newest image, because rows arrive
     * newest first and the field is set only when the bucket is created.
     */
    public static class BucketMeta {
        long id;
        String name;
        long imageCount;
        long firstImage;
    }

    /**
     * These list instances are passed by reference to the fragments, so additions or removals on
     * either side are seen by both.
     */
    ArrayList<BucketMeta> mBucketList;
    ArrayList<ImageMeta> mAllImages;
    ArrayList<ImageMeta> mImageTable;
    ArrayList<String> mImageSections;
    ArrayList<ArrayList<ImageMeta>> mImageDatas;
    ArrayList<ImageMeta> mSelectedImages;

    /**
     * Id given to the root FrameLayout; every fragment in this activity is added into that
     * container.
     */
    @IdRes int fid = 0x1234;

    ImagePickerList listFragment;

    int type;
    /**
     * Shared with ImagePickerClip: bitmap holds the decoded photo, and after clipping it holds the
     * cropped result that imageFinish compresses.
     */
    public static String photoPath;
    public static Bitmap  bitmap;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first, because type and photoPath decide the MAX_SELECTED_IMAGE value and which
        // fragment is shown.
        init();

        Uri                            uri        = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[]                       projection = new String[] {
                MediaStore.Images.Media._ID , MediaStore.Images.Media.BUCKET_ID ,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME , MediaStore.Images.Media.DATE_TAKEN
        };
        // Descending date order makes the first row the newest, which the firstImage logic below
        // relies on.
        String                         orderby    = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        Cursor                         cursor     = getContentResolver().query(uri ,projection , null , null , orderby);

        mSelectedImages = new ArrayList<ImageMeta>();

        Hashtable<String ,BucketMeta>  buckets   = new Hashtable<>();
        mBucketList = new ArrayList<BucketMeta>();

        mAllImages = new ArrayList<ImageMeta>();
        mImageTable = new ArrayList<ImageMeta>();
        mImageSections = new ArrayList<String>();
        mImageDatas = new ArrayList<ArrayList<ImageMeta>>();

        BucketMeta                     allBucket = new BucketMeta();
        allBucket.id = 0;
        allBucket.name = getResources().getString(R.string.image_picker_all_image);

        boolean isFirstImage = true;
        // With a null cursor all lists stay empty and only the all-images bucket, with count 0, is
        // listed.
        if ( cursor != null ) {
            while ( cursor.moveToNext() ) {
                ImageMeta cImage = new ImageMeta();

                int       column = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                String    bid    = cursor.getString(column);
                // Long.parseLong throws NumberFormatException if the bucket id is null or not
                // numeric.
                cImage.bucketID = Long.parseLong(bid);

                column = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                cImage.id = cursor.getLong(column);

                allBucket.imageCount++;
                if ( isFirstImage ) {
                    allBucket.firstImage = cImage.id;
                    isFirstImage = false;
                }

                // Example: rows with bucket ids A, B, A give A a count of 2 and B a count of 1,
                // each taking firstImage from its first and newest row.
                if ( buckets.containsKey(bid) ) {
                    BucketMeta cbucket = buckets.get(bid);
                    cbucket.imageCount++;
                }
                else {
                    BucketMeta cBucket = new BucketMeta();
                    cBucket.id = cImage.bucketID;
                    column = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    cBucket.name = cursor.getString(column);
                    cBucket.firstImage = cImage.id;
                    cBucket.imageCount = 1;
                    buckets.put(bid, cBucket);
                }

                column = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                cImage.takenDate = cursor.getLong(column);

                mAllImages.add(cImage);
            }
            cursor.close();
        }

        // Hashtable values come in no defined order, so the buckets after index 0 are unordered;
        // add(0, ...) keeps the all-images entry first.
        mBucketList.addAll(buckets.values());
        mBucketList.add(0, allBucket);

        FrameLayout layout = new FrameLayout(this);
        layout.setId(fid);
        setContentView(layout);

        // Photo path mode skips the list entirely, and the clip fragment is added without a back
        // stack entry, so it is the base view.
        if (photoPath != null) {
            bitmap = BitmapFactory.decodeFile(photoPath);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            ImagePickerClip clipFragment = new ImagePickerClip();
            t.add(fid, clipFragment);
            t.commit();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction t = fm.beginTransaction();
            listFragment = new ImagePickerList();
            listFragment.mBucketList = mBucketList;
            listFragment.mAllImages = mAllImages;
            listFragment.mImageTable = mImageTable;
            listFragment.mImageSections = mImageSections;
            listFragment.mImageDatas = mImageDatas;
            listFragment.mSelectedImages = mSelectedImages;
            if (type == CHAT_TYPE) {
                listFragment.isSend = true;
            }
            t.add(layout.getId(), listFragment, "ImagePickerList");
            t.commit();
        }
    }

    private void init() {
        type = getIntent().getIntExtra(INTENT_TYPE, DEFAULT_TYPE);
        photoPath = getIntent().getStringExtra("photo_path");

        // Example: DEFAULT or CHAT allows 9 images, BACKGROUND and NEW_VERSION allow 1, and UPLOAD
        // allows 200000.
        if (type == DEFAULT_TYPE || type == CHAT_TYPE) {
            MAX_SELECTED_IMAGE = 9;
        } else if (type == IMAGE_TYPE_HEAD_SCULPTURE) {

        } else if (type == IMAGE_TYPE_BACKGROUND || type == IMAGE_TYPE_NEW_VERSION) {
            MAX_SELECTED_IMAGE = 1;
        } else if (type == IMAGE_TYPE_UPLOAD) {
            MAX_SELECTED_IMAGE = 200000;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void imageFinish() {
        Intent intent = new Intent();

        // Head sculpture type encodes the static bitmap as JPEG at quality 100. If that exceeds
        // 300000 bytes, it encodes once more at 50 and sends the result whatever its size. For
        // example, 450000 bytes triggers one retry at 50.
        if (type == IMAGE_TYPE_HEAD_SCULPTURE) {
            // 强制压缩图片
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int quality = 100;
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            byte[] datas = baos.toByteArray();
            if (datas.length > 300000) {
                quality = 50;
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                datas = baos.toByteArray();
            }

            intent.putExtra("bitmap", datas);
        } else {
            // Ids go out as a long array under "ids", in the order the images were selected.
            long[] ids = new long[mSelectedImages.size()];

            for (int i = 0; i < mSelectedImages.size(); ++i) {
                ids[i] = mSelectedImages.get(i).id;
            }
            intent.putExtra("ids", ids);
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Pushes a slider on the back stack, so closeSliderView or Back removes it.
     */
    public void showSliderView(boolean onlySelected, ImageMeta image, View transitionView) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        ImagePickerSlider sliderFragment = new ImagePickerSlider();

        if (type == CHAT_TYPE) {
            sliderFragment.isSend = true;
        }
        sliderFragment.mSelectedImages = mSelectedImages;

        if ( onlySelected ) {
            // The slider pages over a shallow copy, so deselecting an image while browsing does
            // not remove its page; the shared selection list is still what gets updated.
            sliderFragment.mDataSourceImages = (ArrayList<ImageMeta>) mSelectedImages.clone();
        }
        else {
            // Browsing all images starts at the tapped image and animates from the tapped grid
            // view through a shared element transition.
            sliderFragment.presentIamge = image;
            sliderFragment.mDataSourceImages = mImageTable;
            t.addSharedElement(transitionView, "ImagePickerTransition");
        }

        t.add(fid, sliderFragment);
        t.addToBackStack(null);
        t.commit();
    }

    public void showClipView() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        ImagePickerClip clipFragment = new ImagePickerClip();
        t.add(fid, clipFragment);
        t.addToBackStack(null);
        t.commit();
    }

    /**
     * Works only because the clip view, like the slider, was pushed by one back stack entry.
     */
    public void closeClipView() {
        closeSliderView();
    }

    public void closeSliderView() {
        FragmentManager t = getSupportFragmentManager();
        t.popBackStack();
    }

    public void sendSelectedBack() {

    }

    /**
     * listFragment exists only when no photo path was given, so this requires list mode.
     */
    public void refurbishPickerList() {
        listFragment.refurbish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch ( item.getItemId() ) {
            // Pops the top fragment, or leaves the picker when none is stacked; the grid is then
            // refreshed so that selection changes made in the slider show.
            case android.R.id.home: {
                FragmentManager t = getSupportFragmentManager();
                if ( t.getBackStackEntryCount() > 0 ) {
                    t.popBackStack();
                }
                else {
                    finish();
                }
                if (listFragment != null) {
                    listFragment.mGridAdapter.notifyDataSetChanged();
                }
                ret = true;
                break;
            }
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        // super pops a stacked fragment or finishes; the grid is refreshed afterward for the same
        // reason as the home button.
        super.onBackPressed();
        if (listFragment != null) {
            listFragment.mGridAdapter.notifyDataSetChanged();
        }
    }
}
