/*
 * The Play Store's in-app review service, for runs of the app in Robolectric, where there is no
 * Play Store. Play Core's ReviewManager binds to it (action BIND_IN_APP_REVIEW_SERVICE, package
 * com.android.vending) and asks for a review flow; the service answers through the callback the
 * request carries with a Bundle whose "confirmation_intent" is a PendingIntent of the review card.
 * Play Core hands that to the app's listeners as the ReviewInfo, and launchReviewFlow has its
 * PlayCoreDialogWrapperActivity start the card for a result.
 * - Review.install() has bindService hand a Review to Play Core (ShadowApplication). Driver calls
 *   it, so it holds for the tests and the start command.
 * - Review is that service's Binder. It speaks the service's AIDL protocol as Play Core's
 *   client classes have it: interface IInAppReviewService, transaction FIRST_CALL_TRANSACTION + 1
 *   (requestInAppReview: the app's package name, a Bundle of the client's version, the callback's
 *   binder), one-way; the callback IInAppReviewServiceCallback has the same transaction number
 *   (onGetLaunchReviewFlowInfo: the Bundle). Every request gets a card, as a store that has no
 *   quota to keep would give it.
 * - ReviewCard is the card: a short text and a button that closes it, handing RESULT_OK back.
 * Robolectric's ShadowActivity.startIntentSenderForResult sends the PendingIntent, so the card is
 * among the activities the app started, which Driver opens; Driver hands its result to the wrapper,
 * which then finishes.
 */
package stubs.host

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.robolectric.Shadows.shadowOf

/** The review service's Binder: answers each review request with the card's PendingIntent. */
class Review(private val context: Context) : Binder() {

    companion object {
        const val SERVICE = "com.google.android.play.core.inappreview.protocol.IInAppReviewService"
        const val CALLBACK = "com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback"

        /** requestInAppReview on the service, and onGetLaunchReviewFlowInfo on the callback. */
        const val REQUEST = IBinder.FIRST_CALL_TRANSACTION + 1

        /** Lets Play Core bind to the review service, as it binds on a device with the Play Store. */
        fun install(app: Application) {
            val bind = Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE").setPackage("com.android.vending")
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                ComponentName("com.android.vending", "com.google.android.finsky.inappreviewservice.InAppReviewService"), Review(app))
        }
    }

    init {
        // No local interface: Play Core talks to it through its proxy, parcel by parcel.
        attachInterface(null, SERVICE)
    }

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != REQUEST) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(SERVICE)
        data.readString() // the app's package name
        if (data.readInt() != 0) Bundle.CREATOR.createFromParcel(data) // the client's version
        val callback = data.readStrongBinder() ?: return true
        val card = PendingIntent.getActivity(context, 0, Intent(context, ReviewCard::class.java), PendingIntent.FLAG_IMMUTABLE)
        val answer = Parcel.obtain()
        try {
            answer.writeInterfaceToken(CALLBACK)
            answer.writeInt(1)
            Bundle().apply { putParcelable("confirmation_intent", card) }.writeToParcel(answer, 0)
            callback.transact(REQUEST, answer, null, IBinder.FLAG_ONEWAY)
        } finally {
            answer.recycle()
        }
        return true
    }
}

/** The review card the service's PendingIntent opens: a short text, and a button that closes it. */
class ReviewCard : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
            addView(TextView(this@ReviewCard).apply {
                id = android.R.id.message
                text = "Rate this app on the store: how do you like it?"
            })
            addView(Button(this@ReviewCard).apply {
                id = android.R.id.closeButton
                text = "Close"
                setOnClickListener {
                    setResult(RESULT_OK)
                    finish()
                }
            })
        })
    }
}
