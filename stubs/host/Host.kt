/*
 * The host's part of a run of the app on this machine, where Robolectric stands in for Android:
 * starts the replacements of the app's servers that can't be had (stubs/api, stubs/lanralia) on
 * 127.0.0.1 and points the app's settings at them. Call it before the app's Application is created
 * (a @BeforeClass of a Robolectric test), since App and ApiClient read the settings once.
 */
package stubs.host

import stubs.api.RewardsServer
import stubs.lanralia.LanraliaServer

object Host {

    var api: RewardsServer? = null
        private set

    fun start() {
        if (api != null) return
        // The VM of Android names itself Dalvik; Retrofit hands its callbacks to the main thread
        // only there, as the app's screens expect.
        System.setProperty("java.vm.name", "Dalvik")
        val rewards = RewardsServer.start()
        System.setProperty("dahadaha.api.url", rewards.baseUrl)
        LanraliaServer.start()
        // The app id and access key that stubs/lanralia/lanralia.json knows.
        System.setProperty("lanralia.app.id", "dahadaha-android")
        System.setProperty("lanralia.access.key", "local-access-key")
        System.setProperty("lanralia.api.url", LanraliaServer.apiUrl)
        System.setProperty("lanralia.feedback.url", LanraliaServer.feedbackUrl)
        System.setProperty("lanralia.event.url", LanraliaServer.eventUrl)
        api = rewards
    }
}
