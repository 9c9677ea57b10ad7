/*
 * The push service's token, for runs of the app in Robolectric: a plain stand-in. FirebaseMessaging
 * asks Google Play services for the install's token, which aren't here, so its getToken() task
 * fails. This shadow answers it with a token for this install: made on the first request and kept
 * in the app's storage, as the push service keeps one token an install. Listed in
 * src/test/resources/robolectric.properties, so the tests and the start command get it.
 */
package stubs.host

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(FirebaseMessaging::class)
class PushToken {

    @Implementation
    fun getToken(): Task<String> {
        val store = RuntimeEnvironment.getApplication().getSharedPreferences("host-push-token", Context.MODE_PRIVATE)
        val token = store.getString("token", null)
            ?: "install-${UUID.randomUUID()}".also { store.edit().putString("token", it).apply() }
        return Tasks.forResult(token)
    }
}
