/*
 * Holds the bundle keys that DeeplinkHelper writes: the redirect flag, deeplink type and parsed
 * ids.
 */
package com.galrevik.dahadaha.helpers

class Constant {
    companion object {
        const val KeyDeeplinkType = "deeplinkType"
        const val KeyParamId = "paramID"
        const val KeyScreenRedirect = "screenRedirect"
        const val KeyExtras = "params"
        const val STORYLY_PARAMS = "storyly_params"
    }
}
