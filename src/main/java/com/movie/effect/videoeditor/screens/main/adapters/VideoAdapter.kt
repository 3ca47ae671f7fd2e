/*
 * Shows videos in a RecyclerView as thumbnails labelled with their duration, with Glide loading
 * each thumbnail from the video's path. setListVideos replaces the whole list and redraws every
 * row. A tap on a row reports its position through OnClickItemVideo, and the listener can fetch
 * the video with getItemVideo.
 */
package com.movie.effect.videoeditor.screens.main.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.Video
import com.movie.effect.videoeditor.utils.formatTime

class VideoAdapter(private val context: Context, private val listener: OnClickItemVideo) : RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {
    private var videos: List<Video> = ArrayList()

    interface OnClickItemVideo {
        fun onClickItem(pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false))
    }

    override fun getItemCount(): Int {
        return videos.size
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        holder.bindData()
    }

    fun getItemVideo(pos: Int): Video {
        return videos[pos]
    }

    /**
     * The given list is kept by reference, not copied, so later changes to it show on screen only
     * after a notify call.
     */
    fun setListVideos(videos: List<Video>) {
        this.videos = videos
        notifyDataSetChanged()
    }

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData() {
            val itemVideo = getItemVideo(adapterPosition)
            val request = Glide.with(context).load(itemVideo.path)
            request.into(itemView.findViewById<RoundedImageView>(R.id.iv_thumb_video))
            itemView.findViewById<TextView>(R.id.tv_duration).text = formatTime(itemVideo.duration)
            // The lambda reads adapterPosition when tapped, so the position reported is the
            // holder's current one, not the one it was bound at.
            itemView.findViewById<FrameLayout>(R.id.item_video).setOnClickListener { listener.onClickItem(adapterPosition) }
        }
    }
}
