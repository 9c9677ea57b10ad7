/*
 * Shows one promotion as a card. Init inflates view_promotion into this layout; each assignment to
 * promotionData then loads the image and brand logo, sets the duration text, title and colours,
 * and rewires the click. At click time willLanraliaShow becomes a boolean and, with the tapped
 * promotion and a package name, goes to App.currentApp.navigateToPromotionDetail.
 */
package com.galrevik.dahadaha.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.PromotionData
import kotlinx.android.synthetic.main.view_promotion.view.*

class PromotionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, willLanraliaShow: String? = "false")
    : ConstraintLayout(context, attrs, defStyleAttr) {


    // Init overwrites this initializer with the constructor argument. Constructors that
    // @JvmOverloads generates without that argument pass "false", which toBoolean reads as false.
    private var willLanraliaShow : String? = ""

    init {
        this.willLanraliaShow = willLanraliaShow
        val inflater=context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        inflater?.inflate(R.layout.view_promotion,this,true)
    }

    var promotionData:PromotionData?=null
        set(value) {
            field = value
            // The listener is replaced on each assignment and reads promotionData only when
            // tapped, so a tap uses the latest data and does nothing while it is null.
            findViewById<ConstraintLayout>(R.id.promotion_mainLayout).setOnClickListener {
                val tmpPromotionData = promotionData
                if(tmpPromotionData!=null) {
                    // The view's context package name is used only when the app's is null.
                    val callingPackageName = App.currentApp.packageName ?: context?.packageName
                    App.currentApp.navigateToPromotionDetail(tmpPromotionData, callingPackageName, showLanraliaEvent = willLanraliaShow.toBoolean())
                }
            }
            Glide.with(this)
                .load(value?.imgUrl)
                .placeholder(R.drawable.placeholder_promotion)
                .into(promotion_imageView)
            // A null color leaves the earlier tint in place, here and below. Color.parseColor
            // throws on text it cannot read (an empty text too): a background colour that is no
            // colour leaves the tint too, as on the detail screen.
            value?.imgBackgroundColor?.let { runCatching { Color.parseColor(it) }.getOrNull() }?.let {
                promotion_brandLogo.backgroundTintList=ColorStateList.valueOf(it)
            }
            Glide.with(this)
                .load(value?.brandLogo)
                .placeholder(R.drawable.placeholder_logo_cirle)
                .into(promotion_brandLogo)
            // A null value also hides the text. On the else branch value is non-null, which the !!
            // relies on.
            if(value?.remainingDuration.isNullOrEmpty()) promotion_remainingDurationText.visibility= View.GONE
            else {
                promotion_remainingDurationText.visibility = View.VISIBLE
                promotion_remainingDurationText.text=value!!.remainingDuration
            }
            promotion_titleText.text=value?.title
            if(value?.color!=null) {
                promotion_redShadow.imageTintList=ColorStateList.valueOf(Color.parseColor(value.color))
                promotion_dahadaha.setTextColor(Color.parseColor(value.color))
            }
        }
}
