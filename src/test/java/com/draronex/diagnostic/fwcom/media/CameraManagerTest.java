/*
 * Checks CameraManager with a starter that does nothing. Asking for the captured file before any
 * capture result throws FileNotFoundException. A content Uri picked from the album is copied into
 * a local file whose path is returned.
 */
package com.draronex.diagnostic.fwcom.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

    @Test
    public void noPhotoWithoutACaptureAndAnAlbumContentUriIsCopied() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The starter ignores the intent, so no camera activity runs and no photo is ever written.
        CameraManager manager = new CameraManager(activity, (intent, requestCode) -> { });

        manager.capturePhoto(1987);
        try {
            // capturePhoto alone produced no file to return.
            manager.getFileUriAfterCapture(true);
            fail("nothing was captured yet");
        } catch (FileNotFoundException expected) {
        }

        // A content Uri without a readable path is copied into the app's pictures.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Robolectric's shadow content resolver serves these two bytes whenever the Uri is opened.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{9, 8}));
        String copy = manager.getFileUriFromAlbum(new Intent().setData(picked));
        // The returned string is a file path whose content equals the served bytes.
        assertArrayEquals(new byte[]{9, 8}, Files.readAllBytes(new File(copy).toPath()));
    }
}
