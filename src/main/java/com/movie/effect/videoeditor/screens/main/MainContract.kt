/*
 * Defines the two sides of the main screen. The view takes loaded lists and navigation actions.
 * The presenter loads collections or device videos and reports a first-start flag.
 */
package com.movie.effect.videoeditor.screens.main

import android.content.Context
import com.movie.effect.videoeditor.data.model.Video
import com.movie.effect.videoeditor.screens.BasePresenter

interface MainContract {
    interface View {
        fun showCollection(data: List<Video>)
        fun showVideos(data: List<Video>)
        fun showCreateNew()
        fun actionChooseVideo()
        fun actionPlayVideoCollection(path: String)
        fun actionEditVideo(path: String)
        fun showDialog()
        fun hiddenDialog()
        fun showMessageVideoGalleryEmpty()
    }

    interface Presenter : BasePresenter {
        fun getCollections()
        fun getVideos(context: Context)
        fun checkFirstApp():Boolean
    }
}
