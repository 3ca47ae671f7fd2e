/*
 * Turns a serialized VideoEdit from the intent into a saved video file, showing progress and then
 * letting the user open the result. onCreate sets videoEdit and isDecodeEncodeVideo before any
 * task starts, and both listener callbacks read them later. If the trim range is not the full
 * clip, TrimVideoTask runs first, and its onDone either publishes the file or hands it to
 * SaveVideoWithDecodeEncodeTask. Otherwise the encode task runs directly on the source. After a
 * successful save, the file is registered with the content provider, and the thumbnail and link
 * both open it.
 */
package com.movie.effect.videoeditor.screens.save

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast

import com.bumptech.glide.Glide
import com.movie.effect.videoeditor.Ads
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.EffectEdit
import com.movie.effect.videoeditor.data.model.VideoEdit
import com.movie.effect.videoeditor.screens.BaseActivity
import com.movie.effect.videoeditor.screens.main.MainActivity
import com.movie.effect.videoeditor.tasks.ExportVideoListener
import com.movie.effect.videoeditor.tasks.SaveVideoWithDecodeEncodeTask
import com.movie.effect.videoeditor.tasks.TrimVideoTask
import com.movie.effect.videoeditor.utils.Constants
import com.movie.effect.videoeditor.utils.Utils
import com.movie.effect.videoeditor.utils.updateContentProvider
import com.movie.effect.videoeditor.utils.viewVideo
import com.znitenda.A

import kotlinx.android.synthetic.main.activity_save_video.*

import java.io.File
import java.util.ArrayList

class SaveVideoActivity : BaseActivity() {

