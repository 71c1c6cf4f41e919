/*
 * Spaces grid items by giving every item half a divider above and below, and a full divider on one
 * side chosen by the remainder of its adapter position divided by columnCount. It then paints a
 * rectangle in the divider colour behind each visible child before the children draw.
 */
package com.melbenex.ui.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class GridDividerItemDecoration(
    private val dividerColor: Int,
    private val dividerSize: Int,
    private val columnCount: Int,
) : RecyclerView.ItemDecoration() {
    private val mPaint: Paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dividerColor } }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        super.getItemOffsets(outRect, view, parent, state)
        val itemPosition = parent.getChildAdapterPosition(view)
        // Integer halving: a dividerSize of 5 gives 2 pixels here, while onDraw uses 2.5.
        val middleSize = dividerSize / 2
        outRect.top = middleSize
        outRect.bottom = middleSize
        // With columnCount 3 and dividerSize 8, position 4 has remainder 1 and gets left 8, right
        // 4. Position 3 gets left 4, right 8, and position 5 gets 4 on both sides. columnCount
        // must not be 0, and a position of -1 (NO_POSITION) falls to the last branch.
        when {
            itemPosition % columnCount == 1 -> {
                outRect.left = dividerSize
                outRect.right = middleSize
            }

            itemPosition % columnCount == 0 -> {
                outRect.left = middleSize
                outRect.right = dividerSize
            }

            else -> {
                outRect.left = middleSize
                outRect.right = middleSize
            }
        }
    }

    /**
     * Draws before the children, so each rectangle fills the area behind the item and its offset
     * area in the divider colour.
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(c, parent, state)
        val childCount = parent.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val itemView = parent.getChildAt(i)
                val itemPosition = parent.getChildAdapterPosition(itemView)
                val size = dividerSize / 2f
                // For an item at left 10, top 20, right 110, bottom 120, with dividerSize 10 and
                // remainder 1, the rectangle spans 0 to 105 across and 15 to 115 down.
                when {
                    itemPosition % columnCount == 1 -> {
                        c.drawRect(
                            itemView.left.toFloat() - dividerSize,
                            itemView.top - size,
                            itemView.right - size,
                            itemView.bottom - size,
                            mPaint
                        )
                    }

                    itemPosition % columnCount == 0 -> {
                        c.drawRect(
                            itemView.left - size,
                            itemView.top - size,
                            itemView.right.toFloat() - dividerSize,
                            itemView.bottom - size,
                            mPaint
                        )
                    }

                    else -> {
                        c.drawRect(
                            itemView.left - size,
                            itemView.top - size,
                            itemView.right - size,
                            itemView.bottom - size,
                            mPaint
                        )
                    }
                }
            }
        }
    }
}
