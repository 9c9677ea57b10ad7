/*
 * Hosts an ad view as a story layer. On the first pre-draw it sizes and places itself inside its
 * FrameLayout parent from the AdLayerContent percentages, measures itself, and then adds adView to
 * fill it. storylyLayer and adView must therefore be set before that draw. pause and resume pass
 * through to the ad view, and clear detaches and releases it.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.OneShotPreDrawListener
import app.util.CommonHelpers
import com.fentavio.storyly.ad.StorylyAdView
import com.fentavio.storyly.data.AdLayerContent
import com.fentavio.storyly.data.StorylyLayerItem
import kotlin.math.roundToInt

internal class StorylyAdLayer(context: Context) : LayerView(context) {

    var adView: StorylyAdView? = null

    lateinit var storylyLayer: AdLayerContent

    internal lateinit var onAdReady: (Int) -> Unit
    internal lateinit var onUserActionClick: (StorylyLayerItem) -> Unit

    init {
        OneShotPreDrawListener.add(this) {
            (this.parent as? FrameLayout)?.let {
                val containerWidth = it.width
                val containerHeight = it.height

                val layoutParams = LayoutParams(
                    CommonHelpers.roundScaled(storylyLayer.width, 100f, containerWidth.toFloat()),
                    CommonHelpers.roundScaled(storylyLayer.height, 100f, containerHeight.toFloat()),
                )

                // For example, positionX 10 in a 1080px-wide container gives 10 / 100 * 1080 =
                // 108px of start margin.
                layoutParams.marginStart = (storylyLayer.positionX / 100f * containerWidth).roundToInt()
                layoutParams.topMargin =
                    CommonHelpers.roundScaled(storylyLayer.positionY, 100f, containerHeight.toFloat())

                this@StorylyAdLayer.layoutParams = layoutParams

                // Measure the layer before the ad view is added
                measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )

                // The ad view is added only after the layer has its size, and it fills the layer's
                // bounds.
                this@StorylyAdLayer.addView(adView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }
        }
    }

    override fun pause() {
        adView?.pause()
    }

    /**
     * Clears the action callback and resets the ad view before dropping the reference; afterwards
     * pause, resume and setLayers do nothing.
     */
    override fun clear() {
        removeAllViews()
        adView?.setOnActionClicked(null)
        adView?.reset()
        adView = null
    }

    override fun resume() {
        adView?.resume()
    }

    /**
     * Forwards the map to the ad view; it does nothing while adView is null.
     */
    fun setLayers(layers: Map<String, View>) {
        adView?.setLayers(layers)
    }
}
