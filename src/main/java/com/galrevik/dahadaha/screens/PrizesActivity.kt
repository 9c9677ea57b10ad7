/*
 * Lists the prizes of one promotion in a two-column grid and opens a detail popup for a tapped
 * prize. onCreate reads the promotion, currency, header and point total from the launching intent.
 * When both IDs are present, it shows a loading spinner and requests the prize list.
 * PrizesCallback later hides the spinner and assigns items. Assigning items configures the
 * RecyclerView and installs a fresh PrizeAdapter, which reads items directly on each bind. The
 * close button reports RESULT_CODE_FINISH_MODE to the caller.
 */
package com.galrevik.dahadaha.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.PrizeData
import com.galrevik.dahadaha.models.PrizeRequest
import com.galrevik.dahadaha.popups.PopupPrize
import com.galrevik.dahadaha.views.GridItemDecoration
import com.galrevik.dahadaha.views.LoadingAnimation
import com.google.firebase.analytics.FirebaseAnalytics
import com.joooonho.SelectableRoundedImageView

class PrizesActivity : BaseActivity() {

    /**
     * All of these are filled from intent extras in onCreate; configurationID and promotionName
     * are also handed to each prize popup.
     */
    private var currencyId: String? = null
    private var configurationID: String? = null
    private var prizeListHeader: String? = null
    private var totalPoint: Int = 0
    /**
     * Starts as an empty string, but onCreate overwrites it with the extra, which is null when
     * absent.
     */
    private var promotionName: String? = ""

    // Setting the items also sets up the prize grid
    var items: List<PrizeData>? = null
        set(value) {
            field = value
            // Tells RecyclerView that adapter changes do not alter its own size.
            findViewById<RecyclerView>(R.id.prizes_recycler).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.prizes_recycler).layoutManager = GridLayoutManager(this, 2)
            findViewById<RecyclerView>(R.id.prizes_recycler).addItemDecoration(GridItemDecoration(Utils.dpToPx(this, 8F)))
            // A new adapter is set instead of notifying an old one; it keeps no list of its own
            // and reads items from the activity. A null value therefore gives an empty grid,
            // because getItemCount falls back to 0.
            findViewById<RecyclerView>(R.id.prizes_recycler).adapter = PrizeAdapter()
        }

    /**
     * Reports RESULT_CODE_FINISH_MODE to the starting activity before closing; the View parameter
     * is unused.
     */
    fun closeButtonIsTapped(view: View) {
        setResult(App.RESULT_CODE_FINISH_MODE)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prizes)

        configurationID = intent.getStringExtra("configurationID")
        currencyId = intent.getStringExtra("currencyID")
        prizeListHeader = intent.getStringExtra("prizeListHeader")
        promotionName = intent.getStringExtra("promotionName")
        // A missing totalPoint extra is shown as 0.
        totalPoint = intent.getIntExtra("totalPoint", 0)

        findViewById<AppCompatTextView>(R.id.prizes_pointTotal).text = totalPoint.toString()
        // Without a header extra, the text from the layout stays.
        prizeListHeader?.let {
            findViewById<AppCompatTextView>(R.id.prizes_point).text = it
        }

        // The request is sent only when both IDs are non-empty; otherwise items stays null and the
        // grid is never configured.
        if (!currencyId.isNullOrEmpty() && !configurationID.isNullOrEmpty()) {
            findViewById<LoadingAnimation>(R.id.prizes_progressBar).visibility = View.VISIBLE

            val request = PrizeRequest()
            request.configurationID = configurationID
            request.currencyID = currencyId

            // The callback holds this activity and writes the result back into its items when the
            // response arrives.
            ApiClient.shared.getPrizes(request).enqueue(PrizesCallback(this))
        }
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW,
                Bundle().apply {
                        putString(FirebaseAnalytics.Param.SCREEN_NAME, "gift_listing")
                        putString(FirebaseAnalytics.Param.SCREEN_CLASS, "gift_listing") })
    }

    inner class PrizeAdapter() : RecyclerView.Adapter<PrizeAdapter.PrizeViewHolder>() {
        /**
         * Created on first bind and shared by every row of this adapter; Glide shows it as the
         * placeholder while each prize image loads.
         */
        private val placeholder by lazy { Utils.colorToBitmap(R.color.gray75, 200, 200) }

        override fun getItemCount() = items?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrizeViewHolder {
            val view = LayoutInflater.from(this@PrizesActivity).inflate(R.layout.view_prize_item, parent, false)
            return PrizeViewHolder(view)
        }

        override fun onBindViewHolder(holder: PrizeViewHolder, position: Int) {
            // The !! holds because getItemCount returns 0 for null items, so no row is bound. The
            // item is stored in the row's tag so that the click listener, set once per holder,
            // reads whichever prize the row currently shows.
            items!![position].let { item ->
                holder.itemView.tag = item
                Glide.with(this@PrizesActivity).load(item.imgUrl).placeholder(placeholder).into(holder.imageView)
                holder.descriptionText.text = item.description ?: ""
                // A missing status counts as 1, so only an explicit 0 disables the row. For status
                // 0 the footer shows the fixed prize_footer text in the disabled color, and the
                // disabled row does not fire its click listener.
                val status = item.status ?: 1
                if (status == 0) {
                    holder.footerText.text = holder.itemView.context.getString(R.string.prize_footer)
                    holder.footerText.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.buttonColorDisabled))
                    holder.itemView.isEnabled = false
                }
                else {
                    // Both branches set text, color and enabled state, because recycled rows
                    // otherwise keep what the previous item left.
                    holder.footerText.text = item.footerDescription ?: ""
                    holder.footerText.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.appGreen))
                    holder.itemView.isEnabled = true
                }
            }
        }

        inner class PrizeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: SelectableRoundedImageView = itemView.findViewById(R.id.prizeItem_imageView)
            val descriptionText: AppCompatTextView = itemView.findViewById(R.id.prizeItem_descriptionText)
            val footerText: AppCompatTextView = itemView.findViewById(R.id.prizeItem_footerText)
            init {
                // Attached once when the holder is created and looks up the prize from the tag at
                // click time, so it follows rebinding; the as? cast ignores a row whose tag is not
                // PrizeData.
                itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        (itemView.tag as? PrizeData)?.let {
                            // Each tap builds a new PopupPrize carrying the activity's
                            // configurationID and promotionName along with the tapped prize.
                            PopupPrize().let { popup ->
                                popup.configurationID = configurationID
                                popup.data = it
                                popup.promotionName = promotionName
                                popup.show(supportFragmentManager, "PopupPrize")
                            }
                        }
                    }
                })
            }
        }
    }
}
