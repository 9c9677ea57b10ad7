package co.lanralia.feedback.helper

import android.content.Context
import android.net.ConnectivityManager

internal object NetworkHelper {
    /**
     * True only while the active network is connected; no active network gives false.
     */
    fun isConnect(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
