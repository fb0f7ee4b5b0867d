/*
 * Checks what MainActivity's Cordova setup provides. Its plugin manager serves the three app
 * plugins under their service names. Cordova's camera PickerHelper starts the system photo picker
 * and routes the picker's result back to the plugin that asked for it. A small Camera plugin added
 * at run time records what comes back.
 */
package com.Meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import cordova.plugin.meltanor.chatbot.CustomChatbot;
import cordova.plugin.meltanor.compress.PluginCompress;
import cordova.plugin.meltanor.registration.CustomRegistration;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.camera.PickerHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Page page = new Page();

    @Test
    public void startServesTheThreePlugins() {
        assertTrue(page.plugins.getPlugin("CustomChatbot") instanceof CustomChatbot);
        assertTrue(page.plugins.getPlugin("CustomRegistration") instanceof CustomRegistration);
        assertTrue(page.plugins.getPlugin("PluginCompress") instanceof PluginCompress);
    }

    /** Stands for Cordova's camera code: records the result that reaches it. */
    static class Camera extends CordovaPlugin {
        /**
         * Filled by onActivityResult so the test can compare the request code, result code and
         * intent that arrived.
         */
        int requestCode;
        int resultCode;
        Intent intent;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.intent = intent;
        }
    }

    @Test
    public void photoPickerHandsThePickedUriToThePlugin() {
        Camera camera = new Camera();
        page.plugins.addService(new PluginEntry("Camera", camera));
        // addService initialises the plugin, which gives it the activity's Cordova interface;
        // PickerHelper takes it as the concrete CordovaInterfaceImpl.
        CordovaInterfaceImpl cordova = (CordovaInterfaceImpl) camera.cordova;
        ShadowActivity activity = shadowOf(page.activity);

        new PickerHelper().useNewPhotoPicker(camera, page.activity, cordova, 7, new Intent().setType("image/*"));
        Intent picker = activity.peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        Uri picked = Uri.parse("content://media/picker/0/1");
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(7, camera.requestCode);
        assertEquals(Activity.RESULT_OK, camera.resultCode);
        assertEquals(picked, camera.intent.getData());

        new PickerHelper().useNewPhotoPicker(camera, page.activity, cordova, 8, new Intent().setType("video/*"));
        assertEquals("video/*", activity.getNextStartedActivityForResult().intent.getType());
    }
}
