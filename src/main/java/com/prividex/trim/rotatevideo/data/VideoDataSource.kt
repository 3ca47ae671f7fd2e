/*
 * Contract for loading device videos or saved collections asynchronously and cancelling the
 * pending load.
 */
package com.prividex.trim.rotatevideo.data

import android.content.Context
import com.movie.effect.videoeditor.data.CallBack
import com.movie.effect.videoeditor.data.model.Video

interface VideoDataSource {
    fun getVideos(context: Context, callback: CallBack<Video?>)
    fun getCollections(callback: CallBack<Video?>)
    fun onCancel()
}
