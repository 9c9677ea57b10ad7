/*
 * Swaps the background and button setup of a TextLayerView when an animation starts. The style is
 * read from the shared reference only then, and it must hold a TextLayerView.Style, or the cast
 * throws. The corner radius is divided by 10, so 80 gives 8f.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import android.animation.Animator
import kotlin.jvm.internal.Ref

internal class BackgroundAnimationListener<T>(
    private val owner: TextLayerView,
    private val styleRef: Ref.ObjectRef<T>,
    private val cornerRadius: Int
) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
        // Replacing both click listeners with empty ones leaves taps on the buttons doing nothing
        // from now on.
        owner.leftButton.setOnClickListener { }
        owner.rightButton.setOnClickListener { }

        // Classic and Novel round all corners. Vintage pads the outer sides of the buttons by 40
        // px and rounds only the left side.
        when (styleRef.element as TextLayerView.Style) {
            TextLayerView.Style.Classic, TextLayerView.Style.Novel -> {
                owner.backgroundView.background = owner.createBackground(
                    side = TextLayerView.Side.ALL,
                    radii = cornerRadius / 10f,
                    color = owner.storylyLayer.style.backgroundColor
                )
            }
            TextLayerView.Style.Vintage -> {
                owner.leftButton.setPadding(40, 0, 0, 0)
                owner.rightButton.setPadding(0, 0, 40, 0)

                owner.backgroundView.background = owner.createBackground(
                    side = TextLayerView.Side.ONLY_LEFT,
                    radii = cornerRadius / 10f,
                    color = owner.storylyLayer.style.backgroundColor
                )
            }
        }
    }
}
