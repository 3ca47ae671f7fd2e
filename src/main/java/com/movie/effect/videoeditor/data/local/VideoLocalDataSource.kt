/*
 * Runs FileProvider's scans on an AsyncTask and hands the list to the caller's callback on the
 * main thread. Only one task is kept at a time. Each new request cancels the previous one first,
 * so an older result cannot arrive after a newer request.
 */
package com.movie.effect.videoeditor.data.local

import android.content.Context
import android.os.AsyncTask
import com.prividex.trim.rotatevideo.data.VideoDataSource
import com.movie.effect.videoeditor.data.CallBack
import com.movie.effect.videoeditor.data.model.Video

class VideoLocalDataSource : VideoDataSource {
    private var videoTask: VideoTask? = null


    override fun getVideos(context: Context, callback: CallBack<Video?>) {
        onCancel()
        // Only the device scan needs a context; getCollections leaves it null.
        videoTask = VideoTask(callback, context)
        videoTask?.execute(false)
    }

    override fun getCollections(callback: CallBack<Video?>) {
        onCancel()
        videoTask = VideoTask(callback)
        videoTask?.execute(true)
    }

    override fun onCancel() {
        // A cancelled AsyncTask skips onPostExecute, so its callback does not fire.
        videoTask?.cancel(true)
        videoTask = null
    }

    // Parameter true loads the saved collections, false loads device videos.
    inner class VideoTask(
        private val listener: CallBack<Video?>,
        private val context: Context? = null
    ) :
        AsyncTask<Boolean, Void, List<Video>?>() {
        override fun doInBackground(vararg params: Boolean?): List<Video>? {
            return if(params[0] == true ) FileProvider.getCollections() else FileProvider.getVideos(context!!)
        }

        override fun onPostExecute(result: List<Video>?) {
            listener.onGetDataDone(result)
        }
    }

}
