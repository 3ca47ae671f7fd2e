/*
 * A trim bar made of a horizontally scrollable strip of frame thumbnails, widthBitmap pixels per
 * second, with two drag handles marking the trim start and end. The areas outside the handles are
 * shaded. On touch-down, a handle is picked by a hit test. On move, either that handle is dragged
 * or the whole strip is scrolled. On release, the frame indices are reported. timeStart and
 * timeEnd are positions in strip pixels; dividing them by widthBitmap gives seconds, which reach
 * the listener as milliseconds. init scales the handles using heightThumb, so heightThumb must be
 * set before init runs.
 */
package com.movie.effect.videoeditor.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.util.LongSparseArray
import android.view.MotionEvent
import android.view.View

import com.movie.effect.videoeditor.R

import kotlin.math.abs

class SeekBarTrimVideo : View {

    /**
     * Scroll offset of the strip, zero or negative once scrolled; it is added to every drawn x and
     * subtracted from touch x to get strip coordinates.
     */
    var start = 0F
    var widthBitmap = 100
    var heightThumb = 100
    var isFinish = false

    private lateinit var thumbBar1: Bitmap//dng tren so day la 2 nut keo
    private lateinit var thumbBar2: Bitmap
    private lateinit var paint: Paint
    private var bitmaps: LongSparseArray<Bitmap>? = null//frame
    private var xPrevious = 0F
    private var posThumbSeek1 = 0F//vi tri cua thumb cuar 2 nut keo
    private var posThumbSeek2 = 0F

    /**
     * In strip pixels: with widthBitmap 100, a timeEnd of 350 means 3.5 s, is reported as 3500 ms,
     * and gives frame index 3.
     */
    private var timeStart = 0F
    private var timeEnd = 0F

    private var isTouchThumbSeek1 = false
    private var isTouchThumbSeek2 = false
    private var maxLenght = 0

    var listener: SeekBarListener? = null

