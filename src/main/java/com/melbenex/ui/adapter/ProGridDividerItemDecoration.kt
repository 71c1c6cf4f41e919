/*
 * Sets only horizontal offsets around each grid item. After the children draw, it paints those
 * side offset areas as vertical strips in the divider colour over the full item height. The branch
 * depends on the remainder of the adapter position divided by columnCount: remainder 0 takes a
 * full divider on the left, remainder 2 a full divider on the right, and any other remainder half
 * a divider on each side. No top or bottom offset is set, so no horizontal lines are drawn.
 */
package com.melbenex.ui.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class ProGridDividerItemDecoration(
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
        val middleSize = dividerSize / 2
        // With dividerSize 10 and columnCount 3, position 3 gets left 10, right 5, position 5 gets
        // left 5, right 10, and position 4 gets 5 on both sides. columnCount must not be 0.
        when {
            itemPosition % columnCount == 0 -> {
                outRect.left = dividerSize
                outRect.right = middleSize
            }

            itemPosition % columnCount == 2 -> {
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
     * Each strip lies in the offset space beside the item, so drawing over the children leaves
     * their content uncovered.
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val childCount = parent.childCount
        if (childCount > 0) {
            for (i in 0 until childCount) {
                val itemView = parent.getChildAt(i)
                val itemPosition = parent.getChildAdapterPosition(itemView)
                val size = dividerSize / 2f
                when {
                    // For an item spanning 10 to 110 across with dividerSize 10, this paints 0 to
                    // 10 and 110 to 115, matching the offsets from getItemOffsets.
                    itemPosition % columnCount == 0 -> {
                        c.drawRect(
                            itemView.left.toFloat() - dividerSize,
                            itemView.top.toFloat(),
                            itemView.left.toFloat(),
                            itemView.bottom.toFloat(),
                            mPaint
                        )
                        c.drawRect(
                            itemView.right.toFloat(),
                            itemView.top.toFloat(),
                            itemView.right + size,
                            itemView.bottom.toFloat(),
                            mPaint
                        )
                    }

                    // Mirror of the first branch: a half strip on the left and a full strip on the
                    // right.
                    itemPosition % columnCount == 2 -> {
                        c.drawRect(
                            itemView.left - size,
                            itemView.top.toFloat(),
                            itemView.left.toFloat(),
                            itemView.bottom.toFloat(),
                            mPaint
                        )
                        c.drawRect(
                            itemView.right.toFloat(),
                            itemView.top.toFloat(),
                            itemView.right.toFloat() + dividerSize,
                            itemView.bottom.toFloat(),
                            mPaint
                        )
                    }

                    else -> {
                        c.drawRect(
                            itemView.left - size,
                            itemView.top.toFloat(),
                            itemView.left.toFloat(),
                            itemView.bottom.toFloat(),
                            mPaint
                        )
                        c.drawRect(
                            itemView.right.toFloat(),
                            itemView.top.toFloat(),
                            itemView.right + size,
                            itemView.bottom.toFloat(),
                            mPaint
                        )
                    }
                }
            }
        }
    }
}
