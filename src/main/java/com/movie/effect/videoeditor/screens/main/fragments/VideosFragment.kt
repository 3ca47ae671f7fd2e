/*
 * Shows a list of videos in a three-column grid; tapping one passes its path to
 * mainView.actionEditVideo. The list comes in through updateListVideos, is cached in videos, and
 * is pushed into the adapter when the view is built and on every resume. Once the view exists it
 * also loads a banner ad and shows or hides the activity's ad container according to the ad's
 * outcome.
 */
package com.movie.effect.videoeditor.screens.main.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.movie.effect.videoeditor.Ads
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.Video
import com.movie.effect.videoeditor.screens.main.MainActivity
import com.movie.effect.videoeditor.screens.main.MainContract
import com.movie.effect.videoeditor.screens.main.adapters.VideoAdapter
import com.movie.effect.videoeditor.utils.SpaceItemDecoration
import kotlinx.android.synthetic.main.fragment_video.*

class VideosFragment : Fragment() {
    private var adapter: VideoAdapter? = null
    // Assigned in newInstance, or from the activity in onAttach when the system recreates it.
    private lateinit var mainView: MainContract.View
    // Last list from updateListVideos; null until one arrives or after a null call, and then
    // onResume leaves the adapter untouched.
    private var videos : MutableList<Video>? = null

    companion object {
        fun newInstance(view: MainContract.View): VideosFragment {
            val fragment = VideosFragment()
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
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupVideo()
        initAds()
    }

    override fun onResume() {
        super.onResume()
        if (videos != null) {
            adapter?.setListVideos(videos!!)
        }
    }

    private fun initAds() {
        // The container whose visibility changes is looked up in the activity's layout, while the
        // banner itself goes into this fragment's relative_ads.
        val ads=activity!!.findViewById<RelativeLayout>(R.id.relative_admb)
        Ads.initBanner(activity!!, relative_ads, object : Ads.OnAdsListener {
            override fun onAdLoaded() {
                ads.visibility = View.VISIBLE
            }

            override fun onAdOpened() {
                ads.visibility = View.VISIBLE
            }

            // Closing an ad leaves the container's visibility as it was.
            override fun onAdClose() {}
            override fun onError() {
                ads.visibility = View.GONE
            }
        })
    }

    private fun setupVideo() {
        // Three columns per row.
        rc_video.layoutManager = GridLayoutManager(context!!, 3)
        rc_video.addItemDecoration(
            SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen._5sdp),
                0,
                resources.getDimensionPixelSize(R.dimen._5sdp),
                0))
        adapter =
            VideoAdapter(context!!, object : VideoAdapter.OnClickItemVideo {
                override fun onClickItem(pos: Int) {
                    mainView.actionEditVideo(adapter!!.getItemVideo(pos).path)
                }
            })
        rc_video.adapter = adapter
        // Applies a list that updateListVideos stored before the view existed.
        if (videos != null) {
            adapter?.setListVideos(videos!!)
        }
    }

    fun updateListVideos(data: MutableList<Video>?) {
        videos = data
        // A null list clears the cache but leaves the adapter showing what it already had.
        data?.let { adapter?.setListVideos(it) }
    }
}
