/*
 * When invoked, sets the owning presenter's isLoading flag to true and then calls its
 * onLayerLoadFail.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import com.fentavio.storyly.data.StorylyLayerItem

internal class LayerCompletedAction(
    private val owner: StoryLayerPresenter,
    layerItem: StorylyLayerItem
) : Function0<kotlin.Unit> by {
    owner.isLoading = true

    owner.onLayerLoadFail()
}
