/*
 * Shows a full-screen, non-cancelable WebView dialog for a registration page. newInstance packs
 * the URL, scheme and two flags into the fragment arguments, and onViewCreated reads them back,
 * configures the WebView, installs a client and loads the page. The client passes navigation URLs
 * to the listener set with setListener while a scheme is present, clears registration localStorage
 * entries after each page load, and can proceed past SSL errors. cleanStorage lets the owner clear
 * session cookies and the same entries before dismissing.
 */
package cordova.plugin.meltanor.registration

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

import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

class RegistrationWebView : DialogFragment() {

    private var webView: WebView? = null
    private var pageUrl: String? = null
    private var scheme: String? = null
    private var skipSSLCheck: Boolean? = null
    private var cleanStorage: Boolean? = null
    private var cookieManager: CookieManager? = null

    /**
     * Receives each URL the WebView is about to navigate to, as long as a non-empty scheme was
     * passed in.
     */
    interface IRegistrationListener {
        fun onRedirectUrl(url: String)
    }

    private var listener: IRegistrationListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The back button and outside taps cannot close the dialog, so only the host's dismiss
        // call ends it.
        isCancelable = false
        // The theme, layout, view id and color are all looked up by name at runtime in the
        // activity's package.
        setStyle(
            DialogFragment.STYLE_NO_FRAME, resources.getIdentifier(
                "Theme.MeltanorStatusBarTheme", "style",
                activity?.packageName
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            resources.getIdentifier(
                "dialog_fragment_registration_webview", "layout",
                activity?.packageName
            ), container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the id does not resolve, webView stays null and the whole setup block below is
        // skipped, so nothing loads.
        webView = view.findViewById(
            resources.getIdentifier("registration_webview", "id",
                activity?.packageName)
        )


        pageUrl = arguments?.getString(ARG_URL)
        scheme = arguments?.getString(ARG_SCHEME)
        // getBoolean returns false for a missing key, and newInstance stores false for null flags,
        // so both fields end up true or false once arguments exist.
        skipSSLCheck = arguments?.getBoolean(ARG_SKIPSSLCHECK)
        cleanStorage = arguments?.getBoolean(ARG_CLEANSTORAGE)

        webView?.let { wvw ->
            wvw.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    wvw.resources.getIdentifier("white", "color",
                        activity?.packageName)
                )
            )
            val webSettings = wvw.settings
            webSettings.javaScriptEnabled = true
            webSettings.domStorageEnabled = true
            webSettings.loadWithOverviewMode = true
            webSettings.useWideViewPort = true
            webSettings.builtInZoomControls = true
            webSettings.displayZoomControls = false
            webSettings.allowContentAccess = true
            webSettings.allowFileAccess = true

            wvw.webViewClient = object : WebViewClient() {
                // Every URL is forwarded, not only ones matching the scheme. Returning the base
                // result leaves the navigation to the WebView rather than cancelling it here.
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String
                ): Boolean {
                    Log.d("Registration", "shouldOverrideUrlLoading (deprecated) $url")
                    if (scheme != null && scheme!!.isNotEmpty()) {
                        listener?.onRedirectUrl(url)
                    }
                    return super.shouldOverrideUrlLoading(view,url)
                }

                // Runs after every finished page, so the cleanup repeats on each navigation. A
                // failure is only logged.
                override fun onPageFinished(view: WebView, url: String) {
                    // Removes the registration form's localStorage entries and the reCAPTCHA key
                    try {
                        view.evaluateJavascript(
                            "var lsPrefix = 'fe-uns-reg-assi-'; for (key in localStorage) { if (key.substring(0,lsPrefix.length) == lsPrefix) { localStorage.removeItem(key); } }  localStorage.removeItem('_grecaptcha');",
                            null
                        )
                    } catch (e: Exception) {
                        Log.d("CleanStorage",e.toString())
                    }
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // Only an explicit true proceeds; false or null falls through to the default
                    // handling alone.
                    if (skipSSLCheck == true) {
                        handler!!.proceed()
                    }
                    super.onReceivedSslError(view, handler, error)
                }

            }

            // Session cookies are cleared only the first time a view is built for this fragment
            // instance, because the manager is kept afterwards.
            if (cookieManager == null) {
                cookieManager = CookieManager.getInstance()
                cookieManager?.removeSessionCookies(null)
            }

            // A null URL becomes an empty string instead of skipping the load.
            wvw.loadUrl(pageUrl ?: "")

        }

    }

    fun setListener(listener: IRegistrationListener) {
        this.listener = listener
    }

    /**
     * forcedClean overrides the stored flag. For example, stored false with forced true still
     * clears, while both false does nothing. Before the view exists, both cookieManager and
     * webView are null, so nothing is cleared.
     */
    fun cleanStorage(forcedClean:Boolean = false) {
        if(cleanStorage == true || forcedClean) {
            cookieManager?.removeSessionCookies(null)
            try {
                webView?.evaluateJavascript(
                    "var lsPrefix = 'fe-uns-reg-assi-'; for (key in localStorage) { if (key.substring(0,lsPrefix.length) == lsPrefix) { localStorage.removeItem(key); } }  localStorage.removeItem('_grecaptcha');",
                    null
                )
            } catch (e: Exception) {
                Log.d("CleanStorage",e.toString())
            }
        }
    }

    companion object {
        private const val ARG_URL = "ARG_URL"
        private const val ARG_SCHEME = "ARG_SCHEME"
        private const val ARG_CLEANSTORAGE = "ARG_CLEANSTORAGE"
        private const val ARG_SKIPSSLCHECK = "ARG_SKIPSSLCHECK"
        const val TAG = "RegistrationWebView"

        // Factory method per creare un'istanza con argomenti
        fun newInstance(url: String?, scheme: String?, cleanStorage: Boolean?, skipSSLCheck: Boolean?): RegistrationWebView {
            val fragment = RegistrationWebView()
            val args = Bundle()
            args.putString(ARG_URL, url)
            args.putString(ARG_SCHEME, scheme)
            // A Bundle cannot store a null boolean, so null flags become false here.
            args.putBoolean(ARG_CLEANSTORAGE, cleanStorage ?: false)
            args.putBoolean(ARG_SKIPSSLCHECK, skipSSLCheck ?: false)
            fragment.arguments = args
            return fragment
        }

    }
}
