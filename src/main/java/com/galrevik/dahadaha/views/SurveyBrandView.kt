/*
 * Shows a brand image as a clickable tile: init inflates view_survey_brand, sets the background
 * drawable, wrap-content size and 6 dp padding on every side, and each imageUrl assignment hands
 * the URL to Glide for brand_imageView.
 */
package com.galrevik.dahadaha.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import kotlinx.android.synthetic.main.view_survey_brand.view.*

class SurveyBrandView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    LinearLayout(context, attrs, defStyleAttr) {
    init {
        val inflater=context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        inflater?.inflate(R.layout.view_survey_brand,this,true)


        isClickable=true
        background= ContextCompat.getDrawable(context,R.drawable.survey_brand_bg)

        layoutParams=LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT)
        setPaddingRelative(Utils.dpToPx(context,6f), Utils.dpToPx(context,6f), Utils.dpToPx(context,6f), Utils.dpToPx(context,6f))
    }
    // Read only when imageUrl is set, so assign it first; changing it afterwards does not touch an
    // image already requested.
    var imgPlaceHolder : Drawable? = null
    var imageUrl : String? = null
    set(value) {
        field = value
        Glide.with(this)
            .load(value)
            .placeholder(imgPlaceHolder)
            .into(brand_imageView)
    }
}
