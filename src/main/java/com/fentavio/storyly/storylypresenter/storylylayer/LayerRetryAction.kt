package com.fentavio.storyly.storylypresenter.storylylayer

import com.fentavio.storyly.data.StoryLayerData

internal class LayerRetryAction(
    private val view: CtaView,
    private val presenter: StoryLayerPresenter,
    private val data: StoryLayerData
) : () -> Unit {
    /**
     * Once loading is reported, the CtaView passed here is added straight to the layout.
     */
    override fun invoke() {
        // Without an index and result flag both pending counters are decremented.
        presenter.processLayerEvent(view)
    }
}
