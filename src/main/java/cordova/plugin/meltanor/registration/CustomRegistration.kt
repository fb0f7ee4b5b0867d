package cordova.plugin.meltanor.registration

import com.google.gson.Gson

import cordova.plugin.meltanor.registration.model.RegistrationModel

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray

class CustomRegistration : CordovaPlugin() {

  var dialog: RegistrationWebView? = null

  override fun execute(
    action: String,
    args: JSONArray,
    callbackContext: CallbackContext
  ): Boolean {
    try {
      val obj = Gson().fromJson(args.getString(0), RegistrationModel::class.java)

      if (action == "open") {
        if (!obj.url.isNullOrEmpty()) {
          dialog = RegistrationWebView.newInstance(obj.url,obj.urlScheme,obj.cleanStorage,obj.skipSSLCheck)
          dialog?.setListener(object : RegistrationWebView.IregistrationIListener {
            override fun onRedirectUrl(url: String) {
              val rst = PluginResult(PluginResult.Status.OK, url)
              rst.keepCallback = true
              callbackContext.sendPluginResult(rst)
            }
          })
          dialog?.show(cordova.getActivity().getSupportFragmentManager(), RegistrationWebView.TAG)
        } else {
          callbackContext.error("Expected one non-empty string argument.")
        }
        return true
      } else if (action == "close") {
        val tk = args.getString(0)
        if (!tk.isNullOrEmpty()) {
          dialog?.cleanStorage(obj.cleanStorage ?: false)
          dialog?.dismiss()
          callbackContext.success("close|" + tk)
        } else {
          callbackContext.error("Expected one non-empty string argument.")
        }
        return true
      }
    } catch (e: Exception) {
      callbackContext.error("Expected one error json");
    }
    return false
  }
}
