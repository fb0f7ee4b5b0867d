/*
 * Mutable holder for four optional registration settings; every property stays null unless set.
 */
package cordova.plugin.meltanor.registration.model

class RegistrationModel (

    var url: String? = null,
    var skipSSLCheck: Boolean? = null,
    var cleanStorage: Boolean? = null,
    var urlScheme: String? = null
)
