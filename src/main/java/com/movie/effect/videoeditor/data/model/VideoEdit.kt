/*
 * Stores one video's edit settings (trim, flips, rotation, filter, effects and output size) and
 * turns them into JSON text and back through Gson.
 */
package com.movie.effect.videoeditor.data.model

import com.google.gson.Gson

class VideoEdit(
    var path: String,

    var effects : ArrayList<EffectEdit>? = null,
    var resFilter : Int = 0,

    var duration : Int = 0,
    var width : Int = 0,
    var height : Int = 0,

    var startTrim : Int = 0,
    var endTrim : Int = 0,

    var isFlipVertical: Boolean = false,
    var isFlipHorizontal: Boolean = false,
    var rotate : Int = 0,

    var orientation : Int = 0,

    var ratio : Float = 0f,
    var widthSave : Int = 0,
    var heightSave : Int = 0
) {

    companion object {
        fun toObject(json : String) : VideoEdit {
            return Gson().fromJson(json, VideoEdit::class.java)
        }
    }

    /**
     * Returns JSON rather than a readable summary, so the result is exactly the text toObject
     * expects as input.
     */
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
