/*
 * Cordova entry point. execute parses the first argument as JSON into ChatBotModel for every
 * action, then "open" builds and shows a ChatBotWebView and "close" wipes and dismisses it. The
 * dialog field holds only the most recently opened instance, so close acts on that instance and a
 * new open replaces the reference.
 */
package cordova.plugin.meltanor.chatbot

import com.google.gson.Gson
import cordova.plugin.meltanor.chatbot.model.ChatBotModel
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.PluginResult
import org.json.JSONArray

class CustomChatbot: CordovaPlugin() {
    var dialog: ChatBotWebView? = null

    override fun execute(action: String, args: JSONArray, callbackContext: CallbackContext): Boolean {
        try{
            // Parsed for both actions, so close also needs JSON text; bad input is caught,
            // reported as an error, and then execute returns false.
            val config: ChatBotModel = Gson().fromJson(args.getString(0), ChatBotModel::class.java)
            if (action == "open") {
                if(!config.url.isNullOrEmpty()) {
                    dialog = ChatBotWebView.newInstance(config.url, config.urlScheme, config.cleanStorage, config.skipSSLCheck)
                    dialog?.setListener(object: ChatBotWebView.IChatBotListener {
                        override fun onRedirectUrl(url: String) {
                            PluginResult(PluginResult.Status.OK, url).let {
                                // keepCallback leaves the JavaScript callback open so that each
                                // redirect URL arrives as a separate success; a successful open
                                // sends no other result.
                                it.keepCallback = true
                                callbackContext.sendPluginResult(it)
                            }
                        }
                    })
                    dialog?.show(cordova.activity.supportFragmentManager, ChatBotWebView.TAG)
                } else {
                    callbackContext.error("Expected one non-empty string argument.")
                }
                return true
            } else if (action == "close") {
                // This is the same string that was parsed as config above, so the success message
                // is "close|" followed by the raw JSON text.
                val from = args.getString(0)
                if (!from.isNullOrEmpty()) {
                    // A false or absent cleanStorage in config still clears if the dialog was
                    // opened with cleanStorage true.
                    dialog?.cleanStorage(config.cleanStorage ?: false)
                    dialog?.dismiss()
                    callbackContext.success("close|$from")
                } else {
                    callbackContext.error("Expected one non-empty string argument.")
                }
                return true
            }
        } catch(e: Exception) {
            callbackContext.error("Expected one error json")
        }
        // Reached for unknown actions or after a caught exception, telling Cordova the call was
        // not handled.
        return false
    }
}
