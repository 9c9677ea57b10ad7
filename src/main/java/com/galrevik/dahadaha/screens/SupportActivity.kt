/*
 * Runs a support screen where the user picks a feedback type, fills in a contact and message form,
 * and submits it to the server, or taps to dial a support number. onCreate pre-fills feedbackData
 * from the signed-in consumer and silently prefetches the feedback types. typeTapped opens the
 * type picker, fetching the types first with visible progress if they are not loaded yet.
 * submitButtonIsTapped reads the form back into the same feedbackData, validates it, and sends it.
 * Spinner visibility and the interaction lock are restored on every path the submit callbacks
 * handle.
 */
package com.galrevik.dahadaha.screens

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.FeedbackData
import com.galrevik.dahadaha.models.FeedbackType
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.LoadingAnimation
import com.galrevik.dahadaha.views.NavbarView
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.android.synthetic.main.activity_support.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

/**
 * Owns the support form state: the shared feedbackData and the cached feedbackTypes that the
 * picker and the success analytics read.
 */
class SupportActivity : BaseActivity()
{
    // Properties
    var feedbackTypes : List<FeedbackType>? = null
    /**
     * Written by onCreate, the type picker and submitButtonIsTapped, so a type chosen earlier
     * survives into the submit.
     */
    val feedbackData = FeedbackData()

