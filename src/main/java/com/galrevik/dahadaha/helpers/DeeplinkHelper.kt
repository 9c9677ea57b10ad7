/*
 * Turns an incoming deeplink Uri into a Bundle for screen redirection. It sets the redirect flag,
 * picks a DeeplinkType from words in the path and, for some types, adds a numeric id or the raw
 * path. A null Uri, a Uri with no path, or any exception during parsing yields null rather than a
 * partial bundle.
 */
package com.galrevik.dahadaha.helpers

import android.net.Uri
import android.os.Bundle

class DeeplinkHelper {

    companion object {

        fun setupDeeplinkBundle(data: Uri?): Bundle?{
            try {
                data?.let {
                    data.path?.let { path ->
                        val bundle = Bundle()
                        bundle.putBoolean(Constant.KeyScreenRedirect, true)
                        // Checks run top to bottom and are case-sensitive, so the first match
                        // wins. A path containing both login and signup maps to Login, and a path
                        // matching none of the words maps to Home.
                        val deeplinkType = when {
                            path.contains("bilgilerim", ignoreCase =  false) -> {
                                DeeplinkType.UserInfo
                            }

                            path.contains("kampanya", ignoreCase = false) -> {
                                DeeplinkType.PromotionDetail
                            }

                            path.contains("login", ignoreCase = false) -> {
                                DeeplinkType.Login
                            }

                            path.contains("notifications", ignoreCase = false) -> {
                                DeeplinkType.Notification
                            }

                            path.contains("signup", ignoreCase = false) -> {
                                DeeplinkType.SignUp
                            }
                            path.contains("wallet", ignoreCase = false) -> {
                                DeeplinkType.Wallet
                            }
                            path.contains("storyly", ignoreCase = false) -> {
                                DeeplinkType.STORYLY
                            }
                            else -> {
                                DeeplinkType.Home
                            }
                        }
                        bundle.putInt(Constant.KeyDeeplinkType, deeplinkType.value)
                        if (path.contains("kampanya")) {
                            // For /kampanya/42 the last segment is 42, giving paramID 42. A last
                            // segment that is not an integer throws, and the catch discards the
                            // whole bundle.
                            val id = it.pathSegments.last()
                            bundle.putInt(Constant.KeyParamId, id.trim().toInt())
                        }
                        if (path.contains("storyly")) {
                            bundle.putString(Constant.STORYLY_PARAMS, path)
                        }
                        return bundle
                    }
                }
            } catch (ex: Exception){
                // malformed links yield no bundle
            }

            return null
        }
    }

}
