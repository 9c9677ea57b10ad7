// What the Kotlin Android Extensions plugin generated for layout/view_promotion.xml: a typed view
// lookup per id that PromotionView uses. The plugin doesn't exist for a Maven build.
package kotlinx.android.synthetic.main.view_promotion.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.galrevik.dahadaha.R

val View.promotion_imageView: ImageView get() = findViewById(R.id.promotion_imageView)
val View.promotion_brandLogo: ImageView get() = findViewById(R.id.promotion_brandLogo)
val View.promotion_remainingDurationText: TextView get() = findViewById(R.id.promotion_remainingDurationText)
val View.promotion_titleText: TextView get() = findViewById(R.id.promotion_titleText)
val View.promotion_redShadow: ImageView get() = findViewById(R.id.promotion_redShadow)
val View.promotion_dahadaha: TextView get() = findViewById(R.id.promotion_dahadaha)
