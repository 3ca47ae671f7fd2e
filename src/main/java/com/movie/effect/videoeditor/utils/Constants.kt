/*
 * Holds the intent extra keys and the app's folder on external storage, with videos and a hidden
 * temp folder inside it.
 */
package com.movie.effect.videoeditor.utils

import android.os.Environment

object Constants {
    var EXTRA_VIDEO = "extra_video"
        private set
    var EXTRA_VIDEO_EDIT = "extra_video_edit"
        private set
    val FOLDER =
        Environment.getExternalStorageDirectory().absolutePath + "/" + "Video Maker_ Video Editor"

    val VIDEO = "$FOLDER/Video"
    val TEMP = "$FOLDER/.temp"
}
