/*
 * Receives the outcome of an asynchronous video load: the loaded list, or a failure signal.
 */
package com.movie.effect.videoeditor.data

interface CallBack<T> {
    fun onGetDataDone(data: List<T>?)
    fun onFail()
}
