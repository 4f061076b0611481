package com.dravanex.checklist.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;

/** Shows photos from files, upright (EXIF orientation) and scaled down to a sensible size. */
public final class ImageLoader {

    /** Longest side of a thumbnail, in pixels. */
    public static final int THUMBNAIL_SIZE = 256;
    /** Longest side of a full view image, in pixels (keeps big camera photos off the heap). */
    public static final int FULL_SIZE = 2048;

    private ImageLoader() {
    }

    /**
     * Loads the picture into the view.
     *
     * @param thumbnail decode a small version ({@link #THUMBNAIL_SIZE}) instead of a full one
     * @param crop      fill the view and cut the edges (CENTER_CROP) instead of fitting it whole
     * @return false when the file is missing or no picture
     */
    public static boolean load(ImageView view, File file, boolean thumbnail, boolean crop) {
        if (view == null || file == null || !file.isFile()) {
            return false;
        }
        Bitmap bitmap = decode(file, thumbnail ? THUMBNAIL_SIZE : FULL_SIZE);
        if (bitmap == null) {
            return false;
        }
        int rotation = getRotation(view.getContext(), file.getPath());
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        view.setScaleType(crop ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(bitmap);
        return true;
    }

    /** Decodes with the largest power-of-two reduction that keeps the longest side >= maxSide. */
    static Bitmap decode(File file, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (longest / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /** Degrees (0, 90, 180, 270) to turn the picture clockwise to show it upright. */
    public static int getRotation(Context context, String path) {
        if (path == null) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}
