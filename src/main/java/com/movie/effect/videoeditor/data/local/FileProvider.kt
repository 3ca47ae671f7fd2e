/*
 * Builds lists of Video records from two sources: the app's output folder, and the device's
 * MediaStore video table. The folder listing probes each file with MediaExtractor, keeps only
 * files with an H.264 track and sorts them by modification time. The MediaStore listing drops
 * clips shorter than a second, missing files and files in the output folder, so the two lists do
 * not overlap. Both methods block, and VideoLocalDataSource calls them on a background task.
 */
package com.movie.effect.videoeditor.data.local

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import com.movie.effect.videoeditor.data.model.Video
import com.movie.effect.videoeditor.utils.Constants
import java.io.File

object FileProvider {
    fun getCollections(): List<Video>? {
        val items = ArrayList<Video>()
        val path = Constants.VIDEO
        val dir = File(path)
        // listFiles returns null when the folder is missing or unreadable, which makes the result
        // null.
        val files = dir.listFiles()
        if (files != null && files.isNotEmpty()) {
            for (file in files) {
                var extractor = MediaExtractor()
                try {
                    extractor.setDataSource(file.absolutePath)
                    val numTracks = extractor.trackCount
                    for (i in 0 until numTracks) {
                        val format = extractor.getTrackFormat(i)
                        val mime = format.getString(MediaFormat.KEY_MIME)
                        // Only H.264 ("video/avc") tracks count; files with any other codec are
                        // left out.
                        if (mime == "video/avc") {
                            // KEY_DURATION is in microseconds, so dividing by 1000 gives
                            // milliseconds, e.g. 5,000,000 becomes 5000.
                            val duration = format.getLong(MediaFormat.KEY_DURATION) / 1000
                            val retriever = MediaMetadataRetriever()
                            retriever.setDataSource(file.absolutePath)
                            retriever.release()
                            val video = Video(file.absolutePath, file.name, duration, file.lastModified())
                            items.add(video)
                        }
                    }

                } catch (e: Exception) {

                }
                // Runs for every file, including those whose probing threw and was swallowed
                // above.
                extractor.release()
            }
            // newest first
            items.sortWith(Comparator { video1, video2 ->
                video2.date.compareTo(video1.date)
            })
            // An empty result is reported as null, the same as a missing folder.
            return if (items.size == 0) null else items
        }
        return null
    }

    /**
     * These are indexes into the projection array below and must stay in step with its order.
     */
    private val DATA = 1
    private val NAME = 0
    private val DURATION = 2
    private val DATE = 3
    private val ID = 4

    @SuppressLint("Recycle")
    fun getVideos(context: Context): List<Video> {
        val items = ArrayList<Video>()
        val uri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media._ID
        )
        // Rows arrive newest first, and the loop keeps that order.
        val cursor = context.getContentResolver().query(uri, projection, null, null, "date_modified DESC");
        // use closes the cursor when the rows are read.
        cursor?.use {
            while (it.moveToNext()) {
                var data = it.getString(DATA)
                var name = it.getString(NAME)
                val duration: Long = it.getLong(DURATION)
                val date: Long = it.getLong(DATE)
                val id: Long = it.getLong(ID)
                try {
                    // MediaStore durations are in milliseconds, so a 900 ms clip gives 900 / 1000
                    // = 0 and is skipped. A null path or parent throws here, and the catch drops
                    // that row.
                    val video = Video(data, name, duration, date, id)

                    // skip videos stored in the app's own output folder
                    if (duration / 1000 > 0 && File(data).exists() && File(data).parentFile.absolutePath != Constants.VIDEO) {
                        items.add(video);
                    }
                } catch (e: java.lang.Exception) {

                }
            }
            // Returning inside use still closes the cursor before the list is handed back.
            return items;


        }

        // Reached only when the query returned null, so the caller gets an empty list.
        return items;
    }
}
