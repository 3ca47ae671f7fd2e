/*
 * Runs the main screen. On create it checks storage permission, then asks the presenter for saved
 * collections. The results come back through the shared view and switch the one fragment container
 * between a collection list and a create-new screen. Choosing a video adds a chooser and loads the
 * device's videos. Picking one checks that it has a readable first frame before the editor opens.
 * Back hides the collection guide first, then shows a rate dialog whose cancel button closes the
 * activity.
 */
package com.movie.effect.videoeditor.screens.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.Toast
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.Video
import com.movie.effect.videoeditor.dialogs.RateDialog
import com.movie.effect.videoeditor.screens.BaseActivity
import com.movie.effect.videoeditor.screens.edit.EditVideoActivity
import com.movie.effect.videoeditor.screens.main.fragments.CollectionVideoFragment
import com.movie.effect.videoeditor.screens.main.fragments.CreateNewVideoFragment
import com.movie.effect.videoeditor.screens.main.fragments.VideosFragment
import com.movie.effect.videoeditor.utils.Constants
import com.movie.effect.videoeditor.utils.Utils
import com.movie.effect.videoeditor.utils.addFragment
import com.movie.effect.videoeditor.utils.addFragmentNoBackStack
import com.movie.effect.videoeditor.utils.removeFragment
import com.movie.effect.videoeditor.utils.viewVideo
import com.znitenda.A
import com.znitenda.ZAndroidSDK
import java.io.File

class MainActivity : BaseActivity() {

    /**
     * Built in onCreate; on the collection screen with no guide showing, back ends here, and
     * cancelling this dialog finishes the activity.
     */
    private lateinit var rateDialog: RateDialog
    /**
     * Each fragment is made once on first need and reused after that, so showing a screen again
     * brings back the same instance with its list.
     */
    private var videoFragment: VideosFragment? = null
    private var createNewFragment: CreateNewVideoFragment? = null
    private var collectionFragment: CollectionVideoFragment? = null
    private var requestCode = -1

    /**
     * Refreshed from the presenter each time the collection screen is shown, but it only sets the
     * guide flag when that fragment is first created.
     */
    private var isFirstApp = true

    /**
     * One View instance is shared by the presenter and every fragment built with newInstance or
     * restored by the system, so all their callbacks land in this activity.
     */
    val view = object : MainContract.View {
        override fun showMessageVideoGalleryEmpty() {

        }

        override fun showDialog() {

        }

        override fun hiddenDialog() {

        }

        override fun showCollection(data: List<Video>) {
            // Adds the collection fragment before handing it the list, since collectionFragment
            // stays null until the first add.
            addFragmentCollections()
            collectionFragment?.setListCollection(data.toMutableList())
        }

        override fun showVideos(data: List<Video>) {
            // Does nothing if the chooser has never been created; actionChooseVideo creates it
            // before the load starts, so its results find it.
            videoFragment?.updateListVideos(data.toMutableList())
        }

        override fun showCreateNew() {
            addFragmentCreatView()
        }

        override fun actionChooseVideo() {
            // Adds the chooser first so that videoFragment exists by the time the presenter's
            // result reaches showVideos.
            addFragmentVideos()
            presenter?.getVideos(this@MainActivity.baseContext)
        }

        override fun actionPlayVideoCollection(path: String) {
            // Opens the file through the intent that viewVideo builds for this activity.
            startActivity(File(path).viewVideo(this@MainActivity))
        }

        override fun actionEditVideo(path: String) {
            val mmr = MediaMetadataRetriever()
            // A file that can't be opened, or a null frame at time 0, is treated as an unreadable
            // video, and the editor is not opened.
            val frame = try {
                mmr.setDataSource(path)
                mmr.getFrameAtTime(0)
            } catch (e: RuntimeException) {
                null
            } finally {
                mmr.release()
            }
            if (frame == null) {
                Toast.makeText(this@MainActivity.baseContext,
                    this@MainActivity.getString(R.string.video_error), Toast.LENGTH_SHORT).show()
                return
            }
            // Cancels any pending repository load before leaving, so a late result cannot switch
            // fragments behind the editor.
            presenter?.onStop()
            this@MainActivity.startActivity(Intent(this@MainActivity,
                    EditVideoActivity::class.java).putExtra(Constants.EXTRA_VIDEO, path))
            overridePendingTransition(R.anim.amin_right, R.anim.amin_right)
        }
    }

