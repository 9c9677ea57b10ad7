/*
 * The host's part of a run of the app on this machine, where Robolectric stands in for Android:
 * starts the replacements of the app's servers that can't be had (stubs/api, stubs/lanralia) on
 * 127.0.0.1 and points the app's settings at them. Call it before the app's Application is created
 * (a @BeforeClass of a Robolectric test), since App and ApiClient read the settings once. The
 * servers live as long as the JVM; each start() after the first puts the rewards data back as the
 * data file has it, so each test class begins from the same data.
 */
package stubs.host

import android.app.Application
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.robolectric.Shadows.shadowOf
import stubs.api.RewardsServer
import stubs.lanralia.LanraliaServer

object Host {

    var api: RewardsServer? = null
        private set

    /**
     * Whether the app's network calls are under way: each goes through OkHttp's enqueue, which
     * names the thread after the call's URL while it runs.
     */
    fun busy() = Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }

    fun start() {
        // The VM of Android names itself Dalvik; Retrofit hands its callbacks to the main thread
        // only there, as the app's screens expect.
        System.setProperty("java.vm.name", "Dalvik")
        val rewards = api?.also { it.reset() } ?: RewardsServer.start().also { LanraliaServer.start() }
        // Each Robolectric sandbox (one per shadow configuration) has its own Host, servers and
        // ApiClient, but the settings are the JVM's: point them at this sandbox's servers again.
        System.setProperty("dahadaha.api.url", rewards.baseUrl)
        // The app id and access key that stubs/lanralia/lanralia.json knows.
        System.setProperty("lanralia.app.id", "dahadaha-android")
        System.setProperty("lanralia.access.key", "local-access-key")
        System.setProperty("lanralia.api.url", LanraliaServer.apiUrl)
        System.setProperty("lanralia.feedback.url", LanraliaServer.feedbackUrl)
        System.setProperty("lanralia.event.url", LanraliaServer.eventUrl)
        api = rewards
    }

    /**
     * What a device build gets from merging the Firebase libraries' manifests and the project's
     * Firebase settings: their components, and a default FirebaseApp (for a project that isn't
     * there; its push token comes from PushToken).
     */
    fun firebase(app: Application) {
        if (FirebaseApp.getApps(app).isNotEmpty()) return
        val registrars = listOf(
            "com.google.firebase.messaging.FirebaseMessagingRegistrar",
            "com.google.firebase.installations.FirebaseInstallationsRegistrar",
            "com.google.firebase.datatransport.TransportRegistrar"
        )
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            name = "com.google.firebase.components.ComponentDiscoveryService"
            packageName = app.packageName
            applicationInfo = app.applicationInfo
            metaData = Bundle().apply { registrars.forEach { putString("com.google.firebase.components:$it", "com.google.firebase.components.ComponentRegistrar") } }
        })
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder()
            .setApplicationId("1:1:android:1").setProjectId("local").setApiKey("local").setGcmSenderId("1").build())
        // What the Facebook SDK's init provider in that merged manifest does at start, with an app id
        // and client token (for an app that isn't there) from the project's settings.
        FacebookSdk.setApplicationId("local")
        FacebookSdk.setClientToken("local")
        FacebookSdk.sdkInitialize(app)
    }
}
