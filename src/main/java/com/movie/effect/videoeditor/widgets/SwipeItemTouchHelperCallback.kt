package com.movie.effect.videoeditor.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Attaches itself to recyclerView. A left swipe slides the row aside over the UnderlayButtons that
 * instantiateUnderlayButton adds, BUTTON_WIDTH pixels each; a tap on one calls its listener with the
 * row's position, and any other tap puts the row back.
 */
abstract class SwipeItemTouchHelperCallback(context: Context?, private val recyclerView: RecyclerView) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    private var swipedPos = -1
    private var buttons = mutableListOf<UnderlayButton>()
    // Kept per row holder: buttons made for a holder that a data change has since replaced would
    // still act on that old holder, whose position is unknown.
    private val buttonsBuffer = HashMap<RecyclerView.ViewHolder, MutableList<UnderlayButton>>()

    init {
        // Added before the helper's own listener, so a tap on a button is handled here first.
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.action != MotionEvent.ACTION_DOWN || swipedPos < 0) return false
                val pos = swipedPos
                val hit = buttons.firstOrNull { it.contains(e.x, e.y) }
                recoverSwipedItem()
                hit?.listener?.onClick(pos)
                return hit != null
            }
        })
        ItemTouchHelper(this).attachToRecyclerView(recyclerView)
    }

    abstract fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                        target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val pos = viewHolder.adapterPosition
        if (swipedPos != pos) recoverSwipedItem()
        swipedPos = pos
        buttons = buttonsBuffer[viewHolder] ?: mutableListOf()
        buttonsBuffer.clear()
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        var translationX = dX
        val pos = viewHolder.adapterPosition
        if (pos >= 0 && actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            val list = buttonsBuffer.getOrPut(viewHolder) {
                mutableListOf<UnderlayButton>().also { instantiateUnderlayButton(viewHolder, it) }
            }
            if (pos == swipedPos) buttons = list
            // A full swipe uncovers exactly the buttons' width.
            translationX = dX * list.size * BUTTON_WIDTH / viewHolder.itemView.width
            var right = viewHolder.itemView.right.toFloat()
            for (button in list) {
                val left = right + translationX / list.size
                button.draw(c, RectF(left, viewHolder.itemView.top.toFloat(), right, viewHolder.itemView.bottom.toFloat()))
                right = left
            }
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive)
    }

    private fun recoverSwipedItem() {
        if (swipedPos >= 0) recyclerView.adapter?.notifyItemChanged(swipedPos)
        swipedPos = -1
        buttons = mutableListOf()
    }

    interface UnderlayButtonClickListener {
        fun onClick(i: Int)
    }

    class UnderlayButton(private val bitmap: Bitmap, private val color: Int,
                         val listener: UnderlayButtonClickListener) {
        private var region: RectF? = null

        fun draw(c: Canvas, rect: RectF) {
            c.drawRect(rect, Paint().also { it.color = color })
            c.drawBitmap(bitmap, rect.centerX() - bitmap.width / 2f, rect.centerY() - bitmap.height / 2f, null)
            region = rect
        }

        fun contains(x: Float, y: Float) = region?.contains(x, y) == true
    }

    companion object {
        var BUTTON_WIDTH = 0
    }
}
