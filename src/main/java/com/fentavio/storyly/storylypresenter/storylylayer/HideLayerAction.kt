/*
 * When invoked, has the owning presenter dispatch the toggleable layer's event with isVisible set
 * to false.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import com.fentavio.storyly.data.StorylyLayerItem

internal class HideLayerAction(
    private val layer: ToggleableLayerView,
    private val owner: StoryLayerPresenter,
    layerItem: StorylyLayerItem
) : Function0<kotlin.Unit> by {
    owner.dispatchLayerEvent(layer, isVisible = false)
}
