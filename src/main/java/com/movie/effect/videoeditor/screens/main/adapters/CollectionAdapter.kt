/*
 * Shows a list of videos in a RecyclerView, each row with the video's name, a thumbnail that Glide
 * loads from the video's path, and two tap targets that report the row's position to the listener.
 * setListVideos swaps in a whole list and redraws every row, while removeItemVideo deletes one row
 * in place. Holders read their video back through getItemVideo.
 */
package com.movie.effect.videoeditor.screens.main.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.Video

class CollectionAdapter(private val context: Context, private val listener: OnClickItemVideo) : RecyclerView.Adapter<CollectionAdapter.VideoViewHolder>() {
    private var videos: List<Video> = ArrayList()

    /**
     * onClickItem fires for a tap anywhere on the row and onClickPlay for the play icon; both
     * receive the holder's position at tap time.
     */
    interface OnClickItemVideo {
        fun onClickItem(pos: Int)
        fun onClickPlay(pos: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return VideoViewHolder(LayoutInflater.from(context).inflate(R.layout.item_collection, parent, false))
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
     * The cast means the list last given to setListVideos must be an ArrayList; because that
     * reference is stored, not copied, the caller's list loses the item too.
     */
    fun removeItemVideo(pos: Int) {
        (videos as ArrayList<Video>).removeAt(pos)
        notifyItemRemoved(pos)
    }

    fun setListVideos(videos: List<Video>) {
        this.videos = videos
        notifyDataSetChanged()
    }

    inner class VideoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bindData() {
            val itemVideo = getItemVideo(adapterPosition)
            itemView.findViewById<TextView>(R.id.tv_name).text = itemVideo.name
            val request = Glide.with(context).load(itemVideo.path)
            request.into(itemView.findViewById<RoundedImageView>(R.id.iv_thumb_video))
            // Reading adapterPosition inside the lambda, not at bind time, keeps the reported
            // position right after a removal shifts later rows up.
            itemView.findViewById<ConstraintLayout>(R.id.itemvideo).setOnClickListener { listener.onClickItem(adapterPosition) }
            itemView.findViewById<ImageView>(R.id.iv_play).setOnClickListener { listener.onClickPlay(adapterPosition) }
        }
    }
}
