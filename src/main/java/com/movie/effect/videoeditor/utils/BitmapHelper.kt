package com.movie.effect.videoeditor.utils

import android.graphics.Bitmap
import kotlin.math.abs

/**
 * Crops the largest centered area with the given width/height ratio, then scales so the longer
 * side equals size. The receiver is recycled unless it is itself returned, so callers must not use
 * it afterwards.
 */
fun Bitmap.createCropCenter(size: Int, ratio: Float): Bitmap {
    var newWidth = width.toFloat()
    var newHeight = height.toFloat()
    val currentRatio = newWidth / newHeight
    var xCrop = 0f
    var yCrop = 0f
    // If the bitmap is wider than the ratio, keep the full height and trim both sides. For
    // example, 1920x1080 with ratio 1 gives a 1080x1080 crop starting at x=420.
    if (currentRatio > ratio) {
        newHeight = height.toFloat()
        newWidth = (ratio * newHeight).toInt().toFloat()
        xCrop = abs(width - newWidth) / 2f
    } else {
        newWidth = width.toFloat()
        newHeight = (newWidth / ratio).toInt().toFloat()
        yCrop = abs(height - newHeight) / 2f
    }
    val newBitmap = Bitmap.createBitmap(
        this,
        xCrop.toInt(),
        yCrop.toInt(),
        newWidth.toInt(),
        newHeight.toInt()
    )
    // Dividing by the longer side keeps the aspect ratio. For example, a 1080x1080 crop with size
    // 512 becomes 512x512.
    val scaleFactor = size.toFloat() / if (newBitmap.width > newBitmap.height) newBitmap.width else newBitmap.height
    val scaleBitmap = Bitmap.createScaledBitmap(
        newBitmap,
        (newBitmap.width * scaleFactor).toInt(),
        (newBitmap.height * scaleFactor).toInt(),
        true
    )
    // recycle the bitmaps left behind; a bitmap already of the crop and size comes back itself
    if (this != scaleBitmap) recycle()
    if (newBitmap != scaleBitmap) newBitmap.recycle()
    return scaleBitmap
}
