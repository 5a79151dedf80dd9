/*
 * Static helpers that Unity calls through its current activity. One copies a decoded image file
 * into the shared image collection as a PNG and tells Unity whether that worked. The other asks
 * for one runtime permission, whose outcome MainActivity forwards to Unity. Both return at once,
 * sending nothing, when no activity is attached.
 */
package com.galviren.haskmusic.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galviren.haskmusic.Constants;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.OutputStream;

public class AndroidUtil {
    public static void saveImageToMediaStore(String fileName) {
        final Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        ContentResolver contentResolver = unityActivity.getContentResolver();
        // insert returns null when no entry can be made; flag then stays false and only the
        // failure message is sent.
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        boolean flag = false;
        if (uri != null) {
            Bitmap bitmap = null;
            OutputStream bos = null;
            try {
                // A file that cannot be decoded gives a null bitmap, so compress throws and the
                // catch leaves flag false, which deletes the entry below.
                bitmap = BitmapFactory.decodeFile(fileName);
                bos = contentResolver.openOutputStream(uri);      // 打开相册条目的输出流
                // PNG is lossless, so the quality value 90 has no effect.
                flag = bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (bitmap != null) bitmap.recycle();
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (IOException e) {
                    // A failed close counts as failure even after compress succeeded, so that
                    // entry is deleted too.
                    flag = false;
                    e.printStackTrace();
                }
            }
            if (!flag) {
                // The entry that could not be written is removed, so the gallery keeps no empty image.
                contentResolver.delete(uri, null, null);
            }
        }
        UnityPlayer.UnitySendMessage(Constants.CALLBACK_OBJECT, Constants.CALLBACK_METHOD, flag ? "SAVE_PHOTO_SUCCESS" : "SAVE_PHOTO_FAILED");
    }

    public static void requestPermission(String permission, int requestCode) {
        Activity unityActivity = UnityPlayer.currentActivity;
        if (unityActivity == null) {
            return;
        }
        // Nothing is requested, and no result message reaches Unity, when the permission is
        // already granted; otherwise requestCode comes back in MainActivity's callback.
        if (ContextCompat.checkSelfPermission(unityActivity, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(unityActivity, permission)) {
                ActivityCompat.requestPermissions(unityActivity, new String[] {permission}, requestCode);
            } else {
                ActivityCompat.requestPermissions(unityActivity, new String[] {permission}, requestCode);
            }
        }
    }
}
