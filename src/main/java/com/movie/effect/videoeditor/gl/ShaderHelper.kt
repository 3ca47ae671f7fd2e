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

    // Links the two stages. Returns 0 only if glCreateProgram fails. The stages are flagged for
    // deletion, so they go with the program when it is deleted.
    fun creatProgram(vertexShaderSoure: String, fragmentShaderSoure: String): Int {
        val program = glCreateProgram()
        val vertexShader = loadShader(GL_VERTEX_SHADER, vertexShaderSoure)
        val fragmentShader = loadShader(GL_FRAGMENT_SHADER, fragmentShaderSoure)
        glAttachShader(program, vertexShader)
        glAttachShader(program, fragmentShader)
        glLinkProgram(program)
        glDeleteShader(vertexShader)
        glDeleteShader(fragmentShader)
        return program
    }
}
