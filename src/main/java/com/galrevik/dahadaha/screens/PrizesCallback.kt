/*
 * Handles the prize-list response for PrizesActivity: each outcome first hides the loading
 * spinner, and a success passes the body to the activity's items, which builds the grid. An error
 * response is parsed as a list of PrizeData, and its first element supplies the popup title,
 * message and error code. Code 403 offers try-again or go-home; anything else offers a single OK.
 * Every handler catches all exceptions and drops them, so a failure while updating the screen has
 * no further effect.
 */
package com.galrevik.dahadaha.screens

import android.view.View
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.PrizeData
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.LoadingAnimation
import com.squareup.moshi.Types
import retrofit2.Call
import retrofit2.Response

class PrizesCallback(val activity: PrizesActivity) : ApiCallback<List<PrizeData>>()
{
    /**
     * Hides the spinner before handing the failure to ApiCallback's own handling.
     */
    override fun onFailure(call: Call<List<PrizeData>>, t: Throwable)
    { try { activity.findViewById<LoadingAnimation>(R.id.prizes_progressBar).visibility = View.GONE; super.onFailure(call, t) } catch (e: Exception) {} }

    override fun onResult(response: Response<List<PrizeData>>?)
    {
        try {
            activity.findViewById<LoadingAnimation>(R.id.prizes_progressBar).visibility = View.GONE
            // A null response or body makes items null, which leaves a configured but empty grid.
            activity.items = response?.body()
        } catch (e: Exception) {}
    }

    override fun showErrorMessageFor(response: Response<List<PrizeData>>)
    {
        try {
            activity.findViewById<LoadingAnimation>(R.id.prizes_progressBar).visibility = View.GONE
            val errorBody = response.errorBody()?.string()
            // Errors are read with the same list-of-PrizeData shape as successful responses;
            // runCatching turns any parse failure into null, so header and message fall back to
            // empty strings.
            val data = kotlin.runCatching { App.currentApp.moshi.adapter<List<PrizeData>>(Types.newParameterizedType(List::class.java, PrizeData::class.java)).fromJson(errorBody ?: "") }.getOrNull()
            val errorObj = data?.getOrNull(0)
            val header = errorObj?.header ?: ""
            val msg = errorObj?.error ?: ""
            // Only the exact string "403" in the first element's errorCode selects the two-button
            // popup; a null errorObj goes to the else branch.
            if ("403" == errorObj?.errorCode) {
                // Try again only dismisses the popup and does not resend the request; going home
                // sets RESULT_CODE_FINISH_MODE on the activity, navigates home through the app
                // object, then dismisses.
                Popup().also { it.iconId = R.drawable.popup_icon_error }
                        .also { it.title = header }
                        .also { it.message = msg }
                        .also { it.primaryButton = activity.getString(R.string.try_again) }.also { popup -> popup.primaryButtonListener = { popup.dismiss() } }
                        .also { it.secondaryButton = activity.getString(R.string.go_back_home) }.also { popup -> popup.secondaryButtonListener = { activity.setResult(App.RESULT_CODE_FINISH_MODE); App.currentApp.navigateBackHome(null, App.currentApp.packageName); popup.dismiss() } }
                        .show(activity.supportFragmentManager, "Error")
            }
            else {
                // The generic error offers one OK button, and OK only dismisses the popup.
                Popup().also { it.iconId = R.drawable.popup_icon_error }
                        .also { it.title = header }
                        .also { it.message = msg }
                        .also { it.primaryButton = activity.getString(R.string.ok) }.also { popup -> popup.primaryButtonListener = { popup.dismiss() } }
                        .also { it.secondaryButton = "" }
                        .show(activity.supportFragmentManager, "Error")
            }
        } catch (e: Exception) {}
    }
}
