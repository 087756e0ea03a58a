/*
 * Decodes image bytes and, except in the original mode, scales and center-crops the result toward
 * a target box. The crop mode picks a scale from the ratios between the box and the image, capped
 * at 1 so images are never enlarged. The box size divided by that scale, clamped to the image,
 * gives a centered source region that the matrix then shrinks.
 */
package com.synetix.joywok.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;

public class BitmapUtil
{
    public static final int IMAGE_CROP_ORIGINAL = 0;
    public static final int IMAGE_CROP_SINGLE = 1;
    public static final int IMAGE_CROP_SQUARE = 2;
    public static final int IMAGE_CROP_ROUND = 3;
    public static final int IMAGE_CROP_FIT = 4;
    public static final int IMAGE_CROP_SCALE = 5;

    public static Bitmap scaleImage(int scaleType, byte[] data, Point maxSize) throws IllegalArgumentException
    {
        Bitmap b;
        if (scaleType == IMAGE_CROP_ORIGINAL)
        {
            b = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        else
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // opts is filled with the decoded size; the full image is decoded, not just its
            // bounds.
            Bitmap temp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

            float scale = 1;

            float width = maxSize.x;
            float height = maxSize.y;

            float outwidth = opts.outWidth;
            float outheight = opts.outHeight;

            float scale_w = width / outwidth;
            float scale_h = height / outheight;

            // Uses the ratio of the image's shorter side: a portrait image scales by width, and
            // all others scale by height.
            if (scaleType == IMAGE_CROP_SQUARE)
            {
                if (outheight > outwidth)
                {
                    scale = scale_w;
                }
                else
                {
                    scale = scale_h;
                }
            }
            else if (scaleType == IMAGE_CROP_SINGLE)
            {
                scale = scale_w;
            } else if (scaleType == IMAGE_CROP_FIT)
            {
                if (scale_w < scale_h)
                {
                    scale = scale_h;
                }
                else
                {
                    scale = scale_w;
                }
            }

            // ROUND, SCALE and any other value leave the scale at 1, so they only center-crop.
            if (scale > 1)
            {
                scale = 1;
            }

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            int x = 0;
            int y =0;

            if (scaleType == IMAGE_CROP_ORIGINAL)
            {
                width = outwidth;
                height = outheight;
            }
            else
            {
                // Continuing the example, 200 / 0.4 = 500 for both sides, clamped to 1000x500,
                // which gives a 500x500 region at x 250, y 0 that scales to 200x200.
                width = width / scale;
                if (width > outwidth)
                {
                    width = outwidth;
                }

                height = height / scale ;
                if (height > outheight)
                {
                    height = outheight;
                }

                x = (int)(outwidth - width) / 2;
                y = (int)(outheight - height) / 2;
            }

            b = Bitmap.createBitmap(temp, x, y, (int)width, (int)height, matrix, false);
        }

        return b;
    }
}
