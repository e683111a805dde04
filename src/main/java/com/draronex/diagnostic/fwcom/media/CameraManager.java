package com.draronex.diagnostic.fwcom.media;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the system camera app, or picks one from the album, through the launcher so
 * that the result returns to it. Photos are kept in the app's Pictures folder.
 */
public class CameraManager {
    private final Activity activity;
    private final IActivityLauncher launcher;
    private File photoFile;
    private Uri photoUri;

    public CameraManager(Activity activity, IActivityLauncher launcher) {
        this.activity = activity;
        this.launcher = launcher;
    }

    /**
     * Starts the camera app writing into a new file; the result arrives with requestCode.
     */
    public void capturePhoto(int requestCode) {
        File file = newPictureFile("IMG_", ".jpg");
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            // A file Uri may not leave the app from Android 7 on; the provider is in the manifest.
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        photoFile = file;
        photoUri = uri;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        launcher.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the album to pick one image; the result arrives with requestCode.
     */
    public void openAlbum(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        launcher.startActivityForResult(intent, requestCode);
    }

    /**
     * The photo of the last capturePhoto, once the camera app has written it.
     *
     * @param fileScheme true for a file:// Uri, false for the Uri the camera app wrote to
     */
    public Uri getFileUriAfterCapture(boolean fileScheme) throws FileNotFoundException {
        if (photoFile == null || photoFile.length() == 0) {
            throw new FileNotFoundException("no photo captured");
        }
        return fileScheme ? Uri.fromFile(photoFile) : photoUri;
    }

    /**
     * The file path of the image picked in the album. An image the app can't read by path (scoped
     * storage, cloud albums) is copied into the app's Pictures folder first.
     */
    public String getFileUriFromAlbum(Intent data) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            throw new FileNotFoundException("no image picked");
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = activity.getContentResolver();
        String path = queryPath(resolver, uri);
        if (path != null && new File(path).canRead()) {
            return path;
        }
        String type;
        try {
            type = resolver.getType(uri);
        } catch (RuntimeException e) {
            type = null;
        }
        String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        File copy = newPictureFile("ALBUM_", "." + (extension == null ? "jpg" : extension));
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            copy.delete();
            throw e;
        } finally {
            in.close();
        }
        return copy.getAbsolutePath();
    }

    @SuppressWarnings("deprecation")
    private static String queryPath(ContentResolver resolver, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // a provider without a _data column
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private File newPictureFile(String prefix, String suffix) {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, prefix + stamp + suffix);
    }
}
