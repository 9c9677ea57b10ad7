/*
 * When invoked, asks the owning presenter to dispatch a layer event for the refreshed layer view.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import com.fentavio.storyly.data.StorylyLayerItem

internal class LayerRefreshAction(
    private val layer: RefreshedLayerView,
    private val owner: StoryLayerPresenter,
    layerItem: StorylyLayerItem
) : Function0<kotlin.Unit> by {
    owner.dispatchLayerEvent(layer)
}
