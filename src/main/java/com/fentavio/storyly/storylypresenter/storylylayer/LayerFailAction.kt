/*
 * Reports a failed layer with no index, so the presenter lowers only its pending layer counter.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import com.fentavio.storyly.data.StoryLayerData

internal class LayerFailAction(
    private val layer: LayersHolderView,
    private val presenter: StoryLayerPresenter,
    private val data: StoryLayerData
) : () -> Unit {
    override fun invoke() {
        presenter.processLayerEvent(layer, null, false)
    }
}
