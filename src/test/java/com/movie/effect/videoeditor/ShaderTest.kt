/*
 * Writes the shared vertex shader and each filter and effect fragment program, as RawReader
 * assembles them, into a temporary folder. Each is compiled with the glslangValidator command, and
 * failure outputs are collected so that one run reports every broken program at once.
 */
package com.movie.effect.videoeditor

import com.movie.effect.videoeditor.gl.RawReader
import com.movie.effect.videoeditor.utils.InitData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

/** Every program the app assembles compiles as GLSL ES 1.00 (glslangValidator, Debian's glslang-tools). */
@RunWith(RobolectricTestRunner::class)
class ShaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val folder = Files.createTempDirectory("shaders").toFile()

    private fun compile(name: String, source: String): String {
        // The .vert or .frag extension tells glslangValidator which shader stage to compile.
        val file = File(folder, name).apply { writeText(source) }
        val run = ProcessBuilder("glslangValidator", file.path).redirectErrorStream(true).start()
        // The output is read to the end before waitFor, so the process cannot stall on a full
        // pipe.
        val output = run.inputStream.bufferedReader().readText()
        return if (run.waitFor() == 0) "" else "$name: $output"
    }

    @Test
    fun everyFilterAndEffectProgramCompiles() {
        val failures = mutableListOf(compile("vertex.vert", RawReader.readTFfromRes(context, R.raw.vertex_shader)))
        InitData.initFilters(0).forEach {
            failures += compile("${it.name}.frag", RawReader.readFragment(context, it.res, R.raw.fragment_original, true))
        }
        InitData.initEffects(context.resources).forEach {
            failures += compile("${it.name}.frag", RawReader.readFragment(context, R.raw.fragment_filter_original, it.res, true))
        }
        // Passing programs add empty strings, so the joined text is empty only when every compile
        // exited with status 0.
        assertEquals("", failures.joinToString(""))
    }
}
