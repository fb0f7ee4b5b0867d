/*
 * Routes a Cordova media-pick request through the AndroidX photo picker. It maps the intent's MIME
 * type to a media filter and registers a launcher on the activity's result registry. The
 * launcher's callback feeds the picked uri back through the Cordova interface as an ordinary
 * activity result for the plugin. The launcher is static and one-shot: the callback unregisters it
 * and clears the field, so the next call registers a fresh one.
 */
package org.apache.cordova.camera;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

public class PickerHelper {
    private String TAG = "PickerHelper";

    private static ActivityResultLauncher<PickVisualMediaRequest> launcher;

    public void useNewPhotoPicker(final CordovaPlugin plugin, AppCompatActivity activity, final CordovaInterfaceImpl impl, final int requestCode, final Intent intent) {

        // Lets impl.onActivityResult below deliver the picked media to the plugin
        impl.setActivityResultCallback(plugin);

        ActivityResultContracts.PickVisualMedia.VisualMediaType mediaType = null;

        String type = intent.getType();
        if (type != null) {

            if (type.equals("image/*")) {
                mediaType = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
            } else if (type.equals("video/*")) {
                mediaType = ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
            }
        }

        PickVisualMediaRequest.Builder pickerRequestBuilder = new PickVisualMediaRequest.Builder();

        if (mediaType != null) {
            pickerRequestBuilder.setMediaType(mediaType);
        }

        // If an earlier picker has not answered yet, its launcher is reused. Its callback still
        // carries the earlier requestCode and intent.
        if (launcher == null) {
            launcher = activity.getActivityResultRegistry().register("NewPhotoPicker", new ActivityResultContracts.PickVisualMedia(), uri -> {

                // A null uri means the picker was closed without a choice.
                impl.onActivityResult(requestCode, uri != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent.setData(uri));

                // Unregistering frees the "NewPhotoPicker" key, so a later call can register under
                // it again.
                launcher.unregister();
                launcher = null;
            });
        }

        launcher.launch(pickerRequestBuilder.build());
    }
}