    /**
     * updateThumbTrimVideo receives frame indices when a handle is released; updateTime receives
     * milliseconds and whether the value is the end time.
     */
    interface SeekBarListener {
        fun updateThumbTrimVideo(start: Int, end: Int)
        fun updateTime(time: Float, isEnd: Boolean)
    }

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val arrayType = context!!.obtainStyledAttributes(attrs, R.styleable.SeekBarTrimVideo)
        // The handle height and the frame width both default to 100; the other constructors keep
        // 100 for each.
        heightThumb = arrayType.getDimensionPixelSize(R.styleable.SeekBarTrimVideo_trimThumbHeight, 100)
        widthBitmap = arrayType.getDimensionPixelSize(R.styleable.SeekBarTrimVideo_trimSecondWidth, 100)
        arrayType.recycle()
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        thumbBar1 = BitmapFactory.decodeResource(context.resources, R.drawable.ic_trim_1)
        thumbBar2 = BitmapFactory.decodeResource(context.resources, R.drawable.ic_trim_2)
        // both handles are scaled to the proportions of the first one
        val scaledWidth = ((heightThumb * thumbBar1.width).toFloat() / thumbBar1.height).toInt()
        thumbBar1 = Bitmap.createScaledBitmap(
            thumbBar1,
            scaledWidth,
            heightThumb,
            true
        )
        thumbBar2 = Bitmap.createScaledBitmap(
            thumbBar2,
            scaledWidth,
            heightThumb,
            true
        )
        bitmaps = LongSparseArray<Bitmap>()
        paint = Paint()
        paint.color = context.resources.getColor(R.color.color_black_transparent)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        )
        // Every measure pass places the end handle so that its right edge sits at timeEnd, and
        // reports the end time.
        posThumbSeek2 = timeEnd - thumbBar2.width
        listener?.updateTime(
            timeEnd / widthBitmap * 1000,
            true
        )
    }

    override fun onDraw(canvas: Canvas?) {
        if (bitmaps == null) return
        if (isFinish) return
        var x = start
        for (i in 0 until bitmaps!!.size()) {
            // Missing or recycled frames are skipped without advancing x, so the frames after them
            // shift left.
            if (bitmaps?.get(i.toLong()) == null || bitmaps?.get(i.toLong())?.isRecycled == true) continue
            canvas?.drawBitmap(bitmaps!![i.toLong()]!!, x, 0F, null)
            x += bitmaps!![i.toLong()]!!.width
        }
        canvas?.drawBitmap(thumbBar1, start + posThumbSeek1, 0f, null)//ve nut keo 1
        canvas?.drawBitmap(thumbBar2, start + posThumbSeek2, 0f, null)//ve nut keo2
        // Shades the area from the view's left edge to the start handle; the shaded height is
        // widthBitmap.
        canvas?.drawRect(
            0F,
            0F,
            start + posThumbSeek1,
            widthBitmap.toFloat(),
            paint
        )//ve phan de khong the chon
        // Shades the area from the end handle's right edge to the view's right edge.
        canvas?.drawRect(
            start + posThumbSeek2 + thumbBar2.width,
            0F,
            width.toFloat(),
            widthBitmap.toFloat(),
            paint
        )
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                xPrevious = event.x
                // The start handle accepts touches up to 50 px to its left, and the end handle up
                // to 50 px to its right; if both match, the start handle wins because MOVE checks
                // it first.
                isTouchThumbSeek1 =
                    xPrevious - start >= posThumbSeek1 - 50 && xPrevious - start <= posThumbSeek1 + thumbBar1.width
                isTouchThumbSeek2 =
                    xPrevious - start >= posThumbSeek2 && xPrevious - start <= posThumbSeek2 + thumbBar2.width + 50
            }
            MotionEvent.ACTION_UP -> {
                // Scrolling the strip reports nothing; only a released handle does.
                if (isTouchThumbSeek1 || isTouchThumbSeek2) {
                    listener?.updateThumbTrimVideo(
                        indexFrameStart(),
                        indexFrameEnd()
                    )
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val xCurrent = event.x
                val x = xCurrent - xPrevious
                // xPrevious is updated before any early return, so the next delta is still
                // measured from the latest touch.
                xPrevious = xCurrent
                if (isTouchThumbSeek1) {
                    posThumbSeek1 += x
                    Log.e("DEBUGTRIM", posThumbSeek1.toString())
                    if (posThumbSeek1 < 0) {
                        posThumbSeek1 = 0F
                        timeStart = 0F
                        listener?.updateTime(
                            timeStart / widthBitmap * 1000,
                            false
                        )//cap nhat thoi gian timeStartTrim
                    } else {
                        timeStart += x
                        // Keeps the handles at least widthBitmap (one second) apart; a move that
                        // breaks this is undone and returns without a redraw.
                        if (posThumbSeek1 + widthBitmap > posThumbSeek2) {
                            posThumbSeek1 -= x
                            timeStart -= x
                            return true
                        }
                        listener?.updateTime(
                            timeStart / widthBitmap * 1000,
                            false
                        )//cap nhat thoi gian timeStartTrim
                    }
                } else if (isTouchThumbSeek2) {
                    posThumbSeek2 += x
                    timeEnd += x
                    // Undoes the move once the handle's right edge, in screen terms start +
                    // posThumbSeek2 + thumb width, would reach the view's right edge while start
                    // is zero or below.
                    if (posThumbSeek2 - width + thumbBar2.width >= abs(start)) {
                        posThumbSeek2 -= x
                        timeEnd -= x
                    }
                    // This one-second gap check still runs after the edge undo above.
                    if (posThumbSeek2 - widthBitmap < posThumbSeek1) {
                        posThumbSeek2 -= x
                        timeEnd -= x
                        return true
                    } else listener?.updateTime(
                        timeEnd / widthBitmap * 1000,
                        true
                    )
                } else {
                    val newStart = start + x
                    // Dragging right snaps start to 0 as soon as it would cross zero.
                    if (x > 0 && start <= 0 && newStart > 0) {
                        start = 0f
                    } else if (abs(newStart) >= bitmaps!!.size() * widthBitmap - width) {
                        return true
                    } else start += x
                }
                invalidate()
            }
        }
        return true
    }

    fun setThumbs(thumbs: LongSparseArray<Bitmap>) {
        this.bitmaps = thumbs
        maxLenght = thumbs.size()
        invalidate()
    }


    fun indexFrameStart(): Int {
        return (timeStart / widthBitmap).toInt()
    }

    fun setTimeEnd(timeEnd: Float) {
        // The argument is in seconds; the strip scrolls so the end handle sits mid-view, e.g. 5 s,
        // widthBitmap 100 and width 600 give timeEnd 500 and start -200.
        this.timeEnd = timeEnd * widthBitmap
        posThumbSeek2 = this.timeEnd
        start = (posThumbSeek2 - width / 2) * -1
        invalidate()
    }

    fun setTimeStart(timeStart: Float) {
        // The start handle is placed one third across the view; e.g. 2 s, widthBitmap 100 and
        // width 600 give timeStart 200 and start 0.
        this.timeStart = timeStart * widthBitmap
        posThumbSeek1 = this.timeStart
        start = (posThumbSeek1 - width / 3) * -1
        invalidate()
    }

    /**
     * Truncates to whole seconds, which is the index of the frame containing the end.
     */
    fun indexFrameEnd(): Int {
        return (timeEnd / widthBitmap).toInt()
    }

}
