/*
 * Describes one selectable effect, whose name comes from the EFFECT constants.
 */
package com.movie.effect.videoeditor.data.model

data class EffectVideo(
    var path: String,
    @EFFECT var name: String,
    var color: Int,
    var res: Int,
    var status: Boolean = false,
)
