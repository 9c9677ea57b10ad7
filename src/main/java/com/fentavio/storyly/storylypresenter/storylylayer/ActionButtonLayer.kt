/*
 * Renders a styled text button as a story layer. bindLayerItem copies the ButtonLayerContent's
 * font, colour, size, text, alignment and rotation onto a button that is created on first use. A
 * one-shot pre-draw listener then adds the button, styles its rounded background, and sizes and
 * places the layer inside its FrameLayout parent. The background is styled twice around a measure
 * pass, because the corner radius and side padding depend on the measured height. Taps go to
 * onUserActionClick, so bindLayerItem and that callback must both be set before the first draw or
 * tap.
 */
package com.fentavio.storyly.storylypresenter.storylylayer

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import app.util.CommonHelpers
import com.fentavio.storyly.R
import com.fentavio.storyly.analytics.TextStyles
import com.fentavio.storyly.data.ButtonLayerContent
import com.fentavio.storyly.data.StorylyLayerItem
import com.fentavio.storyly.styling.StorylyTheme
import kotlin.math.max
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
internal class ActionButtonLayer(context: Context, private val storylyTheme: StorylyTheme) : LayerView(context) {

    /**
     * Set only by bindLayerItem; the pre-draw layout and applyBackgroundStyle read it, so a first
     * draw before a ButtonLayerContent is bound throws UninitializedPropertyAccessException.
     */
    lateinit var storylyLayer: ButtonLayerContent

    /**
     * Must be assigned before the user taps the button, since the button's click listener calls it
     * with the bound storylyLayerItem.
     */
    internal lateinit var onUserActionClick: (StorylyLayerItem) -> Unit

