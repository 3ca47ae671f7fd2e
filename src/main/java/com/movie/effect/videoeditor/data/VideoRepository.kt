/*
 * Forwards every video request and cancellation to one local data source created at construction.
 * Callers reach both the device scan and the saved-collection listing through this single object.
 */
package com.movie.effect.videoeditor.data

import android.content.Context
import com.prividex.trim.rotatevideo.data.VideoDataSource
import com.movie.effect.videoeditor.data.local.VideoLocalDataSource
import com.movie.effect.videoeditor.data.model.Video

class VideoRepository : VideoDataSource {
    private var local: VideoLocalDataSource? = null

    init {
        local = VideoLocalDataSource()
    }

    override fun getVideos(context: Context, callback: CallBack<Video?>) {
        local?.getVideos(context, callback)
    }

    override fun getCollections(callback: CallBack<Video?>) {
        local?.getCollections(callback)
    }

    override fun onCancel() {
        local?.onCancel()
    }

}
