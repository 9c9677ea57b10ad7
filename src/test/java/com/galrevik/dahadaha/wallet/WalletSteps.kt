package com.galrevik.dahadaha.wallet

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.models.VoucherData
import com.galrevik.dahadaha.screens.WalletFragment
import stubs.host.Driver

/** The wallet tab of the MainActivity on top. */
fun Driver.wallet() = (activity as FragmentActivity).supportFragmentManager
    .findFragmentById(R.id.actMain_walletFragmentContainer) as WalletFragment

/** The row the wallet shows for the item that matches, in tab 0 (gifts) or 1 (misses). */
fun Driver.row(tab: Int, item: (VoucherData) -> Boolean): View {
    val list = wallet().listFragments[tab]
    val position = list.items!!.indexOfFirst(item)
    val recycler = list.requireView().findViewById<RecyclerView>(R.id.walletList_recycler)
    recycler.scrollToPosition(position)
    settle()
    return recycler.findViewHolderForAdapterPosition(position)!!.itemView
}

/** The shown texts of each row of a tab, scrolling down the list. */
fun Driver.rows(tab: Int): List<List<String>> = wallet().listFragments[tab].items.orEmpty().map { item ->
    val row = row(tab) { it === item }
    listOf(R.id.walletItem_descriptionText, R.id.walletItem_amountText, R.id.walletItem_remainingDurationText,
        R.id.walletItem_expiredText, R.id.walletItem_actionText)
        .map { row.findViewById<TextView>(it) }.filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }
}

/** A finger lifted from the view, as the wallet rows listen for it. */
fun Driver.touch(view: View): Driver {
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 1f, 1f, 0))
    return follow()
}

fun Driver.tapLabel(row: View): Driver {
    row.findViewById<View>(R.id.walletItem_actionText).performClick()
    return follow()
}

/** Leaves the screen on top as the system back would, without its own back handling. */
fun Driver.leave(): Driver {
    activity.finish()
    return follow()
}

/** The voucher a win screen or the redeem screen was opened with. */
fun Driver.voucher(): String? = activity.intent.getStringExtra("VoucherData")
    ?.let { com.galrevik.dahadaha.App.currentApp.moshi.adapter(VoucherData::class.java).fromJson(it)?.voucher }

fun Driver.text(id: String) = (view(id) as TextView).text.toString()
