/*
 * Shows saved videos as a vertical list whose rows can be tapped to play, or swiped to reveal
 * buttons that delete the file after a confirmation dialog. The list arrives through
 * setListCollection, which may run before or after the view exists. It is cached in collections
 * and pushed into the adapter in setupCollections and again in onResume. A swipe button stores the
 * row index in pos and the dialog's onRemove reads that same pos, so the index must be set before
 * removeDialog is shown.
 */
package com.movie.effect.videoeditor.screens.main.fragments

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.Video
import com.movie.effect.videoeditor.dialogs.RemoveDialog
import com.movie.effect.videoeditor.screens.main.MainActivity
import com.movie.effect.videoeditor.screens.main.MainContract
import com.movie.effect.videoeditor.screens.main.adapters.CollectionAdapter
import com.movie.effect.videoeditor.utils.SpaceItemDecoration
import com.movie.effect.videoeditor.utils.Utils
import com.movie.effect.videoeditor.utils.remove
import com.movie.effect.videoeditor.widgets.SwipeItemTouchHelperCallback
import kotlinx.android.synthetic.main.fragment_collection.*
import java.io.File

class CollectionVideoFragment : Fragment() {
    private var adapter: CollectionAdapter? = null
    /**
     * Assigned in newInstance, or from the activity in onAttach when the system recreates the
     * fragment.
     */
    private lateinit var mainView: MainContract.View
    /**
     * Latest list handed to setListCollection, kept so the adapter can be refilled when the view
     * is built later or the fragment resumes.
     */
    private var collections: MutableList<Video>? = null
    /**
     * Adapter position of the row whose swipe button was last clicked, -1 until then; shared
     * between the swipe buttons and the dialog's onRemove.
     */
    private var pos = -1
    private lateinit var removeDialog: RemoveDialog
    /**
     * Read only once, in onViewCreated, to pick the guide's first visibility; after that,
     * visibility changes need showHiddenGuide.
     */
    var isShowGuide = true

    /**
     * Tapping a row and tapping its play control both send that row's video path to the same
     * mainView action.
     */
    private val onClickItemVideo = object : CollectionAdapter.OnClickItemVideo {
        override fun onClickItem(pos: Int) {
            mainView.actionPlayVideoCollection(adapter!!.getItemVideo(pos).path)
        }

        override fun onClickPlay(pos: Int) {
            mainView.actionPlayVideoCollection(adapter!!.getItemVideo(pos).path)
        }
    }

    companion object {
        fun newInstance(view: MainContract.View): CollectionVideoFragment {
            val fragment = CollectionVideoFragment()
            fragment.mainView = view
            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fragment the system recreates gets no newInstance call, so it takes its activity's.
        if (!::mainView.isInitialized) mainView = (context as MainActivity).view
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_collection, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupCollections()
        iv_choose_video.setOnClickListener ({
            mainView.actionChooseVideo()
        })
        iv_rate_app.setOnClickListener ({
            Utils.rateApp_(activity!!)
        })
        removeDialog = RemoveDialog(
            activity!!,
            object : RemoveDialog.OnClickDialog {
                override fun onRemove() {
                    // pos was set by the swipe button that opened this dialog, just before show().
                    val path: String? = adapter!!.getItemVideo(pos).path
                    val file = File(path)
                    val contentResolver: ContentResolver = context!!.getContentResolver()
                    // The row is dropped only when remove reports success, so a failed delete
                    // leaves the list as it was.
                    if (file.remove(contentResolver)) {
                        adapter!!.removeItemVideo(pos)
                    }
                    // Checked whether or not the delete worked; once the last row is gone the main
                    // view switches to its create-new state.
                    if (adapter!!.itemCount == 0) {
                        mainView.showCreateNew()
                    }
                }

                override fun onCancel() {
                    // Nothing is deleted here; every row is rebound so the list is drawn again
                    // from the adapter's data.
                    adapter?.notifyDataSetChanged()
                }
            }
        )
        vv_guide.setOnClickListener {
            showHiddenGuide(false)
        }
        showHiddenGuide(isShowGuide)
    }

    override fun onResume() {
        super.onResume()
        // Re-applies the cached list on each resume, so the adapter shows the latest data handed
        // to setListCollection.
        if (collections != null) {
            adapter?.setListVideos(collections!!)
        }
    }

    private fun setupCollections() {
        rc_collection.layoutManager =
            LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
        rc_collection.addItemDecoration(
            SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen._15sdp),
                0,
                resources.getDimensionPixelSize(R.dimen._10sdp),
                resources.getDimensionPixelSize(R.dimen._10sdp))
        )
        adapter =
            CollectionAdapter(context!!, onClickItemVideo)
        rc_collection.adapter = adapter
        // Applies a list that setListCollection stored before the view existed.
        if (collections != null) {
            adapter?.setListVideos(collections!!)
        }
        initSwipeItemRecyclerView()
    }

    fun setListCollection(data: MutableList<Video>) {
        collections = data
        // Before the view exists adapter is null and only the cache is updated; setupCollections
        // applies it later.
        adapter?.setListVideos(data)
    }

    fun checkShowGuide() : Boolean  {
        // Reads the inflated view, so it only works between onViewCreated and the view's
        // destruction.
        return vv_guide.visibility==View.VISIBLE
    }

    fun showHiddenGuide(isShow: Boolean) {
        if (isShow) {
            vv_guide.visibility = View.VISIBLE
        } else {
            vv_guide.visibility = View.GONE
        }
    }

    private fun initSwipeItemRecyclerView() {
        // One pixel size serves as the blank button's height and as both sides of the scaled
        // delete icon.
        val size = resources.getDimensionPixelSize(R.dimen._40sdp)
        // One pixel wide and size tall; a freshly created ARGB_8888 bitmap is fully transparent,
        // so this button draws nothing visible.
        val blankBitmap = Bitmap.createBitmap(1,size, Bitmap.Config.ARGB_8888)
        val deleteIcon = BitmapFactory.decodeResource(resources, R.drawable.ic_delelte)
        val deleteBitmap = Bitmap.createScaledBitmap(deleteIcon, size, size, true)
        // Assigned on the class before the callback below is built, so that instance already sees
        // the new width.
        SwipeItemTouchHelperCallback.BUTTON_WIDTH = resources.getDimensionPixelSize(R.dimen._30sdp)
        // The callback object is not stored in any field.
        object : SwipeItemTouchHelperCallback(context, rc_collection) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder,
                                                   underlayButtons: MutableList<UnderlayButton>) {
              // Both buttons lead to the same dialog; each reads the row's current adapter
              // position, not the one it had when bound.
              underlayButtons.add(UnderlayButton(blankBitmap,0,object : UnderlayButtonClickListener {
                override fun onClick(i: Int) {
                    pos = viewHolder.adapterPosition
                    Log.e("DEBUG", pos.toString())
                    // a row whose position is unknown or out of range opens no dialog
                    if (pos < 0 || pos >= adapter!!.itemCount) return
                    removeDialog.show()
                }
              }))
                underlayButtons.add(UnderlayButton(deleteBitmap, 0,
                    object : UnderlayButtonClickListener {
                        override fun onClick(i: Int) {
                            Log.e("DEBUG", pos.toString())
                            pos = viewHolder.adapterPosition
                            if (pos < 0 || pos >= adapter!!.itemCount) return
                            removeDialog.show()
                        }
                    }))
            }
        }
    }
}
