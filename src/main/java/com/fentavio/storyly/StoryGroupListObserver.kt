/*
 * Pushes each new story group list to the list view's adapter and hands the same list to the image
 * cache manager.
 */
package com.fentavio.storyly

import com.fentavio.storyly.data.LayerItem

/**
 * Story Group list observer
 */
internal class StoryGroupListObserver(private val owner: StorylyLayoutHost) :
    Function1<List<LayerItem>, Unit> {

    override fun invoke(storyGroupList: List<LayerItem>) {
        owner.storylyView.storylyListRecyclerView.setAdapterData(storyGroupList)
        owner.storylyView.storylyImageCacheManager.groupList = storyGroupList
    }
}
