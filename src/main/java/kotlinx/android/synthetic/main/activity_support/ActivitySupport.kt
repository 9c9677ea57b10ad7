// What the Kotlin Android Extensions plugin generated for layout/activity_support.xml: a typed
// view lookup per id that SupportActivity uses. The plugin doesn't exist for a Maven build.
package kotlinx.android.synthetic.main.activity_support

import android.app.Activity
import androidx.appcompat.widget.AppCompatEditText
import com.galrevik.dahadaha.R

val Activity.support_form_emailText: AppCompatEditText get() = findViewById(R.id.support_form_emailText)
val Activity.support_form_nameText: AppCompatEditText get() = findViewById(R.id.support_form_nameText)
val Activity.support_form_phoneText: AppCompatEditText get() = findViewById(R.id.support_form_phoneText)
val Activity.support_form_descriptionText: AppCompatEditText get() = findViewById(R.id.support_form_descriptionText)
val Activity.support_form_summaryText: AppCompatEditText get() = findViewById(R.id.support_form_summaryText)
