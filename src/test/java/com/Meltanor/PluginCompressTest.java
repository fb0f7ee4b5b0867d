/*
 * Exercises PluginCompress's compress and delete actions through Cordova's bridge. Compress takes
 * an image path and answers with JSON whose path field names a JPEG written to the app's external
 * files directory. Delete takes a path and answers ok or error. Each test first writes its own
 * input files into the app's private files directory.
 */
package com.Meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class PluginCompressTest {
    private final Page page = new Page();

    /**
     * Writes a blank ARGB_8888 bitmap of the given size and format at quality 100, so the input's
     * size and format are known when the output is checked.
     */
    private File image(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        File file = new File(page.activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 100, out);
        }
        return file;
    }

    /**
     * Takes the reply from its first '{' to the end and reads the output file from its path field;
     * this fails if the reply holds no JSON.
     */
    private File compress(File image) throws Exception {
        page.exec("PluginCompress", "compress", image.getPath());
        String messages = page.messages();
        return new File(new JSONObject(messages.substring(messages.indexOf('{'))).getString("path"));
    }

    @Test
    public void compressWritesAJpegOfEachImageToItsOwnFile() throws Exception {
        // Runs AsyncTask work inline so the compress result is already queued when messages()
        // drains the bridge.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File first = compress(image("a.png", 4, 3, Bitmap.CompressFormat.PNG));
        // Moves the clock forward 5 ms between the two calls; the test then requires two distinct
        // output files.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 5);
        File second = compress(image("b.jpg", 5, 2, Bitmap.CompressFormat.JPEG));

        assertNotEquals(first, second);
        assertEquals(page.activity.getExternalFilesDir(null), first.getParentFile());
        // The output name is comp_ followed by digits and .jpg, and the file starts with the JPEG
        // start-of-image marker FF D8 even when the input was a PNG.
        assertTrue(first.getName().matches("comp_\\d+\\.jpg"));
        byte[] jpeg = Files.readAllBytes(first.toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap picture = BitmapFactory.decodeFile(first.getPath());
        // The 4x3 PNG stays 4x3 and the 5x2 JPEG keeps width 5, so compression does not resize.
        assertEquals(4, picture.getWidth());
        assertEquals(3, picture.getHeight());
        assertEquals(5, BitmapFactory.decodeFile(second.getPath()).getWidth());
    }

    @Test
    public void compressOfAFileThatIsNoImageReachesTheErrorCallback() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As on a device, the decoder gives null for bytes that are no image.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(page.activity.getFilesDir(), "note.txt");
        Files.write(text.toPath(), "no picture".getBytes());

        page.exec("PluginCompress", "compress", text.getPath());
        // A file that cannot be decoded fails with status 9 and a message naming its path.
        assertTrue(page.messages().contains("F09 PluginCompress1 sCannot decode " + text.getPath()));
    }

    @Test
    public void deleteRemovesOnlyFilesInTheAppsStorage() throws Exception {
        File inside = image("c.png", 1, 1, Bitmap.CompressFormat.PNG);
        File outside = File.createTempFile("outside", ".txt");
        outside.deleteOnExit();
        String dataDir = page.activity.getApplicationInfo().dataDir;
        // Climbs from the data directory to the root with one /.. per path element, then appends
        // the outside path; e.g. /data/user/0/pkg has 4 elements, giving
        // /data/user/0/pkg/../../../.. followed by the temp file's absolute path.
        String climbing = dataDir + "/..".repeat(Paths.get(dataDir).getNameCount()) + outside.getPath();

        page.exec("PluginCompress", "delete", inside.getPath());
        // The first delete of a file inside app storage succeeds on callback 1 and removes the
        // file.
        assertTrue(page.messages().contains("S01 PluginCompress1 sok"));
        assertFalse(inside.exists());
        page.exec("PluginCompress", "delete", inside.getPath());
        page.exec("PluginCompress", "delete", outside.getPath());
        page.exec("PluginCompress", "delete", climbing);
        String messages = page.messages();
        // Callbacks 2 to 4 all fail: the already deleted file, a file outside app storage, and the
        // climbing path that resolves to it; the outside file survives.
        assertTrue(messages.contains("F09 PluginCompress2 serror"));
        assertTrue(messages.contains("F09 PluginCompress3 serror"));
        assertTrue(messages.contains("F09 PluginCompress4 serror"));
        assertTrue(outside.exists());
    }
}
