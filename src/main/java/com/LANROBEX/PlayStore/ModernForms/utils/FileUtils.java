/*
 * Helpers for files under the app's internal files folder, defaulting to an images subfolder when
 * the given directory is null or empty. Most methods pass their directory through makeDirs, so
 * lookups, saves and deletes also create missing folders. The synchronized methods all lock the
 * same class object, so they never overlap each other. writeStringToFile only appends to a file
 * that already exists, so callers create it first with createNewFile.
 */
package com.LANROBEX.PlayStore.ModernForms.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.LANROBEX.PlayStore.ModernForms.MyApplication;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileUtils {
    //应用内部存储/data/data下的files目录
    private static final String DIR_ROOT = MyApplication.getContext().getFilesDir().getAbsolutePath();
    //存放图片的地方
    private static final String DIR_IMAGES = DIR_ROOT + "/images";

    /**
     * 根据路径创建file
     */
    public static File createFile(String filePath, String fileName) {
        return new File(makeDirs(filePath), fileName);
    }

    /**
     * 创建file, 在/data/data/应用包/files/images目录下创建
     */
    public static File createFile(String fileName) {
        return createFile(DIR_IMAGES, fileName);
    }

    /**
     * 删除指定目录指定文件(绝对路径)
     */
    public static synchronized boolean deleteFile(String filePath, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        File deleteFile = new File(makeDirs(filePath), fileName);
        // Starts true, so a file that does not exist also gives true; only a failed delete of an
        // existing file gives false.
        boolean isSuccess = true;
        if (deleteFile.exists()) {
            if (!deleteFile.delete()) {
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    /**
     * 删除(绝对路径)
     */
    public static boolean deleteFile(String fileName) {
        return deleteFile(DIR_IMAGES, fileName);
    }

    /**
     * 重命名(绝对路径)
     */
    public static synchronized boolean renameFile(String filePath, String fileName, String newFileName) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(newFileName)) {
            return false;
        }

        // The folder is used as given and not created, so a missing folder or source file returns
        // false, and the new name lands in the same folder.
        File fromFile = new File(filePath, fileName);
        if (fromFile.exists()) {
            return fromFile.renameTo(new File(filePath, newFileName));
        }

        return false;
    }

    /**
     * 重命名(绝对路径)
     */
    public static boolean renameFile(String fileName, String newFileName) {
        return renameFile(DIR_IMAGES, fileName, newFileName);
    }


    /**
     * 通过文件名获取文件
     */
    public static File getImageFile(String filePath, String fileName) {
        // Otherwise the file object is returned whether or not it exists on disk.
        if (TextUtils.isEmpty(fileName)) return null;

        File imgFile = new File(makeDirs(filePath), fileName);
        return imgFile;
    }

    public static File getImageFile(String packageName) {
        return getImageFile(DIR_IMAGES, packageName);
    }

    /**
     * 将Bitmap保存至指定文件
     */
    public static synchronized void saveBitmapToFile(Bitmap b, String filePath, String fileName) {
        BitmapUtils.saveBitmap(b, makeDirs(filePath), fileName);
    }

    /**
     * 将Bitmap保存至文件(绝对路径)
     */
    public static void saveBitmapToFile(Bitmap b, String fileName) {
        saveBitmapToFile(b, DIR_IMAGES, fileName);
    }

    /**
     * 创建指定目录
     */
    public static synchronized File makeDirs(String filePath) {
        File file;
        if (TextUtils.isEmpty(filePath)) {
            file = new File(DIR_IMAGES);
        } else {
            file = new File(filePath);
        }
        // The result of mkdirs is not checked, so the returned folder may still be missing if
        // creation failed.
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }


    /**
     * 将字符串存储到文件
     */
    public static synchronized void writeStringToFile(File file, String content) {
        // If the file is missing, nothing is written and the content is dropped.
        if (file.exists()) {
            try {
                long fileSize = file.length();
                MyLogUtil.d("file lenght =" + fileSize);
                // Whole-megabyte integer division: a 10.9 MiB file gives 10 and is still appended
                // to, while 11 MiB gives 11, so the file is deleted and this content is not
                // written.
                if (fileSize / (1024 * 1024) > 10) { //大于10M
                    file.delete();
                    return;
                }

                RandomAccessFile mRandomAccessFile = new RandomAccessFile(file, "rw");
                try {
                    FileChannel mFileChannel = mRandomAccessFile.getChannel();
                    // The channel shares the file pointer, so seeking to the length makes the
                    // write an append; getBytes uses the platform default charset.
                    mRandomAccessFile.seek(mRandomAccessFile.length());
                    ByteBuffer buf = ByteBuffer.wrap(content.getBytes());
                    mFileChannel.write(buf);
                    mFileChannel.close();
                } finally {
                    mRandomAccessFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * An existing file is kept unchanged; an IOException is only printed.
     */
    public static void createNewFile(String filePath, String fileName) {
        File parentFile = FileUtils.makeDirs(filePath);
        if (parentFile == null) return;
        File file = new File(parentFile, fileName);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
