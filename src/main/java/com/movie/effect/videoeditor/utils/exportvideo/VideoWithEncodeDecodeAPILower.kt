package com.movie.effect.videoeditor.utils.exportvideo

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import com.movie.effect.videoeditor.data.model.VideoEdit
import com.movie.effect.videoeditor.tasks.SaveVideoWithDecodeEncodeTask.DecodeEncodeListener
import com.movie.effect.videoeditor.utils.exportvideo.ExportPipeline.Companion.intOrNull
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Exports the same edit as DecodeEncodeVideoMuxer without an encoder input surface: each frame
 * is drawn into an offscreen pbuffer of widthSave x heightSave, read back as RGBA, converted to
 * I420 and queued into the H.264 encoder's input buffers. Used where the surface path fails.
 */
class VideoWithEncodeDecodeAPILower(private val context: Context, private val input: String,
                                    private val output: String, private val videoEdit: VideoEdit,
                                    private val wrP: Float, private val hrP: Float, private val orientation: Int,
                                    private val listener: DecodeEncodeListener) {
    /** Runs the export into output. Failures are logged, and everything is released. */
    fun startTrim() {
        val pipeline = ExportPipeline(context, videoEdit, input, output, true, listener, orientation, wrP, hrP)
        try {
            if (!pipeline.open()) return
            // The caller already made the save size even; a missing one falls back to the input's.
            val width = even(videoEdit.widthSave.takeIf { it > 0 }
                    ?: pipeline.inputFormat.intOrNull(MediaFormat.KEY_WIDTH) ?: DEFAULT_SIZE)
            val height = even(videoEdit.heightSave.takeIf { it > 0 }
                    ?: pipeline.inputFormat.intOrNull(MediaFormat.KEY_HEIGHT) ?: DEFAULT_SIZE)
            pipeline.createEncoder(width, height, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible).start()
            if (!pipeline.renderer.setup(null, width, height)) return

            val rgbaBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
            val rgba = ByteArray(width * height * 4)
            val yuv = ByteArray(width * height * 3 / 2)
            val ok = pipeline.run({ ptsUs ->
                pipeline.renderer.readPixels(rgbaBuffer)
                rgbaBuffer.get(rgba)
                rgbaToI420(rgba, width, height, yuv)
                pipeline.queueEncoderInput(yuv, ptsUs, 0)
            }, { ptsUs -> pipeline.queueEncoderInput(null, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM) })
            if (!ok) File(output).delete()
        } catch (e: Exception) {
            Log.e(TAG, "Export of $input failed", e)
        } finally {
            pipeline.release()
        }
    }

    private fun even(size: Int) = if (size % 2 == 0) size else size + 1

    /**
     * BT.601 RGBA to I420. GL rows come bottom first, so they are flipped; chroma takes the
     * top-left pixel of each 2x2 block.
     */
    private fun rgbaToI420(rgba: ByteArray, width: Int, height: Int, out: ByteArray) {
        val uStart = width * height
        val vStart = uStart + uStart / 4
        for (row in 0 until height) {
            var src = (height - 1 - row) * width * 4
            for (col in 0 until width) {
                val r = rgba[src].toInt() and 0xFF
                val g = rgba[src + 1].toInt() and 0xFF
                val b = rgba[src + 2].toInt() and 0xFF
                src += 4
                out[row * width + col] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (row and 1 == 0 && col and 1 == 0) {
                    val c = (row / 2) * (width / 2) + col / 2
                    out[uStart + c] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    out[vStart + c] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
    }

    companion object {
        private const val TAG = "VideoEncodeDecodeLower"
        private const val DEFAULT_SIZE = 320
    }
}