    // Events
    fun callButtonIsTapped(view: View)
    {
        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is involved.
        val intent = Intent(Intent.ACTION_DIAL).apply {

            data = Uri.parse("tel:5550123")
        }

        // A null result means no installed app handles dialing, and the tap then does nothing.
        if (intent.resolveActivity(this.packageManager) != null)
        {
            // The dialer starts only when neither URI grant flag is set; this freshly built intent
            // carries no flags.
            if (intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0 &&
                    intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION == 0)
            {
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume();

        // Logged on every resume, so returning to this screen from another activity counts as
        // another view.
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "support")
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, "support")
        })
    }

    fun submitButtonIsTapped(view: View)
    {
        val progress = findViewById<ProgressBar>(R.id.support_submitLoading)
        progress.visibility = View.VISIBLE
        // Locks the screen, which also makes onBackPressed ignore back presses until a callback or
        // the validation branch re-enables interaction.
        disableInteraction()

        // For a signed-in consumer the name field, and the email field when the profile has one,
        // are hidden but were pre-filled in onCreate, so reading them back keeps those values.
        feedbackData.contactEmail = support_form_emailText.text.toString()
        feedbackData.contactName = support_form_nameText.text.toString()
        feedbackData.contactPhone = findViewById<AppCompatEditText>(R.id.support_form_phoneText).text.toString()
        feedbackData.description = support_form_descriptionText.text.toString()
        feedbackData.summary = support_form_summaryText.text.toString()

        // Every field must be non-empty and a type must be chosen; -1 is the "no type" value set
        // in onCreate. Example: a consumer whose msisdn is null starts with an empty phone field
        // and is rejected here until they type one.
        if (feedbackData.contactPhone.isNullOrEmpty() ||
                feedbackData.contactEmail.isNullOrEmpty() ||
                feedbackData.contactName.isNullOrEmpty() ||
                feedbackData.description.isNullOrEmpty() ||
                feedbackData.summary.isNullOrEmpty() ||
                feedbackData.feedbackTypeID == -1) {

            // Validation fails before any request is made, so the spinner and lock set above must
            // be undone here or the screen would stay frozen.
            val progress = findViewById<ProgressBar>(R.id.support_submitLoading)
            progress.visibility = View.GONE
            this.enableInteraction()
            val popup = Popup()
            popup.iconId = R.drawable.popup_icon_error
            popup.title = this.getString(R.string.invalid_form_title)
            popup.message = this.getString(R.string.invalid_form_message)
            popup.primaryButton = this.getString(R.string.go_back)
            popup.secondaryButton = ""
            popup.primaryButtonListener = { }

            popup.show(supportFragmentManager, "Error")
            return
        }

        // The request runs asynchronously; exactly one of these overrides runs per outcome, and
        // each first hides the spinner and re-enables interaction.
        ApiClient.shared.saveFeedback(feedbackData).enqueue(object : ApiCallback<ResponseBody>()
        {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                val progress = this@SupportActivity.findViewById<ProgressBar>(R.id.support_submitLoading)
                progress.visibility = View.GONE
                this@SupportActivity.enableInteraction()

                // Delegates to ApiCallback's own failure handling only after the screen is usable
                // again.
                super.onFailure(call, t)
            }

            override fun onResult(response: Response<ResponseBody>?)
            {
                val progress = this@SupportActivity.findViewById<ProgressBar>(R.id.support_submitLoading)
                progress.visibility = View.GONE
                this@SupportActivity.enableInteraction()

                // A null response ends the submit quietly, with no popup.
                if (response == null)
                {
                    return
                }

                if (response.isSuccessful)
                {
                    //Log analytics event for feedback send success
                    val feedbackTypeName= this@SupportActivity.feedbackTypes!!.filter { type -> type.feedbackTypeID == this@SupportActivity.feedbackData.feedbackTypeID}[0].feedbackType
                    firebaseAnalytics.logEvent("support_message_sent", Bundle().apply {
                        putString("error_code", feedbackTypeName ?: "")
                    })

                    val popup = Popup()
                    popup.iconId = R.drawable.popup_icon_greenok
                    popup.title = this@SupportActivity.getString(R.string.feedback_success_title)
                    popup.message = this@SupportActivity.getString(R.string.feedback_success_message)
                    popup.primaryButton = this@SupportActivity.getString(R.string.go_back_home)
                    // Finishing with RESULT_CODE_FINISH_MODE tells the calling activity to close
                    // as well; navigateBackHome then uses the app's package name, or falls back to
                    // this context's package name when it is null.
                    popup.primaryButtonListener = { _ ->

                        // Close this activity
                        this@SupportActivity.setResult(App.RESULT_CODE_FINISH_MODE)
                        this@SupportActivity.finish()

                        // Return to initial view on home page
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName ?: this@SupportActivity.applicationContext.packageName)
                    }

                    popup.secondaryButton = ""

                    // Show popup
                    popup.show(this@SupportActivity.supportFragmentManager, "saveFeedback")
                }
            }

            // Server-side errors keep the form and feedbackData intact, so "try again" lets the
            // user resubmit without retyping.
            override fun showErrorMessageFor(response: Response<ResponseBody>)
            {
                val progress = this@SupportActivity.findViewById<ProgressBar>(R.id.support_submitLoading)
                progress.visibility = View.GONE
                this@SupportActivity.enableInteraction()

                // Display popup
                val popup = Popup()
                popup.iconId = R.drawable.popup_icon_error
                popup.title = this@SupportActivity.getString(R.string.error_title_general)
                popup.message = this@SupportActivity.getString(R.string.error_message_server)
                popup.primaryButton = this@SupportActivity.getString(R.string.try_again)

                popup.secondaryButton = this@SupportActivity.getString(R.string.go_back_home)
                // Leaves with the same finish result as the success path, but without the explicit
                // navigateBackHome call.
                popup.secondaryButtonListener = { _ ->

                    // Close this activity
                    this@SupportActivity.setResult(App.RESULT_CODE_FINISH_MODE)
                    this@SupportActivity.finish()
                }

                popup.show(this@SupportActivity.supportFragmentManager, "Error")
            }
        })
    }

    /**
     * Any touch anywhere hides the keyboard and clears focus before normal dispatch. A tap on
     * another field still focuses that field afterwards, because the touch is passed on.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean
    {
        if (currentFocus != null)
        {
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0);
            currentFocus!!.clearFocus()
        }

        return super.dispatchTouchEvent(ev)
    }
    /**
     * isUserRequest marks a user request: only then are the spinner, error popups and picker
     * shown. onCreate passes false to prefetch silently.
     */
    fun loadFeedbackTypes(isUserRequest: Boolean)
    {
        if (isUserRequest)
        {
            findViewById<LoadingAnimation>(R.id.support_progressBar).visibility = View.VISIBLE
        }

        ApiClient.shared.getFeedbackTypes().enqueue(object : ApiCallback<List<FeedbackType>>()
        {
            override fun onFailure(call: Call<List<FeedbackType>>, t: Throwable) {

                // A silent prefetch swallows failures; a later tap on the type field retries with
                // feedback.
                if (isUserRequest) {
                    this@SupportActivity.findViewById<LoadingAnimation>(R.id.support_progressBar).visibility = View.GONE

                    super.onFailure(call, t)
                }
            }


            override fun onResult(response: Response<List<FeedbackType>>?)
            {
                if (isUserRequest)
                {
                    this@SupportActivity.findViewById<LoadingAnimation>(R.id.support_progressBar).visibility = View.GONE
                }

                if (response == null)
                {
                    return
                }

                // A null body leaves feedbackTypes unchanged, so the picker keeps showing the
                // previous list, or nothing if none was loaded.
                val types = response?.body()
                if (types != null)
                {
                    this@SupportActivity.feedbackTypes = types

                    if (isUserRequest)
                    {
                        // Passing false means the picker never triggers another fetch, which rules
                        // out a load loop.
                        this@SupportActivity.showTypePicker(false)
                    }
                }
            }

            override fun showErrorMessageFor(response: Response<List<FeedbackType>>)
            {
                if (isUserRequest)
                {
                    this@SupportActivity.findViewById<LoadingAnimation>(R.id.support_progressBar).visibility = View.GONE

                    super.showErrorMessageFor(response)
                }
            }
        })
    }
    /**
     * Shows the picker if types are loaded; otherwise loadIfMissing decides whether to fetch them,
     * with visible progress, and open the picker afterwards.
     */
    fun showTypePicker(loadIfMissing: Boolean)
    {
        // Null when the types are not loaded; the array keeps the order of feedbackTypes, which
        // the click handler depends on.
        val typeNames = feedbackTypes?.map { type -> type.feedbackType }?.toTypedArray()

        if (typeNames != null)
        {
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.support_type))
            builder.setItems(typeNames, object : DialogInterface.OnClickListener
            {
                override fun onClick(dialog: DialogInterface, which: Int)
                {
                    this@SupportActivity.findViewById<AppCompatTextView>(R.id.support_form_typeText).text = typeNames[which]
                    // The index matches feedbackTypes because typeNames was built from that list
                    // in the same order.
                    this@SupportActivity.feedbackData.feedbackTypeID = this@SupportActivity.feedbackTypes?.get(which)?.feedbackTypeID
                }
            })
            // Picking an item sets both the visible label and feedbackTypeID; dismissing the
            // dialog changes neither.
            builder.create().show()
        }
        else
        {
            if (loadIfMissing)
            {
                // Fetches with visible progress; on success, loadFeedbackTypes reopens the picker
                // itself.
                loadFeedbackTypes(true)
            }
        }
    }
    fun typeTapped(view: View)
    {
        // Hooked to the type field's tap; asks for a fetch if the prefetch has not filled the
        // list.
        showTypePicker(true)
    }
    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_support)

        // Configure views
        val navbar = findViewById<NavbarView>(R.id.support_navBar)
        if (navbar != null)
        {
            navbar.type = NavbarView.Type.Back
        }

        // Prefetching here lets the first tap on the type field usually open the picker at once.
        loadFeedbackTypes(false)

        val consumer = App.currentApp.currentConsumer
        if (consumer != null)
        {
            // The name is hidden for signed-in consumers because it is built from their profile
            // below.
            findViewById<AppCompatEditText>(R.id.support_form_nameText).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.support_form_nameText_title).visibility = View.GONE

            // A consumer with no email on the profile is asked for one.
            if (!consumer.email.isNullOrEmpty()) {
                findViewById<AppCompatEditText>(R.id.support_form_emailText).visibility = View.GONE
                findViewById<AppCompatTextView>(R.id.support_form_emailText_title).visibility = View.GONE
            }

            // Links the feedback to the signed-in account; guests submit without it.
            feedbackData.cdsuuid = consumer.cdsuuid

            feedbackData.contactEmail = consumer.email
            // Example: name "Ana" and surname "Lee" give "Ana Lee"; if both are null the result is
            // two spaces, which is non-empty and passes the submit check.
            feedbackData.contactName = "${consumer.name ?: " "} ${consumer.surname ?: ""}"
            feedbackData.contactPhone = consumer.msisdn ?: ""

            // Writing the values into the (possibly hidden) fields is required, because submit
            // overwrites feedbackData from these fields.
            support_form_emailText.setText(feedbackData.contactEmail ?: "")
            support_form_nameText.setText(feedbackData.contactName ?: "")
            support_form_phoneText.setText(feedbackData.contactPhone ?: "")
        }

        // Set for every user, signed in or not, so a submit without a picked type is always
        // rejected.
        feedbackData.feedbackTypeID = -1
    }

    override fun onBackPressed()
    {
        // Back is ignored while a submit is in progress, so the callbacks never run against a
        // finished activity that the user left by pressing back.
        if (this.isInteractionEnable)
        {
            super.onBackPressed()
        }
    }
}
