/*
 * Compresses an image file off the main thread and saves the result as a JPEG in the app's
 * external files directory. compress starts a Compress task. doInBackground decodes the source,
 * re-encodes it in memory at quality 70 and copies the bytes to disk. It returns a three-slot
 * array that onPostExecute hands to the OnSaveListener as either a completed path or an error
 * message. delete is a plain file removal used by the plugin after its own location check.
 */
package cordova.plugin.meltanor.compress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {
    public static final String ACQUISITION_MODE = "acquisitionMode";
    public static final int API_NOT_ENABLED = -2;
    public static final int BACKGROUND_THRESHOLD = 155;
    public static final int HIGHER_SAMPLING_THRESHOLD = 2200;
    public static final String IMAGE_NAME = "comp_";
    public static final String IMG_TYPE = "img";
    public static final int INTERVAL_FRAME = 700;
    public static final String PATH_RESULT = "path";
    public static final String PDF_EXT = "pdf";
    public static final String PDF_TYPE = "pdf";
    public static final int PHOTO_QUALITY = 70;
    public static final String SCHEME = "content";
    public static final int SHOW_MANUAL_MODE_INTERVAL = 5000;
    public static final int START_COMPRESS = 104;
    public static final int START_LIVE_DETECTION = 103;
    public static final String TYPE_RESULT = "type";
    public static final String WHICH_API = "which_api";
    private static final String TAG = "Utils";
    public static final String[] MIME_TYPES = {"image/*", "application/pdf"};

    public interface OnSaveListener {
        void onCompleted(String[] paths);

        void onError(String message);
    }

    /**
     * A new task is created per call. Tasks started with execute run one at a time on AsyncTask's
     * shared serial executor.
     */
    public static void compress(Context context, String f, OnSaveListener onSaveListener) {
        new Compress(context, onSaveListener).execute(f);
    }

    /**
     * Returns false rather than throwing when the file is missing or cannot be removed.
     */
    public static boolean delete(String f) {
        return new File(f).delete();
    }

    public static class Compress extends AsyncTask<String, Integer, String[]> {
        private Context context;
        private OnSaveListener onSaveListener;

        Compress(Context context, OnSaveListener onSaveListener) {
            this.context = context;
            this.onSaveListener = onSaveListener;
        }

        @Override
        protected String[] doInBackground(String... params) {
            Log.d(Utils.TAG, params[0]);
            // Copy buffer of 100 KiB, used to move the encoded bytes from memory to the file.
            byte[] buffer = new byte[102400];
            String[] result = new String[3];
            // Milliseconds, e.g. comp_1700000000123.jpg, so images compressed one after the other
            // each get their own file.
            String timestamp = String.valueOf(System.currentTimeMillis());
            String image = Utils.IMAGE_NAME + timestamp + ".jpg";
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                File img = new File(params[0]);
                // Default options decode the image at full size with no sampling, so a large photo
                // is held whole in memory.
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bmp = BitmapFactory.decodeFile(img.getAbsolutePath(), options);
                // decodeFile returns null for an unreadable or non-image file; raising IOException
                // sends that case down the error path.
                if (bmp == null) {
                    throw new IOException("Cannot decode " + params[0]);
                }
                // The output is JPEG whatever the source format was.
                bmp.compress(Bitmap.CompressFormat.JPEG, Utils.PHOTO_QUALITY, out);
                byte[] byteArray = out.toByteArray();
                // The copy loop writes in buffer-sized chunks, e.g. 250000 encoded bytes become
                // writes of 102400, 102400 and 45200.
                ByteArrayInputStream in = new ByteArrayInputStream(byteArray);
                File outDir = new File(this.context.getExternalFilesDir(null).getPath());
                if (!outDir.exists()) {
                    outDir.mkdirs();
                    // The false owner-only flag grants read, write and execute to all users, not
                    // just the app.
                    outDir.setReadable(true, false);
                    outDir.setWritable(true, false);
                    outDir.setExecutable(true, false);
                }
                try (FileOutputStream fos = new FileOutputStream(new File(outDir.getPath(), image))) {
                    while (true) {
                        int read = in.read(buffer);
                        if (read == -1) {
                            break;
                        }
                        fos.write(buffer, 0, read);
                    }
                    fos.flush();
                    // Forces the bytes to storage before the path is reported, so the caller never
                    // sees a file that is only partly written.
                    fos.getFD().sync();
                }
                in.close();
                // Slot 0 is the path and slot 1 the type. On IOException the path stays null, slot
                // 2 holds the message and onError fires instead of onCompleted.
                result[0] = this.context.getExternalFilesDir(null) + "/" + image;
                result[1] = Utils.IMG_TYPE;
            } catch (IOException ex) {
                Log.e(Utils.TAG, ex.getMessage(), ex);
                result[2] = ex.getMessage();
            }
            return result;
        }

        /**
         * Runs on the main thread, so both listener callbacks reach the plugin there.
         */
        @Override
        protected void onPostExecute(String[] result) {
            if (result[0] == null) {
                this.onSaveListener.onError(result[2]);
                return;
            }
            this.onSaveListener.onCompleted(result);
        }
    }
}
