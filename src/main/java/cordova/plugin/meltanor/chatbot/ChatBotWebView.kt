/*
 * Shows a chat web page inside a frameless, non-cancelable dialog fragment, configured through an
 * argument bundle built by newInstance. onViewCreated reads the URL, scheme and flags from that
 * bundle, sets up the WebView, clears session cookies once and loads the page. Page loads are
 * passed to the listener when a scheme was given. Lifecycle callbacks call optional page functions
 * (webchatBridge_onResume, webchatBridge_onStandby, webchatBridge_onClose), gated by
 * skipJavascriptEnabled. The close button opens a confirmation dialog that forces a storage wipe,
 * while the minimize button only dismisses.
 */
package cordova.plugin.meltanor.chatbot

import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.fragment.app.DialogFragment

class ChatBotWebView : DialogFragment() {
    private var listener: IChatBotListener? = null
    private var pageUrl: String? = null
    private var webView: WebView? = null
    private var scheme: String? = null
    private var closeButton: ImageView? = null
    private var minimizeButton: ImageView? = null
    /**
     * Stays null until onViewCreated reads the bundle, and cleanStorage() treats only an exact
     * true as enabled.
     */
    private var cleanStorage: Boolean? = null
    private var skipSSLCheck: Boolean? = null
    private var cookieManager: CookieManager? = null
    /**
     * Starts true, so the first onResume after creation makes no resume call; onResume then clears
     * it, and dismissPopup sets it again so the onStop caused by dismissing makes no standby call.
     */
    private var skipJavascriptEnabled = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCancelable = false
        // Resources are looked up by name in the host application's package
        setStyle(STYLE_NO_FRAME, resources.getIdentifier("Theme.MeltanorStatusBarTheme", "style", activity?.packageName))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(resources.getIdentifier("dialog_fragment_chatbot_webview", "layout", activity?.packageName), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeButton = view.findViewById(resources.getIdentifier("chatbot_close", "id", activity?.packageName))
        minimizeButton = view.findViewById(resources.getIdentifier("chatbot_minimizza", "id", activity?.packageName))
        webView = view.findViewById(resources.getIdentifier("chatbot_webview", "id", activity?.packageName))
        // getBoolean returns false for a missing key, so with a bundle from newInstance the two
        // flags become non-null here.
        pageUrl = arguments?.getString(ARG_URL)
        scheme = arguments?.getString(ARG_SCHEME)
        skipSSLCheck = arguments?.getBoolean(ARG_SKIPSSLCHECK)
        cleanStorage = arguments?.getBoolean(ARG_CLEANSTORAGE)
        webView?.run {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.builtInZoomControls = true
            settings.displayZoomControls = false
            settings.allowContentAccess = true
            settings.allowFileAccess = true

            webViewClient = object: WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String
                ): Boolean {
                    Log.d("ChatBot", "shouldOverrideUrlLoading (deprecated) $url")
                    // Any loaded URL is forwarded, not only ones using the scheme; the scheme only
                    // switches reporting on. Returning super's result lets the WebView go on
                    // loading the URL itself.
                    if(!scheme.isNullOrEmpty() && listener != null) {
                        listener?.onRedirectUrl(url)
                    }
                    return super.shouldOverrideUrlLoading(view, url)
                }
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    if (skipSSLCheck == true) {
                        handler!!.proceed()
                    }
                    super.onReceivedSslError(view, handler, error)
                }
            }
            // Only the first view created for this instance fetches the manager and clears session
            // cookies; until then cleanStorage() cannot clear cookies, because it uses this field.
            if(cookieManager == null) {
                cookieManager = CookieManager.getInstance()
                cookieManager?.removeSessionCookies(null)
            }
            // A missing URL loads an empty string.
            loadUrl(pageUrl ?: "")
        }

        closeButton?.setOnClickListener {
            popupCloseWebview()
        }
        minimizeButton?.setOnClickListener {
            dismissPopup()
        }
    }

    override fun onResume() {
        super.onResume()
        // The bridge call runs before the flag is cleared, which is why the first resume after
        // creation is skipped.
        evaluateJavascriptOnResume()
        skipJavascriptEnabled = false
    }

    override fun onStop() {
        super.onStop()
        evaluateJavascriptOnStop()
    }

    /**
     * On confirm the order is: forced storage wipe, then the page's close hook, then dismissal
     * with standby suppressed. The confirmation dialog has already dismissed itself when
     * onConfirmClick runs.
     */
    private fun popupCloseWebview() {
        ChatbotCloseDialog.newInstance().apply {
            setListener(object: ChatbotCloseDialog.IDialogListener {
                override fun onConfirmClick() {
                    cleanStorage(true)
                    webView?.run {
                        evaluateJavascript("if(typeof window[\"webchatBridge_onClose\"] == \"function\") {window[\"webchatBridge_onClose\"]()}", null)
                        Log.d("chatBotWebview", "evaluateJS")
                    }
                    dismissPopup()
                }
            })
        }.show(requireActivity().supportFragmentManager, ChatbotCloseDialog.TAG)
    }

    fun setListener(listener: IChatBotListener) {
        this.listener = listener
    }

    /**
     * Clears when the bundle flag is true or the caller forces it; for example, with
     * ARG_CLEANSTORAGE false, cleanStorage() does nothing, but the confirm path's
     * cleanStorage(true) removes session cookies and the two localStorage keys through page
     * JavaScript. The plugin's close action calls this with its own config flag.
     */
    fun cleanStorage(forcedClean: Boolean = false) {
        if(cleanStorage == true || forcedClean) {
            cookieManager?.removeSessionCookies(null)
            webView?.run {
                evaluateJavascript("window.localStorage.removeItem('chatSessionID'); window.localStorage.removeItem('textMessageID');", null)
            }
        }
    }

    private fun dismissPopup() {
        // Set before dismiss() so the onStop that dismissal triggers skips the standby call.
        skipJavascriptEnabled = true
        dismiss()
    }

    private fun evaluateJavascriptOnResume() {
        // Skipped on the first resume after creation, because skipJavascriptEnabled is still true
        // then.
        if(!skipJavascriptEnabled) {
            webView?.run {
                evaluateJavascript("if(typeof window[\"webchatBridge_onResume\"] == \"function\") {window[\"webchatBridge_onResume\"]()}", null)
                Log.d("chatBotWebview", "evaluateJS")
            }
        }
    }

    private fun evaluateJavascriptOnStop() {
        if(!skipJavascriptEnabled) {
            webView?.run {
                evaluateJavascript("if(typeof window[\"webchatBridge_onStandby\"] == \"function\") {window[\"webchatBridge_onStandby\"]()}", null)
                Log.d("chatBotWebview", "evaluateJS")
            }
        }
    }

    interface IChatBotListener {
        fun onRedirectUrl(url: String)
    }

    companion object {
        const val TAG = "ChatBotWebView"
        private const val ARG_URL = "ARG_URL"
        private const val ARG_SCHEME = "ARG_SCHEME"
        private const val ARG_CLEANSTORAGE = "ARG_CLEANSTORAGE"
        private const val ARG_SKIPSSLCHECK = "ARG_SKIPSSLCHECK"
        /**
         * Null flags are stored as false, so the fragment always finds both boolean keys.
         */
        fun newInstance(
            url: String?,
            scheme: String?,
            cleanStorage: Boolean?,
            skipSSLCheck: Boolean?
        ) =
            ChatBotWebView().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_SCHEME, scheme)
                    putBoolean(ARG_CLEANSTORAGE, cleanStorage ?: false)
                    putBoolean(ARG_SKIPSSLCHECK, skipSSLCheck ?: false)
                }
            }
    }
}