    /**
     * Null until onCreate; the safe calls skip the work before then.
     */
    private var presenter: MainPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The presenter must exist before setupView, which may call getCollections right away.
        presenter = MainPresenter(baseContext, view)
        ZAndroidSDK.init(this)
        ZAndroidSDK.onPermissionGranted(this)
        setupView()
        A.f(this)

        rateDialog = RateDialog(this, object : RateDialog.ClickListener {
            override fun onClickCancel() {
                finish()
            }

            override fun onClickRate() {
                Utils.rateApp(this@MainActivity)
            }
        })
    }

    /**
     * Receiving a new intent drops the chooser and reloads collections from the repository.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The chooser may never have been opened.
        videoFragment?.let { removeFragment(this, it) }
        presenter?.getCollections()
    }

    /**
     * Makes the app folder and returns true when storage access is already there (granted, or
     * below Android M). Otherwise it sends the runtime request and returns false, which leaves the
     * load to onRequestPermissionsResult.
     */
    private fun checkPermission(permissions: Array<String>, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Utils.checkPermission(this, permissions) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, requestCode)
                return false
            } else {
                Utils.creatFolder()
            }
        } else {
            Utils.creatFolder()
        }
        return true
    }

    /**
     * Only a granted first result for the storage request makes the folder and loads collections.
     * On a denial nothing is loaded and the request is not sent again here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        if (requestCode == PERMISSIOM_REQUEST_CODE
            && grantResults.isNotEmpty()
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Utils.creatFolder()
            presenter?.getCollections()
            this.requestCode = -1
        }
        if (requestCode == PERMISSIOM_REQUEST_CODE) {
            this.requestCode = PERMISSIOM_REQUEST_CODE
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Cancels pending repository work before teardown, because the presenter's callbacks reach
        // into this activity's fragments.
        presenter?.onStop()
        super.onDestroy()
    }

    private fun setupView() {
        if (checkPermission(PERMISSION, PERMISSIOM_REQUEST_CODE))
            presenter?.getCollections()
    }

    private fun addFragmentCreatView() {
        // Removes the collection screen only while it is visible, then reuses or makes the
        // create-new fragment and adds it to the shared container.
        if (collectionFragment?.isVisible == true) {
            removeFragment(this, collectionFragment!!)
        }
        if (createNewFragment == null) {
            createNewFragment = CreateNewVideoFragment.newInstance(view)
        }
        addFragmentNoBackStack(this, findViewById<FrameLayout>(R.id.fragment).id, createNewFragment!!)
    }

    private fun addFragmentCollections() {
        // checkFirstApp clears the stored flag while reading it, so later calls get false. The
        // value only takes effect when the fragment is first created.
        isFirstApp = presenter!!.checkFirstApp()
        if (createNewFragment?.isVisible == true) {
            removeFragment(this, createNewFragment!!)
        }
        if (collectionFragment == null) {
            collectionFragment = CollectionVideoFragment.newInstance(view)
            collectionFragment?.isShowGuide = isFirstApp
        }
        addFragmentNoBackStack(this, findViewById<FrameLayout>(R.id.fragment).id, collectionFragment!!)
    }

    private fun addFragmentVideos() {
        if (videoFragment == null) {
            videoFragment = VideosFragment.newInstance(view)
        }
        // Uses addFragment instead of the no-back-stack helper used for the other two screens, and
        // onNewIntent removes it directly.
        addFragment(this, findViewById<FrameLayout>(R.id.fragment).id, videoFragment!!)
    }

    /**
     * Back has three outcomes. If the collection screen is visible with its guide showing, back
     * only hides the guide. If that screen is visible with no guide, back shows the rate dialog.
     * In any other case the default back handling runs.
     */
    override fun onBackPressed() {
        if (collectionFragment?.isVisible == true) {
            if (collectionFragment!!.checkShowGuide()) {
                collectionFragment!!.showHiddenGuide(false)
                return
            }
        }
        if (collectionFragment?.isVisible == true && (!collectionFragment!!.checkShowGuide())) {
            rateDialog.show()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out the storage request.
         */
        private const val PERMISSIOM_REQUEST_CODE = 100

        /**
         * Utils.checkPermission checks these as a group, but onRequestPermissionsResult looks only
         * at the first grant result.
         */
        private val PERMISSION = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
