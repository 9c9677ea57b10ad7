/*
 * Lists two legal notice items and opens the matching web document in a detail screen when one is
 * tapped. Each item gets its own GdprLinkClickListener carrying a fixed index. The listener
 * resolves the title string through its owning activity. It passes title, address and package name
 * to App.currentApp.navigateToGdprDetail.
 */
package com.galrevik.dahadaha.screens

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.views.NavbarView

class GdprActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_gdpr)

        // Looked up as nullable, so a layout without this nav bar simply skips setting the back
        // type.
        val navbar : NavbarView? = findViewById(R.id.gdpr_navBar)
        navbar?.type = NavbarView.Type.Back

        val itemCookie : AppCompatTextView = findViewById(R.id.item_cookie)
        itemCookie.setOnClickListener(GdprLinkClickListener(0, this))

        val itemKvkk : AppCompatTextView = findViewById(R.id.item_gdpr)
        itemKvkk.setOnClickListener(GdprLinkClickListener(1, this))
    }

    /**
     * index picks the document: 0 is the cookie text and 1 is the other notice text. Any other
     * value does nothing.
     */
    class GdprLinkClickListener(private val index: Int, private val owner: GdprActivity) : View.OnClickListener {
        override fun onClick(v: View) {

            // onCreate passes only 0 for item_cookie and 1 for item_gdpr; each sends its own
            // string resource as the detail screen title.
            when (this.index) {
                0 -> {
                    App.currentApp.navigateToGdprDetail(this.owner.getString(R.string.item_cookie_title),"https://www.promo.example/web/kvkk/cookie.html",App.currentApp.packageName)
                }
                1 -> {
                    App.currentApp.navigateToGdprDetail(this.owner.getString(R.string.item_gdpr_title),"https://www.promo.example/web/kvkk/aydinlatma-metni.html",App.currentApp.packageName)
                }
            }
        }
    }
}
