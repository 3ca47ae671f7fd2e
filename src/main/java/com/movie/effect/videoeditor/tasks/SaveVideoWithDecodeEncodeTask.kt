/*
 * Exports an edited video on an AsyncTask background thread. doInBackground works out the
 * rotation, an even output size and per-axis scale factors from the VideoEdit. It then hands the
 * source path (params[0]) to DecodeEncodeVideoMuxer or VideoWithEncodeDecodeAPILower, which write
 * a new file from Utils.createVideo. Both exporters report frame counts through
 * decodeEncodeListener, whose publishProgress call lets onProgressUpdate turn them into
 * percentages on the UI thread. onPostExecute passes the output path to onDone, or calls onError
 * when no path came back, and doInBackground writes widthSave, heightSave, ratio and orientation
 * back into the shared videoEdit.
 */
package com.movie.effect.videoeditor.tasks

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.util.Log

import com.movie.effect.videoeditor.data.model.VideoEdit
import com.movie.effect.videoeditor.utils.Constants
import com.movie.effect.videoeditor.utils.Utils
import com.movie.effect.videoeditor.utils.exportvideo.DecodeEncodeVideoMuxer
import com.movie.effect.videoeditor.utils.exportvideo.VideoWithEncodeDecodeAPILower

class SaveVideoWithDecodeEncodeTask(@SuppressLint("StaticFieldLeak") private val context: Context,
                                    private var videoEdit: VideoEdit,
                                    private val listener: ExportVideoListener) : AsyncTask<String, Int, String?>()
{

    /**
     * Set at the start of doInBackground, before any export runs, and used as the divisor in
     * onProgressUpdate.
     */
    private var totalFrame = 0

    override fun doInBackground(vararg params: String): String?
    {
        // Negative rotations are brought into the range 0 to 360, so -90 becomes 270.
        val rotate = if (videoEdit.rotate < 0) {
            videoEdit.rotate + 360
        } else videoEdit.rotate
        // A full 360 turn gives orientation 0 and drops videoEdit.orientation; any other value is
        // added to it, so 90 plus 90 gives 180.
        val orientation = if (rotate == 360) {
            0
        } else rotate + videoEdit.orientation
        totalFrame = Utils.getFrameRateVideo(params[0])
        // Odd sizes are rounded up to the next even number, so 721 becomes 722.
        var widthSave = if (videoEdit.widthSave % 2 == 0) videoEdit.widthSave else videoEdit.widthSave + 1
        var heightSave = if (videoEdit.heightSave % 2 == 0) videoEdit.heightSave else videoEdit.heightSave + 1

        var ratioV = videoEdit.width.toFloat() / videoEdit.height.toFloat()
        // With no ratio chosen and a quarter turn, width and height trade places, so 1280x720 is
        // saved as 720x1280.
        if (videoEdit.ratio == 0f && (rotate % 360 == 90 || rotate % 360 == 270)) {
            val t = widthSave
            widthSave = heightSave
            heightSave = t
        }
        videoEdit.widthSave = widthSave
        videoEdit.heightSave = heightSave
        // A quarter turn inverts the source ratio and forces orientation to 90. For 1920x1080,
        // ratioV becomes 0.5625, and an unset ratio also becomes 0.5625, so both scale factors
        // below come out as 1.
        if (rotate == 0 || rotate == 180 || rotate == 360) {
            if (videoEdit.ratio == 0f) videoEdit.ratio = ratioV
        } else {
            videoEdit.orientation = 90
            if (videoEdit.ratio == 0f) videoEdit.ratio = 1 / ratioV
            ratioV = 1 / ratioV
        }
        var wrP = 1f
        var hrP = 1f
        // One axis keeps scale 1 and the other is scaled by the target ratio against the source
        // ratio. For example, ratioV 1.778 with videoEdit.ratio 1 and no rotation gives
        // hrP = 1 / 1.778 = 0.5625.
        if (ratioV > 1) {
            if (videoEdit.orientation != 90 && videoEdit.orientation != 270) {
                wrP = 1f
                hrP = videoEdit.ratio * (1f / ratioV)
            } else {
                wrP = videoEdit.ratio * (1f / ratioV)
                hrP = 1f
            }
        } else {
            if (videoEdit.orientation == 90 || videoEdit.orientation == 270) {
                wrP = 1f
                hrP = ratioV / videoEdit.ratio
            } else {
                wrP = ratioV / videoEdit.ratio
                hrP = 1f
            }
        }
        Log.e("DEBUG", "$wrP\t$hrP")
        val outPath: String = Utils.createVideo(Constants.VIDEO)
        // KitKat and older use only VideoWithEncodeDecodeAPILower; newer versions try
        // DecodeEncodeVideoMuxer first.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            val lowerApiExport = VideoWithEncodeDecodeAPILower(context, params[0], outPath, videoEdit,
                    wrP, hrP, orientation, decodeEncodeListener)
            lowerApiExport.startTrim()
        } else {
            val decodeEncodeMuxer = DecodeEncodeVideoMuxer(context, outPath, orientation, videoEdit,
                    true, decodeEncodeListener)

            val result = decodeEncodeMuxer.extractDecodeEditEncodeMux(params[0], widthSave, heightSave, wrP, hrP)
            // ERROR2 repeats the export with VideoWithEncodeDecodeAPILower, ERROR1 and ERROR3
            // return null, and any other result returns outPath.
            if (result == DecodeEncodeVideoMuxer.ERROR2) { val lowerApiExport = VideoWithEncodeDecodeAPILower(context, params[0], outPath, videoEdit,
                        wrP, hrP, orientation, decodeEncodeListener)
                lowerApiExport.startTrim()
            } else if (result == DecodeEncodeVideoMuxer.ERROR1 || result == DecodeEncodeVideoMuxer.ERROR3) {
                return null
            }
        }

        return outPath
    }

    override fun onProgressUpdate(vararg values: Int?)
    {
        // Progress is frames done over totalFrame and is held at 99 until onDone. For example, 300
        // of 300 gives 100 and reports 99, and with totalFrame 0 a positive count gives Infinity,
        // which also reports 99.
        val progress = values[0]!!
        val realProgress = 100 * (progress.toFloat() / totalFrame.toFloat())
        if (realProgress >= 100) {
            listener.onProgress(99)
        } else {
            listener.onProgress(realProgress.toInt())
        }
    }

    override fun onPostExecute(result: String?)
    {
        // Only ERROR1 or ERROR3 gives a null result, so onError then receives null.
        if (result != null) {
            listener.onDone(result)
        } else {
            listener.onError(result)
        }
        cancel(true)
    }


    /**
     * Called on the exporter's thread; publishProgress hands each count to onProgressUpdate on the
     * UI thread.
     */
    private val decodeEncodeListener = object : DecodeEncodeListener
    {
        override fun onProgress(progress: Int)
        {
            publishProgress(progress)
        }
    }

    interface DecodeEncodeListener
    {
        fun onProgress(progress: Int)
    }
}
