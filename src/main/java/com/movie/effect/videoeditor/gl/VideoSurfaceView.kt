/*
 * Plays a MediaPlayer's video through OpenGL ES 2.0, with a filter and a time-based effect applied
 * in the fragment shader. The player decodes into a SurfaceTexture bound to an external OES
 * texture made in onSurfaceCreated. onFrameAvailable raises a flag, and onDrawFrame clears it by
 * latching the new frame. Every VideoGL call is skipped until onSurfaceChanged has set the shared
 * MAXCOORDX and built the quad. Each frame then picks the effect for the playback position, works
 * out the sX/sY scale, rebuilds the program and draws with the MVP, rotation, scale, progress and
 * flip uniforms.
 */
package com.movie.effect.videoeditor.gl

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES
import android.opengl.GLES20.*
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.Log
import android.view.Surface
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.VideoEdit
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

@SuppressLint("ViewConstructor")
class VideoSurfaceView(
    context: Context, private val mp: MediaPlayer, var videoEdit: VideoEdit,
    var ratioVideo: Float, var rotate: Float, private var orientation: Int,
) : GLSurfaceView(context) {
    /**
     * Effect shader resource chosen by getEffectCurrent at the start of every frame.
     */
    private var resEffect = 0
    /**
     * sX and sY are rewritten on the GL thread every frame and sent as the uScale uniform.
     */
    var sX = 1f
    var sY = 1f
    /**
     * Only compared against 1 here. The default of 1 selects the second group of scale branches.
     */
    var ratioVideoNormal = 1f
    /**
     * -1 means no override. Any other value is used as the effect for every position.
     */
    var resEffectTemp: Int = -1
    var renderer: VideoRender

    init {
        // GLSurfaceView needs the client version and config chooser set before setRenderer. The
        // chooser asks for 8-bit RGBA, a 16-bit depth buffer and no stencil.
        setEGLContextClientVersion(2)
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        holder.setFormat(PixelFormat.RGBA_8888)
        setZOrderOnTop(false)
        renderer = VideoRender(context)
        setRenderer(renderer)
        renderer.setMediaPlayer(mp)
    }

    /**
     * Runs on the GL thread, except onFrameAvailable, which SurfaceTexture calls when the player
     * has queued a frame.
     */
    inner class VideoRender(private val context: Context) : GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        private var surface: SurfaceTexture? = null
        private var updateSurface = false
        private var eyeZ = -1f
        private val projectionMatrix = FloatArray(16)
        private val viewMatrix = FloatArray(16)
        private val fovY = -90f
        private var videoGL: VideoGL? = null
        private var mp: MediaPlayer? = null

        fun setMediaPlayer(mp: MediaPlayer?) {
            this.mp = mp
        }

        override fun onDrawFrame(glUnused: GL10) {
            // currentPosition is in milliseconds, the same unit as the effect timeStart and
            // timeEnd.
            resEffect = getEffectCurrent(mp!!.currentPosition)
            val ratioS = ratioVideo
            // Fit the video quad to the view's aspect ratio and orientation
            if (ratioVideoNormal < 1f) if (orientation == 90 || orientation == 270) if (ratioS > 1f) {
                sX = 1f
                sY = 1f / (ratioS / MAXCOORDX)
            } else {
                sY = ratioS / MAXCOORDX
                sX = 1f
            } else if (ratioS > 1f) {
                sY = 1f
                sX = 1f / ratioS * MAXCOORDX
            } else {
                sX = ratioS / MAXCOORDX
                sY = 1f
            } else if (orientation == 90 || orientation == 270) if (ratioS > 1f) {
                sX = 1f / (ratioS / MAXCOORDX)
                sY = 1f
            } else {
                // This reduces to ratioS / MAXCOORDX. For example, 0.5625 / 0.5625 gives sX = 1.
                sX = 1f / (1f / ratioS) / MAXCOORDX
                sY = 1f
            } else if (ratioS > 1f) {
                sX = 1f
                sY = 1f / (ratioS / MAXCOORDX)
            } else {
                sY = 1f / (1f / ratioS) / MAXCOORDX
                sX = 1f
            }
            // Camera at z = eyeZ looking at the origin with +Y up. The values never change, but
            // they are set again every frame.
            Matrix.setLookAtM(viewMatrix, 0,
                0.0f, 0.0f, eyeZ,
                0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f)
            synchronized(this) {
                // updateTexImage must run on the GL thread, where the context is current. It
                // latches the newest queued frame into textureId.
                if (updateSurface) {
                    surface!!.updateTexImage()
                    updateSurface = false
                }
            }
            glClearColor(0f, 0f, 0f, 1f)
            glClear(GL_COLOR_BUFFER_BIT or GL_DEPTH_BUFFER_BIT)
            val mModelMatrix = FloatArray(16)
            Matrix.setIdentityM(mModelMatrix, 0)
            val mMVPMatrix = FloatArray(16)
            // The model matrix is identity, so MVP = projection × view.
            Matrix.multiplyMM(mMVPMatrix, 0, viewMatrix, 0, mModelMatrix, 0)
            Matrix.multiplyMM(mMVPMatrix, 0, projectionMatrix, 0, mMVPMatrix, 0)
            // The program is rebuilt every frame, so a change of filter or effect at the current
            // position shows at once; creatProgram deletes the one it replaces.
            videoGL?.creatProgram(RawReader.readTFfromRes(context, R.raw.vertex_shader), RawReader.readFragment(context, videoEdit.resFilter, resEffect, false))
            videoGL?.useProgram()
            videoGL?.bindDataAttribute()
            // Progress is in seconds. It stays null only when no player is set, and then the
            // uniforms are not sent. If reading the position throws, it falls back to 0.
            var progress: Float? = null
            try {
                mp?.let {
                    progress = (it.currentPosition / 1000f)
                }
            } catch (e: Exception) {
                progress = 0f
            }

            progress?.let { videoGL?.setUniform(mMVPMatrix, textureId, it) }
            videoGL?.onDraw()
        }

        override fun onSurfaceChanged(glUnused: GL10, width: Int, height: Int) {
            // Example: 1080 / 1920 = 0.5625 becomes the quad's half-width, with MAXCOORDY (1) as
            // its half-height. MAXCOORDX sits in the companion object, so every instance shares
            // it.
            val ratio = width.toFloat() / height
            MAXCOORDX = MAXCOORDY * ratio

            Log.e("RATIO", MAXCOORDX.toString())
            // A new VideoGL starts with program 0, so the first creatProgram after a resize has
            // nothing to delete.
            videoGL = VideoGL()
            videoGL?.initVerticesData(MAXCOORDX, MAXCOORDY)

            Matrix.perspectiveM(projectionMatrix, 0, fovY, ratio, 1.0f, 100.0f)
        }

        override fun onSurfaceCreated(glUnused: GL10, config: EGLConfig) {
            val textures = IntArray(1)
            glGenTextures(1, textures, 0)
            textureId = textures[0]
            // SurfaceTexture output can only be sampled through GL_TEXTURE_EXTERNAL_OES, not
            // GL_TEXTURE_2D.
            glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)
            glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MIN_FILTER, GL_NEAREST.toFloat())
            glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GL_TEXTURE_MAG_FILTER, GL_LINEAR.toFloat())
            // A surface made again (after a pause) replaces the earlier one, released once the
            // player has moved to the new one.
            val previous = surface
            surface = SurfaceTexture(textureId)
            surface!!.setOnFrameAvailableListener(this@VideoRender)
            val videoSurface = Surface(surface)
            mp!!.setSurface(videoSurface)
            previous?.release()
            mp!!.setScreenOnWhilePlaying(true)
            synchronized(this) {
                // Clears any flag left from an earlier surface, so the next latch only follows a
                // frame raised for the new one.
                updateSurface = false
            }
        }

        @Synchronized
        override fun onFrameAvailable(surface: SurfaceTexture) {
            updateSurface = true
        }

        /**
         * Set in onSurfaceCreated and passed to setUniform on every frame.
         */
        private var textureId = 0
    }

    private fun getEffectCurrent(mpPosition: Int): Int {
        // When effect ranges overlap, scanning from the end lets the later list entry win. Both
        // bounds are inclusive. Example: with A at 0–5000 and B at 3000–8000, position 4000
        // returns B's resource.
        if (resEffectTemp != -1) return resEffectTemp
        if (videoEdit.effects == null) return R.raw.fragment_original
        for (i in videoEdit.effects!!.indices.reversed()) {
            val effectEdit = videoEdit.effects!![i]
            val timeStarEf = effectEdit.timeStart
            val timeEndEf = effectEdit.timeEnd
            if (timeStarEf <= mpPosition && timeEndEf >= mpPosition) return effectEdit.res
        }
        return R.raw.fragment_original
    }

    inner class VideoGL {
        private var program = 0
        private var aPositionHandle = 0
        private var aTextCoordHandle = 0
        private var uMVPMatrixHandle = 0
        private var uRotation = 0
        private var uProgress = 0
        private var uScale = 0
        private var uFlipHor = 0
        private var uFlipVer = 0
        private lateinit var verticesData: FloatArray
        private lateinit var triangleVertices: FloatBuffer
        fun initVerticesData(maxX: Float, maxY: Float) {
            // Four vertices of 5 floats each make a triangle strip: bottom-left, bottom-right,
            // top-left, top-right. UVs run from 0 to 1 across the quad.
            verticesData = floatArrayOf(  // X, Y, Z, U, V
                -maxX, -maxY, 0f, 0f, 0f, maxX, -maxY, 0f, 1f, 0f, -maxX, maxY, 0f, 0f, 1f, maxX, maxY, 0f, 1f, 1f)
            triangleVertices = ByteBuffer
                .allocateDirect(verticesData.size * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
            triangleVertices.put(verticesData).position(0)
        }

        fun creatProgram(vertex: String, fragment: String) {
            if (program != 0) glDeleteProgram(program)
            program = ShaderHelper.creatProgram(vertex, fragment)
            // If creation fails, the old handles are kept. A name missing from the shaders gets
            // location -1, and GL ignores uniform calls made with -1.
            if (program == 0) return
            aPositionHandle = glGetAttribLocation(program, A_POSITION)
            aTextCoordHandle = glGetAttribLocation(program, A_TEXTCOORD)
            uMVPMatrixHandle = glGetUniformLocation(program, U_MVPMATRIX)
            uRotation = glGetUniformLocation(program, U_ROTATION)
            uScale = glGetUniformLocation(program, U_SCALE)
            uProgress = glGetUniformLocation(program, U_PROGRESS)
            uFlipHor = glGetUniformLocation(program, U_FLIP_HOR)
            uFlipVer = glGetUniformLocation(program, U_FLIP_VER)
        }

        fun useProgram() {
            glUseProgram(program)
        }

        fun bindDataAttribute() {
            // The offsets are FloatBuffer positions counted in floats, while the stride is in
            // bytes (20).
            triangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET)
            glVertexAttribPointer(aPositionHandle, 3, GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, triangleVertices)
            glEnableVertexAttribArray(aPositionHandle)
            triangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET)
            glVertexAttribPointer(aTextCoordHandle, 3, GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, triangleVertices)
            glEnableVertexAttribArray(aTextCoordHandle)
        }

        fun setUniform(matrix: FloatArray, textureId: Int, progress: Float) {
            glActiveTexture(GL_TEXTURE0)
            glBindTexture(GL_TEXTURE_EXTERNAL_OES, textureId)
            glUniformMatrix4fv(uMVPMatrixHandle, 1, false, matrix, 0)
            // Sends the sum of rotate and the orientation passed to the constructor. Flips are
            // sent as the ints 1 or 0.
            glUniform1f(uRotation, (rotate + orientation))
            glUniform1f(uProgress, progress)
            glUniform2f(uScale, sX, sY)
            glUniform1i(uFlipHor, if (videoEdit.isFlipHorizontal) 1 else 0)
            glUniform1i(uFlipVer, if (videoEdit.isFlipVertical) 1 else 0)
        }

        fun onDraw() {
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4)
            // glFinish blocks until GL has finished every command issued before it returns.
            glFinish()
        }
    }

    companion object {
        private var MAXCOORDX = 1.0f
        private var MAXCOORDY = 1.0f
        private const val FLOAT_SIZE_BYTES = 4
        private const val TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES
        private const val TRIANGLE_VERTICES_DATA_POS_OFFSET = 0
        /**
         * Counted in floats, not bytes: U starts after X, Y and Z.
         */
        private const val TRIANGLE_VERTICES_DATA_UV_OFFSET = 3
        private const val A_POSITION = "aPosition"
        private const val A_TEXTCOORD = "aTextureCoord"
        private const val U_MVPMATRIX = "uMVPMatrix"
        private const val U_ROTATION = "uRotation"
        private const val U_PROGRESS = "uProgress"
        private const val U_SCALE = "uScale"
        private const val U_FLIP_HOR = "isFlipHorizontal"
        private const val U_FLIP_VER = "isFlipVertical"
    }
}
