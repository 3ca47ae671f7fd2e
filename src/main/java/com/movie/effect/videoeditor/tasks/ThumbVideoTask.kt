/*
 * Decodes one thumbnail per second of a video on its own thread. Each thumbnail is center-cropped
 * to sizeThumb and posted to handler as an UPDATE_THUMB_SEEK_BAR message, with the second in arg1.
 * onStart stores the duration in milliseconds and starts the thread. onStop clears isRunning and
 * interrupts the thread, and the loop checks that flag before each frame.
 */
package com.movie.effect.videoeditor.tasks

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Message

import com.movie.effect.videoeditor.utils.createCropCenter

class ThumbVideoTask(private val path: String,
                     private val sizeThumb: Int,
                     private val handler: Handler) : Runnable
{

    private var thread: Thread? = null
    var duration = 0
    // Written by onStop on the UI thread and read by the worker.
    @Volatile
    var isRunning = false


    fun onStart(duration: Int)
    {
        this.duration = duration
        isRunning = true
        thread = Thread(this)
        thread!!.start()
    }

    override fun run()
    {
        while (isRunning)
        {
            // Milliseconds are cut to whole seconds and the range is inclusive, so 4500 ms yields
            // frames at seconds 0 to 4, five in all.
            val durationSecond = duration / 1000
            val retriever = MediaMetadataRetriever()
            retriever.setDataSource(path)
            for (second in 0..durationSecond)
            {
                if (!isRunning) {
                    break
                }
                // getFrameAtTime takes microseconds, so second 3 becomes 3,000,000.
                val time = second * 1000 * 1000.toLong()
                try {
                    val bitmap = retriever.getFrameAtTime(time)
                    val message = Message()
                    message.what = UPDATE_THUMB_SEEK_BAR
                    message.obj = bitmap.createCropCenter(sizeThumb, 1f)
                    message.arg1 = second
                    handler.sendMessage(message)
                    if (second == durationSecond) {
                        isRunning = false
                        break
                    }
                } catch (ignored: InterruptedException) {
                    isRunning = false
                    break
                }
            }
            retriever.release()
            // After one pass the thread interrupts itself and clears isRunning, so the outer loop
            // body runs once.
            if (thread != null) {
                thread!!.interrupt()
            }
            isRunning = false
        }
    }

    fun onStop()
    {
        isRunning = false
        if (thread != null) {
            thread!!.interrupt()
        }
    }

    companion object
    {
        const val UPDATE_THUMB_SEEK_BAR = 100
    }
}
