/*
 * Bitmap helpers for circular drawables, size-bounded decoding and writing PNG files. Bounded
 * decoding runs in two passes. calculateInSampleSize reads only the image bounds, then
 * inSampleSize decodes the pixels with the resulting factor; decodeBitmap is the square-bound
 * shortcut into that path. The drawable builders print any exception and return null in that case.
 * The decoder does the same for OutOfMemoryError.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    public static RoundedBitmapDrawable getRoundedBitmap(String imageUrl) {
        RoundedBitmapDrawable dr = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeFile(imageUrl, o);
            dr = RoundedBitmapDrawableFactory.create(MyApplication.getContext().getResources(), bmp);
            dr.setCircular(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dr;

    }

    public static RoundedBitmapDrawable getRoundedBitmap(int res) {
        RoundedBitmapDrawable dr = null;
        try {
            // res is a drawable resource id, decoded through the application's resources.
            Bitmap bmp = BitmapFactory.decodeResource(MyApplication.getContext().getResources(), res);
            dr = RoundedBitmapDrawableFactory.create(MyApplication.getContext().getResources(), bmp);
            dr.setCircular(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dr;
    }

    public static File getImageFile(String url) {
        // A null or empty url returns null without touching the file system.
        if (TextUtils.isEmpty(url))
            return null;
        else {
            return FileUtils.createFile(url);
        }
    }


    public static Bitmap decodeBitmap(String pathName, int maxSize) {
        // The same bound is used on both sides and no config is passed, so the default pixel
        // format is kept; maxSize 500 on a 2000x1000 image gives ratios 2 and 4, so a factor of 4.
        return inSampleSize(pathName, null, maxSize, maxSize);
    }

    public static Bitmap inSampleSize(String path, Bitmap.Config config, int maxWith, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        if (config != null) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inPurgeable = true;
            options.inInputShareable = true;
        }
        // A zero bound on either side skips sampling, and the image decodes at full size.
        if (maxHeight != 0 && maxWith != 0)
            options.inSampleSize = calculateInSampleSize(path, maxWith, maxHeight);
        Bitmap bitmap = null;
        try {
            //BitmapFactory尝试从文件数据中解码位图。
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bitmap;
    }


    /**
     * 通过options.outWidth；options.outHeight获取图片尺寸，然后获取缩放比例
     * 这里设置options.inJustDecodeBounds为true，不为Bitmap分配内存空间，但是Bitmap的宽、高信息已经获得
     * 再根据 options.outHeight; options.outWidth;与目标值计算ratio
     *
     */
    public static int calculateInSampleSize(String path, int maxWith, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; //如果设置为true，不给像素阵列分配内存，但它会返回图像的高度和宽度信息。
        // With inJustDecodeBounds set, this call returns no bitmap and only fills outWidth and
        // outHeight. An unreadable file leaves them at -1, which falls through to a factor of 1.
        BitmapFactory.decodeFile(path, options);
        final int rawWidth = options.outWidth;
        final int rawHeight = options.outHeight;
        int inSampleSize = 1;
        // Scaling happens only when a side exceeds its bound, and the larger rounded ratio wins;
        // 4000x3000 against 1000x1000 rounds 3 and 4, giving 4.
        if (maxHeight < rawHeight || maxWith < rawWidth) {
            final float ratio_h = (float) rawHeight / (float) maxHeight;
            final float ratio_w = (float) rawWidth / (float) maxWith;
            inSampleSize = Math.max(Math.round(ratio_h), Math.round(ratio_w));     //返回参数中较大的一个
        }
        return inSampleSize;
    }


    /**
     * The method is synchronized on the class, so two saves cannot interleave the
     * delete-and-create of a file.
     */
    public static synchronized String saveBitmap(Bitmap bitmap, File savaPath, String fileName) {
        if (!savaPath.exists()) {
            savaPath.mkdirs();
        }

        File imageFile = new File(savaPath, fileName);
        BufferedOutputStream bos = null;
        try {

            if (imageFile.exists()) {
                imageFile.delete();
            }
            // If createNewFile returns false, nothing is written and no exception is raised.
            if (imageFile.createNewFile()) {
                bos = new BufferedOutputStream(new FileOutputStream(imageFile));
                // The quality of 90 has no effect, because PNG is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
                bos.flush();      //将缓冲区的数据全部写入到输出流中

            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (bos != null)
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // The path is returned in every case, including when writing failed and the exception was
        // only printed.
        return imageFile.getAbsolutePath();

    }
}
