package com.movie.effect.videoeditor.gl

import android.opengl.GLES20.*

object ShaderHelper {
    // Compiles one stage and returns its handle. Must run on the thread that owns the current GL
    // context.
    private fun loadShader(type: Int, shaderCode: String): Int {
        val shader = glCreateShader(type)
        glShaderSource(shader, shaderCode)
        glCompileShader(shader)
        return shader
    }

    // Links the two stages. Returns 0 only if glCreateProgram fails.
    fun creatProgram(vertexShaderSoure: String, fragmentShaderSoure: String): Int {
        val program = glCreateProgram()
        glAttachShader(program, loadShader(GL_VERTEX_SHADER, vertexShaderSoure))
        glAttachShader(program, loadShader(GL_FRAGMENT_SHADER, fragmentShaderSoure))
        glLinkProgram(program)
        return program
    }
}
