/*
 * Describes one selectable filter, whose name comes from the FILTER constants.
 */
package com.movie.effect.videoeditor.data.model

data class FilterVideo(
    var path: String,
    @FILTER var name: String,
    var res: Int,
    var status: Boolean = false,
)