    /**
     * A layer item whose layer is not a ButtonLayerContent is ignored: nothing is bound and
     * onLayerLoad is not called.
     */
    fun bindLayerItem(storylyLayerItem: StorylyLayerItem) {
        if (storylyLayerItem.layer is ButtonLayerContent) {
            storylyLayer = storylyLayerItem.layer as ButtonLayerContent

            this.storylyLayerItem = storylyLayerItem
            actionButton.typeface = storylyTheme.typeface
            TextStyles.applyTextStyle(actionButton, storylyLayer.isBold, storylyLayer.isItalic)
            actionButton.setTextColor(storylyLayer.textColor.color)

            val initialSize = context.resources.getDimension(R.dimen.st_button_action_initial_text_size)
            val scaleStep = context.resources.getDimension(R.dimen.st_button_action_text_size_step)

            // Pixel size is the initial dimension plus textSize steps; for example, a 12px initial
            // size and 2px step with textSize 4 give 12 + 4 * 2 = 20px.
            actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialSize + (storylyLayer.textSize * scaleStep))
            actionButton.text = storylyLayer.text

            // Rotation pivots on the top-left corner, the same corner that the start and top
            // margins in layoutActionButton place.
            this.pivotX = 0f
            this.pivotY = 0f
            this.rotation = storylyLayer.rotation

            // textAlignment indexes gravities (0 start, 1 center, 2 end); any other value throws
            // IndexOutOfBoundsException.
            actionButton.gravity = gravities[storylyLayer.textAlignment] or Gravity.CENTER_VERTICAL
            actionButton.ellipsize = TextUtils.TruncateAt.END
            actionButton.elevation = 0f

            // Layer item has been bound.
            this.onLayerLoad()
        }
    }

    private val gravities = listOf(Gravity.START, Gravity.CENTER, Gravity.END)

    /**
     * The button is built on first access of actionButton; with single-line mode and the end
     * ellipsis set in bindLayerItem, long text stays on one truncated line.
     */
    private val actionButtonLazy: Lazy<AppCompatButton> = lazy {
        AppCompatButton(context).apply {
            this.isAllCaps = false
            this.setSingleLine(true)
            this.setOnClickListener { onUserActionClick(storylyLayerItem) }
        }
    }

    private val actionButton by actionButtonLazy

    /**
     * Layout waits for the first pre-draw, when the parent has its size; the listener runs once,
     * so a parent that is not a FrameLayout leaves the layer unlaid.
     */
    init {
        OneShotPreDrawListener.add(this) {
            (this.parent as? FrameLayout)?.let {
                layoutActionButton(it.width, it.height)
            }
        }
    }

    /**
     * Only detaches the button; the lazily created instance is kept.
     */
    override fun clear() {
        this.removeAllViews()
    }

    /**
     * Reads measuredHeight, which is zero before the first measure, so that pass gives a zero
     * radius and the default side padding.
     */
    private fun applyBackgroundStyle() {
        val layerHeight: Int = measuredHeight
        // cornerRadius is a percentage of half the height; for example, 50 with an 80px height
        // gives 50 / 100 * 40 = 20px, and an odd height is halved with integer division.
        val radius: Float = storylyLayer.cornerRadius / 100f * (layerHeight / 2).toFloat()

        // The cast throws ClassCastException unless this drawable resource inflates to a
        // GradientDrawable.
        val buttonBackground = ContextCompat.getDrawable(
            context,
            R.drawable.st_button_action_bg
        ) as GradientDrawable

        buttonBackground.setColor(storylyLayer.backgroundColor.color)

        val initialBorderThickness =
            context.resources.getDimensionPixelSize(R.dimen.st_button_action_border_initial_thickness)
        val borderThicknessStep =
            context.resources.getDimensionPixelSize(R.dimen.st_button_action_border_thickness_step)
        // The border grows in whole-pixel steps from the initial thickness, as the text size does.
        val borderThickness =
            initialBorderThickness + (storylyLayer.borderThickness * borderThicknessStep)

        buttonBackground.setStroke(borderThickness, storylyLayer.borderColor.color)
        buttonBackground.cornerRadius = radius
        actionButton.background = buttonBackground

        // Side padding is raised to at least the corner radius; for example, a 20px radius
        // overrides any smaller default, while top and bottom padding stay fixed.
        val left = max(
            context.resources.getDimensionPixelSize(R.dimen.st_button_action_bg_left_padding),
            radius.toInt()
        )
        val top = context.resources.getDimensionPixelSize(R.dimen.st_button_action_bg_top_padding)
        val right = max(
            context.resources.getDimensionPixelSize(R.dimen.st_button_action_bg_right_padding),
            radius.toInt()
        )
        val bottom = context.resources.getDimensionPixelSize(R.dimen.st_button_action_bg_bottom_padding)
        actionButton.setPadding(left, top, right, bottom)
    }

    /**
     * Called once by the pre-draw listener with the parent's pixel size; the order is add, style,
     * measure, restyle, size, then position.
     */
    private fun layoutActionButton(parentWidth: Int, parentHeight: Int) {

        // The button starts as wrap-content so that the unconstrained measure sizes the layer to
        // the text plus padding.
        this.addView(actionButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        applyBackgroundStyle()
        // measure button view so that it is correctly scaled to fit the selected text.
        measure(
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )

        // After measuring the button, background style have to be applied once again for
        // measuredHeight to be value.
        applyBackgroundStyle()

        // The measured size is kept when the layer content lacks either width or height.
        val layoutParams =
            LayoutParams(measuredWidth, measuredHeight)

        val maxPercent = 100f
        // Only when both width and height are present is the size replaced, and the button is then
        // stretched to fill the layer.
        storylyLayer.width?.let { width ->
            storylyLayer.height?.let { height ->
                layoutParams.width = CommonHelpers.roundScaled(
                    value = width.toFloat(),
                    maxValue = maxPercent,
                    targetValue = parentWidth.toFloat()
                )
                layoutParams.height = CommonHelpers.roundScaled(
                    value = height.toFloat(),
                    maxValue = maxPercent,
                    targetValue = parentHeight.toFloat()
                )
                actionButton.layoutParams =
                    LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT
                    )
            }
        }

        // For example, positionX 25 in a 400px-wide parent gives 25 / 100 * 400 = 100px of start
        // margin.
        layoutParams.setMarginStart((storylyLayer.positionX / maxPercent * parentWidth).roundToInt())
        layoutParams.topMargin =
            CommonHelpers.roundScaled(storylyLayer.positionY, 100f, parentHeight.toFloat())

        this.layoutParams = layoutParams
    }

}
