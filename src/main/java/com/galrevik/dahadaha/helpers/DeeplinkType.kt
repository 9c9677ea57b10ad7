/*
 * Maps each deeplink target to its stored Int code; DeeplinkType(code) reverses that, returning
 * null for unknown codes.
 */
package com.galrevik.dahadaha.helpers

enum class  DeeplinkType(val value: Int){

    Home(0),
    Wallet(1),
    Login(2),
    SignUp(3),
    PromotionDetail(4),
    Notification(5),
    UserInfo(6),
    STORYLY(7);

    companion object{
        operator fun invoke(rawValue: Int)  = DeeplinkType.values().find { it.value == rawValue }
    }
}
