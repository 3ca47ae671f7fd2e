/*
 * Loads videos from VideoRepository and sends each result to the view. The progress dialog is
 * hidden on every outcome. A failure or a null list falls back to the create-new screen; otherwise
 * null entries are dropped before the list is shown. A first-start flag is also read from Cache
 * and cleared.
 */
package com.movie.effect.videoeditor.screens.main

import android.content.Context
import com.movie.effect.videoeditor.data.CallBack
import com.movie.effect.videoeditor.data.VideoRepository
import com.movie.effect.videoeditor.data.local.Cache
import com.movie.effect.videoeditor.data.model.Video

class MainPresenter(context: Context, private val view: MainContract.View)
    : MainContract.Presenter {

    // Cancels any load still pending, so no result reaches a screen that is gone.
    override fun onStop() {
        repository.onCancel()
    }

    private val repository = VideoRepository()
    /**
     * Holds the first-start flag that checkFirstApp reads and clears.
     */
    private val cache = Cache(context)

    /**
     * A non-null but empty list still goes to showCollection, not showCreateNew; a result of [a,
     * null] shows just [a].
     */
    override fun getCollections() {
        view.showDialog()
        repository.getCollections(object : CallBack<Video?> {
            override fun onFail() {
                view.hiddenDialog()
                view.showCreateNew()
            }

            override fun onGetDataDone(data: List<Video?>?) {
                view.hiddenDialog()
                if (data == null) {
                    view.showCreateNew()
                } else {
                    view.showCollection(data.filterNotNull())
                }
            }
        })
    }

    /**
     * Works the same way as getCollections, but the results go to showVideos, which only updates
     * the chooser's list.
     */
    override fun getVideos(context: Context) {
        view.showDialog()
        repository.getVideos(context, object : CallBack<Video?> {
            override fun onFail() {
                view.hiddenDialog()
                view.showCreateNew()
            }

            override fun onGetDataDone(data: List<Video?>?) {
                view.hiddenDialog()
                if (data == null) {
                    view.showCreateNew()
                } else {
                    view.showVideos(data.filterNotNull())
                }
            }
        })
    }

    /**
     * While the stored flag is true, the first call clears it and returns true; later calls return
     * false, for example true, false, false across three visits.
     */
    override fun checkFirstApp(): Boolean {
        if (cache.getBoolean(cache.IS_FIRST_START_APP.first)) {
            cache.putBoolean(cache.IS_FIRST_START_APP.first, false)
            return true
        }
        return false
    }
}
