/*
 * Relays a user interaction with a story component to the view's listener, if one is set, along
 * with the view, group and story.
 */
package com.fentavio.storyly

/**
 * User interaction
 */
internal class UserInteractionHandler(private val owner: StorylyEventHost) :
    Function3<StoryGroup, Story, StoryComponent, Unit> {

    override fun invoke(storyGroup: StoryGroup, story: Story, storyComponent: StoryComponent) {
        owner.storylyView.storylyListener?.storylyUserInteracted(
            owner.storylyView,
            storyGroup,
            story,
            storyComponent
        )
    }
}
