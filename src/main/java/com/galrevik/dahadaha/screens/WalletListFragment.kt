/*
 * Shows one tab of a voucher wallet as a vertical list, with an empty-state panel whose title and
 * message depend on tabIndex. Host code assigns `items`, and its setter switches between the list
 * and the empty panel, rebinds every row and scrolls to the top. The inner adapter reads `items`
 * directly. Each holder stores its VoucherData in the row's tag so its touch and click handlers
 * can pick a destination screen. The action text runs dataPreCheck, which logs an analytics event
 * and asks the server whether the prize is available before routing by data type and prize type,
 * or showing a popup.
 */
package com.galrevik.dahadaha.screens

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.CellularPreCheckResponse
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.models.VoucherPrecheckRequest
import com.galrevik.dahadaha.popups.Popup
import com.galrevik.dahadaha.popups.PopupQR
import com.joooonho.SelectableRoundedImageView
import com.squareup.moshi.Types

import retrofit2.Response

class WalletListFragment : Fragment() {
    /**
     * Starts at 0 and is replaced in onCreate from the arguments that newInstance writes, so a
     * fragment built without newInstance shows the rewards tab.
     */
    var tabIndex = 0

    //region OVERRIDES
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments the default 0 stays, and a bundle lacking the key also yields 0 from
        // getInt.
        arguments?.let {
            tabIndex = it.getInt("tabIndex")
        }
    }

    /**
     * attachToRoot is false because the fragment framework adds the returned view to the container
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wallet_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is given no list: as an inner class it reads the fragment's `items` on every
        // count and bind, so assigning `items` is enough to change the content.
        requireView().findViewById<RecyclerView>(R.id.walletList_recycler).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@WalletListFragment.context)
            adapter = RecyclerAdapter()
        }

        // Only 0 picks the reward texts; every other index, negative ones included, gets the
        // missed-reward texts.
        if (tabIndex == 0) {
            // rewards
            requireView().findViewById<AppCompatTextView>(R.id.walletList_noContent_message).text = getString(R.string.walletList_noContent_gift_message)
            requireView().findViewById<AppCompatTextView>(R.id.walletList_noContent_title).text = getString(R.string.walletList_noContent_gift_title)
        } else {
            // missed rewards
            requireView().findViewById<AppCompatTextView>(R.id.walletList_noContent_message).text = getString(R.string.walletList_noContent_missed_message)
            requireView().findViewById<AppCompatTextView>(R.id.walletList_noContent_title).text = getString(R.string.walletList_noContent_missed_title)
        }

        // Re-assigning the property to itself runs the setter now that the view exists. A list set
        // before onViewCreated only updated the backing field, because every `view?.` call was
        // skipped while the view was null. This step applies the right visibility and refresh, and
        // it must come after the adapter is attached.
        this.items = items
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    //endregion

    //region PROPERTIES
    var items: List<VoucherData>? = null
        set(value) {
            field = value
            // Null and empty lists both count as size 0, so either one shows the empty panel and
            // hides the list. `items` here reads the field just assigned above.
            view?.findViewById<LinearLayout>(R.id.walletList_noContent)?.visibility = if (items?.size ?: 0 > 0) View.GONE else View.VISIBLE
            view?.findViewById<RecyclerView>(R.id.walletList_recycler)?.visibility = if (items?.size ?: 0 > 0) View.VISIBLE else View.GONE

            // The whole data set is reported as changed because the setter does not know which
            // rows differ, and the adapter rereads `items` during the rebind.
            view?.findViewById<RecyclerView>(R.id.walletList_recycler)?.adapter?.notifyDataSetChanged()
            // Scrolls back to the first row on every assignment. A fresh RecyclerView.State is
            // passed because the setter has no access to the list's own state.
            view?.findViewById<RecyclerView>(R.id.walletList_recycler)?.let { it.layoutManager?.smoothScrollToPosition(it, RecyclerView.State(), 0) }
        }
    //endregion

    //region COMPANION
    companion object {
        /**
         * The tab index travels in the fragment arguments under "tabIndex", the same key onCreate
         * reads, so it is restored when the framework recreates the fragment.
         */
        fun newInstance(tabIndex: Int): WalletListFragment {
            return WalletListFragment().apply {
                arguments = Bundle().apply {
                    putInt("tabIndex", tabIndex)
                }
            }
        }
    }
    //endregion

    //region RECYCLERVIEW

    fun dataPreCheck(
        voucherData: VoucherData
    ){
        // The analytics bundle never carries nulls: missing ids become "-1" and missing texts
        // become "". The logging step that follows casts the host activity to BaseActivity.
        val bundle = Bundle()

        bundle.putString("promo_id",voucherData.promotionID?.toString() ?: "-1")
        bundle.putString("promo_name", voucherData.promotionName ?: "")
        bundle.putString("prize_id", voucherData.prizeId ?: "")
        bundle.putString("prize_type", voucherData.prizeTypeName ?: "")
        bundle.putString("prize_type_id", voucherData.prizeTypeID?.toString() ?: "-1")
        bundle.putString("voucher_id", voucherData.voucher ?: "")

        (activity as BaseActivity).firebaseAnalytics.logEvent("wallet_claim_prize", bundle)

        // The request pairs the current consumer's cdsuuid with the prize id. Both fall back to ""
        // when there is no consumer or no prize id.
        val precheckRequest = VoucherPrecheckRequest()
        val currentConsumer = App.currentApp.currentConsumer
        val cdsuuid = currentConsumer?.cdsuuid ?: ""
        precheckRequest.cdsuuid = cdsuuid
        precheckRequest.prizeID = voucherData.prizeId ?: ""

        // The call runs asynchronously, and only the first element of the returned list decides
        // the outcome. By the time a reply arrives, the row that started it may already show
        // another voucher, so the handlers use only the captured voucherData.
        ApiClient.shared.voucherPrecheck(precheckRequest).enqueue(object : ApiCallback<List<CellularPreCheckResponse>>() {
            override fun onResult(response: Response<List<CellularPreCheckResponse>>?) {
                val voucherPreCheckResponse = response?.body()
                // A null response, a null body, an empty list or a null flag all count as
                // unavailable, and each leads to the once-a-day popup below.
                val isAvailable =  voucherPreCheckResponse?.firstOrNull()?.isAvailable ?: false

                if (isAvailable) {
                    // Collection vouchers open the prizes list only when both configurationID and
                    // currencyID are present. If either is missing, an available prize does
                    // nothing.
                    if (voucherData.dataType == VoucherData.DataType.Collection) {
                        val configurationID = voucherData.configurationID
                        val currencyID = voucherData.currencyID

                        if (configurationID != null && currencyID != null) {
                            App.currentApp.navigateToPrizesScreen(
                                configurationID,
                                currencyID,
                                voucherData.prizeListHeader ?: "",
                                voucherData.promotionName ?: "",
                                voucherData.amount ?: 0,
                                App.currentApp.packageName
                            )
                        }
                    } else {
                        // Code and Drawing prizes open the same win-code screen, Internet prizes
                        // open the promo redeem screen, and a null type does nothing.
                        when (voucherData.prizeType) {
                            VoucherData.PrizeType.QR -> {
                                val fragment = PopupQR()
                                // The QR popup shows the voucher string as its code and receives
                                // the whole voucher for its own use.
                                fragment.qrCode = voucherData.voucher!!
                                fragment.comingScreen = "WalletListScreen"
                                fragment.voucherDataInfo = voucherData
                                // Shown on the current activity's fragment manager rather than
                                // this fragment's, matching the app-level strings above.
                                fragment.show(
                                    App.currentApp.currentActivity!!.supportFragmentManager,
                                    "QR"
                                )
                            }
                            VoucherData.PrizeType.Code -> {
                                App.currentApp.navigateToWinCodeScreen(
                                    voucherData,
                                    App.currentApp.packageName
                                )
                            }
                            VoucherData.PrizeType.Internet -> {
                                App.currentApp.navigateToPromoRedeemScreen(
                                    voucherData,
                                    App.currentApp.packageName
                                )
                            }
                            VoucherData.PrizeType.Drawing -> {
                                App.currentApp.navigateToWinCodeScreen(
                                    voucherData,
                                    App.currentApp.packageName
                                )
                            }
                            null -> {}
                        }
                    }
                } else {
                    // The app's strings: the reply can come after this fragment has left its screen.
                    val errorMessage = App.currentApp.getString(R.string.only_once_a_day)
                    val okButton = App.currentApp.getString(R.string.ok)
                    // Built as a single-button popup with the time icon: the title is blank and
                    // the secondary button text is "".
                    val popup = Popup()
                    popup.iconId = R.drawable.popup_icon_time
                    popup.title = ""
                    popup.message = errorMessage
                    popup.primaryButton = okButton
                    popup.secondaryButton = ""

                    // Without a current activity the popup is never shown, and the unavailability
                    // message is dropped.
                    if (App.currentApp.currentActivity != null) {
                        popup.analyticsScreenName = "mobile_prize_tomorrow"
                        popup.analyticsScreenClassOverride = "wallet"
                        popup.show(App.currentApp.currentActivity!!.supportFragmentManager, "Error")
                    }
                }
            }

            // The error body is parsed with the same list type as a success reply, and only its
            // first element supplies the header and text.
            override fun showErrorMessageFor(response: Response<List<CellularPreCheckResponse>>) {
                // Show error message
                val errorMessage = response.errorBody()?.string()

                // Any failure while reading or parsing, including a missing body turned into "",
                // gives null. The popup then receives two empty strings instead of the error being
                // thrown.
                val errorResponse =
                    try {
                        val type = Types.newParameterizedType(
                            List::class.java,
                            CellularPreCheckResponse::class.java
                        )
                        App.currentApp.moshi
                            .adapter<List<CellularPreCheckResponse>>(type)
                            .fromJson(errorMessage ?: "")
                    } catch (e: Throwable) {
                        null
                    }

                val errorHeader = errorResponse?.firstOrNull()?.header ?: ""
                val errorText =
                    errorResponse?.firstOrNull()?.error ?: ""

                Popup.showErrorPopup(errorHeader, errorText)
            }
        })
    }

    /**
     * Item count and content come straight from the outer `items`, so the adapter holds no copy of
     * the list.
     */
    inner class RecyclerAdapter : RecyclerView.Adapter<RecyclerViewHolder>() {
        //region OVERRIDES
        override fun getItemCount(): Int {
            return items?.size ?: 0
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            // A null list gives a null item, which bindItem treats as an empty row. Positions stay
            // within range because getItemCount uses the same list.
            holder.bindItem(items?.get(position))
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            // Inflated with the fragment's context and not attached, because RecyclerView adds the
            // row itself.
            val view = LayoutInflater.from(context).inflate(R.layout.view_wallet_item, parent, false)
            view.layoutParams = view.layoutParams.apply {
                // The row height keeps a 345:120 ratio to the list's inner width, using integer
                // division. Example: a width of 1080 with 30 of padding on each side gives (1020 ×
                // 120) / 345 = 122400 / 345 = 354.
                height = (((parent.measuredWidth - parent.paddingStart - parent.paddingEnd) * 120) / 345)
            }
            return RecyclerViewHolder(view)
        }
        //endregion
    }


    /**
     * The lint warning is suppressed because the touch listener below handles taps itself and does
     * not call performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    inner class RecyclerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mainLayout = itemView.findViewById<ConstraintLayout>(R.id.walletItem_mainLayout)
        val imageView = itemView.findViewById<SelectableRoundedImageView>(R.id.walletItem_imageView)
        val descriptionText = itemView.findViewById<AppCompatTextView>(R.id.walletItem_descriptionText)
        val actionText = itemView.findViewById<AppCompatTextView>(R.id.walletItem_actionText)
        val remainingDurationText = itemView.findViewById<AppCompatTextView>(R.id.walletItem_remainingDurationText)
        val expiredText = itemView.findViewById<AppCompatTextView>(R.id.walletItem_expiredText)
        val amountText = itemView.findViewById<AppCompatTextView>(R.id.walletItem_amountText)
        /**
         * Holds a single view, and the `!!` makes holder creation fail if the row layout lacks
         * walletItem_tick1.
         */
        val tickViews =
            listOf(itemView.findViewById<AppCompatTextView>(R.id.walletItem_tick1)!!)
        val tickLayout = itemView.findViewById<LinearLayoutCompat>(R.id.wallet_tick_layout)
        val firstTickImage = itemView.findViewById<AppCompatImageView>(R.id.wallet_first_tick_image_view)
        val firstTickText = itemView.findViewById<AppCompatTextView>(R.id.wallet_first_tick_text_view)

        init {
            // Reads the voucher that bindItem put in the tag, so a recycled row acts on its
            // current item. Without data it returns false and leaves the touch to the view. With
            // data it consumes every event but acts only on ACTION_UP.
            itemView.setOnTouchListener { _, event ->
                val voucherData = itemView.tag as? VoucherData
                if (voucherData == null) {
                    false
                } else {
                    if (event.action == MotionEvent.ACTION_UP) {
                        // A currencyType other than 1, including null, follows the normal voucher
                        // routes. Exactly 1 sends the user to the cap promo code screen for the
                        // promotion.
                        if(voucherData.currencyType == null || voucherData.currencyType != 1) {

                            if (voucherData.dataType == VoucherData.DataType.Collection) {
                                val configurationID = voucherData.configurationID
                                val currencyID = voucherData.currencyID

                                if (configurationID != null && currencyID != null) {
                                    App.currentApp.navigateToPrizesScreen(
                                        configurationID,
                                        currencyID,
                                        voucherData.prizeListHeader ?: "",
                                        voucherData.promotionName ?: "",
                                        voucherData.amount ?: 0,
                                        itemView.context.packageName
                                    )
                                }
                            } else {

                                // Non-collection vouchers react only when claimed or when status
                                // is 1. Any other row swallows the tap without navigating.
                                if (voucherData.voucherStatus == VoucherData.VoucherStatus.Claimed ||
                                    voucherData.status == 1
                                ) {
                                    if (voucherData.prizeType == VoucherData.PrizeType.QR) {
                                        // The wallet flag is set on the app before the QR screen
                                        // opens. Both branches of the packageName check make the
                                        // same call.
                                        App.currentApp.setWalletShow()
                                        if (App.currentApp.packageName != null) {
                                            App.currentApp.navigateToWinQrScreen(
                                                voucherData,
                                                itemView.context.packageName,
                                                "WalletListScreen"
                                            )
                                        } else {
                                            App.currentApp.navigateToWinQrScreen(
                                                voucherData,
                                                itemView.context.packageName,
                                                "WalletListScreen"
                                            )
                                        }
                                    } else if (voucherData.prizeType == VoucherData.PrizeType.Code) {
                                        App.currentApp.navigateToWinCodeScreen(
                                            voucherData,
                                            itemView.context.packageName
                                        )
                                    } else if (voucherData.prizeType == VoucherData.PrizeType.Drawing) {
                                        App.currentApp.navigateToWinCodeScreen(
                                            voucherData,
                                            itemView.context.packageName
                                        )
                                    } else {
                                        // Any other prize type, including Internet and null, opens
                                        // the generic win screen.
                                        App.currentApp.navigateToWinScreen(
                                            voucherData,
                                            itemView.context.packageName,
                                            "WalletListScreen"
                                        )
                                    }
                                }
                            }
                        }
                        else {
                            App.currentApp.navigateToCapPromoCodeScreen(itemView.context.packageName, null, voucherData.promotionID, "WalletListScreen")
                        }

                    }

                    // Returned for every event on a row with data, so later gesture events keep
                    // reaching this listener.
                    true
                }
            }
        }

        @SuppressLint("SetTextI18n")
        fun bindItem(voucherData: VoucherData?) {
            // The tag is how both the touch listener and the action listener learn which voucher
            // this recycled row currently shows.
            itemView.tag = voucherData

            // A null item only blanks the texts, image and ticks; it does not return. The cap
            // check below then hides the tick layout, and the main binding block is skipped.
            if (voucherData == null) {
                imageView.setImageDrawable(null)
                descriptionText.text = ""
                actionText.text = ""
                expiredText.text = ""
                amountText.visibility = View.GONE
                tickViews.forEach {
                    it.visibility = View.GONE
                }
            }

            // The cap tick applies only to vouchers with currencyType 1 and a known amount. Amount
            // 0 shows a grey cap labelled "1", amount 1 shows a green finished cap, and only these
            // two amounts change the tick.
            if (voucherData?.amount != null
                && voucherData.currencyType == 1
            ) {
                when (voucherData.amount) {
                    0 -> {
                        tickLayout.visibility = View.VISIBLE
                        firstTickImage.background = ContextCompat.getDrawable(itemView.context, R.drawable.ic_cap_grey)
                        firstTickText.visibility = View.VISIBLE
                        firstTickText.text = "1"
                    }
                    1 -> {
                        tickLayout.visibility = View.VISIBLE
                        firstTickImage.background = ContextCompat.getDrawable(itemView.context, R.drawable.ic_cap_green_done)
                        firstTickText.visibility = View.GONE
                    }
                }

                // The listener captures this bind's voucher rather than reading the tag, and opens
                // the cap promo code screen for its promotion.
                itemView.setOnClickListener(object: View.OnClickListener{
                    override fun onClick(view: View) {
                        App.currentApp.navigateToCapPromoCodeScreen(App.currentApp.packageName, null, voucherData.promotionID)
                    }
                })
            } else {
                // INVISIBLE rather than GONE, so the row keeps the tick's space and its layout
                // does not shift between items.
                tickLayout.visibility = View.INVISIBLE
            }

            if (voucherData != null) {
                // Glide is tied to the host activity, and the shared grey placeholder shows until
                // the image loads.
                Glide.with(activity!!).load(voucherData.imgUrl).placeholder(imgPlaceHolder).into(imageView)

                descriptionText.text = voucherData.description
                // Collection rows use a white card, show the expiry line instead of the
                // remaining-duration line, and hide the per-item ticks. The amount badge appears
                // only when totalAmount is non-null and non-empty.
                if(voucherData.dataType == VoucherData.DataType.Collection) {
                    mainLayout.backgroundTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.white
                            )
                        )
                    expiredText.visibility = View.VISIBLE
                    remainingDurationText.visibility = View.GONE
                    tickViews.forEach { it.visibility = View.INVISIBLE }
                    if (voucherData.totalAmount != null) {
                        if (voucherData.totalAmount!!.isNotEmpty()) {
                            amountText.visibility = View.VISIBLE
                            amountText.text = voucherData.totalAmount
                        } else {
                            amountText.visibility = View.GONE
                        }
                    } else {
                        amountText.visibility = View.GONE
                    }

                    // A missing status counts as 1, the active state. Prize type id 4 gets the
                    // drawing-details label, and every other id gets the reward label.
                    if ((voucherData.status
                            ?: 1) == 1
                    ) {
                        if (voucherData.prizeTypeID != 4) {
                            actionText.text = getString(R.string.get_reward)
                        } else {
                            actionText.text = getString(R.string.drawing_wallet_details_text)
                        }
                        actionText.setTextColor(
                            ContextCompat.getColor(
                                itemView.context,
                                R.color.appRed
                            )
                        )
                        actionText.visibility = View.VISIBLE
                        // Active collections show white text on a green badge, while inactive ones
                        // below use text colour at alpha 102 of 255 on light grey.
                        amountText.setTextColor(Color.WHITE)
                        amountText.backgroundTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    itemView.context,
                                    R.color.appGreen
                                )
                            )
                        expiredText.text = voucherData.remainingDuration ?: ""
                    } else {
                        actionText.visibility = View.GONE
                        amountText.setTextColor(
                            ColorUtils.setAlphaComponent(
                                ContextCompat.getColor(
                                    itemView.context,
                                    R.color.textColor
                                ), 102
                            )
                        ) // 0.4 alpha
                        amountText.backgroundTintList =
                            ColorStateList.valueOf(
                                ContextCompat.getColor(
                                    itemView.context,
                                    R.color.lightgray
                                )
                            )
                        // A null or empty duration shows the plain expired text, and any other
                        // value is put into the expired-with-date string.
                        if (voucherData.remainingDuration == null || voucherData.remainingDuration!!.isEmpty()) {
                            expiredText.text = getString(R.string.campaign_expired)
                        } else {
                            expiredText.text = getString(
                                R.string.campaign_expired_with_date,
                                voucherData.remainingDuration ?: ""
                            )
                        }

                    }

                    // Runs after the status branch, so for currencyType 1 this fixed label
                    // replaces whichever reward label was set. It stays hidden when the status
                    // branch hid the action text.
                    if (voucherData.currencyType != null &&
                        voucherData.currencyType == 1) {
                        actionText.text = "Kod Ekle"
                    }
                } else {
                    amountText.visibility = View.GONE
                    // Non-collection rows are styled by voucherStatus. Claimed gets a red action
                    // and a remaining time, Redeemed gets a grey used label, and every other
                    // status, null included, shows the expired-with-date line with no action.
                    when (voucherData.voucherStatus) {
                        VoucherData.VoucherStatus.Claimed -> {
                            mainLayout.backgroundTintList =
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        itemView.context,
                                        R.color.white
                                    )
                                )
                            if (voucherData.prizeTypeID != 4) {
                                actionText.text = getString(R.string.get_reward)
                            } else {
                                actionText.text = getString(R.string.drawing_wallet_details_text)
                            }
                            actionText.setTextColor(
                                ContextCompat.getColor(
                                    itemView.context,
                                    R.color.appRed
                                )
                            )
                            actionText.visibility = View.VISIBLE
                            expiredText.visibility = View.GONE
                            remainingDurationText.visibility = View.VISIBLE
                            remainingDurationText.text = voucherData.remainingDuration ?: ""
                        }
                        VoucherData.VoucherStatus.Redeemed -> {
                            mainLayout.backgroundTintList =
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        itemView.context,
                                        R.color.blueGray85
                                    )
                                )
                            actionText.text = getString(R.string.you_have_used)
                            actionText.setTextColor(
                                ContextCompat.getColor(
                                    itemView.context,
                                    R.color.buttonColorDisabled
                                )
                            )
                            actionText.visibility = View.VISIBLE
                            expiredText.visibility = View.GONE
                            remainingDurationText.text = ""
                        }
                        else -> {
                            mainLayout.backgroundTintList =
                                ColorStateList.valueOf(
                                    ContextCompat.getColor(
                                        itemView.context,
                                        R.color.white
                                    )
                                )
                            expiredText.text = getString(
                                R.string.campaign_expired_with_date,
                                voucherData.remainingDuration ?: ""
                            )
                            expiredText.visibility = View.VISIBLE
                            actionText.visibility = View.GONE
                            remainingDurationText.text = ""
                        }
                    }

                    // The green tick is shown only when collectionAmount is 0 or missing. Its text
                    // is always cleared, so no earlier label survives recycling.
                    tickViews.forEach {
                        it.visibility = if ((voucherData.collectionAmount
                                ?: 0) == 0
                        ) View.VISIBLE else View.GONE
                        it.text = ""
                        it.setBackgroundResource(R.drawable.wallet_item_green_tick)
                    }
                }

                // The action listener is reset on every bind to match the label's visibility, so a
                // recycled row never keeps a listener from its earlier item.
                if (actionText.visibility == View.VISIBLE) {
                    if(voucherData.currencyType == null || voucherData.currencyType != 1) {
                        actionText.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The tag is read again at click time and the claimed-or-status-1
                                // test is repeated before the availability check runs.
                                val currentVoucherData = itemView.tag as? VoucherData
                                if (currentVoucherData != null) {
                                    if (currentVoucherData.voucherStatus == VoucherData.VoucherStatus.Claimed ||
                                        currentVoucherData.status == 1
                                        ) {
                                        dataPreCheck(currentVoucherData)
                                    }
                                }
                            }
                        })
                    } else {
                        // For currencyType 1 the action bypasses the availability check and opens
                        // the cap promo code screen with this bind's voucher.
                        actionText.setOnClickListener(object: View.OnClickListener{
                            override fun onClick(view: View) {
                                App.currentApp.navigateToCapPromoCodeScreen(App.currentApp.packageName, null, voucherData.promotionID)
                            }
                        })
                    }
                } else {
                    // A hidden action cannot be tapped, but its listener is still removed so no
                    // earlier item's handler stays attached.
                    actionText.setOnClickListener(null)
                }
            }
        }
    }
    //endregion

    //region PLACEHOLDER
    private val imgPlaceHolder: Drawable by lazy {
        // Built once per fragment on the first image load, as a 200 by 200 image in gray75 made by
        // Utils.colorToBitmap, and reused by every row.
        Utils.colorToBitmap(R.color.gray75, 200, 200)
    }
    //endregion
}
