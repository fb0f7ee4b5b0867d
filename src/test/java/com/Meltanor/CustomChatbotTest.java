/*
 * Drives the CustomChatbot plugin through Cordova's bridge in a Robolectric page, then checks what
 * appears on screen and what the page is sent back. Each test first opens the chat with a JSON
 * config, which adds a fragment tagged ChatBotWebView holding the web view. It then acts on that
 * web view through its client, its buttons, the plugin's close action or the activity lifecycle.
 * Callback ids count up within each test, so the open call answers on CustomChatbot1 and the next
 * call on CustomChatbot2.
 */
package com.Meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomChatbotTest {
    private static final String URL = "https://chat.example.test/start";
    /**
     * Config used by the tests that check navigation, storage clean-up and SSL handling;
     * urlScheme, cleanStorage and skipSSLCheck are each switched on here.
     */
    private static final String CFG = "{\"url\":\"" + URL + "\",\"urlScheme\":\"meltanor\",\"cleanStorage\":true,\"skipSSLCheck\":true}";
    private final Page page = new Page();

    private Fragment fragment(String tag) {
        return page.activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Idles the main looper before looking up the fragment, because the plugin's posted work,
     * including adding the fragment, only runs then.
     */
    private WebView open(String cfg) throws Exception {
        page.exec("CustomChatbot", "open", cfg);
        Page.idle();
        return fragment("ChatBotWebView").requireView().findViewById(R.id.chatbot_webview);
    }

    private void tap(String tag, int id) {
        fragment(tag).requireView().findViewById(id).performClick();
        Page.idle();
    }

    /**
     * Robolectric keeps only the most recent evaluateJavascript script, so checks see just the
     * last one sent, and null if none was sent.
     */
    private String lastScript(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void openLoadsTheUrlAndSendsEachNavigation() throws Exception {
        WebView web = open(CFG);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        // In S11, S is a Cordova success, the first 1 keeps the callback alive and the second is
        // status OK, so the open call's callback CustomChatbot1 receives each navigated URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "meltanor://done?id=1");
        assertTrue(page.messages().contains("S11 CustomChatbot1 smeltanor://done?id=1"));
    }

    @Test
    public void navigationIsNotSentWithoutUrlScheme() throws Exception {
        WebView web = open("{\"url\":\"" + URL + "\"}");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "meltanor://done");
        // Without urlScheme in the config, the navigated URL must not reach the page at all.
        assertFalse(page.messages().contains("done"));
    }

    @Test
    public void openRejectsAnEmptyUrlAndAnArgumentThatIsNotJson() throws Exception {
        page.exec("CustomChatbot", "open", "{\"url\":\"\"}");
        page.exec("CustomChatbot", "open", "not json");
        String messages = page.messages();
        // Both calls fail with status 9, each on its own callback id, and no chat fragment is
        // added.
        assertTrue(messages.contains("F09 CustomChatbot1 sExpected one non-empty string argument."));
        assertTrue(messages.contains("F09 CustomChatbot2 sExpected one error json"));
        assertNull(fragment("ChatBotWebView"));
    }

    @Test
    public void closeFromThePageCleansStorageAndDismisses() throws Exception {
        WebView web = open(CFG);
        // Sets a cookie so the close can be seen to clear it.
        CookieManager.getInstance().setCookie(URL, "session=1");
        page.exec("CustomChatbot", "close", CFG);
        assertTrue(lastScript(web).contains("removeItem('chatSessionID')"));
        // Close answers on its own callback with close| followed by the exact argument it was
        // given.
        assertTrue(page.messages().contains("S01 CustomChatbot2 sclose|" + CFG));
        assertNull(CookieManager.getInstance().getCookie(URL));
        assertNull(fragment("ChatBotWebView"));
    }

    @Test
    public void closeButtonAsksBeforeClosing() throws Exception {
        WebView web = open(CFG);
        tap("ChatBotWebView", R.id.chatbot_close);
        // Cancelling the confirmation dialog removes only the dialog, and the chat fragment stays.
        tap("ChatbotCloseDialog", R.id.popup_cancel);
        assertNull(fragment("ChatbotCloseDialog"));
        assertNotNull(fragment("ChatBotWebView"));

        tap("ChatBotWebView", R.id.chatbot_close);
        tap("ChatbotCloseDialog", R.id.popup_confirm);
        // Confirming tells the page through webchatBridge_onClose, and the chat fragment is then
        // gone.
        assertTrue(lastScript(web).contains("webchatBridge_onClose"));
        assertNull(fragment("ChatBotWebView"));
    }

    @Test
    public void minimiseDismissesWithoutCleaningOrStandby() throws Exception {
        WebView web = open(CFG);
        tap("ChatBotWebView", R.id.chatbot_minimizza);
        assertNull(fragment("ChatBotWebView"));
        // Null means no script at all was evaluated, so neither the clean-up nor the standby
        // notice ran.
        assertNull(lastScript(web));
    }

    @Test
    public void stopAndResumeTellThePage() throws Exception {
        WebView web = open(CFG);
        // Pausing then stopping the activity, in lifecycle order, makes the chat send
        // webchatBridge_onStandby; starting and resuming sends webchatBridge_onResume.
        page.controller.pause().stop();
        assertTrue(lastScript(web).contains("webchatBridge_onStandby"));
        page.controller.start().resume();
        assertTrue(lastScript(web).contains("webchatBridge_onResume"));
    }

    @Test
    public void sslErrorProceedsWhenSkipSSLCheck() throws Exception {
        WebView web = open(CFG);
        boolean[] proceeded = {false};
        // The handler records whether proceed is called; no SslError is needed for the check, so
        // null is passed.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        }, null);
        assertTrue(proceeded[0]);
    }
}
