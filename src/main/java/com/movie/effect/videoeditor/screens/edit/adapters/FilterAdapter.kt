/*
 * Shows a list of filter thumbnails, reusing the effect item layout, and reports a tap to an
 * OnClickFilter listener by its adapter position. setListFilter replaces the backing list and
 * redraws everything. changeStatus clears the old item's status and sets the new one's, sending a
 * Boolean payload so that the partial onBindViewHolder only shows or hides the iv_click marker.
 */
package com.movie.effect.videoeditor.screens.edit.adapters

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.movie.effect.videoeditor.R
import com.movie.effect.videoeditor.data.model.FilterVideo

class FilterAdapter(private val context: Context,
                    internal val listener: OnClickFilter)
    : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    private var filters: MutableList<FilterVideo> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_effect, parent, false)
        return FilterViewHolder(view)
    }

    override fun getItemCount() = filters.size

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        holder.bindData()
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty() && payloads[0] is Boolean) {
            holder.bindData(payloads[0] as Boolean)
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    fun getItem(pos: Int) = filters[pos]

    fun setListFilter(filters: MutableList<FilterVideo>) {
        this.filters = filters
        notifyDataSetChanged()
    }

    /**
     * With before == after the item stays selected, because true is written last; an index outside
     * the list throws.
     */
    fun changeStatus(before: Int, after: Int) {
        filters[before].status = false
        notifyItemChanged(before, false)
        filters[after].status = true
        notifyItemChanged(after, true)
    }

    inner class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bindData() {
            val item = getItem(adapterPosition)
            itemView.findViewById<TextView>(R.id.tv_name).text = item.name
            // Thumbnails load from the app's assets folder, with item.path taken as a path
            // relative to it.
            Glide.with(context).load(Uri.parse("file:///android_asset/${item.path}")).into(itemView.findViewById<RoundedImageView>(R.id.iv_thumb))
            bindData(item.status)
            itemView.findViewById<RelativeLayout>(R.id.item_effect).setOnClickListener {
                // The position is read when the item is tapped rather than captured at bind time,
                // so it follows moves made after binding.
                listener.onClickItem(adapterPosition)
            }
        }

        fun bindData(status: Boolean) {
            if (status) {
                itemView.findViewById<View>(R.id.iv_click).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.iv_click).visibility = View.GONE
            }
        }
    }

    interface OnClickFilter {
        fun onClickItem(pos: Int)
    }

}
