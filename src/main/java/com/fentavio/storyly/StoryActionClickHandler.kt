/*
 * Forwards a story action click to the view's listener, if any, passing the view as source.
 */
package com.fentavio.storyly

/**
 * Story action click
 */
internal class StoryActionClickHandler(private val owner: StorylyEventHost) :
    Function1<Story, Unit> {

    override fun invoke(story: Story) {
        owner.storylyView.storylyListener?.storylyActionClicked(owner.storylyView, story)
    }
}
