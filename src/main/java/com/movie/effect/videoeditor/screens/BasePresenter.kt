/*
 * Presenter contract whose single member, onStop, takes no arguments and returns nothing.
 */
package com.movie.effect.videoeditor.screens

interface BasePresenter {
    fun onStop()
}
