/*
 * Layer loads report back through processLayerEvent, which lowers the pending layer and ad
 * counters. Views held in layers stay off screen until the layer counter reaches zero, and then
 * all of them fade in together. When the ad counter also reaches zero, ad stories hand their CTA
 * view to every layers holder, onAllLayersAdded receives the largest index, and adding mode ends.
 * After that, each event adds its own view immediately. updateProgressParts converts layer start
 * and end times into progress parts once, then forwards every position.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.children
import com.fentavio.storyly.StoryComponent
import com.fentavio.storyly.analytics.Analytics
import com.fentavio.storyly.analytics.AnalyticsEvent
import com.fentavio.storyly.data.LayerItem
import com.fentavio.storyly.data.StoryItem
import com.fentavio.storyly.data.StoryLayerData
import com.fentavio.storyly.data.StoryType
import com.fentavio.storyly.styling.StorylyTheme
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

// Adds the layer views of a story item to the layout once they are loaded
// and reports the progress parts of the item via [PresenterState].
internal class StoryLayerPresenter(
    private val context: Context,
    private val layout: FrameLayout,
    private val storylyTheme: StorylyTheme,
    val analytics: Analytics?
) {

    /**
     * Both counters are lowered before the synchronized block below, which is why they are atomic.
     * The flush depends on each of them reaching exactly zero.
     */
    internal var pendingLayerCount = AtomicInteger(0)
    internal var pendingAdCount = AtomicInteger(0)
    /**
     * While this is true, views wait in layers for the flush. Once it turns false, each event adds
     * its view directly.
     */
    private var isAddingLayers = true
    internal var layers = mutableListOf<LayerView>()
    internal var layersById: MutableMap<String, LayerView> = mutableMapOf()
    internal lateinit var storylyItem: StoryItem

    internal var story: LayerItem? = null

    internal var isLoading: Boolean = false
    /**
     * Holds the largest index reported while adding, or null if none was reported.
     */
    private var maxIndex: Int? = null

    /**
     * Makes the flush of layers happen once per story item.
     */
    private var isQueueFlushed = false

    internal lateinit var onLayerLoadFail: () -> Unit
    internal lateinit var onAllLayersAdded: (Int?) -> Unit
    internal lateinit var onLayerPaused: () -> Unit
    internal lateinit var onLayerResumed: () -> Unit
    internal lateinit var onLayerEnded: () -> Unit
    internal lateinit var onProgressUpdated: (Long?, Long?) -> Unit
    internal lateinit var onPositionChanged: (Long) -> Unit
    internal lateinit var onLayerStopped: () -> Unit
    internal lateinit var onLayerFocusChanged: (Boolean) -> Unit
    internal lateinit var onLayerCompleted: () -> Unit
    internal lateinit var onLayerEvent: (AnalyticsEvent, StoryLayerData, StoryComponent, JsonObject?) -> Unit
    internal lateinit var onLayerDismissed: () -> Unit
    internal lateinit var onLayerShown: () -> Unit
    internal lateinit var onLayerSelected: (StoryLayerData) -> Unit
    internal lateinit var onMetadataPartsReady: (List<Pair<Int, Float>>) -> Unit

    /**
     * onMetadataPartsReady is copied when the state is first accessed, and clearLayers already
     * accesses it. So the callback must be assigned before that, and a later reassignment does not
     * reach the state.
     */
    private val lazyState: PresenterState by lazy {
        PresenterState(context).also {
            it.stateInitializer = PresenterStateInitializer(this)
            it.onMetadataPartsReady = onMetadataPartsReady
        }
    }

    private val presenterState: PresenterState
        get() {
            return lazyState // lazily initialized only if used for first time
        }

    internal val onLayerLoadFailCallback: () -> Unit
        get() {
            return onLayerLoadFail
        }

    /**
     * Each view's clear runs before the list and map are emptied, and the layout loses all its
     * children.
     */
    internal fun clearLayers() {
        isAddingLayers = true
        isLoading = false
        isQueueFlushed = false
        maxIndex = null
        layers.forEach { it.clear() }
        layers.clear()
        layersById.clear()
        presenterState.layerItems = null
        presenterState.parts.clear()
        layout.removeAllViews()
    }

    private fun addLayerView(view: LayerView) {
        // A view with a parent was already added, so a later flush or event neither adds it twice
        // nor sends a second impression.
        if (view.parent != null) {
            return
        }
        layout.addView(view)
        // The fade goes from 0 to 1 over 400 ms, and ViewPropertyAnimator starts it without a
        // start call.
        view.alpha = 0f
        view.animate()
            .alpha(1f)
            .setDuration(400)

        analytics?.sendEvent(
            eventType = AnalyticsEvent.InteractiveImpression,
            storyLayerData = story,
            storylyItem = storylyItem,
            storylyLayerItem = view.storylyLayerItem,
        )
    }

    private fun incrementMaxIndex(index: Int?) {
        if (index == null) return
        // For indices 3, 1 and 5 in turn, maxIndex becomes 3, stays 3, then becomes 5.
        maxIndex = maxIndex?.let { max(index, it) } ?: index
    }

    internal fun processLayerEvent(
        view: LayerView,
        index: Int? = null,
        isShallowLayerAd: Boolean? = null
    ) {
        // Indices arriving after adding mode ends never change the value already passed to
        // onAllLayersAdded.
        if (isAddingLayers) incrementMaxIndex(index)

        // A true flag lowers only the ad counter and a false flag lowers only the layer counter. A
        // null flag lowers both.
        isShallowLayerAd?.let { if (it) pendingAdCount.decrementAndGet() else pendingLayerCount.decrementAndGet() }
            ?: run {
                pendingAdCount.decrementAndGet()
                pendingLayerCount.decrementAndGet()
            }

        if (!isAddingLayers) {
            addLayerView(view)
        } else {
            synchronized(this) {
                // First, when every pending call is received, add all layers at once.
                if (pendingLayerCount.get() == 0 && !isQueueFlushed) {
                    layers.forEach { addLayerView(it) }
                    isQueueFlushed = true
                }
                // After queue flush, if all pending ad calls are received, add layoutHolder related
                // layers with cta event holder.
                if (pendingAdCount.get() == 0 && isQueueFlushed) {
                    // findChildByType looks only at direct children, and only the first CtaView
                    // found is passed under the key "cta".
                    if (story?.type == StoryType.Ad) {
                        findChildByType<CtaView>(layout)?.apply {
                            val ctaMap = mapOf("cta" to this)
                            layout.children.forEach { layersHoldersLayer ->
                                if (layersHoldersLayer is LayersHolderView) {
                                    layersHoldersLayer.setLayers(ctaMap)
                                }
                            }
                        }
                    }
                    // This runs once per item, because isAddingLayers turns false right after.
                    onAllLayersAdded(maxIndex)
                    layout.visibility = View.VISIBLE
                    isAddingLayers = false
                }
            }
        }
    }

    /**
     * Returns the first direct child of type T in child order, or null if there is none.
     */
    private inline fun <reified T> findChildByType(viewGroup: ViewGroup): T? {
        for (index in 0 until viewGroup.childCount) {
            val childView = viewGroup.getChildAt(index)
            if (childView is T) {
                return childView
            }
        }
        return null
    }

    // ---------------------------
    // Layer progress callbacks
    // ---------------------------

    internal fun updateProgressParts(currentPosition: Long?, totalDuration: Long?) {
        // If either value is null, nothing happens, not even a time update.
        if (totalDuration != null && currentPosition != null) {
            if (!presenterState.isPartsCalculated) {

                // Update progress parts based on layers
                presenterState.layerItems?.let { filterList ->
                    val conditionList = MutableList(100) { 0 }

                    filterList.forEach { item ->
                        if (item.startTime != null && item.endTime != null) {
                            item.startTime?.let {
                                // With a total of 10000, a start of 2500 and an end of 4999, the
                                // start slot is 25 and the end slot is 49 + 1 = 50. That sets
                                // slots 25 to 49. An end at the full duration would give 101,
                                // which is clamped to 100.
                                val startPoint = (it * 100 / totalDuration).toInt()
                                val endPoint = ((item.endTime!! * 100 / totalDuration).toInt() + 1).coerceAtMost(conditionList.size)
                                (startPoint until endPoint).forEach { index ->
                                    conditionList[index] = 1
                                }
                            }
                        }
                    }

                    val finalList = mutableListOf<Pair<Int, Float>>()  // part value, cumulative end ratio
                    var leftList = conditionList
                    var sum = 0f
                    // Run-length encodes the slots. Zeros in 0–24, ones in 25–49 and zeros in
                    // 50–99 give (0, 0.25), (1, 0.5) and (0, 1.0), where the second value is the
                    // cumulative end fraction.
                    while (leftList.isNotEmpty()) {
                        val item = leftList[0]
                        val tempList = leftList.takeWhile {
                            it == item
                        }
                        leftList = leftList.dropWhile {
                            it == item
                        }.toMutableList()
                        finalList.add(Pair(tempList[0], tempList.size / 100f + sum))
                        sum += tempList.size / 100f
                    }

                    // Parts are reported only once, since isPartsCalculated blocks later
                    // recalculation.
                    presenterState.onMetadataPartsReady(finalList)
                    presenterState.isPartsCalculated = true
                }
            }

            // The position is forwarded on every call with both values present, even when
            // layerItems is null.
            presenterState.updateTime(currentPosition)
        }
    }
}
