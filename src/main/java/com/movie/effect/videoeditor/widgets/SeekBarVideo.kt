/*
 * A horizontal strip view that draws a row of video thumbnails and lets the user drag it to scrub
 * through the video. Bitmaps arrive through updateThumbBitmaps, onMeasure works out how many fit,
 * and onDraw paints them from the key index, shifted by the pixel offset start, then covers the
 * side paddings with bars. onTouchEvent turns horizontal drags into new index and start values,
 * redraws, and reports a seek time in milliseconds plus touch start and stop to the listener. size
 * must be non-zero before layout, because onMeasure divides by it.
 */
package com.movie.effect.videoeditor.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.util.LongSparseArray
import android.view.MotionEvent
import android.view.View
import com.movie.effect.videoeditor.R
import kotlin.math.roundToInt

/**
 * seek bar video
 */
class SeekBarVideo : View {

    /**
     * Only the two-argument constructor reads these insets from attributes, with a default of 10
     * pixels; the other constructors leave them at 0.
     */
    private var paddingLeft = 0f
    private var paddingRight = 0f
    /**
     * Width in pixels of one thumbnail slot and the height of the padding bars; touch math divides
     * by it too.
     */
    var size = 0
    private var duration = 0
    var timeStart = 0
    var timeEnd = 0
    /**
     * Pixel offset of the first drawn thumbnail; the touch handler keeps it between -size and
     * size, while index is the key of the first drawn bitmap.
     */
    var start = 0f
    var index = 0
    private var isTouch = false
    private var paint = Paint()
    private var xPrevious = 0f
    private var maxWidth = 0
    private var bitmaps: LongSparseArray<Bitmap>? = null
    private var maxNumber = 0
    var listener: SeekBarVideoListener? = null

    constructor(context: Context?) : super(context) {
        paint.color = resources.getColor(R.color.color_black)
        paint.isAntiAlias = true
    }

    @SuppressLint("Recycle")
    constructor(
        context: Context?,
        attrs: AttributeSet?
    ) : super(context, attrs) {
        paint.color = resources.getColor(R.color.color_black)
        paint.isAntiAlias = true
        // The three-argument constructor never reads attrs, so there size and the paddings stay 0.
        val array: TypedArray = context!!.obtainStyledAttributes(attrs, R.styleable.SeekBarVideo)
        size = array.getDimensionPixelSize(R.styleable.SeekBarVideo_sbSecondSize, 100)
        paddingLeft = array.getDimensionPixelSize(R.styleable.SeekBarVideo_sbPaddingLeft, 10).toFloat()
        paddingRight = array.getDimensionPixelSize(R.styleable.SeekBarVideo_sbPaddingRight, 10).toFloat()
        array.recycle()
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        paint.color = resources.getColor(R.color.color_black)
        paint.isAntiAlias = true
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, MeasureSpec.getSize(heightMeasureSpec))
        // number of thumbnails that fit into the width, plus one partly visible
        maxNumber = width / size + 1
    }

    override fun onDraw(canvas: Canvas?) {
        bitmaps?.let {
            if (it.size() == 0) return
            canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            var sX = start + paddingLeft
            var indexFirst = index

            // Clamps to the last key: with 10 bitmaps, maxNumber 6 and index 7, indexLast is 9.
            val indexLast =
                if (indexFirst + maxNumber > it.size() - 1) it.size() - 1 else (index + maxNumber)

            // While dragging with a positive offset, the previous thumbnail fills the gap one slot
            // to the left of the first one.
            val startPrevious = start - size + paddingLeft
            val indexPrevious = if (index - 1 < 0) 0 else index - 1
            if (isTouch && start > 0) canvas?.drawBitmap(
                it[indexPrevious.toLong()],
                startPrevious, 0f,
                null
            )
            // Bitmaps are fetched by the integer position as key, so the map is expected to hold
            // keys 0 to size() - 1.
            if (indexFirst <= indexLast) while (true) {
                if (indexFirst > it.size() - 1) return
                canvas?.drawBitmap(it[indexFirst.toLong()], sX, 0f, null)
                // The x position advances by each bitmap's own width, not by size.
                sX += it[indexFirst.toLong()].width.toFloat()

                if (indexFirst == indexLast) {
                    break
                }
                indexFirst++
            }

            // draw padding left
            canvas?.drawRect(0f, 0f, paddingLeft, size.toFloat(), paint)
            // draw padding right
            canvas?.drawRect(width - paddingRight, 0f, width.toFloat(), size.toFloat(), paint)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {

                    // Anchor for the per-move deltas computed below.
                    xPrevious = event.x
                    listener?.onTouch()
                    isTouch = true
                }

                MotionEvent.ACTION_MOVE -> {
                    val press = event.x - xPrevious

                    // drag start video: at the first thumbnail the strip moves right only back to 0
                    if (index == 0 && start >= 0 && press > 0) {
                        // xPrevious is not updated here, so a rightward drag keeps measuring from
                        // the earlier point.
                        return false
                    }
                    xPrevious = event.x

                    var leftVisible = start + press
                    // At the first thumbnail the strip cannot be pulled past its left edge.
                    if (index == 0 && leftVisible > 0) leftVisible = 0f
                    // A drag of a full thumbnail width moves index by one and resets the offset to
                    // 0. index stays within 0 and the last bitmap (0 while there is none).
                    if (leftVisible.roundToInt() <= -1 * size) {
                        index += 1
                        if (index >= (bitmaps?.size() ?: 1)) index = (bitmaps?.size() ?: 1) - 1
                        leftVisible = 0f
                    } else if (leftVisible.roundToInt() >= size) {
                        index -= 1
                        if (index <= 0) index = 0
                        leftVisible = 0f
                    }
                    start = leftVisible
                    // Each thumbnail stands for one second over size pixels, so the seek time in
                    // ms is whole thumbnails less the pixel offset's share. With size 100, index 3
                    // and start -40, this gives 3000 + 400 = 3400; start 40 gives 2600.
                    listener?.onSeekTo((index * 1000 - start * 1000f / (size)).toInt())
                    // Redraws with the new index and start.
                    invalidate()
                }

                MotionEvent.ACTION_UP -> {
                    listener?.onStopTouch()
                    // Clearing this stops onDraw from painting the previous thumbnail.
                    isTouch = false
                }
            }
            return true
        }

        // A null event is not consumed.
        return false

    }

    /**
     * Replaces the whole bitmap map and redraws.
     */
    fun updateThumbBitmaps(bitmaps: LongSparseArray<Bitmap>) {
        this.bitmaps = bitmaps
        invalidate()
    }

    fun updateMaxWidth(duration: Int) {
        // Integer division drops partial seconds: 4500 ms with size 100 gives 400.
        this.maxWidth = (duration / 1000) * size
    }

    /**
     * onTouch fires on press, onSeekTo on each accepted move, and onStopTouch on release.
     */
    interface SeekBarVideoListener {
        fun onSeekTo(mms: Int)

        fun onStopTouch()

        fun onTouch()
    }

}
