/*
 * Builds a clickable tag from the inflated view_brandtag layout, with an image and a title that
 * can each be hidden. The init block inflates the children and sets the background, padding and
 * layout params. The imageUrl and title setters then look those children up by ID to fill, show or
 * hide them. The initial nulls are stored without running the setters, so the children keep their
 * layout visibility until first assigned.
 */
package com.galrevik.dahadaha.views

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import kotlin.jvm.JvmOverloads

/**
 * LinearLayout showing an optional image and an optional title.
 */
class BrandTagView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {

        const val DEFAULT_TAG = "DemoLabs"
    }


    /**
     * This is read only when imageUrl is assigned, so set it before imageUrl for it to apply to
     * that load.
     */
    var imgPlaceHolder : Drawable? = null

    /**
     * URL String of the image to be loaded into the brandtag_imageView ImageView
     */
    var imageUrl: String? = null
        set(value) {
            field = value
            if (value == null) {
                // GONE frees the image's space, which leaves only the title.
                findViewById<ImageView>(R.id.brandtag_imageView).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.brandtag_imageView).visibility = View.VISIBLE
                // Each non-null assignment starts a new Glide load into the same ImageView, and
                // the placeholder shows until the load finishes.
                Glide.with(this)
                    .load(value)
                    .placeholder(imgPlaceHolder)
                    .into(findViewById<ImageView>(R.id.brandtag_imageView))
            }
        }

    /**
     * Title text shown in the brandtag_textView TextView
     */
    var title: String? = null
        set(value) {
            field = value
            if (value == null) {
                findViewById<TextView>(R.id.brandtag_textView).visibility = View.GONE
            } else {
                val textView = findViewById<TextView>(R.id.brandtag_textView)
                textView.text = value
                textView.visibility = View.VISIBLE
            }
        }


    init {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        // With attachToRoot set to true, the layout's children are added to this view, and the
        // setters find them there by ID.
        inflater?.inflate(R.layout.view_brandtag, this, true)


        isClickable = true
        background = ContextCompat.getDrawable(context, R.drawable.brandtag_bg)
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Sets 8 dp at start and end and 6 dp at top and bottom, converted to pixels. The relative
        // form follows right-to-left layouts.
        setPaddingRelative(Utils.dpToPx(context, 8f), Utils.dpToPx(context, 6f), Utils.dpToPx(context, 8f), Utils.dpToPx(context, 6f))

    }

}
