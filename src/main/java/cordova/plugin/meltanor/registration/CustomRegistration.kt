/*
 * Cordova plugin entry point that opens and closes a registration dialog built from JSON settings.
 * execute parses the first argument into a RegistrationModel before checking the action, so any
 * action with unparsable arguments lands in the catch and reports an error. "open" stores a new
 * RegistrationWebView in dialog and relays each URL the dialog reports through the same callback.
 * "close" cleans and dismisses whichever dialog "open" stored last.
 */
package cordova.plugin.meltanor.registration

import com.google.gson.Gson

import cordova.plugin.meltanor.registration.model.RegistrationModel

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray

class CustomRegistration : CordovaPlugin() {

  /**
   * Shared between the "open" and "close" calls; a second "open" replaces the reference, so
   * "close" only reaches the newest dialog.
   */
  var dialog: RegistrationWebView? = null

  override fun execute(
    action: String,
    args: JSONArray,
    callbackContext: CallbackContext
  ): Boolean {
    try {
      val config = Gson().fromJson(args.getString(0), RegistrationModel::class.java)

      if (action == "open") {
        if (!config.url.isNullOrEmpty()) {
          dialog = RegistrationWebView.newInstance(config.url,config.urlScheme,config.cleanStorage,config.skipSSLCheck)
          dialog?.setListener(object : RegistrationWebView.IRegistrationListener {
            override fun onRedirectUrl(url: String) {
              val result = PluginResult(PluginResult.Status.OK, url)
              // Keeping the callback lets the JavaScript side receive many redirect URLs from one
              // "open" call instead of only the first.
              result.keepCallback = true
              callbackContext.sendPluginResult(result)
            }
          })
          dialog?.show(cordova.getActivity().getSupportFragmentManager(), RegistrationWebView.TAG)
        } else {
          callbackContext.error("Expected one non-empty string argument.")
        }
        return true
      } else if (action == "close") {
        val from = args.getString(0)
        if (!from.isNullOrEmpty()) {
          dialog?.cleanStorage(config.cleanStorage ?: false)
          dialog?.dismiss()
          callbackContext.success("close|" + from)
        } else {
          callbackContext.error("Expected one non-empty string argument.")
        }
        return true
      }
    } catch (e: Exception) {
      callbackContext.error("Expected one error json");
    }
    // Returning false makes Cordova treat the action as unknown; this also happens after the catch
    // has already sent an error.
    return false
  }
}
