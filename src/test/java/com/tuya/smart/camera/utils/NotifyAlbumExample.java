/*
 * Runs notifyAlbum and then checkMediaFileExists on each listed entry with one shared
 * MediaScannerUtils, printing one line per entry.
 */
package com.tuya.smart.camera.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The README's example, run by Robolectric and left out of the default test run: for each
 * "path=mimeType" in -Dfiles (comma separated) it puts the file into the album and prints the path
 * that comes back and whether the album now holds the file.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyAlbumExample {

    @Test
    public void run() {
        MediaScannerUtils utils = new MediaScannerUtils(RuntimeEnvironment.getApplication());
        for (String entry : System.getProperty("files", "").split(",")) {
            // The limit of 2 splits at the first "=" only. Each entry must contain "=", or
            // pathAndMime[1] does not exist.
            String[] pathAndMime = entry.split("=", 2);
            String mime = pathAndMime[1];
            String result = utils.notifyAlbum(pathAndMime[0], mime);
            // The lookup uses the original path's name and passes true only for MIME types that
            // start with "image/".
            System.out.println(result + " " + utils.checkMediaFileExists(new File(pathAndMime[0]), mime.startsWith("image/")));
        }
    }
}
