/*
 * Cordova entry point that turns JavaScript calls into image compression or file deletion. For
 * "compress" the first argument, a file path, goes to Utils.compress, whose background result
 * comes back through the listener as success with {"path": ...} or as error. For "delete" the file
 * is removed only when its canonical path lies under the app's data directory or its external
 * storage directory.
 */
package cordova.plugin.meltanor.compress;

import android.content.Context;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

public class PluginCompress extends CordovaPlugin {
    private static final String TAG = "PluginCompress";
    private Context context;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Refreshed on every call, and isInAppStorage reads it, so it must be set before either
        // branch runs.
        this.context = this.cordova.getActivity().getApplicationContext();
        Log.d(TAG, "Cordova Plugin started with action: " + action + ", argument: " + args);
        if (action.equals(Const.COMPRESS)) {
            Utils.compress(this.context, args.getString(0), new Utils.OnSaveListener() {
                @Override
                public void onCompleted(String[] res) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("path", res[0]);
                        Log.d(PluginCompress.TAG, res[0]);
                        callbackContext.success(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String exception) {
                    callbackContext.error(exception);
                }
            });
        } else if (action.equals(Const.DELETE)) {
            String path = args.getString(0);
            // The && short-circuits, so Utils.delete never runs for a path outside app storage.
            if (isInAppStorage(path) && Utils.delete(path)) {
                callbackContext.success("ok");
            } else {
                callbackContext.error("error");
            }
        }
        return true;
    }

    private boolean isInAppStorage(String path) {
        try {
            // Canonical form resolves ".." and symlinks, so a path like dataDir/../other is judged
            // by where it really points.
            String target = new File(path).getCanonicalPath();
            File externalFiles = this.context.getExternalFilesDir(null);
            // The external root is the parent of the files dir, the app's own external folder. It
            // is null when external storage is unavailable, and the loop skips it.
            File[] roots = {
                    new File(this.context.getApplicationInfo().dataDir),
                    externalFiles != null ? externalFiles.getParentFile() : null
            };
            for (File root : roots) {
                // The added separator stops a sibling such as "/data/data/com.Meltanor2" from
                // matching root "/data/data/com.Meltanor", and rejects the root itself.
                if (root != null && target.startsWith(root.getCanonicalPath() + File.separator)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }
}
