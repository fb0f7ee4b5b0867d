package com.Meltanor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A page of the app in a test: MainActivity started, its page loaded, and plugins called through
 * Cordova's bridge as cordova.js does (gap_init prompt, _cordovaNative.exec, retrieveJsMessages).
 */
class Page {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    // CordovaActivity gives its web view the id 100
    final SystemWebView webView = activity.findViewById(100);
    final PluginManager plugins = webView.getCordovaWebView().getPluginManager();
    private final ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    private final StringBuilder received = new StringBuilder();
    private final int secret;
    private int callbackId;

    Page() {
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "https://localhost/index.html", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
    }

    /** cordova.exec(ok, fail, service, action, [arg]) with callback id service + count; what it posts runs on {@link #idle()}. */
    void exec(String service, String action, String arg) throws Exception {
        keep(bridge.exec(secret, service, action, service + ++callbackId, new JSONArray().put(arg).toString()));
    }

    /** What the page has been sent since the last call, e.g. "S01 PluginCompress1 sok" (status 1 ok, 9 error). */
    String messages() throws Exception {
        idle();
        keep(bridge.retrieveJsMessages(secret, false));
        String messages = received.toString();
        received.setLength(0);
        return messages;
    }

    private void keep(String sent) {
        if (sent != null) {
            received.append(sent);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
