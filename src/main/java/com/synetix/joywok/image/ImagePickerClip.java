/*
 * Shows the static ImagePickerActivity.bitmap in a ClipImageLayout for cropping. On apply, it
 * writes the cropped bitmap back into that same field and ends the picker through imageFinish. In
 * photo path mode the image is first shrunk to 30 percent, and isHead is set on apply.
 */
package com.synetix.joywok.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synetix.joywok.R;
import com.synetix.joywok.image.clip.ClipImageLayout;

public class ImagePickerClip extends Fragment {

    private View rootView;
    private ClipImageLayout mClipImageLayout;
    private TextView mTextViewApply;
    private ImagePickerActivity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.image_picker_clip, container, false);
        initView();
        setOnClickListener();
        return rootView;
    }

    private void initView() {
        activity = (ImagePickerActivity) getActivity();
        mTextViewApply = (TextView) rootView.findViewById(R.id.tv_apply);
        mClipImageLayout = (ClipImageLayout) rootView.findViewById(R.id.id_clipImageLayout);
        if (ImagePickerActivity.photoPath != null) {
            mClipImageLayout.setImageBitmap(small(ImagePickerActivity.bitmap));
        } else {
            mClipImageLayout.setImageBitmap(ImagePickerActivity.bitmap);
        }
    }

    private void setOnClickListener() {
        mTextViewApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a photo path this view was pushed by showClipView, so it is popped
                // before finishing. In photo path mode it is the base fragment and nothing is
                // popped.
                if (ImagePickerActivity.photoPath != null) ImagePickerActivity.isHead = true;
                ImagePickerActivity.bitmap = mClipImageLayout.clip();
                if (ImagePickerActivity.photoPath == null) activity.closeClipView();
                activity.imageFinish();
            }
        });
    }

    /**
     * Scales both sides by 0.3 with filtering; for example, 4000 by 3000 becomes 1200 by 900.
     */
    private static Bitmap small(Bitmap bitmap) {
        Matrix m = new Matrix();
        m.postScale(0.3f, 0.3f);//长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        return resizeBmp;
    }
}
