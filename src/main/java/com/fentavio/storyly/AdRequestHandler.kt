package com.fentavio.storyly

import com.fentavio.storyly.ad.StorylyAdViewListener

/**
 * Ad load request, forwarded to the view's [com.fentavio.storyly.ad.StorylyAdViewProvider] if one is set.
 */
internal class AdRequestHandler(private val owner: StorylyLayoutHost) :
    Function1<StorylyAdViewListener, Unit> {

    override fun invoke(storylyAdListener: StorylyAdViewListener) {
        // With no ad view provider set, the request is dropped here.
        owner.storylyView.storylyAdViewProvider?.onRequest(storylyAdListener)
    }
}
