// What the Kotlin Android Extensions plugin generated for layout/activity_win_code.xml: a typed
// view lookup per id that WinCodeActivity uses. The plugin doesn't exist for a Maven build.
package kotlinx.android.synthetic.main.activity_win_code

import android.app.Activity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.views.LoadingAnimation
import com.galrevik.dahadaha.views.NavbarView
import com.joooonho.SelectableRoundedImageView

val Activity.winCode_navBar: NavbarView get() = findViewById(R.id.winCode_navBar)
val Activity.winCode_headerImage: SelectableRoundedImageView get() = findViewById(R.id.winCode_headerImage)
val Activity.winCode_remainingDurationText: AppCompatTextView get() = findViewById(R.id.winCode_remainingDurationText)
val Activity.winCode_title: AppCompatTextView get() = findViewById(R.id.winCode_title)
val Activity.winCode_description: AppCompatTextView get() = findViewById(R.id.winCode_description)
val Activity.winCode_codeText: AppCompatTextView get() = findViewById(R.id.winCode_codeText)
val Activity.winCode_share: AppCompatButton get() = findViewById(R.id.winCode_share)
val Activity.winCode_customLinkText: AppCompatTextView get() = findViewById(R.id.winCode_customLinkText)
val Activity.winCode_progressBar: LoadingAnimation get() = findViewById(R.id.winCode_progressBar)
