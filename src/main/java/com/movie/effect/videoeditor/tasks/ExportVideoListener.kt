package com.movie.effect.videoeditor.tasks

/**
 * Callback for an export task: percent progress, the output path when it finishes, or an error.
 */
interface ExportVideoListener
{
    fun onProgress(progress: Int)
    fun onDone(path: String)
    // The partial output to remove, or null when the task left none.
    fun onError(path: String?)
}
