/*
 * Overlays a repeating tilted text watermark: the canvas is rotated, shifted, and a grid of the
 * text is drawn row by row, with odd rows offset by half a text width. Each setter updates the
 * paint where needed and invalidates, and the init block loads the same values from XML
 * attributes.
 */
package com.melbenex.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.melbenex.R
import com.melbenex.util.ScreenUtils
import kotlin.math.sqrt

class WatermarkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
	: View(context, attrs, defStyleAttr) {

	private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)

	var watermarkText: String? = null
		set(value) {
			field = value
			invalidate()
		}

	var watermarkTextColor = Color.WHITE
		set(value) {
			field = value
			mPaint.color = value
			invalidate()
		}

	var watermarkTextSize = ScreenUtils.getPxFromSp(resources, 12f).toInt()
		set(value) {
			field = value
			mPaint.textSize = value.toFloat()
			invalidate()
		}

	var watermarkTextRotationAngle = 45f
		set(value) {
			field = value
			invalidate()
		}

	var enableWatermark = true
		set(value) {
			field = value
			invalidate()
		}

	init {
		val typedArray = context.obtainStyledAttributes(attrs, R.styleable.WatermarkView)
		enableWatermark = typedArray.getBoolean(R.styleable.WatermarkView_enable_watermark, true)
		watermarkText = typedArray.getString(R.styleable.WatermarkView_watermark_text)
		watermarkTextColor = typedArray.getColor(R.styleable.WatermarkView_watermark_text_color, Color.WHITE)
		watermarkTextSize = typedArray.getDimensionPixelSize(R.styleable.WatermarkView_watermark_text_size, ScreenUtils.getPxFromSp(resources, 12f).toInt())
		watermarkTextRotationAngle = typedArray.getFloat(R.styleable.WatermarkView_watermark_text_rotation_angle, 45f)
		// Recycling must come after every attribute read, since the TypedArray cannot be used
		// afterwards.
		typedArray.recycle()

		mPaint.color = watermarkTextColor
		mPaint.textSize = watermarkTextSize.toFloat()
	}

	override fun onDraw(canvas: Canvas?) {
		super.onDraw(canvas)
		if (!enableWatermark) {
			return
		}
		// A null text draws nothing.
		val watermarkText = watermarkText ?: return
		canvas?.run {
			save()
			//设置水印旋转
			rotate(watermarkTextRotationAngle)

			val textLength = mPaint.measureText(watermarkText)
			// Ascent is negative, so this gives the full line height from top to bottom of the
			// glyphs.
			val textHeight = mPaint.fontMetrics.descent - mPaint.fontMetrics.ascent

			val diagonal = sqrt((width * width + height * height).toDouble())
			// This shift is applied in the rotated frame, because rotate was called first.
			translate(0f, -diagonal.toFloat() / 2)

			val rowSpacing = textHeight * 2
			// Columns sit 1.5 text widths apart, leaving half a text width of gap; 100px text
			// gives 150px spacing.
			val columnSpacing = textLength + textLength / 2
			// A 300x400 view has diagonal 500; with text height 20, rows are 40 apart, lastRow is
			// 12, and rows 0..12 are drawn.
			val lastRow = (diagonal / rowSpacing).toInt()
			// With diagonal 500 and spacing 150, lastColumn is 3, so columns 0..3 are drawn.
			val lastColumn = (diagonal / columnSpacing).toInt()
			var i = 0
			val xOffset = textLength / 2
			while (i <= lastRow) {
				for (k in 0..lastColumn) {
					// Each row's baseline is i * rowSpacing, so row 0 sits on the shifted origin.
					drawText(watermarkText, k * columnSpacing + if (i % 2 == 0) 0f else xOffset, i * rowSpacing, mPaint)
				}
				i++
			}
			// Restore undoes the rotate and translate, so nothing drawn after this is tilted.
			restore()
		}
	}
}
