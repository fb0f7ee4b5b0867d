/*
 * Drives the CustomRegistration plugin through Cordova's bridge and checks its web view fragment,
 * tagged RegistrationWebView. Opening loads the configured URL on a white background. Each
 * finished page runs a storage clean-up script, and navigations go back on the open callback. The
 * close action cleans storage, answers, and removes the fragment.
 */
package com.Meltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomRegistrationTest {
    private static final String URL = "https://reg.example.test/start";
    /**
     * Same shape of config as in the chatbot tests, pointing at a registration URL.
     */
    private static final String CFG = "{\"url\":\"" + URL + "\",\"urlScheme\":\"meltanor\",\"cleanStorage\":true,\"skipSSLCheck\":true}";
    private final Page page = new Page();

    private Fragment registration() {
        return page.activity.getSupportFragmentManager().findFragmentByTag("RegistrationWebView");
    }

    private WebView open() throws Exception {
        page.exec("CustomRegistration", "open", CFG);
        Page.idle();
        return registration().requireView().findViewById(R.id.registration_webview);
    }

    @Test
    public void openLoadsTheUrlOnWhiteCleansEachPageAndSendsNavigations() throws Exception {
        WebView web = open();
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(Color.WHITE, shadowOf(web).getBackgroundColor());
        // A finished page load must run the clean-up script, whose text names the stored keys it
        // removes.
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'fe-uns-reg-assi-'"));
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("removeItem('_grecaptcha')"));
        // As with the chatbot, S11 keeps callback CustomRegistration1 open, so each navigation
        // with the scheme arrives there.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "meltanor://registered");
        assertTrue(page.messages().contains("S11 CustomRegistration1 smeltanor://registered"));
    }

    @Test
    public void openRejectsAnEmptyUrl() throws Exception {
        page.exec("CustomRegistration", "open", "{\"url\":\"\"}");
        // The empty URL fails with status 9, and no fragment is added.
        assertTrue(page.messages().contains("F09 CustomRegistration1 sExpected one non-empty string argument."));
        assertNull(registration());
    }

    @Test
    public void closeFromThePageCleansStorageAndDismisses() throws Exception {
        WebView web = open();
        page.exec("CustomRegistration", "close", CFG);
        // Close clears _grecaptcha again and answers callback 2 with close| plus its argument.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("removeItem('_grecaptcha')"));
        assertTrue(page.messages().contains("S01 CustomRegistration2 sclose|" + CFG));
        assertNull(registration());
    }
}
