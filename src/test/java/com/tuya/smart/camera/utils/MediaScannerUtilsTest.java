/*
 * Robolectric tests of MediaScannerUtils. They check that notifyAlbum moves a file kept under a
 * Camera/<n> folder into the media store under DCIM/Camera/<n>, deletes the source and returns the
 * new path, and that it returns the input path untouched when it cannot insert. On legacy external
 * storage the files stay in place and are scanned through a provider call instead.
 * checkMediaFileExists and copyFile are also tested. JUnit builds a fresh instance for each test,
 * so tmp, context and utils are per test, while ScanRecorder.scanned is static and is cleared
 * before use.
 */
package com.tuya.smart.camera.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaScannerUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final MediaScannerUtils utils = new MediaScannerUtils(context);

    /**
     * Writes the file's own relative path as its contents, so a later read of the moved file
     * proves it holds the original's bytes; for example, a.jpg contains "storage/Camera/7/a.jpg".
     */
    private File media(String relative) throws Exception {
        File file = new File(tmp.getRoot(), relative);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), relative.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Fails the test when no row has that display name; with duplicate names only the first row's
     * RELATIVE_PATH is returned.
     */
    private String relativePathOf(Uri collection, String displayName) {
        try (Cursor c = context.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH},
                MediaStore.MediaColumns.DISPLAY_NAME + " = ?", new String[]{displayName}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The image and the video land in separate collections, Images and Video, yet both keep the
     * numbered folder under Camera, so 7 becomes DCIM/Camera/7.
     */
    @Test
    public void notifyAlbumMovesPhotoAndVideoIntoDcimCamera() throws Exception {
        File photo = media("storage/Camera/7/a.jpg");
        File video = media("storage/Camera/7/b.mp4");

        String photoPath = utils.notifyAlbum(photo.getPath(), "image/jpeg");
        String videoPath = utils.notifyAlbum(video.getPath(), "video/mp4");

        assertFalse(photo.exists());
        assertFalse(video.exists());
        assertEquals("storage/Camera/7/a.jpg", read(new File(photoPath)));
        assertEquals("storage/Camera/7/b.mp4", read(new File(videoPath)));
        assertEquals("DCIM/Camera/7", relativePathOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.jpg"));
        assertEquals("DCIM/Camera/7", relativePathOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "b.mp4"));
    }

    /**
     * The caller passes "storage//Camera/8/double.jpg", which names the same file as the one
     * created. The Camera/8 folder must still be recognised and the original removed.
     */
    @Test
    public void notifyAlbumTakesCameraFolderFromNormalisedParent() throws Exception {
        File photo = media("storage/Camera/8/double.jpg");
        String doubled = tmp.getRoot().getPath() + "/storage//Camera/8/double.jpg";

        String result = utils.notifyAlbum(doubled, "image/jpeg");

        assertFalse(photo.exists());
        assertTrue(result, result.contains("/DCIM/Camera/8/"));
        assertEquals("DCIM/Camera/8", relativePathOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "double.jpg"));
    }

    /**
     * An empty path, a Pictures folder instead of Camera, a file merely named Camera.jpg and a
     * text/plain file are each returned unchanged and left on disk.
     */
    @Test
    public void notifyAlbumReturnsPathUnchangedWhenItCannotBeInserted() throws Exception {
        assertEquals("", utils.notifyAlbum("", "image/jpeg"));
        File[] kept = {
                media("storage/Pictures/7/a.jpg"),
                media("storage/7/Camera.jpg"),
        };
        for (File file : kept) {
            assertEquals(file.getPath(), utils.notifyAlbum(file.getPath(), "image/jpeg"));
            assertTrue(file.exists());
        }
        File text = media("storage/Camera/7/notes.txt");
        assertEquals(text.getPath(), utils.notifyAlbum(text.getPath(), "text/plain"));
        assertTrue(text.exists());
        // The text file was never inserted, so a lookup with true, as NotifyAlbumExample passes
        // for image MIME types, finds nothing.
        assertFalse(utils.checkMediaFileExists(text, true));
    }

    /** Robolectric's media provider has no scanner: this one records each file it is asked to scan. */
    public static class ScanRecorder extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. It is a copy-on-write
         * list because the test thread polls it while scans may arrive from another thread.
         */
        static final List<String> scanned = new CopyOnWriteArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only "scan_file" calls are recorded, with arg as the path. Every call, recorded or
            // not, gets an empty Bundle back.
            if ("scan_file".equals(method)) {
                scanned.add(arg);
            }
            return new Bundle();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void notifyAlbumOnLegacyStorageScansEachPathInPlace() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        ScanRecorder.scanned.clear();
        // Registering under MediaStore.AUTHORITY routes the resolver's media-store calls to
        // ScanRecorder.
        Robolectric.setupContentProvider(ScanRecorder.class, MediaStore.AUTHORITY);
        File one = media("storage/Camera/3/one.jpg");
        File two = media("storage/Camera/3/two.mp4");

        // On legacy storage the path comes back unchanged because nothing is moved.
        assertEquals(one.getPath(), utils.notifyAlbum(one.getPath(), "image/jpeg"));
        assertEquals(two.getPath(), utils.notifyAlbum(two.getPath(), "video/mp4"));

        // Polls at most 100 times 50 ms, about 5 seconds, and stops as soon as both scans are
        // recorded.
        for (int i = 0; i < 100 && ScanRecorder.scanned.size() < 2; i++) {
            Thread.sleep(50);
        }
        // The recorded argument must equal the canonical path, not the path as passed in.
        assertTrue(ScanRecorder.scanned.toString(), ScanRecorder.scanned.contains(one.getCanonicalPath()));
        assertTrue(ScanRecorder.scanned.toString(), ScanRecorder.scanned.contains(two.getCanonicalPath()));
        assertTrue(one.exists());
        assertTrue(utils.checkMediaFileExists(one, true));
        assertFalse(utils.checkMediaFileExists(new File(tmp.getRoot(), "missing.jpg"), true));
    }

    @Test
    public void checkMediaFileExistsFindsInsertedNameOnly() throws Exception {
        File photo = media("storage/Camera/5/c.jpg");
        utils.notifyAlbum(photo.getPath(), "image/jpeg");

        assertTrue(utils.checkMediaFileExists(photo, true));
        assertFalse(utils.checkMediaFileExists(new File(tmp.getRoot(), "other.jpg"), true));
    }

    @Test
    public void copyFileWritesEveryByteIntoUri() throws Exception {
        // (byte) i wraps every 256 values, so bytes[256] is 0 and bytes[300] is 44. The 5000 bytes
        // are neither uniform nor tiny, which catches a partial or misordered copy.
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        File src = tmp.newFile("big.jpg");
        Files.write(src.toPath(), bytes);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "big.jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // Inserting a row first gives copyFile a writable content Uri.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        assertTrue(utils.copyFile(src.getPath(), uri));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        // A null Uri or a missing source file makes copyFile return false instead of throwing.
        assertFalse(utils.copyFile(src.getPath(), null));
        assertFalse(utils.copyFile(new File(tmp.getRoot(), "gone.jpg").getPath(), uri));
    }
}
