/*
 * Holds a video's path, name, duration and date; id defaults to 0.
 */
package com.movie.effect.videoeditor.data.model

data class Video(
    var path: String,
    var name: String,
    var duration: Long,
    var date: Long,
    var id: Long = 0L,
    var isStatusFail: Boolean = false
)