    /**
     * Assigned in onCreate before either task starts; the listeners read it when chaining into the
     * encode task.
     */
    lateinit var videoEdit: VideoEdit
    /**
     * Decides the output folder, whether a finished trim is chained into encoding, and how trim
     * progress is written.
     */
    var isDecodeEncodeVideo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_video)
        val json = intent.getStringExtra(Constants.EXTRA_VIDEO_EDIT)!!
        videoEdit = VideoEdit.toObject(json)
        isDecodeEncodeVideo = checkDecodeEncodeVideo()

        // When encoding follows, the trim writes to TEMP so that only the encode pass writes the
        // final file. Its onDone then clears the temp files.
        val path = if (isDecodeEncodeVideo) Utils.createVideo(Constants.TEMP) else Utils.createVideo(Constants.VIDEO)

        // Trimming runs only for a partial range: startTrim 0 with endTrim equal to duration skips
        // it. The else branch encodes the source path whatever isDecodeEncodeVideo is.
        if (videoEdit.startTrim != 0 || videoEdit.endTrim != videoEdit.duration) {
            TrimVideoTask(
                path,
                videoEdit.startTrim,
                videoEdit.endTrim,
                videoEdit.rotate,
                listenerTrimVideo
            ).execute(videoEdit.path)
        } else {
            SaveVideoWithDecodeEncodeTask(
                baseContext,
                videoEdit,
                listenerDecodeEncodeVideo
            ).execute(videoEdit.path)
        }
        Glide.with(baseContext).load(videoEdit.path).into(iv_thumb_video)
        tv_link.text = Constants.VIDEO

        iv_back.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java).apply {
                // CLEAR_TASK with NEW_TASK replaces the whole back stack with MainActivity, so
                // this screen and the editor behind it cannot be returned to.
                flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            })
            overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
            finish()
        }

        initAds()
    }

    /**
     * Behaves exactly like the back icon: the stack is cleared rather than popping back to the
     * editor.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = (Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
        finish()
    }

    private val listenerTrimVideo = object : ExportVideoListener {
        override fun onProgress(progress: Int) {
            val text = StringBuilder()
            // When encoding follows, trim percentages are hidden and only two or three dots
            // alternate. Otherwise progress 42 shows "42%.." and 43 shows "43%...".
            if (isDecodeEncodeVideo) {
                text.append(".")
                if (progress % 2 == 0) {
                    text.append(".")
                } else {
                    text.append("..")
                }
            } else {
                text.append("$progress%")
                if (progress % 2 == 0) {
                    text.append("..")
                } else {
                    text.append("...")
                }

            }
            tv_progress.text = text.toString()
        }

        // The path is the trim output. It becomes the encode input when re-encoding; otherwise it
        // is the final file.
        override fun onDone(path: String) {
            if (isDecodeEncodeVideo) {
                SaveVideoWithDecodeEncodeTask(
                    baseContext,
                    videoEdit,
                    listenerDecodeEncodeVideo
                ).execute(path)
            } else {
                Log.e("DEBUG", "done")
                baseContext.updateContentProvider(path)
                tv_progress.text = getString(R.string.done)
                A.f(this@SaveVideoActivity)
                iv_thumb_video.setOnClickListener { startVideo(path) }
                tv_link.setOnClickListener { startVideo(path) }
            }

        }

        override fun onError(path: String?) {
            // Deletes the partial output; unlike the encode listener, this leaves tv_progress
            // unchanged and only shows a toast.
            if (path != null && File(path).exists()) File(path).delete()
            Toast.makeText(baseContext, getString(R.string.error), Toast.LENGTH_SHORT).show()
        }
    }

    val listenerDecodeEncodeVideo = object : ExportVideoListener {
        override fun onProgress(progress: Int) {
            // Same even/odd dot pattern as the trim listener: 10 shows "10%.." and 11 shows
            // "11%...".
            val text = StringBuilder("$progress%")
            if (progress % 2 == 0) {
                text.append("..")
            } else {
                text.append("...")
            }
            tv_progress.text = text.toString()
        }

        override fun onDone(path: String) {
            // Clears temp files, including any trim output, before the final path is published.
            Utils.removeAllTemp()
            baseContext.updateContentProvider(path)
            tv_progress.text = getString(R.string.done)
            A.f(this@SaveVideoActivity)
            iv_thumb_video.setOnClickListener { startVideo(path) }
            tv_link.setOnClickListener { startVideo(path) }

        }

        override fun onError(path: String?) {
            if (path != null && File(path).exists()) File(path).delete()
            tv_progress.text = getString(R.string.error)
            Toast.makeText(baseContext, getString(R.string.error), Toast.LENGTH_SHORT).show()
        }
    }

    private fun initAds() {
        // The banner container is hidden when loading fails and shown once an ad loads or opens.
        val layoutAds = findViewById<RelativeLayout>(R.id.banner_container)

        Ads.initBanner(this, layoutAds, object : Ads.OnAdsListener {
            override fun onError() {
                layoutAds.visibility = View.GONE
            }

            override fun onAdLoaded() {
                layoutAds.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                layoutAds.visibility = View.VISIBLE
            }

            override fun onAdClose() {

            }
        })
    }

    // True when the edits need a full decode/encode pass rather than only a trim
    private fun checkDecodeEncodeVideo(): Boolean {
        // The ratio clause groups on its own because && binds tighter than ||. A ratio of 0f, or
        // one equal to width/height (for example 1.5f for 1200x800), forces no encode.
        if (videoEdit.isFlipVertical || videoEdit.isFlipHorizontal ||
            videoEdit.resFilter != R.raw.fragment_filter_original ||
            videoEdit.effects != null || checkEffectOriginal(videoEdit.effects) ||
            videoEdit.ratio != 0f && videoEdit.ratio != videoEdit.width.toFloat() / videoEdit.height
        ) {
            return true
        } else {
            return false
        }
    }

    /**
     * Returns true at the first effect whose res is not the original shader; a null or empty list
     * gives false.
     */
    private fun checkEffectOriginal(effects: ArrayList<EffectEdit>?): Boolean {
        if (effects == null) return false
        for (effectEdit in effects) {
            if (effectEdit.res != R.raw.fragment_original) {
                return true
            }
        }
        return false
    }


    /**
     * Opens the saved file with the intent that viewVideo builds; this is wired to the thumbnail
     * and link only after a successful save.
     */
    fun startVideo(path: String) {
        startActivity(File(path).viewVideo(this))
    }

}
