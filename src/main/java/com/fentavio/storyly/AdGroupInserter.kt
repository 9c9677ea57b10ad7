/*
 * Implements a two-argument callback that inserts an ad group right after a given group in the
 * dialog presenter's list, then posts a scroll to it.
 */
package com.fentavio.storyly

import android.os.Handler
import android.os.Looper
import com.fentavio.storyly.data.LayerItem
import com.fentavio.storyly.storylypresenter.ScrollToGroupRunnable

internal class AdGroupInserter(private val owner: StorylyLayoutHost) :
    Function2<LayerItem, LayerItem, Unit> {

    override fun invoke(groupItem: LayerItem, adGroupItem: LayerItem) {
        val storyGroupPresenter = owner.storylyView.storylyDialog.storyGroupPresenter()
        // If groupItem sits at position 2 the ad goes to 3; if absent, indexOf gives -1, so index
        // 0.
        val index =
            storyGroupPresenter.storylyGroupItems.indexOf(groupItem).plus(1)
        storyGroupPresenter.storylyGroupItems.add(index, adGroupItem)
        Handler(Looper.getMainLooper()).post(ScrollToGroupRunnable(storyGroupPresenter, index))
    }
}
