/*
 * Binds StorylyView.onStorylyDismissed as a zero-argument function reference; invoking it casts
 * the stored receiver back to StorylyView and calls that method.
 */
package com.fentavio.storyly

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Storyly dismissed
 *
 * Related method :
 * [StorylyView.onStorylyDismissed]
 */
internal class StorylyDismissedReference(view: StorylyView) :
    FunctionReferenceImpl(
        0,
        view,
        StorylyView::class.java,
        "onStorylyDismissed",
        "onStorylyDismissed()V",
        0
    ), Function0<Unit> {

    override fun invoke() {
        (this.receiver as StorylyView).onStorylyDismissed()
    }
}
