package com.movie.effect.videoeditor.gl

import android.content.Context
import com.movie.effect.videoeditor.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * Loads GLSL sources from raw resources and joins them into one shader program text.
 */
object RawReader {
    @JvmStatic
    fun readTFfromRes(context: Context, resId: Int): String {
        // Every line gets a trailing '\n'. An IOException during a later read stops the loop and
        // returns what was read so far. A failure on the first read is not caught here. The
        // stream is closed once read.
        val body = StringBuilder()
        val inputStream = context.resources.openRawResource(resId)
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var nextLine: String? = bufferedReader.readLine()
        while (nextLine != null) {
            try {
                body.append(nextLine).append('\n')
                nextLine = bufferedReader.readLine()
            } catch (e: IOException) {
                e.printStackTrace()
                break
            }
        }
        bufferedReader.close()
        return body.toString()
    }

    fun readFragment(context: Context, resFilter: Int, resEffect: Int, isExport: Boolean): String {
        val body = StringBuilder()
        // The order is base, filter, effect, then main. GLSL needs a function declared before it
        // is called, so main must come last.
        body.append(readTFfromRes(context, R.raw.fragment_shader_base)).append('\n')
        body.append(readTFfromRes(context, resFilter)).append('\n')
        body.append(readTFfromRes(context, resEffect)).append('\n')

        if (isExport) {
            body.append(readTFfromRes(context, R.raw.fragment_shader_main))
        } else {
            body.append(readTFfromRes(context, R.raw.fragment_shader_main))
        }
        return body.toString()
    }
}
