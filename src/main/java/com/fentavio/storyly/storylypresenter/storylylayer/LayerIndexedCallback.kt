/*
 * Passes a layer's index to the presenter. The true flag lowers the pending ad counter instead of
 * the layer counter.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import com.fentavio.storyly.data.StoryLayerData

internal class LayerIndexedCallback(
    private val layer: LayersHolderView,
    private val presenter: StoryLayerPresenter,
    private val data: StoryLayerData
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        presenter.processLayerEvent(layer, index, true)
    }
}
