/*
 * Chains a second step onto a text layer animation. When the first animator ends, a decelerating
 * 100 ms AnimatorSet runs the same PropertyValuesHolder on both buttons of the owning
 * TextLayerView. When that set starts, it fetches the texts for the index range and lays out the
 * buttons by style. The style reference is read only at that moment, so a value assigned before
 * then is the one used.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.Gravity
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.jvm.internal.Ref

internal class LayerSwapAnimationListener<T>(
    private val owner: TextLayerView,
    private val startIndex: Int,
    private val endIndex: Int,
    private val styleRef: Ref.ObjectRef<T>, //style
    private val valuesHolder: PropertyValuesHolder,
    duration: Long
) : Animator.AnimatorListener {
    override fun onAnimationRepeat(animation: Animator) {
    }

    /**
     * A new AnimatorSet is built on every end event, so repeated runs of the first animator each
     * trigger another swap.
     */
    override fun onAnimationEnd(animation: Animator) {
        AnimatorSet().also {
            val animArrayList = arrayListOf<Animator>()
            it.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    // Texts are built for this listener's fixed startIndex and endIndex. The first
                    // text of the pair goes to the left button and the second to the right one.
                    val texts = owner.createTexts(startIndex, endIndex)
                    // The cast requires the reference to hold a TextLayerView.Style.
                    when (styleRef.element as TextLayerView.Style) {
                        TextLayerView.Style.Classic -> {
                            owner.backgroundView.visibility = View.INVISIBLE
                            owner.rightButton.visibility = View.INVISIBLE
                            owner.leftButton.gravity = Gravity.START

                            owner.leftButton.gravity = Gravity.CENTER
                            // This adds the upper half of the spacing to the left button's right
                            // edge. With a spacing of 9, that is 9 - 4 = 5.
                            owner.leftButton.right += owner.buttonSpacing - owner.buttonSpacing / 2
                            owner.leftButton.text = texts.first
                        }
                        TextLayerView.Style.Novel -> {
                            owner.backgroundView.visibility = View.INVISIBLE
                            owner.leftButton.visibility = View.INVISIBLE
                            // This takes the lower half of the spacing from the right button's
                            // left edge. With a spacing of 9, that is 4, and together with
                            // Classic's 5 the halves cover all 9.
                            owner.rightButton.left = owner.rightButton.left - owner.buttonSpacing / 2
                            owner.rightButton.gravity = Gravity.START

                            owner.rightButton.gravity = Gravity.CENTER
                            owner.rightButton.text = texts.second
                        }
                        TextLayerView.Style.Vintage -> {
                            // Vintage keeps both buttons visible and pushes their texts to the
                            // outer edges, vertically centred.
                            owner.leftButton.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            owner.leftButton.text = texts.first
                            owner.rightButton.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                            owner.rightButton.text = texts.second
                        }
                    }
                }
            })
            // Both animators share one PropertyValuesHolder, so the left and right buttons move
            // identically for 100 ms.
            val objectAnimMain = ObjectAnimator.ofPropertyValuesHolder(
                owner.leftButton,
                valuesHolder
            ).setDuration(100)
            // Right text view
            val objectAnimSub = ObjectAnimator.ofPropertyValuesHolder(
                owner.rightButton,
                valuesHolder
            ).setDuration(100)
            // playTogether starts both animators at once.
            animArrayList.addAll(arrayListOf(objectAnimMain, objectAnimSub))
            it.playTogether(animArrayList)
            it.interpolator = DecelerateInterpolator()
        }.start()
    }

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationStart(animation: Animator) {
    }
}
