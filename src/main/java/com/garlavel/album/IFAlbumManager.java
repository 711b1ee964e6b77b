/*
 * Saves an image file into the shared Pictures album. saveToAlbum checks the file and builds a
 * time-stamped display name and a MIME type. It then takes the MediaStore path or the file-copy
 * path according to the API level. Both paths push the bytes through copy and return a boolean,
 * which becomes the listener's onSucceed or onFailed. Both paths use the singleton's most recent
 * Activity, for its content resolver or its application context, so getInstance must be given a
 * live activity before saving.
 */
package com.garlavel.album;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.garlavel.lifecycle.IAlbumListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * 保存图片到系统相册（Pictures）
 * API 29 and above insert the image through MediaStore; older versions copy it into the public
 * Pictures directory and have the media scanner index the copy.
 */
public class IFAlbumManager {

    private static final String TAG = "IFAlbumManager";
    protected static IFAlbumManager instance = null;
    /**
     * Overwritten by every getInstance call and read by both save paths.
     */
    protected Activity activity = null;

    /**
     * Created on the first call; each call keeps the Activity it is given.
     */
    public static synchronized IFAlbumManager getInstance(Activity activity) {
        if (instance == null) {
            instance = new IFAlbumManager();
        }
        instance.activity = activity;
        return instance;
    }

    private IFAlbumManager() {
    }

    /**
     * Copies the image at path into the album under a new name (time stamp + file name). The
     * listener hears onFailed when the file is missing or unreadable or the copy fails.
     */
    public void saveToAlbum(String path, IAlbumListener listener) {
        // A null path is handled the same way as a missing file.
        File source = path == null ? null : new File(path);
        if (source == null || !source.isFile() || !source.canRead()) {
            Log.e(TAG, "saveToAlbum: file missing or unreadable: " + path);
            listener.onFailed();
            return;
        }

        // The millisecond prefix keeps repeated saves of the same file from colliding: photo.png
        // saved at time 1234 becomes 1234_photo.png.
        String displayName = System.currentTimeMillis() + "_" + source.getName();
        // The type is guessed from the extension alone; a name such as save.dat, or one with no
        // known extension, falls back to image/jpeg.
        String mimeType = URLConnection.guessContentTypeFromName(source.getName());
        if (mimeType == null || !mimeType.startsWith("image/")) {
            mimeType = "image/jpeg";
        }

        boolean saved;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saved = insertToMediaStore(source, displayName, mimeType);
        } else {
            saved = copyToPicturesDirectory(source, displayName, mimeType);
        }

        if (saved) {
            listener.onSucceed();
        } else {
            listener.onFailed();
        }
    }

    private boolean insertToMediaStore(File source, String displayName, String mimeType) {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // Hidden from other apps until the bytes are written.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = null;
        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            // When no stream can be opened, the placeholder row is removed at once so that no
            // empty pending entry stays behind.
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                resolver.delete(uri, null, null);
                return false;
            }
            copy(source, out);

            // IS_PENDING is cleared only after copy returns, which publishes the image; if copy
            // throws, this step is skipped and the catch deletes the row.
            ContentValues done = new ContentValues();
            done.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // No half-written entry is left in the album.
            if (uri != null) {
                try {
                    resolver.delete(uri, null, null);
                } catch (Exception ignored) {
                }
            }
            return false;
        }
    }

    private boolean copyToPicturesDirectory(File source, String displayName, String mimeType) {
        // Creates the folder when it is absent; if that fails, the save fails before any file is
        // opened.
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!picturesDir.exists() && !picturesDir.mkdirs()) {
            Log.e(TAG, "saveToAlbum: cannot create " + picturesDir);
            return false;
        }
        File target = new File(picturesDir, displayName);
        try {
            copy(source, new FileOutputStream(target));
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partial copy so that a truncated image is not left in the folder.
            target.delete();
            return false;
        }

        // 通知媒体库扫描新图片，相册中即可看到
        MediaScannerConnection.scanFile(activity.getApplicationContext(),
                new String[]{target.getAbsolutePath()}, new String[]{mimeType}, null);
        return true;
    }

    /**
     * Copies the file into out and closes both streams.
     */
    private static void copy(File source, OutputStream out) throws IOException {
        // Try-with-resources also closes the stream the caller passed in, even when reading fails,
        // so callers must not use out afterwards.
        try (OutputStream output = out; InputStream in = new FileInputStream(source)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
    }
}
