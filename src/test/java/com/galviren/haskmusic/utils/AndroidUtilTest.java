/*
 * Checks AndroidUtil against a MainActivity set up fresh for each test. A permission already
 * granted is not requested again. A PNG file is inserted into external MediaStore images and
 * reported as SAVE_PHOTO_SUCCESS. A missing file is reported as SAVE_PHOTO_FAILED after its
 * MediaStore row is deleted. With no current activity, nothing is sent.
 */
package com.galviren.haskmusic.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.galviren.haskmusic.MainActivity;
import com.galviren.haskmusic.Sent;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;

@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Setting up the activity makes it UnityPlayer.currentActivity, which the last test shows
        // these calls need.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void asksTheSystemOnlyForAPermissionNotYetGranted() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AndroidUtil.requestPermission(Manifest.permission.CAMERA, 8);
        // CAMERA was granted above, so no request reaches the system.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // RECORD_AUDIO is not granted, so it is requested with the caller's code 7.
        AndroidUtil.requestPermission(Manifest.permission.RECORD_AUDIO, 7);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
    }

    @Test
    public void savesAPictureAsAPngInMediaStore() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 5 by 3 PNG so that the saved copy can be decoded and compared.
            Bitmap.createBitmap(5, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        AndroidUtil.saveImageToMediaStore(file.getPath());

        // The first insert must target external images with the PNG MIME type.
        InsertStatement insert = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("image/png", insert.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));
        BitmapFactory.Options saved = new BitmapFactory.Options();
        // The test expects id 1 for the row the save just inserted.
        Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        try (InputStream in = activity.getContentResolver().openInputStream(entry)) {
            // Decoding through the options fills in the MIME type and the size. Getting 5 and 3
            // back shows the file's pixels were written to the entry.
            BitmapFactory.decodeStream(in, null, saved);
        }
        assertEquals("image/png", saved.outMimeType);
        assertEquals(5, saved.outWidth);
        assertEquals(3, saved.outHeight);
        assertEquals(Collections.singletonList("SAVE_PHOTO_SUCCESS"), Sent.messages());
    }

    @Test
    public void reportsAFailureForAMissingFileAndNothingWithoutAnActivity() {
        AndroidUtil.saveImageToMediaStore(new File(activity.getCacheDir(), "none.png").getPath());
        assertEquals(Collections.singletonList("SAVE_PHOTO_FAILED"), Sent.messages());
        Uri entry = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1");
        // Even a failed save leaves an inserted row, id 1, which the test expects to be deleted
        // again.
        assertEquals(entry, shadowOf(activity.getContentResolver()).getDeleteStatements().get(0).getUri());

        UnityPlayer.currentActivity = null;
        AndroidUtil.saveImageToMediaStore(new File(activity.getCacheDir(), "none.png").getPath());
        // Sent.messages reads the whole log, so a count still at 1 means the second call sent
        // nothing.
        assertEquals(1, Sent.messages().size());
    }
}
