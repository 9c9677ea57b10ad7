/*
 * Records which story group became current. It finds the group by unique id in the data manager's
 * list, raises the highest-seen index and updates the selected index, then fires a change event
 * only when the id is in groupIds.
 */
package com.fentavio.storyly

import com.fentavio.storyly.data.GroupChangeEvent
import com.fentavio.storyly.data.LayerItem
import kotlin.math.max

/**
 * StoryGroupIndex Updater
 */
internal class StoryGroupIndexUpdater(private val owner: StorylyEventHost) :
    Function1<LayerItem, Unit> {

    override fun invoke(storylyGroupItem: LayerItem) {
        val storyGroupList =
            owner.storylyView.storylyDataManager.storyGroupList()
        // Yields -1 when no group matches; max then leaves highestIndex unchanged, e.g. max(4, -1)
        // = 4.
        val storyGroupIndex = storyGroupList.groups.indexOfFirst {
            it.uniqueId == storylyGroupItem.uniqueId
        }
        storyGroupList.highestIndex = max(storyGroupList.highestIndex, storyGroupIndex)
        storyGroupList.updateIndex(storyGroupList.selectedGroupIndex, storyGroupIndex)

        if (storyGroupList.groupIds.contains(storylyGroupItem.uniqueId)) {
            storyGroupList.onGroupChanged(
                GroupChangeEvent(storyGroupList, storylyGroupItem, storyGroupIndex)
            )
        }
    }
}
