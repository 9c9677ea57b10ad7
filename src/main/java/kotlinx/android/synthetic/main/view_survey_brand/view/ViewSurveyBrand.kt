// What the Kotlin Android Extensions plugin generated for layout/view_survey_brand.xml: a typed
// view lookup per id that SurveyBrandView uses. The plugin doesn't exist for a Maven build.
package kotlinx.android.synthetic.main.view_survey_brand.view

import android.view.View
import android.widget.ImageView
import com.galrevik.dahadaha.R

val View.brand_imageView: ImageView get() = findViewById(R.id.brand_imageView)
