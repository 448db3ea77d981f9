package com.common.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the outside utility library's ImagePicker (no registry serves it): takes a photo with
 * the camera (result 1), hands the capture on to be cropped (result 2) and reads the picture's bytes.
 */
public class ImagePicker {

    private Activity activity;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public void takePhoto() {
        activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
    }

    /**
     * Hands the captured picture to a crop screen, whose result comes back as result 2.
     */
    public void handleCapture(Intent data) {
        activity.startActivityForResult(new Intent("com.android.camera.action.CROP")
                .setDataAndType(data.getData(), "image/*"), 2);
    }

    public byte[] readImage(Uri uri, Intent data) {
        if (uri == null) {
            return null;
        }
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
