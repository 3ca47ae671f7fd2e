package com.movie.effect.videoeditor.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.movie.effect.videoeditor.utils.exportvideo.MediaCodecHelper
import java.io.File

object Utils {
    /**
     * PERMISSION_GRANTED only when every permission is held, else PERMISSION_DENIED.
     */
    fun checkPermission(context: Context, permissions: Array<String>): Int {
        return if (permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED })
            PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    }

    fun creatFolder() {
        File(Constants.VIDEO).mkdirs()
        File(Constants.TEMP).mkdirs()
    }

    /**
     * Path of a new .mp4 file in folder, named by the current time.
     */
    fun createVideo(folder: String): String {
        return File(folder, "video_${System.currentTimeMillis()}.mp4").absolutePath
    }

    fun removeAllTemp() {
        File(Constants.TEMP).listFiles()?.forEach { it.delete() }
    }

    /**
     * The clip's rotation in degrees, 0 when it can't be read.
     */
    fun getOrientationVideo(path: String): Int {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt() ?: 0
        } catch (e: Exception) {
            0
        } finally {
            retriever.release()
        }
    }

    /**
     * The clip's frame count (duration times frame rate, 30 fps when the track gives none), 0 when
     * it has no readable video track.
     */
    fun getFrameRateVideo(path: String): Int {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            val index = MediaCodecHelper.getAndSelectVideoTrackIndex(extractor)
            if (index < 0) return 0
            val format = extractor.getTrackFormat(index)
            val frameRate = if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) format.getInteger(MediaFormat.KEY_FRAME_RATE) else 30
            return (format.getLong(MediaFormat.KEY_DURATION) * frameRate / 1000000).toInt()
        } catch (e: Exception) {
            return 0
        } finally {
            extractor.release()
        }
    }

    /**
     * Opens this app's page in the store app, or in the browser when no store app is there.
     */
    fun rateApp(context: Context) {
        try {
            context.startActivity(storeIntent("market://details?id=", context))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(storeIntent("https://play.google.com/store/apps/details?id=", context))
        }
    }

    /**
     * Same as rateApp, for callers outside an activity task.
     */
    fun rateApp_(context: Context) {
        rateApp(context)
    }

    private fun storeIntent(prefix: String, context: Context) =
        Intent(Intent.ACTION_VIEW, Uri.parse(prefix + context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
