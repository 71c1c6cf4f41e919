package com.melbenex.ui.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * A divider of dividerSize pixels below every item of a vertical list except the last, painted in
 * dividerColor (0 leaves a transparent gap). The painted line is inset by paddingLeft and
 * paddingRight from the list's edges.
 */
class ColorDividerItemDecoration(
    private val dividerSize: Int,
    private val dividerColor: Int,
    private val paddingLeft: Int = 0,
    private val paddingRight: Int = 0,
) : RecyclerView.ItemDecoration() {

    private val mPaint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dividerColor } }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        if (parent.getChildAdapterPosition(view) < state.itemCount - 1) {
            outRect.bottom = dividerSize
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val left = (parent.paddingLeft + paddingLeft).toFloat()
        val right = (parent.width - parent.paddingRight - paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val itemView = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(itemView) < state.itemCount - 1) {
                val top = itemView.bottom.toFloat()
                c.drawRect(left, top, right, top + dividerSize, mPaint)
            }
        }
    }
}
