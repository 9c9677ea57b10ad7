/*
 * Shows the current consumer's notifications in a list and opens a promotion, survey, wallet or
 * receipt screen when a row's action text is tapped, chosen by the notification's type. onResume
 * fetches the list only while refresh is set, and assigning items switches between the empty-state
 * layout and the list, then redraws. The inner adapter and view holder read items straight from
 * the activity. Tapping an unread row also asks the server to mark it read, and a success sets
 * refresh so that the next onResume fetches the list again. getPromotion fetches a promotion by id
 * before opening its detail screen.
 */
package com.galrevik.dahadaha.screens

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.CommonHelpers
import com.bumptech.glide.Glide
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.MarkNotificationAsReadRequest
import com.galrevik.dahadaha.models.NotificationData
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.models.SaveSurveyRequest
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.views.LoadingAnimation
import com.galrevik.dahadaha.views.NavbarView
import com.google.firebase.analytics.FirebaseAnalytics
import com.joooonho.SelectableRoundedImageView
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response

class NotificationsActivity : BaseActivity() {

    /**
     * Built on first use and then shared by every row's image load, so one drawable serves all
     * rows.
     */
    private val imgPlaceHolder: Drawable by lazy { Utils.colorToBitmap(R.color.gray75, 200, 200) }
    /**
     * Starts true so the first onResume loads the list. After that, only a successful markAsRead
     * sets it back to true.
     */
    var refresh: Boolean = true
    /**
     * The adapter keeps no copy of the list and reads this property directly, so every change must
     * go through this setter.
     */
    var items: List<NotificationData>? = null
        set(value) {
            field = value
            // Null and empty lists are treated alike. A count of 0 shows the no-content layout and
            // hides the list. With 3 items, the list is shown and the empty layout is hidden.
            findViewById<LinearLayout>(R.id.notifications_noContent)?.visibility = if ((field?.size
                    ?: 0) > 0
            ) View.GONE else View.VISIBLE
            findViewById<RecyclerView>(R.id.notifications_recycler)?.visibility = if ((field?.size
                    ?: 0) > 0
            ) View.VISIBLE else View.GONE
            // The whole list is redrawn, because the setter has no way to tell which rows changed.
            findViewById<RecyclerView>(R.id.notifications_recycler)?.adapter?.notifyDataSetChanged()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_notifications)
        findViewById<NavbarView>(R.id.notifications_navBar)?.type = NavbarView.Type.Back
        findViewById<RecyclerView>(R.id.notifications_recycler).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.notifications_recycler).layoutManager = LinearLayoutManager(this@NotificationsActivity)
        // The adapter is created with no data and shows zero rows until the fetch in onResume
        // assigns items.
        findViewById<RecyclerView>(R.id.notifications_recycler).adapter =
            RecyclerAdapter()
    }


    override fun onResume() {
        super.onResume()

        // The screen view is logged on every resume, including resumes that do not fetch the list.
        firebaseAnalytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            CommonHelpers.bundleWithTwoStrings(
                FirebaseAnalytics.Param.SCREEN_NAME,
                "notifications",
                FirebaseAnalytics.Param.SCREEN_CLASS,
                "notifications"
            )
        )

        if (refresh) {
            // The flag is cleared before the request starts, so a resume while the request is
            // still running does not send a second one.
            refresh = false
            findViewById<LoadingAnimation>(R.id.notifications_progressBar).visibility =
                View.VISIBLE
            // An empty id is sent when there is no current consumer or it has no cdsuuid.
            // markAsRead gets its id from webViewCDSUUID instead.
            ApiClient.shared.getNotifications(if (App.currentApp.currentConsumer?.cdsuuid == null) "" else App.currentApp.currentConsumer?.cdsuuid!!).enqueue(object :
                ApiCallback<List<NotificationData>>() {
                // All three callbacks hide the spinner. The failure and error paths then pass to
                // ApiCallback's own handling.
                override fun onFailure(call: Call<List<NotificationData>>, t: Throwable) {
                    findViewById<LoadingAnimation>(R.id.notifications_progressBar).visibility =
                        View.GONE
                    super.onFailure(call, t)
                }

                override fun onResult(response: Response<List<NotificationData>>?) {
                    findViewById<LoadingAnimation>(R.id.notifications_progressBar).visibility =
                        View.GONE
                    // A null response or body sets items to null, which shows the empty state.
                    items = response?.body()
                }

                override fun showErrorMessageFor(response: Response<List<NotificationData>>) {
                    findViewById<LoadingAnimation>(R.id.notifications_progressBar).visibility =
                        View.GONE
                    super.showErrorMessageFor(response)
                }
            })
        }
    }

    /**
     * Nothing is shown to the user on success or failure, because the failure and error overrides
     * are empty. The list on screen keeps its old read tint until a later onResume fetches it
     * again.
     */
    private fun markAsRead(id: Int) {
        ApiClient.shared.markNotificationAsRead(
            MarkNotificationAsReadRequest().apply {
                cdsuuid = App.currentApp.webViewCDSUUID
                notificationID = id
            }
        ).enqueue(object : ApiCallback<ResponseBody>() {
            override fun onResult(response: Response<ResponseBody>?) {
                response ?: return
                if (response.isSuccessful) {
                    // Only a successful response schedules a reload, so a failed mark leaves
                    // refresh unchanged.
                    refresh = true
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }

            override fun showErrorMessageFor(response: Response<ResponseBody>) {
            }
        })
    }

    /**
     * Shows the spinner and fetches the promotion list for this id. Only the first entry is used.
     */
    private fun getPromotion(id: Int) {
        findViewById<LoadingAnimation>(R.id.notifications_progressBar).visibility =
            View.VISIBLE
        ApiClient.shared.getPromotion(id).enqueue(object :
            ApiCallback<List<PromotionData>>() {
            override fun onFailure(call: Call<List<PromotionData>>, t: Throwable) {
                findViewById<LoadingAnimation>(R.id.notifications_progressBar).visibility =
                    View.GONE
                super.onFailure(call, t)
            }

            override fun onResult(response: Response<List<PromotionData>>?) {
                findViewById<LoadingAnimation>(R.id.notifications_progressBar).visibility =
                    View.GONE
                response ?: return
                // When a first entry exists, the app opens its detail screen and the return skips
                // the error popup below.
                response.body()?.getOrNull(0)?.let {
                    App.currentApp.navigateToPromotionDetail(it,
                        App.currentApp.packageName)
                    return
                }
                // Reached when the body is null or the list is empty. The generic error popup is
                // built through the common helper.
                CommonHelpers.createPopupWithIcon(R.drawable.popup_icon_error).also {
                    it.title = getString(R.string.error_title_general)
                    it.message = getString(R.string.error_message_general)
                    it.primaryButton = getString(R.string.ok)
                    it.secondaryButton = ""
                    it.show(supportFragmentManager, "Error")
                }
            }

            // The server-error path builds the Popup directly but uses the same icon and texts as
            // the empty-result popup.
            override fun showErrorMessageFor(response: Response<List<PromotionData>>) {
                findViewById<LoadingAnimation>(R.id.notifications_progressBar).visibility =
                    View.GONE
                Popup().also {
                    it.iconId = R.drawable.popup_icon_error
                    it.title = getString(R.string.error_title_general)
                    it.message = getString(R.string.error_message_general)
                    it.primaryButton = getString(R.string.ok)
                    it.secondaryButton = ""
                    it.show(supportFragmentManager, "Error")
                }
            }
        })

    }

    inner class RecyclerAdapter :
        RecyclerView.Adapter<RecyclerViewHolder>() {
        /**
         * Zero rows while items is null, so onBindViewHolder never runs before the data arrives.
         */
        override fun getItemCount(): Int = items?.size ?: 0

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            // Position is always below getItemCount, so when this runs, items is non-null and the
            // index is in range.
            holder.bindItem(items?.get(position))
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerViewHolder {
            val itemView = LayoutInflater.from(this@NotificationsActivity)
                .inflate(R.layout.view_notification_item, parent, false)

            val layoutParams = itemView.layoutParams
            // Row height follows the parent's inner width in the ratio 120:345, using integer
            // division. For example, a 720 px parent with 15 px padding on each side gives 690 ×
            // 120 / 345 = 240 px.
            layoutParams.height =
                (parent.measuredWidth - parent.paddingStart - parent.paddingEnd) * 120 / 345
            itemView.layoutParams = layoutParams
            return RecyclerViewHolder(itemView)
        }
    }

    /**
     * Looks up its child views once when the holder is created. bindItem then reuses them each
     * time the holder is recycled for another notification.
     */
    inner class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mainLayout: ConstraintLayout = itemView.findViewById(R.id.notificationItem_mainLayout)
        private val imageView: SelectableRoundedImageView = itemView.findViewById(R.id.notificationItem_imageView)
        private val descriptionText: AppCompatTextView = itemView.findViewById(R.id.notificationItem_descriptionText)
        private val actionText: AppCompatTextView = itemView.findViewById(R.id.notificationItem_actionText)
        private val dateText: AppCompatTextView = itemView.findViewById(R.id.notificationItem_dateText)

        fun bindItem(notification: NotificationData?) {

            Glide.with(this@NotificationsActivity).load(notification?.imgUrl).placeholder(imgPlaceHolder)
                .into(imageView)

            // The Elvis operator binds tighter than ==, so this reads (isRead ?: -1) == 1. Only a
            // 1 gives the read tint; a 0, null, or missing notification all get white.
            if (notification?.isRead ?: -1 == 1) {
                mainLayout.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@NotificationsActivity,R.color.blueGray85))
            } else {
                mainLayout.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this@NotificationsActivity,R.color.white))
            }

            descriptionText.text = notification?.message ?: ""
            dateText.text = notification?.notificationDate ?: ""
            // Holders are recycled, so visibility is reset here. Otherwise an action hidden for
            // one notification would stay hidden for the next.
            actionText.visibility = View.VISIBLE
            // Types 1 and 5 share the detail label. Every other type, including a missing one,
            // hides the action text, and that leaves it with nothing to tap.
            when (notification?.notificationTypeID ?: -1) {
                1 -> {
                    actionText.text = this@NotificationsActivity.getString(R.string.notification_type_detail)
                }
                2 -> {
                    actionText.text = this@NotificationsActivity.getString(R.string.notification_type_survey)
                }
                3 -> {
                    actionText.text = this@NotificationsActivity.getString(R.string.notification_type_redeem)
                }
                5 -> {
                    actionText.text = this@NotificationsActivity.getString(R.string.notification_type_detail)
                }
                else -> {
                    actionText.visibility = View.GONE
                }
            }

            // A new listener replaces the old one on each bind and captures this row's
            // notification.
            actionText.setOnClickListener {
                // The mark-read request is sent only when isRead is exactly 0, so a null isRead
                // never triggers it. It runs before the navigation below.
                if (notification?.isRead == 0 && notification.notificationID != null) {
                    markAsRead(notification.notificationID!!)
                }

                when (notification?.notificationTypeID ?: -1) {
                    1 -> {
                        // For type 1, parameter is taken as a promotion id. The tap does nothing
                        // when parameter is null.
                        notification?.parameter?.let { getPromotion(it) }
                    }
                    2 -> {
                        notification?.parameter?.let {
                            // For type 2, parameter is the survey id, and it is sent together with
                            // the notification's transactionID.
                            App.currentApp.navigateToSurvey(SaveSurveyRequest().apply {
                                surveyID = notification.parameter
                                transactionID = notification.transactionID
                            },
                                App.currentApp.packageName)
                        }
                    }
                    3 -> {
                        // Type 3 ignores parameter.
                        App.currentApp.setWalletShow()
                        // Home reads the wallet flag when it is created again, as after every
                        // other setWalletShow.
                        App.currentApp.navigateBackHome(null, App.currentApp.packageName)
                        // The result code is set before finish so that the calling activity
                        // receives it.
                        setResult(App.RESULT_CODE_FINISH_MODE)
                        finish()
                        // redeem
                    }
                    5 -> {
                        // For type 5, parameter is passed on as the receipt id. The tap does
                        // nothing when parameter is null.
                        notification?.parameter?.let {
                            App.currentApp.navigateToReceiptDetail(it,
                                App.currentApp.packageName)
                        }
                    }
                }
            }
        }
    }
}
