/*
 * Draws a strip of video thumbnails, one bitmap per second of video, from index indexStart through
 * indexEnd, starting at horizontal offset start. It then overlays each effect's time range as a
 * filled rectangle in that effect's color. Callers supply either a full thumbnail set with a
 * window, or only a new window that is clamped to the existing set. Effects arrive through
 * updateEffects. size converts milliseconds to pixels, and isFinish leaves the view blank.
 */
package com.movie.effect.videoeditor.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Log
import android.util.LongSparseArray
import android.view.View

import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.EffectEdit

class SeekBarEffectVideo : View {

    /**
     * Pixel offset of the first drawn thumbnail; it is also added to every effect rectangle so the
     * effects scroll with the thumbnails.
     */
    var start = -0F
    var effects: ArrayList<EffectEdit>? = null
    var size = 0

    private var bitmaps: LongSparseArray<Bitmap>? = null
    private var indexStart = 0
    private var indexEnd = 0
    private var paint = Paint()

    var isFinish = false

    constructor(context: Context?) : super(context) {
        paint.isAntiAlias = true
        paint.color = Color.BLACK
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        paint.isAntiAlias = true
        paint.color = Color.BLACK
        // sbSecondSize sets the pixels drawn per second of video, defaulting to 100; the other two
        // constructors leave size at 0.
        val array = context!!.obtainStyledAttributes(attrs, R.styleable.SeekBarVideo)
        size = array.getDimensionPixelSize(R.styleable.SeekBarVideo_sbSecondSize, 100)
        array.recycle()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        paint.isAntiAlias = true
        paint.color = Color.BLACK
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The measured size is taken straight from the spec sizes, whatever the measure mode.
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        )
    }


    override fun onDraw(canvas: Canvas?) {
        // Clearing happens before any early return, so the view ends up transparent when finished
        // or when it has no bitmaps.
        canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        if (isFinish) return
        var x = start
        if (bitmaps == null || bitmaps!!.size() == 0) return
        for (i in indexStart..indexEnd) {
            // Bitmaps are looked up with the loop index as the key, so drawing stops at the first
            // index past size() - 1.
            if (i > bitmaps!!.size() - 1) return
            canvas?.drawBitmap(bitmaps!![i.toLong()]!!, x, 0F, null)
            x += bitmaps!![i.toLong()]!!.width
        }

        // effect times are in milliseconds, one thumbnail spans one second
        effects?.forEach {
            // Positions are relative to the first drawn second; for example, size 100, indexStart
            // 2 and timeStart 2500 give (2500 - 2000) * 100 / 1000 = 50 px, before start is added.
            val startX = (it.timeStart - indexStart * 1000) * size / 1000F
            val endX = (it.timeEnd - indexStart * 1000) * size / 1000F
            Log.e("DEBUG", "$startX\t$endX")
            val rect = RectF(startX + start, 0F, endX + start, height.toFloat())
            paint.color = it.color
            canvas?.drawRoundRect(rect, 0F, 0F, paint)
        }
    }

    fun updateThumbBitmaps(bitmaps: LongSparseArray<Bitmap>, indexStart: Int, indexEnd: Int) {
        this.bitmaps = bitmaps
        this.indexStart = indexStart
        this.indexEnd = indexEnd
        invalidate()
    }

    /**
     * Clamps the window to 0..size()-1 and does nothing until a bitmap set has been given.
     */
    fun updateThumbBitmaps(indexStart: Int, indexEnd: Int) {
        if (this.bitmaps == null) return
        if (indexStart < 0) {
            this.indexStart = 0
        } else {
            this.indexStart = indexStart
        }
        if (indexEnd >= this.bitmaps!!.size()) {
            this.indexEnd = this.bitmaps!!.size() - 1
        } else {
            this.indexEnd = indexEnd
        }
        invalidate()
    }

    /**
     * This does not invalidate, so new effects show only on the next redraw, such as one triggered
     * by updateThumbBitmaps.
     */
    fun updateEffects(effects: ArrayList<EffectEdit>?) {
        this.effects = effects
    }

}
