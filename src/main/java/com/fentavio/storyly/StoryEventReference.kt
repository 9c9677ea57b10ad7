/*
 * Wraps StorylyView.onStoryEvent as a four-argument function reference bound to one view, so the
 * method can be passed as a plain callback.
 */
package com.fentavio.storyly

import com.fentavio.storyly.analytics.StorylyEvent
import kotlin.jvm.internal.FunctionReferenceImpl

internal class StoryEventReference(view: StorylyView) :
    FunctionReferenceImpl(
        4,
        view,
        StorylyView::class.java,
        "onStoryEvent",
        "onStoryEvent(Lcom/fentavio/storyly/analytics/StorylyEvent;Lcom/fentavio/storyly/StoryGroup;Lcom/fentavio/storyly/Story;Lcom/fentavio/storyly/StoryComponent;)V",
        0
    ), Function4<StorylyEvent, StoryGroup?, Story?, StoryComponent?, Unit> {

    /**
     * Casts the bound receiver back to StorylyView and forwards all four arguments unchanged;
     * group, story and component may be null.
     */
    override fun invoke(event: StorylyEvent, storyGroup: StoryGroup?, story: Story?, storyComponent: StoryComponent?) {
        (this.receiver as StorylyView).onStoryEvent(
            event,
            storyGroup,
            story,
            storyComponent
        )
    }
}
