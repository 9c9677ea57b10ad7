/*
 * When invoked, passes the given layer item to the ad layer's onUserActionClick, which must
 * already be assigned.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import com.fentavio.storyly.data.StorylyLayerItem

internal class UserActionClickAction(
    private val layer: StorylyAdLayer,
    private val layerItem: StorylyLayerItem
) : Function0<kotlin.Unit> by {
    layer.onUserActionClick(layerItem)
}
