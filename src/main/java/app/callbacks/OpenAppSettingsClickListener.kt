/*
 * Opens the system details screen for this app when a dialog button is pressed. It builds a
 * package: URI from the activity's package name and starts the screen in a new task.
 */
package app.callbacks

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.util.CommonHelpers
import com.galrevik.dahadaha.screens.ReceiptPreActivity

/** Opens the app's settings screen when the dialog button is clicked */
class OpenAppSettingsClickListener(
    private val activity: ReceiptPreActivity
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val myAppSettings = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse(CommonHelpers.startBuilder("package:").append(activity.packageName).toString())
        )
        myAppSettings.addCategory(Intent.CATEGORY_DEFAULT)
        myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Infix and binds tighter than !=, so each test masks the launching intent's flags. The
        // screen opens only when neither URI grant flag is set; for example, flags that contain
        // FLAG_GRANT_READ_URI_PERMISSION make the click do nothing.
        if (activity.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != Intent.FLAG_GRANT_READ_URI_PERMISSION
            && activity.intent.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        ) {
            activity.startActivity(myAppSettings)
        }
    }
}
