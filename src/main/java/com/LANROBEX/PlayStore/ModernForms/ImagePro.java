package com.LANROBEX.PlayStore.ModernForms;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picks a photo for a device or a group, from the camera or the gallery. Every request is started
 * from the calling fragment, so the result arrives in that fragment's onActivityResult with
 * CAMERA_CODE or GALLERY_CODE, where getImagePath turns it into a bitmap. The callers shrink it to
 * 75 x 75, so the camera's own preview bitmap is enough and no file is written.
 */
@SuppressWarnings("deprecation")
public class ImagePro {
    private static final String TAG = "ImagePro";

    public static final int CAMERA_CODE = 101;
    public static final int GALLERY_CODE = 102;

    /** Longest side a gallery image is decoded to; the callers scale it further down. */
    private static final int MAX_SIDE = 512;

    private final Activity activity;

    public ImagePro(Activity activity) {
        this.activity = activity;
    }

    /**
     * Lets the user choose between the camera and the gallery.
     */
    public void openImagePickOption(Fragment fragment) {
        String[] options = {activity.getString(R.string.image_pro_take_photo),
                activity.getString(R.string.image_pro_choose_photo)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.image_pro_title)
                .setItems(options, (dialog, which) -> {
                    if (which == 0) {
                        captureImage(fragment);
                    } else {
                        pickImage(fragment);
                    }
                })
                .setNegativeButton(R.string.image_pro_cancel, null)
                .show();
    }

    public void pickImage(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.image_pro_choose_photo)), GALLERY_CODE);
    }

    /**
     * The manifest declares the camera permission, so Android refuses the capture intent until it
     * is granted: it is asked for first, and the user taps again once it is given.
     */
    public void captureImage(Fragment fragment) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_CODE);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            fragment.startActivityForResult(intent, CAMERA_CODE);
        } else {
            Log.d(TAG, "captureImage: no camera app");
        }
    }

    /**
     * Reads the picked or captured image. The bitmap is null when the result holds none.
     */
    public ImageResult getImagePath(int requestCode, int resultCode, Intent data) {
        Bitmap bitmap = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == CAMERA_CODE) {
                Bundle extras = data.getExtras();
                if (extras != null && extras.get("data") instanceof Bitmap) {
                    bitmap = (Bitmap) extras.get("data");
                }
            } else if (requestCode == GALLERY_CODE && data.getData() != null) {
                bitmap = decode(data.getData());
            }
        }
        return new ImageResult(bitmap);
    }

    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "decode: " + uri, e);
            return null;
        }
    }

    public static class ImageResult {
        private final Bitmap bitmap;

        ImageResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
