/*
 * Publishes a camera image or video file to the device gallery, and checks whether such a file is
 * already there. On Android Q and later without legacy external storage, notifyAlbum inserts a
 * MediaStore row under a DCIM relative path. It then fills that row through copyFile and
 * copyFileWithStream, deletes the source, and returns the path read back from the new row.
 * Otherwise it asks the media scanner to scan the file where it is. checkMediaFileExists makes the
 * same version split, and the Context given to the constructor supplies every ContentResolver
 * used.
 */
package com.tuya.smart.camera.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import com.tuya.smart.android.common.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaScannerUtils {


    private final Context context;
    /**
     * Set by each scanner-path call to notifyAlbum, so a later call overwrites it; the scan
     * callbacks use their own array slot, not this field.
     */
    private MediaScannerConnection mMediaScanner;
    private static final String TAG = "MediaScannerUtils";

    public MediaScannerUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns the path callers should keep using: the input path when nothing moved, or the
     * MediaStore DATA path after a successful copy. On the scoped-storage branch mimeType must be
     * non-null, because startsWith is called on it. Types other than image/ or video/ insert
     * nothing, and the path comes back unchanged.
     */
    public String notifyAlbum(final String path, final String mimeType) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only scoped storage needs the MediaStore copy; earlier versions and legacy storage
            // fall through to the scanner below.
            if (!Environment.isExternalStorageLegacy()) {
                File srcFile = new File(path);
                // A bare file name has no parent, so no relative path can be built from it.
                if (TextUtils.isEmpty(srcFile.getParent())) {
                    return path;
                }
                String relativePath;
                try {
                    // Example: for "/storage/emulated/0/Camera/123/a.jpg" the parent's substring
                    // from "Camera" is "Camera/123", and the result is "DCIM/Camera/123". If
                    // "Camera" is absent, or appears only in the file name, substring throws and
                    // the path is returned unchanged.
                    relativePath = Environment.DIRECTORY_DCIM + "/" + srcFile.getParent().substring(srcFile.getParent().indexOf("Camera"));
                } catch (Exception e){
                    e.printStackTrace();
                    return path;
                }
                Uri insertUri = null;
                if (mimeType.startsWith("image/")) {
                    insertUri = insertImageFileIntoMediaStore(srcFile, mimeType, relativePath);
                } else if (mimeType.startsWith("video/")) {
                    insertUri = insertVideoFileIntoMediaStore(srcFile, mimeType, relativePath);
                }
                if (insertUri != null) {
                    if (copyFile(path, insertUri)) {
                        L.d(TAG, "insert media into mediaStore success");
                        // The source is removed only after a successful copy, so on failure the
                        // original stays at path. A failed delete is simply not logged, and the
                        // new path is still returned.
                        if(srcFile.delete()){
                            L.d(TAG,"delete srcFile success");
                        }
                        // Resolves the new content URI back to a file path through its DATA
                        // column.
                        return getRealPathFromURI(insertUri);
                    } else {
                        L.d(TAG, "insert media into mediaStore fail");
                        // The empty entry that was inserted is removed, so the album keeps no broken item.
                        context.getContentResolver().delete(insertUri, null, null);
                    }
                }
                return path;
            }
        }
        // Each call's client scans and disconnects through the connection that the same call made.
        final MediaScannerConnection[] scanner = new MediaScannerConnection[1];
        // After connect, onMediaScannerConnected starts the scan of path and onScanCompleted
        // disconnects. The null checks skip any callback that arrives while no connection is
        // stored.
        MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                if (null != scanner[0]) {
                    scanner[0].scanFile(path, mimeType);
                }
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (null != scanner[0]) {
                    scanner[0].disconnect();
                }
            }
        };

        mMediaScanner = new MediaScannerConnection(context, client);
        // Stored before connect is submitted, so the callbacks can always reach the connection.
        scanner[0] = mMediaScanner;

        // A single worker with a queue bounded at 1024 runs the connect. shutdown lets that one
        // task finish and then ends the thread, so notifyAlbum returns without waiting for the
        // scan.
        ExecutorService executorService = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(1024), new ThreadPoolExecutor.AbortPolicy());

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                scanner[0].connect();
            }
        });
        executorService.shutdown();
        return path;
    }

    /**
     * On scoped storage this matches rows by display name only, in any folder of the chosen
     * collection, and mediafile must be non-null there. Because the match uses LIKE, "_" and "%"
     * in the name act as wildcards: "a_1.jpg" also matches "ab1.jpg". On other storage it checks
     * the file on disk, and a null file gives false.
     */
    public boolean checkMediaFileExists(File mediafile, boolean isImage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Environment.isExternalStorageLegacy()) {
                Uri uri = null;
                if (isImage) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
                String selection = MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?";

                String[] selectionArgs = new String[]{mediafile.getName()};

                // The order has no effect on the result, since only the presence of a first row is
                // tested.
                String sortOrder = MediaStore.MediaColumns.DISPLAY_NAME + "  desc";
                Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
                boolean isSuccess = cursor != null && cursor.moveToNext();
                if (cursor != null) {
                    cursor.close();
                }
                return isSuccess;
            }
        }
        return mediafile != null && mediafile.exists();
    }


    /**
     * loadInBackground runs the query on the calling thread. The code expects a non-null cursor
     * with at least one row and returns the DATA value of the first row.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    /**
     * Returns null before Q or for an empty relative path. Otherwise it returns the URI of a new
     * row carrying name, description, modified time, MIME type and relative path; the file's bytes
     * are written later by copyFile.
     */
    private Uri insertImageFileIntoMediaStore(File imageFile, String mimeType, String relativePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        if (TextUtils.isEmpty(relativePath)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFile.getName());
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, imageFile.getName());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, imageFile.lastModified());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Works like the image insert, but adds the row to the video collection.
     */
    private Uri insertVideoFileIntoMediaStore(File videoFile, String mimeType, String relativePath) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        if (TextUtils.isEmpty(relativePath)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        values.put(MediaStore.MediaColumns.DISPLAY_NAME, videoFile.getName());
        values.put(MediaStore.Video.VideoColumns.DESCRIPTION, videoFile.getName());
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, videoFile.lastModified());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        return resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }


    /**
     * Returns false for a null URI, a null output stream, a missing source file or any exception;
     * for a missing source the output stream is closed first. Otherwise the result comes from
     * copyFileWithStream, and the finally block closes both streams once more.
     */
    public boolean copyFile(String srcPath, Uri destUri) {
        ContentResolver resolver = context.getContentResolver();
        OutputStream outputStream = null;
        if (destUri == null) {
            return false;
        }
        try {
            outputStream = resolver.openOutputStream(destUri);
            if (outputStream == null) {
                // 不能删除文件
                return false;
            }
            File file = new File(srcPath);
            if (!file.exists()) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return false;
            }

            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                return copyFileWithStream(outputStream, inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Copies until read returns -1, so an empty input still returns true. Both streams are closed
     * here in the finally block, so callers cannot use them afterwards.
     */
    private boolean copyFileWithStream(OutputStream outputStream, InputStream inputStream) {
        if (outputStream == null || inputStream == null) {
            return false;
        }
        try {
            // A 3000-byte file is read in chunks of 1444, 1444 and 112 bytes, each written and
            // flushed, and then read returns -1.
            byte buffer[] = new byte[1444];
            while (true) {
                final int count = inputStream.read(buffer);
                if (count == -1) {
                    break;
                }
                outputStream.write(buffer, 0, count);
                outputStream.flush();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                outputStream.close();
                inputStream.close();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }

}
