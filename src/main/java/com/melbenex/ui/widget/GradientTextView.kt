/*
 * Draws the text with a linear gradient shader once colors are set, and uses normal TextView
 * drawing until then. Setting gradientColors or isHorizontalGradient rebuilds the shader, which
 * spans the measured text width when horizontal or the text size when vertical.
 */
package com.melbenex.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Rect
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * 渐变色TextView
 */
class GradientTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

	private var mTextBound = Rect()
	private var mLinearGradient: LinearGradient? = null

	var gradientColors: IntArray? = null
		set(value) {
			field = value
			updateGradient(field)
		}
	var isHorizontalGradient: Boolean = false
		set(value) {
			field = value
			updateGradient(gradientColors)
		}

	override fun onDraw(canvas: Canvas?) {
		if (mLinearGradient != null) {
			val text = text.toString()
			paint.getTextBounds(text, 0, text.length, mTextBound)
			paint.shader = mLinearGradient
			// Centers the text by its measured bounds and ignores gravity and padding; in a 200px
			// wide view with 80px wide text, x = 100 - 40 = 60.
			canvas?.drawText(text, (measuredWidth / 2 - mTextBound.width() / 2).toFloat(), (measuredHeight / 2 + mTextBound.height() / 2).toFloat(), paint)
		} else {
			super.onDraw(canvas)
		}
	}

	private fun updateGradient(gradientColors: IntArray?) {
		gradientColors ?: return
		// The shader is built from the text present at this moment; with empty text no gradient is
		// made, and a later setText does not rebuild it.
		if (text.isNullOrEmpty()) {
			return
		}
		mLinearGradient = LinearGradient(0f, 0f, if (isHorizontalGradient) paint.measureText(text.toString()) else 0.0f, if (isHorizontalGradient) 0.0f else paint.textSize, gradientColors, null, Shader.TileMode.CLAMP)
		invalidate()
	}
}
