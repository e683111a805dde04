package com.draronex.diagnostic.fwcom.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
    private Intent started;
    private int startedCode;

    private CameraManager newManager(Activity activity) {
        return new CameraManager(activity, new IActivityLauncher() {
            @Override
            public void startActivityForResult(Intent intent, int requestCode) {
                started = intent;
                startedCode = requestCode;
            }
        });
    }

    private static byte[] read(File file) throws Exception {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        in.read(data);
        in.close();
        return data;
    }

    @Test
    public void captureGivesTheWrittenPhotoAndAlbumGivesAReadablePath() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraManager manager = newManager(activity);

        manager.capturePhoto(1987);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        assertEquals(1987, startedCode);
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.peldatix.fileprovider", output.getAuthority());
        try {
            manager.getFileUriAfterCapture(true);
            fail("nothing was captured yet");
        } catch (FileNotFoundException expected) {
        }
        // What the camera app does: writes the file the Uri stands for.
        File shot = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        FileOutputStream out = new FileOutputStream(shot);
        out.write(new byte[]{1, 2, 3});
        out.close();
        Uri photo = manager.getFileUriAfterCapture(true);
        assertEquals("file", photo.getScheme());
        assertEquals(shot.getPath(), photo.getPath());

        manager.openAlbum(1988);
        assertEquals(Intent.ACTION_PICK, started.getAction());
        assertEquals(1988, startedCode);
        assertEquals(photo.getPath(), manager.getFileUriFromAlbum(new Intent().setData(photo)));
        // A content Uri without a readable path is copied into the app's pictures.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{9, 8}));
        String copy = manager.getFileUriFromAlbum(new Intent().setData(picked));
        assertArrayEquals(new byte[]{9, 8}, read(new File(copy)));
    }
}
