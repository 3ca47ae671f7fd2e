package com.movie.effect.videoeditor.tasks

/**
 * Callback for an export task: percent progress, the output path when it finishes, or an error.
 */
interface ExportVideoListener
{
    fun onProgress(progress: Int)
    fun onDone(path: String)
    // The tasks shown here always pass null, since they call this only when their result is null.
    fun onError(path: String?)
}
