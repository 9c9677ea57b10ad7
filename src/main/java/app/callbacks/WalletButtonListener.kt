package app.callbacks

import android.view.View
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.screens.ReceiptDetailActivity

/** Goes back home with the wallet tab shown when the receipt's wallet button is clicked */
class WalletButtonListener(
    private val activity: ReceiptDetailActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        App.currentApp.setWalletShow()
        App.currentApp.navigateBackHome(null, activity.packageName)
    }
}
