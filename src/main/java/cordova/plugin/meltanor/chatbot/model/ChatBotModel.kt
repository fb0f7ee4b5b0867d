/*
 * Holds four optional chatbot settings, each nullable and null by default.
 */
package cordova.plugin.meltanor.chatbot.model

class ChatBotModel (
          var url: String? = null,
          var skipSSLCheck: Boolean? = null,
          var cleanStorage: Boolean? = null,
          var urlScheme: String? = null
)
