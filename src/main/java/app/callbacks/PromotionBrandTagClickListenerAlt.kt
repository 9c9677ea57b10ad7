/*
 * Behaves like PromotionBrandTagClickListener, with the constructor arguments in another order. A
 * click passes only the clicked view to the fragment's brandTagIsClicked.
 */
package app.callbacks

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.screens.PromotionsFragment

class PromotionBrandTagClickListenerAlt(
    private val brandTag: PromotionData.BrandTagData,
    private val fragment: PromotionsFragment,
    drawable: Drawable,
    params: LinearLayout.LayoutParams
) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.brandTagIsClicked(view)
    }
}
