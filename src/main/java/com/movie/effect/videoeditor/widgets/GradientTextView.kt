/*
 * A TextView that loads a bundled TrueType font from the app's assets in every constructor.
 * Whenever layout changes its bounds, it paints its text with a linear gradient between two color
 * resources, running from the top-left corner to the bottom-right corner.
 */
package com.movie.effect.videoeditor.widgets

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.movie.effect.videoeditor.R

class GradientTextView : TextView {

    constructor(context: Context?) : super(context) {
        applyFont(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        applyFont(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        applyFont(context)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The shader is rebuilt only when the bounds change, because the gradient's end point is
        // the current width and height; CLAMP holds the end colors beyond those points.
        if (changed) {
            this.paint.shader = LinearGradient(
                0f, 0f, this.width.toFloat(), this.height.toFloat(), ContextCompat.getColor(
                    this.context, R.color.color_start_light
                ),
                ContextCompat.getColor(this.context, R.color.color_end_light), Shader.TileMode.CLAMP
            )
        }
    }

    fun applyFont(context: Context?) {
        // The font is read from assets again for each instance, and a null context throws a
        // NullPointerException at the !! before any typeface is set.
        val face = Typeface.createFromAsset(context!!.assets, "fonts/utm_regular.ttf")
        this.typeface = face
    }
}
