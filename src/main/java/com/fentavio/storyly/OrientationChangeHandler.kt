/*
 * Applies a layer's orientation request. Outside portrait it saves the activity's requested
 * orientation and pins it with NOSENSOR. It always stores the layer's orientation id on the view,
 * and only in portrait does it relayout at once.
 */
package com.fentavio.storyly

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import com.fentavio.storyly.data.LayerItem

/**
 * Orientation change [StorylyViewHost] handler
 */
internal class OrientationChangeHandler(private val owner: StorylyViewHost) :
    Function2<LayerItem, Int, Unit> {
    override fun invoke(layerItem: LayerItem, layerItemOrientationId: Int) {
        if (owner.storylyView.context.resources.configuration.orientation != Configuration.ORIENTATION_PORTRAIT) {
            // Read before the overwrite below, so the prior value is kept; with a non-Activity
            // context both casts give null, so null is stored and nothing is pinned.
            owner.storylyView.previousRequestedOrientation =
                (owner.storylyView.context as? Activity)?.requestedOrientation
            (owner.storylyView.context as? Activity)?.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
        }
        owner.storylyView.currentOrientation = layerItemOrientationId
        if (owner.storylyView.context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            owner.storylyView.updateLayout()
        }
    }
}
