package com.galrevik.dahadaha.screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import app.callbacks.PromotionBrandTagClickListener
import com.galrevik.dahadaha.ApiCallback
import com.galrevik.dahadaha.ApiClient
import com.galrevik.dahadaha.App
import com.galrevik.dahadaha.R
import com.galrevik.dahadaha.helpers.Utils
import com.galrevik.dahadaha.models.PromotionData
import com.galrevik.dahadaha.views.BrandTagView
import com.galrevik.dahadaha.views.LoadingAnimation
import com.galrevik.dahadaha.views.PromotionPager
import com.galrevik.dahadaha.views.PromotionView
import retrofit2.Response

/**
 * Home tab: the promotions as cards in a pager, with a brand tag row above that narrows the cards
 * to one brand.
 */
class PromotionsFragment : Fragment() {
    interface PageChangeRequestListener {
        fun onPageChangeRequested(pageType: MainActivity.PageType)
    }

    inner class PromotionPagerAdapter(private val items: List<PromotionData>) : PagerAdapter() {
        override fun getCount(): Int {
            return items.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // The card opens the promotion detail itself when tapped.
            val promotionView = PromotionView(container.context, willLanraliaShow = MainActivity.lanraliaShow.toString())
            promotionView.promotionData = items[position]
            container.addView(promotionView)
            return promotionView
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
    }

    companion object {
        /**
         * params is the deeplink bundle MainActivity was started with; it is kept in the arguments.
         */
        fun newInstance(params: Bundle? = null): PromotionsFragment {
            return PromotionsFragment().apply {
                arguments = Bundle().apply {
                    putBundle("params", params)
                }
            }
        }
    }

    private var pageChangeRequestListener: PageChangeRequestListener? = null
    var promotions: List<PromotionData> = listOf()
    /**
     * Brand name of the selected tag; null shows every promotion.
     */
    var selectedBrandName: String? = null

    fun setPageChangeRequestListener(listener: PageChangeRequestListener) {
        pageChangeRequestListener = listener
    }

    fun brandTagIsClicked(view: View) {
        val brandTag = view.tag as? PromotionData.BrandTagData ?: return
        // Tapping the selected tag again clears the filter.
        selectedBrandName = if (view.isSelected) null else brandTag.brandName
        val brandTagLayout = requireView().findViewById<LinearLayout>(R.id.promotions_brandTagLayout)
        for (i in 0 until brandTagLayout.childCount) {
            val tagView = brandTagLayout.getChildAt(i)
            tagView.isSelected = (tagView.tag as? PromotionData.BrandTagData)?.brandName == selectedBrandName
        }
        showPromotions()
    }

    private fun showBrandTags() {
        val brandTagLayout = requireView().findViewById<LinearLayout>(R.id.promotions_brandTagLayout)
        brandTagLayout.removeAllViews()
        val placeholder = ContextCompat.getDrawable(requireContext(), R.drawable.placeholder_logo_cirle)!!
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.marginEnd = Utils.dpToPx(requireContext(), 8f)

        // One tag per brand name, in the order the promotions list them.
        val brandTags = promotions.flatMap { it.brandTags ?: listOf() }.distinctBy { it.brandName }
        // A selected brand that is no longer listed no longer filters.
        if (brandTags.none { it.brandName == selectedBrandName }) selectedBrandName = null
        for (brandTag in brandTags) {
            val brandTagView = BrandTagView(requireContext())
            brandTagView.imgPlaceHolder = placeholder
            brandTagView.imageUrl = brandTag.brandLogo
            brandTagView.title = brandTag.brandName
            brandTagView.tag = brandTag
            brandTagView.isSelected = brandTag.brandName == selectedBrandName
            brandTagView.setOnClickListener(PromotionBrandTagClickListener(this, placeholder, params, brandTag))
            brandTagLayout.addView(brandTagView, params)
        }
    }

    private fun showPromotions() {
        val items = if (selectedBrandName == null) promotions else promotions.filter { promotion ->
            promotion.brandTags?.any { it.brandName == selectedBrandName } == true
        }
        requireView().findViewById<PromotionPager>(R.id.promotions_pager).adapter = PromotionPagerAdapter(items)
    }

    fun reloadData() {
        requireView().findViewById<LoadingAnimation>(R.id.promotions_progressBar).visibility = View.VISIBLE
        ApiClient.shared.getPromotions().enqueue(object : ApiCallback<List<PromotionData>>() {
            override fun onResult(response: Response<List<PromotionData>>?) {
                // Returns when the view is gone, since there is nothing left to show the cards in.
                if (view == null) return
                requireView().findViewById<LoadingAnimation>(R.id.promotions_progressBar).visibility = View.GONE
                // On an error the cards on screen stay, and no reload is scheduled.
                if (response == null) return
                promotions = response.body() ?: listOf()
                showBrandTags()
                showPromotions()
                // Starts the 30-minute countdown to the next reload.
                (activity as? MainActivity)?.updateReloadTime()
            }
        })
    }

    fun onScreenAppear() {
        // Without a view, onViewCreated does the first load.
        if (view == null) return
        // MainActivity sets this flag when a reload fell due while the wallet tab was shown.
        if (App.currentApp.willPromotionsReload()) {
            reloadData()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_promotions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        reloadData()
    }
}
