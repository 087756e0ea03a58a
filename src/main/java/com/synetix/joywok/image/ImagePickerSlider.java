/*
 * Shows a full-screen, swipeable preview of picker images in a ViewPager, where the user marks or
 * unmarks the shown image and confirms the choice. The hosting ImagePickerActivity supplies
 * mDataSourceImages, mSelectedImages, presentIamge and isSend before the view is created.
 * onCreateView then sets up the pager, finds the views, attaches listeners and applies the
 * starting state, in that order. The page listener keeps index on the shown page, and the select
 * button adds or removes the image at that index in mSelectedImages, redrawing the counter and the
 * finish button. Tapping any image slides the toolbar and bottom bar out of view, or back in.
 */
package com.synetix.joywok.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.Toast;
import com.synetix.joywok.helper.NetHelper;
import com.synetix.joywok.http.JWDataHelper;
import com.synetix.joywok.thirdpart.TouchImageView;

import java.io.File;
import java.util.ArrayList;

public class ImagePickerSlider extends Fragment {
    View rootView;
    /**
     * Images to page through, in pager order; must be set before onCreateView because initStyle
     * reads its size.
     */
    ArrayList<ImagePickerActivity.ImageMeta> mDataSourceImages;
    /**
     * Current selection, changed in place by the select button; contains and remove rely on
     * ImageMeta equality.
     */
    ArrayList<ImagePickerActivity.ImageMeta> mSelectedImages;
    ViewPager viewPager;
    private Toolbar toolbar;
    /**
     * Image to open on; initStyle looks it up with indexOf and moves the pager there.
     */
    public ImagePickerActivity.ImageMeta presentIamge;
    private RelativeLayout bottomBar;
    /**
     * Position of the page on screen, updated only by onPageSelected; it stays 0 until the pager
     * reports a change, which matches the first page shown by default.
     */
    private int index;
    private TextView mImageTitle, mImageBlue, mImageChoos, mImageFinish;
    private TextView mChoosBlue;
    /**
     * Set in initStyle, so it is ready only after onCreateView; the select listener reads its type
     * at click time.
     */
    private ImagePickerActivity activity;
    private JWDataHelper helper = JWDataHelper.shareDataHelper();
    /**
     * Read once in initView, so it must be set before the view is created; it also makes the
     * finish button require a network connection.
     */
    public boolean isSend = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.image_picker_slider, container, false);
        toolbar =  (Toolbar) rootView.findViewById(R.id.toolbar_actionbar);
        ((ImagePickerActivity)getActivity()).setSupportActionBar (toolbar);
        ((ImagePickerActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.setAdapter(new ViewPagerAdapter());
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        // Keeps two pages on each side of the current one alive, so nearby images are not rebuilt
        // when swiping back and forth.
        viewPager.setOffscreenPageLimit(2);
        // Toolbar and bottom bar are raised above the pager so the pages never draw over them.
        toolbar.bringToFront();
        View bottomBar = (View) rootView.findViewById(R.id.bottomBar);
        bottomBar.bringToFront();
        // Order matters: initView finds the views the listeners attach to, and initStyle runs last
        // because it sets activity and moves the pager, which can fire onPageSelected.
        initView();
        setOnClickListener();
        initStyle();

        return rootView;
    }

    private void initView() {
        mImageTitle = (TextView) rootView.findViewById(R.id.textViewTitle);
        mChoosBlue = (TextView) rootView.findViewById(R.id.textViewChoos_Blue);
        mImageChoos = (TextView) rootView.findViewById(R.id.textViewChoos);
        mImageBlue = (TextView) rootView.findViewById(R.id.textViewBlue);
        mImageFinish = (TextView) rootView.findViewById(R.id.textViewFinish);
        bottomBar = (RelativeLayout)rootView.findViewById(R.id.bottomBar);

        // Swaps the finish label for the send text when the slider is used to send.
        if (isSend) {
            mImageFinish.setText(R.string.map_send_location);
        }

    }

    private void setOnClickListener() {
        /** 点击事件选中图片 */
        mChoosBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePickerActivity.ImageMeta image = mDataSourceImages.get(index);
                // Toggle: an unselected image is added and the button turns blue; a selected one
                // is removed and the button is cleared.
                if(!mSelectedImages.contains(image)){
                    // For type 2 the old selection is cleared first, so at most one image stays
                    // selected; any other type refuses a new image once MAX_SELECTED_IMAGE is
                    // reached and shows a toast with that limit instead.
                    if(activity.type != 2){
                        if(mSelectedImages.size() >= ImagePickerActivity.MAX_SELECTED_IMAGE){
                            String msg = getString(R.string.max_image, ImagePickerActivity.MAX_SELECTED_IMAGE);
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }else if (activity.type == 2) {
                        mSelectedImages.clear();
                    }
                    mChoosBlue.setBackgroundResource(R.drawable.choos_blue);
                    /** 选中后添加图片 */
                    mSelectedImages.add(image);
                }else{
                    mChoosBlue.setBackgroundResource(R.drawable.not_choos_blue);
                    /** 取消选中后删除图片 */
                    mSelectedImages.remove(image);
                }
                // Counter badge and finish colour follow the selection size: hidden and grey
                // (0xffb0b0b0) when empty, visible and opaque white otherwise.
                if(mSelectedImages.size() == 0){
                    mImageBlue.setVisibility(View.INVISIBLE);
                    mImageFinish.setTextColor(0xffb0b0b0);
                } else {
                    mImageBlue.setVisibility(View.VISIBLE);
                    // Above this threshold only the count is shown, padded with spaces, e.g. " 3
                    // "; otherwise the count and the limit, e.g. "3/9" for three of nine.
                    if (ImagePickerActivity.MAX_SELECTED_IMAGE > 100000) {
                        mImageBlue.setText(" " + mSelectedImages.size() + " ");
                    } else {
                        mImageBlue.setText(mSelectedImages.size()+"/"+ ImagePickerActivity.MAX_SELECTED_IMAGE);
                    }
                    mImageFinish.setTextColor(0xffffffff);
                }
            }
        });
        mImageFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing with an empty selection; when sending without a network a toast is
                // shown and the slider stays open.
                if(mSelectedImages.size() != 0){
                    if (isSend && !NetHelper.hasNetwork(getActivity())) {
                        Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_SHORT).show();
                    } else {
                        // Closes the slider before asking the activity to finish with the
                        // selection.
                        ImagePickerActivity p = (ImagePickerActivity)getActivity();
                        p.closeSliderView();
                        p.imageFinish();
                    }
                }
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int arg0) {
                // Tracks the page that the select button acts on.
                index = arg0;
                ImagePickerActivity.ImageMeta image = mDataSourceImages.get(arg0);
                // Title is one-based: position 2 among 10 images shows "3/10".
                mImageTitle.setText((arg0 + 1) + "/" + mDataSourceImages.size());

                // Button state is read from the shared selection, so choices made on a page show
                // again when the user returns to it.
                if(mSelectedImages.contains(image)){
                    mChoosBlue.setBackgroundResource(R.drawable.choos_blue);
                }else{
                    mChoosBlue.setBackgroundResource(R.drawable.not_choos_blue);
                }

            }
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });


    }

    private void initStyle() {
        activity = ((ImagePickerActivity)getActivity());
        // Sets the title and button for the first page; setCurrentItem below moves on from here
        // when presentIamge is elsewhere.
        mImageTitle.setText("1/" + mDataSourceImages.size());
        // The size check keeps an empty list from reaching get(0).
        if(mDataSourceImages.size() >= 1){
            if(mSelectedImages.contains(mDataSourceImages.get(0))){
                mChoosBlue.setBackgroundResource(R.drawable.choos_blue);
            }else{
                mChoosBlue.setBackgroundResource(R.drawable.not_choos_blue);
            }
        }
        // Same counter and finish colour rules as the select listener, applied to the selection
        // passed in.
        if(mSelectedImages.size() == 0){
            mImageBlue.setVisibility(View.INVISIBLE);
            mImageFinish.setTextColor(0xffb0b0b0);
        } else {
            mImageBlue.setVisibility(View.VISIBLE);
            if (ImagePickerActivity.MAX_SELECTED_IMAGE > 100000) {
                mImageBlue.setText(" "+mSelectedImages.size() + " ");
            } else {
                mImageBlue.setText(mSelectedImages.size()+"/"+ ImagePickerActivity.MAX_SELECTED_IMAGE);
            }
            mImageFinish.setTextColor(0xffffffff);
        }
        // indexOf compares with equals and returns -1 when presentIamge is not in the list.
        int item = mDataSourceImages.indexOf(presentIamge);
        viewPager.setCurrentItem(item);
    }


    /**
     * Builds one page per image on demand and holds the bar visibility flag that all pages share.
     */
    public class ViewPagerAdapter extends PagerAdapter {
        /**
         * True while toolbar and bottom bar are on screen; a single flag serves every page because
         * they all share clickListener.
         */
        boolean isShow = true;
        MyOnClickListener clickListener = new MyOnClickListener();
        public int getCount() {
            return mDataSourceImages.size();
        }

        @Override
        public View instantiateItem(ViewGroup container,final int position) {
            View convertView = View.inflate(getActivity(),
                    R.layout.item_touch_image_view, null);
            final  TouchImageView img = (TouchImageView) convertView.findViewById(R.id.touchview);
           final ImagePickerActivity.ImageMeta image = mDataSourceImages.get(position);

            // Every page gets the same transition name.
            ViewCompat.setTransitionName(img, "ImagePickerTransition");
            // Passes image.id, the target view and a transparent drawable resource to the shared
            // data helper.
            helper.setLocalPhoto(image.id,img, R.drawable.transparent);
                container.addView(convertView, ViewGroup.LayoutParams.MATCH_PARENT,
                 ViewGroup.LayoutParams.MATCH_PARENT);
                img.setOnClickListener(clickListener);

                return convertView;
        }
        /**
         * 读取本地图片文件，生成 Bitmap 对象
         * @param pathString 图片路径
         * @return 文件不存在或读取失败时返回 null
         */
        private Bitmap getDiskBitmap(String pathString) {
                Bitmap bitmap = null;
                try {
                    File file = new File(pathString);
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(pathString);
                    }
                } catch (Exception e) {
                    }

                 return bitmap;
            }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added, dropping pages that leave the offscreen
            // limit.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        /**
         * 点击图片时切换顶部和底部栏的显示
          */
        class MyOnClickListener implements android.view.View.OnClickListener {
                /**
                 * Hiding slides the toolbar up by its height and the bottom bar down by its height
                 * over 500 ms; showing runs the reverse, from those offsets back to 0.
                 * setFillAfter keeps each bar at its end position, and the heights are read on
                 * every tap.
                 */
                public void onClick(View v) {
                        if (isShow) {
                         /** 动画效果 */
                        Animation animationTopHide = new TranslateAnimation(0, 0, 0, -toolbar.getHeight());
                        animationTopHide.setDuration(500);
                        animationTopHide.setFillAfter(true);
                        toolbar.startAnimation(animationTopHide);
                        animationTopHide.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {

                                }
                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                hideStatusBar();
                            }
                        });
                        Animation animationBottom = new TranslateAnimation(0, 0, 0, bottomBar.getHeight());
                        animationBottom.setDuration(500);
                        animationBottom.setFillAfter(true);
                        bottomBar.startAnimation(animationBottom);
                    } else {
                        showStatusBar();
                        Animation animationTopShow = new TranslateAnimation(0, 0, -toolbar.getHeight(), 0);
                        animationTopShow.setDuration(500);
                        animationTopShow.setFillAfter(true);
                        toolbar.startAnimation(animationTopShow);
                        Animation animationBottomShow = new TranslateAnimation(0, 0, bottomBar.getHeight(), 0);
                        animationBottomShow.setDuration(500);
                        animationBottomShow.setFillAfter(true);
                        bottomBar.startAnimation(animationBottomShow);
                   }
                // Flipped as soon as the animations start, so the next tap runs the opposite
                // direction even if the current slide has not ended.
                isShow = !isShow;
            }
        }

        private void showStatusBar() {
        }

        private void hideStatusBar() {
        }
    }

    @Override
    public void onDestroy() {
        // Asks the activity to refresh its picker list before the fragment is torn down.
        ImagePickerActivity m = (ImagePickerActivity)getActivity();
        m.refurbishPickerList();
        super.onDestroy();
    }

    /**
     * Pages within one page width of the centre shrink to no less than MIN_SCALE and fade with
     * their size; pages further out are hidden.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.8f;
        private static final float MIN_ALPHA = 0.8f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1)
            { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1)
            { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // For position 0.1 the scale is max(0.8, 0.9) = 0.9; on a 1000 by 2000 page that
                // gives a vertical margin of 100 and a horizontal one of 50, and alpha 0.8 + (0.1
                // / 0.2) * 0.2 = 0.9.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                // The offset pulls the shrunken page back toward the centre from whichever side it
                // is on.
                if (position < 0)
                {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else
                {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.

                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else {
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * 当前页面向左滑出屏幕，
     * 下一页从75%大小逐渐放大并变为不透明；
     * 反向滑动时下一页逐渐缩小并变透明。
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        /**
         * Smallest scale a page reaches as it enters from the right.
         */
        private static final float MIN_SCALE = 0.75f;

        /**
         * position is the page offset in page widths: 0 is centred, -1 is one page to the left, 1
         * is one page to the right.
         */
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1)
            { // 隐藏
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0)
            { // 当前页
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Resets the transforms because the same view may have been faded, shifted and
                // shrunk while it was the entering page.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            } else if (position <= 1)
            { // 缩小且透明
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // E.g. position 0.4 on a 1080-wide page gives alpha 0.6, translation -432 so the
                // page stays put under the slide, and scale 0.75 + 0.25 * 0.6 = 0.9.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else {
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

}
